package com.ellefen.xmlconverter.adapter.dif;

/**
 * A DifError represents an error value in a database column.
 * It is written as an "X".
 */
public class DifError extends DifObject {
  private static final long serialVersionUID = -5309111962052721108L;

  //
  // Public methods:

  /**
   * Returns the DIF representation of the "error" value:
   * "X"
   */
  public String toString() {
    return "X";
    }

  }
