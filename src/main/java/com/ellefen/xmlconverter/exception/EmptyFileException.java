package com.ellefen.xmlconverter.exception;

/**
 * Throw this exception if the converter determines that the file to be converted
 * is empty.
 */
public class EmptyFileException extends InvalidFormatException {

    private static final long serialVersionUID = -7684098238039757165L;

    public EmptyFileException(String message) {
        super(message);
    }

    /**
     * The message is passed through unchanged, together with the cause.
     */
    public EmptyFileException (String message, Throwable t) {
        super (message, t);
    }

}
