/*
 * Normalises identifier values in both directions. Whitespace, including CR and LF, is trimmed,
 * only a leading run of digits and capital letters is kept, and the value is padded to the runtype
 * minimum. The first other character is reported through the EDI error call and cuts the value off
 * at that point.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class TradacomsIdentifier
extends TradacomsProtoType
{
  @Override
  public String     getExternalName()    { return "ID"; }
  @Override
  public String     getInternalName()    { return "i"; }
  @Override
  public String     getJavaType()         { return "String"; }
  @Override
  public String     getDescription()     { return "Identifier"; }
  @Override
  public int        length()           { return -1; }
  @Override
  public char[]     padding()          { return new char[] { '\uffff', ' ' }; }
  @Override
  public DataTypeFacet[] getFacets()        { return TradacomsIdentifier.FACETS; }
  public static final DataTypeFacet[] FACETS = new DataTypeFacet[] { DataTypeFacet.SAMPLE };

  @Override
  public String toEDI(
    final Dialect     dialect,
    final Runtype   rt,
    final String      raw,
    final EDIContext  context
  )
  throws ConverterException
  {
    String cooked = doID(dialect, rt, context, raw);
    // The size check sees the padded value, so any padding to the minimum has already been added.
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  @Override
  public String[] toXML(
    final Dialect     dialect,
    final Runtype   rt,
    final String      raw,
    final EDIContext  context
  )
  throws ConverterException
  {
    String cooked = doID(dialect, rt, context, raw);
    validateCookedSize(dialect, rt, context, cooked);
    return new String[] {cooked, null};
  }

  private String doID(
    final Dialect     dialect,
    final Runtype   rt,
    final EDIContext  context,
    final String      raw
  )
  throws ConverterException
  {
    final String      cooked      = raw == null ? "" : Str.trim(raw, " \t\r\n");
    char          c       = 0;
    boolean           nondigit    = false;
    final StrBuilder  sb      = new StrBuilder();

    // Lowercase letters count as invalid too, so "AB-12" is reported at '-' and leaves "AB", and
    // "ab" leaves an empty value.
    for (int pos = 0; pos < cooked.length(); ++pos)
    {
      c = cooked.charAt(pos);
      if ((c < '0' || c > '9') && (c < 'A' || c > 'Z'))
      {
        dialect.getEDI().error(
          80,
          context,
          "" + c,
          "ID",
          raw,
          null,
          rt.code()
        );
        break;
      }
      // Records whether any letter was kept; this decides on which side padding goes.
      nondigit  = nondigit || c < '0' || c > '9';
      sb.append(c);
    }

    // Values containing a letter are padded on the right and all-digit values on the left. With
    // minimum 5, "AB1" becomes "AB1  " and "42" becomes "   42", and a blank value counts as
    // all-digit.
    if (rt.minimum() > 0)
      while (sb.length() < rt.minimum())
      {
        if (nondigit)
          sb.append(' ');
        else
          sb.insert(0, ' ');
      }

    return sb.toString();
  }

  @Override
  public String sample(final Runtype rt)
  {
    return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
  }
}
