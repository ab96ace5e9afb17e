/*
 * Lets a ToSAX converter stand in as a SAX XMLReader. Both parse methods ignore their argument and
 * convert the Source given at construction into a SAXResult over the current content handler. The
 * error handler lives in the ToSAX object itself. The entity resolver and DTD handler are only
 * stored and returned. Features read as false and properties as null, and setting either has no
 * effect.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Class ResolverXMLReader.  Allows creation of parser 
 * from XMLConverter to interface with an XSLT processor.
 */
public class ResolverXMLReader implements XMLReader
{
    ToSAX m_toXML;
    Source m_source;
    ErrorHandler m_errorHandler;
    ContentHandler m_contentHandler;
    EntityResolver m_entityResolver;
    DTDHandler m_dtdHandler;
    
    public ResolverXMLReader(ToSAX toXML,
                             Source src) {
        m_toXML = toXML;
        m_source = src;
    }

    public void setContentHandler(ContentHandler contentHandler) {
        m_contentHandler = contentHandler;
    }

    public ContentHandler getContentHandler() {
        return(m_contentHandler);
    }

    /**
     * The system id is ignored; input always comes from the stored Source.
     */
    public void parse(String spec)
        throws ConverterException 
    {
        parse();
    }

    public void parse(InputSource inputSource)
        throws IOException, SAXException 
    {
        parse();
    }

    /**
     * The content handler is read at parse time, so it must be set before parse is called; ToSAX
     * failures leave as a ConverterException.
     */
    private void parse()
        throws ConverterException
    {
        SAXResult target = new SAXResult(m_contentHandler);
        m_toXML.parse(m_source,target);
    }
    
    /**
     * Forwarded rather than kept, so getErrorHandler reports what the ToSAX object holds.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        m_toXML.setErrorHandler(errorHandler);
    }

    public ErrorHandler getErrorHandler() {
        return(m_toXML.getErrorHandler());
    }

    /**
     * Every feature reads as false whatever the name, and no SAX exception is thrown.
     */
    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException 
    {
        return false;
    }

    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException 
    {
        // Nothing
    }

    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException 
    {
        return(null);
    }

    public void setProperty(String prop,
                            Object value) 
        throws SAXNotRecognizedException, SAXNotSupportedException 
    {
        // Nothing
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        m_entityResolver = entityResolver;
    }

    public EntityResolver getEntityResolver() {
        return(m_entityResolver);
    }

    public void setDTDHandler(DTDHandler dtdHandler) {
        m_dtdHandler = dtdHandler;
    }

    public DTDHandler getDTDHandler() {
        return(m_dtdHandler);
    }

}
