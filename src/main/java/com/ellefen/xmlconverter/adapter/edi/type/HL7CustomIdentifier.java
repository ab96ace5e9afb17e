package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

/** HL7 CUSTOM ID Data type.
 */

public class HL7CustomIdentifier extends HL7ProtoType
{
  //--------------------------------------------------------------------
  //--- Properties
  //--------------------------------------------------------------------

    /** Get the external EDI name for type used in Dialect runtypes. */

  @Override
  public String getExternalName()
  {
    return "IS";
  }

    /** Get the internal XML name for type used in SCM schema. */

  @Override
  public String getInternalName()
  {
    return "i";
  }

    /** Get the internal Java type for in SCM schema. */

  @Override
  public String getJavaType()
  {
    return "String";
  }

    /** The datatype description */

  @Override
  public String getDescription()
  {
    return "Coded Value for User-Defined Tables";
  }

    /** The length of this datatype in bytes (EDI internal value). */

  @Override
  public int length()
  {
    // dummy value - not used

    return -1;
  }

    /** The preferred padding values of this datatype. */

  @Override
  public char[] padding()
  {
    // (char)-1 means no pad character is given for that position.
    return new char[] {(char)-1, ' '};
  }

    /** Get the extended datatype facets of this datatype. */

  public final static DataTypeFacet[] FACETS =
  {
  };

  /**
   * This type adds no extended facets.
   */
  @Override
  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

  //--------------------------------------------------------------------
  //--- Methods
  //--------------------------------------------------------------------

    /** Convert the XML encoded raw string to an EDI encoded one. */

  @Override
  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    // Null becomes an empty string. The result of the size check is not used, so the trimmed value
    // is returned either way.
    String cooked = raw == null ? "" : Str.trimWhitespace(raw);

    validateCookedSize(dialect, rt, context, cooked);
    return (cooked);
  }

    /** Convert the EDI encoded raw string to an XML encoded one (first element). */

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    // Same rule as toEDI: null becomes empty, whitespace is trimmed, and the value is returned
    // whether or not the size check passes.
    String cooked = raw == null ? "" : Str.trimWhitespace(raw);

    validateCookedSize(dialect, rt, context, cooked);
    return (new String[] {cooked, null});
  }

    /** Generate a sample datastring of this datatype for the supplied Runtype. */

  @Override
  public String sample(Runtype rt)
  {
    return ("");
  }
}
