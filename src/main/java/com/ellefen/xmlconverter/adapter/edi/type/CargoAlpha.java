/*
 * Describes the cargo alphabetic type, with null read as empty in both directions. toEDI validates
 * the size before running the shared text checks, while toXML runs only the text checks.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class CargoAlpha extends CargoProtoType
{
  public String getExternalName() { return "A";       }
  public String getInternalName() { return "a";       }
  public String getJavaType()     { return "String";  }
  public String getDescription()  { return "Alphabetic"; }
  public int    length()          { return -1;        }
  public char[] padding()         { return new char[] {'\uffff', ' '}; }

  public DataTypeFacet[] getFacets() { return FACETS;                   }
  public static final DataTypeFacet[] FACETS = { DataTypeFacet.SAMPLE  };

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    // For example, with maximum 5 a failing "ABCDEFG" returns "ABCDE" without the text checks.
    String cooked = (raw == null ? "" : raw);
    // If the size check fails, the value is cut to the maximum length instead of being checked
    // further; a too-short value comes back whole.
    if (!validateCookedSize(dialect, rt, context, cooked)) return cooked.substring(0, Math.min(cooked.length(), rt.maximum()));
    doTextChecks(dialect, rt, context, cooked);
    return cooked;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String cooked = (raw == null ? "" : raw);
    // No size validation happens in this direction; only the text checks run.
    doTextChecks(dialect, rt, context, cooked);
    // Only the first array element is filled; the second is always null.
    return new String[] { cooked, null };
  }

  public String sample(Runtype rt)
  {
    return Sample.randomAlpha(rt.minimum(), rt.maximum())[0]; 
  }
}
