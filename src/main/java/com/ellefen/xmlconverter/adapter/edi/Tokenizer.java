package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

/**	Abstract tokenizer. Tokenizes a segment and reports
  *	the tokens to a receiver.
  */

public interface Tokenizer {

	/**
	 * Splits one raw segment into tokens, each passed to the receiver.
	 */
	void tokenize(Segment rawSegment, TokenReceiver receiver) throws ConverterException;

}
