/*
 * Common event interface over several output writers: callers emit markup as a sequence of calls,
 * with prolog items such as version, encoding, BOM and DTD, then elements, attributes, namespaces,
 * text, comments and processing instructions, and finish with endStream. It also carries
 * formatting settings, a shared XNameTable and a caller-supplied Result that implementations keep
 * and return.
 */
package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.platform.XNameTable;

import javax.xml.transform.Result;

/**
 * Abstract event writer generalizes several backend writers.
 */
public interface XWriter
{
    public void indent( boolean indent, int indentLevel, char indentChar, String newline );
    public void endStream() throws Exception;
    public void flush() throws Exception;
    public void comment( String text ) throws Exception;
    public void notation( String name, String publicId, String systemId ) throws Exception;
    public void attribute( String name, String value ) throws Exception;
    public void dtd( String name, String publicId, String systemId ) throws Exception;
    public void startElement( String localName ) throws Exception;
    public void startElement( String namespaceUri, String localName, String qName )
            throws Exception;
    /**
     * Takes no name, so each implementation must itself track which element is open in order to
     * close it.
     */
    public void endElement() throws Exception;
    public int  size();
    public void pop( int levels ) throws Exception;
    public void leave( int levelUp ) throws Exception;
    public void characters( CharSequence chars ) throws Exception;
    public void characters( char[] ch, int start, int length ) throws Exception;
    public void namespace( final String prefix, final String namespaceUri ) throws Exception;
    public void processingInstruction( String target, String data ) throws Exception;
    public void encoding(String encoding) throws Exception;
    public void version( String version ) throws Exception;
    public void bom( boolean output );
    public void nametable( XNameTable nametable );
    public void setUserResult( Result userResult );
    public Result getUserResult();
}
