/*
 * Converts AL3 telephone fields, trimming trailing blanks and padding with spaces to the minimum
 * length in both directions. toXML also returns a display form as the second array element, built
 * from fixed positions in the padded value.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class AL3Telephone extends AL3ProtoType
{
  public String getExternalName() { return "TN";      }
  public String getInternalName() { return "p";       }
  public String getJavaType()     { return "String";  }
  public String getDescription()  { return "Phone"; }
  public int    length()          { return -1;        }
  public char[] padding()         { return new char[] {'\uffff', ' '}; }

  public DataTypeFacet[] getFacets() { return FACETS;         }
  public static final DataTypeFacet[] FACETS = { DataTypeFacet.SAMPLE  }; 

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(true, dialect, rt, raw);
    if (move != null) return move;
    // Only trailing spaces and tabs are removed; leading blanks stay and count toward the length.
    String cooked = (raw == null ? "" : Str.rtrim(raw, " \t"));
    // A value longer than the minimum is reported as error 5, and the value is then padded.
    if (cooked.length() > rt.minimum())
      dialect.getEDI().error(5, context, "" + cooked.length(), 
                             "" + rt.minimum(), null, context.getElementName(), "" + cooked.length());
    
    return Str.rpad(cooked, rt.minimum(), ' ');
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(false, dialect, rt, raw);
    if (move != null) return new String[] { move, null };
    String[] cooked = { (raw == null ? "" : Str.rtrim(raw, " \t")), null };
    // The same length rule applies toward XML, measured after trimming.
    if (cooked[0].length() > rt.minimum())
      dialect.getEDI().error(5, context, "" + cooked[0].length(), 
                             "" + rt.minimum(), null, context.getElementName(), "" + cooked[0].length());
    cooked[0] = Str.rpad(cooked[0], rt.minimum(), ' ');
    // "5551234567" becomes "(555)123-4567", and characters past the tenth follow after a space, as
    // in "(555)123-4567 12". The substring calls need the padded value to be at least ten
    // characters long.
    cooked[1] = ('(' + cooked[0].substring(0, 3) + ')' + 
                     cooked[0].substring(3, 6) + '-' + 
                     cooked[0].substring(6, 10) +
           (cooked[0].length() > 10 ? ' ' + cooked[0].substring(10) : ""));
    return cooked;
  }

  public String sample(Runtype rt)
  {
    return Sample.randomPhone()[0];
  }
}
