/*
 * Lists the data types of the generic EDI dialect, where each enum constant wraps one ProtoType
 * instance. Every DataTypeImpl query is passed straight to that instance, so names, Java type,
 * description, facets and numeric flags all come from the ProtoType classes.
 * GenericHelper.getDataTypes returns values(), so this list is the full set that helper exposes,
 * in declaration order.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.type.GenericAlpha;
import com.ellefen.xmlconverter.adapter.edi.type.GenericBCD;
import com.ellefen.xmlconverter.adapter.edi.type.GenericBigInteger;
import com.ellefen.xmlconverter.adapter.edi.type.GenericBlob;
import com.ellefen.xmlconverter.adapter.edi.type.GenericBoolean;
import com.ellefen.xmlconverter.adapter.edi.type.GenericByte;
import com.ellefen.xmlconverter.adapter.edi.type.GenericClrDecimal;
import com.ellefen.xmlconverter.adapter.edi.type.GenericComp3;
import com.ellefen.xmlconverter.adapter.edi.type.GenericDate;
import com.ellefen.xmlconverter.adapter.edi.type.GenericDateTime;
import com.ellefen.xmlconverter.adapter.edi.type.GenericDouble;
import com.ellefen.xmlconverter.adapter.edi.type.GenericEpoch;
import com.ellefen.xmlconverter.adapter.edi.type.GenericFloat;
import com.ellefen.xmlconverter.adapter.edi.type.GenericInteger;
import com.ellefen.xmlconverter.adapter.edi.type.GenericLong;
import com.ellefen.xmlconverter.adapter.edi.type.GenericNumber;
import com.ellefen.xmlconverter.adapter.edi.type.GenericShort;
import com.ellefen.xmlconverter.adapter.edi.type.GenericString;
import com.ellefen.xmlconverter.adapter.edi.type.GenericTime;
import com.ellefen.xmlconverter.adapter.edi.type.GenericZoned;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

/**
 * Generic EDI data types.
 * @see GenericHelper
 */
public enum GenericDataType implements DataTypeImpl
{
	/**
	 * Each ProtoType is built once, when the enum class is initialised, and is shared by every use
	 * of its constant.
	 */
	ALPHA(new GenericAlpha()), BCD(new GenericBCD()),
	BLOB(new GenericBlob()), BOOLEAN(new GenericBoolean()),
	BYTE(new GenericByte()), COMP_3(new GenericComp3()),
	DATE(new GenericDate()), DATETIME(new GenericDateTime()),
	CLR_DECIMAL(new GenericClrDecimal()),
	BIG_INTEGER(new GenericBigInteger()), 
	DOUBLE(new GenericDouble()),
	EPOCH(new GenericEpoch()), FLOAT(new GenericFloat()),
	INTEGER(new GenericInteger()),
	LONG(new GenericLong()), NUMBER(new GenericNumber()),
	SHORT(new GenericShort()), STRING(new GenericString()),
	TIME(new GenericTime()), ZONED(new GenericZoned());

	/**
	 * Set only in the constructor, so it never changes after the constant exists.
	 */
	private ProtoType m_type;

	private GenericDataType(ProtoType type) {
		m_type = type;
	}

	/**
	 * Both numeric flags come from the ProtoType, so a new type gets them by defining its own
	 * implementation and needs no change here.
	 */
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
	 * code gives the internal name, while getEDIType gives the external name shown for the
	 * dialect; these two are different lookups on the same ProtoType.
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

	/**
	 * Gives callers the shared ProtoType itself, not a copy, for behaviour that the enum does not
	 * pass through.
	 */
	public ProtoType getImplementation() {
		return m_type;
	}
}
