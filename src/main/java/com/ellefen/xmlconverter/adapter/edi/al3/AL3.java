/*
 * Implements an EDI dialect named AL3: it recognises input by a leading 1MHG segment, tracks
 * interchange and message context as 1MHG, 2TRG and 3MTG segments arrive, and reloads the
 * dictionary tables from the repository at each boundary. Message names come from the AMX table or
 * from header tokens. A synthetic 3XYZ segment closes each message, because no segment in the
 * input ends one. The class also maps datatype codes between dictionary and internal form,
 * generates random values and sample documents, and lists the versions and messages the repository
 * holds. The context, the current message tag and the inferred definition are instance state,
 * updated in segment order by deduceContext and the start and end hooks.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.HandlerBase;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.StandardVersion;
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
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.SortableMap;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.version.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AL3 extends Dialect {

  //
  //	Constructors
  //

  public AL3(final EDI edi, final UnoWriter eventWriter, final Parser parser) throws ConverterException {

    // Sets up the shared dialect state first, since init() and setVersionInfo() read m_edi and the
    // version slot that the superclass holds.
    super(edi, eventWriter, parser);

    ConverterFactory.isAuthorized(8);
    init();
    setVersionInfo(AL3_VERSION_INFO);
  }

  /**
   * Builds its own EDI with no event writer or parser, and skips the authorization call and
   * version-info setup that the other constructor performs.
   */
  public AL3() throws ConverterException {

    super( new EDI(), null, null);
    init();
  }

  private void init() throws ConverterException {

    m_edi.getCharset().setRepetoir("R");
  }


  //
  //	"Raw Protected" data
  //

  protected static final String NAME = "AL3";

  // No PREFIX_ONLY for AL3
  // No PREFIX_INTERCHANGES for AL3
  public static final String PREFIX_FIRST  = "1MHG";
  public static final String PREFIX_MIDDLE = "2TRG";
  public static final String PREFIX_LAST   = "3MTG";
  // No PREFIX_DONE for AL3

  public static final String THE_END = "3XYZ";

  @Override
  public char getCode() { return 'A'; }

  @Override
  public String getName() { return NAME; }

  @Override
  public String getIgnoredSegment() { return THE_END; }

  /**
   * Builds a new map on each call, linking each context to the segment that opens or closes it.
   * The message end is a fixed 3XYZ segment rather than one taken from the specified settings.
   */
  @Override
  public Map<Context,Segment> getContextSegments() {
    final Map<Context,Segment> name = new HashMap<Context,Segment>();
    name.put(Context.START_INTERCHANGE, getSpecifiedContextSettings(Context.START_INTERCHANGE, PREFIX_FIRST,  true, 1) );
    name.put(Context.START_MESSAGE,     getSpecifiedContextSettings(Context.START_MESSAGE,     PREFIX_MIDDLE, true, 1) );
    name.put(Context.VIRTUAL_END_MESSAGE, new Segment(this, THE_END, "", false, 1) );	// Artificially created
    name.put(Context.END_INTERCHANGE,   getSpecifiedContextSettings(Context.END_INTERCHANGE,   PREFIX_LAST,   true, 1) );
    return name;
  }

  /**
   * SHORTS and LONGS are parallel arrays of seven entries each; the same index gives a short code
   * and its long label, so they must change together.
   */
  public static final String[] SHORTS = {
    "H_TLV", "H_TIN", "H_RGP", "H_RLV", "H_RIN", "H_ACT", "H_SPA"
  };

  public static final String[] LONGS = {
    "This Group's Processing Level",
    "This Group's Iteration Number",
    "Reference Group's Designator",
    "Reference Group's Processing Level",
    "Reference Group's Iteration Number",
    "Action Flag",
    "Spare"
  };

  /**
   * True between a 2TRG header and the next 3XYZ or 3MTG; endStream and checkMessageEnd use it to
   * decide whether a synthetic end is still owed.
   */
  private boolean m_inMessage = false;
  /**
   * Message tag remembered from the last 2TRG so that the matching end hook can return it even
   * though no segment in the input names the message at its end.
   */
  private String m_tagMessage = null;

  @Override
  protected String extractMessageNameFromStartSegment(final com.ellefen.xmlconverter.adapter.edi.Segment sg) throws ConverterException {
    // Only a 2TRG segment starts a message; any other segment yields null and leaves the
    // remembered tag unchanged.
    if( !sg.name().startsWith(PREFIX_MIDDLE) ) return null;
    m_tagMessage = formatMessageTag(deduceMessageName(sg));
    return m_tagMessage;
  }

  @Override
  protected String extractMessageNameFromEndSegment(final com.ellefen.xmlconverter.adapter.edi.Segment sg) {
    // Both 3MTG and the synthetic 3XYZ end the current message; the stored tag is returned once
    // and then cleared, so a second end yields null.
    if( isReset(sg.name()) ) {
      final String m = m_tagMessage;
      m_tagMessage = null;
      return m;
    }
    return null;
  }

  /**
   * Message definition supplied from outside for the current message; cleared at interchange start
   * and end, and applied by loadDictionary over the AGB groups when set.
   */
  private MessageDefinition m_inferred = null;

  public MessageDefinition getInferred() { return m_inferred; }
  void setInferred(final MessageDefinition md) { m_inferred = md; }


  //
  //	A few necessary routines
  //

  @Override
  protected boolean isGroupStart(final String segName)      { return false; }
  @Override
  protected boolean isGroupEnd  (final String segName)      { return false; }
  @Override
  protected boolean isMessageStart(final String segName)    { return segName.startsWith(PREFIX_MIDDLE); }
  /**
   * 3XYZ is the only message end, whereas isReset also treats 3MTG as one so that an interchange
   * trailer closes any open message.
   */
  @Override
  protected boolean isMessageEnd  (final String segName)    { return segName.startsWith(THE_END); }
  @Override
  public    boolean isFinale       (final String segName)    { return false; }

  @Override
  protected boolean isReset(final String segName) { return segName.startsWith(PREFIX_LAST) || segName.equals(THE_END); }
  @Override
  public    boolean needsFinale()                 { return false; }
  /**
   * Always true, so the caller treats the finale as handled regardless of writer or segment
   * number.
   */
  @Override
  public    boolean autoFinale(final XWriter xw, final int segNum)      { return true;  }

  @Override
  protected boolean usesImplicitGroups()          { return false; }

  @Override
  public String formatMessageTag(final String msgName)       { return AL3_MESSAGE + msgName; }

  /**
   * An element is a message element when its local name carries the TX_ prefix added by
   * formatMessageTag; the xref flag is not consulted.
   */
  @Override
  public boolean isMessageElement(final String localName, final boolean xref) {
    return( localName!=null && localName.startsWith(AL3_MESSAGE) );
  }

  private String m_handlerMessage = null;
  @Override
  public void setHandlerMessage(final String msgType) { m_handlerMessage = msgType.substring(AL3_MESSAGE.length()); }

  @Override
  public void endStream(final XWriter xw) throws Exception {
    // A stream can end inside a message with no 3MTG; a synthetic 3XYZ is then written as XML
    // before the superclass closes the stream. Its number is the current segment number minus one.
    if( m_inMessage && xw!=null ) {
      notifyOfArtificialEnd();
      createSegment(THE_END, m_edi.getSegnum()-1).writeXML(xw);
    }
    super.endStream(xw);
  }

  @Override
  protected void deduceContext(final com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException {
    final String v;
    final String m;

    // Each branch resets the state for its boundary. 1MHG returns to the base version with no
    // message dictionary and no inferred definition, and sets numeric padding with '0'. 2TRG
    // resolves the message name and loads its dictionary before marking the message open.
    if( sg.name().startsWith(PREFIX_FIRST) ) {
      m_context = Context.START_INTERCHANGE;
      m_inMessage = false;
      setVersionInfo(AL3_VERSION_INFO);
      loadDictionary(null);
      setInferred(null);
      m_symbol.setNumpad('0', 1);
    }
    else if( sg.name().startsWith(PREFIX_MIDDLE) ) {
      // The version is the fixed AL3_VERSION; the header does not supply it.
      v = AL3_VERSION;
      m = deduceMessageName(sg);
      setMessageType(m);
      getVersionInfo().setExternalVersion(AL3_VERSION,m);
      setCodeListVersion(v);
      loadDictionary(m);
      // setMessageName takes the looked-up name, which needs the dictionary just loaded for m, so
      // loadDictionary must come first.
      setMessageName(lookupMessage(m));
      setFirstVersionInfo();
      m_context = Context.START_MESSAGE;
      m_inMessage = true;
    }
    else if( sg.name().startsWith(THE_END) ) {
      setMessageType(null);
      setMessageName(null);
      m_context = Context.END_MESSAGE;
      m_inMessage = false;
      // Drops back to the dictionary with no message so segments between messages resolve against
      // the base tables.
      loadDictionary(null);
    }
    else if( sg.name().startsWith(PREFIX_LAST) ) {
      setMessageType(null);
      setMessageName(null);
      m_context = Context.END_INTERCHANGE;
      m_inMessage = false;
      setInferred(null);
    }
    else {
      // Any data segment leaves the context at NONE; only the four boundary prefixes change it.
      m_context = Context.NONE;
    }
  }

  /**
   * Finds the message name in three stages: a forced message or handler message wins, then the
   * first AMX entry whose conditions all match the header, then header tokens 6 and 7. If the AMX
   * table cannot be read the method returns null without trying the token fallback.
   */
  private String deduceMessageName(final com.ellefen.xmlconverter.adapter.edi.Segment s) {
    if( m_edi.getForcedMessage()!=null ) return m_edi.getForcedMessage();
    if( m_handlerMessage!=null )         return m_handlerMessage;

    final Bag amx;
    try { amx = Repository.getVersionedTable(AL3_AMX + '-' + AL3_VERSION); }
    catch(final IOException ioe) { return null; }

    for( final Iterator<Map.Entry<String, Object>> entries=amx.entryIterator(); entries.hasNext(); ) {
      final Map.Entry<String,Object> e = entries.next();
      // Each AMX value is a comma list of conditions with a two-digit position at offsets 4–5 and
      // the expected text from offset 7. For a header whose token 6 is "XYZ", the condition
      // "2TRG06:XYZ" reads pos 6 and left "XYZ", and matches.
      final String[] fields = Str.split( (String)e.getValue(), ',');
      int match = 0;
      for( int f=0; f<fields.length; f++ ) {
        final int pos   = Numbers.toInteger(10,fields[f],4,2);
        final String left  = fields[f].substring(7);
        final String right = s.getTokenValue( getDialectHelper().getCachedAddress(pos) );
        // Str.eq compares the expected text with the token; one mismatch abandons this entry, and
        // the entry wins only when every condition matched.
        if( !Str.eq(left,right) ) break;
        match++;
      }
      if( match == fields.length ) return e.getKey();
    }

    // With no AMX match, tokens 6 and 7 are joined with an underscore and all spaces removed, so
    // "HOME " and "PL" give "HOME_PL". A single present token is used alone, and "MESSAGE" is
    // returned when neither exists.
    final String m6 = s.getTokenValue( getDialectHelper().createAddress(6) );
    final String m7 = s.getTokenValue( getDialectHelper().createAddress(7) );
    if( m6!=null && m7!=null )
      return (m6 + '_' + m7).replace(" ", "");
    else if( m6 != null )
      return m6.replace(" ", "");
    else if( m7 != null )
      return m7.replace(" ", "");
    else
      return "MESSAGE";
  }

  @Override
  public int getSegmentLevel(final String name) {
    // Segment names beginning with G1, G2 or G3 are interchange-level; every other name, 2TRG
    // included, counts as message-level.
    if( name.startsWith("G1") || name.startsWith("G2") || name.startsWith("G3") )
      return INTERCHANGE_LEVEL;
    else
      return MESSAGE_LEVEL;
  }

  @Override
  public int getSegmentType(final String name) {
    if( name.startsWith(PREFIX_MIDDLE) )                 return HEADER_TYPE;
    else if( name.startsWith(PREFIX_LAST) )              return TRAILER_TYPE;
    else if( name.equals(THE_END) )                      return PHANTOM_TYPE;
    else                                                 return DATA_TYPE;
  }

  @Override
  public void checkMessageEnd(final String segName, final XWriter xw, final UnoWriter eventWriter) throws Exception {
    if( !m_inMessage ) return;
    // A new 2TRG header or a 3MTG trailer while a message is open closes that message with a
    // synthetic 3XYZ. With no XML writer it goes to the event writer as EDI; otherwise the
    // artificial-end notice comes first and it is written as XML.
    if( segName.startsWith(PREFIX_LAST) || segName.startsWith(PREFIX_MIDDLE) ) {
      if( xw == null )  createSegment(THE_END, m_edi.getSegnum()-1).writeEDI(eventWriter);
      else {
        notifyOfArtificialEnd();
        createSegment(THE_END, m_edi.getSegnum()-1).writeXML(xw);
      }
    }
  }

  @Override
  public boolean isValidMessageName(final String name) {
    // Accepts an optional single capital letter plus underscore, then one to five capitals or
    // digits: "P_AUTO" passes, "AUTOPOL" fails on length.
    return (name!=null && name.matches("([A-Z]_)?[A-Z0-9]{1,5}"));
  }

  private static final String AL3_AMX = "AMX";
  private static final String AL3_TX_ = "TX_";
  private static final String AL3_MESSAGE = AL3_TX_;

  /**
   * Takes one entry of the comma-separated version list via Str.nth; the repository is scanned
   * once when the class is loaded, and the list may be empty when no AMB table exists.
   */
  public static final String AL3_VERSION = Str.nth(getVersionsImpl(),1,',');
  public static final VersionInfo AL3_VERSION_INFO = new StandardVersion(AL3.AL3_VERSION);

  @Override
  public String getVersions() {
    return getVersionsImpl();
  }

  /**
   * Scans years from 1965 up to the current year, skipping years before the first AMB-year table
   * and stopping at the first gap after one. With tables for 2001, 2002 and 2004 the result is
   * "2001,2002". An IOException returns its message in place of the list.
   */
  private static String getVersionsImpl() {
    final StrBuilder sb = new StrBuilder();
    final int start, end;
    boolean seen = false;
    start = 1965;
    end = Calendar.getInstance().get(Calendar.YEAR);

    for( int year = start; year <= end && year <= 9999; year++ ) {
      try {
        if( !Repository.hasVersionedTable("AMB-" + year) ) {
          if( seen ) break;
          else continue;
        }
      }
      catch(final IOException ioe) { return ioe.getMessage(); }
      seen = true;
      if( sb.length() > 0 ) sb.append(',');
      sb.append(year);
    }
    return sb.toString();
  }

  @Override
  public String getMessages(final String inVersion) {
    // Keyed by "version|type" so each message appears once per requested version; values read
    // "version=type=name" and are joined with newlines.
    final SortableMap<String,String> map = new SortableMap<String,String>();
    final String[] vsns = Str.split(inVersion,',');
    Bag amb;
    String type,name;

    for( int v=0; v<vsns.length; v++ ) {
      try {
        amb = Repository.getVersionedTable("AMB-" + vsns[v]);
        // A requested version with no AMB table is skipped, while a read failure aborts and
        // returns the exception message as the result.
        if( amb==null ) continue;		// image doesnt have any such version
      }
      catch(final IOException ioe) { return ioe.getMessage(); }
      for( final Map.Entry<String, Object> e : amb.entrySet() ) {
        type = e.getKey();
        name = (String)e.getValue();
        map.put(vsns[v] + '|' + type, vsns[v] + '=' + type + '=' + name);
      }
    }

    final StrBuilder sb = new StrBuilder(1000);
    for( final Map.Entry<String,String> entry : map.entrySet() ) {
      if( sb.length()>0 ) sb.append('\n');
      sb.append(entry.getValue());
    }
    return( sb.toString() );
  }

  @Override
  public void loadDictionary(final String msgType) throws IOException {
    final StandardVersion versInfo = (StandardVersion) getVersionInfo();

    // Clears the repository connection when setVersionInfo reports a changed key, so the tables
    // below are read for the new version.
    if( getRepositoryKey().setVersionInfo(versInfo) ) clearRepositoryConnection();

    loadSegments();
    loadComposites();
    loadElements();
    loadMessages();
    // Without a message type, groups load with no message; otherwise the AGB groups for that
    // message load, and any inferred definition then replaces that message's definition.
    if( msgType==null ) {
      loadGroups(null,versInfo.getIntBodyVersion(),null,2);
    }
    else {
      loadGroups("AGB",versInfo.getIntBodyVersion(),msgType,2);
      if(getInferred()!=null){
        setMessageDefinition("AGB",versInfo.getIntBodyVersion(),getInferred());
      }
    }
  }

  @Override
  public Cache createSegmentCache(final RepositoryKey versKey) throws IOException {
    final Cache c = createSimpleCache(versKey,"ASB");
    c.stuffSegment(AL3.THE_END,"Message End");		// asb doesn't contain this
    return c;
  }

  @Override
  public Cache createCompositeCache(final RepositoryKey versKey) throws IOException {
    return createSimpleCache(versKey,"ACB");
  }

  @Override
  public Cache createElementCache(final RepositoryKey versKey) throws IOException {
    return createSimpleCache(versKey,"AEB");
  }

  @Override
  public Cache createMessageCache (final RepositoryKey versKey) throws IOException {
    return createSimpleCache(versKey,"AMB");
  }

  // All messages that start in 2TRG
  @Override
  public String getMessageStartName() {
    // Comma list of the message start segment name and its variants; the caller splits it.
    return "2TRG,2TRG_1,2TRG_3,2TRG_4,2TRG_5,2TRG_6,2TRG_7,2TRG_11";
  }

  // No message end segment names
  @Override
  public String getMessageEndName() {
    return "";
  }

  @Override
  public DataTypeImpl[] getDataTypes() {
    return AL3DataType.values();
  }

  @Override
  public String translateInternalToExternalType(final String pdsType) {
    // Maps internal type letters to dictionary codes; the digit on n and u carries over, so "n4"
    // becomes "S4" and a bare "u" becomes "N0".
    switch(pdsType.charAt(0)) {
    case 'b':  return "AT";
    case 'e':  return "DY";
    case 'm':  return "NM";
    case 'n':  return (pdsType.length()==1) ? "S0" : ("S" + pdsType.charAt(1));
    case 'u':  return (pdsType.length()==1) ? "N0" : ("N" + pdsType.charAt(1));
    default:   return super.translateInternalToExternalType(pdsType);
    }
  }

  @Override
  public String translateExternalToInternalType(final String dictType) {
    // Empty or null dictionary types map to "s". Matching ignores case, and codes not handled here
    // fall through to the superclass.
    if( dictType==null || dictType.length()==0 ) return "s";
    final String t0 = dictType.toUpperCase();

    switch(t0.charAt(0)) {
    case 'A':  if( t0.length()==1 )	return "a";
               if( t0.length()!=2 ) break;
               if( t0.charAt(1)=='N' ) return "s";
               if( t0.charAt(1)=='T' ) return "b";
               break;
    case 'D':  if( t0.length()!=2 ) break;
               if( t0.charAt(1)=='T' ) return "d";
               if( t0.charAt(1)=='Y' ) return "e";
               break;
    case 'N':  if( t0.length()==1 || t0.equals("N0") ) return "u";
               if( t0.length()!=2 ) break;
               if( t0.charAt(1)=='M' ) return "m";
               // Only digits 1–9 append to the internal code, so "N3" gives "u3"; "N0" returned
               // "u" above.
               if( t0.charAt(1)>'0' && t0.charAt(1)<='9' ) return "u" + t0.charAt(1);
               break;
    case 'S':  if( t0.length()==1 || t0.equals("S0") ) return "n";
               if( t0.length()!=2 ) break;
               if( t0.charAt(1)>'0' && t0.charAt(1)<='9' ) return "n" + t0.charAt(1);
               break;
    case 'T':  if( t0.length()!=2 ) break;
               if( t0.charAt(1)=='M' ) return "t";
               if( t0.charAt(1)=='N' ) return "p";
               break;
    case 'Y':  if( t0.length()!=2 || t0.charAt(1)!='N' ) break;
               return "y";
    }

    return super.translateExternalToInternalType(dictType);
  }

  @Override
  public String[] randomValue(final Runtype rt) {

    switch(rt.type().charAt(0)) {

    case 'a':
    case 's':  // string
      int scale;
      // Strings are capped at 50 characters unless the minimum exceeds that: min 10 and max 200
      // give a length range of 10–50, while min 60 and max 200 give 60–60.
      scale = rt.maximum();
      if( scale > 50 )  scale = Math.max(rt.minimum(), 50);
      return Sample.randomString(rt.minimum(), scale, true, true);

    case 'b':
    case 'w':
      return Sample.randomString(rt.minimum(), rt.maximum(), false, true);

    case 'd':  // date
      return Sample.randomDate(rt.minimum());

    case 'e':
      return Sample.randomMMYY(rt.minimum());

    case 'm':
      return new String[] { "P", null };

    case 'n':  // signed numeric
    case 'u':  // unsigned numeric
      // The final argument is true only for 'n', so signed values may be generated for 'n' and not
      // for 'u'.
      return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), rt.type().charAt(0)=='n');

    case 'p':  // phone
      return Sample.randomPhone();

    case 't':  // time
      return Sample.randomTime(rt.minimum());

    case 'y':  // indicator
      return new String[] { Numbers.random(1,2)==1 ? "Y" : "N", null };

    // A type letter with no case here means the dictionary and the datatype table disagree, so the
    // error names the dialect, the type and the element code.
    default:   throw new InternalConverterError("Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code() );
    }

  }

  /**
   * Skips spaces, tabs, CR, LF and NUL, then requires 1MHG at that point and at least one
   * character at offset 5. Only then does it install the AL3 segmenter on the parser and return a
   * dialect; otherwise it returns null and leaves the parser untouched.
   */
  public static Dialect sniff(final UnoBuffer unoBuffer, final Parser parser) throws IOException {
    final String head1 = " \t\r\n\0";
    int inLoc = 0;

    // skip leading whitespace and nulls
    for( ; head1.indexOf( (char)unoBuffer.peekChar(inLoc) )>=0 ; inLoc++);
    if( ! unoBuffer.starts(PREFIX_FIRST, inLoc) || unoBuffer.peekChar(inLoc+5) == -1 ) return null;
    parser.setSegmenter(new AL3Segmenter(parser.getEDI(), unoBuffer));
    return new AL3(parser.getEDI(), null, parser);
  }

  @Override
  public void forceDialect(final UnoBuffer unoBuffer){
    final EDI edi = getEDI();
    getParser().setSegmenter(new AL3Segmenter( edi, unoBuffer));
  }

  @Override
  public VersionInfo createVersionInfo() { return new StandardVersion(); }

  @Override
  public VersionInfo createSchemaGenVersionInfo(final String version, final String msgType, final EDI edi) {
    final StandardVersion versInfo = new StandardVersion();
    versInfo.setExternalVersion(version,msgType);
    return versInfo;
  }

  @Override
  public AL3Helper getDialectHelper() { return AL3Helper.getInstance(); }

  @Override
  protected Tokenizer createEDITokenizer(final EDI edi) { return new AL3Tokenizer(edi, this); }

  @Override
  protected HandlerBase createHandler(final EDI edi) throws IOException { return new AL3Handler(edi, this); }

  @Override
  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(final String name, final int segNum) throws ConverterException { return new AL3Segment(this,name,segNum); }

  @Override
  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(final String name, final StrBuilder buffer, final int segNum, final int lineNum) throws ConverterException {
    return new AL3Segment(this, name, buffer, segNum, lineNum);
  }

  //
  //	Usage counters, active between startUsed and endUsed
  //

  private Map<String,Integer> m_used = null;

  /**
   * Valid only between startUsed and endUsed, because m_used is null outside that span.
   */
  Integer getUsed(final String key) { return m_used.get(key); }
  void putUsed(final String key, final Integer ctr) { m_used.put(key,ctr); }

  /**
   * Keeps an existing map, so a repeated start without an end reuses the same counters; endUsed
   * discards them all.
   */
  void startUsed() {
    if( m_used==null ) m_used = new HashMap<String,Integer>();
  }
  void endUsed() { m_used = null; }


  /**
   * Writes the generated schema and query to the given locations and returns "" on success or the
   * exception message on failure. A null or empty name skips that output.
   */
  public static String getSchema(final String xsdName, final String xqlName, final String dataName, final int flags,
                                 final String version, final String message) throws IOException
  {
    final EDI         edi;
    final Flags       f;
    OutputStream      xo;
    OutputStream      qo;
    XWriter           xw;
    Writer            qw;
    String            error;

    edi = new EDI();
    edi.setAdapterParam("dialect", NAME);
    edi.setAdapterParam("version",version);
    edi.setAdapterParam("message",message);
    if( dataName!=null && dataName.length()>0 )
        edi.setAdapterParam("user",dataName);
    edi.updateParams();

    try {
      f = new Flags(edi);
      // Stylus flags are applied after updateParams so they see the dialect, version and message
      // just set.
      f.setFlagsFromStylus(flags);
      xo = null;
      qo = null;
      xw = null;
      qw = null;
    }
    catch(final Exception e) { return e.getMessage(); }

    try {
      if( xsdName!=null && xsdName.length()>0 ) {
        xo = FileHelpers.getStaticResolver().createOutputStream( StUrl.newInstance(xsdName).getCanonical(), null );
        xw = new XWriter2Text(xo,"UTF-8");
      }
      if( xqlName!=null && xqlName.length()>0 ) {
        qo = FileHelpers.getStaticResolver().createOutputStream( StUrl.newInstance(xqlName).getCanonical(), null );
        qw = new OutputStreamWriter(qo,"UTF-8");
      }
      f.getDialect().callGenerators(xw,qw,null,null,f);
    }
    catch(final Exception e) { error = e.getMessage(); return error; }
    finally {
      // Flushes and closes in finally so partial output is released even after a generator error;
      // close failures are ignored so they cannot hide the returned message.
      if( xo!=null ) {
        try { xo.flush(); } catch(final IOException ioe) {}
        try { xo.close(); } catch(final IOException ioe) {}
      }
      if( qo!=null ) {
        // The query writer wraps qo, so it is flushed first to push its buffered characters into
        // the stream before the stream closes.
        if( qw!=null ) {
          try { qw.flush(); } catch(final IOException ioe) {}
        }
        try { qo.flush(); } catch(final IOException ioe) {}
        try { qo.close(); } catch(final IOException ioe) {}
      }
    }

    return "";
  }

  @Override
  public void emitSample(final XWriter xw, final Flags flags) throws Exception {
    final Sample  sample;
    sample  = new Sample(xw, this, flags);
    sample.emitOpen(getName());
    if( flags.wrapInterchanges() ) sample.emitOpen("INTERCHANGE");

    //  Peek at bag to see what data we'll need
    final Flags.FlagsMessage[] fm = flags.getMessageSequence();
    // Reads the AMX conditions for the first requested message, so the sample header carries the
    // values that let deduceMessageName recognise it again.
    final Bag amx = Repository.getVersionedTable(AL3_AMX + '-' + fm[0].getInternalVersion());
    String[] fields = new String[0];
    if( amx.containsKey(fm[0].getMessage()) ) fields = Str.split(amx.get(fm[0].getMessage()), ',');
    final Bag hints = new Bag();
    int pos;
    String seg;
    String step;

    for( int f=0; f<fields.length; f++ ) {
      // Each condition is split into its segment prefix, the two digits before the colon and the
      // text after it. Prefixes outside 1MHG and 2TRG, and positions with no defined step, are
      // skipped.
      seg = fields[f].substring(0,4);
      int colon = fields[f].indexOf(':');
      pos = Numbers.toInteger(10, fields[f], colon-2, 2);
      if( PREFIX_FIRST.startsWith(seg) )        step = getSegmentStep(PREFIX_FIRST, pos);
      else if( PREFIX_MIDDLE.startsWith(seg) )  step = getSegmentStep(PREFIX_MIDDLE, pos);
      else continue;
      if( step==null ) continue;
      // Hints are keyed by segment plus element code, for example "2TRG.EFFDT", matching the
      // five-character lookups in the header loops.
      step = step.substring(Str.indexMarker(step)+1);
      hints.put(seg + '.' + step, fields[f].substring(colon+1));
    }

    sample.startSegment(PREFIX_FIRST);
    // Walks element positions from 1 until getSegmentStep returns null. The element length is the
    // second comma field of the element lookup, and it picks the date format below.
    for( pos=1; ; pos++ ) {
      step = getSegmentStep(PREFIX_FIRST,pos);
      if( step==null ) break;
      step = step.substring(Str.indexMarker(step)+1);
      final int len        = Numbers.toInteger( Str.split(lookupElement(step),',')[1] );
      String value = hints.get(PREFIX_FIRST+'.'+step.substring(0,5));

      if( value==null ) {
        if( pos==1 )                       value = "SAMPLESENDER";
        else if( pos==2 )                  value = "THEINSURANCEAGENCY";
        else if( step.startsWith("CNTNO") )value = "";
        else if( step.startsWith("CNTUN") )value = "0";
        else if( step.startsWith("CSRLV") )value = "0";
        else if( step.startsWith("MSQNO") )value = "1";
        else if( step.startsWith("MTDTM") )value = (flags.isXQuery()) ? "{ local:thisDate(" + (len==13?6:8) + ") }{ local:thisTime() }000"
                                                                 : Sample.randomDate(len==13?6:8)[0] + Sample.randomTime(4)[0] + "000";
        else if( step.startsWith("NRFFU") )value = "";
        else if( step.startsWith("NRFNO") )value = "";
        else if( step.startsWith("PSSWD") )value = "000000000000";
        else if( step.startsWith("SPCHD") )value = "";
        else if( step.startsWith("SYSCD") )value = "BATCH";
        else if( step.startsWith("TRXSF") )value = "";
        else if( step.startsWith("VERNO") )value = "30";
        else if( step.startsWith("ZZ") )    value = "";
      }
      // Positions with neither a hint nor a default stay null and are not emitted.
      if( value != null ) sample.emitElement(pos,0,0, value);
    }
    sample.endSegment();

    // Opens the message element with the same TX_ tag that formatMessageTag gives parsed data.
    sample.emitOpen(formatMessageTag(fm[0].getMessage()));

    sample.startSegment(PREFIX_MIDDLE);
    for( pos=1; ; pos++ ) {
      step = getSegmentStep(PREFIX_MIDDLE,pos);
      if( step==null ) break;
      step = step.substring(Str.indexMarker(step)+1);
      final int len        = Numbers.toInteger( Str.split(lookupElement(step),',')[1] );
      String value = hints.get(PREFIX_MIDDLE+'.'+step.substring(0,5));

      if( value==null ) {
        if( step.startsWith("ATMLV") )     value = "3";
        else if( step.startsWith("CBPUR") )value = "NBQ";
        else if( step.startsWith("EFFDT") )value = (flags.isXQuery()) ? "{ local:thisDate(" + len + ") }" : Sample.randomDate(len)[0];
        else if( step.startsWith("ERPOP") )value = "M";
        else if( step.startsWith("FTADD") )value = "";
        else if( step.startsWith("IMODE") )value = "R";
        else if( step.startsWith("ITADD") )value = "";
        else if( step.startsWith("LOBRC") )value = "";
        else if( step.startsWith("ORGRF") )value = "DOWNLOAD";
        else if( step.startsWith("PCYCL") )value = "B";
        else if( step.startsWith("QDATE") )value = (flags.isXQuery()) ? "{ local:thisDate(" + len + ") }" : Sample.randomDate(len)[0];
        else if( step.startsWith("QUODT") )value = (flags.isXQuery()) ? "{ local:thisDate(" + len + ") }" : Sample.randomDate(len)[0];
        else if( step.startsWith("RESAL") )value = "0";
        else if( step.startsWith("RTGCD") )value = "";
        else if( step.startsWith("SFTLV") )value = Version.getProductVersion();
        else if( step.startsWith("SPCNT") )value = "001";
        else if( step.startsWith("SPHDL") )value = "";
        else if( step.startsWith("SPLRO") )value = "0";
        else if( step.startsWith("SPLVL") )value = "G";
        else if( step.startsWith("SPTOT") )value = "001";
        else if( step.startsWith("TRCAT") )value = "P";
        else if( step.startsWith("TRDTE") )value = (flags.isXQuery()) ? "{ local:thisDate(" + len + ") }" : Sample.randomDate(len)[0];
        else if( step.startsWith("TRFNC") )value = "";
        else if( step.startsWith("TRIMG") )value = "I";
        else if( step.startsWith("TRSEQ") )value = "0001";
        else if( step.startsWith("TSYNC") )value = "";
        else if( step.startsWith("VERNO") )value = "";
        else if( step.startsWith("YRTWO") )value = "A";
        else if( step.startsWith("ZZ") )    value = "";
      }
      if( value != null ) sample.emitElement(pos,0,0,value);
    }
    sample.endSegment();

    //  Do body and end
    try { loadGroups("AGB",fm[0].getInternalVersion(),fm[0].getMessage(),2); }
    catch(final IOException ioe) { throw new ConverterException(ioe); }
    sample.emitBody(1,0);

    // Closes the message element before the 3MTG trailer, since the trailer sits at interchange
    // level.
    sample.emitClose();

    sample.startSegment(PREFIX_LAST);
    // The trailer's four elements are fixed: empty, "0", "0", empty.
    sample.emitElement(1,0, 0,"");
    sample.emitElement(2,0, 0,"0");
    sample.emitElement(3,0, 0,"0");
    sample.emitElement(4,0, 0,"");
    sample.endSegment();

    if( flags.wrapInterchanges() ) sample.emitClose();
    sample.emitClose();	// for AL3
  }

}
