package com.ellefen.xmlconverter.adapter.dif;

/**
 * A DifFalse represents one of two possible boolean values in a
 * database column.  It is written as an "F".
 */
public class DifFalse extends DifObject {
  private static final long serialVersionUID = 1973829283222788659L;

  //
  // Public methods:
   
  /**
   * Returns the DIF representation of the boolean value FALSE.
   * 
   * @return "F"
   */
  public String toString() {
    return "F";
    }

  }
