package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.edi.EDIContext;

/**
 * Supplies the current position in the EDI input for error reports.
 */
public interface IContextProvider
{
    /**
     * Called when an error is reported, to tell where in the EDI input it occurred.
     */
    EDIContext getContext();
}
