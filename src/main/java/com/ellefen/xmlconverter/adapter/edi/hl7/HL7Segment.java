/*
 * Adds HL7 output and naming rules to StandardSegment. When an MSH segment is generated, its
 * separator and encoding characters are loaded from MSH-1 and MSH-2 into the Symbol table, and
 * MSH-2 may be autofilled back from that table. MST segments produce empty output. escape rewrites
 * delimiter characters in values as HL7 escape sequences and passes existing escape sequences
 * through. code and desc map a field, component and subcomponent position to a name and a
 * description, with special numbering for CM, NA and Z_ types.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardContext;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class HL7Segment extends StandardSegment
{
  public HL7Segment(Dialect dialect, String name, int rep) throws ConverterException
  {
    super(dialect, name, rep);
  }

  /**
   * Constructs a segment from the given buffer.
   */
  public HL7Segment(Dialect dialect, String name, StrBuilder sb, int rep, int line) throws ConverterException
  {
    super(dialect, name, sb, rep, line);
  }

  /**
   * Returns the parsed structure.
   */
  public Tree3 structure()
  {
    return super.structure();
  }

  protected DataBuffer generateEDI() throws IOException
  {
    if( isMSH() )
    {
      Symbol sym = getSymbol();
      // Sets carriage return as the segment terminator.
      sym.setSegment('\r', 3);

      // The first character of MSH-1 is the field separator. MSH-2 supplies the component, repeat,
      // release and tertiary characters, in that order.
      String s = getTokenValue(StandardAddress.P1); // Field
      if (s != null && s.length() > 0)
        sym.setElement(s.charAt(0), 3);

      s = getTokenValue(StandardAddress.P2); // Char codes
      if (s != null && s.length() > 0)
        sym.setComponent(s.charAt(0), 3);

      if (s != null && s.length() > 1)
        sym.setRepeat(s.charAt(1), 3);

      if (s != null && s.length() > 2)
        sym.setRelease(s.charAt(2), 3);

      if (s != null && s.length() > 3)
        sym.setTertiary(s.charAt(3), 3);

      // Autofill MSH-1 if allowed.
      if (m_edi.canAutoFill(this, StandardAddress.P1))
        setTokenValue(StandardAddress.P1, "");

      // Collects the current encoding characters. Unset ones, (char)-1, become spaces, and tot
      // records the last set index, so trailing unset characters are dropped. For example, '^',
      // '~', '\' with no tertiary gives tot 2 and MSH-2 "^~\".
      char [] buff = new char[] { sym.charComponent(), sym.peekRepeat(), sym.charRelease(), sym.peekTertiary() };
      int tot = 0;

      int i = 0;
      for (; i <= 3; i++)
      {
        if (buff[i] == (char)-1)
          buff[i] = ' ';
        else
          tot = i;
      }

      if (m_edi.canAutoFill(this, StandardAddress.P2))
        setTokenValue(StandardAddress.P2, new String(buff, 0, tot + 1));
    }

    if( name().equals("MST") )
    {
      // The MST segment produces no output.
      return new StrBuilder();
    }

    // All other segments, including MSH after the updates above, use the standard generation.
    return super.generateEDI();
  }

  /**
   * Escapes the text and appends it to the buffer.
   */
  protected void escape(String value, StrBuilder buff, StandardContext context) throws ConverterException
  {
    if( value.length() == 0 && ((HL7)getDialect()).useQuotes() == true )
    {
      // Replace a zero length string with ("")
      buff.append("\"\"");
      return;
    }
    Symbol sym = getSymbol();

    // The separators are read once per value. esc may be replaced by checkForRelease, and the
    // replacement is then used for the rest of the value.
    final char elem = sym.peekElement();
    final char comp = sym.peekComponent();
    char esc = sym.peekRelease();
    final char re = sym.peekRepeat();
    final char sc = sym.peekTertiary();

    for (int i = 0; i < value.length(); i++)
    {
      final char ch = value.charAt(i);

      // Each delimiter is written as esc, a letter and esc: F for the field separator, S for the
      // component, R for the repeat and T for the tertiary separator.
      if (ch == elem)
      {
        esc = checkForRelease(esc, ch);
        buff.append(esc).append('F').append(esc);
        continue;
      }

      if (ch == comp)
      {
        esc = checkForRelease(esc, ch);
        buff.append(esc).append('S').append(esc);
        continue;
      }

      if (ch == re)
      {
        esc = checkForRelease(esc, ch);
        buff.append(esc).append('R').append(esc);
        continue;
      }

      if (ch == sc)
      {
        esc = checkForRelease(esc, ch);
        buff.append(esc).append('T').append(esc);
        continue;
      }

      if (ch != esc)
      {
        buff.append(ch);
        continue;
      }

      esc = checkForRelease(esc, ch);

      // Lookahead characters past the end read as 0, so short tails fall through to the
      // literal-escape case instead of throwing.
      final char c1 = i + 1 < value.length() ? value.charAt(i+1) : 0;
      final char c2 = i + 2 < value.length() ? value.charAt(i+2) : 0;

      // Pass through the ESC H ESC and ESC N ESC sequences.
      if ((c1 == 'H' || c1 == 'N') && c2 == esc)
      {
        buff.append(esc).append(c1).append(esc);
        i += 2; continue;
      }

      // See if it is an ESC[XZ.]text[ESC]
      if (c1 == 'X' || c1 == 'Z' || c1 == '.')
      {
        // The text up to the next escape character is copied unchanged, and a closing escape is
        // always appended. For example, a value ending in "\Xab" is written as "\Xab\".
        buff.append(esc).append(c1);
        i += 2;
        while (i < value.length() && value.charAt(i) != esc)
          buff.append(value.charAt(i++));
        buff.append(esc);
        continue;
      }

      char c3 = i + 3 < value.length() ? value.charAt(i+3) : 0;
      char c4 = i + 4 < value.length() ? value.charAt(i+4) : 0;
      char c5 = i + 5 < value.length() ? value.charAt(i+5) : 0;
      char c6 = i + 6 < value.length() ? value.charAt(i+6) : 0;

      // See if it is an ESC Czzzz ESC
      if (c1 == 'C' && AdapterHelpers.isHexChar(c2) >= 0 && AdapterHelpers.isHexChar(c3) >= 0 && AdapterHelpers.isHexChar(c4) >= 0 && AdapterHelpers.isHexChar(c5) >= 0 && c6 == esc)
      {
        buff.append(esc).append('C').append(c2).append(c3).append(c4).append(c5).append(esc);
        i += 6; continue;
      }

      char c7 = i + 7 < value.length() ? value.charAt(i+7) : 0;
      char c8 = i + 8 < value.length() ? value.charAt(i+8) : 0;

      // Look for an ESC Mzzzzzz ESC with 6 hex characters, we will NOT do the 4 hex version.
      if (c1 == 'M' && AdapterHelpers.isHexChar(c2) >= 0 && AdapterHelpers.isHexChar(c3) >= 0 && AdapterHelpers.isHexChar(c4) >= 0 && AdapterHelpers.isHexChar(c5) >= 0 && AdapterHelpers.isHexChar(c6) >= 0 && AdapterHelpers.isHexChar(c7) >= 0 && c8 == esc)
      {
        buff.append(esc).append('M').append(c2).append(c3).append(c4).append(c5).append(c6).append(c7).append(esc);
        i += 8; continue;
      }

      // Here is the un-recognized escapes, we will assume they are expressing a literal escape character.
      buff.append(esc).append('E').append(esc);
    }
  }

  /**
   * Finds the Runtype at the given position, descending into a component or subcomponent only
   * where the current type is complex. When nothing is found beyond position 2, it retries at
   * position 2 so that CM and NA types can name their extra positions. For example, sub 5 with no
   * entry, where position 2 has code "CM.2", yields "CM-5".
   */
  public String code(int rep, int sub, int tri)
  {
    if (m_struct == null)
      return null;

    Runtype cur = m_struct.get(rep);

    if (cur != null && sub > 0 && cur.isComplex())
      cur = m_struct.get(rep, sub);

    if (cur != null && sub > 0 && tri > 0 && cur.isComplex())
      cur = m_struct.get(rep, sub, tri);

    if (cur == null)
    {
      if (sub > 2 && tri == 0)
        cur = m_struct.get(rep, 2);
      else if (sub > 0 && tri > 2)
        cur = m_struct.get(rep, sub, 2);

      if (cur != null && (cur.code().startsWith("CM.") || cur.code().startsWith("NA.")))
        return cur.code().substring(0, 2) + Integer.toString(tri > 0 ? -tri : -sub);
    }

    if (cur == null)                               return null;
    if (cur.code().startsWith("CM.") ||
        cur.code().startsWith("NA."))              return cur.code().substring(0, 2) + Integer.toString((tri > 0 ? -tri : (sub > 0 ? -sub : -rep)));
    // Z_M codes use the first five characters of the field's own code. Z_E codes append '#' and
    // the part after "Z_E.". Z_C codes are '#' followed by the position number.
    if (cur.code().startsWith("Z_M."))             return code(rep, 0, 0).substring(0,5);
    if (cur.code().startsWith("Z_E."))             return code(rep, 0, 0).substring(0, 5) + '#' + cur.code().substring(4);
    if (cur.code().startsWith("Z_C"))              return '#' + Integer.toString((tri > 0 ? tri : (sub > 0 ? sub : rep)));

    // Any other code has its dots turned into dashes, so "X.1" becomes "X-1".
    return cur.code().replace('.', '-');
  }

  /**
   * Navigates the structure the same way as code, but without the position-2 fallback. CM and NA
   * types have no description.
   */
  public String desc(int rep, int sub, int tri)
  {
    Runtype cur = m_struct.get(rep);

    if (cur != null && sub > 0 && cur.isComplex())
      cur = m_struct.get(rep, sub);

    if (cur != null && sub > 0 && tri > 0 && cur.isComplex())
      cur = m_struct.get(rep, sub, tri);

    if (cur == null)
      return null;
    else if (cur.code().startsWith("CM.") || cur.code().startsWith("NA."))
      return null;
    else
    {
      String txt = cur.desc();

      if (cur.code().startsWith("Z_"))
      {
        // In Z_ descriptions, '#' is replaced by the deepest nonzero position number, and Z_E
        // descriptions are prefixed with the field-level description.
        txt = txt.replaceAll("#", Integer.toString((tri > 0 ? tri : (sub > 0 ? sub : rep))));

        if (cur.code().startsWith("Z_E."))
        {
          String parent = desc(rep);
          if (parent != null)
            txt = parent + " - " + txt;
        }
      }

      // An empty or null description is returned as null.
      if (txt != null && txt.length() != 0)
        return txt;
    }

    return null;
  }
}
