package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * Object representing a converter to XML.<BR>
 * This converter can be used to convert from non-XML documents to XML documents.
 */
public interface ConvertToXML extends Converter
{
    /**
     * Get an XMLStreamReader.<br>
     * This allows using this Converter directly as a StAX XMLStreamReader.<br>
     * The XMLStreamReader returned reads the converted data of the given source.
     * @param source The StAXSource to use.
     * @see javax.xml.transform.stax.StAXSource
     * @see javax.xml.transform.stax.StAXSource#StAXSource(javax.xml.stream.XMLStreamReader)
     * @see javax.xml.transform.Source
     * @see javax.xml.transform.ErrorListener
     * @see javax.xml.stream.XMLStreamReader
     * @return An XMLStreamReader using the given Source.
     * @throws XMLStreamException
     */
    public abstract XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException;

    /**
     * Get a SAXSource. This allows using this Converter directly as a SAX source.<br>
     * Converters are not thread safe and cannot be used from more than one thread synchronously.
     * @param source The Source to convert.
     * @see javax.xml.transform.sax.SAXSource
     * @return a SAXSource parsing the given Source.
     * @throws ConverterException
     */
    public abstract SAXSource getSAXSource(Source source) throws ConverterException;
}
