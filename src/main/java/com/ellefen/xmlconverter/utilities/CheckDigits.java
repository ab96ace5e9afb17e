package com.ellefen.xmlconverter.utilities;

public class CheckDigits {


 /**
  * Each entry is the digit sum of twice the index, e.g. 7 -> 14 -> 1 + 4 = 5.
  */
 private static int[] s_mod10_double = new int[]{0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

 /**
  * Generate and return a mod10 check digit using the digit value of each
  * character in the string.
  * @return the calculated mod10 check digit as a character, if
  *         digit value of a char in the string is outside 0-9
  *         value '!' is returned
  */
 public static char getCheckDigitMod10(String str) {
  int sum = 0; // start with 0
  boolean mult = true; // rightmost digit is doubled
  // Scanned right to left so doubling starts at the rightmost digit. Example "7992739871" sums to
  // 67, giving check digit 3.
  for (int count = str.length() - 1; count >= 0; count--) {  // robust enough for generic num strings
   if ((str.charAt(count) < '0') || (str.charAt(count) > '9'))
    return '!';
   if (mult) // doubled digit value, with digits of the product summed
    sum += s_mod10_double[(str.charAt(count) - '0')];
   else
    sum += (str.charAt(count) - '0'); // avoid autocast to int
   mult = (mult) ? false : true; // flip for next pass
  }
  sum %= 10; // move to mod 10 number
  // only direction is up, 0 - 9, never negative or over
  if (sum > 0)
   sum = 10 - sum; // 0 stays 0
  return (char)(sum + '0'); // automatic adjustment
 } // end getCheckDigitMod10()

 /**
  * Generate and return a mod11 check digit. Use the values
  * of all the digits in the string, and multiply them by
  * all of the positions, counting down as subtracting from
  * each position. When the mod check digit is 1, use the
  * 'X' character according to the rules of this variant of
  * the mod11.
  */
 public static char getCheckDigitMod11(String source) {
  int length = source.length();
  int mod11 = 0;
  for (int count = 0; count < length; count++) {
   if ((source.charAt(count) < '0') || (source.charAt(count) > '9'))
    return '!';
   // Weights run 10 down to 1, so only strings of up to 10 digits get positive weights.
   mod11 += (10 - count) * (source.charAt(count) - '0');
  }
  mod11 %= 11;
  switch (mod11) {
   case 0 : return '0';
   case 1 : return 'X';
   // Remainders 2-10 map to check digits 9 down to 1.
   default : return (char)((11 - mod11) + '0');
  }
 } // end getCheckDigitMod11()


 //////////////////////////////////////////////////////
 // NPI check digit                                  //
 //////////////////////////////////////////////////////

 public static char getCheckDigitNPI(String str) {
  int sum; // start with 0
  int length = str.length();
  if (length == 14 && str.startsWith("80840"))
   sum = 0;
  else if (length == 9)
   sum = 24; // contribution of the implied 80840 prefix
  else
   return '!';
  boolean addition = true; // for mod 10, 0 - 9
  while (length-- > 0) {  // robust enough for generic num strings
   if ((str.charAt(length) < '0') || (str.charAt(length) > '9'))
    return '!';
   if (addition) // doubled digit value, with digits of the product summed
    sum += s_mod10_double[(str.charAt(length) - '0')];
   else
    sum += str.charAt(length) - '0'; // avoid autocast to int
   addition = (addition) ? false : true;
  }
  // The outer % 10 turns a sum already a multiple of 10 into 0 instead of 10.
  sum = (10 - (sum % 10)) % 10;
  return (char)(sum + '0'); // auto
 } // end getCheckDigitNPI()


 //////////////////////////////////////////////////////
 // ISO 7064 hybrid MOD 37,36 check character         //
 //////////////////////////////////////////////////////
 public static char getCheckDigitISO(String string) {
  // Letters count 10-35 after digits 0-9; the running product never reaches 0 because a 0 is
  // replaced by 36.
  int carry = 36; // always start +1 from dgit values
  int val;
  for (int count = 0; count < string.length(); count++) {
   char digit = string.charAt(count);
   if (digit >= '0' && digit <= '9') {
    val = (carry % 37);
    val = val + (digit - '0');
   } else if (digit >= 'A' && digit <= 'Z') {
    val = (carry % 37);
    val = val + (digit - 'A' + 10);
   } else if (digit >= 'a' && digit <= 'z') {
    val = (carry % 37);
    val = val + (digit - 'a' + 10);
   } else
    return '!'; // not alphanumeric
   val = val % 36;
   val = ((val == 0) ? 36 : val); // dodge the zero state
   carry = 2 * val;
  }
  val = carry % 37; // move outside of carry
  // A carry of 0 mod 37 yields '1'; other results map 0-9 to digits and 10-35 to letters.
  if (val == 0) // no check digit required, use char '1'
   return '1';
  else {
   val = (37 - val) % 36;
   if (val < 10)
    return (char)(val + '0'); // auto cast to digit
   else
    return (char)(val - 10 + 'A'); // conversion to A to Z
  }
 } // end getCheckDigitISO()

} // end CheckDigits
