/*
 * Passes HL7 TN telephone values through unchanged in both directions, with no trimming and no
 * check of the digits or their format. Only null is replaced by an empty string, and the length is
 * checked against the runtype maximum by HL7ProtoType's validateCookedSize.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class HL7Telephone extends HL7ProtoType {

  public String getExternalName() {
    return "TN";
  }

  public String getInternalName() {
    return "p";
  }

  public String getJavaType() {
    return "String";
  }

  public String getDescription() {
    return "Telephone Number";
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
    // Whitespace counts toward the length, since nothing is trimmed before the check, and a value
    // that is too long is still returned after the error is reported.
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    String cooked = (raw == null) ? "" : raw;
    validateCookedSize(dialect, rt, context, cooked);
    return new String[]{cooked, null};
  }

  public String sample(Runtype rt) {
    return "";
  }

}
