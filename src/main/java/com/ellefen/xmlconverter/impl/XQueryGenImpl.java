/*
 * Produces XQuery output through the shared ConverterImpl pipeline: both constructors pass the
 * TO_XQUERY target, the conversion spec (text or Source) and the configuration to the superclass.
 * The getXQuery overloads forward to the inherited convert, and the one-argument form passes null
 * as the input. initTo prepares the output adapter by calling initToXquery.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.XQueryGenerator;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class XQueryGenImpl extends ConverterImpl implements XQueryGenerator
{
    public XQueryGenImpl( String p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_XQUERY, p_convertSpec, p_config );
    }

    public XQueryGenImpl( Source p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_XQUERY, p_convertSpec, p_config );
    }

    // XQueryGenerator interface methods

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public void getXQuery( Result p_xquery )
            throws ConverterException
    {
        convert( null, p_xquery );
    }

    public void getXQuery( Source p_input, Result p_xquery )
            throws ConverterException
    {
        convert( p_input, p_xquery );
    }

    // Template method implementations

    public void initTo( AdapterBase p_toAdapter )
            throws Exception
    {
        p_toAdapter.initToXquery();
    }

    public boolean requiresSource()
            throws ConverterException
    {
        // Defers to ConverterImpl, so XQuery output keeps the base rule on whether an input Source
        // is needed.
        return super.requiresSource();
    }
}
