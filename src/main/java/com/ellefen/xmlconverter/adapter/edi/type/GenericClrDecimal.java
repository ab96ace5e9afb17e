/*
 * Converts between a decimal string and a 16-byte layout held one byte per char. Bytes 0–11 hold a
 * 96-bit unsigned magnitude as three little-endian 32-bit words, byte 14 the number of fraction
 * digits, and bit 0x80 of byte 15 the sign. toEDI strips signs and the point, parses the digits as
 * a BigInteger and splits it into words. toXML rebuilds the magnitude from the words, applies sign
 * and scale and prints plain decimal. Parse and range failures go to the dialect's EDI error
 * channel, and the value is then written as zero.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

import java.math.BigDecimal;
import java.math.BigInteger;

public class  GenericClrDecimal extends ProtoType {

  public GenericClrDecimal() {
    m_scale = SCALE_IS_FIXED;
  }

  public String getExternalName() {  return "CLR-DECIMAL"; }
  public String getInternalName() {  return "nclr"; }
  public String getJavaType()  { return "BigDecimal"; }
  public String getDescription() { return "CLR DECIMAL from .NET"; }
  public int length() { return 16; }
  public char[] padding() { return new char[] { '0', '\uffff' }; }
  public String sample(Runtype rt) { return ""; }
  public DataTypeFacet[] getFacets() { return FACETS; }

  // Implementation

  public String toEDI(Dialect dialect, Runtype rt, String xml, EDIContext context)
          throws ConverterException {

    // Any '-' anywhere makes the value negative; the magnitude is built from the digits alone.
    boolean negative = (xml.indexOf('-') != -1);
    String n = xml.replaceAll("[-+ \t]", "");

    if (n.length() == 0) return Str.fill('\0', 16);

    int scale;
    BigInteger bi;
    try {
      int kpos = n.indexOf('.');
      // Scale is the count of digits after the point, so "12.345" gives kpos 2, scale 6 - 2 - 1 =
      // 3 and digits "12345".
      scale = (kpos == -1) ? 0 : n.length() - kpos - 1;
      n = n.replaceAll("\\.", "");
      bi = new BigInteger(n);
    } catch(NumberFormatException e) {
      // Unparsable input raises error 12 and is written as zero with scale 0.
      dialect.getEDI().error(12, e, context, xml);
      bi = BigInteger.ZERO;
      scale = 0;
    }

    int b1 = bi.and(TWO_TO_THE_32ND_MINUS_ONE).intValue();
    int b2 = bi.shiftRight(32).and(TWO_TO_THE_32ND_MINUS_ONE).intValue();
    int b3 = bi.shiftRight(64).and(TWO_TO_THE_32ND_MINUS_ONE).intValue();
    BigInteger topwords = bi.shiftRight(96);

    // A magnitude needing more than 96 bits raises error 169 and is written as zero, while the
    // sign and scale bytes are still set.
    if (topwords.compareTo(BigInteger.ZERO) != 0) {
      dialect.getEDI().error(169, context, xml, dialect.translateInternalToExternalType(rt.type()));
      b1 = 0;
      b2 = 0;
      b3 = 0;
    }

    char[] cbuf = new char[16];
    cbuf[0] = (char)((b1 >> 0) & 0xff);
    cbuf[1] = (char)((b1 >> 8) & 0xff);
    cbuf[2] = (char)((b1 >> 16) & 0xff);
    cbuf[3] = (char)((b1 >> 24) & 0xff);
    // Java masks int shift counts to five bits, so shifts of 32, 40, 48 and 56 take b2's bytes
    // from bits 0, 8, 16 and 24.
    cbuf[4] = (char)((b2 >> 32) & 0xff);
    cbuf[5] = (char)((b2 >> 40) & 0xff);
    cbuf[6] = (char)((b2 >> 48) & 0xff);
    cbuf[7] = (char)((b2 >> 56) & 0xff);
    cbuf[8] = (char)((b3 >> 0) & 0xff);
    cbuf[9] = (char)((b3 >> 8) & 0xff);
    cbuf[10] = (char)((b3 >> 16) & 0xff);
    cbuf[11] = (char)((b3 >> 24) & 0xff);
    cbuf[12] = (char)(0);
    cbuf[13] = (char)(0);
    cbuf[14] = (char)scale;
    cbuf[15] = (char)(negative ? 0x80 : 0x0);
    return new String(cbuf);
  }

  public String[] toXML(Dialect dialect, Runtype rt, String edi, EDIContext context)
          throws ConverterException {

    String derror[] = validateRawSize(dialect, rt, context, edi);
    if (derror != null) return derror;

    // Each word is read little-endian. An int shifted left by 24 turns negative when its byte is
    // 0x80 or more, and widening to long keeps it negative. For example, byte 3 = 0x80 gives
    // -2^31, and adding 2^32 below turns that into 2^31.
    long b1 = (unsigned(edi, 0) << 0) | (unsigned(edi, 1) << 8) | (unsigned(edi, 2) << 16) | (unsigned(edi, 3) << 24);
    long b2 = (unsigned(edi, 4) << 0) | (unsigned(edi, 5) << 8) | (unsigned(edi, 6) << 16) | (unsigned(edi, 7) << 24);
    long b3 = (unsigned(edi, 8) << 0) | (unsigned(edi, 9) << 8) | (unsigned(edi, 10) << 16) | (unsigned(edi, 11) << 24);
    if (b1 < 0) b1 += TWO_TO_THE_32ND;
    if (b2 < 0) b2 += TWO_TO_THE_32ND;
    if (b3 < 0) b3 += TWO_TO_THE_32ND;

    BigDecimal b3withb2 = new BigDecimal(BigInteger.valueOf(b3).shiftLeft(64));
    BigDecimal b2withb1 = new BigDecimal(BigInteger.valueOf(b2).shiftLeft(32));
    BigDecimal b1only = new BigDecimal(BigInteger.valueOf(b1));
    BigDecimal number = b3withb2.add(b2withb1).add(b1only);

    boolean negative = (unsigned(edi, 15) & 0x80) != 0;
    if (negative) number = number.negate();

    int scale = unsigned(edi, 14);
    // For example, magnitude 12345 with scale byte 3 gives 12.345.
    if (scale != 0) number = number.movePointLeft(scale);
    try {
      return new String[] { number.toPlainString(), null };
    } catch(Exception e) {
      throw new InvalidFormatException(e.getMessage(), e);
    }
  }

  /**
   * Keeps only the low eight bits of the char; the added 256 does not change that result.
   */
  private static int unsigned(String s, int offset) { return ((0 + 256 + s.charAt(offset)) & 255); }

  // Data

  public static final DataTypeFacet[] FACETS = new DataTypeFacet[] { DataTypeFacet.SAMPLE };
  private static final long TWO_TO_THE_32ND = (1L<<32);
  private static final BigInteger TWO_TO_THE_32ND_MINUS_ONE = BigInteger.valueOf((1L<<32)-1);

}
