package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.HL7CustomIdentifier;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Date;
import com.ellefen.xmlconverter.adapter.edi.type.HL7DateTime;
import com.ellefen.xmlconverter.adapter.edi.type.HL7FormattedText;
import com.ellefen.xmlconverter.adapter.edi.type.HL7GeneralTimingSpec;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Identifier;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Number;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Sequence;
import com.ellefen.xmlconverter.adapter.edi.type.HL7String;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Telephone;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Text;
import com.ellefen.xmlconverter.adapter.edi.type.HL7Time;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

/**
 *   A representation of the HL7 data types.
 */
public enum HL7DataType implements DataTypeImpl
  {
  /**
   * Each constant wraps one ProtoType instance created when the enum is loaded. Every accessor
   * below delegates to it, so behaviour per HL7 type lives in that instance and not in the enum.
   */
  DT    (new HL7Date ()), // Date
  DTM   (new HL7DateTime ()), // Date/Time
  FT    (new HL7FormattedText ()), // Formatted Text (Display)
  GTS   (new HL7GeneralTimingSpec ()), // General Timing Specification
  ID    (new HL7Identifier ()), // Coded Values
  IS    (new HL7CustomIdentifier ()), // Coded value for user-defined tables
  NM    (new HL7Number ()), // Numeric
  SI    (new HL7Sequence ()), // Sequence ID
  ST    (new HL7String ()), // String
  TM    (new HL7Time ()), // Time
  TN    (new HL7Telephone ()), // Telephone Number
  TX    (new HL7Text ()); // Text Data
  
  /**
   *   The implementation.
   */
  private ProtoType m_type;
  
  /**
   * m_type is assigned only here, so each constant keeps the same implementation object for its
   * whole lifetime.
   */
  HL7DataType (ProtoType type)
    {
    m_type = type;
    }
  
    /**
     * Indicate if the data type represents a numeric value.
     *
     * @return true if the data type represents a numeric value. Else, false.
     */
    public boolean isNumeric()
    {
      return m_type.isNumeric();
    }
    
    /**
     * Indicate if the data type represents an unsigned numeric value.
     *
     * @return true if the data type represents an unsigned numeric value. Else, false.
     */
    public boolean isUnsignedNumeric()
    {
      return m_type.isUnsignedNumeric();
    }
    
    /**
     * Returns an array of DataTypeFacet objects for this data type.
     *
     * @return an array consisting of DataTypeFacet objects, if any, that apply for
     * this data type.  An empty array indicates none apply.
     */
    public DataTypeFacet[] getFacets()
    {
        return m_type.getFacets();
    }
  /**
   * The internal name serves as the code. getEDIType returns the external name, so the two can
   * differ for one constant.
   */
  public String code ()
    {
    return m_type.getInternalName ();
    }
  public String getEDIType ()
    {
    return m_type.getExternalName ();
    }
  public String getJavaType ()
    {
    return m_type.getJavaType ();
    }
  public String getDescription ()
    {
    return m_type.getDescription ();
    }
  /**
   * Returns the shared instance itself, so all callers of one constant see the same object.
   */
  public ProtoType getImplementation ()
    {
    return m_type;
    }
  }
