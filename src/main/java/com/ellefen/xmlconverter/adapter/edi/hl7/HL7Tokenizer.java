/*
 * Tokenizes HL7 segments on top of StandardTokenizer. It reports no release character to the base
 * class, takes the tertiary separator from the symbol table, and skips the separator fields at the
 * start of header segments. unescapeToString decodes HL7 escape sequences using the symbol table's
 * release character. Malformed escapes are reported as error 34 through the EDI object.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.StandardTokenizer;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;

public class HL7Tokenizer extends StandardTokenizer
{
  protected HL7 m_hl7;

  public HL7Tokenizer(EDI edi, Dialect dialect)
  {
    super(edi, dialect);
    m_hl7 = (HL7)dialect;
  }

  /**
   * Returns no release character.
   */
  protected char getRelease()
  {
    return (char)-1;
  }

  /**
   * Returns the tertiary component separator, and if it is unavailable, returns (char)-1.
   */
  protected char getTertiary()
  {
    return getSymbol().peekTertiary();
  }

  /**
   * Puts the tokenizer in the correct position if the segment is a header segment.
   */
  protected void initTokenize()
  {
    // In a header such as "MSH|^~\&|X", offset 3 holds the field separator. Scanning from offset 4
    // stops at the separator at 8, so m_ofs becomes 9, the first normal field. m_pos advances by
    // two because the first two fields are the separators themselves.
    if (m_hl7.isHeaderSegment(getName()))
    {
      m_pos += 2;  // Skip the first two field positions.
      m_ofs = 4;   // Start should be just after the 4th character.
      while (m_ofs < m_ze && m_sb.charAt(m_ofs) != m_sb.charAt(3))
        m_ofs++;
      m_ofs++;    // Move past the delimiter.
    }
  }

  /**
   * Unescapes the segment data between start and end into a string.
   */
  protected String unescapeToString(int start, int end) throws ConverterException
  {
    // With quotes enabled, a field of exactly two quote characters decodes to the empty string,
    // which mirrors what HL7Segment.escape writes.
    if (start+2 == end && m_sb.charAt(start) == '"' && m_sb.charAt(start+1) == '"' && m_hl7.useQuotes())
      return "";

    int s = 0;
    // Every branch below writes no more characters than it consumes, so the output never outgrows
    // this buffer.
    char [] b = new char[end - start];
    char esc = getSymbol().charRelease();

    for (int i = start; i < end; i++)
    {
      char c = m_sb.charAt(i);
      // An escape character within the last two positions of the range is copied literally.
      if (c == esc && i+2 < end)
      {
        c = m_sb.charAt(i+1);
        if (m_sb.charAt(i+2) == esc)
        {
          switch (c)
          {
            // F, S, R and T restore the delimiters, and E restores the escape character. H and N
            // are kept unchanged. Other letters report error 34 and are dropped.
            case 'F' : b[s++] = getSymbol().charElement();   i += 2; break;
            case 'S' : b[s++] = getSymbol().charComponent(); i += 2; break;
            case 'R' : b[s++] = getSymbol().charRepeat();    i += 2; break;
            case 'T' : b[s++] = getSymbol().charTertiary();  i += 2; break;
            case 'E' : b[s++] = esc; i += 2;                         break;
            case 'H' :
            case 'N' : b[s++] = esc; b[s++] = c; b[s++] = esc; i += 2; break;
            default  : getEDI().error(34, new EDIContext(m_currentSeg), esc+""+c+esc, i+""); i += 2;
          }
          continue;
        }
        // Hex expansion happens only when enabled. Otherwise X falls through to the verbatim-copy
        // branch below.
        if (c == 'X' && getEDI().getExpandHexEscape() == true)
        {
          i += 2;
          while (i+1 < end && m_sb.charAt(i) != esc)
          {
            int high = AdapterHelpers.isHexChar(m_sb.charAt(i++));
            int low = AdapterHelpers.isHexChar(m_sb.charAt(i++));

            if (high == -1 || low == -1)
            {
              getEDI().error(34, new EDIContext(m_currentSeg), esc+"X", i+"");
              break;
            }

            // Each pair of hex digits forms one character, so "\X41\" decodes to 'A'.
            b[s++] = (char)((high * +16) + low);
          }

          // Hex data that runs to the end without a closing escape reports an error and stops
          // decoding the remainder.
          if (i+1 == end && m_sb.charAt(i) != esc)
          {
            getEDI().error(34, new EDIContext(m_currentSeg), esc+"X", i+"");
            break;
          }
          continue;
        }

        // Z and '.' sequences are copied unchanged, and the closing escape is added only if one
        // was found.
        if (c == 'Z' || c == '.')
        {
          b[s++] = esc;
          for (i++; i < end && m_sb.charAt(i) != esc; i++)
            b[s++] = m_sb.charAt(i);
          if (i < end)
            b[s++] = esc;
          continue;
        }

        if (c == 'C' || c == 'M' || c == 'X')
        {
          // hex counts the expected characters: escape, letter, four digits (C) or six digits (M),
          // and the closing escape. A nonzero remainder means too few digits, for example 3 C
          // digits leave 1. X has no length requirement.
          int hex = c == 'C' ? 7 : 9;
          boolean oops = false;

          for (b[s++] = esc, b[s++] = c, hex -= 2, ++i; ++i < end;)
          {
            if (m_sb.charAt(i) == esc)
              break;

            oops = AdapterHelpers.isHexChar(m_sb.charAt(i)) < 0;
            if (oops == true)
              break;

            b[s++] = m_sb.charAt(i);
            --hex;
          }

          if (i >= end || m_sb.charAt(i) != esc)
            oops = true;
          else
          {
            b[s++] = esc;
            --hex;
          }

          if (oops == true || (hex > 0 && c != 'X'))
            getEDI().error(34, new EDIContext(m_currentSeg), esc+""+c, i+"");
          continue;
        }

        // An unrecognised escape letter reports error 34, and both the escape and the letter are
        // skipped.
        getEDI().error(34, new EDIContext(m_currentSeg), esc+""+c, i+"");
        i++;
      }
      else
        b[s++] = c;
    }

    return new String(b, 0, s);
  }
}
