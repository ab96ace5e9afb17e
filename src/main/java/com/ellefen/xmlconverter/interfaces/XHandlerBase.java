/*
 * Gives every XHandler callback, covering both content-handler and lexical-handler style events,
 * an empty body, so a subclass overrides only the events it needs and every other event is
 * ignored.
 */
package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Default implementation of X Handler which provides do-nothing implementations of all methods,
 * for easy building of sparse implementations.
 */
public class XHandlerBase implements XHandler
{
    // methods from the content handler
    public void characters( char[] ch, int start, int length )
            throws Exception
    {
    }

    public void endDocument()
            throws Exception
    {
    }

    public void endElement( String uri, String localName, String qName )
            throws Exception
    {
    }

    public void endPrefixMapping( String prefix )
            throws Exception
    {
    }

    public void ignorableWhitespace( char[] ch, int start, int length )
            throws Exception
    {
    }

    public void processingInstruction( String target, String data )
            throws Exception
    {
    }

    /**
     * Like endDTD, endCDATA, startEntity and endEntity, this declares no checked exception, so an
     * overriding subclass cannot throw one from it either.
     */
    public void setDocumentLocator( Locator locator )
    {
    }

    public void skippedEntity( String name )
            throws Exception
    {
    }

    public void startDocument()
            throws Exception
    {
    }

    /**
     * The arguments are dropped unread and nothing here records state, so a subclass that needs
     * element structure must override both startElement and endElement.
     */
    public void startElement( String uri, String localName, String qName, Attributes atts )
            throws Exception
    {
    }

    public void startPrefixMapping( String prefix, String uri )
            throws Exception
    {
    }

    // methods from the lexical handler
    public void startDTD( String name, String publicId, String systemId )
            throws Exception
    {
    }

    public void endDTD()
    {
    }

    public void startCDATA()
            throws Exception
    {
    }

    public void endCDATA()
    {
    }

    public void startEntity( String name )
    {
    }

    public void endEntity( String name )
    {
    }

    public void comment( char[] ch, int start, int length )
            throws Exception
    {
    }
}
