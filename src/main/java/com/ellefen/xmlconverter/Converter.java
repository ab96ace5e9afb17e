package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.OutputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.ErrorHandler;

/**
 * Object representing a converter.<BR>
 * It is cleaner to always set the input (Source) and output (Result) for each conversion.<br>
 * @see #getConfiguration
 * @see #setErrorListener
 * @see #getErrorListener
 * @see #setErrorHandler
 * @see #getErrorHandler
 * @see #getOutputStream
 * @see #convert
 * @see com.ellefen.xmlconverter.ConvertToXML
 * @see com.ellefen.xmlconverter.ConvertFromXML
 * @see com.ellefen.xmlconverter.ConverterResolver
 */
public interface Converter
{
    /**
     * Convert a file.
     *
     * @param source The source to convert.
     * @param result The result to use.
     * @return A Conversion instance that can be queried for status, and used to cancel a running converter
     * @throws ConverterException
     */
    public abstract Conversion convert(Source source, Result result) throws ConverterException;

    /**
     * Convert a file, using a report.
     *
     * @param source The source to convert.
     * @param result The result to use.
     * @param report Source of the report.
     * @return A Conversion instance that can be queried for status, and used to cancel a running converter
     * @throws ConverterException
     * @see #analyze(Source, Result)
     */
    public abstract Conversion convert(Source source, Result result, Source report) throws ConverterException;

    /**
     * Analyze a file and generate a report to the given result.
     *
     * @param source The source to analyze.
     * @param report Result to send the report to.
     * @return A Conversion instance that can be queried for status, and used to cancel a running converter
     * @throws ConverterException
     */
    public abstract Conversion analyze(Source source, Result report) throws ConverterException;

    /**
     * Get an OutputStream of this converter.
     * <p>This lets you directly use an OutputStream to write to some non-XML format.
     *
     * @param result The result to use.
     * @return The converter's OutputStream.
     * @throws ConverterException
     * @see javax.xml.transform.stream.StreamResult#StreamResult(java.io.OutputStream)
     * @see javax.xml.transform.stream.StreamResult#getOutputStream
     * @see javax.xml.transform.sax.SAXResult
     * @see javax.xml.transform.dom.DOMResult
     * @see javax.xml.transform.stax.StAXResult
     */
    public abstract OutputStream getOutputStream(Result result) throws ConverterException;

    /**
     * Gets the configuration of this converter.
     *
     * @return The configuration used by this converter.
     */
    public abstract Configuration getConfiguration();

    /**
     * Set an ErrorHandler for receiving notification of application errors.
     *
     * @param handler The error handler to use.
     * @see #getErrorHandler
     * @see #setErrorListener
     * @see #getErrorListener
     */
    public abstract void setErrorHandler(ErrorHandler handler);

    /**
     * Get the current ErrorHandler for receiving notification of application errors.
     * @return The current error handler.
     * @see #setErrorHandler
     * @see #setErrorListener
     * @see #getErrorListener
     */
    public abstract ErrorHandler getErrorHandler();

    /**
     * Set an ErrorListener for receiving notification of application errors.
     *
     * @param listener The error listener to use.
     * @see #getErrorListener
     * @see #setErrorHandler
     * @see #getErrorHandler
     */
    public abstract void setErrorListener(ErrorListener listener);

    /**
     * Get the current ErrorListener for receiving notification of application errors.
     * @return The current error listener.
     * @see #setErrorListener
     * @see #setErrorHandler
     * @see #getErrorHandler
     */
    public abstract ErrorListener getErrorListener();
}
