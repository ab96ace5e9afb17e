/*
 * Holds the definition of one segment. Besides the fields inherited from Molecule, it keeps a
 * layout string, an optional regular expression and the constraints parsed from a validation text.
 * Nested enums give single-character codes for segment modifiers, loop kinds and layouts, and
 * LoopType also gives the marker written for SEF. Both long constructors end in the one that takes
 * the adapter-level dialect, which constraint parsing needs; a meta-level Dialect is first
 * converted with getDialectInstance.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.Constraints;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

import java.util.regex.Pattern;

public class Segment extends Molecule {
  // Modifiers allowed to be used on segments
  public enum Modifier {
    Used            { public char code() { return ' '; } public String toString() { return "Used"; } },
    Dependent       { public char code() { return '&'; } public String toString() { return "Dependent"; } },
    MustBeUsed      { public char code() { return '!'; } public String toString() { return "Must be used"; } },
    NotRecommended  { public char code() { return '-'; } public String toString() { return "Not recommended"; } },
    NotUsed         { public char code() { return '.'; } public String toString() { return "Not used"; } },
    Recommended     { public char code() { return '$'; } public String toString() { return "Recommended"; } };

    abstract public char code();

    /**
     * Any character other than the five listed maps to Used, including the space that Used itself
     * reports as its code.
     */
    public static Modifier toSegmentModifier(Character c) {
      switch (c) {
        case '&':
          return Dependent;
        case '!':
          return MustBeUsed;
        case '-':
          return NotRecommended;
        case '.':
          return NotUsed;
        case '$':
          return Recommended;
      }
      return Used;
    }
  }

  // Loops on segments
  public enum LoopType {
    STANDARD {
      public String toString() { return "Standard"; }
      public char code() { return 'S'; }
      // SEF markers grow by one '$' per loop kind: none for standard, one for unique, two for
      // subordinate and three for interleave.
      public String toSEF() { return ""; }
    },
    UNIQUE {
      public String toString() { return "Unique"; }
      public char code() { return 'U'; }
      public String toSEF() { return "$"; }
    },
    SUBORDINATE {
      public String toString() { return "Subordinate"; }
      public char code() { return 'L'; }
      public String toSEF() { return "$$"; }
    },
    INTERLEAVE {
      public String toString() { return "Interleave"; }
      public char code() { return 'M'; }
      public String toSEF() { return "$$$"; }
    };

    public abstract char code();

    public abstract String toSEF();
  }

  // How a segment is separated out of a transaction
  public enum Layout {
    FIXED     { public char code() { return 'F'; } public String toString() { return "Fixed"; } },
    DELIMITED { public char code() { return 'D'; } public String toString() { return "Delimited"; } },
    REGEXP    { public char code() { return 'R'; } public String toString() { return "Regexp"; } };

    public abstract char code();
  }

  /**
   * Raw layout text; getLayout reads its first letter and getWidth converts it through
   * Numbers.toInteger.
   */
  private String m_layout;
  private Pattern m_pattern;
  /**
   * Null when no validation text was given, so callers must handle null as well as an array.
   */
  private Constraint[] m_constraints;

  public Segment(com.ellefen.xmlconverter.adapter.edi.Dialect dialect, String code, String desc, boolean mandatory, int repeat) {
    // The short form has no layout, pattern or validation, so getLayout gives DELIMITED, getWidth
    // gives 0 and getConstraints gives null.
    this(dialect, code, desc, mandatory, repeat, null, null, null);
  }

  public Segment(com.ellefen.xmlconverter.adapter.edi.Dialect dialect, String code, String desc, boolean mandatory, int repeat,
                  String layout, Pattern pattern, String validation)
  {
    super(code, desc, mandatory, repeat);
    m_layout = layout;
    m_pattern = pattern;
    if (AdapterHelpers.isEmpty(validation))
      m_constraints = null;
    else {
      // Each ';'-separated piece of the validation text becomes one Constraint, parsed against the
      // given dialect, in the same order.
      String[] vals = Str.splitAndPack(validation, ';');
      m_constraints = new Constraint[vals.length];
      for (int v=0; v < vals.length; v++) {
        m_constraints[v] = Constraints.parseOne(dialect, vals[v]);
      }
    }
  }

  public Segment(Dialect dialect, String code, String desc, boolean mandatory, int repeat,
                 String layout, Pattern pattern, String validation)
  {
    this(dialect.getDialectInstance(), code, desc, mandatory, repeat, layout, pattern, validation);
  }

  public Layout getLayout() {
    // A null or empty layout means delimited; otherwise only the first letter matters, and any letter other
    // than F or R also gives delimited.
    switch (AdapterHelpers.isEmpty(m_layout) ? 'D' : m_layout.charAt(0)) {
      case 'F':
        return Layout.FIXED;
      case 'R':
        return Layout.REGEXP;
    }
    return Layout.DELIMITED;
  }
  
  public int getWidth() {
    if (AdapterHelpers.isEmpty(m_layout)) 
      return 0;
    return Numbers.toInteger(m_layout, 1);
  }
  
  public Pattern getPattern() {
    return m_pattern;
  }
  
  public Constraint[] getConstraints() {
    return m_constraints;
  }
  

}
