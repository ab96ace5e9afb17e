package com.ellefen.xmlconverter;

import static org.junit.Assert.assertEquals;

import com.ellefen.xmlconverter.adapter.AdapterDriver;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** TAB is licence-checked: it is driven behind the check, from AdapterMap, as impl/Job drives it. */
public class TabAdapterTest {
    /**
     * Lines end in CRLF, and the pear line has an empty cell between two tabs: the default
     * collapsing drops it, collapse=no keeps it.
     */
    static final String TSV = "name\tqty\r\napple\t3\r\npear\t\t5\r\n";

    @Test
    public void toXmlBackAndSchemaBehindTheCheck() throws Exception {
        // tab collapses repeated separators by default, so "pear<TAB><TAB>5" has two cells
        String xml = AdapterDriver.toXml("tab:first=yes", TSV.getBytes("windows-1252"));
        assertEquals("table|name=apple qty=3|name=pear qty=5", CsvApiTest.rows(xml));
        // Writing back gives one tab where the input had two, because the collapsed empty cell is
        // gone.
        assertEquals(TSV.replace("\t\t", "\t"), new String(AdapterDriver.fromXml("tab:first=yes", xml), "windows-1252"));
        String xsd = AdapterDriver.toXsd("tab:first=yes", TSV.getBytes("windows-1252"));
        CsvApiTest.validate(new StreamSource(new StringReader(xsd)), xml);

        // Without first=yes the first line is data, so the columns get numbered names.
        xml = AdapterDriver.toXml("tab:collapse=no", TSV.getBytes("windows-1252"));
        assertEquals("table|column.0=name column.1=qty|column.0=apple column.1=3|column.0=pear column.1= column.2=5",
                CsvApiTest.rows(xml));
        assertEquals(TSV, new String(AdapterDriver.fromXml("tab:collapse=no", xml), "windows-1252"));
    }
}
