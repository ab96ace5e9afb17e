/*
 * Implements a flat-file dialect in which the interchange, group and message start and end
 * segments are named by the adapter parameters is, ie, gs, ge, ms and me, each a comma-separated
 * list. The main constructor passes the pseudo dialect's license id to
 * ConverterFactory.isAuthorized; init then prepends that dialect's configuration from the ZDX
 * table, reads the boundary names, builds version info, loads the dictionary and derives the name
 * arrays used to classify segments. During parsing, deduceContext and the is/extract predicates
 * test each segment name against those lists, while m_start records whether a message is open and
 * m_msg holds its name. When a message start is configured without a message end, a phantom
 * segment "___" joins the dictionary and is written wherever an open message must be closed. The
 * class also maps internal type codes to external type names, produces random sample values and
 * sample documents, and drives schema generation through getSchema.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.TokenTree;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class GENERIC extends Dialect
{
  /**
   * Reads the "dialect" parameter, defaulting to GENERIC, and looks up its license id; the
   * authorization call comes before init, so it happens before any configuration is loaded.
   */
  public GENERIC(EDI edi, UnoWriter response, Parser parser)
    throws ConverterException
  {
    super(edi, response, parser);

    String pseudoDialect = edi.getAdapterParam("dialect");
    if (pseudoDialect == null) pseudoDialect = "GENERIC";
    int license = AdapterMap.getDialectLicenseID(pseudoDialect);
    ConverterFactory.isAuthorized(license);
    init(pseudoDialect);
  }

  /**
   * Skips init, so the boundary names stay null and the name arrays stay empty until
   * setPseudoDialect is called.
   */
  public GENERIC() throws ConverterException
  {
    super(new EDI(), null, null);
  }

  /**
   * Runs init again, which rebuilds every boundary name, array and dictionary count from the new
   * pseudo dialect.
   */
  public void setPseudoDialect(String pseudoDialect)
    throws ConverterException
  {
    init(pseudoDialect);
  }

  @SuppressWarnings({"SuspiciousMethodCalls"})
  private void init(String pseudoDialect)
    throws ConverterException
  {
    // GENERIC is stored as null, which makes getName, getVersions and getDialectHelper fall back
    // to their generic values.
    m_pseudo = "GENERIC".equals(pseudoDialect) ? null : pseudoDialect;

    m_edi.getCharset().setRepetoir("W");

    // A ZDX entry is used from just after its first '|'; with no '|', indexOf gives -1, so
    // substring(0) keeps the whole value.
    String url = getPseudoDialect(m_pseudo);
    if (url != null)
    {
      m_edi.prependConfigUrl(url.substring(url.indexOf('|') + 1));
      try
      {
        // Parameters must be re-read here, because the boundary names below are fetched through
        // getAdapterParam and must see the prepended configuration.
        m_edi.updateParams();
      }
      catch (IOException ioe)
      {
        throw new ConverterException(ioe);
      }
    }

    // Absent parameters stay null; whitespace-only values become empty strings, not null, and are
    // non-null in later checks.
    m_is = getCleansedParameter("is");
    m_ie = getCleansedParameter("ie");
    m_gs = getCleansedParameter("gs");
    m_ge = getCleansedParameter("ge");
    m_ms = getCleansedParameter("ms");
    m_me = getCleansedParameter("me");

    m_message = m_edi.getForcedMessage();

    Extender ext = m_edi.getExtender();
    String std = ext == null ? null : ext.getSEFFlags();
    // Unless the SEF flags list includes ND, comma becomes the element separator and backslash the
    // release character.
    if (std == null || ! Str.in(std, "ND", ','))
    {
      getSymbol().setElement(',', 1);
      getSymbol().setRelease('\\', 1);
    }

    VersionInfo vi = createVersionInfo();
    // With a ZDX entry the external version is the pseudo dialect name; otherwise it is the forced
    // version.
    if (getPseudoDialect(m_pseudo) == null)
    {
      vi.setExternalVersion(m_edi.getForcedVersion(), m_message);
    }
    else
    {
      vi.setExternalVersion(m_pseudo, m_message);
    }
    setVersionInfo(vi);

    try
    {
      // loadDictionary also sets the segment counts, so hasMultipleSegments is only meaningful
      // after this call.
      loadDictionary(m_message);

      if (AdapterHelpers.isEmpty(m_message) && hasMultipleSegments())
      {
        // With no message named and more than one segment known, the message cache's getOnly
        // result is taken; if it returns a message, the dictionary is reloaded with that message's
        // groups and referenced segments.
        m_message = getRepositoryConnection().getMessageCache().getOnly();
        if (m_message != null) loadDictionary(m_message);
      }
    }
    catch (ConverterException ce)
    {
      // ConverterException passes through unchanged; only other IOExceptions are wrapped.
      throw ce;
    }
    catch (IOException ioe)
    {
      throw new ConverterException(ioe);
    }

    // without an explicit message start segment, use the first segment of the message
    if (! AdapterHelpers.isEmpty(m_message) && AdapterHelpers.isEmpty(m_ms) && hasMultipleSegments())
    {
      // Walks the message definition until the first atomic entry and uses its first name as the
      // start segment; the loop stops as soon as m_ms is set.
      MessageDefinition md = getMessageDefinition();
      MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
      while (mdi.hasNext() && m_ms == null)
      {
        mdi.next();
        if (mdi.isAtomic()) m_ms = mdi.getFirstName();
      }
    }

    // Example: is="UNA,UNB", gs=null, ms="HDR" gives a header array {"UNA","UNB","HDR"}; the
    // trailer array gains "___" only when useTheEnd holds.
    m_interchange_segments = makeArray(m_is, m_ie);
    m_group_segments = makeArray(m_gs, m_ge);
    m_header_segments = makeArray(m_is, m_gs, m_ms);
    m_trailer_segments = makeArray(m_ie, m_ge, m_me, useTheEnd() ? THE_END : null);
  }

  /**
   * Only configured names get an entry; each list is passed whole, commas included, to
   * getSpecifiedContextSettings.
   */
  public Map<Context,Segment> getContextSegments()
  {
    Map<Context,Segment> map = new HashMap<Context,Segment>();

    insert(map, m_is, Context.START_INTERCHANGE);
    insert(map, m_gs, Context.START_GROUP);
    insert(map, m_ms, Context.START_MESSAGE);
    insert(map, m_me, Context.END_MESSAGE);
    insert(map, m_ge, Context.END_GROUP);
    insert(map, m_ie, Context.END_INTERCHANGE);

    return map;
  }

  private void insert(Map<Context, Segment> map, String segment, Context context)
  {
    if (segment != null)
    {
      map.put(context, getSpecifiedContextSettings(context, segment, true, 1));
    }
  }

  @Override
  public boolean isValidMessageName(String message)
  {
    // Accepts an uppercase letter followed by up to nine uppercase letters or digits: "ORDERS1"
    // matches, "orders" and an eleven-character name do not.
    return message != null && message.matches("[A-Z][A-Z0-9]{0,9}");
  }

  public void ensureCurrentMessageLoaded()
  {
    // Sets the type only when none is set and a default message is known, so an existing type is
    // never overwritten.
    if (getMessageType() == null && m_message != null)
    {
      setMessageType(m_message);
    }
  }

  private String getCleansedParameter(String param)
  {
    String value = m_edi.getAdapterParam(param);
    if (value == null) return value;

    return value.trim();
  }

  // flattens the comma-separated segment lists into a single array
  private static String[] makeArray(String... args)
  {
    // Counts the total names across the non-null lists: each list holds one more name than it has
    // commas.
    int size = 0;
    int commas = 0;
    for (String arg : args)
    {
      if (arg != null)
      {
        int n = countChars(arg, ',');
        commas += n;
        size += 1 + n;
      }
    }

    // When every slot holds one name, the input array is returned as is; otherwise nulls are
    // dropped and each list is split, e.g. ("IS1,IS2", null, "MS") gives size 3 and
    // {"IS1","IS2","MS"}.
    if (commas == 0 && size == args.length) return args;

    String[] array = new String[size];
    size = 0;
    for (String arg : args)
    {
      if (arg != null)
      {
        String[] parts = Str.split(arg, ',');
        // The index advances inside the body, so each part is copied once in order.
        for (int i = 0; i < parts.length; ) array[size++] = parts[i++];
      }
    }

    return array;
  }

  @SuppressWarnings({"SameParameterValue"})
  private static int countChars(String s, char c)
  {
    int count = 0;
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == c) count++;
    }

    return count;
  }

  /**
   * Empty defaults let getSegmentLevel and getSegmentType run before init, as after the no-arg
   * constructor.
   */
  private String[] m_interchange_segments = new String[0];
  private String[] m_group_segments       = new String[0];
  private String[] m_header_segments      = new String[0];
  private String[] m_trailer_segments     = new String[0];

  private String m_message = null;
  private String m_pseudo  = null;

  /**
   * Raw comma-separated lists as configured, tested by name lookup in the predicates below.
   */
  private String m_is;
  private String m_ie;
  private String m_gs;
  private String m_ge;
  private String m_ms;
  private String m_me;

  public char getCode()
  {
    return 'Z';
  }

  public String getName()
  {
    return m_pseudo == null ? "GENERIC" : m_pseudo;
  }

  /**
   * Name of the phantom message-end segment; m_msg remembers the message type read at a start
   * segment until an end segment hands it back.
   */
  static String THE_END = "___";
  private String m_msg = null;

  protected String extractMessageNameFromStartSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws ConverterException
  {
    // Only a start-list segment records a name; the returned value is the current message type,
    // not anything read from the segment.
    if (m_ms != null && Str.lookup(m_ms, sg.name(), ',') > -1)
    {
      m_msg = getMessageType();
      return m_msg;
    }

    return null;
  }

  protected String extractMessageNameFromEndSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    // A message end, the phantom end, a group end or an interchange end all close the message, and
    // so does a new interchange or group start.
    boolean end = m_me != null && Str.lookup(m_me, sg.name(), ',') > -1 ||
                  useTheEnd() && sg.name().equals(THE_END) ||
                  m_ge != null && Str.lookup(m_ge, sg.name(), ',') > -1 ||
                  m_ie != null && Str.lookup(m_ie, sg.name(), ',') > -1;
    end = end || m_is != null && Str.lookup(m_is, sg.name(), ',') > -1 ||
                    m_gs != null && Str.lookup(m_gs, sg.name(), ',') > -1;
    if (! end) return null;

    // The name is cleared once returned, so a second end segment in a row yields null.
    String message = m_msg;
    m_msg = null;

    return message;
  }

  boolean useTheEnd()
  {
    // True when a message start is configured without a message end, meaning ends must be
    // synthesized with "___".
    return m_ms != null && m_me == null;
  }

  protected boolean isGroupStart(String segment)
  {
    return m_gs != null && Str.lookup(m_gs, segment, ',') > -1;
  }

  protected boolean isGroupEnd(String segment)
  {
    return m_ge != null && Str.lookup(m_ge, segment, ',') > -1;
  }

  protected boolean isMessageEnd(String segment)
  {
    // The phantom end counts only when no end list exists; group and interchange ends close a
    // message in every case.
    if (m_me != null)
    {
      if (Str.lookup(m_me, segment, ',') > -1) return true;
    }
    else if (useTheEnd() && THE_END.equals(segment))
    {
      return true;
    }

    if (m_ge != null && Str.lookup(m_ge, segment, ',') > -1) return true;
    if (m_ie != null && Str.lookup(m_ie, segment, ',') > -1) return true;

    return false;
  }

  protected boolean isMessageStart(String segment)
  {
    return m_ms != null && Str.lookup(m_ms, segment, ',') > -1;
  }

  public boolean isFinale(String segment)
  {
    return m_ie != null && Str.lookup(m_ie, segment, ',') > -1;
  }

  protected boolean isReset(String segment)
  {
    // An interchange end or the phantom end resets; group ends do not.
    return isFinale(segment) || useTheEnd() && THE_END.equals(segment);
  }

  public String getIgnoredSegment()
  {
    return useTheEnd() ? THE_END : null;
  }

  public boolean isMessageElement(String localName, boolean isStartElement)
    throws IOException
  {
    // Matches the current message name first; for a pseudo dialect, any key in its ZMB- table also
    // counts.
    if (localName.equals(m_message)) return true;

    if (m_pseudo == null) return false;

    Bag bag = Repository.getVersionedTable("ZMB-" + m_pseudo);
    return bag != null && bag.containsKey(localName);
  }

  protected boolean usesImplicitGroups()
  {
    return false;
  }

  public void endStream(XWriter xw)
    throws Exception
  {
    // A message still open at the end of the stream gets a phantom end, numbered one below the
    // current segment count.
    if (m_start && useTheEnd() && xw != null)
    {
      notifyOfArtificialEnd();

      createSegment(THE_END, m_edi.getSegnum() - 1).writeXML(xw);
    }

    super.endStream(xw);
  }

  private boolean m_inter   = false;
  private boolean m_group   = false;
  private boolean m_start   = false;
  /**
   * Initialized by calling resetHeaders, which runs after the super constructor has set m_edi.
   */
  private boolean m_headers = resetHeaders();

  protected void deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException
  {
    // The order of tests decides ambiguous names: a name in both the gs and ms lists is treated as
    // a group start, never a message start.
    if (m_is != null && Str.lookup(m_is, sg.name(), ',') > -1)
    {
      m_context = Context.START_INTERCHANGE;
      m_inter = true;
    }
    else if (m_ie != null && Str.lookup(m_ie, sg.name(), ',') > -1)
    {
      m_context = Context.END_INTERCHANGE;
      m_inter = false;
      // Re-arms the header flag so the next interchange sees it again.
      resetHeaders();
    }
    else if (m_gs != null && Str.lookup(m_gs, sg.name(), ',') > -1)
    {
      m_context = Context.START_GROUP;
      setGroup(sg);
      m_group = true;
    }
    else if (m_ge != null && Str.lookup(m_ge, sg.name(), ',') > -1)
    {
      unsetGroup(sg);
      m_context = Context.END_GROUP;
      m_group = false;
    }
    else if (m_ms != null && Str.lookup(m_ms, sg.name(), ',') > -1)
    {
      // Message type and first version info are set at each message start; both end branches clear
      // the type.
      setMessageType(m_message);

      setFirstVersionInfo();
      m_context = Context.START_MESSAGE;
      m_start = true;
    }
    else if (useTheEnd() && sg.name().equals(THE_END))
    {
      m_context = Context.END_MESSAGE;
      setMessageType(null);
      m_start = false;
    }
    else if (! useTheEnd() && m_me != null && Str.lookup(m_me, sg.name(), ',') > -1)
    {
      m_context = Context.END_MESSAGE;
      setMessageType(null);
      m_start = false;
    }
    else
    {
      m_context = Context.NONE;
    }
  }

  boolean resetHeaders()
  {
    // True only when the setup-segment option is 'b' or 'f'; reset at each interchange end by
    // deduceContext.
    m_headers = m_edi.getEmitSetupSegment() == 'b' || m_edi.getEmitSetupSegment() == 'f';

    return m_headers;
  }

  boolean testHeaders()
  {
    return m_headers;
  }

  boolean testAndClearHeaders()
  {
    // Returns the flag once and clears it, so later calls return false until resetHeaders runs
    // again.
    boolean value = m_headers;
    m_headers = false;

    return value;
  }

  public int getSegmentLevel(String name)
  {
    // Interchange names are checked before group names; unknown names count as message level.
    if (isOneOf(name, m_interchange_segments)) return INTERCHANGE_LEVEL;
    if (isOneOf(name, m_group_segments)) return GROUP_LEVEL;

    return MESSAGE_LEVEL;
  }

  public int getSegmentType(String name)
  {
    // A name in both the header and trailer arrays counts as a header.
    if (isOneOf(name, m_header_segments)) return HEADER_TYPE;
    if (isOneOf(name, m_trailer_segments)) return TRAILER_TYPE;

    if (useTheEnd() && THE_END.equals(name)) return PHANTOM_TYPE;

    return DATA_TYPE;
  }

  public void checkMessageEnd(String segName, XWriter xw, UnoWriter output)
    throws Exception
  {
    // Acts only while a message is open and ends are synthesized.
    if (! m_start) return;

    if (useTheEnd())
    {
      // A new message start, or a name beginning with "___", means the open message must be closed
      // first.
      if (segName.startsWith(THE_END) || m_ms != null && Str.lookup(m_ms, segName, ',') > -1)
      {
        if (xw == null)
        {
          // Without an XWriter, the phantom segment is written as EDI to the output; otherwise
          // listeners are told before it is written as XML.
          createSegment(THE_END, m_edi.getSegnum() - 1).writeEDI(output);
        }
        else
        {
          notifyOfArtificialEnd();

          createSegment(THE_END, m_edi.getSegnum() - 1).writeXML(xw);
        }
      }
    }
  }

  public void setHandlerMessage(String message)
  {
    // Replaces the message used by the next start segment in deduceContext.
    m_message = message;
  }

  public String getVersions()
  {
    return m_pseudo == null ? "FLATFILE,TEMPLATE" : m_pseudo;
  }

  /**
   * For each version, lists its ZMB- table as sorted "version=key=value" lines; missing tables and
   * IO failures skip that version.
   */
  public String getMessages(String versions)
  {
    String[] av = Str.split(versions, ',');
    StrBuilder sb = new StrBuilder();
    for (String ov : av)
    {
      Map<String,Object> tree = null;
      try
      {
        Bag bag = Repository.getVersionedTable("ZMB-" + ov);
        if (bag != null) tree = new TreeMap<String,Object>(bag);
      }
      catch (IOException ioe)
      {
        // ignore
      }

      if (tree == null) continue;

      for (Map.Entry<String, Object> me : tree.entrySet())
      {
        sb.append('\n').append(ov).append('=').append(me.getKey()).
           append('=').append((String) me.getValue());
      }
    }

    // Example: versions "A,B", where only A has entry X with value V, build "\nA=X=V", and the
    // leading newline is dropped to give "A=X=V".
    if (sb.length() == 0) return "";

    return sb.substring(1);
  }

  /**
   * Set by loadDictionary and read by the hasMultiple... and hasAllPatternless tests.
   */
  private int m_patternless    = 0;
  private int m_totalsegments  = 0;
  Set<String> m_referencedSegments = null;

  public void loadDictionary(String message)
    throws IOException
  {
    VersionInfo versInfo = getVersionInfo();
    // A changed version key drops the cached repository connection, so the following loads read
    // the new version's tables.
    if (getRepositoryKey().setVersionInfo(versInfo)) clearRepositoryConnection();

    loadSegments();
    loadComposites();
    loadElements();
    loadMessages();

    if (message != null)
    {
      // Group definitions load only when a message is named.
      loadGroups("ZGB", versInfo.getIntBodyVersion(), message, 2);
    }

    m_referencedSegments = message == null ? null : new HashSet<String>();
    MessageDefinition md = getMessageDefinition();

    if (message != null)
    {
      MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
      while (mdi.hasNext())
      {
        mdi.next();
        if (mdi.isAtomic())
        {
          // Each atomic entry may carry several names separated by '|'; all are recorded as
          // referenced.
          for (String seg : Str.split(mdi.getAllNames(true), '|'))
          {
            m_referencedSegments.add(seg);
          }
        }
      }
    }

    if ("AHM780".equals(m_pseudo) && m_referencedSegments != null && m_referencedSegments.size() > 0)
    {
      m_referencedSegments.add("COR");
    }

    m_patternless = 0;
    m_totalsegments = 0;

    // With a message, only its referenced segments are counted; without one, every segment in the
    // dictionary is counted.
    Iterator<String> t = message == null ? getSegmentIterator(false)
                                         : m_referencedSegments.iterator();

    while (t != null && t.hasNext())
    {
      String segment = t.next();
      Pattern pattern = getSegmentPattern(segment);
      if (pattern == null) m_patternless++;

      m_totalsegments++;
    }

    // Mixing is rejected: with 5 segments, 2 without a pattern raise error 179, while 5 of 5 or 1
    // of 5 pass.
    if (message != null && m_patternless > 1 && m_patternless != m_totalsegments)
    {
      m_edi.error(179, currentSegmentContext(), message);
    }
  }

  public Cache createSegmentCache(RepositoryKey versionKey)
    throws IOException
  {
    Cache zsb = createSimpleCache(versionKey, "ZSB");
    // Adds the phantom segment to the dictionary so "___" resolves as a segment when ends are
    // synthesized.
    if (useTheEnd())
    {
      zsb.stuffSegment(THE_END, "Message End");
    }

    return zsb;
  }

  public Cache createCompositeCache(RepositoryKey versionKey)
    throws IOException
  {
    return createSimpleCache(versionKey, "ZCB");
  }

  public Cache createElementCache(RepositoryKey versionKey)
    throws IOException
  {
    return createSimpleCache(versionKey, "ZEB");
  }

  public Cache createMessageCache(RepositoryKey versionKey)
    throws IOException
  {
    return createSimpleCache(versionKey, "ZMB");
  }

  public boolean hasMultiplePatternless()
  {
    return m_patternless > 1;
  }

  public boolean hasMultipleSegments()
  {
    return m_totalsegments > 1;
  }

  public boolean hasAllPatternless()
  {
    return m_patternless == m_totalsegments;
  }

  public boolean hasMultipleSegmentsAllPatternless()
  {
    return m_patternless > 1 && m_patternless == m_totalsegments;
  }

  public String getMessageStartName()
  {
    // Returns an empty string rather than null when no start list is configured.
    return m_ms == null ? "" : m_ms;
  }

  public String getMessageEndName()
  {
    return m_me == null ? "" : m_me;
  }

  /**
   * The two lists match by position: lookup("nc3") gives index 6, and nth with 7 returns "COMP-3";
   * a leading "n*5" is cut at '*' to "n" and so maps to NUMBER.
   */
  private static String INTERNAL_TYPES = "ne,a,nbcd,b,y,n8,nc3,d,e,nclr,nint,nd,nf,n32,n64,n,n16,s,t,nz";
  private static String EXTERNAL_TYPES = "EPOCH,ALPHA,BCD,BLOB,BOOLEAN,BYTE,COMP-3,DATE,DATETIME,CLR-DECIMAL,BIG-INTEGER,DOUBLE,FLOAT,INTEGER,LONG,NUMBER,SHORT,STRING,TIME,ZONED";

  /**
   * Maps each internal type code to its prototype; the keys are exactly the codes in
   * INTERNAL_TYPES.
   */
  static Map<String, ProtoType> m_typemap = new HashMap<String,ProtoType>();
  static
  {
    m_typemap.put("a",    GenericDataType.ALPHA.getImplementation());
    m_typemap.put("nbcd", GenericDataType.BCD.getImplementation());
    m_typemap.put("b",    GenericDataType.BLOB.getImplementation());
    m_typemap.put("y",    GenericDataType.BOOLEAN.getImplementation());
    m_typemap.put("n8",   GenericDataType.BYTE.getImplementation());
    m_typemap.put("nc3",  GenericDataType.COMP_3.getImplementation());
    m_typemap.put("d",    GenericDataType.DATE.getImplementation());
    m_typemap.put("e",    GenericDataType.DATETIME.getImplementation());
    m_typemap.put("nclr", GenericDataType.CLR_DECIMAL.getImplementation());
    m_typemap.put("nint", GenericDataType.BIG_INTEGER.getImplementation());
    m_typemap.put("nd",   GenericDataType.DOUBLE.getImplementation());
    m_typemap.put("ne",   GenericDataType.EPOCH.getImplementation());
    m_typemap.put("nf",   GenericDataType.FLOAT.getImplementation());
    m_typemap.put("n32",  GenericDataType.INTEGER.getImplementation());
    m_typemap.put("n64",  GenericDataType.LONG.getImplementation());
    m_typemap.put("n",    GenericDataType.NUMBER.getImplementation());
    m_typemap.put("n16",  GenericDataType.SHORT.getImplementation());
    m_typemap.put("s",    GenericDataType.STRING.getImplementation());
    m_typemap.put("t",    GenericDataType.TIME.getImplementation());
    m_typemap.put("nz",   GenericDataType.ZONED.getImplementation());
  }

  private static Bag m_zdx = null;
  /**
   * Loaded once per class; an IO failure leaves it null, so getPseudoDialect returns null and
   * getGenericVersionSet returns an empty set.
   */
  static
  {
    try
    {
      m_zdx = Repository.getVersionedTable("ZDX");
    }
    catch (IOException ioe)
    {
      // ignore
    }
  }

  public DataTypeImpl[] getDataTypes()
  {
    return GenericDataType.values();
  }

  ProtoType getTypeFor(String type)
  {
    return m_typemap.get(type);
  }

  char[] getTrimEnds(String type)
  {
    // Known types use their prototype's padding; any other type gets the pair of char 0xffff and a
    // space.
    ProtoType proto = m_typemap.get(type);
    if (proto != null) return proto.padding();

    return new char[] { (char) 0xffff, ' ' };
  }

  public String translateInternalToExternalType(String pdsType)
  {
    int star = pdsType.indexOf('*');
    if (star != -1) pdsType = pdsType.substring(0, star);

    int index = Str.lookup(INTERNAL_TYPES, pdsType, ',');

    return Str.nth(EXTERNAL_TYPES, index + 1, ',');
  }

  public String translateExternalToInternalType(String outside)
  {
    // Null, empty or unknown external names fall back to "s", the STRING code.
    if (outside == null || outside.length() == 0) return "s";

    int index = Str.lookup(EXTERNAL_TYPES, outside, ',');
    if (index < 0) return "s";

    return Str.nth(INTERNAL_TYPES, index + 1, ',');
  }

  public GenericHelper getDialectHelper()
  {
    return GenericHelper.getInstance(this, m_pseudo == null ? "GENERIC" : m_pseudo);
  }

  public VersionInfo createVersionInfo()
  {
    // Only a pseudo dialect listed in the dialect table gets a version object named after it; every
    // other case gets a plain version object of its own.
    if (m_edi == null) return new GenericVersion();

    String pseudoDialect = m_edi.getForcedDialect();
    if (getPseudoDialect(pseudoDialect) == null) return new GenericVersion();

    return new GenericVersion(pseudoDialect);
  }

  public void forceDialect(UnoBuffer unoBuffer)
  {
    // Installs a GenericSegmenter over the given buffer on the parser.
    getParser().setSegmenter(new GenericSegmenter(getEDI(), unoBuffer));
  }

  protected TokenTree createTokenTree(boolean needEmptyTokens, com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    return new GenericTokenTree(getEDI(), needEmptyTokens);
  }

  public static String getPseudoDialect(String dialect)
  {
    // Returns null when the table failed to load or no dialect is given.
    return m_zdx != null && dialect != null ? m_zdx.get(dialect) : null;
  }

  public static Set<String> getGenericVersionSet()
  {
    return m_zdx == null ? new Bag().keySet() : m_zdx.keySet();
  }

  public static enum LAYOUT
  {
    REGEXP, FIXED, DELIMITED;
  }

  protected Tokenizer createEDITokenizer(EDI edi)
  {
    return new GenericTokenizer(edi, this);
  }

  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, int segNum)
    throws ConverterException
  {
    return new GenericSegment(this, name, segNum);
  }

  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder buffer, int segNum, int lineNum)
    throws ConverterException
  {
    return new GenericSegment(this, name, buffer, segNum, lineNum);
  }

  public static String getSchema(String xsd, String xquery, String sef, int flags,
                                 String version, String message)
    throws IOException
  {
    // Builds a standalone GENERIC EDI configuration for the given version and message, adding the
    // user SEF only when one is given.
    EDI edi = new EDI();
    edi.setAdapterParam("dialect", "GENERIC");
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    if (sef != null && sef.length() > 0) edi.setAdapterParam("user", sef);
    edi.updateParams();

    Flags f;
    OutputStream xo;
    OutputStream qo;
    XWriter xw;
    Writer qw;

    try
    {
      f = new Flags(edi);
      f.setFlagsFromStylus(flags);

      xo = null;
      qo = null;
      xw = null;
      qw = null;
    }
    catch (Exception e)
    {
      // Failures, both here and below, are returned as the exception message; an empty string
      // means success.
      return e.getMessage();
    }

    try
    {
      // Each output opens only for a non-empty path, so either the schema or the query output can
      // be skipped.
      if (xsd != null && xsd.length() > 0)
      {
        xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(), null);
        xw = new XWriter2Text(xo, "UTF-8");
      }

      if (xquery != null && xquery.length() > 0)
      {
        qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
        qw = new OutputStreamWriter(qo, "UTF-8");
      }

      // The generators come from the dialect resolved by Flags, with no outputs for the last two
      // writers.
      f.getDialect().callGenerators(xw, qw, null, null, f);
    }
    catch (Exception e)
    {
      return e.getMessage();
    }
    finally
    {
      if (xo != null)
      {
        try
        {
          xo.flush();
        }
        catch (IOException ioe)
        {
          // ignore
        }

        try
        {
          xo.close();
        }
        catch (IOException ioe)
        {
          // ignore
        }
      }

      if (qo != null)
      {
        try
        {
          // The OutputStreamWriter buffers encoded text, so it must be flushed before the stream
          // or that text is lost.
          if (qw != null) qw.flush();
          qo.flush();
        }
        catch (IOException ioe)
        {
          // ignore
        }

        try
        {
          qo.close();
        }
        catch (IOException ioe)
        {
          // ignore
        }
      }
    }

    return "";
  }

  public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags)
    throws Exception
  {
    callGeneratorsImpl(xw, qw, hw, ew, flags);
  }

  @SuppressWarnings({"NestedAssignment"})
  public void emitSample(XWriter xw, Flags flags)
    throws Exception
  {
    Sample sample = new Sample(xw, this, flags);

    sample.emitOpen(getName());

    if (flags.wrapInterchanges())
    {
      sample.emitOpen("INTERCHANGE");

      if (m_is != null)
      {
        sample.emitSegment(Str.nth(m_is, 1, ','), flags.getEmitOptionalElements(), null);
      }
    }

    if (flags.wrapGroups())
    {
      sample.emitOpen("GROUP");

      if (m_gs != null)
      {
        sample.emitSegment(Str.nth(m_gs, 1, ','), flags.getEmitOptionalElements(), null);
      }
    }

    Flags.FlagsMessage[] fm = flags.getMessageSequence();

    sample.emitOpen(fm[0].getMessage());

    try
    {
      // Only the first message in the sequence is emitted; its groups must load before emitBody
      // walks them.
      loadGroups("ZGB", fm[0].getInternalVersion(), fm[0].getMessage(), 2);
    }
    catch (IOException ioe)
    {
      throw new ConverterException(ioe);
    }
    sample.emitBody(0, 0);

    sample.emitClose();

    if (flags.wrapGroups())
    {
      if (m_ge != null)
      {
        sample.emitSegment(Str.nth(m_ge, 1, ','), flags.getEmitOptionalElements(), null);
      }

      sample.emitClose();
    }

    if (flags.wrapInterchanges())
    {
      if (m_ie != null)
      {
        sample.emitSegment(Str.nth(m_ie, 1, ','), flags.getEmitOptionalElements(), null);
      }

      sample.emitClose();
    }

    sample.emitClose();
  }

  public String[] randomValue(Runtype rt)
  {
    int scale;

    // Chooses a generator by the type code's first character; any other character throws
    // InternalConverterError naming the dialect, type and field code.
    switch (rt.type().charAt(0))
    {
      case 'a'  :
        scale = rt.maximum();
        // Length is capped at 50 unless the minimum is larger: min 3 and max 80 give 50, min 60
        // and max 80 give 60.
        if (scale > 50) scale = Math.max(rt.minimum(), 50);
        return Sample.randomAlpha(rt.minimum(), scale);
      case 'b'  :
        // A fixed Base64 literal stands in for binary content.
        return new String[] { "RERYQw==", null };
      case 'd'  :
        return Sample.randomDate(rt.minimum());
      case 'e'  :
        // Joins a date and a time, each generated with argument 10, with 'T'.
        String[] d = Sample.randomDate(10);
        String[] t = Sample.randomTime(10);
        return new String[] {d[0] + 'T' + t[0], null };
      case 'i'  :
        return Sample.randomString(rt.minimum(), rt.maximum(), true, false);
      case 'n'  :
        // The scale is the field's own (its scale= format), which the numeric types apply; the
        // type's second character names the type (n8 is BYTE), not a scale.
        scale = rt.scale();

        return Sample.randomNumber(rt.minimum(), rt.maximum(), scale, true);
      case 'r'  :
        // Negative draws are clamped, so a draw of -3 yields scale 0.
        scale = Math.max(0, Numbers.random(-10, rt.maximum() - 1));

        return Sample.randomNumber(rt.minimum(), rt.maximum(), scale, true);
      case 's'  :
        scale = rt.maximum();
        if (scale > 50) scale = Math.max(rt.minimum(), 50);

        return Sample.randomString(rt.minimum(), scale, false, true);
      case 't'  :
        return Sample.randomTime(rt.minimum());
      case 'y'  :
        return Sample.randomBoolean();
    }

    throw new InternalConverterError("Unknown " + getName() +
                                     " datatype \"" + rt.type() +
                                     "\" in " + rt.code());
  }
}
