/*
 * Converts unsigned numeric AL3 fields between EDI and XML, using an implied decimal scale fixed
 * at construction. When doMove declines, doNumber skips grouping characters, drops leading zeros,
 * rescales the digits and checks their length against the field minimum. Unlike the signed type,
 * no sign position is reserved, so the EDI value is left-padded to the full minimum.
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

public class AL3Unsigned extends AL3ProtoType 
{
  private String m_internal;
  private String m_external;
  private String m_javatype;

  /**
   * Scale 0 gives "u" with BigInteger; scale 3 gives "u3", external "N3" and BigDecimal.
   */
  public AL3Unsigned(int scale)
  {
    m_scale    = scale;
    m_internal = (scale == 0 ? "u"            : "u" + scale); // unsigned
    m_external = (          "N" + scale);                     // numeric
    m_javatype = (scale == 0 ? "BigInteger"   : "BigDecimal");
  }

  public String getExternalName()     { return m_external; }
  public String getInternalName()     { return m_internal; }
  public String getJavaType()         { return m_javatype; }
  public String getDescription()      { return "Unsigned Numeric"; }
  public boolean isUnsignedNumeric()  { return true;       }
  public int    length()              { return -1;         }
  public char[] padding()             { return new char[] {'0', '\uffff'}; }

  public DataTypeFacet[] getFacets() { return FACETS; }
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
    return new String[] { doNumber(false, dialect, rt, context, raw), null };
  }

  public String sample(Runtype rt)
  {
    return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), false)[0];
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
      // A lone sign counts as empty input, the same as null.
      if (raw.length() == 1 && (raw.charAt(0) == '+' || raw.charAt(0) == '-')) 
        raw = "";
      // A minus anywhere is reported as error 173. If processing goes on, the loop below meets it
      // as a non-digit and reports it again as error 62.
      if (raw.indexOf('-') > -1)
        dialect.getEDI().error(173, context, raw);
    }
    // Empty input gives the numeric pad character repeated to the minimum toward EDI, and an empty
    // string toward XML.
    if (raw == null || raw.length() == 0)
      return (toEDI ? 
              Str.lpad("", rt.minimum(), dialect.getSymbol().charNumpad()) 
              : "");
    
    // this is similar to signed numbers but has no sign
    boolean dot = false;
    StrBuilder sb = new StrBuilder();
    for (int i = 0; i < raw.length(); i++)
    {
      char c = raw.charAt(i);
      // The grouping character, whichever of '.' and ',' is not the decimal mark, is skipped
      // wherever it appears.
      if (c == comma) continue;
      if (!dot && c == period) 
      {
        dot = true;
        sb.append('.');
      }
      else
      {  
        // Toward XML, each character after the point lowers the scale, so "1.25" with scale 2 is
        // rescaled with scale 0.
        if (dot && !toEDI) scale--;
        if (c >= '0' && c <= '9')
        {
          // Leading zeros are skipped until a nonzero digit or the point has been kept, so "007"
          // keeps "7".
          if (sb.length() > 0 || c != '0') sb.append(c);
        }
        else
          dialect.getEDI().error(62, context, CharHelpers.toError(c), "" + i, raw);
      }
    }
    // Input that keeps no characters becomes "0"; otherwise EDI rescales by the negated scale and
    // XML by whatever scale remains.
    String s = (sb.length() == 0 ? "0" : 
                (toEDI ? Numbers.rescale(sb.toString(), -scale, '.', true) 
                       : Numbers.rescale(sb.toString(),  scale, '.', true)));
    int min = rt.minimum();
    // The decimal point does not count toward the length in the XML direction.
    int len = (!toEDI && s.indexOf('.') > -1 ? s.length() - 1 : s.length());
    if (len > min && dialect.getEDI().getCheckLength())
      dialect.getEDI().error(5, context, "" + len, "" + rt.minimum(), 
                             null, context.getElementName(), "" + len);
    if (toEDI)
    {
      s = Str.lpad(s, min, dialect.getSymbol().charNumpad());
    }
    else if (period != '.') // no need to scan unless converting the period character
      s = s.replace('.', period);
    return s;
  }
}
