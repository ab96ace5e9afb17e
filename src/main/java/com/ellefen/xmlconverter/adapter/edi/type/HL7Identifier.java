/*
 * Handles the HL7 ID coded-value element the same way in both directions: a null value becomes an
 * empty string, surrounding whitespace is trimmed with Str.trimWhitespace, and the result is
 * checked against the runtype maximum by the inherited HL7ProtoType length check.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class HL7Identifier extends HL7ProtoType {

  public String getExternalName() {
    return "ID";
  }

  public String getInternalName() {
    return "h";
  }

  public String getJavaType() {
    return "String";
  }

  public String getDescription() {
    return "Coded Value for HL7-Defined Tables";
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
    String cooked = (raw == null) ? "" : Str.trimWhitespace(raw);
    // The boolean result of the check is not used, so unless the error handler throws, the trimmed
    // value is returned even when it is over the maximum.
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    String cooked = (raw == null) ? "" : Str.trimWhitespace(raw);
    validateCookedSize(dialect, rt, context, cooked);
    return new String[]{cooked, null};
  }

  public String sample(Runtype rt) {
    return "";
  }

}
