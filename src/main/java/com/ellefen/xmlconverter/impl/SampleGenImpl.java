/*
 * Produces samples through the shared ConverterImpl pipeline: both constructors hand the TO_SAMPLE
 * target, the conversion spec (as text or as a Source) and the configuration to the superclass.
 * The getSample overloads forward straight to the inherited convert, and the one-argument form
 * passes null as the input. initTo is the hook in which the output adapter is prepared by calling
 * initToSample.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.SampleGenerator;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class SampleGenImpl extends ConverterImpl implements SampleGenerator
{
    public SampleGenImpl( String p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_SAMPLE, p_convertSpec, p_config );
    }
    public SampleGenImpl( Source p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_SAMPLE, p_convertSpec, p_config );
    }

    // SampleGenerator interface methods
    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public void getSample( Result p_sample )
            throws ConverterException
    {
        convert( null, p_sample );
    }

    public void getSample( Source p_input, Result p_sample )
            throws ConverterException
    {
        convert( p_input, p_sample );
    }

    // Template method implementations

    public void initTo( AdapterBase p_toAdapter )
            throws Exception
    {
        p_toAdapter.initToSample();
    }

    public boolean requiresSource()
            throws ConverterException
    {
        // Defers to ConverterImpl, so samples follow the base rule on whether an input Source is
        // needed.
        return super.requiresSource();
    }
}
