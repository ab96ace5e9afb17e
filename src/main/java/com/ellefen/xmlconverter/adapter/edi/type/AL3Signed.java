/*
 * Converts signed numeric AL3 fields between the EDI form and the XML form, using an implied
 * decimal scale fixed at construction. toEDI and toXML first let doMove supply the value, and
 * otherwise call doNumber. doNumber skips grouping characters, takes one leading or trailing sign,
 * drops leading zeros and rescales the digits. Toward EDI the result is left-padded to one less
 * than the minimum and ends in a sign character; toward XML the minus goes in front.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class AL3Signed extends AL3ProtoType 
{
  private String m_internal;
  private String m_external;
  private String m_javatype;

  /**
   * Scale 0 gives internal name "n" and BigInteger; scale 2 gives "n2", external "S2" and
   * BigDecimal.
   */
  public AL3Signed(int scale)
  {
    m_scale    = scale;
    m_internal = (scale == 0 ? "n"            : "n" + scale);
    m_external = (          "S" + scale);
    m_javatype = (scale == 0 ? "BigInteger"   : "BigDecimal");
  }

  public String getExternalName() { return m_external; }
  public String getInternalName() { return m_internal; }
  public String getJavaType()     { return m_javatype; }
  public String getDescription()  { return "Signed Numeric"; }
  public int    length()          { return -1; }
  public char[] padding()         { return new char[] {'0', '\uffff'}; }

  public DataTypeFacet[] getFacets() { return FACETS;                }
  public static final DataTypeFacet[] FACETS = { DataTypeFacet.SAMPLE };

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(true, dialect, rt, raw);
    if (move != null) return move;
    return doNumber(true, dialect, rt, context, raw);
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(false, dialect, rt, raw);
    if (move != null) return new String[] { move, null };
    // The second array element is always null for this type.
    return new String[] { doNumber(false, dialect, rt, context, raw), null };
  }

  public String sample(Runtype rt)
  {
    return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), true)[0];
  }
  
  /*---------------------------------------------------------------------------------------*/

  private String doNumber(boolean toEDI, Dialect dialect, Runtype rt, EDIContext context, String raw) throws ConverterException 
  {
    int scale = m_scale;
    char period = dialect.getSymbol().charDecimal();
    char comma = (period == '.' ? ',' : '.');
    if (raw != null)
    {
      raw = raw.trim();
      // A lone sign with nothing else counts as empty input, so "-" gives the same result as null.
      if (raw.length() == 1 && (raw.charAt(0) == '+' || raw.charAt(0) == '-')) 
        raw = "";
    }
    // Empty input becomes the dialect's numeric pad character repeated to the full minimum toward
    // EDI, or an empty string toward XML.
    if (raw == null || raw.length() == 0)
      return (toEDI ? 
              Str.lpad("", rt.minimum(), dialect.getSymbol().charNumpad())
              : "");
    
    char sign = ' ';
    boolean dot = false;
    StrBuilder sb = new StrBuilder();
    for (int i = 0; i < raw.length(); i++)
    {
      char c = raw.charAt(i);
      // The grouping character is whichever of '.' and ',' is not the dialect's decimal mark, and
      // it is skipped wherever it appears.
      if (c == comma) continue;
      // A sign is taken only once and only at the first or last position; any other sign falls
      // through and is reported as error 62 with its index.
      if (sign == ' ' && (i == 0 || i+1 == raw.length()) && (c == '+' || c == '-'))
        sign = c;
      else if (!dot && c == period) 
      {
        dot = true;
        sb.append('.');
      }
      else
      {  
        // Toward XML, each character after the decimal point lowers the scale, so "12.34" with
        // scale 2 reaches rescale with scale 0.
        if (dot && !toEDI) scale--;
        if (c >= '0' && c <= '9')
        {
          // Leading zeros are dropped while nothing has been kept yet, so "0042" keeps "42" and
          // "0.5" keeps ".5".
          if (sb.length() > 0 || c != '0')
            sb.append(c);
        }
        else
          dialect.getEDI().error(62, context, CharHelpers.toError(c), "" + i, raw);
      }
    }
    if (!toEDI && sign == '-') sb.insert(0, '-');
    // Input that keeps no characters becomes "0"; otherwise the digits are rescaled by the negated
    // scale toward EDI and by the remaining scale toward XML.
    String s = (sb.length() == 0 ? "0" :
                (toEDI ? Numbers.rescale(sb.toString(), -scale, '.', true) : Numbers.rescale(sb.toString(), scale, '.', true)));
    // For example, a minimum of 8 leaves 7 positions for digits before the trailing sign.
    int min = rt.minimum() - 1; // this epsilon accounts for the sign character
    // The checked length leaves out a leading minus and, toward XML only, the decimal point.
    int len = s.length() - (!toEDI && s.indexOf('.') > -1 ? 1 : 0) - (s.startsWith("-") ? 1 : 0);
    if (len > min && dialect.getEDI().getCheckLength())
      dialect.getEDI().error(5, context, "" + raw.length(), 
                             "" + rt.minimum(), null, context.getElementName(), "" + raw.length());
    if (toEDI)
    {
      s = Str.lpad(s, min, dialect.getSymbol().charNumpad());
      // The sign goes last: '-' for negatives, otherwise '+' or a space depending on the dialect's
      // plus-sign setting.
      s += (sign == '-' ? '-' : (dialect.getEDI().usePlusSign() ? '+' : ' '));
    }
    else if (period != '.') // no need to scan unless converting the period character
      s = s.replace('.', period);
    return s;
  }
}
