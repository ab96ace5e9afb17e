/*
 * Base class for EDI dialects. It holds the per-conversion state taken from an EDI object: symbol
 * set, output writer, parser, cursor and converter listeners. Dictionary lookups go through one
 * RepositoryConnection, fetched on first use per instance and keyed by the repository key built in
 * the constructor, and through its segment, composite, element and message caches. The wrapper
 * methods read m_context to open and close INTERCHANGE and GROUP elements on an XWriter in nested
 * order. The per-message counters and the memory of the last segment of each name feed calculate,
 * which the rule helpers autofill and validate use. The date and time helpers turn raw digits into
 * fixed-width and ISO-style forms. callGenerators loads a dictionary before it drives the schema,
 * XQuery, XHTML and sample generators.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnectionCache;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.adapter.edi.repos.Tree3Cache;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.NullIterator;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

abstract public class Dialect
{
	// placement of a loaded group relative to the current one
	public static final int prepend = 1;
	/**
	 * With normal, loadGroups keeps an existing group cache when it already matches the request;
	 * only prepend and append extend an existing cache, and any other case builds a new one.
	 */
	public static final int normal = 2;
	public static final int append = 3;

	/**
	 * Sets only the version info and a null symbol; the EDI, output, parser, cursor and listener
	 * fields stay unset, so this instance only suits calls that never read them.
	 */
	protected Dialect()
	{ m_symbol = null;
	  // createVersionInfo is abstract, so this runs the subclass override before the subclass's
	  // own field initializers have run.
	  setVersionInfo(createVersionInfo());
	}

	protected Dialect(EDI edi, UnoWriter output, Parser sr) throws ConverterException
	{ setVersionInfo(createVersionInfo());
	  // getName throws in this base class, so any concrete dialect built through this constructor
	  // must override it.
	  String name = getName();
	  // When the EDI forces a dialect that GENERIC recognises as a pseudo dialect, the repository
	  // key uses the name "GENERIC", so dictionaries come from that repository rather than this
	  // dialect's own.
	  if (edi != null &&
	      edi.getForcedDialect() != null &&
	      GENERIC.getPseudoDialect(edi.getForcedDialect()) != null)
	    name = "GENERIC";
	  m_repositoryKey = new RepositoryKey(name,
	                                      edi.getExtender());
	  m_edi = edi;
	  m_out = output;
	  m_parser = sr;
	  m_cursor = new Cursor();
	  m_clean = edi.getClean();
	  // Makes the EDI create its symbol and charset first when it has none, so that the final
	  // m_symbol can be taken from it.
	  if (edi.getSymbol() == null)
	    edi.newSymbolAndCharset();
	  m_symbol = edi.getSymbol();
	  m_edicl = edi.getEDIConverterListener();
	  // One listener object may implement both subinterfaces; each matching role gets a back
	  // reference to this dialect so the listener can query it.
	  if (m_edicl instanceof EDIParserListener)
	  { m_edipl = (EDIParserListener)m_edicl;
	    m_edipl.setDialect(this);
	  }
	  if (m_edicl instanceof EDITestListener)
	  { m_editl = (EDITestListener)m_edicl;
	    m_editl.setDialect(this);
	  }
	}

	protected abstract void deduceContext(Segment sg) throws IOException;

	abstract public void forceDialect(UnoBuffer in) throws IOException;

	abstract public Map<Context,com.ellefen.xmlconverter.meta.Segment> getContextSegments();
	abstract public String getMessageStartName();
	abstract public String getMessageEndName();

	abstract public VersionInfo createVersionInfo();

	abstract public int getSegmentLevel(String segno);

	abstract public int getSegmentType(String segno);

	abstract public boolean isValidMessageName(String name);

	/**
	 * Looks up the DataTypeImpl registered under the runtype's internal type name and hands the
	 * conversion to its ProtoType. Toward EDI the single converted string goes in slot 0 and slot
	 * 1 is null; toward XML the ProtoType's own pair is returned. The runtype's type must be
	 * present in the type map.
	 */
	public String[] typecheck(boolean toEDI, EDIContext context,
	                          Runtype rt, String raw) throws ConverterException
	{ ProtoType t = (getTypeMap().get(rt.type())).getImplementation();
	  if (toEDI)
	    return(new String[]{t.toEDI(this,rt,raw,context),null});
	  else
	    return(t.toXML(this,rt,raw,context));
	}

	/**
	 * Comma-separated external type names, filled together with m_typeMap in fillTypeMap.
	 */
	private String m_externalTypes = null;

	public String getExternalTypes()
	{ getTypeMap();  // force
	  return(m_externalTypes);
	}

	abstract public DataTypeImpl[] getDataTypes();

	private Map<String,DataTypeImpl> m_typeMap = null;

	/**
	 * The first call builds the map; later calls return the same instance without locking.
	 */
	protected Map<String,DataTypeImpl> getTypeMap()
	{ if (m_typeMap == null)
	    fillTypeMap();
	  return(m_typeMap);
	}

	/**
	 * Synchronized on this dialect and rechecks the map, so if two threads race only one fills it.
	 * The map is keyed by each type's internal name, and the external names are joined in
	 * getDataTypes order: two types with external names X and Y give "X,Y".
	 */
	private synchronized void fillTypeMap()
	{ if (m_typeMap != null)
	    return;
	  m_typeMap = new HashMap<String,DataTypeImpl>();
	  StrBuilder sbx = new StrBuilder();
	  for (DataTypeImpl p : getDataTypes())
	  { ProtoType t = p.getImplementation();
	    sbx.append(t.getExternalName()).append(',');
	    m_typeMap.put(t.getInternalName(),p);
	  }
	  // Drops the comma the loop leaves after the last name.
	  sbx.setLength(sbx.length()-1);
	  m_externalTypes = sbx.toString();
	}

	abstract public void loadDictionary(String table) throws IOException;

	abstract public Cache createSegmentCache(RepositoryKey key) throws IOException;

	abstract public Cache createCompositeCache(RepositoryKey key) throws IOException;

	abstract public Cache createElementCache(RepositoryKey key) throws IOException;

	abstract public Cache createMessageCache(RepositoryKey key) throws IOException;

  abstract public DialectHelper getDialectHelper();

	abstract public Segment createSegment(String name, int length)
	  throws ConverterException;

	abstract public Segment createSegment(String name, StrBuilder tag, int needed, int provided)
	  throws ConverterException;

	abstract public void emitSample(XWriter hw, Flags f) throws Exception;

	abstract public String[] randomValue(Runtype rt);

	/**
	 * The lowercased simple class name, so a subclass named HL7 gives "hl7".
	 */
	public String getExtensions()
	{ return(getClass().getSimpleName().toLowerCase());
	}

	protected char defaultDecimalCharacter()
	{ return('.');
	}

	/**
	 * The date accessors read fields of the EDI's Calendar; month adds 1 because Calendar.MONTH
	 * counts from zero.
	 */
	public int year()
	{ return(m_edi.getDate().get(Calendar.YEAR));
	}
	public int month()
	{ return(1 + m_edi.getDate().get(Calendar.MONTH));
	}
	public int day()
	{ return(m_edi.getDate().get(Calendar.DATE));
	}
	public int hour()
	{ return(m_edi.getDate().get(Calendar.HOUR_OF_DAY));
	}
	public int minute()
	{ return(m_edi.getDate().get(Calendar.MINUTE));
	}
	public int second()
	{ return(m_edi.getDate().get(Calendar.SECOND));
	}
	public int fract()
	{ return(m_edi.getDate().get(Calendar.MILLISECOND));
	}
	/**
	 * Turns the calendar's ZONE_OFFSET in milliseconds into a signed hhmm integer. Example:
	 * -19800000 ms gives m = -330, so s is true, m becomes 330, h = (330-30)/60 = 5, m = 30,
	 * result -530. Only ZONE_OFFSET is read, so any daylight saving offset is not included.
	 */
	public int zone()
	{ int ms = m_edi.getDate().get(Calendar.ZONE_OFFSET);
	  int m = ms/(1000*60);
	  boolean s = (m < 0);
	  if (s)
	    m = -m;
	  int h = (m-m%60)/60;
	  m %= 60;
	  return(((s ? -1 : 1))*(h*100+m));
	}

	// ---------------------------------------------------------------------
	// instance variables, later instance variables modifiable by dialects
	// ---------------------------------------------------------------------

	protected String m_eolString = null;  // "\r\n" etc.
	/**
	 * -1 means not set yet; eol() treats any value other than 0 as "emit m_eolString".
	 */
	protected int m_eolPolicy = -1;  // 0 means no line ending
	protected boolean m_eolIsntLF = true;  // allows caching EOL != LF
	/**
	 * Pivot for two-digit years in deduceDate: a year of 80 or more goes into the century before
	 * the current one, and a lower year goes into the current century.
	 */
	protected int m_century = (8*10);  // two-digit year pivot
	protected UnoWriter m_out;
	protected boolean m_clean;
	protected EDI m_edi;
	protected Parser m_parser;

	// ---------------------------------------------------------------------
	// core
	// ---------------------------------------------------------------------

	protected Cursor m_cursor;
	/**
	 * The cursor is replaceable; setMessageType pushes loop suffix maps into whichever cursor is
	 * current at that moment.
	 */
	Cursor getCursor()
	{ return(m_cursor);
	}
	void setCursor(Cursor cursor)
	{ m_cursor = cursor;
	}

	public int getEolPolicy()
	{ return(m_eolPolicy);
	}

	public String getEolString()
	{ return(m_eolString);
	}

	public EDI getEDI()
	{ return(m_edi);
	}

	public Parser getParser()
	{ return(m_parser);
	}

	/**
	 * Hook for dialects that write a setup segment; the base writes nothing.
	 */
	protected void writeSetupSegment(XWriter hw) throws Exception
	{
	}

	// ---------------------------------------------------------------------
	// core segment loop
	// ---------------------------------------------------------------------

	private HashMap<String,Segment> m_remember = new HashMap<String,Segment>();
	protected Segment m_current = null;	// to watch for lookahead
	protected final Symbol m_symbol;	// for segtags

	public boolean useTriggerAsDefault()
	{ return(false);
	}

	// a segment which should be ignored for listener notification
	public String getIgnoredSegment()
	{ return(null);
	}

	/**
	 * The message and group boundary hooks down to isFinale throw in this base class, so a dialect
	 * whose processing calls them must override each one it uses.
	 */
	protected String extractMessageNameFromStartSegment(Segment sg)
	  throws ConverterException // schema hook
	{ throw new RuntimeException();
	}

	protected String extractMessageNameFromEndSegment(Segment sg) // schema hook
	{ throw new RuntimeException();
	}

	protected boolean isGroupStart(String segno)  // schema hook
	{ throw new RuntimeException();
	}

	protected boolean isGroupEnd(String segno)  // schema hook
	{ throw new RuntimeException();
	}

	protected boolean isMessageEnd(String segno)  // schema hook
	{ throw new RuntimeException();
	}

	protected boolean isMessageStart(String segno)  // schema hook
	{ throw new RuntimeException();
	}

	public boolean isFinale(String segno)
	{ throw new RuntimeException();
	}

	public boolean autoFinale(XWriter hw, int segnumlast) throws Exception
	{ // only dialects with explicit loop ends need to supply this
	  return(false);
	}

	public boolean needsFinale()
	{ return(true);
	}

	/**
	 * Per-segment autofill hook, a no-op here; the overload taking rule arguments further down
	 * does the work for a single rule.
	 */
	protected void autofill(Segment sg, boolean toEDI) throws IOException
	{
	}

	protected void validate(Segment sg) throws ConverterException
	{
	}

	protected void deduceInteractiveMode(Segment sg)
	{
	}

	protected boolean isInteractive()
	{ return(false);
	}

	public boolean supportsInteractive()
	{ return(false);
	}

	/**
	 * isReset defaults to false. usesImplicitGroups defaults to true, and doStartWrappers reads it
	 * to decide whether a message outside an explicit group gets a GROUP element marked implicit.
	 */
	protected boolean isReset(String segno)
	{ return(false);
	}

	protected boolean usesImplicitGroups()
	{ return(true);
	}

	// ---------------------------------------------------------------------
	// core naming and addressing
	// ---------------------------------------------------------------------

	protected String specialHandling(Segment sg, Address address, Runtype rt, String value)
	  throws IOException
	{ return(null);  // no special handling possible for base (EDI) dialect
	}

	/**
	 * An asterisk anywhere keeps the text from it onward after "ID", so "i*3" gives "ID*3".
	 * Otherwise the first letter picks the name; 'n' and 'u' also keep one following character, so
	 * "n2" and "n23" both give "N2". Unknown letters return the type unchanged. The type must not
	 * be empty, since charAt(0) is read.
	 */
	public String translateInternalToExternalType(String type)
	{ int starIdx = type.indexOf('*');
	  if (starIdx >= 0)
	    return("ID"+type.substring(starIdx));
	  switch (type.charAt(0))
	  { case 'w': return("TX");
	    case 't': return("TM");
	    case 'm': return("DTM");
	    case 'd': return("DT");
	    case 'n': return type.length() == 1 ? "N" : "N"+type.charAt(1);
	    case 'b': return("B");
	    case 'a': return("A");
	    case 'i':
	    case 'h': return("ID");
	    case 's': return("AN");
	    case 'r': return("R");
	    case 'g': return("GTS");
	    case 'e': return("EAN");
	    case 'q': return("SI");
	    case 'f': return("FT");
	    case 'u': return type.length() == 1 ? "U" : "U"+type.charAt(1);
	    case 'p': return("TN");
	    case 'y': return("YN");
	    default: return(type);
	  }
	}

	/**
	 * convert external types to internal simple types (external types may have
	 * different standards and internal types may have sub-type descriptions)
	 */
	public String translateExternalToInternalType(String type)
	{
	  // Null or empty maps to "s"; any other value is only lowercased and is not looked up in the
	  // table above.
	  if (type == null || type.length() == 0)
	    return("s");
	  return type.toLowerCase();
	}

	Context getContext()
	{ return(m_context);
	}

	// ---------------------------------------------------------------------
	// message-level writeSetup() support
	// ---------------------------------------------------------------------

	// enclosing interchange and group state
	protected Context m_context = Context.NONE;
	/**
	 * The plain flags record that an interchange or group has logically started. The Wrapped flags
	 * record that an element was actually opened, so the end handling calls endElement only for
	 * elements it opened and the output stays balanced.
	 */
	private boolean m_inInterchange = false;
	private boolean m_inWrappedInterchange = false;
	private boolean m_inGroup = false;
	private boolean m_inWrappedGroup = false;

	/**
	 * An adapter parameter named after the context's toString value replaces the default segment
	 * name. When no definition exists for the chosen name, the long name, layout, pattern and
	 * validation are passed as null.
	 */
	protected com.ellefen.xmlconverter.meta.Segment getSpecifiedContextSettings(Context context, String name,
                                                       boolean needed, int count)
	{
	  String alt = m_edi.getAdapterParam(context.toString());
	  name = (alt == null) ? name : alt;
	  SegmentDefinition sd = getSegmentDefinition(name);
	  return new com.ellefen.xmlconverter.meta.Segment(this, name,
	                              (sd == null) ? null : sd.getLongName(),
	                              needed, count,
	                              (sd == null) ? null : sd.getLayout(),
	                              (sd == null) ? null : sd.getPattern(),
	                              (sd == null) ? null : sd.getValidation());
	}

	public boolean isInInterchange()
	{ return(m_inInterchange);
	}

	/**
	 * Runs in three ordered stages: close a group that shares the interchange end, open an
	 * interchange, then open a group. Example: if the first segment starts a message, and both
	 * wrapInterchanges and wrapGroupsAlways are on, the output gets INTERCHANGE implicit="true"
	 * followed by GROUP implicit="true".
	 */
	protected void doStartWrappers(XWriter hw) throws Exception
	{ // close group first for things which share an end segment
	  if (m_inGroup)
	    switch (m_context)
	    { case END_INTERCHANGE:
	    		if (m_inWrappedGroup)
	    		{ hw.endElement();
	    			m_inWrappedGroup = false;
	    		}
	    		m_inGroup = false;
	      	break;
	    }
	  // Any start context opens an interchange when none is open. The implicit attribute marks
	  // interchanges opened because a group or message started without an explicit interchange
	  // start.
	  if (!m_inInterchange)
	    switch (m_context)
	    { case START_INTERCHANGE:
	      case START_GROUP:
	      case START_MESSAGE:
  	      m_inInterchange = true;
					if (m_edi.wrapInterchanges())
					{ m_inWrappedInterchange = true;
						startMiscElement(hw, "INTERCHANGE");
						if (m_context != Context.START_INTERCHANGE)
  						hw.attribute("implicit","true");
					}
	        break;
	    }
	  // Interactive mode skips group tracking entirely. A message start outside a group marks a
	  // group as open even when no element is written, so later messages in the same interchange
	  // do not reopen one.
	  if (m_inInterchange && !m_inGroup && !isInteractive())
	    switch (m_context)
	    { case START_GROUP:
  	      m_inGroup = true;
		  		if (m_edi.wrapGroups())
  	  		{ m_inWrappedGroup = true;
			  	startMiscElement(hw, "GROUP");
  	  		}
	        break;
	      // The implicit group element is written only when the EDI asks for groups always to be
	      // wrapped and the dialect uses implicit groups.
	      case START_MESSAGE:
	        m_inGroup = true;
		  		if (m_edi.wrapGroupsAlways() && usesImplicitGroups())
  	  		{ m_inWrappedGroup = true;
		      	startMiscElement(hw, "GROUP");
	  	    	hw.attribute("implicit","true");
		  		}
	        break;
	    }
	}

	/**
	 * The group is closed before the interchange so the elements nest correctly; END_INTERCHANGE
	 * and END_STREAM close both levels in one call, and END_GROUP closes only the group.
	 */
	protected void doEndWrappers(XWriter hw) throws Exception
	{
	  if (m_inGroup)
	    switch (m_context)
	    { case END_INTERCHANGE:
	      case END_GROUP:
	      case END_STREAM:
		  		if (m_inWrappedGroup)
		  		{ hw.endElement();
		  			m_inWrappedGroup = false;
		  		}
		  		m_inGroup = false;
	      	break;
	    }
	  if (m_inInterchange)
	    switch (m_context)
	    { case END_INTERCHANGE:
					case END_STREAM:
		  		if (m_inWrappedInterchange)
		  		{ hw.endElement();
		  			m_inWrappedInterchange = false;
		  		}
	        m_inInterchange = false;
	        break;
	    }
	}

	/**
	 * When the EDI renames the element, the new name is used and the standard tag is kept in a
	 * "tag" attribute; otherwise the standard tag is the element name.
	 */
	protected void startMiscElement(XWriter hw, String name) throws Exception
	{ String newTag;
	  if ((newTag = m_edi.doRename(name)) != null)
	  { hw.startElement(newTag);
	    hw.attribute("tag",tag(name,null));
	    return;
	  }
	  hw.startElement(tag(name,null));
	}

	// ---------------------------------------------------------------------
	// core API hooks
	// ---------------------------------------------------------------------

	public boolean hasParserListener()
	{ return(m_edipl != null);
	}

	/**
	 * Setting the context to END_INTERCHANGE lets doEndWrappers close any open group and
	 * interchange. The context stays changed after the call.
	 */
	protected void endStream(XWriter hw) throws Exception
	{ // possibly implicitly group-ended if dialect requires group matching
	  m_context = Context.END_INTERCHANGE;  // artificial
	  doEndWrappers(hw);

	  if (m_editl != null)
	    m_editl.endStream();
	}

	/**
	 * At a message start the parser listener hears notifyMessageStart before the write
	 * notification for the segment itself.
	 */
	void notifyWriteXML(Segment seg) throws ConverterException
	{ if (m_edipl != null)
	  { if (m_context == Context.START_MESSAGE)
	      m_edipl.notifyMessageStart();
	    m_edipl.notifyWriteXML(seg);
	  }
	}

	// ---------------------------------------------------------------------
	// core EDIConverterListener support
	// ---------------------------------------------------------------------

	private EDIConverterListener m_edicl;
	private EDIParserListener m_edipl;  // subinterface of EDIConverterListener
	private EDITestListener m_editl;  // subinterface of EDIConverterListener

	/**
	 * Sends at most one boundary callback chosen by the current context, then processSegment for
	 * every segment except the one named by getIgnoredSegment. A context with no matching case,
	 * such as NONE, gets only processSegment.
	 */
	void listenerRouter(Segment seg) throws Exception
	{ if (m_edicl == null)
	    return;
	  // presume all ends have ending segments
	  Details details = new Details(this);
	  switch (m_context)
	  { case END_INTERCHANGE:
	      m_edicl.endInterchange(details);
	      break;
	    case START_INTERCHANGE:
	      m_edicl.startInterchange(details);
	      break;
	    case START_GROUP:
	      m_edicl.startGroup(details);
	      break;
	    case START_MESSAGE:
	      m_edicl.startMessage(details);
	      break;
	    case END_GROUP:
	      m_edicl.endGroup(details);
	      break;
	    case END_MESSAGE:
	      m_edicl.endMessage(details);
	      break;
	  }
	  if (!details.getSegment().equals(getIgnoredSegment()))
	    m_edicl.processSegment(details);
	}

	/**
	 * Loop start and end notices go only to a parser listener; plain converter listeners never
	 * receive them.
	 */
	void startLoop(boolean subordinate, String name, String label, int counter)
	{ if (m_edipl == null)
	    return;
	  m_edipl.startLoop(subordinate, name, label, counter);
	}

	void endLoop(boolean subordinate)
	{ if (m_edipl == null)
	    return;
	  m_edipl.endLoop(subordinate);
	}

	/**
	 * Lets a dialect close a message for the parser listener when no real end segment was read.
	 */
	protected void notifyOfArtificialEnd() throws Exception
	{ if (m_edipl != null)
	    m_edipl.endMessage(new Details(this));
	}

	void notifyWildcardMatch()
	{ if (m_edipl != null)
	    m_edipl.notifyWildcardMatch();
	}

	/**
	 * Eleven separator characters in fixed order: segment, element, repeat, component, tertiary,
	 * release, decimal, following, continued, terminate, numpad. Callers read them by position, so
	 * this order must not change.
	 */
	public char[] notifySeparators()
	{ return(new char[]{m_symbol.peekSegment(),
	  										m_symbol.peekElement(),
	  										m_symbol.peekRepeat(),
	  										m_symbol.peekComponent(),
	  										m_symbol.peekTertiary(),
	  										m_symbol.peekRelease(),
	  										m_symbol.peekDecimal(),
	  										m_symbol.peekFollowing(),
	  										m_symbol.peekContinued(),
	  										m_symbol.peekTerminate(),
  											m_symbol.peekNumpad(),});
	}

	// ---------------------------------------------------------------------
	// core message dictionary management
	// ---------------------------------------------------------------------

	public void checkMessageEnd(String segno, XWriter hw, UnoWriter out) throws Exception
	{
	}

	public void setSystemVersion(String pattern)
	{
	}

	public void setCodeListVersion(String pattern)
	{
	}

	/**
	 * The version translations delegate to the current m_versionInfo, which setVersionInfo or
	 * loadSEFDictionary may replace.
	 */
	public String getInternalVersion(String externVersion)
	{ return m_versionInfo.extToInt(externVersion);
	}

	public String getExternalVersion(String internVersion)
	{ return m_versionInfo.intToExt(internVersion);
	}

	public String getExternalVersion()
	{ return m_versionInfo.getExternalVersion();
	}

	/**
	 * Returns three slots: null, the internal form of the version, and the message name unchanged.
	 */
	public String[] convertExternalToDictionaryVersions(String version,
			String messageName)
	{ return(new String[]{null,getInternalVersion(version),messageName});
	}

	private VersionInfo m_versionInfo;

	/**
	 * @return the current version info
	 */
	public VersionInfo getVersionInfo()
	{ return m_versionInfo;
	}

	/**
	 * setFirstVersionInfo stores a clone only while this is null, so later setVersionInfo calls do
	 * not change what getFirstVersionInfo returns.
	 */
	private VersionInfo m_firstVersionInfo;

	/**
	 * @return the m_firstVersionInfo, or the current version info if none was recorded
	 */
	public VersionInfo getFirstVersionInfo()
	{ return  m_firstVersionInfo == null ? getVersionInfo() : m_firstVersionInfo;
	}

	/**
	 * @param vers
	 * sets the versioninfo
	 */
	public void setVersionInfo(VersionInfo vers)
	{ m_versionInfo = vers;
	}

	/**
	 * sets the m_firstVersionInfo to a copy of the current versioninfo
	 */
	public void setFirstVersionInfo()
	{ if (m_firstVersionInfo == null)
	    m_firstVersionInfo = (VersionInfo) getVersionInfo().clone();
	}

	/**
	 * Builds a fresh VersionInfo from the subclass and sets its external network and sub-network
	 * versions; the current m_versionInfo is left untouched.
	 */
	public VersionInfo createSchemaGenVersionInfo(String networkVersion,
	                                              String subNetVersion,
	                                              EDI edi)
	{ VersionInfo versionInfo = createVersionInfo();
	  versionInfo.setExternalVersion(networkVersion, subNetVersion);

	  return versionInfo;
	}

	private String m_messageType = null;   // internal

	public String getMessageType()
	{ return(m_messageType);
	}

	/**
	 * m_firstMessage keeps the first non-null type set. A null type clears the cursor's loop
	 * suffix map; a non-null type loads the EDI's map for it along with the formatted message tag.
	 */
	public void setMessageType(String internal)
	{ m_messageType = internal;
	  if (m_firstMessage == null)
	    m_firstMessage = internal;
	  if (internal == null)
	    m_cursor.setLoopSuffixMap(null,null,null);
	  else
	    m_cursor.setLoopSuffixMap(m_edi.getLoopSuffixMap(internal),internal,formatMessageTag(internal));
	}

	private String m_messageName = null;  // external

	public String getMessageName()
	{ return(m_messageName);
	}

	public void setMessageName(String external)
	{ m_messageName = external;
	}

	private String m_messageRelease = null;  // internal

	public String getMessageRelease()
	{ return(m_messageRelease);
	}

	/**
	 * m_firstRelease keeps the first non-null release, in the same way as m_firstMessage.
	 */
	public void setMessageRelease(String internal)
	{ m_messageRelease = internal;
	  if (m_firstRelease == null)
	    m_firstRelease = internal;
	}

	private String m_controllingAgency = null;  // external

	public String getControllingAgency()
	{ return(m_controllingAgency);
	}

	public void setControllingAgency(String external)
	{ m_controllingAgency = external;
	}

	private String m_firstMessage = null;

	public String getFirstMessage()
	{ return m_firstMessage;
	}

	private String m_firstVersion = null;

	public String getFirstVersion()
	{ return m_firstVersion;
	}

	private String m_firstRelease = null;

	public String getFirstRelease()
	{ return m_firstRelease;
	}

	// ---------------------------------------------------------------------
	// dialect part of layered dictionary access support
	// ---------------------------------------------------------------------

	public void setHandlerMessage(String message)
	{
	}

	/**
	 * Fetched from RepositoryConnectionCache on first use with this dialect's repository key.
	 * clearRepositoryConnection drops it so that the next access fetches it again.
	 */
	private RepositoryConnection m_repositoryConnection;
	private RepositoryKey m_repositoryKey;

	public RepositoryKey getRepositoryKey()
	{ return(m_repositoryKey);
	}

	public void clearRepositoryConnection()
	{ m_repositoryConnection = null;
	}

	public RepositoryConnection getRepositoryConnection()
	{ if (m_repositoryConnection == null)
	    m_repositoryConnection =
	      RepositoryConnectionCache.getRepositoryConnection(m_repositoryKey,this);
	  return(m_repositoryConnection);
	}

	protected Tree3Cache getTree3Cache()
	{ return(getRepositoryConnection().getTree3Cache());
	}

	/**
	 * The cache is built for the version carried by versionKey, not for this dialect's current
	 * version info.
	 */
	protected Cache createSimpleCache(RepositoryKey versionKey, String code)
	    throws IOException
	{ return
	    (new Cache(this, getRepositoryConnection(), code, versionKey.getVersionInfo().getInternalVersion(), null));
	}

	// ---------------------------------------------------------------------
	// instance variables, later methods modifiable by dialects
	// ---------------------------------------------------------------------

	public char getCode()
	{ throw new RuntimeException();
	}

	/**
	 * The constructor calls this to build the repository key, so concrete dialects must override
	 * it.
	 */
	public String getName()
	{ throw new RuntimeException();
	}

	/**
	 * Both writeSetup overloads are hooks; the base writes nothing.
	 */
	void writeSetup(String localCode, UnoWriter out) throws IOException // allow override of setup DTDs
	{
	}

	void writeSetup(String localCode, XWriter hw) throws IOException, SAXException // allow override of setup DTDs
	{
	}

	public void setCentury(int century)
	{ m_century = century;
	}

	public Symbol getSymbol()
	{ return(m_symbol);
	}

	/**
	 * Call this before eol() is first used, because eol() caches m_eol and this method leaves that
	 * cache as it is. m_eolIsntLF caches whether the ending differs from a bare LF.
	 */
	public void setEol(String str, int wrap)
	{ m_eolString = str;
	  m_eolPolicy = wrap;
	  m_eolIsntLF = !str.equals("\n");
	}

	/**
	 * The dialect code character followed by "MB"; a code of 'X' gives "XMB". getCode throws in
	 * the base class.
	 */
	public String getMessageNamingTable()
	{ return(getCode()+"MB");
	}

	/**
	 * The CRC16 methods are no-op hooks; fetchCRC16 returns null unless a dialect overrides it.
	 */
	public void startCRC16()
	{
	}

	public void stopCRC16()
	{
	}

	public void updateCRC16(StrBuilder datavalue)
	{
	}

	public String fetchCRC16()
	{ return(null);
	}

	public String getVersions()
	{ throw new RuntimeException("getVersions unimplemented for "+this.getClass().getName());
	}
	public String getMessages(String version)
	{ throw new RuntimeException("getMessages unimplemented for "+this.getClass().getName());
	}

	// ---------------------------------------------------------------------
	// primary EDI Schema and Sample support
	// ---------------------------------------------------------------------

	public static String getSchema(String outputDir, int flags, String outputEncoding, String outputLocale)
	{ throw new RuntimeException();
	}

	public static void getSchema(StreamResult out, int nestdepth,
	                             boolean annotate, boolean andsyn, boolean improvedcaseenumerants,
	                             String outputEncoding, String outputLocale) throws IOException
	{
	}

	// ---------------------------------------------------------------------
	// XQuery sample support
	// ---------------------------------------------------------------------

	public void emitXQuery(Writer out, Flags f) throws IOException
    { PrintWriter pw;
      // An existing PrintWriter is reused so local declarations and the sample share one writer.
      if (out instanceof PrintWriter)
        pw = (PrintWriter)out;
      else
        pw = new PrintWriter(out);

      XWriter2Text xw = new XWriter2Text(out);
      xw.prolog(false);
      // Sample writes its local declarations through pw before the flags switch to XQuery mode and
      // the body is emitted through xw.
      Sample sample = new Sample(xw,this,f);
      sample.emitLocals(pw);
      f.setXQuery();
      // IOExceptions pass through unchanged; any other exception is wrapped in an IOException with
      // the original as its cause.
      try
      { emitSample(xw,f);
      }
      catch (IOException ioe)
      { throw ioe;
      }
      catch (Exception e)
      { IOException ioe = new IOException();
        ioe.initCause(e);
        throw ioe;
      }
    }

	// ---------------------------------------------------------------------
	// primary Message definition dictionary display support
	// ---------------------------------------------------------------------
	public void loadSEFDictionary(VersionInfo v, String message) throws IOException
	{ setVersionInfo(v);
		// The dictionary must be loaded under the new version info, so setVersionInfo has to run
		// first.
		loadDictionary(message);
	}

	/**
	 * Returns whatever the group cache holds after loading, or null when no group cache exists.
	 */
	public MessageDefinition getMessageDefinition(VersionInfo v, String message,
				boolean unloadmessage)  throws IOException
	{ loadSEFDictionary(v,message);
		return(getMessageDefinition());
	}

	/**
	 * A name counts as composite only when it starts with '*'; null and empty names do not.
	 */
	public boolean isComposite(String previous)
	{ return(previous != null && previous.length() > 0 && previous.charAt(0) == '*');
	}

	public boolean isStructureReadonly()
	{ return(false);
	}

	public boolean supportsSets()
	{ return(true);
	}

  public String getAcceptableVersions(String message)
  { return(getExternalVersion());
  }

	/**
	 * Hook for dialects that need to sniff the input again; the base ignores the call.
	 */
	public void resniff(String segno, UnoBuffer in, EDI entry,
  										int recordBeyond) throws IOException
	{
	}

	/**
	 * Separate from the m_inGroup wrapper flag. setGroup and unsetGroup report an error through
	 * m_edi on a nesting mismatch, yet still set the flag, so processing continues with the new
	 * state.
	 */
	protected boolean m_ingroup = false;

	protected boolean inGroup()
	{ return(m_ingroup);
	}

	protected void setGroup(Segment sg) throws ConverterException
	{ if (m_ingroup)
	    m_edi.error(45,sg.createContext());
	  m_ingroup = true;
	}

	protected void unsetGroup(Segment sg) throws ConverterException
	{ if (!m_ingroup)
	    m_edi.error(46,sg.createContext());
	  m_ingroup = false;
	}

	public Bag getVersionedTable(String name) throws IOException
	{ return(Repository.getVersionedTable(name));
	}

	/**
	 * Builds the table name prefix-version, plus -detail when given; prefix "AB", version "V" and
	 * detail "D" give "AB-V-D". When that table is missing, the prefix's second character is 'T'
	 * or 'H', and the version is neither ALL nor ADD, it retries once with version "ALL" without
	 * raising. If the table is still missing and thr is set, it reports a fatal error. The prefix
	 * needs at least two characters.
	 */
	public Bag getResource(String prefix, String versionInfo, String detail, boolean thr) throws IOException
	{ StrBuilder sb = new StrBuilder(32);
		sb.append(prefix);
		sb.append('-');
		sb.append(versionInfo);
		if (detail != null)
		{ sb.append('-');
			sb.append(detail);
		}
		String name = sb.toString();
		Bag in = getVersionedTable(name);
		if (in != null)
			return(in);
		if ((prefix.charAt(1) == 'T' || prefix.charAt(1) == 'H') && 
				   !"ALL".equals(versionInfo) && !"ADD".equals(versionInfo))
			in = getResource(prefix,"ALL",detail,false);
		if (in == null && thr)
		{ sb.setLength(0);
			// The prefix's second character selects the object kind named in the message; unknown
			// characters give "object".
			switch (prefix.charAt(1))
      { case 'T':
    	  	sb.append("codelist");
  	  		break;
  	  	case 'S':
    	  	sb.append("segment");
  	  		break;
  	  	case 'G':
    	  	sb.append("loop");
  	  		break;
  	  	case 'C':
    	  	sb.append("composite");
  	  		break;
  	  	case 'E':
    	  	sb.append("element");
  	  		break;
  	  	case 'M':
    	  	sb.append("message");
  	  		break;
  	  	case 'H':
    	  	sb.append("counter");
  	  		break;
  	  	default:
    	  	sb.append("object");
  	  		break;
      }
			if (detail != null)
			{ sb.append(" \"");
				sb.append(detail);
				sb.append('"');
			}
			// Passes the dialect name, the object description, the requested version and the first
			// table name tried, not the "ALL" fallback.
			m_edi.fatal(51,currentSegmentContext(),getName(),sb.toString(),versionInfo,name);
		}
		return(in);
	}

	// ---------------------------------------------------------------------
	// Rosettanet dialect-specific components
	// ---------------------------------------------------------------------

	public boolean isMessageElement(String trigger, boolean start) throws IOException
	{ return(false);
	}

	// ---------------------------------------------------------------------
	// messy internals
	// ---------------------------------------------------------------------

	protected String m_segname = null;  // for segment end --> start/name translation
	protected char[] m_eol = null; // cached EOL representation

	/**
	 * Built once and then reused; policy 0 gives an empty array, and any other policy needs
	 * m_eolString set.
	 */
	public char[] eol()
	{ if (m_eol == null)
	    if (m_eolPolicy != 0)
	      m_eol = m_eolString.toCharArray();
	    else
	      m_eol = new char[0];
	  return(m_eol);
	}

	/**
	 * These counters back the calculate keywords sg, ms, am, hr, tr, gs and ge; incrementAllReset
	 * zeroes all of them together.
	 */
	protected int m_segmentCount;
	protected int m_messageCount;
	protected int m_allMessageCount;
	protected int m_headerCount;
	protected int m_trailerCount;
	protected int m_groupStartCount;
	protected int m_groupEndCount;
	protected int m_specialCount;
	protected boolean m_finaleSeen = false;

	{ m_segmentCount = 0;
	  m_messageCount = 0;
	  m_allMessageCount = 0;
	  m_headerCount = 0;
	  m_trailerCount = 0;
	  m_groupStartCount = 0;
		m_groupEndCount = 0;
	  m_specialCount = 0;
	}

	protected void incrementAllReset()
	{ m_segmentCount = 0;
	  m_messageCount = 0;
	  m_allMessageCount = 0;
	  m_headerCount = 0;
	  m_trailerCount = 0;
	  m_groupStartCount = 0;
		m_groupEndCount = 0;
	  m_specialCount = 0;
	}

	void incrementSegmentCount()
	{ ++m_segmentCount;
	}

	/**
	 * Starting a message bumps the message, all-message and header counts, then restarts segment
	 * counting and resets the special counter and hash.
	 */
	void incrementMessageCount()
	{ ++m_messageCount;
	  ++m_allMessageCount;
	  ++m_headerCount;
      // Restarting at 1 counts the message's first segment itself, so a later "sg" value includes
      // it.
      m_segmentCount = 1;
	  m_specialCount = 0;
      incrementSpecialHash(null,0,0,0,null);
	}

	void incrementTrailerCount()
	{ ++m_trailerCount;
	}

	/**
	 * Resetting the message count at each group start makes "ms" number messages within the
	 * current group, while "am" keeps counting across groups.
	 */
	void incrementGroupStartCount()
	{ ++m_groupStartCount;
	  m_messageCount = 0;
	}

	void incrementGroupEndCount()
	{ ++m_groupEndCount;
	}

	protected void incrementSpecialCount(String segno)
	{
	}

	protected void incrementSpecialHash(String segno, int a, int b, int c, String m)
	{
	}

	void setFinale()
	{ m_finaleSeen = true;
	}

	void resetFinale()
	{ m_finaleSeen = false;
	}

	boolean getFinale()
	{ return(m_finaleSeen);
	}

	protected void memoryClear()
	{ m_remember.clear();
	}

	/**
	 * m_current is updated even for null, but only a non-null segment is remembered, under its
	 * name.
	 */
	protected void memoryStore(Segment current)
	{ m_current = current;
	  if (current != null)
	    m_remember.put(current.name(),current);
	}

	public Segment current()
	{ return(m_current);
	}

	protected EDIContext currentSegmentContext()
	{ return(createSegmentContext(m_current));
	}

	/**
	 * A null segment means no current segment, so an empty context from the EDI is used instead.
	 */
	EDIContext createSegmentContext(Segment sg)
	{ if (sg == null)
	    return(m_edi.createInstanceEmptyContext()); // boot / shutdown
	  return(sg.createContext());
	}

	protected boolean isInMemory(String segno)
	{ return(m_remember != null && m_remember.get(segno) != null);
	}

	Segment memoryRecall(String segno)
	{ if (m_remember == null)
	    return(null);
	  return(m_remember.get(segno));
	}

	/**
	 * Reads position a of the last remembered segment with that name; returns null when no such
	 * segment has been seen.
	 */
	public String memoryRecall(String segno, int a) throws ConverterException
	{ if (m_remember == null) // shutting down
	    return(null);
	  Segment sg = m_remember.get(segno);
	  if (sg == null)
	    return(null);
	  return(sg.getTokenValue(new StandardAddress(a)));
	}

	/**
	 * Reads position a, component b, first tertiary of the last remembered segment with that name;
	 * null when absent.
	 */
	String memoryRecall(String segno, int a, int b) throws ConverterException
	{ if (m_remember == null) // shutting down
	    return(null);
	  Segment sg = m_remember.get(segno);
	  if (sg == null)
      return(null);
	  return(sg.getTokenValue(new StandardAddress(a,b,1)));
	}

	public Iterator<Segment> memoryIterator()
	{ if (m_remember == null)
	    return((Iterator<Segment>)NullIterator.INSTANCE);
	  return(m_remember.values().iterator());
	}

	/**
	 * A non-empty hint is appended after '-', so "SEG" with hint "x" becomes "SEG-x" before the
	 * name table adjusts it.
	 */
	public String tag(String segno, String hint)
	{ if (hint != null && hint.length() > 0)
	    segno += '-'+hint;
	  return((m_edi.getNameTable()).fixEDIName(segno));
	}

	/**
	 * With a at or below 0 the hint is ignored and only the bare segment name is adjusted.
	 * Otherwise the dialect helper composes the name from the position numbers, and a non-null
	 * hint, even an empty one, is appended after '-'.
	 */
	public String tag(String seg, int a, int b, int c, String hint)
	{ if (a <= 0)
	    return((m_edi.getNameTable()).fixEDIName(seg));
	  seg = getDialectHelper().composeName(seg,a,b,c);
	  if (hint != null)
	    seg += '-'+hint;
	  return((m_edi.getNameTable()).fixEDIName(seg));
	}

	/**
	 * Takes the segment name and the position, sub and tertiary numbers from the context's
	 * address.
	 */
	String tag(EDIContext context, String hint)
	{ return(tag(context.getSegmentName(), context.getAddress().getPos(), context.getAddress().getSub(),
	             context.getAddress().getTri(), hint));
	}

	/**
	 * The suffix followed by the repeat number, formatted in base 10 to the helper's tag digit
	 * count.
	 */
	public String createTag(String suffix, int prefixRepeat)
	{ return(suffix+
					Numbers.toString(prefixRepeat,10,getDialectHelper().getTagDigits()));
	}

	public String formatMessageTag(String tag)
	{ return tag; // to be overridden per dialect
	}

  public static final int INTERCHANGE_LEVEL = 1;
  public static final int GROUP_LEVEL = 2;
  public static final int MESSAGE_LEVEL = 3;
  public static final int UNKNOWN_LEVEL = 0;

  public static final int HEADER_TYPE = 1;
  public static final int DATA_TYPE = 2;
  public static final int TRAILER_TYPE = 3;
  public static final int PHANTOM_TYPE = 4;

	/**
	 * A hint with no digits returns "/"+hint, unless isMessageElement accepts it, which the base
	 * never does. Otherwise the digit tail is padded with "00" pairs. Example: "SEG01" gives
	 * nNumber 3 and tail "01"; 4-1 = 3 pads make "/SEG/01000000", while "SEG0102" gets two pads,
	 * "/SEG/01020000".
	 */
	public String decomposeTag(String hint) throws IOException
	{ // split the leading non-digit name from the numeric part, padded with "00" pairs
	  int nNumber = 0;

	  while (nNumber < hint.length() && !(hint.charAt(nNumber) >= '0' && hint.charAt(nNumber) <= '9'))
	    ++nNumber;
	  if (nNumber == hint.length())
	    if (isMessageElement(hint,true))
	      return(hint);
	    else
	      return('/'+hint);

	  StrBuilder sb = new StrBuilder();
	  sb.append("/");
	  sb.append(hint.substring(0,nNumber));
	  sb.append("/");

	  String after = hint.substring(nNumber);
	  sb.append(after);
	  for (int i = 0; i < 4-(after.length()/2); ++i)
	    sb.append("00");
	  return(sb.toString());
	}

	public int[] decomposeTagToAddr(StrBuilder hint)
	{ return(decomposeNumericTagToAddr(hint));
	}

	/**
	 * Strips trailing digit pairs from hint in place and returns them as numbers; slot 2 always
	 * stays 0. Example: "SEG0102" becomes "SEG" with {1,2,0}. "SEG01" becomes "SEG" with {1,0,0},
	 * because c1 and c2 are letters. A hint with no trailing digit pair is left unchanged and
	 * gives {0,0,0}.
	 */
	protected final int[] decomposeNumericTagToAddr(StrBuilder hint)
	{ int[] ret = new int[3];

	  char c1 = hint.length() > 3 ? hint.charAt(hint.length()-4) : '-';
	  char c2 = hint.length() > 2 ? hint.charAt(hint.length()-3) : '-';
	  char c3 = hint.length() > 1 ? hint.charAt(hint.length()-2) : '-';
	  char c4 = hint.length() > 0 ? hint.charAt(hint.length()-1) : '-';
	  if (c3 >= '0' && c3 <= '9' && c4 >= '0' && c4 <= '9')
		{ hint.setLength(hint.length()-2);
			ret[0] = 10*(c3-'0')+(c4-'0');
	    if (c1 >= '0' && c1 <= '9' && c2 >= '0' && c2 <= '9')
	    { hint.setLength(hint.length()-2);
	      ret[1] = ret[0];
				ret[0] = 10*(c1-'0')+(c2-'0');
	    }
		}
	  return(ret);
	}

	/**
	 * Replaces hint with the part before the first '.', and puts up to three following dotted
	 * numbers into the slots; "SEG.2.1" becomes "SEG" with {2,1,0}.
	 */
	protected final int[] decomposeDottedTagToAddr(StrBuilder hint)
	{ int[] ret = new int[3];

	  String[] chop = Str.split(hint.toString(),'.');
	  hint.setLength(0);
	  hint.append(chop[0]);
	  if (chop.length > 1)
	    ret[0] = Numbers.toInteger(chop[1]);
	  if (chop.length > 2)
	    ret[1] = Numbers.toInteger(chop[2]);
	  if (chop.length > 3)
	    ret[2] = Numbers.toInteger(chop[3]);
	  return(ret);
	}

	public String getExternalSegname(String internal)
	{ return(internal);
	}

	public void dumpExtendedMap(XWriter hw) throws IOException, SAXException
	{
	}

	/**
	 * The key and value are joined with '-', so ("K", 3) looks up "K-3".
	 */
	public Object decodeValue(String key, int value, String base)
	  throws IOException
	{ return(getDialectHelper().decodeValue(key+'-'+value,base,getRepositoryConnection()));
	}

	/**
	 * A zero second value falls back to the two-part key, so ("K", 3, 0) looks up "K-3", and ("K",
	 * 3, 4) looks up "K-3-4".
	 */
	public Object decodeValue(String key1, int value1, int value2, String base)
	  throws IOException
	{ if (value2 == 0)
	    return(decodeValue(key1,value1,base));
	  return(getDialectHelper().decodeValue(key1+'-'+value1+'-'+value2,base,getRepositoryConnection()));
	}

	public Object decodeValue(String key, String base)
	  throws IOException
	{ return(getDialectHelper().decodeValue(key,base,getRepositoryConnection()));
	}

	public Cache loadMessages() throws IOException
	{ return(getRepositoryConnection().createMessageCache(this));
	}

	public Iterator<String> getMessageIterator()
	{ return(getRepositoryConnection().getMessageCache().getIterator(true));
	}

	public String lookupMessage(String code) throws IOException
	{ return(getRepositoryConnection().getMessageCache().getEntry(code));
	}

  /**
   * Empty or null names, and an EDI without an extender message map, give false.
   */
  public boolean isMessageInSEF(String message)
  { if (AdapterHelpers.isEmpty(message))
      return(false);
    Extender e = getEDI().getExtender();
    if (e == null || e.getMessages() == null)
      return(false);
    return(e.getMessages().containsKey(message));
  }

	private Cache m_cacheGroup = null;

	public MessageDefinition getMessageDefinition()
	{ if (m_cacheGroup == null)
	    return(null);
	  return(m_cacheGroup.getMessageDefinition());
	}

	/**
	 * Writes into the current group cache, so loadGroups must have created one first; the message
	 * and prefix arguments are not read.
	 */
	public void setMessageDefinition(String message, String prefix, MessageDefinition md) throws IOException
	{ m_cacheGroup.setMessageDefinition(md);
	}

	/**
	 * A null prefix drops the group cache. With normal placement, a cache that already matches is
	 * kept. Prepend and append extend an existing cache; every other case, including prepend or
	 * append with no cache yet, builds a new one.
	 */
	public void loadGroups(String prefix, String versionInfo, String detail, int placement)
	  throws IOException
  { if (prefix == null)
	    m_cacheGroup = null;
    else
	  { if (m_cacheGroup == null || placement != normal ||
		    	!m_cacheGroup.same(prefix,versionInfo,detail))
	    	if (m_cacheGroup != null && placement == prepend)
	    	{ m_cacheGroup.prepend(prefix,versionInfo,detail);
	    	}
	    	else
	    		if (m_cacheGroup != null && placement == append)
		      { m_cacheGroup.append(prefix,versionInfo,detail);
		      }
	  			else
					{ m_cacheGroup = new Cache(this,prefix,versionInfo,detail);
		      }
	  }
	}

	public Cache loadSegments() throws IOException
	{ return(getRepositoryConnection().createSegmentCache(this));
	}

	/**
	 * Each segment cache accessor returns null when the connection has no segment cache.
	 */
	public String lookupSegment(String code)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutdown
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getLongName(code));
	}

	public SegmentDefinition getSegmentDefinition(String code)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutdown
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getSegmentDefinition(code));
	}

	public String getSegmentStep(String code, int off)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutdown
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getStep(code,off));
	}

	public String getSegmentDescription(String code)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutdown
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getDescription(code));
	}

	public String getSegmentValidation(String code)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutdown
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getValidation(code));
	}
  
  public Pattern getSegmentPattern(String code)
  { if (getRepositoryConnection().getSegmentCache() == null) // shutdown
      return(null);
    return(getRepositoryConnection().getSegmentCache().getPattern(code));
  }

	public String getSegmentLayout(String code)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutdown
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getLayout(code));
	}

	public boolean isSegmentMapEmpty()
	{ Cache cache = getRepositoryConnection().getSegmentCache();
	  return(cache == null || cache.isEmpty());
	}

	public Iterator<String> getSegmentIterator(boolean onlyOne)
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutting down
	    return(null);
	  return(getRepositoryConnection().getSegmentCache().getIterator(onlyOne));
	}

	public Iterator<String> getSegmentIteratorWithPatternFilter() throws ConverterException
	{ if (getRepositoryConnection().getSegmentCache() == null) // shutting down
	    return(null);
	  return(new SegmentIterator(this));
	}

	// moves segments without a pattern to the end of the list,
	// warning when more than one such segment is found
	class SegmentIterator implements Iterator<String>
	{ private Iterator<String> m_emptiesGoLast;

	  /**
	   * Segments with a pattern keep their cache order and come first, followed by those without
	   * one. When the ND flag is set, pattern-less segments are collected in reverse order and no
	   * warning is raised. Otherwise each pattern-less segment after the first triggers a warning.
	   * If no segment has a pattern, only the pattern-less ones are returned.
	   */
	  SegmentIterator(Dialect dialect) throws ConverterException
	  { LinkedList<String> list = new LinkedList<String>();
      LinkedList<String> nots = new LinkedList<String>();
	    Iterator<String> t;
	    String segment;
	    Pattern pattern;
	    int empty = 0;
	    boolean nd = m_edi.hasSEFFlag("ND");
      
	    t = dialect.getRepositoryConnection().getSegmentCache().getIterator(false);
	    while (t.hasNext())
	    { segment = t.next();
	      pattern = dialect.getSegmentPattern(segment);
	      if (pattern != null)
	        list.addLast(segment);
	      else
	      { if (++empty > 1 && !nd)
	          m_edi.warning(179,currentSegmentContext(),getMessageType());
	        if (nd)
	          nots.addFirst(segment);
	        else
	          nots.addLast(segment);
	      }
	    }
	    if (list.size() > 0 && nots.size() > 0)
	      list.addAll(nots);
	    else
	      if (nots.size() > 0)
	        list = nots;
      m_emptiesGoLast = list.iterator();
    }

    public boolean hasNext()
	  { return(m_emptiesGoLast.hasNext());
	  }

	  public String next()
	  { return(m_emptiesGoLast.next());
	  }

    /**
     * Removal is not supported and throws.
     */
    public void remove()
    { throw new RuntimeException("SegmentIterator.remove() not implemented");
    }
  }

	public Cache loadComposites() throws IOException
	{ return(getRepositoryConnection().createCompositeCache(this));
	}

	public String lookupComposite(String code)
	{ return(getRepositoryConnection().getCompositeCache().getEntry(code));
	}

	public String getCompositeStep(String code, int off)
	{ return(getRepositoryConnection().getCompositeCache().getComponent(code,off));
	}

	/**
	 * HL7 and TRADACOMS elements are returned as given. Otherwise, when the character after the
	 * marker is C, E or S, everything after the marker is replaced by the composite cache entry
	 * for that code; the text up to and including the marker is kept.
	 */
	public String expandCompositeAt(String element)
	{ if (this instanceof HL7 ||
          this instanceof TRADACOMS)
	    return(element);
	  int mark = Str.indexMarker(element);
	  if (mark > -1)
	  { char c = element.charAt(mark+1);
	    if (c == 'C' || c == 'E' || c == 'S')
	    { String expansion = getRepositoryConnection().getCompositeCache().getEntry(element.substring(mark+1));
	      element = element.substring(0,mark+1)+expansion;
	    }
	  }
	  return(element);
	}

	public Cache loadElements() throws IOException
	{ return(getRepositoryConnection().createElementCache(this));
	}

	public String lookupElement(String code)
	{ return(getRepositoryConnection().getElementCache().getEntry(code));
	}

	/**
	 * A rule applies only to a segment named thiselement, and only where the EDI allows autofill
	 * at that address. A leading '?' in local keeps an existing non-blank value, while '!' or no
	 * prefix overwrites it. The input value is the constant when one is given, otherwise the
	 * remembered value of thiselement. A null calculate result leaves the token untouched.
	 */
	protected void autofill(Segment sg,
	                        String thiselement, int thisrepeat, int thiscomponent,
	                        String local, int localrepeat, int localcomponent,
	                        String constant)
		throws EDIConverterException
	{ if (!sg.name().equals(thiselement))
	    return;
	  Address a = new StandardAddress(thisrepeat,thiscomponent,1);
	  if (!m_edi.canAutoFill(sg, a))
	  	return;
		boolean leave = false;
		if (local.charAt(0) == '?')
		  leave = true;
		if (local.charAt(0) == '!')
		  leave = false;
	  String was;
	  try
	  { if (constant == null)
	    { if (thiscomponent == 0)
	        was = memoryRecall(thiselement,thisrepeat);
	      else
	        was = memoryRecall(thiselement,thisrepeat,thiscomponent);
	    }
	    else
	      was = constant;  // substitute constant for issuer-supplied string
	    String has = sg.getTokenValue(a);
	    if (leave && has != null && !AdapterHelpers.isWhitespace(has))
	      return;
	    has = null;
		  if (local.charAt(0) == '?' || local.charAt(0) == '!')
		    local = local.substring(1);
	    String is = calculate(sg,local,localrepeat,localcomponent,was);
	    if (is != null)
	      sg.setTokenValue(a,is);
	  }
	  catch (EDIConverterException edie)
	  { throw edie;
	  }
	  catch (ConverterException e)
	  { // other conversion problems are ignored here
	  }
	}

	/**
	 * Skipped while an analyze report is active. A local of the form "a|b" compares element a with
	 * element b instead of thiselement with local. '=' compares strings, treating null as empty;
	 * '?' does the same but only once segment b has been remembered; '#' compares the integer
	 * values; '!' only requires a non-empty value. Any other operator always reports. Example: '='
	 * between a remembered "12" and the keyword "sg" with a segment count of 12 passes.
	 */
	protected void validate(Segment sg,
	                      	final String thiselement, final int thisrepeat, final int thiscomponent, char operator,
	                      	final String local, int localrepeat, int localcomponent,
	                      	String hint)
		throws ConverterException
	{ if (!sg.name().equals(thiselement))
	    return;
	  if (m_edi.getAnalyzeReport() != null)
	  	return;
	  int bar = local.indexOf('|');
	  String name1 = thiselement;
	  String name2 = local;
	  if (bar != -1)
	  { name1 = local.substring(0,bar);
	    name2 = local.substring(bar+1);
	  }
    String was = calculate(sg,name1,thisrepeat,thiscomponent,null);
    String on = calculate(sg,name2,localrepeat,localcomponent,null);
	  switch(operator)
	  { case '?':
	    case '=':
	      if (operator == '?' && !isInMemory(name2))
	      	return;
	      if (was == null)
	        was = "";
	      if (on == null)
	        on = "";
	      if (was.equals(on))
	      	return;
	      break;
	    case '#':
	      if (Numbers.toInteger(was) == Numbers.toInteger(on))
	        return;
	      break;
	    case '!':
	      if (was != null && was.length() > 0)
	        return;
	      break;
	  }
	  String otherhint = tag(name1,thisrepeat,thiscomponent,0,null);
	  String hash;
	// A lowercase name2 is a calculate keyword rather than a segment, so the message says
	// "expected" plus the first tag instead of tagging name2.
	if (name2 != null && name2.length() > 0 &&
		  name2.charAt(0) >= 'a' && name2.charAt(0) <= 'z')
		hash = "expected "+otherhint;
	else
		hash = tag(name2,localrepeat,localcomponent,0,null);
	  // The error address uses a sub-position of 1 only when a repeat is given, and the hint text
	  // is filled in with both tags and both values.
	  m_edi.error(65,sg.createContext(getDialectHelper().createAddress(thisrepeat,(thisrepeat>0 ? 1 : 0),thiscomponent,0,0))
  ,
	              	Translate.substitute(hint,otherhint,hash,was,on,null),
	                otherhint,hash,was,on);
	}

	/**
	 * A positive localrepeat reads from segment memory, giving null when the segment was never
	 * seen. Otherwise local is a keyword; an unknown keyword yields "". "pk" gives the group start
	 * count, or the message count when no group has started.
	 */
	protected String calculate(Segment sg, String local, int localrepeat, int localcomponent,
	                           String was)
		throws ConverterException
	{ String is;
	  if (localrepeat > 0)
	    if (localcomponent == 0)
	      is = memoryRecall(local,localrepeat);
	    else
	      is = memoryRecall(local,localrepeat,localcomponent);
	  else
	  { is = "";
	    if (local.equals("eq"))
	      is = was;
	    else
	    if (local.equals("pk"))
	      is = Integer.toString(m_groupStartCount == 0 ? m_messageCount : m_groupStartCount);
	    else
	    if (local.equals("gs"))
	      is = Integer.toString(m_groupStartCount);
	    else
	    if (local.equals("ms"))
	      is = Integer.toString(m_messageCount);
	    else
	    if (local.equals("am"))
	      is = Integer.toString(m_allMessageCount);
	    else
	    if (local.equals("hr"))
	      is = Integer.toString(m_headerCount);
	    else
	    if (local.equals("tr"))
	      is = Integer.toString(m_trailerCount);
	    else
	    if (local.equals("ge"))
	      is = Integer.toString(m_groupEndCount);
	    else
	    if (local.equals("sg"))
	      is = Integer.toString(m_segmentCount);
	    else
	    if (local.matches("d[68]"))
	    { boolean eight = (local.charAt(1) == '8');
	      is = deduceDate(was,eight,true,null)[0];
	    }
	    else
  	  if (local.matches("e[68]"))
	    { boolean eight = (local.charAt(1) == '8');
	      is = (deduceDate(was,eight,true,null)[0]).replace("-","");
	      if (is.length() == 8 && local.charAt(1) == '6')
	        is = is.substring(2);
	    }
	    else
	    if (local.matches("t[4-8]"))
	    { int len = local.charAt(1)-'0';
	      is = deduceTime(was,len,true,null)[0];
	    }
	    else
	    if (local.matches("n[4-8]"))
	    { int len = local.charAt(1)-'0';
	      is = (deduceTime(was,len,true,null)[0]).replace(":","");
	      if (is.length() >= len)
	        is = is.substring(0,len);
	    }
	    else
	    if (local.startsWith("$"))
	      is = ""+sg.index(Numbers.toInteger(local,1));
	  }
	  return(is);
	}

	/**
	 * Trims whitespace and removes '-' and '/'. Non-digits raise an error in strict mode without
	 * autofill and a warning otherwise, but parsing continues. Five to eight digits are split from
	 * the right into day, month and year. An empty value becomes today when deduceToday is set, or
	 * "" otherwise. Any other length reports an error and returns the original value.
	 */
	public String[] deduceDate(String value, boolean century,
	                           boolean deduceToday,
                             EDIContext context)
	  throws ConverterException
	{ StrBuilder copy;
	  if (value == null)
	    copy = new StrBuilder();
      else
	    copy = new StrBuilder(value);
	  while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(0)) > -1)
	    copy.deleteCharAt(0);
	  while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(copy.length()-1)) > -1)
	  	copy.deleteCharAt(copy.length()-1);
	  for (int pos = copy.length()-1; pos >= 0; --pos)
	  { if (copy.charAt(pos) == '-' || copy.charAt(pos) == '/')
	    	copy.deleteCharAt(pos);
	  }
	  if (!isOnlyDigits(copy))
	  { if (!m_edi.hasAutoFill() && m_edi.getChecksStrict())
      { m_edi.error(11,(context == null) ? currentSegmentContext() : context,value);
      }
      else
      { m_edi.warning(11,(context == null) ? currentSegmentContext() : context,value);
      }
	  }
	  int mm,dd,yr;
	  mm = dd = yr = 0;
	  switch (copy.length())
	  { default:
	      m_edi.error(11,(context == null) ? currentSegmentContext() : context,value);
	      return(new String[]{value,null});
	    case 0:
	      if (deduceToday)
	      { yr = year();
	        mm = month();
	        dd = day();
	        break;
	      }
	      return(new String[]{"",null});
	    case 5:
	    case 6:
	    case 7:
	    case 8:
	      yr = Numbers.toInteger(copy.toString());
	      dd = yr%100;
	      yr = (yr-dd)/100;
	      mm = yr%100;
	      yr = (yr-mm)/100;
	      break;
	  }
	  // An all-zero value such as "000000" with deduceToday off is cleared to "".
	  if (!deduceToday && dd == 0 && mm == 0 && yr == 0)
	    return(new String[]{"",null});  // clear field for non-present parties
	  int ccyy = yr;
	  // Example with the pivot at 80: a two-digit year of 85 becomes 85 plus the start of the
	  // previous century, and 12 becomes 12 plus the start of the current century.
	  if (ccyy < 100)
	  { int century2 = year();
	    century2 -= century2%100;
	    if (ccyy >= m_century)
	      ccyy += century2-100;
	    else
	      ccyy += century2;
	  }
	  // Adding 100000000 keeps leading zeros, so characters 1 to 5, 5 to 7 and 7 to 9 are year,
	  // month and day. The short form keeps 8 digits with century and 6 without.
	  String s = Integer.toString(100000000+dd+(100*mm)+(10000*ccyy));
	  String l = s.substring(1,5)+'-'+s.substring(5,7)+'-'+s.substring(7,9);
	  s = s.substring(century ? 1 : 3,9);
	  // The February checks use the year as parsed, before the century is added. Valid dates
	  // return the short and ISO pair, or only the ISO form when the EDI uses ISO date-time and
	  // converts to XML.
	  if (!(mm < 1 || mm > 12 || dd < 1 || dd > 31 ||
	        (dd == 31 && (mm == 4 || mm == 6 || mm == 9 || mm == 11)) ||
	        (mm == 2 && dd > 29) ||  // leap
	        (mm == 2 && yr%100 == 0 && yr%400 != 0 && dd > 28) ||  // century
	        (mm == 2 && yr%4 != 0 && dd > 28)))  // normal
	    if (m_edi.useISODateTime() && m_edi.toXML())
	      return(new String[]{l,null});
	    else
        return(new String[]{s,l});
	  m_edi.error(11,(context == null) ? currentSegmentContext() : context,value);
	  return(new String[]{value,null});
	}

	/**
	 * Trims whitespace and removes ':' and '.', then splits by length: 4 is hhmm, 6 is hhmmss, 7
	 * adds one tenths digit scaled to hundredths, and 8 adds hundredths. Example: "12:30" gives hh
	 * 12 and mm 30, so the string is "112300000", the short form for len 4 is "1230", and the long
	 * form is "12:30:00.00". len must be 1 to 8.
	 */
	public String[] deduceTime(String value, int len, boolean deduceNow, EDIContext context) throws ConverterException
	{ StrBuilder copy;
	  if (value == null)
	    copy = new StrBuilder();
	  else
	    copy = new StrBuilder(value);
	  while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(0)) > -1)
	    copy.deleteCharAt(0);
	  while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(copy.length()-1)) > -1)
	  	copy.setLength(copy.length()-1);
	  for (int pos = copy.length()-1; pos >= 0; --pos)
	  { if (copy.charAt(pos) == ':' || copy.charAt(pos) == '.')
	    	copy.deleteCharAt(pos);
	  }
	  if (!isOnlyDigits(copy))
	  	if (!m_edi.hasAutoFill() && m_edi.getChecksStrict())
		  	m_edi.error(11,(context == null) ? currentSegmentContext() : context,value);
		  else
		  	m_edi.warning(11,(context == null) ? currentSegmentContext() : context,value);
	  int hh,mm,ss,ff;
	  hh = mm = ss = ff = 0;
	  switch (copy.length())
	  { default:
	      m_edi.error(11,(context == null) ? currentSegmentContext() : context,value);
	      return(new String[]{value,null});
	    case 0:
	      if (deduceNow)
	      { hh = hour();
	        mm = minute();
	        ss = second();
	        ff = fract();
		      // Milliseconds become hundredths: 987 gives (987-7)/10 = 98.
		      ff = (ff-(ff%10))/10;
	        break;
	      }
	      return(new String[]{"",null});
	    case 4:
	      hh = Numbers.toInteger(copy.toString());
	      mm = hh%100;
	      hh = (hh-mm)/100;
	      break;
	    case 6:
	      hh = Numbers.toInteger(copy.toString());
	      ss = hh%100;
	      hh = (hh-ss)/100;
	      mm = hh%100;
	      hh = (hh-mm)/100;
	      break;
	    case 7:
	      hh = Numbers.toInteger(copy.toString());
	      ff = hh%10;
	      hh = (hh-ff)/10;
	      ff *= 10;
	      ss = hh%100;
	      hh = (hh-ss)/100;
	      mm = hh%100;
	      hh = (hh-mm)/100;
	      break;
	    case 8:
	      hh = Numbers.toInteger(copy.toString());
	      ff = hh%100;
	      hh = (hh-ff)/100;
	      ss = hh%100;
	      hh = (hh-ss)/100;
	      mm = hh%100;
	      hh = (hh-mm)/100;
	      break;
	  }
	  String s = Integer.toString(100000000+(1000000*hh)+(10000*mm)+(100*ss)+ff);
	  String l = s.substring(1,3)+':'+s.substring(3,5)+':'+s.substring(5,7)+'.'+s.substring(7,9);
	  s = s.substring(1,len+1);
	  // Only hours, minutes and seconds are range checked; the hundredths digits come from at most
	  // two digits.
	  if (!(hh < 0 || hh > 23 || mm < 0 || mm > 59 || ss < 0 || ss > 59))
	    if (m_edi.useISODateTime() && m_edi.toXML())
	      return(new String[]{l,null});
	    else
        return(new String[]{s,l});
    m_edi.error(11,(context == null) ? currentSegmentContext() : context,value);
		return(new String[]{value,null});
	}

	/**
	 * An empty builder counts as all digits.
	 */
	private boolean isOnlyDigits(StrBuilder s)
	{ for (int i = s.length()-1; i >= 0; --i)
  	if (s.charAt(i) < '0' || s.charAt(i) > '9')
  	  return(false);
		return(true);
	}

	/**
	 * Returns the cached tree when present. Otherwise it builds a new Tree3 and tries to install
	 * it in an empty slot, rereading the cache whenever replace reports failure, so a tree another
	 * caller installed first is returned instead.
	 */
	public Tree3 getStructure(String name) throws ConverterException
	{ Tree3 tree;
	  do
	  { tree = getTree3Cache().get(name);
	    if (tree != null)
	      return(tree);
	    tree = new Tree3(this,name);
	  } while (!getTree3Cache().replace(name,null,tree));
	  return(tree);
	}

	public boolean replaceStructure(String name, Tree3 oldTree, Tree3 newTree)
	{ return(getTree3Cache().replace(name,oldTree,newTree));
	}

	/**
	 * Factory methods for the standard EDI, tokenizer, token tree and handler; dialects override
	 * them to supply their own kinds.
	 */
	public EDI createEDI()
	{ return(new EDI());
	}

	protected Tokenizer createEDITokenizer(EDI edi)
	{ return(new StandardTokenizer(edi, this));
	}

	protected TokenTree createTokenTree(boolean validationActive, Segment sg)
	{ return(new StandardTokenTree(getEDI(),validationActive));
	}

	protected HandlerBase createHandler(EDI edi) throws IOException
	{ return(new StandardHandler(edi,this));
	}

  protected boolean getCopyMessageToErrorReport()
  { return(false);
  }

  /**
   * Uses exact equals, so a null str never matches.
   */
  protected boolean isOneOf(String str, String[] list)
  { for (int i = 0; i < list.length; ++i)
      if ((list[i]).equals(str))
        return(true);
    return(false);
  }

  public void writeResponse(EDITestListener editl, XWriter hw)
    throws Exception
  {
  }

  public void writeNode(XWriter hw, String fixedNode, String fixedText)
    throws Exception
  { hw.startElement(fixedNode);
    hw.characters(fixedText);
    hw.endElement();
  }

  /**
   * Writes the element only when the token at position a, component b is non-empty.
   */
  public void copyNode(XWriter hw, Segment sg, String na, int a, int b)
    throws Exception
  { String s = sg.getTokenValue(new StandardAddress(a,b,1));
    if (s != null && s.length() > 0)
    { hw.startElement(na);
      hw.characters(sg.getTokenValue(new StandardAddress(a,b,1)));
      hw.endElement();
    }
  }

  /**
   * Uses only the first message in the flags' sequence, and sets the version and loads the
   * dictionary on the flags' dialect, which need not be this instance.
   */
  public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags f)
    throws Exception
  { Flags.FlagsMessage fm =
    		(f.getMessageSequence())[0];
    String message = fm.getMessage();
    VersionInfo versInfo = fm.getVersionInfo();
  	f.getDialect().setVersionInfo(versInfo);
  	f.getDialect().loadDictionary(message);
  	callGeneratorsImpl(xw, qw, hw, ew, f);
  }

  /**
   * Runs the generators for each non-null writer in the order schema, XQuery, XHTML, sample. A
   * SAXException that wraps an IOException is unwrapped; any other is wrapped with its message and
   * cause. The finally block flushes every non-null writer, even after a failure.
   */
  protected void callGeneratorsImpl(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags f)
    throws Exception
  {  try
    { if (xw != null)
        new Schema(f).emitSchema(xw);
      if (qw != null)
        f.getDialect().emitXQuery(qw,f);
      if (hw != null)
        new XHTML(f).emitXHTML(hw);
      if (ew != null)
        f.getDialect().emitSample(ew,f);
    }
    catch (SAXException saxe)
    { if (saxe.getException() instanceof IOException)
        throw(IOException)(saxe.getException());
      IOException ioe = new IOException(saxe.getMessage());
      ioe.initCause(saxe);
      throw ioe;
    }
    finally
    { if (xw != null)
        xw.flush();
      if (qw != null)
        qw.flush();
      if (hw != null)
        hw.flush();
      if (ew != null)
        ew.flush();
    }
  }
}
