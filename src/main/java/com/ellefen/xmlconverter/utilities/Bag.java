package com.ellefen.xmlconverter.utilities;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap whose String-keyed overloads fold keys to lowercase when case sensitivity is off; keys
 * stored while sensitive are not refolded if the setting changes later.
 */
public class Bag extends HashMap<String,Object> {

 /**
  * Identity sentinels for "no such table": the marker is the Bag cached for a missing table, and
  * the other is what a decode returns for it. It is deliberately not a String, since callers test
  * a decode result with instanceof String before comparing it with this.
  */
 public static final Object NO_TABLE_STRING = new Object();
 public static final Bag NO_TABLE_MARKER = new Bag();

 public Bag(int initialCapacity, float loadFactor) { super(initialCapacity, loadFactor); }

 public Bag(int initialCapacity) { super(initialCapacity, 1.0f); }

 public Bag() { }

 public Bag(Map m) { super(m); }


 private boolean m_cs = true;
 private String m_ellipsis;

 // set, display case sensitivity
 public void setCaseSensitivity(boolean sens) { m_cs = sens; }

 public boolean isCaseSensitive() { return m_cs; }

 public String getEllipsis() { return m_ellipsis; }

 // String casting convenience methods
 public String get(String key) {
  if (!m_cs)
   key = key.toLowerCase();
  return (String)super.get(key);
 }

 // same key folding as get(String), value not cast
 public Object getAsObject(String key) {
  if (!m_cs)
   key = key.toLowerCase();
  return super.get(key);
 }

 public String[] getSortedKeys() {
  String[] keys = keySet().toArray(new String[size()]);
  Arrays.sort(keys);
  return keys;
 }

 public String get(String key, String default_val) {
  if (!m_cs)
   key = key.toLowerCase();
  String val = (String)super.get(key);
  if (val == null)
   val = default_val;
  return val;
 }

 public boolean containsKey(String key) {
  if (!m_cs)
   key = key.toLowerCase();
  return super.containsKey(key);
 }

 /**
  * The key "..." never enters the map: it sets the ellipsis field (a non-String or null value
  * becomes empty) and returns the previous ellipsis, not a previous map value.
  */
 public Object put(String key, Object value) {
  // special custom for default value parameter, returns the previous ellipsis
  if (key.equals("...")) {
   String ret_val = m_ellipsis;
   if (value == null)
    m_ellipsis = "";
   else if (value instanceof String)
    m_ellipsis = (String)value;
   else
    m_ellipsis = "";
   return ret_val;
  }
  if (!m_cs)
   key = key.toLowerCase();
  return super.put(key, value);
 }

 public Object remove(String key) {
  if (!m_cs)
   key = key.toLowerCase();
  return super.remove(key);
 }


 /*
  * equivalent of Properties.load(); whitespace in keys is skipped.
  */
 static final int KEY = 0;
 static final int VALUE = 1;
 static final int COMMENT = 2;
 /**
  * Reads key/value lines like Properties.load, but bytes are decoded as code page 1252, whitespace
  * anywhere in a key is dropped, and there is no line continuation. Keys over 64 chars or values
  * over 8192 chars overflow the arrays and throw.
  */
 public void load(InputStream is_in) throws IOException {
  open(is_in); // open the stream
  try {
   int term, state = KEY;
   char key[] = new char[64];
   char value[] = new char[8192];
   int ndx_key = 0, ndx_value = 0;
   while (true) {
    term = nextByte();
    if (term == -1)
     break; // EOF
    // escape inline?
    if (term == '\\') {
     // if a valid escape sequence is found, keep advancing
     // to allow it to be handled automatically (ensures
     // proper sequencing of key and value tests)
     term = nextByte();
     if (term == -1)
      break; // EOF
     switch (term) {
      case 't' : term = '\t'; break; // \011, 0x09
      case 'n' : term = -'\n'; break; // \012, 0x0a
      case 'f' : term = '\f'; break; // \014, 0x0c
      case 'r' : term = -'\r'; break; // \015, 0x0d
      case 'u' : term = -nextUnicode(); break;
      // Any other escaped char stands for itself, so \: or \= puts a separator into the key
      // instead of ending it.
      default : term = -term; break; // kept literally, drop through
     }
    }
    switch (state) {
     case KEY : // getting key (still)
      if (term < 0) {  // escaped unicode, manifest intent of input
       // Escaped characters keep their case even in a case-insensitive bag.
       key[ndx_key++] = (char)-term;
      } else if (term == ':' || term == '=') {
       state = VALUE;
      } else if (term == ' ' || term == '\t' || term == '\r' || term == '\n') {
       // skip these bytes and get next before key converted to
       // string, ensures blank lines between pairs are skipped
      } else if (ndx_key ==0 && (term == '#' || term == '!')) { // when new key is first term
       state = COMMENT;
      } else if (m_cs)
       key[ndx_key++] = (char)term;
      else // case insensitive bags keep lowercase keys
       key[ndx_key++] = Character.toLowerCase((char)term);
      break;

     case VALUE : // getting value
      // CR and LF both end a pair; with CRLF the LF arrives in KEY state and is skipped as
      // whitespace.
      if (term == '\r' || term == '\n') {
       put(new String(key, 0, ndx_key),
        new String(value, 0, ndx_value));
       ndx_key = ndx_value = 0;
       state = KEY;
      } else if (term < 0) { // escaped unicode, manifest intent of input
       value[ndx_value++] = (char)-term;
      } else { // either escaped value or raw, it's all value
       // Separators and spaces after the first separator are part of the value, so "a = b" stores
       // " b".
       value[ndx_value++] = (char)term;
      }
      break;

     case COMMENT : // in commented area, ignore all until EOL
      if (term == '\r' || term == '\n')
       state = KEY;
      break;
    } // end switch (state)
   } // end while true

   // test partial pairs, either both are true, one is, or none
   if (ndx_key > 0 || ndx_value > 0) {
    put(new String(key, 0, ndx_key), new String(value, 0, ndx_value));
   }

  } finally
  {
   // The buffer may stay allocated for reuse by the next load, but the caller's stream is
   // released.
   m_is = null; // clear reference to stream
  }
 } // end load()

 public void load(File file) throws IOException {
  InputStream is_in = new FileInputStream(file);
  try {
   load(is_in);
  } finally {
   is_in.close();
  }
 }

 /*
  * InputStream wrapper to grab bytes, cast to unsigned,
  * convert codepage 1252 bytes to corresponding Unicode value
  */
 protected InputStream m_is = null;
 private byte[] m_buf = null;
 private int m_top = 0, m_here = 0;
 private void open(InputStream is) throws IOException {
  m_is = is;
  // Reused across loads while at least 8192 bytes; nextByte nulls it at EOF, so each load
  // reallocates it.
  if (m_buf == null || m_buf.length < 8192)
   m_buf = new byte[8192];
  m_here = 0;
  m_top = m_is.read(m_buf);
 } // end open()

 private int nextByte() throws IOException {
  if (m_here >= m_top) { // refresh buffer
   m_here = 0;
   m_top = m_is.read(m_buf);
   // A read of 0 is also taken as EOF so the loop cannot spin on an empty read.
   if (m_top <= 0) { // -1 or 0
    m_buf = null;
    return -1;
   }
  }
  byte result = m_buf[m_here++];

  // Bytes 0-127 are ASCII; negative bytes are 128-255 and need the 1252 mapping.
  if (result >= 0)
   return result;
  return cp1252toUnicode(result);
 } // end nextByte()

 /**
  * Convert codepage 1252 characters to Unicode.
  * <p>
  * Specifies all the values of the top range. If not in set,
  * throws exception.
  * @throws CharConversionException if not a valid 1252 encoding.
  */
 public static int cp1252toUnicode(byte byte_val) throws CharConversionException {
  // Yields the unsigned byte: -128 + 256 = 128, and 0xff drops the carry for nonnegative input.
  int val = byte_val + 256 & 0xff;
  if (val < 128)
   return val;
  // 160-255 match Latin-1 and so map to the same code point.
  if (val >= 160 && val <= 255)
   return val;
  switch (val) {
   case 128 : val = 8364; break; // 0x20ac Euro sign
   case 130 : val = 8218; break; // 0x201a Single low-9 quotation mark
   case 131 : val = 402; break; // 0x0192 Latin small letter f with hook
   case 132 : val = 8222; break; // 0x201e Double low-9 quotation mark
   case 133 : val = 8230; break; // 0x2026 Horizontal ellipsis
   case 134 : val = 8224; break; // 0x2020 Dagger
   case 135 : val = 8225; break; // 0x2021 Double dagger
   case 136 : val = 710; break; // 0x02c6 Modifier letter circumflex accent
   case 137 : val = 8240; break; // 0x2030 Per mille sign
   case 138 : val = 352; break; // 0x0160 Latin capital letter S with caron
   case 139 : val = 8249; break; // 0x2039 Single left-pointing angle quotation mark
   case 140 : val = 338; break; // 0x0152 Latin capital ligature OE
   case 142 : val = 381; break; // 0x017d Latin capital letter Z with caron
   case 145 : val = 8216; break; // 0x2018 Left single quotation mark
   case 146 : val = 8217; break; // 0x2019 Right single quotation mark
   case 147 : val = 8220; break; // 0x201c Left double quotation mark
   case 148 : val = 8221; break; // 0x201d Right double quotation mark
   case 149 : val = 8226; break; // 0x2022 Bullet
   case 150 : val = 8211; break; // 0x2013 En dash
   case 151 : val = 8212; break; // 0x2014 Em dash
   case 152 : val = 732; break; // 0x02dc Small tilde
   case 153 : val = 8482; break; // 0x2122 Trade mark sign
   case 154 : val = 353; break; // 0x0161 Latin small letter s with caron
   case 155 : val = 8250; break; // 0x203a Single right-pointing angle quotation mark
   case 156 : val = 339; break; // 0x0153 Latin small ligature oe
   case 158 : val = 382; break; // 0x017e Latin small letter z with caron
   case 159 : val = 376; break; // 0x0178 Latin capital letter Y with diaeresis
   // 129, 141, 143, 144 and 157 are undefined in 1252 and fail the load.
   default : throw new CharConversionException(Translate.format("io.bag!1", Integer.toHexString(byte_val + 256 & 0xff)));
  }
  return val;
 } // end cp1252toUnicode()

 /**
  * Exactly four hex digits of either case are required; a short escape or EOF (-1) throws instead
  * of ending the value.
  */
 private int nextUnicode() throws IOException {
  int val = 0;
  for (int count = 0; count < 4; count++) {
   int term = nextByte();
   if (term >= '0' && term <= '9') {
    val = (val << 4) + term - '0';
   } else if (term >= 'A' && term <= 'F') {
    val = (val << 4) + term - 'A' + 10;
   } else if (term >= 'a' && term <= 'f') {
    val = (val << 4) + term - 'a' + 10;
   } else
    throw new IllegalArgumentException(Translate.format("io.bag!2"));
  }
  return val;
 } // end nextUnicode()

 public Iterator iterator() { return keySet().iterator(); }

 public Iterator entryIterator() { return entrySet().iterator(); }


 public String toString() { return toString(this); }

 public static String toString(Map map) {
  if (map == null)
   return null;
  Object key;
  Object value;
  StrBuilder sb = new StrBuilder();
  for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) { // lf separated
   key = iter.next();
   value = map.get(key);
   if (sb.length() > 0)
    sb.append('\n');
   sb.append(key.toString());
   sb.append(" -> ");
   // Null values throw here; keys are joined by single LFs with no trailing newline.
   sb.append(value.toString());
  }
  return sb.toString();
 } // end toString()

} // end Bag
