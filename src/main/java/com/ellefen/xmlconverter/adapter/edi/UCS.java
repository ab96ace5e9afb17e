/*
 * Adapts the X12 handling to UCS interchanges wrapped in DXS/DXE segments instead of ISA/IEA.
 * deduceContext watches segment names and uses m_modeIsaDxs to keep the two envelope kinds apart.
 * It calls the matching context method, which loads code tables for the version found in DXS or
 * GS. The DXE trailer gets its own autofill and strict validation against the DXS control number
 * and a count. Other segments fall back to the X12 behaviour.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.IOException;

public class UCS extends X12 {
    public UCS(EDI edi, UnoWriter writer, Parser is)
      throws ConverterException {
        super(edi, writer, is);

        ConverterFactory.isAuthorized(1);

        // Swaps the inherited envelope segment names to DXS and DXE.
        m_isa="DXS";
        m_iea="DXE";
    }

    public UCS() throws ConverterException {
        this(new EDI(), null, null);
    }

    @Override
	public String getName() {
        return "UCS";
    }

    // Sniffer for UCS: checks first 106 characters of the DXS segment
    static void sniffDXS(UnoBuffer in, int off, EDI edi, int segnum)
      throws IOException {
        char[] startSeg = new char[106];
        // A peek result of -1 reports error E99 against the DXS segment at segnum.
        if (in.peek(startSeg,off) == -1) {
            edi.error(Erc.E99, new EDIContext("DXS",null,segnum), "DXS");

        }

        // Take the element separator from the DXS segment; the other
        // delimiters are fixed and no release character is used.
        int i = off + startSeg.length;
        Symbol sym = edi.getSymbol();
        // Character 3 directly follows the three-letter DXS tag, so the element separator is
        // whatever character comes after the segment name.
        sym.forceElement(startSeg[3]);
        sym.forceComponent('^');
        sym.forceSegment('~');
        sym.offRelease();
    }

    /**
     * Tracks the open envelope: 'i' after ISA, 'd' after DXS,
     * <I>space character</I> when none is open.
     */
    private char m_modeIsaDxs = ' ';

    @Override
	void deduceContext(Segment seg)
      throws IOException {
        // Segments that match none of the branches below leave the context at 0.
        m_context = 0;

        // ISA, GS, GE and IEA are recognised only while no DXS envelope is open, and DXS/DXE only
        // while no ISA envelope is open. One kind's envelope segments inside the other therefore
        // fall through with context 0, while ST and SE match in any mode.
        if (m_modeIsaDxs != 'd' && seg.name().equals("ISA")){
            contextISA(seg);
            m_context = 17;
            m_modeIsaDxs = 'i';
        }
        else if (m_modeIsaDxs != 'i' && seg.name().equals("DXS")){
            contextDXS(seg);
            m_context = 17;
            m_modeIsaDxs = 'd';
        }
        else if (m_modeIsaDxs != 'd' && seg.name().equals("GS")){
            contextGS(seg);
            m_context = 33;
        }
        else if (seg.name().equals("ST")){
            contextST(seg);
            m_context = 49;
        }
        else if (seg.name().equals("SE")){
            contextSE(seg);
            m_context = 48;
        }
        else if (m_modeIsaDxs != 'd' && seg.name().equals("GE")){
            contextGE(seg);
            m_context = 32;
        }
        else if (m_modeIsaDxs != 'i' && seg.name().equals("DXE")){
            contextDXE(seg);
            m_context = 16;
            // Closing the envelope resets the mode so either kind can open next.
            m_modeIsaDxs = ' ';
        }
        else if (m_modeIsaDxs != 'd' && seg.name().equals("IEA")){
            contextIEA(seg);
            m_context = 16;
            m_modeIsaDxs = ' ';
        }
    }

    void contextDXS(Segment seg)
      throws IOException {
        // Counters and every version field are cleared first, so nothing from an earlier envelope
        // carries over before the version is read from element 3.
        incrementAllReset();
        setControllingAgency(null);

        setMessageRelease(null);
        setMessageVersion(null);
        setSyntaxRelease(null);
        setCodeListVersion(null);

        m_version = AdapterHelpers.trimWhitespace( seg.getValueRep1(3));
        setSyntaxVersion(m_version);
        setCodeListVersion(m_version);
        setMessageRelease(m_version);
        loadSegments("XSB", m_version, 2);
        loadComposites("XCB", m_version, 2);
        loadElements("XEB", m_version, 2);
        loadSpecial("XHB", m_version, "CTT");
        loadInterceptions(m_version);
        if (getMessageRelease() != null) {
            setMessageVersion(getSyntaxVersion());
            setSyntaxRelease(getMessageRelease());
        }
    }

    void contextGS(Segment seg)
      throws IOException {
        setGroup(seg);

        setControllingAgency( seg.getValueRep1(8));

        m_version = AdapterHelpers.trimWhitespace( seg.getValueRep1(8));
        // Example: a cleaned value parsing to 2040 sets both flags, raises warning E66 and loads
        // the 003030 tables instead. A value of 4010 leaves m_pre00303 false, sets m_pre00402 true
        // and keeps the version.
        String cleaned = cleanISA12(m_version,6);
        m_pre00303 = AdapterHelpers.toInteger(cleaned) < 3030;
        m_pre00402 = AdapterHelpers.toInteger(cleaned) < 4020;
        if (m_pre00303) {
            m_edi.warning(Erc.E66, new StandardContext((StandardSegment)seg,
              8, 0, 0, 1), getName(), m_version, "003030");
            m_version = "003030";
        }
        setCodeListVersion(m_version);
        setMessageRelease(m_version);
        // Load the tables for this version
        loadSegments("XSB", m_version, 2);
        loadComposites("XCB", m_version, 2);
        loadElements("XEB", m_version, 2);
        loadSpecial("XHB", m_version, "CTT");
        loadInterceptions(m_version);
        // Runs only when the release set just above is non-null.
        if (getMessageRelease() != null) {
            setMessageVersion(getSyntaxVersion());
            setSyntaxRelease(getMessageRelease());
        }
    }

    void contextDXE(Segment s)
      throws IOException {
    }

    // Fill in control number and count of the DXE trailer
    @Override
	protected void autofill(Segment seg, boolean backwards)
      throws IOException {
        if (m_edi.getAuto()) {
            // DXE element 1 is copied from DXS element 4, and element 2 from the "am" source;
            // super.autofill still runs afterwards for every segment, DXE included.
            if (seg.name().equals("DXE")) {
                autofill(seg, "DXE", 1, 0, "DXS", 4, 0, null);
                autofill(seg, "DXE", 2, 0, "am", 0, 0, null);
            }
        }
        super.autofill(seg, backwards);
    }
    // Check control number and count of the DXE trailer
    @Override
	protected void validate(Segment seg) throws ConverterException {
        // Without strict checks nothing is validated, not even through the superclass.
        if (!m_edi.getChecksStrict()) return;

        // DXE is checked only here and is not passed on to super.validate.
        if (seg.name().equals("DXE")) {
            validate(seg, "DXE", 1, 0, '=', "DXS", 4, 0,
              "Transmission Control Number in %1 and %2 should have same value");
            validate(seg, "DXE", 2, 0, '#', "am", 0, 0,
              "%1 count of %3 incorrect; should have been %4");
        } else {
            super.validate( seg);
        }
    }

    public static String getVersions() {
        return "004010UCS";
    }

    public static String getMessages(String version) {
        // The version argument is ignored; each newline-separated entry has the form
        // version=message code=name.
        return "004010UCS=894=Delivery/Return Base Record\n004010UCS=895=Delivery/Return Acknowledgment & Adjustment";
    }
}
