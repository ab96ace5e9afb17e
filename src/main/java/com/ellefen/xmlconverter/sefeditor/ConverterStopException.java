package com.ellefen.xmlconverter.sefeditor;

/**
 * Thrown to abort a running conversion once it has been cancelled.
 * 
 */
public class ConverterStopException extends RuntimeException {
	/**
	 * Unchecked so it can leave listener methods whose signatures declare no
	 * ConverterStopException.
	 */
	private static final long serialVersionUID = 3047717404984425399L;

}
