package com.ellefen.xmlconverter.exception;

/**
 * InvalidFormatException indicates that the input file is in a non-valid format.
 */
public class InvalidFormatException extends ConverterException {
    
    private static final long serialVersionUID = 6352069081009839595L;


    public InvalidFormatException(String message) {
        super(message);
    }
    
    public InvalidFormatException(String message, Throwable t) {
    	super(message, t);
    }
    
    public InvalidFormatException(Throwable t) {
    	// Calls t.getMessage without a null check, so t must not be null; the message is null when
    	// t has none.
    	super(t.getMessage(), t);
    }

}
