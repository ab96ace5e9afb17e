package com.ellefen.xmlconverter;

import javax.xml.transform.ErrorListener;

import org.xml.sax.ErrorHandler;

/**
 * Class representing a currently running conversion.
 * It provides info on the status of the conversion, and lets the Converter be cancelled
 */
public abstract class Conversion implements ErrorHandler, ErrorListener
{
    /**
     * Get the status of the conversion.
     * @return The status of the conversion.
     * <p>Note that the Source and Result objects do not hold the exception info,
     * including the thread that may have thrown the exception.
     * They only return a status. This object holds the actual exception
     * @see ConversionStatus
     */
    public abstract ConversionStatus getConversionStatus();

    /**
     * Cancel a conversion running in a separate thread.<BR>
     * Calling this method stops the current conversion, and buffers the output to
     * a buffer or a temporary file, depending on the Configuration. The exception of the conversion
     * will be com.ellefen.xmlconverter.exception.ConverterAbortException
     *@see com.ellefen.xmlconverter.exception.ConverterException#getCause
     */
    public abstract void cancel();


    /**
     * Cancel a conversion running in a separate thread, specifying the exception that caused the cancellation.<BR>
     * Calling this method stops the current conversion, and buffers the output to
     * a temporary file or a buffer, depending on the Configuration. The exception of the conversion
     * will be com.ellefen.xmlconverter.exception.ConverterException with getCause(abortReason).
     *@see com.ellefen.xmlconverter.exception.ConverterException#getCause
     */
    public abstract void cancel(Throwable abortReason);
}
