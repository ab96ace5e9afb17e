package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.x12.X12Response;
import com.ellefen.xmlconverter.adapter.edi.x12.X12Segment;
import com.ellefen.xmlconverter.adapter.platform.Base64;
import com.ellefen.xmlconverter.adapter.platform.Numbers;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.CRC16;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.xml.sax.SAXException;

public class X12 extends StandardDialect
{
  public X12(EDI edi, UnoWriter writer, Parser parser)
    throws ConverterException
  {
    super(edi, writer, parser);
    ConverterFactory.isAuthorized(1);
    m_isa = "ISA";
    m_iea = "IEA";
  }

  /**
   * Creates a dialect with a fresh adapter.
   */
  public X12()
    throws ConverterException
  {
    this(new EDI(), null, null);
  }

  /**
   * Is the data stream pre-003030?
   */
  protected boolean m_pre00303 = false;

  /**
   * Is the data stream pre-004000?
   */
  protected boolean m_pre00400 = false;

  /**
   * Is the data stream pre-004020?
   */
  protected boolean m_pre00402 = false;

  /**
   * The phrase that represents the interchange header segment.
   */
  protected String m_isa;

  /**
   * The phrase that represents the interchange trailer segment.
   */
  protected String m_iea;
  /**
   * Returns a single-character token to be used in naming XML elements.
   *
   * @return A character indicating the type of dialect
   */
  public char getCode()
  {
    return 'X';
  }

  /**
   * Returns a token describing the segmentation focus of this dialect.
   *
   * @return A name for the dialect, such as "EDIFACT"
   */
  public String getName()
  {
    return "X12";
  }

  /**
   * Returns the name of the segment that starts an interchange.
   *
   * @return The name of the segment
   */
  public String getISA()
  {
    return m_isa;
  }

  /**
   * Returns the name of the segment that ends an interchange.
   *
   * @return The name of the segment
   */
  public String getIEA()
  {
    return m_iea;
  }

  /**
   * Are we CRC16ing at the moment?
   */
  protected CRC16 m_crc16;

  public void startCRC16()
  {
    m_crc16 = new CRC16();
  }

  public void stopCRC16()
  {
    m_crc16 = null;
  }

  public void updateCRC16(StrBuilder s)
  {
    // A no-op unless startCRC16 was called. stopCRC16 discards the running value.
    if (m_crc16 != null)
      m_crc16.updateCRC16(s.getInternalArray(), 0, s.length());
  }

  public String fetchCRC16()
  {
    if (m_crc16 == null) return null;
    // Null when no CRC is running. The value is limited to 16 bits before it is formatted to four
    // characters.
    return AdapterHelpers.toString(m_crc16.value() & 0xffff, -16, 4);
  }

  /**
   * When false, getResource looks up only the exact code. getVersions clears it while probing.
   */
  protected boolean m_digdeep = true;

  public Bag getResource(String module, String level1, String level2, boolean emitWarning)
    throws IOException
  {
    // The exact code is tried first without a warning. Only the final lookup may warn.
    Bag bag = super.getResource(module, level1, level2, false);
    if (bag != null) return bag;

    // Roll down the system tree.
    if (m_digdeep)
    {
      if (level1.length() > 6)
      {
        // A longer code falls back to its first six characters, e.g. "004010X098" to "004010".
        bag = super.getResource(module, level1.substring(0, 6), level2, false);
        if (bag != null) return bag;
      }

      if (m_digdeep)
      {
        if (level1.length() == 6 && level1.startsWith("00"))
        {
          if (level1.endsWith("000"))
          {
            // A base release such as "003000" falls back to "003010".
            bag = super.getResource(module, level1.substring(0, 4) + "10", level2, false);
            if (bag != null) return bag;
          }
          else if (level1.endsWith("1") ||
                   level1.endsWith("2"))
          {
            // A release ending in 1 or 2 falls back to its 0 release, e.g. "004012" to "004010".
            bag = super.getResource(module, level1.substring(0, 5) + '0', level2, false);
            if (bag != null) return bag;
          }
        }
      }
    }

    // No fallback matched, so the exact lookup is repeated, this time with the caller's warning
    // flag.
    return super.getResource(module, level1, level2, emitWarning);
  }

  public Object getValue(String module, String level, String level2)
    throws IOException
  {
    // A null code has no value.
    if (level == null) return null;

    Object object;

    // A five-character code in table 103 combines the meanings of its two parts.
    if ("103".equals(module) && level.length() == 5)
    {
      // E.g. "ABCDE" is looked up as "ABC" and "DE". When both are strings the result is "meaning1
      // - meaning2"; otherwise the whole code is looked up.
      object = super.getValue(module, level.substring(0, 3), level2);
      Object object2 = super.getValue(module, level.substring(3), level2);
      if (object instanceof String && object2 instanceof String)
        return (String)object + " - " + (String)object2;
    }

    return super.getValue(module, level, level2);
  }

  String specialHandling(Segment segment, int[] addr, Runtype type, String s)
    throws IOException
  {
    // Emit reference-code for UN-meaning.
    if (addr[0] == 8 && addr[2] == 0 && segment.name().equals("GS") && "480".equals(type.code()))
    {
      // GS08 is normalized to six digits for the lookup. The result is the meaning followed by the
      // raw value in parentheses.
      Object object = getValue(type.table(), cleanISA12(s, 6), null);
      if (object instanceof String) return (String)object + " " + "(" + s + ')';
    }

    // Emit reference-code for UN-meaning.
    if (addr[0] == 12 && addr[2] == 0 && segment.name().equals("ISA") && "I11".equals(type.code()))
    {
      // ISA12 uses the five-digit form.
      Object object = getValue(type.table(), cleanISA12(s, 5), null);
      if (object instanceof String) return (String)object + " " + "(" + s + ')';
    }

    // Null means no special rendering.
    return null;
  }

  /**
   * The name of the message element, memorized for the message end.
   */
  private String m_msg = null;

  String getMessageStart(Segment segment)
    throws ConverterException
  {
    if (!segment.name().equals("ST")) return null;
    // ST01 names the message element, e.g. "TS_850", and it is remembered until the matching SE.
    m_msg = tag(formatMessageTag(AdapterHelpers.trimWhitespace(segment.getValueRep1(1))), 0, 0, 0, null);
    return m_msg;
  }

  public String formatMessageTag(String messageCode)
  {
    return "TS_" + messageCode;
  }

  public String decomposeTag(String tag)
  {
    // Detect '<TS_XYZ>'.
    if (tag.startsWith("TS_"))
      return tag.substring(3);

    // Let the ancestor decode anything else.
    return super.decomposeTag(tag);
  }

  String getMessageEnd(Segment segment)
  {
    if (!segment.name().equals("SE")) return null;
    String s = m_msg;
    // Cleared so that a second SE without a new ST yields null.
    m_msg = null;
    return s;
  }

  boolean isReset(String segment)
  {
    return isFinale(segment);
  }

  boolean isMessageStart(String segment)
  {
    // The two letters must be the whole name or be followed by the element separator, so a name
    // such as "STX" does not match. The checks below follow the same rule.
    return segment.length() >= 2 && segment.charAt(0) == 'S' && segment.charAt(1) == 'T' &&
      (segment.length() == 2 || segment.charAt(2) == m_symbol.charElement());
  }

  boolean isMessageEnd(String segment)
  {
    return segment.length() >= 2 && segment.charAt(0) == 'S' && segment.charAt(1) == 'E' &&
      (segment.length() == 2 || segment.charAt(2) == m_symbol.charElement());
  }

  boolean isFinale(String segment)
  {
    // Compares against the first three characters of m_iea, which therefore needs at least three.
    return segment.length() >= 3 && segment.charAt(0) == m_iea.charAt(0) &&
      segment.charAt(1) == m_iea.charAt(1) && segment.charAt(2) == m_iea.charAt(2) &&
      (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
  }

  /**
   * Automatically emit the 'finale' if demanded.
   */
  boolean autoFinale(XWriter xWriter, int lineNum)
    throws Exception
  {
    // An IEA already in memory means the interchange is closed, so nothing is emitted.
    if (isInMemory(m_iea)) return true;

    // An IEA is only synthesized when an ISA with ISA13 was memorized. It goes out as EDI when no
    // XML writer is given.
    if (memoryRecall(m_isa, 13) != null)
    {
      Segment segment = createSegment(m_iea, lineNum);
      if (xWriter == null)
        segment.writeEDI(m_out);
      else
        segment.writeXML(xWriter);
      return true;
    }

    return false;
  }

  boolean isGroupStart(String segment)
  {
    return segment.length() >= 2 && segment.charAt(0) == 'G' && segment.charAt(1) == 'S' &&
      (segment.length() == 2 || segment.charAt(2) == m_symbol.charElement());
  }

  boolean isGroupEnd(String segment)
  {
    return segment.length() >= 2 && segment.charAt(0) == 'G' && segment.charAt(1) == 'E' &&
      (segment.length() == 2 || segment.charAt(2) == m_symbol.charElement());
  }

  public static String getVersions()
  {
    X12 x12;
    try
    {
      x12 = new X12();
    }
    catch (ConverterException e)
    {
      return e.getMessage();
    }

    StrBuilder s = new StrBuilder(100);
    StrBuilder s2 = new StrBuilder("??????");
    // Major numbers are probed from 1 up to two years past the current year, taken modulo 1000.
    int year = (Calendar.getInstance().get(Calendar.YEAR) + 2) % 1000;
    for (int i = 1; i <= year; i++)
    {
      // Major version digits.
      String s3 = Integer.toString(i + 1000);
      // Adding 1000 and dropping the first digit yields three digits, e.g. i = 4 gives "004".
      s2.setCharAt(0, s3.charAt(1));
      s2.setCharAt(1, s3.charAt(2));
      s2.setCharAt(2, s3.charAt(3));
      // Each major number tolerates four release numbers without any resource. The fifth such miss
      // ends that major number, whether or not hits came in between.
      int j = 5;
      for (char c = 0; c < 'd'; c++)
      {
        // Release digits run from "00" to "99" (c + 100 with the first digit dropped), and the
        // sixth character runs from '0' to '9'.
        s3 = Integer.toString(c + 100);
        s2.setCharAt(3, s3.charAt(1));
        s2.setCharAt(4, s3.charAt(2));
        StrBuilder s4 = new StrBuilder();
        for (char c2 = '0'; c2 <= '9'; c2++)
        {
          s2.setCharAt(5, c2);
          // Only the exact code counts here. The flag is restored in finally even when the lookup
          // throws, and an IOException simply counts as absent.
          x12.m_digdeep = false;
          try
          {
            if (x12.getResource("XMB", s2.toString(), null, false) != null)
            {
              if (s4.length() > 0) s4.append(',');
              s4.append(s2.toString());
            }
          }
          catch (IOException e)
          {
          }
          finally
          {
            x12.m_digdeep = true;
          }
        }
        if (s4.length() == 0)
        {
          if (--j == 0)
            break;
          continue;
        }
        if (s.length() > 0) s.append(',');
        s.append(s4);
      }
    }

    // A comma-separated list of six-character codes, e.g. "004010,004020". Empty when nothing was
    // found.
    return s.toString();
  }

  public static String getMessages(String versions)
  {
    X12 x12;
    try
    {
      x12 = new X12();
    }
    catch (ConverterException e)
    {
      return e.getMessage();
    }

    StrBuilder s2 = new StrBuilder(1000);
    // versions is a comma-separated list, and an empty string gives an empty result.
    for ( ; versions.length() > 0; )
    {
      // Get the next version in the comma-separated list.
      String s3;
      if (versions.indexOf(',') == -1)
      {
        s3 = versions;
        versions = "";
      }
      else
      {
        s3 = versions.substring(0, versions.indexOf(','));
        versions = versions.substring(versions.indexOf(',') + 1);
      }

      // Accumulate all TS-definitions for the specified version.
      TreeMap map = new TreeMap();
      // The TreeMap keyed "version=code" keeps each version's lines sorted.
      try
      {
        Iterator iterator = x12.listMessages("XMB", s3);
        for ( ; iterator.hasNext(); )
        {
          String s4 = (String)iterator.next();
          // Names ending in '*' are skipped.
          if (s4.charAt(s4.length() - 1) == '*') continue;
          String s5 = x12.lookupMessage(s4, "XMB", s3, null);
          // Each line reads "version=code=name".
          s4 = s3 + "=" + s4;
          map.put(s4, s4 + '=' + s5);
        }
      }
      catch (IOException e)
      {
      }
      // Accumulate the generated TS-definitions in the string-builder.
      for (Iterator i = map.values().iterator(); i.hasNext(); )
      {
        // A failed listing still emits whatever was collected for that version. Lines are joined
        // by newlines, with no trailing newline.
        if (s2.length() > 0) s2.append('\n');
        s2.append((String)i.next());
      }
    }

    return s2.toString();
  }

  public static String getSchema
    (String schemaFile, String templateFile, String user, int stylus, String version, String message)
    throws IOException
  {
    // Create a bogus adapter whose only purpose is shared accessibility to the flags and bags.
    EDI adapter = new EDI();
    // Returns the error message on failure and an empty string on success.
    adapter.setAdapterParam("dialect", "X12");
    adapter.setAdapterParam("version", version);
    adapter.setAdapterParam("message", message);
    if (user != null && user.length() > 0) adapter.setAdapterParam("user", user);
    adapter.updateParams();

    Flags flags;
    try
    {
      flags = new Flags((EDI)adapter);
      flags.setFlagsFromStylus(stylus);
    }
    catch (Exception e)
    {
      return e.getMessage();
    }

    OutputStream os1 = null;
    XWriter2Text xWriter = null;
    Writer writer = null;
    OutputStream os2 = null;
    try
    {
      // A null or empty file name skips that output, and both outputs may be skipped.
      if (schemaFile != null && !"".equals(schemaFile))
      {
        StUrl url1 = StUrl.newInstance(schemaFile);
        os1 = FileHelpers.getStaticResolver().createOutputStream(url1.getCanonical(), null);
        xWriter = new XWriter2Text(os1, "UTF-8");
      }
      if (templateFile != null && !"".equals(templateFile))
      {
        StUrl url2 = StUrl.newInstance(templateFile);
        os2 = FileHelpers.getStaticResolver().createOutputStream(url2.getCanonical(), null);
        writer = new OutputStreamWriter(os2, "UTF-8");
      }
      getSchema(xWriter, writer, flags);
    }
    catch (Exception e1)
    {
      return e1.getMessage();
    }
    finally
    {
      // Only the streams are flushed and closed here. The writers wrapping them were already
      // flushed by the inner getSchema; without that, text still buffered in the writers would be
      // lost.
      if (os1 != null)
      {
        try { os1.flush(); } catch (IOException e2) { }
        try { os1.close(); } catch (IOException e3) { }
      }
      if (os2 != null)
      {
        try { os2.flush(); } catch (IOException e2) { }
        try { os2.close(); } catch (IOException e3) { }
      }
    }

    return "";
  }

  public static void getSchema(XWriter xWriter, Writer writer, Flags flags)
    throws Exception
  {
    // Pick the dialect.
    X12 x12 = (X12)flags.getDialect();
    String messageCode = flags.getMessageSequence()[0].getMessage();

    Flags.FlagsMessage m = flags.getMessageSequence()[0];
    // The message version is normalized to six digits before the dictionary is loaded.
    m.setVersion(cleanISA12(m.getVersion(), 6));
    x12.loadDictionary(null, flags.getVersion(), messageCode);

    try
    {
      // Generate the schema.
      if (xWriter != null)
      {
        Schema schema = new Schema(flags);
        schema.emitSchema(xWriter);
      }

      // Generate the template.
      if (writer != null)
        x12.emitTemplate(writer, flags);
    }
    catch (SAXException e)
    {
      // An IOException wrapped in a SAXException is rethrown as it is. Anything else becomes an
      // IOException with the SAXException as its cause.
      if (e.getException() instanceof IOException)
        throw (IOException)e.getException();
      else
      {
        IOException r = new IOException(e.getMessage());
        r.initCause(e);
        throw r;
      }
    }
    finally
    {
      if (xWriter != null) xWriter.flush();
      if (writer != null) writer.flush();
    }
  }

  /**
   * Loads the X12 dictionary for the given version and message.
   *
   * @exception IOException   I/O problem occurred
   */
  String[] loadDictionary(String suggestion, String version, String message)
    throws IOException
  {
    // Load the dictionary specific for the selected specification.
    loadGroups("XGB", version, message, 2);
    loadSegments("XSB", version, 2);
    loadComposites("XCB", version, 2);
    loadElements("XEB", version, 2);
    loadInterceptions(version);

    // The second entry is always null.
    return new String[] { version, null };
  }

  public MessageDefinition getMessageDefinition(String version, String messageCode, boolean compiling)
    throws IOException
  {
    // A four-character message code is cut down to its first three characters.
    if (messageCode != null && messageCode.length() == 4) messageCode = messageCode.substring(0, 3);
    loadGroups("XGB", version, messageCode, 2);
    return getMessageDefinition();
  }

  public void loadSegmentCache(String version)
    throws IOException
  {
    loadSegments("XSB", version, 2);
  }

  public void loadCompositeCache(String version)
    throws IOException
  {
    loadComposites("XCB", version, 2);
  }

  public void loadElementCache(String version)
    throws IOException
  {
    loadElements("XEB", version, 2);
  }

  public void loadMessageCache(String version, String messageCode)
    throws IOException
  {
    loadMessages("XMB", version, 2);
  }

  public String getMessageStartName()
  {
    return "ST";
  }

  public String getMessageEndName()
  {
    return "SE";
  }

  /**
   * The version (major and minor) of the ISA segment or GS08.
   */
  protected String m_version = null;

  public String getVerRel()
  {
    return m_version;
  }

  String getVerRel(String version, String release)
  {
    return version;
  }

  public boolean isMessageElement(String name, boolean modal)
  {
    if (name == null || name.length() != 6)
    {
      // Not 'TS_XYZ'.
    }
    else if (!name.startsWith("TS_"))
    {
      // Not 'TS_XYZ'.
    }
    else
    {
      // Exactly "TS_" plus three digits, e.g. "TS_850". "TS_85A" and "TS_8500" are rejected.
      for (int i = 3; i < 6; i++)
      {
        if (name.charAt(i) < '0' || name.charAt(i) > '9')
        {
          // Not 'TS_XYZ'.
          return false;
        }
      }
      return true;
    }

    return false;
  }

  public static String cleanISA12(String version, int length)
  {
    // A null version yields zeros: five for length 5, six for any other length.
    if (version == null) return length == 5 ? "00000" : "000000";

    // Parse the digits of the version.
    int number = 0;
    // Every non-digit is ignored and leading zeros vanish, e.g. "004010X098A1" gives the number
    // 40100981. Rebuilding gives "0040100981000", cut to "004010" for length 6 or "00401" for
    // length 5. A bare "4010" gives "004010", and "3" gives "003000".
    for (int i = 0; i < version.length(); i++)
    {
      if (version.charAt(i) >= '0' && version.charAt(i) <= '9')
        number = number * 10 + (version.charAt(i) - '0');
    }

    // Rebuild the version.
    return ("00" + Integer.toString(number) + "000").substring(0, length);
  }

  public static int compareVersion(String version1, String version2)
  {
    // Both sides are normalized to six digits, so the string comparison orders them numerically. A
    // null version compares as "000000".
    return cleanISA12(version1, 6).compareTo(cleanISA12(version2, 6));
  }

  public void resniff(String segName, UnoBuffer uno, EDI EDI, int idx)
    throws IOException
  {
    if (segName.equals("ISA"))
    {
      // Reset Symbol and re-sniff.
      EDI.getSymbol().reset();
      sniffISA(uno, 0, EDI, idx);
    }
  }

  /**
   * Sniffs the ISA header.
   *
   * @param s         The data whose head is to be sniffed
   * @param address   The location of the ISA in <em>s</em>
   * @param EDI       The adapter to get environment data from
   * @param lineNum   Which line number in the source document owns this buffer?
   * @exception       IOException An I/O error occurred
   */
  static void sniffISA(UnoBuffer s, int address, EDI EDI, int lineNum)
    throws IOException
  {
    // Get the ISA segment into memory.
    char[] raw = new char[106];
    // The ISA is read as a fixed block of 106 characters, and every separator below is taken from
    // a fixed offset inside it.
    if (s.peek(raw, address) == -1)
      EDI.error(Erc.E99, new EDIContext("ISA", null, lineNum), "ISA");
    address += raw.length;

    // Adopt seps from old ISA structure.
    char charElement = raw[3];
    // Fixed offsets: 3 follows the segment name, 82 is ISA11, 104 is ISA16 and 105 is the segment
    // terminator right after it.
    char charRepeat = raw[82];
    char charComponent = raw[104];
    char charSegment = raw[105];

    // Make all element-separators identical. Then split line.
    if (charElement != raw[6] || charElement != raw[17] || charElement != raw[20] ||
        charElement != raw[31] || charElement != raw[34] || charElement != raw[50] ||
        charElement != raw[53] || charElement != raw[69] || charElement != raw[76] ||
        charElement != raw[81] || charElement != raw[83] || charElement != raw[89] ||
        charElement != raw[99] || charElement != raw[101] || charElement != raw[103])
    {
      // The element separator is missing at one of the fixed positions, so the elements are not
      // padded to width and are split instead. The limit of 17 keeps ISA16 and everything after it
      // in the last piece, so that piece starts with the component separator followed by the
      // segment terminator.
      String[] ISA = Str.split(new String(raw), charElement, 17);

      // Only accepted when ISA11 has at most one character and the last piece has at least two. An
      // empty ISA11 stands for 'U'.
      if (ISA.length > 16 && ISA[11] != null && ISA[11].length() <= 1 && ISA[16] != null &&
        ISA[16].length() > 1)
      {
        charRepeat = ISA[11].length() != 0 ? ISA[11].charAt(0) : 'U';
        charComponent = ISA[16].charAt(0);
        charSegment = ISA[16].charAt(1);
      }
    }

    if (charElement == charRepeat || charElement == charComponent || charElement == charSegment ||
        !Symbol.isValidSeparator(charComponent) || !Symbol.isValidSeparator(charSegment))
    {
      // Drop line breaks from the ISA and refill it from the buffer.
      int j = 0;
      // Line breaks inside the block shift the fixed offsets. Dropping them and topping up from
      // the characters after the block restores the offsets. Reading past the end of the data pads
      // with spaces, and the element separator is kept from offset 3.
      for (int i = 0; i < raw.length; i++)
      {
        if (raw[i] != '\r' && raw[i] != '\n')
          raw[j++] = raw[i];
      }
      for ( ; j < raw.length; )
      {
        int ch = s.peekChar(address++);
        if (ch == -1) ch = ' ';
        raw[j++] = (char)ch;
      }
      charRepeat = raw[82];
      charComponent = raw[104];
      charSegment = raw[105];
    }

    // Still inconsistent after the refill, so no usable separators exist and parsing stops here.
    if (charElement == charRepeat || charElement == charComponent || charElement == charSegment ||
        !Symbol.isValidSeparator(charComponent) || !Symbol.isValidSeparator(charSegment))
    {
      // Throw a "fatal" ERC with details on ISA structure. Parsing must be aborted.
      EDI.fatal(Erc.E98, new EDIContext("ISA", new X12(EDI, null, null), lineNum));
    }

    // Transfer the separators into the symbol in order to allow fixing later.
    Symbol symbol = EDI.getSymbol();
    // The separators are forced over any earlier settings, and the release character is always
    // switched off.
    symbol.forceElement(charElement);
    symbol.forceRepeat(charRepeat);
    symbol.forceComponent(charComponent);
    symbol.forceSegment(charSegment);
    symbol.offRelease();

    // Eliminate repeat-separator before 00402.
    if (AdapterHelpers.toInteger(cleanISA12(new String(raw, 84, 5), 5)) < 402)
    {
      // ISA12 sits at offsets 84-88. Below 00402 (e.g. "00401" gives 401) ISA11 is not a repeat
      // separator, so none is used.
      symbol.offRepeat();
    }

    // Check whether repeat-separator was declared incorrectly.
    else if (symbol.fixRepeat() != charRepeat)
    {
      // From 00402 on, a repeat character that the symbol had to replace is reported against ISA11
      // at offset 82, with both the old and the new character.
      EDIContext cnt = new EDIContext("ISA", new X12(EDI, null, null), lineNum);
      cnt.setAddr(new int[] { 11 });  // ISA11
      cnt.setOffset(82);
      EDI.warning(Erc.E63, cnt, "" + charRepeat, "" + symbol.charRepeat());
    }
  }

  /**
   * Helper function for <code>sniff</code>.
   */
  static Dialect sniff(UnoBuffer s, Parser parser)
    throws IOException
  {
    // Skip white before sniffing for envelopes.
    int address = 0;
    while (" \t\r\n\0".indexOf((char)s.peekChar(address)) >= 0) address++;

    // Find the opener in the buffer.
    Dialect dialect = null;
    if (s.starts("ISA", address))
    {
      // The data stream is some breed of X12.
      sniffISA(s, address, parser.getEDI(), 1);
      parser.setSegmenter(new StandardSegmenter(parser.getEDI(), s));

      // Check for special breeds methods.
      String version = null;
      boolean atis = false;
      EDI EDI = parser.getEDI();
      // ATIS detection takes precedence. HIPAA is only tried when ATIS was not found and HIPAA
      // auto-detection is not 'n'.
      if (EDI.getAutoDetectATIS()) atis = ATIS.sniffATIS(EDI, parser);
      if (!atis && EDI.getAutoDetectHIPAA() != 'n') version = HIPAA.sniffHIPAA(EDI, parser);

      if (atis)
        dialect = new ATIS(EDI, null, parser);
      else if (version != null)
      {
        dialect = new HIPAA(EDI, null, parser);
        ((HIPAA)dialect).setInitialVersion(version);
      }
      else
        dialect = new X12(EDI, null, parser);
    }
    else if (s.starts("DXS", address))
    {
      // The dataset is some breed of UCS.
      UCS.sniffDXS(s, address, parser.getEDI(), 1);
      parser.setSegmenter(new StandardSegmenter(parser.getEDI(), s));

      // Pick the dialect.
      dialect = new UCS(parser.getEDI(), null, parser);
    }

    // Null when the data, after leading spaces, tabs, line breaks and NULs, opens with neither ISA
    // nor DXS.
    return dialect;
  }

  /**
   * Sniffs the stream for certain INF-type instructions.
   */
  static boolean sniffX12(EDI EDI, Parser parser, String codeList, String infType, int limit)
    throws IOException
  {
    // Iterate over the segments looking for the information type.
    String version = null, messageCode = null;
    X12 x12 = new X12(EDI, null, parser);
    char charElement = EDI.getSymbol().charElement();
    char charComponent = EDI.getSymbol().charComponent();
    Dialect.Usage usage = null;
    boolean isInformation = false;
    // At most limit segments are read. The scan also stops at the first SE or GE, or once the
    // information type is found.
    for (int i = 1; i <= limit; i++)
    {
      SegWrapper segWrapper = parser.getSegment(i);
      if (segWrapper == null) break;
      String segName = segWrapper.getName();

      if (segName.equals("GS"))
      {
        // Pick up the VERREL.
        version = AdapterHelpers.nth(segWrapper.getBuffer(), 9, charElement, '\uffff');
        // Position 9 counts the segment name as position 1, so this is GS08. Likewise, position 2
        // below is ST01.
        x12.setMessageRelease(version);
      }
      else if (segName.equals("ST"))
      {
        // Pick up the message type.
        messageCode = AdapterHelpers.nth(segWrapper.getBuffer(), 2, charElement, '\uffff');
        x12.setMessageType(messageCode);
        try
        {
          // Load the dictionary now that the version and release are known.
          x12.loadGroups("XGB", version, messageCode, 2);
          x12.loadSegments("XSB", version, 2);
          x12.loadComposites("XCB", version, 2);
        }
        catch (EDIConverterException ex)
        {
          // A message whose dictionary cannot be loaded ends the scan, and the result stays false.
          break;
        }

        // Do not proceed unless the context determines the algorithm.
        if (messageCode == null) break;
        usage = x12.findElementUsage(messageCode, codeList);
        if (usage == null) break;
      }
      else if ("SE".equals(segName) || "GE".equals(segName))
      {
        break;
      }
      else if (usage != null && usage.contains(segName))
      {
        // Check if any element/composite matches the specified rule.
        for (Iterator j = usage.elements(segName).iterator(); j.hasNext() && !isInformation; )
        {
          String usageDef = (String)j.next();

          String newVal;
          int dotPos = usageDef.indexOf('.');
          if (dotPos == -1)
          {
            // Plain element.
            int iElement = Integer.parseInt(usageDef);
            // A usage entry "n" means element n (n + 1 counting the name), and "n.m" means
            // component m of element n.
            newVal = AdapterHelpers.nth(segWrapper.getBuffer(), iElement + 1, charElement, '\uffff');
          }
          else
          {
            // Composite component.
            int iElement = Integer.parseInt(usageDef.substring(0, dotPos));
            int iComponent = Integer.parseInt(usageDef.substring(dotPos + 1));
            newVal = AdapterHelpers.nth(
              AdapterHelpers.nth(segWrapper.getBuffer(), iElement + 1, charElement, '\uffff'),
              iComponent, charComponent, '\uffff');
          }

          if (infType.equals(newVal)) isInformation = true;
        }
      }
      if (isInformation) break;
    }

    // Clean the dictionary.
    if (messageCode != null)
    {
      // Dictionaries are unloaded only if an ST was seen, and failures while unloading are
      // ignored.
      x12.setMessageType(null);
      try
      {
        // Unload the dictionary.
        x12.loadSegments(null, null, 2);
        x12.loadComposites(null, null, 2);
        x12.loadElements(null, null, 2);
      }
      catch (Exception ex)
      {
        // Ignore.
      }
    }
    if (version != null) x12.setMessageRelease(null);

    return isInformation;
  }

  boolean usesRepeat()
  {
    return !m_pre00402;
  }

  void deduceContext(Segment segment)
    throws IOException
  {
    // Zero for every segment that is not an envelope.
    m_context = 0;

    if (segment.name().equals("ISA"))
    {
      contextISA(segment);
      m_context = 17;
    }
    else if (segment.name().equals("GS"))
    {
      contextGS(segment);
      m_context = 33;
    }
    else if (segment.name().equals("GE"))
    {
      contextGE(segment);
      m_context = 32;
    }
    else if (segment.name().equals("ST"))
    {
      contextST(segment);
      m_context = 49;
    }
    else if (segment.name().equals("SE"))
    {
      contextSE(segment);
      m_context = 48;
    }
    else if (segment.name().equals("IEA"))
    {
      contextIEA(segment);
      m_context = 16;
    }
  }

  /**
   * ISA establishes a new interchange and deactivates the current one.
   */
  void contextISA(Segment segment)
    throws IOException
  {
    incrementAllReset();

    // Deactivate the previous interchange.
    setControllingAgency(null);
    setMessageRelease(null);
    setMessageVersion(null);
    setSyntaxRelease(null);
    setCodeListVersion(null);

    // ISA12 in five digits, e.g. "00401". The flags below compare it as a number (401 < 402).
    m_version = cleanISA12(segment.getValueRep1(12), 5);
    setSyntaxVersion(m_version);

    // Verify validity of ISA12 (ANSI X12N Version and Release Numbers).
    m_pre00303 = AdapterHelpers.toInteger(m_version) < 303;
    m_pre00400 = AdapterHelpers.toInteger(m_version) < 400;
    m_pre00402 = AdapterHelpers.toInteger(m_version) < 402;
    if (m_pre00303)
    {
      // Adjust to pre-003030 environment.
      m_edi.warning(Erc.E66, new StandardContext((StandardSegment)segment, 12, 0, 0, 1),
        getName(), cleanISA12(segment.getValueRep1(12), 5), "00303");
      // Releases below 00303 are warned about and then treated as 00303.
      m_version = "00303";
      setSyntaxVersion(m_version);
    }
    // Widened to the six-digit form used by the dictionaries, e.g. "00401" becomes "004010".
    m_version += '0';

    // Set VERSION.
    setCodeListVersion(m_version);

    // Load the dictionary specific for the currently used release.
    loadSegments("XSB", m_version, 2);
    loadComposites("XCB", m_version, 2);
    loadElements("XEB", m_version, 2);
    loadSpecial("XHB", m_version, "CTT");
    loadInterceptions(m_version);
  }

  /**
   * GS forges a new group and deactivates the current one.
   */
  void contextGS(Segment segment)
    throws IOException
  {
    // Activate the new group.
    setGroup(segment);

    // Remember the controlling agency.
    setControllingAgency(segment.getValueRep1(8));

    // Remember the version and release of the new group.
    m_version = cleanISA12(segment.getValueRep1(8), 6);
    // Same thresholds as in contextISA, on the six-digit scale. E.g. GS08 "004010X098A1" gives
    // "004010". m_pre00400 keeps the value set by the ISA.
    m_pre00303 = AdapterHelpers.toInteger(m_version) < 3030;
    m_pre00402 = AdapterHelpers.toInteger(m_version) < 4020;

    // Adjust to pre-003030 environment.
    if (m_pre00303)
    {
      m_edi.warning(Erc.E66, new StandardContext(
        (StandardSegment)segment, 8, 0, 0, 1), getName(), m_version, "003030");
      // Also forced to 003030 after the warning.
      m_version = "003030";
    }
    setCodeListVersion(m_version);
    setMessageRelease(m_version);

    // Load the dictionary specific for the currently used release.
    loadSegments("XSB", m_version, 2);
    loadComposites("XCB", m_version, 2);
    loadElements("XEB", m_version, 2);
    loadSpecial("XHB", m_version, "CTT");
    loadInterceptions(m_version);

    // Carry the GS08 release over to the message version and syntax release.
    if (getMessageRelease() != null)
    {
      // Runs after the dictionaries are loaded. The message version takes the syntax version set
      // from ISA12.
      setMessageVersion(getSyntaxVersion());
      setSyntaxRelease(getMessageRelease());
    }
  }

  /**
   * GE must close the last GS; otherwise it's an error.
   */
  void contextGE(Segment segment)
    throws IOException
  {
    unsetGroup(segment);
  }

  /**
   * ST starts a message within a group.
   */
  void contextST(Segment segment)
    throws IOException
  {
    // Remember the message type.
    String ecodeVal = AdapterHelpers.trimWhitespace(segment.getValueRep1(1));
    setMessageType(ecodeVal);

    // Find out and store the message's human readable name.
    String ecodeName = lookupMessage(ecodeVal, "XMB", getCodeListVersion(), null);
    // An unknown message is fatal only when validating. Otherwise processing goes on without a
    // name.
    if (ecodeName != null)
      setMessageName(ecodeName);
    else if (m_edi.getValidate())
    {
      // Message is present, but not defined. This is a terminal condition.
      m_edi.fatal(Erc.E52, new EDIContext(segment), getMessageType(), getCodeListVersion());
    }

    // The message release comes from the group.
    if (getMessageRelease() != null)
    {
      // Load the dictionary specific for the currently used message release.
      loadGroups("XGB", getMessageRelease(), ecodeVal, 2);
    }
    else
    {
      // A release is absolutely necessary. It could only come from the GS.
      m_edi.fatal(Erc.E55, new EDIContext(segment), "GS08", "GS");
    }
  }

  /**
   * SE ends a message.
   */
  void contextSE(Segment segment)
    throws IOException
  {
    setMessageType(null);
    setMessageName(null);
  }

  /**
   * IEA must close all GSs; otherwise it's an error.
   */
  void contextIEA(Segment segment)
    throws IOException
  {
    if (m_ingroup)
    {
      // Interchange IEA: group from GS is incompletely closed
      m_edi.error(Erc.E76, new EDIContext(segment), "GS", "GE");

      // Set a pragmatic end
      m_ingroup = false;
    }
  }

  protected long m_specialHash = 0;

  void incrementSpecialCount(String segName)
  {
    // No count segment configured.
    if (m_specialCountSegment == null) return;

    // Try to match.
    if (m_specialCountSegment.equals(segName)) m_specialCount += 1;

  }

  void incrementSpecialHash(String segName, int pos, int sub, int off, String s)
  {
    // Special reset condition.
    if (s == null)
    {
      // A null value means reset: the count and hash spec is re-read for the current message and
      // the hash restarts at zero.
      pickSpecial();
      m_specialHash = 0;
      return;
    }

    // No hash segment configured.
    else if (m_specialHashSegment == null) return;

    // Try to match.
    else if (pos != m_specialHashPos || sub != m_specialHashSub ||
             !m_specialHashSegment.equals(segName)) return;

    // Extract a hash value that syntax reader can work with.
    long num = 0;
    boolean seenDigit = false;
    boolean atEnd = false;
    // Signs and periods are skipped and the digits run together, so "-12.50" adds 1250 and "1.5E3"
    // adds 15. Leading whitespace is skipped; whitespace after a digit, or any other character,
    // ends the number.
    for (int i = 0; i < s.length() && !atEnd; i++)
    {
      switch (s.charAt(i))
      {
      case '-':
      case '+':
      case '.':
        break;

      case 'E':
      default:
        atEnd = true;
        break;

      case ' ':
      case '\t':
      case '\r':
      case '\n':
        // Ignore whitespace unless at leading edge.
        atEnd = seenDigit;
        break;

      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        num *= 10;
        num += s.charAt(i) - '0';
        seenDigit = true;
        break;
      }
    }

    // The sum is only cut to ten digits when CTT02 is filled.
    m_specialHash += num;
  }

  protected Bag m_special = null;
  protected String m_specialCountSegment = null;
  protected String m_specialHashSegment = null;
  protected int m_specialHashPos = 0;
  protected int m_specialHashSub = 0;

  protected void loadSpecial(String module, String version, String instruction)
    throws IOException
  {
    // A null version drops the table.
    if (version == null)
      m_special = null;
    else
      m_special = getResource(module, m_version, instruction, false);
  }

  private void pickSpecial()
  {
    // All four are cleared first, so a message without a table entry counts and hashes nothing.
    m_specialCountSegment = null;
    m_specialHashSegment = null;
    m_specialHashPos = 0;
    m_specialHashSub = 0;

    // Nothing we can do.
    if (m_special == null) return;

    // Nothing we can do.
    String messageCode = getMessageType();
    if (messageCode == null) return;
    // Spec format: "SEG" (count only), "SEG,HSEG.n" or "SEG,HSEG.n.m". After a comma, a '.' must
    // follow the hash segment name.
    String spec = m_special.get(messageCode);

    if (spec == null)
    {
      // TS does not appear in table.
    }
    else if (spec.indexOf(',') == -1)
    {
      // Count segment only.
      m_specialCountSegment = spec;
    }
    else
    {
      // Count segment, then hash segment and position.
      m_specialCountSegment = spec.substring(0, spec.indexOf(','));
      spec = spec.substring(spec.indexOf(',') + 1);
      m_specialHashSegment = spec.substring(0, spec.indexOf('.'));
      spec = spec.substring(spec.indexOf('.') + 1);
      if (spec.indexOf('.') == -1)
      {
        // Simple element.
        m_specialHashPos = Integer.parseInt(spec);
      }
      else
      {
        // Composite component.
        m_specialHashPos = Integer.parseInt(spec.substring(0, spec.indexOf('.')));
        m_specialHashSub = Integer.parseInt(spec.substring(spec.indexOf('.') + 1));
      }
    }
  }

  void memoryStore(Segment segment)
  {
    // Make data available for subsequent retrieval.
    m_current = segment;
    // m_current follows every segment, including ones that are not memorized, and becomes null for
    // null.
    if (segment == null) return;

    String s = segment.name();

    // These two trigger a reset of the memory.
    if (s.equals("ISA") || s.equals("DXS"))
    {
      // Memory is cleared before the new header is stored, so later recalls of ISA fields see only
      // the current interchange.
      memoryClear();
      super.memoryStore(segment);
    }

    // These always get memorized.
    else if (s.equals("IEA") || s.equals("DXE"))
    {
      super.memoryStore(segment);
    }

    // Group and message envelopes are memorized too.
    else if (s.length() == 2)
    {
      if (s.charAt(0) == 'G' && (s.charAt(1) == 'S' || s.charAt(1) == 'E'))
        super.memoryStore(segment);
      else if (s.charAt(0) == 'S' && (s.charAt(1) == 'T' || s.charAt(1) == 'E'))
        super.memoryStore(segment);
    }
  }

  protected void autofill(Segment segment, boolean change)
    throws IOException
  {
    X12Segment s = (X12Segment)segment;

    // The ISA is filled in here.
    if (s.name().equals("ISA"))
    {
      if (m_edi.getAuto())
      {
        // Defaults for ISA01-ISA10. ISA02 and ISA04 are ten blanks, keeping the ISA fixed-width.
        autofill(s, "ISA", 1, 0, "?eq", 0, 0, "00");
        autofill(s, "ISA", 2, 0, "?eq", 0, 0, "          ");
        autofill(s, "ISA", 3, 0, "?eq", 0, 0, "00");
        autofill(s, "ISA", 4, 0, "?eq", 0, 0, "          ");
        autofill(s, "ISA", 5, 0, "?eq", 0, 0, "ZZ");
        autofill(s, "ISA", 7, 0, "?eq", 0, 0, "ZZ");
        autofill(s, "ISA", 9, 0, "d6", 0, 0, null);
        autofill(s, "ISA", 10, 0, "t4", 0, 0, null);
      }

      // Repeat handling depending on syntax.
      if (m_pre00402)
      {
        // Before 00402, ISA11 must be a single digit or capital letter. Anything else, including
        // empty, becomes 'U'.
        String repeat = s.getValueRep1(11);
        if (repeat == null || repeat.length() == 0) repeat = "U";
        char c = repeat.charAt(0);
        // By operator precedence this reads as c < '0', or c > '9' and c < 'A', or c > 'Z'.
        if (c < '0' || c > '9' && c < 'A' || c > 'Z') c = 'U';
        s.setValueRep1(11, Character.toString(c));
      }
      else if ("I65".equals(s.code(11)))
      {
        String value;
        if (change)
        {
          // Fix illegal separator character.
          char rep = getSymbol().getValidSymbol
            ("ISA11", s.getValueRep1(11), 6, s.createContext(11, 0, 0, 0));
          // With change set, an invalid ISA11 character is replaced by a valid one, which is also
          // passed to the symbol as a hint.
          m_symbol.hintNonmatching(6, rep, '\uffff');
          value = Character.toString(rep);
        }
        else
        {
          // Use the current repeat separator.
          value = Symbol.encodeSymbol(getSymbol().charRepeat());
        }
        s.setValueRep1(11, value);
      }

      // Component handling (always required).
      if ("I15".equals(s.code(16)))
      {
        String value;
        if (change)
        {
          // Fix illegal separator character.
          char rep = getSymbol().getValidSymbol
            ("ISA16", s.getValueRep1(16), 0, s.createContext(16, 0, 0, 0));
          m_symbol.hintNonmatching(0, rep, '\uffff');
          value = Character.toString(rep);
        }
        else
        {
          // Use the current component separator.
          value = Symbol.encodeSymbol(getSymbol().charComponent());
        }
        s.setValueRep1(16, value);
      }

      // Normalize an illegal ISA12 value.
      if ("I11".equals(s.code(12)))
        s.setValueRep1(12, cleanISA12(s.getValueRep1(12), 5));
    }

    // Check whether autofilling is desired.
    if (!m_edi.getAuto()) return;

    if (s.name().equals("IEA"))
    {
      // Figure out what falls to IEA.
      autofill(s, "IEA", 1, 0, "pk", 0, 0, null);
      autofill(s, "IEA", 2, 0, "ISA", 13, 0, null);
    }
    else if (s.name().equals("GE"))
    {
      // Figure out what falls to GE.
      autofill(s, "GE", 1, 0, "ms", 0, 0, null);
      autofill(s, "GE", 2, 0, "GS", 6, 0, null);
    }
    else if (s.name().equals("GS"))
    {
      // Autofill some stuff that ISA can supply.
      String date = s.getValueRep1(4);
      // A missing GS04 or GS05 is taken from ISA09 or ISA10 in memory.
      if (date == null || date.length() == 0) date = memoryRecall("ISA", 9);
      // GS04 has six digits before 00400 and eight from then on.
      autofill(s, "GS", 4, 0, m_pre00400 ? "d6" : "d8", 0, 0, date);
      String time = s.getValueRep1(5);
      if (time == null || time.length() == 0) time = memoryRecall("ISA", 10);
      // A time of 4 to 8 characters keeps its length as the format, e.g. "t6". Otherwise four
      // digits are used.
      autofill(s, "GS", 5, 0, time != null &&
        time.length() >= 4 && time.length() <= 8 ? "t" + time.length() : "t4", 0, 0, time);
    }
    else if (s.name().equals("SE"))
    {
      autofill(s, "SE", 1, 0, "sg", 0, 0, null);
      autofill(s, "SE", 2, 0, "ST", 2, 0, null);
    }
    else if (s.name().equals("CTT"))
    {
      if (m_specialCountSegment != null)
        autofill(s, "CTT", 1, 0, "eq", 0, 0, Integer.toString(m_specialCount));
      if (m_specialHashSegment != null)
        autofill(s, "CTT", 2, 0, "eq", 0, 0, Long.toString(m_specialHash % 10000000000L));
    }
  }

  protected void validate(Segment segment)
    throws ConverterException
  {
    // Validate as requested.
    if (!m_edi.getChecksStrict()) return;

    if (segment.name().equals("IEA"))
    {
      // IEA02=ISA13
      validate(segment, "IEA", 2, 0, '=', "ISA", 13, 0,
        "Interchange Control Number in %1 and %2 should have same value");

      // IEA01=group count
      validate(segment, "IEA", 1, 0, '#', "pk", 0, 0,
        "%1 count of %3 incorrect; should have been %4");

      // Group starts and ends must balance.
      validate(segment, "IEA", 0, 0, '#', "gs|ge", 0, 0,
        "The number of 'group start' and 'group end' segments is not the same");

      // Message headers and trailers must balance.
      validate(segment, "IEA", 0, 0, '#', "hr|tr", 0, 0,
        "The number of message headers and trailers is not the same");
    }
    else if (segment.name().equals("SE"))
    {
      // SE02=ST02
      validate(segment, "SE", 2, 0, '=', "ST", 2, 0,
        "The Transaction Set Control Number differs between the message start and end");

      // SE01=segment count
      validate(segment, "SE", 1, 0, '#', "sg", 0, 0,
        "%1 count of %3 is incorrect; should have been %4");
    }
    else if (segment.name().equals("GE"))
    {
      // GE02=GS06
      validate(segment, "GE", 2, 0, '=', "GS", 6, 0,
        "The group reference number differs between the group start and end");

      // GE01=message count
      validate(segment, "GE", 1, 0, '=', "ms", 0, 0,
        "The number of messages within the group is wrong");
    }
    else if (segment.name().equals("ISA"))
    {
      // ISA13 must exist, though it may be 'all zeros'.
      validate(segment, "ISA", 13, 0, '!', "", 0, 0,
        "The Interchange Control Number is missing");
    }
  }

  public String getExternalTypes()
  {
    return "AN,B,DT,ID,N,N0,N1,N2,N3,N4,N5,N6,N7,N8,N9,R,TM";
  }

  String[] typecheck
    (boolean deduction, EDIContext cnt, String type, Runtype rt, int implied, int minLen, int maxLen, String val)
    throws ConverterException
  {
    if (val == null) val = "";
    int valPos = 0;
    int valLen = val.length();
    // clean is what gets checked against maxLen: digits only for N and R, the full length
    // otherwise.
    int clean = 0;
    StrBuilder hot = new StrBuilder(valLen);
    String note = null;

    // Remove leading and trailing space if and for whatever reason.
    switch (type.charAt(0))
    {
    // Date, ID, number and time values are trimmed at both ends. Strings keep leading blanks.
    case 'd':
    case 'h':
    case 'i':
    case 'n':
    case 'r':
    case 't':
      while (valPos < valLen && " \t\r\n".indexOf(val.charAt(valPos)) != -1) valPos += 1;
      while (valPos < valLen && " \t\r\n".indexOf(val.charAt(valLen - 1)) != -1) valLen -= 1;
      break;

    case 's':
      while (valPos < valLen && " \t\r\n".indexOf(val.charAt(valLen - 1)) != -1) valLen -= 1;
      break;
    }

    // An empty optional value needs no further checks.
    if (!rt.isMandatory() && valPos == valLen)
      return new String[] { "", null };

    char decimal = m_symbol.charDecimal();

    // Do the appropriate number-crunching for the given element type.
    switch (type.charAt(0))
    {
    case 'b':
      // 'B' (Binary data)
      if (minLen == -1)
      {
        // Convert low-level to MIME64.
        clean = valLen;
        // minLen == -1 selects encoding to Base64, any other minLen decoding from it. Encoding
        // keeps only the low byte of each character.
        byte[] binary = new byte[valLen];
        for (int i = 0; valPos < valLen; )
          binary[i++] = (byte)val.charAt(valPos++);
        val = new String(Base64.toBase64(binary, 0, binary.length));
      }
      else
      {
        // Convert MIME64 to low-level.
        byte[] binary;
        try
        {
          binary = Base64.fromBase64(val.toCharArray(), 0, val.length());
        }
        catch (IOException e)
        {
          // Invalid Base64 is reported and the value becomes empty.
          m_edi.error(Erc.E15, cnt, null, null, null, null, rt.code());
          return new String[] { "", null };
        }
        // Each decoded byte becomes a char in the range 0-255.
        char[] chars = new char[binary.length];
        for (int i = 0; i < binary.length; i ++)
          chars[i] = (char)((binary[i] + 256) & 0xff);
        binary = null;
        clean = chars.length;
        val = new String(chars);
      }
      break;

    case 'd':
      // 'D' (Date data)
      String[] strings = deduceDate
        (val, maxLen != 6 && (maxLen != -1 || valLen != 6), false, cnt);
      val = strings[0];
      note = strings[1];
      clean = val.length();
      break;

    case 'h':
    case 'i':
    {
      // 'ID' (Identifier data)
      boolean alpha = false;
      boolean error = false;
      for ( ; valPos < valLen; valPos += 1)
      {
        char c = val.charAt(valPos);
        // Only digits and capital letters pass. The first other character, lower case included,
        // stops the scan and skips the padding.
        if ((c < '0' || c > '9') && (c < 'A' || c > 'Z'))
        {
          // Ax (invalid character)
          m_edi.error(Erc.E80, cnt, "" + c, "ID", val, null, rt.code());
          error = true;
          break;
        }
        alpha |= c < '0' || c > '9';
        hot.append(c);
        clean += 1;
      }
      if (!error && minLen > 0)
      {
        while (clean < minLen)
        {
          // Alphanumeric IDs are padded on the right and purely numeric ones on the left: "A" with
          // minLen 2 gives "A ", and "7" gives " 7".
          if (alpha)
            hot.append(' ');  // pad on the right
          else
            hot.insert(0, ' ');  // pad on the left
          clean += 1;
        }
      }
      val = hot.toString();
      break;
    }

    case 'n':
      // 'N' (Unscaled number data)

      // Skip to first digit.
      if (valPos < valLen && val.charAt(valPos) == '-')
      {
        // A leading '-' is kept and leading zeros are dropped, so "-007" continues with "7".
        hot.append('-');
        valPos += 1;
      }
      for ( ; valPos < valLen && val.charAt(valPos) == '0'; valPos += 1) ;

      // Go through rest of string.
      boolean seenRadix = false;
      boolean badNumber = false;
      for ( ; valPos < valLen; valPos += 1)
      {
        char c = val.charAt(valPos);

        if (!seenRadix && c == decimal)
        {
          // A decimal character is accepted once but still reported unless only deducing.
          if (!deduction)
            m_edi.error(Erc.E12 + Erc.E1024, cnt, val, null, null, null, rt.code());
          seenRadix = true;
          hot.append('.');
        }

        else if (c < '0' || c > '9')
        {
          // Nx (invalid character)
          m_edi.error(Erc.E12, cnt, val, null, null, null, rt.code());
          badNumber = true;
          break;
        }
        else
          hot.append(c);
      }

      // Apply the implied decimal places.
      if (!badNumber && hot.length() > 0 && implied != 0)
      {
        // The direction of the rescale depends on minLen: -1 uses +implied, anything else
        // -implied.
        int imp = minLen == -1 ? implied : -implied;
        String s = Numbers.rescale(hot.toString(), imp, getSymbol().charDecimal(), true);
        hot.setLength(0);
        hot.append(s);
      }

      // Remove insignificant decimals.
      if (minLen > -1)
      {
        // Trailing zeros after the last '.', ',' or decimal character are stripped, and any
        // remaining fraction is reported and cut off. E.g. "12.00" gives "12", while "12.50"
        // reports an error and also gives "12".
        int radix = -1;
        for (int i = hot.length() - 1; radix == -1 && i >= 0; i--)
        {
          if (hot.charAt(i) == decimal || hot.charAt(i) == '.' || hot.charAt(i) == ',')
            radix = i;
        }
        if (radix > -1)
        {
          while (hot.charAt(hot.length() - 1) == '0')
            hot.deleteCharAt(hot.length() - 1);
          if (hot.length() - 1 != radix)
            m_edi.error(Erc.E75, cnt, hot.toString(), null, null, null, rt.code());
          hot.setLength(radix);
        }
      }

      // Add the missing leading zeroes.
      if (!badNumber && minLen > 0)
      {
        // Only digits count towards minLen, so "-7" with minLen 3 becomes "-007".
        clean = digits(hot);
        while (clean < minLen)
        {
          if (hot.length() > 0 && hot.charAt(0) == '-')
            hot.insert(1, '0');  // adjust to the right of '-'
          else
            hot.insert(0, '0');  // adjust to the right
          clean += 1;
        }
      }

      // Special case: pure zeroes.
      if (hot.length() == 0) hot.append('0');
      val = hot.toString();
      break;

    case 'r':
      // 'R' (Real number data)
      int expo = 0;
      // E.g. "1.5E2" collects "1.5" with exponent 2, and "1.5E-2" with exponent -2.
      boolean seenRadix2nd = false;
      boolean seenPlus2nd = false;
      boolean gotE = false;
      boolean badReal = false;

      // Skip to first digit.
      if (valPos < valLen && val.charAt(valPos) == '-')
      {
        hot.append('-');
        valPos += 1;
      }

      // Go through rest of string.
      for ( ; valPos < valLen; valPos += 1)
      {
        char c = val.charAt(valPos);

        // '.', ',' and the configured decimal character all count as the radix.
        if (c != decimal && c != '.' && c != ',')
        {
          // Exponent marker.
          if (c == 'E')
          {
            seenRadix2nd = true;
            // Only "E-" gives a negative exponent. A '+' after the 'E' fails as an invalid
            // character, and a radix after the 'E' is rejected.
            gotE = true;
            if (valPos + 1 < valLen && val.charAt(valPos + 1) == '-')
            {
              seenPlus2nd = true;
              valPos += 1;
            }
          }

          // Rx (invalid character)
          else if (c < '0' || c > '9')
          {
            m_edi.error(Erc.E12, cnt, val, null, null, null, rt.code());
            badReal = true;
            break;
          }

          else if (gotE)
            expo = expo * 10 + c - '0';

          else
            hot.append(c);
        }

        // Radix must appear on the left of any 'E'.
        else if (seenRadix2nd || gotE)
        {
          // More than one decimal place.
          m_edi.error(Erc.E13, cnt, val, null, null, null, rt.code());
          badReal = true;
          break;
        }

        else
        {
          seenRadix2nd = true;
          hot.append('.');
        }
      }

      // Implement exponent, rescale appropriately.
      if (!badReal && hot.length() > 0)
      {
        // Adopt explicit or implicit exponent.
        if (seenPlus2nd)
          expo = -expo;

        // Rescale in-memory.
        String s = Numbers.rescale(hot.toString(), expo, getSymbol().charDecimal(), true);
        hot.setLength(0);
        hot.append(s);
      }

      // Add the missing leading zeroes.
      if (!badReal && minLen > 0)
      {
        clean = digits(hot);
        while (clean < minLen)
        {
          if (hot.length() > 0 && hot.charAt(0) == '-')
            hot.insert(1, '0');  // adjust to the right of '-'
          else
            hot.insert(0, '0');  // adjust to the right
          clean += 1;
        }
      }

      val = hot.toString();
      break;

    case 's':
      // 'S' (String data)

      // Reduce string to its non-blank core.
      while (valPos < valLen && " \t\r\n".indexOf(val.charAt(valLen - 1)) != -1) valLen -= 1;
      // valPos is still 0 for strings, so this takes the value without its trailing whitespace.
      hot.append(val.substring(valPos, valPos + valLen));
      clean = hot.length();

      // Pad the string to expected size with blanks.
      if (minLen > 0)
      {
        // E.g. "AB" with minLen 4 becomes "AB  ".
        while (clean < minLen)
        {
          hot.append(' ');
          clean += 1;
        }
      }

      val = hot.toString();
      break;

    case 't':
      // 'T' (Time data)
      strings = deduceTime(val, valLen, false, cnt);
      val = strings[0];
      note = strings[1];
      clean = val.length();
      break;

    default:
      // Unknown types are illegal.
      m_edi.fatal(Erc.E16, cnt, translateInternalToExternalType(type), null, null, null, rt.code());
      val = "";
      break;
    }

    // Check if the user has overdone it.
    if (maxLen != -1)
    {
      // The limit is checked after normalizing, so padding and added zeros count, but signs and
      // the radix in N and R values do not.
      if (clean > maxLen)
      {
        // Value too long.
        m_edi.error(Erc.E5, cnt, "" + clean, "" + maxLen, null, cnt.getElementName(), "" + clean);
      }
    }

    return new String[] { val, note };
  }

  /**
   * Counts the number of Western digits ('0'-'9') in a string buffer.
   */
  static int digits(StrBuilder s)
  {
    int clean = 0;

    for (int i = s.length() - 1; i >= 0; i -= 1)
    {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') clean += 1;
    }

    return clean;
  }

  public void emitTemplate(Writer writer, Flags flags)
    throws IOException
  {
    Template template = new Template(writer, this, flags);
    template.emitLocals();
    template.emitOpen(getName());
    // Interactive mode is only kept when the dictionary defines a DXS segment.
    if (!template.segmentExists("DXS")) flags.setInteractive(false);

    String messageCode = flags.getMessageSequence()[0].getMessage();

    // Figure out the SenderQualifier.
    String senderCode;
    String senderQualifier = null;
    Bag id2table = getResource("XTF", flags.getVersion(), null, true);
    // An entry with a comma, e.g. "AB,xyz", splits into code "AB" and qualifier "xyz" (taken from
    // index 3). A message without an entry gets "??".
    senderCode = id2table.get(messageCode);
    if (senderCode == null)
    {
      senderCode = "??";
    }
    else if (senderCode.indexOf(',') > -1)
    {
      senderQualifier = senderCode.substring(3);
      senderCode = senderCode.substring(0, 2);
    }

    // The interchanges and groups wrapper is optional.
    if (flags.wrapInterchanges())
      template.emitOpen("INTERCHANGE");

    if (flags.getInteractive())
    {
      // Emit the DXS segment.
      template.startSegment("DXS");
      template.emitElement(1, 0, 0, "ISENDER");
      template.emitElement(null, 2, 0, 0, senderCode, senderQualifier);
      template.emitElement(3, 0, 0, m_version);
      template.emitElement(4, 0, 0, "99999");
      template.emitElement(5, 0, 0, "IRECEIVER");
      template.emitElement(6, 0, 0, "T");
    }
    else
    {
      // Emit the ISA segment.
      template.startSegment("ISA");
      template.emitElement(1, 0, 0, "00");
      // ISA02 and ISA04 are ten blanks, and ISA06 and ISA08 are padded to fifteen characters,
      // keeping the ISA at fixed width.
      template.emitElement(2, 0, 0, "          ");  // ISA02
      template.emitElement(3, 0, 0, "00");
      template.emitElement(4, 0, 0, "          ");
      template.emitElement(5, 0, 0, "ZZ");
      template.emitElement(6, 0, 0, "ISENDER        ");
      template.emitElement(7, 0, 0, "ZZ");
      template.emitElement(8, 0, 0, "IRECEIVER      ");
      template.emitElement(9, 0, 0, "{ local:thisDate(6) }");
      template.emitElement(10, 0, 0, "{ local:thisTime() }");
      if (this.usesRepeat())
        template.emitElement(11, 0, 0, Character.toString(getSymbol().charRepeat()));
      else
        template.emitElement(11, 0, 0, "U");
      // ISA12 takes the first five characters of the version, e.g. "004010" gives "00401". The
      // version needs at least five characters.
      template.emitElement(12, 0, 0, flags.getVersion().substring(0, 5));
      template.emitElement(13, 0, 0, "999999999");
      template.emitElement(14, 0, 0, "0");
      template.emitElement(15, 0, 0, "T");
      template.emitElement(16, 0, 0, Character.toString(getSymbol().charComponent()));
    }
    template.endSegment();

    // The interchanges and groups wrapper is optional.
    if (flags.wrapGroups())
      template.emitOpen("GROUP");

    if (!flags.getInteractive())
    {
      // Emit the GS segment.
      template.startSegment("GS");
      template.emitElement(null, 1, 0, 0, senderCode, senderQualifier);
      template.emitElement(2, 0, 0, "ASENDER");
      template.emitElement(3, 0, 0, "ARECEIVER");
      if (compareVersion(flags.getVersion(), "004000") < 0)
        template.emitElement(4, 0, 0, "{ local:thisDate(6) }");
      else
        template.emitElement(4, 0, 0, "{ local:thisDate(8) }");
      template.emitElement(5, 0, 0, "{ local:thisTime() }");
      template.emitElement(6, 0, 0, "888888888");
      template.emitElement(7, 0, 0, "X");
      template.emitElement(8, 0, 0, flags.getVersion());
      template.endSegment();
    }

    // Emit the given message.
    template.emitOpen("TS_" + messageCode);
    template.startSegment("ST");
    template.emitElement(1, 0, 0, messageCode);
    template.emitElement(2, 0, 0, "777777777");
    template.endSegment();

    // Insert the body of the message into the template.
    template.emitBody(1, 0);

    // Emit the trailing segments.
    template.startAndEndSegment("SE");
    // Closes the TS_ element. The trailers then close the group and the interchange in reverse
    // order of opening.
    template.emitClose();
    if (flags.getInteractive())
    {
      template.startAndEndSegment("DXE");
    }
    else
    {
      template.startAndEndSegment("GE");
      if (flags.wrapGroups())
        template.emitClose();
      template.startAndEndSegment("IEA");
    }

    if (flags.wrapInterchanges())
      template.emitClose();

    template.emitClose();
  }

  public Segment createSegment(String name, int lineNum)
    throws ConverterException
  {
    return new X12Segment(this, name, lineNum);
  }

  public Segment createSegment(String name, StrBuilder buffer, int lineNum, int offset)
    throws ConverterException
  {
    return new X12Segment(this, name, buffer, lineNum, 0);
  }

  EDITokenizer createEDITokenizer(EDI EDI)
  {
    return new X12Tokenizer(EDI, this);
  }

  private static final String[] INTERCHANGE_SEGS =
  {
    "ISA", "IEA", "ISB", "ISE", "TA1", "TA3", "DXS", "DXE"
  };

  private static final String[] GROUP_SEGS =
  {
    "GS", "GE"
  };

  public int getSegmentLevel(String segName)
  {
    // 1 for interchange envelopes, 2 for group envelopes, 3 for everything else.
    if (isOneOf(segName, INTERCHANGE_SEGS))
      return 1;
    if (isOneOf(segName, GROUP_SEGS))
      return 2;
    return 3;
  }

  private static final String[] HEADER_SEGS =
  {
    "TS", "GS", "ISA", "DXS"
  };

  private static final String[] TRAILER_SEGS =
  {
    "TE", "GE", "IEA", "DXE"
  };

  public int getSegmentType(String segName)
  {
    // Trailers are tested first: 3 for trailers, 1 for headers, 2 for anything else.
    if (isOneOf(segName, TRAILER_SEGS))
      return 3;
    if (isOneOf(segName, HEADER_SEGS))
      return 1;
    return 2;
  }

  public void writeResponse(EDITestListener listener, XWriter xWriter)
    throws Exception
  {
    new X12Response(this).writeResponse(listener, xWriter);
  }

  static class X12Tokenizer extends EDITokenizerBase
  {
    protected X12 m_x12;

    public X12Tokenizer(EDI EDI, Dialect dialect)
    {
      super(EDI, dialect);
      // Cross-reference to actual subclass for speed.
      m_x12 = (X12)dialect;
    }

    //
    // The ISA has no repeat separator of its own.
    //
    protected char getRepeat()
    {
      if (getName().equals("ISA")) return '\uffff';

      // Route through standard method.
      return super.getRepeat();
    }

    public void initTokenize()
    {
      // Shorten the segment end for the envelope headers.
      if (getName().equals("ISA") || getName().equals("DXS"))
      {
        m_ze -= 1;
      }
    }

  }

}
