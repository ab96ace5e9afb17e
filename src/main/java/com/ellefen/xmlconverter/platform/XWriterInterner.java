/*
 * Forwards every XWriter call to the wrapped writer, passing names, prefixes, URIs and DTD or
 * notation identifiers through the name table's internString first whenever a table is set. Text,
 * comments, attribute values and processing-instruction data always pass through unchanged.
 * Calling nametable replaces the table here and also hands it to the wrapped writer, so both work
 * from the same table.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.XWriter;

import javax.xml.transform.Result;

/**
 * Delegating (XWriter) Writer that interns all possible strings.
 */
public class  XWriterInterner implements XWriter {

  private XWriter   m_xw;
  private XNameTable m_nt;
  /**
   * m_nt may be null; each interning method checks it on every call, so a table set later through
   * nametable applies to all calls after that.
   */
  public  XWriterInterner(XWriter xw, XNameTable nt) {
    m_xw = xw;
    m_nt = nt;
  }
  
  public  void attribute(String name, String value) throws Exception {
    if(m_nt == null){
      m_xw.attribute(name, value);
    } else {
        // Only the attribute name is interned; values vary too much to be worth sharing.
        m_xw.attribute(m_nt.internString(name), value);      
    }
  }

  public  void bom (boolean bom) {
    m_xw.bom(bom);
  }

  public  void characters(char[] text, int offset, int length) throws Exception {
    m_xw.characters(text, offset, length);
  }

  public  void characters(CharSequence text) throws Exception {
    m_xw.characters(text);
  }

  public  void comment(String text) throws Exception {
    m_xw.comment(text);
  }

  public void dtd(String name, String publicId, String systemId) throws Exception {
    if (m_nt == null) {
      m_xw.dtd(name, publicId, systemId);
    } else {
      // All three strings go through the table, including the public and system identifiers.
      m_xw.dtd(
        m_nt.internString(name),
        m_nt.internString(publicId),
        m_nt.internString(systemId)
      );
    }
  }
  
  public  void encoding(String charset) throws Exception {
    m_xw.encoding(charset);
  }

  public  void endElement() throws Exception {
    m_xw.endElement();
  }

  public  void endStream() throws Exception {
    m_xw.endStream();
  }

  public  void flush() throws Exception {
    m_xw.flush();
  }

  public  Result getUserResult() {
    return m_xw.getUserResult();
  }

  public  void indent(boolean lines, int count, char character, String newline) {
    m_xw.indent(lines, count, character, newline);
  }

  public  void leave(int remain) throws Exception {
    m_xw.leave(remain);
  }

  public  void namespace(String prefix, String uri) throws Exception {
    if (m_nt == null) {
      m_xw.namespace(prefix, uri);
    } else {
      // Both the prefix and the URI are interned before the wrapped writer stores them as its
      // current namespace.
      m_xw.namespace(m_nt.internString(prefix), m_nt.internString(uri));
    }
  }

  public  void nametable(XNameTable nt) {
    // The table is stored here and also forwarded below, so names interned here match those the
    // wrapped writer interns itself.
    m_nt = nt;
    m_xw.nametable(nt);
  }

  public void notation(String name, String publicId, String systemId) throws Exception {
    if (m_nt == null) {
      m_xw.notation(name, publicId, systemId);
    } else {
      m_xw.notation(m_nt.internString(name), m_nt.internString(publicId), m_nt.internString(systemId));
    }
  }

  public  void pop(int pop) throws Exception {
    m_xw.pop(pop);
  }

  public  void processingInstruction(String target, String data) throws Exception {
    if (m_nt == null) {
      m_xw.processingInstruction(target, data);
    } else {
      // Only the target is interned; the data is free text and passes through as given.
      m_xw.processingInstruction(m_nt.internString(target), data);
    }
  }

  public  void setUserResult(Result userResult) {
    m_xw.setUserResult(userResult);
  }

  public  int size() {
    return m_xw.size();
  }

  public  void startElement(String uri, String localName, String qName) throws Exception {
    if (m_nt == null) {
      m_xw.startElement(uri, localName, qName);
    } else {
      // Each of the three name forms is interned separately, even when localName and qName hold
      // the same text.
      m_xw.startElement(
        m_nt.internString(uri), m_nt.internString(localName), m_nt.internString(qName)
      );
    }
  }

  public  void startElement(String name) throws Exception {
    if (m_nt == null) {
      m_xw.startElement(name);
    } else {
      m_xw.startElement(m_nt.internString(name));
    }
  }

  public  void version(String version) throws Exception {
    m_xw.version(version);
  }

}
