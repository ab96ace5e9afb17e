package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Service interface receiving converter warnings, errors and fatal errors.<br>
 *
 * Calling {@link Configuration#setConverterListener} with an instance of
 * this interface registers it with a converter's configuration.
 */
public interface ConverterListener
{
    /**
     * Conditions that should be brought to the user's attention.
     *
     * @param exception The reported exception.
     * @throws ConverterException
     */
    public void warning(ConverterException exception) throws ConverterException;

    /**
     * Errors reported by the converter.
     *
     * @param exception The reported exception.
     * @throws ConverterException
     */
    public void error(ConverterException exception) throws ConverterException;

    /**
     * Fatal errors reported by the converter.
     *
     * @param exception The reported exception.
     * @throws com.ellefen.xmlconverter.exception.ConverterException
     */
    public void fatalError(ConverterException exception) throws ConverterException;
}
