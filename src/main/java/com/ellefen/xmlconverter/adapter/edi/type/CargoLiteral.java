/*
 * Passes literal values through unchanged in both directions, with no null replacement, length
 * check or character check; toXML puts null as the second array element. Its facet list is empty,
 * while every other type here lists only the sample facet.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Handles Literal (') external data type
 */
public class CargoLiteral extends CargoProtoType
{
	public String getExternalName() { return "L"; }
	public String getInternalName() { return "'"; }
	public String getJavaType() { return "String"; }
	public String getDescription() { return "Literal"; }
	public int length() { return -1; }
	public char [] padding() { return new char [] {'\uffff', ' '}; }
	public com.ellefen.xmlconverter.meta.DataTypeFacet[] getFacets() { return FACETS; }
	public final static com.ellefen.xmlconverter.meta.DataTypeFacet[] FACETS =
		{
		};

	public String toEDI(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		// A null input comes back as null, since nothing here replaces it.
		return s;
	}

	public String [] toXML(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		return new String [] {s, null};
	}

	public String sample(Runtype rt)
	{
		return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
	}
}
