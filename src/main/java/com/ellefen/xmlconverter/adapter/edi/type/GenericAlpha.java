/*
 * Converts free-text alphanumeric values. The EDI direction right-pads short values with spaces to
 * the runtime minimum; otherwise it strips trailing spaces and cuts the value to the maximum when
 * validateCookedSize returns false. The XML direction only trims, and samples are random strings
 * with their length capped near 50.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class GenericAlpha
extends ProtoType {

	@Override
	public String getExternalName() {
		return "ALPHA";
	}


	@Override
	public String getInternalName() {
		return "a";
	}


	@Override
	public String getJavaType() {
		return "String";
	}


	@Override
	public String getDescription() {
		return "Simple String";
	}


	@Override
	public int length() {
		return -1; // Variable Length
	}


	@Override
	public char[] padding() {
		return new char[] {
				'\uffff', ' '
		};
	}


	@Override
	public DataTypeFacet[] getFacets() {return FACETS;}
	public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
			DataTypeFacet.SAMPLE
	};


	@Override
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		if (raw == null || raw.trim().length() == 0) return "";
		// The length check uses raw before any trimming, so a short value keeps its trailing
		// spaces and is padded out to exactly the minimum.
		if (raw.length() < rt.minimum()) {
			return Str.rpad(raw, rt.minimum(), ' ');
		} else {
			String cooked = Str.rtrim(raw, ' ');
			// When validateCookedSize returns false, the value is cut to rt.maximum() characters.
			if (!validateCookedSize(dialect, rt, context, cooked)) {
				return cooked.substring(0, rt.maximum());
			} else {
				return cooked;
			}
		}
	}


	@Override
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		return new String[] { raw.trim(), null };
	}


	@Override
	public String sample(Runtype rt) {
		int size = rt.maximum();
		// Fixed-length elements keep their full size. Variable ones with a maximum above 50 are
		// limited to 50, or to the minimum if that is larger; for example, minimum 80 and maximum
		// 350 gives 80, while minimum 1 and maximum 350 gives 50.
		if (size > 50 && rt.minimum() != rt.maximum()) {
			size = Math.max(rt.minimum(), 50);
		}
		return Sample.randomString(rt.minimum(), size, false, true)[0];
	}

}
