package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * This provides common methods to implementations of the Address interface.
 */
public class AddressHelper
{
  /**
   * The string has the form pos[#rep1][.sub[#rep2][.tri[#rep3]]], and a repeat is shown only when
   * it is greater than 1. For example, 3.2 means position 3 and sub number 2.
   */
  public static String toString(Address address) 
  {
    StrBuilder sb = new StrBuilder();
    // All addresses start with dec number
    sb.append(address.getPos());
    // The first "repeat" number follows 
    if (address.getRep1()>1)
    {
      sb.append('#').append(address.getRep1());
    }
    
    // If no sub then no more info
    if (address.getSub()>0)
    {
      // Add the subelement number
      sb.append('.').append(address.getSub());
      if (address.getRep2()>1)
      {
        sb.append('#').append(address.getRep2());
      }
      
      // If no triple then no more info
      if (address.getTri()>0)
      {
        // Add the tri element number 
        sb.append('.').append(address.getTri());
        if (address.getRep3()>1)
        {
          sb.append('#').append(address.getRep3());
        }
      }
    }
    
    return sb.toString();
  }

  /**
   * Determine whether two objects represent the same address.
   */
  public static boolean equals(Address one, Address two)
  {
    // See if the top level number matches
    if (one.getPos() != two.getPos())
    {
      return false;
    }
    // See if the first repeat matches
    if (one.getRep1() != two.getRep1())
    {
      return false;
    }
    
    // If both don't have sub info then they must match
    if (one.getSub()==0 && two.getSub()==0)
    {
      return true;
    }
    // See if the sub numbers don't match
    if (one.getSub() != two.getSub())
    {
      return false;
    }
    // See if the second repeat matches
    if (one.getRep2() != two.getRep2())
    {
      return false;
    }
    
    // If both don't have triple info then they must match
    if (one.getTri()==0 && two.getTri()==0)
    {
      return true;
    }
    // See if the triple numbers don't match
    if (one.getTri() != two.getTri())
    {
      return false;
    }
    // See if the third repeat matches
    if (one.getRep3() != two.getRep3())
    {
      return false;
    }
    
    return true;
  } // equals(Address, Address)
}
