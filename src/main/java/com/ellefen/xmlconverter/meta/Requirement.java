/*
 * Maps the four requirement designators to single-letter codes and back. toRequirement treats any
 * unrecognised letter as Conditional, so 'X' yields Conditional, the same as 'C'.
 */
package com.ellefen.xmlconverter.meta;

public enum Requirement {
  Mandatory   { public char code() { return 'M'; } public String toString() { return "Mandatory"; } },
  Conditional { public char code() { return 'C'; } public String toString() { return "Conditional"; } },
  Optional    { public char code() { return 'O'; } public String toString() { return "Optional"; } },
  Facultatif  { public char code() { return 'F'; } public String toString() { return "Facultatif"; } };

  abstract public char code();

  public static Requirement toRequirement(Character c) {
    switch (c) {
      case 'M':
        return Mandatory;
      case 'O':
        return Optional;
      case 'F':
        return Facultatif;
      case 'C':
        return Conditional;
      default:
        return Conditional;
    }
  }

}
