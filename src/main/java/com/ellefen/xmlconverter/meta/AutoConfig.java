/*
 * Dialect-specific auto-configuration: newAutoConfig picks AL3AutoConfig or GenericAutoConfig by
 * dialect name, ignoring case, and returns null for anything else, null included. Subclasses
 * report a sample size, examine a byte sample and print a SEF.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3AutoConfig;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericAutoConfig;
import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.PrintWriter;

public abstract class AutoConfig
{
    public static AutoConfig newAutoConfig(String dialect)
    {
        if ("AL3".equalsIgnoreCase(dialect))
            return new AL3AutoConfig();
        if ("GENERIC".equalsIgnoreCase(dialect))
            return new GenericAutoConfig();
        return null;
    }

    public abstract int getSampleSize();
    public abstract boolean examine(byte[] sample) throws ConverterException;
    public abstract void getSEF(PrintWriter out);
    /**
     * Options are absent by default; a subclass overrides this to expose any.
     */
    public Object getOption(String name) { return null; }
}
