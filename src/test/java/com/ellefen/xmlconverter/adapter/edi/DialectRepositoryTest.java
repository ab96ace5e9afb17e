/*
 * Reads the TELCO, NCPDP, AL3, CARGO and AHM780 dialect tables two ways: through
 * ConverterFactory's Dialect and Version objects, and as text from PDSCache. Both must agree with
 * DATA's single version and message per dialect. PDSCache returns newline-separated
 * name=definition lines; names joins the names, and line picks one line for an exact comparison of
 * segment, data, code-list and message definitions.
 */
package com.ellefen.xmlconverter.adapter.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.meta.Dialect;
import com.ellefen.xmlconverter.meta.Version;
import com.ellefen.xmlconverter.sefeditor.PDSCache;

import java.util.Arrays;

import org.junit.Test;

/**
 * The TELCO and NCPDP tables of EDIFACT.pds, the AL3 and GENERIC (AHM780) tables of HL7.pds and the
 * CARGO tables of IATA.pds, read through the unchecked metadata API and the SEF editor's PDSCache.
 */
public class DialectRepositoryTest {

    // dialect, version, message: description
    static final String[][] DATA = {
        { "TELCO", "5.1", "B1Q: Billing request" },
        { "NCPDP", "5.0", "NEWRX: New prescription" },
        { "AL3", "2005", "A_NBS: Personal auto new business" },
        { "CARGO", "1", "FSU/13: Freight status update" },
        { "AHM780", "AHM780", "LDM: Load message" },
    };

    @Test
    public void metadataApiListsVersionsAndMessages() throws Exception {
        ConverterFactory cf = new ConverterFactory();
        for (String[] d : DATA) {
            Dialect dialect = cf.getDialect(d[0]);
            // Arrays.toString is compared against a one-element list, so each dialect must report
            // exactly one version and one message.
            assertEquals(d[0], "[" + d[1] + "]", Arrays.toString(dialect.getVersions()));
            Version v = dialect.getVersion(d[1]);
            assertEquals(d[0], "[" + d[2] + "]", Arrays.toString(v.getMessages()));
        }
    }

    @Test
    public void dialectNameListsIncludeZdxPseudoDialects() throws Exception {
        // Both lists are comma-separated; containsAll allows extra names and any order.
        for (String names : new String[] { PDSCache.getDialects(), PDSCache.getSEFDialects() })
            assertTrue(names, Arrays.asList(names.split(",")).containsAll(
                    Arrays.asList("AHM780", "AL3", "CARGO", "GENERIC", "NCPDP", "TELCO")));
    }

    @Test
    public void pdsCacheDescribesEachDialect() throws Exception {
        for (String[] d : DATA) {
            assertEquals(d[0], d[1], PDSCache.getVersions(d[0]));
            String message = d[2].substring(0, d[2].indexOf(':'));
            // For "B1Q: Billing request", message is "B1Q" and the substring from its length plus
            // 2 skips ": ", so the line must end with "=B1Q=Billing request".
            assertTrue(d[0], PDSCache.getMessages(d[0], d[1], null).endsWith("=" + message + "=" + d[2].substring(message.length() + 2)));
        }
        // TELCO: body (5.1) and batch (1.2) segments together; a count field heads a group
        PDSCache telco = PDSCache.createPDSCache("TELCO", "5.1");
        // names keeps the order in which the lines arrive, so this compares both the set and the
        // order of segments.
        assertEquals("B00,B99,BG1,BXX,GRP,HDQ,HDR,S01,S07", names(telco.getSegments()));
        // line(..., 1) takes the second line of the definition text. In each bracket, a segment or
        // element name is followed by comma-separated slots such as M or a count.
        assertEquals("B1Q=^[HDQ,M][S01][GRP,M][S07,M]", line(telco.getMessageDefinition("B1Q", null, true), 1));
        assertEquals("S07=[AM,M][EM,M][D2,M][E1,M][D7,M][E7][D3][D9][CSE]", line(telco.getSegmentDefinition("S07", null, true), 1));
        assertEquals("CSE=[ER,M]", line(telco.getDataDefinition("CSE", null, true), 1));
        assertTrue(telco.getAtomicItems().contains("VERREL=Version/release number")); // from NEH-12
        // The E1 code-list entry is compared on its fifth line, index 4.
        assertEquals("E1~03~1~0,0,National Drug Code", line(telco.getCodeListDefinition("E1", null, true), 4));
        assertTrue(telco.getDatatypes().startsWith("AN,B,N0,"));
        // NCPDP: interactive service segments with the body, composites, code list
        PDSCache ncpdp = PDSCache.createPDSCache("NCPDP", "5.0");
        assertEquals("DRU,PVD,UIB,UIH,UIT,UIZ", names(ncpdp.getSegments()));
        assertEquals("NEWRX=^[UIH,M][PVD,M,2][DRU,M][UIT,M]", line(ncpdp.getMessageDefinition("NEWRX", null, true), 1));
        assertEquals("C008=[1154,M][1153]", line(ncpdp.getDataDefinition("C008", null, true), 1));
        assertEquals("7514=P1,PC", line(ncpdp.getCodeListDefinition("7514", null, true), 1));
        // AL3: fixed-width groups, signed numeric type
        PDSCache al3 = PDSCache.createPDSCache("AL3", "2005");
        assertEquals("1MHG,2TRG,3MTG,5BPI,6CVA", names(al3.getSegments()));
        assertEquals("A_NBS=^[2TRG,M][5BPI,M][6CVA,,>1]", line(al3.getMessageDefinition("A_NBS", null, true), 1));
        assertEquals("PRMUM=S2,11,11", line(al3.getDataDefinition("PRMUM", null, true), 1));
        assertEquals("COVCD=BI,COLL,PD", line(al3.getCodeListDefinition("COVCD", null, true), 1));
        // CARGO: literals and lead separators stay out of the SEF; the m marker makes 305 mandatory
        PDSCache cargo = PDSCache.createPDSCache("CARGO", "1");
        assertEquals("EMT,OSI,RCS,SMI", names(cargo.getSegments()));
        assertEquals("FSU/13=^[SMI,M][RCS,M][OSI,,9]", line(cargo.getMessageDefinition("FSU/13", null, true), 1));
        assertEquals("RCS=[300,M][QTY,M]", line(cargo.getSegmentDefinition("RCS", null, true), 1));
        assertEquals("OSI=[305,M]", line(cargo.getSegmentDefinition("OSI", null, true), 1));
        assertEquals("QTY=[301,M][302,M][303,M][304,M]", line(cargo.getDataDefinition("QTY", null, true), 1));
        // GENERIC pseudo-dialect AHM780: pattern-recognised lines
        PDSCache ahm = PDSCache.createPDSCache("AHM780", "AHM780");
        assertEquals("COR,DST,FLT,MID,SI", names(ahm.getSegments()));
        assertEquals("LDM=^[MID,M][COR][FLT,M][DST,M,9][SI]", line(ahm.getMessageDefinition("LDM", null, true), 1));
        assertEquals("TOTWT=NUMBER,1,6", line(ahm.getDataDefinition("TOTWT", null, true), 1));
    }

    /** The names of "name=text" lines, comma-joined. */
    static String names(String lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines.split("\n"))
            sb.append(sb.length() == 0 ? "" : ",").append(l.substring(0, l.indexOf('=')));
        return sb.toString();
    }

    static String line(String text, int n) {
        // n is a zero-based index into the lines; an index past the last line throws.
        return text.split("\n")[n];
    }
}
