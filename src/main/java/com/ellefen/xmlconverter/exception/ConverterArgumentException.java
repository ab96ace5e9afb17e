package com.ellefen.xmlconverter.exception;

/**
 * Converter argument exception.
 * Indicates a bad argument value passed to the converter.
 */
public class ConverterArgumentException extends ConverterException {

    private static final long serialVersionUID = -831903121579286167L;

    /**
     * The message is passed through unchanged, with no error code attached.
     */
    public ConverterArgumentException (String msg) {
        super (msg);
    }


}
