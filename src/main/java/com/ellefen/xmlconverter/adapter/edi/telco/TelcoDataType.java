/*
 * Lists the TELCO data types, each constant wrapping one ProtoType instance to which every method
 * delegates. The N and U families pass 0 to 9 to the signed and unsigned prototypes, with plain N
 * and U using 0. Since enum constants are created once, all code using a constant shares its
 * prototype instance.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoBlob;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoDate;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoSequence;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoSigned;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoString;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoTelephone;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoTime;
import com.ellefen.xmlconverter.adapter.edi.type.TelcoUnsigned;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public enum TelcoDataType implements DataTypeImpl
{
    AN (new TelcoString()),   // alphanumeric

    B  (new TelcoBlob()),     // binary data blob

    N  (new TelcoSigned(0)),  // Signed
    N1 (new TelcoSigned(1)),
    N2 (new TelcoSigned(2)),
    N3 (new TelcoSigned(3)),
    N4 (new TelcoSigned(4)),
    N5 (new TelcoSigned(5)),
    N6 (new TelcoSigned(6)),
    N7 (new TelcoSigned(7)),
    N8 (new TelcoSigned(8)),
    N9 (new TelcoSigned(9)),

    U  (new TelcoUnsigned(0)), // Unsigned
    U1 (new TelcoUnsigned(1)),
    U2 (new TelcoUnsigned(2)),
    U3 (new TelcoUnsigned(3)),
    U4 (new TelcoUnsigned(4)),
    U5 (new TelcoUnsigned(5)),
    U6 (new TelcoUnsigned(6)),
    U7 (new TelcoUnsigned(7)),
    U8 (new TelcoUnsigned(8)),
    U9 (new TelcoUnsigned(9)),

    DT (new TelcoDate()),      // Date
    TM (new TelcoTime()),      // Time
    TN (new TelcoTelephone()), // Telephone

    SI (new TelcoSequence());  // Sequence Integer

    /**
     * Set once in the constructor and never reassigned here.
     */
    private ProtoType m_type;

    private TelcoDataType (ProtoType type) {
        m_type = type;
    }

    /**
     * Results come only from the wrapped prototype, not from the constant's name.
     */
    public boolean isNumeric() {
        return m_type.isNumeric();
    }

    public boolean isUnsignedNumeric() {
        return m_type.isUnsignedNumeric();
    }

    @Override
    public DataTypeFacet[] getFacets() {
        return m_type.getFacets();
    }

    /**
     * Returns string code for type
     *
     * @return string code
     */
    public String code() {
        // The internal name from the prototype, as distinct from getEDIType, which returns its
        // external name.
        return m_type.getInternalName();
    }

    @Override
    public String getEDIType() {
        return m_type.getExternalName();
    }

    @Override
    public String getJavaType() {
        return m_type.getJavaType();
    }

    @Override
    public String getDescription() {
        return m_type.getDescription();
    }

    /**
     * For internal use only.
     */
    @Override
    public ProtoType getImplementation() {
        // Hands out the shared prototype, so any state it holds is common to every use of this
        // constant.
        return m_type;
    }
}
