/*
 * Walks the metadata API of ConverterFactory from protocols down to dialects, versions, messages
 * and their segment structure. It also exercises the generators for schema, XHTML, XML sample and
 * EDI sample, and checks that the sample validates against the generated schema. A separate test
 * parses converter URI strings with URIProperties. The last test expects converter creation with
 * bad URL parameters to raise ConverterException with specific error numbers. All tests share one
 * ConverterFactory field.
 */
package com.ellefen.xmlconverter.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/** The metadata API on the EDIFACT D96A ORDERS data of EDIFACT.pds. */
public class MetadataApiTest {

    final ConverterFactory cf = new ConverterFactory();

    /**
     * Maps metadata items to their names. Anything that is not a Base is cast to URIProperty, so
     * other types fail with ClassCastException.
     */
    static List<String> names(Object[] items) {
        List<String> l = new ArrayList<String>();
        for (Object o : items)
            l.add(o instanceof Base ? ((Base) o).getName() : ((URIProperty) o).getName());
        return l;
    }

    @Test
    public void protocolsDialectsVersionsMessages() throws Exception {
        Protocol[] all = cf.getProtocols();
        assertTrue(names(all).containsAll(Arrays.asList("CSV", "EDI", "JSON")));
        // Lookups ignore case ("edi" finds EDI), and an unknown name gives null rather than an
        // exception.
        Protocol edi = cf.getProtocol("edi");
        assertEquals("EDI", edi.getName());
        assertNull(cf.getProtocol("nosuch"));
        assertTrue(Arrays.asList(edi.getExtensions()).contains("edifact"));
        assertTrue(names(edi.getURIProperties()).containsAll(Arrays.asList("dialect", "user", "data")));
        // The schema URI properties are expected to be as many as the converter URI properties.
        assertEquals(edi.getURIProperties().length, edi.getSchemaURIProperties().length);
        assertTrue(names(edi.getDialects()).contains("EDIFACT"));

        Dialect d = cf.getDialect("edifact");
        assertEquals("EDIFACT", d.getName());
        assertTrue(names(d.getVersions()).contains("D96A"));
        assertTrue(names(d.getVersion("D96A").getMessages()).contains("ORDERS"));
        assertEquals("Purchase order message", d.getVersion("D96A").getMessage("ORDERS").getDescription());
        int edifact = 0; // the reflection API lists the same
        for (com.ellefen.xmlconverter.reflection.EDIDialect ed : ConverterFactory.getDialects())
            if (ed.getName().equals("EDIFACT") && ++edifact > 0)
                assertEquals("D96A ORDERS", ed.getVersions()[0].getName() + " " + ed.getVersions()[0].getEDIMessages()[0].getName());
        assertEquals(1, edifact);
    }

    @Test
    public void messageGenerators() throws Exception {
        Message m = cf.getDialect("EDIFACT").getVersion("D96A").getMessage("ORDERS");
        // The URI set here governs what the generators below produce; data=minimal is in effect
        // for the samples.
        m.setUri("EDI:dialect=EDIFACT:data=minimal");
        StringWriter xsd = new StringWriter(), html = new StringWriter(), xml = new StringWriter(),
                edi = new StringWriter();
        m.generateXMLSchema(new StreamResult(xsd));
        m.generateXHTMLDocumentation(new StreamResult(html));
        m.generateXMLSample(new StreamResult(xml));
        m.generateEDISample(new StreamResult(edi));
        // the sample is valid against the schema
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(xsd.toString()))).newValidator()
                .validate(new StreamSource(new StringReader(xml.toString())));
        assertTrue(html.toString().contains("<title>D96A ORDERS: Purchase order message</title>"));
        String e = edi.toString().replace("\r", "");
        // UNA fixes the separators, so the sample's lines are checked with the default EDIFACT
        // delimiters.
        assertTrue(e, e.startsWith("UNA:+.? '\nUNB+UNOC:3+"));
        assertTrue(e, e.contains("\nUNH+MESSAGENUMBER+ORDERS:D:96A:UN'\nBGM'\nDTM+"));
        // UNT's 5 is the message's segment count from UNH to UNT inclusive, and UNZ's 1 is the
        // number of messages in the interchange.
        assertTrue(e, e.contains("\nUNT+5+MESSAGENUMBER'\nUNZ+1+ICONTROL'"));
    }

    @Test
    public void messageBody() throws Exception {
        Message m = cf.getDialect("EDIFACT").getVersion("D96A").getMessage("ORDERS");
        m.setUri("EDI:dialect=EDIFACT");
        Loop body = m.generateBody();
        // Segments print by tag and loops print by group number, so 2 and 25 are segment groups
        // among the body's seven atoms.
        assertEquals("[UNH, BGM, DTM, 2, 25, UNS, CNT]", Arrays.toString(body.atoms()));
        Segment dtm = (Segment) body.atoms()[2];
        assertTrue(dtm.isMandatory());
        assertEquals(35, dtm.getRepeat());
        ComplexElement c507 = (ComplexElement) dtm.atoms()[0];
        // A composite element lists its components as id (type), all alphanumeric here.
        assertEquals("C507 [2005 (AN), 2380 (AN), 2379 (AN)]", c507.getName() + " " + Arrays.toString(c507.atoms()));
        Loop group2 = (Loop) body.atoms()[3];
        assertFalse(group2.isMandatory());
        assertEquals(99, group2.getRepeat());
        assertEquals("Name and address", ((Atom) group2.atoms()[0]).getDescription());
    }

    @Test
    public void uriPropertiesParse() {
        URIProperties p = new URIProperties();
        p.loadFromURIString("converter:EDI:dialect=EDIFACT:user=c:/dir/x.sef:name=caf%C3%A9");
        // The leading converter: is dropped, EDI is stored under protocol, entries keep their
        // order, a colon inside c:/dir survives, and %C3%A9 is decoded as UTF-8 to é.
        assertEquals("[protocol=EDI, dialect=EDIFACT, user=c:/dir/x.sef, name=caf\u00e9]", p.entrySet().toString());
        // toString leaves out the protocol key and the converter: prefix, and writes é as \00e9.
        assertEquals("EDI:dialect=EDIFACT:user=c:/dir/x.sef:name=caf\\00e9", p.toString());
        p = new URIProperties();
        // Without a converter: prefix the first pair is an ordinary parameter, so no protocol is
        // set.
        p.loadFromURIString("a=b:c=d");
        assertNull(p.getProperty("protocol"));
        assertEquals("d", p.getProperty("c"));
    }

    @Test
    public void converterUrlParametersAreChecked() throws Exception {
        String[][] bad = {
            { "155", "EDI:dialect=EDIFACT:bogus=1" },  // unknown parameter
            { "156", "EDI:dialect=EDIFACT:ta1=yes" },  // not for this dialect
            { "157", "EDI:dialect=EDIFACT:val=maybe" }, // not yes/no
            { "159", "EDI:dialect=EDIFACT:value=x" },   // not one of the choices
        };
        for (String[] b : bad) {
            try {
                cf.newConvertToXML(b[1]).convert(new StreamSource(new StringReader("UNA:+.? '")),
                        new StreamResult(new StringWriter()));
                fail(b[1]);
            } catch (ConverterException e) {
                // getError returns the number alone, which is compared with the first column; the
                // URL serves as the assert message.
                assertEquals(b[1], Integer.parseInt(b[0]), e.getError());
            }
        }
    }
}
