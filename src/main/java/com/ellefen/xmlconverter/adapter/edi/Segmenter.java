/*
 * Declares what a segment reader offers: a dialect setter, a wrapped segment by number, a line-end
 * count, and segment splitting.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public interface Segmenter {
	void setDialect(Dialect dialect);
	SegWrapper getSegment(int segnum) throws IOException;
	int getEatenEolLately();
	void splitSegment(String splitName, StrBuilder buffer)
			throws ConverterException;
}
