package com.ellefen.xmlconverter.interfaces;

/**
 * A part of a running conversion that can be told to stop because another part failed.
 */
public interface ICancellable
{
    /**
     * t is the failure of the other part that caused the stop.
     */
    void cancel( Throwable t );
}
