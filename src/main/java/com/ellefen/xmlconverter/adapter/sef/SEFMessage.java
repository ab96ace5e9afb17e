/*
 * Parses one message definition of the form NAME=body into a name and a Bag of groups. The
 * constructor reads the body one character at a time with a SeekingStringReader. Helper methods
 * look ahead in m_buf, a copy of the same line, using the reader's position as the index. Each
 * group is a StrBuilder of comma-separated items stored in the bag under a generated key, with $S0
 * as the outermost. Opening a group appends an item for it to the current group and pushes that
 * group on a stack, and closing it pops back.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.platform.SeekingStringReader;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Stack;

class SEFMessage
{
  /**
   * Kept only while the constructor runs, for look-ahead and error messages. Both fields are
   * cleared at the end, so the look-ahead helpers work only during construction.
   */
  String m_line;
  char[] m_buf;
  String m_name;
  Bag m_messageMap = new Bag();

  String getName()
  {
    return m_name;
  }

  Bag getBag()
  {
    return m_messageMap;
  }

  SEFMessage(String line, String agency, boolean ls) throws SEFParserException, IOException
  {
    m_line = line;
    // The trailing NUL is a sentinel. Look-ahead reads one character past a found '[' or ',', and
    // the sentinel keeps that index inside the array.
    m_buf = (line + '\0').toCharArray();
    StrBuilder sbName = new StrBuilder();
    StrBuilder sbFilter = new StrBuilder();
    int equal = line.indexOf('=');
    if (equal == -1) throw new SEFParserException(Translate.format("sef.msg.name", line));
    // The name is the text before the first '=', trimmed, uppercased, with ^ turned into _. For
    // example, " ab^c =..." is named AB_C.
    m_name = line.substring(0, equal).trim().toUpperCase().replace('^', '_');
    boolean standardTrigger = false;
    Stack<StrBuilder> groupStack = new Stack<StrBuilder>();
    StrBuilder currentGroup = new StrBuilder();
    // Each group kind has its own counter, so keys such as $S1, $U1, $L1 and $M1 can exist side by
    // side. The root uses $S0, so numbering for groups starts at 1.
    int SgroupNumber = 0;
    int UgroupNumber = 0;
    int LgroupNumber = 0;
    int MgroupNumber = 0;
    String currentGroupName = null;
    m_messageMap.put("$S0", currentGroup); // add pseudo root
    SeekingStringReader sr = new SeekingStringReader(line);
    // Moves the reader to just after the '=', so reader positions and m_buf indexes point at the
    // same characters.
    sr.skip(equal + 1);
    int groupCount = 0;
    int c;

    while (true)
    {
      if ((c = sr.read()) == -1) break;
      // Characters not handled below, such as commas between items, are passed over.
      switch (c)
      {
        case '+':
        case '-':
          // In ls mode, a + or - is followed by a number that is skipped. Otherwise only the sign
          // is skipped, and its digits reach this switch and are ignored.
          if (ls) ignoreNumber(sr);
          break;
        case '@':
          // An @ with a number is accepted only in ls mode and is an error otherwise.
          if (!ls) throw new SEFParserException(Translate.format("sef.msg.ord"));
          ignoreNumber(sr);
          break;
        case '[':
          c = sr.read();
          // The default requirement comes from look-ahead. It is mandatory only when the first ','
          // after this point is directly followed by M, and optional when ']' comes first.
          char requirement = getSegmentRequirement(sr.seek());
          char marked = ' '; // default
          if (isMarkChar(c))
          {
            marked = (char) c;
            c = sr.read();
          }
          // A * is taken as the whole name. Otherwise the name runs up to ',', '@', ']' or '<'.
          if (c == '*')
          {
            sbName.append('*');
            c = sr.read();
          }
          else
          {
            for (; c != ',' && c != '@' && c != ']' && c != '<' && c != -1; c = sr.read())
              sbName.append((char) c);
          }
          // An optional <...> filter is kept apart and later stored in square brackets after the
          // count.
          if (c == '<')
          {
            for (c = sr.read(); c != '>' && c != -1; c = sr.read())
              sbFilter.append((char) c);
            if (c == '>') c = sr.read();
          }
          if (c == '@')
            for (c = sr.read(); c >= '0' && c <= '9'; c = sr.read())
              ;
          // Anything else before the first ',' or ']' is dropped.
          for (; c != ',' && c != ']' && c != -1; c = sr.read())
            ;
          if (c == ',')
          {
            c = sr.read();
            if (isRequirementChar(c))
            {
              requirement = (c != 'M' ? '?' : '!');
              c = sr.read();
            }
          }
          // The count follows a second comma. Digits give the count, an empty or zero count
          // becomes 1, and >1 leaves it at 0; with no second comma the count is 1. For [BEG,M,5]
          // the item is BEG's converted name followed by !5.
          int segCount = 1;
          if (c == ',')
          {
            segCount = 0;
            c = sr.read();
            if (c == '>')
            {
              c = sr.read();
              if (c == '1')
                c = sr.read();
              else
                throw new SEFParserException(Translate.format("sef.msg.great", "" + c, Integer.toHexString(c), line));
            }
            else
            {
              for (; c >= '0' && c <= '9'; c = sr.read())
                segCount = segCount * 10 + c - '0';
              if (segCount == 0) segCount = 1;
            }
          }
          // This is the first segment of a group whose requirement and mark were taken from it.
          // The segment itself is therefore recorded as a single, mandatory, unmarked occurrence.
          if (standardTrigger)
          {
            segCount = 1; // just one
            requirement = '!'; // mandatory
            marked = 0; // no marking?
            standardTrigger = false;
          }
          if (c == ']')
            ;
          else
            throw new SEFParserException(Translate.format("sef.msg.brack", "" + c, Integer.toHexString(c), line));
          // The name and filter buffers are cleared after this so the next segment starts empty.
          appendItem(currentGroup, sbName.toString(), marked, requirement, segCount, null, null, sbFilter.toString());
          sbName.setLength(0);
          sbFilter.setLength(0);
          break;

        case '{':
          // These variables share the switch scope with the segment case. They are reset here so a
          // group without bars starts with no mark and no requirement.
          marked = 0;
          requirement = 0; // default
          c = sr.read();
          // Settings between bars give the group's mark and requirement directly, and the rest up
          // to the closing bar is skipped.
          if (c == '|')
          {
            // trigger marking and requirement between bars
            c = sr.read();
            int pos = sr.seek();
            if (isMarkChar(c))
            {
              marked = (char) c;
              c = sr.read();
            }
            if (isRequirementChar(c))
            {
              requirement = convertRequirementChar(c);
              c = sr.read();
            }
            while (c != '|')
            {
              if (c != -1)
                c = sr.read();
              else
                throw missingChar('|', pos);
            }
            c = sr.read();
          }
          // One $ makes a $U group, two make a $L group and three make a $M group; with none it is
          // a plain $S group. Each kind keeps its own number.
          if (c == '$')
          {
            c = sr.read();
            if (c == '$')
            {
              c = sr.read();
              if (c == '$')
              {
                c = sr.read();
                ++MgroupNumber;
                currentGroupName = "$M" + MgroupNumber;
              }
              else
              {
                ++LgroupNumber;
                currentGroupName = "$L" + LgroupNumber;
              }
            }
            else
            {
              ++UgroupNumber;
              currentGroupName = "$U" + UgroupNumber;
            }
          }
          else
          {
            ++SgroupNumber;
            currentGroupName = "$S" + SgroupNumber;
          }
          String label = null;
          // The label is the text up to the count, the first segment or nested group, a sign, or a
          // quoted long label. It stays null when that text is empty.
          while (c != ':' && c != '[' && c != '+' && c != '-' && c != '{' && c != '"' && c != -1)
          {
            if (label == null)
              label = "" + (char) c;
            else
              label += (char) c;
            c = sr.read();
          }

          String extendedLabel = null;
          if (c == '"')
          {
            for (c = sr.read(); c != '"' && c != -1; c = sr.read())
            {
              if (extendedLabel == null)
                extendedLabel = "" + (char) c;
              else
                extendedLabel += (char) c;
            }
            c = sr.read();
          }

          groupCount = 1; // default
          // The count after ':' follows the same rules as a segment count: digits give the count,
          // 0 or nothing becomes 1, and >1 leaves it at 0. Without ':' the count is 1.
          if (c == ':')
          {
            groupCount = 0;
            c = sr.read();
            if (c == '>')
            {
              c = sr.read();
              if (c == '1')
                c = sr.read();
              else
                throw new SEFParserException(Translate.format("sef.cont.number", "" + c));
            }
            else
            {
              for (; c >= '0' && c <= '9'; c = sr.read())
                groupCount = groupCount * 10 + c - '0';
              if (groupCount == 0) groupCount = 1;
            }
          }
          // A following signed number is skipped. Any other character is pushed back so the main
          // loop handles it, usually the '[' of the first segment.
          if (c == '+' || c == '-')
          {
            ignoreNumber(sr);
          }
          else if (c != -1) sr.backup();
          // A group with no bar settings takes its requirement and mark from its first member when
          // that member is a segment appearing before any '{' or '}'. standardTrigger then makes
          // the next '[' record that segment as single and mandatory.
          if (marked == 0 && requirement == 0 && isTriggerASegment(sr.seek()))
          { // It's a segment?
            standardTrigger = true;
            int pos = getTriggerPos(sr.seek());
            requirement = getSegmentRequirement(pos);
            marked = getSegmentMark(pos);
          }
          // The group's item goes into the enclosing group first. Then the new group becomes
          // current and gets its own bag entry under the generated key.
          appendItem(currentGroup, currentGroupName, marked, requirement, groupCount, label, extendedLabel, null);
          groupStack.push(currentGroup);
          currentGroup = new StrBuilder();
          m_messageMap.put(currentGroupName, currentGroup);
          break;
        case '}':
          // A '}' with no open group is an error.
          if (groupStack.empty()) throw new SEFParserException(Translate.format("sef.cont.unbal", line));
          currentGroup = groupStack.pop();
          break;
      }
    }
    m_buf = null; // unroot
    m_line = null; // unroot
  }

  /**
   * Writes one item as: an optional '.', the converted name, '!' or '?', the count, an optional
   * [filter] and an optional "short|long". Marks ' ', '.' and 0 keep the given requirement, which
   * defaults to '?' when it is 0; '!' forces mandatory and any other mark forces optional. For
   * mark '!', count 5 and label 2000, the text after the name is !5"2000".
   */
  private void appendItem(StrBuilder group, String name, char marked, char require, int count, String shortName, String longName, String filter)
  {
    name = SEF.convertMaskNameToPdsName(name);
    if (group.length() > 0) group.append(',');
    if (marked == '.') group.append(marked);
    group.append(name);
    if (marked == ' ' || marked == '.' || marked == 0)
    {
      if (require == 0) require = '?'; // only if no trigger specified this value
    }
    else
    {
      if (marked == '!')
        require = '!';
      else
        require = '?';
    }
    group.append(require);
    group.append(count);
    if (filter != null)
    {
      group.append('[');
      group.append(filter);
      group.append(']');
    }
    if (shortName != null)
    {
      group.append('"');
      group.append(shortName);
      if (longName != null)
      {
        group.append('|');
        group.append(longName);
      }
      group.append('"');
    }
  }

  /**
   * Backs up one character so the caller reads the first non-digit again.
   */
  private void ignoreNumber(SeekingStringReader sr) throws IOException
  {
    for (int c = sr.read(); c >= '0' && c <= '9'; c = sr.read())
      ;
    sr.backup();
  }

  /**
   * Scans from pos and returns true when a '[' comes before any '{' or '}'. Reaching the end with
   * none of the three is reported as a missing trigger.
   */
  private boolean isTriggerASegment(int pos) throws SEFParserException
  {
    for (; pos < m_buf.length; ++pos)
    {
      if (m_buf[pos] == '{')
        return false;
      if (m_buf[pos] == '[')
        return true;
      if (m_buf[pos] == '}') return false;
    }
    throw new SEFParserException(Translate.format("sef.noTrigger", m_line));
  }

  /**
   * Returns the index of the next '[' at or after pos, which is taken as the start of the trigger
   * segment.
   */
  private int getTriggerPos(int pos) throws SEFParserException
  {
    for (int i = pos; i < m_buf.length; ++i)
    {
      if (m_buf[i] == '[')
        return i;
    }
    throw missingChar('[', pos);
  }

  /**
   * Reads the character right after the '['; the NUL sentinel keeps pos + 1 inside m_buf.
   */
  private char getSegmentMark(int pos)
  {
    char c = m_buf[pos + 1];
    if (isMarkChar(c)) return c;
    return 0;
  }

  /**
   * Only the first ',' or ']' counts. A requirement letter other than M, or no letter at all,
   * gives '?'.
   */
  private char getSegmentRequirement(int pos) throws SEFParserException
  {
    for (; pos < m_buf.length; ++pos)
    {
      if (m_buf[pos] == ']') return '?';
      if (m_buf[pos] == ',')
      {
        if (m_buf[pos + 1] == 'M') return '!';
        return '?';
      }
    }
    throw missingChar(']', pos);
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw missingChar(...).
   */
  private SEFParserException missingChar(char c, int pos)
  {
    return new SEFParserException(Translate.format("sef.missingChar", "" + c, "" + pos, m_line));
  }

  /**
   * M, O, C and F are requirement letters. Only M maps to mandatory, both in
   * convertRequirementChar and in a segment's second field.
   */
  private boolean isRequirementChar(int c)
  {
    if (c != 'M' && c != 'O' && c != 'C' && c != 'F') return false;
    return true;
  }

  private char convertRequirementChar(int c)
  {
    if (c == 'M') return '!';
    return '?';
  }

  private boolean isMarkChar(int c)
  {
    if (c != '.' && c != '!' && c != '$' && c != '-' && c != '&') return false;
    return true;
  }
}
