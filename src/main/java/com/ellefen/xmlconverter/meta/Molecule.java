package com.ellefen.xmlconverter.meta;

/**
This abstract class represents a repeating structure of mandatory or
optional {@link Segment}s, such as a {@link Loop}.
*/
public abstract class Molecule extends Atoms
{
    /**
     * Holds no state of its own; it passes everything to Atoms.
     */
    protected Molecule(
        String         name,
        String         desc,
        boolean        required,
        int            count)
    {
        super(name, desc, required, count);
    }
}
