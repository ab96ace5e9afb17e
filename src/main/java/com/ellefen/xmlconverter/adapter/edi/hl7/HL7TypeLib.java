/*
 * Validates HL7 numeric and sequence-ID text and turns interval, duration, sequence and challenge
 * codes into readable descriptions. Validation problems go to the dialect's EDI error calls. The
 * describers look up wording in the dialect's tables "0335", "X005", "0256" and "0257", and put
 * parsed numbers in place of '#' in that wording. doSequenceImpl hands its trailing interval to
 * doIntervalImpl, which recurses on space-separated parts and on the text after a PRN prefix. All
 * methods are static and share no state.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Erc;
import com.ellefen.xmlconverter.adapter.edi.HL7;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

public class HL7TypeLib{
  /**
   * Returns the trimmed text after checking it. seqid selects the sequence-ID rules, which allow
   * no sign, no decimal point and at most four characters when length checking is on.
   */
  public static String doNumericImpl(HL7 dialect, EDIContext context, String data, boolean seqid, Runtype runtype) throws ConverterException{
    data=AdapterHelpers.trimWhitespace(data);
    if(data==null || data.length()==0) return data;
    String typeID=seqid?"SI(SequenceID)":"NM(Numeric)";
    boolean seendec=false;      //Have I seen a decimal point yet?
    int i=0;                    //Index into the input string

    if(data.length()>0 && (data.charAt(0)=='+' || data.charAt(0)=='-')){
      // Only advances i past the sign so the digit loop starts after it. A sequence ID with a sign
      // is reported at position "1" instead.
      data.charAt(i++);
      if(seqid){
        dialect.getEDI().error(Erc.E32, context, typeID, Character.toString(data.charAt(0)), "1", data.toString(), runtype.code());
        return data.toString();
      }
    }
    for (; i<data.length(); i++){
      char c=data.charAt(i);
      if (c >= '0' && c <= '9') continue;
      // A stray character is reported and the loop keeps scanning, whereas a second decimal point,
      // or any point in a sequence ID, ends the method.
      if(c != '.') dialect.getEDI().error(Erc.E32, context, typeID, Character.toString(c), Integer.toString(i), data.toString(), runtype.code());
      else{
        if (seendec){
          dialect.getEDI().error(Erc.E12, context, data, null, null, null, runtype.code());
          return data.toString();
        }
        if(seqid){
          dialect.getEDI().error(Erc.E32, context, typeID, Character.toString(data.charAt(i)), Integer.toString(i), data.toString(), runtype.code());
          return data.toString();
        }
        else seendec=true;
      }
    }
    if(seqid && data.length()>4 && dialect.getEDI().getCheckLength()) dialect.getEDI().error(Erc.E5, context, ""+data.length(), "4");
    return data.toString();
  }

  /**
  Convert a time-interval string to a description
  */
  public static String doIntervalImpl(HL7 dialect, String s) throws IOException{
    if(s == null) return null;
    if(s.length() == 0) return Translate.format("edi.hl7!one");
    if(s.indexOf(' ')!=-1){
      String[] subintervals = s.split(" ");
      StrBuilder buf = new StrBuilder();//Local string buffer for building the description
      for(int i=0; i<subintervals.length; i++){
        if(subintervals[i].length()!=0){
          String subinterval = doIntervalImpl(dialect,subintervals[i]);
          if(buf.length()>0) buf.append(", ");
          buf.append(subinterval);
        }
      }
      return buf.toString();
    }
    // The length guard sends a bare "PRN" to the table lookup below, so the recursion on "PRN"
    // ends there. For example, "PRNQ4H" becomes the PRN wording, a space, then the description of
    // "Q4H".
    if(s.startsWith("PRN") && s.length()>3){
      String units = doIntervalImpl(dialect, "PRN");
      String interval = doIntervalImpl(dialect, s.substring(3));
      return new StringBuffer().append(units).append(' ').append(interval).toString();
    }
    Object mapping=dialect.getValue("0335", s, null);
    if(mapping!=null) return (String)mapping;
    // A number followed by "ID", such as "3ID", fills the "ID#" template with 3.
    if(s.endsWith("ID") && AdapterHelpers.isNumber(s.substring(0, s.length()-2))) return ((String)dialect.getValue("0335", "ID#", null)).replaceAll("#", s.substring(0, s.length()-2));
    if(s.charAt(0)=='Q'){
      int n=0;
      int i=1;
      // Reads the digits after 'Q' into n. A missing count, as in "QJ1", leaves n at 0, which
      // becomes 1.
      while(i<s.length()){
        char c = s.charAt(i);
        if(c<'0' || c>'9') break;
        n = n*10 + c - '0';
        i++;
      }
      if(n==0) n=1;

      // Only a single unit letter may follow the count. For "Q4H", i stops at 2, 2+1 equals the
      // length, and the "Q#H" template gets 4.
      if(i + 1 == s.length() && "SMHDWL".indexOf(s.charAt(i))!=-1){
        mapping=dialect.getValue("0335", new StringBuffer().append("Q#").append(s.charAt(i)).toString(), null);
        return ((String)mapping).replaceAll("#", Integer.toString(n));
      }
      if(i + 1 <= s.length() && s.charAt(i) == 'J'){
        StrBuilder buf=new StrBuilder();
        String weekdays=(String)dialect.getValue("0335", "J#", null);
        for(char dig = '1'; dig <= '7'; dig++){
          // Each weekday digit 1 to 7 found anywhere after the 'J' selects that entry from the
          // comma-separated "J#" list. Entries are joined with the "A#" word, so "QJ135" names the
          // first, third and fifth entries.
          if(s.indexOf(dig, i)!=-1){
            if(buf.length()>0) buf.append(new StringBuffer().append(' ').append((String)dialect.getValue("0335", "A#", null)).append(' ').toString());
            buf.append(AdapterHelpers.nth(weekdays, dig - '0', ',', (char)0));
          }
        }
        if(buf.length()>0){
          // A count below 2 or exactly 2 uses a fixed prefix. Larger counts add an ordinal, so
          // "Q3J2" reads as the "Q#JN" wording, the ordinal of 3, then the weekday.
          if(n < 2){
            return new StringBuffer().append((String)dialect.getValue("0335", "Q#J1", null)).append(' ').append(buf).toString();
          }
          else if(n == 2){
            return new StringBuffer().append((String)dialect.getValue("0335", "Q#J2", null)).append(' ').append(buf).toString();
          }
          else return new StringBuffer().append((String)dialect.getValue("0335", "Q#JN", null)).append(' ').append(AdapterHelpers.ordinal(n, true)).append(' ').append(buf).toString();
        }
      }
    }
    return null;
  }

  /**
  Convert a HL7 duration string to a value in user-friendly format
  */
  static String doDurationImpl(HL7 dialect, EDIContext context, String s) throws IOException{
    if(s == null) return null;
    if(s.length() == 0 || s.equals("INDEF")) return (String)dialect.getValue("X005", "INDEF", null);
    int mult = 0;
    for(int i=1; i<s.length(); i++){
      char c = s.charAt(i);
      if(c<'0' || c>'9') return null; //Invalid duration string
      mult = mult*10 + c - '0';
    }
    // This rejects a lone unit letter as well as a zero count.
    if(mult==0) return null;
    Object mapping=null;
    if(mult==1) mapping=dialect.getValue("X005", new StringBuffer().append(s.substring(0, 1)).append('1').toString(), null);
    else{
      mapping=dialect.getValue("X005", new StringBuffer().append(s.substring(0, 1)).append('#').toString(), null);
      if(mapping instanceof String) mapping=((String)mapping).replaceAll("#", Integer.toString(mult));
    }
    if(mapping instanceof String) return (String)mapping;
    return null; //Invalid multiplier
  }

  /**
  Describe a sequence string: optional '*' or '#' marker, a two-letter E/S code, a sign and an interval
  */
  public static String doSequenceImpl(HL7 dialect, String s) throws IOException{
    if(s == null) return null;
    s = AdapterHelpers.remove(s, ' ');
    // Five characters are the minimum needed to read a marker, two letters, a sign and a unit
    // without going past the end.
    if(s.length()<5) return null;
    StrBuilder buf = new StrBuilder();
    int index=0;
    if(s.charAt(0) == '*'){
      buf.append((String)dialect.getValue("X005", "FIRST", null));
      index++;
    }
    if(s.charAt(0) == '#'){
      buf.append((String)dialect.getValue("X005", "LAST", null));
      index++;
    }
    buf.append("; ");
    // Both letters must be E or S. The pair, such as "ES", is itself the "X005" key.
    if((s.charAt(index)!='E' && s.charAt(index)!='S') || (s.charAt(index + 1)!='E' && s.charAt(index+1)!='S')) return null;
    buf.append((String)dialect.getValue("X005", s.substring(index, index + 2), null));
    buf.append("; ");
    index+=2;
    if(s.charAt(index) != '+' && s.charAt(index) != '-') return null;
    buf.append(s.charAt(index));
    buf.append(' ');
    index++;
    // The unit letter is checked here, and the rest from that letter on is described by
    // doIntervalImpl, so "*ES+M" ends with the wording for "M".
    if("SMHDWL".indexOf(s.charAt(index))==-1) return null;
    String interval=doIntervalImpl(dialect, s.substring(index));
    if(interval==null) return null;
    buf.append(interval);
    return buf.toString();
  }

  /**
   * Each space-separated code is tried in table "0256" and then "0257". Codes found in neither
   * table are dropped, and matches are joined as "code=description" with "; ".
   */
  public static String doChallengeImpl(HL7 dialect, String s) throws IOException{
    if(s == null) return null;
    StrBuilder buf = new StrBuilder();
    String[] codes=s.split(" ");
    for(int i=0; i<codes.length; i++){
      Object mapping=dialect.getValue("0256", codes[i], null);
      if(!(mapping instanceof String)) mapping=dialect.getValue("0257", codes[i], null);
      if(mapping instanceof String){
        if(buf.length()>0) buf.append("; ");
        buf.append(codes[i]);
        buf.append('=');
        buf.append((String)mapping);
      }
    }
    return buf.toString();
  } 
}
