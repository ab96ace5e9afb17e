/*
 * Converts plain text to XML by wrapping each text line in a line element under one root element,
 * converts such XML back into text lines, and emits a fixed schema for that shape. next() acts on
 * whichever init method ran last, because initToXml creates a Cursor and clears the schema writer
 * while initToXsd does the reverse. Each Cursor.next() call reads up to one line terminator and
 * writes one line element. LineHandler tracks element depth to decide when to write a line ending.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

public class Line extends AdapterBase
{
	//
	//	Metadata
	//
	
	public String getUrlName() { return "Line"; }
	public String getDescription() { return "Whole-line Text"; }
	public String getExtensions() { return "txt,prn"; }
	public String getNativeEncodingString() { return null; }
	
	public boolean canToXsd() { return true; }
	public boolean requiresSourceForSchema() { return false; }
	
	//
    //  XReader Implementation
    //

	private Cursor m_cursor;
	
	protected void initToXml(XWriter writer) throws IOException
	{
		m_cursor = new Cursor(this, writer);
		m_xsd = null;
	}

	/**
	 * Returns true for every line produced, including the call that reaches end of input, and
	 * false on the call after that. With no Cursor it falls back to schema output, which returns
	 * false when neither init ran.
	 */
	public boolean next() throws Exception
	{
		if (m_cursor == null)
			return nextXsd();
		if (m_cursor.eof())
			return false;
		
		m_cursor.next();
		return true;
	}
	
	private class Cursor
	{
		private XWriter m_xw;
		private BufferedReader m_br;
		
		private String m_root;
		private String m_line;
		private char[] m_eol;
		
		private boolean m_eof;
		private Line m_parent;
		private boolean m_java;
		private int m_unread = -1;

		public Cursor(Line parent, XWriter xw) throws IOException
		{
			m_parent = parent;
			m_xw = xw;
			
			m_root = m_parent.getAdapterParam("root");
			m_line = m_parent.getAdapterParam("line");
			m_java = "java".equalsIgnoreCase(m_parent.getAdapterParam("escape"));
			
			m_eof = false;
			m_eol = null;

			if (m_root == null || m_root.length() == 0)
				m_root = "root";
			if (m_line == null || m_line.length() == 0)
				m_line = "line";
			
			m_root = m_parent.getNameTable().fixNCName(m_root);
			m_line = m_parent.getNameTable().fixNCName(m_line);
		}
		
		public boolean eof() { return m_eof; }
		
		public boolean next() throws Exception
		{
			if (m_eof)
				return false;
			if (m_br == null)
				m_br = m_parent.getSourceAsCharacterStream();
			if (m_eol == null)
			{
				// The configured end of line must be one or two characters, or
				// InvalidFormatException is thrown. It is only checked here, because the reader
				// accepts every terminator below whatever this setting is.
				m_eol = m_parent.getEndOfLine().toCharArray();
				if (m_eol.length < 1 || m_eol.length > 2)
					throw new InvalidFormatException(Translate.format("simple.line!1"));
				m_xw.startElement(m_root);
			}

			char buf[] = new char[1000];
			int top = 0;

			while (true)
			{
				boolean eol = false;
				int c = (m_unread == -1) ? m_br.read() : m_unread;
				m_unread = -1;

				if (c == -1)
				{
					// At end of input the buffered text is written and m_eof is set, so this call
					// still returns true and the next one stops. A final line without a terminator
					// keeps its text.
					if (top > 0)
						m_xw.characters(buf, 0, top);
					m_xw.leave(0);
					return (m_eof = true);					
				}

				switch (c)
				{
				// A \n followed by \r or \f, or a \r followed by \n or \f, counts as one
				// terminator. Any other following character is kept in m_unread for the next call,
				// so a\r\nb yields the two line elements a and b.
				case '\n':
					eol = true;
					m_unread = m_br.read();
					if (m_unread == '\r' || m_unread == '\f')
						m_unread = -1;
					break;
				case '\r':
					eol = true;
					m_unread = m_br.read();
					if (m_unread == '\n' || m_unread == '\f')
						m_unread = -1;
					break;
				case '\f':
				case '\u0085':
					// form feed and NEL also end a line
					eol = true;
					break;
				}
				if (eol)
				{
					// An empty line still gets an empty line element, because it is opened here
					// when no character opened it. The size() check keeps one line from being
					// opened twice.
					if (m_xw.size() == 1)
						m_xw.startElement(m_line);
					if (top > 0)
						m_xw.characters(buf, 0, top);
					m_xw.endElement();
					return true;
				}
				
				// skip characters that are not valid in XML
				if (!XMLChar.isValid(c)) 
					continue;

				if (m_xw.size() == 1)
					m_xw.startElement(m_line);
				
				if (m_java && c > 126)
				{
					if (top + 6 > buf.length)
					{
						m_xw.characters(buf, 0, top);
						top = 0;
					}
					buf[top++] = '\\';
					buf[top++] = 'u';
					buf[top++] = "0123456789ABCDEF".charAt(c >> 12);
					buf[top++] = "0123456789ABCDEF".charAt((c >> 8) & 0xF);
					buf[top++] = "0123456789ABCDEF".charAt((c >> 4) & 0xF);
					buf[top++] = "0123456789ABCDEF".charAt(c & 0xF);
				}
				else
				{
					buf[top++] = (char)c;
					if (top == buf.length)
					{
						m_xw.characters(buf, 0, top);
						top = 0;
					}
				}
			}
		}
	}
	
    //
    //  XHandler Implementation
    //

	protected XHandler getXHandlerImpl()
	{
		return new LineHandler(this);
	}	
	
	/**
	 * Writes the text of every element below the root, and the configured end of line whenever an
	 * element directly under the root closes. Text placed directly in the root is dropped.
	 */
	private class LineHandler extends XHandlerBase
	{
		private Line m_parent;
		private Writer m_out;
		private int m_depth = 0;
	    private boolean m_bof = true;
	    private boolean m_eof = false;

		public LineHandler(Line parent)
		{
			m_parent = parent;
		}

		public void startDocument() throws IOException
		{
			if (!m_bof)
				return;
		    m_bof = false;
		    
		    m_out = m_parent.getResultAsCharacterStream();
		}
		
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws IOException
		{
			if (m_depth == 0)
				startDocument();
			m_depth++;
		}

		public void endElement(String namespaceURI, String localName, String qName) throws IOException
		{
			m_depth--;
			if (m_depth == 1)
				m_out.write(m_parent.getEndOfLine());
			if (m_depth == 0)
				endDocument();
		}

		public void characters(char[] ch, int start, int length) throws IOException
		{
			if (m_depth > 1)
				m_out.write(ch, start, length);
		}
		
		public void ignorableWhitespace(char[] ch, int start, int length) throws IOException
		{
			characters(ch, start, length);
		}

		public void endDocument() throws IOException
		{
			if (m_eof)
				return;
		    m_eof = true;

		    // OnInputFinished runs in finally, so it happens even if the flush throws. m_eof stops
		    // a second endDocument from repeating this.
		    try
		    {
		    	m_out.flush();
		    }
		    finally
		    {
		    	m_parent.OnInputFinished();
		    }
		}
	}

	//
	//	XSD Implementation
	//
	
	private XWriter m_xsd = null;

	protected void initToXsd(XWriter xw, java.io.Writer qw, XWriter hw, XWriter ew) 
	{
		m_xsd = new XWriterInterner(xw, getNameTable());
		m_cursor = null;
	}
	
	/**
	 * Writes the whole schema in one call and then clears m_xsd, so the first call returns true
	 * and later ones return false. The schema allows any number of line elements, including none,
	 * each holding a plain string.
	 */
	private boolean nextXsd() throws Exception
	{
		if (m_xsd == null)
			return false;
		
		String root = getAdapterParam("root");
		String line = getAdapterParam("line");
		if (root == null || root.length() == 0)
			root = "root";
		if (line == null || line.length() == 0)
			line = "line";
		
		m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
		m_xsd.startElement("schema");
		{
			m_xsd.startElement("element");
			m_xsd.attribute("name", root);
			{
				m_xsd.startElement("complexType");
				{
					m_xsd.startElement("sequence");
					m_xsd.attribute("maxOccurs", "unbounded");
					m_xsd.attribute("minOccurs", "0");
					{
						m_xsd.startElement("element");
						m_xsd.attribute("name", line);
						{
							m_xsd.startElement("simpleType");
							{
								m_xsd.startElement("restriction");
								m_xsd.attribute("base", "xs:string");
							}
							m_xsd.endElement();
						}
						m_xsd.endElement();
					}
					m_xsd.endElement();
				}
				m_xsd.endElement();
			}
			m_xsd.endElement();
		}
		m_xsd.endElement();
		m_xsd.endStream();
		m_xsd = null;
		
		return true;
	}
}
