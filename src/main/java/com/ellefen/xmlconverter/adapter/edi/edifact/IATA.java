package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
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
import java.util.Calendar;

/**
 * The IATA dialect of EDIFACT.
 */
public class IATA
  extends EDIFACT
{
  /** Name of this dialect. */
  protected static final String IATANAME = "IATA";

  public IATA(EDI edi, UnoWriter output, Parser parser) throws ConverterException { super(edi, output, parser); }

  public IATA() throws ConverterException { super(); }

  /** Get dialect-specific character code. */
  public char getCode() { return 'I'; }
  /** Get dialect name. */
  public String getName() { return IATANAME; }

  /**
   * Load a resource, preferring the IATA-specific one for "I" prefixes.
   * @param prefix 3-character prefix to load from.
   * @param version Dialect version/revision.
   * @param suffix Resource suffix.
   * @param mandatory Whether a missing resource is an error.
   */
  public Bag getResource(String prefix, String version, String suffix, boolean mandatory)
    throws IOException
  {
    // Code list 3259 is read from the 3215 table of the ITB prefix, so both element codes share
    // one set of values.
    if (prefix.equals("ITB") && suffix.equals("3259")) {

      suffix = "3215";
    }

    // For prefixes starting with 'I' an IATA-specific resource is tried first and not required; a
    // miss falls through to the general lookup below.
    if (prefix.charAt(0) == 'I') {

      Bag input = super.getResource(prefix, version, suffix, false);
      
      if (input != null) {
        return input;
      }
    }

    // The "ADD" version holds only add-in entries, so it never falls back to the general resource
    // and yields null when the IATA one is missing.
    if ("ADD".equals(version)) {
      return null;
    }

    return super.getResource(prefix, version, suffix, mandatory);
  }

  /**
   * Default controlling agency value.
   *
   * @return Default value for S002/0051.
   */
  protected String getDefaultControllingAgency()
  {
    return "IA";
  }

  /**
   * Describe the syntax identifier ("UNO?"/"IAT?") in the first element
   * of a "UNB"/"UIB" segment.
   */
  protected String specialHandling(Segment sg, Address address, Runtype rt, String raw)
    throws IOException
  {
    // Only element 1, sub-position 0 or 1, of a UNB or UIB segment with a 4-character value and
    // runtype code 0001 gets a description; all else returns null.
    if (address.getPos() != 1
        || address.getSub() != 0 && address.getSub() != 1
        || sg.name().length() != 3 || sg.name().charAt(0) != 'U'
        || sg.name().charAt(1) != 'N' && sg.name().charAt(1) != 'I'
        || sg.name().charAt(2) != 'B'
        || raw.length() != 4
        || ! "0001".equals(rt.code())) {

      return null;
    }

    if (raw.startsWith("UNO")) {

      char c = raw.charAt(3);

      // Both branches accept the same set of level letters; any other fourth character gets no
      // description.
      if ("ABCDEFGHIJKLQWXYZ".indexOf(c) != -1) {

        return "UN/ECE level " + String.valueOf(c);
      }
      else {

        return null;
      }
    }

    else if (raw.startsWith("IAT")) {

      char c = raw.charAt(3);

      if ("ABCDEFGHIJKLQWXYZ".indexOf(c) != -1) {

        return "UN/ECE level " + String.valueOf(c) + " (IATA)";
      }
      else {

        return null;
      }
    }

    else {
      return null;
    }
  }

  /**
   * Look for an IATA syntax identifier in "UNB"/"UIB", or for controlling
   * agency "IA" in "UNH"/"UIH".
   * @return True if the data looks like IATA.
   */
  public static boolean sniffIATA(EDI edi, Parser parser, char[] chars) throws IOException
  {
    Symbol symbol = edi.getSymbol();

    if (sniffIATAinUNB(edi, chars, symbol)) {
      return true;
    }
    else {
      return sniffIATAinUNH(edi, parser, symbol);
    }
  }

  private static boolean sniffIATAinUNB(EDI edi, char[] chars, Symbol symbol)
  {
    // Nine characters are needed to read "UNB" or "UIB", a separator, "IAT", the level letter and
    // the following separator.
    if (chars.length < 9) {
      return false;
    }

    // Spaces and tabs are removed before the fixed positions are checked, so "U N B" still
    // matches.
    String s = Str.remove(new String(chars), " \t");

    if (s.charAt(0) != 'U') {
      return false;
    }

    if (s.charAt(1) != 'I' && s.charAt(1) != 'N') {
      return false;
    }

    if (s.charAt(2) != 'B') {
      return false;
    }

    if (s.charAt(3) != symbol.charElement()) {
      return false;
    }

    if (s.charAt(4) != 'I') {
      return false;
    }

    if (s.charAt(5) != 'A') {
      return false;
    }

    if (s.charAt(6) != 'T') {
      return false;
    }

    // This letter set is narrower than the one accepted in specialHandling.
    if ("ABCDEFGHIJKLXY".indexOf(s.charAt(7)) == -1) {
      return false;
    }

    // The level letter may be followed by either an element or a component separator.
    if (s.charAt(8) != symbol.charElement() && s.charAt(8) != symbol.charComponent()) {
      return false;
    }

    return true;
  }

  private static boolean sniffIATAinUNH(EDI edi, Parser parser, Symbol symbol)
    throws IOException
  {
    char sep = symbol.charElement();
    char comp = symbol.charComponent();
    char esc = symbol.charRelease();

    /*
     * Check UNB/UNH...
     */
    String de0051 = null;

    // Only segments 1 to 3 are examined, which covers an optional UNA plus UNB or UIB before the
    // message header; the loop stops at the first missing segment.
    for (int segNum = 1; segNum < 4; ++segNum) {

      SegWrapper seg = parser.getSegment(segNum);

      if (seg == null) {
        break;
      }

      if (seg.getName().equals("UNB") || seg.getName().equals("UIB")) {

        // Pick up the UNO character repertoire from the syntax identifier.
        String de0007 = seg.getBuffer().nnth(2, sep, 1, comp, esc);

        if (de0007.startsWith("UNO")) {
          edi.getCharset().setRepetoir(de0007);
        }
        else
        {
          // This assignment has no effect on the result; only de0051 is returned.
          de0007 = null;
        }

        continue;
      }

      if (seg.getName().equals("UNH")) {

        // In UNH, element 3 component 4 is data element 0051, the controlling agency.
        de0051 = seg.getBuffer().nnth(3, sep, 4, comp, esc);
        break;
      }

      if (seg.getName().equals("UIH")) {

        // In UIH the controlling agency is element 2 component 5, one component later than in UNH.
        de0051 = seg.getBuffer().nnth(2, sep, 5, comp, esc);
        break;
      }
    }

    // The constant comes first, so a null de0051 when no header was found simply gives false.
    return "IA".equals(de0051);
  }

  /**
   * Get a list of IATA versions-releases for which EDI-to-XML conversion is supported.
   * @return A comma-delimited list of versions.
   */
  public String getVersions()
  {
    return IATA.getVersions("IMB");
  }

  /**
   * Used by different formats.
   */
  protected static String getVersions(String messagePrefix)
  {
    EDIFACT iata;

    try {
      iata = new EDIFACT();
    }
    catch (ConverterException ce) {
      return ce.getMessage();
    }

    StrBuilder list = new StrBuilder(100);
    StrBuilder version = new StrBuilder("???");
    // Years are probed up to two past the current year, so releases dated ahead still appear.
    int stop = Calendar.getInstance().get(Calendar.YEAR) + 2;
    IataVersion iv = new IataVersion();

    // The header versions are listed first, ahead of the probed body versions.
    list.append("30000,");
    list.append("40000,");
    list.append("40100,");
    list.append("40200");

    for (int year = 1992; year <= stop; ++year) {

      // The second term is always 0 here, so this is just the tens digit of the year; 1995 gives
      // '9', 2003 gives '0'.
      version.setCharAt(0, (char) ('0' + (((year % 100) / 10) - ((year % 10) / 10))));
      version.setCharAt(1, (char) ('0' + (year % 10)));

      // Each year is tried with releases 1 to 9; 1995 yields codes "951" to "959".
      for (char step = '1'; step <= '9'; ++step) {

        version.setCharAt(2, step);

        try {

          String v = version.toString();

          Bag input = iata.getResource(messagePrefix, v, null , false);

          if (input != null) {
            list.append(',').append(iv.intToExt(v));
          }
        }
        catch (IOException ioe) {
        }
      }
    }

    return list.toString();
  }

  /**
   * Get a list of IATA message types that are known to be supported.
   * @param versions Versions-revisions for which you want supported
   *                 message types.
   * @return The supported types.
   */
  public String getMessages(String versions)
  {
    try {
      return EDIFACT.getMessages(new IATA(), "IMB", versions);
    }
    catch (ConverterException ce) {
      return ce.getMessage();
    }
  }

  /**
   * Generate an XML schema and/or XQuery for an IATA version and message.
   *
   * @return An empty string on success, otherwise an error message.
   */
  public static String getSchema(String xsd, String xquery, String sef, int flags
                               , String version, String message)
    throws IOException
  {
    EDI edi = new EDI();
    Flags f;
    OutputStream xo, qo;
    XWriter xw;
    Writer qw;

    // ==[ Set up / Extract the Flags ]========
    // ------------------------------
    edi.setAdapterParam("dialect", IATA.IATANAME);
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    // An empty sef path is the same as none.
    if (sef != null && sef.length() > 0) {
      edi.setAdapterParam("user", sef);
    }
    edi.updateParams();

    try {
      f = new Flags(edi);
      f.setFlagsFromStylus(flags);
      // Streams are set to null before the output try so the finally block can tell which were
      // opened.
      xo = qo = null;
      xw = null;
      qw = null;
    }
    catch (Exception e) {
      return e.getMessage();
    }

    // ==[ Write the outputs ]===
    // -----------------------
    try {
      if (xsd != null && xsd.length() > 0) {
        xo = FileHelpers
                .getStaticResolver()
                .createOutputStream(StUrl.newInstance(xsd).getCanonical(), null);
        xw = new XWriter2Text(xo, "UTF-8");
      }
      if (xquery != null && xquery.length() > 0) {
        qo = FileHelpers
                .getStaticResolver()
                .createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
        qw = new OutputStreamWriter(qo, "UTF-8");
      }
      // A null writer means that output is not wanted.
      f.getDialect().callGenerators(xw, qw, null, null, f);
    }
    catch (Exception e) {
      return e.getMessage();
    }
    finally {
      // Errors while flushing or closing are ignored so the first error message, or "", is the one
      // returned.
      if (xo != null) {
        try {
          xo.flush();
        }
        catch (IOException ioe) {
        }
        try {
          xo.close();
        }        catch (IOException ioe) {
        }
      }
      if (qo != null) {
        try {
          if (qw != null) {
            qw.flush();
          }
          qo.flush();
        }
        catch (IOException ioe) {
        }
        try {
          qo.close();
        }        catch (IOException ioe) {
        }
      }
    }

    return "";
  }

  /**
   * Call enabled generators.
   */
  public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags)
    throws Exception
  {
    // Only the first message of the sequence decides the version and dictionary.
    Flags.FlagsMessage fm = flags.getMessageSequence()[0];
    String message = fm.getMessage();
    IataVersion versInfo = (IataVersion) fm.getVersionInfo();

    /*
     * Turn off interactive when the version doesn't support it.
     */
    if (! versInfo.supportsInteractive()) {
      flags.setInteractive(false);
    }

    /*
     * Set heading and syntax from the header version.
     */
    String heading = versInfo.getIntHeadVersion();
    flags.setHeading(heading);
    // Syntax is "4" for 4xxxx header versions and "3" for all others, including "30000".
    flags.setSyntax(heading.charAt(0) == '4' ? "4" : "3");

    // The version must be set before the dictionary loads, since loadDictionary reads it back.
    flags.getDialect().setVersionInfo(versInfo);
    flags.getDialect().loadDictionary(message);

    flags.setEdifactGroups(versInfo);

    callGeneratorsImpl(xw, qw, hw, ew, flags);
  }

  /**
   * Load segment, element, composite, and message definitions
   * for the current version, and the groups of a message.
   *
   * @param message Message type, or null.
   */
  public void loadDictionary(String message)
    throws IOException
  {
    IataVersion versInfo = (IataVersion) getVersionInfo();
    String headVersion = versInfo.getIntHeadVersion();
    // Syntax version 4 headers start with '4'.
    m_v4 = headVersion.charAt(0) == '4';
    m_v3 = ! m_v4;

    // A cached repository connection is dropped only when the key reports a version change.
    if (getRepositoryKey().setVersionInfo(versInfo)) {
      clearRepositoryConnection();
    }

    loadSegments();
    loadComposites();
    loadElements();
    loadMessages();

    if (message != null) {
      // Groups are loaded only for a named message; a null message loads just the shared
      // definitions.
      loadGroups("IGB", versInfo.getInternalVersion(), message, 2);
    }
  }

  /**
   * Used by EdifactLoadJobs.
   *
   * @return A cache loaded with segment definitions available for this dialect/version...
   */
  public Cache createSegmentCache(RepositoryKey versionKey)
    throws IOException
  {
    // The segment cache is built from the ISB and ISH prefixes; composites and elements below
    // follow the same pattern.
    return createPrependCache(versionKey, "ISB", "ISH");
  }

  /**
   * Used by EdifactLoadJobs.
   *
   * @return A cache loaded with composite definitions available for this dialect/version...
   */
  public Cache createCompositeCache(RepositoryKey versionKey)
    throws IOException
  {
    return createPrependCache(versionKey, "ICB", "ICH");
  }

  /**
   * Used by EdifactLoadJobs.
   *
   * @return A cache loaded with element definitions available for this dialect/version...
   */
  public Cache createElementCache(RepositoryKey versionKey)
    throws IOException
  {
    return createPrependCache(versionKey, "IEB", "IEH");
  }

  /**
   * Used by EdifactLoadJobs.
   *
   * @return A cache loaded with message definitions available for this dialect/version...
   */
  public Cache createMessageCache(RepositoryKey versionKey)
    throws IOException
  {
    return createSimpleCache(versionKey, "IMB");
  }

  /**
   * On successful completion of a conversion, allow this dialect to
   * print some additional information.  IATA writes nothing.
   *
   * @param listener Listener used to access test data from internals.
   * @param xw Writer to use.
   */
  public void writeResponse(EDITestListener listener, XWriter xw)
    throws Exception
  {
  }

  /**
   * @return An IATA segment object.
   */
  public Segment createSegment(String name, int segNum)
    throws ConverterException
  {
    return new IataSegment(this, name, segNum);
  }

  public Segment createSegment(String name, StrBuilder buffer, int segNum, int lineNum)
    throws ConverterException
  {
    return new IataSegment(this, name, buffer, segNum, lineNum);
  }

  /**
   * Creates an IATA VersionInfo object
   */
  public VersionInfo createVersionInfo()
  {
    return new IataVersion();
  }

  /**
   * Get the IATA dialect helper.
   * @return Helper to aid in dialect-specific tasks.
   */
  public DialectHelper getDialectHelper()
  {
    return IataHelper.getInstance();
  }
}
