/*
 * Passes HL7 general timing specification (GTS) values through as plain strings, without
 * interpreting their structure. In each direction a null value becomes empty, goes through the
 * inherited validateCookedSize, and is returned unchanged. toXML puts it in the first element with
 * a null second element. The facet list is empty and the sample is empty.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class HL7GeneralTimingSpec extends HL7ProtoType {

  @Override
  public String getExternalName() {
    return "GTS";
  }

  @Override
  public String getInternalName() {
    return "g";
  }

  @Override
  public String getJavaType() {
    return "String";
  }

  @Override
  public String getDescription() {
    return "General Timing Specification";
  }

  @Override
  public int length() {
    return -1;
  }

  @Override
  public char[] padding() {
    return new char[] { (char) -1, ' ' };
  }

  @Override
  public DataTypeFacet[] getFacets() { return FACETS; }
  public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
  };

  @Override
  public String toEDI(Dialect dialect, Runtype rt, String cooked, EDIContext context) throws ConverterException {
    cooked = cooked == null ? "" : cooked;
    // Validation happens before the value is returned, so whatever that call raises reaches the
    // caller instead of a converted value.
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String cooked, EDIContext context) throws ConverterException {
    cooked = cooked == null ? "" : cooked;
    validateCookedSize(dialect, rt, context, cooked);
    return new String[] { cooked, null };
  }

  @Override
  public String sample(Runtype rt) {
    return "";
  }

}
