package com.ellefen.xmlconverter.exception;

import java.io.IOException;

/**
 * Extends IOException directly, so it is not a ConverterException and has no error code.
 */
public class StreamClosedException extends IOException {

	private static final long serialVersionUID = -6959791731042772170L;

	public StreamClosedException( String s ) {
            super( s );
        }
    /**
     * Creates an exception with the given message and cause.
     */
    public StreamClosedException (String message, Throwable t) {
        // initCause is used because this constructor passes only the message to super.
        super (message);
        initCause(t);
    }

}
