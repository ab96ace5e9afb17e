/*
 * Splits an AL3 segment buffer into fixed-width tokens, one per dictionary element, taking each
 * element's minimum length as its width. Data starts at offset 10, or at 30 when an extended
 * header is present. Tokens go straight to the receiver or, when input counts must match, through
 * a filter that gathers them by position and flushes them in order after the segment.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardTokenizer;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Token;

import java.io.IOException;

/** <code>AL3Tokenizer</code> splits AL3 segments into fixed-width tokens
 *  according to the segment structure of the dictionary.
 */
class AL3Tokenizer extends StandardTokenizer {
  public AL3Tokenizer(EDI m_edi, Dialect m_dialect) {
    super(m_edi, m_dialect);
  }

  @Override
  public void tokenize(Segment sg, TokenReceiver receiver) throws ConverterException {
    if (sg.name().equals("3XYZ")) {
      // 3XYZ segments produce no tokens.
      return;
    }

    boolean            match = getEDI().getMatchInputCount();
    TokenReceiver      tr = receiver;

    if (match)
      tr = new AL3FilterTokenReceiver(sg.getEDI(), receiver);

    // Control segments have an empty name or start with 1 to 4; only the others may carry the
    // 20-character extended header at offsets 10 to 29.
    boolean control = sg.name().length() == 0
                      || "1234".indexOf(sg.name().charAt(0)) != -1;
    int     ofs = 10;

    if (!control && sg.getBuffer().length() > 30) {
      ofs = 30;
      ((AL3Segment)sg).setExtendedHeader(sg.getBuffer().substring(ofs-20, ofs));
    }

    // The dictionary is loaded for the fixed AL3 version on every call, and an IOException that is
    // not a ConverterException is wrapped in one.
    try {
      getDialect().setVersionInfo(AL3.AL3_VERSION_INFO);
      getDialect().loadDictionary(null);
      getDialect().setCodeListVersion(AL3.AL3_VERSION);
    } catch (IOException ioe) {
      if (ioe instanceof ConverterException)
        throw (ConverterException) ioe;
      throw new ConverterException(ioe);
    }

    Tree3               tree = getDialect().getStructure(sg.name());
    Runtype             rt;
    int                 pos = 1;

    while ((rt = tree.get(pos)) != null) {
      // Elements with zero minimum and maximum take no space but still use up a position number.
      if (rt.minimum() == 0 && rt.maximum() == 0) {
        ++pos;
        continue;
      }

      if (ofs >= sg.getBuffer().length())
        break;

      // Width comes from the minimum only, clipped at the buffer end, e.g. offset 28 and width 5
      // in a 30-character buffer give a 2-character token.
      int   end = ofs + rt.minimum();

      if (end > sg.getBuffer().length())
        end = sg.getBuffer().length();

      boolean use = ofs < end;

      // A value starting with '?' is left out unless counts must match, and in control segments it
      // is error 148.
      if (sg.getBuffer().charAt(ofs) == '?') {
        if (control)
          sg.getEDI().error(148, sg.createContext(getDialect().getDialectHelper().createAddress(pos)));
        use = false;
      }

      if (use || match) {
        Token token = new TokenImpl(rt, getDialect().getDialectHelper().createAddress(pos), sg.getBuffer().substring(ofs, end), ofs, end);

        // A receiver returning false stops tokenizing, and the filter flush is then skipped.
        if (!tr.newEDIToken(token))
          return;
      }

      ofs = end;
      ++pos;
    }

    // Text beyond the last dictionary element becomes one token at the next position, without a
    // runtype.
    if (ofs < sg.getBuffer().length()) {
      String value = sg.getBuffer().substring(ofs);
      Token  token = new TokenImpl(getDialect().getDialectHelper().createAddress(pos), value, ofs, sg.getBuffer().length());

      if (!tr.newEDIToken(token))
        return;
    }

    if (match)
      ((AL3FilterTokenReceiver)tr).flush();
  }

  /**
   * Collects tokens in an array indexed by position, doubling the array when a position lies past
   * its end, and tracks the highest position seen.
   */
  private static class AL3FilterTokenReceiver implements TokenReceiver {
    AL3FilterTokenReceiver(EDI m_edi, TokenReceiver receiver) {
      this.m_edi = m_edi;
      this.m_receiver = receiver;
    }

    private TokenReceiver   m_receiver;
    private EDI             m_edi;
    private Token[]         m_array = new Token[20];
    private int             m_hwm = 0;

    public boolean needsTopLevelEmptyTokens() {
      return false;
    }

    public boolean newEDIToken(Token token) throws ConverterException {
      int               pos = token.getAddress().getPos();

      if (pos >= m_array.length) {
        Token[]          old = m_array;

        m_array = new Token[old.length << 1];
        System.arraycopy(old, 0, m_array, 0, old.length);
      }

      m_hwm = Math.max(m_hwm, pos);
      m_array[pos] = token;
      return true;
    }

    void flush() throws ConverterException {
      for (int pos = 1; pos <= m_hwm; ++pos) {
        if (m_array[pos] != null) {
          String v = m_array[pos].getValue();

          // A '?' value equal to the no-change value for its runtype is dropped, but the token at
          // the highest position is kept.
          if (v.length() > 0 && v.charAt(0) == '?' && pos < m_hwm) {
            Runtype rt = ((TokenImpl)m_array[pos]).getRuntype();

            if (v.equals(AL3Segment.nochange(m_edi, rt)))
              continue;
          }

          if (!m_receiver.newEDIToken(m_array[pos]))
            return;
        }
      }
    }
  }
}
