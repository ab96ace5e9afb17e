package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.AdapterBase;

/**
 * Starts an adapter in the direction of its converter.
 */
public interface IConverterStarter
{
    /**
     * May throw any exception raised while the adapter starts.
     */
    void initTo( AdapterBase adapter )
            throws Exception;
}
