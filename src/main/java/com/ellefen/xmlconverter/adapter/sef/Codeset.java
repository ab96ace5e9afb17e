/*
 * Parses one codeset line of the form NAME=codes into Code objects held in a sorted map keyed by
 * Code.toString, and writes them out as a table. The constructor first reads the plain list before
 * any percent sign, where a vertical bar starts partition 2 and low:high entries are expanded by
 * Range.range. It then walks each bracketed group after the percent sign and passes it to parse
 * once per "+path" qualifier. Groups are numbered from 1, and each group's number follows the
 * ordinal parse returned for the previous one. collapse and generate read only the finished map.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.SeekingStringReader;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *  This is the Codeset class.
 *
 *  It holds the codes of one .CODES entry, each keyed by the code name
 *  together with the message/segment/element path it applies to.
 *  Ranges are written as "low:high"; bracketed groups "[...]" after a
 *  percent sign may be followed by "+path" qualifiers.
 */

class Codeset
{
   private String m_name;
   /**
    * Keyed by Code.toString, so the same code name under different ordinals, partitions or paths
    * is kept as separate entries.
    */
   private TreeMap<String, Code> m_code;
   
   Codeset(String line)
      throws SEFParserException
           , IOException
   {
      // First we separate the name of the Codeset from the code value specs...
      //
      int equal = line.indexOf('=');
      // A line without '=' is rejected.
      if (equal == -1)
      {
         throw new SEFParserException(
            Translate.format("sef.unknown", line, ".CODES"));
      }
      m_name = line.substring(0, equal).trim().toUpperCase();
      line = line.substring(equal + 1);

      // Next, we setup the list of Code objects that we'll use to
      // sort the results...
      //
      m_code = new TreeMap<String, Code>();
      // A blank value gives an empty codeset; generate then writes nothing.
      if (line.trim().length() == 0) return;

      // Next, lets determine whether we have an unqualified list of codes...
      //
      int percent = line.indexOf('%');
      int vertbar = line.indexOf('|');
      // A vertical bar that follows the percent sign belongs to a bracketed group, so it must not
      // split the plain list into partitions.
      if (percent != -1  &&  vertbar > percent)
      {
         vertbar = -1;
      }
      String[][] ca = new String[2][];
      if (percent == -1)
      {
         if (vertbar == -1)
         {
            ca[0] = Str.split(line, ',');
            ca[1] = new String[0];
         }
         else
         {
            ca[0] = Str.split(line.substring(0, vertbar), ',');
            ca[1] = Str.split(line.substring(vertbar + 1), ',');
         }
      }
      else
      {
         if (vertbar == -1)
         {
            ca[0] = Str.split(line.substring(0, percent), ',');
            ca[1] = new String[0];
         }
         else
         {
            ca[0] = Str.split(line.substring(0, vertbar), ',');
            ca[1] = Str.split(line.substring(vertbar + 1, percent), ',');
         }
      }
      // Plain codes are added when there is no percent sign, or when some text comes before it.
      // For example "X=A,B|C" stores A and B in partition 1 under keys "A+////" and "B+////", and
      // C in partition 2 under "C|2+////".
      if (percent == -1  ||  line.substring(0, percent).trim().length() > 0)
      {
         for (int i = 0; i <= 1; i++)
         {
            for (int j = 0; j < ca[i].length; j++)
            {
               int colon = ca[i][j].indexOf(':');
               if (colon == -1)
               {
                  Code code = new Code(ca[i][j], i + 1);
                  m_code.put(code.toString(), code);
               }
               else
               {
                  // "low:high" expands into every value Range.range lists between the two bounds,
                  // each becoming its own code.
                  List<String> list = Range.range(ca[i][j].substring(0, colon), ca[i][j].substring(colon + 1));
                  for (Iterator<String> t = list.iterator(); t.hasNext();)
                  {
                     Code code = new Code(t.next(), i + 1);
                     m_code.put(code.toString(), code);
                  }
               }
            }
         }
      }
      
      // Then, we have a series of segments...
      //
      int left = -1;
      if (percent != -1)
      {
         left = line.indexOf('[', percent + 1);
      }
      int group = 1;
      while (left != -1)
      {
         int right = line.indexOf(']', left + 1);
         // The loop condition already checks this.
         if (left == -1) break;  // no more segments are defined...
         
         if (right == -1)
         {
            // ...an unbalance occurred.  We do not have enough ]'s to balance the
            // ['s.
            //
            throw new SEFParserException(
               Translate.format("sef.code.unbal"
               , line
               ));
         }
         int plus = -1;
         // A '+' right after the closing bracket starts path qualifiers. They run up to the next
         // '[' or to the end of the line.
         if (right + 1 < line.length()
             &&  line.charAt(right + 1) == '+')
         {
            int more = line.indexOf('[', right + 1);
            if (more == -1)
            {
               plus = line.length();
            }
            else
            {
               plus = more;
            }
         }
         // Groups must follow one another directly. Without qualifiers the next search starts just
         // past ']', so any other character there, even a space, throws here on the next pass.
         if  (line.charAt(left) != '['
             || line.charAt(right) != ']'
             || (plus != -1 && line.charAt(right + 1) != '+')
             )
         {
            throw new SEFParserException(
               Translate.format("sef.code.mismatch"
               , Integer.toString(left)
               , Integer.toString(right)
               , Integer.toString(plus)
               , line
               ));
         }
         if (plus == -1)
         {
            // A group with no qualifier is parsed with an empty path, which leaves every path
            // field null or zero.
            group = parse(group, line.substring(left + 1, right), "") + 1;
            left = right + 1;
         }
         else
         {
            // Skips the first '+' and splits on the rest, so "+P1+P2" yields paths P1 and P2. Each
            // path is parsed with the same starting group number, so they share one ordinal.
            String[] paths = line.substring(right + 2, plus).split("\\+");
            int newgroup = group;
            for (int i = 0; i < paths.length; i++)
            {
               newgroup = parse(group, line.substring(left + 1, right), paths[i]);
            }
            left = plus;
            group = newgroup + 1;
         }
         // Moving past the end of the line ends the group loop.
         if (left >= line.length()) left = -1;
      }
   }
   
   String getName()
   {
      return this.m_name;
   }
   
   boolean isEmpty()
   {
      return this.m_code.isEmpty();
   }
   
   Iterator<String> iterator()
   {
      return this.m_code.keySet().iterator();
   }
   
   Code getCode(String key)
   {
      return this.m_code.get(key);
   }
   
   /**
    * Adds the codes of one bracketed group to m_code, all tagged with the given path. It returns
    * the ordinal those codes received: the group number passed in, or the number from a leading
    * "(n)". Content is read in order: an optional "(n)", an optional copy marker, a plain list,
    * and an optional braced list. Anything left after these throws.
    */
   private int parse(
        int ordinal
      , String bracket
      , String path
      )
      throws SEFParserException
           , IOException
   {
      int partition = 1;
      int copyFrom = 0;

      // The path name tells us specifically which segment/element/subelement
      // that this code pertains to.
      //
      String  messageName = null; // /MESSAGE_NAME/...
      int     segmentOrdinal = 0; // /.../SEGMENT_ORDINAL
      String  segmentName = null; // .../SEGMENT_NAME/...
      String  elementName = null; // .../ELEMENT_NAME/...
      int     elementOrdinal = 0; // /..../...   ELEMENT_ORDINAL
      int     subelementOrdinal = 0; //   ---^   SUBELEMENT_ORDINAL
      // The path has up to five slash-separated fields. For example "M/2/S/E/3-1" gives message M,
      // segment ordinal 2, segment name S, element name E, element ordinal 3 and subelement 1.
      // Empty fields stay null or 0, so an empty path sets nothing.
      String[] paths = path.split("/");
      if (paths.length > 0 && paths[0].length() > 0) messageName = paths[0];
      if (paths.length > 1 && paths[1].length() > 0) segmentOrdinal = Numbers.toInteger(paths[1]);
      if (paths.length > 2 && paths[2].length() > 0) segmentName = paths[2];
      if (paths.length > 3 && paths[3].length() > 0) elementName = paths[3];
      if (paths.length > 4 && paths[4].length() > 0)
      {
         int dash = paths[4].indexOf('-');
         if (dash == -1)
         {
            elementOrdinal = Numbers.toInteger(paths[4]);
         }
         else
         {
            elementOrdinal = Numbers.toInteger(paths[4].substring(0, dash));
            subelementOrdinal = Numbers.toInteger(paths[4].substring(dash + 1));
         }
      }

      // Next, we can parse the bracketed pattern of which components form
      // the codeset.
      //
      SeekingStringReader sr = new SeekingStringReader(bracket);
      int c = sr.read();

      // The ordinal (if found at the beginning of the pattern) will affect
      // the component/element usage.
      //
      if (c == '(')
      {
         c = sr.read();
         ordinal = 0;
         while (c >= '0' && c <= '9')
         {
            ordinal = ordinal * 0x0a + c - '0';
            c = sr.read();
         }
         if (c != ')')
         {
            throw new SEFParserException(Translate.format("sef.code.close", ")", bracket));
         }
         c = sr.read();
      }

      // Finally, if we have a list of codes and ranges...
      //
      boolean copyYank = c == '-';
      Map<String, Code> copyMap = new HashMap<String, Code>();
      // '*', '-' and '#n' copy every existing code whose ordinal equals copyFrom into copyMap.
      // That is 0, meaning the plain list, for '*' and '-', and n for '#n'. The copies are given
      // this group's path and ordinal but keep their partition.
      if (c == '*' || c == '-' || c == '#' )
      {
         if (c == '#')
         {
            c = sr.read();
            while (c >= '0' && c <= '9')
            {
               copyFrom = copyFrom * 0x0a + c - '0';
               c = sr.read();
            }
            // After '*' or '#n' only '{', a separator or the end of the group may follow.
            if (c != '{' && c != ',' && c != '|' && c != -1)
            {
               throw new SEFParserException(Translate.format("sef.code.close"
                  , Character.toString((char)c)
                  , bracket
                  ));
            }
            if (c == ',' || c == '|')
            {
               c = sr.read();
            }
         }
         else if (c == '*')
         {
            c = sr.read();
            if (c != '{' && c != ',' && c != '|' && c != -1)
            {
               throw new SEFParserException(Translate.format("sef.code.close"
                  , Character.toString((char)c)
                  , bracket
                  ));
            }
            if (c == ',' || c == '|')
            {
               c = sr.read();
            }
         }
         else
         {
            c = sr.read();
         }
         for (Iterator<String> t = this.m_code.keySet().iterator(); t.hasNext();)
         {
            Code code = this.m_code.get(t.next());
            if (code.getOrdinal() == copyFrom)
            {
               code = new Code(code.getName()
                  , code.getPartition()
                  , messageName
                  , ordinal
                  , segmentOrdinal
                  , segmentName
                  , elementOrdinal
                  , elementName
                  , subelementOrdinal
                  );
               // copyMap is keyed by bare name, so a later entry for the same name replaces the
               // earlier one. That is how the plain list below overrides or removes copied codes.
               copyMap.put(code.getName()
                  , code
                  );
            }
         }
      }
      
      StrBuilder sb = new StrBuilder();
      String low = null;
      if (c != '{' && c != -1)
      {
         // Scans the plain list up to '{' or the end. ',' ends an entry, '|' ends one and moves
         // later entries to the next partition, and ':' saves the text so far as the low end of a
         // range. For example "A:C|D" yields the range A to C in partition 1 and D in partition 2.
         for (;;)
         {
            if (c == ',' || c == '|' || c == '{' || c == -1)
            {
               if (low == null)
               {
                  if (copyYank)
                  {
                     copyMap.remove(sb.toString());
                  }
                  else
                  {
                     copyMap.put(sb.toString()
                        , new Code(sb.toString()
                           , partition
                           , messageName
                           , ordinal
                           , segmentOrdinal
                           , segmentName
                           , elementOrdinal
                           , elementName
                           , subelementOrdinal
                           )
                        );
                  }
               }
               else
               {
                  List<String> list = Range.range(low, sb.toString());
                  for (Iterator<String> t = list.iterator(); t.hasNext();)
                  {
                     String key = t.next();
                     if (copyYank)
                     {
                        copyMap.remove(key);
                     }
                     else
                     {
                        copyMap.put(key
                           , new Code(key
                              , partition
                              , messageName
                              , ordinal
                              , segmentOrdinal
                              , segmentName
                              , elementOrdinal
                              , elementName
                              , subelementOrdinal
                              )
                           );
                     }
                  }
                  low = null;
               }
               sb.delete(0, sb.length());
               // The partition is bumped only after the entry before the '|' has been stored under
               // the old one.
               if (c == '{' || c == -1) break;
               if (c == '|') partition++;
            }
            else if (c == ':')
            {
               low = sb.toString();
               sb.delete(0, sb.length());
            }
            else
            {
               sb.append((char)c);
            }
            c = sr.read();
         }
      }

      // The plain list goes through copyMap so that a yank or a duplicate name is settled before
      // anything reaches m_code.
      for (Iterator<String> t = copyMap.keySet().iterator(); t.hasNext();)
      {
         Code code = copyMap.get(t.next());
         m_code.put(code.toString(), code);
      }

      // Entries inside braces are stored in m_code directly, with the partition starting again at
      // 1. A '-' yank does not apply to them.
      if (c == '{')
      {
         partition = 1;
         for (;;)
         {
            c = sr.read();
            if (c == ',' || c == '|' || c == '}' || c == -1)
            {
               if (low == null)
               {
                  Code code = new Code(sb.toString()
                     , partition
                     , messageName
                     , ordinal
                     , segmentOrdinal
                     , segmentName
                     , elementOrdinal
                     , elementName
                     , subelementOrdinal
                     );
                  m_code.put(code.toString(), code);
               }
               else
               {
                  List<String> list = Range.range(low, sb.toString());
                  for (Iterator<String> t = list.iterator(); t.hasNext();)
                  {
                     Code code = new Code(t.next()
                        , partition
                        , messageName
                        , ordinal
                        , segmentOrdinal
                        , segmentName
                        , elementOrdinal
                        , elementName
                        , subelementOrdinal
                        );
                     m_code.put(code.toString(), code);
                  }
                  low = null;
               }
               sb.delete(0, sb.length());
               if (c == '}' || c == -1) break;
               if (c == '|') partition++;
            }
            else if (c == ':')
            {
               low = sb.toString();
               sb.delete(0, sb.length());
            }
            else
            {
               sb.append((char)c);
            }
         }
         // Reaching the end without '}' means the brace was never closed.
         if (c != '}')
         {
            throw new SEFParserException(Translate.format("sef.code.brace"
               , sr.toString()  // e.g. {A,B!C|D,E,F]
               ));
         }
         c = sr.read();
      }

      // Any character after the closing brace, or after the plain list, is rejected.
      if (c != -1)
      {
         throw new SEFParserException(Translate.format("sef.code.extra"
            , sr.toString()  // e.g. {A,B!C|D,E,F]]]]]
            ));
      }
      return ordinal;
   }

   /**
    * Reduces the codeset to one Code per name, sorted by name. When one name has several keys, the
    * entry whose key sorts last wins; for example "A@1+..." replaces "A+////" because '@' sorts
    * after '+'.
    */
   Map<String, Code> collapse()
   {
      Map<String,Code> map = new TreeMap<String,Code>();
      for (Iterator<String> t = this.m_code.keySet().iterator(); t.hasNext();)
      {
         String key = t.next();
         Code code = this.getCode(key);
         map.put(code.getName(), code);
      }
      return map;
   }

   /**
    * Writes a table element with one item per distinct code name, and a code's text definition
    * when one is found. Nothing is written for an empty codeset or when elms already has an
    * element of this name.
    */
   void generate(
        XWriter xw
      , Names n
      , Map<String,Element> elms
      , Map<String,Text> telms
      )
      throws Exception
   {
      if (this.isEmpty()) return;
      if (elms.get(this.m_name) != null) return;
      
      xw.startElement(n.TABLE);
      xw.attribute(n.NAME, this.m_name);
      Map<String,Code> map = this.collapse();
      for (Iterator<String> t = map.keySet().iterator(); t.hasNext();)
      {
         String k = t.next();
         // The definition is looked up under the key with ordinal 0 first, then ordinal 1.
         Text v = telms.get("///" + this.m_name + "/@0|1=" + k);
         if (v == null) v = telms.get("///" + this.m_name + "/@1|1=" + k);
         xw.startElement(n.ITEM);
         xw.attribute(n.KEY, k);
         if (v != null)
         {
            xw.characters(v.getDefinition());
         }
         xw.endElement();
      }
      xw.endElement();
   }

}
