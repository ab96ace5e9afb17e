/*
 * Contract for splitting one segment's text, starting at an offset, into tokens passed to a
 * TokenReceiver.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public interface EDITokenizer {
    void tokenize(StrBuilder sb, int ofs, String segName, TokenReceiver receiver, Segment seg) throws ConverterException;
}
