/*
 * Drives ConverterFactory end to end through the CSV converter: each test builds a converter from
 * a "csv:..." URL, sends CSV or XML through one kind of source or result, and compares the output
 * with a fixed expectation. XML output is reduced by rows() to a one-line "root|cell=value ..."
 * form, so every result kind can be checked against the same ROWS string. For the pull and push
 * kinds, the test's own reading, writing or closing is what moves the conversion forward. Tests
 * that change the factory's configuration do so before creating the converters they check.
 */
package com.ellefen.xmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.platform.ByteBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The public API (ConverterFactory and its products) driven through the CSV converter. */
public class CsvApiTest {
    /**
     * CRLF line ends and a header row; the round trips below expect this exact text back, so the
     * CSV writer ends lines with CRLF under URL.
     */
    static final String CSV = "name,qty\r\napple,3\r\npear,5\r\n";
    /**
     * With first=yes the header supplies the cell names: root "table", then one "|" group per data
     * row, for example "name=apple qty=3".
     */
    static final String ROWS = "table|name=apple qty=3|name=pear qty=5";
    static final String URL = "csv:first=yes";

    /**
     * A fresh folder for each test, used for the resolver's input and output files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit 4 builds a new test instance for each test method, so configuration changes made on
     * this factory by one test do not reach the others.
     */
    final ConverterFactory factory = new ConverterFactory();

    @Test
    public void toXmlIntoEveryResultKind() throws Exception {
        // One converter is reused for every result kind below, so a ConvertToXML can run several
        // conversions one after another.
        ConvertToXML to = factory.newConvertToXML(URL);
        StringWriter sw = new StringWriter();
        // For a StreamResult, convert returns only when the conversion is done, so the status is
        // already FINISHED.
        assertEquals(ConversionStatus.FINISHED, to.convert(csv(), new StreamResult(sw)).getConversionStatus().getStatus());
        assertEquals(ROWS, rows(sw.toString()));

        // An identity TransformerHandler serializes the SAX events into sw, so the SAXResult
        // output can be compared as text.
        TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        sw = new StringWriter();
        th.setResult(new StreamResult(sw));
        to.convert(csv(), new SAXResult(th));
        assertEquals(ROWS, rows(sw.toString()));

        DOMResult dom = new DOMResult();
        to.convert(csv(), dom);
        assertEquals(ROWS, rows(new DOMSource(dom.getNode())));

        sw = new StringWriter();
        XMLStreamWriter xw = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
        to.convert(csv(), new XMLStreamWriterResult(xw));
        // The stream writer may still hold buffered output; without the flush, sw could be
        // incomplete.
        xw.flush();
        assertEquals(ROWS, rows(sw.toString()));

        // Pull results: the reading drives the conversion; closing finishes it.
        InputStreamResult isr = new InputStreamResult();
        // convert returns before any XML is produced; the reads made by rows() pull it.
        Conversion c = to.convert(csv(), isr);
        assertEquals(ROWS, rows(new StreamSource(isr.getInputStream())));
        isr.getInputStream().close();
        // FINISHED is checked only after the close, since closing the stream is what finishes this
        // conversion.
        assertEquals(ConversionStatus.FINISHED, c.getConversionStatus().getStatus());

        ReaderResult rr = new ReaderResult();
        to.convert(csv(), rr);
        assertEquals(ROWS, rows(new StreamSource(rr.getReader())));

        XMLStreamReaderResult xrr = new XMLStreamReaderResult();
        to.convert(csv(), xrr);
        assertEquals(ROWS, rows(new StAXSource(xrr.getXMLStreamReader())));

        // These calls return a reader or source directly, with no Result object in between.
        assertEquals(ROWS, rows(new StAXSource(to.getXMLStreamReader(csv()))));
        assertEquals(ROWS, rows(to.getSAXSource(csv())));
    }

    @Test
    public void toXmlFromInputTheCallerPushes() throws Exception {
        StringWriter sw = new StringWriter();
        // The caller writes CSV bytes into the returned stream; the output is complete only after
        // close, so the assertion follows it.
        OutputStream os = factory.newConvertToXML(URL).getOutputStream(new StreamResult(sw));
        os.write(CSV.getBytes("UTF-8"));
        os.close();
        assertEquals(ROWS, rows(sw.toString()));

        WriterSource ws = new WriterSource();
        sw = new StringWriter();
        // convert returns at once; the text written to ws's writer is the input, and closing that
        // writer ends it.
        Conversion c = factory.newConvertToXML(URL).convert(ws, new StreamResult(sw));
        ws.getWriter().write(CSV);
        ws.getWriter().close();
        assertEquals(ROWS, rows(sw.toString()));
        assertEquals(ConversionStatus.FINISHED, c.getConversionStatus().getStatus());
    }

    @Test
    public void fromXmlFromEverySourceKind() throws Exception {
        // XML produced from CSV with the same URL, so converting it back should give CSV identical
        // to the original, CRLF included.
        String xml = toXml(URL, CSV);
        ConvertFromXML from = factory.newConvertFromXML(URL);
        StringWriter sw = new StringWriter();
        from.convert(new StreamSource(new StringReader(xml)), new StreamResult(sw));
        assertEquals(CSV, sw.toString());

        sw = new StringWriter();
        from.convert(new XMLStreamReaderSource(staxReader(xml)), new StreamResult(sw));
        assertEquals(CSV, sw.toString());

        sw = new StringWriter();
        // convert is called before any input exists; copy then pushes events into the source's
        // writer and closes it, which ends the conversion.
        XMLStreamWriterSource xws = new XMLStreamWriterSource();
        from.convert(xws, new StreamResult(sw));
        copy(staxReader(xml), xws.getXMLStreamWriter());
        assertEquals(CSV, sw.toString());

        sw = new StringWriter();
        copy(staxReader(xml), from.getXMLStreamWriter(new StreamResult(sw)));
        assertEquals(CSV, sw.toString());

        sw = new StringWriter();
        // An identity transformer parses the XML and sends its SAX events to the converter's
        // content handler.
        TransformerFactory.newInstance().newTransformer().transform(
                new StreamSource(new StringReader(xml)), new SAXResult(from.getContentHandler(new StreamResult(sw))));
        assertEquals(CSV, sw.toString());

        sw = new StringWriter();
        WriterSource ws = new WriterSource();
        from.convert(ws, new StreamResult(sw));
        ws.getWriter().write(xml);
        ws.getWriter().close();
        assertEquals(CSV, sw.toString());

        sw = new StringWriter();
        OutputStream os = from.getOutputStream(new StreamResult(sw));
        os.write(xml.getBytes("UTF-8"));
        os.close();
        assertEquals(CSV, sw.toString());

        InputStreamResult isr = new InputStreamResult();
        from.convert(new StreamSource(new StringReader(xml)), isr);
        // With no encoding set, the bytes are decoded here as windows-1252; the CSV is ASCII, so
        // the text compares equal.
        assertEquals(CSV, new String(bytes(isr.getInputStream()), "windows-1252"));

        ReaderResult rr = new ReaderResult();
        from.convert(new StreamSource(new StringReader(xml)), rr);
        assertEquals(CSV, text(rr.getReader()));

        // The OutputResult's encoding chooses the charset of the CSV written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputResult or = new OutputResult(bytes);
        // The encoding is set before convert so the converter writes UTF-16BE bytes.
        or.setEncoding("UTF-16BE");
        from.convert(new StreamSource(new StringReader(xml)), or);
        assertEquals(CSV, bytes.toString("UTF-16BE"));
    }

    @Test
    public void utf32LittleEndianByteOrderMarkIsDecoded() throws Exception {
        StringWriter sw = new StringWriter();
        // The StreamSource names no charset, so the converter has to find UTF-32LE from the byte
        // order mark (FF FE 00 00), and the mark must not become part of the first header name.
        factory.newConvertToXML(URL).convert(new StreamSource(new ByteArrayInputStream(("\uFEFF" + CSV).getBytes("UTF-32LE"))),
                new StreamResult(sw));
        assertEquals(ROWS, rows(sw.toString()));
    }

    @Test
    public void nonAsciiConverterUrlValueIsKept() throws Exception {
        // root=données replaces "table" as the root name; the é has to survive parsing of the
        // converter URL.
        assertEquals(ROWS.replace("table", "donn\u00e9es"), rows(toXml(URL + ":root=donn\u00e9es", CSV)));
    }

    @Test
    public void schemaGeneratorOutputsValidateTheXml() throws Exception {
        // The schema and the XML are built from the same URL, so the schema must describe exactly
        // the root, row and cell names this XML uses.
        String url = "csv:first=yes:number=yes:root=fruits:row=fruit";
        String xml = toXml(url, CSV);
        SchemaGenerator gen = factory.newSchemaGenerator(url);
        StringWriter sw = new StringWriter();
        // The CSV is passed in because the header names decide the element names in the schema.
        gen.getSchema(csv(), new StreamResult(sw));
        validate(new StreamSource(new StringReader(sw.toString())), xml);

        DOMResult dom = new DOMResult();
        // The same schema, obtained as a SAXSource and built into a DOM, must validate the XML as
        // well.
        TransformerFactory.newInstance().newTransformer().transform(gen.getSAXSource(csv()), dom);
        validate(new DOMSource(dom.getNode()), xml);

        List<String> names = new ArrayList<String>();
        XMLStreamReader r = gen.getXMLStreamReader(csv());
        // Collects every name attribute in document order, giving the order of named declarations:
        // the root and row names first, then one entry per header column.
        while (r.hasNext())
            if (r.next() == XMLStreamConstants.START_ELEMENT && r.getAttributeValue(null, "name") != null)
                names.add(r.getAttributeValue(null, "name"));
        assertEquals("[fruits, fruit, name, column, qty, column, row]", names.toString());

        try {
            // Without a source there is no header to take column names from, so csv refuses a
            // schema.
            gen.getSchema(new StreamResult(new StringWriter()));
            fail("csv needs a source for its schema");
        } catch (ConverterArgumentException expected) { }
    }

    @Test
    public void readingAndWritingRules() throws Exception {
        // quotes keep separators and line breaks, doubled quotes, escapes, header names made NCNames
        String in = "id;full name\n1;\"Smith; \"\"J\"\"\"\n2;O\\;Brien\n3;\"two\nlines\"\n";
        // Semicolon separator, first line as header, doubled quotes inside quoted fields, and LF
        // line ends.
        String url = "csv:sep=;:first=yes:double=yes:newline=lf";
        String xml = toXml(url, in);
        // Trace: "Smith; ""J""" is unquoted and undoubled to Smith; "J"; O\;Brien loses the
        // backslash; the quoted "two\nlines" keeps its newline; "full name" becomes full_name.
        assertEquals("table|id=1 full_name=Smith; \"J\"|id=2 full_name=O;Brien|id=3 full_name=two\nlines", rows(xml));
        String back = fromXml(url, xml);
        // Written back, a field holding both ";" and a quote is wrapped in single quotes, one with
        // only ";" or a newline in double quotes; the header keeps the changed name full_name.
        assertEquals("id;full_name\n1;'Smith; \"J\"'\n2;\"O;Brien\"\n3;\"two\nlines\"\n", back);
        // Reading the written CSV again gives the same XML, so the writer's quoting is readable by
        // the reader.
        assertEquals(xml, toXml(url, back));

        // without a header the cells are numbered; csv keeps empty fields unless collapse=yes
        assertEquals("table|column.0=a column.1= column.2=b", rows(toXml("csv", "a,,b\n")));
        // collapse=yes drops the empty field, so b moves up to column.1.
        assertEquals("table|column.0=a column.1=b", rows(toXml("csv:collapse=yes", "a,,b\n")));
    }

    @Test
    public void badInputFailsTheConversionAndReachesTheListener() throws Exception {
        final List<ConverterException> heard = new ArrayList<ConverterException>();
        // The listener is installed before the converters below are created, so their errors reach
        // it.
        factory.getConfiguration().setConverterListener(new ConverterListener() {
            public void warning(ConverterException e) { heard.add(e); }
            public void error(ConverterException e) { heard.add(e); }
            public void fatalError(ConverterException e) { heard.add(e); }
        });
        // The first row fixes the header column name; price in the second row is not one of the
        // header columns.
        String bad = "<table><row><name>a</name></row><row><price>1</price></row></table>";
        try {
            factory.newConvertFromXML(URL).convert(new StreamSource(new StringReader(bad)), new StreamResult(new StringWriter()));
            fail("a cell outside the header columns is an error");
        } catch (InvalidFormatException expected) { }
        // The error is both thrown and reported, and reported once only.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof InvalidFormatException);

        WriterSource ws = new WriterSource();
        Conversion c = factory.newConvertFromXML(URL).convert(ws, new StreamResult(new StringWriter()));
        // A pushed conversion stays RUNNING until its input is closed.
        assertEquals(ConversionStatus.RUNNING, c.getConversionStatus().getStatus());
        ws.getWriter().write(bad);
        try {
            // Writer.close can only throw IOException, so the format error comes out in that form,
            // while the status keeps the original InvalidFormatException.
            ws.getWriter().close();
            fail("closing the pushed input runs the conversion");
        } catch (IOException expected) { }
        assertEquals(ConversionStatus.FAILED, c.getConversionStatus().getStatus());
        assertTrue(c.getConversionStatus().getException() instanceof InvalidFormatException);
    }

    @Test
    public void bufferLimitAndOverflowPolicies() throws Exception {
        // 1000 rows of the form "item7,7" come to thousands of bytes, far over the 100-byte limit
        // set below.
        StringBuilder big = new StringBuilder("name,qty\n");
        for (int i = 0; i < 1000; i++)
            big.append("item").append(i).append(',').append(i).append('\n');
        Configuration cfg = factory.getConfiguration();
        cfg.setMaxBufferSize(100);

        // s_spills is static and shared by all tests, so only its rise during this call is
        // checked.
        int spills = ByteBridge.s_spills;
        // The default policy spills the overflow into a temporary file: all 1000 rows arrive and
        // the counter goes up by one.
        assertEquals(1000, pushedRows(big, false));           // default USE_TEMP_FILE
        assertEquals(spills + 1, ByteBridge.s_spills);
        // With temp files made to fail, USE_MEMORY lets the char push keep its data in memory and
        // still finish.
        cfg.setSimulateTempFileFailure(true);
        cfg.setTempFilePolicy(Configuration.USE_MEMORY);
        assertEquals(1000, pushedRows(big, true));
        cfg.setTempFilePolicy(Configuration.ABORT);
        // With temp files failing and the temp-file policy ABORT, the byte push fails.
        assertEquals(-1, pushedRows(big, false));
        cfg.setBufferOverflowPolicy(Configuration.ABORT);
        // With the overflow policy ABORT as well, the char push fails too.
        assertEquals(-1, pushedRows(big, true));
        cfg.setMaxBufferSize(Configuration.UNLIMITED_BUFFER);
        // An unlimited buffer never overflows, so all rows arrive although both policies are still
        // ABORT and temp files still fail.
        assertEquals(1000, pushedRows(big, false));
    }

    /** Rows converted from input pushed through a byte or char bridge, or -1 when the push fails. */
    private int pushedRows(CharSequence input, boolean chars) throws Exception {
        StringWriter sw = new StringWriter();
        ConvertToXML to = factory.newConvertToXML(URL);
        WriterSource ws = new WriterSource();
        // The char path needs its Conversion before any writing; the byte path has none, so c
        // stays null and the status check below is skipped.
        Conversion c = chars ? to.convert(ws, new StreamResult(sw)) : null;
        try {
            if (chars) {
                ws.getWriter().write(input.toString());
                ws.getWriter().close();
            } else {
                OutputStream os = to.getOutputStream(new StreamResult(sw));
                os.write(input.toString().getBytes("UTF-8"));
                os.close();
            }
        } catch (IOException e) {
            if (c != null)
                assertEquals(ConversionStatus.FAILED, c.getConversionStatus().getStatus());
            return -1;
        }
        // rows() yields the root name plus one "|" group per row, so 1000 rows split into 1001
        // parts and give 1000.
        return rows(sw.toString()).split("\\|").length - 1;
    }

    @Test
    public void resolverReadsAndWritesThroughConverterUrls() throws Exception {
        File f = tmp.newFile("fruit.csv");
        write(f, CSV);
        // A file URL for the temporary CSV, used as the source part of the converter URIs below.
        String fileUrl = f.toURI().toString();
        ConverterResolver resolver = factory.newResolver();

        // document() asks for "converter:<converter URL>?<source URL>"; the resolver set below
        // turns the CSV into XML, and the template prints name=qty; for each row.
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
                + "<xsl:template match='/'><xsl:for-each select=\"document('converter:" + URL + "?" + fileUrl + "')//row\">"
                + "<xsl:value-of select='name'/>=<xsl:value-of select='qty'/>;</xsl:for-each></xsl:template></xsl:stylesheet>")));
        t.setURIResolver(resolver);
        StringWriter sw = new StringWriter();
        // The input document plays no part; the template only matches the root to run once.
        t.transform(new StreamSource(new StringReader("<x/>")), new StreamResult(sw));
        assertEquals("apple=3;pear=5;", sw.toString());

        // A plain file URL comes back as the raw CSV bytes, not converted.
        assertEquals(CSV, new String(bytes(resolver.createInputStream(fileUrl, null)), "UTF-8"));
        String data = "data:text/csv;base64," + java.util.Base64.getEncoder().encodeToString(CSV.getBytes("UTF-8"));
        // The resolver decodes base64 data URLs, giving back the original CSV bytes.
        assertEquals(CSV, new String(bytes(resolver.createInputStream(data, null)), "UTF-8"));
        // The converter: prefix over a data URL returns XML instead of raw bytes.
        assertEquals(ROWS, rows(new StreamSource(resolver.createInputStream("converter:" + URL + "?" + data, null))));

        File out = new File(tmp.getRoot(), "back.csv");
        // XML written into this stream is turned into CSV with ";" as separator and saved at the
        // file URL; the close completes the file.
        OutputStream os = resolver.createOutputStream("converter:csv:first=yes:sep=;?" + out.toURI(), null);
        os.write(toXml(URL, CSV).getBytes("UTF-8"));
        os.close();
        assertEquals(CSV.replace(',', ';'), new String(bytes(new java.io.FileInputStream(out)), "windows-1252"));
    }

    // --- helpers ---

    private static StreamSource csv() {
        // CSV is plain ASCII, so on ASCII-compatible platforms getBytes() gives the same bytes
        // whatever the default charset.
        return new StreamSource(new ByteArrayInputStream(CSV.getBytes()));
    }

    String toXml(String url, String in) throws Exception {
        StringWriter sw = new StringWriter();
        factory.newConvertToXML(url).convert(new StreamSource(new StringReader(in)), new StreamResult(sw));
        return sw.toString();
    }

    String fromXml(String url, String xml) throws Exception {
        StringWriter sw = new StringWriter();
        factory.newConvertFromXML(url).convert(new StreamSource(new StringReader(xml)), new StreamResult(sw));
        return sw.toString();
    }

    static String rows(String xml) throws Exception {
        return rows(new StreamSource(new StringReader(xml)));
    }

    /** "root|cell=value cell=value|..." for any XML source. */
    static String rows(Source xml) throws Exception {
        // An identity transform brings any Source into a DOM; the Document's first child is taken
        // as the root, so a comment or processing instruction before the root would make the cast
        // fail.
        DOMResult dom = new DOMResult();
        TransformerFactory.newInstance().newTransformer().transform(xml, dom);
        Element root = (Element) dom.getNode().getFirstChild();
        StringBuilder b = new StringBuilder(root.getTagName());
        for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling()) {
            // Whitespace text between rows is skipped; a row with no element cells adds nothing to
            // the string.
            if (!(row instanceof Element))
                continue;
            String sep = "|";
            for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNextSibling())
                if (cell instanceof Element) {
                    // getTextContent joins all text below the cell, so a newline inside a value
                    // appears as it is.
                    b.append(sep).append(((Element) cell).getTagName()).append('=').append(cell.getTextContent());
                    sep = " ";
                }
        }
        return b.toString();
    }

    static void validate(Source schema, String xml) throws Exception {
        // Validation throws when the XML does not match the schema, which fails the calling test.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema)
                .newValidator().validate(new StreamSource(new StringReader(xml)));
    }

    static XMLStreamReader staxReader(String xml) throws Exception {
        return XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
    }

    /**
     * Only local names and text are copied, with no namespaces or attributes; the close ends the
     * writer and so any conversion fed by it.
     */
    static void copy(XMLStreamReader r, XMLStreamWriter w) throws Exception {
        while (r.hasNext()) {
            switch (r.next()) {
            case XMLStreamConstants.START_ELEMENT: w.writeStartElement(r.getLocalName()); break;
            case XMLStreamConstants.END_ELEMENT: w.writeEndElement(); break;
            case XMLStreamConstants.CHARACTERS: w.writeCharacters(r.getText()); break;
            case XMLStreamConstants.END_DOCUMENT: w.writeEndDocument(); break;
            }
        }
        w.close();
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop stops at end of stream, when read returns -1; the stream is then closed.
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String text(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] c = new char[4096];
        for (int n; (n = in.read(c)) > 0; )
            sb.append(c, 0, n);
        in.close();
        return sb.toString();
    }

    static void write(File f, String s) throws IOException {
        // Files are always written as UTF-8.
        Writer w = new java.io.OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(s);
        w.close();
    }
}
