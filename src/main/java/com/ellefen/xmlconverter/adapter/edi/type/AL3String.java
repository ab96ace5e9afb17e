/*
 * Describes the AL3 alphanumeric type. Null input is read as an empty string, and conversion in
 * both directions goes to the shared doText once doMove declines to supply a value.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class AL3String extends AL3ProtoType
{
  public String getExternalName() { return "AN";      }
  public String getInternalName() { return "s";       }
  public String getJavaType()     { return "String";  }
  public String getDescription()  { return "Alphanumeric"; }
  public int    length()          { return -1; }
  public char[] padding()         { return new char[] {'\uffff', ' '}; }
  
  public DataTypeFacet[] getFacets()           { return FACETS;                   }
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
    // Only the first array element is filled; the second is always null.
    return new String[] { doText(false, dialect, rt, context, cooked), null };
  }
  
  /*-------------------------------------------------------------*/
  
  boolean isCharOK(char c)
  {
    // Accepts space through 'Z' (0x20 to 0x5A) except the four listed marks, so lowercase letters
    // and every character past 'Z' fail.
    return (c != '"' && c != ';' && c != '<' && c != '>' && c >= 0x20 && c <= 0x5A);
    // bad chars for AN are:                     34  |  59  |   60  |  62
    // the good chars are otherwise 0x20 to 0x5A
  }

  public String sample(Runtype rt)
  {
    int maxLength = rt.maximum();
    // With minimum 10 and maximum 200 the sample length range becomes 10 to 50; with minimum 80
    // and maximum 200 it becomes 80 to 80.
    if (maxLength > 50) maxLength = Math.max(rt.minimum(), 50); // cap sample length at 50 unless the minimum is larger
    return Sample.randomString(rt.minimum(), maxLength, true, true)[0];
  }
}
