package com.ellefen.xmlconverter.exception;

/**
 * Every Wrap method rebuilds this type from its message alone rather than passing the original
 * instance through.
 */
public class ConverterLicenseException extends ConverterException {

    private static final long serialVersionUID = 1416805400947036921L;

    /**
     * Creates a ConverterLicenseException
     */
    public ConverterLicenseException(String msg) {
        super(msg);
    }

    /**
     * Creates a ConverterLicenseException with the specified cause.
     */
    public ConverterLicenseException(Exception cause) {
        super(cause);
    }
    
    /**
     * Creates an exception with the given message and cause.
     */
    public ConverterLicenseException (String msg, Throwable cause) {
    	super(msg, cause);
    }
    
}
