/*
 * Base for X12 element types, giving them a shared length check on the converted value and a digit
 * counter used when zero-filling numbers.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;

public abstract class X12ProtoType extends ProtoType
{
  protected boolean validateCookedSize(Dialect dialect, Runtype rt, EDIContext context, String value)
    throws ConverterException
  {
    // When the dialect's length checks are off, the value always passes. With no dialect the
    // checks still run but nothing is reported, so only the return value shows a failure.
    if (dialect != null && !dialect.getEDI().getCheckLength())
      return true;
    // an empty value is always accepted here; only non-empty values
    // are checked against the minimum length
    if (value.length() != 0 && value.length() < Math.max(1, rt.minimum()))
    {
      if (dialect != null)
        dialect.getEDI().error(6, context, "" + value.length(),
          "" + rt.minimum());
      return false;
    }
    if (rt.maximum() > 0 && value.length() > rt.maximum())
    {
      if (dialect != null)
        dialect.getEDI().error(5, context, "" + value.length(),
          "" + rt.maximum());
      return false;
    }
    return true;
  }

  protected int digits(CharSequence buf)
  {
    // Counts ASCII digits anywhere in the text, ignoring sign and decimal point, so "-12.50" gives
    // 4.
    int i, count;
    for (i = buf.length() - 1, count = 0; i >= 0; i--)
    {
      char c = buf.charAt(i);
      if (c >= '0' && c <= '9')
        count++;
    }
    return count;
  }
}
