/*
 * Consumer of tokens: newEDIToken takes each token, and needsTopLevelEmptyTokens says whether
 * empty top-level tokens are wanted.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Token;

/** Receivers of the EDI Tokens.
  */

public interface TokenReceiver {

	boolean newEDIToken(Token token) throws ConverterException;

	boolean needsTopLevelEmptyTokens();
}
