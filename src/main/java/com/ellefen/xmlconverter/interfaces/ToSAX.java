package com.ellefen.xmlconverter.interfaces;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ErrorHandler;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * A converter that writes its XML as SAX events.
 */
public interface ToSAX
{
    /**
     * Reads source and writes the XML it converts to as SAX events into result.
     */
    void parse( Source source, SAXResult result )
            throws ConverterException;

    void setErrorHandler( ErrorHandler handler );

    ErrorHandler getErrorHandler();
}
