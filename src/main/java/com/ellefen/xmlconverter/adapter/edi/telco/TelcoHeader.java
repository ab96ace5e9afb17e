/*
 * Builds a regular expression describing a fixed-width record for one segment of a version, and
 * sums its field widths. The constructor reads the versioned tables "NSB-" and "NEB-" plus the
 * version, finds the segment's definition in the "$SD" map, looks up a descriptor for each step,
 * and turns its type letter and length into a pattern piece. matches then tests a whole string
 * against that pattern.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * object representing header functionality
 */
class TelcoHeader {
    /*
     * constructor
     */
    TelcoHeader(String version, String segment) throws ConverterException {

        m_version = version;
        m_segment = segment;

        StrBuilder sb = new StrBuilder();
        Bag nsb;
        Bag neb;
        try {
            nsb = Repository.getVersionedTable("NSB-" + version);
            neb = Repository.getVersionedTable("NEB-" + version);
        } catch (IOException ioe) {
            // A ConverterException reaching here as an IOException is rethrown unchanged; any
            // other is wrapped.
            if (ioe instanceof ConverterException) {
                throw (ConverterException)ioe;
            }
            throw new ConverterException(ioe);
        }

        // On a missing or empty table or a missing definition, the constructor returns with length
        // 0 and no pattern.
        if (nsb == null || neb == null) {
            return;
        }
        if (!nsb.isEmpty() && !neb.isEmpty()) {
            @SuppressWarnings("unchecked")
            Map<String, SegmentDefinition> map = (Map<String, SegmentDefinition>)nsb.getAsObject("$SD");
            SegmentDefinition sd = map == null ? null : map.get(segment);
            if (sd == null)
                return;

            for (int i = 1; true; ++i) {
                String row = sd.getStep(i);
                if (row == null)
                    break; // done
                row = row.substring(Str.indexMarker(row) + 1); // unit name
                row = neb.get(row); // descriptor

                char type = row.charAt(0);
                String[] arr = Str.split(row, ',', 3);
                int len = Numbers.toInteger(arr[1]); // field length
                m_length += len;

                // Type letters other than those below add nothing to the pattern, though their
                // length is already counted.
                switch(type) {
                case 'p':
                case 's':
                    if (len == 1)
                        sb.append('.');
                    else
                        sb.append(".{"+len+"}");
                    break;

                case 'd':
                case 't':
                case 'u':
                case 'q':
                    if (len == 1)
                        sb.append("[0-9]");
                    else
                        sb.append("[0-9]{"+len+"}");
                    break;

                // Fields of type 'n' end in one char from A to R or a brace after len-1 digits;
                // for example types 's' 3, 'd' 2 and 'n' 4 build ".{3}[0-9]{2}[0-9]{3}[A-R{}]"
                // with length 9.
                case 'n':
                    if (len == 1)
                        sb.append("[A-R{}]");
                    else
                        sb.append("[0-9]{"+(len-1)+"}[A-R{}]");
                    break;
                }
            }
            m_pattern = Pattern.compile(sb.toString());
        }
    }

    /*
     * members
     */

    private String  m_version = null;
    private String  m_segment = null;
    private int     m_length = 0;
    private Pattern m_pattern = null;

    /*
     * methods
     */

    String segment() {
        return m_segment;
    }

    int length() {
        return m_length;
    }

    String version() {
        return m_version;
    }

    /**
     * Requires the whole string to match, not just a prefix.
     */
    boolean matches(String s) {
        return m_pattern.matcher(s).matches();
    }
}
