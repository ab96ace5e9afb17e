package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.utilities.StrBuilder;

/*
 * This abstract class is extended by classes associated with producing
 * a specific context for a particular error.
 */

public abstract class ConverterContext {
    /**
     * Sentinel -1 means no invalid character; setInvalidChar only stores non-negative char values.
     */
    private int m_invalidChar = -1;
    /**
     * Defaults to 0, which ContextBase treats as no line number.
     */
    private int m_lineNum;
    /**
     * Sentinel -1 means no offset is known.
     */
    private int m_offset = -1;

    // Default empty constructor
    public ConverterContext() {

    }

    // Constructor taking line number
    public ConverterContext(int lineNum) {
        this.setLineNum(lineNum);
    }

    public abstract void formatErrorMessage(StrBuilder sb);

    public void setInvalidChar(char invalidChar) {
        m_invalidChar = invalidChar;
    }

    public int getInvalidChar() {
        return m_invalidChar;
    }

    public void setLineNum(int lineNum) {
        m_lineNum = lineNum;
    }

    public int getLineNum() {
        return m_lineNum;
    }

    public void setOffset(int offset) {
        m_offset = offset;
    }

    public int getOffset() {
        return m_offset;
    }
}
