/*
 * Drives each simple converter through AdapterDriver, using converter names with optional settings
 * after a colon, such as "base64:len=yes". Text formats use roundTrip: the input is encoded as
 * ISO-8859-1 bytes, converted to XML and back, and must come back equal. assertSchemaAccepts then
 * validates that XML against the schema generated without a sample. parse, texts and collect pull
 * out element text by local name, so content can be compared without depending on indentation or
 * namespace prefixes. Binary, JSON and HTML inputs instead compare bytes, JSON structure or
 * extracted text directly.
 */
package com.ellefen.xmlconverter.adapter.simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellefen.xmlconverter.adapter.AdapterDriver;
import com.ellefen.xmlconverter.platform.SAX2DOM;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One job per simple converter, driven behind the licence check (see AdapterDriver): to XML,
 * back from XML to the same input, and the schema, which must accept the XML just made.
 */
public class SimpleConvertersTest {
    /**
     * ISO-8859-1 maps every byte 0-255 to one char and back, so converting through a String never
     * alters the bytes being compared.
     */
    private static final Charset L1 = StandardCharsets.ISO_8859_1;

    /** To XML and back; the input must come back unchanged. Returns the XML. */
    private static String roundTrip(String url, String input) throws Exception {
        String xml = AdapterDriver.toXml(url, input.getBytes(L1));
        // Comparing against the original input text catches any change in line endings, escapes or
        // quoting.
        assertEquals(input, new String(AdapterDriver.fromXml(url, xml), L1));
        return xml;
    }

    /** The schema made without a sample accepts the converter's XML. */
    private static void assertSchemaAccepts(String url, String xml) throws Exception {
        // A null sample makes the generator produce its general schema, which must still accept
        // every document this converter writes.
        String xsd = AdapterDriver.toXsd(url, null);
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(xsd))).newValidator()
                .validate(new StreamSource(new StringReader(xml)));
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the parser leaves getLocalName() null, and collect would
        // then match nothing.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Text of each element with this local name, white space collapsed, joined by '|'. */
    private static String texts(Node doc, String name) {
        StringBuilder sb = new StringBuilder();
        collect(doc, name, sb);
        return sb.toString();
    }

    private static void collect(Node n, String name, StringBuilder sb) {
        // Trimming and collapsing runs of white space keeps indentation out of the result; the '|'
        // is only added once something has been appended, e.g. "a|b" with no leading bar.
        if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()))
            sb.append(sb.length() > 0 ? "|" : "").append(n.getTextContent().trim().replaceAll("\\s+", " "));
        // Recursing through the children depth-first yields matches in document order.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            collect(c, name, sb);
    }

    @Test
    public void line() throws Exception {
        // The "<" and "&" characters must be escaped in the XML and restored on the way back.
        String xml = roundTrip("line", "alpha\r\nbeta <b> & c\r\n");
        assertEquals("alpha|beta <b> & c", texts(parse(xml), "line"));
        assertSchemaAccepts("line", xml);
    }

    @Test
    public void javaProperties() throws Exception {
        // In the properties text, "sp\ ace" is an escaped space and "tab\there" an escaped tab;
        // the XML holds the real characters, and the round trip must restore the escapes.
        String xml = roundTrip("javaprops", "# note\r\nkey.one=value 1\r\nsp\\ ace=tab\\there\r\n");
        assertTrue(xml, xml.contains("<!-- note-->"));
        assertTrue(xml, xml.contains("<property name=\"sp ace\">tab\there</property>"));
        assertSchemaAccepts("javaprops", xml);
    }

    @Test
    public void windowsIni() throws Exception {
        // The blank line between the sections must also survive the round trip.
        String xml = roundTrip("winini", "[main]\r\na=1\r\nb=two\r\n\r\n[more]\r\nc=3\r\n");
        assertTrue(xml, xml.contains("<section name=\"more\">"));
        assertEquals("1|two|3", texts(parse(xml), "key"));
        assertSchemaAccepts("winini", xml);
    }

    @Test
    public void progressDotD() throws Exception {
        // the trailer's last line counts the bytes before "PSC": 25 of data and the "." line; a
        // value with a quote is written back quoted, and one quoted at both ends keeps its quotes
        String xml = roundTrip("dotd", "1 \"a b\" ? \"5\"\"\" \"\"\"x\"\"\"\r\n.\r\nPSC\r\nfilename=t\r\nrecords=1\r\n.\r\n0000000028\r\n");
        // Worked quoting: "5""" reads as 5", and """x""" keeps its outer quotes as "x".
        assertEquals("1|a b|?|5\"|\"x\"", texts(parse(xml), "column"));
        assertTrue(xml, xml.contains("unknown=\"yes\"") && xml.contains("<trailer filename=\"t\" records=\"1\"/>"));
        assertSchemaAccepts("dotd", xml);
    }

    @Test
    public void sylk() throws Exception {
        // Cells that give only X stay in the current row, and the doubled ';' inside "b;;c" reads
        // back as a single ';'.
        String xml = roundTrip("sylk", "ID;PME;N;E\r\nB;Y2;X2;D0 0 1 1\r\nF;W1 1 3\r\nF;W2 2 1\r\n"
                + "C;Y1;X1;K\"caf\u001bNBe\"\r\nC;X2;K12\r\nC;Y2;X1;K\"b;;c\"\r\nC;X2;K\"d\"\r\nE\r\n");
        assertEquals("caf\u00e9|12|b;c|d", texts(parse(xml), "column"));
        assertTrue(xml, xml.contains("producer=\"ME\""));
        assertSchemaAccepts("sylk", xml);
    }

    @Test
    public void sylkCellWithALineBreakKeepsTheRows() throws Exception {
        // Only the writer is exercised here: the line break inside the first cell must not disturb
        // the X/Y positions of the cells after it.
        String out = new String(AdapterDriver.fromXml("sylk",
                "<file><row><column>a\nb</column><column>z</column></row><row><column>q</column></row></file>"), L1);
        // "z" must still be X2 in row 1 and "q" must start row 2 at X1.
        assertTrue(out, out.contains("\r\nC;X2;K\"z\"\r\nC;Y2;X1;K\"q\"\r\n"));
    }

    @Test
    public void baseSixtyFour() throws Exception {
        byte[] in = new byte[6000]; // more than one 5700-byte read
        for (int i = 0; i < in.length; i++)
            in[i] = (byte) (i * 7);
        String xml = AdapterDriver.toXml("base64:len=yes", in); // len writes the byte count
        assertEquals("6000", parse(xml).getDocumentElement().getAttribute("length"));
        // Empty input still writes length="0" when len is on.
        assertTrue(AdapterDriver.toXml("base64:len=yes", new byte[0]).contains("length=\"0\""));
        assertFalse(AdapterDriver.toXml("base64", in).contains("length"));
        String text = parse(xml).getDocumentElement().getTextContent();
        // With its line breaks removed, the text must equal the JDK's unwrapped encoding; 6000
        // bytes give 8000 characters, so at 76 per row that is at least 106 rows.
        assertEquals(java.util.Base64.getEncoder().encodeToString(in), text.replace("\n", ""));
        for (String row : text.split("\n"))
            assertTrue(row.length() <= 76);
        // Decoding needs no len setting, and the 6000 bytes must come back exactly.
        assertArrayEquals(in, AdapterDriver.fromXml("base64", xml));
        assertSchemaAccepts("base64", xml);
    }

    @Test
    public void binary() throws Exception {
        byte[] in = { 'H', 'i', 0, (byte) 0xff };
        String xml = AdapterDriver.toXml("binary", in);
        // Two lowercase hex digits per byte: 0 gives "00" and 0xff gives "ff".
        assertEquals("486900ff", parse(xml).getDocumentElement().getTextContent().trim());
        assertArrayEquals(in, AdapterDriver.fromXml("binary", xml));
        assertSchemaAccepts("binary", xml);
    }

    @Test
    public void json() throws Exception {
        String in = "{\"doc\": {\"name\": \"x & y\", \"n\": 2, \"list\": [1, 2]}}";
        String xml = AdapterDriver.toXml("json", in.getBytes(StandardCharsets.UTF_8));
        Document d = parse(xml);
        // The array [1, 2] becomes repeated "list" elements, hence "1|2" at the end.
        assertEquals("x & y|2|1|2", texts(d, "name") + "|" + texts(d, "n") + "|" + texts(d, "list"));
        String back = new String(AdapterDriver.fromXml("json", xml), StandardCharsets.UTF_8);
        // similar() compares the JSON structure without regard to key order, so only the JSON
        // content has to survive the trip back.
        assertTrue(back, new JSONObject(back).similar(new JSONObject(in)));
        // a top-level array writes each item as "array"
        assertTrue(AdapterDriver.toXml("json", "[1, 2, {\"a\": 3}]\n".getBytes(StandardCharsets.UTF_8))
                .replaceAll(">\\s+<", "><").endsWith("<array>1</array><array>2</array><array><a>3</a></array>"));
    }

    @Test
    public void pyx() throws Exception {
        // In PYX, '(' opens an element, 'A' adds an attribute, '-' adds text with \t and \\
        // escapes, and ')' closes the element.
        String xml = roundTrip("pyx", "(doc\r\nAid 1\r\n-hello\\tthere C:\\\\temp\r\n(b\r\n-x\r\n)b\r\n)doc\r\n");
        assertTrue(xml, xml.endsWith("<doc id=\"1\">hello\tthere C:\\temp<b>x</b></doc>"));
    }

    @Test
    public void rtf() throws Exception {
        // Control words become elements holding their numeric parameter, and the hex escape \'e9
        // becomes rtf_hex.
        String xml = roundTrip("rtf", "{\\rtf1\\ansi{\\b bold} plain\\'e9}");
        assertTrue(xml, xml.endsWith("<rtf value=\"1\"><ansi/><b> bold</b> plain<rtf_hex value=\"e9\"/></rtf>"));
    }

    @Test
    public void rtfEmptyGroupAndGroupStartingWithAControlSymbol() throws Exception {
        // A group that begins with the control symbol \~ rather than a word is written as
        // rtf_group, with the symbol as rtf_nbspace.
        String xml = roundTrip("rtf", "{\\rtf1 a{\\~b}c}");
        assertTrue(xml, xml.endsWith("<rtf value=\"1\"> a<rtf_group><rtf_nbspace/>b</rtf_group>c</rtf>"));
        // Checked one way only: the empty group leaves nothing in the XML to write back.
        xml = AdapterDriver.toXml("rtf", "{\\rtf1{}x}".getBytes(L1));
        assertTrue(xml, xml.endsWith("<rtf value=\"1\">x</rtf>"));
    }

    @Test
    public void htmlToStreamAndToSax() throws Exception {
        // Malformed HTML: unclosed <p>, a stray </i> closing <b>, and an unclosed <br>.
        byte[] in = "<html><head><title>T</title></head><body><p>one<p>two <b>bold</i><br></body></html>"
                .getBytes(L1);
        Document d = parse(AdapterDriver.toXml("html", in)); // well-formed XHTML
        assertEquals("http://www.w3.org/1999/xhtml", d.getDocumentElement().getNamespaceURI());
        assertEquals("one|two bold", texts(d, "p"));
        assertEquals("bold", texts(d, "b"));

        SAX2DOM sax = new SAX2DOM(null); // the Tidy2SAX path
        // The same input is converted a second time, now into a SAX result, to check the event
        // path gives the same namespace and text.
        AdapterDriver.toXml("html", in, new SAXResult(sax));
        Node root = ((Document) sax.getDOM()).getDocumentElement();
        assertEquals("html", root.getLocalName());
        assertEquals("http://www.w3.org/1999/xhtml", root.getNamespaceURI());
        assertEquals("one|two bold", texts(root, "p"));
    }

    @Test
    public void windowsWrite() throws Exception {
        byte[] text = "one\r\ntwo\fthree".getBytes(L1);
        // A 128-byte header comes first, with the text right after it.
        byte[] in = new byte[128 + text.length];
        in[0] = 0x31;
        in[1] = (byte) 0xbe;
        // Only the low byte of the end-of-text offset is written: 128 + 14 text bytes = 142.
        in[14] = (byte) in.length; // end of text
        System.arraycopy(text, 0, in, 128, text.length);
        String xml = AdapterDriver.toXml("winwrite", in);
        Document d = parse(xml);
        assertEquals("one|two|three", texts(d, "p"));
        // The form feed between "two" and "three" is expected to yield the single hr.
        assertEquals(2, d.getElementsByTagName("div").getLength());
        assertEquals(1, d.getElementsByTagName("hr").getLength());
        assertSchemaAccepts("winwrite", xml);
    }
}
