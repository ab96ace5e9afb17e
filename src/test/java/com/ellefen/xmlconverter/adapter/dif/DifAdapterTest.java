/*
 * Builds DIF text in cp850 with dif and converts it through AdapterDriver under the dif and sdi
 * adapter names, checking the XML, a byte-exact round trip and the schemas. The schemas are
 * generated without a sample. DIF.exponent's number rule is checked on its own. Malformed files
 * must be refused with InvalidFormatException, and SDI must accept format lines that plain DIF
 * refuses.
 */
package com.ellefen.xmlconverter.adapter.dif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.adapter.AdapterDriver;
import com.ellefen.xmlconverter.exception.InvalidFormatException;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/** DIF and SDI behind the licence check, driven as impl/Job drives an adapter. */
public class DifAdapterTest {
    /** A DIF file as DIF writes it: header items, then the given data lines, then EOD. */
    static byte[] dif(int columns, int rows, String... data) throws Exception {
        // Header items are a keyword line, then "0,n" and a quoted string. VECTORS carries the
        // column count and TUPLES the row count. Every line ends in CRLF, which fromXml must
        // reproduce for the byte comparison.
        StringBuilder sb = new StringBuilder("TABLE\r\n0,1\r\n\"Sales\"\r\nVECTORS\r\n0," + columns
            + "\r\n\"\"\r\nTUPLES\r\n0," + rows + "\r\n\"\"\r\nDATA\r\n0,0\r\n\"\"\r\n");
        for (String line : data)
            sb.append(line).append("\r\n");
        // The data ends with the "-1,0" / EOD pair, so callers pass only the cell lines.
        return sb.append("-1,0\r\nEOD\r\n").toString().getBytes("cp850");
    }

    static String compact(String xml) {
        return xml.replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void difToXmlAndBack() throws Exception {
        // Each cell is two lines. "-1,0" then BOT opens a row; "0,12.5" then V is a number; "1,0"
        // then a quoted string, with doubled quotes, is text. "0,n" followed by TRUE, FALSE, NA or
        // ERROR keeps n and puts the word in flag, except that NA and ERROR give empty cells.
        byte[] in = dif(3, 2,
            "-1,0", "BOT", "0,12.5", "V", "1,0", "\"say \"\"hi\"\"\"", "0,1", "TRUE",
            "-1,0", "BOT", "0,0", "NA", "0,0", "ERROR", "0,0", "FALSE");
        String xml = AdapterDriver.toXml("dif", in);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><file version=\"1\" title=\"Sales\">"
            + "<row><column>12.5</column><column>say \"hi\"</column><column flag=\"TRUE\">1</column></row>"
            + "<row><column flag=\"NA\"/><column flag=\"ERROR\"/><column flag=\"FALSE\">0</column></row></file>",
            compact(xml));
        assertArrayEquals(in, AdapterDriver.fromXml("dif", xml));
        // A null sample works because the schema does not depend on the data; the DIF schema has
        // no format attribute.
        String xsd = AdapterDriver.toXsd("dif", null);
        assertTrue(xsd.contains("name=\"column\"") && xsd.contains("name=\"flag\"") && !xsd.contains("format"));
    }

    @Test
    public void unknownFlagIsWrittenAsAPlainCell() throws Exception {
        // Only the exact words recognised above make a flag: lowercase "true" yields the same
        // bytes as no flag at all.
        assertArrayEquals(AdapterDriver.fromXml("dif", "<file><row><column>1</column></row></file>"),
            AdapterDriver.fromXml("dif", "<file><row><column flag=\"true\">1</column></row></file>"));
    }

    @Test
    public void sdiToXmlAndBackWithFormats() throws Exception {
        // In SDI, a "-3,0" line after a cell gives the text on the next line as that cell's format
        // attribute.
        byte[] in = dif(2, 1, "-1,0", "BOT", "0,-0.5", "V", "-3,0", "0.00", "1,0", "\"x\"", "-3,0", "@");
        String xml = AdapterDriver.toXml("sdi", in);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><file version=\"1\" title=\"Sales\">"
            + "<row><column format=\"0.00\">-0.5</column><column format=\"@\">x</column></row></file>", compact(xml));
        assertArrayEquals(in, AdapterDriver.fromXml("sdi", xml));
        assertTrue(AdapterDriver.toXsd("sdi", null).contains("name=\"format\""));
    }

    @Test
    public void schemasAcceptTheXml() throws Exception {
        byte[] in = dif(2, 1, "-1,0", "BOT", "0,12.5", "V", "1,0", "\"x\"");
        for (String url : new String[] {"dif", "sdi"})
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(AdapterDriver.toXsd(url, null)))).newValidator()
                .validate(new StreamSource(new StringReader(AdapterDriver.toXml(url, in))));
    }

    @Test
    public void numbersFollowTheExponentRule() throws Exception {
        // Surrounding spaces are trimmed and E notation is expanded to plain decimal: 1.5E+2 gives
        // 150 and 1.5E-2 gives 0.015.
        assertEquals("150", DIF.exponent(" 1.5E+2 "));
        assertEquals("0.015", DIF.exponent("1.5E-2"));
        assertEquals("-4", DIF.exponent("-4"));
        // null means the text stays text; a leading zero, two dots or a letter all give null.
        assertNull(DIF.exponent("007")); // kept as text
        assertNull(DIF.exponent("1.2.3"));
        assertNull(DIF.exponent("12a"));
    }

    @Test
    public void malformedDataIsRejected() throws Exception {
        // noEod stops after BOT with no EOD; sdiOnly has a "-3,0" format line; bareString has an
        // unquoted string value.
        byte[] noEod = "TABLE\r\n0,1\r\n\"\"\r\nDATA\r\n0,0\r\n\"\"\r\n-1,0\r\nBOT\r\n".getBytes("cp850");
        byte[] sdiOnly = dif(1, 1, "-1,0", "BOT", "0,1", "V", "-3,0", "0.00");
        byte[] bareString = dif(1, 1, "-1,0", "BOT", "1,0", "x");
        for (byte[] in : new byte[][] {noEod, sdiOnly, bareString})
            try {
                AdapterDriver.toXml("dif", in);
                fail("accepted " + new String(in, "cp850"));
            } catch (InvalidFormatException expected) {
            }
        // The same sdiOnly bytes refused by dif convert under sdi.
        assertTrue(AdapterDriver.toXml("sdi", sdiOnly).contains("format=\"0.00\""));
    }
}
