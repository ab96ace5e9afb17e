/*
 * Validates HL7 DT, DTM and TM values against a pattern that depends on the HL7 version, and turns
 * each value into two strings: a normalized HL7 form and an ISO 8601 form. doDateTimeImpl is the
 * entry point. It trims the input, handles a lone L according to the EDI's setting, and otherwise
 * passes the text to parseDateTime. parseDateTime walks the pattern from getPattern one character
 * at a time, fills a DTM and range-checks each field. twoDates then renders the DTM into the pair,
 * writing only the fields whose flags the pattern set, and errors are reported through the EDI's
 * error method with a label from getLabel.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Erc;
import com.ellefen.xmlconverter.adapter.edi.HL7;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class HL7DateTime {
   /**
    * Sentinel meaning a field was never read or set. The digit accumulation in parseDateTime tests
    * the same value as the literal -99999 to know when a field gets its first digit.
    */
   private static final int NOPE = -99999;

   /**
    * Mutable holder for one date/time. Each numeric field stays NOPE until it is set, and each
    * flag marks that the pattern contains that field; twoDates writes only the fields whose flags
    * are set. zone holds the offset as hhmm without its sign, and the sign sits in zoneSign.
    */
   private static class DTM {
      int year = NOPE;
      int month = NOPE;
      int day = NOPE;
      int hour = NOPE;
      int minute = NOPE;
      int second = NOPE;
      int fract = NOPE;
      /**
       * Number of fraction digits actually read, so formatFraction can restore leading zeros: .05
       * is stored as fract 5 with two digits.
       */
      int fractDigits = 0;
      int zone = NOPE;
      char zoneSign = ' ';
      boolean yearFlag = false;
      boolean monthFlag = false;
      boolean dayFlag = false;
      boolean hourFlag = false;
      boolean minuteFlag = false;
      boolean secondFlag = false;
      boolean fractFlag = false;
      boolean zoneFlag = false;
      /**
       * Text that twoDates puts in parentheses after the ISO form; null adds nothing.
       */
      String suffix = null;

      DTM() {
      }

      /**
       * Sets only the flags, by scanning the same pattern that parseDateTime uses, and leaves
       * every value at NOPE. An M counts as month until an H has been seen and as minute after
       * that, so in YYYYMMDDHHMM the first MM is the month and the second is the minutes. An S
       * after the point is a fraction digit and does not set the second flag.
       */
      DTM(HL7 hl7, char type) {
         String pattern = HL7DateTime.getPattern(hl7, type);
         int i = 0;

         while(i < pattern.length()) {
            switch(pattern.charAt(i++)) {
            case '+':
               this.zoneFlag = true;
               break;
            case '.':
               this.fractFlag = true;
               break;
            case 'D':
               this.dayFlag = true;
               break;
            case 'H':
               this.hourFlag = true;
               break;
            case 'M':
               if (this.hourFlag) {
                  this.minuteFlag = true;
               } else {
                  this.monthFlag = true;
               }
               break;
            case 'S':
               if (!this.fractFlag) {
                  this.secondFlag = true;
               }
               break;
            case 'Y':
               this.yearFlag = true;
            }
         }

      }

      /**
       * Copies every field from the HL7 object's accessors, whatever the flags say. A negative
       * zone is split into the sign '-' and its magnitude, so zone always ends up non-negative.
       */
      void setLocalDate(HL7 hl7) {
         this.year = hl7.year();
         this.month = hl7.month();
         this.day = hl7.day();
         this.hour = hl7.hour();
         this.minute = hl7.minute();
         this.second = hl7.second();
         this.fract = hl7.fract();
         this.zoneSign = hl7.zone() < 0 ? '-' : '+';
         this.zone = hl7.zone() < 0 ? -hl7.zone() : hl7.zone();
      }
   }

   /**
    * Gives the type name used in error messages; any code other than d, m or t gives null.
    */
   private static String getLabel(HL7 hl7, char dateTimeType) {
      String label = null;
      switch(dateTimeType) {
      case 'd':
         label = "DT(date)";
         break;
      case 'm':
         label = "DTM(datetime)";
         break;
      case 't':
         label = "TM(time)";
      }

      return label;
   }

   /**
    * Returns the layout for the type, comparing the version as an integer against the thresholds
    * 210, 220 and 240. Square brackets enclose nested optional groups, so a later part can appear
    * only if the parts before it do. Letters stand for digits, the point must match literally, the
    * + position accepts either sign, and the / and - that follow it match no text. An unknown type
    * gives null.
    */
   private static String getPattern(HL7 hl7, char dateTimeType) {
      String label = null;
      switch(dateTimeType) {
      case 'd':
         if (hl7.getHL7Version() <= 220) {
            label = "YYYYMMDD";
         } else {
            label = "YYYY[MM[DD]]";
         }
         break;
      case 'm':
         if (hl7.getHL7Version() <= 210) {
            label = "YYYYMMDDHHMM[SS][+/ZZZZ]";
         } else if (hl7.getHL7Version() <= 220) {
            label = "YYYYMMDD[HHMM[SS[.SSSS]]][+/-ZZZZ]";
         } else if (hl7.getHL7Version() <= 240) {
            label = "YYYY[MM[DD[HHMM[SS[.S[S[S[S]]]]]]]][+/-ZZZZ]";
         } else {
            label = "YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ]";
         }
         break;
      case 't':
         if (hl7.getHL7Version() <= 210) {
            label = "HHMM[SS][+/-ZZZZ]";
         } else if (hl7.getHL7Version() <= 220) {
            label = "HHMM[SS[.SSSS]][+/-ZZZZ]";
         } else {
            label = "HH[MM[SS[.S[S[S[S]]]]]][+/-ZZZZ]";
         }
      }

      return label;
   }

   /**
    * Returns two strings: the normalized HL7 text and the ISO 8601 text, where the ISO text is
    * null if nothing was produced. Null or blank input comes back as the trimmed text paired with
    * null. A value that fails to parse comes back unchanged, paired with null, after parseDateTime
    * has reported the error.
    */
   public static String[] doDateTimeImpl(HL7 hl7, EDIContext ediContext, char dateTimeType, String dateTimeString, Runtype runtype) throws ConverterException {
      String stripped = AdapterHelpers.trimWhitespace(dateTimeString);
      if (stripped != null && stripped.length() != 0) {
         // A lone L asks for a substituted date, and the EDI's setting chooses how. c takes values
         // from setLocalDate; e reports E14 and keeps the L; p keeps the L with a fixed note; any
         // other setting borrows the date from the message header.
         boolean isHL7L = stripped.length() == 1 && stripped.charAt(0) == 'L';
         if (isHL7L) {
            switch(hl7.getEDI().getHandleHL7LDate()) {
            case 'c':
               // Flags come from the target pattern and values from setLocalDate, so only the
               // pattern's fields reach the output. fractDigits stays 0 here, so any fraction is
               // printed without padding.
               DTM dtm = new DTM(hl7, dateTimeType);
               dtm.setLocalDate(hl7);
               dtm.suffix = "Current";
               return twoDates(dtm);
            case 'e':
               hl7.getEDI().error(Erc.E14, ediContext, getLabel(hl7, dateTimeType), stripped, null, null, runtype.code());
               return new String[]{"L", null};
            case 'p':
               return new String[]{"L", "(Local System)"};
            default:
               // Parses the value recalled for MSH field 7 as a full date/time, then copies only
               // the fields that the target type's pattern holds; a DT takes just year, month and
               // day. If that parse fails, control leaves the switch and the L itself is parsed
               // below, where it fails as a non-digit.
               DTM temp = parseDateTime(hl7, ediContext, 'm', hl7.memoryRecall("MSH", 7), runtype);
               if (temp != null) {
                  DTM dtm1 = new DTM(hl7, dateTimeType);
                  if (dtm1.yearFlag) {
                     dtm1.year = temp.year;
                  }

                  if (dtm1.monthFlag) {
                     dtm1.month = temp.month;
                  }

                  if (dtm1.dayFlag) {
                     dtm1.day = temp.day;
                  }

                  if (dtm1.hourFlag) {
                     dtm1.hour = temp.hour;
                  }

                  if (dtm1.minuteFlag) {
                     dtm1.minute = temp.minute;
                  }

                  if (dtm1.secondFlag) {
                     dtm1.second = temp.second;
                  }

                  if (dtm1.fractFlag) {
                     dtm1.fract = temp.fract;
                     dtm1.fractDigits = temp.fractDigits;
                  }

                  if (dtm1.zoneFlag) {
                     dtm1.zone = temp.zone;
                  }

                  if (dtm1.zoneFlag) {
                     dtm1.zoneSign = temp.zoneSign;
                  }

                  dtm1.suffix = "Header";
                  return twoDates(dtm1);
               }
            }
         }

         DTM dtm = parseDateTime(hl7, ediContext, dateTimeType, stripped, runtype);
         return dtm == null ? new String[]{stripped, null} : twoDates(dtm);
      } else {
         return new String[]{stripped, null};
      }
   }

   private static DTM parseDateTime(HL7 hl7, EDIContext ediContext, char dateTimeType, String dateTimeString, Runtype runtype) throws ConverterException {
      String label = getLabel(hl7, dateTimeType);
      String pattern = getPattern(hl7, dateTimeType);
      DTM dtm = new DTM();
      // current bracket nesting depth in the pattern
      int adjust = 0;
      // depth up to which the optional groups have been matched
      int matchedDepth = 0;
      // Index into the text. It advances on every digit, sign or point consumed, not only on
      // digits.
      int numDigitsRead = 0;
      int pos = 0;

      while(pos < pattern.length()) {
         char cPatternChar = pattern.charAt(pos++);
         switch(cPatternChar) {
         // Characters after the sign position only mark that the pattern has a zone part.
         case '-':
         case '/':
            dtm.zoneFlag = true;
            continue;
         case '.':
            dtm.fractFlag = true;
            cPatternChar = '.';
            break;
         case 'D':
            dtm.dayFlag = true;
            cPatternChar = 'D';
            break;
         case 'H':
            dtm.hourFlag = true;
            cPatternChar = 'H';
            break;
         case 'M':
            if (!dtm.hourFlag) {
               dtm.monthFlag = true;
               cPatternChar = 'L';
            } else {
               dtm.minuteFlag = true;
               cPatternChar = 'M';
            }
            break;
         case 'S':
            if (dtm.fractFlag) {
               cPatternChar = 'F';
            } else {
               dtm.secondFlag = true;
               cPatternChar = 'S';
            }
            break;
         case 'Y':
            dtm.yearFlag = true;
            cPatternChar = 'Y';
            break;
         case '[':
            ++adjust;
            continue;
         // Closing a group lowers the committed depth to the new level, so the next sibling group
         // starts out uncommitted.
         case ']':
            --adjust;
            matchedDepth = adjust;
            continue;
         }

         // The text has run out. Inside an uncommitted group, the pattern is skipped up to the
         // next ']' and parsing continues; at a committed level a required part is missing and E71
         // is reported. For YYYY[MM[DD]], the input 2020 skips the month group, while 2020011
         // fails because reading the first day digit committed the day group.
         if (numDigitsRead >= dateTimeString.length()) {
            if (adjust > matchedDepth) {
               // skip the rest of the unmatched optional group
               while(pos < pattern.length() && pattern.charAt(pos) != ']') {
                  ++pos;
               }
               continue;
            }

            hl7.getEDI().error(Erc.E71, ediContext, dateTimeString, label, pattern, null, runtype.code());
            return null;
         }

         char currChar = dateTimeString.charAt(numDigitsRead);
         // The sign position accepts '+' or '-'. Any other character skips an uncommitted zone
         // group. At a committed level it reports E22, with the offending character marked by
         // highlight.
         if (cPatternChar == '+') {
            if (currChar != '+' && currChar != '-') {
               if (adjust > matchedDepth) {
                  while(pos < pattern.length() && pattern.charAt(pos) != ']') {
                     ++pos;
                  }
                  continue;
               }

               hl7.getEDI().error(Erc.E22, ediContext, Character.toString(currChar), highlight(dateTimeString, numDigitsRead), label, pattern, runtype.code());
               return null;
            }

            dtm.zoneSign = currChar;
            ++numDigitsRead;
            matchedDepth = adjust;
         } else if (cPatternChar == '.') {
            if (currChar != '.') {
               if (adjust > matchedDepth) {
                  continue;
               }

               hl7.getEDI().error(Erc.E23, ediContext, Character.toString(currChar), highlight(dateTimeString, numDigitsRead), label, pattern, runtype.code());
               return null;
            }

            ++numDigitsRead;
            matchedDepth = adjust;
         } else if (currChar >= '0' && currChar <= '9') {
            matchedDepth = adjust;
            switch(cPatternChar) {
            case 'D':
               dtm.day = dtm.day == -99999 ? currChar - 48 : dtm.day * 10 + (currChar - 48);
               break;
            case 'F':
               dtm.fract = dtm.fract == -99999 ? currChar - 48 : dtm.fract * 10 + (currChar - 48);
               ++dtm.fractDigits;
               break;
            case 'H':
               dtm.hour = dtm.hour == -99999 ? currChar - 48 : dtm.hour * 10 + (currChar - 48);
               break;
            case 'L':
               dtm.month = dtm.month == -99999 ? currChar - 48 : dtm.month * 10 + (currChar - 48);
               break;
            case 'M':
               dtm.minute = dtm.minute == -99999 ? currChar - 48 : dtm.minute * 10 + (currChar - 48);
               break;
            case 'S':
               dtm.second = dtm.second == -99999 ? currChar - 48 : dtm.second * 10 + (currChar - 48);
               break;
            case 'Y':
               dtm.year = dtm.year == -99999 ? currChar - 48 : dtm.year * 10 + (currChar - 48);
               break;
            case 'Z':
               dtm.zone = dtm.zone == -99999 ? currChar - 48 : dtm.zone * 10 + (currChar - 48);
            }

            ++numDigitsRead;
         } else {
            if (adjust > matchedDepth) {
               continue;
            }

            hl7.getEDI().error(Erc.E72, ediContext, Character.toString(currChar), highlight(dateTimeString, numDigitsRead), label, pattern, runtype.code());
            return null;
         }
      }

      // Text is left over once the pattern is used up. The error is E77 when the pattern includes
      // a fraction or zone part, and E33 otherwise.
      if (numDigitsRead < dateTimeString.length() && pos == pattern.length()) {
         if (dtm.fractFlag || dtm.zoneFlag) {
            hl7.getEDI().error(Erc.E77, ediContext, dateTimeString, label, pattern, null, runtype.code());
         } else {
            hl7.getEDI().error(Erc.E33, ediContext, dateTimeString, label, pattern, null, runtype.code());
         }

         return null;
      } else {
         int lastDay;
         // Range checks run only on fields that were read. Year 0 gets its own error, E24, ahead
         // of the general range check.
         if (dtm.year != NOPE) {
            if (dtm.year == 0) {
               hl7.getEDI().error(Erc.E24, ediContext, label, dateTimeString, null, null, runtype.code());
               return null;
            }

            if (dtm.year < 0 || dtm.year > 9999) {
               hl7.getEDI().error(Erc.E70, ediContext, label, dateTimeString, formatFourDigits(dtm.year), null, runtype.code());
               return null;
            }
         }

         if (dtm.month != NOPE) {
            if (dtm.month < 1 || dtm.month > 12) {
               hl7.getEDI().error(Erc.E25, ediContext, label, dateTimeString, formatTwoDigits(dtm.month), null, runtype.code());
               return null;
            }
         }

         // Month length is 31 by default and 30 for April, June, September and November. For
         // February with a year, the leap rule applies: 2024 gives 29, 1900 gives 28 because a
         // century year must also divide by 400, and 2000 gives 29.
         if (dtm.day != NOPE) {
            lastDay = 31;
            if (dtm.month == 4 || dtm.month == 6 || dtm.month == 9 || dtm.month == 11) {
               lastDay = 30;
            }

            if (dtm.month == 2 && dtm.year != NOPE) {
               lastDay = dtm.year % 4 == 0 ? 29 : 28;
            }

            if (dtm.month == 2 && dtm.year != NOPE && dtm.year % 100 == 0) {
               lastDay = dtm.year % 400 == 0 ? 29 : 28;
            }

            if (dtm.day < 1 || dtm.day > lastDay) {
               hl7.getEDI().error(Erc.E26, ediContext, formatTwoDigits(dtm.day), formatTwoDigits(lastDay), formatTwoDigits(dtm.month), label, dateTimeString);
               return null;
            }
         }

         if (dtm.hour != NOPE) {
            // Hour 24 is accepted only when every later field is absent or zero, and it is stored
            // as hour 0 while the date fields stay as they are. 2430 keeps hour 24 and fails the
            // range check with E27.
            if (dtm.hour == 24 && (dtm.minute == NOPE || dtm.minute == 0) && (dtm.second == NOPE || dtm.second == 0) && (dtm.fract == NOPE || dtm.fract == 0)) {
               dtm.hour = 0;
            }

            if (dtm.hour < 0 || dtm.hour > 23) {
               hl7.getEDI().error(Erc.E27, ediContext, dateTimeString, formatTwoDigits(dtm.hour), label, null, runtype.code());
               return null;
            }
         }

         if (dtm.minute != NOPE && (dtm.minute < 0 || dtm.minute > 59)) {
            hl7.getEDI().error(Erc.E28, ediContext, dateTimeString, formatTwoDigits(dtm.minute), label, null, runtype.code());
            return null;
         } else if (dtm.second != NOPE && (dtm.second < 0 || dtm.second > 59)) {
            hl7.getEDI().error(Erc.E29, ediContext, dateTimeString, formatTwoDigits(dtm.second), label, null, runtype.code());
            return null;
         } else {
            if (dtm.zone != NOPE) {
               // lastDay is reused here to hold the zone's minutes. They must be 0 to 59 and the
               // whole offset at most 1259, so +0160 fails with E31 and +1300 fails with E30.
               lastDay = dtm.zone % 100;
               if (lastDay < 0 || lastDay > 59) {
                  hl7.getEDI().error(Erc.E31, ediContext, label, dateTimeString, formatTwoDigits(lastDay), null, runtype.code());
                  return null;
               }

               if (dtm.zone < 0 || dtm.zone > 1259) {
                  hl7.getEDI().error(Erc.E30, ediContext, label, dateTimeString, Character.toString(dtm.zoneSign), formatFourDigits(dtm.zone), runtype.code());
                  return null;
               }
            }

            return dtm;
         }
      }
   }

   /**
    * The HL7 form joins each flagged, set field at fixed width in pattern order, then the signed
    * four-digit zone. The ISO form writes a yyyy-MM-dd date and an HH:mm:ss time joined by T, with
    * absent parts written as zeros, so 2020 gives 2020-00-00.
    */
   private static String[] twoDates(DTM dtm) {
      StrBuilder local = new StrBuilder();
      if (dtm.yearFlag && dtm.year != NOPE) {
         local.append(formatFourDigits(dtm.year));
      }

      if (dtm.monthFlag && dtm.month != NOPE) {
         local.append(formatTwoDigits(dtm.month));
      }

      if (dtm.dayFlag && dtm.day != NOPE) {
         local.append(formatTwoDigits(dtm.day));
      }

      if (dtm.hourFlag && dtm.hour != NOPE) {
         local.append(formatTwoDigits(dtm.hour));
      }

      if (dtm.minuteFlag && dtm.minute != NOPE) {
         local.append(formatTwoDigits(dtm.minute));
      }

      if (dtm.secondFlag && dtm.second != NOPE) {
         local.append(formatTwoDigits(dtm.second));
         // A zero fraction is dropped together with its point, so 123000.00 renders as 123000.
         if (dtm.fractFlag && dtm.fract != NOPE && dtm.fract != 0) {
            local.append('.');
            local.append(formatFraction(dtm.fract, dtm.fractDigits));
         }
      }

      if (dtm.zoneFlag && dtm.zone != NOPE) {
         local.append((new StringBuffer()).append(dtm.zoneSign).append(formatFourDigits(dtm.zone)).toString());
      }

      StrBuilder iso8601 = new StrBuilder();
      // A part counts only if one of its flagged fields is set and non-zero. A TM of 0000
      // therefore yields no time part and an empty ISO string, while 20200101120000 gives
      // 2020-01-01T12:00:00.
      boolean isDate = dtm.yearFlag && dtm.year != 0 && dtm.year != NOPE || dtm.monthFlag && dtm.month != 0 && dtm.month != NOPE || dtm.dayFlag && dtm.day != 0 && dtm.day != NOPE;
      boolean isTime = dtm.hourFlag && dtm.hour != 0 && dtm.hour != NOPE || dtm.minuteFlag && dtm.minute != 0 && dtm.minute != NOPE || dtm.secondFlag && dtm.second != 0 && dtm.second != NOPE;
      if (isDate) {
         iso8601.append(formatFourDigits(dtm.year == NOPE ? 0 : dtm.year));
         iso8601.append('-');
         iso8601.append(formatTwoDigits(dtm.month == NOPE ? 0 : dtm.month));
         iso8601.append('-');
         iso8601.append(formatTwoDigits(dtm.day == NOPE ? 0 : dtm.day));
      }

      if (isDate && isTime) {
         iso8601.append('T');
      }

      if (isTime) {
         iso8601.append(formatTwoDigits(dtm.hour == NOPE ? 0 : dtm.hour));
         iso8601.append(':');
         iso8601.append(formatTwoDigits(dtm.minute == NOPE ? 0 : dtm.minute));
         iso8601.append(':');
         iso8601.append(formatTwoDigits(dtm.second == NOPE ? 0 : dtm.second));
         if (dtm.fract != NOPE && dtm.fract != 0) {
            iso8601.append('.');
            iso8601.append(formatFraction(dtm.fract, dtm.fractDigits));
         }
      }

      // A zone is written when there is a date or time part, or on its own when it is non-zero; TM
      // 0000+0100 gives +0100.
      if (dtm.zoneFlag && dtm.zone != NOPE && (isDate || isTime || dtm.zone != 0)) {
         iso8601.append((new StringBuffer()).append(dtm.zoneSign).append(formatFourDigits(dtm.zone)).toString());
      }

      // The suffix follows a space, or stands alone when nothing else was written, as in
      // 2020-01-01 (Header).
      if (dtm.suffix != null) {
         if (iso8601.length() > 0) {
            iso8601.append(' ');
         }

         iso8601.append('(');
         iso8601.append(dtm.suffix);
         iso8601.append(')');
      }

      return new String[]{local.toString(), iso8601.toString()};
   }

   /**
    * Wraps the character at offset in angle brackets within the source text, so 2020X1 at offset 4
    * gives 2020<X>1. A null or empty source gives <>. Callers pass the index of the character that
    * failed to match.
    */
   private static String highlight(String source, int offset) {
      if (source != null && source.length() != 0) {
         String carot = (new StringBuffer()).append("<").append(source.charAt(offset)).append(">").toString();
         if (source.length() == 1) {
            return carot;
         } else if (offset == 0) {
            return (new StringBuffer()).append(carot).append(source.substring(1)).toString();
         } else if (offset == source.length() - 1) {
            return (new StringBuffer()).append(source.substring(0, offset)).append(carot).toString();
         } else {
            return offset >= 0 && offset < source.length() ? (new StringBuffer()).append(source.substring(0, offset)).append(carot).append(source.substring(offset + 1)).toString() : source;
         }
      } else {
         return "<>";
      }
   }

   /**
    * Zero-pads values from 0 to 9999 to four characters by taking digits off the right, so 5 gives
    * 0005 and zone 530 gives 0530. Other values fall back to Integer.toString without padding.
    */
   private static String formatFourDigits(int n) {
      if (n >= 0 && n <= 9999) {
         char[] buffer = new char[4];
         buffer[3] = (char)(n % 10 + 48);
         n = (n - n % 10) / 10;
         buffer[2] = (char)(n % 10 + 48);
         n = (n - n % 10) / 10;
         buffer[1] = (char)(n % 10 + 48);
         n = (n - n % 10) / 10;
         buffer[0] = (char)(n % 10 + 48);
         return new String(buffer);
      } else {
         return Integer.toString(n);
      }
   }

   /**
    * Left-pads the fraction with zeros to the number of digits that were read.
    */
   private static String formatFraction(int fract, int digits) {
      // fract 5 with two digits gives 05, restoring .05; when digits is 0 the number is returned
      // as it is.
      StringBuilder sb = new StringBuilder(Integer.toString(fract));
      while(sb.length() < digits) {
         sb.insert(0, '0');
      }
      return sb.toString();
   }

   /**
    * Uses the same digit peeling for two places: 7 gives 07, and values outside 0 to 99 are
    * returned unpadded.
    */
   private static String formatTwoDigits(int n) {
      if (n >= 0 && n <= 99) {
         char[] buffer = new char[2];
         buffer[1] = (char)(n % 10 + 48);
         n = (n - n % 10) / 10;
         buffer[0] = (char)(n % 10 + 48);
         return new String(buffer);
      } else {
         return Integer.toString(n);
      }
   }
}
