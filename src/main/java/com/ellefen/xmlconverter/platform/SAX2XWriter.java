/*
 * Translates SAX content and lexical events into XWriter calls, writing the document out as the
 * parser reports it. Events without a matching writer operation are ignored, such as the locator,
 * startDocument, skipped entities, entity and CDATA boundaries, endDTD and prefix ends. Any
 * exception from the writer is rethrown wrapped as a SAXException.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SAX2XWriter implements ContentHandler, LexicalHandler
{
	private XWriter m_xwriter;

	public SAX2XWriter(XWriter xwriter)
	{
		m_xwriter = xwriter;
	}

	public void setDocumentLocator(Locator arg0)
	{
	}

	public void startDocument() throws SAXException
	{
	}

	public void endDocument() throws SAXException
	{
		try
		{
			// Nothing is written at startDocument; the end of the document is what closes the
			// writer's stream.
			m_xwriter.endStream();
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		try
		{
			// SAX reports prefix mappings before the startElement they belong to, so the writer
			// receives each namespace ahead of its element.
			m_xwriter.namespace(prefix, uri);
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void endPrefixMapping(String arg0) throws SAXException
	{	
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		try
		{
			m_xwriter.startElement(uri, localName, qName);
			// Attributes are written by qualified name and value only; their namespace URI, local
			// name and type are not passed on, and endElement likewise sends no name.
			for (int i = 0; i < atts.getLength(); i++)
			{
				m_xwriter.attribute(atts.getQName(i), atts.getValue(i));
			}
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
			m_xwriter.endElement();
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		try
		{
			m_xwriter.characters(ch, start, length);
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		// Whitespace takes the same path as text, so it is kept in the output.
		characters(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException
	{
		try
		{
			m_xwriter.processingInstruction(target, data);
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void skippedEntity(String name) throws SAXException
	{
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException
	{
		try
		{
			m_xwriter.dtd(name, publicId, systemId);
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}

	public void endDTD() throws SAXException
    {
	}

	public void startEntity(String name) throws SAXException
    {
	}

	public void endEntity(String name) throws SAXException
    {

	}

	public void startCDATA() throws SAXException
    {
		// Don't do anything here because when the CDATA value is read, the characters method is called
	}

	public void endCDATA() throws SAXException
    {
		// Don't do anything here because when the CDATA value is read, the characters method is called
	}

	public void comment(char[] ch, int start, int length) throws SAXException
    {
		try
		{
			// Only the slice from start to start+length is copied into the String.
			m_xwriter.comment(new String(ch, start,length));
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsSAXException(e);
		}
	}
}
