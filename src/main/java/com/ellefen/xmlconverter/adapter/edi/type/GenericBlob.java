/*
 * Converts a binary field between its XML text form and EDI text in which each character carries
 * one byte value from 0 to 255. toEDI decodes Base64, octal triples, hex pairs or raw text with
 * escapes into those characters, and toXML encodes them back in the same rendering. Both methods
 * switch on the GenericRuntype's binary rendering. For raw text, its invalid-character mode also
 * chooses the escape syntax that toXML writes and toEDI reads. Malformed input is reported through
 * the dialect's EDI error calls, and conversion goes on with what was decoded.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.utilities.Base64;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class GenericBlob
  extends ProtoType
{

  public String getExternalName()
  {
    return("BLOB");
  }

  public String getInternalName()
  {
    return("b");
  }

  public String getJavaType()
  {
    return("String");
  }

  public String getDescription()
  {
    return("BLOB (Byte Array)");
  }

  public int length()
  {
    return(-1);
  }

  public char[] padding()
  {
    return(new char[] {(char)0xFFFF, 0x20});
  }

  public String sample(Runtype rt)
  {
    return("RERYQw==");
  }

  public DataTypeFacet[] getFacets()
  {
    return(FACETS);
  }

  public static final DataTypeFacet FACETS[] =
  {
    DataTypeFacet.RENDER,
    DataTypeFacet.BADCHAR,
    DataTypeFacet.SAMPLE
  };

  /////////////////////////////////////////////////////////////////////////////
//  OUTPUT
  /////////////////////////////////////////////////////////////////////////////

  private static int[] s_THREEWAY = {0, 2, 1};

  public String toEDI(Dialect dialect, Runtype rt, String str, EDIContext context)
    throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    int need = 0;
    int size = 0;
    byte[] bbuf;
    char[] cbuf;
    switch (grt.getBinaryRendering())
    {
      case BASE64:
        try
        {
          bbuf = Base64.fromBase64(str.toCharArray(), 0, str.length());
        }
        catch (Base64.Base64DecodingException b64de)
        {
          // A bad Base64 string is reported as error 172 and then treated as zero bytes, which
          // gives an empty field.
          dialect.getEDI().error(172,
                                 b64de,
                                 context,
                                 dialect.translateInternalToExternalType(rt.type()),
                                 '\n' + b64de.getMessage());
          bbuf = new byte[0];
        }
        cbuf = new char[bbuf.length];
        for (int i=0; i<bbuf.length; i++)
          cbuf[i] = (char)((256 + bbuf[i]) & 255);
        return(new String(cbuf));
      case OCTAL:
        str = str.trim();
        // s_THREEWAY gives the digits missing from the last triple: length 7 leaves 1 over, so
        // need is 2 and size is 9/3 = 3 bytes, while length 8 needs 1.
        need = s_THREEWAY[str.length() % 3];
        size = (str.length() + need) / 3;
        break;
      case HEX:
        str = str.trim();
        need = str.length() % 2;
        size = (str.length()+1)>> 1;
        break;
      case RAW:
        size = str.length();
        break;
    }// switch
    if (need > 0)
    {
// Octal string needed one or two more digits.  Hex needed one more.
      dialect.getEDI().error(172,
                             context,
                             dialect.translateInternalToExternalType(rt.type()),
                             " (" + need + " short)");
      // Zeros go on the right, so hex ABC becomes ABC0 and decodes to 0xAB, 0xC0. The length is
      // then a whole number of triples or pairs, which keeps the charAt(i+1) and charAt(i+2) reads
      // below in range.
      switch (need)
      {
        case 1: str += '0'; break;
        case 2: str += "00"; break;
      }// switch
    }
    StrBuilder sb = new StrBuilder(size);
    int bad = -1;
    int i;
    int first;

    switch (grt.getBinaryRendering())
    {
      case OCTAL:
        for (i=0; i < str.length();)
        {
          int c1 = str.charAt(i) - (int)'0';
          int c2 = str.charAt(i+1) - (int)'0';
          int c3 = str.charAt(i+2) - (int)'0';
          // The first digit is limited to 0..3 so the triple fits one byte: 377 gives 3*64 + 7*8 +
          // 7 = 255. A bad digit records its offset and stops the loop.
          if (c1 < 0 || c1 > 3) { bad = i; break;}
          if (c2 < 0 || c2 > 7) { bad = i+1; break;}
          if (c3 < 0 || c3 > 7) { bad = i+2; break;}
          sb.append((char)(c1*64 + c2*8 + c3));
          i += 3;
        }// for
        break;
      case HEX:
        for (i=0; i<str.length();)
        {
          int c1 = AdapterHelpers.isHexChar(str.charAt(i));
          int c2 = AdapterHelpers.isHexChar(str.charAt(i+1));
          if (c1 < 0 || c1 > 15) { bad = i; break;}
          if (c2 < 0 || c2 > 15) { bad = i+1; break;}
          sb.append((char)(c1*16 + c2));
          i += 2;
        }// for
        break;
      default:
        DataType.BADCHAR bc = grt.getInvalidRendering();
        for (i=0; i<str.length() && bad == -1; i++)
        {
          char c = str.charAt(i);
          switch (bc)
          {
            case WRAP:
              if (c != '[') { sb.append(c); break;}
              // The text between [ and the next ] is decoded as one symbol. i lands on the ], so
              // the loop step moves past it, and a [ with no ] marks the [ as bad.
              first = i;
              i = str.indexOf(']', first);
              if (i == -1) { bad = first; break;}
              sb.append(CharHelpers.decodeSymbol(str.substring(first+1, i)));
              break;
            case JAVA:
            case NET:
              if (c != '\\') { sb.append(c); break;}
              // Expects a backslash, the flag u for JAVA or x for NET in either case, and four hex
              // digits. The i += 5 below plus the loop step skip all six characters.
              int u = mustBeUnicode((bc == DataType.BADCHAR.JAVA ? 'u' : 'x'), str, i);
              // A negative result encodes the offset of the bad character as -(offset+1)
              if (u < 0) { bad = i - u - 1; break;}
              sb.append((char)u);
              i += 5;
              break;
            default:
              sb.append(c);
          }
        }
    }
    if (bad != -1)
    {
      // Reports the whole input in hex, the bad character, its offset and the length. The offset
      // refers to the input after any zero padding.
      dialect.getEDI().error(32,
                             context,
                             hexify(str.toCharArray()),
                             CharHelpers.toError(str.charAt(bad)),
                             bad+"",
                             str.length()+"");
    }
    return(sb.toString());
  }

  /**
   * Returns the value of the six-character escape at i, or -(k+1) where k is the offset within the
   * escape of the first failing character. That is -1 for too little input or no backslash, -2 for
   * a wrong flag, and -(j+1) for hex digit j; the caller turns this back into i + k.
   */
  private int mustBeUnicode(char flag, String str, int i)
  {
    if (i + 5 >= str.length()) return(-1);
    if (str.charAt(i) != '\\') return(-1);
    i += 1;
    if (Character.toUpperCase(str.charAt(i)) != Character.toUpperCase(flag)) return(-2);

    int v = 0;
    for (int j=2; j<=5; j++)
    {
      i += 1;
      int c = AdapterHelpers.isHexChar(str.charAt(i));
      if (c < 0 || c > 15) return(-(j+1));
      v = v*16 + c;
    }
    return(v);
  }

  /////////////////////////////////////////////////////////////////////////////
//  INPUT
  /////////////////////////////////////////////////////////////////////////////

  public String[] toXML(Dialect dialect, Runtype rt, String str, EDIContext context)
    throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    if (grt.getBinaryRendering() == DataType.RENDER.BASE64)
    {
      byte[] bbuf = new byte[str.length()];
      for (int i=0; i<str.length(); i++) bbuf[i] = (byte)str.charAt(i);
      return(new String[]{String.copyValueOf(Base64.toBase64(bbuf, 0, bbuf.length)), null});
    }

    int capacity = str.length();
    switch (grt.getBinaryRendering())
    {
      case OCTAL: capacity *= 3; break;
      case HEX: capacity <<= 1; break;
      default: capacity <<= 2; break;
    }
    StrBuilder sb = new StrBuilder(capacity + 4);

    switch (grt.getBinaryRendering())
    {
      case OCTAL:
        for (int i=0; i<str.length(); i++)
        {
          // 0300, 0070 and 0007 select two, three and three bits of the low byte, so 255 gives 377
          // and the first digit never exceeds 3, as toEDI requires.
          int c = (str.charAt(i) + 256) & 255;
          sb.append((char)('0' + ((c & 0300)>>6)));
          sb.append((char)('0' + ((c & 0070)>>3)));
          sb.append((char)('0' + ((c & 0007)   )));
        }// for
        break;
      case HEX:
        for (int i=0; i<str.length(); i++)
        {
          int c = (str.charAt(i) + 256) & 255;
          sb.append("0123456789ABCDEF".charAt((c & 0360)>>4));
          sb.append("0123456789ABCDEF".charAt((c & 0017)   ));
        }// for
        break;

      default:
        DataType.BADCHAR bc = grt.getInvalidRendering();
        for (int i=0; i<str.length(); i++)
        {
          int c = (str.charAt(i) + 256) & 255;
          boolean good = XMLChar.isValid(c);
          // A bracket or backslash is escaped even when it is valid XML, because toEDI treats [
          // and backslash as the start of an escape in these modes.
          if (bc == DataType.BADCHAR.WRAP && (c == (int)'[' || c == (int)']')) good = false;
          if ((bc == DataType.BADCHAR.JAVA || bc == DataType.BADCHAR.NET) && c == (int)'\\') good = false;
          // An invalid character is escaped according to the mode. Under any mode other than WRAP,
          // JAVA and NET it matches no case and is left out.
          if (good) sb.append((char)c);
          else switch (bc)
          {
            case WRAP:
              String s = CharHelpers.lookupSymbol((char)c);
              if (s == null) { sb.append("[0x").append(Numbers.toString(c, 16, 0)).append(']'); break;}
              sb.append('[').append(s).append(']');
              break;
            case JAVA: sb.append("\\u" + Numbers.toString(c, 16, 4)); break;
            case NET:  sb.append("\\x" + Numbers.toString(c, 16, 4)); break;
          }
        }// for
    }
    return(new String[] {sb.toString(), null});
  }
}
