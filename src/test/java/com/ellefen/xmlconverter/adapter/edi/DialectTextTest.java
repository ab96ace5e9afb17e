/*
 * Uses the dialect objects from AdapterMap.getDialectInstance directly on text, without the
 * adapter run. dialect sets configuration, optional version info, dictionary and tokenizer on one
 * EDI, in that order. createSegment wraps a text as a segment, and value reads one token by its
 * address. Cases cover the TELCO header and counted repeats, code lookup, the NCPDP, AL3 and
 * AHM780 tokenizers, cargo segmentation with context, GENERIC envelope levels, random values and
 * sniffers. buffer builds a fresh EDI and Parser per call and leaves the parser in a field.
 */
package com.ellefen.xmlconverter.adapter.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoSegmenter;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.StringReader;

import org.junit.Test;

/**
 * Each dialect's sniffer, segmenter and tokenizer on text, as far as they run without a checked
 * dialect instance: the dialects are the unchecked ones of AdapterMap.getDialectInstance.
 */
public class DialectTextTest {

    /**
     * FS starts each tagged TELCO field in the S07 texts below.
     */
    static final char FS = 0x1c, GS = 0x1d, RS = 0x1e;
    /**
     * HDQ is concatenated fixed-width pieces; its "51" piece is what getIntBodyVersion reports
     * when no version is given.
     */
    static final String HDQ = "610066" + "51" + "B1" + "PCN1234567" + "1" + "01" + "SPID12345678901" + "20240115" + "VENDOR0001";
    static final String AL3_2TRG = "2TRG048   P0001I20240115DOWNLOADPAUTONBS20240201";
    /**
     * The blank run fills the extended header that the tokenizer passes over before the first
     * field.
     */
    static final String AL3_5BPI = "5BPI065   010001" + "              " + "POL1234567PAUTO0000012345-20240201Y";
    static final String FSU = "FSU/13\r\nRCS/LHR/T2K25.0\r\nOSI/HANDLE WITH CARE\r\n@NNNN\r\n";
    static final String MAH = "QK LONFMBA JFKFMAA\r\n.LHRFMLH 151200\r\n"; // Type B address header

    /** An unchecked dialect with its dictionary for the version (null: as constructed) and tokenizer. */
    static Dialect dialect(String name, String version) throws Exception {
        Dialect d = AdapterMap.getDialectInstance(name);
        d.getEDI().setConfiguration(new ConverterFactory().getConfiguration().getCopy());
        // With a null version the dialect keeps its constructed version info, which TELCO fills
        // from the header and AL3 through its tokenizer.
        if (version != null)
            d.setVersionInfo(d.createSchemaGenVersionInfo(version, null, null));
        d.loadDictionary(null);
        d.getEDI().setEDITokenizer(d.createEDITokenizer(d.getEDI()));
        return d;
    }

    static String value(Segment sg, int pos, int rep1, int sub, int rep2) throws Exception {
        // The address is position, first repeat, sub-element, second repeat and a trailing 0; the
        // calls below pass sub 0 and repeats 0 for a plain element.
        return sg.getTokenValue(sg.getDialect().getDialectHelper().createAddress(pos, rep1, sub, rep2, 0));
    }

    @Test
    public void telcoHeaderAndTaggedRecords() throws Exception {
        Dialect t = dialect("TELCO", null);
        Segment hdq = t.createSegment("HDQ", new StrBuilder(HDQ), 1, 1);
        assertEquals("51", t.getVersionInfo().getIntBodyVersion()); // read from the header itself
        assertEquals("B1", value(hdq, 3, 1, 0, 0));
        assertEquals("VENDOR0001", value(hdq, 9, 1, 0, 0));
        // the count SE=2 opens two ER repeats; D3 after them returns to the segment level
        Segment s07 = t.createSegment("S07", new StrBuilder(FS + "AM07" + FS + "EM1" + FS + "D2RX123" + FS + "E103"
                + FS + "D700002345678" + FS + "D9125N" + FS + "SE2" + FS + "ER01" + FS + "ER02" + FS + "D30"), 2, 1);
        assertEquals("RX123", value(s07, 3, 1, 0, 0));
        assertEquals("125N", value(s07, 8, 1, 0, 0));
        assertEquals("01", value(s07, 9, 1, 1, 1));
        assertEquals("02", value(s07, 9, 2, 1, 1));
        assertEquals("0", value(s07, 7, 1, 0, 0));
    }

    @Test
    public void telcoCodesAreLookedUpWithLeadingZeros() throws Exception {
        Dialect t = dialect("TELCO", "5.1");
        t.getEDI().setAdapterParam("leading", "yes");
        t.getEDI().setAdapterParam("tbl", "yes");
        // updateParams runs after both parameters are set; it is called here before the segments
        // are built.
        t.getEDI().updateParams();
        // E1 is two wide with the codes 00 and 03: 3 is found as 03, 7 is reported as it stands
        Segment s07 = t.createSegment("S07", new StrBuilder(FS + "AM07" + FS + "E13"), 2, 1);
        // mandatory(false) runs the checks that include the code-list lookup; the same call on "7"
        // throws.
        s07.mandatory(false);
        assertEquals("03", value(s07, 4, 1, 0, 0));
        Segment bad = t.createSegment("S07", new StrBuilder(FS + "AM07" + FS + "E17"), 3, 1);
        ConverterException e = assertThrows(ConverterException.class, () -> bad.mandatory(false));
        assertTrue(e.getMessage(), e.getMessage().contains("\"7\" is not in code list E1"));
    }

    @Test
    public void ncpdpAl3AndGenericTokenizers() throws Exception {
        Dialect n = dialect("NCPDP", "5.0");
        // The separators are set before the segment is tokenized; "7701630:D3" is element 2, and
        // ':' splits it so component 2 is D3.
        n.getSymbol().setElement('+', 1);
        n.getSymbol().setComponent(':', 1);
        Segment pvd = n.createSegment("PVD", new StrBuilder("PVD+P1+7701630:D3+SMITH"), 1, 1);
        assertEquals("D3", value(pvd, 2, 1, 2, 1));
        assertEquals("SMITH", value(pvd, 3, 1, 0, 0));

        Dialect a = dialect("AL3", null); // the tokenizer loads the AL3 version itself
        Segment trg = a.createSegment("2TRG", new StrBuilder(AL3_2TRG), 1, 1);
        assertEquals("PAUTO", value(trg, 6, 1, 0, 0));
        assertEquals("20240201", value(trg, 8, 1, 0, 0));
        Segment bpi = a.createSegment("5BPI", new StrBuilder(AL3_5BPI), 2, 1); // fields after the extended header
        assertEquals("POL1234567", value(bpi, 1, 1, 0, 0));
        assertEquals("0000012345-", value(bpi, 3, 1, 0, 0));

        Dialect g = dialect("AHM780", null);
        // The AHM780 DST line splits as JFK at 1 and 2500 at 4.
        Segment dst = g.createSegment("DST", new StrBuilder("-JFK.120/10.T2500"), 1, 1);
        assertEquals("JFK", value(dst, 1, 1, 0, 0));
        assertEquals("2500", value(dst, 4, 1, 0, 0));
    }

    @Test
    public void cargoSegmenterAndTokenizer() throws Exception {
        Dialect c = dialect("CARGO", null);
        EDI edi = c.getEDI();
        // The parameter is set before the Parser and UnoReader read the text.
        edi.setAdapterParam("ignore", "43"); // '@' is outside the Cargo-IMP character set
        Parser p = new Parser(edi, new UnoReader(edi, new StringReader(MAH + FSU)));
        CargoSegmenter s = new CargoSegmenter(edi, p.getUnoBuffer());
        // The segmenter reads from the parser's UnoBuffer and has its dialect set before the first
        // getSegment.
        s.setDialect(c);
        StringBuilder names = new StringBuilder();
        Segment mah = null, rcs = null;
        // Segments are numbered from 1 until getSegment returns null. Each is passed to
        // deduceContext in turn, so the SMI sets the message type before RCS is read.
        for (int i = 1;; i++) {
            SegWrapper sw = s.getSegment(i);
            if (sw == null)
                break;
            names.append(sw.getName()).append(' ');
            Segment sg = c.createSegment(sw.getName(), sw.getBuffer(), i, i);
            c.deduceContext(sg); // the SMI names the message: FSU/13, package version 1
            if (i == 1)
                mah = sg;
            if (i == 3)
                rcs = sg;
        }
        assertEquals("MAH SMI RCS OSI EMT ", names.toString());
        assertEquals("QK", value(mah, 1, 1, 0, 0));
        // The second address takes the same address as the first, so the origin address line
        // continues at position 5.
        assertEquals("LONFMBA", value(mah, 2, 1, 0, 0)); // JFKFMAA, the repeat, takes the same address
        assertEquals("LHRFMLH", value(mah, 5, 1, 0, 0));
        assertEquals("151200", value(mah, 6, 1, 0, 0));
        assertEquals("FSU/13", c.getMessageType());
        assertEquals("LHR", value(rcs, 2, 1, 0, 0));
        // Sub-element 4 is the last of QTY's four components, 301 to 304.
        assertEquals("25.0", value(rcs, 3, 1, 4, 0)); // last component of the QTY composite
    }

    @Test
    public void genericEnvelopeListsAreSplit() throws Exception {
        Dialect g = AdapterMap.getDialectInstance("GENERIC");
        g.getEDI().setConfiguration(new ConverterFactory().getConfiguration().getCopy());
        // Only "is" is set, as a two-item list, before setPseudoDialect loads AHM780.
        g.getEDI().setAdapterParam("is", "MID,COR"); // a list of two, the other envelope parameters unset
        ((GENERIC) g).setPseudoDialect("AHM780");
        assertEquals(1, g.getSegmentLevel("COR"));
        assertEquals(1, g.getSegmentType("MID"));
        Dialect a = dialect("AHM780", null); // no envelope parameters at all
        // Without envelope parameters, AHM780's DST has level 3 and type 2.
        assertEquals(3, a.getSegmentLevel("DST"));
        assertEquals(2, a.getSegmentType("DST"));
    }

    @Test
    public void genericRandomValueOfThePlainNumericType() throws Exception {
        Dialect a = dialect("AHM780", null);
        // get(2) is the third entry of DST's structure; only the first string of randomValue's
        // array is checked: an optional minus and one to three digits.
        String adults = a.randomValue(a.getStructure("DST").get(2))[0]; // ADULTS: n, 1 to 3 digits
        assertTrue(adults, adults.matches("-?[0-9]{1,3}"));
    }

    @Test
    public void sniffersPassOverTheTextOfOtherDialects() throws Exception {
        // Java evaluates arguments left to right, so buffer assigns the parser field before that
        // field is passed; each sniffer gets another dialect's text and must return null.
        assertNull(TELCO.sniff(buffer(FSU), parser));
        assertNull(AL3.sniff(buffer(HDQ), parser));
        assertNull(CARGO.sniff(buffer(AL3_2TRG), parser));
    }

    /**
     * Written by buffer and read by the sniffer call that follows it.
     */
    Parser parser;

    UnoBuffer buffer(String text) throws Exception {
        EDI edi = new EDI();
        edi.setConfiguration(new ConverterFactory().getConfiguration().getCopy());
        // Symbols and charset are set up on the fresh EDI before the UnoReader is built on it.
        edi.newSymbolAndCharset();
        parser = new Parser(edi, new UnoReader(edi, new StringReader(text)));
        return parser.getUnoBuffer();
    }
}
