package com.ellefen.xmlconverter.adapter.dif;

/**
 * A DifTrue represents one of two possible boolean values in a
 * database column.  It is written as a "T".
 */
public class DifTrue extends DifObject {
  private static final long serialVersionUID = -1071843437309334735L;

  //
  // Public methods:
  
  /**
   * Returns the DIF representation of the boolean value TRUE.
   * 
   * @return "T"
   */
  public String toString() {
    return "T";
    }

  }
