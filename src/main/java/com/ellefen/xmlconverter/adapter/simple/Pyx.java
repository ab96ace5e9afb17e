/*
 * Converts between line-based PYX notation and the library's XML event stream, in both directions.
 * For reading, initToXml creates a cursor. Each next() call makes it read the next non-empty
 * source line and turn it into one XWriter call, chosen by the line's first character. At end of
 * input it marks itself finished, and later next() calls then return false without reading. For
 * writing, getXHandlerImpl returns a handler that turns SAX-style callbacks into one PYX line per
 * event; it opens the result stream at the first top-level element and flushes it once depth
 * returns to zero. Text lines escape tab, newline and backslash on the way out, and the cursor
 * decodes the same escapes on the way in.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import org.xml.sax.Attributes;

// PYX Format

public class Pyx extends AdapterBase {
	/**
	 * Set by initToXml; next() dereferences it, so initToXml must run first.
	 */
	private PyxCursor m_cursor;

	public String getUrlName() {
		return "Pyx";
	}

	public String getDescription() {
		return "Pyx format";
	}

	public String getExtensions() {
		return "pyx";
	}

	public String getNativeEncodingString() {
		return null;
	}

	protected void initToXml(XWriter xw) {
		m_cursor = new PyxCursor(this, xw);
	}

	public boolean next() throws Exception {
		if (m_cursor.eof())
			return false;
		return m_cursor.next();
	}

	private class PyxCursor {
		private Pyx m_pyx;
		private BufferedReader m_br;
		private XWriter m_xw;
		/**
		 * Counts every line read, blank ones included, so error messages carry the 1-based number
		 * of the offending line. It is set to -1 at end of input, which is what eof() tests.
		 */
		private int m_row;

		public PyxCursor(Pyx pyx, XWriter xw) {
			m_pyx = pyx;
			m_xw = xw;
			m_br = null;
			m_row = 0;
			m_xw.indent(false, 0, '\t', null);
		}

		public boolean eof() {
			return m_row == -1;
		}

		public boolean next() throws Exception {
			// The source stream is fetched on the first call rather than in the constructor.
			if (m_br == null)
				m_br = m_pyx.getSourceAsCharacterStream();

			String line;

			for (;;) {
				line = m_br.readLine();
				if (line == null) {
					// Marking end of input here makes Pyx.next stop before reading again, so
					// leave(0) is reached only once.
					m_row = -1;
					m_xw.leave(0);
					return false;
				}
				m_row++;
				if (line.length() != 0)
					break;
			}

			int i;

			switch (line.charAt(0)) {
			case '(':
				m_xw.startElement(m_pyx.getNameTable().internString(line.substring(1)));
				break;

			case ')':
				m_xw.endElement();
				break;

			case '-':
				StrBuilder sb = new StrBuilder(line.length() - 1);
				for (i = 1; i < line.length(); i++) {
					char c = line.charAt(i);
					// A backslash escape is decoded only when another character follows; a
					// trailing lone backslash is kept literally. \n, \t and \\ are mapped; any
					// other escaped character keeps its backslash.
					if (c == '\\' && i + 1 < line.length()) {
						i++;
						c = line.charAt(i);
						if (c == 'n') {
							sb.append('\n');
							continue;
						}
						if (c == 't') {
							sb.append('\t');
							continue;
						}
						if (c != '\\')
							sb.append('\\');
					}
					sb.append(c);
				}
				m_xw.characters(sb);
				break;

			case '?':
				// The target runs from after '?' up to the first space, and the data is everything
				// after that space; a line with no space is rejected. For example, "?go now fast"
				// gives target "go" and data "now fast".
				i = line.indexOf(' ');
				if (i < 1)
					throw new InvalidFormatException(Translate.format("simple.pyx!1", Integer.toString(m_row)));
				m_xw.processingInstruction(m_pyx.getNameTable().internString(line.substring(1, i)), line.substring(i + 1));
				break;

			case 'A':
				// Only the first space splits, so values may contain spaces: "Aclass a b" gives
				// name "class" and value "a b".
				i = line.indexOf(' ');
				if (i < 1)
					throw new InvalidFormatException(Translate.format("simple.pyx!2", Integer.toString(m_row)));
				m_xw.attribute(m_pyx.getNameTable().internString(line.substring(1, i)), line.substring(i + 1));
				break;

			default:
				throw new InvalidFormatException(Translate.format("simple.pyx!3", Integer.toString(m_row)));
			}
			return true;
		}
	}

	protected XHandler getXHandlerImpl() {
		return new PyxHandler(this);
	}

	private class PyxHandler extends XHandlerBase {
		private Pyx m_pyx;
		private BufferedWriter m_out;
		/**
		 * True while a '-' line has been started but not yet ended; every other event ends it
		 * first, so text never shares a line with markup.
		 */
		private boolean m_text;
		private boolean m_bof;
		private boolean m_eof;
		private int m_depth;

		public PyxHandler(Pyx pyx) {
			m_text = false;
			m_bof = true;
			m_eof = false;
			m_depth = 0;
			m_pyx = pyx;
		}

		public void startDocument() throws IOException {
			if (!m_bof)
				return;
			m_bof = false;
			m_out = m_pyx.getResultAsCharacterStream();
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0)
				startDocument();

			m_depth++;

			if (m_text) {
				m_out.write(m_pyx.getEndOfLine());
				m_text = false;
			}
			m_out.write('(');
			m_out.write(localName);
			m_out.write(m_pyx.getEndOfLine());
			// Attributes are written sorted by local name, and two attributes with the same local
			// name collapse to the one listed last.
			TreeMap<String, String> attrs = new TreeMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++)
				attrs.put(atts.getLocalName(i), atts.getValue(i));
			for (Iterator<String> it = attrs.keySet().iterator(); it.hasNext();) {
				String attrName = it.next();
				String attrValue = attrs.get(attrName);
				m_out.write('A');
				m_out.write(attrName);
				m_out.write(' ');
				m_out.write(attrValue);
				m_out.write(m_pyx.getEndOfLine());
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws IOException {
			if (m_text) {
				m_out.write(m_pyx.getEndOfLine());
				m_text = false;
			}
			m_out.write(')');
			m_out.write(localName);
			m_out.write(m_pyx.getEndOfLine());
			m_depth--;
			if (m_depth == 0)
				endDocument();
		}

		public void characters(char[] ch, int start, int length) throws IOException {
			// Text outside the root element is dropped.
			if (m_depth == 0)
				return;
			while (length-- > 0) {
				if (!m_text) {
					m_out.write('-');
					m_text = true;
				}
				char c = ch[start++];
				switch (c) {
				case '\t':
					m_out.write("\\t");
					break;

				case '\n':
					// A newline is written as the escape followed by a real line break and ends
					// the text line. So "a\nb" becomes two '-' lines, which the cursor reads back
					// as two characters events, "a\n" and "b".
					m_out.write("\\n");
					m_out.write(m_pyx.getEndOfLine());
					m_text = false;
					break;

				case '\\':
					m_out.write("\\\\");
					break;

				default:
					m_out.write(c);
					break;
				}
			}
		}

		/**
		 * Ignorable whitespace never reaches the output.
		 */
		public void ignorableWhitespace(char[] ch, int start, int length) {
		}

		public void processingInstruction(String target, String data) throws IOException {
			if (m_text) {
				m_out.write(m_pyx.getEndOfLine());
				m_text = false;
			}
			m_out.write('?');
			m_out.write(target);
			m_out.write(' ');
			m_out.write(data);
			m_out.write(m_pyx.getEndOfLine());
		}

		public void endDocument() throws IOException {
			// The guard makes repeat calls harmless, and OnInputFinished runs even when the flush
			// throws.
			if (m_eof)
				return;
			m_eof = true;
			try {
				if (m_text) {
					m_out.write(m_pyx.getEndOfLine());
					m_text = false;
				}
				m_out.flush();
			} finally {
				m_pyx.OnInputFinished();
			}
		}
	}
}
