package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * clear place to send these from overloaded util classes
 */
public class CharHelpers {

 /**
  * Returned by decodeSymbol for blank or unknown input, since (char)-1 is 0xffff.
  */
 public static final char UNDEFINED = (char)65535; // 0xffff
 // symbol map - yes, it's lame, but so is ascii's control part of 8 bit space
 private static HashMap m_ctrl = new HashMap(); // lookup char code by symbol
 static { // C0 and C1 control characters
  m_ctrl.put("NUL","0");
  m_ctrl.put("SOH","1");
  m_ctrl.put("STX","2");
  m_ctrl.put("ETX","3");
  m_ctrl.put("EOT","4");
  m_ctrl.put("ENQ","5");
  m_ctrl.put("ACK","6");
  m_ctrl.put("BEL","7");
  m_ctrl.put("BELL","7");
  m_ctrl.put("BS","8");
  m_ctrl.put("HT","9");
  m_ctrl.put("TAB","9");
  m_ctrl.put("LF","10");
  m_ctrl.put("VT","11");
  m_ctrl.put("FF","12");
  m_ctrl.put("CR","13");
  m_ctrl.put("SO","14");
  m_ctrl.put("SI","15");
  m_ctrl.put("DLE","16");
  m_ctrl.put("DC1","17");
  m_ctrl.put("XON","17");
  m_ctrl.put("DC2","18");
  m_ctrl.put("DC3","19");
  m_ctrl.put("XOFF","19");
  m_ctrl.put("DC4","20");
  m_ctrl.put("NAK","21");
  m_ctrl.put("SYN","22");
  m_ctrl.put("ETB","23");
  m_ctrl.put("CAN","24");
  m_ctrl.put("EM","25");
  m_ctrl.put("SUB","26");
  m_ctrl.put("ESC","27");
  m_ctrl.put("FS","28");
  m_ctrl.put("GS","29");
  m_ctrl.put("RS","30");
  m_ctrl.put("US","31");
  m_ctrl.put("DEL","127");
  m_ctrl.put("BPH","130");
  m_ctrl.put("NBH","131");
  m_ctrl.put("IND","132");
  m_ctrl.put("NEL","133");
  m_ctrl.put("SSA","134");
  m_ctrl.put("ESA","135");
  m_ctrl.put("HTS","136");
  m_ctrl.put("HTJ","137");
  m_ctrl.put("VTS","138");
  m_ctrl.put("PLD","139");
  m_ctrl.put("PLU","140");
  m_ctrl.put("RI","141");
  m_ctrl.put("SS2","142");
  m_ctrl.put("SS3","143");
  m_ctrl.put("DCS","144");
  m_ctrl.put("PU1","145");
  m_ctrl.put("PU2","146");
  m_ctrl.put("STS","147");
  m_ctrl.put("CCH","148");
  m_ctrl.put("MW","149");
  m_ctrl.put("SPA","150");
  m_ctrl.put("EPA","151");
  m_ctrl.put("SOS","152");
  m_ctrl.put("SCI","154");
  m_ctrl.put("CSI","155");
  m_ctrl.put("ST","156");
  m_ctrl.put("OSC","157");
  m_ctrl.put("PM","158");
  m_ctrl.put("APC","159");
  m_ctrl.put("NBSP","160");
  m_ctrl.put("SHY","173");
 } // end static initializer

 /*
  * Returns the symbol name of a control character, or null if none.
  */
 public static String lookupSymbol(char c) {
  // Linear scan; BEL/BELL, HT/TAB, DC1/XON and DC3/XOFF share codes, so which name is found
  // depends on HashMap order.
  String sym = null;
  Set set = m_ctrl.entrySet();
  for (Iterator iter = set.iterator(); iter.hasNext(); ) {
   Map.Entry me = (Map.Entry)iter.next();
   sym = (String)me.getKey();
   if (Integer.parseInt((String)me.getValue()) == c)
    return sym;
  }
  return null;
 }


 /**
  * Convert kw name to char, defaulting to UNDEFINED.
  * @param chars code, symbol, or keyword that can possibly be a character
  * @return 0-UNDEFINED or char (even if it's a UNDEFINED)
  */
 public static char decodeSymbol(CharSequence chars) {
  String val = chars == null ? null : chars.toString();
  // Whitespace is removed everywhere, so "0x 41" reads as "0x41".
  if (val != null) { // strip any whitespace (like tables /documenation)
   StrBuilder sb_strip = new StrBuilder(val.length());
   for (int count = 0; count < val.length(); count++) {
    char term = val.charAt(count);
    if (term == ' ' || term == '\t' || term == '\n' || term == '\r' || term == '\f') {
     // skip it, continue
    } else
     sb_strip.append(term);
   }
   val = sb_strip.toString();
  }
  int ntr = -1; // default value
  if (val == null)
   val = "";
  else if (val.length() > 0)
   ntr = val.charAt(0); // auto cast char overloads
  // A bare "0x" falls to the octal branch because length must exceed 2.
  if (ntr == '0' && val.length() > 2 && (val.charAt(1) == 'x' || val.charAt(1) == 'X')) {
   ntr = AdapterHelpers.toInteger(16, val, 2, val.length() - 2);
  } else if (ntr == '0')
   ntr = AdapterHelpers.toInteger(8, val);
  else if (ntr >= '1' && ntr <= '9')
   ntr = AdapterHelpers.toInteger(val);
  else if (ntr == '\\' && val.length() > 1) {
   switch (val.charAt(1)) { // alternate escaped forms
    // "\#65" and "\d65" are both decimal 65.
    case '#' : case 'd' : // numeric, base 10
     ntr = AdapterHelpers.toInteger(val.substring(2));
     break;
    // All digits after the backslash are read by substring(1), so "\101" parses as octal "101".
    case '0' : case '1' : case '2' : case '3' : case '4' : case '5' : case '6' : case '7' : // octal
     ntr = AdapterHelpers.toInteger(8, val.substring(1));
     break;
    case 'b' : ntr = 0x08; break; // \010
    case 't' : ntr = '\t'; break; // \011
    case 'n' : ntr = '\n'; break; // \012
    case 'f' : ntr = '\f'; break; // \014
    case 'r' : ntr = '\r'; break; // \015
    case 'x' : case 'u' : // unicode, base 16
     ntr = AdapterHelpers.toInteger(16, val.substring(2));
     break;
    default : break; // unknown so default value is fine
   }
  } else {
   // Symbol names match in any case.
   String sym = (String)m_ctrl.get(val.toUpperCase());
   if (sym != null)
    ntr = AdapterHelpers.toInteger(sym);
  }
  // Values above 0xffff are truncated to the low 16 bits.
  return (char)ntr;
 } // end decodeSymbol()


 /*
  * Formats a character as the quoted char followed by its hex code,
  * for use in error messages.
  */
 public static String toError(char badvalue) {
  StrBuilder sb = new StrBuilder();
  sb.append('\''); // opening single quote
  sb.append(badvalue);
  sb.append("' 0x");
  sb.append(AdapterHelpers.toString(badvalue, 16, 4));
  return sb.toString();
 }


 /*
  * Returns the symbol name of a character, or the character itself when it has none;
  * inverse of decodeSymbol for a value that is used as is when one character long.
  */
 public static String encodeSymbol(char c) {
  String sym = lookupSymbol(c);
  if (sym == null)
   return String.valueOf(c);
  return sym;
 }


 /*
  * Returns a string that decodeSymbol reads back as the character: the encodeSymbol form,
  * or hex when that would be misread (digits, space) or is an unnamed control.
  */
 public static String toInput(char c) {
  String sym = encodeSymbol(c);
  if (decodeSymbol(sym) != c || Character.isISOControl(sym.charAt(0)))
   return "0x" + AdapterHelpers.toString(c, 16, 4);
  return sym;
 }


 /**
  * Decode a facet value: double quotes only group and are dropped (a quote in the value must be
  * escaped), and a backslash with five more characters is one escaped character, read by
  * decodeSymbol (a backslash, 'u' and four hex digits, as in the format part).
  * @param val value, quoted or not, possibly with escapes
  * @return decoded value, null for null
  */
 public static String decodeString(String val) {
  if (val == null)
   return null;
  StrBuilder sb = new StrBuilder(val.length());
  for (int count = 0; count < val.length(); count++) {
   char term = val.charAt(count);
   if (term == '"')
    continue; // grouping only, not part of the value
   if (term == '\\' && count + 5 < val.length()) { // six character escape
    sb.append(decodeSymbol(val.substring(count, count + 6)));
    count += 5;
   } else
    sb.append(term);
  }
  return sb.toString();
 } // end decodeString()


 /**
  * Decode a list facet value: items are separated by commas outside double quotes, so
  * yes="Y","T" gives Y and T; each item is decoded by decodeString.
  * @param val list value
  * @return decoded items (an empty value gives one empty item), null for null
  */
 public static String[] decodeArray(String val) {
  if (val == null)
   return null;
  ArrayList<String> list = new ArrayList<String>();
  boolean quoted = false;
  int start = 0;
  for (int count = 0; count < val.length(); count++) {
   char term = val.charAt(count);
   if (term == '"')
    quoted = !quoted;
   else if (term == ',' && !quoted) {
    list.add(decodeString(val.substring(start, count)));
    start = count + 1;
   }
  }
  list.add(decodeString(val.substring(start)));
  return list.toArray(new String[list.size()]);
 } // end decodeArray()


 /**
  * Line terminator for a newline parameter value (names as in the "newline" choice); a null,
  * empty or unknown name gives the default crlf.
  */
 public static String getEndOfLine(String newlineName) {
  String name = newlineName == null ? "" : newlineName.trim().toLowerCase();
  if (name.equals("platform"))
   return System.getProperty("line.separator");
  if (name.equals("cr"))
   return "\r";
  if (name.equals("lf") || name.equals("unix"))
   return "\n";
  if (name.equals("lfcr"))
   return "\n\r";
  if (name.equals("wpsm"))
   return "\u0012\n";
  if (name.equals("nel"))
   return "\u0085";
  if (name.equals("lsep"))
   return "\u2028";
  if (name.equals("psep"))
   return "\u2029";
  if (name.equals("null"))
   return "\0";
  return "\r\n"; // crlf, dos and default
 } // end getEndOfLine()

} // end CharHelpers
