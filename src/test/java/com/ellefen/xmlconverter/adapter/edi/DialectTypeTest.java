/*
 * Checks each dialect's typecheck in both directions, EDI to XML and XML to EDI. Every case parses
 * the element name into a Runtype and builds a context from a newly created segment. It then
 * passes both, with the raw text, to the dialect's typecheck. The two-part result is joined into
 * one string for comparison. Bad input must throw ConverterException, since no listener is
 * installed to collect the error instead.
 */
package com.ellefen.xmlconverter.adapter.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ellefen.xmlconverter.exception.ConverterException;

import org.junit.Test;

/**
 * The data types of adapter/edi/type for TELCO, AL3, CARGO and GENERIC, on elements of the
 * repository data, through each dialect's own typecheck; errors throw since no listener is set.
 */
public class DialectTypeTest {

    /**
     * Converts an EDI value to its XML form; the "toEdi" flag passed to check is false.
     */
    static String toXml(Dialect d, String seg, String element, String raw) throws Exception {
        return check(d, seg, element, raw, false);
    }

    /**
     * Converts an XML value to its EDI form, returning the padded or scaled text the dialect
     * writes.
     */
    static String toEdi(Dialect d, String seg, String element, String raw) throws Exception {
        return check(d, seg, element, raw, true);
    }

    /**
     * Prefixes the element name with "?" to form a one-step runtype. The context comes from a
     * segment created for this call alone, so no state carries over between checks.
     */
    static String check(Dialect d, String seg, String element, String raw, boolean toEdi) throws Exception {
        Runtype rt = Runtype.parseStep(d, "?" + element);
        EDIContext context = d.createSegment(seg, 1).createContext();
        // CARGO's own typecheck takes a supplier of the context rather than the context itself, so
        // the lambda wraps the one already built.
        String[] r = d instanceof com.ellefen.xmlconverter.adapter.edi.cargo.CARGO
                ? ((com.ellefen.xmlconverter.adapter.edi.cargo.CARGO) d).typecheck(toEdi, () -> context, rt, raw)
                : d.typecheck(toEdi, context, rt, raw);
        // The second result slot is filled only when the type has a separate XML form. For C4
        // "20240115", r[1] is "2024-01-15", giving "20240115|2024-01-15"; for D9 it is null and
        // only "1.2" comes back.
        return r[1] == null ? r[0] : r[0] + "|" + r[1];
    }

    static void rejects(Dialect d, String seg, String element, String raw, boolean toEdi) {
        // The element and raw value form the assertion message, so a failing case names which
        // input was accepted.
        assertThrows(element + " " + raw, ConverterException.class, () -> check(d, seg, element, raw, toEdi));
    }

    @Test
    public void telcoTypes() throws Exception {
        Dialect t = DialectTextTest.dialect("TELCO", "5.1");
        assertEquals("1.2", toXml(t, "S07", "D9", "12{"));          // n2: sign overpunched on the last digit
        assertEquals("-12.55", toXml(t, "S07", "D9", "125N"));
        assertEquals("125}", toEdi(t, "S07", "D9", "-12.5"));
        assertEquals("E", toEdi(t, "S07", "D9", "0.05"));             // fraction zeros count toward the scale
        assertEquals("10500", toEdi(t, "S07", "E7", "10.5"));       // u3: three implied decimals
        assertEquals("10", toXml(t, "S07", "E7", "10000"));
        assertEquals("20240115|2024-01-15", toXml(t, "S01", "C4", "20240115"));
        assertEquals("AB        ", toEdi(t, "HDQ", "PCN", "AB"));    // fixed-width header field
        rejects(t, "S07", "D9", "12X", false);
        rejects(t, "S07", "D9", "1.234", true);
        rejects(t, "S07", "E7", "-1", true);
        rejects(t, "S01", "C4", "20241315", false);
        rejects(t, "HDQ", "PCN", "ABCDEFGHIJKL", true);
    }

    @Test
    public void al3Types() throws Exception {
        Dialect a = DialectTextTest.dialect("AL3", "2005");
        a.getSymbol().setNumpad('0', 1); // as a 1MHG sets it
        assertEquals("-123.45", toXml(a, "5BPI", "PRMUM", "0000012345-")); // S2: trailing sign
        assertEquals("0000012345-", toEdi(a, "5BPI", "PRMUM", "-123.45"));
        assertEquals("00000500", toEdi(a, "6CVA", "LIMIT", "500"));
        assertEquals("20240201|2024-02-01", toXml(a, "5BPI", "POLEF", "20240201"));
        assertEquals("Y", toXml(a, "5BPI", "RENEW", "Y"));
        assertEquals("PAUTO", toEdi(a, "2TRG", "LOBCD", "PAUTO"));
        rejects(a, "5BPI", "PRMUM", "00000x2345+", false);
        rejects(a, "6CVA", "LIMIT", "-5", true);
        rejects(a, "5BPI", "POLEF", "20240231", false);
        rejects(a, "5BPI", "RENEW", "Q", false);
        rejects(a, "2TRG", "TRCAT", "p", true);
    }

    @Test
    public void cargoTypes() throws Exception {
        Dialect c = DialectTextTest.dialect("CARGO", "1");
        assertEquals("LHR", toXml(c, "RCS", "300", "LHR"));
        assertEquals("12", toXml(c, "RCS", "302", "12"));
        assertEquals("25.0", toXml(c, "RCS", "304", "25.0"));
        assertEquals("HANDLE WITH CARE", toEdi(c, "OSI", "305", "HANDLE WITH CARE"));
        rejects(c, "RCS", "300", "LH1", false);
        rejects(c, "RCS", "302", "1A", false);
        rejects(c, "RCS", "304", "2.5.0", false);
        rejects(c, "RCS", "300", "LHRX", true);
        rejects(c, "OSI", "305", "a;b", false);
    }

    @Test
    public void cargoValuesBelowTheMinimumComeBackWholeWhenTheSizeErrorIsIgnored() throws Exception {
        Dialect c = DialectTextTest.dialect("CARGO", "1");
        // Both adapter parameters are set and then applied through updateParams before any
        // typecheck reads them.
        c.getEDI().setAdapterParam("ignore", "6");
        c.getEDI().updateParams();
        // Each empty value is shorter than the element's minimum size, yet comes back unchanged
        // instead of throwing.
        assertEquals("", toEdi(c, "RCS", "302", ""));          // n, 1 to 4
        assertEquals("", toEdi(c, "RCS", "304", ""));          // r, 1 to 7
        assertEquals("", toEdi(c, "OSI", "305", ""));          // s, 1 to 65
        // A second CARGO dialect with version "NIL" supplies the MAH segment, whose element 103 is
        // checked the same way.
        Dialect h = DialectTextTest.dialect("CARGO", "NIL");
        h.getEDI().setAdapterParam("ignore", "6");
        h.getEDI().updateParams();
        assertEquals("LON", toEdi(h, "MAH", "103", "LON"));    // m, 7
    }

    @Test
    public void genericTypes() throws Exception {
        // The generic dialect is loaded with a null version; its types are read only after len=yes
        // is applied.
        Dialect g = DialectTextTest.dialect("AHM780", null);
        g.getEDI().setAdapterParam("len", "yes");
        g.getEDI().updateParams();
        assertEquals("15", toXml(g, "FLT", "DAY", "15"));
        assertEquals("2500", toEdi(g, "DST", "TOTWT", "2500"));
        // On the way to XML, the surrounding spaces are trimmed before the length check, so "
        // GBNLF " yields "GBNLF".
        assertEquals("GBNLF", toXml(g, "FLT", "REGN", " GBNLF "));
        rejects(g, "FLT", "DAY", "123", true);
        rejects(g, "FLT", "REGN", "TOOLONGREG", true);
    }
}
