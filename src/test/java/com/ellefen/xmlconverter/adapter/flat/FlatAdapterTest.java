/*
 * Drives the converttoxml flat adapter directly on in-memory layouts and bytes, and checks the XML
 * it writes for delimited and fixed-width regions. When no data is given, the same run writes an
 * XML Schema for the layout instead. The run helper builds the adapter and gives it the layout, a
 * configuration, the source and an XML writer. It then initialises the adapter for XML or for
 * schema output and runs it to the end. Several tests validate the converted XML against the
 * schema that run produces from the same layout.
 */
package com.ellefen.xmlconverter.adapter.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.AdapterMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/** The custom layout converter (converttoxml) behind the licence check. */
public class FlatAdapterTest {
    /** A delimited region whose first line names the fields, then fixed-width binary records. */
    private static final String LAYOUT = "<conversion><input encoding='raw'/><rootName>orders</rootName>"
        + "<region type='lines'><regionName>people</regionName><nameMode>F</nameMode><split>3</split>"
        + "<eol>CR 0x0A</eol><sep>','</sep><delim>'\"'</delim><row>"
        + "<field type='binary'><property name='attr'>attribute</property><property name='binary'>l</property></field>"
        + "<field type='string'/>"
        + "<field type='number'/><field type='date'/><field type='time'/><field type='datetime'/></row></region>"
        + "<region type='fixed'><regionName>records</regionName><width>18</width><row><rowName>rec</rowName>"
        + "<field type='zoned' offset='0'><name>zoned</name><property name='scale'>-2</property></field>"
        + "<field type='comp3' offset='5'><name>comp3</name></field>"
        + "<field type='bcd' offset='8'><name>bcd</name><property name='arch'>NBCD Signed</property>"
        + "<property name='packed'>yes</property></field>"
        + "<field type='date' offset='10'><name>day</name></field>"
        + "<field type='short' offset='13'><name>short</name></field>"
        + "<field type='binary' offset='15'><name>bin</name></field></row></region></conversion>";

    /**
     * The steps of impl/ConverterImpl's FlatAdapterCreator (layout as the config source, no BOM)
     * and of impl/Job after the licence check. AdapterDriver takes no layout, so they are here.
     */
    static String run(String layout, byte[] data) throws Exception {
        AdapterBase a = AdapterMap.getAdapterInstance("converttoxml");
        a.setBOM(false);
        a.setConfigSource(new StreamSource(new StringReader(layout)));
        a.setConfiguration(new ConverterFactory().getConfiguration().getCopy());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Smart.SmartResult res = Smart.CreateSmartResult(new StreamResult(out));
        // A null data array leaves the source null; that case goes only to initToXsd below, so the
        // schema path needs no input bytes.
        a.setSource(Smart.CreateSmartSource(data == null ? null : new StreamSource(new ByteArrayInputStream(data))));
        a.setXWriter(res.getXWriter());
        // The choice of init alone decides the output kind (schema when there is no data,
        // converted XML otherwise), and runToEnd does the work in both cases.
        if (data == null)
            a.initToXsd();
        else
            a.initToXml();
        a.runToEnd();
        // The buffer is decoded only after finished(), so the returned string holds everything the
        // writer produced; UTF-8 matches the encoding the expected strings declare.
        res.finished();
        return out.toString("UTF-8");
    }

    @Test
    public void layoutToXmlAndSchema() throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The header row gives the field names, and the binary field marked as an attribute takes
        // the first one, id. Quoted cells keep their commas, so "Li, Ann" is one name and
        // "1,234.50" is one quantity, written as 1234.5.
        in.write(("id,name,qty,born,at,stamp\r\n"
            + "7,\"Li, Ann\",\"1,234.50\",03/05/24,09:05:07,03/05/24 09:05:07\r\n"
            + "8,Bob,-3,12/31/99,1230,12/31/99 23:59:00\r\n").getBytes("ISO-8859-1"));
        // Each record is 18 bytes, the region's width; offsets 0, 5, 8, 10, 13 and 15 cut it into
        // fields of 5, 3, 2, 3, 2 and 3 bytes, and the final 3 bytes come out as 4 base64
        // characters.
        in.write(new byte[] {'0', '0', '1', '2', 'J', 0x12, 0x34, 0x5C, 0x12, 0x3D, 3, 5, 24, (byte) 0xFE, (byte) 0xFF, 0, (byte) 0xFF, 0x10});
        in.write(new byte[] {'0', '0', '5', '0', '{', 0x00, 0x00, 0x1D, 0x00, 0x0C, 12, 31, 99, 0x10, 0x00, 'a', 'b', 'c'});
        String xml = run(LAYOUT, in.toByteArray());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders><people>"
            + "<row id=\"7\"><name>Li, Ann</name><qty>1234.5</qty><born>2024-03-05</born><at>090507</at><stamp>2024-03-05T09:05:07</stamp></row>"
            + "<row id=\"8\"><name>Bob</name><qty>-3</qty><born>1999-12-31</born><at>123000</at><stamp>1999-12-31T23:59:00</stamp></row>"
            + "</people><records>"
            + "<rec><zoned>-1.21</zoned><comp3>12345</comp3><bcd>-123</bcd><day>2024-03-05</day><short>-2</short><bin>AP8Q</bin></rec>"
            + "<rec><zoned>5</zoned><comp3>-1</comp3><bcd>0</bcd><day>1999-12-31</day><short>16</short><bin>YWJj</bin></rec>"
            + "</records></orders>", xml);
        // A null data array asks run for the schema; validate throws if the XML from the same
        // layout does not conform, which fails the test.
        String xsd = run(LAYOUT, null);
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)))
            .newValidator().validate(new StreamSource(new StringReader(xml)));
    }

    @Test
    public void schemaWithAnAttributeFieldAcceptsTheXml() throws Exception {
        // With no rootName the document element is root, and with no regionName the rows sit
        // directly under it; the field marked as an attribute becomes person's id attribute.
        String layout = "<c><region type='lines'><eol>CR 0x0A</eol><sep>','</sep><row><rowName>person</rowName>"
            + "<field type='string'><name>id</name><property name='attr'>attribute</property></field>"
            + "<field type='string'><name>name</name></field></row></region></c>";
        String xml = run(layout, "7,Ann\r\n".getBytes("ISO-8859-1"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><person id=\"7\"><name>Ann</name></person></root>", xml);
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(run(layout, null))))
            .newValidator().validate(new StreamSource(new StringReader(xml)));
    }

    @Test
    public void ebcdicZonedAndPackedFields() throws Exception {
        String layout = "<c><input encoding='ebcdic'/><region type='fixed'><width>7</width><row>"
            + "<field type='zoned' offset='0'><name>z</name></field><field type='comp3' offset='4'><name>p</name></field>"
            + "</row></region></c>";
        // 0x15 and 0x25 (EBCDIC NL and LF) must come back as distinct packed bytes
        byte[] in = {(byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xD3, 0x01, 0x15, 0x0C,
            (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xC5, 0x00, 0x25, 0x1D};
        // Width 7 splits the 14 input bytes into two records, each with a 4-byte zoned field at
        // offset 0 and a 3-byte packed field at offset 4.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><row><z>-123</z><p>1150</p></row>"
            + "<row><z>5</z><p>-251</p></row></root>", run(layout, in));
    }

    @Test
    public void zonedFieldWithoutAnInputEncoding() throws Exception {
        // With no input element the zoned digits are read as plain characters, and the leading
        // zeros of 0012 are dropped to give 12.
        String layout = "<c><region type='fixed'><width>4</width><row>"
            + "<field type='zoned' offset='0'><name>z</name></field></row></region></c>";
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><row><z>12</z></row></root>",
            run(layout, "0012".getBytes("ISO-8859-1")));
    }

    @Test
    public void schemaOfSeveralRegionsNeedsTheirNames() throws Exception {
        try {
            // Schema output for two regions without regionName must raise ConverterException;
            // layoutToXmlAndSchema names both of its regions and succeeds.
            run("<c><region type='lines'><row><field type='string'/></row></region>"
                + "<region type='fixed'><row><field type='string'/></row></region></c>", null);
            fail("schema written for unnamed regions");
        } catch (ConverterException expected) {
        }
    }
}
