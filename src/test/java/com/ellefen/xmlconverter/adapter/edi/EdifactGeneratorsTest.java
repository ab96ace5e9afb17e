/*
 * Runs the EDI generators for schema, XHTML, XQuery and sample output, both through CmdLine
 * options and through ConverterFactory methods. Every file lands in a per-test temporary folder.
 * Results are checked by substring, by XPath on the parsed XHTML, and by validating XML against a
 * generated XSD. Generators are thus checked against each other: converted and sampled XML must
 * pass the schema produced for the same URL or Message. Command-line and API output of one
 * generator must also match exactly.
 */
package com.ellefen.xmlconverter.adapter.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.CmdLine;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.meta.Message;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The EDI generators (schema, XHTML, XQuery, samples) for EDIFACT, EANCOM, IATA and EDIG@S, run
 * on the repository tables under src/main/pds, through CmdLine and ConverterFactory.
 */
public class EdifactGeneratorsTest {
    /**
     * Each test gets a fresh root folder, so reusing file names such as "d.xsd" across tests
     * cannot collide.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names dialect, version and message in one converter URL. Tests append ":data=minimal" to it
     * to select the sample mode.
     */
    static final String URL = "EDI:dialect=EDIFACT:version=D96A:message=ORDERS";
    /**
     * Holds nine segments from UNH through UNT (UNH, BGM, DTM, NAD, LIN, QTY, UNS, CNT, UNT),
     * matching the 9 in UNT. The UNA line sets the separators the tokenizer reads.
     */
    static final String ORDERS = "UNA:+.? '\nUNB+UNOC:3+SENDER1:14+RECEIVER1:14+240115:1030+REF1'\n"
            + "UNH+1+ORDERS:D:96A:UN'\nBGM+220+PO12345+9'\nDTM+137:20240115:102'\nNAD+BY+5412345000013::9'\n"
            + "LIN+1++4000862141404:SA'\nQTY+21:48'\nUNS+S'\nCNT+2:1'\nUNT+9+1'\nUNZ+1+REF1'\n";

    /**
     * JUnit creates a new instance for each test method, so each test has its own factory.
     */
    final ConverterFactory factory = new ConverterFactory();

    @Test
    public void schemaValidatesTheToXmlOfAMatchingInterchange() throws Exception {
        File xml = path("orders.xml"), xsd = path("orders.xsd");
        // Only the dialect is named here. The version and message come from the UNH inside the
        // interchange, which is why the XSD built from URL still validates the result.
        run("/to", "/converter", "EDI:dialect=EDIFACT", "/in", file("orders.edi", ORDERS).getPath(), "/out", xml.getPath());
        run("/schema", "/converter", URL, "/out", xsd.getPath());
        // Element names join segment tag and position, and each value carries the data element
        // number and name as a comment.
        assertTrue(read(xml).contains("<BGM02><!--1004: Document/message number-->PO12345</BGM02>"));
        validate(read(xsd), read(xml));
        // the meta.Message form names the same dialect, version and message
        validate(schema("EDI", message("EDIFACT", "D96A", "ORDERS")), read(xml));
    }

    @Test
    public void schemaFromTheInterchangeGivenWithIn() throws Exception {
        File in = file("orders.edi", ORDERS), fromUrl = path("url.xsd"), fromIn = path("in.xsd");
        run("/schema", "/converter", URL, "/out", fromUrl.getPath());
        run("/schema", "/converter", "EDI:dialect=EDIFACT", "/in", in.getPath(), "/out", fromIn.getPath());
        // The schema derived from the interchange's UNH must match byte for byte the one built
        // from the explicit URL.
        assertEquals(read(fromUrl), read(fromIn));
    }

    @Test
    public void xhtmlDocumentsTheMessage() throws Exception {
        File html = path("orders.html");
        run("/html", "/converter", URL, "/out", html.getPath());
        // The default DocumentBuilderFactory is not namespace-aware, so the plain
        // "/html/head/title" path matches without prefixes.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(html);
        assertEquals("D96A ORDERS: Purchase order message", xpath(doc, "/html/head/title"));
        assertEquals("Segment NAD: Name and address", xpath(doc, "//a[@name='sNAD']"));
        assertEquals("Composite C507: Date/time/period", xpath(doc, "//a[@name='cC507']"));
        // Finds the table cell holding code 220 and reads the description in the cell next to it.
        assertEquals("Order", xpath(doc, "//td[.='220']/following-sibling::td[1]"));
        assertEquals("Loop 25", xpath(doc, "//td[.='Loop 25']"));
    }

    @Test
    public void xqueryWritesTheMessageTemplate() throws Exception {
        File xq = path("orders.xq");
        run("/xquery", "/converter", URL, "/out", xq.getPath());
        String text = read(xq);
        assertTrue(text.startsWith("declare function local:thisDate($size as xs:integer) as xs:string {"));
        assertTrue(text.contains("declare option ellefen:serialize \"method=EDI\";"));
        assertTrue(text.contains("<UNB0401><!--0017: Date of preparation-->{ local:thisDate(6) }</UNB0401>"));
        assertTrue(text.contains("<UNH0203><!--0054: Message type release number-->96A</UNH0203>"));
        assertTrue(text.trim().endsWith("</EDIFACT>"));
        StringWriter w = new StringWriter();
        // The API form, given a Message instead of a URL, must write exactly the text the /xquery
        // option wrote.
        factory.newXQueryGenerator("EDI", message("EDIFACT", "D96A", "ORDERS")).getXQuery(new StreamResult(w));
        assertEquals(text, w.toString());
    }

    @Test
    public void sampleXmlIsValidAgainstTheSchema() throws Exception {
        String xsd = schema(URL, null);
        StringWriter minimal = new StringWriter(), random = new StringWriter();
        // One sample comes from the URL with data=minimal, the other from a Message with
        // data=random; both are checked against the same schema.
        factory.newSampleGenerator(URL + ":data=minimal").getSample(new StreamResult(minimal));
        factory.newSampleGenerator("EDI:data=random", message("EDIFACT", "D96A", "ORDERS")).getSample(new StreamResult(random));
        for (String sample : new String[] {minimal.toString(), random.toString()}) {
            validate(xsd, sample);
            assertTrue(sample.contains("<UNH0201><!--0065: Message type identifier-->ORDERS</UNH0201>"));
        }
    }

    @Test
    public void sampleInterchangeIsReadBackByTo() throws Exception {
        File edi = path("sample.edi");
        // /edi asks /sample for an EDI interchange rather than XML, which is then converted back
        // to XML.
        run("/sample", "/edi", "/converter", URL + ":data=minimal", "/out", edi.getPath());
        String text = read(edi);
        assertTrue(text, text.startsWith("UNA:+.? '") && text.contains("UNH+MESSAGENUMBER+ORDERS:D:96A:UN'"));
        StringWriter xml = new StringWriter();
        // Only the dialect is given, so version and message are again taken from the sample's own
        // UNH.
        factory.newConvertToXML("EDI:dialect=EDIFACT").convert(new StreamSource(edi), new StreamResult(xml));
        // UNH, BGM, DTM, UNS and UNT: the mandatory segments, counted in UNT
        assertTrue(xml.toString().contains("<UNT01><!--0074: Number of segments in the message-->5</UNT01>"));
        validate(schema(URL, null), xml.toString());
    }

    @Test
    public void unknownVersionOrMessageIsRefused() throws Exception {
        // The first URL pairs EANCOM with an EDIFACT directory version; the second asks for a
        // message absent from D96A.
        for (String url : new String[] {"EDI:dialect=EANCOM:version=D96A:message=ORDERS",
                "EDI:dialect=EDIFACT:version=D96A:message=INVOIC"}) {
            try {
                schema(url, null);
                fail(url);
            } catch (ConverterException e) {
                // The refusal must not be a licence exception, so the error comes from the unknown
                // version or message itself.
                assertTrue(url, !(e instanceof ConverterLicenseException));
            }
        }
    }

    @Test
    public void eancom() throws Exception {
        String[] out = dialect("EDI:dialect=EANCOM:version=2002:message=ORDERS", "2002 ORDERS: Purchase order message");
        // EMB-2002 ORDERS* gives the association code; it is no message of its own
        assertTrue(out[2].contains("<UNH0203><!--0054: Message release number-->01B</UNH0203>"));
        assertTrue(out[2].contains("<UNH0205><!--0057: Association assigned code-->EAN010</UNH0205>"));
        // Exactly one message is listed for EANCOM 2002, confirming the association-code entry is
        // not counted as a second.
        assertEquals(1, factory.getDialect("EANCOM").getVersion("2002").getMessages().length);
        assertTrue(out[0].contains("<xsd:enumeration value=\"221\">"));
    }

    /** data=minimal: the mandatory LIN group ($S28=LIN!1,QTY?99) gets its LIN, not its optional QTY. */
    @Test
    public void minimalSampleLeavesOutTheOptionalSegmentsOfAMandatoryGroup() throws Exception {
        StringWriter w = new StringWriter();
        factory.newSampleGenerator("EDI:dialect=EANCOM:version=2002:message=ORDERS:data=minimal").getSample(new StreamResult(w));
        // LIN must appear while QTY must not.
        assertTrue(w.toString(), w.toString().contains("<LIN>") && !w.toString().contains("<QTY>"));
    }

    @Test
    public void iata() throws Exception {
        String url = "EDI:dialect=IATA:version=11-1:message=PNRGOV";
        String[] out = dialect(url, "11-1 PNRGOV: Passenger name record data");
        assertTrue(out[2].contains("<UNB0101><!--0001: Syntax identifier-->IATA</UNB0101>"));
        assertTrue(out[2].contains("<UNH0204><!--0051: Controlling agency, coded-->IA</UNH0204>"));
        // code list 1225: ITB-111-1225 joined with the add-in ITB-ADD-1225
        assertTrue(out[0].contains("<xsd:enumeration value=\"22\">") && out[0].contains("<xsd:enumeration value=\"141\">"));
        assertTrue(out[1].contains("Push passenger name record data") && out[1].contains("Update"));
        // /sample /edi: the written UNB (IATA:4, no 0076) is read with header version 40000 up to the licence check
        try {
            // Streams the sample as SAX events straight into the from-XML converter's content
            // handler. The conversion back to EDI is where the expected licence refusal is raised.
            factory.newSampleGenerator(url + ":data=minimal").getSample(
                    new SAXResult(factory.newConvertFromXML(url).getContentHandler(new StreamResult(new StringWriter()))));
            fail("licence refusal expected");
        } catch (ConverterLicenseException e) {
            // the stand-in authorizes no feature
        }
    }

    @Test
    public void edigas() throws Exception {
        String[] out = dialect("EDI:dialect=EDIGAS:version=3.2:message=NOMINT", "3.2 NOMINT: Nomination message");
        // GMH-32 gives the UNH directory and association code and the BGM document code
        assertTrue(out[2].contains("<UNH0203><!--0054: Message type release number-->96A</UNH0203>"));
        assertTrue(out[2].contains("<UNH0205><!--0057: Association assigned code-->EGAS32</UNH0205>"));
        assertTrue(out[2].contains("<BGM0101><!--1001: Document/message name, coded-->01G</BGM0101>"));
        assertTrue(out[0].contains("<xsd:enumeration value=\"01G\">"));
    }

    /** /schema, /html and /sample /xml of one dialect message; the sample validates against the schema. */
    private String[] dialect(String url, String title) throws Exception {
        // The same three file names are overwritten on each call; the contents are read back
        // before returning.
        File xsd = path("d.xsd"), html = path("d.html"), xml = path("d.xml");
        run("/schema", "/converter", url, "/out", xsd.getPath());
        run("/html", "/converter", url, "/out", html.getPath());
        run("/sample", "/xml", "/converter", url + ":data=minimal", "/out", xml.getPath());
        validate(read(xsd), read(xml));
        assertEquals(title, xpath(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(html), "/html/head/title"));
        // Callers index the result as 0 for the schema, 1 for the XHTML and 2 for the sample XML.
        return new String[] {read(xsd), read(html), read(xml)};
    }

    private Message message(String dialect, String version, String message) {
        return factory.getDialect(dialect).getVersion(version).getMessage(message);
    }

    private String schema(String url, Message message) throws Exception {
        StringWriter w = new StringWriter();
        (message == null ? factory.newSchemaGenerator(url) : factory.newSchemaGenerator(url, message)).getSchema(new StreamResult(w));
        return w.toString();
    }

    static void validate(String xsd, String xml) throws Exception {
        // Compiles a W3C XML Schema from the text; validate throws on the first violation, failing
        // the test.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)))
                .newValidator().validate(new StreamSource(new StringReader(xml)));
    }

    static String xpath(Document doc, String expr) throws Exception {
        // Trims the string result so padding around text in the XHTML does not affect comparisons.
        return XPathFactory.newInstance().newXPath().evaluate(expr, doc).trim();
    }

    static void run(String... args) {
        // Runs the command line in this JVM; results are checked only through the files named
        // after /out.
        CmdLine.main(args);
    }

    private File file(String name, String text) throws Exception {
        File f = path(name);
        // Written as ISO-8859-1 but read back as UTF-8; this makes no difference only because
        // ORDERS is pure ASCII.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private File path(String name) {
        return new File(tmp.getRoot(), name);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
