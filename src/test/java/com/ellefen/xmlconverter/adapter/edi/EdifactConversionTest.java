/*
 * Tests EDIFACT conversion through the command-line entry point and the ConvertToXML API. Each
 * test writes its interchange into the per-test temporary folder and runs CmdLine.main or
 * ConvertToXML.convert. It then checks the XML, the analysis report or the written interchange
 * with DOM and XPath. Fixtures are always written and read as ISO-8859-1, so each character maps
 * to one byte and a round trip can be compared as strings.
 */
package com.ellefen.xmlconverter.adapter.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ellefen.xmlconverter.CmdLine;
import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.AdapterDriver;
import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * EDIFACT D96A ORDERS with the repository data in EDIFACT.pds, through CmdLine and the API, on the
 * path without licence check (dialect=EDIFACT); plain EDI reaches the check and is refused.
 */
public class EdifactConversionTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so tests that reuse names such
     * as "in.edi" never see each other's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tests append colon-separated options to this, e.g. EDI + ":tbl=yes" gives
     * "EDI:dialect=EDIFACT:tbl=yes".
     */
    static final String EDI = "EDI:dialect=EDIFACT";

    /** Two ORDERS messages; segments end with CRLF, as the EDI writer ends them. */
    static final String ORDERS = String.join("'\r\n",
            "UNA:+.? ",
            "UNB+UNOC:3+SENDER1:14+RECEIVER1:14+240115:1030+REF00001",
            "UNH+1+ORDERS:D:96A:UN", "BGM+220+PO12345+9", "DTM+137:20240115:102",
            "NAD+BY+5412345000013::9", "NAD+SU+4012345500004::9",
            "LIN+1++4000862141404:SA", "QTY+21:48", "LIN+2++4000862141411:SA", "QTY+21:12.5",
            "UNS+S", "CNT+2:2", "UNT+12+1",
            "UNH+2+ORDERS:D:96A:UN", "BGM+220+PO12346+9", "DTM+137:20240116:102",
            "NAD+BY+5412345000013::9", "LIN+1++4000862141404:SA", "QTY+21:5",
            "UNS+S", "CNT+2:1", "UNT+9+2", "UNZ+2+REF00001") + "'\r\n";

    /** Quantity qualifier 99 is outside code list 6063. */
    static final String CODE99 = ORDERS.replace("QTY+21:", "QTY+99:");

    /** What /autosef prints for CODE99. */
    static final String SEF99 = ".VER 1.61\n.INI\nDDXC,,EDIFACT,UN,ORDERS-D96A,Created by DDXC AUTOSEF Scanner\n"
            + ".STD ,LS,RE,FX\n.CODES\n6063=%[99]\n.TEXT,ELMS\n6063~99~1~0,0,??99??\n";

    /**
     * Converts to XML and back, checking that no segment tag or data value is lost and that the
     * written interchange is identical.
     */
    @Test
    public void toXmlHoldsEverySegmentAndValueAndFromGivesTheInterchangeBack() throws Exception {
        File in = file("in.edi", ORDERS), xml = path("out.xml"), back = path("back.edi");
        CmdLine.main(new String[] {"/to", "/converter", EDI, "/in", in.getPath(), "/out", xml.getPath()});

        // Expected lists come from the interchange text: each segment is split on '+' and ':', the
        // first part is the tag and the non-empty rest are values; "NAD+BY+5412345000013::9" gives
        // NAD and BY, 5412345000013, 9, with the empty part between "::" dropped.
        List<String> tags = new ArrayList<String>(), values = new ArrayList<String>();
        for (String seg : ORDERS.split("'\r\n")) {
            // The UNA service string advice is not expected among the XML's segments, so it is
            // left out of both lists.
            if (seg.startsWith("UNA")) continue;
            String[] parts = seg.split("[+:]");
            tags.add(parts[0]);
            for (int i = 1; i < parts.length; i++)
                if (parts[i].length() > 0) values.add(parts[i]);
        }
        List<String> xmlTags = new ArrayList<String>(), xmlValues = new ArrayList<String>();
        // Walks the whole output tree in document order, so the comparison checks order as well as
        // content.
        collect(parse(xml).getDocumentElement(), xmlTags, xmlValues);
        assertEquals(tags, xmlTags);
        assertEquals(values, xmlValues);

        CmdLine.main(new String[] {"/from", "/converter", EDI, "/in", xml.getPath(), "/out", back.getPath()});
        // The reverse conversion must reproduce ORDERS exactly, including the UNA line and the
        // CRLF after each segment.
        assertEquals(ORDERS, read(back));
    }

    @Test
    public void aUtf8ByteOrderMarkIsSkipped() throws Exception {
        ConverterFactory factory = new ConverterFactory();
        // Written through ISO-8859-1 by toXml, these three characters become the bytes EF BB BF,
        // the UTF-8 byte order mark; the XML must match that of the unprefixed input.
        assertEquals(toXml(factory.newConvertToXML(EDI), ORDERS),
                toXml(factory.newConvertToXML(EDI), "\u00ef\u00bb\u00bf" + ORDERS));
    }

    @Test
    public void aStrippedCommentEndingInTwoStarsEndsThere() throws Exception {
        ConverterFactory factory = new ConverterFactory();
        // The comment sits directly before message 1's UNH; with strip=yes the result must equal
        // the unchanged interchange.
        assertEquals(toXml(factory.newConvertToXML(EDI), ORDERS), toXml(factory.newConvertToXML(EDI + ":strip=yes"),
                ORDERS.replace("UNH+1+", "/* first order **/UNH+1+")));
    }

    @Test
    public void analyzeReportsTheBadMessageAndTheXmlKeepsTheGoodOne() throws Exception {
        // Only message 2 has "QTY+21:5'" (message 1's quantities are 48 and 12.5), so only message
        // 2 gets the non-numeric value 5X.
        File in = file("in.edi", ORDERS.replace("QTY+21:5'", "QTY+21:5X'"));
        File xml = path("out.xml"), report = path("report.xml");
        CmdLine.main(new String[] {"/to", "/converter", EDI, "/in", in.getPath(), "/out", xml.getPath(),
                "/analyze", "/report", report.getPath()});

        Document rep = parse(report);
        assertEquals("false", xpath(rep, "//Message[@sequence='1']/@errors"));
        assertEquals("true", xpath(rep, "//Message[@sequence='2']/@errors"));
        assertEquals("DDEE0012", xpath(rep, "//Message[@sequence='2']//Segment[@segname='QTY']//ErrorCode"));
        assertEquals("5X", xpath(rep, "//Message[@sequence='2']//Error/Value"));
        assertEquals("37", xpath(rep, "//CONTRL//UCD01")); // 0085: invalid type of characters

        Document out = parse(xml);
        // The bad message is dropped from the XML: one ORDERS remains, and its UNH01 is "1".
        assertEquals("1", xpath(out, "count(//ORDERS)"));
        assertEquals("1", xpath(out, "//ORDERS/UNH/UNH01"));

        // a wrong interchange count: 0085 code 29 at the interchange level of the CONTRL
        File unz = file("unz.edi", ORDERS.replace("UNZ+2+", "UNZ+3+"));
        // The two messages are counted as three in UNZ; the same output and report files are
        // overwritten.
        CmdLine.main(new String[] {"/to", "/converter", EDI + ":strict=yes:auto=never", "/in", unz.getPath(),
                "/out", xml.getPath(), "/analyze", "/report", report.getPath()});
        assertEquals("29", xpath(parse(report), "//CONTRL/UCI/UCI05"));
    }

    /** Message 2 without its BGM, and message 1 ending in the LIN loop without its UNS. */
    @Test
    public void analyzeSkipsOnlyTheMessageThatMissesAMandatorySegment() throws Exception {
        // Message 2 had 9 segments counting UNH and UNT; removing BGM lowers UNT to 8, so the
        // segment count stays right and the missing mandatory segment is the only fault (likewise
        // 12 to 11 for noUns).
        String noBgm = ORDERS.replace("BGM+220+PO12346+9'\r\n", "").replace("UNT+9+2", "UNT+8+2");
        String noUns = ORDERS.replace("UNS+S'\r\nCNT+2:2'\r\nUNT+12+1", "CNT+2:2'\r\nUNT+11+1");
        // Each row holds the edited interchange, the sequence of the bad message, which also names
        // its files, and the sequence of the good one.
        for (String[] c : new String[][] {{noBgm, "2", "1"}, {noUns, "1", "2"}}) {
            File in = file(c[1] + ".edi", c[0]), xml = path(c[1] + ".xml"), report = path(c[1] + "r.xml");
            CmdLine.main(new String[] {"/to", "/converter", EDI, "/in", in.getPath(), "/out", xml.getPath(),
                    "/analyze", "/report", report.getPath()});

            Document rep = parse(report);
            // The fault is reported at message level only, not against the interchange.
            assertEquals("false", xpath(rep, "//Interchange/@errors"));
            assertEquals("true", xpath(rep, "//Message[@sequence='" + c[1] + "']/@errors"));
            assertEquals("false", xpath(rep, "//Message[@sequence='" + c[2] + "']/@errors"));
            Document out = parse(xml);
            assertEquals("1", xpath(out, "count(//ORDERS)"));
            assertEquals(c[2], xpath(out, "//ORDERS/UNH/UNH01"));
        }
    }

    @Test
    public void autosefWritesAnExtensionNamingTheCodeOutsideTheList() throws Exception {
        File in = file("in.edi", CODE99);
        // With no /out, the generated SEF is printed to standard output; CRLF is normalised so the
        // comparison holds on any line ending.
        assertEquals(SEF99, printed(false, "/autosef", "/converter", EDI + ":tbl=yes", "/in", in.getPath()).replace("\r\n", "\n"));

        // A relative /out is a file in the current folder (the build's target folder here).
        File relative = new File("target", tmp.getRoot().getName() + ".sef");
        try {
            CmdLine.main(new String[] {"/autosef", "/converter", EDI + ":tbl=yes", "/in", in.getPath(),
                    "/out", relative.getPath()});
            assertEquals(SEF99, read(relative).replace("\r\n", "\n"));
        } finally {
            relative.delete();
        }
    }

    @Test
    public void sefExtensionLetsTheCodeThrough() throws Exception {
        File sef = file("ext.sef", SEF99);
        ConverterFactory factory = new ConverterFactory();
        ConverterException refused = assertThrows(ConverterException.class,
                () -> toXml(factory.newConvertToXML(EDI + ":tbl=yes"), CODE99));
        // Without an extension, qualifier 99 is refused with EDI error number 8.
        assertEquals(8, ((EDIConverterException) refused).getError());

        // The extension is supplied once by the user= option as a file URI and once through the
        // configuration; either must let all three QTY segments (two in message 1, one in message
        // 2) keep 99.
        String byUser = toXml(factory.newConvertToXML(EDI + ":tbl=yes:user=" + sef.toURI()), CODE99);
        ConvertToXML configured = factory.newConvertToXML(EDI + ":tbl=yes");
        configured.getConfiguration().setEDIExtension(new StreamSource(sef));
        String byConfiguration = toXml(configured, CODE99);
        for (String xml : new String[] {byUser, byConfiguration})
            assertEquals("3", xpath(parseString(xml), "count(//QTY0101[.='99'])"));
    }

    @Test
    public void ediWithoutDialectIsRefusedByTheLicenceCheck() throws Exception {
        File in = file("in.edi", ORDERS);
        // Plain "EDI" without a dialect reaches the licence check, whose refusal is printed to
        // standard error.
        assertEquals("No licence: this converter (feature 2) is not licensed.",
                printed(true, "/to", "/converter", "EDI", "/in", in.getPath(), "/out", path("out.xml").getPath()).trim());
    }

    /** EANCOM holds a UNB until a UNH names the version; with no UNH it is written when the document ends. */
    @Test
    public void eancomInterchangeWithoutMessagesKeepsItsHeader() throws Exception {
        String xml = "<EDIFACT><UNB><UNB01><UNB0101>UNOC</UNB0101><UNB0102>4</UNB0102></UNB01>"
                + "<UNB02><UNB0201>SENDER1</UNB0201><UNB0202>14</UNB0202></UNB02>"
                + "<UNB03><UNB0301>RECEIVER1</UNB0301><UNB0302>14</UNB0302></UNB03>"
                + "<UNB04><UNB0401>20240115</UNB0401><UNB0402>1030</UNB0402></UNB04><UNB05>REF00001</UNB05></UNB></EDIFACT>";
        // UNZ gets the count 0 and repeats the reference from UNB05; the output bytes are read as
        // ISO-8859-1.
        assertEquals("UNA:+.? '\r\nUNB+UNOC:4+SENDER1:14+RECEIVER1:14+20240115:1030+REF00001'\r\nUNZ+0+REF00001'\r\n",
                new String(AdapterDriver.fromXml("EDI:dialect=EANCOM", xml), "ISO-8859-1"));
    }

    /** What CmdLine prints to the standard output, or to the standard error. */
    static String printed(boolean stderr, String... args) throws Exception {
        // The stream being replaced is kept so that it can be restored afterwards.
        PrintStream saved = stderr ? System.err : System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints is in the buffer before it is read.
        PrintStream to = new PrintStream(printed, true);
        try {
            if (stderr) System.setErr(to); else System.setOut(to);
            CmdLine.main(args);
        } finally {
            // Restored in finally so later tests print normally even when main throws.
            if (stderr) System.setErr(saved); else System.setOut(saved);
        }
        return printed.toString("ISO-8859-1");
    }

    /**
     * A wrong code, a broken relation rule (NAD.V=D3(020,040)), a missing mandatory BGM and a bad
     * number, each reported with its error number at its segment, and its text filled in.
     */
    @Test
    public void errorsAreReportedWithTheirNumbersAndTexts() throws Exception {
        // Four faults in one interchange: DTM qualifier 999, NAD SU reduced to its qualifier,
        // message 2's BGM removed, and QTY 5X.
        String bad = ORDERS.replace("DTM+137:20240115:102", "DTM+999:20240115:102")
                .replace("NAD+SU+4012345500004::9", "NAD+SU")
                .replace("BGM+220+PO12346+9'\r\n", "").replace("QTY+21:5'", "QTY+21:5X'");
        final List<String> seen = new ArrayList<String>();
        final List<String> texts = new ArrayList<String>();
        ConvertToXML c = new ConverterFactory().newConvertToXML(EDI + ":tbl=yes:intra=yes");
        c.getConfiguration().setConverterListener(new ConverterListener() {
            // Warnings and fatal errors fail the test; only errors are recorded, as
            // "number@segment" with their message text.
            public void warning(ConverterException e) { fail(e); }
            public void error(ConverterException e) {
                EDIConverterException x = (EDIConverterException) e;
                seen.add(x.getError() + "@" + x.getSegmentNumber());
                texts.add(x.getMessage());
            }
            public void fatalError(ConverterException e) { fail(e); }
            private void fail(ConverterException e) { throw new AssertionError(e.getMessage()); }
        });
        toXml(c, bad);
        // segments 5 and 7 are DTM and NAD SU of message 1 (NAD BY, segment 6, keeps the rule);
        // 16 is the DTM where message 2's BGM should be, 19 its QTY
        assertEquals(Arrays.asList("8@5", "108@7", "3@16"), seen.subList(0, 3));
        // The QTY error only has to be present, not at a fixed place in the list.
        assertTrue(seen.toString(), seen.contains("12@19"));
        for (String text : texts)
            assertFalse(text, text.matches("(?s).*(%\\d|Unable to find).*"));
    }

    private static String toXml(ConvertToXML c, String edi) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding as ISO-8859-1 turns each character into exactly one byte, so characters from
        // 0x80 to 0xFF reach the converter as single bytes.
        c.convert(new StreamSource(new java.io.ByteArrayInputStream(edi.getBytes("ISO-8859-1"))),
                new StreamResult(out));
        return out.toString("UTF-8");
    }

    /** Segment tags (three capitals) and leaf values in document order; comments are left out. */
    private static void collect(Element e, List<String> tags, List<String> values) {
        // Only names of exactly three capitals count as segment tags; element names such as UNH01
        // or QTY0101 do not match.
        if (e.getTagName().matches("[A-Z]{3}")) tags.add(e.getTagName());
        // An element without element children is a leaf and adds its text, even when that text is
        // empty.
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                leaf = false;
                collect((Element) n, tags, values);
            }
        if (leaf) values.add(e.getTextContent());
    }

    private static String xpath(Document d, String expr) throws Exception {
        // Evaluated to a string, so counts come back as "1" or "3" and attributes as their text.
        return XPathFactory.newInstance().newXPath().evaluate(expr, d);
    }

    private static Document parse(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    private static Document parseString(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
    }

    private File path(String name) {
        return new File(tmp.getRoot(), name);
    }

    private File file(String name, String content) throws Exception {
        File f = path(name);
        // Written as ISO-8859-1 to match read(), so a string written and read back is unchanged.
        Files.write(f.toPath(), content.getBytes("ISO-8859-1"));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }
}
