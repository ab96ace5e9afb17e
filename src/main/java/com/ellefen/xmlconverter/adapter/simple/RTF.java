/*
 * Converts between RTF and the library's XML event stream, mapping each control word to an element
 * named after it, with its numeric parameter in a value attribute. Reading is done by a cursor
 * that scans the source one character at a time, with one character of pushback. Each next() call
 * runs until it has closed a group or emitted a control symbol or control word, passing plain text
 * to the writer along the way, and returns false at end of input. A brace-opened group becomes an
 * element only once its first content is seen: a leading control word becomes the group element
 * itself, and anything else opens an rtf_group element. Writing is done by a handler that rebuilds
 * RTF from element events, using a per-level state stack to decide when a control word needs
 * braces.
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
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

public class RTF extends AdapterBase {
	protected static final String m_hex = "0123456789abcdef";

	/**
	 * Characters that continue a control word; any other character ends it.
	 */
	protected static final String m_use = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";

	/**
	 * Being false, the character that ends a control word is always pushed back and reread, a
	 * delimiting space included.
	 */
	protected static final boolean m_autospace = false;

	private RtfCursor m_cursor;

	public String getUrlName() {
		return "RTF";
	}

	public String getDescription() {
		return "Rich Text Format";
	}

	public String getExtensions() {
		return "rtf";
	}

	public String getNativeEncodingString() {
		return "cp850";
	}

	protected void initToXml(XWriter xw) {
		m_cursor = new RtfCursor(this, xw);
	}

	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private class RtfCursor {
		private RTF m_rtf;
		private BufferedReader m_br;
		private XWriter m_xw;
		/**
		 * True from a '{' until the group's first content arrives; that content decides which
		 * element, if any, stands for the group.
		 */
		private boolean m_group;
		/**
		 * True while a group's leading control word is open as the group element with nothing
		 * after it yet; a '}' in that state first emits an rtf_empty marker.
		 */
		private boolean m_empty;
		private Character m_pushback;
		/**
		 * Set by a backslash-star and consumed by the next control word as ignorable="yes"; a '}'
		 * also clears it.
		 */
		private boolean m_ignore;
		private StrBuilder m_token;

		/**
		 * Brace nesting, used only to drop whitespace outside every group.
		 */
		private int m_depth;

		private String m_name_ignorable;
		private String m_name_value;
		private String m_name_rtf_empty;
		private String m_name_rtf_null;
		private String m_name_rtf_formula;
		private String m_name_rtf_nbspace;
		private String m_name_rtf_opthyphen;
		private String m_name_rtf_nbhyphen;
		private String m_name_rtf_index;
		private String m_name_rtf_hex;
		private String m_name_rtf_group;

		public RtfCursor(RTF rtf, XWriter xw) {
			m_rtf = rtf;
			m_xw = xw;
			m_xw.indent(false, 0, ' ', null);
			m_group = false;
			m_empty = false;
			m_pushback = null;
			m_ignore = false;
			m_depth = 0;
			m_token = new StrBuilder();
			m_name_ignorable = m_rtf.getNameTable().internString("ignorable");
			m_name_value = m_rtf.getNameTable().internString("value");
			m_name_rtf_empty = m_rtf.getNameTable().internString("rtf_empty");
			m_name_rtf_null = m_rtf.getNameTable().internString("rtf_null");
			m_name_rtf_formula = m_rtf.getNameTable().internString("rtf_formula");
			m_name_rtf_nbspace = m_rtf.getNameTable().internString("rtf_nbspace");
			m_name_rtf_opthyphen = m_rtf.getNameTable().internString("rtf_opthyphen");
			m_name_rtf_nbhyphen = m_rtf.getNameTable().internString("rtf_nbhyphen");
			m_name_rtf_index = m_rtf.getNameTable().internString("rtf_index");
			m_name_rtf_hex = m_rtf.getNameTable().internString("rtf_hex");
			m_name_rtf_group = m_rtf.getNameTable().internString("rtf_group");
		}

		public boolean next() throws Exception {
			if (m_br == null)
				m_br = m_rtf.getSourceAsCharacterStream();

			char chr[] = new char[2];

			// Plain text and escaped backslash or braces are written and the loop goes on; the
			// method returns only after a group close or an emitted element.
			for (;;) {
				if (m_pushback != null) {
					chr[0] = m_pushback.charValue();
					m_pushback = null;
				} else if (m_br.read(chr, 0, 1) != 1) {
					// End of input returns false; open elements are not closed here.
					return false;
				}

				switch (chr[0]) {
				case '{': // GroupOpen
					m_group = true;
					m_empty = false;
					m_depth++;
					break;

				case '}': // GroupClose
					m_depth--;
					m_ignore = false;
					// For "{\b}" this produces b containing an empty rtf_empty, which the handler
					// writes back as "{\b}".
					if (m_empty) {
						m_xw.startElement(m_name_rtf_empty);
						m_xw.endElement();
						m_empty = false;
					}
					// Every '}' of an opened group closes one element, so input must have balanced
					// braces for the output to nest correctly.
					if (m_group)
						m_group = false;
					else
						m_xw.endElement();
					return true;

				case '\\':
					m_empty = false;
					if (m_br.read(chr, 0, 1) != 1) {
						throw new InvalidFormatException(Translate.format("simple.rtf!1"));
					}
					// Control symbols and escaped characters cannot name a group, so an rtf_group
					// element is opened first. A star leaves m_group set, so the control word
					// after it still becomes the group element.
					if (m_group && "\\~-_:|{}'\0".indexOf(chr[0]) != -1) {
						m_group = false;
						m_xw.startElement(m_name_rtf_group);
					}
					switch (chr[0]) {
					case '\\': // Backslash
						m_xw.characters(chr, 0, 1);
						break;

					case '~': // Non-Breaking-Space
						m_xw.startElement(m_name_rtf_nbspace);
						m_xw.endElement();
						return true;

					case '-': // Optional Hypen
						m_xw.startElement(m_name_rtf_opthyphen);
						m_xw.endElement();
						return true;

					case '_': // Non-Breaking-Hyphen
						m_xw.startElement(m_name_rtf_nbhyphen);
						m_xw.endElement();
						return true;

					case ':': // Subentry
						m_xw.startElement(m_name_rtf_index);
						m_xw.endElement();
						return true;

					case '|': // Formula Character
						m_xw.startElement(m_name_rtf_formula);
						m_xw.endElement();
						return true;

					case '{': // Open-Brace
					case '}': // Close-Brace
						m_xw.characters(chr, 0, 1);
						break;

					case '*': // Ignorable
						m_ignore = true;
						break;

					case '\'': // Hex Character
						// Exactly two hex digits must follow; they are lower-cased and kept as
						// text, so "\'E9" gives value "e9".
						if (m_br.read(chr, 0, 2) != 2)
							throw new InvalidFormatException(Translate.format("simple.rtf!2"));
						chr[0] = Character.toLowerCase(chr[0]);
						chr[1] = Character.toLowerCase(chr[1]);
						int c1 = "0123456789abcdef".indexOf(chr[0]);
						int c2 = "0123456789abcdef".indexOf(chr[1]);
						if (c1 == -1 || c2 == -1)
							throw new InvalidFormatException(Translate.format("simple.rtf!2"));
						m_xw.startElement(m_name_rtf_hex);
						m_xw.attribute(m_name_value, "" + chr[0] + chr[1]);
						m_xw.endElement();
						return true;

					case '\0': // 00 Character
						m_xw.startElement(m_name_rtf_null);
						m_xw.endElement();
						return true;

					default: // Tag
						m_token.delete(0, m_token.length());
						m_token.append(chr[0]);
						StrBuilder value = null;

						tag_loop: for (;;) {
							if (m_br.read(chr, 0, 1) != 1) {
								throw new InvalidFormatException(Translate.format("simple.rtf!3"));
							}
							// From the first digit or '-' on, every further allowed character
							// joins the value, letters included: "\fs24 " gives token "fs" and
							// value "24", while "\fs2a" gives value "2a".
							if (m_use.indexOf(chr[0]) != -1) {
								if (value != null || (chr[0] >= '0' && chr[0] <= '9') || chr[0] == '-') {
									if (value == null)
										value = new StrBuilder();
									value.append(chr[0]);
								} else
									m_token.append(chr[0]);
							} else
								break tag_loop;
						}

						// Pushing the delimiter back lets the next pass handle it, so the '}' in
						// "\par}" still closes its group and a space inside a group becomes text.
						if (m_autospace && chr[0] == ' ') // Trailing whitespace
							;
						else
							m_pushback = new Character(chr[0]);

						m_xw.startElement(m_rtf.getNameTable().internString(m_token.toString()));
						if (value != null && value.length() != 0)
							m_xw.attribute(m_name_value, value.toString());
						if (m_ignore) {
							m_ignore = false;
							m_xw.attribute(m_name_ignorable, "yes");
						}
						// A control word that opens its group stays open as the group element
						// until the matching '}'; any other control word is an empty element.
						if (m_group) {
							m_group = false;
							m_empty = true;
						} else
							m_xw.endElement();
						return true;
					}
					break;

				default:
					m_empty = false;
					if (m_group) {
						m_group = false;
						m_xw.startElement(m_name_rtf_group);
					}
					// Drop carriage returns, and any whitespace outside of groups.
					if (chr[0] == '\r' || (m_depth <= 0 && " \r\n\t".indexOf(chr[0]) != -1)) {
					} else
						m_xw.characters(chr, 0, 1);
					break;
				}
			}
		}
	}

	protected XHandler getXHandlerImpl() {
		return new RtfHandler(this);
	}

	private class RtfHandler extends XHandlerBase {
		private RTF m_rtf;
		private Writer m_out;
		/**
		 * Pending output for the innermost element: a backslash and name, with an optional star
		 * prefix and the parameter appended; an empty string for rtf_group and null for rtf_empty.
		 */
		private String m_tag = null; // Tag data
		/**
		 * One state character per open element, innermost at index 0: '?' means nothing written
		 * yet, '-' marks a group element with no control word, and '+' means its opening brace and
		 * tag are already written.
		 */
		private StrBuilder m_level = new StrBuilder(); // Hierarchy
		private int m_depth = 0; // Element nesting depth

		private boolean m_bof = true;
		private boolean m_eof = false;

		public RtfHandler(RTF rtf) {
			m_rtf = rtf;
		}

		public void startDocument() throws IOException {
			if (!m_bof)
				return;
			m_bof = false;
			m_out = m_rtf.getResultAsCharacterStream();
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0)
				startDocument();
			m_depth++;

			// A child under an element whose tag is still pending makes that element braced: '{'
			// and its tag are written before the child.
			if (m_level.length() > 0 && m_level.charAt(0) != '+') {
				m_level.setCharAt(0, '+');
				if (m_tag != null) {
					m_out.write('{');
					m_out.write(m_tag);
					m_tag = null;
				}
			}
			m_level.insert(0, '?');

			String value = atts.getValue("value");
			String name = qName;
			if (name.equals("rtf_null")) // Convert to control symbol
				name = "\000";
			else if (name.equals("rtf_formula"))
				name = "|";
			else if (name.equals("rtf_nbspace"))
				name = "~";
			else if (name.equals("rtf_opthyphen"))
				name = "-";
			else if (name.equals("rtf_nbhyphen"))
				name = "_";
			else if (name.equals("rtf_index"))
				name = ":";
			else if (name.equals("rtf_hex"))
				name = "'";
			else if (name.equals("rtf_group"))
				name = "";
			else if (name.equals("rtf_empty"))
				name = null;

			if (name == null || name.length() == 0) {
				m_tag = name;
				m_level.setCharAt(0, '-');
			} else {
				// A value attribute of "24" on element fs gives "\fs24", and an ignorable
				// attribute turns that into "\*\fs24".
				m_tag = "\\" + name;
				String ignorable = atts.getValue("ignorable");
				if (ignorable != null)
					m_tag = "\\*" + m_tag;
				if (value != null)
					m_tag += value;
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws IOException {
			// rtf_empty writes nothing on close and leaves m_level as it is.
			if (!qName.equals("rtf_empty")) {
				// An element still at '?' got no children or text, so only its tag is written,
				// without braces: an empty par element becomes "\par".
				if (m_level.charAt(0) != '?')
					m_out.write('}');
				else if (m_tag != null)
					m_out.write(m_tag);
				m_level.deleteCharAt(0);
			}
			m_depth--;
			if (m_depth == 0)
				endDocument();
		}

		public void characters(char[] ch, int start, int length) throws IOException {
			if (m_depth == 0)
				return;
			// For example, an rtf_group holding the text "a{b" writes "{", then "a\{b", and its
			// end adds "}".
			if (m_level.charAt(0) != '+') {
				m_level.setCharAt(0, '+');
				m_out.write("{" + m_tag);
				m_tag = null;
			}
			m_level.setCharAt(0, '+');

			while (length-- > 0) {
				// Newlines become the adapter's end-of-line, and backslash and both braces are
				// escaped.
				if (ch[start] == '\n')
					m_out.write(m_rtf.getEndOfLine());
				else {
					if (ch[start] == '\\' || ch[start] == '{' || ch[start] == '}')
						m_out.write('\\');
					m_out.write(ch[start]);
				}
				start++;
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws IOException {
			// Forwarded so whitespace is kept in the RTF output.
			characters(ch, start, length);
		}

		public void endDocument() throws IOException {
			// The guard makes repeat calls harmless, and OnInputFinished runs even when the flush
			// throws.
			if (m_eof)
				return;
			m_eof = true;
			try {
				m_out.flush();
			} finally {
				m_rtf.OnInputFinished();
			}
		}
	}
}
