/*
 * Maps each EDIFACT data type constant (A, AN, N) to a ProtoType created when the enum is
 * initialised, and answers every DataTypeImpl query by forwarding it to that instance.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.EdifactAlpha;
import com.ellefen.xmlconverter.adapter.edi.type.EdifactAlphaNumeric;
import com.ellefen.xmlconverter.adapter.edi.type.EdifactNumeric;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

/**
 * EDIFACT data types.
 */
public enum EdifactDataType implements DataTypeImpl
{
  /** Alpha data type */
  A (new EdifactAlpha ()),
  /** Alphanumeric data type */
  AN (new EdifactAlphaNumeric ()),
  /** Numeric data type */
  N (new EdifactNumeric ());

  /**
   * Assigned only by the constructor, so each constant keeps one ProtoType for its whole lifetime.
   */
  private ProtoType m_type;

  private EdifactDataType (ProtoType type)
  {
    m_type = type;
  }

  public boolean isNumeric ()
  {
    return m_type.isNumeric ();
  }

  public boolean isUnsignedNumeric ()
  {
    return m_type.isUnsignedNumeric ();
  }

  public DataTypeFacet[] getFacets()
  {
     return m_type.getFacets();
  }

  /**
   * Uses the prototype's internal name, while getEDIType uses its external name.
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

  public String getDescription()
  {
    return m_type.getDescription();
  }

  /**
   * Returns the same instance the constant holds, so every caller shares it.
   */
  public ProtoType getImplementation()
  {
    return m_type;
  }
}
