/*
 * Runs CmdLine.main with several option spellings and checks the files it writes, reusing
 * CsvApiTest's helpers to reduce XML to rows, validate against a schema and write files. Runs
 * expected to end with status 1 start a separate java process on the same class path and check its
 * exit code and standard output. Every file lives in a per-test temporary folder.
 */
package com.ellefen.xmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CmdLine run in-process for the jobs that return, and in a child JVM for the usage exits. */
public class CsvCommandLineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void toFromAndSchemaWithCsvParameters() throws Exception {
        // Semicolon separated with CRLF line ends and a quoted field that contains the separator.
        String csv = "id;name\r\n1;\"Smith; John\"\r\n2;Lee\r\n";
        String url = "csv:sep=;:first=yes:root=people:row=person";
        File in = file("in.csv", csv), xml = path("out.xml"), back = path("back.csv"), xsd = path("out.xsd");

        CmdLine.main(new String[] {"/to", "/converter", url, "/in", in.getPath(), "/out", xml.getPath()});
        assertEquals("people|id=1 name=Smith; John|id=2 name=Lee", CsvApiTest.rows(read(xml)));
        // Options are accepted with "/", "-" or "--" prefixes; the CSV written back matches the
        // input exactly, quotes and CRLF included.
        CmdLine.main(new String[] {"-from", "--converter", url, "/in", xml.getPath(), "/out", back.getPath()});
        assertEquals(csv, read(back));
        CmdLine.main(new String[] {"/schema", "/converter", url, "/in", in.getPath(), "/out", xsd.getPath()});
        // The schema generated from the same URL must validate the XML written above.
        CsvApiTest.validate(new StreamSource(xsd), read(xml));
    }

    @Test
    public void standardInputTimerTimesAndBareConverterArgument() throws Exception {
        File out = path("out.xml");
        // The standard streams are swapped for the run and restored in finally so later tests see
        // the real ones.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(CsvApiTest.CSV.getBytes("UTF-8")));
            System.setOut(new PrintStream(printed, true));
            // "-" as /in reads standard input; the converter is given as a bare "converter:"
            // argument instead of after /converter; /timer prints the elapsed time.
            CmdLine.main(new String[] {"/to", "converter:csv:first=yes", "/in", "-", "/out", out.getPath(), "/timer"});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        assertEquals(CsvApiTest.ROWS, CsvApiTest.rows(read(out)));
        // Standard output holds only the timing: some non-digits, one number and optional trailing
        // whitespace.
        assertTrue(printed.toString().matches("\\D*[0-9.]+\\s*"));

        // each repetition rewrites /out from the same input
        File in = file("in.csv", CsvApiTest.CSV);
        // Deleting the file makes sure the assertion below checks output written by this run.
        out.delete();
        // An "adapter:" prefix is accepted as well, and /times 3 repeats the job three times.
        CmdLine.main(new String[] {"/to", "adapter:csv:first=yes", "/in", in.getPath(), "/out", out.getPath(), "/times", "3"});
        assertEquals(CsvApiTest.ROWS, CsvApiTest.rows(read(out)));
    }

    @Test
    public void usageEndsTheRunWithStatus1() throws Exception {
        String in = file("in.csv", CsvApiTest.CSV).getPath();
        String[][] runs = {
            {"/from", "/converter", "csv", "/in", in, "/analyze"},  // /analyze without /to
            {"/to", "/converter", "csv", "/in", in, "/edi"},         // /edi without /sample
            {"/to", "/converter", "csv", "/in", in, "/xml"},         // /xml without /sample
            {"/to", "/in", in},                                      // no converter
            {"/to", "/converter", "csv"},                            // no input
        };
        for (String[] args : runs) {
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), CmdLine.class.getName()));
            cmd.addAll(Arrays.asList(args));
            // Standard error goes to a file while standard output is read to its end before
            // waitFor, so the child never blocks on a full pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(false)
                    .redirectError(ProcessBuilder.Redirect.to(path("err.txt"))).start();
            String out = new String(bytes(p.getInputStream()), "UTF-8");
            // Each run must exit with 1 and print nothing on standard output; the arguments label
            // a failing case.
            assertEquals(Arrays.toString(args), 1, p.waitFor());
            assertEquals(Arrays.toString(args), "", out);
        }
    }

    private File path(String name) {
        return new File(tmp.getRoot(), name);
    }

    private File file(String name, String text) throws Exception {
        File f = path(name);
        CsvApiTest.write(f, text);
        return f;
    }

    private static String read(File f) throws Exception {
        // Files are decoded as windows-1252, the charset these checks expect from CmdLine's output
        // files.
        return new String(bytes(new FileInputStream(f)), "windows-1252");
    }

    private static byte[] bytes(InputStream in) throws Exception {
        return CsvApiTest.bytes(in);
    }
}
