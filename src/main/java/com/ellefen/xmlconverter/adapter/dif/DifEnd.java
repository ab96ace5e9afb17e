package com.ellefen.xmlconverter.adapter.dif;

/**
 * A DifEnd represents an end-of-data value in a database column.
 * It is written as an "E".
 */
public class DifEnd extends DifObject {
  private static final long serialVersionUID = -8813876440697973181L;

  //
  // Public methods:

  /**
   * Returns the DIF representation of the "end" data value:
   * "E"
   */
  public String toString() {
    return "E";
    }

  }
