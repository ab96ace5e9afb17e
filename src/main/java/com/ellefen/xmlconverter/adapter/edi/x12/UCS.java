/*
 * Adds DEX/UCS support to the X12 dialect, using DXS and DXE as interchange header and trailer
 * alongside ISA and IEA. deduceContext tracks which envelope is open, so that DXS interchanges
 * ignore ISA, GS, GE and IEA, and ISA interchanges ignore DXS and DXE. contextDXS and contextGS
 * load repository data for the version they read. autofill and validate add DXE control-number and
 * count rules. Versions and messages are fixed strings.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardContext;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.Map;

/**
 * DEX/UCS segmented format parser and writer.
 */
public class UCS extends X12 {
	
	protected static final String UCSNAME = "UCS";

	public UCS(EDI _edi, UnoWriter out, Parser in) throws ConverterException {
		super(_edi, out, in);
		ConverterFactory.isAuthorized(1);
		init();
	}
	
	public UCS() throws ConverterException {
		super();
		init();
	}
	
	private void init() throws ConverterException {
		// Replaces the interchange header and trailer segment names with DXS and DXE.
		m_isa = "DXS";
		m_iea = "DXE";
	}

	@Override
	public String getName() {
		return UCSNAME;
	}


	@Override
	public Map<Context, Segment> getContextSegments() {
		Map<Context, Segment> map = super.getContextSegments();
		// Replaces the inherited interchange start and end entries with DXS and DXE definitions.
		map.put(Context.START_INTERCHANGE, new Segment(this, "DXS", "DEX/UCS Application Header", true, 1));
		map.put(Context.END_INTERCHANGE, new Segment(this, "DXE", "DEX/UCS Application Trailer", true, 1));
        return map;
    }

	/**
	 * Sets the separators from a DXS header.
	 * 
	 * @throws IOException
	 */
	static void sniffDXS(UnoBuffer unoBuffer, int inLoc, EDI edi, int segnum) throws IOException {
		// Peeks 106 characters (9 + 97) ahead; too little input reports error 99, and the
		// separators are still set from the buffer.
		char header[] = new char[9 + 97];
		if (unoBuffer.peek(header, inLoc) == -1) {
			edi.error(99, new EDIContext("DXS", null, segnum), "DXS");
		}
		inLoc += header.length;
		Symbol symbol = edi.getSymbol();
		// The element separator is the fourth character of the header, right after "DXS"; the
		// component and segment separators are fixed as '^' and '~'.
		symbol.setElement(header[3], 3);
		symbol.setComponent('^', 1);
		symbol.setSegment('~', 1);
		symbol.offRelease(4);
	}

	/**
	 * ' ' outside an interchange, 'i' inside an ISA interchange, 'd' inside a DXS interchange.
	 */
	private char m_modeIsaDxs = ' ';
	
	@Override
    protected void deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// Segments that are not envelope segments keep Context.NONE.
		m_context = Context.NONE;
		// After a DXS, an ISA or GS falls through to NONE; after an ISA, a DXS or DXE does. ST and
		// SE are recognised in either mode.
		if ((m_modeIsaDxs != 'd') && (sg.name().equals("ISA"))) {
			contextISA(sg);
			m_context = Context.START_INTERCHANGE;
			m_modeIsaDxs = 'i';
		} else if ((m_modeIsaDxs != 'i') && (sg.name().equals("DXS"))) {
			contextDXS(sg);
			m_context = Context.START_INTERCHANGE;
			m_modeIsaDxs = 'd';
	    } else if ((m_modeIsaDxs != 'd') && (sg.name().equals("GS"))) {
			contextGS(sg);
			m_context = Context.START_GROUP;
		} else if (sg.name().equals("ST")) {
			contextST(sg);
			m_context = Context.START_MESSAGE;
		} else if (sg.name().equals("SE")) {
			contextSE(sg);
			m_context = Context.END_MESSAGE;
		} else if ((m_modeIsaDxs != 'd') && (sg.name().equals("GE"))) {
			contextGE(sg);
			m_context = Context.END_GROUP;
		} else if ((m_modeIsaDxs != 'i') && (sg.name().equals("DXE"))) {
	      contextDXE(sg);
	      m_context = Context.END_INTERCHANGE;
	      // Closing either interchange returns to the neutral mode so the next one may be of
	      // either kind.
	      m_modeIsaDxs = ' ';
	    } else if ((m_modeIsaDxs != 'd') && (sg.name().equals("IEA"))) {
			contextIEA(sg);
			m_context = Context.END_INTERCHANGE;
			m_modeIsaDxs = ' ';
		}
	}
	
	
	/**
	 * Starts a DEX/UCS interchange from its DXS header.
	 * @throws IOException
	 */
	void contextDXS(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// DXS carries no controlling agency, so it is cleared.
		incrementAllReset();
		setControllingAgency(null);
		String version = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P3));
	    ((X12Version) getVersionInfo()).setInternalVersion(version);
	    // The repository connection is dropped only when the key reports a new version.
	    if (getRepositoryKey().setVersionInfo(getVersionInfo())) {
		  clearRepositoryConnection();
	    }
	    // Segments, composites and elements are loaded before the code-list and release settings
	    // that use the same version.
	    loadSegments();
	    loadComposites();
	    loadElements();
		setCodeListVersion(version);
	    setMessageRelease(version);
	    loadSpecial("XHB", version, "CTT");
	}
	
	/**
	 * Starts a GS group by loading country and version.
	 * 
	 * @throws IOException If file does not contain a valid repository for the version requested
	 */
	@Override
    void contextGS(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException {
		X12Version versInfo = (X12Version) getVersionInfo();
	    setGroup(sg);
		// The raw GS08 value is kept as the agency before any pre-3030 adjustment.
		setControllingAgency(sg.getTokenValue(StandardAddress.P8)); // save the groupSpecial
		String rawVersion = sg.getTokenValue(StandardAddress.P8);
		versInfo.setGSVersion(rawVersion);
		// adjust old pre-3030 version codes
		String bestVersion = versInfo.checkPre3030();
		// A non-null replacement produces warning 66 with the raw and replacement versions, and
		// the group then uses the replacement.
		if (bestVersion != null) {
		  m_edi.warning(66, new StandardContext(
		      (StandardSegment) sg, new StandardAddress(8)), getName(),
		      rawVersion, bestVersion);
		  versInfo.setGSVersion(bestVersion);
		}
		// Flags must follow the final GS version, and the repository reset must come after them.
		m_usesRepeat = !versInfo.isPreRepeat();
		m_longGS04 = versInfo.usesLongGS04();
		resetRepository(versInfo, null);
	    loadSpecial("XHB", versInfo.getInternalVersion(), "CTT");
	}

	/**
	 * Ends a DEX/UCS interchange.
	 * 
	 * @throws IOException
	 */
	void contextDXE(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException {
	    // nothing
	}
	
	@Override
    protected void autofill(com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI) throws IOException {
		if (m_edi.hasAutoFill()) {
			// DXE fields are filled first, then the inherited autofill runs for every segment,
			// including DXE.
			if (sg.name().equals("DXE")) {
				// DXE01 takes the control number from DXS04
				autofill(sg, "DXE", 1, 0, "DXS", 4, 0, null);
				// generate transaction set count in DXE02
				autofill(sg, "DXE", 2, 0, "!am", 0, 0, null);
			}
		}
		super.autofill(sg, toEDI);
	}
	
	@Override
    protected void validate(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws ConverterException {
		// Without strict checking nothing is validated; for DXE these two rules replace the
		// inherited ones rather than add to them.
		if (!m_edi.getChecksStrict()) { return; }
		if (sg.name().equals("DXE")) {
			validate(sg, "DXE", 1, 0, '=', "DXS", 4, 0, "Transmission Control Number in %1 and %2 should have same value");
			validate(sg, "DXE", 2, 0, '#', "am", 0, 0, "%1 count of %3 incorrect; should have been %4");
		} else {
			super.validate(sg);
		}
	}
	
	@Override
	public String getVersions() {
		// A single fixed version is offered regardless of repository content.
		return "004010UCS";
	}

	@Override
	public String getMessages(String versions) {
		// Each line is "version=message=description".
		return "004010UCS=894=Delivery/Return Base Record\n" +
			"004010UCS=895=Delivery/Return Acknowledgment & Adjustment";
	}
	
	@Override
	public UCSHelper getDialectHelper() {
		return UCSHelper.getInstance();
	}

}
