package com.ellefen.xmlconverter.adapter.edi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.edi.x12.UCS;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Message;
import com.ellefen.xmlconverter.meta.Version;
import com.ellefen.xmlconverter.reflection.EDIDialect;
import com.ellefen.xmlconverter.reflection.EDIMessage;
import com.ellefen.xmlconverter.reflection.EDIVersion;
import com.ellefen.xmlconverter.sefeditor.PDSCache;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.UUEncode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * X12 (with HIPAA and UCS), HL7 and TRADACOMS on their data in X12.pds, HL7.pds and EDIFACT.pds,
 * through the parts that run without the licence check their conversions make: the metadata API,
 * the SEF editor's PDSCache, the data-type checks and each dialect's tokenizer, all on the
 * unchecked dialect instances of AdapterMap.getDialectInstance.
 */
public class X12Hl7TradacomsDataTest {

    /** The dialect as EDI sets it up for a run: configuration, len=yes, dictionary, tokenizer. */
    static Dialect load(String name, String version) throws Exception {
        Dialect d = AdapterMap.getDialectInstance(name);
        EDI edi = d.getEDI();
        edi.setConfiguration(new ConverterFactory().getConfiguration().getCopy());
        edi.setAdapterParam("len", "yes");
        edi.updateParams();
        d.setVersionInfo(d.createSchemaGenVersionInfo(version, null, null));
        d.loadDictionary(null);
        edi.setEDITokenizer(d.createEDITokenizer(edi));
        return d;
    }

    /** version=message=description lines of the meta and the reflection API. */
    static String metadata(String dialect, String version) throws Exception {
        com.ellefen.xmlconverter.meta.Dialect d = new ConverterFactory().getDialect(dialect);
        StringBuilder sb = new StringBuilder();
        for (Version v : d.getVersions())
            for (Message m : v.getMessages())
                sb.append(v.getName()).append('=').append(m.getName()).append('=').append(m.getDescription()).append('\n');
        for (EDIDialect ed : EDIDialect.getEDIDialects())
            if (ed.getName().equals(dialect))
                for (EDIVersion ev : ed.getVersions())
                    if (ev.getName().equals(version))
                        for (EDIMessage em : ev.getEDIMessages())
                            sb.append("reflection ").append(em.getName()).append('=').append(em.getDescription()).append('\n');
        return sb.toString();
    }

    static String[] check(Dialect d, boolean toEDI, String seg, int pos, int sub, String value) throws Exception {
        Tree3 t = d.getStructure(seg);
        return d.typecheck(toEDI, new EDIContext(seg, d, 1), sub == 0 ? t.get(pos) : t.get(pos, sub), value);
    }

    static void reject(final Dialect d, final String seg, final int pos, final int sub, final String value) {
        assertThrows(seg + pos + '.' + sub + ' ' + value, ConverterException.class, () -> check(d, false, seg, pos, sub, value));
    }

    static Segment segment(Dialect d, String text) throws Exception {
        return d.createSegment(text.substring(0, 3).replaceAll("[^A-Z0-9].*", ""), new StrBuilder(text), 1, 1);
    }

    static String value(Segment sg, int pos, int sub, int tri, int rep) {
        return sg.getTokenValue(new StandardAddress(pos, sub, tri, rep));
    }

    // ---------------------------------------------------------------- X12 (HIPAA, UCS)

    @Test
    public void x12Metadata() throws Exception {
        assertEquals("003040=850=Purchase Order\nreflection 850=Purchase Order\n", metadata("X12", "003040"));
        assertEquals("004010X098A1=837=Health Care Claim: Professional\n"
                + "reflection 837=Health Care Claim: Professional\n", metadata("HIPAA", "004010X098A1"));
        // XML written from a DXS interchange has the root UCS, which reads back through AdapterMap
        assertTrue(AdapterMap.getDialectInstance("ucs") instanceof UCS);
    }

    @Test
    public void x12PdsCache() throws Exception {
        assertEquals("003040", PDSCache.getVersions("X12"));
        assertEquals("003040=850=Purchase Order", PDSCache.getMessages("X12", "003040", null));
        assertTrue(PDSCache.getMessages("UCS", "004010UCS", null).startsWith("004010UCS=894=Delivery/Return Base Record\n"));
        PDSCache p = PDSCache.createPDSCache("X12", "003040");
        assertEquals(".SETS\n850=^[ST,M][BEG,M][REF,,12][DTM,,10]{N1:200[N1][N3,,2][N4]}"
                + "{PO1:100000[PO1,M][PID,,1000]}{CTT[CTT]}[SE,M]\n.TEXT,SETS\n850,0,Purchase Order\n",
                p.getMessageDefinition("850", null, false));
        assertEquals(".SEGS\nN1=[98,M][93][66][67]+R0203P0304\n.TEXT,SEGS\nN1,0,Name\n", p.getSegmentDefinition("N1", null, false));
        assertEquals(".SEGS\nDXS=[142,M][479,M][480,M][28,M][124][I14]\n.TEXT,SEGS\nDXS,0,Application Header\n",
                p.getSegmentDefinition("DXS", null, false));
        assertEquals("C040=Reference Identifier", p.getCompositeItems());
        assertTrue(p.getAtomicItems().contains("\n330=Quantity Ordered\n"));
        assertEquals("AN,B,DT,ID,N,N0,N1,N2,N3,N4,N5,N6,N7,N8,N9,R,TM", p.getDatatypes());
        assertTrue(p.getCodeListDefinition("353", null, false).contains("\n353~00~1~0,0,Original\n"));
    }

    @Test
    public void x12TypeChecks() throws Exception {
        Dialect d = load("X12", "003040");
        assertArrayEquals(new String[] {"920131", "1992-01-31"}, check(d, false, "BEG", 5, 0, "920131")); // DT
        assertEquals("920131", check(d, true, "BEG", 5, 0, "1992-01-31")[0]);
        assertEquals("00", check(d, false, "BEG", 1, 0, "00")[0]);                                      // ID
        assertEquals("12", check(d, false, "CTT", 1, 0, "12")[0]);                                      // N0
        assertEquals("000000001", check(d, true, "ISA", 13, 0, "1")[0]);
        assertEquals("12.5", check(d, false, "PO1", 2, 0, "12.5")[0]);                                  // R
        assertEquals("12:30:00.00", check(d, false, "DTM", 3, 0, "1230")[1]);                           // TM
        assertEquals("038", check(d, false, "REF", 4, 2, "038")[0]);                                    // AN
        reject(d, "BEG", 5, 0, "921331");
        reject(d, "BEG", 1, 0, "0a");
        reject(d, "BEG", 1, 0, "ABC");
        reject(d, "CTT", 1, 0, "1x");
        reject(d, "PO1", 2, 0, "1.2.5");
        reject(d, "DTM", 3, 0, "2460");
        reject(d, "BEG", 3, 0, "12345678901234567890123");
    }

    @Test
    public void x12Tokenizer() throws Exception {
        Dialect d = load("X12", "003040");
        Symbol s = d.getSymbol();
        s.setElement('*', 3);
        s.setComponent('>', 3);
        s.setSegment('~', 3);
        s.offRelease(4);
        s.offRepeat(4);
        Segment n1 = segment(d, "N1*ST*ACME WIDGETS*92*1234");
        assertEquals("ACME WIDGETS", value(n1, 2, 0, 0, 1));
        assertEquals("1234", value(n1, 4, 0, 0, 1));
        Segment ref = segment(d, "REF*DP*038**DP>12>IA>99");
        assertNull(value(ref, 3, 0, 0, 1));
        assertEquals("12", value(ref, 4, 2, 0, 1));
        assertEquals("99", value(ref, 4, 4, 0, 1));
        Segment isa = segment(d, "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *920131*1230*U*00304*000000001*0*T*>");
        assertEquals("SENDER         ", value(isa, 6, 0, 0, 1));
        assertEquals("T", value(isa, 15, 0, 0, 1));
        assertNull(value(isa, 16, 1, 0, 1)); // ISA16 is the component separator, not a split
        Segment bin = segment(d, "BIN*5*a*>~b");
        assertEquals("a*>~b", value(bin, 2, 0, 0, 1));
        byte[] bytes = "two uuencoded lines, 0x00 \u0000 and 0xFF \u00ff, of binary data".getBytes("ISO-8859-1");
        String uue = new String(UUEncode.uuencode(bytes, 0, bytes.length, "\r\n"));
        Segment bds = segment(d, "BDS*UUE*" + uue.length() + "*" + uue);
        assertEquals(new String(bytes, "ISO-8859-1"), value(bds, 3, 0, 0, 1)); // two lines, decoded at an offset
        assertThrows(ConverterException.class, () -> value(segment(d, "BDS*UUE*3*#ab"), 3, 0, 0, 1)); // 3 bytes need 4 characters
        // a bad hex digit (BDS has no structure here) is reported, read as 0, and decoding goes on
        final List<Integer> errors = new ArrayList<Integer>();
        d.getEDI().setConverterListener(new ConverterListener() {
            public void warning(ConverterException e) { }
            public void error(ConverterException e) { errors.add(((EDIConverterException) e).getError()); }
            public void fatalError(ConverterException e) throws ConverterException { throw e; }
        });
        assertEquals("\u0000\u001f", value(segment(d, "BDS*HDC*4*0G1F"), 3, 0, 0, 1));
        assertEquals("[15]", errors.toString());
    }

    @Test
    public void hipaa837AndEnvelope() throws Exception {
        PDSCache p = PDSCache.createPDSCache("HIPAA", "004010X098A1");
        assertEquals(".SETS\n837=^[ST,M][BHT,M][REF,,3]{NM1:10[NM1][N3,,2][N4][REF,,2][PER,,2]}{HL:>1[HL,M][SBR]"
                + "{NM1:10[NM1][N3,,2][N4][DMG][REF,,20]}{CLM:100[CLM][DTP,,150][REF,,30][HI,,25]{LX:>1[LX,M][SV1][DTP,,5]}}}"
                + "[SE,M]\n.TEXT,SETS\n837,0,Health Care Claim\n", p.getMessageDefinition("837", null, false));
        assertTrue(p.getSegmentDefinition("ISA", null, false).startsWith(".SEGS\nISA=[I01,M][I02,M][I03,M]"));
        // the ISA (ISA12 00401) sets the version to 004010 and is then read with its tables
        Dialect d = load("HIPAA", "004010X098A1");
        d.getSymbol().setElement('*', 3);
        d.getSymbol().setComponent(':', 3);
        Segment isa = segment(d, "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *040115*1230*U*00401*000000001*0*T*:");
        d.deduceContext(isa);
        assertEquals("004010", d.getVersionInfo().getInternalVersion());
        assertEquals(16, d.getStructure("ISA").size());
        assertTrue(String.valueOf(d.decodeValue(d.getStructure("ISA").get(12).table(), "00401")).endsWith("October 1997"));
    }

    // ---------------------------------------------------------------- HL7

    @Test
    public void hl7Metadata() throws Exception {
        assertEquals("2.5=ADT_A01=ADT/ACK - Admit/Visit Notification\n"
                + "reflection ADT_A01=ADT/ACK - Admit/Visit Notification\n", metadata("HL7", "2.5"));
        assertEquals("ADT_A01", new ConverterFactory().getDialect("HL7").getVersion("2.5").getMessage("ADT^A01").getName());
    }

    @Test
    public void hl7PdsCache() throws Exception {
        assertEquals("2.5=ADT_A01=ADT/ACK - Admit/Visit Notification", PDSCache.getMessages("HL7", "2.5", null));
        PDSCache p = PDSCache.createPDSCache("HL7", "2.5");
        assertEquals(".SETS\nADT_A01=^[MSH,M][EVN,M][PID,M][PV1,M]\n.TEXT,SETS\nADT_A01,0,ADT/ACK - Admit/Visit Notification\n",
                p.getMessageDefinition("ADT_A01", null, false));
        assertEquals(".SEGS\nPID=[00104][00105][00106,M,>1][00107,,>1][00108,M,>1][00109,,>1][00110][00111]\n"
                + ".TEXT,SEGS\nPID,0,Patient Identification\n", p.getSegmentDefinition("PID", null, false));
        assertTrue(p.getCompositeItems().contains("\nCX=Extended Composite ID with Check Digit\nCX_4=Assigning Authority\n"));
        assertTrue(p.getAtomicItems().contains("\nCX_1=ID Number\n"));
        assertTrue(p.getAtomicItems().contains("\n00111=Administrative Sex\n"));
        assertEquals("DT,DTM,FT,GTS,ID,IS,NM,SI,ST,TM,TN,TX", p.getDatatypes());
        assertTrue(p.getCodeListDefinition("U0001", null, false).contains("\nU0001~M~1~0,0,Male\n"));
    }

    @Test
    public void hl7TypeChecks() throws Exception {
        Dialect d = load("HL7", "2.5");
        assertEquals("1", check(d, false, "PID", 1, 0, "1")[0]);                                             // SI
        assertEquals("1980-01-31T12:30:00", check(d, false, "PID", 7, 1, "198001311230")[1]);                // DTM
        assertEquals("19800131", check(d, true, "PID", 7, 1, "1980-01-31")[0]);
        assertArrayEquals(new String[] {"19800131123015.05", "1980-01-31T12:30:15.05"},
                check(d, false, "PID", 7, 1, "19800131123015.05"));                                     // DTM fraction
        assertEquals("F", check(d, false, "PID", 8, 0, "F")[0]);                                             // IS
        assertEquals("A01", check(d, false, "EVN", 1, 0, "A01")[0]);                                         // ID
        assertEquals("JOHN", check(d, false, "PID", 5, 2, "JOHN ")[0]);                                      // ST
        reject(d, "PID", 1, 0, "x");
        reject(d, "PID", 1, 0, "12345");
        reject(d, "PID", 7, 1, "19801331");
        reject(d, "PID", 7, 1, "1980013");
        reject(d, "PID", 8, 0, "FF");
        reject(d, "MSH", 10, 0, "123456789012345678901");
        // Table 0076 (message code) is the message type table HMB of the version
        assertEquals("ADT message", d.decodeValue(d.getStructure("MSH").get(9, 1).table(), "ADT"));
    }

    @Test
    public void hl7Tokenizer() throws Exception {
        Dialect d = load("HL7", "2.5");
        Symbol s = d.getSymbol();
        s.setElement('|', 3);
        s.setComponent('^', 3);
        s.setRepeat('~', 3);
        s.setRelease('\\', 3);
        s.setTertiary('&', 3);
        s.setSegment('\r', 3);
        Segment msh = segment(d, "MSH|^~\\&|APP|FAC|||20240115103000||ADT^A01^ADT_A01|MSG1|P|2.5");
        assertEquals("APP", value(msh, 3, 0, 0, 1));
        assertEquals("A01", value(msh, 9, 2, 0, 1));
        assertEquals("2.5", value(msh, 12, 0, 0, 1));
        Segment pid = segment(d, "PID|1||123^^^HOSP&1.2.3~456||DOE^JOHN||19800131|M|A\\F\\B|\"\"");
        assertEquals("123", value(pid, 3, 1, 0, 1));
        assertEquals("1.2.3", value(pid, 3, 4, 2, 1));
        assertEquals("456", value(pid, 3, 0, 0, 2));
        assertEquals("A|B", value(pid, 9, 0, 0, 1));
        assertEquals("", value(pid, 10, 0, 0, 1));
        // From the third field of QPD on, field separators separate repeats of QPD.3
        Segment qpd = segment(d, "QPD|Q1|T1|A|B");
        assertEquals("B", value(qpd, 3, 0, 0, 2));
        assertNull(value(qpd, 4, 0, 0, 1));
        // \Mxxxxxx\ (a multi-byte character) is kept as it stands, reading and writing
        pid = segment(d, "PID|1||123||DOE^JOS\\M00C3A9\\");
        assertEquals("JOS\\M00C3A9\\", value(pid, 5, 2, 0, 1));
        StrBuilder sb = new StrBuilder();
        pid.escape("JOS\\M00C3A9\\", sb, null);
        assertEquals("JOS\\M00C3A9\\", sb.toString());
    }

    // ---------------------------------------------------------------- TRADACOMS

    @Test
    public void tradacomsMetadata() throws Exception {
        assertEquals("9=ORDERS=Order File\nreflection ORDERS=Order File\n", metadata("TRADACOMS", "9"));
        List<String> set = new ArrayList<String>();
        for (Message m : new ConverterFactory().getDialect("TRADACOMS").getVersion("9").getMessage("ORDERS").getTradacomsSet())
            set.add(m.getVersion() + " " + m.getName() + " " + m.getTradacomsCount() + (m.getTradacomsMandatory() ? "!" : "?")
                    + " " + m.getDescription());
        assertEquals("[9 ORDHDR 1! Order File Header, 9 ORDERS 0! Customer Order, 9 ORDTLR 1! Order File Trailer, "
                + "2 RSGRSG 1? Reconciliation Message]", set.toString());
    }

    @Test
    public void tradacomsPdsCache() throws Exception {
        assertEquals("9=ORDERS=Order File", PDSCache.getMessages("TRADACOMS", "9", null));
        PDSCache p = PDSCache.createPDSCache("TRADACOMS", "9");
        assertEquals("9=ORDERS=Customer Order\n9=ORDHDR=Order File Header\n9=ORDTLR=Order File Trailer", p.getMessages());
        assertEquals(".SETS\nORDERS=^[MHD,M][CLO,M][ORD,M][DIN]{1:9999[OLD,M]}[OTR,M][MTR,M]\n.TEXT,SETS\nORDERS,0,Order File\n",
                p.getMessageDefinition("ORDERS", null, false));
        assertEquals(".SEGS\nOLD=[SEQA,M][SPRO,M][UNOR][OQTY,M][OUCT][TDES]\n.TEXT,SEGS\nOLD,0,Order Line Details\n",
                p.getSegmentDefinition("OLD", null, false));
        assertTrue(p.getCompositeItems().contains("\nOQTY=Quantity Ordered\n"));
        assertTrue(p.getAtomicItems().contains("\nOQTY1=Number of Traded Units Ordered\n"));
        assertEquals("DT,NM,SI,TM,AN,EAN,ID,N1,N2,N3,N4,N5,N6,N7,N8,N9", p.getDatatypes());
        assertTrue(p.getCodeListDefinition("TCDE", null, false).contains("\nTCDE~0430~1~0,0,New Orders\n"));
    }

    @Test
    public void tradacomsTypeChecks() throws Exception {
        Dialect d = load("TRADACOMS", "9");
        assertArrayEquals(new String[] {"240131", "2024-01-31"}, check(d, false, "STX", 4, 1, "240131")); // DT
        assertEquals("12:30:00", check(d, false, "STX", 4, 2, "123000")[1]);                              // TM
        assertEquals("1.2345", check(d, false, "OLD", 5, 0, "12345")[0]);                                 // N4
        assertEquals("12345", check(d, true, "OLD", 5, 0, "1.2345")[0]);
        assertEquals("1.5", check(d, false, "OLD", 4, 2, "1500")[0]);                                     // N3
        assertEquals("1", check(d, false, "OLD", 1, 0, "1")[0]);                                          // SI
        assertEquals("5012345678900", check(d, false, "OLD", 2, 1, "5012345678900")[0]);                  // EAN
        assertEquals("ORDHDR", check(d, false, "MHD", 2, 1, "ORDHDR")[0]);                                // ID
        assertEquals("REF1", check(d, false, "STX", 5, 0, "REF1")[0]);                                    // AN
        reject(d, "STX", 4, 1, "241331");
        reject(d, "STX", 4, 2, "256000");
        reject(d, "OLD", 5, 0, "12x45");
        reject(d, "OLD", 1, 0, "A");
        reject(d, "OLD", 2, 1, "501234567890");
        reject(d, "MHD", 2, 1, "ord-hd");
        reject(d, "STX", 5, 0, "123456789012345");
    }

    @Test
    public void tradacomsTokenizer() throws Exception {
        Dialect d = load("TRADACOMS", "9");
        Symbol s = d.getSymbol();
        s.setFollowing('=', 1);
        s.setElement('+', 1);
        s.setComponent(':', 1);
        s.setSegment('\'', 1);
        s.setRelease('?', 1);
        Segment stx = segment(d, "STX=ANAA:1+5000000000000:SENDER+5000000000001:RECEIVER+240131:123000+REF1");
        assertEquals("ANAA", value(stx, 1, 1, 0, 1));
        assertEquals("SENDER", value(stx, 2, 2, 0, 1));
        assertEquals("123000", value(stx, 4, 2, 0, 1));
        assertEquals("REF1", value(stx, 5, 0, 0, 1));
        Segment old = segment(d, "OLD=1+5012345678900:AB?+C+10:1500:KGM++12345+WIDGET?:BLUE");
        assertEquals("AB+C", value(old, 2, 2, 0, 1));
        assertEquals("1500", value(old, 3, 2, 0, 1));
        assertNull(value(old, 4, 0, 0, 1));
        assertEquals("WIDGET:BLUE", value(old, 6, 0, 0, 1));
    }
}
