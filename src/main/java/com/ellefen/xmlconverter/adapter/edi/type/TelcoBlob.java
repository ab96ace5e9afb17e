/*
 * Treats a binary element as hex text on the XML side. toEDI decodes each pair of hex digits into
 * one char per byte, and toXML encodes the low byte of each char as two uppercase hex digits, so
 * the XML form is twice as long as the EDI form.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;

public class TelcoBlob extends ProtoType {

  public String getExternalName() {
    return "B";
  }

  public String getInternalName() {
    return "b";
  }

  public String getJavaType() {
    return "String";
  }

  public String getDescription() {
    return "Binary String";
  }

  public int length() {
    return -1;
  }

  public char[] padding() {
    return new char[]{0xFFFF, 0x00};
  }

  public String sample(Runtype rt) {
    return "RERYQw==";
  }

  public DataTypeFacet[] getFacets() {
    return FACETS;
  }

  public static final DataTypeFacet[] FACETS =
    new DataTypeFacet[]{DataTypeFacet.SAMPLE};

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    int need = 0;
    int size = 0;
    raw = raw.trim();
    // An odd digit count reports error 172 and adds a '0': "ABC" becomes "ABC0" and decodes to two
    // chars, 0xAB and 0xC0.
    need = raw.length() % 2;
    size = (raw.length() + need) >> 1;
    if (need > 0) {
      dialect.getEDI().error(172, context, dialect.translateInternalToExternalType(rt.type()), " ("+need+" short)");
      raw += '0';
    }
    char[] cbuf = new char[size];
    int used = 0;
    int c1, c2, bad = -1;
    for (int i=0; i < raw.length(); i += 2) {
      c1 = AdapterHelpers.isHexChar(raw.charAt(i));
      c2 = AdapterHelpers.isHexChar(raw.charAt(i+1));
      // An isHexChar result outside 0..15 records the bad index and stops decoding; the chars of
      // cbuf that were not yet filled stay '\0' in the returned string.
      if (c1 < 0 || c1 > 0xF){
        bad = i;
        break;
      } else if (c2 < 0 || c2 > 0xF) {
        bad = i+1;
        break;
      } else {
        cbuf[used++] = (char)((c1 * 16) + c2);
      }
    }
    if(bad != -1){
      dialect.getEDI().error(32, context, hexify(raw.toCharArray()), CharHelpers.toError(raw.charAt(bad)), ""+bad, ""+raw.length());
    }
    return new String(cbuf);
}

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
      throws ConverterException {
    char[] cbuf = new char[raw.length() << 1];
    int used = 0;;
    for (int i=0; i<raw.length(); i++) {
      // Keeps only the low eight bits of each char, so a char 0x1C0 encodes the same as 0xC0, as
      // "C0".
      int c = (raw.charAt(i)+256)&0xFF;
      cbuf[used++] = "0123456789ABCDEF".charAt((c&0xF0) >> 4);
      cbuf[used++] = "0123456789ABCDEF".charAt((c&0x0F));
    }
    return new String[]{new String(cbuf),null};
  }

 }
