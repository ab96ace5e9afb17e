package com.ellefen.xmlconverter.adapter.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.adapter.AdapterDriver;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The URL parameters the simple converters read, and the errors their malformed inputs raise.
 */
public class SimpleConverterRulesTest {

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the job and returns the ConverterException it must fail with. */
    private static ConverterException failure(Callable<?> job) throws Exception {
        try {
            job.call();
        } catch (ConverterException ce) {
            return ce;
        }
        fail("no ConverterException");
        return null;
    }

    @Test
    public void lineNamesEscapeAndUnknownParameter() throws Exception {
        // root and line name the elements; escape=java writes chars above 126 as \\uXXXX;
        // a char not allowed in XML is dropped
        String xml = AdapterDriver.toXml("line:root=doc:line=l:escape=java", utf8("caf\u00e9\u0001!\n"));
        assertTrue(xml, xml.contains("<doc>") && xml.contains("<l>caf\\u00E9!</l>"));
        // a parameter the converter does not know is refused (error 155)
        assertEquals("DDXE0155", failure(() -> AdapterDriver.toXml("line:bogus=1", utf8("x\n"))).getErrorCode());
    }

    @Test
    public void binaryBaseSpaceAndWrap() throws Exception {
        String xml = AdapterDriver.toXml("binary:base=2:space=44:wrap=no", utf8("AB"));
        assertTrue(xml, xml.contains("<file base=\"2\">1000001,1000010</file>"));
        // back from XML the base comes from the base attribute
        assertEquals("AB", new String(AdapterDriver.fromXml("binary", xml), StandardCharsets.UTF_8));
    }

    @Test
    public void jsonNamesAndIndent() throws Exception {
        // a key that is no XML name becomes one of the same length
        String xml = AdapterDriver.toXml("json", utf8("{\"doc\": {\"1a b\": \"v\"}}"));
        assertTrue(xml, xml.contains("<_a_b>v</_a_b>"));
        String json = new String(AdapterDriver.fromXml("json:indent=2", "<doc><a>1</a><b>x</b></doc>"), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\n  \"a\": 1,\n"));
    }

    @Test
    public void htmlTidyErrorsAndWarnings() throws Exception {
        byte[] unknownTag = utf8("<html><body><foo>x</foo></body></html>");
        assertTrue(failure(() -> AdapterDriver.toXml("html", unknownTag)) instanceof InvalidFormatException);
        assertTrue(AdapterDriver.toXml("html:errors=no", unknownTag).contains("<body>x</body>"));
        byte[] noTitle = utf8("<html><body><p>x</p></body></html>");
        AdapterDriver.toXml("html", noTitle); // warnings only
        assertTrue(failure(() -> AdapterDriver.toXml("html:warnings=yes", noTitle)) instanceof InvalidFormatException);
    }

    @Test
    public void malformedInputsRaiseTheirErrors() throws Exception {
        assertTrue(failure(() -> AdapterDriver.toXml("sylk", utf8("C;Y1;X1;K1\r\nE\r\n"))) instanceof InvalidFormatException);
        assertTrue(failure(() -> AdapterDriver.toXml("pyx", utf8("(a\nZ?\n)a\n"))) instanceof InvalidFormatException);
        byte[] write = new byte[128];
        write[0] = 0x31; // second byte is not 0xbe
        assertTrue(failure(() -> AdapterDriver.toXml("winwrite", write)) instanceof InvalidFormatException);
        assertTrue(failure(() -> AdapterDriver.toXml("winwrite", new byte[20])) instanceof InvalidFormatException);
        // base64 from XML: characters left over at the end are the adapter's own error 160
        assertEquals("DDXE0160", failure(() -> AdapterDriver.fromXml("base64", "<file>QUJD R</file>")).getErrorCode());
    }
}
