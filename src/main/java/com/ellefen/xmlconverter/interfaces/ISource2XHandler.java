package com.ellefen.xmlconverter.interfaces;

/**
 * A source that sends its XML as events to an XHandler.
 */
public interface ISource2XHandler
{
    /**
     * Sets the handler that receives every XML event of this source.
     */
    void setXHandler( XHandler xhandler );
}
