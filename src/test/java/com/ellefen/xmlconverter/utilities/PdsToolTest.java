/*
 * Runs utilities Pds as a separate java process in a chosen directory, on .properties files
 * written to a temporary folder. Its exit status and output are compared as one string. The first
 * test creates a .pds from a source tree, lists and extracts it, and checks its index and a
 * comparison. The second test covers a missing directory or file, a name that is too long and a
 * duplicate entry.
 */
package com.ellefen.xmlconverter.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** utilities/Pds run as its own program (main exits with a status) on .properties files made here. */
public class PdsToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs Pds.main in dir; returns the exit status followed by the output. */
    static String pds(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        // A child JVM on the same classpath is used because main ends with a status exit, which
        // would end the test JVM if called directly.
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Pds.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // All output is drained before waitFor, so the child cannot stall on a full pipe.
        for (int c; (c = in.read()) != -1;)
            out.write(c);
        // The result starts with the status line, and CRLF is turned into LF so the expected text
        // is the same on every platform.
        return p.waitFor() + "\n" + out.toString("UTF-8").replace("\r\n", "\n");
    }

    File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void createListExtractAndCheck() throws Exception {
        write("src/EGB-T1-ORDERS.properties", "# structure\n$S0=UNH!1,BGM!1,$S1?9,UNT!1\n$S1=NAD!1\n");
        write("src/ESB-T1.properties", "BGM=Beginning\nBGM.1=?1004\nNAD=Name\nNAD.1=!3035\n");
        write("src/ETB-T1-1225.properties", "9=Original\n5=Replace\n");
        write("src/sub/ETB-T1-1226.properties", "9=Original\n5=Replace\n"); // same content: a link
        write("src/readme.txt", "not a table\n");
        File root = tmp.getRoot();

        assertTrue(pds(root, "cpf", "t.pds", "src").startsWith("0\n"));
        // Entries appear without .properties, readme.txt is left out, and the file from the sub
        // directory is included.
        assertEquals("0\nEGB-T1-ORDERS\nESB-T1\nETB-T1-1225\nETB-T1-1226\n", pds(root, "tf", "t.pds"));
        String[] v = pds(root, "tvf", "t.pds").split("\n");
        // 21 is the byte size of "9=Original\n5=Replace\n" (10+1+9+1); the third column is taken
        // from the output itself, so only the name and size are fixed.
        assertEquals("ETB-T1-1225 21 " + v[3].split(" ")[2], v[3]);
        assertEquals(v[3].replace("1225", "1226"), v[4]); // the link shares the data

        File out = tmp.newFolder("out");
        // Extraction writes into the current directory of the child process, here out, reading the
        // archive through the relative path.
        assertEquals("0\n", pds(out, "xf", "../t.pds"));
        // G (message) and S (segment) entries are stored binary and written back as text
        assertEquals("$S0=UNH!1,BGM!1,$S1?9,UNT!1\r\n$S1=NAD!1\r\n",
                new String(Files.readAllBytes(new File(out, "EGB-T1-ORDERS").toPath()), "UTF-8"));
        assertEquals("BGM=Beginning\r\nBGM.1=?1004\r\nNAD=Name\r\nNAD.1=!3035\r\n",
                new String(Files.readAllBytes(new File(out, "ESB-T1").toPath()), "UTF-8"));
        // Table entries come back byte for byte with their LF endings, unlike the G and S entries
        // above, which come back with CRLF.
        assertArrayEquals("9=Original\n5=Replace\n".getBytes("UTF-8"),
                Files.readAllBytes(new File(out, "ETB-T1-1226").toPath()));

        String index = pds(root, "if", "t.pds");
        assertTrue(index, index.startsWith("0\nTesting getPdsIndex(name) for 4 valid names."));
        assertTrue(index, !index.contains("Error"));
        assertTrue(pds(root, "Cpf", "t.pds", "src").endsWith("Compared 4 files.\n"));
    }

    @Test
    public void fileNotFoundAndNameErrors() throws Exception {
        File root = tmp.getRoot();
        // A missing source directory gives status 1 and an IOException message naming it.
        assertTrue(pds(root, "cpf", "t.pds", "nosuchdir").matches("1\n.*IOException.*nosuchdir[^\n]*\n"));
        assertTrue(pds(root, "tf", "nosuch.pds").matches("1\n.*ConverterException.*\n"));
        write("ok/ETB-T1-1.properties", "1=One\n");
        pds(root, "cpf", "ok.pds", "ok");
        assertEquals("1\nFile nosuch.properties not found.\nCompared 0 files.\n",
                pds(root, "Cpf", "ok.pds", "nosuch.properties"));

        // E plus 127 X characters makes a 128-character entry name, which the create command
        // rejects.
        write("long/E" + new String(new char[127]).replace('\0', 'X') + ".properties", "1=One\n");
        String lng = pds(root, "cpf", "long.pds", "long");
        assertTrue(lng, lng.startsWith("1\n") && lng.contains("XXX is too long."));
        write("d1/ETB-T1-9.properties", "1=One\n");
        write("d2/ETB-T1-9.properties", "2=Two\n");
        // The same entry name found in two source directories fails the create with status 1.
        String dup = pds(root, "cpf", "dup.pds", "d1", "d2");
        assertTrue(dup, dup.startsWith("1\n") && dup.contains("Duplicate entry found for ETB-T1-9"));
    }
}
