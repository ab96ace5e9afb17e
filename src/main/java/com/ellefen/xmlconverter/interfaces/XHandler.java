/*
 * Declares, as one interface, the callbacks of a SAX ContentHandler and LexicalHandler, so a
 * single receiver can take a whole stream of XML events; unlike the SAX interfaces, most methods
 * may throw any Exception, not only SAXException.
 */
package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * The events of a SAX ContentHandler and LexicalHandler, allowed to throw any exception.
 */
public interface XHandler
{
    void characters( char[] ch, int start, int length )
            throws Exception;

    void endDocument()
            throws Exception;

    void endElement( String uri, String localName, String qName )
            throws Exception;

    void endPrefixMapping( String prefix )
            throws Exception;

    void ignorableWhitespace( char[] ch, int start, int length )
            throws Exception;

    void processingInstruction( String target, String data )
            throws Exception;

    /**
     * Declares no exception, like endDTD and endCDATA, so an implementation has to handle any
     * failure inside the method.
     */
    void setDocumentLocator( Locator locator );

    void skippedEntity( String name )
            throws Exception;

    void startDocument()
            throws Exception;

    void startElement( String uri, String localName, String qName, Attributes atts )
            throws Exception;

    void startPrefixMapping( String prefix, String uri )
            throws Exception;

    void startDTD( String name, String publicId, String systemId )
            throws Exception;

    void endDTD();

    void startCDATA()
            throws Exception;

    void endCDATA();

    void startEntity( String name )
            throws Exception;

    void endEntity( String name )
            throws Exception;

    void comment( char[] ch, int start, int length )
            throws Exception;
}
