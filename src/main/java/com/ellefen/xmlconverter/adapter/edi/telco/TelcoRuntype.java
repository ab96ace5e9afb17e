/*
 * Runtype for the TELCO dialect that adds two checks on a unit's code, each matching a
 * three-character code that starts with a given letter.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Runtype of the TELCO dialect
 */
public class TelcoRuntype extends Runtype {

    public TelcoRuntype(Dialect dialect, String segment, int pos, String xsb) throws ConverterException {
        super(dialect, segment, pos, xsb);
    }

    public TelcoRuntype(Dialect dialect, Runtype parent, int sub, String unit) throws ConverterException {
        super(dialect, parent, sub, unit);
    }

    /**
     * Clump drops the first character of codes that pass either check before using them as keys.
     */
    boolean isCount() {
        return code().length() == 3 && code().charAt(0) == 'C';
    }

    boolean isCounter() {
        return code().length() == 3 && code().charAt(0) == 'Q';
    }
}
