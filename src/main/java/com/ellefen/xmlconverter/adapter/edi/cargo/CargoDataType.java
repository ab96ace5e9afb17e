/*
 * Lists the six cargo data types, each backed by one ProtoType instance created once when the enum
 * loads and shared by every use of that constant. Every DataTypeImpl query is passed straight to
 * that instance; code() gives its internal name and getEDIType its external name.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.CargoAlpha;
import com.ellefen.xmlconverter.adapter.edi.type.CargoAlphaNumeric;
import com.ellefen.xmlconverter.adapter.edi.type.CargoDecimal;
import com.ellefen.xmlconverter.adapter.edi.type.CargoLiteral;
import com.ellefen.xmlconverter.adapter.edi.type.CargoNumeric;
import com.ellefen.xmlconverter.adapter.edi.type.CargoText;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public enum CargoDataType implements DataTypeImpl {


	A(new CargoAlpha()),
	AN(new CargoAlphaNumeric()),
	NM(new CargoNumeric()),
	D(new CargoDecimal()),
	TX(new CargoText()),
	L(new CargoLiteral());
	
	/**
	 * Set only by the constructor; getImplementation exposes this same shared instance.
	 */
	private ProtoType m_type;
	
	private CargoDataType(ProtoType type) {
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
