/*
 * Handles HL7 ST string data the same way in both directions: null becomes empty, and whitespace
 * is removed according to the EDI clean setting before the HL7ProtoType maximum-length check. The
 * toXML result carries the string in its first element and null in the second.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class HL7String extends HL7ProtoType {

  public String getExternalName() {
    return "ST";
  }

  public String getInternalName() {
    return "s";
  }

  public String getJavaType() {
    return "String";
  }

  public String getDescription() {
    return "String Data";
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
      String cooked1;
      if (raw == null) {
        cooked1 = "";
      } else {
        // With clean on, whitespace is trimmed from both ends; with it off, only trailing space,
        // tab, CR and LF are removed, so "  AB \n" becomes "  AB" and the leading indentation
        // survives.
        if (dialect.getEDI().getClean()) {
          cooked1 = Str.trimWhitespace(raw);
        } else {
          cooked1 = Str.rtrim(raw, " \t\r\n");
        }
      }
      // A value over the maximum is reported but still returned, because the boolean result of the
      // check is not used.
      validateCookedSize(dialect, rt, context, cooked1);

      return cooked1;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
      String cooked1;
      if (raw == null) {
        cooked1="";
      } else {
        if (dialect.getEDI().getClean()) {
          cooked1 = Str.trimWhitespace(raw);
        } else {
          cooked1 = Str.rtrim(raw, " \t\r\n");
        }
      }

      validateCookedSize(dialect, rt, context, cooked1);
      return new String[]{cooked1,null};
  }

   public String sample(Runtype rt) {
    return "";
   }

}
