package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.flat.field.Field;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is used to process the definition
 * of a data region within a custom format schema.
 */

public abstract class Region
{
    protected String m_regionName;      /* optional region name             */
    protected long   m_start;           /* the offset in this region        */
    protected long   m_split;           /* use this to split data           */
    /**
     * Counts elements on a row; addAttribute moves one count from elements to attributes.
     */
    protected int    m_hasElements;     
    protected int    m_hasAttributes;  
    protected char   m_nameMode;        /* region attr name from 'M'atrix   */
    protected ArrayList<Row> m_rows;    /* the row defs within a region     */
    protected int    m_skip;
    protected int    m_width;
    protected boolean m_collapse;
    protected boolean m_twice;     
    protected boolean m_omit;           /* true if region is omitted        */
    protected boolean m_ignore;         /* true if region rows are tossed   */
    protected char[] m_comment;
    protected char[] m_component;
    protected char[] m_subcomponent;
    protected char[] m_delim;
    protected char[] m_eol;
    protected char[] m_escape;
    protected char[] m_equal;
    protected char[] m_toss;
    protected char[] m_sep;
    protected char[] m_stop;
    protected Flat   m_document;

    /**
     * Returns xml document handler.
     * @return source document
     */
    public Flat getDocument() {
        return m_document;
    }

    /**
     * Initializes the region.
     * @param document the xml document
     */
    public void init(Flat document) {
        m_document = document;
        m_regionName = "";
        m_nameMode = 'M';
        m_hasElements = 0;
        m_hasAttributes = 0;
        // -1 means no split limit; see convertRow in the subclasses.
        m_split = -1;
        m_collapse = false;
        m_twice = false;
        m_omit = false;
        m_ignore = false;
        m_skip = 0;
        m_comment = new char[0];
        m_component = new char[0];
        m_subcomponent = new char[0];
        m_delim = new char[0];
        m_eol = new char[0];
        m_escape = new char[0];
        m_equal = new char[0];
        m_toss = new char[0];
        m_sep = new char[0];
        m_stop = new char[0];
        m_rows = new ArrayList<Row>();
    }
    
    /**
     * Returns if we have field definitions to output
     * for this region.
     * @return true if a field will be output
     */
    public boolean hasAnyOutputFields()
    {
        if (m_omit) return false;
        for (int w=0; w<m_rows.size(); w++) {
            Row row = m_rows.get(w);
            for (int f=0; f<row.getFieldCount(); f++) {
                Field field = row.getField(f);
                // A field whose omit flag is 'a' produces no output, so a region whose fields all
                // have 'a' outputs nothing.
                if (field.getOmit() != 'a') return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of rows.
     * @return the count
     */
    public int getRowCount() {
        return m_rows.size();
    }

    /**
     * Returns the row.
     * @param n the row number
     * @return the row object
     */
    public Row getRow(int n) {
        return m_rows.get(n);
    } 

    /**
     * Add a row.
     * @param row the row to add
     */
    public void addRow(Row row) {
        m_rows.add(row);
    }

    /**
     * Set the region name.
     * @param name region name
     */
    public void setRegionName(String name) {
        if (name.length()>0) {
            // Names are passed through fixNCName so they can be used as XML names. An empty name
            // keeps the default "".
            m_regionName = m_document.getNameTable().fixNCName(name);
        }
    }

    /**
     * Get the region name.
     * @return region name
     */
    public String getRegionName() {
        return m_regionName;
    } 
    
    /**
     * Set the skip rows count.
     * @param skip how many beginning rows to skip
     */
    public void setSkip(int skip) {
        m_skip = skip;
    }

    /**
     * Get the skip rows count.
     * @return how many beginning rows to skip
     */
    public int getSkip() {
        return m_skip;
    }

    /**
     * Set the region omit.
     * @param omit true if the region is omitted
     */
    public void setOmit(boolean omit) {
        m_omit = omit;
    }

    /**
     * Get the region omit.
     * @return true if the region is omitted
     */
    public boolean getOmit() {
        return m_omit;
    }

    /**
     * Set the start position for this region.
     * @param start the beginning offset of the region
     */
    public void setStart(long start) {
        m_start = start;
    }

    /**
     * Get start position for this region.
     * @return where the region begins
     */
    public long getStart() {
        return m_start;
    }

    /**
     * Set the split value.
     * @param split the split value
     */
    public void setSplit(long split) {
        m_split = split;
    }

    /**
     * Get the split position.
     * @return the split value
     */
    public long getSplit() {
        return m_split;
    }

    /**
     * Sets the region name mode if 'M' the 
     * use field names that come from the field matrix
     * else if 'F' then use the field name from the 
     * region (first) row.
     * @param mode the region name mode
     */
    public void setNameMode(char mode) {
        m_nameMode = mode;
    }

    /**
     * Returns the region name mode.
     * @return 'M' or 'F'
     */
    public char getNameMode() {
        return m_nameMode;
    }

    /** 
     * Method to initialize a Region 
     * @throws IOException
     */
    public abstract void startRegion() throws IOException;
    

    /**
     * 
     * Method to read/parse/write a row to xml
     * @return true if more rows may follow
     * @throws IOException
     */
    public abstract boolean convertRow() throws IOException, Exception;

    /* Method to finish a region */
    public abstract void endRegion() throws IOException, Exception;

    /*
     * Increment elements on a row.
     */
    public void addElement() {
        m_hasElements++;
    }

    /*
     * Turn a counted element into an attribute.
     */
    public void addAttribute() {
        m_hasAttributes++;
        m_hasElements--;
    }

    /*
     * Did region have elements
     */
    public boolean hasElements() {
        return m_hasElements>0;
    }

    /*
     * Are there any attributes.
     */
    public boolean hasAttributes() {
        return m_hasAttributes>0;
    }
    
    /*
     * Returns if the range holds an unescaped component separator.
     */
    public boolean hasComponents(char[] record, int start, int end)
    {
        if (start==end || m_component.length==0) return false;
        for (int i=start; i<end; i++) {
            char c = record[i];
            // An escape character also skips the character after it, so an escaped separator is
            // not counted.
            if (isEscapeChar(c)) i++;
            else if (isPartSepChar(c)) return true;
        }
        return false;
    }
    
    /*
     * Returns if the range holds an unescaped subcomponent separator.
     */
    public boolean hasSubComponents(char[] record, int start, int end)
    {
        if (start==end || m_subcomponent.length==0) return false;
        for (int i=start; i<end; i++) {
            char c = record[i];
            // An escape character also skips the character after it, so an escaped subcomponent
            // separator is not counted.
            if (isEscapeChar(c)) i++;
            else if (isSubPartSepChar(c)) return true;
        }
        return false;
    }

    /**
     * Sets the width for this region of fixed rows.
     * @param width the width of each row
     */
    public void setWidth(int width) {
        m_width = width;
    }

    /**
     * Returns the region fixed width if zero then 
     * it is variable.
     * @return integer
     */
    public int getWidth() {
        return m_width;
    }

    /**
     * Set the collapse attribute.
     * @param collapse true if column separators collapse
     */
    public void setCollapse(boolean collapse) {
        m_collapse = collapse;
    }

    /**
     * Get the collapse column separator flag.
     * @return true if column separators collapse
     */
    public boolean getCollapse() {
        return m_collapse;
    }

    /**
     * Set the twice attribute.
     * @param twice if true delim escapes delim char
     */
    public void setTwice(boolean twice) {
        m_twice = twice;
    }

    /**
     * Get the twice delimiter escape char flag.
     * @return true if delim escapes delim char
     */
    public boolean getTwice() {
        return m_twice;
    }

    /**
     * Whether this region should be toss.
     * @param ignore the value for ignore
     */
    public void setIgnore(boolean ignore) {
        m_ignore = ignore;
    }

    /**
     * Returns whether this region should tossed.
     * @return boolean true if the region is to bed tossed
     */
    public boolean getIgnore() {
        return m_ignore;
    }

    /**
     * Set the char comment marker to ignore rows with.
     * @param comment the character
     */
    public void setComment(String comment) {
        m_comment = Chars.string2list(comment);
    }

    /**
     * Returns the comment line charater.
     * @return the character
     */
    public char[] getComment() {
        return m_comment;
    }
    
    /*
     * Returns if row is a comment row.
     */
    public boolean isIgnoreRow(char[] record)
    {
        // A row is a comment only if it starts with the whole comment string. An empty comment
        // string matches nothing.
        if (m_comment.length==0 || record.length<m_comment.length) return false;
        for (int i=0; i<m_comment.length; i++) if (m_comment[i] != record[i]) return false;
        return true;
    }
    
    /**
     * Set the component separator character.
     * @param component the character
     */
    public void setComponent(String component) {
        m_component = Chars.string2list(component);
    }

    /**
     * Returns the component separator character.
     * @return the character
     */
    public char[] getComponent() {
        return m_component;
    }
    
    /*
     * See if the c is a separator char
     */
    public boolean isPartSepChar(char c)
    {
        return Chars.isCharIn(m_component, c);
    }
    
    /**
     * Set the subcomponent separator character.
     * @param subcomponent the character to sep subcomponents
     */
    public void setSubcomponent(String subcomponent) {
        m_subcomponent = Chars.string2list(subcomponent);
    }

    /**
     * Returns the subcomponent separator.
     * @return the character
     */
    public char[] getSubcomponent() {
        return m_subcomponent;
    }
    
    /*
     * See if the c is a sub part component sep char
     */
    public boolean isSubPartSepChar(char c)
    {
        return Chars.isCharIn(m_subcomponent, c);
    }

    /**
     * Set the delimiter characters for this
     * region.
     * @param delim the delim characters
     */
    public void setDelim(String delim) {
        m_delim = Chars.string2list(delim);
    }

    /**
     * Retruns the delimiter character for this region.
     * @return the character
     */
    public char[] getDelim() {
        return m_delim;
    }
    
    /**
     * Returns if the character is a left delim.
     * @param c the char to check
     * @return true if it is a left delim
     */
    public boolean isLeftDelim(char c)
    {
        // m_delim holds left/right pairs, so only even positions are left delimiters. For example,
        // "()[]" has '(' and '['.
        for (int i=0; i<m_delim.length; i+=2) {
            if (m_delim[i] == c) return true;
        }
        return false;
    }
    
    /**
     * Returns the matching delimiter or zero if none.
     * @param c the char to check
     * @return the matching char
     */
    public char matchDelim(char c)
    {
        for (int i=0; i<m_delim.length; i+=2) {
            // If the last pair is incomplete, the delimiter closes itself. For example, "()\""
            // matches '"' with '"'.
            if (m_delim[i] == c) return m_delim[i+1==m_delim.length ? i : i+1];
        }
        return 0;
    }

    /*
     * Set end of record string.
     */
    public void setEol(String eol) {
        m_eol = Chars.string2list(eol);
    }

    /*
     * Returns end of record string characters.
     */
    public char[] getEol() {
        return m_eol;
    }
    
    /**
     * Set the stop characters.
     * @param stop the stop string
     */
    public void setStop(String stop) {
        m_stop = Chars.string2list(stop);
    }

    /**
     * Returns the end of region string.
     * @return stop string
     */
    public char[] getStop() {
        return m_stop;
    }

    /**
     * Set the escape characters for this region.
     * @param escape the escape characters
     */
    public void setEscape(String escape) {
        m_escape = Chars.string2list(escape);
    }

    /**
     * Returns the escape characters for this region.
     * @return the characters
     */
    public char[] getEscape() {
        return m_escape;
    }

    /**
     * Return if character is an escape char.
     * @param c the char
     * @return true if escape char
     */
    public boolean isEscapeChar(char c) {
        return Chars.isCharIn(m_escape, c);
    }
    
    /**
     * Set the equal characters for this region.
     * @param equal the equal characters
     */
    public void setEqual(String equal) {
        m_equal = Chars.string2list(equal);
    }

    /**
     * Returns the equal characters for this region.
     * @return the characters
     */
    public char[] getEqual() {
        return m_equal;
    }

    /**
     * Return if character is assignment.
     * @param c the char
     * @return true if assgn char
     */
    public boolean isEqualChar(char c) {
        return Chars.isCharIn(m_equal, c);
    }

    /*
     * Returns the position of an equal character, or -1 if none.
     */
    public int findEqual(char[] record, int start, int end)
    {
        // Default for regions without assignment characters; Lines overrides this.
        return -1;
    }
    
    /*
     * Set separator string.
     */
    public void setSep(String sep) {
        m_sep = Chars.string2list(sep);
    }

    /**
     * Returns separator string characters.
     * @return the characters
     */
    public char[] getSep() {
        return m_sep;
    }
    
    /*
     * Check for a separator string.
     */
    public boolean isSepString(char[] record, int start, int end)
    {
        // Also returns false near the end of the range, so the loop below never reads past end.
        if (m_sep.length > end-start) return false;
        for (int i=0; i<m_sep.length; i++) {
            if (record[start+i] != m_sep[i]) return false;
        }
        return true;
    }
    
    /*
     * Set toss characters.
     */
    public void setToss(String toss) {
        m_toss = Chars.string2list(toss);
    }

    /**
     * Returns toss characters characters.
     * @return the characters
     */
    public char[] getToss() {
        return m_toss;
    }

    /**
     * Return if character is to be tossed.
     * @param c the char
     * @return true if toss char
     */
    public boolean isToss(char c) {
        return Chars.isCharIn(m_toss, c);
    }
    
}
