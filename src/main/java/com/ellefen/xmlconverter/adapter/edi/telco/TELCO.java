/*
 * Implements the TELCO batch dialect. It recognises TELCO input by peeking at the buffer, then
 * installs the TELCO segmenter and separator symbols on the parser. As segments arrive,
 * deduceContext maps B00/B99, BG1/BXX, HDQ/HDR and END to interchange, group and message contexts.
 * It also sets the m_inter, m_group and m_start flags that checkMessageEnd and endStream read when
 * they write a synthetic END. Message names and the header and body versions found in those
 * segments select which repository tables loadDictionary and the cache factories read. Static
 * helpers list versions and messages, generate schemas and emit sample documents.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.TokenTree;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.SortableMap;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for processing TELCO batches.
 */

public class TELCO
    extends Dialect
{
  public static final String GROUP_SEGMENT = "GRP";
  public static final String FINAL_SEGMENT = "END";

  public static final String SEGMENT_ELEMENT = "AM";

  /**
   * These characters frame a whole batch: deduceBatchSegment expects START_OF_TEXT at the first of
   * 75 peeked characters and END_OF_TEXT at the last.
   */
  public static final char START_OF_TEXT = (char) 0x02; // start-of-text
  public static final char END_OF_TEXT = (char) 0x03; // end-of-text

  /**
   * FIELD_CHARACTER is the element separator installed by init(Symbol) and the marker getElement
   * searches for. GROUP_CHARACTER counts as a segment end only in deduceHeaderSegment, when the
   * next character is end of input, SEGMENT_CHARACTER or END_OF_TEXT.
   */
  public static final char FIELD_CHARACTER = (char) 0x1c;
  public static final char GROUP_CHARACTER = (char) 0x1d;
  public static final char SEGMENT_CHARACTER = (char) 0x1e;

  /////////////////////////////////////////////////////////////////////
  //
  // Package-wide resources.
  //
  /////////////////////////////////////////////////////////////////////

  static final char SLASH_ZERO = (char) 0xd8; // 0 with slash
  static final char BLANK_CHAR = 'b'; // non-alphanum blank

  /**
   * Returned by getName and passed as the "dialect" adapter parameter in getSchema.
   */
  protected static final String NAME = "TELCO";

  /////////////////////////////////////////////////////////////////////
  //
  // Initialization methods.
  //
  /////////////////////////////////////////////////////////////////////

  public TELCO(EDI _edi, UnoWriter _output, Parser _parser)
      throws ConverterException
  {
    super(_edi, _output, _parser);

    ConverterFactory.isAuthorized(2);
    init();
  }

  /**
   * Builds on a fresh EDI with no output writer and no parser, and unlike the three-argument
   * constructor it makes no authorization call.
   */
  public TELCO()
      throws ConverterException
  {
    super(new EDI(), null, null);

    init();
  }

  /**
   * Both constructors call this, so every instance sets the EDI charset repertoire to "O".
   */
  private void init()
      throws ConverterException
  {
    m_edi.getCharset().setRepetoir("O");
  }

  @Override
  public char getCode()
  {
    return 'N';
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public Map<Context, Segment> getContextSegments()
  {
    Map<Context, Segment> map = new HashMap<Context, Segment>();
    String message = m_edi.getAdapterParam("message");
    // The START_MESSAGE segment depends on the "message" adapter parameter: a three-character name
    // ending in 'Q', such as "A1Q", selects HDQ. Any other value, including null or "A1RR",
    // selects HDR.
    boolean question = message != null && message.length() == 3 &&
        message.charAt(2) == 'Q';

    map.put(Context.START_INTERCHANGE, new Segment(this, "B00",
        "Required Transmission Header Record", false, 1));
    map.put(Context.START_GROUP, new Segment(this, "BG1",
        "Transaction Detail Data Record", false, 1));
    if (question) {
      map.put(Context.START_MESSAGE, new Segment(this, "HDQ",
          "Transaction Header", true, 1));
    } else {
      map.put(Context.START_MESSAGE, new Segment(this, "HDR",
          "Transaction Response Header", true, 1));
    }
    map.put(Context.VIRTUAL_END_MESSAGE, new Segment(this, "END", "", false, 1));

    map.put(Context.END_GROUP, new Segment(this, "BXX", "Final Segment", false,
                                           1));
    map.put(Context.END_INTERCHANGE, new Segment(this, "B99",
        "Required Transmission Trailer Record", false, 1));

    return map;
  }
  
  @Override
  public boolean isValidMessageName(String name)
  {
    // Accepts a letter and a digit followed by either 'Q' or two more letters, so "A1Q" and "B0RR"
    // pass while "A1R" and "a1Q" fail.
    return name != null && (name.matches("[A-Z][0-9]Q") ||
        name.matches("[A-Z][0-9][A-Z]{2}"));
  }

  /**
   * Holds the message name from a HDQ/HDR start segment until the matching END hands it back and
   * clears it.
   */
  private String m_msg = null;

  @Override
  protected String extractMessageNameFromStartSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
      throws ConverterException
  {
    // The name does not come from the segment itself but from getMessageType(), which
    // deduceContext sets when it handles HDQ or HDR.
    if (!sg.name().equals("HDQ") && !sg.name().equals("HDR")) {
      return null;
    }

    m_msg = getMessageType();

    return m_msg;
  }

  @Override
  protected String extractMessageNameFromEndSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    // Clearing m_msg means a second END with no new start segment in between yields null.
    if (!sg.name().equals("END")) {
      return null;
    }

    String m = m_msg;
    m_msg = null;
    return m;
  }

  /**
   * Groups are delimited only by explicit BG1/BXX segments, since usesImplicitGroups returns
   * false.
   */
  @Override
  protected boolean isGroupStart(String segment)
  {
    return "BG1".equals(segment);
  }

  @Override
  protected boolean isGroupEnd(String segment)
  {
    return "BXX".equals(segment);
  }

  @Override
  protected boolean isMessageEnd(String segment)
  {
    return "END".equals(segment);
  }

  @Override
  protected boolean isMessageStart(String segment)
  {
    return "HDQ".equals(segment) || "HDR".equals(segment);
  }

  /**
   * No segment ends the stream early; the interchange closes only through B99 or endStream.
   */
  @Override
  public boolean isFinale(String segment)
  {
    return false;
  }

  /**
   * END is the phantom segment (PHANTOM_TYPE in getSegmentType) that closes a message, and it also
   * acts as the reset point.
   */
  @Override
  protected boolean isReset(String segment)
  {
    return "END".equals(segment);
  }

  @Override
  public String getIgnoredSegment()
  {
    return "END";
  }

  @Override
  protected boolean usesImplicitGroups()
  {
    return false;
  }

  /**
   * Message name used by deduceContext for HDR segments when the parser cannot look ahead to find
   * an S21 segment.
   */
  private String m_handlerMessage = null;

  @Override
  public void setHandlerMessage(String message)
  {
    m_handlerMessage = message;
  }

  @Override
  public boolean isMessageElement(String localName, boolean isStartElement)
  {
    // Checks an XML local name with the same shape as a message name, except that the digit must
    // be 1 to 9. For example, "A1Q" and "A1RR" pass, while "A1R", "A0RR" and "A1Rr" fail.
    // isStartElement is not consulted.
    if (localName == null || localName.length() < 3 || localName.length() > 4) {
      return false;
    } else if (localName.charAt(0) < 'A' || localName.charAt(0) > 'Z') {
      return false;
    } else if (localName.charAt(1) < '1' || localName.charAt(1) > '9') {
      return false;
    } else if (localName.length() == 3) {
      return localName.charAt(2) == 'Q';
    } else if (localName.charAt(2) < 'A' || localName.charAt(2) > 'Z') {
      return false;
    } else if (localName.charAt(3) < 'A' || localName.charAt(3) > 'Z') {
      return false;
    }

    return true;
  }

  @Override
  public void endStream(XWriter xw)
      throws Exception
  {
    // If B00 opened an interchange and no B99 closed it, a synthetic END numbered getSegnum() - 1
    // is written to the XML before the base class finishes the stream.
    if (xw != null && m_inter) {
      notifyOfArtificialEnd();
      createSegment(FINAL_SEGMENT, m_edi.getSegnum() - 1).writeXML(xw);
    }

    super.endStream(xw);
  }

  @Override
  public void checkMessageEnd(String segName, XWriter xw, UnoWriter output)
      throws Exception
  {
    // While a message is open, any of three segments closes it first with a synthetic END: a new
    // HDQ/HDR, BXX inside an open group, or B99 inside an open interchange. The END goes to XML
    // when xw is given, otherwise as EDI to output. m_start itself is cleared only when
    // deduceContext later sees END.
    if (!m_start) {
      return;
    } else if ((m_start && (segName.equals("HDQ") || segName.equals("HDR"))) ||
        (m_group && segName.equals("BXX")) ||
        (m_inter && segName.equals("B99"))) {
      if (xw != null) {
        notifyOfArtificialEnd();
        createSegment(FINAL_SEGMENT, m_edi.getSegnum() - 1).writeXML(xw);
      } else {
        createSegment(FINAL_SEGMENT, m_edi.getSegnum() - 1).writeEDI(output);
      }
    }
  }

  /**
   * These nesting flags are set and cleared only in deduceContext, and read by checkMessageEnd and
   * endStream.
   */
  private boolean m_inter = false;
  private boolean m_group = false;
  private boolean m_start = false;

  @Override
  protected void deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg)
      throws IOException
  {
    String h, v, m;
    // The casts and asserts depend on getVersionInfo() returning the same object that the setters
    // below change, so loadDictionary sees the updated header and body versions.
    TelcoVersion versInfo = (TelcoVersion) getVersionInfo();

    h = versInfo.getIntHeadVersion();
    v = versInfo.getIntBodyVersion();
    m = getMessageType();

    // B00 takes the header version from its P8 token when present, reloads the dictionary for the
    // current message type and marks the interchange open. B99 does the same but marks it closed.
    if ("B00".equals(sg.name())) { // start of data
      h = sg.getTokenValue(TelcoAddress.P8); // SCVER
      if (h != null) {
        versInfo.setHeaderVersion(h);
      }

      assert versInfo == getVersionInfo();
      loadDictionary(m);
      m_context = Context.START_INTERCHANGE;
      m_inter = true;
    } else if ("B99".equals(sg.name())) { // end of data
      h = sg.getTokenValue(TelcoAddress.P8); // SCVER
      if (h != null) {
        versInfo.setHeaderVersion(h);
      } else {
        h = versInfo.getIntHeadVersion();
      }

      assert versInfo == getVersionInfo();
      loadDictionary(m);
      m_context = Context.END_INTERCHANGE;
      m_inter = false;
    } else if ("HDQ".equals(sg.name())) { // message question
      // The external version in P2 is converted to internal form and written back into the
      // segment. A forced version replaces only the value used for the dictionary, not the token.
      v = versInfo.extToInt(sg.getTokenValue(TelcoAddress.P2)); // VERITM
      sg.setTokenValue(TelcoAddress.P2, v);
      if (m_edi.getForcedVersion() != null) {
        v = versInfo.extToInt(m_edi.getForcedVersion());
      }
      // The message name is the P3 token plus 'Q', so P3 "A1" gives "A1Q", unless a forced message
      // name overrides it.
      m = sg.getTokenValue(TelcoAddress.P3) + 'Q'; // ITEM
      if (m_edi.getForcedMessage() != null) {
        m = m_edi.getForcedMessage();
      }
      setMessageType(m);
      versInfo.setBodyVersion(v);

      assert versInfo == getVersionInfo();
      loadDictionary(m);
      setFirstVersionInfo();
      m_context = Context.START_MESSAGE;
      m_start = true;
    } else if ("HDR".equals(sg.name())) { // message response/report
      v = versInfo.extToInt(sg.getTokenValue(TelcoAddress.P1)); // VERITM
      sg.setTokenValue(TelcoAddress.P1, v);
      if (m_edi.getForcedVersion() != null) {
        v = versInfo.extToInt(m_edi.getForcedVersion());
      }
      m = null;
      // A name is deduced only when no message type is set yet. Otherwise the current type and
      // body version stay as they are and no dictionary reload happens.
      if (getMessageType() == null) {
        if (m_parser.canLookahead()) {
          int sn = getParser().getLastSegmentNumber();
          // The loop makes up to 17 probes, starting at the last parsed segment number. It stops
          // at the first S21 or when no segment is available, so only one S21 is ever read.
          for (int s = 16; s >= 0; --s, ++sn) {
            SegWrapper sw = m_parser.getSegment(sn);
            if (sw == null) {
              break;
            } else if (!sw.getName().equals("S21")) {
              continue;
            }
            // The entity name is taken from S21:AN.
            m = getElement(sw.getBuffer(), "AN");
            if (m == null) {
              break;
            }
            // The name is built from P2, P4 and S21:AN: P2 "A1", P4 "R" and AN "X" give "A1RX". If
            // AN is absent, m stays null.
            m = sg.getTokenValue(TelcoAddress.P2) + sg.getTokenValue(TelcoAddress.P4) + m;
            break;
          }
        } else {
          m = m_handlerMessage;
        }
        // Fallback for report headers: with P4 equal to "R", P2 "A1" gives "A1RR".
        if (m == null && "HDR".equals(sg.name()) && "R".equals(sg.getTokenValue(TelcoAddress.P4))) {
          m = sg.getTokenValue(TelcoAddress.P2) + "RR";
        }
        if (m_edi.getForcedMessage() != null) {
          m = m_edi.getForcedMessage();
        }
        setMessageType(m);
        versInfo.setBodyVersion(v);

        assert versInfo == getVersionInfo();
        loadDictionary(m);
        // With validation on, an unresolved name, or one the loaded dictionary does not define,
        // raises fatal error 52 carrying the name (or "" when null) and the external version.
        if ((m == null || lookupMessage(m) == null) && m_edi.getValidate()) {
          m_edi.fatal(52, new TelcoContext(sg), (m == null ? "" : m),
                      getVersionInfo().getExternalVersion());
        }
      }
      m_context = Context.START_MESSAGE;
      m_start = true;
    } else if ("BG1".equals(sg.name())) { // group start
      m_context = Context.START_GROUP;
      setGroup(sg);
      m_group = true;
    } else if ("BXX".equals(sg.name())) { // group end
      unsetGroup(sg);
      m_context = Context.END_GROUP;
      m_group = false;
    } else if ("END".equals(sg.name())) { // message end
      // Clearing the body version and message type before loadDictionary(null) leaves only the
      // header tables, and group loading is skipped because no body version remains.
      m_context = Context.END_MESSAGE;
      versInfo.setBodyVersion(null);
      setMessageType(null);

      assert versInfo == getVersionInfo();
      loadDictionary(null);
      m_start = false;
    } else {
      m_context = Context.NONE;
    }
  }

  /**
   * Any segment not listed here, including END and S21, is at message level.
   */
  private static String[] INTERCHANGE_SEGS = { "B00", "B99" };
  private static String[] GROUP_SEGS = { "BG1", "BXX" };

  @Override
  public int getSegmentLevel(String name)
  {
    if (isOneOf(name, INTERCHANGE_SEGS)) {
      return INTERCHANGE_LEVEL;
    } else if (isOneOf(name, GROUP_SEGS)) {
      return GROUP_LEVEL;
    }

    return MESSAGE_LEVEL;
  }

  private static String[] HEADER_SEGS = { "B00", "BG1" };
  private static String[] TRAILER_SEGS = { "BXX", "B99" };

  @Override
  public int getSegmentType(String name)
  {
    if (isOneOf(name, HEADER_SEGS)) {
      return HEADER_TYPE;
    } else if (isOneOf(name, TRAILER_SEGS)) {
      return TRAILER_TYPE;
    } else if ("END".equals(name)) {
      return PHANTOM_TYPE;
    }

    return DATA_TYPE;
  }

  /**
   * A static method to decide if the segment is a header or trailer, since this
   * dialect does not use the standard envelope definition.
   */

  public static boolean isFixedWidth(CharSequence cs)
  {
    // True for any non-empty sequence starting with 'H' or 'B', such as "HDR", "B00", "BG1" or
    // "BXX". An empty sequence gives false.
    return cs.length() > 0 && (cs.charAt(0) == 'H' || cs.charAt(0) == 'B');
  }

  @Override
  public String getVersions()
  {
    StrBuilder sb = new StrBuilder();
    char[] vs = { 'N', 'M', 'B', '-', ' ', ' ' };
    // Each of the two version characters runs through '0'-'9' and then 'A'-'Z'. On reaching ':',
    // the character that follows '9', it jumps to 'A'. That makes 36 × 36 probes of the "NMB-xy"
    // tables, and each hit is listed as "x.y", for example "1.2,1.A".
    for (vs[4] = '0'; vs[4] <= 'Z'; ++vs[4]) {
      if (vs[4] == ':') {
        vs[4] = 'A';
      }
      for (vs[5] = '0'; vs[5] <= 'Z'; ++vs[5]) {
        if (vs[5] == ':') {
          vs[5] = 'A';
        }
        try {
          if (Repository.hasVersionedTable(new String(vs))) {
            if (sb.length() > 0) {
              sb.append(',');
            }
            sb.append(vs[4]);
            sb.append('.');
            sb.append(vs[5]);
          }
        } catch (IOException ioe) {
          // An I/O failure returns the exception message in place of the version list.
          return ioe.getMessage();
        }
      }
    }

    return sb.toString();
  }

  @Override
  public String getMessages(String versions)
  {
    SortableMap<String, String> map = new SortableMap<String, String>();
    // Dots are removed, so "1.2,1.A" becomes the table suffixes "12" and "1A". Versions without an
    // NMB table are skipped.
    String[] vsns = Str.split(versions.replace(".", ""), ',');
    for (int v = 0; v < vsns.length; ++v) {
      Bag nmb;
      try {
        nmb = Repository.getVersionedTable("NMB-" + vsns[v]);
        if (nmb == null) {
          continue;
        }
      } catch (IOException ioe) {
        return ioe.getMessage();
      }
      for (Map.Entry<String, Object> me : nmb.entrySet()) {
        String type = me.getKey();
        String name = (String) me.getValue();
        // Each entry becomes a line such as "12=type=name", keyed by version and type, and the
        // lines are joined with newlines.
        map.put(vsns[v] + '|' + type, vsns[v] + '=' + type + '=' + name);
      }
    }
    StrBuilder sb = new StrBuilder(1000);
    for (String s : map.values()) {
      if (sb.length() > 0) {
        sb.append('\n');
      }
      sb.append(s);
    }

    return sb.toString();
  }

  /**
   * Load the various repository segments into the dictionary.
   */

  @Override
  public void loadDictionary(String message)
      throws IOException
  {
    TelcoVersion versInfo = (TelcoVersion) getVersionInfo();
    // With neither version known there is nothing to load. When the repository key reports changed
    // version info, the connection is dropped so the caches are rebuilt for the new versions.
    if (versInfo.getIntHeadVersion() == null &&
        versInfo.getIntBodyVersion() == null) {
      return;
    } else if (getRepositoryKey().setVersionInfo(versInfo)) {
      clearRepositoryConnection();
    }

    loadSegments();
    loadComposites();
    loadElements();
    loadMessages();
    // Message group definitions exist only for a body version, so header-only states such as B00
    // or after END load no groups.
    if (versInfo.getIntBodyVersion() != null) {
      loadGroups("NGB", versInfo.getIntBodyVersion(), message, 2);
    }
  }

  /**
   * Repository information is cached per version string:
   *
   *      headVersion = segments+composites+elements
   *      bodyVersion = segments+composites+elements+messages
   */

  @Override
  public Cache createSegmentCache(RepositoryKey versionKey)
      throws IOException
  {
    return createPrependCache(versionKey, "NSB", "NSH");
  }

  @Override
  public Cache createCompositeCache(RepositoryKey versionKey)
      throws IOException
  {
    return createPrependCache(versionKey, "NCB", "NCH");
  }

  @Override
  public Cache createElementCache(RepositoryKey versionKey)
      throws IOException
  {
    return createPrependCache(versionKey, "NEB", "NEH");
  }

  @Override
  public Cache createMessageCache(RepositoryKey versionKey)
      throws IOException
  {
    return createSimpleCache(versionKey, "NMB");
  }

  @Override
  protected Cache createSimpleCache(RepositoryKey versionKey, String prefix)
      throws IOException
  {
    // Message definitions come only from the body version; without one, the shared empty cache is
    // returned.
    TelcoVersion versInfo = (TelcoVersion) versionKey.getVersionInfo();
    String messageVersion = versInfo.getIntBodyVersion();
    if (messageVersion != null) {
      return new Cache(this, getRepositoryConnection(), prefix, messageVersion, null);
    } else {
      return Cache.EMPTY_CACHE;
    }
  }

  /**
   * Header-only versions read the header table and body-only versions read the body table. When
   * both are known, both tables are combined, with the body prefix and version given first.
   */
  protected Cache createPrependCache(RepositoryKey versionKey, String bodyPrefix, String hdrPrefix)
      throws IOException
  {
    TelcoVersion versInfo = (TelcoVersion) versionKey.getVersionInfo();
    String messageVersion = versInfo.getIntBodyVersion();
    String headerVersion = versInfo.getIntHeadVersion();
    if (messageVersion == null && headerVersion != null) {
      return new Cache(this, getRepositoryConnection(), hdrPrefix, headerVersion, null);
    } else if (messageVersion != null && headerVersion == null) {
      return new Cache(this, getRepositoryConnection(), bodyPrefix, messageVersion, null);
    } else {
      return new Cache(this, getRepositoryConnection(), bodyPrefix, messageVersion, hdrPrefix, headerVersion, null);
    }
  }

  @Override
  public String getMessageStartName()
  {
    return "HDR,HDQ";
  }

  @Override
  public String getMessageEndName()
  {
    return "";
  }

  @Override
  public DataTypeImpl[] getDataTypes()
  {
    return TelcoDataType.values();
  }

  @Override
  public String translateInternalToExternalType(String inside)
  {
    // The internal type "u" is reported as "U0"; every other type goes to the base translation.
    if ("u".equals(inside)) {
      return "U0";
    } else {
      return super.translateInternalToExternalType(inside);
    }
  }

  static boolean isAlphaNum(char c)
  {
    // BLANK_CHAR is rejected and SLASH_ZERO accepted before the plain range check, so only A-Z,
    // 0-9 and the slashed zero count.
    if (c == BLANK_CHAR) {
      return false;
    } else if (c == SLASH_ZERO) {
      return true;
    } else {
      return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
  }

  public static Dialect sniff(UnoBuffer unoBuffer,
                             Parser parser)
      throws IOException
  {
    String forced = parser.getEDI().getForcedVersion();

    // Either a 75-character framed batch or a matching header segment at the start of the buffer
    // is enough. Otherwise null is returned and the parser is left unchanged.
    if (!deduceBatchSegment(unoBuffer) &&
        deduceHeaderSegment(unoBuffer, forced) == null) {
      return null;
    }

    parser.setSegmenter(new TelcoSegmenter(parser.getEDI(), unoBuffer));
    init(parser.getSymbol());

    return new TELCO(parser.getEDI(), null, parser);
  }

  @Override
  public void forceDialect(UnoBuffer unoBuffer)
  {
    init(getSymbol());
    getParser().setSegmenter(new TelcoSegmenter(getEDI(), unoBuffer));
  }

  /**
   * Installs FIELD_CHARACTER as the element separator and SEGMENT_CHARACTER as the segment
   * terminator, and sets the release character to (char) 0xffff.
   */
  private static void init(Symbol symbol)
  {
    symbol.setElement(FIELD_CHARACTER, 4);
    symbol.setRelease((char) 0xffff, 4);
    symbol.setSegment(SEGMENT_CHARACTER, 4);
  }

  /**
   * Determine if the start of the buffer contains the start-of-batch and
   * end-of-batch characters.
   */

  private static boolean deduceBatchSegment(UnoBuffer unoBuffer)
      throws IOException
  {
    // Peeks exactly 75 characters: the first must be START_OF_TEXT followed by "00", and the 75th
    // must be END_OF_TEXT.
    char[] telco = new char[75];

    if (unoBuffer.peek(telco) == -1) {
      return false;
    }

    return telco[0] == START_OF_TEXT && telco[1] == '0' && telco[2] == '0' &&
        telco[telco.length - 1] == END_OF_TEXT;
  }

  /**
   * Determine if the start of the buffer contains a valid header segment.
   */

  static TelcoHeader deduceHeaderSegment(UnoBuffer unoBuffer, String forced)
      throws IOException
  {
    int inLoc = 0;
    char[] telco;
    String vsn, row;
    TelcoHeader th;
    boolean matched = false;

    // Makes two attempts. The first peeks 2 characters as the version of an HDR header; the second
    // peeks 8 and uses the last two as the version of an HDQ header. Both version characters must
    // pass isAlphaNum. Every attempt returns a match or falls through to the next.
    for (int h = 0; h <= 1 && !matched; ++h) {
      telco = new char[(h == 0 ? 2 : 8)];
      if (unoBuffer.peek(telco, inLoc) == -1) {
        continue;
      } else if (!isAlphaNum(telco[telco.length - 2])) {
        continue;
      } else if (!isAlphaNum(telco[telco.length - 1])) {
        continue;
      }

      if (forced == null) {
        // The version is normalised the same way as the row, so a slashed-zero character compares
        // as '0'. A forced external version instead goes through TelcoVersion.extToInt.
        vsn = new String(telco, telco.length - 2, 2);
        vsn = vsn.replace(SLASH_ZERO, '0');
        vsn = vsn.replace(BLANK_CHAR, ' ');
      } else {
        vsn = new TelcoVersion().extToInt(forced);
      }

      th = buildHeaderForVersion(vsn, (h == 0 ? "HDR" : "HDQ"));
      if (th.length() == 0) {
        continue;
      }

      // For a template of length n, n + 1 characters are peeked so the last one can be checked as
      // the segment terminator.
      telco = new char[th.length() + 1];
      if (unoBuffer.peek(telco, inLoc) == -1) {
        continue;
      }

      if (telco[telco.length - 1] == GROUP_CHARACTER) {
        int c = unoBuffer.peekChar(telco.length);
        if (c == -1 || c == SEGMENT_CHARACTER || c == END_OF_TEXT) {
          telco[telco.length - 1] = SEGMENT_CHARACTER;
        }
      }
      if (telco[telco.length - 1] == SEGMENT_CHARACTER) {
        row = new String(telco, 0, telco.length - 1).replace(SLASH_ZERO, '0').
            replace(BLANK_CHAR, ' ');

        if (th.matches(row)) {
          return th;
        }
      }
    }

    return null;
  }

  /**
   * Cached per version and segment under keys such as "1A:HDR". The method is synchronized because
   * m_headers is a static map shared by all sniffing calls.
   */
  private static synchronized TelcoHeader buildHeaderForVersion(String version, String segment)
      throws ConverterException
  {
    TelcoHeader th = m_headers.get(version + ':' + segment);
    if (th == null) {
      th = new TelcoHeader(version, segment);
    }
    m_headers.put(version + ':' + segment, th);

    return th;
  }

  private static HashMap<String, TelcoHeader> m_headers = new HashMap<String, TelcoHeader>();

  @Override
  public VersionInfo createVersionInfo()
  {
    return new TelcoVersion();
  }

  @Override
  public TelcoHelper getDialectHelper()
  {
    return TelcoHelper.getInstance();
  }

  static String getElement(StrBuilder sb, String element)
  {
    // The fixed skip of 3 covers the one-character separator plus a two-character tag. For
    // example, with tag "AN", the text "<FS>ANABC<FS>" yields "ABC", and an element at the end of
    // the buffer runs to its end.
    int left = sb.indexOf(FIELD_CHARACTER + element);
    if (left == -1) {
      return null;
    }

    left += 3;
    int right = sb.indexOf(FIELD_CHARACTER, left);
    if (right == -1) {
      right = sb.length();
    }

    return sb.substring(left, right);
  }

  @Override
  protected TokenTree createTokenTree(boolean needEmptyTokens, com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    return new TelcoTokenTree(getEDI(), needEmptyTokens);
  }

  /**
   * Create a TELCO tokenizer for this dialect.
   */

  @Override
  protected Tokenizer createEDITokenizer(EDI edi)
  {
    return new TelcoTokenizer(edi, this);
  }

  EDIContext newContext(com.ellefen.xmlconverter.adapter.edi.Segment sg, Runtype rt, int ofs)
  {
    // The runtype address is optional, while the offset is always recorded.
    TelcoContext context = new TelcoContext(sg);
    if (rt != null) {
      context.setAddress(rt);
    }
    context.setOffset(ofs);

    return context;
  }

  /**
   * Create a TELCO segment for this dialect.
   */

  @Override
  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, int segNum)
      throws ConverterException
  {
    return new TelcoSegment(this, name, segNum);
  }

  /**
   * Create a TELCO segment for this dialect.
   */

  @Override
  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder buffer, int segNum,
                                  int lineNum)
      throws ConverterException
  {
    return new TelcoSegment(this, name, buffer, segNum, lineNum);
  }

  /////////////////////////////////////////////////////////////////////
  //
  // Begin public methods.
  //
  /////////////////////////////////////////////////////////////////////

  /**
   * Generate XSD/XQuery.
   */

  public static String getSchema(String xsd, String xquery, String sef,
                                 int flags, String version, String message)
      throws IOException
  {
    EDI edi = new EDI();
    edi.setAdapterParam("dialect", NAME);
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    // A user SEF file is passed on only when the string is non-empty. The flags bitmask is applied
    // after updateParams so the Flags object sees the dialect, version and message.
    if (sef != null && sef.length() > 0) {
      edi.setAdapterParam("user", sef);
    }
    edi.updateParams();

    XWriter xw = null;
    Writer qw = null;
    OutputStream xo = null;
    OutputStream qo = null;
    Flags f;

    try {
      f = new Flags(edi);
      f.setFlagsFromStylus(flags);
    } catch (Exception e) {
      return e.getMessage();
    }

    // XSD and XQuery outputs are opened only when their paths are non-empty, so either generator
    // may get null. Any exception returns its message, and "" means success.
    try {
      if (xsd != null && xsd.length() > 0) {
        xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(), null);
        xw = new XWriter2Text(xo, "UTF-8");
      }
      if (xquery != null && xquery.length() > 0) {
        qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
        qw = new OutputStreamWriter(qo, "UTF-8");
      }
      f.getDialect().callGenerators(xw, qw, null, null, f);
    } catch (Exception e) {
      return e.getMessage();
    } finally {
      // Streams are flushed and closed in finally; I/O errors there are ignored so they cannot
      // replace the returned result.
      if (xo != null) {
        try {
          xo.flush();
        } catch (IOException ioe) {
          ;
        }
        try {
          xo.close();
        } catch (IOException ioe) {
          ;
        }
      }
      if (qo != null) {
        try {
          if (qw != null) qw.flush();
          qo.flush();
        } catch (IOException ioe) {
          ;
        }
        try {
          qo.close();
        } catch (IOException ioe) {
          ;
        }
      }
    }

    return "";
  }

  @Override
  public void emitSample(XWriter xw, Flags flags)
      throws Exception
  {
    Sample sample = new Sample(xw, this, flags);

    sample.emitOpen(getName());

    // Optional B00/BG1 envelopes use fixed placeholder values. Date and time fields are either
    // XQuery expressions or random values, depending on flags.isXQuery().
    if (flags.wrapInterchanges()) {
      sample.emitOpen("INTERCHANGE");
      sample.startSegment("B00");
      sample.emitElement(1, 0, 0, "00");
      sample.emitElement(2, 0, 0, "T");
      sample.emitElement(3, 0, 0, "888888888888888888888888");
      sample.emitElement(4, 0, 0, "1111111");
      sample.emitElement(5, 0, 0, (flags.isXQuery() ?
                                   "{ local:thisDate(8) }" :
                                   Sample.randomDate(8)[0]));
      sample.emitElement(6, 0, 0, (flags.isXQuery() ?
                                   "{ local:thisTime() }" :
                                   Sample.randomTime(4)[0]));
      sample.emitElement(7, 0, 0, "P");
      sample.emitElement(8, 0, 0, "12");
      sample.emitElement(9, 0, 0, "999999999999999999999999");
      sample.endSegment();
    }

    if (flags.wrapGroups()) {
      sample.emitOpen("GROUP");
      sample.startSegment("BG1");
      sample.emitElement(1, 0, 0, "G1");
      sample.emitElement(2, 0, 0, "2222222222");
      sample.endSegment();
    }

    // Only the first message in the flag sequence is sampled. Its groups are loaded so
    // getMessageDefinition reflects that message before the walk.
    Flags.FlagsMessage[] fm = flags.getMessageSequence();
    sample.emitOpen(fm[0].getMessage());

    try {
      loadGroups("NGB", fm[0].getVersionInfo().getIntBodyVersion(),
                 fm[0].getMessage(), 2);
    } catch (IOException ioe) {
      throw new ConverterException(ioe);
    }
    MessageDefinition md = getMessageDefinition();
    int idx;
    // Advances to the first ATOMIC step, whose name is the message start segment (HDQ or HDR) that
    // the fields below are filled for.
    for (idx = 0; md.getStepType(idx) != MessageDefinition.ATOMIC; idx = md.next(idx))
    {
    }
    String name = md.getAllNames(idx, false);
    sample.startSegment(name);
    if ("HDQ".equals(name)) {
      sample.emitElement(1, 0, 0, "111111");
      sample.emitElement(2, 0, 0, fm[0].getExternalVersion());
      // HDQ field 3 is the first two characters of the message name ("A1Q" gives "A1"), and HDR
      // field 4 is the third character ("A1RR" gives "R").
      sample.emitElement(3, 0, 0, fm[0].getMessage().substring(0, 2));
      sample.emitElement(4, 0, 0, "AAAAAAAAAA");
      sample.emitElement(5, 0, 0, "1");
      sample.emitElement(6, 0, 0, "01");
      sample.emitElement(7, 0, 0, "222222222222222");
      sample.emitElement(8, 0, 0, (flags.isXQuery() ?
                                   "{ local:thisDate(8) }" :
                                   Sample.randomDate(8)[0]));
      sample.emitElement(9, 0, 0, "PROGRESS");
    } else if ("HDR".equals(name)) {
      sample.emitElement(1, 0, 0, fm[0].getExternalVersion());
      sample.emitElement(2, 0, 0, fm[0].getMessage().substring(0, 2));
      sample.emitElement(3, 0, 0, "1");
      sample.emitElement(4, 0, 0, "" + fm[0].getMessage().charAt(2));
      sample.emitElement(5, 0, 0, "01");
      sample.emitElement(6, 0, 0, "333333333333333");
      sample.emitElement(7, 0, 0, (flags.isXQuery() ?
                                   "{ local:thisDate(8) }" :
                                   Sample.randomDate(8)[0]));
    }
    sample.endSegment();

    // The message body is emitted next, followed by closes for the message, group and interchange
    // in reverse order of opening.
    sample.emitBody(1, 0);

    sample.emitClose();

    if (flags.wrapGroups()) {
      sample.startAndEndSegment("BXX");
      sample.emitClose();
    }

    if (flags.wrapInterchanges()) {
      sample.startSegment("B99");
      sample.emitElement(1, 0, 0, "99");
      sample.emitElement(2, 0, 0, "1111111");
      sample.emitElement(3, 0, 0, "0000000003");
      sample.emitElement(4, 0, 0, "");
      sample.endSegment();
      sample.emitClose();
    }

    sample.emitClose();
  }

  @Override
  public String[] randomValue(Runtype rt)
  {
    // Dispatches on the first character of the runtype's type. Any letter not listed throws
    // InternalConverterError naming the type and the runtype code.
    switch (rt.type().charAt(0)) {
      case 'd': {
        return Sample.randomDate(rt.minimum());
      }
      case 'n': {
        return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), true);
      }
      case 'p': {
        return Sample.randomPhone();
      }
      case 'q': {
        return Sample.randomNumber(rt.minimum(), rt.maximum(), 0, false);
      }
      case 's': {
        // Strings are capped at 50 characters unless the minimum is higher: minimum 10 and maximum
        // 80 gives 50, minimum 60 and maximum 80 gives 60.
        int scale = rt.maximum();
        if (scale > 50) {
          scale = Math.max(rt.minimum(), 50);
        }
        return Sample.randomString(rt.minimum(), scale, true, true);
      }
      case 't': {
        return Sample.randomTime(rt.minimum());
      }
      case 'u': {
        return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), false);
      }
      default: {
        throw new InternalConverterError("Unknown " + getName() + " datatype " +
                                 "\"" + rt.type() + "\"" + " in " + rt.code());
      }
    }
  }
}
