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

public class  GenericComp3 extends ProtoType {

  public String getExternalName() { return "COMP-3"; }
  public String getInternalName() { return "nc3"; }
  public String getJavaType()    { return "BigDecimal"; }
  public String getDescription() { return "Comp-3 Number"; }
  public int length()            { return -1; }
  public char[] padding()        { return new char[] { '0', '\uffff' }; }
  public String sample(Runtype rt) { return ""; }
  public DataTypeFacet[] getFacets() { return FACETS; }

  // Implementation

  public String toEDI(Dialect dialect, Runtype rt, String xml, EDIContext context)
          throws ConverterException {
    GenericRuntype grt = (GenericRuntype)rt;
    if (xml == null || xml.length() == 0) return "";

    char positive   = (grt.getPositive() =='\uffff') ? 0xc : grt.getPositive();
    char negative   = (grt.getNegative() =='\uffff') ? 0xd : grt.getNegative();
    char unsigned   = (grt.getUnSign()   =='\uffff') ? 0xf : grt.getUnSign();
    // A '-' anywhere selects the negative code; otherwise signed fields get the positive code and
    // unsigned fields the unsigned code.
    int sign        = (xml.indexOf('-') > -1) ? negative : ((grt.getSigned()) ? positive : unsigned);

    String n = Numbers.rescale(Str.remove(xml, "+-, \r\n\t"), rt.scale(), '.', true);

    // A point still present after rescaling means fraction digits beyond the field scale; warning
    // 75 is raised and those digits are dropped.
    int kpos = n.indexOf('.');
    if (kpos != -1) {
      dialect.getEDI().warning(75, context, xml);
      n = n.substring(0, kpos);
    }

    if (!grt.getSigned() && sign == negative) {
      dialect.getEDI().error(173, context, xml);
      sign = unsigned;
    }

    // Each byte holds two digits, less one nybble when a sign is kept, so a 4-byte field with a
    // sign nybble takes at most 7 digits.
    int maxdigits = ((rt.minimum()*2) - (grt.useSignNybble() ? 1 : 0));
    if (n.length() > maxdigits) {
      dialect.getEDI().error(5, context, "" + n.length(), "" + maxdigits);
      return Str.fill(' ',rt.minimum());
    }

    char data[] = new char[rt.minimum()];
    int pos = data.length - 1;
    boolean low = true;

    // The sign takes the low nybble of the last byte, so the final digit goes into that byte's
    // high nybble.
    if (grt.useSignNybble()) {
      data[pos] = (char) sign;
      low = false;
    }

    // Low steps overwrite the byte with the digit; high steps OR the digit into bits 4–7 and move
    // one byte left. For example, "123" in 2 bytes with code C sets byte 1 to 0x0C and then 0x3C,
    // and byte 0 to 0x02 and then 0x12. Unused leading bytes stay zero.
    for(int p = n.length() - 1; p >= 0; p--) {
      if (low) {
        data[pos] = (char) (n.charAt(p) - '0');
      } else {
        data[pos--] |= ((char)(n.charAt(p) - '0')) * 16;
      }
      low = !low;
    }
    return new String(data);
  }

  public String[] toXML(Dialect dialect, Runtype rt, String edi, EDIContext context)
          throws ConverterException {
    GenericRuntype grt = (GenericRuntype)rt;

    int len = edi.length();
    if (len == 0) return new String[] {"",null};

    char [] data = edi.toCharArray();
    // A field made only of spaces, or only of '@', reads as empty.
    if (data[0] == ' ' || data[0] == '@') {
      for(int i=1; i<=len; i++) {
        if (i == len) return new String[] {"",null};
        if (data[i] != data[0]) break;
      }
    }

    int reserved = (grt.useSignNybble() ? 1 : 0);
    StrBuilder sb = new StrBuilder(len * 2 + reserved);
    char recover = '*';
    char unsigned = (grt.getUnSign() == '\uffff') ? 0xf : grt.getUnSign();
    char positive = (grt.getPositive() == '\uffff') ? 0xc : grt.getPositive();
    // With no negative facet, both B and D count as negative.
    char negative = (grt.getNegative() == '\uffff') ? 0xb : grt.getNegative();
    char negative2 = (grt.getNegative() == '\uffff') ? 0xd : '\uffff';

    boolean neg = false;
    int sign = data[len-1] & 0xf;
    if (reserved != 0) {
      if (grt.getNegative() == '\uffff') {
        neg = (sign == negative || sign == negative2);
      } else {
        neg = (sign == grt.getNegative());
      }
    } else {
      // Without a sign nybble, a low nybble below 10 is the last digit; it is held in recover and
      // appended after the others. Any other code raises 173 and, if it is a known sign code, is
      // treated as a sign.
      if (sign < 10) {
        recover = (char) ('0' + sign);
        sign = unsigned;
      } else {
        dialect.getEDI().error(173, context, hexify(data));
        if (sign == positive || sign == negative || sign == negative2 || sign == unsigned) reserved = 1;
        if (sign == negative || sign == negative2) neg = true;
      }
    }

    if (neg && !grt.getSigned()) dialect.getEDI().error(173, context, hexify(data));

    if (neg || ((grt.getSigned() && sign == positive) || (!grt.getSigned() && sign == unsigned))) {
      // negative, or sign nybble matches the declared signedness; nothing to adjust
    } else if (grt.getSigned() && sign == unsigned) {
      dialect.getEDI().warning(173, context, hexify(data));
      sign = positive;
    } else if (!grt.getSigned() && sign == positive) {
      dialect.getEDI().warning(173, context, hexify(data));
      sign = unsigned;
    } else if (!grt.getSigned() && sign <= 9) {
      dialect.getEDI().warning(174, context, hexify(data));
      recover = (char) ('0' + sign);
    } else {
      dialect.getEDI().error(174, context, hexify(data));
    }

    if (neg) sb.append('-');
    for(int pos=0; pos<len-1; pos++) {
      char c = (char) ((((data[pos] & 0xf0) >> 4)) + '0');
      // Leading zeros are dropped: a zero is appended only after some other digit has followed the
      // optional '-'.
      if (c != '0' | sb.length() > (neg ? 1 : 0)) sb.append(c);
      c = (char) ((data[pos] & 0x0f) + '0');
      if (c != '0' | sb.length() > (neg ? 1 : 0)) sb.append(c);
    }
    char c = (char) ((data[len-1] >> 4) + '0');  // high nybble of the last byte holds the final digit
    if (c >= '0' && c <= '9') sb.append(c);
    if (recover != '*') sb.append(recover);
    // Moves the decimal point back by the field scale.
    String n = Numbers.rescale(sb, -rt.scale(), '.', true);
    return new String[] { n, null };
  }

  // Data

  public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
    DataTypeFacet.POSITIVE, DataTypeFacet.NEGATIVE,
    DataTypeFacet.UNSIGN, DataTypeFacet.SAMPLE,
    DataTypeFacet.SIGNED, DataTypeFacet.SCALE,
    DataTypeFacet.SYGNABLE
  };

}
