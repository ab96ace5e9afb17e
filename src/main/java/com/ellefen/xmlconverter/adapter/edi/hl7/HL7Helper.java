/*
 * Supplies the HL7 rules to the shared dialect helper through one shared instance: language code
 * and name, addresses, dotted field names, code list tables and readable text for coded values.
 * decodeValue first tries the standard lookup on the trimmed, upper-cased value. Only when that
 * gives null does it apply rules chosen by the table code without its H, U or B prefix. Most rules
 * fill the '#' in a template entry of the same table. Intervals, durations and sequences go to
 * doIntervalImpl, doDurationImpl and doSequenceImpl, which call the lookups again.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

/**
 *   The language helper for HL7 dialects.
 */
public class HL7Helper extends DialectHelper
  {
  /**
   *   Singleton instance.
   */
  private static final HL7Helper INSTANCE = new HL7Helper ();
  
  /**
   *   Default singleton constructor.
   */
  protected HL7Helper () { }
  
  /**
   *   Retrieve the singleton.
   */
  public static HL7Helper getInstance ()
    {
    return INSTANCE;
    }
  
  /**
   *   Retrieve the single character code for the language.
   */
  protected char getCode ()
    {
    return 'H';
    }
  
  /**
   *   Retrieve the full language name.
   */
  protected String getName ()
    {
    return "HL7";
    }
  
  /**
   *   Retrieve the number of digits after the prefix for the nominated version's valid tags.
   */
  protected int getTagDigits ()
    {
    return 0;
    }
  
  /**
   *   Create an address from a numeric address.
   */
  public Address createAddress (int pos, int rep1, int sub, int rep2, int tri)
    {
    // rep2 is not used; pos, sub, tri and rep1 are passed on in that order.
    return new StandardAddress (pos, sub, tri, rep1);
    }
  
  /**
   *   Compose a segment field name from the parts.
   */
  public String composeName (String segment, int pos, int sub, int tri)
    {
    StrBuilder sb = new StrBuilder ();
    sb.append (segment);
    sb.append ('.');
    sb.append (pos);
    // The third part is appended only when sub is positive, so ("PID", 5, 0, 2) gives "PID.5" and
    // ("PID", 5, 1, 2) gives "PID.5.1.2".
    if (sub > 0)
      {
      sb.append ('.');
      sb.append (sub);
      if (tri > 0)
        {
        sb.append ('.');
        sb.append (tri);
        }
      }
    return sb.toString ();
    }
  
  /**
   *   Some extender code lists use an implied 'H' table code, others 'U'. Check all possible
   *   formats.
   */
  protected Bag getTableFromExtender (String code, RepositoryConnection repos)
    {
    // A leading non-digit is dropped, and an empty code fails on charAt; "U0001" then tries
    // "H0001", "U0001" and "0001", stopping at the first table found.
    if (!Character.isDigit (code.charAt (0)))
      {
      code = code.substring (1);
      }
    Bag bag = super.getTableFromExtender ('H' + code, repos);
    if (bag == null)
      {
      bag = super.getTableFromExtender ('U' + code, repos);
      }
    if (bag == null)
      {
      bag = super.getTableFromExtender (code, repos);
      }
    return bag;
    }
  
  /**
   *   Find a table identified by its PDS code, falling back to the versioned HL7 code list tables.
   */
  protected Bag getTableFromPDS (String code, RepositoryConnection repos) throws IOException
    {
    Bag bag = super.getTableFromPDS (code, repos);
    if (bag != null)
      {
      return bag;
      }
    
    String version = repos.getIntBodyCodeListVersion ();
    
    // H0076 is searched only in the HMB set, and throwMissingTableException is called when that
    // finds nothing.
    if (code.equals ("H0076"))
      {
      bag = searchForVersionedCodeListTable (version, null, "HMB");
      if (bag == null)
        {
        throwMissingTableException ("HMB", version, null);
        }
      return bag;
      }
    // Other codes lose a leading letter and are searched in the HTH, HTU and HTB sets for the
    // repository's code list version, giving null when none match.
    if (!Character.isDigit (code.charAt (0)))
      {
      code = code.substring (1);
      }
    bag = searchForVersionedCodeListTable (version, code, "HTH", "HTU", "HTB");
    return bag;
    }
  
  /**
   *   Decode a field containing a single coded value with the help of the type and PDS data.
   */
  @SuppressWarnings("deprecation") public Object decodeValue (String code, String raw, RepositoryConnection repoConn) throws IOException
    {
    if (raw == null)
      {
      return null;
      }
    
    // perform standard lookup
    String original = raw;
    // The untouched text is kept for table H0290, which is looked up again exactly as received.
    raw = raw.trim ().toUpperCase ();
    Object o = super.decodeValue (code, raw, repoConn);
    
    // PDS tables
    if (o == null)
      {
      // H0335 and 0335 both compare as "0335" but still differ below, since some rules exclude or
      // require a given prefix.
      boolean h = code.charAt (0) == 'H';
      boolean u = code.charAt (0) == 'U';
      boolean b = code.charAt (0) == 'B';
      String compare = h || u || b ? code.substring (1) : code;
      
      // HL7 TABLES
      if (u || !"0003".equals (compare))
        {
        // Every table but 0003 enters here, and U0003 too; message names such as "ADT^A01" are
        // looked up in 0076 as "ADT_A01".
        if ("0076".equals (compare))
          {
          o = super.decodeValue ("0076", raw.replace ('^', '_'), repoConn);
          }
        else if ("0203".equals (compare))
          {
          // A five-character "NN" value such as "NN123" has "123" looked up in table 0399, and the
          // text is wrapped by the "edi.hl7!nn" message; other 0203 values stay null.
          if (raw.length () == 5 && raw.startsWith ("NN"))
            {
            o = super.decodeValue ("0399", raw.substring (2), repoConn);
            }
          if (o instanceof String)
            {
            o = Translate.format ("edi.hl7!nn", (String)o);
            }
          }
        else if (h && "0290".equals (compare))
          {
          o = super.decodeValue (code, original, repoConn);
          }
        else if (!h && "0335".equals (compare))
          {
          return doIntervalImpl (raw, repoConn);
          }
        else if ("0354".equals (compare) && repoConn.getExtender () != null)
          {
          // Table 0354 values are looked up in the extender's message bag rather than a code list.
          Bag dt = repoConn.getExtender ().getMessages ();
          o = dt == null ? null : dt.get (raw);
          if (o instanceof String)
            {
            return o;
            }
          }
        else if (!u && AdapterHelpers.isNumber (raw) && ("0359".equals (compare) || "0418".equals (compare)))
          {
          // For 0359 and 0418 the "#" entry is a template: raw "3" gives that text with "#"
          // replaced by the ordinal of 3 from Numbers.ordinal.
          String s = (String)super.decodeValue (code, "#", repoConn);
          return s.replaceAll ("#", Numbers.ordinal (Numbers.toInteger (raw), true));
          }
        else if (!u && "0396".equals (compare))
          {
          // Table 0396 codes are a prefix plus a value, so each pattern fetches the template for
          // its prefix and fills in the rest.
          if (raw.startsWith ("99") && raw.length () == 3 && AdapterHelpers.isCapsLetter (raw.substring (2)))
            {
            // "99" plus one capital letter, such as "99X", gives the "L" entry, a space and "X".
            o = super.decodeValue (code, "L", repoConn);
            if (o instanceof String)
              {
              return (String)o + ' ' + raw.substring (2);
              }
            }
          else if (raw.startsWith ("HL7") && raw.length () == 7 && AdapterHelpers.isNumber (raw, 3))
            {
            // The four digits after "HL7" are also looked up in the HTT table for the repository's
            // internal version, and that entry loses its first two characters before both go into
            // the "HL7#" template.
            String s = (String)super.decodeValue (code, "HL7#", repoConn);
            Bag bag = Repository.getVersionedTable ("HTT-" + repoConn.getRepositoryKey ().getVersionInfo ().getInternalVersion ());
            String s2 = bag.get (raw.substring (3));
            if (s != null && s2 != null)
              {
              return s.replaceAll ("#", raw.substring (3) + ": " + s2.substring (2));
              }
            }
          else if (raw.startsWith ("ISO") && AdapterHelpers.isNumber (raw, 3))
            {
            o = super.decodeValue (code, "ISO#", repoConn);
            if (o instanceof String)
              {
              return ((String)o).replaceAll ("#", raw.substring (3));
              }
            }
          else if (raw.startsWith ("IBT") && AdapterHelpers.isNumber (raw, 3))
            {
            o = super.decodeValue (code, "IBT#", repoConn);
            if (o instanceof String)
              {
              return ((String)o).replaceAll ("#", raw.substring (3));
              }
            }
          else if (raw.startsWith ("X12DE") && AdapterHelpers.isNumber (raw, 5))
            {
            o = super.decodeValue (code, "X12DE#", repoConn);
            if (o instanceof String)
              {
              return ((String)o).replaceAll ("#", raw.substring (5));
              }
            }
          else if (raw.startsWith ("NCPDP") && AdapterHelpers.isNumber (raw, 5, 4))
            {
            // A nine-character code puts its last four characters into "NCPDP#"; a
            // twelve-character one puts the four after the prefix in place of the first "#n" and
            // the last three in place of "#s" in "NCPDP##".
            if (raw.length () == 9)
              {
              o = super.decodeValue (code, "NCPDP#", repoConn);
              if (o instanceof String)
                {
                return ((String)o).replaceAll ("#", raw.substring (5));
                }
              }
            else if (raw.length () == 12)
              {
              String n = raw.substring (5, 9);
              String s = raw.substring (9);
              o = super.decodeValue (code, "NCPDP##", repoConn);
              if (o instanceof String && n != null && s != null)
                {
                return ((String)o).replaceFirst ("#n", n).replaceFirst ("#s", s);
                }
              }
            }
          // No 0396 pattern produced text, so any template fetched above is discarded and the
          // result is null.
          o = null;
          }
        
        else if (!h && "0485".equals (compare))
          {
          // Outside H0485, T, a unit letter from SMHDWL and digits, such as "TD5", fill the "TD#"
          // entry with "5".
          if (raw.length () > 2 && raw.charAt (0) == 'T' && "SMHDWL".indexOf (raw.charAt (1)) != -1 && AdapterHelpers.isNumber (raw, 2))
            {
            String s = (String)super.decodeValue (code, raw.substring (0, 2) + "#", repoConn);
            return s.replaceAll ("#", raw.substring (2));
            }
          }
        else if (compare.charAt (0) == 'X')
          {
          if ("X001".equals (compare))
            {
            // X001 allows the letters SMHDWLXT and X002 the letters SMHDWLT; the letter picks the
            // "<letter>#" template and the digits after it replace "#".
            if (raw.length () > 0 && "SMHDWLXT".indexOf (raw.charAt (0)) != -1 && AdapterHelpers.isNumber (raw, 1))
              {
              return ((String)super.decodeValue (code, raw.substring (0, 1) + '#', repoConn)).replaceAll ("#", raw.substring (1));
              }
            }
          else if ("X002".equals (compare))
            {
            if (raw.length () > 0 && "SMHDWLT".indexOf (raw.charAt (0)) != -1 && AdapterHelpers.isNumber (raw, 1))
              {
              return ((String)super.decodeValue (code, raw.substring (0, 1) + '#', repoConn)).replaceAll ("#", raw.substring (1));
              }
            }
          else if ("X005".equals (compare))
            {
            return doDurationImpl (raw, repoConn);
            }
          else if ("X006".equals (compare))
            {
            return doSequenceImpl (raw, repoConn);
            }
          }
        
        }
      else
        {
        // local Z messages and short message names are kept as they are
        if (raw.length () > 0 && raw.charAt (0) == 'Z')
          {
          // Only table 0003 without a U prefix reaches this branch; values not kept here stay
          // null.
          return raw;
          }
        if (HL7.isShortMessageName (raw, null))
          {
          return raw;
          }
        }
      }
    return o;
    }
  
  /**
   *   Convert an X005 duration to a string value.
   */
  @SuppressWarnings("deprecation") String doDurationImpl (String raw, RepositoryConnection repoConn) throws IOException
    {
    if (raw == null)
      {
      return null;
      }
    
    // An empty duration reads the same as INDEF.
    if (raw.length () == 0 || raw.equals ("INDEF"))
      {
      return (String)decodeValue ("X005", "INDEF", repoConn);
      }
    
    int interval = 0;
    char c;
    // The first character is the unit and every later one must be a digit, so "W3" counts 3, "W3X"
    // gives null and a bare "D" counts 0, which also gives null.
    for (int i = 1; i < raw.length (); i++)
      {
      c = raw.charAt (i);
      if (c >= '0' && c <= '9')
        {
        interval = (interval * 10) + (c - '0');
        }
      else
        {
        return null;
        }
      }
    
    if (interval == 0)
      {
      return null;
      }
    
    // special cases
    Object o = null;
    // A count of one has its own entry, such as "D1"; "W3" fills the "W#" entry with "3", and
    // because that goes through decodeValue a missing "W#" comes back here as "W#" and yields
    // null.
    if (interval == 1)
      {
      o = super.decodeValue ("X005", raw.substring (0, 1) + '1', repoConn);
      }
    else
      {
      o = decodeValue ("X005", raw.substring (0, 1) + '#', repoConn);
      if (o instanceof String)
        {
        o = ((String)o).replaceAll ("#", Integer.toString (interval));
        }
      }
    return o instanceof String ? (String)o : null;
    }
  
  /**
   *   Convert a 0335 interval to a string value.
   */
  public String doIntervalImpl (String raw, RepositoryConnection repoConn) throws IOException
    {
    if (raw == null)
      {
      return null;
      }
    
    // null
    if (raw.length () == 0)
      {
      return Translate.format ("edi.hl7!one");
      }
    
    // space separated list
    int spc = raw.indexOf (' ');
    // Space-separated intervals are decoded one by one and joined with ", "; empty tokens from
    // repeated spaces are skipped.
    if (spc != -1)
      {
      String[] raws = raw.split (" ");
      StrBuilder sb = new StrBuilder ();
      for (int i = 0; i < raws.length; i++)
        {
        if (raws[i].length () != 0)
          {
          String one = doIntervalImpl (raws[i], repoConn);
          if (sb.length () > 0)
            {
            sb.append (", ");
            }
          sb.append (one);
          }
        }
      return sb.toString ();
      }
    
    // PRN
    if (raw.startsWith ("PRN") && raw.length () > 3)
      {
      // "PRNQ4H" becomes the text for "PRN", a space, then the text for "Q4H".
      return doIntervalImpl ("PRN", repoConn) + ' ' + doIntervalImpl (raw.substring (3), repoConn);
      }
    
    // look up the standard string
    String s = (String)super.decodeValue ("0335", raw, repoConn);
    if (s != null)
      {
      return s;
      }
    
    // ID
    if (raw.endsWith ("ID") && AdapterHelpers.isNumber (raw.substring (0, raw.length () - 2)))
      {
      // A number followed by ID, such as "3ID", fills the "ID#" entry with "3".
      return ((String)super.decodeValue ("0335", "ID#", repoConn)).replaceAll ("#", raw.substring (0, raw.length () - 2));
      }
    
    // Q
    if (raw.charAt (0) == 'Q')
      {
      // Digits after Q are read up to the first non-digit, leaving i there; a missing or zero
      // count means 1, so "QD" and "Q1D" read alike.
      int interval = 0;
      int i;
      for (i = 1; i < raw.length (); i++)
        {
        char c = raw.charAt (i);
        if (c >= '0' && c <= '9')
          {
          interval = (interval * 10) + (c - '0');
          }
        else
          {
          break;
          }
        }
      
      if (interval == 0)
        {
        interval = 1;
        }
      
      // One unit letter after the count, as in "Q4H", uses "Q#H" with "4"; anything other than a J
      // at i comes back unchanged.
      if (i + 1 == raw.length () && "SMHDWL".indexOf (raw.charAt (i)) != -1)
        {
        return ((String)super.decodeValue ("0335", "Q#" + raw.charAt (i), repoConn)).replaceAll ("#", Integer.toString (interval));
        }
      if (i + 1 > raw.length () || raw.charAt (i) != 'J')
        {
        return raw;
        }
      
      StrBuilder days = new StrBuilder ();
      // "J#" holds comma-separated day names; each digit 1 to 7 after the J picks one via Str.nth,
      // in ascending order with repeats counted once, joined by the "A#" entry between spaces.
      String list = (String)super.decodeValue ("0335", "J#", repoConn);
      for (char c = '1'; c <= '7'; c++)
        {
        if (raw.indexOf (c, i) != -1)
          {
          if (days.length () > 0)
            {
            days.append (' ' + (String)super.decodeValue ("0335", "A#", repoConn) + ' ');
            }
          days.append (Str.nth (list, c - '0', ','));
          }
        }
      
      if (days.length () > 0)
        {
        // A count of 1 uses "Q#J1", 2 uses "Q#J2" and more uses "Q#JN" plus the ordinal, so
        // "Q3J15" gives that text, the ordinal of 3 and the days for 1 and 5; with no day digits
        // the raw text is returned.
        if (interval < 2)
          {
          return (String)super.decodeValue ("0335", "Q#J1", repoConn) + ' ' + days;
          }
        if (interval == 2)
          {
          return (String)super.decodeValue ("0335", "Q#J2", repoConn) + ' ' + days;
          }
        return (String)super.decodeValue ("0335", "Q#JN", repoConn) + ' ' + Numbers.ordinal (interval, true) + ' ' + days;
        }
      return raw;
      }
    else
      {
      return raw;
      }
    }
  
  /**
   *   Convert an X006 sequence to a string value.
   */
  @SuppressWarnings("deprecation") String doSequenceImpl (String raw, RepositoryConnection repoConn) throws IOException
    {
    if (raw == null)
      {
      return null;
      }
    
    // Five characters, as in "ES+D1", is the shortest form that passes the checks below.
    raw = Str.remove (raw, ' ');
    if (raw.length () < 5)
      {
      return null;
      }
    
    StrBuilder sb = new StrBuilder ();
    int ofs = 0;
    // A leading * or # adds the FIRST or LAST entry of X005; the "; " follows either way.
    if (raw.charAt (0) == '*')
      {
      sb.append ((String)decodeValue ("X005", "FIRST", repoConn));
      ofs++;
      }
    if (raw.charAt (0) == '#')
      {
      sb.append ((String)decodeValue ("X005", "LAST", repoConn));
      ofs++;
      }
    sb.append ("; ");
    
    if (raw.charAt (ofs) != 'E' && raw.charAt (ofs) != 'S' || raw.charAt (ofs + 1) != 'E' && raw.charAt (ofs + 1) != 'S')
      {
      return null;
      }
    sb.append ((String)decodeValue ("X005", raw.substring (ofs, ofs + 2), repoConn));
    sb.append ("; ");
    ofs += 2;
    
    if (raw.charAt (ofs) != '+' && raw.charAt (ofs) != '-')
      {
      return null;
      }
    sb.append (raw.charAt (ofs));
    sb.append (' ');
    ofs++;
    
    // "*ES+D10" gives the FIRST text, "; ", the ES text, "; ", "+ " and then whatever
    // doIntervalImpl returns for "D10".
    if ("SMHDWL".indexOf (raw.charAt (ofs)) == -1)
      {
      return null;
      }
    String s = doIntervalImpl (raw.substring (ofs), repoConn);
    if (s == null)
      {
      return null;
      }
    sb.append (s);
    return sb.toString ();
    }
  
  /**
   *   Convert a challenge to a string value, looking up each token in tables 0256 and 0257.
   */
  public String doChallengeImpl (String raw, RepositoryConnection repoConn) throws IOException
    {
    if (raw == null)
      {
      return null;
      }
    
    StrBuilder sb = new StrBuilder ();
    // Each space-separated token is tried in 0256, then 0257; only tokens found appear, as
    // "token=text" joined by "; ", and the rest are dropped.
    String[] tokens = raw.split (" ");
    for (int i = 0; i < tokens.length; i++)
      {
      Object o = decodeValue ("0256", tokens[i], repoConn);
      if (!(o instanceof String))
        {
        o = decodeValue ("0257", tokens[i], repoConn);
        }
      if (o instanceof String)
        {
        if (sb.length () > 0)
          {
          sb.append ("; ");
          }
        sb.append (tokens[i]);
        sb.append ('=');
        sb.append ((String)o);
        }
      }
    return sb.toString ();
    }
  @SuppressWarnings("rawtypes") public DataType[] getDataTypes ()
    {
    return HL7DataType.values ();
    }
  }
