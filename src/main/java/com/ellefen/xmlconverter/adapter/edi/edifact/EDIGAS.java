package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * UN/Edig@s Native EDI to XML parser & printer.
 */
public class EDIGAS extends EDIFACT
{
  /**
   * Name of this dialect
   */
  protected final static String NAME = "EDIGAS";

  /**
   * Constructor. Create an EDIGAS dialect handler for the specified EDI
   *              instance, writing to the specified output and reading
   *              segments from the specified parser.
   *
   * @param edi (EDI instance)
   * @param output output
   * @param parser parser
   * @throws ConverterException if cannot load runtime resources (properties or dictionaries)
   */
  public EDIGAS (final EDI edi, final UnoWriter output, final Parser parser) throws ConverterException
  {
    super (edi, output, parser);
  }

  /**
   * Plug-in constructor. Create a dummy instance for plug-in properties.
   */
  public EDIGAS () throws ConverterException
  {
   
  }

  /**
   * Return symbol level code for this dialect
   *
   * @return character specifying this dialect and symbol level
   */
  public char getCode ()
  {
    return 'G';
  }

  /**
   * Return the name of this dialect.
   *
   * @return name of this dialect
   */
  public String getName ()
  {
    return NAME;
  }

  /**
   * Get relevant repository resources. Edig@s tables are tried first,
   * then the corresponding EDIFACT tables.
   *
   * @param prefix Message code
   * @param version EDIFACT or ISO version as an integer string
   * @param table Name of table being requested
   * @param mandatory True if failure should be reported
   * @return Hashtable of table entries
   * @throws IOException I/O failure reading repository
   */
  public Bag getResource (String prefix, String version, String table, boolean mandatory) throws IOException
  {
    Bag  man = null;

    // Edig@s message prefixes begin with 'G'. The Edig@s table is tried first and failure is never
    // reported here, so the later fallbacks still get their chance.
    if (prefix.charAt (0) == 'G')
    {
      man = super.getResource (prefix, version, table, false);
      if (man != null)
        return man;
    }

    // The "ADD" version has no EDIFACT equivalent, so a miss on the Edig@s table ends the search
    // with null.
    if ("ADD".equals (version))
      return null;

    // The EDIFACT fallback is skipped only while parsing with a known controlling agency for a
    // prefix whose second character is 'T'. Otherwise the prefix is rewritten with 'E', e.g. "GMB"
    // becomes "EMB".
    if (m_parser == null || getControllingAgency () == null || prefix.charAt (1) != 'T')
    {
      man = super.getResource ('E' + prefix.substring (1), version, table, false);
      if (man != null)
        return man;
    }

    // This last attempt uses the unchanged prefix and is the only one that honours the caller's
    // mandatory flag.
    return super.getResource (prefix, version, table, mandatory);
  }

  /**
   * Retrieve default controlling agency
   *
   * @return "UN"
   */
  protected String getDefaultControllingAgency ()
  {
    return "UN";
  }

  /**
   * Message note from handler, in leiu of ability to look ahead in the
   * buffer of incoming data.
   */
  private String m_handlerMessage = null;

  /**
   * Set message note from handler, in leiu of ability to look ahead in the
   * buffer of incoming data.
   *
   * @param message message
   */
  public void setHandlerMessage (String message)
  {
    m_handlerMessage = message;
  }

  /**
   * Special segment processing
   *
   * @param sg Segment being processed (for error context)
   * @param address Address of the element being checked: 0... x/y/z
   * @param rt Runtime version information
   * @param raw raw value of the element
   * @return Value of element, or null if not a special case
   */
  protected String specialHandling (Segment sg, Address address, Runtype rt, String raw) throws IOException
  {
    char c;

    // Matches UNB DE0001 (position 1, sub 0 or 1) only when it is four characters starting "UNO".
    // The fourth character is the syntax level, e.g. "UNOC" gives level 'C'.
    if (address.getPos () == 1
        && (address.getSub () == 0 || address.getSub () == 1)
        && "UNB".equals (sg.name ()) && raw.length () == 4 && "0001".equals (rt.code ()) && raw.startsWith ("UNO"))
    {
      c = raw.charAt (3);
      // A level outside this list falls through and returns null, so normal element handling
      // applies.
      if ("ABCDEFGHIJKQWXYZ".indexOf (c) != -1)
      {
        m_edi.getCharset ().setEANCOM (true, raw);
        return "UN/ECE level " + c + " (Edig@s)";
      }
    }

    // For MEA element 6314, the raw value is kept unchanged unless DE6411 at P3S1 is "ZZ".
    if (address.getPos () == 3 && address.getSub () == 2 && address.getTri () == 0)
    {
      final String de6411 = sg.getTokenValue (StandardAddress.P3S1);
      if ("MEA".equals (sg.name ()) && "6314".equals (rt.code ()) && !"ZZ".equals (de6411))
        return raw;
    }

    return null;
  }

  /**
   * Sniff incoming data to determine whether it is EDIGAS, judging by
   * DE0057 of the first UNH segment.
   *
   * @param edi EDI Current EDI instance
   * @param parser parser
   * @param de0001 DE0001 from UNB segment + trailing code
   * @return True if EDIGAS
   * @throws IOException if parsing error occurs
   */
  public static boolean sniffEDIGAS (final EDI edi, final Parser parser, final String de0001) throws IOException
  {
    final char sep = edi.getSymbol ().charElement ();
    final char com = edi.getSymbol ().charComponent ();
    final char esc = edi.getSymbol ().charRelease ();

    StrBuilder unh = null;
    String de0057 = null;
    int segNum;

    // Only segments 1 to 9 are searched for the first UNH, so a UNH further in leaves de0057 null
    // and the result is false.
    for (segNum=1; segNum < 10; segNum++)
    {
      final SegWrapper seg = parser.getSegment (segNum);
      if (seg == null)
        break;
      if (!seg.getName ().equals ("UNH"))
        continue;
      unh = seg.getBuffer ();
      if (de0001 != null)
      {
        // DE0057 is component 5 of element 3 in the UNH buffer, read with release-character
        // escaping.
        de0057 = unh.nnth (3, sep, 5, com, esc);
        // Both the "EAN" and "EG" families switch the charset to EANCOM handling, but only when a
        // DE0001 was supplied.
        if (de0057 != null && de0057.length () == 6
            && (de0057.startsWith ("EAN") || de0057.startsWith ("EG")))
                edi.getCharset ().setEANCOM (true, de0001);
      }
      break;
    }

    // Accepted forms are "EGAS" plus two digits, e.g. "EGAS40", or "EG" plus C, F, G or T and
    // three digits, e.g. "EGT123".
    if (de0057 != null && de0057.length () == 6
        && de0057.charAt (0) == 'E' && de0057.charAt (1) == 'G'
        && de0057.charAt (4) >= '0' && de0057.charAt (4) <= '9'
        && de0057.charAt (5) >= '0' && de0057.charAt (5) <= '9'
      )
    {
      if (de0057.charAt (2) == 'A' && de0057.charAt (3) == 'S')
        return true;

      if (de0057.charAt (3) >= '0' && de0057.charAt (3) <= '9'
          && (de0057.charAt (2) == 'C' || de0057.charAt (2) == 'F' || de0057.charAt (2) == 'G' || de0057.charAt (2) == 'T'))
        return true;
    }

    return false;
  }

  /**
   * Are interactive functions supported in the specified version?
   *
   * @param version version Version in form reported by EDI.getAdapterParam(ADAPTPARAM_VERSION)
   * @return Status
   */
  public boolean supportsInteractive (String version)
  {
    return false;
  }

  /**
   * Get list of supported versions for this dialect.
   *
   * @return Comma-separated list of versions
   */
  public String getVersions ()
  {
    return getVersions ("GMB");
  }

  /**
   * Get list of supported versions for this dialect.
   *
   * @param messagePrefix prefix
   * @return Comma-separated list of versions
   */
  protected static String getVersions (String messagePrefix)
  {
    // The same list is returned for every prefix; the argument is ignored.
    return "2.2,3.0,3.1,3.2,4.0";
  }

  /**
   * Get EDIGAS messages codes valid for the requested release(s).
   *
   * @param versions Comma-separated list of releases
   * @return List of messages codes formatted as VERS=CODE=Name\nVERS=CODE=Name.....
   */
  public String getMessages (String versions)
  {
    Map<String, String> m = new TreeMap<> ();
    try
    {
      EDIGAS edigas = new EDIGAS ();
      String v;

      v = "";
      // The loop runs one index past the end and treats that position as a ',', so the last
      // version is also processed. An empty input still yields one lookup with an empty version.
      for (int i=0; i<=versions.length (); i++)
      {
        char c = i == versions.length () ? ',' : versions.charAt (i);
        if (c != ',')
          v += c;
        else
        {
          Bag bag;
          try
          {
            // Dots are removed from the version, e.g. "3.1" becomes "31", to match the
            // repository's version key.
            bag = edigas.getResource ("GMB", v.replaceAll ("\\.", ""), null, true);
          }
          catch (IOException ioe)
          {
            // A version with no message table is skipped rather than failing the whole list.
            v = "";
            continue;
          }

          Iterator<Map.Entry<String, Object>> t = bag.entrySet ().iterator ();
          while (t.hasNext ())
          {
            Map.Entry<String, Object> me = t.next ();
            final String k = me.getKey ();
            // Keys ending in '*' are left out of the listed message codes.
            if (k.charAt (k.length () - 1) == '*')
              continue;
            String v2 = (String) me.getValue ();
            // The keys are "VERS=CODE" in a TreeMap, so the output is sorted by version string and
            // then by code.
            m.put (v + '=' + k, v2);
          }
          v = "";
        }
      }
      StrBuilder  sb = new StrBuilder (4000);
      Iterator<Map.Entry<String, String>> t = m.entrySet ().iterator ();
      while (t.hasNext ())
      {
        Map.Entry<String, String> me = t.next ();
        if (sb.length () > 0)
          sb.append ('\n');
        sb.append (me.getKey ());
        sb.append ('=');
        sb.append (me.getValue ());
      }
      return sb.toString ();
    }
    catch (ConverterException ce)
    {
      // A failure to build the plug-in instance is returned as the message text instead of the
      // list.
      return ce.getMessage ();
    }
  }

  /**
   * Generate internal XML Schemas and/or the XQuery
   *
   * @param xsd
   * 	XML Schema URL. If null or empty, no schema is written
   * @param xquery
   * 	XQuery URL. If null or empty, no xquery is written
   * @param sef
   *    SEF URL
   * @param flags
   *    Combination of {@link Flags flags} bits
   * @param version
   *    Version in 1.2 or 10 form
   * @param message
   *    Message code
   * @return
   *    Empty string if success or error message
   */
  public static String getSchema
        (  String xsd,
           String xquery,
           String sef,
           int flags,
           String version,
           String message)
    throws IOException
  {
    EDI  edi;
    Flags f;

    edi = new EDI ();
    edi.setAdapterParam ("dialect", NAME);
    edi.setAdapterParam ("version", version);
    edi.setAdapterParam ("message", message);
    if (sef != null && sef.length () > 0)
      edi.setAdapterParam ("user", sef);
    edi.updateParams ();

    OutputStream xo, qo;
    XWriter  xw;
    Writer qw;

    try
    {
      f = new Flags (edi);
      f.setFlagsFromStylus (flags);

      xo = null;
      qo = null;
      xw = null;
      qw = null;

      try
      {
        if (xsd != null && xsd.length () > 0)
        {
          // Each output is opened only for a non-empty URL; a null writer tells callGenerators to
          // skip that artefact.
          xo = FileHelpers.getStaticResolver ().createOutputStream (StUrl.newInstance (xsd).getCanonical (), null);
          xw = new XWriter2Text (xo, "UTF-8");
        }
        if (xquery != null && xquery.length () > 0)
        {
          qo = FileHelpers.getStaticResolver ().createOutputStream (StUrl.newInstance (xquery).getCanonical (), null);
          qw = new OutputStreamWriter (qo, "UTF-8");
        }
        f.getDialect ().callGenerators (xw, qw, null, null, f);
      }
      catch (Exception e)
      {
        // Errors are returned as text, and the finally block still flushes and closes any stream
        // that was opened.
        return e.getMessage ();
      }
      finally
      {
        if (xo != null)
        {
          // Flush and close failures are ignored so that closing one stream cannot stop the other
          // from being closed.
          try { xo.flush (); } catch (IOException ioe) {  }
          try { xo.close (); } catch (IOException ioe) {  }
        }
        if (qo != null)
        {
          try { if (qw != null) qw.flush (); } catch (IOException ioe) {  }
          try { qo.flush (); } catch (IOException ioe) {  }
          try { qo.close (); } catch (IOException ioe) {  }
        }
      }
    }
    catch (Exception e)
    {
      return e.getMessage ();
    }

    return "";
  }

  /**
   * Call table-driven output routine. This overrides the default
   *      implementation in Dialect.
   *
   * @param xw xw
   * @param qw qw
   * @param hw hw
   * @param ew ew
   * @param flags Flags describing what is to be generated
   * @throws Exception if parsing error occurs
   */
  public void callGenerators (final XWriter xw, final Writer qw, final XWriter hw, final XWriter ew, final Flags flags) throws Exception
  {
    Flags.FlagsMessage fm;
    String message;

    // Only the first message in the sequence drives generation.
    fm = flags.getMessageSequence ()[0];

    message = fm.getMessage ();

    flags.setInteractive (false);

    // The version info must be an EdigasVersion, otherwise the cast throws ClassCastException.
    EdigasVersion versInfo = (EdigasVersion) fm.getVersionInfo ();
    flags.getDialect ().setVersionInfo (versInfo);

    // The dictionary must be loaded before the EDIFACT groups are set from the same version info.
    flags.getDialect ().loadDictionary (message);
    flags.setEdifactGroups (versInfo);

    callGeneratorsImpl (xw, qw, hw, ew, flags);
  }

  /**
   * Process a UNH segment.
   *
   * @param sg Segment to be processed
   * @throws IOException if parsing error occurs
   */
  void contextUNH (final Segment sg) throws IOException
  {
    final EdigasVersion versInfo = (EdigasVersion) getVersionInfo ();

    final String de0054, de0057, edifactBodyVersion;
    String de0065;

    de0054 = Str.trimWhitespace (sg.getTokenValue (StandardAddress.P2S3));
    edifactBodyVersion = "D" + de0054;
    de0057 = Str.trimWhitespace (sg.getTokenValue (StandardAddress.P2S5));

    // Without lookahead DE0065 is not taken from the segment; the note supplied through
    // setHandlerMessage is used instead.
    if (m_edi.getParser ().canLookahead ())
      de0065 = Str.trimWhitespace (sg.getTokenValue (StandardAddress.P2S1));
    else
      de0065 = m_handlerMessage;

    // The "GMF" table maps DE0057 to an internal Edig@s version. A forced version overrides this
    // mapping.
    Bag versions = getResource ("GMF", "ALL", null, true);

    String version = versions.get (de0057);
    final String v = m_edi.getForcedVersion ();
    if (v != null)
      version = versInfo.extToInt (v);
    // An unknown DE0057 is reported as error 52 and processing continues with version "40".
    if (version == null)
    {
      m_edi.error (52, new EDIContext(sg), de0065, de0057, null, null, "nodefine");
      version = "40";
    }
    versInfo.setEdigasMessageVersion(version);
    versInfo.setEdifactBodyVersion(edifactBodyVersion);

    // GMG table indexed by <msgcode> or <msgcode>.<BGM DE1001>
    String de1001 = null;
    if (m_edi.getParser ().canLookahead ())
    {
      // The BGM segment is read only if it comes directly after UNH. Its DE1001 refines the
      // message lookup to "<msgcode>.<DE1001>".
      SegWrapper bgm = m_edi.getParser().getSegment (sg.getSegNum () + 1);
      if (bgm != null)
      {
        char esc = m_edi.getSymbol ().charRelease ();
        char sep = m_edi.getSymbol ().charElement ();
        char com = m_edi.getSymbol ().charComponent ();

        if (bgm.getName ().equals ("BGM"))
          de1001 = bgm.getBuffer ().nnth (2, sep, 1, com, esc);
      }
    }

    Bag gmg = getResource ("GMG", version, null, false);

    String message = null;
    if (gmg != null)
      message = gmg.get (de1001 == null ? de0065 : (de0065 + '.' + de1001));

    if (message != null)
    {
      // The GMG entry holds the message code before its first comma. The entry is expected to
      // contain a comma, because otherwise substring(0, -1) throws.
      final int comma = message.indexOf (',');

      if (m_edi.getParser ().canLookahead ())
        de0065 = message.substring (0, comma);
    }

    // A forced message takes priority over both the segment value and the GMG mapping.
    if (m_edi.getForcedMessage () != null)
      de0065 = m_edi.getForcedMessage ();

    setMessageType (de0065);

    final String de0051;
    de0051 = Str.trimWhitespace (sg.getTokenValue (StandardAddress.P2S4));
    if (de0051 != null)
      setControllingAgency (de0051);

    ConverterFactory.isAuthorized (2);
    // Edig@s messages always processed with EANCOM character handling
    m_edi.getCharset ().setEANCOM (true, null);

    // The dictionary load below depends on this same version info object, which must not be
    // replaced by the calls above.
    assert versInfo == getVersionInfo ();

    loadDictionary (getMessageType ());

    setFirstVersionInfo ();

    // Get message title from message codes.
    message = lookupMessage (de0065);
    if (message != null)
      setMessageName (message);
    else if (m_edi.getValidate ())
      m_edi.fatal (52, currentSegmentContext(), de0065, version);
  }

  /**
   * Load specified message-level dictionary tables.
   *
   * @param message
   *   the message (UNH/DE0065)
   * @throws IOException
   *   if repository read error occurs
   */
  public void loadDictionary (final String message) throws IOException
  {
    final EdigasVersion versInfo = (EdigasVersion) getVersionInfo ();

    // The repository connection is dropped only when the version key actually changed, so a reload
    // uses the new version's tables.
    if (getRepositoryKey ().setVersionInfo (versInfo))
      clearRepositoryConnection ();

    loadSegments ();
    loadComposites ();
    loadElements ();
    loadMessages ();

    // Group tables are loaded only when a message code is known.
    if (message != null)
      loadGroups ("GGB", versInfo.getMessageVersion (), message, 2);
  }

  /**
   * get Cache for message
   *
   * @param versionKey versionKey
   * @return Cache for message
   * @throws IOException if repository error occurs
   */
  public Cache createMessageCache (RepositoryKey versionKey) throws IOException
  {
    String messageVersion = ((EdigasVersion)versionKey.getVersionInfo ()).getMessageVersion ();
    // With no Edig@s message version, no message tables are available and the empty cache is
    // returned.
    if (messageVersion != null)
      return new Cache (this, getRepositoryConnection (), "GMB", messageVersion, null);
    return Cache.EMPTY_CACHE;
  }

  /**
   * Get Cache for prepended messages
   *
   * @param versionKey versionKey
   * @param bodyPrefix  bodyPrefix
   * @param hdrPrefix  hdrPrefix
   * @return Cache for prepended messages
   * @throws IOException (if repository error occurs
   */
  protected Cache createPrependCache (RepositoryKey versionKey, final String bodyPrefix, final String hdrPrefix) throws IOException
  {
   
    final String bodyVersion = ((EdigasVersion) versionKey.getVersionInfo ()).getEdifactBodyVersion ();
    // Header tables always use version "30000". Body tables are added only when an EDIFACT body
    // version, e.g. "D" plus DE0054, is known.
    if (bodyVersion == null)
      return new Cache (this, getRepositoryConnection (), hdrPrefix, "30000", null);
    
    return new Cache (this, getRepositoryConnection (), bodyPrefix, bodyVersion, hdrPrefix, "30000", null);
  }
  
  /**
   * Allocate a version info subclass. 
   * 
   * @return EDIGAS version info
   */
  public VersionInfo createVersionInfo ()
  {
    return new EdigasVersion ();
  }
  
  /**
   * create EDIGAS version info 
   * @param externalVersion externalVersion
   * @param message message 
   * @param edi EDI
   * 
   * @return the edigas version info 
   * 
   */
  public VersionInfo createSchemaGenVersionInfo( String externalVersion, String message, EDI edi)
  {
    final EdigasVersion versInfo = new EdigasVersion ();
    versInfo.setExternalVersion (externalVersion, message);
    return versInfo;
  }
  
  /**
   * get the Edig@s dialect helper
   */
  public DialectHelper getDialectHelper ()
  {
    return EdigasHelper.getInstance ();
  }
  
  /**
   * Writes analyzer test data to the specified XWriter.
   * 
   * @param listener listener
   * @param xw XWriter
   * @throws Exception Stylus exception
   */
  public void writeResponse( EDITestListener listener, XWriter xw) throws Exception
  {
    // Nothing to write for Edig@s
  }
}
