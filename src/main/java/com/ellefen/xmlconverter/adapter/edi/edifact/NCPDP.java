/*
 * Implements an EDIFACT-based dialect for interactive NCPDP interchanges. It detects them from a
 * leading UIB segment, turns a smart-quote segment terminator into a plain quote, and plugs NCPDP
 * segment, version and helper objects into the EDIFACT machinery. Dictionary data comes from
 * repository caches named NSB, NCB, NEB and NMB, with groups from NGB. loadDictionary must first
 * fix a version on the shared version info. getVersions and getMessages probe the NMB resource
 * over six-digit version codes to list what the repository holds. getSchema runs the schema and
 * XQuery generators, and emitSample writes a UIB, UIH, body, UIT, UIZ sample interchange.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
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
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.version.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is the root class of the hierarchy for NCPDP.
 */
public class NCPDP extends EDIFACT {
  /**
   * NcpdpHelper.getName also returns this constant, so the dialect and its helper report the same
   * name.
   */
  protected static final String NAME = "NCPDP";

  static final char OPEN_SMART_QUOTE = '\u0091';
  static final char CLOSE_SMART_QUOTE = '\u0092';

	public NCPDP(EDI edi, UnoWriter output, Parser parser)
    throws ConverterException {
		super(edi, output, parser);
    ConverterFactory.isAuthorized(2);
		// init reads m_edi, so it runs only after the superclass constructor has finished; the
		// no-argument constructor relies on the implicit super() for the same reason.
		init();
	}

  public NCPDP() throws ConverterException {
    init();
  }

  private void init() throws ConverterException {
    // The repertoire is set before the terminator check; both adjust the EDI object shared with
    // the superclass.
    m_edi.getCharset().setRepetoir("N");

    // Smart quotes as segment terminator are replaced by a plain quote
    if (m_edi.getSymbol().peekSegment() == OPEN_SMART_QUOTE ||
        m_edi.getSymbol().peekSegment() == CLOSE_SMART_QUOTE) {
      // Either smart-quote character as the current terminator is replaced by a plain apostrophe,
      // so later output never uses a smart quote.
      m_edi.getSymbol().setSegment('\'', 3);
    }
  }

	public char getCode() {
    return 'N';
  }

	public String getName() {
    return NAME;
  }

  /**
   * Called from EDI.sniff(). Returns true if the stream contains an
   * NCPDP UN/EDIFACT Interactive interchange.
   */
  public static boolean sniffNCPDP(EDI edi, Parser parser, char[] buf)
    throws IOException {
    // The parser is unused; detection depends only on the buffer and the separators currently held
    // by the EDI symbol table.
    return sniffNCPDPinUNB(buf, edi.getSymbol());
  }


  /**
   * Returns true if buffer looks like NCPDP UIB segment.
   */
  private static boolean sniffNCPDPinUNB(char[] buf, Symbol symbol) {
    // Template of 11 characters: "UIB", element separator, "UNOA", component separator, '0',
    // element separator. Index 7 holds the letter 'A' and index 9 holds '0'; both are checked
    // loosely below.
    char[] match = {'U', 'I', 'B', symbol.charElement(), 'U', 'N',
      'O', 'A', symbol.charComponent(), '0', symbol.charElement()
    };

    // Check length first.
    if (buf.length < match.length) return false;

    // Version code should be A to K, X or Y.
    if ("ABCDEFGHIJKXY".indexOf(buf[7]) == -1) return false;

    // Now, revision number should be 0 or Ø.
    if (buf[9] != '0' && buf[9] != 'Ø') return false;

    // Every other position must match exactly. For example, with '+' and ':' as separators,
    // "UIB+UNOY:0+" matches, but "UIB+UNOA;0+" fails at index 8.
    for (int i = 0; i < match.length; i++) {
      if (i == 7) continue; // skip comparing version numbers
      if (i == 9) continue; // skip comparing revision numbers
      if (match[i] != buf[i]) return false;
    }
    return true;
  }

  /**
   * Re-reads the separators from a UNA segment and replaces a smart-quote
   * segment terminator by a plain quote.
   * @see EDIFACT#resniff(String, UnoBuffer, EDI, int)
   */
  public void resniff(String segName, UnoBuffer unoBuffer, EDI edi, int segnum)
    throws IOException {
    // Handle UNA If it exists
    if (segName.equals("UNA")) {
      // The symbol table is reset first so separators from an earlier interchange cannot survive
      // into this one.
      char seps[] = new char[9];
      edi.getSymbol().reset();
      // If peek reports -1, error 99 is raised for the UNA and sniffUNA is skipped.
      if (unoBuffer.peek(seps) == -1) edi.error(99,
        new EDIContext("UNA", this, segnum), "UNA");
      else {
        // The character after the nine peeked ones joins the separator set only if it is a valid
        // separator and not a space, tab, CR, LF or NUL.
        int ch = unoBuffer.peekChar(9);
        if (ch != -1 && " \t\r\n\0".indexOf((char) ch) == -1 &&
          Symbol.isValidSeparator(ch)) seps = appendToArray(seps, (char) ch);
        sniffUNA(edi.getSymbol(), seps);
      }
      // If, after reading the UNA, the symbol table for smart-quotes is in
      // effect, re-set it here in case symbol is re-used
      if (edi.getSymbol().peekSegment() == OPEN_SMART_QUOTE ||
        edi.getSymbol().peekSegment() == CLOSE_SMART_QUOTE) {
        edi.getSymbol().setSegment('\'', 3);
      }
    }
  }

  public boolean isMessageElement(String localName, boolean isStartElement) {
    // isStartElement is ignored. The result is true only when localName is exactly one of these
    // comma-separated message names.
    return Str.lookup("CANRES,CANRX,CENSUS,CHGRES,DRUADM,ERROR,GETMSG,NEWRX,PASCHG," +
      "REFREQ,REFRES,RESUPP,RXCHG,RXFILL,RXHREQ,RXHRES,STATUS,VERIFY", localName, ',') != -1;
  }

  public String getVersions() {
		NCPDP ncpdp;

		try {
			// A separate instance does the probing, so the repository lookups do not touch this
			// object's state. If construction fails, the exception message is returned in place of
			// the list.
			ncpdp = new NCPDP();
		} catch (ConverterException ce) {
			return ce.getMessage();
		}

    StrBuilder sb = new StrBuilder();
    VersionInfo vi = new NcpdpVersion();

    // Each major is first probed at minor 0. For example, major 1 gives 1001000, and dropping the
    // first digit leaves "001000". Majors 1 to 10 are skipped when missing; the first missing
    // major above 10 ends the loop.
    for (int major = 1;; ++major) {
      String v = ("" + (1000000 + major * 1000)).substring(1);
      int hv = hasVersion(ncpdp, v);
      if (hv == 0) {
        if (major > 10) break;
        continue;
      }

      // Minors are probed upward and stop at the first missing one. Empty resources are skipped.
      // Each non-empty one is appended in external form, so "001002" becomes "1.2".
      for (int minor = 0; minor <= 999; ++minor) {
        v = ("" + (1000000 + major * 1000 + minor)).substring(1);
        hv = hasVersion(ncpdp, v);
        if (hv == 0) break;
        if (hv == 1) continue;
        if (sb.length() > 0) sb.append(',');
        sb.append(vi.intToExt(v));
      }
    }

    return sb.toString();
  }

  /**
   * Returns 0 when the NMB resource is absent or reading it throws, 1 when it exists but is empty,
   * and 2 when it holds entries.
   */
  private static int hasVersion(NCPDP ncpdp, String version) {
    try {
      Bag bag = ncpdp.getResource("NMB", version, null, false);
      if (bag == null) return 0;
      return bag.isEmpty() ? 1 : 2;
    } catch (IOException ioe) {
      return 0;
    }
  }

  public String getMessages(String versions) {
		NCPDP ncpdp;

		try {
			ncpdp = new NCPDP();
		} catch (ConverterException ce) {
			return ce.getMessage();
		}

    TreeMap<String, String> tm = new TreeMap<String, String>();
    // The input is a comma-separated list of "major.minor" or bare "major" values. A bare major
    // takes minor 0, so "5" is listed as "5.0".
    String[] vs = Str.split(versions, ',');
    for (int i = 0; i < vs.length; ++i) {
      int major, minor;
      int dot = vs[i].indexOf('.');
      if (dot == -1) {
        major = Numbers.toInteger(vs[i]);
        minor = 0;
      } else {
        major = Numbers.toInteger(vs[i].substring(0, dot));
        minor = Numbers.toInteger(vs[i], dot + 1);
      }

      // The same six-digit form as getVersions, for example "5.1" giving 1005001 and then
      // "005001".
      String vn = ("" + (1000000 + major * 1000 + minor)).substring(1);
      Bag bag = null;
      try {
        // A version that cannot be read adds nothing to the result; the remaining versions are
        // still processed.
        bag = ncpdp.getResource("NMB", vn, null, false);
      } catch (IOException ioe) {
        // Ignore it.
      }

      if (bag != null) {
        for (final Map.Entry<String,Object> me : bag.entrySet()) {
          // Keying on the internal code plus message id sorts the output by version and then by
          // message, and merges duplicate requests. Each value is "major.minor=id=description".
          tm.put(vn + "=" + me.getKey(),
                 major + "." + minor + "=" + me.getKey() +
                 "=" + me.getValue());
        }
      }
    }

    StrBuilder list = new StrBuilder();
    for (final Map.Entry<String,String> me : tm.entrySet()) {
      if (list.length() > 0) list.append('\n');
      list.append(me.getValue());
    }
    return list.toString();
  }

  public String getExternalVersion(String version) {
    // Both conversions go through the version info's methods, so they share its three-digit major
    // and minor layout.
    return getVersionInfo().intToExt(version);
  }

  public String getInternalVersion(String version) {
    return getVersionInfo().extToInt(version);
  }

  protected String specialHandling(Segment sg, Address address,
                                   Runtype rt, String raw) throws IOException {
    // Check for REQ02 exception:  1131 Receipt Confirmation Flag
    if (sg.name().equals("REQ") && address.getPos() == 2 &&
        address.getSub() == 0 && rt.code().equals("1131")) {
      // Only REQ02 with code 1131 is mapped here: a raw value of 1 gives the first text, and any
      // other value gives the second. All other elements use the EDIFACT handling.
      if (Numbers.toInteger(raw) == 1)
        return "Return Receipt Requested";
      else
        return "No receipt requested";
    }

    // Default implementation.
    return super.specialHandling(sg, address, rt, raw);
  }

  public static String getSchema(String xsd, String xquery, String sef,
                                 int flags, String version, String message)
    throws IOException {
		// A new EDI is set up purely from the arguments. An empty or null sef adds no "user"
		// parameter.
		EDI edi = new EDI();

    edi.setAdapterParam("dialect", "NCPDP");
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    if (sef != null && sef.length() > 0) edi.setAdapterParam("user", sef);
		edi.updateParams();

    Flags f;
    OutputStream xo, qo;
    XWriter xw;
    Writer qw;

    try {
      f = new Flags(edi);
      f.setFlagsFromStylus(flags);
      // The streams and writers are assigned here because the catch returns early, which leaves
      // them definitely assigned for the finally block below.
      xo = qo = null;
      xw = null;
      qw = null;
    } catch (Exception e) {
      // Failures are reported by returning the exception message; an empty string means success.
      return e.getMessage();
    }

    try {
      // A writer is created only for a non-empty path, so the generators get null for any output
      // that was not requested.
      if (xsd != null && xsd.length() > 0) {
        xo = FileHelpers.getStaticResolver().createOutputStream(
          StUrl.newInstance(xsd).getCanonical(), null);
        xw = new XWriter2Text(xo, "UTF-8");
      }
      if (xquery != null && xquery.length() > 0) {
        qo = FileHelpers.getStaticResolver().createOutputStream(
          StUrl.newInstance(xquery).getCanonical(), null);
        qw = new OutputStreamWriter(qo, "UTF-8");
      }
      f.getDialect().callGenerators(xw, qw, null, null, f);
    } catch (Exception e) {
      return e.getMessage();
    } finally {
      if (xo != null) {
        try { xo.flush(); } catch (IOException ioe) { }
        try { xo.close(); } catch (IOException ioe) { }
      }
      if (qo != null) {
        // When qw exists it is flushed instead of qo, so characters buffered in the
        // OutputStreamWriter reach the stream before it is closed.
        try { if (qw != null) qw.flush(); else qo.flush(); } catch (IOException ioe) { }
        try { qo.close(); } catch (IOException ioe) { }
      }
    }

    return "";
  }

  /**
   * Takes the version of the first message in the sequence, loads its
   * dictionary and then runs the generators.
   */
  public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew,
                             Flags flags) throws Exception {
    // The whole run uses the version of the first message in the sequence, so the sequence must
    // not be empty.
    Flags.FlagsMessage fm = flags.getMessageSequence()[0];
    String message = fm.getMessage();
    EdifactVersion versInfo = (EdifactVersion) fm.getVersionInfo();

    // The version info must be set before loadDictionary, which reads it through getVersionInfo.
    flags.getDialect().setVersionInfo(versInfo);
    flags.getDialect().loadDictionary(message);
    flags.setEdifactGroups(versInfo);

    callGeneratorsImpl(xw, qw, hw, ew, flags);
  }

	public void loadDictionary(String message) throws IOException {
    NcpdpVersion versInfo = (NcpdpVersion) getVersionInfo();

    // If no version was set, set the default version now
    versInfo.setDefaultVersion();

    // When the repository key changes, the existing connection is dropped so the loads below read
    // data for the new version.
    if (getRepositoryKey().setVersionInfo(versInfo))
      clearRepositoryConnection();

		loadSegments();
		loadComposites();
		loadElements();
    loadMessages();

    // Groups need a message name, so a null message loads only segments, composites, elements and
    // messages.
    if (message != null) loadGroups("NGB", versInfo.getNCPDPVersion(),
                                    message, 2);
	}

	public Cache createSegmentCache(RepositoryKey versionKey)
    throws IOException {
		// Each cache type reads its own repository table: NSB for segments, NCB for composites,
		// NEB for elements and NMB for messages.
		return createSimpleCache(versionKey, "NSB");
	}

	public Cache createCompositeCache(RepositoryKey versionKey)
    throws IOException {
		return createSimpleCache(versionKey, "NCB");
	}

	public Cache createElementCache(RepositoryKey versionKey)
    throws IOException {
		return createSimpleCache(versionKey, "NEB");
	}

  public Cache createMessageCache(RepositoryKey versionKey)
    throws IOException {
    return createSimpleCache(versionKey, "NMB");
  }

	/**
	 * UIH opens and UIT closes each message, in place of EDIFACT's UNH and UNT.
	 */
	public String getMessageStartName() { return "UIH"; }
	public String getMessageEndName() { return "UIT"; }

  public Segment createSegment(String name, int segNum)
    throws ConverterException {
    return new NcpdpSegment(this, name, segNum);
  }

  public Segment createSegment(String name, StrBuilder buffer, int segNum,
                               int lineNum) throws ConverterException {
    return new NcpdpSegment(this, name, buffer, segNum, lineNum);
  }

  public VersionInfo createVersionInfo() {
 		return new NcpdpVersion();
  }

  public DialectHelper getDialectHelper() {
    return NcpdpHelper.getInstance();
  }

  protected void autofill(Segment sg, boolean toEDI) throws EDIConverterException {
    // The UIB date and time (UIB0801 as d8, UIB0802 as t6) are filled before the autofill check,
    // so they are supplied even when autofill is off.
    if (sg.name().equals("UIB")) {
      // fill in the date/time of interchange if it doesn't exist
      autofill(sg, "UIB", 8, 1, "d8", 0, 0, null);
      autofill(sg, "UIB", 8, 2, "t6", 0, 0, null);
    }

    if (!m_edi.hasAutoFill() && !m_edi.usingAnalyzeReport()) {
      // Only continue if autofill or the analyze report is in use
      return;
    }

    if (sg.name().equals("UIT")) {
      // The message reference comes from UIH02, then the segment count.
      autofill(sg, "UIT", 1, 0, "UIH", 2, 0, null);
      autofill(sg, "UIT", 2, 0, "!sg", 0, 0, null);
    } else if (sg.name().equals("UIZ")) {
      // The interchange count should be the current package count.
      autofill(sg, "UIZ", 2, 0, "!pk", 0, 0, null);
    }
  }

	// Compose an NCPDP sample interchange
	public void emitSample(XWriter xw, Flags flags) throws Exception {
		Sample sample = new Sample(xw, this, flags);

		// Open the dialect root element
		sample.emitOpen(getName());

		// Each emitOpen here is paired with an emitClose later in the method, in reverse order.
		if (flags.wrapInterchanges()) sample.emitOpen("INTERCHANGE");

		// Create (fake) UIB
		sample.startSegment("UIB");
		sample.emitOpenComposite(1,0,0);					// UIB01
		sample.emitElement(1,1,0, "UNOA");				// UIB0101
		sample.emitElement(1,2,0, "0");             // UIB0102
		sample.emitClose();

		String idIR1 = "ISENDER";
		String idIR2 = "IRECIPIENT";

		// Composite identifying the sender of the Interchange
		sample.emitOpenComposite(6,0,0);					// UIB06
		sample.emitElement(6,1,0, idIR1);					// UIB0601
		sample.emitElement(6,2,0, "M");						// UIB0602
		sample.emitClose();

		// Composite identifying the receiver of the Interchange
		sample.emitOpenComposite(7,0,0);					// UIB07
		sample.emitElement(7,1,0, idIR2);					// UIB0701
		sample.emitElement(7,2,0, "M");						// UIB0702
		sample.emitClose();

		// Date time of interchange
		sample.emitOpenComposite(8,0,0);					// UIB08
		sample.emitElement(8,1,0, flags.isXQuery() ?
			"{ local:thisDate(8) }" : Sample.randomDate(8)[0]);
																									// UIB0801
		sample.emitElement(8,2,0, flags.isXQuery() ?
			"{ local:thisTime() }" : Sample.randomTime(4)[0]);  
																									// UIB0802
		sample.emitClose();

    // UIB11 is written only when the dictionary defines element 11 component 1.
    if (sample.elementExists(11,1)) {
       // Application reference
       sample.emitOpenComposite(11,0,0);                        // UIB11
       sample.emitElement(11,1,0, "DATADIRECT TECHNOLOGIES");   // UIB1101
       sample.emitElement(11,2,0, "XML CONVERTERS");
       sample.emitElement(11,3,0, Version.getProductVersion());
       sample.emitClose();
    }

		sample.endSegment();								// Close UIB

		if (flags.wrapGroups()) sample.emitOpen("GROUP");

    Flags.FlagsMessage fm = flags.getMessageSequence()[0];
    sample.emitOpen(fm.getMessage());

    String v = fm.getVersionInfo().getInternalVersion();

    // Start a message.
    sample.startSegment("UIH");
    sample.emitOpenComposite(1, 0, 0);
    sample.emitElement(1, 1, 0, "SCRIPT");
    // The six-digit internal version is split into three-digit major and minor; "005001" gives
    // "005" and "001". The version must have at least six characters.
    sample.emitElement(1, 2, 0, v.substring(0,3));
    sample.emitElement(1, 3, 0, v.substring(3,6));
    sample.emitElement(1, 4, 0, fm.getMessage());
    sample.emitClose();

    // This UIH02 value is what UIT01 autofill copies.
    sample.emitElement(2, 0, 0, "IMESSAGE");

    sample.endSegment();

    sample.emitBody(1,0);

    // Output a UIT
    sample.startAndEndSegment("UIT");
    // This emitClose ends the message element opened with the message name after UIB, not the UIT
    // segment.
    sample.emitClose();

		// Close </GROUP>
		if (flags.wrapGroups()) sample.emitClose();

    // Close off the interchange
    sample.startAndEndSegment("UIZ");

		if (flags.wrapInterchanges()) sample.emitClose();

		// Close the dialect root element
		sample.emitClose();
	}

  /**
   * Deliberately empty, because NCPDP sends no response document.
   */
  public void writeResponse(EDITestListener listener, XWriter xw)
    throws Exception {
    // No response for NCPDP.
  }
}
