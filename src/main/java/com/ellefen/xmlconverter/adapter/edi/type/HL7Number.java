/*
 * Checks HL7 NM numeric text without reformatting it: both directions go through doNumber, which
 * trims whitespace, accepts one leading sign, digits and at most one decimal point, and then
 * applies the HL7ProtoType maximum-length check. The value returned is the trimmed input itself,
 * not a normalized number.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class HL7Number extends HL7ProtoType {

  public HL7Number() {
    // This runs after ProtoType's constructor, so it replaces the scale marker chosen there and
    // makes isNumeric() true.
    m_scale = ProtoType.SCALE_IS_FIXED;
  }

  public String getExternalName() {
    return "NM";
  }

  public String getInternalName() {
    return "n";
  }

  public String getJavaType() {
    return "BigDecimal";
  }

  public String getDescription() {
    return "Numeric";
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
    return "";
   }


   private String doNumber(Dialect dialect, Runtype rt, EDIContext context, String raw)
    throws ConverterException {
    String cooked = Str.trimWhitespace(raw);
    if ((cooked == null) || (cooked.length() == 0)) return cooked;
    boolean dec = false;
    int pos = 0;
    // A single '+' or '-' is accepted only as the first character, so the scan of "-12.5" starts
    // at index 1; a sign anywhere else is reported by error 32.
    if ((cooked.length() > 0) && ((cooked.charAt(0) == '+') || (cooked.charAt(0) == '-'))) pos++;
    while (pos < cooked.length()) {
      char c = cooked.charAt(pos);
      // Any non-digit other than '.' reports error 32 with the character and its index, but the
      // scan goes on, so each bad character can be reported.
      if ((c < '0') || (c > '9')) {
        if (c == '.') {
          // A second decimal point reports error 12 and returns at once, skipping the length
          // check; "1.2.3" comes back unchanged.
          if (dec) {
            dialect.getEDI().error(12, context, cooked, null, null, null, rt.code());
            return cooked.toString();
          }
          else dec = true;
        } else
          dialect.getEDI().error(32, context, "NM(Numeric)", Character.toString(c), Integer.toString(pos), cooked.toString(), rt.code());
      }
      pos++;
    }
    //*** Check length of data ***************
    validateCookedSize(dialect, rt, context, cooked);
     return cooked;
   }

}
