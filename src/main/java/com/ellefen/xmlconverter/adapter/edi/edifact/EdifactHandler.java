package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.StandardHandler;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.utilities.CharHelpers;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Standard handler for EDIFACT dialects, derived from {@link StandardHandler}.
 * Calls back to Dialect methods
 */
class EdifactHandler extends StandardHandler
{
  EdifactHandler (final EDI edi, final Dialect dialect) throws IOException
  {
    super (edi, dialect);
  }

  private boolean m_una = false;

  /**
   * @param uri The Namespace URI
   * @param localName The local name
   * @param qName The entire prefixed QName
   * @param attributes The element attributes
   * @throws Exception Stylus exception
   */
  public void handleStartElement (final String uri, final String localName, final String qName, final Attributes attributes) throws Exception
  {
    // Only a UNA at segment depth turns UNA mode on. While it is on, children do not go to the
    // standard handler; their text is collected for decoding at the end element instead.
    if (m_depth == 2 && localName.equals ("UNA"))
      m_una = true;
    else if (m_una)
    {
      m_chars = m_charbuffer;
      m_chars.setLength (0);
    }
    else
      super.handleStartElement (uri, localName, qName, attributes);
  }

  /**
   * Parser end element.
   * Handle special case for UNA.
   * Otherwise, this is really just a differentiatiable entry point.
   *
   * @param uri The Namespace URI
   * @param localName The local name
   * @param qName The entire prefixed QName
   * @throws Exception Stylus exception
   */
  public void handleEndElement (final String uri, final String localName, final String qName) throws Exception
  {
    // The end of any element named UNA ends UNA mode, whatever its depth.
    if (localName.equals ("UNA"))
      m_una = false;
    else if (m_una)
    {
      if (m_chars == null)
        return;

      int usage = 0;
      // Each symbol usage name is tried until getNameFromUsage returns null. A child that matches
      // a usage sets that delimiter from its decoded text.
      while (true) {
        final String s = Symbol.getNameFromUsage (usage);
        if (s == null)
          break;
        if (s.equalsIgnoreCase (localName)) {
          final char c = CharHelpers.decodeSymbol (m_chars);
          m_dialect.getSymbol ().setGeneric (usage, c, 3);
        }
        usage++;
      }
    } else {
        handleEndElementImpl (uri, localName, qName);
    }
  }

  /**
   * Parser end element implementation.
   * Does nothing different than parent class.
   *
   * @param uri The Namespace URI
   * @param localName The local name
   * @param qName The entire prefixed QName
   * @throws Exception Stylus exception
   */
  protected void handleEndElementImpl (final String uri, final String localName, final String qName) throws Exception
  {
    super.handleEndElement (uri, localName, qName);
  }
}
