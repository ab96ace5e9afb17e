package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * A converters XHTML generator interface
 *
 * <p>
 * This interface is used to generate XHTML for converter
 * transformations.
 *
 */
public interface XHTMLGenerator
{
    /**
     * Generates XHTML.
     *
     * @param outputDstUri: Result to send the generated XHTML to.
     * @throws ConverterException 
     */
    public void getXHTML(Result outputDstUri) throws ConverterException;

    /**
     * Generates XHTML.
     *
     * @param dataInput: Source opening the input data set.
     * @param outputDstUri: Result to send the generated XHTML to.
     * 
     * @throws ConverterException if there are issues in the source data
     */
    public void getXHTML(Source dataInput,Result outputDstUri) throws ConverterException;

    /**
     * Create a SAXSource to receive SAX2 events for the generated XHTML.
     *
     * @return SAXSource
     * @throws ConverterException if there are issues creating the SAXSource
     */
    public SAXSource getSAXSource() throws ConverterException;

    /**
     * Create a SAXSource to receive SAX2 events for the given source data.
     *
     * @return SAXSource
     * @throws ConverterException if there are issues creating the SAXSource
     */
    public SAXSource getSAXSource(Source dataInput) throws ConverterException;

    /**
     * Returns a new XMLStreamReader object containing an iterator over XML events
     *
     * @return A new XMLStreamReader containing an iterator over XML events
     * @throws javax.xml.stream.XMLStreamException if there are issues creating the new XMLStreamReader
     */
    public XMLStreamReader getXMLStreamReader() throws XMLStreamException;

   /**
     * Returns a new XMLStreamReader object containing an iterator over XML events
     *
     * @return A new XMLStreamReader containing an iterator over XML events
     * @throws javax.xml.stream.XMLStreamException if there are issues creating the new XMLStreamReader
     */
    public XMLStreamReader getXMLStreamReader(Source dataInput) throws XMLStreamException;

    /**
     * This method returns true if the converter requires a source (instance)
     * document to help it generate meaningful output
     *
     * @return boolean
     * @throws ConverterException if there are issues gathering this information
     */

    public boolean requiresSource() throws ConverterException;

     /**
     *
     * Returns the converter configuration settings in effect.
     *
     * @return Configuration: A configuration object representing the converter parameters.
     */

    public Configuration getConfiguration();
}
