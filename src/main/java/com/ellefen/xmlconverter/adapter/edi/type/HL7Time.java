/*
 * Converts HL7 TM time values by turning null into an empty string and delegating to
 * HL7DateTime.doDateTimeImpl with the type code 't'. toEDI uses the first element of that result,
 * and toXML chooses between the two elements it returns according to the EDI useISODateTime
 * setting.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class HL7Time extends CargoProtoType {

  public String getExternalName() {
    return "TM";
  }

  public String getInternalName() {
    return "t";
  }

  public String getJavaType() {
    return "Time";
  }

  public String getDescription() {
    return "Time";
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
      // The cast requires the dialect to be an HL7 instance; any other Dialect throws
      // ClassCastException here and in toXML.
      return HL7DateTime.doDateTimeImpl((HL7)dialect, context, 't', cooked, rt)[0];
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
      String cooked = (raw == null) ? "" : raw;
      String[] result = HL7DateTime.doDateTimeImpl((HL7)dialect, context,'t', cooked, rt);
 
      // With ISO output on, the second result element becomes the XML value and the second slot is
      // set to null; otherwise the array is returned just as doDateTimeImpl produced it.
      if(dialect.getEDI().useISODateTime())
        return new String[]{result[1],null};
      else
        return result;
  }

  public String sample(Runtype rt) {
    return "";
  }

}
