/*
 * Converts one AL3 segment between fixed-width EDI text and XML. generateEDI builds the record: a
 * four-character name, a version character, a three-digit length, an optional 20-character
 * extended header, then each field padded to its minimum width, with optional run-length
 * compression. generateXML writes tokens as elements and splits 60-character name fields into
 * typed parts. When writing EDI, reorganize fills empty extended-header fields from the group
 * stack given to setGroups and from a per-dialect usage counter, and merges name parts back into
 * one field. Missing values become '?' no-change markers from nochange, and mandatory skips checks
 * on those values.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

public class AL3Segment extends StandardSegment
{
  /**
   * Builds a segment with no input line and location 0, for segments created while writing rather
   * than parsed from text.
   */
  public AL3Segment(Dialect dia, String name, int idx) throws ConverterException
  {
    super(dia, name, null, idx, 0);
  }

  public AL3Segment(Dialect dia, String name, StrBuilder line, int idx, int loc) throws ConverterException
  {
    super(dia, name, line, idx, loc);
  }

  // extended header fields
  private boolean  m_hasExtendedHeader;
  /**
   * Extended-header values, held as fixed-width strings whose widths are 2, 4, 4, 2, 4, 3 and 1
   * characters, 20 in total, in the order generateEDI appends them.
   */
  private String   m_thisLevel, m_thisIteration, m_parentGroup, m_parentLevel, m_parentIteration, m_actionFlag, m_spareByte;
  /**
   * Stack of open groups, with the innermost on top; reorganize reads the top entry for this level
   * and the entry below it for the parent.
   */
  private Stack<LevelAndGroup> m_groups = null;

  /**
   * Splits a raw 20-character header by fixed offsets, so update must be at least 20 characters
   * long or substring throws. Both iteration fields go through normalizeNumber.
   */
  void setExtendedHeader(String update)
  {
    m_hasExtendedHeader = true;
    m_thisLevel = update.substring(0, 2);
    m_thisIteration = normalizeNumber(update, 2, 4);
    m_parentGroup = update.substring(6, 10);
    m_parentLevel = update.substring(10, 12);
    m_parentIteration = normalizeNumber(update, 12, 4);
    m_actionFlag = update.substring(16, 19);
    m_spareByte = update.substring(19, 20);
  }

  /**
   * Registers this segment with the innermost group, so a later child segment can read this
   * segment's iteration as its parent iteration. The stack must not be empty, or peek throws.
   */
  void setGroups(Stack<LevelAndGroup> groups)
  {
    m_groups = groups;
    m_groups.peek().setSegment(this);
  }

  /**
   * Sets a single header field by its position, 1 to 7, padding it to its fixed width. Any other
   * position is reported as fatal error 58 under the given name.
   */
  void setExtendedHeader(String name, int pos, String value) throws ConverterException
  {
    m_hasExtendedHeader = true;
    switch (pos)
    {
      case 1: m_thisLevel = Str.rpad(value, 2, ' '); break;
      case 2: m_thisIteration = normalizeNumber(value, 0, 4); break;
      case 3: m_parentGroup = Str.rpad(value, 4, ' '); break;
      case 4: m_parentLevel = Str.rpad(value, 2, ' '); break;
      case 5: m_parentIteration = normalizeNumber(value, 0, 4); break;
      case 6: m_actionFlag = Str.rpad(value, 3, ' '); break;
      case 7: m_spareByte = Str.rpad(value, 1, ' '); break;
      default: m_edi.fatal(58, new EDIContext(this), name);
    }
  }

  /**
   * Parses length digits from offset. A zero result keeps the original characters when the span is
   * fully present, so blanks or "0000" survive as read. Otherwise the value is reformatted to the
   * width; for example, "12" at offset 0 and length 4 is rewritten at width 4.
   */
  String normalizeNumber(String value, int offset, int length)
  {
    int v = Numbers.toInteger(10, value, offset, length);
    if (v == 0 && value.length() >= offset + length)
      return value.substring(offset, offset + length);
    else
      return Numbers.toString(v, 10, length);
  }

  /**
   * Offset and length pairs inside the 60-character name field, indexed by part number minus one.
   * Part numbers match those used in generateXML; for example, part 3 (N_FST) covers characters 9
   * to 24.
   */
  private static int[][]  s_nameparts =
                                       {{0, 1},  // N_TYP
                                        {1, 8},  // N_PFX
                                        {9, 16}, // N_FST
                                        {25, 11},// N_MID
                                        {36, 20},// N_LST
                                        {56, 4}, // N_SFX
                                        {9, 27}, // N_CMB
                                        {1, 51}, // N_COM[1-51]
                                        {52, 8}, // N_FIL[52-59]
                                        {1, 30}, // N_NA1
                                        {31, 29},// N_NA2
                                        {0, 30}, // N_DE1
                                        {30, 30}};// N_DE2

  protected void reorganize(boolean toEDI) throws IOException
  {
    // Runs only when converting toward EDI and a structure is known.
    if (m_struct != null && toEDI)
    {
      // auto-fill related stuff on groups
      String[] fill = new String[5];
      // Auto-fill applies only inside a nested group (more than one entry on the stack) and never
      // to segments whose name starts with 1 to 4.
      if (m_edi.hasAutoFill() && m_groups != null && m_groups.size() > 1 && "1234".indexOf(name().charAt(0)) == -1)
      {
        m_hasExtendedHeader = true;
        fill[0] = m_groups.peek().getLevel();
        // Counts uses of this level and segment name across the dialect, so each repeat gets the
        // next iteration number.
        String counterKey = m_thisLevel + name().substring(0, 4);
        Integer count = ((AL3)m_dialect).getUsed(counterKey);
        if (count == null)
          count = 1;
        else
          count = count + 1;
        int input = Numbers.toInteger(m_thisIteration);
        // Reports error 147 when the supplied iteration is one less than the new count, which
        // means it repeats the last number used. For example, with 2 already stored, count becomes
        // 3; an input of 0002 reports key+0002 against key+0003. Both branches then store the
        // count and propose it.
        if (!AdapterHelpers.isEmpty(m_thisLevel) && input > 0 && input + 1 == count)
        {
          String counterKey1 = counterKey + Numbers.toString(input, 10, 4);
          String counterKey2 = counterKey + Numbers.toString(count, 10, 4);
          m_edi.error(147, createContext(), counterKey1, counterKey2);
          ((AL3)m_dialect).putUsed(counterKey, count);
          fill[1] = Numbers.toString(count, 10, 4);
        }
        else
        {
          ((AL3)m_dialect).putUsed(counterKey, count);
          fill[1] = Numbers.toString(count, 10, 4);
        }
        // The group below the top is the parent. Its level, its group name and its segment's
        // iteration become the proposed parent fields.
        if (m_groups.size() > 1 && !AdapterHelpers.isEmpty(m_groups.get(m_groups.size() - 2).getLevel()))
        {
          fill[2] = Str.rpad(m_groups.get(m_groups.size() - 2).getGroup(), 4, ' ');
          fill[3] = m_groups.get(m_groups.size() - 2).getLevel();
          String iter = m_groups.get(m_groups.size() - 2).getSegment().m_thisIteration;
          if (!AdapterHelpers.isEmpty(iter))
            fill[4] = iter;
        }
        // Only empty fields are filled; values supplied in the input are kept.
        if (AdapterHelpers.isEmpty(m_thisLevel))
          m_thisLevel = Str.rpad(fill[0], 2, ' ');
        if (AdapterHelpers.isEmpty(m_thisIteration))
          m_thisIteration = Str.lpad(fill[1], 4, '0');
        if (!AdapterHelpers.isEmpty(fill[2]))
        {
          if (AdapterHelpers.isEmpty(m_parentGroup))
            m_parentGroup = Str.rpad(fill[2], 4, ' ');
          if (AdapterHelpers.isEmpty(m_parentLevel))
            m_parentLevel = Str.rpad(fill[3], 2, ' ');
          if (AdapterHelpers.isEmpty(m_parentIteration))
            m_parentIteration = Str.lpad(fill[4], 4, '0');
        }
        else
        {
          // Without a parent level, the parent fields become blanks of their fixed widths, so the
          // header stays 20 characters long.
          if (AdapterHelpers.isEmpty(m_parentGroup))
            m_parentGroup = "    ";
          if (AdapterHelpers.isEmpty(m_parentLevel))
            m_parentLevel = "  ";
          if (AdapterHelpers.isEmpty(m_parentIteration))
            m_parentIteration = "    ";
        }
        if (AdapterHelpers.isEmpty(m_actionFlag))
          m_actionFlag = "   ";
        if (AdapterHelpers.isEmpty(m_spareByte))
          m_spareByte = " ";
      }
      // combine the name parts into the 60 character name field
      for (int pos = 1;; ++pos)
      {
        // Positions run from 1 until the structure has no entry, so the loop ends at the first
        // gap.
        Runtype rtpoint = m_struct.get(pos);
        if (rtpoint == null)
          break;
        if (rtpoint.type().charAt(0) == 'm')
        {
          // Starts from the whole-field value, truncated to 60 characters, then overlays each part
          // that auto-fill allows. Parts after the first are cleared once merged. The first part's
          // address then holds the combined text, which generateEDI reads first for name fields.
          char[] name = new char[60];
          Arrays.fill(name, ' ');
          String value = getTokenValue(rtpoint.getDialectHelper().createAddress(pos));
          // For example, with type "P" and first name "JOHN", the type goes at offset 0 and "JOHN"
          // at offset 9, padded to 16 characters.
          if (value != null)
            value.getChars(0, Math.min(value.length(), name.length), name, 0);
          for (int part = 1; part <= s_nameparts.length; ++part)
          {
            Address address = rtpoint.getDialectHelper().createAddress(pos, 1, part, 0, 0);
            if (m_edi.canAutoFill(this, address))
            {
              value = getTokenValue(address);
              if (value != null)
                overlay(name, value, s_nameparts[part - 1][0], s_nameparts[part - 1][1]);
              if (part > 1 && value != null)
                setTokenValue(address, null);
            }
          }
          Address master = rtpoint.getDialectHelper().createAddress(pos, 1, 1, 0, 0);
          if (m_edi.canAutoFill(this, master))
            setTokenValue(master, new String(name));
        }
      }
    }
  }

  /**
   * Pads string to the part's width and copies it into array at pos. A null string is written as
   * "?".
   */
  private void overlay(char[] array, String string, int pos, int length)
  {
    if (string == null)
      string = "?";
    string = Str.rpad(string, length, ' ');
    string.getChars(0, string.length(), array, pos);
  }

  protected void mandatory(boolean toEDI) throws IOException
  {
    // Option values are read before the structure check; they are only passed on to the simple()
    // checks.
    boolean auto = m_edi.getOptionalize();
    boolean strict = m_edi.getChecksStrict();
    boolean domsgs = m_edi.getCommentValue();

    if (m_struct == null)
      return;
    DialectHelper dh = getDialect().getDialectHelper();
    for (int pos = 1;; ++pos)
    {
      Runtype rt = m_struct.get(pos);
      if (rt == null)
        break;
      // Filler positions (codes starting ZZZZZ) are never checked.
      if (!rt.code().startsWith("ZZZZZ"))
      {
        Address address = dh.createAddress(pos);
        String value = getTokenValue(address);
        if (rt.code().startsWith("ZZDEL") || rt.code().startsWith("ZZMOV"))
        {
          // ZZDEL and ZZMOV fields are only trimmed, not checked, except numeric types n and u
          // when writing EDI, which are left untouched.
          if (!toEDI || (rt.type().charAt(0) != 'n' && rt.type().charAt(0) != 'u'))
          {
            if (value != null)
              setTokenValue(address, value.trim());
          }
        }
        else if (value == null || !value.startsWith("?"))
          simple(address, rt, 1, toEDI, strict, domsgs, false, auto, 'n', 0);
      }
    }
  }

  // ************************* GENERATE EDI **********************************

  protected DataBuffer generateEDI() throws IOException
  {
    StrBuilder result = new StrBuilder(200);

    // Segment 3XYZ produces no output at all.
    if (m_name.equals("3XYZ"))
      return result;

    // getWhichZZs selects which special fields keep their data: 'm' keeps ZZMOV, 'd' keeps ZZDEL,
    // 'a' keeps both. Fields not kept become blanks.
    boolean zzmov = m_edi.getWhichZZs() == 'm' || m_edi.getWhichZZs() == 'a';
    boolean zzdel = m_edi.getWhichZZs() == 'd' || m_edi.getWhichZZs() == 'a';
    boolean match = getEDI().getMatchInputCount();
    DialectHelper dh = getDialect().getDialectHelper();
    int posmax = getCount();
    // Names starting with 1 to 4 are control segments. A '?' in them is reported and blanked.
    boolean control = "1234".indexOf(m_name.charAt(0)) != -1;
    int version = 0;
    // A suffix after an underscore at index 4 selects the version character. For example, "5BPI_3"
    // gives '3', 10 gives 'A', and out-of-range values give index 0, a space.
    if (m_name.length() > 5 && m_name.charAt(4) == '_')
      version = Numbers.toInteger(m_name, 5);
    String vtable = " 123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    if (version < 0 || version >= vtable.length())
      version = 0;

    result.append(m_name.substring(0, 4));
    result.append(' ');
    result.append(vtable.charAt(version));
    result.append(' ');
    if (m_hasExtendedHeader)
    {
      result.append(m_thisLevel);
      result.append(m_thisIteration);
      result.append(m_parentGroup);
      result.append(m_parentLevel);
      result.append(m_parentIteration);
      result.append(m_actionFlag);
      result.append(m_spareByte);
    }

    for (int pos = 1; pos <= posmax; ++pos)
    {
      // When getCount uses the token count, positions can run past the structure, so rt may be
      // null and the value is written unchanged.
      Runtype rt = (m_struct == null) ? null : m_struct.get(pos);
      boolean iszzs = rt != null && rt.code().startsWith("ZZZZZ");
      String value = null;
      // For name fields, the merged text that reorganize stored under the first part takes
      // precedence over the whole-field value.
      if (rt != null && rt.type().charAt(0) == 'm')
        value = getTokenValue(dh.createAddress(pos, 1, 1, 0, 0));
      if (value == null)
        value = getTokenValue(dh.createAddress(pos));
      if (!zzmov && rt != null && rt.code().startsWith("ZZMOV"))
        value = Str.fill(' ', rt.minimum());
      else if (!zzdel && rt != null && rt.code().startsWith("ZZDEL"))
        value = Str.fill(' ', rt.minimum());
      else if (iszzs)
      {
        // Filler handling: a filler before the last position is padded. A final filler is kept
        // only when matching the input count, and is otherwise dropped. A missing filler becomes a
        // no-change marker when matching, or blanks when not.
        if (value != null && pos < posmax)
          value = Str.rpad(value, rt.minimum(), ' ');
        else if (value != null && pos == posmax && match)
        {
          // no action
        }
        else if (value != null && pos == posmax && !match)
          value = "";
        else if (value == null && pos < posmax && match)
          value = nochange(m_edi, rt);
        else if (value == null && pos < posmax && !match)
          value = Str.fill(' ', rt.minimum());
        else
          value = "";
      }
      else if (rt == null)
      {}
      else if (value == null)
        value = nochange(m_edi, rt);
      else if (rt.isMandatory() && "nu".indexOf(rt.type().charAt(0)) > -1)
      {
        // A mandatory numeric field that is all blanks becomes zeros with a trailing sign for type
        // 'n', as AL3Signed writes it; for example, minimum 5 with a plus sign gives "0000+".
        if (isSpacesOnly(value))
        {
          String sign = "";
          if (rt.type().charAt(0) == 'n')
            sign = m_edi.usePlusSign() ? "+" : " ";
          value = Str.lpad(sign, rt.minimum(), '0');
        }
        else if (value.length() < rt.minimum())
          value = Str.lpad(value, rt.minimum(), '0');
      }
      else
        value = Str.rpad(value, rt.minimum(), ' ');
      // A '?' can come from nochange; control segments report error 148 and replace it with a
      // space.
      if (control && value.indexOf('?') != -1)
      {
        m_edi.error(148, createContext(dh.createAddress(pos)));
        value = value.replace('?', ' ');
      }
      result.append(value);
    }
    // segment length, including the three length digits
    result.insert(4, Numbers.toString(result.length() + 3, 10, 3));

    if (m_edi.getCompression() == 'r')
    {
      int start = 0,
          i = start,
          j = 0;
      char[] cbuf = new char[result.length() - start];
      char c;
      // The scan stops when fewer than six characters remain, and the tail is then copied
      // unchanged.
      while (i < result.length() - 5)
        if (result.charAt(i) == (c = result.charAt(i + 1)) && result.charAt(i + 2) == c && result.charAt(i + 3) == c && result.charAt(i + 4) == c)
        {
          int k = i + 4;
          while (k + 1 < result.length() && result.charAt(k + 1) == c && k - i + 1 < 255)
            ++k;
          cbuf[j++] = '\u00fa';
          cbuf[j++] = "0123456789ABCDEF".charAt(k - i + 1 >> 4);
          cbuf[j++] = "0123456789ABCDEF".charAt(k - i + 1 & 15);
          cbuf[j++] = c;
          i = k + 1;
        }
        else
          cbuf[j++] = result.charAt(i++);
      while (i < result.length())
        cbuf[j++] = result.charAt(i++);
      result.setLength(start + j);
      System.arraycopy(cbuf, 0, result.getInternalArray(), start, j);
    }
    // A segment-wrap setting of -1 ends each segment with the dialect's line terminator.
    if (getEDI().getSegmentWrap() == -1)
      result.append(m_dialect.eol());
    return result;
  }

  /**
   * Also returns true for an empty string.
   */
  private static boolean isSpacesOnly(String string)
  {
    for (int i = string.length() - 1; i >= 0; --i)
      if (string.charAt(i) != ' ')
        return false;
    return true;
  }

  // ************************* GENERATE XML ***********************************

  public void generateXML(XWriter xwriter, boolean segmentOnly, boolean useLoopSuffix) throws Exception
  {
    String name = name();
    // Element names drop any suffix after an underscore found from index 2 onward, and gain a
    // leading underscore; the segment element itself keeps the full name.
    int underOffset = name.indexOf('_', 2);
    if (underOffset > -1)
      name = name.substring(0, underOffset);
    name = '_' + name;
    startSegmentXML(xwriter, '_' + name(), segmentOnly, useLoopSuffix);
    // The extended header becomes one element with seven children, using position 0 so emitElement
    // builds their tags from the name and part.
    if (m_hasExtendedHeader)
    {
      xwriter.startElement(m_edi.getNameTable().internString(m_dialect.getDialectHelper().composeName(name, 0, 0, 0)));
      emitElement(xwriter, name, 0, 1, AL3.SHORTS[0], AL3.LONGS[0], m_thisLevel, null);
      emitElement(xwriter, name, 0, 2, AL3.SHORTS[1], AL3.LONGS[1], m_thisIteration, null);
      emitElement(xwriter, name, 0, 3, AL3.SHORTS[2], AL3.LONGS[2], m_parentGroup, null);
      emitElement(xwriter, name, 0, 4, AL3.SHORTS[3], AL3.LONGS[3], m_parentLevel, null);
      emitElement(xwriter, name, 0, 5, AL3.SHORTS[4], AL3.LONGS[4], m_parentIteration, null);
      emitElement(xwriter, name, 0, 6, AL3.SHORTS[5], AL3.LONGS[5], m_actionFlag, null);
      emitElement(xwriter, name, 0, 7, AL3.SHORTS[6], AL3.LONGS[6], m_spareByte, null);
      xwriter.endElement();
    }

    boolean le = m_edi.getElementLong();
    boolean zzmov = m_edi.getWhichZZs() == 'm' || m_edi.getWhichZZs() == 'a';
    boolean zzdel = m_edi.getWhichZZs() == 'd' || m_edi.getWhichZZs() == 'a';
    boolean match = m_edi.getMatchInputCount();
    int posmax = getCount();

    for (int pos = 1; pos <= posmax; ++pos)
    {
      Address address = getDialect().getDialectHelper().createAddress(pos);
      Token token = m_tokenTree.getToken(address);
      String value = (token == null) ? null : token.getValue();
      Runtype rt = (structure() == null) ? null : structure().get(pos);
      boolean iszzs = rt != null && rt.code().startsWith("ZZZZZ");

      if (!zzmov && rt != null && rt.code().startsWith("ZZMOV"))
        continue;
      if (!zzdel && rt != null && rt.code().startsWith("ZZDEL"))
        continue;
      if (iszzs)
      {
        // When matching the input count, fillers that were present are emitted as read. Otherwise
        // only a final filler can reach the code below.
        if (match && value != null)
        {
          // filler is emitted as read when matching the input count
          emitElement(xwriter, name, pos, 0, rt.code(), rt.desc(), value, token);
          continue;
        }
        if (pos < posmax)
          continue;
      }
      if (value == null)
      {}
      else if (rt == null)
      {
        // Fields with no structure entry are written only when matching the input count, as raw
        // text with back-mapping.
        if (match)
        {
          startElement(xwriter, name, address, null);
          if (m_dobackmapping)
            writeBackmappingAttributes(xwriter, address, getTokenOffset(token));
          xwriter.characters(value);
          xwriter.endElement();
        }
      }
      else
      {
        char nametype = (value.length() > 0) ? value.charAt(0) : ' ';
        // DEC mode forces the split into two 30-character halves, whatever the first character is.
        if (m_edi.useDECModeForNames(m_name))
          nametype = 'D';
        // name fields
        if (rt.type().charAt(0) == 'm' && value.length() != 0 && "PFCGD".indexOf(nametype) != -1)
        {
          startElement(xwriter, name, address, le ? rt.desc() : null);
          if (m_dobackmapping)
            writeBackmappingAttributes(xwriter, address, getTokenOffset(token));
          // Padding to 60 characters keeps every substring below in range for short values.
          value = Str.rpad(value, 60, ' ');
          switch (nametype)
          {
            case 'C':
              emitElement(xwriter, name, pos, 1, "N_TYP", "Name Type", "C", "Commercial");
              emitElement(xwriter, name, pos, 8, "N_COM", "Company Name", value.substring(1, 52).trim(), null);
              emitElement(xwriter, name, pos, 9, "N_FIL", "File Name", value.substring(52, 60).trim(), null);
              break;
            case 'D':
              emitElement(xwriter, name, pos, 1, "N_TYP", "Name Type", "D", "DEC");
              emitElement(xwriter, name, pos, 12, "N_DE1", "DEC Name 1", value.substring(0, 30).trim(), null);
              emitElement(xwriter, name, pos, 13, "N_DE2", "DEC Name 2", value.substring(30, 60).trim(), null);
              break;
            case 'F':
              emitElement(xwriter, name, pos, 1, "N_TYP", "Name Type", "F", "Family");
              emitElement(xwriter, name, pos, 2, "N_PFX", "Prefix", value.substring(1, 9).trim(), null);
              emitElement(xwriter, name, pos, 7, "N_CMB", "Combined Names", value.substring(9, 36).trim(), null);
              emitElement(xwriter, name, pos, 5, "N_LST", "Last Name", value.substring(36, 56).trim(), null);
              emitElement(xwriter, name, pos, 6, "N_SFX", "Suffix", value.substring(56, 60).trim(), null);
              break;
            case 'G':
              emitElement(xwriter, name, pos, 1, "N_TYP", "Name Type", "G", "Generic");
              emitElement(xwriter, name, pos, 10, "N_NA1", "Name 1", value.substring(1, 31).trim(), null);
              emitElement(xwriter, name, pos, 11, "N_NA2", "Name 2", value.substring(31, 60).trim(), null);
              break;
            case 'P':
              emitElement(xwriter, name, pos, 1, "N_TYP", "Name Type", "P", "Personal");
              emitElement(xwriter, name, pos, 2, "N_PFX", "Prefix", value.substring(1, 9), null);
              emitElement(xwriter, name, pos, 3, "N_FST", "First Name", value.substring(9, 25).trim(), null);
              emitElement(xwriter, name, pos, 4, "N_MID", "Middle Name", value.substring(25, 36).trim(), null);
              emitElement(xwriter, name, pos, 5, "N_LST", "Last Name", value.substring(36, 56).trim(), null);
              emitElement(xwriter, name, pos, 6, "N_SFX", "Suffix", value.substring(56, 60).trim(), null);
              break;
            default:
          }
          xwriter.endElement();
        }
        else
          emitElement(xwriter, name, pos, 0, rt.code(), rt.desc(), value, token);
      }
    }
    xwriter.endElement();
  }

  /**
   * refer is either the Token, used for back-mapping and its comment, or a String decode text such
   * as "Commercial". A pos of 0 marks header elements, which have no field address.
   */
  private void emitElement(XWriter xwriter, String name, int pos, int part, String code, String desc, String value,
                           Object refer) throws Exception
  {
    Address address = getDialect().getDialectHelper().createAddress(pos, 1, part, 0, 0);
    if (pos == 0)
      xwriter.startElement(m_dialect.tag(m_dialect.getDialectHelper().composeName(name, 0, part, 0),
                                         m_edi.getElementLong() ? desc : null));
    else
      startElement(xwriter, name, address, m_edi.getElementLong() ? desc : null);

    Token token = null;
    if (refer instanceof Token)
      token = (Token)refer;
    if (pos > 0 && m_dobackmapping && token != null)
      writeBackmappingAttributes(xwriter, address, getTokenOffset(token));

    // Field values are trimmed, except fillers and header values, which keep their spacing.
    if (value != null && pos > 0 && !code.startsWith("ZZZZZ"))
      value = value.trim();
    String msg = null;
    if (refer instanceof String)
      msg = (String)refer;
    if (token != null)
      msg = token.getComment();
    // Location codes: decode text goes to an attribute (2), text content (3) or a comment (1); the
    // value goes to an attribute (2) or text content (3). When decode uses text content (3), the
    // value is not written as text.
    if (m_decodeLocation == 2 && msg != null)
      xwriter.attribute("decode", msg);
    if (m_valueLocation == 2 && value != null)
      xwriter.attribute("value", value);
    if (code != null)
    {
      // Comments use the code without any suffix after an underscore found from index 2 onward.
      int underOffset = code.indexOf('_', 2);
      if (underOffset != -1)
        code = code.substring(0, underOffset);
      if (m_cshort || (m_clong && desc == null))
        xwriter.comment(code);
      else if (m_clong)
        xwriter.comment(code + ": " + desc);
    }
    if (m_decodeLocation == 3)
      xwriter.characters(msg);
    else
    {
      if (m_valueLocation == 3 && value != null)
        xwriter.characters(value);
      if (m_decodeLocation == 1 && msg != null)
        xwriter.comment(msg);
    }
    xwriter.endElement();
  }

  /**
   * Returns the token count when matching the input or when there is no structure. Otherwise it
   * returns the structure size minus trailing fillers; for example, a size of 10 with fillers at 9
   * and 10 gives 8.
   */
  private int getCount()
  {
    boolean match = m_edi.getMatchInputCount();
    if (match || m_struct == null)
      return m_tokenTree.size();
    int count = m_struct.size();
    while (count > 0 && m_struct.get(count).code().startsWith("ZZZZZ"))
      --count;
    return count;
  }

  protected String[] table(Runtype rt, Address address, String value, Token token) throws IOException
  {
    // Values are trimmed before the table lookup, because fixed-width fields carry padding.
    return super.table(rt, address, (value == null) ? null : value.trim(), token);
  }

  /**
   * Builds the no-change marker. Width 1 gives "?". With width 5, fill mode 'f' gives "?????", and
   * any other mode gives "?" followed by four spaces.
   */
  static String nochange(EDI edi, Runtype rt)
  {
    if (rt.minimum() == 1)
      return "?";
    if (edi.getNoChangeFill() == 'f')
      return Str.fill('?', rt.minimum());
    else
      return "?" + Str.fill(' ', rt.minimum() - 1);
  }
}
