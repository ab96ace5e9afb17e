/*
 * A Job for SAX sources that also acts as a SAX handler. After the base constructor has set up the
 * conversion, it takes the content handler from the SAX source. It forwards each ContentHandler
 * event it receives to that handler unchanged and in the order received. LexicalHandler events go
 * to the same object only when it also implements LexicalHandler; otherwise they are dropped.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;

import javax.xml.transform.ErrorListener;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SAXJob extends Job
  implements ContentHandler, LexicalHandler {
  
  /**
   * Target of every ContentHandler call; it is taken from the source, not from the result.
   */
  private ContentHandler m_contentHandler;
  /**
   * Same object as m_contentHandler when that handler implements LexicalHandler, otherwise null;
   * the null is what makes each lexical callback below do nothing.
   */
  private LexicalHandler m_lexicalHandler;

  public SAXJob(ConverterImpl converter, Smart.SmartSAXSource source,
                Smart.SmartResult result,
                AdapterBase adapter,
                Configuration config,
                ErrorHandler eHandler, 
                ErrorListener eListener) throws ConverterException {
    // The base setup comes first, as Java requires; the handler fields are assigned only after it
    // returns.
    super(converter,source,result,adapter,config,eHandler,eListener);
    m_contentHandler = source.getContentHandler();
    // A handler without lexical support still gets content events; only comments, CDATA, DTD and
    // entity boundaries are lost.
    if (m_contentHandler instanceof LexicalHandler)
      m_lexicalHandler = (LexicalHandler) m_contentHandler;
  }
  
// ContentHandler functions
// Send all to the ContentHandler provided in the Source

  public void endDocument() throws SAXException {
    m_contentHandler.endDocument();
  }

  public void startDocument() throws SAXException {
    m_contentHandler.startDocument();
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    m_contentHandler.characters(ch,start,length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    m_contentHandler.ignorableWhitespace(ch,start,length);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    m_contentHandler.endPrefixMapping(prefix);
  }

  public void skippedEntity(String name) throws SAXException {
    m_contentHandler.skippedEntity(name);
  }

  public void setDocumentLocator(Locator locator) {
    m_contentHandler.setDocumentLocator(locator);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    m_contentHandler.processingInstruction(target,data);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    m_contentHandler.startPrefixMapping(prefix,uri);
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    m_contentHandler.endElement(namespaceURI,localName,qName);
  }

  /**
   * The attributes are passed on as received; no copy is made here.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    m_contentHandler.startElement(namespaceURI,localName,qName,atts);
  }

//LexicalHandler functions
// Send to LexicalHandler if an implemented version exists as ContentHandler,
// else ignore events
  public void endCDATA() throws SAXException {
    // Each lexical callback checks for null, so a plain ContentHandler never sees CDATA markers
    // and gets the text only through characters.
    if (m_lexicalHandler != null)
      m_lexicalHandler.endCDATA();
  }

  public void endDTD() throws SAXException {
    if (m_lexicalHandler != null)
      m_lexicalHandler.endDTD();
  }

  public void startCDATA() throws SAXException {
    if (m_lexicalHandler != null)
      m_lexicalHandler.startCDATA();
  }

  /**
   * Comment text is forwarded with the same array, offset and length, or dropped when there is no
   * lexical handler.
   */
  public void comment(char[] ch, int start, int length) throws SAXException {
    if (m_lexicalHandler != null)
      m_lexicalHandler.comment(ch,start,length);
  }

  public void endEntity(String name) throws SAXException {
    if (m_lexicalHandler != null)
      m_lexicalHandler.endEntity(name);
  }

  public void startEntity(String name) throws SAXException {
    if (m_lexicalHandler != null)
      m_lexicalHandler.startEntity(name);
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    if (m_lexicalHandler != null)
      m_lexicalHandler.startDTD(name,publicId,systemId);
  }

}
