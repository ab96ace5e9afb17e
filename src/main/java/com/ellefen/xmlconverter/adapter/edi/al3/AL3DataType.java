/*
 * Lists the AL3 data types as enum constants. Each constant wraps one ProtoType instance and
 * answers every DataTypeImpl query by delegating to it. code() and getEDIType() therefore return
 * the prototype's internal and external names rather than the constant's own name.
 * getImplementation exposes the wrapped prototype itself.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Alpha;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Ascii;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Boolean;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Date;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Ebcdic;
import com.ellefen.xmlconverter.adapter.edi.type.AL3MonthYear;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Name;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Signed;
import com.ellefen.xmlconverter.adapter.edi.type.AL3String;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Telephone;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Text;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Time;
import com.ellefen.xmlconverter.adapter.edi.type.AL3Unsigned;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public enum AL3DataType implements DataTypeImpl {
	A(new AL3Alpha()),
	AN(new AL3String()),
	AT(new AL3Ascii()),
	ET(new AL3Ebcdic()),
	TX(new AL3Text()),
	/**
	 * N0–N9 and S0–S9 pass the digit in their name to the unsigned and signed prototypes, giving
	 * ten variants of each.
	 */
	N0(new AL3Unsigned(0)),
	N1(new AL3Unsigned(1)),
	N2(new AL3Unsigned(2)),
	N3(new AL3Unsigned(3)),
	N4(new AL3Unsigned(4)),
	N5(new AL3Unsigned(5)),
	N6(new AL3Unsigned(6)),
	N7(new AL3Unsigned(7)),
	N8(new AL3Unsigned(8)),
	N9(new AL3Unsigned(9)),
	S0(new AL3Signed(0)),
	S1(new AL3Signed(1)),
	S2(new AL3Signed(2)),
	S3(new AL3Signed(3)),
	S4(new AL3Signed(4)),
	S5(new AL3Signed(5)),
	S6(new AL3Signed(6)),
	S7(new AL3Signed(7)),
	S8(new AL3Signed(8)),
	S9(new AL3Signed(9)),
	DY(new AL3MonthYear()),
	YN(new AL3Boolean()),
	DT(new AL3Date()),
	TM(new AL3Time()),
	TN(new AL3Telephone()),
	NM(new AL3Name());

	/**
	 * Each prototype is built once, when the enum class initialises, and is shared by every use of
	 * that constant.
	 */
	AL3DataType(ProtoType pt) {
		m_type = pt;
	}
	public boolean isNumeric() {
		return m_type.isNumeric();
	}

	public boolean isUnsignedNumeric() {
		return m_type.isUnsignedNumeric();
	}

	public DataTypeFacet[] getFacets() {
		return m_type.getFacets();
	}

	public String code() {
		return m_type.getInternalName();
	}


	public String getEDIType() {
		return m_type.getExternalName();
	}

	public String getJavaType() {
		return m_type.getJavaType();
	}

	public String getDescription() {
		return m_type.getDescription();
	}



	/**
	 * Returns the same instance on every call, not a copy.
	 */
	public ProtoType getImplementation() {
		return m_type;
	}

	/**
	 * Assigned only in the constructor.
	 */
	private ProtoType m_type;
}
