/*
 * Exposes a to-XML converter as pull-style entry points: the caller supplies the non-XML input
 * Source and reads XML from an XMLStreamReader or a SAXSource, or has it pushed into a SAXResult
 * through parse. The converter is configured either from a conversion string or from a Source with
 * a Flat adapter configuration, and both constructors pass TO_XML to ConverterImpl.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class ConvertToXMLImpl extends ConverterImpl implements ConvertToXML, ToSAX {
    public ConvertToXMLImpl(String conversion, Configuration cfg) throws ConverterException {
        super(TO_XML,conversion,cfg);

    }

    /**
     * A Source configuration goes to FlatAdapterCreator, which reads it fully into memory here, so
     * that each later convert can build a new Flat adapter from that buffer.
     */
    public ConvertToXMLImpl(Source conversion, Configuration cfg) throws ConverterException {
        super(TO_XML,conversion,cfg);
    }

    public XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException {
        XMLStreamReaderResult result = new XMLStreamReaderResult();
        try {
            convert(source,result);
        } catch (ConverterException ce) {
            // Converter failures are wrapped because the signature allows only XMLStreamException.
            throw ConverterException.WrapAsXMLStreamException(ce);
        }
        return result.getXMLStreamReader();
    }

    public SAXSource getSAXSource(Source source) throws ConverterException {
        SAXSource saxSource = new SAXSource();
        // No convert call happens here; the reader is given this converter and the input source.
        saxSource.setXMLReader(new ResolverXMLReader(this,source));
        // The InputSource is empty; the input to convert is the Source handed to the reader above.
        saxSource.setInputSource(new InputSource());
        return saxSource;
    }

    public void parse(Source source, SAXResult result) throws ConverterException {
        // Delegates straight to convert and drops the returned Conversion.
        convert(source,result);
    }
}
