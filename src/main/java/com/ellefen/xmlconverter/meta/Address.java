/*
 * Exposes a coordinate made of pos, sub and tri parts plus three rep values, its int-array form,
 * binary backmap output into a StrBuilder and a data-token test.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public interface Address
{
    public int getPos();

    public int getSub();

    public int getTri();

    public int getRep1();

    public int getRep2();

    public int getRep3();

    public int[] toArray();

    public int getBinaryBackmapLength();

    public void appendBinaryBackmapInfo( StrBuilder strBuilder );

    public boolean isDataToken( Token token );
}
