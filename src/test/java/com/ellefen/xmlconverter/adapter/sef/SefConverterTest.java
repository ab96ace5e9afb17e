/*
 * Runs small in-memory SEF texts through the public converter API and checks fragments of the XML
 * produced. It also checks that the generated schema compiles, that the EDI Extender reads the
 * message groups and titles from the same SEF file, and that syntax errors raise
 * SEFParserException. Most tests go through toXml, which normalises line endings so expected
 * fragments can be written with "\n" and tabs. The shared SEF constant describes one ORDERS
 * message with segments, a composite, elements, codes and text sections, and several tests read
 * it.
 */
package com.ellefen.xmlconverter.adapter.sef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.XMLStreamWriterResult;
import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.utilities.Bag;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sef converter (no licence check) through the public API, as CmdLine runs it. */
public class SefConverterTest {

    /**
     * A fresh temporary folder for each test, used to give the Extender a real file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The .INI line supplies the five comma fields the parser requires, and the {:10 ...} loop in
     * ORDERS is what the extender test later sees as group $S1.
     */
    static final String SEF = ".VER 1.6\n.INI\nORDERS,,D 96A,UN,UN/EDIFACT,Purchase order\n.STD ,LS\n"
            + ".SETS\nORDERS=^[UNH,M][BGM,M]{:10[NAD,C][CTA,C]}[UNT,M]\n"
            + ".SEGS\nUNH=[0062,M][S009,M]\nBGM=[C002][1004][1225]\nNAD=[3035,M][C082]\nUNT=[0074,M][0062,M]\n"
            + ".COMS\nC082=[3039,M][1131,,>1]\n"
            + ".ELMS\n0062=an,1,14\n1004=an,1,35\n1225=id,1,3\n3035=id,1,3\n3039=an,1,35\n1131=an,1,3\n0074=n0,1,6\n"
            + ".CODES\n1225=9,5,1\n3035=BY,SU\n"
            + ".TEXT,SETS\nORDERS,0,Purchase order message\n.TEXT,SEGS\nBGM,0,Beginning of message\n"
            + ".TEXT,ELMS\n1225,0,Message function code\n1225~9~1~0,0,Original\n";

    /**
     * The CRLF-to-LF replacement lets the expected fragments, written with "\n", match whichever
     * line separator the converter writes.
     */
    static String toXml(String sef) throws Exception {
        StringWriter out = new StringWriter();
        new ConverterFactory().newConvertToXML("sef")
                .convert(new StreamSource(new StringReader(sef)), new StreamResult(out));
        return out.toString().replace("\r\n", "\n");
    }

    @Test
    public void sefToXml() throws Exception {
        String xml = toXml(SEF);
        // ".VER 1.6" and the "LS" field of ".STD ,LS" both surface as attributes on one element.
        assertTrue(xml, xml.contains("version=\"1.6\" standard=\"LS\""));
        // The third .INI field, "D 96A", is carried only as an XML comment.
        assertTrue(xml, xml.contains("<!--Release=D 96A-->"));
        assertTrue(xml, xml.contains("<segment name=\"BGM\" title=\"Beginning of message\">"));
        // element ordinals count up within a segment
        assertTrue(xml, xml.contains("<use-component name=\"1225\" mandatory=\"no\"><!--Ordinal=3-->"));
        assertTrue(xml, xml.contains("<composite name=\"C082\">\n\t\t<use-component name=\"3039\" mandatory=\"yes\">"));
        assertTrue(xml, xml.contains("<use-component name=\"1131\" count=\"*\" mandatory=\"no\">")); // ">1": unbounded
        assertTrue(xml, xml.contains("<element name=\"1225\" type=\"id\" minLength=\"1\" maxLength=\"3\" title=\"Message function code\">"));
        assertTrue(xml, xml.contains("<item key=\"5\"/>\n\t\t<item key=\"9\">Original</item>"));
        assertTrue(xml, xml.contains("<item key=\"BY\"/>"));
    }

    @Test
    public void schemaCompiles() throws Exception {
        StringWriter out = new StringWriter(), stax = new StringWriter();
        // First copy: the schema written as a character stream.
        new ConverterFactory().newSchemaGenerator("sef").getSchema(new StreamResult(out));
        // an XMLStreamWriter takes the edixml: binding too; a repairing one declares the XSD namespace
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
        XMLStreamWriter writer = factory.createXMLStreamWriter(stax);
        new ConverterFactory().newSchemaGenerator("sef").getSchema(new XMLStreamWriterResult(writer));
        // Flushing makes the StAX writer push its buffered output into stax before the string is
        // read below.
        writer.flush();
        // the edixml: references must resolve for the schema to load
        for (String xsd : new String[] { out.toString(), stax.toString() })
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(new StreamSource(new StringReader(xsd)));
    }

    @Test
    public void messagesReachTheEdiExtender() throws Exception {
        // .SETS and .TEXT,SETS are not in the XML: they go to the EDI extender (user=) handler
        File f = tmp.newFile("x.sef");
        // The Extender reads a Source backed by a file rather than a string, so the SEF is written
        // to disk first.
        Files.write(f.toPath(), SEF.getBytes("UTF-8"));
        Extender e = Extender.createExtender(new StreamSource(f));
        assertEquals("Purchase order message", e.getMessages().get("ORDERS"));
        Bag g = e.getGroups("ORDERS");
        // a group's first segment is its mandatory trigger
        assertEquals("UNH!1[],BGM!1[],$S1?10,UNT!1[]", g.getAsObject("$S0").toString());
        // NAD was declared C (conditional) but shows as "!1" because it is the group's trigger,
        // while CTA keeps "?1".
        assertEquals("NAD!1[],CTA?1[]", g.getAsObject("$S1").toString());
        assertNotNull(g.getAsObject("$MD"));
        // An unbounded {:>1 ...} loop renders as "$S1!0", against "$S1?10" for the bounded
        // optional loop above.
        assertEquals("UNH!1[],$S1!0", new SEFMessage("X=[UNH,M]{:>1[LIN,M]}", "UN", true)
                .getBag().getAsObject("$S0").toString());
    }

    @Test
    public void syntaxErrorsReportTheirLine() throws Exception {
        // Each pair holds the text the error message must quote and the section body that causes
        // the error.
        String[][] bad = {
            { "BGM=[C002]x[1225]", ".SEGS\nBGM=[C002]x[1225]\n" },         // not { or [
            { "NAD=[3035", ".SEGS\nNAD=[3035\n" },                         // unclosed
            { ".BOGUS", ".BOGUS\n" },                                      // unknown section
            { "A\\q", ".TEXT,SEGS\nA\\q,0,x\n" },                          // bad escape
            { "BGM[C002]", ".SEGS\nBGM[C002]\n" },                         // no '='
        };
        for (String[] b : bad) {
            try {
                // A valid .VER and .INI header comes first, so the only fault is in b[1].
                toXml(".VER 1.6\n.INI\nX,,D,UN,UN\n" + b[1]);
                fail(b[0]);
            } catch (SEFParserException e) {
                // The message must quote the offending line itself, so users can find it.
                assertTrue(e.getMessage(), e.getMessage().contains(b[0]));
            }
        }
        // order rules: .INI required before content, .VER only first; .INI needs five fields
        for (String sef : new String[] { ".SEGS\nA=[1]\n", ".INI\nX,,D,UN,UN\n.VER 1.6\n", ".VER 9\n", ".INI\nX,,D\n.SEGS\nA=[1]\n" }) {
            // Only the exception type is checked for these cases, not the message text.
            try {
                toXml(sef);
                fail(sef);
            } catch (SEFParserException expected) {
            }
        }
        // but a comment may come before .INI
        toXml("* note\n.INI\nX,,D,UN,UN\n");
    }

    @Test
    public void escapesAndRanges() throws Exception {
        // "\065" is a decimal character escape, giving the second "A", and "\\" gives one
        // backslash; the code range 1:3 expands to keys 1, 2 and 3.
        String xml = toXml(".VER 1.6\n.INI\nX,,D,UN,UN\n.ELMS\n1225=id,1,3\n.CODES\n1225=1:3\n"
                + ".TEXT,ELMS\n1225,0,A\\065\\\\B\n");
        assertTrue(xml, xml.contains("title=\"AA\\B\""));
        assertTrue(xml, xml.contains("<item key=\"1\"/>\n\t\t<item key=\"2\"/>\n\t\t<item key=\"3\"/>"));
    }
}
