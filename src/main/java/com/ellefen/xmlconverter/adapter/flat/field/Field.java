/*
 * Holds one flat-record field's formatting settings, plus the text-cleaning helpers its subclasses
 * run before convert turns a slice of a record into a string. Settings arrive as name/value
 * strings through setProp, which maps known names onto typed fields and files the rest in m_props;
 * the constructor supplies the defaults. setRegion and setNameTable are needed first: the attr
 * property and the trim helpers call the region, and every name setter calls the name table. The
 * helpers edit a char array in place between start and end and return the new end, so callers keep
 * working in the same buffer.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.flat.region.Region;
import com.ellefen.xmlconverter.platform.XNameTable;

import java.io.IOException;
import java.util.HashMap;

public abstract class Field {

  protected Region m_region;
  protected Flat m_document;
  protected int m_number;
  protected int m_offset;
  protected boolean m_attr;
  protected String m_fieldName;
  protected String m_partName;
  protected String m_subPartName;
  protected String m_targetType;
  /**
   * Properties setProp does not recognise, keyed by their raw name.
   */
  protected HashMap<String, String> m_props = new HashMap<String, String>();

  protected boolean m_signed;
  protected int m_scale;
  protected boolean m_endian;
  protected boolean m_clang;
  protected boolean m_money;
  protected boolean m_packed;
  protected int m_base;
  protected String m_arch;

  protected char[] m_thousands;

  /**
   * Each separator test matches c against any character of its configured list, which comes from
   * Chars.string2list in setProp or from the constructor defaults.
   */
  public boolean isDateSep(char c) {
    return Chars.isCharIn(m_dateSep, c);
  }

  public boolean isTimeSep(char c) {
    return Chars.isCharIn(m_timeSep, c);
  }

  public boolean isDecimal(char c) {
    return Chars.isCharIn(m_decimal, c);
  }

  public boolean isThousands(char c) {
    return Chars.isCharIn(m_thousands, c);
  }

  protected char[] m_decimal;
  protected char[] m_timeSep;
  protected char[] m_dateSep;
  protected int m_century;
  protected char[] m_dateOrder;
  protected char[] m_dtSep;

  protected char[] m_lpad;
  protected char[] m_rpad;
  protected boolean m_white;

  /**
   * One lower-case letter among b, h, l and o, chosen by the binary property.
   */
  protected char m_binary;
  /**
   * Left at the char default 0 until the omit property is set.
   */
  protected char m_omit;

  protected String m_boolTrue;
  protected String m_boolFalse;
  protected String m_boolUnknown;
  /**
   * Filled by truein and falsein: each lower-cased token maps to "y" or "n".
   */
  protected HashMap<String, String> m_boolMap;

  /**
   * Created lazily by addKey; while null, lookup returns keys unchanged.
   */
  protected HashMap<String, String> m_lookup;

  protected XNameTable m_nt;

  /**
   * Defaults used until setProp overrides them: month-day-year order, century 1950, base 10,
   * signed, comma thousands and dot decimal, no padding, and Yes/No/? as boolean output. m_omit,
   * m_document and the names stay unset until their setters run.
   */
  public Field() {
    m_targetType = "";
    m_attr = false;
    m_packed = false;
    m_arch = "";
    m_timeSep = new char[] { ':' };
    m_dateSep = new char[] { '/' };
    m_dtSep = new char[0];
    m_boolTrue = "Yes";
    m_boolFalse = "No";
    m_boolUnknown = "?";
    m_boolMap = new HashMap<String, String>();
    m_lookup = null;

    m_signed = true;
    m_scale = 0;
    m_endian = false;
    m_century = 1950;
    m_dateOrder = new char[] { 'M', 'D', 'Y' };
    m_clang = true;
    m_money = true;
    m_base = 10;
    m_thousands = new char[] { ',' };
    m_decimal = new char[] { '.' };
    m_lpad = new char[0];
    m_rpad = new char[0];
    m_white = true;
    m_binary = 'b';
  }

  /**
   * Counts this field as one element of the region and caches the region's document.
   */
  public void setRegion(Region r) {
    m_region = r;
    m_document = r.getDocument();
    m_region.addElement();
  }

  /**
   * Resets the field, part and subpart names to interned defaults, so calling it after
   * setFieldName or setPartName discards those names.
   */
  public void setNameTable(XNameTable nt) {
    m_nt = nt;
    m_fieldName = m_nt.internString("field");
    m_partName = m_nt.internString("component");
    m_subPartName = m_nt.internString("subcomponent");
  }

  public abstract String convert(char[] body, int start, int end) throws IOException;

  public void addKey(String key, String value) {
    if (m_lookup == null)
      m_lookup = new HashMap<String, String>(30);
    m_lookup.put(key, value);
  }

  /**
   * Falls back to the key itself when there is no table or no entry, so unmapped values pass
   * through unchanged.
   */
  public String lookup(String key) {
    if (m_lookup == null)
      return key;
    String ret = m_lookup.get(key);
    return ret == null ? key : ret;
  }

  /**
   * True only when the table maps the empty string to a non-empty value.
   */
  public boolean hasEmptyLookup() {
    if (m_lookup == null)
      return false;
    String empty = m_lookup.get("");
    if (empty == null || empty.length() == 0)
      return false;
    return true;
  }

  public char getOmit() {
    return m_omit;
  }

  public boolean getAttr() {
    return m_attr;
  }

  public void setNumber(int number) {
    m_number = number;
  }

  public int getNumber() {
    return m_number;
  }

  public void setOffset(int offset) {
    m_offset = offset;
  }

  public int getOffset() {
    return m_offset;
  }

  /**
   * Trims space, tab, CR, LF and NUL from both ends before fixNCName. For "  ab " the first loop
   * stops at s=2 with w=3, the second drops one char so e=4, giving "ab"; an all-blank name yields
   * the empty string.
   */
  public void setFieldName(String name) {
    int s = 0;
    int e = name.length();
    // both loops share one counter so an all-blank name is not scanned twice
    int w;
    for (w = name.length(); w > 0; w--) {
      char c = name.charAt(s);
      if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != 0)
        break;
      s++;
    }
    for (; w > 0; w--) {
      char c = name.charAt(e - 1);
      if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != 0)
        break;
      e--;
    }
    m_fieldName = m_nt.fixNCName(name.substring(s, e));
  }

  public String getFieldName() {
    return m_fieldName;
  }

  public void setPartName(String name) {
    m_partName = m_nt.fixNCName(name);
  }

  public String getPartName() {
    return m_partName;
  }

  public void setSubPartName(String name) {
    m_subPartName = m_nt.fixNCName(name);
  }

  public String getSubPartName() {
    return m_subPartName;
  }

  public void setTargetType(String targetType) {
    m_targetType = targetType;
  }

  public String getTargetType() {
    return m_targetType;
  }

  /**
   * Numeric properties use Integer.parseInt, so a non-numeric value throws NumberFormatException,
   * while an empty one restores the constructor default.
   */
  public void setProp(String name, String val) {
    if (name.equals("arch")) {
      m_arch = val;

    } else if (name.equals("attr")) {
      // Only a value starting with a or A marks the field as an attribute, and each such call
      // counts one more attribute in the region; no value sets the flag back to false.
      if (val.length() > 0 && val.toLowerCase().charAt(0) == 'a') {
        m_attr = true;
        m_region.addAttribute();
      }

    } else if (name.equals("base")) {
      m_base = val.length() == 0 ? 10 : Integer.parseInt(val);

    } else if (name.equals("binary")) {
      char c = val.length() == 0 ? ' ' : val.charAt(0);
      // An empty value or any letter other than b, h, l, o in either case leaves m_binary
      // unchanged.
      switch (c) {
      case 'b':
      case 'h':
      case 'l':
      case 'o':
      case 'B':
      case 'H':
      case 'L':
      case 'O':
        m_binary = Character.toLowerCase(val.charAt(0));
      }

    } else if (name.equals("century")) {
      m_century = val.length() == 0 ? 1950 : Integer.parseInt(val);

    } else if (name.equals("clang")) {
      // clang and money treat an empty value as true, while packed, signed and white treat it as
      // false; otherwise a leading y or t means true.
      m_clang = val.length() == 0 || val.toLowerCase().charAt(0) == 'y' || val.toLowerCase().charAt(0) == 't';

    } else if (name.equals("date-order")) {
      // Keeps only the letters C, D, J, M and Y in order, so "d-m-y" becomes DMY; if none remain,
      // the previous order stays.
      val = val.toUpperCase();
      String s = new String();
      for (int i = 0; i < val.length(); i++) {
        if ("CDJMY".indexOf(val.charAt(i)) != -1)
          s = s + val.charAt(i);
      }
      if (s.length() > 0)
        m_dateOrder = s.toCharArray();

    } else if (name.equals("date-sep")) {
      m_dateSep = Chars.string2list(val);

    } else if (name.equals("decimal")) {
      m_decimal = Chars.string2list(val);

    } else if (name.equals("dts")) {
      m_dtSep = Chars.string2list(val);

    } else if (name.equals("endian")) {
      m_endian = val.length() > 0 && val.toLowerCase().charAt(0) == 'b';

    } else if (name.equals("falsein") || name.equals("truein")) {
      // Splits the lower-cased list at semicolons, so truein "yes;on" maps yes and on to "y". An
      // empty token between two semicolons is stored as the empty key, but an empty final token is
      // not.
      String key = val.toLowerCase();
      val = name.equals("truein") ? "y" : "n";
      while (true) {
        int i = key.indexOf(';');
        if (i == -1)
          break;
        m_boolMap.put(key.substring(0, i), val);
        key = key.substring(i + 1);
      }
      if (key.length() > 0)
        m_boolMap.put(key, val);

    } else if (name.equals("falseout")) {
      m_boolFalse = val;

    } else if (name.equals("lpad")) {
      m_lpad = Chars.string2list(val);

    } else if (name.equals("money")) {
      m_money = val.length() == 0 || val.toLowerCase().charAt(0) == 'y' || val.toLowerCase().charAt(0) == 't';

    } else if (name.equals("*name")) {
      m_fieldName = m_nt.fixNCName(val);

    } else if (name.equals("omit")) {
      m_omit = val.length() == 0 ? 'o' : val.toLowerCase().charAt(0);

    } else if (name.equals("packed")) {
      m_packed = val.length() > 0 && (val.toLowerCase().charAt(0) == 'y' || val.toLowerCase().charAt(0) == 't');

    } else if (name.equals("rpad")) {
      m_rpad = Chars.string2list(val);

    } else if (name.equals("scale")) {
      m_scale = val.length() == 0 ? 0 : Integer.parseInt(val);

    } else if (name.equals("signed")) {
      m_signed = val.length() > 0 && (val.toLowerCase().charAt(0) == 'y' || val.toLowerCase().charAt(0) == 't');

    } else if (name.equals("*subName")) {
      // *subName sets the part name, not the subpart name.
      m_partName = m_nt.fixNCName(val);

    } else if (name.equals("*targetType")) {
      m_targetType = val;

    } else if (name.equals("thousands")) {
      m_thousands = Chars.string2list(val);

    } else if (name.equals("time-sep")) {
      m_timeSep = Chars.string2list(val);

    } else if (name.equals("trueout")) {
      m_boolTrue = val;

    } else if (name.equals("unknout")) {
      m_boolUnknown = val;

    } else if (name.equals("white")) {
      m_white = val.length() > 0 && (val.toLowerCase().charAt(0) == 'y' || val.toLowerCase().charAt(0) == 't');

    } else {
      m_props.put(name, val);
    }
  }

  /**
   * Start and end bounds of a span plus an int array for values taken from it, which the
   * constructor leaves null.
   */
  static class Unit {
    Unit(int st, int ed) {
      start = st;
      end = ed;
    }

    int start;
    int end;
    int[] values;
  }


  /**
   * Upper-cases ASCII letters by subtracting 32 and folds ä, ç, é and û in either case to A, C, E
   * and U; every other character, other accented ones included, comes back unchanged.
   */
  public static char normalizeChar(char c) {
    if (c >= 'a' && c <= 'z')
      c -= 'a' - 'A';
    switch (c) {
    case 'ä':
    case 'Ä':
      c = 'A';
      break;
    case 'ç':
    case 'Ç':
      c = 'C';
      break;
    case 'é':
    case 'É':
      c = 'E';
      break;
    case 'û':
    case 'Û':
      c = 'U';
      break;
    }
    return c;
  }


  /**
   * Skips leading blanks, turns tab, CR and LF into spaces, shrinks runs of spaces to one and
   * drops trailing spaces, returning the new end. For "  a \t b " the kept text is "a b" at start
   * and the result is start+3.
   */
  public static int normalizeSpace(char[] data, int start, int end) {
    if (start == end)
      return start;

    int i = start;
    int o = start;

    for (; i < end; i++) {
      if (data[i] != ' ' && data[i] != '\t' && data[i] != '\r' && data[i] != '\n')
        break;
    }
    for (; i < end; i++) {
      if (data[i] == '\t' || data[i] == '\r' || data[i] == '\n')
        data[o] = ' ';
      else
        data[o] = data[i];
      // A space is kept only when the previous kept char is not a space; the first kept char is
      // never blank, so data[o - 1] is not read while o equals start.
      if (data[o] != ' ' || data[o - 1] != ' ')
        o++;
    }
    for (; o > start; o--) {
      if (data[o - 1] != ' ')
        break;
    }
    return o;
  }

  /**
   * Moves the decimal point scale places right, or left when negative, then strips leading and
   * trailing zeros and a bare trailing point. "12.5" with scale 2 goes 12.500, 12500, 1250.0,
   * 1250; "123" with scale -3 goes 000123., 000.123, .123, so results below one have no leading
   * zero.
   */
  public static String rescaleNumber(String number, int scale) {
    if (number == null || number.length() == 0)
      return "0";
    boolean negative = false;

    if (number.charAt(0) == '-' || number.charAt(0) == '+') {
      negative = number.charAt(0) == '-';
      number = number.substring(1);
    }
    if (number.indexOf('.') == -1)
      number = number + '.';
    if (scale != 0) {
      int iPad = scale < 0 ? (-scale) : scale;
      String pPad = "";
      for (int i = 0; i < iPad; i++) {
        pPad = pPad + '0';
      }
      if (scale < 0)
        number = pPad + number;
      else
        number = number + pPad;
      int index = number.indexOf('.');
      number = number.substring(0, index) + number.substring(index + 1);
      index = index + scale;
      number = number.substring(0, index) + '.' + number.substring(index);
    }

    // trim leading and trailing zeros
    int left = 0;
    int right = number.length();

    for (; left < number.length(); left++) {
      if (number.charAt(left) != '0')
        break;
    }
    for (; right > left; right--) {
      if (number.charAt(right - 1) != '0')
        break;
    }

    if (right > left && number.charAt(right - 1) == '.')
      right--;
    number = number.substring(left, right);
    // An all-zero value such as "-0.00" empties here and comes back as unsigned "0"; only a minus
    // sign is ever restored.
    if (number.length() == 0)
      return "0";
    if (negative)
      number = '-' + number;
    return number;
  }

  /**
   * Drops rpad chars from the end and lpad chars from the front, then moves what is left down to
   * start and returns the new end. A pad char right after an escape char is kept. With lpad 0 and
   * rpad blank, "007 " becomes "7" and the result is start+1.
   */
  public int trimPadding(char[] data, int start, int end) {
    if (start == end)
      return start;

    int nbase = start;
    // An end past the buffer is clamped to the array length.
    if (end > data.length)
      end = data.length;

    if (m_rpad.length > 0) {
      for (; start < end; end--) {
        if (!Chars.isCharIn(m_rpad, data[end - 1]))
          break;
        if (end > start + 1 && m_region.isEscapeChar(data[end - 2]))
          break;
      }
    }

    if (m_lpad.length > 0) {
      for (; start < end; start++) {
        if (!Chars.isCharIn(m_lpad, data[start]))
          break;
      }
    }

    // end is first reduced by the shift; the forward copy moves each char to a lower index, so no
    // char is overwritten before it is read.
    if (nbase != start) {
      int size = end - start;
      end -= (start - nbase);
      while (size > 0) {
        data[nbase++] = data[start++];
        size--;
      }
      System.arraycopy(data, start, data, nbase, size);
    }
    return end;
  }

  /**
   * Strips toss chars, then one enclosing delimiter pair, then resolves escapes and doubled
   * quotes, writing from the original start and returning the new end. Values under two chars, or
   * regions with no delim, escape or toss chars, come back as they are.
   */
  public int trimDelim(char[] data, int start, int end) {
    if (end - start < 2)
      return end;
    if (m_region.getDelim().length == 0 && m_region.getEscape().length == 0 && m_region.getToss().length == 0)
      return end;

    char quote = 0;
    boolean twice = false;
    int nbase = start;
    char[] ac = m_region.getToss();

    if (ac.length > 0) {
      for (; start < end; start++) {
        if (!Chars.isCharIn(ac, data[start]))
          break;
      }
      // Trailing toss trimming stops at a toss char preceded by an escape char, so that char stays
      // with the value.
      for (; start < end; end--) {
        if (!Chars.isCharIn(ac, data[end - 1]))
          break;
        if (end - 1 > start && m_region.isEscapeChar(data[end - 2]))
          break;
      }
    }

    if (end - start > 1) {
      ac = m_region.getDelim();
      // Delim chars are read as left/right pairs, and with an odd count the last char serves as
      // both sides; only the first pair that encloses the whole value is removed.
      for (int i = 0; i < ac.length; i = i + 2) {
        char l = ac[i];
        char r = ac[i + (i < ac.length - 1 ? 1 : 0)];
        if (data[start] == l && data[end - 1] == r) {
          quote = l;
          // Doubled quotes collapse only when the region sets twice and the matched pair uses one
          // char for both sides; with no match quote stays 0 and twice stays false.
          twice = m_region.getTwice() && l == r;
          start++;
          end--;
          break;
        }
      }
    }

    int i = start;
    int o = nbase;
    ac = m_region.getEscape();
    for (; i < end; i++) {
      char c = data[i];
      // An escape char is dropped and the next char kept as is, while an escape or quote in the
      // last position is copied literally. With twice on, "a""b" yields a"b.
      if (i + 1 < end) {
        if (twice && c == quote && data[i + 1] == quote) {
          i++;
        } else {
          if (Chars.isCharIn(ac, c))
            c = data[++i];
        }
      }
      data[o++] = c;
    }
    return o;
  }

}
