/*
 * Specializes the EDIFACT handling for the Edig@s dialect, which has code 'G' and name "EDIGAS".
 * Table lookups try the Edig@s tables first and then fall back to the EDIFACT table of the same
 * kind. Segment, composite and element dictionaries always come from EDIFACT directories chosen by
 * getEdifactEquivalentVersion. contextUNH reads the UNH header to set message version, type, name
 * and controlling agency, then loads the matching dictionary; when the parser cannot look ahead,
 * it takes the message type from setHandlerMessage, which must be called first. Static helpers
 * detect Edig@s input, list the available messages and write schemas and templates.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

public class EDIGAS extends EDIFACT {
  public EDIGAS(EDI owner, UnoWriter writer, Parser hParser) throws ConverterException {
    super(owner, writer, hParser);
    ConverterFactory.isAuthorized(2);
  }

  /**
   * Builds an instance with a fresh EDI and no writer or parser; getMessages uses it only for
   * table lookups.
   */
  public EDIGAS() throws ConverterException {
    this(new EDI(), null, null);
  }

  public char getCode() {
    return 'G';
  }

  public String getName() {
    return "EDIGAS";
  }

  /**
   * Turns a two-character internal version into dotted form, so "31" becomes "3.1"; a version of
   * any other length is returned unchanged.
   */
  public String getExternalVersion(String version) {
    return (version.length() == 2) ? version.charAt(0) + "." + version.charAt(1) : version;
  }

  /**
   * Inverse of getExternalVersion: every dot is removed, so "3.1" becomes "31".
   */
  public String getInternalVersion(String Version) {
    return Version.replaceAll("\\.", "");
  }

  /**
   * Resolves a table in up to three steps. A code starting with 'G' is first looked up as an
   * Edig@s table without dynamic checking. For version "ADD" the search stops there and returns
   * null. Otherwise, unless a parser, a controlling agency and a second letter 'T' are all
   * present, the EDIFACT table of the same kind is tried by swapping the first letter for 'E', so
   * "GMB" becomes "EMB". The last attempt uses the original code and honours checkDynamic.
   */
  public Bag getResource(String TableCode, String Version, String Qualifier, boolean checkDynamic) throws IOException {
    if (TableCode.charAt(0) == 'G') {
      Bag b = super.getResource(TableCode, Version, Qualifier, false);
      if (b != null) return b;
    }
    if ("ADD".equals(Version)) return null;
    // fall back to the EDIFACT table of the same kind
    if (m_parser == null || getControllingAgency() == null || TableCode.charAt(1) != 'T') {
      Bag b = super.getResource(new StringBuffer().append('E').append(TableCode.substring(1)).toString(), Version, Qualifier, false);
      if (b != null) return b;
    }
    return super.getResource(TableCode, Version, Qualifier, checkDynamic);
  }

  protected boolean supportsInteractive(String Message) {
    return false;
  }

  /**
   * Message type that contextUNH uses when the parser cannot look ahead; it must be set before the
   * UNH segment is handled.
   */
  private String m_handlerMessage = null;

  public void setHandlerMessage(String Message) {
    m_handlerMessage = Message;
  }

  /**
   * Handles two Edig@s-specific cases and returns null when neither applies. For UNB at the
   * positions selected by mcc, a four-character identifier for runtype "0001" such as "UNOC"
   * switches the charset into EANCOM mode and yields "UN/ECE level C (Edig@s)"; only the listed
   * fourth letters are accepted. For MEA with runtype "6314", the text is returned unchanged
   * unless getValueRep1(3, 1) is "ZZ".
   */
  String specialHandling(Segment s, int[] mcc, Runtype runtype, String text) throws IOException {
    if (mcc[0] == 1 && (mcc[2] == 0 || mcc[2] == 1) && "UNB".equals(s.name())) {
      if (text.length() == 4 && "0001".equals(runtype.code()) && text.startsWith("UNO")) {
        char conv = text.charAt(3);
        if ("ABCDEFGHIJKQWXYZ".indexOf(conv) != -1)
        {
          m_edi.getCharset().setEANCOM(true, text);
          return new StringBuffer().append("UN/ECE level ").append(conv).append(" (Edig@s)").toString();
        }
      }
    } else if (mcc[0] == 3 && mcc[2] == 2 && mcc[3] == 0) {
      String cl = s.getValueRep1(3, 1);
      if ("MEA".equals(s.name()) && "6314".equals(runtype.code()) && !"ZZ".equals(cl)) return text;
    }
    return null;
  }

  /**
   * Looks for UNH within the first nine segments, stopping early at a missing segment, and reads
   * component 5 of element 3 as the syntax rules identifier. That value is only read when
   * rulesFileName is given, so a null name always yields false. Six-character identifiers starting
   * with "EAN" or "EG" enable EANCOM charset mode, but only the "EG" forms can pass the test
   * below.
   */
  public static boolean sniffEDIGAS(EDI edi, Parser hParser, String rulesFileName) throws IOException {
    char element = edi.getSymbol().charElement(), component = edi.getSymbol().charComponent(), release = edi
        .getSymbol().charRelease();
    String syntaxRules = null;
    for (int seg = 1; seg < 10; seg++) {
      SegWrapper sw = hParser.getSegment(seg);
      if (sw == null) break;
      if (sw.getName().equals("UNH")) {
        StrBuilder sb = sw.getBuffer();
        if (rulesFileName != null) {
          syntaxRules = AdapterHelpers.nth(AdapterHelpers.nth(sb, 3, element, release), 5, component, release);
          if (syntaxRules != null && syntaxRules.length() == 6
              && (syntaxRules.startsWith("EAN") || syntaxRules.startsWith("EG")))
            edi.getCharset().setEANCOM(true, rulesFileName);
        }
        break;
      }
    }
    // Accepts "EGAS" followed by two digits, or "EG" followed by one of C, F, G, T and then three
    // digits: "EGAS40" and "EGC301" match, while "EGX301" and "EGC3A1" do not.
    if (syntaxRules != null && syntaxRules.length() == 6 && syntaxRules.charAt(0) == 'E'
        && syntaxRules.charAt(1) == 'G' && syntaxRules.charAt(4) >= '0' && syntaxRules.charAt(4) <= '9'
        && syntaxRules.charAt(5) >= '0' && syntaxRules.charAt(5) <= '9') {
      if (syntaxRules.charAt(2) == 'A' && syntaxRules.charAt(3) == 'S') return true;
      if (syntaxRules.charAt(3) >= '0' && syntaxRules.charAt(3) <= '9')
        if (syntaxRules.charAt(2) == 'C' || syntaxRules.charAt(2) == 'F' || syntaxRules.charAt(2) == 'G'
            || syntaxRules.charAt(2) == 'T') return true;
    }
    return false;
  }

  /**
   * Joins version and release without a separator, so "3" and "1" give "31"; a null release
   * returns the version alone.
   */
  String getVerRel(String Version, String Release) {
    if (Release == null) return Version;
    return new StringBuffer().append(Version).append(Release).toString();
  }

  public static String getSyntaxes() {
    return "1,2,3";
  }

  public static String getVersions() {
    return getVersions("GMB");
  }

  protected static String getVersions(String tableidprefix) {
    return "2.2,3.0,3.1,3.2,4.0";
  }

  /**
   * Takes a comma-separated list such as "3.1,4.0" and returns one line per entry in the form
   * version=key=value, where key and value come from the GMB table. Lines are sorted by the
   * TreeMap on the "version=key" string. Versions whose table cannot be read are skipped. A
   * ConverterException while creating the lookup instance becomes the returned text.
   */
  public static String getMessages(String Versions) {
    Map m = new TreeMap();
    Bag m2;
    String sV, sM, sT;
    try {
      EDIGAS ga = new EDIGAS();
      sV = "";
      // Runs one step past the end and treats that position as a comma, so the last version is
      // handled without a trailing separator.
      for (int v = 0; v <= Versions.length(); v++) {
        char c = (v == Versions.length()) ? ',' : Versions.charAt(v);
        if (c == ',') {
          String ver = sV.replaceAll("\\.", "");
          // Dots are stripped for the lookup, while the output key keeps the dotted form the
          // caller passed.
          ga.setMessageVersion(ver);
          try {
            m2 = ga.getResource("GMB", ver, null, true);
          } catch (IOException ex) {
            sV = "";
            continue;
          }
          for (Iterator it = m2.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();
            sT = (String) me.getKey();
            // Keys ending in '*' are left out of the listing.
            if (sT.charAt(sT.length() - 1) == '*') continue;
            sM = (String) me.getValue();
            // keyed as version=message
            m.put(new StringBuffer().append(sV).append('=').append(sT).toString(), sM);
          }
          sV = "";
        } else sV += c;
      }
    } catch (ConverterException ex) {
      return ex.getMessage();
    }
    StrBuilder sb = new StrBuilder(4000);
    for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
      Map.Entry me = (Map.Entry) it.next();
      if (sb.length() > 0) sb.append('\n');
      sb.append((String) me.getKey());
      sb.append('=');
      sb.append((String) me.getValue());
    }
    return sb.toString();
  }

  /**
   * Writes the schema to dbPath and the template to xmlPath, each only when that path is
   * non-empty, both in UTF-8. It returns "" on success, or the exception message on any failure,
   * including failure to build Flags from the stylus.
   */
  public static String getSchema(String dbPath, String xmlPath, String user, int stylus, String version, String message)
      throws IOException {
    EDI edi = new EDI();
    edi.setAdapterParam("dialect", "EDIGAS");
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    if (user != null && user.length() > 0) edi.setAdapterParam("user", user);
    edi.updateParams();
    Flags flags;
    try {
      flags = new Flags(edi);
      flags.setFlagsFromStylus(stylus);
    } catch (Exception ex) {
      return ex.getMessage();
    }

    OutputStream fosD = null, fosX = null;
    XWriter xw = null;
    Writer w = null;
    try {
      if (dbPath != null && dbPath.length() > 0) {
        // create ouput stream so it can be closed even in case of an error
        fosD = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(dbPath).getCanonical(), null);
        xw = new XWriter2Text(fosD, "UTF-8");
      }
      if (xmlPath != null && xmlPath.length() > 0) {
        // create ouput stream so it can be closed even in case of an error
        fosX = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xmlPath).getCanonical(), null);
        w = new OutputStreamWriter(fosX, "UTF-8");
      }
      getSchema(xw, w, flags);
    } catch (Exception ex) {
      return ex.getMessage();
    } finally {
      // The inner getSchema flushes the XWriter and Writer in its own finally, so their buffered
      // output reaches these streams before they are flushed and closed here. Close errors are
      // ignored so that the returned text still reflects the original outcome.
      if (fosD != null) {
        try {
          fosD.flush();
        } catch (IOException ex) {
        }
        try {
          fosD.close();
        } catch (IOException ex) {
        }
      }
      if (fosX != null) {
        try {
          fosX.flush();
        } catch (IOException ex) {
        }
        try {
          fosX.close();
        } catch (IOException ex) {
        }
      }
    }
    return "";
  }

  /**
   * Uses only the first message of the flags' message sequence; the dialect held by the flags must
   * be an EDIGAS instance.
   */
  public static void getSchema(XWriter xw, Writer w, Flags flags) throws Exception {
    EDIGAS g = (EDIGAS) flags.getDialect();
    String version = flags.getVersion();
    String mesg = flags.getMessageSequence()[0].getMessage();
    flags.setInteractive(false);// we can only process batch schemas
    // The dictionary comes from the EDIFACT directory matched to this version and message. The
    // first returned entry, which this class's loadDictionary always sets to "30000", becomes the
    // EDIFACT groups value.
    flags.setEdifactGroups(g
        .loadDictionary(getEdifactEquivalentVersion(version, mesg), version, mesg)[0]);
    try {
      if (xw != null) {
        new Schema(flags).emitSchema(xw);
      }
      if (w != null) {
        g.emitTemplate(w, flags);
      }
    } catch (SAXException ex) {
      // An IOException wrapped in the SAXException is rethrown as is; anything else is wrapped in
      // a new IOException that keeps the SAXException as its cause.
      if (ex.getException() instanceof IOException) throw (IOException) ex.getException();
      final IOException ex2 = new IOException(ex.getMessage());
      ex2.initCause(ex);
      throw ex2;
    } finally {
      if (xw != null) xw.flush();
      if (w != null) w.flush();
    }
  }

  /**
   * Picks the EDIFACT directory for an Edig@s version and message. Version "40" gives "D07A"
   * before any message is checked; then INVATT gives "D01A", DAYREP and GASDAT give "D97A", and
   * everything else gives "D96A". The cache loaders pass an empty message, so for them only "40"
   * versus any other version matters.
   */
  private static String getEdifactEquivalentVersion(String version, String message) {
    if ("40".equals(version)) return "D07A";
    if ("INVATT".equals(message)) return "D01A";
    if ("DAYREP".equals(message) || "GASDAT".equals(message)) return "D97A";
    return "D96A";
  }

  /**
   * Returns the full message version stored by setMessageVersion in contextUNH, for example "31".
   */
  public String getVerRel() {
    return getMessageVersion();
  }

  void contextUNH(Segment su) throws IOException {
    StandardContext ct = new StandardContext((StandardSegment) su, 2, 0, 0, 1);
    String version = AdapterHelpers.trimWhitespace(su.getValueRep1(2, 3)), release = AdapterHelpers.trimWhitespace(su
        .getValueRep1(2, 5));
    String mt;
    if (m_edi.getParser().canLookahead()) mt = AdapterHelpers.trimWhitespace(su.getValueRep1(2, 1));
    else mt = m_handlerMessage;
    // The release is mapped to the full message version through the GMF table under "ALL"; a
    // result of "32" may be narrowed to "30" or "31" below.
    String fullmv = getResource("GMF", "ALL", null, true).get(release), msgcode = null;
    if ("32".equals(fullmv)) {
      // Hack: we have G=3.2 messages can be G=3.0 or G=3.1, see if user explicitly selected
      // the specific version
      String explicitVer = m_edi.getAdapterParam("version");
      if (explicitVer != null) {
        explicitVer = explicitVer.replaceAll("\\.", ""); // normalize, e.g. 3.1 to 31
        if ("30".equals(explicitVer) || "31".equals(explicitVer)) fullmv = explicitVer;
      }
    }
    if (fullmv == null) { // report and fall back to version 4.0
      m_edi.error(Erc.E52, new EDIContext(su), mt, release, null, null, "nodefine");
      fullmv = "40";
    }
    setMessageVersion(fullmv);
    // look at BGM to determine message function
    if (m_edi.getParser().canLookahead()) {
      SegWrapper sw = m_edi.getParser().getSegment(su.getSegNum() + 1);
      if (sw != null) {
        char delim = m_edi.getSymbol().charRelease(), e = m_edi.getSymbol().charElement(), c = m_edi.getSymbol()
            .charComponent();
        if (sw.getName().equals("BGM")) {
          // Component 1 of element 2 of the following BGM segment becomes the message code.
          msgcode = AdapterHelpers.nth(AdapterHelpers.nth(sw.getBuffer(), 2, e, delim), 1, c, delim);
        }
      }
    }
    Bag b = getResource("GMG", fullmv, null, false); // never dynamic
    String mapping = null;
    // The key is the message type, or type and code joined by a dot when a BGM code was found, so
    // type X with code 9 gives "X.9". The text before the first comma of the mapping replaces the
    // message type, but only with lookahead.
    if (b != null) mapping = b.get((msgcode == null) ? mt : (mt + '.' + msgcode));
    if (mapping != null) {
      int sep = mapping.indexOf(',');
      if (m_edi.getParser().canLookahead()) mt = mapping.substring(0, sep);
    }
    String msgname = lookupMessage(mt, "GMB", fullmv, ct);
    if (msgname != null) setMessageName(msgname);
    setMessageType(mt);
    String agency = AdapterHelpers.trimWhitespace(su.getValueRep1(2, 4));
    if (agency != null) setControllingAgency(agency);
    ConverterFactory.isAuthorized(2);
    m_edi.getCharset().setEANCOM(true, null);
    // Keeps the code list version equal to the message version, updating it only when the two
    // differ.
    if (!getVerRel().equals(getCodeListVersion())) setCodeListVersion(getVerRel());
    // The dictionary version is "D" followed by the trimmed UNH version component, combined with
    // the message type set just above.
    loadDictionary("D" + version, getVerRel(), getMessageType()); // side-effect
  }

  /**
   * With no message version, only the header tables under "30000" are loaded. Otherwise the
   * message's groups from GGB and the body tables of dictionaryVersion are loaded as well. The
   * same array is returned either way.
   */
  String[] loadDictionary(String dictionaryVersion, String messageVersion, String messageType) throws IOException {
    if (messageVersion == null) {
      loadSegments("ESH", "30000", 2); // single table, single revkey (2)
      loadComposites("ECH", "30000", 2); // single table, single revkey (2)
      loadElements("EEH", "30000", 2); // single table, single revkey (2)
    } else {
      loadGroups("GGB", messageVersion, messageType, 2);
      loadSegments("ESH", "30000", 2); // single table, single revkey (2)
      loadSegments("ESB", dictionaryVersion, 1);
      loadComposites("ECH", "30000", 2); // single table, single revkey (2)
      loadComposites("ECB", dictionaryVersion, 1);
      loadElements("EEH", "30000", 2); // single table, single revkey (2)
      loadElements("EEB", dictionaryVersion, 1);
    }
    return new String[] { "30000", null };
  }

  public MessageDefinition getMessageDefinition(String ver, String mesg, boolean getSegmentUsage) throws IOException {
    // Loads the group table for this version and message before returning the definition built
    // from it.
    loadGroups("GGB", ver, mesg, 2);
    return getMessageDefinition();
  }

  /**
   * Header segments come from the fixed "30000" table and body segments from the EDIFACT directory
   * for the version alone, so "40" reads "D07A" and any other version "D96A". The composite and
   * element loaders below follow the same pattern.
   */
  public void loadSegmentCache(String Version) throws IOException {
    loadSegments("ESH", "30000", 2);// single table, single revkey (2)
    loadSegments("ESB", getEdifactEquivalentVersion(Version, ""), 1);
  }

  public void loadCompositeCache(String Version) throws IOException {
    loadComposites("ECH", "30000", 2);// single table, single revkey (2)
    loadComposites("ECB", getEdifactEquivalentVersion(Version, ""), 1);
  }

  public void loadElementCache(String Version) throws IOException {
    loadElements("EEH", "30000", 2);// single table, single revkey (2)
    loadElements("EEB", getEdifactEquivalentVersion(Version, ""), 1);
  }

  public void loadMessageCache(String ver, String other) throws IOException {
    loadMessages("GMB", ver, 2);
  }

  public void writeResponse(EDITestListener pts, XWriter xw) throws Exception {
  }
}
