/*
 * Stores an AL3 address as four ints (position, first repeat, sub-position, then a zero) and
 * serves them through the Address getters; tri and the second and third repeats are always 0. The
 * binary back-map writes the six getter values as one char each, which is why its length is 6.
 * Equality and text form go through AddressHelper, and the hash comes from the int array.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.AddressHelper;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AL3Address implements Address {
	private final int[] m_array;

    public AL3Address() {
    	m_array = new int[] {0,0,0,0};
    }

    public AL3Address(int pos) {
    	// A positive position gets repeat 1, so new AL3Address(5) holds {5,1,0,0}; zero or a
    	// negative position keeps repeat 0.
    	m_array = new int[] {pos,(pos>0)?1:0,0,0};
    }

    public AL3Address(int pos, int sub) {
    	// Sub is kept only for a positive position: (5,2) gives {5,1,2,0} and (0,3) gives
    	// {0,0,0,0}. Only pos 0 clears the repeat, so (-1,3) gives {-1,1,0,0}.
    	m_array = new int[] {pos,(pos==0)?0:1,(pos>0)?sub:0,0};
    }

    public int getPos() {
        return m_array[0];
    }

    public int getSub() {
        return m_array[2];
    }

    public int getTri() {
    	return 0;
    }

    public int getRep1() {
        return m_array[1];
    }

    public int getRep2() {
    	return 0;
    }

    public int getRep3() {
    	return 0;
    }

	public int[] toArray() {
		return m_array;
	}

	public boolean isDataToken(Token token) {
		return true;
	}

	/**
	 * Must equal the number of chars appended by appendBinaryBackmapInfo.
	 */
	public int getBinaryBackmapLength() {
		return 6;
	}

	public void appendBinaryBackmapInfo(StrBuilder buffer) {
		buffer.append((char)getPos());
		buffer.append((char)getSub());
		buffer.append((char)getTri());
		buffer.append((char)getRep1());
		buffer.append((char)getRep2());
		buffer.append((char)getRep3());
	}

	public boolean equals(Object o) {
		if (!(o instanceof Address)) return false;
		return AddressHelper.equals(this,(Address)o);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(m_array);
	}

	public String toString() {
		return AddressHelper.toString(this);
	}

	private void writeObject(ObjectOutputStream out)
	throws java.io.IOException {
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in)
	throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
