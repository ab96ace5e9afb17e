/*
 * A fixed three-level address (position, sub-position and sub-sub-position) with no repetition
 * data. A lower level is forced to 0 unless every level above it is above 0, which keeps each
 * address consistent. Equality and hashing use only the three levels, and the Address backmap and
 * token operations are not supported here.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class SimpleAddress implements Address {
  
  int m_used;
  int[] m_addr;
  
  public SimpleAddress(int pos) {
    m_addr = new int[] { pos, 0, 0 };
    m_used = 3;
  }
  
  public SimpleAddress(int pos, int sub) {
    // A sub-position only counts under a real position, so new SimpleAddress(0, 5) stores {0, 0,
    // 0}.
    m_addr = new int[] { pos, pos > 0 ? sub : 0, 0 };
    m_used = 3;
  }
  
  public SimpleAddress(int pos, int sub, int tri) {
    // new SimpleAddress(3, 0, 2) stores {3, 0, 0}, since tri needs both pos and sub above 0.
    m_addr = new int[] { pos, pos > 0 ? sub : 0, pos > 0 && sub > 0 ? tri : 0 };
    m_used = 3;
  }

  public SimpleAddress(Address a) {
    this(a.getPos(), a.getSub(), a.getTri());
  }
  
  public int getPos() {
    return m_addr[0];
  }
  
  public int getSub() {
    return m_addr[1];
  }
  
  public int getTri() {
    return m_addr[2];
  }
  
  /**
   * Each level that is present counts as exactly one repetition, and an absent level counts as 0.
   */
  public int getRep1() {
    return m_addr[0] > 0 ? 1 : 0;
  }
  
  public int getRep2() {
    return m_addr[1] > 0 ? 1 : 0;
  }
  
  public int getRep3() {
    return m_addr[2] > 0 ? 1 : 0;
  }

  public int[] toArray() {
		return m_addr;
	}

  public boolean isDataToken(Token token) {
    throw new UnsupportedOperationException("SimpleAddress.isDataToken");
  }

  public int getBinaryBackmapLength() {
    throw new UnsupportedOperationException("SimpleAddress.getBinaryBackmapLength");
  }

  public void appendBinaryBackmapInfo(StrBuilder buffer) {
    throw new UnsupportedOperationException("SimpleAddress.appendBinaryBackmapInfo");
  }

  public boolean equals(Object o) {
    if (!(o instanceof com.ellefen.xmlconverter.meta.Address)) return false;
    if (getPos() != ((com.ellefen.xmlconverter.meta.Address)o).getPos()) return false;
    if (getSub() != ((com.ellefen.xmlconverter.meta.Address)o).getSub()) return false;
    if (getTri() != ((com.ellefen.xmlconverter.meta.Address)o).getTri()) return false;
    return true;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Zero levels are dropped from the end, so (3, 2, 0) prints "3.2" and (3, 0, 0) prints "3".
    sb.append(getPos());
    if (getSub() > 0) {      
      sb.append('.').append(getSub());
      if (getTri() > 0) {      
        sb.append('.').append(getTri());
      }
    }
    return sb.toString();
  }
  
  public int hashCode() {
    return (getPos() << 16) | (getSub() << 8) | getTri();
  }
  
}
