package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
 * This class implements the region that 
 * is just ignored.
 */

public class Ignore extends Region
{

    /**
     * Constructor.
     * @param document the source doc
     */
    public Ignore(Flat document)
    {
        init(document);
    }

    /**
     * Handles the start of an ignored region.
     * @throws IOException
     */
    public void startRegion() throws IOException
    {
    }

    /**
     * Handle the end of an ignored region.
     * @throws IOException
     */
    public void endRegion() throws IOException
    {
    }

    /**
     * Feed through stream.
     * @throws IOException
     */
    public boolean convertRow() throws IOException
    {
        char[] record;
        do {
            record = m_document.read(8192);
        } while (record!=null && record.length>0);
        // Reads and drops all remaining input, then returns false so no more rows are requested.
        return false;
    }   
    
    /**
     * An ignored region never outputs fields, whatever its row definitions say.
     */
    public boolean hasAnyOutputFields()
    {
        return false;
    }
    
}
