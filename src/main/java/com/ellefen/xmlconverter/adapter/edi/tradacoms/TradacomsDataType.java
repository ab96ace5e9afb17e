/*
 * Lists the TRADACOMS data types, each tied to a ProtoType that does the real work. Every
 * DataTypeImpl method just forwards to that instance. NM and N1 through N9 all use
 * TradacomsNumber, with constructor arguments 0 through 9 in that order.
 */
package com.ellefen.xmlconverter.adapter.edi.tradacoms;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsDate;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsEAN;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsIdentifier;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsNumber;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsSequence;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsString;
import com.ellefen.xmlconverter.adapter.edi.type.TradacomsTime;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

/**
 * The TRADACOMS data types, each backed by its type implementation.
 */
public enum TradacomsDataType implements DataTypeImpl
{
   DT(new TradacomsDate()),
   NM(new TradacomsNumber(0)),
   SI(new TradacomsSequence()),
   TM(new TradacomsTime()),
   AN(new TradacomsString()),
   EAN(new TradacomsEAN()),
   ID(new TradacomsIdentifier()),
   N1(new TradacomsNumber(1)),
   N2(new TradacomsNumber(2)),
   N3(new TradacomsNumber(3)),
   N4(new TradacomsNumber(4)),
   N5(new TradacomsNumber(5)),
   N6(new TradacomsNumber(6)),
   N7(new TradacomsNumber(7)),
   N8(new TradacomsNumber(8)),
   N9(new TradacomsNumber(9));



   /**
    * One implementation instance is created per constant and shared by every use of it.
    */
   private ProtoType m_type;



   private TradacomsDataType(ProtoType type)
   {
      m_type = type;
   }



   public boolean isNumeric()
   {
      return m_type.isNumeric();
   }

   public boolean isUnsignedNumeric()
   {
      return m_type.isUnsignedNumeric();
   }

   public DataTypeFacet[] getFacets()
   {
      return m_type.getFacets();
   }

   public String code()
   {
      // This is the implementation's internal name, which is separate from the enum's own name().
      return m_type.getInternalName();
   }

   public String getEDIType()
   {
      // The external EDI name also comes from the implementation rather than from the constant.
      return m_type.getExternalName();
   }

   public String getJavaType()
   {
      return m_type.getJavaType();
   }

   public String getDescription()
   {
      return m_type.getDescription();
   }

   public ProtoType getImplementation()
   {
      return m_type;
   }
}
