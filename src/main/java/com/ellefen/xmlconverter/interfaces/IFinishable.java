package com.ellefen.xmlconverter.interfaces;

import java.io.IOException;

/**
 * A part of a running conversion that is told when the conversion has finished, so it can flush
 * and close what it holds.
 */
public interface IFinishable
{
    /**
     * Called after the conversion has finished, to flush and close held output.
     */
    void finished()
            throws IOException;
}
