package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * This represents the address of a token for backmap purposes.
 * It has methods to return the unique components of part of the address.
 * These are used in generating the backmap file.
 */
public class AddressBackmap implements Address
{
  /** the address components: position, sub and tri, optionally more */
  int[] m_addr;
  /** number of ints written to the binary backmap info */
  int m_used;
  
  public AddressBackmap()
  {
    this(0,0,0);
  } // AddressBackmap()

  public AddressBackmap(int pos, int sub, int tri)
  {
    m_addr = new int[3];
    m_addr[0] = pos;
    // NOTE: For efficiency reasons we do a minimum of error checking
    m_addr[1] = (pos>0) ? sub : 0;
    m_addr[2] = (pos>0 && sub>0) ? tri : 0;
    m_used = 3;
  } // AddressBackmap(int, int, int)

  /**
   * The array form is copied and padded to at least four ints, so a two-int address gets two
   * trailing zeros.
   */
  public AddressBackmap(int[] addr)
  {
    // Always keep at least 4 ints, padding with zeros
    m_used = Math.max(4, addr.length);
    m_addr = new int[m_used];
    System.arraycopy(addr, 0, m_addr, 0, addr.length);
  } // AddressBackmap(int[])
  
  public AddressBackmap(Address address)
  {
    this(address.toArray());
  } // AddressBackmap(Address)
  
  public int getPos()
  {
    return m_addr[0];
  }
  
  public int getSub()
  {
    return m_addr[1];
  }
  
  public int getTri()
  {
    return m_addr[2];
  }
  
  public int getRep1()
  {
    // The repeat count is 1 when the matching level is present and 0 otherwise. Because of this,
    // the "#" suffix in AddressHelper.toString never appears for this class.
    return (m_addr[0]>0) ? 1 : 0;
  }
  
  public int getRep2()
  {
    return (m_addr[1]>0) ? 1 : 0;
  }
  
  public int getRep3()
  {
    return (m_addr[2]>0) ? 1 : 0;
  }
  
  /**
   * This returns the internal array itself, so changes made by the caller alter this address.
   */
  public int[] toArray()
  {
    return m_addr;
  }
  
  public boolean isDataToken(Token token)
  {
    throw new UnsupportedOperationException("AddressBackmap.isDataToken");
  } // isDataToken(Token)

  /**
   * Return the number of chars in the binary backmap info 
   * (without the id)
   * that will be returned by the call to appendBinaryBackmapInfo(StrBuilder).
   */
  public int getBinaryBackmapLength()
  {
    // The extra one counts the NUL terminator appended after the ints.
    return m_used+1;
  }
  
  /**
   * Append the binary backmap info 
   * (without the id)
   * to the supplied buffer.
   */
  public void appendBinaryBackmapInfo(StrBuilder buffer)
  {
    for (int i=0; i<m_used; i++)
    {
      // Each int is narrowed to a single char, so values above 65535 lose their high bits.
      buffer.append((char)m_addr[i]);
    }
    buffer.append("\0");
  }
  
  /**
   * Determine whether two objects represent the same address.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof Address))
    {
      return false;
    }
    return AddressHelper.equals(this, (Address)o);
  } // equals(Object)

  public int hashCode()
  {
    return 31 * getPos() + getSub();
  } // hashCode()

  /**
   * Represent the token address as a string.
   */
  public String toString()
  {
    return AddressHelper.toString(this);
  } // toString()

  
} // AddressBackmap
