package com.ellefen.xmlconverter.exception;

/**
 * InternalConverterError indicates an internal error within the converter.
 */

public class InternalConverterError extends RuntimeException {

    private static final long serialVersionUID = -4508527848801125633L;

    /**
     * This is unchecked, so it can propagate without being declared.
     */
    public InternalConverterError(String msg) {
        super(msg);
    }

    public InternalConverterError(String msg, Exception e) {
        super(msg, e);
    }

}
