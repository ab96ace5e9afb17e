/*
 * Runs the SEF editor's parser and runner on files written to a temporary folder. Packets decodes
 * the char-packet stream that ConverterParser sends to its callback into a string of op letters,
 * adding segment names for F packets and level and error code for H packets. Parse joins these
 * into one string to compare, which covers normal input, errors, fatal errors, a bad or missing
 * SEF, and cancellation. The runner tests check the backmapping XML, including a second call on
 * the same runner.
 */
package com.ellefen.xmlconverter.sefeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SEF editor's entry points on EDIFACT.pds (dialect=EDIFACT: no licence check). */
public class SefEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEAD = "UNA:+.? '\nUNB+UNOA:3+S+R+200101:1200+1'\nUNH+1+ORDERS:D:96A:UN'\n";
    static final String ORDERS = HEAD + "BGM+220+PO1+9'\nDTM+137:20200101:102'\nUNS+S'\nUNT+5+1'\nUNZ+1+1'\n";

    /** Decodes the packets: op, or op:segment name for F, op:level:code for H. */
    static class Packets implements ICallback {
        final StringBuilder ops = new StringBuilder();
        final StringBuilder values = new StringBuilder();

        public long getID() { return 42; }

        public void parserCallback(long id, char[] b, int n) {
            assertEquals(42, id);
            for (int i = 0, len; i < n; i += len) {
                // The packet length is split across two chars, high 16 bits then low, and the loop
                // steps by it to reach the next packet.
                len = (b[i + 1] << 16) | b[i + 2];
                ops.append(' ').append(b[i]);
                if (b[i] == 'F')
                    ops.append(':').append(new String(b, i + 7 + b[i + 5], b[i + 6 + b[i + 5]]));
                if (b[i] == 'H' && len > 3)
                    ops.append(':').append(b[i + 12]).append(':').append(new String(b, i + 14, b[i + 13]));
                if (b[i] == 'G' || b[i] == 'K')
                    values.append(new String(b, i, len)).append('|');
            }
        }
    }

    String file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.getPath();
    }

    String parse(String edi, String sef) throws Exception {
        Packets p = new Packets();
        new ConverterParser(p).runParser(file("in.edi", edi), "EDI:dialect=EDIFACT", sef);
        // G ops are removed so the expected strings do not list every token; PO1 is appended when
        // some G or K packet ends in PO1.
        return p.ops.toString().replaceAll(" G", "") + (p.values.indexOf("PO1|") < 0 ? "" : " PO1");
    }

    String sef() throws Exception {
        return file("ext.sef", ".VER 1.6\n.INI\nORDERS,,D 96A,UN,UN/EDIFACT\n");
    }

    @Test
    public void parserSendsSegmentsTokensAndGroups() throws Exception {
        assertEquals(" A K F:UNA D F:UNB F:UNH I I F:BGM F:DTM F:UNS F:UNT J F:UNZ J C B PO1",
                parse(ORDERS, sef()));
    }

    @Test
    public void parserSendsErrors() throws Exception {
        // an error: the parse goes on
        assertEquals(" A K F:UNA D F:UNB F:UNH I I F:BGM F:DTM H:E:DDEE0003 F:XYZ H:E:DDEE0047 F:UNS F:UNT J F:UNZ J C B PO1",
                parse(ORDERS.replace("UNS+S'", "XYZ+1'\nUNS+S'").replace("UNT+5", "UNT+6"), sef()));
        // a fatal error: the rest of the input comes as one unparsed segment
        assertEquals(" A F:UNA D F:UNB F:UNH I H:F:DDEF0052 F: J C B",
                parse(ORDERS.replace("96A", "99Z"), sef()).replace(" PO1", ""));
        // a malformed or missing SEF: the error, then the input, then the end
        assertEquals(" A H:F:DDEF0182 F: B",
                parse(ORDERS, file("bad.sef", ".VER 1.6\n.INI\nORDERS,,D 96A,UN,UN/EDIFACT\n.SEGS\nNAD[3035]\n")));
        // A missing SEF file still yields a fatal H packet, but with an empty code, followed by
        // the unparsed input and B.
        assertEquals(" A H:F: F: B", parse(ORDERS, new File(tmp.getRoot(), "none.sef").getPath()));
    }

    @Test
    public void cancelStillSendsTheEnd() throws Exception {
        // A one-element array lets the anonymous callback reach the parser, which can only be
        // created after the callback.
        final ConverterParser[] cp = new ConverterParser[1];
        Packets p = new Packets() {
            public void parserCallback(long id, char[] b, int n) {
                super.parserCallback(id, b, n);
                // Cancelling on the first K stops the parse after UNB, yet the expected ops still
                // end with B.
                if (ops.indexOf("K") >= 0) cp[0].cancel();
            }
        };
        cp[0] = new ConverterParser(p);
        cp[0].runParser(file("in.edi", ORDERS), "EDI:dialect=EDIFACT", sef());
        assertEquals(" A K F:UNA D F:UNB B", p.ops.toString().replaceAll(" G", ""));
    }

    @Test
    public void runnerWritesXmlWithBackmapping() throws Exception {
        String out = new File(tmp.getRoot(), "out.xml").getPath();
        new ConverterRunner().runToXmlWithBackmapping(file("in.edi", ORDERS), "EDI:dialect=EDIFACT", out);
        String xml = new String(Files.readAllBytes(new File(out).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<BGM02 X_=\"ORDERS*01*BGM*020000\" S_=\"04 08\"><!--1004: Document/message number-->PO1</BGM02>"));
    }

    @Test
    public void runnerConvertsOnEveryCall() throws Exception {
        ConverterRunner runner = new ConverterRunner();
        // The same runner instance is used for both outputs, so each call must convert again and
        // write its own file.
        for (String name : new String[] { "one.xml", "two.xml" }) {
            File out = new File(tmp.getRoot(), name);
            runner.runToXmlWithBackmapping(file("in.edi", ORDERS), "EDI:dialect=EDIFACT", out.getPath());
            assertTrue(name, out.exists() && new String(Files.readAllBytes(out.toPath()), "UTF-8").contains(">PO1</BGM02>"));
        }
    }
}
