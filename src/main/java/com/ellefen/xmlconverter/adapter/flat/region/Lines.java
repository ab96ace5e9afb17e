/*
 * Reads the document in 8192-character chunks into a pending string, cuts one row at the next
 * unescaped end-of-line string, and splits it into fields by the separator string, honoring
 * delimiters, escapes, toss characters and collapse. startRegion must run first to reset the
 * pending text, offsets and name-row state; convertRow is then called repeatedly until it returns
 * false, and endRegion writes the region end only if some row was written. Each row is matched
 * against the region's row patterns, falling back to the empty-pattern row, and with name mode 'F'
 * the first row supplies field names instead of output.
 */
package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
 * This class implements the read and the parse of multi-character row/line records with
 * an end-of-line character.
 */

public class Lines extends Region
{
    
    /**
     * Read-ahead text not yet consumed as a row; when the split count runs out it is pushed back
     * to the document with unread.
     */
    private String  in;
    private String  eol;
    private boolean eof;
    private Row     row;
    private boolean bStarted;
    private boolean bFirst;
    private String  eos;
    /**
     * -2 means the empty-pattern row has not been searched for yet, -1 means there is none,
     * otherwise it is that row's index.
     */
    private int     emptyRow;
    private long    offset;
    /**
     * Size of the previous record plus its end-of-line, added to offset on the next call: with
     * start 0, row "ab" and eol "\n", the first row gets offset 0 and the second offset 3.
     */
    private long    recsiz;

    /**
     * Constructor.
     * @param document the xml document
     */
    public Lines(Flat document) {
        init(document);
    }
    
    /*
     * Returns the position of the first equal character, or -1.
     */
    public int findEqual(char[] record, int start, int end)
    {
        for (int i=start; i<end; i++) {
            if (isEqualChar(record[i])) return i;
        }
        return -1;
    }
    
    /**
     * Starts processing before we encounter the first row.
     * @throws IOException
     */
    public void startRegion() throws IOException
    {
        in = new String();
        eol = new String(m_eol);
        eof = false;
        row = null;
        bStarted = false;
        bFirst = m_nameMode == 'F';
        eos = String.copyValueOf(m_stop);
        emptyRow = -2;
        offset = getStart();
        recsiz = 0;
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
        boolean bNames = false;         /* check split count                */
        // m_split starts at -1, meaning no limit; a positive count is decremented per row, and at
        // zero the region stops.
        if (m_split > 0) m_split--;         
        else if (m_split == 0) {
            if (in != null) m_document.unread(in);
            return false;
        }
        char[] record;                  /* find next row record             */
        int ie = -1;
        while (true) {
            if (eol.length() > 0) {
                // Skips end-of-line matches preceded by an escape character; with eol "\n" and
                // escape "\", in "a\\\nb\n" finds index 4, not 2. An eol at index 0 is never
                // treated as escaped.
                for (ie=in.indexOf(eol); ie>0 && isEscapeChar(in.charAt(ie-1)); ie=in.indexOf(eol, ie+1));
                if (ie != -1) break;
            }
            record = m_document.read(8192);
            // End of input makes all remaining pending text the final row.
            eof = record == null;
            if (eof) break;
            in += String.valueOf(record);
        }
        if (m_stop.length != 0) {
            int eor;
            // The stop string truncates the pending text; if it comes before the line end, the row
            // becomes the last one, and the rest of the input is drained.
            for (eor=in.indexOf(eos); eor>0 && isEscapeChar(in.charAt(eor-1)); eor=in.indexOf(eos, eor+1));
            if (eor != -1) {
                if (eor >= 0) {
                    in = in.substring(0, eor);
                    if (ie >= eor) eof = true;
                }
                do {
                    record = m_document.read(8192);
                } while (record!=null && record.length>0);
            }
        }
        if (in.length() == 0) return false;                    
        int fields = 0, s = 0, e = 0;   /* save the current row record as chars */
        // The end-of-line characters are removed from the pending text but never included in the
        // record.
        int end = (eof ? in.length() : ie);
        record = in.substring(0, end).toCharArray();
        in = in.substring(end + (eof?0:m_eol.length));
        offset += recsiz;
        recsiz = record.length + m_eol.length;
        // Skipped, omitted and unmatched rows still advance the offset, since recsiz was updated
        // before these checks.
        if (m_omit || m_ignore) return true;/* this region is omitted           */
        if (m_skip > 0) {               /* skip this row                    */
            m_skip--;
            return true;
        }
        if (bFirst) {                   /* grab field names from row        */  
            bFirst = false;
            bNames = true;
        }
        if (!bNames && isIgnoreRow(record)) return true;
        row = null;
        // One pass finds the first matching row whose pattern is not empty and, on the first call
        // only, the index of the empty-pattern row.
        for (int w=0; w<m_rows.size(); w++) {   
            if (row!=null && emptyRow!=-2) break;
            if (emptyRow==-2 && m_rows.get(w).isEmptyPattern()) emptyRow = w;
            else if (row==null && w != emptyRow && m_rows.get(w).isPattern(record)) row = m_rows.get(w);
        }
        if (emptyRow == -2) emptyRow = -1;
        if (row==null && emptyRow>=0) row = m_rows.get(emptyRow);
        if (row == null) return true;
        int[] starts = new int[row.getFieldCount()];
        int[] ends   = new int[row.getFieldCount()];
        // The region start is written lazily, only once a row matches.
        if (!bStarted) {
            m_document.writeRegionStart(this);
            bStarted = true;
        }
        if (m_sep.length == 0) {        /* no separator chars, so use entire row    */
            if (bNames) row.getField(0).setFieldName(new String(record));
            else {
                starts[0] = 0; ends[0] = record.length;
                m_document.writeRow(this, row, offset, record, starts, ends, 1);
            }
            return true;
        }   
        for (int n=0; n<row.getFieldCount(); n++) {
            boolean seen = false;
            int lquote = -1, rquote = -1;
            int escape = 0, sep = 0;
            starts[n] = s;
            ends[n] = -1;
            // Leading toss characters are skipped, and a left delimiter opens a quote closed by
            // its matching right delimiter. The escape count of 2 survives the decrement at the
            // loop top, so the next character is skipped. Separators count only outside quotes.
            for (; e<end; e++) {
                escape = (escape>0?escape-1:0);
                char c = record[e];
                if (!seen && lquote==-1 && isLeftDelim(c)) {    /* process left delim   */
                    seen = true;
                    lquote = c;
                    rquote = matchDelim(c);
                    escape = 1;
                    starts[n] = e;
                } 
                else if (!seen) {
                    seen = !isToss(c);
                    if (seen) {
                        starts[n] = e;
                    }
                }
                if (escape > 0) continue;
                if (isEscapeChar(c)) escape = 2;
                else if (c == lquote && lquote == rquote && m_twice && e+1<end && record[e+1]==c) escape = 2;
                else if (escape==0 && c==rquote) lquote = -2;
                if (escape==0 && lquote<0 && isSepString(record, e, end)) {
                    sep = m_sep.length;
                    break;
                }
            }   
            fields++;                   /* the end of a field string            */
            ends[n] = e;
            e += sep;
            // With collapse, runs of separators act as one: with sep ",", "a,,b" yields fields "a"
            // and "b".
            if (getCollapse()) {
                while (isSepString(record, e, end)) e += m_sep.length;
            }
            s = e;
        }
        if (bNames) {                   /* save row as field names              */
            for (int f=0; f<fields; f++) {
                row.getField(f).setFieldName(new String(record, starts[f], ends[f]-starts[f]));
            }
        } 
        else {                          /* output field elements                */
            m_document.writeRow(this, row, offset, record, starts, ends, fields);
        }
        // An aborted document ends the region loop.
        if (m_document.isAborted()) return false;
        return true;
    }   

}
