/*
 * Turns a Windows Write binary file into HTML-shaped XML, a little per call to next(), or writes a
 * fixed XSD for that shape instead. initToXml and initToXsd each null the other mode's state, so
 * next() follows whichever was called last. The cursor checks a 128-byte header and reads from it
 * the offset where text ends. It then streams the bytes between: ordinary bytes become paragraph
 * text inside div elements, CR or LF closes a paragraph, and a form feed closes the page and emits
 * an hr. Conversion from XML is not offered.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.Writer;

import javax.xml.transform.Result;

public class WindowsWrite extends AdapterBase
{

	//------------------------------------------------------------------------
	//-- Attributes
	//------------------------------------------------------------------------

	public String getDescription()				{return "Windows Write";}
	public String getExtensions()					{return "wri";}

	public String getUrlName()						{return "WinWrite";}
	public String getNativeEncodingString()	{return null;}

	public boolean requiresBinarySource()		{ return true; }
	public boolean requiresBinaryResult()	{ return true; }

	public boolean canFromXml()	{ return false; }
	public boolean canFromXml( Result r ) { return false;	}
	public boolean canToXsd()						{ return true; }
	public boolean requiresSourceForSchema()	{ return false; }

	/**
	 * Maps a signed byte to 0..255; for example byte -66 gives (-66+256)&255 = 190, which is 0xbe.
	 */
	private static int unsigned(byte b) { return ((b+256)&255); }

	private WindowsWriteCursor m_cursor;

	//------------------------------------------------------------------------
	//-- To XML
	//------------------------------------------------------------------------

	protected void initToXml(XWriter writer)
	{
		m_cursor = new WindowsWriteCursor(this, writer);
		m_xsd	= null;
	}


	public boolean next() throws Exception
	{
		if (m_cursor == null)
			return nextXsd();
		else
			return m_cursor.next();
	}

	private class WindowsWriteCursor
	{
		private WindowsWrite m_parent;
		private InputStream	m_is;
		private XWriter	m_xw;
		/**
		 * m_end also serves as the state: 0 means the header is not read yet, -1 means done, and
		 * any other value is the end offset that m_pos, the count of bytes consumed so far, runs
		 * up to.
		 */
		private int	m_pos, m_end;
		private boolean m_page; //true if we're inside a page
		private boolean m_para; //true if we're inside a paragraph
		private String m_name_hr, m_name_div, m_name_p;

		public WindowsWriteCursor(WindowsWrite parent, XWriter xw)
		{
			m_parent = parent;
			m_xw = xw;
			m_end = 0;
			m_page = false;
			m_para = false;
			// Pre-intern names
			m_name_hr = m_parent.getNameTable().internString("hr");
			m_name_div = m_parent.getNameTable().internString("div");
			m_name_p = m_parent.getNameTable().internString("p");
		}

		private void first() throws Exception
		{
			byte[] header = new byte[128];
			m_is = m_parent.getSourceAsByteStream();

			// A source shorter than the full 128-byte header is rejected before any XML is
			// written.
			if( FileHelpers.fullRead( m_is, header, 0, header.length ) != header.length)
				throw new InvalidFormatException(Translate.format("simple.windowswrite!1"));
			// The first byte must be 0x31 or 0x32 and the second exactly 0xbe.
			if (unsigned(header[0]) < 0x31 ||
				unsigned(header[0]) > 0x32 ||
				unsigned(header[1]) != 0xbe)
				throw new InvalidFormatException(Translate.format("simple.windowswrite!2"));

			// Bytes 14..17 form a little-endian int; for example 0x80,0x01,0x00,0x00 gives 0x180 =
			// 384, so 256 text bytes follow the header.
			m_end = unsigned(header[14]);
			m_end |= unsigned(header[15]) << 8;
			m_end |= unsigned(header[16]) << 16;
			m_end |= unsigned(header[17]) << 24;
			m_pos = 128;

			// This check also rejects an end of 0 or a negative value from a set top bit, so
			// next() can never mistake a read header for the unread state.
			if (m_end < m_pos)
				throw new InvalidFormatException(Translate.format("simple.windowswrite!3"));

			m_xw.startElement(m_parent.getNameTable().internString("html"));
			m_xw.startElement(m_parent.getNameTable().internString("body"));
		}

		public boolean next() throws Exception
		{
			// The first call only reads the header and opens html and body, then returns true with
			// no text.
			if (m_end == 0)
			{
				first();
				return true;
			}
			else
			if (m_end == -1) return false;

			int c;
			StrBuilder  sb = new StrBuilder(200);
			while (m_pos < m_end)
			{
				// read() yields 0..255 or -1, and each byte is later cast straight to a char of
				// the same code.
				c = m_is.read();
				++m_pos;
				switch (c)
				{
				// A stream shorter than the header promised sets m_end to -1, which stops the loop
				// so the closing code below still runs.
				case -1: 
					m_end = -1; 
					break;
				// A line break closes an open paragraph and ends this step; with no open paragraph
				// it is skipped, so a CR LF pair closes only one paragraph.
				case 13:
				case 10:
					if (m_para)
					{
						if (sb.length() > 0) m_xw.characters(sb);
						m_xw.endElement();
						m_para = false;
						return true;
					}
					break;

				// Flushes pending text, closes any paragraph and page, and emits an empty hr; the
				// next text byte opens a fresh div.
				case 12:
					if (sb.length() > 0) m_xw.characters(sb);
					if (m_para) m_xw.endElement();
					m_para = false;
					if (m_page) m_xw.endElement();
					m_page = false;
					m_xw.startElement(m_name_hr);
					m_xw.endElement();
					return true;
				// A div and a p are opened only when needed, so the text of a whole paragraph
				// gathers in sb until it is closed.
				default:
					if (!m_page)
					{
						m_xw.startElement(m_name_div);
					}
					m_page = true;
					if (!m_para)
					{
						m_xw.startElement(m_name_p);
					}
					m_para = true;
					sb.append(Character.toString((char)c));
					break;
				}
			}
			// At the end offset, pending text is flushed and every open element down to html is
			// closed.
			if (sb.length() > 0) m_xw.characters(sb);
			if (m_para)m_xw.endElement();
			if (m_page) m_xw.endElement();
			m_xw.endElement();
			m_xw.endElement();
			// Marks the cursor finished so later calls return false; the rest of the stream is
			// then read and discarded.
			m_end = -1;
			byte[] toss = new byte[8192];
			while (m_is.read(toss) > 0) {}
			return true;
		}
	}

	//------------------------------------------------------------------------
	//-- From XML
	//------------------------------------------------------------------------

	protected  XHandler getXHandlerImpl() {	return null; }

	//------------------------------------------------------------------------
	//-- To Schema
	//------------------------------------------------------------------------

	private XWriter m_xsd = null;

	/**
	 * Nulling the cursor sends the next call of next() to nextXsd.
	 */
	protected void initToXsd( XWriter xw, Writer qnameWriter, XWriter headerWriter, XWriter errorWriter )
	{
		m_xsd		= new XWriterInterner(xw,getNameTable());
		m_cursor	= null;
	}

	/**
	 * The whole schema is written in one call; m_xsd is then nulled so a second call returns
	 * false.
	 */
	private boolean nextXsd() throws Exception
	{
		if (m_xsd == null)
			return false;

		m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
		m_xsd.startElement("schema");
			//Create document element
			m_xsd.startElement("element");
				m_xsd.attribute("name","html");
				m_xsd.startElement("complexType");
					m_xsd.startElement("sequence");
						m_xsd.startElement("element");//<body>
							m_xsd.attribute("name","body");
							m_xsd.startElement("complexType");
								m_xsd.startElement("sequence");
									// These bounds sit on the body's sequence, so its div and hr
									// pair may repeat or be absent.
									m_xsd.attribute("maxOccurs", "unbounded");
									m_xsd.attribute("minOccurs", "0");
									m_xsd.startElement("element");
										m_xsd.attribute("name","div");
										m_xsd.startElement("complexType");
											m_xsd.startElement("sequence");
												m_xsd.startElement("element");// <p>
													m_xsd.attribute("name","p");
													m_xsd.attribute("maxOccurs", "unbounded");
													m_xsd.startElement("simpleType");
														m_xsd.startElement("restriction");
															m_xsd.attribute("base","xs:string");
														m_xsd.endElement();
													m_xsd.endElement();
												m_xsd.endElement();
											m_xsd.endElement();
										m_xsd.endElement();
									m_xsd.endElement();
									// hr is declared beside div in the same sequence, matching the
									// form-feed output.
									m_xsd.startElement("element");// <hr>
										m_xsd.attribute("name","hr");
										m_xsd.attribute("minOccurs", "0");
										m_xsd.attribute("maxOccurs", "1");
									m_xsd.endElement();
								m_xsd.endElement();
							m_xsd.endElement();
						m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();
			m_xsd.endElement(); // end of actual root element
		m_xsd.endElement(); // end of schema
		m_xsd.endStream();
		m_xsd = null;
		return true;
	}

}
