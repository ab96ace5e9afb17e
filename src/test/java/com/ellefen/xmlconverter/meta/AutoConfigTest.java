/*
 * Feeds a semicolon-separated record file to the generic AutoConfig and reads back the SEF text it
 * writes. The test checks the .URL parameters it detected and the field types and lengths it
 * inferred per column, and that a line with no separator is rejected.
 */
package com.ellefen.xmlconverter.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** meta.AutoConfig: a SEF guessed for a record file (GENERIC). */
public class AutoConfigTest {

    @Test
    public void genericGuessesASefForARecordFile() throws Exception {
        // The cell "a;b" is quoted, so its semicolon does not split it; NOTE therefore has the
        // values a;b, plain and x.
        String csv = "Item;Qty;Member;Note\r\nWidget;12;Y;\"a;b\"\r\nGadget;7;N;plain\r\nGizmo;150;Y;x\r\n";
        AutoConfig ac = AutoConfig.newAutoConfig("generic");
        assertTrue(ac.examine(("\uFEFF" + csv).getBytes("UTF-8"))); // the byte-order mark is not part of "Item"
        StringWriter out = new StringWriter();
        ac.getSEF(new PrintWriter(out, true));
        List<String> sef = Arrays.asList(out.toString().split("\r?\n"));
        // The converter URL is expected on the sixth line of the SEF output.
        String url = sef.get(5);
        assertTrue(url, url.startsWith(".URL converter:EDI:dialect=GENERIC:version=FLATFILE:"));
        for (String p : new String[] { ":setup=fromXML", ":delimiter=34", ":newline=crlf", ":segment=0x000d", ":element=0x003b" })
            assertTrue(p + " in " + url, url.contains(p)); // header row, '"' quotes, CRLF, ';'
        assertTrue(sef.contains(".FORMAT MEMBER  yes=\"Y\":no=\"N\""));
        assertTrue(sef.contains("ROOT=[RECORD,,>1]"));
        assertTrue(sef.contains("RECORD=[ITEM][QTY][MEMBER][NOTE]"));
        assertTrue(sef.contains("ITEM,0,Item") && sef.contains("NOTE,0,Note")); // column labels as written
        // Each length pair is the shortest and longest value in the column: Widget gives ITEM its
        // 6, 150 gives QTY 3, and plain gives NOTE 5.
        assertEquals(Arrays.asList("ITEM=STRING,1,6", "QTY=NUMBER,1,3", "MEMBER=BOOLEAN,1,1", "NOTE=STRING,1,5"),
                sef.subList(sef.indexOf(".ELMS") + 1, sef.indexOf(".TEXT,ELMS")));
        assertEquals(false, ac.examine("NOSEPARATORINTHISLINE".getBytes("UTF-8")));
    }
}
