/*
 * Holds an EDI address as five ints in the order pos, rep1, sub, rep2, tri, normalized at
 * construction so that deeper coordinates are zero when a higher one is unset. Getters read single
 * slots, except getRep3, which is derived from tri. Equality goes through AddressHelper against
 * any Address, while hashCode and the binary backmap both use the six-value order pos, sub, tri,
 * rep1, rep2, rep3.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.AddressHelper;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Telco Address implementation
 */
public class TelcoAddress implements Address, Serializable {
    private static final long serialVersionUID = -77130899984416324L;

    private final int[]             m_array;

    /**
     * Position-only addresses with rep1 set to 1.
     */
    static final TelcoAddress   P1     = new TelcoAddress(1);
    static final TelcoAddress   P2     = new TelcoAddress(2);
    static final TelcoAddress   P3     = new TelcoAddress(3);
    static final TelcoAddress   P4     = new TelcoAddress(4);
    static final TelcoAddress   P8     = new TelcoAddress(8);

    public TelcoAddress() {
        //  {pos, rep1, sub, rep2, tri}
        m_array     = new int[] {0, 0, 0, 0, 0};
    }

    TelcoAddress(int pos) {
        //  {pos, rep1, sub, rep2, tri}
        m_array     = new int[] {pos, pos > 0 ? 1 : 0, 0, 0, 0};
    }

    /**
     * Missing repetitions default to 1, and a coordinate is kept only when every level above it is
     * positive; for example (3, 0, 2, -1, 0) gives {3, 1, 2, 1, 0} and (0, 5, 2, 5, 7) gives all
     * zeros.
     */
    TelcoAddress(int pos, int rep1, int sub, int rep2, int tri) {
        //  {pos, rep1, sub, rep2, tri}
        m_array     = new int[] {pos,
                                 pos > 0 ? (rep1 <= 0 ? 1 : rep1) : 0,
                                 (pos > 0 && sub > 0) ? sub : 0,
                                 (pos > 0 && sub > 0) ? (rep2 <= 0 ? 1 : rep2) : 0,
                                 (pos > 0 && sub > 0 && tri > 0) ? tri : 0
        };
    }

    /**
     * Applies the same normalization as the five-int constructor, taking pos, sub and tri from the
     * runtype.
     */
    TelcoAddress(TelcoRuntype runtype, int rep1, int rep2) {
        //  {pos, rep1, sub, rep2, tri}
        m_array     = new int[] {runtype.getPos(),
                                 runtype.getPos() > 0 ? (rep1 <= 0 ? 1 : rep1) : 0,
                                 (runtype.getPos() > 0 && runtype.getSub() > 0) ? runtype.getSub() : 0,
                                 (runtype.getPos() > 0 && runtype.getSub() > 0) ? (rep2 <= 0 ? 1 : rep2) : 0,
                                 (runtype.getPos() > 0 && runtype.getSub() > 0 && runtype.getTri() > 0) ? runtype.getTri() : 0
        };
    }

    @Override
    public int getPos() {
        return m_array[0];
    }

    @Override
    public int getSub() {
        return m_array[2];
    }

    @Override
    public int getTri() {
        return m_array[4];
    }

    @Override
    public int getRep1() {
        return m_array[1];
    }

    @Override
    public int getRep2() {
        return m_array[3];
    }

    @Override
    public int getRep3() {
        // Reports 1 when a third-level coordinate is present and 0 otherwise, since no third
        // repetition is stored.
        return m_array[4] > 0 ? 1 : 0;
    }

    @Override
    public int[] toArray() {
        // Returns the backing array itself, so a caller that writes into it changes this address.
        return m_array;
    }

    @Override
    public boolean isDataToken(Token token) {
        // Only a token at position 1 whose runtype code is "AM" counts as non-data.
        return token.getAddress().getPos() != 1 || !"AM".equals(((TokenImpl)token).getRuntype().code());
    }

    @Override
    public int getBinaryBackmapLength() {
        return 6;
    }

    @Override
    public void appendBinaryBackmapInfo(StrBuilder buffer) {
        // Each value is written as one char, six in all, matching getBinaryBackmapLength.
        buffer.append((char)getPos());
        buffer.append((char)getSub());
        buffer.append((char)getTri());
        buffer.append((char)getRep1());
        buffer.append((char)getRep2());
        buffer.append((char)getRep3());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address))
            return false;
        return AddressHelper.equals(this, (Address) o);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[] {getPos(), getSub(), getTri(), getRep1(), getRep2(), getRep3()});
    }

    @Override
    public String toString() {
        return AddressHelper.toString(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        /*
         * This definition serves required
         * serialization aspects only.
         */
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        /*
         * This definition serves required
         * serialization aspects only.
         */
        in.defaultReadObject();
    }
}
