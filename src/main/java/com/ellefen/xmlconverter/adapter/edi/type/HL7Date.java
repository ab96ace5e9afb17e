package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

/** HL7 DATE Data type.
 */

public class HL7Date extends HL7ProtoType
{
  //--------------------------------------------------------------------
  //--- Properties
  //--------------------------------------------------------------------

    /** Get the external EDI name for type used in Dialect runtypes. */

  @Override
  public String getExternalName()
  {
    return "DT";
  }

    /** Get the internal XML name for type used in SCM schema. */

  @Override
  public String getInternalName()
  {
    return "d";
  }

    /** Get the internal Java type for in SCM schema. */

  @Override
  public String getJavaType()
  {
    return "Date";
  }

    /** The datatype description */

  @Override
  public String getDescription()
  {
    return "Date";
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
    String cooked = raw == null ? "" : raw;
    // The dialect must be an HL7 instance. 'd' selects date handling, and element 0 is the EDI
    // form.
    return (HL7DateTime.doDateTimeImpl((HL7)dialect, context, 'd', cooked, rt)[0]);
  }

    /** Convert the EDI encoded raw string to an XML encoded one (first element). */

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    // The dialect is dereferenced below, so it must not be null and must be an HL7 instance.
    String cooked = raw == null ? "" : raw;
    String[] result = HL7DateTime.doDateTimeImpl((HL7)dialect, context, 'd', cooked, rt);

    // In ISO date-time mode, element 1 becomes the XML value. Otherwise the array from
    // doDateTimeImpl is returned as it is.
    if (dialect.getEDI().useISODateTime())
      return (new String[] {result[1], null});
    else
      return (result);
  }

    /** Generate a sample datastring of this datatype for the supplied Runtype. */

  @Override
  public String sample(Runtype rt)
  {
    return ("");
  }
}
