package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.flat.field.Field;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class is used to represent a row from the schema.
 */

public class Row
{
    protected ArrayList<Field>   m_fields;      /* the fields for this row */
    protected String m_rowName;
    protected String m_pattern;
    protected Pattern  m_regex;
    protected Flat   m_document; 

    /**
     * Constructor.
     * @param document the xml document 
     */
    public Row(Flat document) {
        m_document = document;
        m_rowName = document.getNameTable().internString("row");
        m_pattern = "";
        m_regex = null;
        m_fields = new ArrayList<Field>();
    }

    /**
     * Returns the pattern for this row.
     * @return RegExp string
     */
    public String getPattern() {
        return m_pattern;
    }
    
    /**
     * Set the RegEx pattern.
     * @param pattern the RegEx pattern
     */
    public void setPattern(String pattern) {
        // A null pattern becomes "", which matches every record.
        m_pattern = (pattern==null ? "" : pattern);
        try {
            m_regex = Pattern.compile(m_pattern);
        } catch (PatternSyntaxException pse) {
            // An invalid regex leaves m_regex null, so isPattern is false for every record unless
            // the pattern is empty or "*".
            m_regex = null;
        }
    }

    /**
     * Returns the Name for row elements.
     * @return the row name
     */
    public String getRowName() {
        return m_rowName;
    }
    
    /**
     * Set the name for this row row.
     * @param rowName the row element name
     */
    public void setRowName(String rowName) {
        m_rowName = m_document.getNameTable().fixNCName(rowName);
    }

    /**
     * Returns true if this is the pattern matches anything.
     * @return boolean
     */
    public boolean isEmptyPattern() {
        // "" and "*" are treated as catch-all patterns; regions use them only as a fallback row.
        return m_pattern.length()==0 || m_pattern.equals("*");
    }

    /**
     * Returns true if this is the pattern matches incoming record.
     * @param record data record to check for
     * @return boolean
     */
    public boolean isPattern(char[] record) {
        if (m_pattern.length()==0 || m_pattern.equals("*")) return true;
        // "!*" never matches, so the row can only be chosen as a catch-all fallback.
        if (m_pattern.equals("!*") || m_regex==null) return false;
        // find, not matches, so the pattern may match anywhere inside the record.
        return m_regex.matcher(String.copyValueOf(record)).find(0);
    }
        
    /**
     * Returns the number of fields on the row.
     * @return the count
     */
    public int getFieldCount() {
        return m_fields.size();
    }

    /**
     * Returns the field.
     * @param n the field number
     * @return the field object
     */
    public Field getField(int n) {
        return m_fields.get(n);
    }  

    /**
     * Add a field to the field matrix.
     * @param f the field to add
     */
    public void addField(Field f) {
        m_fields.add(f);
    }

}
