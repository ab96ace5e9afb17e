/*
 * Exposes a from-XML converter as push-style entry points: the caller writes XML into a returned
 * XMLStreamWriter or SAX ContentHandler, and the converted output goes to the given Result. Each
 * method builds an empty source, starts a conversion with the inherited convert, and then takes
 * the writing end from that source.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertFromXML;
import com.ellefen.xmlconverter.XMLStreamWriterSource;
import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;

public class ConvertFromXMLImpl extends ConverterImpl implements ConvertFromXML {
    public ConvertFromXMLImpl(String conversion, Configuration cfg) throws ConverterException {
        // FROM_XML makes convert check canFromXml against the result before a job is started.
        super(FROM_XML, conversion, cfg);
    }

    public XMLStreamWriter getXMLStreamWriter(Result result) throws XMLStreamException {
        XMLStreamWriterSource source = new XMLStreamWriterSource();
        try {
            convert(source, result);
        } catch (ConverterException ce) {
            // The method may only throw XMLStreamException, so converter failures are wrapped.
            throw ConverterException.WrapAsXMLStreamException(ce);
        }
        return source.getXMLStreamWriter();
    }

    public ContentHandler getContentHandler(Result result) throws ConverterException {
        SAXSource source = new SAXSource();
        convert(source, result);
        // The handler is read from the source only after convert has run; the returned Conversion
        // is not kept.
        return source.getXMLReader().getContentHandler();
    }
}
