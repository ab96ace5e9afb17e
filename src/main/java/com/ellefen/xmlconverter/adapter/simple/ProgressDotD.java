/*
 * Converts an OpenEdge .d data dump to XML and back, and emits a schema for that XML. On reading,
 * DotDCursor opens a table element on the first call. Each later call turns one line of
 * space-separated, optionally quoted fields into a row of column elements, until a lone dot or end
 * of input hands over to trailer(). DotDHandler does the reverse: it writes columns as fields and
 * rows as lines, then the collected trailer attributes and a character count. Each init method
 * clears the other's field, so whichever ran last decides whether next() reads data or writes the
 * schema.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

public class ProgressDotD extends AdapterBase
{
	//
	//	Metadata
	//
	
	public String getUrlName() { return "DotD"; }
	public String getDescription() { return "OpenEdge .d Data Dump"; }
	public String getExtensions() { return "d"; }
	public String getNativeEncodingString() { return null; }

	public boolean canToXsd() { return true; }
	public boolean requiresSourceForSchema() { return false; }

	//
    //  XReader Implementation
    //

	private DotDCursor m_cursor;

	protected void initToXml(XWriter writer)
	{
		m_cursor = new DotDCursor(this, writer);
		m_xsd = null;
	}
	
	/**
	 * Each cursor step returns true, so this returns false only on the call after the cursor has
	 * set m_eof.
	 */
	public boolean next() throws Exception
	{
		if (m_cursor == null)
			return nextXsd();
		if (m_cursor.eof())
			return false;
		
		return m_cursor.next();
	}
	
	private class DotDCursor
	{
		private ProgressDotD m_parent;
		private XWriter m_xw;
		private BufferedReader m_br;

		private boolean m_bof;
		private boolean m_eof;
		
		private String m_name_row;
		private String m_name_column;
		private String m_name_unknown;
		private String m_name_default;

		public DotDCursor(ProgressDotD parent, XWriter xw)
		{
			m_parent = parent;
			m_xw = xw;
			m_bof = true;
			m_eof = false;

			// intern the names used for every row
			m_name_row = m_parent.getNameTable().internString("row");
			m_name_column = m_parent.getNameTable().internString("column");
			m_name_unknown = m_parent.getNameTable().internString("unknown");
			m_name_default = m_parent.getNameTable().internString("default");
		}
		
		public boolean eof() { return m_eof; }
		
		public boolean next() throws Exception
		{
			if (m_br == null)
				m_br = m_parent.getSourceAsCharacterStream();
			
			if (m_bof)
			{
				m_bof = false;
				m_xw.startElement(m_parent.getNameTable().internString("table"));
				return true;
			}
			if (m_eof)
				return false;
			
			StrBuilder field = new StrBuilder(200);
			String line = m_br.readLine();
			
			// verify EOF
			if (line == null || line.equals(".")) 
			{ 
				m_eof = (line == null); 
				trailer(); 
				return true; 
			}
			
			// parse one row
			char quote = '\0';
			m_xw.startElement(m_name_row);
			// field starts non-null, so an empty line still yields a row with one empty column.
			// After a separator field is null until the next non-blank character, so repeated
			// spaces and a trailing space emit nothing.
			for (int l = 0; true; ++l)
			{
				// end of line: the row ends unless a quoted field is still open
				if (l >= line.length())
				{
					if (quote == '\0')
					{
						emit(field);
						m_xw.endElement();
						field = null;
						return true;
					}
					line = (m_eof) ? null : m_br.readLine();
					if (line == null || line.equals("."))
					{
						// Input that ends inside a quoted field closes the open field and row as
						// if the quote had ended.
						emit(field); 
						m_xw.endElement(); 
						m_eof = (line == null); 
						trailer(); 
						return true; 
					}
					// the quoted field continues on the next line
					l = 0; 
					line = '\n' + line;
				}
				
				// get current and next character
				char c = line.charAt(l);
				char nextc = (l == line.length() - 1) ? '\0' : line.charAt(l + 1);
					
				// unquoted space or tab ends the field
				if ((c == ' ' || c == '\t') && quote == '\0')
				{
					if (field != null)
					{	
						emit(field);
						field = null;
					}
					continue;
				}
				if (field == null) 
					field = new StrBuilder();
				
				// opening quote
				if ((c == '"' || c == '\'') && quote == '\0' && field.length() == 0)
				{
					quote = c;
					continue;
				}
				
				// doubled quote inside a quoted field
				if ((c == '"' || c == '\'') && nextc == c && c == quote)
				{
					field.append(c);
					++l;
					continue;
				}
				
				// escape sequence
				if (c == '\\' || c == '~')
				{
					switch (nextc)
					{
					case '0':
					case '1':
					case '2':
					case '3':
						char nextc2 = (l == line.length() - 2) ? '\0' : line.charAt(l + 2);
						char nextc3 = (l >= line.length() - 3) ? '\0' : line.charAt(l + 3);
						// Three octal digits, the first from 0 to 3, give one character: ~012
						// gives 8*1+2 = 10, a line feed. l += 2 plus the ++l below skips all three
						// digits. Otherwise only the first digit is kept.
						if (nextc2 >= '0' && nextc2 <= '7' && nextc3 >= '0' && nextc3 <= '7')
						{
							int code = 64 * (nextc - '0')
								+ 8 * (nextc2 - '0')
								+ (nextc3 - '0');
							field.append((char)code);
							l += 2;
							break;
						}
						field.append(nextc);
						break;
					case 'E':
						field.append('\u001b');
						break;
					case 'b':
						field.append('\b');
						break;
					case 'f':
						field.append('\f');
						break;
					case 'n':
						field.append('\n');
						break;
					case 'r':
						field.append('\r');
						break;
					case 't':
						field.append('\t');
						break;
					// Any other escaped character is kept as is, so ~~ gives ~ and ~" gives a
					// double quote.
					default:
						field.append(nextc);
						break;
					}
					++l;
					continue;
				}
				
				// close quote?
				if (quote == c)
				{
					quote = '\0';
					continue;
				}
				
				// fallthrough case: literal character
				field.append(c);
			}
		}

		/**
		 * Because the quotes are already gone, a quoted ? or - is flagged the same as a bare one.
		 * The text itself is always written, and a null field writes nothing.
		 */
		private void emit(StrBuilder field) throws Exception
		{
			if (field == null)
				return;
			
			m_xw.startElement(m_name_column);
			if (field.toString().equals("?"))
				m_xw.attribute(m_name_unknown, "yes");
			if (field.toString().equals("-"))
				m_xw.attribute(m_name_default, "yes");
			
			// The outer quotes were already dropped while the field was read.
			m_xw.characters(field.toString());
			m_xw.endElement();
		}

		/**
		 * Reads lines up to the next lone dot or end of input. Each line is split at its first =
		 * into an attribute of a single trailer element, and lines without =, such as PSC, are
		 * skipped. It then closes the trailer and the table, and drains the rest of the input,
		 * such as the count line after the closing dot.
		 */
		private void trailer() throws Exception
		{
			boolean trailer = false;
			
			if (!m_eof)
			{
				m_eof = true;
				while (true)
				{
					String line = m_br.readLine();
					if (line == null || (line.length() == 1 && line.charAt(0) == '.'))
						break;
					int equal = line.indexOf('=');
					if (equal == -1)
						continue;
					if (!trailer)
					{
						trailer = true;
						m_xw.startElement(m_parent.getNameTable().internString("trailer"));
					}
					
					String key = line.substring(0, equal);
					String value = line.substring(equal + 1);
					m_xw.attribute(m_parent.getNameTable().internString(key), value);
				}
			}
			if (trailer)
				m_xw.endElement();
			m_xw.endElement();

			while (m_br.readLine() != null)
				continue;
		}
	}
	
    //
    //  XHandler Implementation
    //

	protected XHandler getXHandlerImpl()
	{
		return new DotDHandler(this);
	}	

	/**
	 * Tracks depth while writing: the table is at depth 1, rows and the trailer element at 2, and
	 * columns at 3.
	 */
	private class DotDHandler extends XHandlerBase
	{
		// Trailer attributes that are written first, in this order; any other
		// attribute of the "trailer" element follows as a 'key=value' line.
		//
		// This only applies to attributes of the "trailer" element, not to the 
		// columns of a data row element.
		private static final String m_expectedAttributes = "filename,records,ldbname,timestamp,numformat,dateformat,map,cpstream,";
		
		private ProgressDotD m_parent;
		private BufferedWriter m_out;
		private int m_column = -1;				// SAX column position (0-based) of current reading
		private int m_depth = 0;				// SAX tree depth of current reading
		
		private long m_bytes = 0;
		private StrBuilder m_value = new StrBuilder();
		private StrBuilder m_output = new StrBuilder();
		private boolean m_needspace = false;

		private StrBuilder m_trailer = new StrBuilder();

		private boolean m_bof = true;
		private boolean m_eof = false;
		
		public DotDHandler(ProgressDotD parent)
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

		public void startElement(String uri, String local, String qName, Attributes atts) throws IOException
		{
			if (m_depth == 0)
				startDocument();
			m_depth++;

			// trailer element: collect its attributes as key=value lines and return
			if (qName.equals("trailer"))
			{
				// Walks the comma list by index pairs. The trailing comma lets the last name,
				// cpstream, be read before indexOf returns -1.
				for (int left = 0, right = m_expectedAttributes.indexOf(',');; left = right + 1, right = m_expectedAttributes.indexOf(',', right + 1))
				{
					if (right == -1)
						break;
					String n = m_expectedAttributes.substring(left, right);
					String v = atts.getValue(n);
					if (v != null)
					{
						m_trailer.append(n);
						m_trailer.append('=');
						m_trailer.append(v);
						m_trailer.append(m_parent.getEndOfLine());
					}
				}
				for (int i = 0; i < atts.getLength(); i++)
					if (m_expectedAttributes.indexOf(atts.getQName(i)) == -1)
					{
						m_trailer.append(atts.getQName(i));
						m_trailer.append('=');
						m_trailer.append(atts.getValue(i));
						m_trailer.append(m_parent.getEndOfLine());
					}
				// Returning here leaves m_depth incremented, so the matching endElement brings it
				// back to 1 and returns without writing a line end.
				return;
			}
			
			// start of a row: reset the column counter
			if (m_depth == 2)
				m_column = -1;
			
			// start of a column
			if (m_depth == 3)
			{
				m_column++;
				m_value.setLength(0);
			}
		}
			
		public void endElement(String uri, String local, String qName) throws IOException
		{
			m_depth--;

			// end of the trailer element: nothing to write here
			if (qName.equals("trailer") && m_depth > 0)
				return;
			
			// end of a column
			if (m_depth == 2)
			{
				// A value such as say "hi" is written as "say ""hi""": \ and ~ get a ~ prefix and
				// a line feed becomes ~n. The field is preceded by a space unless it is the row's
				// first field.
				m_output.setLength(0);
				if (m_needspace)
					m_output.append(' ');
				
				// quote the field if it is empty or contains a space, tab or quote
				boolean quote = (m_value.length() == 0);
				if (!quote)
					quote = m_value.indexOf(" ") != -1;
				if (!quote)
					quote = m_value.indexOf("\t") != -1;
				if (!quote)
					quote = m_value.indexOf("\"") != -1;
				if (quote)
					m_output.append('"');
				
				// output the field
				for (int i = 0; i < m_value.length(); i++)
				{
					char c = m_value.charAt(i);
					switch (c)
					{
					case '\\':
					case '~':
						m_output.append('~');
						m_output.append(c);
						break;
					case '"':
						m_output.append("\"\"");
						break;
					case '\n':
						m_output.append("~n");
						break;
					default:
						m_output.append(c);
						break;
					}
				}
				
				// finish field and write it
				if (quote)
					m_output.append('"');
				m_bytes += m_output.length();
				m_out.write(m_output.toString());
				m_needspace = true;
				m_value.setLength(0);
			}
			
			// end of a row
			if (m_depth == 1)
			{
				m_needspace = false;
				m_bytes += m_parent.getEndOfLine().length();
				m_out.write(m_parent.getEndOfLine());
			}
			
			// just finished reading the root tag?
			if (m_depth == 0)
				endDocument();
		}
			
		public void characters(char[] text, int start, int length)
		{
			// Only text inside a column element is kept.
			if (m_depth >= 3)
				m_value.append(text, start, length);
		}

		public void endDocument() throws IOException
		{
		    if (m_eof)
				return;
		    m_eof = true;
		    
		    try
		    {
				// trailer?
				if (m_trailer != null)
				{
					m_out.write('.');
					m_out.write(m_parent.getEndOfLine());
					
					m_bytes += 1 + m_parent.getEndOfLine().length();
					m_out.write("PSC");
					m_out.write(m_parent.getEndOfLine());
					
					m_out.write(m_trailer.toString());
					
					m_out.write('.');
					m_out.write(m_parent.getEndOfLine());
					
					m_out.write("00000000" + String.valueOf(m_bytes));
					m_out.write(m_parent.getEndOfLine());
				}
				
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
	 * Written once per initToXsd. The table holds an optional sequence of any number of rows and
	 * at most one trailer with any attributes. Each column is a string with optional unknown and
	 * default attributes.
	 */
	private boolean nextXsd() throws Exception
	{
		if (m_xsd == null)
			return false;
		
		m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
		m_xsd.startElement("schema");
		{
			m_xsd.startElement("element");
			m_xsd.attribute("name", "table");
			{
				m_xsd.startElement("complexType");
				{
					m_xsd.startElement("sequence");
					m_xsd.attribute("minOccurs", "0");
					m_xsd.attribute("maxOccurs", "1");
					{
						m_xsd.startElement("element");
						m_xsd.attribute("name", "row");
						m_xsd.attribute("minOccurs", "0");
						m_xsd.attribute("maxOccurs", "unbounded");
						// a row holds its columns; the type below is that of one column
						m_xsd.startElement("complexType");
						m_xsd.startElement("sequence");
						m_xsd.startElement("element");
						m_xsd.attribute("name", "column");
						m_xsd.attribute("minOccurs", "0");
						m_xsd.attribute("maxOccurs", "unbounded");
						{
							m_xsd.startElement("complexType");
							{
								m_xsd.startElement("simpleContent");
								{
									m_xsd.startElement("extension");
									m_xsd.attribute("base", "xs:string");
									{
										m_xsd.startElement("attribute");
										m_xsd.attribute("name", "unknown");
										m_xsd.attribute("type", "xs:string");
										m_xsd.endElement();

										m_xsd.startElement("attribute");
										m_xsd.attribute("name", "default");
										m_xsd.attribute("type", "xs:string");
										m_xsd.endElement();
									}
									m_xsd.endElement();
								}
								m_xsd.endElement();
							}
							m_xsd.endElement();
						}
						// These four close, in order, the column element, the row's sequence, the
						// row's complexType and the row element.
						m_xsd.endElement();
						m_xsd.endElement();
						m_xsd.endElement();
						m_xsd.endElement();
	
						m_xsd.startElement("element");
						m_xsd.attribute("name", "trailer");
						m_xsd.attribute("minOccurs", "0");
						m_xsd.attribute("maxOccurs", "1");
						{
							m_xsd.startElement("complexType");
							{
								m_xsd.startElement("anyAttribute");
								m_xsd.attribute("processContents", "lax");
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
		}
		m_xsd.endElement();
		m_xsd.endStream();
		m_xsd = null;
		
		return true;
	}
}
