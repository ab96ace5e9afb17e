package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Map XML events to a dialect segment structure.
 *
 * <p>
 * Works with a UnoWriter instance.
 */

public abstract class HandlerBase extends XHandlerBase {

  /**
   * The Edi.
   */
  protected EDI m_edi;

  /**
   * True if UNO is inserting attribute values
   */
  protected boolean m_valueInAttribute;

  /**
   * The UnoWriter where Converter writes the stream.
   */
  protected UnoWriter m_output;

  /**
   * Number of digits in a level number following the parent's name, or zero.
   */
  protected int m_tagDigits;

  /**
   * The interchange Dialect
   */
  protected Dialect m_dialect;

  /**
   * The interchange Dialect's DialectHelper
   */
  protected DialectHelper m_dialectHelper;

  /**
   * XML element name stack for pushing and popping.
   */
  protected Stack<String> m_tagStack;

  /**
   * UNO's buffer for gathering character data.
   */
  protected StrBuilder m_chars;

  /**
   * Current XML tag level.
   */
  protected int m_level;

  /**
   * The XML tag level for an enclosing data message, or -999 if not in message.
   */
  private int m_message = NOT_IN_MESSAGE;
  /**
   * This is a negative sentinel that no tag level can equal, because m_level starts at zero and
   * the root element is level 1.
   */
  private static final int NOT_IN_MESSAGE = -999;

  /**
   * Current XML tag depth; non-zero for message content that gets tokenized.
   */
  protected int m_depth;

  protected Segment m_lastSegment; /* last segment seen */

  protected boolean m_eof;

  protected StrBuilder m_charbuffer = new StrBuilder(100);

  /**
   * Constructor; provide the new UNO instance the parent EDI.
   *
   * @throws IOException
   */
  public HandlerBase(EDI edi, Dialect dialect) throws IOException {
    m_edi = edi;
    m_dialect = dialect;
    m_dialectHelper = dialect.getDialectHelper();
    // When the value location is VALUE_TO_ATTRIBUTE, values come from attributes and character
    // data is ignored.
    m_valueInAttribute = m_edi.getValueLocation() == EDI.VALUE_TO_ATTRIBUTE;
    m_output = m_edi.getNativeOutput();
    m_tagDigits = m_dialectHelper.getTagDigits();
    m_tagStack = new Stack<String>();
  }

  /**
   * Return the message level, or NOT_IN_MESSAGE.
   */
  protected int getMessageLevel() {
    return m_message;
  }

  /**
   * Set the message level.
   */
  private void setMessageLevel(int level) {
    m_message = level;
  }

  /**
   * Is the current XML tag inside of a data message?
   */
  protected boolean isInMessage() {
    return m_message != NOT_IN_MESSAGE;
  }

  /** return the DialectHelper */
  public DialectHelper getDialectHelper() {
    return m_dialectHelper;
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
    // The level is raised first, so the root element is level 1 in all the checks below.
    m_level++;
    // A "tag" attribute replaces the element name for all the routing below.
    localName = getNameFromTagAttribute(localName, attributes);
    if (localName.equals("GROUP")) {
      m_tagStack.push("GROUP");
    }
    else if (localName.startsWith("GROUP_")) {
      handleStartLoop(uri, localName, qName, attributes);
      m_tagStack.push("LOOP");
    }
    else if (localName.equals("INTERCHANGE")) {
      m_tagStack.push("INTERCHANGE");
    }
    else {
      // The length of at least 8 needs at least one character after "UNIQUE_", which is 7
      // characters long.
      if (localName.length() >= 8 && (localName.startsWith("UNIQUE_") || localName.indexOf("_GROUP_") >= 0 || localName.indexOf("_UNIQUE_") >= 0)) {
        handleStartLoop(uri, localName, qName, attributes);
        m_tagStack.push("LOOP");
      }
      else {
        m_tagStack.push(localName);
        // The root element is never treated as a message. The parent's level is recorded because
        // endElement lowers m_level before it compares, so the message's end tag sees m_level
        // equal to this value.
        if (!isInMessage() && m_level > 1 && isMessageLocalName(localName, true)) {
          setMessageLevel(m_level - 1);

          m_dialect.setHandlerMessage(localName); /* notify dialect of messageName */

          handleStartMessage(uri, localName, qName, attributes);
        }
        else {
          // m_depth counts open tokenized elements, and endElement ends the document when it drops
          // back to zero.
          m_depth++;
          handleStartElement(uri, localName, qName, attributes);
        }
      }
    }
  }

  /**
   * Is this localName a data message?
   * <p>
   * If not, context is defined by GROUP and LOOP.
   */
  protected boolean isMessageLocalName(String localName, boolean isStartElement) throws IOException {
    return m_dialect.isMessageInSEF(localName) || m_dialect.isMessageElement(localName, isStartElement);
  }

  /* implemented by UNO */
  protected abstract void handleStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception;

  /* optional override */
  protected void handleStartMessage(String uri, String localName, String qName, Attributes attributes) throws Exception {
    /* nothing */
  }

  /* optional override */
  protected void handleEndMessage(String uri, String localName, String qName) throws Exception {
    /* nothing */
  }

  /* optional override */
  protected void handleStartLoop(String uri, String localName, String qName, Attributes attributes) throws Exception {
    /* nothing */
  }

  /* optional override */
  protected void handleEndLoop(String uri, String localName, String qName) throws Exception {
    /* nothing */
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
    m_level--;

    localName = m_tagStack.pop();
    // This compares by identity with the literals pushed in startElement, so those pushes must
    // keep using the same literal strings.
    if (localName == "GROUP" || localName == "INTERCHANGE") {
      m_chars = null;
      // Closing the root structural element ends the document.
      if (m_level == 0)
        endDocument();
    }
    else if (localName == "LOOP") {
      m_chars = null;
      handleEndLoop(uri, localName, qName);
    }
    else if (getMessageLevel() == m_level) { // closing the enclosing data message
      setMessageLevel(NOT_IN_MESSAGE);

      m_chars = null;
      handleEndMessage(uri, localName, qName);

      if (m_level == 0)
        endDocument();
    }
    else {
      handleEndElement(uri, localName, qName); // implemented by each UNO type
      m_chars = null;
      // Leaving the outermost tokenized element ends the document. Repeated calls are harmless
      // because of the m_eof guard.
      if (--m_depth == 0) {
        endDocument();
        m_lastSegment = null;
      }
    }
  }

  /* implemented by each UNO type */
  protected abstract void handleEndElement(String uri, String localName, String qName) throws Exception;

  /**
   * Handle a processing instruction, assigning any relevant symbol information, and streaming the instruction to the destination.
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
    if (m_edi.getSymbol().assignFromPI(target, data) == false) {
      super.processingInstruction(target, data);
    }
  }

  /**
   * Handle characters by appending to UNO buffer.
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
    // Characters are kept only inside tokenized content with an open buffer, and only when values
    // are not carried in attributes.
    if (m_depth == 0 || m_chars == null || m_valueInAttribute) { // save some extra work
      return;
    }

    // HL7 drops tab, CR and LF from character data; for example "A\r\nB" becomes "AB".
    if (m_dialect instanceof HL7) {
      char cbuf[] = new char[length];
      int top = 0;
      while (length-- > 0) {
        char c = ch[start++];
        if (c != '\t' && c != '\r' && c != '\n') {
          cbuf[top++] = c;
        }
      }
      m_chars.append(cbuf, 0, top);
    }
    else {
      m_chars.append(ch, start, length);
    }
  }

  /**
   * Handle a comment by discarding whitespace gathered before it.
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
    if (m_depth == 0) {
      // not inside tokenized content
    }
    else if (m_chars != null && m_chars.isWhitespace()) {
      m_chars.setLength(0);
    }
  }

  /**
   * End the document.
   *
   * @exception Exception
   *                an exception
   */
  public void endDocument() throws Exception {
    // Flushing and completing must happen only once.
    if (m_eof) // ignore duplicate end of document events
      return;

    m_eof = true;

    m_output.flush();
    m_edi.completed();
  }

  /**
   * Extract the level number from the SEF tag.
   */
  protected int levelNumber(String aboveName, String localName) {
    try {
      // With no tag digits, the number follows the last '.'; for example "foo.12" gives 12. Any
      // parse failure below returns 0.
      if (m_tagDigits == 0) { // the local name has digits like "foo.12"
        int start = localName.lastIndexOf('.') + 1;
        return Numbers.toInteger(localName, start);
      }
      else { // the digits follow the parent's name
        // The digits start right after the parent's name; for example, with 2 tag digits, parent
        // "ABC" and name "ABC05" give 5.
        int end = aboveName.length();
        return Numbers.toInteger(10, localName, end, m_tagDigits);
      }
    }
    catch (RuntimeException re) {
      return 0;
    }
  }

  /**
   * Return the text of name up to the first '-' after any ':'.
   */
  protected static String prefixOnly(String name) {
    if (name != null) {
      int colon = name.indexOf(':');
      // When there is no colon, indexOf returns -1, so the search starts at 0; for example
      // "ns:AB-CD" gives "ns:AB" and "AB-1-2" gives "AB".
      int dash = name.indexOf('-', colon + 1);
      if (dash > -1) {
        return name.substring(0, dash);
      }
    }
    return name;
  }

  /**
   * Return the "tag" attribute value, or the local name if there is none.
   */
  protected static String getNameFromTagAttribute(String localName, Attributes attributes) {
    String elAttribute = attributes.getValue("tag");
    if (elAttribute != null)
      return elAttribute;
    else
      return localName;
  }

  /**
   * Return the data buffer, and reset it.
   */
  protected String getValueFromBuffer() {
    String ret = peekValueFromBuffer();
    m_chars = null;
    return ret;
  }

  /**
   * Return the data buffer.
   */
  protected String peekValueFromBuffer() {
    String ret;
    // m_chars must be non-null here. An empty buffer gives "", and a whitespace-only buffer gives
    // a single space, which keeps the two cases distinct.
    if (m_chars.length() == 0) { // nothing added
      ret = "";
    }
    else if (m_chars.isWhitespace()) { // whitespace only
      ret = " ";
    }
    else {
      ret = m_chars.toString();
    }
    return ret;
  }

}
