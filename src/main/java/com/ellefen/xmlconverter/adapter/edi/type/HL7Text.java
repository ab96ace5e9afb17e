/*
 * Carries HL7 TX text data through unchanged in both directions, so leading and trailing
 * whitespace are kept. Null becomes an empty string, and only the runtype maximum is checked,
 * through HL7ProtoType's validateCookedSize.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class HL7Text extends HL7ProtoType {

  public String getExternalName() {
    return "TX";
  }

  public String getInternalName() {
    return "w";
  }

  public String getJavaType() {
    return "String";
  }

  public String getDescription() {
    return "Text Data";
  }

  public int length() {
    return -1;
  }

  public char[] padding() {
    return new char[]{0xFFFF, ' '};
  }

  public DataTypeFacet[] getFacets() {
    return FACETS;
  }

  public static final DataTypeFacet[] FACETS =
   new DataTypeFacet[]{};

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    String cooked = (raw == null) ? "" : raw;
    // The result of the check is not used; a value over the maximum is reported and then returned
    // as it is.
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    String cooked = (raw == null) ? "" : raw;
    validateCookedSize(dialect, rt, context, cooked);

    // Only the first element is filled; the second stays null, as in the other HL7 types here.
    return new String[]{cooked, null};
  }

  public String sample(Runtype rt) {
    return "";
  }

}
