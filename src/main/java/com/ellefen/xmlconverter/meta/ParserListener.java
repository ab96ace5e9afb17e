/*
 * Abstract base that receives both EDI parser notifications and tokenizer token callbacks. Apart
 * from notifyWriteXML, its callbacks do nothing or return fixed defaults for subclasses to
 * override. notifyWriteXML re-tokenizes reparseable segments through the dialect given to
 * setDialect and feeds the tokens back into this same object. The ignore-parse-errors flag is
 * shared state that token handlers can read while that happens.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.EDIParserListener;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.exception.ConverterException;

public abstract class ParserListener implements EDIParserListener,
                                                TokenReceiver {
  
  private com.ellefen.xmlconverter.adapter.edi.Dialect m_dialect;
  private boolean m_ignoreParseErrors;
  {
    m_ignoreParseErrors = false;
  }
  
  public void setDialect(com.ellefen.xmlconverter.adapter.edi.Dialect dialect)
    throws ConverterException
  {
    m_dialect = dialect;
  }

  public void notifyMessageStart() {
  }
  
  public void notifyNewSegment(int segnum) {
  }
  
	public void notifyWriteXML(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws ConverterException {
    // Segments named as the dialect's ignored segment, and segments with no buffer, produce no
    // tokens.
    if (m_dialect != null && sg.name().equals(m_dialect.getIgnoredSegment()))
      return;
    if (sg.getBuffer() == null)
      return;
		if (sg.isReparseable()) {
      // The flag is raised only for the duration of the tokenize call, so handlers see true while
      // reparsing and false afterwards.
      m_ignoreParseErrors = true;
			m_dialect.getEDI().getEDITokenizer().tokenize(sg, this);
      m_ignoreParseErrors = false;
    }
	}

  public void notifyWildcardMatch() {
  }

  public void separators(char[] chars) {
  }
  
  public void charset(String charset) {
  }

  public void errorOccurred()
    throws ConverterException
  {
  }
  
  public void startLoop(boolean unique, String type, String name, int id) {
  }
  
  public void endLoop(boolean unique) {
  }

  @SuppressWarnings("unused")
  public String unknownCodelistValue(String code, int pos, int sub, int tri, int rep, String value, String context) {
    return null;
  }

  @SuppressWarnings("unused")
  public int invalidCharacter(char c, String context) {
    return -1;
  }

  public boolean needsTopLevelEmptyTokens() {
    return true;
  }
  
  public void setIgnoreParseErrors(boolean ignore) {
    m_ignoreParseErrors = ignore;
  }
  
  public boolean getIgnoreParseErrors() {
    return m_ignoreParseErrors;
  }

}
