package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;

/**
 * This interface gives access to a token's address when one is being tracked for the backmap.
 */
public interface BackmapContext
{
  /**
   * Return whether the address is in use.
   */
  public boolean hasTokenAddress();
  
  /**
   * Return a token address object.
   */
  public Address getAddress();
}
