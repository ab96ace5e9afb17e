/*
 * Turns the events of an EDI-to-XML conversion into a stream of packets for an ICallback, so an
 * editor can show segments, tokens, groups and errors. runParser starts the converter with this
 * object as its listener and sends the XML output to an empty SAX handler. The listener methods
 * append packets to the shared buffer m_msg. Each packet is an opcode char, an integer length and
 * a payload. The buffer is sent through the callback once it passes BUFFER_LIMIT, but only after
 * the first context packet, and again when the parse ends. cancel sets m_stop, and most callbacks
 * then throw ConverterStopException, which runParser catches.
 */
package com.ellefen.xmlconverter.sefeditor;

import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.BackmapContext;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.EDIErrorDetails;
import com.ellefen.xmlconverter.adapter.edi.EDIParserListener;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.SegmentDetails;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.helpers.DefaultHandler;

public class ConverterParser implements EDIParserListener, TokenReceiver
{
  /** PUBLIC */

  public ConverterParser(ICallback callback)
  {
    m_callback = callback;
  }

  /**
   * Sends PARSE_START with the configured encoding, runs the conversion, and in its finally block
   * sends trailing packets and PARSE_END, so every run that passes the busy check ends with a
   * flushed PARSE_END packet.
   */
  public void runParser(
    String inputFileName, String configFileName,
    String sefFileName) throws ConverterException
  {
    synchronized (this)
    {
      // A call that finds m_busy set returns without parsing; a call made after cancel returns
      // too, but leaves the object marked busy.
      if (m_busy) return;
      m_busy = true;
      if (m_stop) return;
    }

    m_inputUrl = inputFileName;
    File sefFile = new File(sefFileName);
    if(!sefFile.exists())
    {
      System.out.println("SEF file does not exist.");
    }
    // The SEF path is passed to the converter as a user setting appended to the config string.
    configFileName +=":user="+sefFileName;

    appendPacket(OP_PARSE_START, AdapterBase.parseConfig(null,configFileName).getProperty("encoding",""));
    flushPackets();

    try
    {
      StreamSource source = new StreamSource(inputFileName);
      SAXResult result = new SAXResult(new DefaultHandler());
      Converter converter = (new ConverterFactory()).newConvertToXML(configFileName);
      converter.getConfiguration().setConverterListener(this);
      converter.convert(source, result);
    }
    catch (ConverterStopException cse) { }
    catch (ConverterException ce)
    {
      // fatalError may already have reported this failure from inside the conversion;
      // m_fatalThrown keeps it from being reported twice.
      if (!m_stop && !m_fatalThrown) fatalError(ce);
    }
    finally
    {
      // insert error info left-over pseudo segments after an abort
      if (m_dialect != null && !m_stop && m_lastDeliveredSegment < m_lastErrorSegment)
      {
        // Error packets may refer to segment numbers past the last delivered one; for example,
        // with 7 delivered and an error on 9, pseudo segments 8 and 9 are emitted so the client
        // has a segment for each error.
        for (int segnum = m_lastDeliveredSegment+1; segnum <= m_lastErrorSegment; segnum++)
        {
          // use fixed indentation
          Segment.UnparsedSegment unp = new Segment.UnparsedSegment(
            m_dialect, new StrBuilder("        "), "   ", segnum, 0);
          notifyWriteXML(unp);
        }
      }

      while (m_groupDepth > 0 && !m_stop) endGroup(m_lastDeliveredSegment);

      if (m_dialect != null && !m_stop)
        separators(m_dialect.notifySeparators());

      appendPacket(OP_PARSE_END, "");
      flushPackets();
    }
  }


  public void cancel()
  {
    synchronized (this)
    {
      m_stop = true;
    }
  }


  /** PRIVATE */
  private ICallback m_callback;
  /**
   * Set by setDialect; fatalError reads undelivered segments and data from it.
   */
  private Parser m_parser;
  private Dialect m_dialect;
  private boolean m_stop;
  private boolean m_busy;
  private String m_charset;
  private boolean m_inMessage;
  private String m_inputUrl;
  private boolean m_fatalThrown;
  /**
   * True only while a delivered segment is re-tokenized, so that errors raised again then are not
   * reported twice.
   */
  private boolean m_ignoreParseErrors;

  /**
   * Number of the segment being processed, used to stamp token, group and context packets.
   */
  private int m_segCounter;
  /**
   * Highest segment number passed on; notifyWriteXML requires each new segment to be exactly one
   * more.
   */
  private int m_lastDeliveredSegment;
  /**
   * Until the first context packet has gone out, no flush happens on the size limit, so that
   * context always reaches the callback first.
   */
  private boolean m_headerContextSent;
  /**
   * Highest error line seen by errorCallback; runParser uses it to fill missing segments after an
   * abort.
   */
  private int m_lastErrorSegment;


  private StrBuilder m_msg = new StrBuilder();

  private static final int BUFFER_LIMIT = 10000;


  // group-start records are stashed in a separate (small) buffer; at the
  // moment the next segment data is appended to the message, the open-group
  // markers are appended right after it.
  private StrBuilder m_groupBuffer = new StrBuilder();
  private StrBuilder m_backmapBuffer = new StrBuilder();

  private int m_groupDepth;

  private static final int MSG_BASE = 3; // opcode+length
  private static final char OP_PARSE_START = 'A';
  private static final char OP_PARSE_END = 'B';
  private static final char OP_SEPARATORS = 'C';
  private static final char OP_CHARSET = 'D';
  private static final char OP_SEGMENT_DATA = 'F';
  private static final char OP_DATA_TOKEN = 'G';
  private static final char OP_ERROR_TOKEN = 'H';
  private static final char OP_GROUP_START = 'I';
  private static final char OP_GROUP_END = 'J';
  private static final char OP_CONTEXT = 'K';
  private static final char OP_WILDCARD = 'L';
  /**
   * Stands in for a segment with no address, so its packet carries a zero-length address.
   */
  private static StrBuilder EMPTY_ADDRESS = new StrBuilder(0);

  // append a packet header: the opcode, then the payload length plus MSG_BASE.
  private void startPacket(char op, int payloadLen)
  {
    // This overload flushes on the size limit; the overload that takes a buffer never flushes, so
    // packets written through it stay in the buffer with the packets before them.
    if (m_msg.length() > BUFFER_LIMIT &&
        m_headerContextSent) flushPackets();

    startPacket(m_msg, op, payloadLen);
  }


  private void startPacket(StrBuilder buf, char op, int payloadLen)
  {
    buf.append(op);
    buf.appendInteger(payloadLen + MSG_BASE);
  }


  private void appendPacket(char op, CharSequence payload)
  {
    if (m_msg.length() > BUFFER_LIMIT &&
        m_headerContextSent) flushPackets();

    m_msg.append(op);
    m_msg.appendInteger(payload.length() + MSG_BASE);
    m_msg.append(payload);
  }


  /**
   * Passes the buffered chars to the callback with the callback's own ID, then clears the buffer;
   * with no callback, the packets are dropped.
   */
  private void flushPackets()
  {
    if (m_callback != null)
      m_callback.parserCallback(m_callback.getID(),
            m_msg.getInternalArray(), m_msg.length());
    m_msg.setLength(0);
  }


  /** implementation EDIParserListener */

  public void setDialect(Dialect dialect) throws ConverterException
  {
    m_dialect = dialect;
    m_parser = dialect.getParser();
  }


  public void notifyNewSegment(int segNum)
  {
    m_segCounter = segNum;
  }


  /**
   * Delivers one segment: a segment-data packet, then any pending group-start records, then, for
   * reparseable segments, one data-token packet per token through newEDIToken.
   */
  public void notifyWriteXML(Segment sg) throws ConverterException
    {
    if (m_stop)
      throw new ConverterStopException();

    // The ignored segment is dropped before the sequence check; its number still advances the
    // delivered counter.
    if (m_dialect != null &&
        sg.name().equals(m_dialect.getIgnoredSegment()))
    {
      m_lastDeliveredSegment = sg.getSegNum();
      return;
    }

    // For example, with segment 4 delivered, an incoming segment 6 stops the conversion with a
    // RuntimeException.
    if (sg.getSegNum() != (m_lastDeliveredSegment+1))
      throw new java.lang.RuntimeException("Internal Error, expected segnum " +
        (m_lastDeliveredSegment+1) + " got " + sg.getSegNum());

    // A segment with no buffer does not advance the delivered counter, so the next segment must
    // carry the same number.
    if (sg.getBuffer() == null) return;

    m_lastDeliveredSegment = sg.getSegNum();
    m_segCounter = sg.getSegNum();

    // append the segment info as a packet
    appendSegmentPacket(sg);

    // copy the group buffer and reset
    appendGroupBuffer();

    if (sg.isReparseable())
    {
      m_ignoreParseErrors = true;
      // Parse errors are ignored while tokenizing, because the parser already reported them for
      // this segment.
      m_dialect.getEDI().getEDITokenizer().tokenize(sg, this);
      m_ignoreParseErrors = false;
    }
  }


  /**
   * Payload layout: integer segment number, short address length and address, short name length
   * and name, integer buffer length, short nominal indent, then the buffer text.
   */
  private void appendSegmentPacket(Segment seg)
  {
    StrBuilder segAddress = seg.getSegAddress();
    if(segAddress==null)
    {
      segAddress = EMPTY_ADDRESS;
    }
    int totLen = MSG_BASE + segAddress.length() + 1 +
        seg.name().length()+2 + 1 + seg.getBuffer().length();

    startPacket(OP_SEGMENT_DATA, totLen);
    m_msg.appendInteger(seg.getSegNum());

    m_msg.appendShortInteger(segAddress.length());
    m_msg.append(segAddress);

    m_msg.appendShortInteger(seg.name().length());
    m_msg.append(seg.name());

    m_msg.appendInteger(seg.getBuffer().length());

    // determine amount of nominal indent
    int segNameLen = 0;
    if (seg.dialect() instanceof AL3)
    {
      // AL3: names not starting with 1 to 4 get a nominal indent of 30, the others 10. For
      // example, a 25-char buffer whose name starts with a letter gets 10, an 8-char buffer gets
      // 4, and a 3-char buffer gets 0.
      segNameLen = seg.name().length() != 0 && "1234".indexOf(seg.name().charAt(0)) <= -1 ?
        30 : 10;
      // data shorter than the nominal indent? shorten it
      if (seg.getBuffer().length() < segNameLen)
        segNameLen = 10;
      if (seg.getBuffer().length() < 10)
        segNameLen = 4;
      if (seg.getBuffer().length() < 4)
        segNameLen = 0;
    }
    else if (seg.dialect() instanceof TELCO)
    {
      StrBuilder sb = seg.getBuffer();
      // TELCO: a buffer starting with FS, "AM" and the last two chars of an S-prefixed name gets
      // the name length plus 2 as its indent. For example, name "S01" gives 5.
      if (sb.length() >= 5 &&
          seg.name().length() >= 3 &&
          sb.charAt(0) == (char)28 &&
          sb.charAt(1) == "AM".charAt(0) &&
          sb.charAt(2) == "AM".charAt(1) &&
          seg.name().charAt(0) == 'S' &&
          sb.charAt(3) == seg.name().charAt(1) &&
          sb.charAt(4) == seg.name().charAt(2))
      {
        // special handling of TELCO segments with <FS> AM Sxx prefix
        segNameLen = seg.name().length()+2;
      }
    }
    else
    {
      // Other dialects: the indent is the name length only when the buffer starts with the name.
      // For example, "ISA" at position 0 gives 3, and anywhere else gives 0.
      if (seg.getBuffer().indexOf(seg.name()) == 0) segNameLen = seg.name().length();
    }
    m_msg.appendShortInteger(segNameLen);
    m_msg.append(seg.getBuffer());
  }


  public void notifyWildcardMatch()
  {
    appendPacket(OP_WILDCARD, "");
  }


  public boolean needsTopLevelEmptyTokens()
  {
    return true;
  }


  /**
   * Only data tokens produce a packet, and the method always returns true. Layout: integer segment
   * number, integer start column, two NUL chars, integer end column, binary backmap info, then the
   * value text.
   */
  public boolean newEDIToken(Token token)
  {
    if (m_stop) throw new ConverterStopException();

    String value = token.getValue();
    if (value == null) value = "";

    Address backmapAddress = token.getBackmapAddress();
    int dataTokenLength = (4+4) +
        backmapAddress.getBinaryBackmapLength() + value.length();
    if (!token.isDataToken()) return true;


    startPacket(m_msg, OP_DATA_TOKEN, dataTokenLength);
    m_msg.appendInteger(m_segCounter);
    m_msg.appendInteger(token.getStartCol());
    m_msg.append("\0"); // this char was line #
    m_msg.append("\0"); // this char was occurrence

    // When a token starts and ends on the same column, the end is sent one higher. For example,
    // start 5 and end 5 is sent as 5 and 6.
    if (token.getStartCol() == token.getEndCol())
    {
      m_msg.appendInteger(token.getEndCol() + 1);
    }
    else
    {
      m_msg.appendInteger(token.getEndCol());
    }

    backmapAddress.appendBinaryBackmapInfo(m_msg);
    m_msg.append(value);
    return true;
  }


  public void charset(String charsetName)
  {
    if (m_stop) throw new ConverterStopException();

    // A charset packet is sent only when the name differs from the last one sent.
    if (m_charset != null &&
        m_charset.equals(charsetName)) return;

    m_charset = charsetName;
    appendPacket(OP_CHARSET, charsetName);
  }


  public void separators(char[] separatorChars)
  {
    if (m_stop) throw new ConverterStopException();

    if (separatorChars != null)
    {
      startPacket(m_msg, OP_SEPARATORS, separatorChars.length);
      m_msg.append(separatorChars, 0, separatorChars.length);
    }
  }

  public void errorOccurred()
  {
    if (m_stop) throw new ConverterStopException();

    // Sends an error-token packet with an empty payload.
    startPacket(m_msg, OP_ERROR_TOKEN, 0);
  }


  public void startLoop(
    boolean subordinate, String type, String version, int level)
  {
    // Subordinate loops get no group packets, so their starts and ends are not shown as groups.
    if (!subordinate) startGroup("");
  }


  public void endLoop(boolean subordinate)
  {
    // The loop end is stamped one segment before the current one, so it closes at its last segment
    // and not at the segment that ended it.
    if (!subordinate)
      endGroup(m_segCounter-1);
  }


  /**
   * Depth is raised before the record is written, so the outermost group has depth 1. The record
   * goes to m_groupBuffer and reaches m_msg only after the next segment packet or at the next
   * group end.
   */
  private void startGroup(String transactionName)
  {
    if (m_stop) throw new ConverterStopException();

    m_groupDepth++;

    if (transactionName == null)
      transactionName = "";

    startPacket(m_groupBuffer, OP_GROUP_START, 4+transactionName.length());
    m_groupBuffer.appendInteger(m_segCounter);
    m_groupBuffer.appendShortInteger(m_groupDepth);
    m_groupBuffer.appendShortInteger(transactionName.length());
    m_groupBuffer.append(transactionName);
  }


  private void appendGroupBuffer()
  {
    if (m_groupBuffer.length() > 0)
    {
      m_msg.append(m_groupBuffer);
      m_groupBuffer.setLength(0);
    }
  }


  private void endGroup(int segmentNumber)
  {
    if (m_stop) throw new ConverterStopException();

    // Pending group-start records are moved into m_msg first, so a group's start always comes
    // before its end in the stream.
    appendGroupBuffer();

    startPacket(OP_GROUP_END, 3);
    m_msg.appendInteger(segmentNumber);
    m_msg.appendShortInteger(m_groupDepth);

    m_groupDepth--;
  }

  public void endGroup(SegmentDetails details)
  {
    endGroup(m_segCounter);
  }


  /**
   * Closes the open message group, if any, then the group opened by startInterchange.
   */
  public void endInterchange(SegmentDetails details)
  {
    if (m_inMessage) endGroup(m_segCounter); // open message
    endGroup(m_segCounter); // interchange
  }



 public void endMessage(SegmentDetails details)
  {
    endGroup(m_segCounter);
    m_inMessage = false;
  }


  public int invalidCharacter(char c, String type)
  {
    if (m_stop) throw new ConverterStopException();

    return -1;
  }


  public void processSegment(SegmentDetails segment)
  {
    if (m_stop) throw new ConverterStopException();
  }



  public void startGroup(SegmentDetails details)
  {
    startGroup("");
  }


  public void startInterchange(SegmentDetails details)
  {
      startGroup(""); // dummy
  }


  public void startMessage(SegmentDetails details)
  {
  }


  /**
   * Sends the dialect, version and message type as a context packet, then opens a group named with
   * the raw message type. For HL7, the type sent in the context packet has '_' replaced by '^'.
   */
  public void notifyMessageStart()
  {
    String type = m_dialect.getMessageType();
    if (m_dialect instanceof HL7)
      type = type.replace('_', '^');

    contextPacket(
      m_dialect.getName(),
      m_dialect.getExternalVersion(),
      type);

    startGroup(m_dialect.getMessageType());
    m_inMessage = true;
    m_headerContextSent = true;
  }


  /**
   * The first context packet is built in its own buffer with segment number 1 and sent to the
   * callback at once, ahead of anything buffered in m_msg. Later context packets go into m_msg
   * with the current segment number.
   */
  private void contextPacket(String dialect, String verRel, String message)
  {
    if (verRel == null) verRel = "";
    if (message == null) message = "";

    int segNum;
    StrBuilder buf;
    if (!m_headerContextSent)
    {
      segNum = 1;
      buf = new StrBuilder();
    }
    else
    {
      segNum = m_segCounter;
      buf = m_msg;
    }

    String okvers = m_dialect.getAcceptableVersions(message);
    // The acceptable versions are sent as a NUL-separated, NUL-terminated list. For example, "a,b"
    // becomes "a\0b\0".
    okvers = okvers.replace(',','\0');
    okvers += '\0';

    int payloadLen =
      3 + dialect.length() + 1 + verRel.length() + 1 +
      message.length() + 1 + okvers.length();

    startPacket(buf, OP_CONTEXT, payloadLen);
    buf.appendInteger(segNum);

    buf.appendShortInteger(dialect.length());
    buf.append(dialect);

    buf.appendShortInteger(verRel.length());
    buf.append(verRel);

    buf.appendShortInteger(message.length());
    buf.append(message);

    buf.appendShortInteger(okvers.length());
    buf.append(okvers);

    if (!m_headerContextSent)
    {
      m_callback.parserCallback(m_callback.getID(),
               buf.getInternalArray(), buf.length());
      m_headerContextSent = true;
    }
  }



  public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String codeListName, String value)
  {
    if (m_stop) throw new ConverterStopException();

    return null;
  }



  public void error(ConverterException ce) throws ConverterException
  {
    if (m_stop) throw new ConverterStopException();

    // The error level 'E' marks normal parse errors; 'W' and 'F' are used by warning and
    // fatalError.
    if (m_ignoreParseErrors) return;
    errorCallback('E', ce);
  }


  /**
   * Reports at most one fatal error. It first delivers every segment the parser still holds, then
   * packs the undelivered data into an unparsed segment numbered after the last delivered one. It
   * sends an 'F' error packet and finally delivers that segment.
   */
  public void fatalError(ConverterException ce) throws ConverterException
  {
    // After a cancel the stop is already on its way out; throwing again here would reach the job
    // as a listener failure.
    if (m_stop) return;
    if (m_ignoreParseErrors) return;

    if (m_fatalThrown) return;
    m_fatalThrown = true;

    // deliver the segments the parser still holds, in order,
    // before reporting the failure
    if (m_parser != null)
    {
      while (true)
      {
        // Each notifyWriteXML call advances m_lastDeliveredSegment, so each peek asks for the next
        // number until the parser has none.
        SegWrapper sw = m_parser.peekSegment(m_lastDeliveredSegment+1);
        if (sw == null) break;

        Segment sg = sw.getSegment();
        if (sg == null)
          // no parsed segment; wrap its raw buffer
          sg = new Segment.UnparsedSegment(
            m_dialect, sw.getBuffer(), "", m_lastDeliveredSegment+1, 0);

        notifyWriteXML(sg);
      }
    }

    // collect the data not yet delivered: from the parser if there is one,
    // otherwise read up to 20000 chars from the original input
    StrBuilder undeliveredData = null;
    InputStream inStream = null;
    try
    {
      if (m_parser == null)
      {
        undeliveredData = new StrBuilder(2000);
        inStream = new ConverterFactory().newResolver().createInputStream(m_inputUrl, null);
        Reader rdr = new InputStreamReader(inStream);
        char[] buffer = new char[2000];
        // The loop stops at the first read once 20000 chars are held, so the text can exceed 20000
        // by at most one 2000-char read.
        while (undeliveredData.length() < 20000)
        {
          int ret = rdr.read(buffer);
          if (ret <= 0) break;
          undeliveredData.append(buffer, 0, ret);
        }
      }
      else
      {
        undeliveredData = m_parser.getUndeliveredData();
      }
    }
    catch (Exception e)
    {
        // A failure while collecting the data is marked as a nested fatal exception and rethrown
        // instead of being reported.
        ConverterException nested = ConverterException.WrapAsConverterException(e);
        nested.setNestedFatalException();
        throw nested;
    }
    finally
    {
        if (inStream != null) try { inStream.close(); } catch (Exception e) { }
    }

    Segment.UnparsedSegment segment = new Segment.UnparsedSegment(
      m_dialect, undeliveredData, "", m_lastDeliveredSegment+1, 0);

    if (ce instanceof EDIConverterException)
    {
      EDIConverterException ece = (EDIConverterException) ce;
      // The unparsed segment is attached only when the exception has no error line of its own.
      if (ece.getErrorLine() <= 0)
        ece.setSegment(segment);
      errorCallback('F', ce);
    }
    else
    {
      ConverterException edice = null;

      // Without an EDI context, the failure is wrapped in a new EDIConverterException whose
      // message is the class name plus the original message, and which keeps the original error
      // code.
      if (m_dialect == null || m_dialect.getEDI() == null)
      {
        String errorMessage = ce.getClass().getName() + ": " + ce.getMessage();
        edice = new EDIConverterException(errorMessage, ce, /*context=*/null);
        edice.setErrorCode(ce.getErrorCode());
      }
      else
      {
        StringWriter wtr = new StringWriter();
        PrintWriter pwtr = new PrintWriter(wtr);
        ce.printStackTrace(pwtr);
        pwtr.flush();
        edice = m_dialect.getEDI().errorBuilder(
          82,
          m_dialect.getEDI().getContext(),
          'E', ce, wtr.toString(),
          null, null, null, null);
      }

      edice.setSegment(segment);
      errorCallback('F', edice);
    }
    notifyWriteXML(segment);
  }




  public void warning(ConverterException ce) throws ConverterException
  {
    if (m_stop) throw new ConverterStopException();

    if (m_ignoreParseErrors) return;
    errorCallback('W', ce);
  }


  /**
   * Builds an error-token packet: start and end positions as line/column pairs on the same line, a
   * short error number and the level char, then the code, message, corrections and supplemental
   * info, each with its length, then the segment length and the backmap text with its length.
   */
  private void errorCallback(char errorLevel, ConverterException ce)
  {
    EDIErrorDetails errDetails = ce;
    String errorCodeAsString = errDetails.getErrorCode();
    // An exception from outside the adapter (e.g. a missing file) has no code: an empty one is sent.
    if (errorCodeAsString == null) errorCodeAsString = "";

    // Stores the highest error line so that runParser can emit pseudo segments up to it.
    m_lastErrorSegment = Math.max(m_lastErrorSegment, errDetails.getLine());

    // extract the backmap info
    m_backmapBuffer.setLength(0);
    // Backmap text is added only when the error has a segment object and a backmap context;
    // otherwise an empty backmap is sent.
    if (errDetails.getSegmentObj() != null &&
        errDetails.getErrorContext() instanceof BackmapContext)
      errDetails.getSegmentObj().appendBackmapValue(m_backmapBuffer,
        (BackmapContext)errDetails.getErrorContext());

    int totLength = 17 + errorCodeAsString.length() + errDetails.getMessage().length() +
        m_backmapBuffer.length();

    // corrections
    String corrections = EDI.getErrorCorrectionString(errDetails.getError());
    totLength += (1+corrections.length());

    // supplemental info
    StrBuilder supplemental = errDetails.getSupplementalInfo();
    totLength += (2+supplemental.length());
    
    startPacket(m_msg, OP_ERROR_TOKEN, totLength);
    int errorLine = errDetails.getErrorLine();
    // the error offsets are 0-based; they are sent 1-based
    int startCol = errDetails.getOffset() + 1;
    // For example, offsets 0 and 4 are sent as columns 1 and 5.
    int endCol = errDetails.getEndOffset() + 1;
    m_msg.appendInteger(errorLine);
    m_msg.appendInteger(startCol);
    m_msg.appendInteger(errorLine);
    m_msg.appendInteger(endCol);
    m_msg.appendShortInteger(errDetails.getError());
    m_msg.append(errorLevel);

    m_msg.appendShortInteger(errorCodeAsString.length());
    m_msg.append(errorCodeAsString);

    m_msg.appendInteger(errDetails.getMessage().length());
    m_msg.append(errDetails.getMessage());

    // corrections
    m_msg.appendShortInteger(corrections.length());
    m_msg.append(corrections);

    // supplemental info
    m_msg.appendInteger(supplemental.length());
    m_msg.append(supplemental);
    
    m_msg.appendInteger(errDetails.getSegmentLength());
    m_msg.appendInteger(m_backmapBuffer.length());
    m_msg.append(m_backmapBuffer);
  }
 
}
