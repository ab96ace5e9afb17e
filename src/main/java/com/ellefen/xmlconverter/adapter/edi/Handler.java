package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.meta.URIPropertyMap;
import com.ellefen.xmlconverter.utilities.AdapterMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * Handles XML input, delegating to the dialect's HandlerBase.
 */

public class Handler extends XHandlerBase {
  private LinkedList<String> m_pi;
  private HandlerBase m_delegate;
  private EDI m_edi;
  private Dialect m_dialect;

  /**
   * Constructor.
   */
  public Handler(EDI edi) {
    m_edi = edi;
    // Holds buffered processing instructions as alternating target and data entries, because the
    // delegate is created only at the root element.
    m_pi = new LinkedList<String>(); /* m_delegate is not yet available */
  }

  /**
   * Return the interchange Dialect
   */
  public Dialect getDialect() {
    return m_dialect;
  }

  /**
   * Start an element.
   *
   * @param uri
   *            the namespace
   * @param localName
   *            the local name
   * @param qName
   *            the qualified name
   * @param attributes
   *            the attributes
   *
   * @exception Exception
   *                an exception
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    // The first start tag creates the delegate, so everything before the root element has no
    // delegate to receive it.
    if (m_delegate == null)
      initializeXHandler(localName); // the root localName names the dialect

    m_delegate.startElement(uri, localName, qName, attributes);
  }

  /**
   * End an element.
   *
   * @param uri
   *            the namespace
   * @param localName
   *            the local name
   * @param qName
   *            the qualified name
   *
   * @exception Exception
   *                an exception
   */
  public void endElement(String uri, String localName, String qName) throws Exception {
    // There is no null check because a start tag, which creates the delegate, always comes before
    // an end tag.
    m_delegate.endElement(uri, localName, qName);
  }

  /**
   * Handle a processing instruction, assigning any relevant symbol
   * information, and streaming the instruction to the destination.
   * Instructions seen before the delegate exists are saved for it.
   *
   * @param target
   *            the target
   * @param data
   *            the data
   *
   * @exception Exception
   *                an exception
   */
  public void processingInstruction(String target, String data) throws Exception {
    if (m_delegate == null) {
      // Always add target and data together, because the replay loop reads two entries per
      // instruction.
      m_pi.add(target);
      m_pi.add(data);
    }
    else if (m_edi.getSymbol().assignFromPI(target, data) == false) {
      // Once the delegate exists, instructions are handled here and not by the delegate.
      super.processingInstruction(target, data);
    }
  }

  /**
   * Handle characters.
   *
   * @param ch
   *            the chars
   * @param start
   *            the start index
   * @param length
   *            the chars length
   *
   * @exception Exception
   *                an exception
   */
  public void characters(char ch[], int start, int length) throws Exception {
    // Character data before the root element is dropped.
    if (m_delegate != null)
      m_delegate.characters(ch, start, length);
  }

  /**
   * Handle a comment.
   *
   * @param ch
   *            the comment chars
   * @param start
   *            the start index
   * @param length
   *            the comment length
   *
   * @exception Exception
   *                an exception
   */
  public void comment(char[] ch, int start, int length) throws Exception {
    if (m_delegate != null)
      m_delegate.comment(ch, start, length);
  }

  /**
   * End the document.
   *
   * @exception Exception
   *                an exception
   */
  public void endDocument() throws Exception {
    if (m_delegate != null)
      m_delegate.endDocument();
  }

  /**
   * Dialect specification has been received; create the dialect's HandlerBase.
   *
   * @param dialectName
   *            the dialect name
   *
   * @exception Exception
   *                an exception
   */
  public void initializeXHandler(String dialectName) throws Exception {
    // This runs before the dialect is built, so the factory and the new handler see a fresh symbol
    // and charset and the updated parameters.
    m_edi.newSymbolAndCharset();
    m_edi.updateParams();

    m_dialect = dialectFactory(dialectName);
    if (m_dialect == null) {
      // fatal throws, so m_dialect is never null after this point.
      m_edi.fatal(37, null, dialectName); // throws
    }

    m_delegate = m_dialect.createHandler(m_edi);

    m_edi.validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.FROM_XML);
    m_dialect.setEol(m_edi.getEndOfLine(), m_edi.getSegmentWrap());
    m_dialect.setCentury(m_edi.getCentury());

    // Buffered instructions are replayed after the URI assignment, so any symbol values they carry
    // are applied last.
    m_edi.getSymbol().assignFromURI(m_edi);

    for (Iterator<String> iterator = m_pi.iterator(); iterator.hasNext();) {
      String target = iterator.next();
      String data = iterator.next();
      m_delegate.processingInstruction(target, data);
    }
    // Nulling is safe to rely on because m_delegate is now set, so processingInstruction no longer
    // adds to this list.
    m_pi = null; /* No longer needed */

    // The document starts only after the buffered instructions have been delivered.
    m_delegate.startDocument();
  }

  /**
   * Factory for building the Dialect named by the root element or the forced dialect.
   */
  public Dialect dialectFactory(String rootElement) throws IOException {
    if (rootElement == null)
      return null;

    UnoWriter output = m_edi.getNativeOutput();
    Parser parser = m_edi.newParser();

    Dialect dialect = null;
    // A forced dialect overrides the root element name.
    if (m_edi.getForcedDialect() == null) { /* no forcing, use the root element */
      dialect = AdapterMap.getDialectInstance(rootElement, m_edi, output, parser);
    }
    else {
      rootElement = m_edi.getForcedDialect();
      dialect = AdapterMap.getDialectInstance(rootElement, m_edi, output, parser);
    }

    if (dialect == null) {
      return null;
    }
    // The parser is given the dialect only when an instance was found.
    parser.setDialectFromXML(dialect);
    return dialect;
  }
}
