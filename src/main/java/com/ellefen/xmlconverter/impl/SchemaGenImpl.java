/*
 * Generates schema output through the shared ConverterImpl pipeline, built with the TO_SCHEMA
 * target, and offers the result three ways: written into a caller's Result, pulled as a StAX
 * XMLStreamReader, or pushed as SAX events from a SAXSource. The Result and stream paths call the
 * inherited convert directly, while the SAXSource path wraps this generator in a
 * ResolverXMLReader. initTo is the hook that prepares the output adapter via initToXsd, and every
 * no-input overload passes null as the input Source.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.SchemaGenerator;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

public class SchemaGenImpl extends ConverterImpl implements SchemaGenerator, ToSAX
{
    public SchemaGenImpl( String p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_SCHEMA, p_convertSpec, p_config );
    }

    public SchemaGenImpl( Source p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_SCHEMA, p_convertSpec, p_config );
    }

    // ToSAX interface methods

    public SAXSource getSAXSource()
            throws ConverterException
    {
        return getSAXSource( null );
    }

    public SAXSource getSAXSource( Source p_input )
            throws ConverterException
    {
        SAXSource saxSource = new SAXSource();
        // No conversion runs in this method; the generator and input go into the reader, and the
        // blank InputSource on the next line is there for consumers that pass the source's
        // InputSource to the reader's parse call.
        saxSource.setXMLReader( new ResolverXMLReader( this, p_input ) );
        saxSource.setInputSource( new org.xml.sax.InputSource() );
        return saxSource;
    }

    public javax.xml.stream.XMLStreamReader getXMLStreamReader()
            throws javax.xml.stream.XMLStreamException
    {
        return getXMLStreamReader( null );
    }

    public javax.xml.stream.XMLStreamReader getXMLStreamReader( Source p_input )
            throws javax.xml.stream.XMLStreamException
    {
        XMLStreamReaderResult result = new XMLStreamReaderResult();
        try
        {
            // convert fills the XMLStreamReaderResult and its reader is then returned; a
            // ConverterException is rethrown as an XMLStreamException because that is the only
            // checked type this signature allows.
            convert( p_input, result );
            return result.getXMLStreamReader();
        }
        catch( ConverterException ce )
        {
            throw ConverterException.WrapAsXMLStreamException( ce );
        }
    }

    // SchemaGenerator implementation methods

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public void getSchema( Result p_schema )
            throws ConverterException
    {
        convert( null, p_schema );
    }

    public void getSchema( Source p_input, Result p_schema )
            throws ConverterException
    {
        convert( p_input, p_schema );
    }

    public void parse( Source p_xsd, SAXResult p_parse )
            throws ConverterException
    {
        convert( p_xsd, p_parse );
    }

    // Template method implementations

    public void initTo( AdapterBase p_toAdapter )
            throws Exception
    {
        p_toAdapter.initToXsd();
    }

    public boolean requiresSource()
            throws ConverterException
    {
        return super.requiresSource();
    }
}
