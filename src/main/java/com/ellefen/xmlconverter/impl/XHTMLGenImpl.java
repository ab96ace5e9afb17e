/*
 * Generates XHTML through the shared ConverterImpl pipeline, built with the TO_XHTML target, and
 * delivers it three ways: into a caller's Result (getXHTML or parse with a SAXResult), as a StAX
 * XMLStreamReader, or as SAX events from a SAXSource. The Result and stream paths call the
 * inherited convert directly, while the SAXSource path hands this generator to a
 * ResolverXMLReader. initTo is the hook that prepares the output adapter through initToXhtml, and
 * the overloads without an input pass null in its place.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.XHTMLGenerator;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

public class XHTMLGenImpl extends ConverterImpl implements XHTMLGenerator, ToSAX
{
    public XHTMLGenImpl( String p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_XHTML, p_convertSpec, p_config );
    }

    public XHTMLGenImpl( Source p_convertSpec, Configuration p_config )
            throws ConverterException
    {
        super( TO_XHTML, p_convertSpec, p_config );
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
        // Nothing is converted here: the reader holds this generator and the input, and the empty
        // InputSource set next only satisfies consumers that pass the source's InputSource to the
        // reader's parse.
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
            // The result object is filled by convert before its reader is handed back;
            // ConverterException is wrapped as XMLStreamException since this method may throw no
            // other checked type.
            convert( p_input, result );
            return result.getXMLStreamReader();
        }
        catch( ConverterException ce )
        {
            throw ConverterException.WrapAsXMLStreamException( ce );
        }
    }

    // XHTMLGenerator interface methods

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public void getXHTML( Result p_xhtml )
            throws ConverterException
    {
        convert( null, p_xhtml );
    }

    public void getXHTML( Source p_input, Result p_xhtml )
            throws ConverterException
    {
        convert( p_input, p_xhtml );
    }

    public void parse( Source p_input, SAXResult p_parse )
            throws ConverterException
    {
        convert( p_input, p_parse );
    }

    // Template method implementations

    public void initTo( AdapterBase p_toAdapter )
            throws Exception
    {
        p_toAdapter.initToXhtml();
    }

    public boolean requiresSource()
            throws ConverterException
    {
        return super.requiresSource();
    }
}
