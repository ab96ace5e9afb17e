/*
 * Holds one code value from a codeset definition together with where it applies: a partition
 * number, a group ordinal, and an optional message, segment and element path. The name is
 * unescaped and uppercased on construction. toString joins name, ordinal, partition and path into
 * the string Codeset uses as its map key, so codes differing in any of these stay separate.
 * compareTo orders by the same fields, with null strings first.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

class Code
      implements Comparable<Code>
{
   private String m_name;
   private int m_ordinal;
   private int m_partition;
   private String m_messageName;
   private String m_segmentName;
   private String m_elementName;
   private int m_segmentOrdinal;
   private int m_elementOrdinal;
   private int m_subelementOrdinal;
   
   /**
    * Builds an unqualified code: ordinal and path ordinals are 0 and path names null, so getPath
    * yields just "+////".
    */
   Code(String name
      , int partition
      )
   {
      this.m_name = unescape(name);
      this.m_partition = partition;
      this.m_messageName = null;
      this.m_segmentName = null;
      this.m_elementName = null;
      this.m_ordinal = 0;
      this.m_segmentOrdinal = 0;
      this.m_elementOrdinal = 0;
      this.m_subelementOrdinal = 0;
   }
   
   Code(String name
      , int partition
      , String messageName
      , int ordinal
      , int segmentOrdinal
      , String segmentName
      , int elementOrdinal
      , String elementName
      , int subelementOrdinal
      )
   {
      this.m_name = unescape(name);
      this.m_partition = partition;
      this.m_messageName = messageName;
      this.m_segmentName = segmentName;
      this.m_elementName = elementName;
      this.m_ordinal = ordinal;
      this.m_segmentOrdinal = segmentOrdinal;
      this.m_elementOrdinal = elementOrdinal;
      this.m_subelementOrdinal = subelementOrdinal;
   }
   
   public String toString()
   {
      StrBuilder sb = new StrBuilder(this.m_name);
      if (this.m_ordinal > 0)
      {
         sb.append('@');
         sb.append(this.m_ordinal);
      }
      if (this.m_partition != 1)
      {
         sb.append('|');
         sb.append(this.m_partition);
      }
      return sb.toString()
         + getPath()
         ;
   }
   
   /**
    * The four slashes are always written so each field keeps its slot even when blank. The
    * subelement ordinal is appended negated, so element ordinal 3 with subelement 2 ends the path
    * in "3-2".
    */
   String getPath()
   {
      StrBuilder sb = new StrBuilder();
      sb.append('+');
      if (this.m_messageName != null) sb.append(this.m_messageName);
      sb.append('/');
      if (this.m_segmentOrdinal != 0) sb.append(this.m_segmentOrdinal);
      sb.append('/');
      if (this.m_segmentName != null) sb.append(this.m_segmentName);
      sb.append('/');
      if (this.m_elementName != null) sb.append(this.m_elementName);
      sb.append('/');
      if (this.m_elementOrdinal != 0) sb.append(this.m_elementOrdinal);
      if (this.m_subelementOrdinal != 0) sb.append(-(this.m_subelementOrdinal));
      return sb.toString();
   }
   
   String getName()
   {
      return this.m_name;
   }
   
   int getOrdinal()
   {
      return this.m_ordinal;
   }
   
   int getPartition()
   {
      return this.m_partition;
   }
   
   String getMessageName()
   {
      return this.m_messageName;
   }
   
   String getSegmentName()
   {
      return this.m_segmentName;
   }
   
   String getElementName()
   {
      return this.m_elementName;
   }
   
   int getSegmentOrdinal()
   {
      return this.m_segmentOrdinal;
   }
   
   int getElementOrdinal()
   {
      return this.m_elementOrdinal;
   }
   
   int getSubelementOrdinal()
   {
      return this.m_subelementOrdinal;
   }
   
   /**
    * Each pass replaces the first remaining backslash-u and the four hex digits after it with the
    * character they encode. The loop stops once that first occurrence has fewer than four
    * characters after it, leaving it and any later ones untouched. Decoded characters are
    * uppercased along with the rest.
    */
   private static String unescape(String name)
   {
      String newName = name;
      for (int escapeLoc;
           (escapeLoc = newName.indexOf("\\u")) >= 0 && escapeLoc <= newName.length() - 6;
           )
      {
         char newChar = (char)Numbers.toInteger(16, newName, escapeLoc + 2, 4);
         newName = newName.substring(0, escapeLoc)
            + newChar
            + newName.substring(escapeLoc + 6)
            ;
      }
      return newName.toUpperCase();
   }
   
   /**
    * Returns the first nonzero field comparison; the path fields are compared in the same order
    * getPath writes them.
    */
   public int compareTo(Code that)
   {
      int c;
      c = compare(this.getName(), that.getName());
      if (c != 0) return c;
      c = compare(this.getOrdinal(), that.getOrdinal());
      if (c != 0) return c;
      c = compare(this.getPartition(), that.getPartition());
      if (c != 0) return c;
      c = compare(this.getMessageName(), that.getMessageName());
      if (c != 0) return c;
      c = compare(this.getSegmentOrdinal(), that.getSegmentOrdinal());
      if (c != 0) return c;
      c = compare(this.getSegmentName(), that.getSegmentName());
      if (c != 0) return c;
      c = compare(this.getElementName(), that.getElementName());
      if (c != 0) return c;
      c = compare(this.getElementOrdinal(), that.getElementOrdinal());
      if (c != 0) return c;
      c = compare(this.getSubelementOrdinal(), that.getSubelementOrdinal());
      if (c != 0) return c;
      return 0;
   }
   
   private static int compare(String s1, String s2)
   {
      if (s1 == null) {
         if (s2 == null) {
            return 0;
         }
         return -1;
      }
      else if (s2 == null) {
         return 1;
      }
      return s1.compareTo(s2);
   }
   
   private static int compare(int i1, int i2)
   {
      if (i1 < i2) return -1;
      if (i1 > i2) return +1;
      return 0;
   }

}
