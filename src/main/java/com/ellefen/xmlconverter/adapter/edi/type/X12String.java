/*
 * Implements the X12 alphanumeric element type, named "AN" externally and "s" internally. Both
 * directions turn null into an empty string and strip only trailing space, tab, CR and LF, so
 * leading whitespace survives. toEDI then pads and validates the value, while toXML only reports
 * values over the maximum length. sample builds random test text within the Runtype bounds.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class X12String extends X12ProtoType {

  @Override
  public String getExternalName() {
    return "AN";
  }

  @Override
  public String getInternalName() {
    return "s";
  }
  
  @Override
  public String getJavaType() {
    return "String";
  }
  
  @Override
  public String getDescription() {
    return "String";
  }

  @Override
  public int length() {
    // No fixed length is declared; the size rules come from the Runtype minimum and maximum that
    // toEDI and toXML receive.
    return -1;
  }

  @Override
  public char[] padding() {
    return new char[] { '\uffff', ' '};
  }

  @Override
  public DataTypeFacet[] getFacets() {
    return FACETS;
  }

  public static final DataTypeFacet[] FACETS =
          { DataTypeFacet.SAMPLE};

  @Override
  public String toEDI(Dialect dialect, Runtype rt, String val, EDIContext context) throws ConverterException {
    String cooked = (val == null) ? "" : Str.rtrim(val, " \t\r\n");
    // Padding runs before validateCookedSize, so the size check sees the padded value that will
    // actually be written.
    cooked = padSpace(rt, cooked);
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String val, EDIContext context) throws ConverterException {
    String cooked = (val == null) ? "" : Str.rtrim(val, " \t\r\n");
    // The check runs only when the dialect has length checking on and the maximum is positive, so
    // a maximum of 0 or less sets no upper bound here.
    if (dialect.getEDI().getCheckLength() && (rt.maximum() > 0)
            && (cooked.length() > rt.maximum())) {
      // value longer than the allowed maximum
      dialect.getEDI().error(5, context,
              "" + cooked.length(), "" + rt.maximum());
    }
    // The second slot of the result is always null for this type.
    return new String[] { cooked, null };
  }

  @Override
  public String sample(Runtype rt) {
    int size = rt.maximum();
    // Samples are capped at 50 characters unless the minimum is larger: maximum 80 with minimum 2
    // gives 50, and maximum 80 with minimum 60 gives 60.
    if (size > 50) {
      size = Math.max(rt.minimum(), 50);
    }
    return Sample.randomString(rt.minimum(), size, false, true)[0];
  }

}
