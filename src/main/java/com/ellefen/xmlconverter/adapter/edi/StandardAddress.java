package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Address of a token within a delimited segment. The address is held as an int array of the form
 * {pos, rep1, sub, tri}, where 0 means that a level is not present.
 */
public class StandardAddress implements Address, Serializable {

    private static final long serialVersionUID = -3945488448198687971L;

//    Address utilizes an int array which looks like {pos, rep1, sub, trip}

    /**
     * A pointer to a zero position
     */
    public static final StandardAddress P0 = new StandardAddress();
    
	/**
	 * A pointer to position 1
	 */
	public static final StandardAddress P1 = new StandardAddress(1, 1);

	/**
	 * A pointer to position 2
	 */
	public static final StandardAddress P2 = new StandardAddress(2, 1);

	/**
	 * A pointer to position 3
	 */
	public static final StandardAddress P3 = new StandardAddress(3, 1);

	/**
	 * A pointer to position 4
	 */
	public static final StandardAddress P4 = new StandardAddress(4, 1);

	/**
	 * A pointer to position 5
	 */
	public static final StandardAddress P5 = new StandardAddress(5, 1);

	/**
	 * A pointer to position 6
	 */
	public static final StandardAddress P6 = new StandardAddress(6, 1);

	/**
	 * A pointer to position 7
	 */
	public static final StandardAddress P7 = new StandardAddress(7, 1);

	/**
	 * A pointer to position 8
	 */
	public static final StandardAddress P8 = new StandardAddress(8, 1);

	/**
	 * A pointer to position 9
	 */
	public static final StandardAddress P9 = new StandardAddress(9, 1);

	/**
	 * A pointer to position 11
	 */
	public static final StandardAddress P11 = new StandardAddress(11, 1);

	/**
	 * A pointer to position 12
	 */
	public static final StandardAddress P12 = new StandardAddress(12, 1);

	/**
	 * A pointer to position 14
	 */
	public static final StandardAddress P14 = new StandardAddress(14, 1);

	/**
	 * A pointer to position 16
	 */
	public static final StandardAddress P16 = new StandardAddress(16, 1);

	/**
	 * A pointer to position 1 sub-element 1
	 */
	public static final StandardAddress P1S1 = new StandardAddress(1, 1, 1);

    /**
     * A pointer to position 1 sub-element 2
     */
    public static final StandardAddress P1S2 = new StandardAddress(1, 2, 1);

    /**
     * A pointer to position 1 sub-element 3
     */
    public static final StandardAddress P1S3 = new StandardAddress(1, 3, 1);

    /**
     * A pointer to position 1 sub-element 4
     */
    public static final StandardAddress P1S4 = new StandardAddress(1, 4, 1);

    /**
     * A pointer to position 1 sub-element 5
     */
    public static final StandardAddress P1S5 = new StandardAddress(1, 5, 1);

    /**
     * A pointer to position 1 sub-element 6
     */
    public static final StandardAddress P1S6 = new StandardAddress(1, 6, 1);

	/**
	 * A pointer to position 2 sub-element 1
	 */
	public static final StandardAddress P2S1 = new StandardAddress(2, 1, 1);

    /**
     * A pointer to position 2 sub-element 2
     */
    public static final StandardAddress P2S2 = new StandardAddress(2, 2, 1);

    /**
     * A pointer to position 2 sub-element 3
     */
    public static final StandardAddress P2S3 = new StandardAddress(2, 3, 1);

    /**
     * A pointer to position 2 sub-element 4
     */
    public static final StandardAddress P2S4 = new StandardAddress(2, 4, 1);

    /**
     * A pointer to position 2 sub-element 5
     */
    public static final StandardAddress P2S5 = new StandardAddress(2, 5, 1);

    /**
     * A pointer to position 2 sub-element 6
     */
    public static final StandardAddress P2S6 = new StandardAddress(2, 6, 1);

	/**
	 * A pointer to position 3 sub-element 1
	 */
	public static final StandardAddress P3S1 = new StandardAddress(3, 1, 1);

	/**
	 * A pointer to position 4 sub-element 1
	 */
	public static final StandardAddress P4S1 = new StandardAddress(4, 1, 1);

	/**
	 * A pointer to position 7 sub-element 1
	 */
	public static final StandardAddress P7S1 = new StandardAddress(7, 1, 1);

    /**
     * A pointer to position 7 sub-element 2
     */
    public static final StandardAddress P7S2 = new StandardAddress(7, 2, 1);

    /**
	 * A pointer to position 9 sub-element 1
	 */
	public static final StandardAddress P9S1 = new StandardAddress(9, 1, 1);

	/**
	 * A pointer to position 9 sub-element 2
	 */
	public static final StandardAddress P9S2 = new StandardAddress(9, 2, 1);

	/**
	 * A pointer to position 9 sub-element 3
	 */
	public static final StandardAddress P9S3 = new StandardAddress(9, 3, 1);

	/**
	 * A pointer to position 12 sub-element 1
	 */
	public static final StandardAddress P12S1 = new StandardAddress(12, 1, 1);

	/**
	 * A pointer to position 12 sub-element 1 triple 1
	 */
	public static final StandardAddress P12S1T1 = new StandardAddress(12, 1, 1, 1);
    
	private final int[] m_array;

	/**
     * Create an address pointing to a zero (null) position 
     */
    public StandardAddress() {
        this.m_array = new int[] { 0, 0, 0, 0 };
    }

    /**
	 * Create an address pointing to a top level position 
	 * 
     * @param pos the top level position of the token 
	 */
	public StandardAddress(int pos) {
		// The repetition is 1 whenever a position is present and 0 otherwise, so new
		// StandardAddress(5) equals P5 and new StandardAddress(0) equals P0.
		this.m_array = new int[] { pos, (pos > 0) ? 1 : 0, 0, 0 }; 
	}


    /**
     * Create an address pointing to a top level position and repetition
     * 
     * @param pos the position of the token
     * @param rep the repetition of the token
     */
    public StandardAddress(int pos, int rep) {
        // A repetition of zero or below is raised to 1, but only when pos is non-zero; with pos 0
        // every level stays 0. Example: (3, 0) gives {3, 1, 0, 0}.
        this.m_array = new int[] { pos, (pos == 0) ? 0 : (rep > 0) ? rep : 1, 0, 0 }; 
    }


    /**
     * Create an address pointing to a position, repetition and subElement
     * 
     * @param pos the top level position of the token
     * @param sub the second level position of the token  
     * @param rep the repetition of the token
     */
    public StandardAddress(int pos, int sub, int rep) {
        // Note the argument order (pos, sub, rep), while the array order is {pos, rep, sub, tri}.
        // A sub given with pos 0 is dropped.
        this.m_array = new int[] { pos, (pos == 0) ? 0 : (rep > 0) ? rep : 1, (pos > 0) ? sub : 0, 0 }; 
    }

    /**
     * Create an address pointing to a position, repetition, subElement and triple
     * 
     * @param pos the top level position of the token
     * @param sub the second level position of the token  
     * @param tri the third level position of the token
     * @param rep the repetition of the token
     */
    public StandardAddress(int pos, int sub, int tri, int rep) {
        // The tri level is kept only when both pos and sub are positive, so (2, 0, 4, 1) gives {2,
        // 1, 0, 0}.
        this.m_array = new int[] { pos, (pos == 0) ? 0 : (rep > 0) ? rep : 1, (pos > 0) ? sub : 0, (pos > 0 && sub > 0) ? tri : 0 }; 
    }

    public StandardAddress(Runtype rt, int rep) {
        // Unlike the int constructors, sub and tri are copied as given even when pos is 0. Only
        // the repetition is normalised.
        this.m_array = new int[] { rt.getPos(), (rt.getPos() == 0) ? 0 : (rep > 0) ? rep : 1, rt.getSub(), rt.getTri() }; 
    }

    public StandardAddress(MapCode mc, int rep) {
        // This has the same rule as the Runtype form: only the repetition is normalised, and sub
        // and tri come from the map code unchanged.
        this.m_array = new int[] { mc.getPos(), (mc.getPos() == 0) ? 0 : (rep > 0) ? rep : 1, mc.getSub(), mc.getTri() }; 
    }

    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#getPos()
     */
    @Override
    public int getPos() {
        return this.m_array[0];
    }

    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#getSub()
     */
    @Override
    public int getSub() {
        return this.m_array[2];
    }

    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#getTri()
     */
    @Override
    public int getTri() {
        return this.m_array[3];
    }

    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#getRep1()
     */
    @Override
    public int getRep1() {
        return this.m_array[1];
    }

    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#getRep2()
     */
    @Override
    public int getRep2() {
        // The second repetition is never stored. It is 1 whenever a sub level exists and 0
        // otherwise.
        return (this.m_array[2] > 0) ? 1 : 0;
    }
    
    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#getRep3()
     */
    @Override
    public int getRep3() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#toArray()
     */
    @Override
    public int[] toArray() {
        // This returns the internal array itself, so a caller that writes to it changes this
        // address, including the shared P constants.
        return m_array;
    }
    
    /* (non-Javadoc)
     * @see com.ellefen.xmlconverter.meta.Address#isDataToken(com.ellefen.xmlconverter.meta.Token)
     */
    @Override
    public boolean isDataToken(Token token) {
        // Every standard address counts as a data token, whatever the token is.
        return true;
    }


	/**
	 *  Number of chars appended by appendBinaryBackmapInfo().
	 */
	public int getBinaryBackmapLength() {
		// This must stay equal to the number of chars that appendBinaryBackmapInfo writes.
		return 6; // pos, sub, tri, rep1, rep2, rep3
	}


	/**
	 *  Appends the address levels and repetitions, one char each.
	 */
	public void appendBinaryBackmapInfo(StrBuilder buffer) {
		
        // Each value is cast to one char, so a value above 65535 wraps. The order here is pos,
        // sub, tri, rep1, rep2, rep3, which differs from the array order.
        buffer.append((char)getPos());
        buffer.append((char)getSub());
        buffer.append((char)getTri());
        buffer.append((char)getRep1());
		buffer.append((char)getRep2());
		buffer.append((char)getRep3());
		
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality is decided by AddressHelper against any Address, so it can match a different
        // Address class holding the same levels.
        if (!(o instanceof Address)) return false;
        return AddressHelper.equals(this, (Address)o);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Built from the levels only, so addresses that are equal share a hash code.
        return (31 * getPos() + getSub()) * 31 + getTri();
    }
    
    /**
     * Returns a readable form of this address.
     * 
     * @return decoded String
     */
    @Override
    public String toString() {
        return AddressHelper.toString(this);
    }
    
	/**
	 * Both methods only use default serialization. The m_array field and serialVersionUID define
	 * the stream form.
	 */
	private void writeObject(ObjectOutputStream out)
	throws IOException {
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

}
