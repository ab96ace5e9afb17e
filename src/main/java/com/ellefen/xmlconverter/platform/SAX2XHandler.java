/*
 * Adapts a SAX parser to an XHandler: registered as content, lexical and DTD handler, it passes
 * each event straight through to the XHandler. Failures thrown by the XHandler, and causes
 * delivered through cancel, are stored as one SAXException, so the parse stops at the next event.
 * An optional controller is told about XHandler failures before they are rethrown, while
 * cancellations are stored without telling it.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.XHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

//SAX2XHandler - SAX events are forwarded to the XHandler.  The first exception is remembered and
//rethrown on every later event; the controller, if any, is notified of it.
public class SAX2XHandler implements ContentHandler, LexicalHandler, DTDHandler, ICancellable, IConversionControllerNotifier
{
	/**
	 * Set by the constructor or by setXHandler, and it must be set before the parser delivers its
	 * first event.
	 */
	private XHandler m_xhandler;
	/**
	 * This is never reset once set, so after a failure or cancel this instance forwards no further
	 * events and cannot serve another parse.
	 */
	private SAXException m_exception;
	private IConversionController m_controller;

    public SAX2XHandler()
    {
    }

	public SAX2XHandler(XHandler xhandler)
	{
		m_xhandler = xhandler;
	}

	public void setXHandler(XHandler xhandler)
	{
		m_xhandler = xhandler;
	}

	public void setConversionController(IConversionController controller)
	{
		m_controller = controller;
	}

	/**
	 * The controller gets the raw exception before it is wrapped and stored; callers reach here
	 * only after finding no stored exception.
	 */
	private SAXException notifyControllerAndWrap(Exception e)
	{
		if(m_controller != null)
			m_controller.conversionException(this, e);

		m_exception = ConverterException.WrapAsSAXException(e);
		return m_exception;
	}

	/**
	 * Each forwarding method below follows this pattern: rethrow a stored failure first, otherwise
	 * forward the event and turn any exception into the stored SAXException.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.characters(ch, start, length);
		}

		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void endDocument() throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.endDocument();
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.endElement(uri, localName, qName);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void endPrefixMapping(String prefix) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.endPrefixMapping(prefix);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.ignorableWhitespace(ch, start, length);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void processingInstruction(String target, String data) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.processingInstruction(target, data);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void setDocumentLocator(Locator locator)
	{
		// This method is declared without throws, so after a failure it drops the event instead of
		// rethrowing; endDTD and endCDATA behave the same way.
		if(m_exception == null)
			m_xhandler.setDocumentLocator(locator);
	}


	public void skippedEntity(String name) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.skippedEntity(name);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void startDocument() throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.startDocument();
		}

		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}

	public void startElement(
		String           uri,
		String           localName,
		String           qName,
		Attributes      atts
	) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.startElement(uri, localName, qName, atts);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.startPrefixMapping(prefix, uri);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}


	// LexicalHandler
	public void startDTD (String name, String publicId, String systemId) throws SAXException
    {
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.startDTD(name, publicId, systemId);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}

	// LexicalHandler
    public void endDTD ()
    {
		if(m_exception == null)
			m_xhandler.endDTD();
	}

	// LexicalHandler
    public void startCDATA ()  throws SAXException
    {
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.startCDATA();
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}

	// LexicalHandler
    public void endCDATA ()
    {
		if(m_exception == null)
			m_xhandler.endCDATA();
	}

	// LexicalHandler
    public void startEntity (String name)  throws SAXException
    {
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.startEntity(name);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}

	// LexicalHandler
    public void	endEntity	(	String name	)   throws SAXException
    {
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.endEntity(name);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}

	// DTDHandler
    public void notationDecl (String arg0, String arg1, String arg2) throws SAXException
	{
	}

	// DTDHandler
    public void unparsedEntityDecl (String arg0, String arg1, String arg2, String arg3) throws SAXException
	{
	}

    // LexicalHandler
    public void	comment(
		char ch[],
		int start,
		int length	) throws SAXException
    {
		if(m_exception != null)
			throw m_exception;

		try
		{
			m_xhandler.comment(ch, start, length);
		}
		catch (Exception e)
		{
			throw notifyControllerAndWrap(e);
		}
	}

	/**
	 * This is the ICancellable hook that ExceptionListenerQueue.sendException calls; it keeps only
	 * the first cause, so an earlier XHandler failure is not replaced, and the parser meets the
	 * stored exception at its next event.
	 */
	public void cancel(Throwable t)
	{
		if (m_exception == null)
			m_exception = ConverterException.WrapAsSAXException(t);
	}

}
