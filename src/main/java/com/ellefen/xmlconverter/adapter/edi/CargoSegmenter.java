/*
 * Splits Cargo input into one SegWrapper per logical line and names each segment from its leading
 * characters. A following line that starts with a slash is joined to the current segment,
 * separated by a newline. The segment ends at the next plain end-of-line.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class CargoSegmenter extends SegmenterBase {

  private String m_eol;
  private String m_slash;

  public CargoSegmenter(EDI edi, UnoBuffer inbuffer) {
    m_edi = edi;
    m_inBuffer = inbuffer;
    m_eol = m_edi.getEndOfLine();
    // A line starting with a slash continues the previous segment.
    m_slash = new StringBuffer().append(m_eol).append('/').toString();
  }

  public int getEatenEolLately() { return -1; }

  /**
   * Returns null at end of input. With end-of-line "\r\n" and input "AB1\r\n/X\r\nCD", the segment
   * text becomes "AB1\n/X" and everything up to and including the second end-of-line is consumed.
   */
  public SegWrapper getSegment(int depth) throws IOException {
    if (m_inBuffer.peekChar(0) == -1) { return null; }
    StrBuilder sb = new StrBuilder();
    String segName = getSegName();
    SegWrapper retval = new SegWrapper(m_edi,sb,segName,depth);
    int p = 0;
    int b;
    while ((b=m_inBuffer.peekChar(p)) != -1) {
      if (m_inBuffer.matches(m_slash,p)) {
        sb.append('\n'); b='/'; p+=m_eol.length();
      } else if (m_inBuffer.matches(m_eol,p)) { p+=m_eol.length(); break; }
      sb.append((char)b);  p++;
    }
    // Input is only peeked while scanning; the characters, including the closing end-of-line, are
    // removed here in one step.
    m_inBuffer.consume(p);
    return retval;
  }

  public void setDialect(Dialect dial) {
    if (!(dial instanceof CARGO)) { throw new RuntimeException("Cargo segmenter called for dialect "+dial.getName()); }
    m_dialect = dial;
  }

  // The segname is made of the leading characters in [A-Z], at most three.
  protected String getSegName() throws IOException {
    int r;
    r = m_inBuffer.peekChar(0);
    // A leading dot names an AD segment and a leading Q names a QQ segment, both checked before
    // the letter test; once a dialect without a message type is set, any other letter start gives
    // MS.
    if (r == '.')  return "AD";
    if (r == 'Q')  return "QQ";
    if (r < 'A' || r > 'Z') return "";
    if (m_dialect != null && m_dialect.getMessageType() == null) return "MS";
    StrBuilder sb = new StrBuilder();
    sb.append((char)r);
    r = m_inBuffer.peekChar(1);
    if (r < 'A' || r > 'Z') return sb.toString();
    sb.append((char)r);
    r = m_inBuffer.peekChar(2);
    if (r < 'A' || r > 'Z') return sb.toString();
    sb.append((char)r);
    return sb.toString();
  }

}
