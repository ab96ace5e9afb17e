package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
 * This class implements a Region format where each row 
 * has a fixed number of characters.  Rows are read either 
 * by the region width or up to the end-of-line string.  
 */

public class Fixed extends Region
{
    private char[] buffer;
    private boolean bStarted;
    private boolean bFirst;
    private String eos;
    private int emptyRow;
    private long offset;

    /**
     * Constructor.
     * @param document the xml document
     */
    public Fixed(Flat document) {
        init(document);
    }

    /**
     * Match needle against haystack.
     * @param haystack source characters
     * @param needle search characters
     * @return index just past the first match or -1
     */
    private int match(char[] haystack, char[] needle)
    {
        // Returns the index just past the first match, so a needle at the end of the haystack
        // returns haystack.length. For example, "ab\n" searched for "\n" gives 3.
        if (needle.length > haystack.length) return -1;
        for (int i=0; i<haystack.length-needle.length+1; i++) {
            if (match(haystack, needle, i)) return i + needle.length;
        }    
        return -1;
    }
    
    /**
     * Match needle against haystack at a particular position.
     * @param haystack source characters
     * @param needle search characters
     * @param start position to start looking
     * @return true if the needle is found at that position
     */
    private boolean match(char[] haystack, char[] needle, int start)
    {
        if (start + needle.length > haystack.length) return false;
        for (int i=needle.length-1; i>=0; i--) {
            if (needle[i] != haystack[i+start]) return false;
        }
        return true;
    }
    
    /**
     * Starts processing before we encounter the first row.
     * @throws IOException
     */
    public void startRegion() throws IOException
    {
        buffer = null;
        bStarted = false;
        bFirst = m_nameMode == 'F';
        eos = new String(m_stop);
        // -2 means no search for a catch-all row pattern has run yet; the first convertRow settles
        // it to a row index or to -1.
        emptyRow = -2;
        offset = getStart();
    }

    /**
     * End processing after the last row is encountered.
     * @throws IOException
     */
    public void endRegion() throws Exception
    {
        if (bStarted) m_document.writeRegionEnd(this);
    }

    /**
     * Convert the next row to output stream.
     * @throws IOException
     */
    public boolean convertRow() throws Exception
    {
        boolean bNames = false;
        char[] record;
        // A negative split means no limit. A positive value counts down once per row, and at zero
        // the region stops.
        if (m_split > 0) m_split--;                     /* check split count            */
        else if (m_split == 0) {
            // Characters read past the current row go back to the document so the next region sees
            // them.
            if (buffer != null) m_document.unread(buffer, 0, buffer.length);
            return false;
        }
        if (m_eol.length != 0) {                        /* find next row record         */
            // Leftover characters from the previous read are used before reading more, so no input
            // is lost between rows.
            record = (buffer!=null && buffer.length!=0 ? buffer : m_document.read(8192));       
            buffer = null;
            while (record != null) {
                int eol = match(record, m_eol);
                // The separator ends the chunk exactly, so the whole chunk is one row and nothing
                // is carried over.
                if (eol == record.length) break;
                else if (eol != -1) {
                     // The text after the separator is kept in buffer for the next row, and record
                     // is cut to end just past the separator.
                     buffer = new char[record.length-eol];
                     System.arraycopy(record, eol, buffer, 0, record.length-eol);
                     char[] part = new char[eol];
                     System.arraycopy(record, 0, part, 0, eol);
                     record = part;
                     break;
                }
                else {
                    buffer = m_document.read(8192);
                    // An empty read counts as end of input, so the loop cannot spin on zero-length
                    // chunks.
                    if (buffer!=null && buffer.length==0) buffer = null;
                    if (buffer == null) break;
                    // No separator yet, so the next chunk is appended and the search runs again
                    // over the joined text.
                    char[] part = new char[record.length + buffer.length];
                    System.arraycopy(record, 0, part, 0, record.length);
                    System.arraycopy(buffer, 0, part, record.length, buffer.length);
                    record = part;
                    buffer = null;
                }
            }
        }
        else {                                          /* find a w width row record    */
            record = m_document.read(m_width);
        }
        if (record == null) return false;
        // width is taken before any stop-string truncation, so offset advances by the raw
        // characters consumed.
        int i, width = record.length;
        if (m_stop.length != 0) {
            int eor = (new String(record)).indexOf(eos);
            if (eor != -1) {
                if (eor >= 0) {
                    char[] oldrecord = record;
                    record = new char[eor];
                    for (i=0; i<eor; i++) {
                        record[i] = oldrecord[i];
                    }
                }
                // After the stop string, the rest of the input is read and dropped, which ends
                // this region's data.
                buffer = null;
                char[] discard;
                do {
                    discard = m_document.read(8192);
                } while (discard!=null && discard.length>0);
            }
        }
        // An empty record, including a stop string at position 0, ends the region.
        if (record.length == 0) return false;                     
        if (m_omit || m_ignore) {                       /* this region is omitted       */
            offset += width;
            return true;
        }
        if (m_skip > 0) {                               /* skip this row                */
            m_skip--;
            offset += width;
            return true;
        }
        if (bFirst) {                                   /* grab field names from row    */
            bFirst = false;
            bNames = true;
        }
        if (!bNames && isIgnoreRow(record)) {           /* ignore a comment row         */
            offset += width;
            return true;
        }
        Row row = null;
        // Rows are tried in order and the first pattern match wins. The first catch-all pattern is
        // only a fallback used when nothing else matches.
        for (int w=0; w<m_rows.size(); w++) {         /* find the correct row pattern */
            if (row != null && emptyRow != -2) break;
            if (emptyRow==-2 && m_rows.get(w).isEmptyPattern()) emptyRow = w;
            else if (row == null && w != emptyRow && m_rows.get(w).isPattern(record)) row = m_rows.get(w);
        }
        if (emptyRow == -2) emptyRow = -1;
        if (row==null && emptyRow>=0) {
            row = m_rows.get(emptyRow);
        }
        if (row == null) {                              /* don't process any fields     */
            offset += width;
            return true;
        }
        int n, fields;
        int[] starts = new int[row.getFieldCount()];    /* find the start and end offsets */
        int[] ends   = new int[row.getFieldCount()];
        for (fields=row.getFieldCount(), n=0; n<fields; n++) {
            starts[n] = row.getField(n).getOffset();
            ends[n] = (n==fields-1 ? record.length : row.getField(n+1).getOffset());
        }
        // If the last field is at least as wide as the separator and the record ends with it, the
        // separator is left out of the last field.
        if (m_eol.length>0 && record.length>=m_eol.length && ends[fields-1]-starts[fields-1]>=m_eol.length) {
            boolean subtract = true;                    /* row had the record separator */
            int ofs = record.length-m_eol.length;
            for (i=m_eol.length-1; i>=0 && subtract; i--) subtract = m_eol[i]==record[i+ofs];
            if (subtract) ends[fields-1] = ends[fields-1]-m_eol.length;
        }
        if (!bStarted) {
            m_document.writeRegionStart(this);
            bStarted = true;
        }
        int fc = row.getFieldCount();                   /* check for short input record */
        int last = row.getField(fc-1).getOffset();
        // If the record is shorter than the last field's start, the bounds are clipped to the
        // record length. fields then counts up to the last field that is not empty, so short rows
        // output fewer fields.
        if (record.length <= last) {
            int s=0, e;
            fields=0;
            for (n=1; n<=fc; n++) {
                e = (n==fc ? record.length : row.getField(n).getOffset());
                e = Math.min(e, record.length);
                starts[n-1] = s;
                ends[n-1]   = e;
                if (s != e) fields = n;
                s = e;
            }
        }
        if (bNames) {                                   /* save row as field names      */
            for (int f=0; f<fields; f++) {
                row.getField(f).setFieldName(new String(record, starts[f], ends[f]-starts[f]));
            }
        } else {                                        /* output field elements        */
            m_document.writeRow(this, row, offset, record, starts, ends, fields);
        }
        // Stops converting when the document reports it was aborted during writeRow.
        if (m_document.isAborted()) return false;       
        offset += width;
        return true;
    }   
    
}
