/*
 * Builds .dbf byte images in memory with dbf and runs them through AdapterDriver under each
 * adapter name in URLS, checking the XML, a byte-for-byte round trip through fromXml, and the
 * generated schema. Other cases check which files each adapter refuses with
 * InvalidFormatException, how deleted=yes skips records, and how fromXml fits oversized or short
 * values into their field widths. compact lets the indented XML output be compared with one-line
 * expected strings.
 */
package com.ellefen.xmlconverter.adapter.dbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.adapter.AdapterDriver;
import com.ellefen.xmlconverter.exception.InvalidFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/** dBase II to V behind the licence check, driven as impl/Job drives an adapter. */
public class DbaseAdapterTest {
    /**
     * URLS[v - 1] maps the version numbers 1 to 5 passed to dbf onto adapter names; only version 1
     * gets the short descriptor layout.
     */
    private static final String[] URLS = {"dbase2", "dbase3", "dbase3plus", "dbase4", "dbase5"};

    /**
     * A .dbf laid out as DbfHeader reads it (version 1: 521-byte dBase II header, else the
     * dBase III header), dated 2024-03-05. fields: {name, type, length, decimals}; each record
     * is the deletion flag followed by the padded field values.
     */
    static byte[] dbf(int version, String[][] fields, String... records) throws IOException {
        // two selects the version-1 layout: a fixed 521-byte header with 16-byte descriptors from
        // offset 8. Any other version gets 32-byte descriptors from offset 32. width starts at 1
        // for the deletion flag, so NAME 8, QTY 6, BORN 8 and OK 1 give a width of 24.
        boolean two = version == 1;
        int n = records.length, width = 1, step = two ? 16 : 32, first = two ? 8 : 32;
        for (String[] f : fields)
            width += Integer.parseInt(f[2]);
        // Outside version 1 the header is 32 bytes, plus 32 per field, plus the terminator byte;
        // four fields give 161, and that length is also stored at offsets 8 and 9.
        byte[] h = new byte[two ? 521 : first + step * fields.length + 1];
        if (two) {
            // The record count goes low byte first into bytes 1 and 2, the date into bytes 3 to 5,
            // and the record width into bytes 6 and 7.
            h[0] = 2; h[1] = (byte) n; h[2] = (byte) (n >> 8); h[3] = 3; h[4] = 5; h[5] = 124;
            h[6] = (byte) width; h[7] = (byte) (width >> 8);
        } else {
            // Every version above 1 writes version byte 3, so dbf(2, ...) to dbf(5, ...) give
            // identical bytes; only the adapter named in the url differs.
            h[0] = 3; h[1] = 124; h[2] = 3; h[3] = 5; h[4] = (byte) n; h[5] = (byte) (n >> 8);
            h[8] = (byte) h.length; h[9] = (byte) (h.length >> 8);
            h[10] = (byte) width; h[11] = (byte) (width >> 8);
        }
        for (int i = 0; i < fields.length; i++) {
            int p = first + step * i;
            // Names are copied unpadded, so the descriptor bytes after the name stay zero; the
            // type letter is at offset 11, then length and decimals at the layout's offsets, each
            // cast to a single byte.
            byte[] name = fields[i][0].getBytes("ISO-8859-1");
            System.arraycopy(name, 0, h, p, name.length);
            h[p + 11] = (byte) fields[i][1].charAt(0);
            h[p + (two ? 12 : 16)] = (byte) Integer.parseInt(fields[i][2]);
            h[p + (two ? 15 : 17)] = (byte) Integer.parseInt(fields[i][3]);
        }
        // This byte ends the descriptor list; in the version-1 layout it lies inside the fixed
        // 521-byte block, and the remaining bytes stay zero.
        h[first + step * fields.length] = 0x0d;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(h);
        // Records are written exactly as passed, so each string must already be width bytes long,
        // flag included; dbf neither pads nor checks them.
        for (String r : records)
            o.write(r.getBytes("ISO-8859-1"));
        o.write(0x1a);
        // Version-1 files are padded with zeros to a multiple of 512 after the end marker; a
        // 521-byte header with two 2-byte records and the marker gives 526 bytes, padded to 1024.
        while (two && o.size() % 512 != 0)
            o.write(0);
        return o.toByteArray();
    }

    static String compact(String xml) {
        // Only whitespace between a closing > and the next < is removed, so text inside elements
        // keeps its spaces.
        return xml.replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void everyVersionToXmlBackToTheSameFileAndSchema() throws Exception {
        for (int v = 1; v <= 5; v++) {
            String url = URLS[v - 1];
            // Leaving out the D field for version 1 removes it from both the descriptors and every
            // record string, so the record width stays consistent.
            boolean dates = v > 1; // dBase II has no date fields
            String[][] fields = dates
                ? new String[][] {{"NAME", "C", "8", "0"}, {"QTY", "N", "6", "2"}, {"BORN", "D", "8", "0"}, {"OK", "L", "1", "0"}}
                : new String[][] {{"NAME", "C", "8", "0"}, {"QTY", "N", "6", "2"}, {"OK", "L", "1", "0"}};
            byte[] in = dbf(v, fields,
                " " + "Ann     " + " 12.50" + (dates ? "20240305" : "") + "T",
                "*" + "Bob Li  " + " -3.25" + (dates ? "19991231" : "") + "F",
                " " + "        " + "      " + (dates ? "        " : "") + " ");
            String xml = AdapterDriver.toXml(url, in);
            // Only the first row carries type, length and decimals. Values lose their padding, L
            // becomes yes or no, a '*' flag becomes deleted="yes", and an all-blank record gives
            // empty elements.
            assertEquals(url, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><table date=\"2024-03-05\" rows=\"3\">"
                + "<row row=\"1\"><NAME type=\"C\" length=\"8\">Ann</NAME><QTY type=\"N\" length=\"6\" decimals=\"2\">12.50</QTY>"
                + (dates ? "<BORN type=\"D\" length=\"8\">2024-03-05</BORN>" : "") + "<OK type=\"L\" length=\"1\">yes</OK></row>"
                + "<row row=\"2\" deleted=\"yes\"><NAME>Bob Li</NAME><QTY>-3.25</QTY>"
                + (dates ? "<BORN>1999-12-31</BORN>" : "") + "<OK>no</OK></row>"
                + "<row row=\"3\"><NAME/><QTY/>" + (dates ? "<BORN/>" : "") + "<OK/></row></table>", compact(xml));
            // The bytes rebuilt from the XML must equal the input exactly, including the deleted
            // flag, blank fields, end marker and version-1 padding.
            assertArrayEquals(url, in, AdapterDriver.fromXml(url, xml));
            String xsd = AdapterDriver.toXsd(url, in);
            // The schema is checked by substring: each field is an element of type _type_ plus the
            // field name, and its type letter appears as a fixed value.
            for (String[] f : fields)
                assertTrue(url + " " + f[0], xsd.contains("name=\"" + f[0] + "\" type=\"_type_" + f[0] + "\"")
                    && xsd.contains("fixed=\"" + f[1] + "\""));
        }
    }

    @Test
    public void schemaAcceptsTheXml() throws Exception {
        byte[] in = dbf(2, new String[][] {{"OK", "L", "1", "0"}}, " T", "*F", "  ");
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(new StreamSource(new StringReader(AdapterDriver.toXsd("dbase3", in)))).newValidator()
            .validate(new StreamSource(new StringReader(AdapterDriver.toXml("dbase3", in))));
    }

    /**
     * This passes only when toXml throws InvalidFormatException; success fails the check, and any
     * other exception propagates.
     */
    private static void assertRejected(String url, byte[] in) throws Exception {
        try {
            AdapterDriver.toXml(url, in);
            fail(url + " accepted a file it must refuse");
        } catch (InvalidFormatException expected) {
        }
    }

    @Test
    public void headerAndRecordRules() throws Exception {
        // The F field is 4 wide, so the record is the flag byte plus " 1.5".
        byte[] floats = dbf(4, new String[][] {{"F", "F", "4", "1"}}, "  1.5");
        assertRejected("dbase2", floats); // a dBase III style header
        assertRejected("dbase3", dbf(1, new String[][] {{"C", "C", "1", "0"}}, " x"));
        assertRejected("dbase3plus", floats); // F needs dBase IV
        assertTrue(AdapterDriver.toXml("dbase4", floats).contains(">1.5</F>"));
        // Cutting three bytes removes the end marker and the last two bytes of the only record,
        // leaving it short.
        assertRejected("dbase4", Arrays.copyOf(floats, floats.length - 3)); // truncated record
        // A D value that is not a real calendar day is refused.
        assertRejected("dbase5", dbf(5, new String[][] {{"D", "D", "8", "0"}}, " 20230229"));
        // deleted=yes drops deleted records; the rest keep their record numbers
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table date=\"2024-03-05\" rows=\"2\">"
            + "<row row=\"2\"><C type=\"C\" length=\"1\">b</C></row></table>",
            compact(AdapterDriver.toXml("dbase3:deleted=yes", dbf(2, new String[][] {{"C", "C", "1", "0"}}, "*a", " b"))));
        // a skipped deleted last record closes the table also without the end marker
        byte[] lastDeleted = dbf(2, new String[][] {{"C", "C", "1", "0"}}, " a", "*b");
        // The header still counts two records, so rows="2" stays even though the deleted second
        // record is skipped and the end marker is gone.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table date=\"2024-03-05\" rows=\"2\">"
            + "<row row=\"1\"><C type=\"C\" length=\"1\">a</C></row></table>",
            compact(AdapterDriver.toXml("dbase3:deleted=yes", Arrays.copyOf(lastDeleted, lastDeleted.length - 1))));
    }

    @Test
    public void fromXmlFitsValuesToTheirFields() throws Exception {
        // The record is 17 bytes: flag, Q 4, C 3, L 1, D 8. deleted='Y' writes '*'; 12345.6 does
        // not fit in 4 and becomes "****"; "abcdef" is cut to "abc"; ".T." becomes T; the D value
        // is written as eight digits.
        byte[] out = AdapterDriver.fromXml("dbase3", "<table date='2024-03-05'><row deleted='Y'>"
            + "<q type='N' length='4' decimals='1'>12345.6</q><c length='3'>abcdef</c>"
            + "<l type='L'>.T.</l><d type='D'>2024-3-7</d></row></table>");
        // header 32 + 4 descriptors + terminator, then the record and the end marker
        assertEquals(32 + 4 * 32 + 1 + 17 + 1, out.length);
        assertTrue(new String(out, "ISO-8859-1").endsWith("*****abcT20240307\u001a"));
        // Reading the file back shows the overflow asterisks kept as the value, and the field name
        // stored in upper case.
        assertTrue(compact(AdapterDriver.toXml("dbase3", out)).contains("<Q type=\"N\" length=\"4\" decimals=\"1\">****</Q>"));
        // a field left out of a record is blank there, not the value of the record before
        out = AdapterDriver.fromXml("dbase3", "<table date='2024-03-05'><row><a length='2'>x</a><b length='2'>y</b></row>"
            + "<row><a>z</a></row></table>");
        // Two 2-wide C fields, left-aligned: " x y " for the first record, and " z   " for the
        // second, where b left out is written blank.
        assertTrue(new String(out, "ISO-8859-1").endsWith(" x y  z   \u001a"));
    }
}
