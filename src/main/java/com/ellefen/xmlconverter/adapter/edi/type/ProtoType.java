/*
 * Base for the EDI element data types: each subclass names itself, converts values toEDI and
 * toXML, and supplies its own length, padding, sample and facets. The shared helpers check raw and
 * converted lengths, pad values up to the runtype minimum, choose a decimal separator, show
 * characters as text or hex, and build GMT date formats. Scale state lives in m_scale, which the
 * constructor sets from the facets and a subclass constructor may then replace.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class ProtoType {

  public abstract String getExternalName();
  public abstract String getInternalName();
  public abstract String getJavaType();

  public abstract String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException;

  public abstract String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException;

  public abstract int length();
  public abstract char[] padding();
  public abstract String sample(Runtype rt);
  public abstract DataTypeFacet[] getFacets();
  public abstract String getDescription();

  public int getScaleFactor() { return m_scale; }
  /**
   * Any marker other than WILL_NOT_SCALE, whether fixed or variable, makes the type count as
   * numeric.
   */
  public boolean isNumeric() { return (m_scale != WILL_NOT_SCALE); }
  public boolean isUnsignedNumeric() { return false; }


  protected int m_scale = WILL_NOT_SCALE;


  /**
   * Three distinct negative markers for m_scale: no scaling (the default), a scale taken from a
   * SCALE facet, and a fixed scale set by a subclass constructor.
   */
  public static final int WILL_NOT_SCALE   = -1000;
  public static final int VARIABLE_SCALE   = -1001;
  public static final int SCALE_IS_FIXED   = -1002;

  /**
   * getFacets() is the subclass override, called during construction; the subclasses shown return
   * a static array, so it is already set up. A SCALE facet switches the scale to VARIABLE_SCALE,
   * and a subclass constructor can still overwrite that afterwards.
   */
  public ProtoType() {
    DataTypeFacet[] facets = getFacets();
    for(DataTypeFacet dtf : facets) {
      if(dtf == DataTypeFacet.SCALE) {
          m_scale = VARIABLE_SCALE;
          break;
      }
    }
  }

  /**
   * Checks the raw data length against the fixed length of the type.
   */
  protected String[] validateRawSize(Dialect dialect, Runtype rt, EDIContext context, String raw)
    throws ConverterException {
    return validateRawSize(dialect, rt, context, raw, length());
  }


  protected String[] validateRawSize(Dialect dialect, Runtype rt, EDIContext context, String raw, int maxlen)
    throws ConverterException
  {
    // Returns {"", null} for empty input. When a fixed length is not met, it reports error 166 and
    // returns '*' repeated maxlen times, so maxlen 3 with "AB" gives "***". It returns null when
    // the caller should go on converting. A maxlen of -1 turns the length test off.
    if ((raw == null) || (raw.length() == 0))
      return new String[]{"",null};
    else if (maxlen != -1 && raw.length() != maxlen) {
      if (dialect != null)
        dialect.getEDI().error(166, context, dialect.translateInternalToExternalType(rt.type()), ""+maxlen, ""+raw.length());
      return new String[]{Str.fill('*', maxlen),null};
    }
    else return null;
  }


  /**
   * Checks the cooked data against the minimum and maximum lengths,
   * when length checking is enabled.
   */
  protected boolean validateCookedSize(Dialect dialect, Runtype rt, EDIContext context, String cooked)
    throws ConverterException {
    //*** Check for short length **************
    if (dialect != null && !dialect.getEDI().getCheckLength()) return true;
    // The minimum is at least 1, so an empty value fails even when the runtype minimum is 0, and a
    // maximum of -1 means there is no upper limit. With a null dialect the checks still run, but
    // nothing is reported.
    int minlen = rt.minimum() <= 1 ? 1 : rt.minimum();
    if (cooked.length() < minlen)  {
      if (dialect != null)
        dialect.getEDI().error(6, context, ""+cooked.length(), ""+minlen);
      return false;
    }
    //*** Check for long length ***************
    else if (rt.maximum() != -1 && cooked.length() > rt.maximum()) {
      if (dialect != null)
        dialect.getEDI().error(5, context, ""+cooked.length(), ""+rt.maximum());
      return false;
    }
    return true;
  }


  /**
   * Pads the value with spaces on the right up to the minimum length.
   */
  protected String padSpace(Runtype rt, String raw) {
    //*** Pad to minimum length ***********************************
    if ((!rt.isMandatory()) && (raw.length() == 0))
      return "";
    else if (raw.length() < rt.minimum())
      return Str.rpad(raw, rt.minimum(), ' ');
    else
      return raw;
  }


  /**
   * Pads the value with leading zeros up to the minimum length,
   * keeping a leading minus sign in front.
   */
  protected String padZero(Runtype rt, String raw) {
    //*** Pad to minimum length **********************************************
    if ((!rt.isMandatory()) && (raw.length() == 0))
      return "";
    else if (raw.length() < rt.minimum())
      if (raw.startsWith("-"))
        return '-' + Str.fill('0', rt.minimum() - raw.length()) + raw.substring(1);
      else
        return Str.fill('0', rt.minimum() - raw.length()) + raw;
    else
      return raw;
  }


  /**
   * Looks for the separator in this order: the GenericRuntype's own setting, then the dialect
   * symbol's peekDecimal, then '.'. At each step, 0xFFFF means not set.
   */
  protected char decimal(Dialect dialect, Runtype rt) {
    //*** Get Decimal Separator ********************************************
    char dec = (char)0xFFFF;
    if (rt instanceof GenericRuntype)
      dec = ((GenericRuntype)rt).getDecimalSeparator();
    if (dec == (char)0xFFFF)
      dec = dialect.getSymbol().peekDecimal();
    if (dec == (char)0xFFFF)
      dec = '.';
    return dec;
  }


  /**
   * Returns the characters as a string when all of them lie in 0x20..0x7E. Otherwise it returns
   * "0x" followed by a hex pair for the low byte of each character, so the high bits of non-ASCII
   * values are lost.
   */
  protected String hexify(char[] data) {
    //*** Is it all printables? ***********************************
    boolean ascii = true;
    for (int i=0; (i<data.length && ascii); i++)
      ascii = (data[i] >= 0x20 && data[i] < 0x7F);
    //*** Return string if so ******************
    if (ascii)
      return new String(data);
    else {
      StrBuilder sb = new StrBuilder(2+(data.length << 1));
      sb.append("0x");
      for (int i=0; i<data.length; i++)
        sb.append(Numbers.toHexPair((byte)data[i]));
      return sb.toString();
    }
  }




    //Short International Date Format
  public static final String ISO_SHORT = "yyyy-MM-dd";
    // Long International Date Format
  public static final String ISO_LONG = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

    /**
     * Builds a new GMT formatter on every call, so callers never share one SimpleDateFormat, which
     * is not thread-safe. An invalid pattern throws IllegalArgumentException from the constructor.
     */
    public static SimpleDateFormat buildSimpleDateFormat(String format) throws IllegalArgumentException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(GMT_TIME_ZONE);
        return sdf;
    }
}
