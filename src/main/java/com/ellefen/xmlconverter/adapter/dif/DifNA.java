package com.ellefen.xmlconverter.adapter.dif;

/**
 * A DifNA represents a "N/A" value in a
 * database column.  It is written as an "N".
 */
public class DifNA extends DifObject {
  private static final long serialVersionUID = -1536970954500345798L;

  //
  // Public methods:
 
  /**
   * Returns the DIF representation of the value NA.
   * @return "N"
   */
  public String toString() {
    return "N";
    }

  }
