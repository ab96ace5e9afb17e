/*
 * Describes the AL3 free-text type. Null input becomes an empty string, and conversion goes to
 * doText whenever doMove returns null.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class AL3Text extends AL3ProtoType
{
  public String getExternalName() { return "TX";      }
  public String getInternalName() { return "w";       }
  public String getJavaType()     { return "String";  }
  public String getDescription()  { return "Text"; }
  public int    length()          { return -1;        }
  public char[] padding()         { return new char[] {'\uffff', ' '}; }

  public DataTypeFacet[] getFacets()         { return FACETS;                   }
  public static final DataTypeFacet[] FACETS = { DataTypeFacet.SAMPLE           }; 

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(true, dialect, rt, raw);
    if (move != null) return move;
    String cooked = (raw == null ? "" : raw);
    return doText(true, dialect, rt, context, cooked);
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(false, dialect, rt, raw);
    if (move != null) return new String[] { move, null };
    String cooked = (raw == null ? "" : raw);
    // The second array element is always null for text.
    return new String[] { doText(false, dialect, rt, context, cooked), null };
  }

  /*-------------------------------------------------------------*/

  boolean isCharOK(char c)
  {
    // Accepts 0x20 through 0x7D, so lowercase letters and braces pass, while '~' and control
    // characters are rejected.
    return (c >= 0x20 && c < 0x7E); // printable ASCII below '~'
  }

  public String sample(Runtype rt)
  {
    // The alphanumeric type caps its sample length at 50 and passes true as the third flag; text
    // does neither.
    return Sample.randomString(rt.minimum(), rt.maximum(), false, true)[0];
  }
}
