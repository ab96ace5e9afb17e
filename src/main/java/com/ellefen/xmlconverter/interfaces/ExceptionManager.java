package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * ExceptionManager provides a remappable set of exception methods that report exceptional events
 * at three levels of severity: warning, error and fatal. Additionally, builder methods are
 * available to allow instantiation of exceptions and manual raising thereof.
 */
public interface ExceptionManager
{
    /**
     * A warning reports a problem without necessarily stopping conversion; the installed
     * implementation decides whether it throws.
     */
    void warning( int messageCode, ConverterContext context, String... parms )
            throws ConverterException;

    void error( int messageCode, ConverterContext context, String... parms )
            throws ConverterException;

    void fatal( int messageCode, ConverterContext context, String... parms )
            throws ConverterException;

    /**
     * Builds the exception without raising it, so the caller chooses when or whether to throw.
     */
    ConverterException errorBuilder( int messageCode, ConverterContext context, char severity,
                                     Throwable cause, String... parms );

    /**
     * Supplies where context for reports comes from until resetContextProvider is called.
     */
    void setContextProvider( IContextProvider provider );

    void resetContextProvider();

    ConverterContext getContext();
}
