/*
 * Holds one StAX-style parse event: its type, an optional name, one value slot whose meaning
 * depends on the event, and any namespace declarations it carries. The type field packs the event
 * constant in its low 16 bits and a whitespace flag in its high 16 bits, which type() and space()
 * split apart. toString renders the event as one line for debugging, escaping control characters
 * and characters outside Latin-1.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class
StAXEvent
{
	private String m_name;
	private int m_type = -1;
	/**
	 * Holds the text of characters, comments and processing instructions, the attribute map of a
	 * start element, or an exception message. The typed accessors cast this slot, so reading it as
	 * the wrong kind throws ClassCastException.
	 */
	private Object m_value; 
	/**
	 * A flat list of pairs: the prefix of declaration n sits at index 2n and its URI at 2n+1, so
	 * the count is half the list size.
	 */
	private Vector<String> m_namespaces;
	private int m_namespaceCount;

	public
	StAXEvent(int type)
	{
		m_type = type;
	}

	public
	StAXEvent(int type, String name)
	{
		m_type = type;
		m_name = name;
	}

	public String
	name()
	{
		return m_name;
	}

	public int
	type()
	{
		return  m_type & 0x0000FFFF;
	}

	public int
	space()
	{
		return  m_type & 0xFFFF0000;
	}

	public void
	testForWhitespace()
	{
		boolean space = XWriter2XMLStreamReader.hasWhitespace(value());
		// Keeps the event constant in the low bits and replaces the high bits with the whitespace
		// flag, so calling it again on changed text gives a fresh result.
		m_type  = (m_type & 0xFFFF)
		        | (space ? XWriter2XMLStreamReader.CHARS_WHITESPACE : XWriter2XMLStreamReader.CHARS_NONSPACE);
	}

	public String
	value()
	{
		return (String) m_value;
	}

	public void
	value(String value)
	{
		m_value = value;
	}

	public Throwable
	exception()
	{
		// A stored message is turned into a new XMLStreamException on each call.
		return m_value instanceof String
			? new XMLStreamException((String) m_value)
			: (Throwable) m_value;
	}

	public void
	exception(String exception)
	{
		m_value = exception;
	}

	public Map<String, String>
	attrs()
	{
		return (Map<String, String>) m_value;
	}

	public void
	attrs(Map<String, String> attrs)
	{
		m_value = attrs;
	}

	public void
	addNamespace(String prefix, String uri)
	{
		if (m_namespaces == null)
			m_namespaces = new Vector<String>(2);
		m_namespaces.add(prefix);
		m_namespaces.add(uri);
		m_namespaceCount++;
	}

	public String
	getPrefix(String namespaceURI)
	{
		if (m_namespaces == null)
			return null;
		// Scans declarations in the order they were added and returns the first prefix bound to
		// the URI.
		for (int i = 0; i < m_namespaces.size(); i += 2) {
			if (m_namespaces.elementAt(i + 1).equals(namespaceURI)) {
				return m_namespaces.elementAt(i);
			}
		}
		return null;
	}

	public String
	getNamespaceURI(String prefix)
	{
		if (m_namespaces == null)
			return null;
		for (int i = 0; i < m_namespaces.size(); i += 2) {
			if (m_namespaces.elementAt(i).equals(prefix)) {
				return m_namespaces.elementAt(i + 1);
			}
		}
		return null;
	}

	public int
	getNamespaceCount()
	{
		return m_namespaceCount;
	}

	public String
	getNamespacePrefix(int i)
	{
		if (i < 0 || i >= m_namespaceCount)
			throw new IndexOutOfBoundsException(
				Translate.format("io.stax!20", Integer.toString(i),
				                 Integer.toString(m_namespaceCount)));
		// Declaration i lives at index 2i; for example, index 1 reads element 2, and its URI is
		// element 3.
		return m_namespaces.elementAt(i+i);
	}

	public String
	getNamespaceURI(int i)
	{
		if (i < 0 || i >= m_namespaceCount)
			throw new IndexOutOfBoundsException(
				Translate.format("io.stax!20", Integer.toString(i),
				                 Integer.toString(m_namespaceCount)));
		return m_namespaces.elementAt(i+i+1);
	}

	public String
	toString()
	{
		StrBuilder sb =
			new StrBuilder(XWriter2XMLStreamReader.getStringFromConstant(m_type));
		// Types without a case here print only what getStringFromConstant gives for the type.
		switch(m_type)
		{
			case XMLStreamConstants.START_ELEMENT:
				sb.append(" <");
				sb.append(m_name);
				if(m_value != null){
					Iterator<String> t = (( Map<String,String>)m_value) .keySet().iterator();
					while(t.hasNext()){
						String k = t.next();
						String v = (( Map<String,String>)m_value) .get(k);
						sb.append(' ');sb.append(k);
						sb.append("=\"");sb.append(toString(v, true));sb.append('"');
					}
				}
				sb.append('>');
				break;
			case XMLStreamConstants.END_ELEMENT:
				sb.append(" </");
				sb.append(m_name);
				sb.append(">");
				break;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				sb.append(" <?");
				sb.append(m_name);
				sb.append(' ');
				sb.append(toString((String)m_value, false));
				sb.append("?>");
				break;
			case XMLStreamConstants.CHARACTERS:
				sb.append(" \"");
				sb.append(toString((String)m_value, true));
				sb.append('"');
				break;
			case XMLStreamConstants.COMMENT:
				sb.append("<!--");
				sb.append(toString((String)m_value, false));
				sb.append("-->");
				break;
		}
		return sb.toString();
	}

	private String
	toString(String s, boolean quote)
	{
		// Escapes text for a single-line debug view; the capacity leaves about 10% room for escape
		// sequences.
		StrBuilder sb = new StrBuilder((int) ((double)s.length()*1.10));
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '\r':
					sb.append("\\r");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '"':  // deal with internal quotes;
					// Inside a quoted value a quote is doubled, so a"b prints as a""b.
					if(quote){sb.append("\"\"");}
					else     {sb.append('"');   }
					break;
				case '\u007f':
				case '\u0081':
				case '\u008d':
				case '\u008f':
				case '\u0090':
				case '\u009d':
				case '\u00a0':
					sb.append("\\u00" + Integer.toHexString(c));
					break;
				default:
					if( c >= 0x20
					&&  c <= 0xff
					){
						sb.append(c);
					}else{
						sb.append("\\u" + Integer.toHexString(0x10000 + c).substring(1));
					}
					break;
			}
		}
		return sb.toString();
	}
}
