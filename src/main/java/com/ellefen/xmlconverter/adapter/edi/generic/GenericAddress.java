package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.AddressHelper;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An Address contains information on where in the data a
 * token can be found.
 *
 */
class GenericAddress implements Address, Serializable
{
	private static final long serialVersionUID = 984240039214227445L;

	/**
	 * The contents of the address: pos, rep1, sub, rep2, tri, rep3.
	 */
	private final int[] m_array;

	/**
	 * Create an empty address.
	 */
	public GenericAddress() { m_array = new int[] { 0, 0, 0, 0, 0, 0 }; } 

	/**
	 * Create a new address.
	 * @param pos The position/field number of this address.
	 */
	GenericAddress(int pos) { m_array = new int[] { pos, pos > 0 ? 1 : 0, 0, 0, 0, 0 }; }

	/**
	 * Make a fully-qualified address.  A repetition of zero
	 * or less is stored as 1.
	 */
	GenericAddress(int pos,int rep1,int sub,int rep2,int tri,int rep3)
	{
		// If rep2,rep3 are zero then store 1
		// in order to indicate repetition count of 1,
		// however if either sub,tri are zero then don't
		// bother with repetition.
		m_array = new int[] {
			pos,
			pos > 0 ? (rep1 <= 0 ? 1 : rep1) : 0,
			pos > 0 && sub > 0 ? sub : 0,
			pos > 0 && sub > 0 ? (rep2 <= 0 ? 1 : rep2) : 0,
			pos > 0 && sub > 0 && tri > 0 ? tri : 0,
			pos > 0 && sub > 0 && tri > 0 ? (rep3 <= 0 ? 1 : rep3) : 0
		};
	}

	/**
	 * Make an address from a RunType.
	 */
	GenericAddress(Runtype rt,int rep1,int rep2,int rep3)
	{
		// Same normalisation as the six-int constructor, with pos, sub and tri taken from the
		// Runtype. A non-positive pos zeroes every slot, and a non-positive sub zeroes sub, rep2,
		// tri and rep3.
		m_array = new int[] {
			rt.getPos(),
			rt.getPos() > 0 ? (rep1 <= 0 ? 1 : rep1) : 0,
			rt.getPos() > 0 && rt.getSub() > 0 ? rt.getSub() : 0,
			rt.getPos() > 0 && rt.getSub() > 0 ? (rep2 <= 0 ? 1 : rep2) : 0,
			rt.getPos() > 0 && rt.getSub() > 0 && rt.getTri() > 0 ? rt.getTri() : 0,
			rt.getPos() > 0 && rt.getSub() > 0 && rt.getTri() > 0 ? (rep3 <= 0 ? 1 : rep3) : 0
		};
	}

	/**
	 * Accessors read m_array by index: pos, rep1, sub, rep2, tri, rep3 sit at 0 to 5, so getters
	 * alternate between even and odd slots.
	 */
	public int getPos() { return m_array[0]; }
	public int getSub() { return m_array[2]; } 
	public int getTri() { return m_array[4]; }     
	public int getRep1() { return m_array[1]; }	    
	public int getRep2() { return m_array[3]; }	   
	public int getRep3() { return m_array[5]; }

	/**
	 * Return the Address as an array.  The results are in the same
	 * positions as in the constructor.
	 * @return An array.
	 */
	public int[] toArray()
	{
		// Returns the backing array itself, so a caller that writes into it changes this address.
		return m_array;
	}
	
	public boolean isDataToken(Token t)
	{
		// Always true.
		return true;
	}
	
	/**
	 * Equality accepts any Address implementation and is delegated to AddressHelper. hashCode is
	 * derived from the address contents.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof Address))
			return false;
		return AddressHelper.equals(this,(Address)o);
	}

	public int hashCode()
	{
		return java.util.Arrays.hashCode(m_array);
	}

	public String toString()
	{
		return AddressHelper.toString(this);
	}
	
	private void writeObject(ObjectOutputStream out)
	throws IOException
	{
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}

	/**
	 * Must match the number of chars appendBinaryBackmapInfo writes.
	 */
	public int getBinaryBackmapLength()
	{
		return 6;
	}

	/**
	 * The order written here is pos, sub, tri, rep1, rep2, rep3, which is not the m_array order.
	 * Each value is cast to a single char, so only the low 16 bits survive; 65537 is written as 1.
	 */
	public void appendBinaryBackmapInfo(StrBuilder buffer)
	{
		buffer.append((char)getPos());
		buffer.append((char)getSub());
		buffer.append((char)getTri());		
		buffer.append((char)getRep1());
		buffer.append((char)getRep2());
		buffer.append((char)getRep3());
	}
}
