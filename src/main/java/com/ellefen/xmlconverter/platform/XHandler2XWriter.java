/*
 * Passes XHandler events on to an XWriter. Elements, attributes, text, comments, processing
 * instructions, namespace declarations and the DTD are forwarded. CDATA and entity boundaries,
 * skipped entities and prefix-mapping ends are dropped. Subclasses may use the protected
 * constructor and then set the writer and name table; the name table is never read here.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;

import org.xml.sax.Attributes;

public class XHandler2XWriter extends XHandlerBase {
	protected XWriter m_xw;
	protected XNameTable m_nt;

	protected XHandler2XWriter() {
		m_xw = null;
		m_nt = null;
	}

	/**
	 * Sets the writer only once; later calls are ignored while one is set.
	 */
	protected void setXWriter(XWriter xw) {
		if (m_xw == null)
			m_xw = xw;
	}

	protected void setNameTable(XNameTable nt) {
		if (m_nt == null)
			m_nt = nt;
	}

	public XHandler2XWriter(XWriter xw, XNameTable nt) {
		m_xw = xw;
		m_nt = nt;
	}

	public void characters(char[] ch, int start, int length) throws Exception {
		m_xw.characters(String.valueOf(ch, start, length));
	}

	public void endDocument() throws Exception {
		// endDocument is the only place that flushes the writer.
		m_xw.leave(0);
		m_xw.flush();
	}

	public void endElement(String uri, String localName, String qName)
			throws Exception {
		m_xw.endElement();
	}

	public void endPrefixMapping(String prefix) {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws Exception {
		// Ignorable whitespace is written as ordinary character data.
		m_xw.characters(String.valueOf(ch, start, length));
	}

	public void processingInstruction(String target, String data)
			throws Exception {
		m_xw.processingInstruction(target, data);
	}

	public void skippedEntity(String name) {
	}

	public void startDocument() {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws Exception {
		int i;

		// The element name is the local name, or else the qName with any prefix removed, so
		// "x:item" becomes "item".
		String name = localName;
		if (name == null || name.length() == 0) {
			name = qName;
			i = name.indexOf(':');
			if (i > -1)
				name = name.substring(i + 1);
		}

		m_xw.startElement(uri, name, qName);
		for (i = 0; i < atts.getLength(); i++) {
			// Attributes use the opposite order: the qName first, so prefixes such as "xml:lang"
			// are kept, and the local name only as a fallback.
			name = atts.getQName(i);
			if (name == null || name.length() == 0) {
				name = atts.getLocalName(i);
			}
			m_xw.attribute(name, atts.getValue(i));
		}

	}

	public void startPrefixMapping(String prefix, String uri) throws Exception {
		m_xw.namespace(prefix, uri);
	}

	public void comment(char[] ch, int start, int length) throws Exception {
		m_xw.comment(String.valueOf(ch, start, length));
	}

	public void endCDATA() {
	}

	public void endDTD() {
	}

	public void endEntity(String name) {
	}

	public void startCDATA() {
	}

	public void startDTD(String name, String publicId, String systemId)
			throws Exception {
		m_xw.dtd(name, publicId, systemId);
	}

	public void startEntity(String name) {
	}

}
