package com.ellefen.xmlconverter;

/**
 * Information about a currently running conversion.
 */
public abstract class ConversionStatus
{
    /**
     * Constant representing the conversion is still running.
     * This can be obtained with:
     * <pre>
     * getStatus
     * </pre>
     * @see #getStatus()
     */
    public static int RUNNING = 1;

    /**
     * Constant representing the conversion is done.
     * This can be obtained with:
     * <pre>
     * getStatus
     * </pre>
     * @see #getStatus()
     */
    public static int FINISHED = 2;

    /**
     * Constant representing the conversion has failed.
     * Use getException() for information about the failure.
     * This can be obtained with:
     * <pre>
     * getStatus
     * </pre>
     * @see #getStatus()
     */
    public static int FAILED = 3;

    /**
     * Get the status of the converter.
     * @return The status of the converter.
     * <p>Care should be taken to synchronize using the Converter instance with this method,
     * so the converter does not terminate by itself while the status is read. If you do the following,
     * it should be safe:
     * <pre>
     *    Conversion conv = converter.convert(in, out);
     *    // each time you need to know the status, use the following:
     *    ConversionStatus stat;
     *    synchronized(converter)
     *    {
     *        stat = conv.getConversionStatus();
     *    }
     *    if (stat.getStatus() == ConversionStatus.RUNNING)
     *    {
     *    ...
     *    }
     * </pre>
     *
     * <p>Note that the Source and Result objects do not hold the exception info,
     * including the thread that may have thrown the exception.
     * They only return the status FAILED. This object holds the actual exception.
     * @see #RUNNING
     * @see #FINISHED
     * @see #FAILED
     */
    public abstract int getStatus();

    /**
     * Get the exception that caused the converter to stop.
     * @return The exception that caused the converter to stop, if any.
     * <p>Note that the Source and Result objects do not hold the exception info,
     * including the thread that may have thrown the exception.
     * They only return the status FAILED. This object holds the actual exception
     */
    public abstract Throwable getException();
}
