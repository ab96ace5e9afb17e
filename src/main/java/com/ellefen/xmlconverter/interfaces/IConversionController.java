package com.ellefen.xmlconverter.interfaces;

import java.io.IOException;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * The controller of a conversion (the job), told by its parts when they finish, fail, or when the
 * caller has closed the stream it writes the input to.
 */
public interface IConversionController
{
    /**
     * sender is the part that finished.
     */
    void conversionFinished( IConversionControllerNotifier sender )
            throws IOException;

    /**
     * sender is the part that failed, and e is its failure.
     */
    void conversionException( IConversionControllerNotifier sender, Exception e );

    /**
     * Called when the caller has closed the stream that feeds bridge.
     */
    void bosClosed( IConversionControllerNotifier bridge )
            throws ConverterException;
}
