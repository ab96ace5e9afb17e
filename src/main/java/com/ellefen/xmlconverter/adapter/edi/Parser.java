package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.x12.X12;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.meta.URIPropertyMap;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Manage parsing of dialect segments for the purpose of identifying and buffering segments, sniffing out the dialect, and providing segment lookahead services.
 */

public class Parser {

  private static final int SEGMENT_LIMIT = 128; // number of segment slots in segmentArray[]

  private EDI m_edi; /* The parent EDI. */

  private Symbol m_symbol;

  private Charset m_charset;

  /**
   * A line buffering input stream to support unconsumption.
   */
  protected UnoBuffer m_unoBuffer;

  private Segmenter m_segmenter;

  /** Constructor */
  public Parser(EDI edi, UnoReader input) {
    m_edi = edi;

    m_symbol = edi.getSymbol();
    m_charset = edi.getCharset();

    if (input != null) { /* no input buffer without a reader */
      m_unoBuffer = new UnoBuffer(input);
    }
  }

  private int m_nextSegNum = 1;

  private SegWrapper m_segmentArray[] = new SegWrapper[SEGMENT_LIMIT];

  /** The XML root element has identified the dialect */
  void setDialectFromXML(Dialect dialect) {
    m_dialect = dialect;
  }

  /** The sniffer has identified the dialect */
  protected void setDialectToXML(Dialect dialect) {
    m_dialect = dialect;
    m_segmenter.setDialect(dialect);
  }

  /** Return whether there is an input buffer for lookahead */
  public boolean canLookahead() {
    return m_unoBuffer != null;
  }

  /**
   * Tell the Converter how many eols were consumed at the tail of the interchange
   */
  public int getEatenEolLately() {
    return m_segmenter.getEatenEolLately();
  }

  /** return the symbol */
  public Symbol getSymbol() {
    return m_symbol;
  }

  /** return the EDI */
  public EDI getEDI() {
    return m_edi;
  }

  /**
   * Return the UnoBuffer.
   */
  UnoBuffer getUnoBuffer() {
    return m_unoBuffer;
  }

  /**
   * Return the most recent segment number seen.
   */
  public int getLastSegmentNumber() {
    return m_nextSegNum - 1;
  }

  /**
   * Return the SegWrapper of the most recently parsed segment.
   */
  public SegWrapper getLastSegment() {
    if (m_nextSegNum <= 1)
      return null;
    else
      return m_segmentArray[(m_nextSegNum - 1) % SEGMENT_LIMIT];
  }

  /**
   * Return the next segment.
   */
  public SegWrapper getSegment(int segNum) throws IOException {
    if (m_needInitialSniff) { // sniff on the first request
      m_needInitialSniff = false;
      resetAndSniff();
    }

    if (segNum == m_nextSegNum) { /* time to parse */
      // The slot must have been released before it is reused.
      if (m_segmentArray[segNum % SEGMENT_LIMIT] != null) {
        throw new InternalConverterError("Parser.m_segmentArray overrun");
      }

      SegWrapper sw = m_segmenter.getSegment(m_nextSegNum);
      if (sw == null)
        return null;

      m_segmentArray[m_nextSegNum % SEGMENT_LIMIT] = sw;
      m_nextSegNum++;
      return sw;
    }
    else { /* already parsed segment */
      return m_segmentArray[segNum % SEGMENT_LIMIT];
    }
  }

  /**
   * Look ahead to next segment.
   */
  public SegWrapper peekSegment(int segNum) {
    return m_segmentArray[segNum % SEGMENT_LIMIT];
  }

  /**
   * Release the segment wrapper
   *
   * @param segNum
   *            the segment number
   */
  public void releaseSegment(int segNum) {
    m_segmentArray[segNum % SEGMENT_LIMIT] = null;
  }

  /** save the segmenter */
  public void setSegmenter(Segmenter segmenter) {
    m_segmenter = segmenter;
  }

  /** return the segmenter */
  public Segmenter getSegmenter() {
    return m_segmenter;
  }

  private StrBuilder m_buffer = null;

  // limit on the amount of undelivered data returned
  public static final int MAX_UNPARSED = 20000;

  /**
   * Return the initial uppercase alphanumeric of the unparsed buffer, if any.
   */
  String getBufferInitial() {
    return getBufferInitial(m_buffer);
  }

  static String getBufferInitial(StrBuilder buffer) {
    if (buffer == null) {
      return "";
    }
    else {
      int right = 0;
      while (right < buffer.length()) {
        char c = buffer.charAt(right);
        if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
          right++;
        }
        else {
          break;
        }
      }
      return buffer.substring(0, right);
    }
  }

  /**
   * Return the message data buffer, if any.
   */
  StrBuilder getBuffer() {
    return m_buffer;
  }

  private char[] read(int size) throws IOException {
    char[] cbuf = new char[size];
    int got = m_unoBuffer.read(cbuf);
    if (got == -1) {
      cbuf = new char[0];
    }
    else if (got < size) { // shrink the array
      char[] smaller = new char[got];
      System.arraycopy(cbuf, 0, smaller, 0, got);
      cbuf = smaller;
    }
    return cbuf;
  }

  /**
   * Read and return up to MAX_UNPARSED characters of undelivered data, without leading whitespace.
   */
  public StrBuilder getUndeliveredData() throws IOException {
    StrBuilder ret = new StrBuilder();

    while (ret.length() < MAX_UNPARSED) {
      char[] inputData = read(MAX_UNPARSED - ret.length());
      if (inputData.length == 0)
        break;
      ret.append(inputData, 0, inputData.length);
    }

    // dispense with leading whitespace
    while (ret.length() > 0 && " \t\r\n\0".indexOf(ret.charAt(0)) >= 0) {
      ret.deleteCharAt(0);
    }

    return ret;
  }

  /**
   * Type of input data.
   */
  private Dialect m_dialect = null;

  /**
   * The first segment hasn't been seen yet.
   */
  private boolean m_needInitialSniff = true;

  /**
   * Return the name of the dialect.
   */
  public String getName() {
    return m_dialect == null ? null : m_dialect.getName();
  }

  /**
   * Return the Dialect.
   */
  public Dialect getDialect() {
    return m_dialect;
  }

  /**
   * Reset and sniff strategy
   */
  protected void resetAndSniff() throws IOException {
    m_symbol.reset();
    m_charset.reset();

    initialSniff();
  }

  /**
   * Try all recognized sniffers.
   *
   * @exception IOException
   *                on input error
   */
  protected void initialSniff() throws IOException {
    Dialect dialect = null;

    if (m_edi.getForcedDialect() != null) {
      dialect = AdapterMap.getDialectInstance(m_edi.getForcedDialect(), m_edi, null, this);
      dialect.forceDialect(m_unoBuffer);
    }

    if (dialect == null) {
      dialect = EDIFACT.sniff(m_unoBuffer, this);
    }

    if (dialect == null) {
      dialect = X12.sniff(m_unoBuffer, this);
    }

    if (dialect == null) {
      dialect = TRADACOMS.sniff(m_unoBuffer, this);
    }

    if (dialect == null) {
      dialect = HL7.sniff(m_unoBuffer, this);
    }

    if (dialect == null) {
      dialect = TELCO.sniff(m_unoBuffer, this);
    }

    if (dialect == null) {
      dialect = AL3.sniff(m_unoBuffer, this);
    }

    if (dialect == null) {
      dialect = CARGO.sniff(m_unoBuffer, this);
    }

    if (dialect == null)
      m_edi.fatal(54, null); // throws

    setDialectToXML(dialect);

    m_edi.validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.TO_XML);
  }

  /**
   * Look ahead in the input for a segment matching regex and return the value of the element at the given position, or null if not found.
   *
   * @param regex
   *            the regular expression for the whole segment
   * @param pos
   *            the element index
   * @param sub
   *            sub-element index
   *
   * @exception IOException
   *                on input error
   */
  public String element(String regex, int pos, int sub) throws IOException {
    if (sub > 0)
      sub--;

    int ofs = 0;

    char seg = m_symbol.charSegment();
    char con = m_symbol.peekContinued();
    char ele = m_symbol.charElement();
    char com1 = m_symbol.charComponent();
    char esc = m_symbol.charRelease();

    char end = m_symbol.peekTerminate();
    StrBuilder white = new StrBuilder(" \r\n\t\u0000");

    /* remove the significant separators */
    white.removeAll(seg);
    white.removeAll(ele);
    white.removeAll(com1);
    white.removeAll(esc);

    StrBuilder buffer = new StrBuilder();

    SEEK: // for this segment
    while (true) { // through the buffer of upstream data
      int c = m_unoBuffer.peekChar(ofs++);

      if (c == end)
        break SEEK;

      if (white.indexOf((char) c) != -1) { // delete whitespace
        continue SEEK;
      }

      if (c == esc)
        c = m_unoBuffer.peekChar(ofs++);

      // the segment ends at end of input, or at a segment terminator when there is
      // no continuation character or it is followed by the continuation character
      if (c != -1 && (c != seg || con != '\uffff') && (c != seg || m_unoBuffer.peekChar(ofs) != con)) {
        buffer.append((char) c);
        continue SEEK;
      }

      // end of segment
      if (buffer.toString().matches(regex)) {
        break SEEK;
      }
      buffer.setLength(0);
      if (c == -1)
        break SEEK;
    }

    StrBuilder sb = null;

    // identify the data element for this segment
    ofs = 0;
    while (ofs != buffer.length()) {
      int c = buffer.charAt(ofs++);
      if (c == ele) {
        if (--pos >= 0) {
          if (pos == 0 && sub == 0)
            sb = new StrBuilder();
          continue;
        }
      }
      else if (c == com1) {
        if (pos != 0)
          continue;
        if (--sub >= 0) {
          if (pos == 0 && sub == 0)
            sb = new StrBuilder();
          continue;
        }
      }
      else {
        if (sb != null)
          sb.append((char) c);
        continue;
      }
      break;
    }

    if (sb == null)
      return null;
    else
      return sb.toString();
  }
}
