package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

//Steps to process the ini file:
//	name=value:
//		<key name="name">value</key>
//	[sectionName]:
//		<section name="sectionName"> <key name="y">z</key> ...</section> ...
//  comment that stands on its own:
//		<!--comment-->
//  EOF:
//		</section>
//
//

public class WindowsIni extends AdapterBase
{

	public String getUrlName()			{return "WinIni";}
	public String getDescription()	{return "Windows .ini File";}
	public String getExtensions()		{return "ini";}

	public String getNativeEncodingString(){return "Windows-1252";}

	public boolean canToXsd()							{return true;}
	public boolean requiresSourceForSchema()	{return false;}

	private IniCursor m_cursor;

	//------------------------------------------------------------------------
	//-- To XML
	//------------------------------------------------------------------------

	protected void initToXml(XWriter xw){
		m_cursor	= new IniCursor(this, xw);
		
		//disable any previously used XML writers.
		m_xsd		= null;
	}

	public boolean next() throws Exception
	{
		if (m_cursor == null)
			return nextXsd();
		else
			return m_cursor.next();
	}

	private class IniCursor
	{
		private WindowsIni m_parent;
		private BufferedReader m_br;
		private XWriter m_xw;
		/**
		 * Parse state: 0 before the root element is opened, 1 inside the root with no open
		 * section, 2 inside a section element, 3 after the root has been closed.
		 */
		private int m_state; //0==SOF; 1 == waiting for section; 2 == in section; 3 == EOF
		private String m_name_section, m_name_name, m_name_key;

		IniCursor(WindowsIni parent, XWriter xw) {
			m_parent = parent;
			m_xw = xw;
			m_state = 0;
			m_name_section = m_parent.getNameTable().internString("section");
			m_name_name = m_parent.getNameTable().internString("name");
			m_name_key = m_parent.getNameTable().internString("key");
		}


		private boolean next() throws Exception
		{
			// Once the root has been closed, every later call reports that there is nothing more
			// to emit.
			if (m_state == 3)
				return false;

			// The reader is only fetched on the first call, so constructing the cursor does no
			// I/O.
			if (m_br == null)
				m_br = m_parent.getSourceAsCharacterStream();

			if (m_state == 0)
			{
				m_xw.startElement(m_parent.getNameTable().internString("ini"));
				m_state = 1;
			}

			//ignore blank lines
			String line;
			int pos;
			// Loop until a line with a non-blank character is found or the input ends; lines of
			// only spaces or tabs produce nothing.
			while (true)
			{
				line = m_br.readLine();
				if (line == null)
				{	//end the section and the file
					// A section is open only in state 2, so it is closed before the root; in state
					// 1 only the root is closed.
					if (m_state > 1)
						m_xw.endElement();
					m_xw.endElement();
					m_state = 3;
					// Returns true because end tags were just written; the next call sees state 3
					// and returns false.
					return true; }

				//skip leading whitespace; a line of only whitespace is ignored
				for (pos=0; pos<line.length(); pos++)
					if (line.charAt(pos)!=' ' && line.charAt(pos)!='\t')
						break;
				if (pos != line.length())
					break;
			}

			//it is possible that the non-blank char is a comment.
			if (line.charAt(pos) == ';')
				m_xw.comment(line.substring(pos + 1));

			//it is possible that the non-blank char is an open sqaure bracket and the line has a close square bracket.
			else if (line.charAt(pos) == '[' && line.lastIndexOf(']') > pos)
			{	if (m_state == 2)
					m_xw.endElement(); //end the previous section
				// The text between the first '[' and the last ']' becomes the name, so "[a]b]"
				// gives the name "a]b" and anything after the last ']' is dropped.
				line = line.substring(pos+1); // skip the '['
				line = line.substring(0, line.lastIndexOf(']')); // skip the last ']'
				m_xw.startElement(m_name_section);
				m_xw.attribute(m_name_name, line);
				m_state = 2;
			}

			//it is possible that the line has no "=". Emit the entire line as a comment
			else if (line.indexOf('=') == -1)
				m_xw.comment(line);

			//must be a normal <key name="variable">value</key>
			else
			{
				// The key keeps any trailing spaces before the '=' and the value keeps everything
				// after the first '=', so "a = b=c" gives key "a " and value " b=c".
				String key = line.substring(pos);
				String value = key.substring(key.indexOf('=') + 1);
				key = key.substring(0, key.indexOf('='));

				// A key that comes before any section header is written directly under the root
				// element.
				m_xw.startElement(m_name_key);
				m_xw.attribute(m_name_name, key);
				m_xw.characters(value);
				m_xw.endElement();
			}
			return true;
		}
	}

	//------------------------------------------------------------------------
	//-- From XML
	//------------------------------------------------------------------------

	protected XHandler getXHandlerImpl() { return new IniHandler(this); }

	private class IniHandler extends XHandlerBase
	{
		private WindowsIni m_parent;
		private Writer m_out;
		private boolean m_inKey;
		private boolean m_blanks;

		// m_depth keeps track of element nesting so we know how to handle EOF.
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;

		public IniHandler(WindowsIni parent)
		{
			m_parent = parent;
		}

		public void startDocument() throws Exception
		{
			if (!m_bof)
				return;
			super.startDocument();
			m_bof = false;
			m_out = m_parent.getResultAsCharacterStream();
			m_inKey = false;
			m_blanks = false;	//true when a blank line should precede the next section
		}

		public void comment(char[] ch, int start, int length) throws IOException
		{
			m_out.write(';');
			m_out.write(ch,start,length);
			m_out.write(m_parent.getEndOfLine());
			m_blanks = false;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws Exception
		{
			// The first start tag opens the output, and startDocument ignores repeated calls.
			if (m_depth == 0)
				startDocument();
			m_depth++;
			m_inKey = false;
			// Elements without a name attribute write nothing; only qName is compared, so prefixed
			// or namespaced elements are ignored.
			String name = atts.getValue("name");
			if (name != null) //a null attribute should never happen for diligent xml. but...
			{
				if (qName.equals("section"))
				{
					// write a [, then name, then a ], NEWLINE
					if (m_blanks)
						m_out.write(m_parent.getEndOfLine());
					m_out.write('[');
					m_out.write(name);
					m_out.write(']');
					m_out.write(m_parent.getEndOfLine());
				}
				else if (qName.equals("key"))
				{
					// write name, then an '='
					m_inKey = true;
					m_out.write(name);
					m_out.write('=');
					//a blank line will separate this from the next section
					m_blanks = true;
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws IOException
		{
			// Only a key that wrote "name=" gets its line ended, so other elements add no extra
			// line breaks.
			if (qName.equals("key") && m_inKey)
					m_out.write(m_parent.getEndOfLine());
			m_inKey = false;

			m_depth--;
			// When the outermost element closes, the output is flushed and the adapter is told the
			// input is finished.
			if (m_depth == 0)
			endDocument();
		}

		public void characters(char[] ch, int start, int length) throws IOException
		{
			// Text outside a key element, such as whitespace between elements, is dropped.
			if (m_inKey) m_out.write(ch,start,length);
		}

		public void endDocument() throws IOException
		{
			// Guards against a second flush and a second OnInputFinished call if endDocument is
			// also called from outside.
			if (m_eof)
				return;
			m_eof = true;
			try
			{
				m_out.flush();
			}
			finally
				{m_parent.OnInputFinished();}
		}
	}


	//------------------------------------------------------------------------
	//-- To Schema
	//------------------------------------------------------------------------

	private XWriter m_xsd = null;

	protected void initToXsd( XWriter xw, Writer qnameWriter, XWriter headerWriter, XWriter errorWriter )
	{
		m_xsd		= new XWriterInterner(xw,getNameTable());
		m_cursor	= null;
	}

	private boolean nextXsd() throws Exception
	{
		// The schema is written once in a single call; afterwards m_xsd is null and next() returns
		// false.
		if (m_xsd == null)
			return false;

		m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
		m_xsd.startElement("schema");

			m_xsd.startElement("element");
				m_xsd.attribute("name","ini");
				m_xsd.startElement("complexType");
					m_xsd.startElement("sequence");
						m_xsd.startElement("element");
							m_xsd.attribute("name","section");
							m_xsd.attribute("minOccurs","0");
							m_xsd.attribute("maxOccurs","unbounded");
							m_xsd.startElement("complexType");
								m_xsd.startElement("sequence");
									m_xsd.startElement("element");
										m_xsd.attribute("name","key");
										m_xsd.attribute("minOccurs","0");
										m_xsd.attribute("maxOccurs","unbounded");
										m_xsd.startElement("complexType");
											m_xsd.startElement("simpleContent");
												m_xsd.startElement("extension");
													m_xsd.attribute("base","xs:string");
													m_xsd.startElement("attribute"); // for the name of this key
														m_xsd.attribute("name","name");
														m_xsd.attribute("use","required");
														m_xsd.attribute("type","xs:string");
													m_xsd.endElement();
												m_xsd.endElement();	// extension
											m_xsd.endElement();	// simpleContent
										m_xsd.endElement();	// complexType	of key
									m_xsd.endElement();	// key
								m_xsd.endElement();	// sequence
								m_xsd.startElement("attribute"); // name attribute
									m_xsd.attribute("name","name");
									m_xsd.attribute("use","required");
									m_xsd.attribute("type","xs:string");
								m_xsd.endElement();
							m_xsd.endElement();	// complexType	of section
						m_xsd.endElement();	// section
					m_xsd.endElement();	// enclosing sequence
				m_xsd.endElement();	// complexType	enclosing all ini file
			m_xsd.endElement();	//	enclosing element

		m_xsd.endElement(); // schema

		m_xsd.endStream();
		m_xsd = null;
		return true;
	}

}
