package com.ellefen.xmlconverter.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom that also holds an ordered list of child atoms, appended one at a time.
 */
abstract class Atoms extends Atom
{
    protected Atoms( String name, String description, boolean mandatory, int repeat )
    {
        super( name, description, mandatory, repeat );
    }

    protected List<Atom> m_atom = new ArrayList<Atom>();

    public Atom[] atoms()
    {
        // Returns a fresh array, so changing it leaves the list untouched.
        return m_atom.toArray( new Atom[0] );
    }

    public void append( Atom atom )
    {
        m_atom.add( atom );
    }
}
