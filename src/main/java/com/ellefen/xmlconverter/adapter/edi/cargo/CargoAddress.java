package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.AddressHelper;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Address of a Cargo element as [position, repetition, subelement]; the tertiary and
 * third-repetition levels are always 0.
 */
public class CargoAddress implements Address, Serializable {

	/**
	 * Serial Version UID for this class.
	 */
	private static final long serialVersionUID = 583658055084346207L;

	/**
	 * An address at position 0, with no repetition
	 */
	public static final CargoAddress P0 = new CargoAddress(0);
	/**
	 * An address at position 1, first repetition
	 */
	public static final CargoAddress P1 = new CargoAddress(1);
	/**
	 * An address at position 3, first repetition
	 */
	public static final CargoAddress P3 = new CargoAddress(3);

	private final int[] m_array;

	public CargoAddress() {
		m_array = new int[] {0, 0, 0};
	}

	/**
	 * Convenience constructor. The repetition and subelement variables are set to defaults
	 * @param pos
	 */
	public CargoAddress(final int pos) {
		// Position 0 keeps repetition 0; any other position starts at the first repetition, so P1
		// becomes [1, 1, 0].
		m_array = new int[] {(pos == 0) ? 0 : pos, (pos == 0) ? 0 : 1, 0};
	}
	
	public CargoAddress(final int pos, final int sub, final int rep) {
		// A repetition of 0 or less falls back to 1 unless position is 0, so (2, 3, 0) gives [2,
		// 1, 3].
		m_array = new int[] {(pos == 0) ? 0 : pos, (pos == 0) ? 0 : (rep > 0) ? rep : 1, sub };
	}
	
	public CargoAddress(CargoRuntype crt, final int rep) { 
		m_array = new int[] {crt.getPos(), rep, crt.getSub()};
	}
	
	/**
	 * Returns an integer array [position, repetition, subelement]
	 * 
	 * @return
	 */
	public int[] toArray() {
		// Returns the backing array itself, so writes by the caller change this address, including
		// the shared P0, P1 and P3.
		return m_array;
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
		// Any subelement above 0 counts as one second-level repetition.
		return (m_array[2] > 0) ? 1 : 0;
	}
	
	public int getRep3() {
		return 0;
	}
		
	public int getBinaryBackmapLength() {
		// Must match the six chars written by appendBinaryBackmapInfo.
		return 6;
	}

	/**
	 * Each field is cast to one char, so values above 65535 wrap and negative values wrap into the
	 * high range.
	 */
	public void appendBinaryBackmapInfo(StrBuilder buffer) {
		buffer.append((char)getPos());
		buffer.append((char)getSub());
		buffer.append((char)getTri());
		buffer.append((char)getRep1());
		buffer.append((char)getRep2());
		buffer.append((char)getRep3());
	}

	public boolean isDataToken(Token token) {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// Any Address may compare equal, not only a CargoAddress; hashCode uses the address fields.
		if (!(o instanceof Address)) {
			return false;
		}
		return AddressHelper.equals(this, (Address)o);
	}

	@Override
	public int hashCode() {
		int h = getPos();
		h = 31 * h + getSub();
		h = 31 * h + getTri();
		h = 31 * h + getRep1();
		h = 31 * h + getRep2();
		return 31 * h + getRep3();
	}

	@Override
	public String toString() {
		return AddressHelper.toString(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

}
