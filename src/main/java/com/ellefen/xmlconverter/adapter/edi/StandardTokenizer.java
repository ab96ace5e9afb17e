/*
 * Splits the data of one EDI segment into tokens and hands each token to a TokenReceiver. Every
 * token carries its element, component, tertiary and repeat position. tokenize resets the cursor
 * fields, then scans the segment buffer from its data offset to its end. Each separator character
 * calls the matching close method, which emits the text since the last separator and advances the
 * cursors. A release character starts escape mode: escapeOne collects the token into a side buffer
 * with each escaped character kept as a literal, and unescapeToString returns that buffer instead
 * of a substring. When the receiver refuses a token, the close method returns false and the scan
 * stops.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

//
// Breaks segments down into tokens; handles escape characters.
public class StandardTokenizer implements Tokenizer
{
  /**
   * Keeps the dialect's Symbol object. The separator characters themselves are read from it again
   * at the start of every tokenize call.
   */
  public StandardTokenizer(EDI    edi     ,
                           Dialect dialect  )
  {
    m_edi     = edi;
    m_dialect = dialect;
    m_symbol  = dialect.getSymbol();
  }

  protected Symbol       getSymbol()  { return m_symbol;  }
  protected EDI          getEDI()     { return m_edi;     }
  protected Dialect      getDialect() { return m_dialect; }
  protected char         getElement() { return m_symbol.charElement(); }
  protected char         getComponent() { return m_symbol.charComponent(); }
  protected char         getRepeat() { return m_symbol.peekRepeat(); } // NOT charRepeat(). (EDIFACT)
  protected char         getRelease() { return m_symbol.peekRelease(); } // NOT charRelease(). (EDIFACT)
  protected char         getTertiary() { return '\uffff'; }
  protected String       getName() { return m_segName; }

  /**
   * Hook for subclasses, run after the cursors are reset and before the scan begins.
   */
  protected void initTokenize() { }

  public void tokenize(Segment segment, TokenReceiver receiver) throws ConverterException
  {
    char element, component, repeat, release, tertiary;

    m_receiver = receiver;
    m_sb = segment.getBuffer();
    m_ofs = segment.getDataOffset();
    m_segName = segment.name();
    // The segment must be a StandardSegment; any other Segment type fails this cast.
    m_currentSeg = (StandardSegment)segment;

    // Pick up extra information, determines behavior.
    m_qpd =    (m_dialect instanceof HL7) &&
               m_segName.equals("QPD");

    // Empty top-level tokens are normally skipped; they are sent only if the receiver asks for
    // them or the segment is an HL7 QPD.
    m_needsTopLevelEmptyTokens =
               m_receiver.needsTopLevelEmptyTokens() ||
               m_qpd;

    element   = getElement();
    component = getComponent();
    repeat    = getRepeat();
    release   = getRelease();
    tertiary  = getTertiary();

    // Position cursors.
    m_pos       = 1;
    m_rep       = 1;
    m_tri       = 0;
    m_sub       = 0;
    m_escaping  = false;
    m_ze        = m_sb.length();

    initTokenize();

    m_currTokenStart = m_ofs;

    for (int i=m_currTokenStart; i<m_ze; ++i)
    {
      char c = m_sb.charAt(i);

      // The tests run in this order, so if two symbols share a character, the earlier branch wins.
      if (c == element)
      {
        if (!closeCurrentElement(i))
          return;

        // QPD: from the third element on, element separators act as repeats.
        if (m_qpd && m_pos == 3)
        {
          element = '\uffff';
          repeat = getElement();
        }
      }
      else if (c == repeat)
      {
        if (!closeCurrentRepeat(i))
          return;
      }
      else if (c == component)
      {
        if (!closeCurrentSub(i))
          return;
      }
      else if (c == tertiary)
      {
        if (!closeCurrentTertiary(i))
          return;
      }
      else if (c == release)
      {
        // escapeOne returns the index of the escaped character, so the loop's ++i steps past it
        // and that character is never read as a separator.
        i = escapeOne(i,m_ze);
      }
      else
      {
        // Ordinary characters are copied only in escape mode; an unescaped token is later taken
        // directly as a substring of the buffer.
        if (m_escaping)
        {
          m_escapeBuffer.append(c);
        }
      }
    }

    // Closes the last token. If the data ends with a separator, this token is empty and follows
    // the empty-token rules; the receiver's answer no longer matters here.
    if (m_ze >= m_currTokenStart)
      closeCurrentElement(m_ze);
  }

  /**
   * Even when an empty top-level token is skipped, the element cursor still advances. So in
   * "A||B", B is reported at element 3 whether or not the empty element 2 was sent.
   */
  protected boolean closeCurrentElement(int tokenEnd) throws ConverterException
  {
    // Once the element has components (m_sub != 0), its last component is always sent, even if it
    // is empty.
    if (m_sub == 0 && m_currTokenStart == tokenEnd)
    {
      if (m_needsTopLevelEmptyTokens)
      {
        if (!m_receiver.newEDIToken(getEscapedToken(tokenEnd)))
          return false;
      }
    }
    else
    {
      if (!m_receiver.newEDIToken(getEscapedToken(tokenEnd)))
        return false;
    }

    ++m_pos;
    m_rep = 1;
    m_sub = 0;
    m_tri = 0;
    m_currTokenStart = tokenEnd + 1;

    return true;
  }

  /**
   * Same emit rules as closeCurrentElement, but only the repeat counter advances; the element
   * position is kept and the component and tertiary cursors restart.
   */
  protected boolean closeCurrentRepeat(int tokenEnd) throws ConverterException
  {
    if (m_sub == 0 && m_currTokenStart == tokenEnd)
    {
      if (m_needsTopLevelEmptyTokens)
      {
        if (!m_receiver.newEDIToken(getEscapedToken(tokenEnd)))
          return false;
      }
    }
    else
    {
      if (!m_receiver.newEDIToken(getEscapedToken(tokenEnd)))
        return false;
    }

    ++m_rep;
    m_sub = 0;
    m_tri = 0;
    m_currTokenStart = tokenEnd + 1;

    return true;
  }

  /**
   * The first component separator turns m_sub from 0 to 1, so the token before it is addressed as
   * component 1. For "a:b+", a is sent as component 1 and b as component 2. Components are sent
   * even when empty.
   */
  protected boolean closeCurrentSub(int tokenEnd) throws ConverterException
  {
    if (m_sub == 0)
      m_sub = 1;

    if (!m_receiver.newEDIToken(getEscapedToken(tokenEnd)))
      return false;

    ++m_sub;
    m_tri = 0;
    m_currTokenStart = tokenEnd + 1;

    return true;
  }

  /**
   * Also promotes an unsplit element to component 1, so a tertiary token always has a component
   * position.
   */
  protected boolean closeCurrentTertiary(int tokenEnd) throws ConverterException
  {
    if (m_sub == 0)
      m_sub = 1;

    if (m_tri == 0)
      m_tri = 1;

    if (!m_receiver.newEDIToken(getEscapedToken(tokenEnd)))
      return false;

    ++m_tri;
    m_currTokenStart = tokenEnd + 1;

    return true;
  }

  // Modifies currIdx.
  // Sets 'escaping' flag.
  // Returns new value for 'currIdx'.
  protected int escapeOne(int currIdx, int endIdx)
  {
    if (!m_escaping)
    {
      if (m_escapeBuffer == null)
      {
        m_escapeBuffer = new StrBuilder();
      }
      else
      {
        m_escapeBuffer.setLength(0);
      }

      m_escapeBuffer.append(m_sb, m_currTokenStart, currIdx-m_currTokenStart);
    }

    // Append escaped character if present.
    if (++currIdx < endIdx)
      m_escapeBuffer.append(m_sb.charAt(currIdx));

    m_escaping = true;

    return currIdx;
  }

  // Builds the Token for the current token.
  protected Token getEscapedToken(int endIdx) throws ConverterException
  {
    // When the segment structure defines this position and the token is the first repeat, the
    // Runtype itself is the address; otherwise a StandardAddress is built from all four cursors,
    // so repeats keep their repeat number.
    Tree3   tree = m_currentSeg.structure();
    Runtype any  = null;

    if (tree != null)
      any = tree.any(m_pos, m_sub, m_tri);

    Address addr = null;

    if (any != null && m_rep == 1)
    {
      addr = any;
    }
    else
    {
      addr = new StandardAddress(m_pos, m_sub, m_tri, m_rep);
    }

    Token token;

    // An empty token gets a null value, not an empty string.
    if (m_currTokenStart == endIdx)
    {
      token = new TokenImpl(any, addr, null     , m_currTokenStart, endIdx);
    } 
    else
    {
      token = new TokenImpl(any, addr, unescapeToString(m_currTokenStart, endIdx), 
                            m_currTokenStart, endIdx);
    }
    return token;
  }

  // Get value of current token into a string, with escapes resolved.
  protected String unescapeToString(int startIdx, int endIdx) throws ConverterException
  {
    String result;

    // Clearing the flag here ends escape mode, so the next token starts unescaped.
    if (m_escaping == false)
    {
      result = m_sb.substring(startIdx, endIdx);
    }
    else
    {
      m_escaping = false;

      result = m_escapeBuffer.toString();
    }
    return result;
  }


  private EDI         m_edi;
  private Dialect     m_dialect;
  private Symbol      m_symbol;
  private String      m_segName;

  protected StandardSegment m_currentSeg;

  /**
   * Buffer index of the first character of the token being built.
   */
  private int         m_currTokenStart;
  private boolean     m_escaping;
  private StrBuilder  m_escapeBuffer; // Tokens that contain escape chars.
  protected StrBuilder       m_sb;

  private TokenReceiver m_receiver;

  private boolean m_needsTopLevelEmptyTokens;

  // Cursor.
  protected int m_pos; // Element pos.
  protected int m_sub; // Component pos.
  protected int m_tri; // Tertiary pos.
  protected int m_rep; // Repeat pos.

  // End of the portion of the segment containing data.
  protected int m_ze;

  // Beginning of the segment data (excluding segment prefix)
  protected int m_ofs;

  private boolean m_qpd; // QPD segments are handled differently.
}
