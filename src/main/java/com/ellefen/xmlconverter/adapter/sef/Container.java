/*
 * Parses one segment or composite definition line, name=layout, into an ordered list of UseElement
 * entries, optional rules and numbered masks, and leaves generate to subclasses. The constructor
 * reads the layout with a single SeekingStringReader. It hands each '[' to brackets and each '{'
 * to braces, and braces recurses into both. Both methods append to m_list and pass the next
 * ordinal back as their return value. Text after '+' goes to Ruler.parse, and each comma-separated
 * layout then becomes a Mask through mask. Masks read the finished m_list, so they are parsed
 * last.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.SeekingStringReader;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class Container
{
  protected String m_name;
  /**
   * Element references in layout order, with each repetition of a brace group stored as separate
   * entries; getElement reads it 1-based.
   */
  protected List<UseElement> m_list = new ArrayList<UseElement>();
  protected List<String> m_rule = new ArrayList<String>();
  /**
   * Index 0 holds null so that the first mask sits at index 1, matching 1-based mask numbers.
   */
  protected List<Mask> m_mask = new ArrayList<Mask>();

  String getName()
  {
    return m_name;
  }

  UseElement getElement(int i)
  {
    return m_list.get(i-1);
  }

  Container(String line, String agency, boolean segs) throws SEFParserException, IOException
  {
    int equal, ordinal, c;
    StrBuilder sb;
    SeekingStringReader sr;

    m_mask.add(null);
    if ( (equal=line.indexOf('=')) == -1 ) {
      throw new SEFParserException (Translate.format("sef.unknown", line, segs?".SEGS":".COMS"));
    }
    m_name = line.substring(0,equal).trim();
    m_name = SEF.convertMaskNameToPdsName(m_name).toUpperCase();
    sr = new SeekingStringReader(line);
    sr.skip(equal+1);
    ordinal = 1;
    // Stops at end of line, at ',' where masks begin or at '+' where rules begin; any other
    // character except '[' or '{', including a space, is a syntax error.
    while (true) {
      c = sr.read();
      if (c == -1 || c == ',' || c == '+') {
        break;
      }
      if (c == '{') {
	ordinal = braces(sr, ordinal, agency, segs);
      } else if (c == '[') {
	ordinal = brackets(sr, ordinal, agency, segs);
      } else {
        throw new SEFParserException (Translate.format("sef.cont.syntax", line));
      }
    }
    if (c == '+') {
      // Only end of line or ',' may follow the rules, judged by the character value Ruler.parse
      // returns.
      c = Ruler.parse(sr, m_name, m_rule);
      if (c != -1 && c != ',') {
        throw new SEFParserException (Translate.format("sef.cont.extra2", segs?".SEGS":".COMS", line));
      }
    }

    // each comma-separated layout after the element list is a mask
    while (c == ',') {
      c = sr.read();
      sb = new StrBuilder();
      while (c != -1 && c != ',') {
        sb.append((char) c);
        c = sr.read();
      }
      // An empty layout, as between two adjacent commas, still adds a mask in which every element
      // keeps its settings with mark '.'.
      m_mask.add(mask(sb.toString(), m_list, segs));
    }

    if (c != -1) {
      throw new SEFParserException (Translate.format("sef.cont.extra", segs?".SEGS":".COMS", line));
    }
  }

  /**
   * Builds a Mask with one layout position per element: the first usage character overrides
   * element 1, the next element 2, and so on. Each position copies the base element and then
   * applies an optional requirement letter, an optional [min:max:repeat] block and an optional '*'
   * name suffix.
   */
  private Mask mask(String layout, List<UseElement> list, boolean segs) throws SEFParserException, IOException
  {
    Integer maximum, minimum;
    char us, req;
    int ordinal, repeat;
    String name;
    StrBuilder sb;
    Mask sm = new Mask();
    UseElement ue;
    SeekingStringReader sr;
    int c, pos;

    sr = new SeekingStringReader(layout);
    pos = 0;
    c = sr.read();
    while (c != -1 && c != ',') {
      pos++;
      ue = getElement(pos);
      maximum = ue.getMaximum();
      minimum = ue.getMinimum();
      ordinal = ue.getOrdinal();
      repeat = ue.getRepeat();
      req = ue.getRequired();
      us = ue.getMarked();
      name = ue.getName().toUpperCase();
      // Usage characters set the copy's mark: '#' gives '.', '+' gives blank, '@' gives '!', '.'
      // keeps the base mark, and '$', '&', '-' and '~' are stored as written.
      switch (c) {
        case '#':
          us = '.';
          break;
        case '$':
        case '&':
        case '-':
          us = (char) c;
          break;
        case '+':
          us = ' ';
          break;
        case '.':
          break;
        case '@':
          us = '!';
          break;
        case '~':
          us = '~';
          break;
        default:
           throw new SEFParserException (Translate.format("sef.cont.usage", "" +c, segs?".SEGS":".COMS", layout));
      }
      c = sr.read();
      if (c == 'M' || c == 'O' || c == 'C' || c == 'X') {
        req = (char) c;
        c = sr.read();
      }
      if (c == '[') {
        c = sr.read();
        if (c >= '0' && c <= '9') {
          sr.backup();
          minimum = SEF.number(sr);
          c = sr.read();
        }
        if (c == ':') {
          c = sr.read();
          if (c >= '0' && c <= '9') {
            sr.backup();
            maximum = SEF.number(sr);
            c = sr.read();
          }
        }
        if (c == ':') {
          repeat = SEF.number(sr);
          c = sr.read();
        }
        if (c != ']') {
          throw new SEFParserException (Translate.format("sef.cont.brack", layout));
        }
        c = sr.read();
      }
      // A name such as "N1-2" followed by "*3" becomes "N1*3" before conversion; the cut at '-'
      // happens only when '-' is past the first character.
      if (c == '*') {
        sb = new StrBuilder(name);
        if (sb.indexOf('-') > 0) {
          sb.setLength(sb.indexOf('-'));
        }
        sb.append('*');
        c = sr.read();
        while (c >= '0' && c <= '9') {
          sb.append((char) c);
          c = sr.read();
        }
        name = SEF.convertMaskNameToPdsName(sb.toString());
      }
      ue = new UseElement(name, ordinal, req, repeat, minimum, maximum, us);
      sm.addElement(ue);
    }

    // Elements beyond the end of the layout are copied with mark '.', so each mask has one entry
    // per element.
    for (pos=sm.size(); pos<m_list.size(); pos++) {
      ue = getElement(pos+1);
      ue = new UseElement(ue.getName(), ue.getOrdinal(), ue.getRequired(),
                          ue.getRepeat(), ue.getMinimum(),
                          ue.getMaximum(), '.');
      sm.addElement(ue);
    }

    return sm;
  }

  /**
   * Parses a repeat group after its '{': an optional count, then nested brackets or braces up to
   * the closing '}'. The body is parsed again for each repetition by seeking back to just after
   * its first opening character. For example, "{3[A][B]}" appends entries for A, B, A, B, A, B
   * with consecutive ordinals and returns the ordinal after the last one.
   */
  private int braces(SeekingStringReader sr, int ordinal, String agency, boolean segs) throws SEFParserException, IOException
  {
    int c, qc, qp, repeat;

    c = sr.read();
    if (c == -1) {
      throw new SEFParserException (Translate.format("sef.cont.brace", sr.toString()));
    }
    repeat = 0;
    // Here ">1" gives a count of 1, and a missing or zero count also becomes 1.
    if (c == '>') {
      c = sr.read();
      if (c == '1') {
	repeat = 1;
      } else {
        throw new SEFParserException (Translate.format("sef.cont.number", Character.toString( (char) c)));
      }
      c = sr.read();
    } else {
      while (c>='0' && c<='9') {
	repeat = repeat*10 + c - '0';
	c = sr.read();
      }
      if (repeat == 0) {
        repeat = 1;
      }
    }
    if (c != '[' && c != '{') {
      throw new SEFParserException (Translate.format("sef.cont.repeat", sr.toString()));
    }
    // qp is the position just after the first opening character and qc is that character;
    // restoring both re-enters the body as if it had just been read.
    qp = sr.seek();
    qc = c;
    while (repeat > 0) {
      if (c=='{') {
	ordinal = braces(sr, ordinal, agency, segs);
        c = sr.read();
      } else if (c=='[') {
	ordinal = brackets(sr, ordinal, agency, segs);
        c = sr.read();
      } else if (c == '}' || c == -1) {
        repeat--;
        if (repeat == 0) {
          break;
        }
        sr.seek(qp);
        c = qc;
      } else {
        throw new SEFParserException (Translate.format("sef.cont.expect", sr.toString()));
      }
    } 
    if (c == -1) {
      throw new SEFParserException (Translate.format("sef.cont.unbal", sr.toString()));
    }

    return ordinal;
  }

  private int brackets(SeekingStringReader sr, int ordinal, String agency, boolean segs) throws SEFParserException, IOException
  {
    int c, repeat;
    char req, us;
    boolean codelist;
    String name;
    StrBuilder sb;
    Integer minimum, maximum;

    sb = new StrBuilder();
    c = sr.read();
    us = ' ';
    if (c == '.' || c == '!' || c == '$' || c == '-' || c == '&' || c == '~') {
      us = (char) c;
      c = sr.read();
    }
    codelist = false;
    // Text between "(:" and ")" goes into the name without the parentheses, terminators included.
    // A '(' not followed by ':' is kept, and the character read after it is handled on the next
    // pass without a new read.
    while (true) {
      if (codelist && c != -1) {
        if (c == ')') {
          codelist = false;
        } else {
          sb.append((char) c);
        }
      } else if (c == '@' || c == ';' || c == ':'
              || c == ',' || c == ']' || c == -1) {
        break;
      } else if (c == '(') {
        if ( (c=sr.read()) == ':') {
          codelist = true;
          c = sr.read();
        } else {
          sb.append('(');
        }
        continue;
      } else {
        sb.append((char) c);
      }
      c = sr.read();
    }
    minimum = null;
    maximum = null;
    // The default requirement is 'O' for agency "X" or "T" and 'C' otherwise; repeat defaults to
    // 1, and minimum and maximum stay null unless given.
    req = (agency.equals ("X") || agency.equals ("T") ? 'O' : 'C');
    repeat = 1;
    if (c == '@') {
      ordinal = SEF.number(sr);
      c = sr.read();
    }
    if (c == ';') {
      c = sr.read();
      if (c != ':') {
        sr.backup();
        minimum = SEF.number(sr);
        c = sr.read();
      } 
    }
    if (c == ':') {
      c = sr.read();
      if (c >= '0' && c <= '9') {
        sr.backup();
        maximum = SEF.number(sr);
        c = sr.read();
      }
    }
    if (c == ',') {
      c = sr.read();
      if (c == 'M' || c == 'O' || c == 'C' || c == 'X') {
        req = (char) c;
        c = sr.read();
      }
    }
    // Repeat: absent or 0 means 1, and ">1", the only form accepted after '>', leaves 0 for
    // unbounded.
    if (c == ',') {
      c = sr.read();
      repeat = 0;
      if (c == '>') {
	c = sr.read();
	if (c == '1') {
	  repeat = 0;
	} else {
          throw new SEFParserException (Translate.format("sef.cont.number", Character.toString( (char) c)));
	}
	c = sr.read();
      } else {
          while (c>='0' && c<='9') {
            repeat = repeat*10 + c - '0';
            c = sr.read();
          }
          if (repeat == 0) {
            repeat = 1;
          }
      }
    }

    if (c != ']') {
      throw new SEFParserException (Translate.format("sef.cont.close", Integer.toString(sr.seek()), sr.toString()));
    }
    name = SEF.convertMaskNameToPdsName(sb.toString());
    m_list.add(new UseElement(name, ordinal++, req, repeat, minimum, maximum, us));

    return ordinal;
  }

  abstract void generate(XWriter xw, Names n, Map<String,Element> elms, Map<String,Text> telms) throws Exception;
}
