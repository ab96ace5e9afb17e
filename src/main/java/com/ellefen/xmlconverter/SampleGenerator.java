package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * A converters sample generator interface
 *
 * <p>
 * This interface is used to generate samples for converter
 * transformations.
 *
 */
public interface SampleGenerator
{
    /**
     * Generates sample XML for the type given in the options
     * passed in when the sample generator was created.
     *
     * @param outputDstUri: The Result to write to.
     * @throws ConverterException 
     */
    public void getSample(Result outputDstUri) throws ConverterException;
        
    /**
     * Generates sample XML using the supplied source document.
     * 
     * @param inputSrcUri: The Source to read sample XML from.
     * @param outputDstUri: The Result to write to.
     * @throws ConverterException 
     */
    public void getSample(Source inputSrcUri,Result outputDstUri) throws ConverterException;
    
    /**
     * This method returns whether the converter requires a sample document
     * to help it generate meaningful output.
     *
     * @return boolean: true if a source document is needed, otherwise false.
     * @throws ConverterException: 
     */

    public boolean requiresSource() throws ConverterException;

    /**
     * Returns the converter configuration settings in effect.
     *
     * @return Configuration: A configuration object representing the converter parameters.
     */

    public Configuration getConfiguration();
    
}
