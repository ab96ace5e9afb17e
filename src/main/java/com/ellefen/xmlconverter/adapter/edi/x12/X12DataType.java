/*
 * Maps each X12 element type code to one ProtoType implementation and forwards every query to it.
 * N uses the no-argument X12Number. N0 to N9 each pass their own digit to X12Number. Each constant
 * holds its own instance, created when the enum loads and shared by all callers.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.adapter.edi.type.X12Binary;
import com.ellefen.xmlconverter.adapter.edi.type.X12Date;
import com.ellefen.xmlconverter.adapter.edi.type.X12Identifier;
import com.ellefen.xmlconverter.adapter.edi.type.X12Number;
import com.ellefen.xmlconverter.adapter.edi.type.X12Real;
import com.ellefen.xmlconverter.adapter.edi.type.X12String;
import com.ellefen.xmlconverter.adapter.edi.type.X12Time;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public enum X12DataType implements DataTypeImpl {
	AN(new X12String()), 
	B(new X12Binary()),
	DT(new X12Date()),
	ID(new X12Identifier()),
	N(new X12Number()), 
	N0(new X12Number(0)),
	N1(new X12Number(1)),
	N2(new X12Number(2)),
	N3(new X12Number(3)),
	N4(new X12Number(4)),
	N5(new X12Number(5)),
	N6(new X12Number(6)),
	N7(new X12Number(7)),
	N8(new X12Number(8)),
	N9(new X12Number(9)), 
	R(new X12Real()), 
	TM(new X12Time());
	
	private ProtoType m_type;
	
	X12DataType(ProtoType type) {
		m_type = type;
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

	/**
	 * Returns the internal name, e.g. "s" for AN, while getEDIType returns the external one, e.g.
	 * "AN".
	 */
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
	
	public ProtoType getImplementation() {
	  return m_type;
	}
	
}
