package com.ellefen.xmlconverter.meta;

/**
 * A choice (x12 hierarchic structure), aka a hierarchic loop.
 */
public class Choice extends Atoms
{
    protected Choice( boolean mandatory, int repeat )
    {
        // Choices have no name or description, so both are empty strings.
        super( "", "", mandatory, repeat );
    }
}
