package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * Object representing a converter from XML.<BR>
 * This converter can be used to convert from XML documents to non-XML documents.
 *
 * @see javax.xml.transform.Result
 * @see javax.xml.transform.dom.DOMResult
 * @see javax.xml.transform.sax.SAXResult
 * @see javax.xml.transform.stax.StAXResult
 * @see javax.xml.transform.stax.StAXResult#StAXResult(javax.xml.stream.XMLStreamWriter)
 * @see javax.xml.transform.stax.StAXResult#StAXResult(javax.xml.stream.XMLEventWriter)
 */
public interface ConvertFromXML extends Converter
{
    /**
     * Get an XMLStreamWriter.<br>
     * This allows using this Converter directly as a StAX XMLStreamWriter.<br>
     * The XMLStreamWriter returned writes the converted data to the given result.
     * @param result The StAXResult to use.
     * @see javax.xml.transform.stax.StAXResult
     * @see javax.xml.transform.stax.StAXResult#StAXResult(XMLStreamWriter)
     * @see javax.xml.transform.Result
     * @see javax.xml.transform.ErrorListener
     * @see javax.xml.stream.XMLStreamWriter
     * @return the XMLStreamWriter set to the given result.
     * @throws XMLStreamException
     */
    public abstract XMLStreamWriter getXMLStreamWriter(Result result) throws XMLStreamException;

    /**
     * Get a ContentHandler.<br>
     * This allows using this Converter directly as a ContentHandler.<br>
     * Converters are not thread safe and cannot be used from more than one thread synchronously.
     * @param result The SAXResult to use.
     * @see javax.xml.transform.sax.SAXResult
     * @see javax.xml.transform.sax.SAXResult#SAXResult(ContentHandler)
     * @see com.ellefen.xmlconverter.ConvertFromXML#getXMLStreamWriter
     * @return A ContentHandler instance set to the given result.
     * @throws ConverterException
     */
    public abstract ContentHandler getContentHandler(Result result) throws ConverterException;
}
