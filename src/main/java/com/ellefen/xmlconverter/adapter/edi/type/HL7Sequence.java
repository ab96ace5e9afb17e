/*
 * Converts HL7 SI sequence IDs in both directions through doNumber. doNumber keeps only the digits
 * of the input, skips space, tab, CR and LF wherever they occur, and reports any other character.
 * Leading zeros are then dropped while the digit string is longer than four, and a result still
 * over four digits is reported as a length error. The four-digit limit is fixed here and does not
 * depend on the runtype maximum or the length-check setting.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class HL7Sequence extends HL7ProtoType {

  public HL7Sequence() {
    m_scale = ProtoType.SCALE_IS_FIXED;
  }

  public String getExternalName() {
    return "SI";
  }

  public String getInternalName() {
    return "q";
  }

  public String getJavaType() {
    return "Short";
  }

  public String getDescription() {
    return "Sequence ID";
  }

  /**
   * Overrides the ProtoType default of false; the fixed scale set in the constructor also makes
   * isNumeric() true.
   */
  public boolean isUnsignedNumeric() {
    return true;
  }

  public int length() {
    return -1;
  }

  public char[] padding() {
    return new char[]{'0', 0xFFFF};
  }

  public DataTypeFacet[] getFacets() {
    return FACETS;
  }

  public static final DataTypeFacet[] FACETS =
   new DataTypeFacet[]{};

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    return doNumber(dialect, rt, context, raw);
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    return new String[]{doNumber(dialect, rt, context, raw), null};
  }

   public String sample(Runtype rt) {
     // Sample values come from Numbers.random with the bounds 1 and 9999, which stay within the
     // four-digit limit of doNumber.
     return Integer.toString(Numbers.random(1, 9999));
   }


   private String doNumber(Dialect dialect, Runtype rt, EDIContext context, String raw)
    throws ConverterException {
    char c;
    String cooked = (raw == null) ? "" : raw;
    StrBuilder sb = new StrBuilder(cooked.length());
    for (int pos = 0; pos < cooked.length(); pos++) {
      c = raw.charAt(pos);
      // Whitespace is dropped even between digits, so "1 2" becomes "12"; any other non-digit
      // reports error 32 and is also left out of the result.
      if ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n')) ;
      else if ((c >= '0') && c <= '9') {
        sb.append(c);
      } else dialect.getEDI().error(32, context, "SI(SequenceID)", CharHelpers.toError(c), ""+pos, cooked, rt.code());
    }
    // Only zeros beyond four digits are removed: "000123" becomes "0123", while "0012" stays as it
    // is.
    while (sb.length() > 4 && sb.charAt(0) == '0')
      sb.deleteCharAt(0);
    //*** Check length of data ***************
    if (sb.length() > 4)
      dialect.getEDI().error(1029, context, Integer.toString(sb.length()), "4");
    return sb.toString();
  }

}
