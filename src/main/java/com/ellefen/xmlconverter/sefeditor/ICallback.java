package com.ellefen.xmlconverter.sefeditor;

/**
 * the interface for the parse callback.
 * 
 */
public interface ICallback
{
    /**
     * get the ID for this callback.
     * @return the ID for this callback.
     */
    public long getID();

    /**
     * the call back function.
     * @param context the private data for this callback.
     * @param array The data buffer.
     * @param segmentSize The size of this segment.
     */
    public void parserCallback(long context, char[] array, int segmentSize);
}
