package com.ellefen.xmlconverter.interfaces;

/**
 * Something that produces its events step by step (next) or all at once (runToEnd).
 */
public interface IDispatchable
{
    /**
     * Produces every remaining event in one call, instead of stepping with next.
     */
    void runToEnd()
            throws Exception;

    /**
     * @return false once there is nothing more to produce
     */
    boolean next()
            throws Exception;
}
