/*
 * Implements the X12 time element type, "TM" externally and "t" internally. Both directions trim
 * whitespace at both ends and work out a target digit length from the Runtype bounds. They then
 * hand the value to the dialect's deduceTime with that length. When ISO date-time output is on,
 * toEDI also drops trailing zero seconds or fractions that the minimum length still allows.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class X12Time extends X12ProtoType {

  @Override
  public String getExternalName() {
    return "TM";
  }

  @Override
  public String getInternalName() {
    return "t";
  }
  
  @Override
  public String getJavaType() {
    return "Time";
  }
  
  @Override
  public String getDescription() {
    return "Time";
  }

  @Override
  public int length() {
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
    String cleaned = (val == null) ? "" : Str.trim(val, " \t\r\n");
    // An empty value is dropped only for an optional, variable-length element; mandatory or
    // fixed-length elements still go through deduceTime with a length.
    if ((cleaned.length() == 0) && !rt.isMandatory() && rt.minimum() != rt.maximum()) {
      return "";
    }
    int len;
    // Fixed length uses the maximum; otherwise the digit count is clamped to the range, e.g.
    // minimum 4 and maximum 8 give 4 for "1230", 6 for "123045" and 4 for "1".
    if (rt.minimum() == rt.maximum()) {
      len = rt.maximum();
    } else {
      len = Math.min(rt.maximum(), Math.max(rt.minimum(), Str.countDigits(cleaned)));
    }
    String cooked = dialect.deduceTime(cleaned, len, false, context)[0];
    if (dialect.getEDI().useISODateTime()) {
      // Trimming applies only when the result fills the maximum, and the switch key min*10+max
      // identifies the pair, e.g. 4 and 6 give 46.
      if (cooked.length() == rt.maximum()) {
        // drop trailing zero parts down to a length the minimum still allows
        switch (rt.minimum() * 10 + rt.maximum()) {
          case 46:
          case 68:
            // With bounds 4/6, "123000" becomes "1230"; with 6/8, "12304500" becomes "123045".
            if (cooked.endsWith("00")) {
              cooked = cooked.substring(0, rt.minimum());
            }
            break;
          case 48:
            // With bounds 4/8, "12300000" becomes "1230" and "12304500" becomes "123045"; the
            // four-zero test must come first or "12300000" would only shrink to six characters.
            if (cooked.endsWith("0000")) {
              cooked = cooked.substring(0, 4);
            } else if (cooked.endsWith("00")) {
              cooked = cooked.substring(0, 6);
            }
            break;
        }
      }
    }
    // Validation runs on the trimmed result, not the deduced full-length one.
    validateCookedSize(dialect, rt, context, cooked);
    return cooked;
  }

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String val, EDIContext context) throws ConverterException {
    String cleaned = (val == null) ? "" : Str.trim(val, " \t\r\n");
    int len;
    if (rt.minimum() == rt.maximum()) {
      len = rt.maximum();
    } else {
      len = Math.min(rt.maximum(), Math.max(rt.minimum(), Str.countDigits(val)));
    }
    // Unlike toEDI, which keeps only element 0, the whole deduceTime result array is returned.
    String[] cooked = dialect.deduceTime(cleaned, len, false, context);
    validateCookedSize(dialect, rt, context, cooked[0]);
    return cooked;
  }

  @Override
  public String sample(Runtype rt) {
    // Only the minimum length is passed to the sample generator.
    return Sample.randomTime(rt.minimum())[0];
  }

}
