/*
 * Checks HL7 numeric and sequence-ID values and turns timing, duration, sequence and challenge
 * codes into readable text by looking up entries in tables held by the HL7 object. The numeric
 * check reports problems through the EDI error hook and always hands back the trimmed input. The
 * text describers return null when a code does not match their grammar. doSequenceImpl hands its
 * interval part to doIntervalImpl, which also calls itself for space-separated lists and a PRN
 * prefix.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

class HL7TypeLib {

    /**
     * With si set, the value is checked as a sequence ID: no sign, no decimal point, and at most
     * four characters when strict length checking is on. Otherwise one optional sign and one
     * decimal point are allowed.
     */
    static String doNumericImpl( HL7 hl7, String value, boolean si )
        throws ConverterException
    {

        // Null or empty input (after trimming) is returned untouched, so no errors are raised for
        // absent values.
        value = AdapterHelpers.trimWhitespace( value );
        if ( value == null || value.length() == 0 ) {
            return value;
        }
        String name = "NM(Numeric)";
        if ( si ) 
            name = "SI(SequenceID)";

        int decimal = 0;
        int i = 0;

        if ( value.length() > 0 && ( value.charAt(0) == '+' || value.charAt(0) == '-') ) {
            // Only advances i past the sign. A sequence ID with a sign is reported and returned at
            // once.
            value.charAt( i++ );
            if ( si ) {
                hl7.getEDI().error( 32, name, Character.toString(value.charAt(0)), "1", value.toString() );
                return  value.toString();
            }
        }
        while ( i < value.length() ) {
            char ch = value.charAt(i);
            if ( ch >= '0' && ch <= '9' ) {
                i++;
                continue;
            }
            if ( ch == '.' ) {
                if ( decimal != 0 ) {
                    hl7.getEDI().error( 12, value.toString() );
                    return  value.toString();
                }
                if ( si ) {
                    hl7.getEDI().error( 32, name, Character.toString(value.charAt(i)), Integer.toString(i), value.toString() );
                    return  value.toString();
                }
                decimal = 1;
                i++;
                continue;
            }
            // Any other character is reported and scanning goes on, so "4a2b" raises two errors,
            // for 'a' at 1 and 'b' at 3, and is still returned as is.
            hl7.getEDI().error( 32, name, Character.toString(ch), Integer.toString(i), value.toString() );
            i++;
        }

        if ( si && value.length() > 4 && hl7.getEDI().getStrictLength() ) {
            hl7.getEDI().error( 5, Integer.toString(value.length()), "4" );
        }

        return value.toString();
    }

    /**
     * Null gives null and an empty string gives the "edi.hl7!one" translation. Space-separated
     * lists are described part by part and joined with ", ", so "Q6H PRN" becomes two descriptions
     * joined by a comma. An unmatched single code gives null.
     */
    static String doIntervalImpl( HL7 hl7, String timing )
        throws IOException
    {
        if ( timing == null ) {
            return null;
        }
        if ( timing.length() == 0 ) {
            return Translate.format( "edi.hl7!one" );
        }
        if ( timing.indexOf(' ') != -1 ) {
            String[] list;
            StrBuilder sb;

            list = timing.split(" ");
            sb = new StrBuilder();
            for ( int i = 0; i < list.length; i++ ) {
                if ( list[i].length() != 0 ) {
                    String key = doIntervalImpl( hl7, list[i] );
                    if ( sb.length() > 0 ) {
                        sb.append(", ");
                    }
                    sb.append( key );
                }
            }
            return sb.toString();
        }
        // "PRNQ6H" is split into "PRN" and "Q6H", each described separately and joined by a space.
        if ( timing.startsWith("PRN") && timing.length() > 3 ) {
            return doIntervalImpl( hl7, "PRN" ) + ' ' + doIntervalImpl( hl7, timing.substring(3) );
        }
        String extracted1 = (String)hl7.getValue( "0335", timing, null );
        if ( extracted1 != null ) {
            return extracted1;
        }
        // A number followed by "ID", for example "3ID", fills the "ID#" template with 3.
        if ( timing.endsWith("ID") && AdapterHelpers.isNumber(timing.substring(0,timing.length()-2) )) {
            return ((String)hl7.getValue( "0335", "ID#", null )).
                    replaceAll("#", timing.substring(0,timing.length()-2) );
        }

        /*
            Q<count><unit> or Q<count>J<days>:

            parse out the count (defaults to 1)
            check validity of <unit> [SMHDWL], must be present after count
            check validity of J<days>, J is either present with a string of
            day numbers 1-7 or is not present
        */

        if ( timing.charAt(0) == 'Q' ) {
            // Digits after the leading 'Q' build the count. A missing or zero count becomes 1, so
            // "QH" and "Q0H" both describe one hour.
            int count = 0;
            int i = 1;
            while ( i < timing.length() ) {
                char ch = timing.charAt(i);
                if ( ch < '0' || ch > '9' ) {
                    break;
                }
                count = count * 10 + ch - '0';
                i ++;
            }
            if ( count == 0 ) {
                count = 1;
            }

            // check the validity of the <unit>
            if ( (i + 1) == timing.length() && "SMHDWL".indexOf( timing.charAt(i)) != -1 ) {
                return ((String)hl7.getValue( "0335", "Q#" + timing.charAt(i), null )).
                        replaceAll("#", Integer.toString(count));
            }

            if ( (i + 1) <= timing.length() && timing.charAt(i) == 'J' ) {
                // Q1J123467, for example
                StrBuilder sb = new StrBuilder();
                String j = (String)hl7.getValue( "0335", "J#", null );

                for ( char ch = '1'; ch <= '7'; ch++ ) {
                    // Day digits are searched from the 'J' onward. For "Q2J135", days 1, 3 and 5
                    // pick entries 0, 2 and 4 of the comma list in "J#", joined by the "A#" text.
                    // A count of 2 then selects "Q#J2".
                    if ( timing.indexOf( ch, i ) != -1 ) {
                        if ( sb.length() > 0 ) {
                            sb.append( ' ' + (String)hl7.getValue( "0335", "A#", null  ) + ' ' );
                        }
                        sb.append( AdapterHelpers.nth( j, ch-'1', ',', '\0' ) );
                    }
                }
                if ( sb.length() > 0 )  {
                    if ( count < 2 ) {
                        return ((String)hl7.getValue( "0335", "Q#J1", null  )) + ' ' + sb;
                    }
                    if ( count == 2 ) {
                        return ((String)hl7.getValue( "0335", "Q#J2", null  ))  + ' ' + sb;
                    }

                    // Counts of 3 or more use the "Q#JN" text followed by the ordinal of the
                    // count.
                    return ((String)hl7.getValue( "0335", "Q#JN", null  )) + ' ' + AdapterHelpers.ordinal( count, true ) + ' ' + sb;
                }
            }
        }
        return null;
    }

    /**
     *  Describes a duration of the form <unit><count>, where the
     *  count must be numeric and non-zero.
     *  An empty duration or "INDEF" is indefinite.
     */
    static String doDurationImpl( HL7 hl7, String duration )
        throws IOException
    {
        if ( duration == null ) {
            return null;
        }
        if ( duration.length() == 0 || duration.equals("INDEF")) {
            return (String)hl7.getValue( "X005", "INDEF", null );
        }

        // is the count numeric?  Ensure that it is...

        int count = 0;
        // The first character is the unit and is not checked here. Every later character must be a
        // digit, so "D10" gives count 10, while "D" or "D0" give null.
        for (int i = 1; i < duration.length(); i++ ) {
            char ch = duration.charAt(i);
            if ( ch < '0' || ch > '9' ) {
                return null;
            }
            count = count * 10 + ch - '0';
        }
        if ( count == 0 ) {
            return null;
        }

        Object extracted;
        if ( count == 1 ) {
            // A count of 1 uses its own entry, such as "W1". Larger counts fill '#' in the unit's
            // template, so "D10" looks up "D#" and puts 10 in place of '#'.
            extracted = hl7.getValue( "X005", duration.substring(0,1) + '1', null );
        } else {
            extracted = hl7.getValue( "X005", duration.substring(0,1) + '#', null );
            if ( extracted instanceof String ) {
                extracted = ((String)extracted).replaceAll( "#", Integer.toString(count) );
            }
        }
        // A lookup that yields no String gives null rather than an exception.
        if ( extracted instanceof String ) {
            return (String)extracted;
        }
        return null;
    }

    /**
     *  Describes a sequence of the form [*|#]<ES|SE|EE|SS><+|-><interval>,
     *  spaces ignored.
     */
    static String doSequenceImpl( HL7 hl7, String duration )
        throws IOException
    {
        if ( duration == null ) {
            return null;
        }
        duration = AdapterHelpers.remove( duration, ' ' );
        // Five characters is the shortest form that reaches the unit letter, as in "ES+H1". With a
        // '*' or '#' prefix, "*ES+H" also passes, and its empty count becomes 1 in doIntervalImpl.
        if ( duration.length() < 5 ) {
            return null;
        }

        int i = 0;
        StrBuilder sb = new StrBuilder();
        if ( duration.charAt(0) == '*' ) {
            sb.append( (String)hl7.getValue( "X005", "FIRST", null ) );
            i++;
        }

        if ( duration.charAt(0) == '#' ) {
            sb.append( (String)hl7.getValue("X005", "LAST", null ) );
            i++;
        }
        // Without a prefix the text starts with "; ", keeping the three parts separated the same
        // way.
        sb.append( "; " );

        if ( (duration.charAt(i) != 'E' && duration.charAt(i) != 'S' )
                ||
             (duration.charAt(i+1) != 'E' && duration.charAt(i+1) != 'S')
           ) {
            return null;
        }
        sb.append( (String)hl7.getValue("X005", duration.substring(i,i+2), null ) );
        sb.append( "; " );
        i += 2;

        if ( duration.charAt(i) != '+' && duration.charAt(i) != '-' ) {
            return null;
        }
        // The sign is copied literally rather than looked up.
        sb.append( duration.charAt(i) );
        sb.append( ' ' );
        i++;

        // should be the interval units qualifier
        if ( "SMHDWL".indexOf( duration.charAt(i) ) == -1 ) {
            return null;
        }
        // The interval is read from the unit letter onward, for example "H1", rewritten as the
        // timing code "Q1H", and goes through the same rules as timing codes.
        String str = doIntervalImpl( hl7, "Q" + duration.substring(i+1) + duration.charAt(i) );
        if ( str == null ) {
            return null;
        }
        sb.append( str );
        return sb.toString();
    }

    /**
     * Each space-separated token is looked up in table 0256, then in 0257 if not found. Matches
     * are written as "token=description" joined by "; ". Tokens found in neither table are
     * dropped, so the result can be empty but not null for non-null input.
     */
    static String doChallengeImpl( HL7 hl7, String challenge )
        throws IOException
    {
        if ( challenge == null ) {
            return null;
        }

        StrBuilder sb = new StrBuilder();
        String[] list = challenge.split(" ");

        for ( int i = 0; i < list.length; i++ ) {
            Object extracted1 = hl7.getValue( "0256", list[i], null );
            if ( !(extracted1 instanceof String) ) {
                extracted1 = hl7.getValue( "0257", list[i], null );
            }

            if ( extracted1 instanceof String ) {
                if ( sb.length() > 0 ) {
                    sb.append("; ");
                }
                sb.append(list[i]);
                sb.append('=');
                sb.append((String)extracted1);
            }
        }
        return sb.toString();
    }
}
