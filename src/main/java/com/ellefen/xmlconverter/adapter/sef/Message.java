/*
 * Parses a message layout line into a tree of Group and UseSegment nodes and writes that tree as
 * XML. The constructor reads the line once, with a cursor at the current parent. '{' adds a group
 * and moves the cursor into it, '}' moves back to the parent, '[' adds a segment under the cursor,
 * and '^' separates tables. The ordinal, position and table counters run across the whole line, so
 * each node records where it falls. generate then recurses over the tree in the same order.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.SeekingStringReader;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class Message implements Parent
{
  String m_name;
  private ArrayList<Child> m_children = new ArrayList<Child>();
  
  public String getName()
  {
    return m_name;
  }
  public void add(Child child)
  {
    m_children.add(child);
  }
  public Iterator<Child> iterator()
  { 
    return m_children.iterator();
  }

  /**
   * ls enables the '+'/'-' offset and '@' ordinal syntax and gives groups their own ordinal and
   * position. Without it, groups get position 0 and take the current ordinal, which the next
   * segment also uses unless it sets its own.
   */
  Message(String line, String agency, boolean ls) throws SEFParserException, IOException
  {
    int c, count, ordinal, position, equal, table;
    int offset;
    char require, marked, requireDefault, requireBase;
    boolean nontable;
    boolean trigger;
    UseSegment segment;
    Group group;
    Parent cursor;
    SeekingStringReader sr;
    StrBuilder sb = new StrBuilder();

    // The requirement for a segment with no letter is 'O' for agency "X" or "T" and 'C' otherwise.
    requireBase = (agency.equals ("X") || agency.equals ("T") ? 'O' : 'C');
    requireDefault = requireBase;
    if ( (equal=line.indexOf('=')) == -1 ) {
      throw new SEFParserException (Translate.format("sef.msg.name", line));
    }
    m_name = line.substring(0,equal).trim().toUpperCase().replace('^', '_');
    cursor = this;
    marked = ' ';
    ordinal = 1;
    trigger = false;
    table = 0;
    nontable = false;
    // Each group or segment adds offset to position, so "[A][B][C]" gives positions 10, 20 and 30.
    offset = 10;
    position = 0;
    sr = new SeekingStringReader(line);
    sr.skip(equal+1);
    // Characters that match no case below, such as spaces, are skipped.
    while ((c=sr.read()) != -1) {
      switch (c) {
        case '+':
        case '-':
          if (ls) {
            offset = adjustOffset(sr, (char) c, offset);
          }
          continue;
        case '@':
          if (ls) {
            for (ordinal=0,c=sr.read(); c>='0'&&c<='9'; c=sr.read()) {
              ordinal = ordinal*10 + (c - '0');
            }
            sr.backup();
          } else {
            throw new SEFParserException (Translate.format("sef.msg.ord"));
          }
          continue;
        case '^':
          // The table number advances only if a group or segment came after the previous '^', so
          // repeated separators skip no numbers; without ls, position restarts for each table.
          if (nontable) {
            table++;
          }
          nontable = false;
          if (!ls) {
            position = 0;
          }
          break;
        case '{':
          nontable = true;
          requireDefault = requireBase;
          trigger = true;
          for (c=sr.read(); c!=':'&&c!='['&&c!='+'&&c!='-'&&c!='='&&c!=-1; c=sr.read()) {
            sb.append((char) c);
          }
          count = 1;
          // ":n" sets the group count. Absent and 0 give 1, and ">1" leaves 0 for unbounded.
          if (c==':') {
            count = 0;
            c=sr.read();
            if (c == '>') {
	      c = sr.read();
              if (c == '1') {
	        count = 0;
	      } else {
                throw new SEFParserException (Translate.format("sef.cont.number", Character.toString( (char) c)));
	      }
              c = sr.read();
            } else {
              while (c >= '0' && c <= '9') {
                count = count * 10 + (c - '0');
                c = sr.read();
              }
              if (count == 0) {
                count = 1;
              }
            }
          }
          if (c == '+' || c == '-') {
           offset = adjustOffset(sr, (char) c, offset);
          }
          position += offset;
          group = new Group(cursor, sb.toString(), count, ordinal, ls?position:0, table);
          if (ls) {
            ordinal++;
          }
          cursor.add(group);
          cursor = group;
          sb.delete(0, sb.length());
          if (c != -1) {
            sr.backup();  // let the main loop handle the terminating character
          }
          break;
        case '}':
          cursor = ((Group) cursor).getParent();
          break;
        case '[':
          nontable = true;
          c = sr.read();
          marked = ' ';
          if (c == '.' || c == '!' || c == '$' || c == '-' || c == '&') {
            marked = (char) c;
            c = sr.read();
          }
          while (c!=','&&c!='@'&&c!='*'&&c!=']'&&c!=-1) {
            sb.append((char) c);
            c = sr.read();
          }
          // A '*' in the segment name is stored as '-', so "N1*2" becomes "N1-2".
          if (c=='*') {
            sb.append('-');
            c = sr.read();
          }
          while (c!=','&&c!='@'&&c!=']'&&c!=-1) {
            sb.append((char) c);
            c = sr.read();
          }
          if (c=='@') {
            ordinal = 0;
            c = sr.read();
            while (c>='0'&&c<='9') {
              ordinal = ordinal*10 + (c - '0');
              c = sr.read();
            }
          }
          // Any text after the ordinal up to ',' or ']' is ignored.
          while (c != ',' && c != ']' && c != -1) {
            c = sr.read();
          }
          require = requireDefault;
          requireDefault = requireBase; // 1st use only
          if (c==',') {
            // The letters accepted here are M, O, F and C.
            if ( (c=sr.read()) == 'M' || c == 'O' || c == 'F' || c == 'C') {
              require = (char) c;
              c = sr.read();
            }
          }
          count = 1;
          if (c==',') {
            count = 0;
            c=sr.read();
            if (c == '>') {
	      c = sr.read();
              if (c == '1') {
	        count = 0;
	      } else {
                throw new SEFParserException (Translate.format("sef.msg.great", Character.toString( (char) c), Integer.toHexString(c), line));
	      }
              c = sr.read();
            } else {
              while (c >= '0' && c <= '9') {
                count = count * 10 + (c - '0');
                c = sr.read();
              }
              if (count == 0) {
                count = 1;
              }
            }
          }
          // The first segment after a '{' always gets count 1, whatever count it declared.
          if (trigger) {
            count = 1;
          }
          if (c != ']') {
            throw new SEFParserException (Translate.format("sef.msg.brack", Character.toString( (char) c), Integer.toHexString(c), line));
          }
          position += offset;
          // Segments take the current ordinal and then advance it, with or without ls.
          segment = new UseSegment(cursor, sb.toString(), count, require, ordinal++, position, table, marked);
          cursor.add(segment);
          sb.delete(0, sb.length());
          trigger = false;
          break;
      }
    }
  }

  /**
   * Reads the digits after an operator and returns them as the new offset, negated for '-'. For
   * example, "+5" makes each later node advance position by 5. The reader backs up over the first
   * non-digit so the caller reads it next.
   */
  private int adjustOffset(SeekingStringReader sr, char operation, int offset) throws IOException
  {
    int p, c;
    for (p=0,c=sr.read(); c>='0'&&c<='9'; c=sr.read()) {
      p = p*10 + (c - '0');
    }
    switch (operation) {
      case '=':
      case '+':
        offset = p;
        break;
      case '-':
        offset = -p;
        break;
    }
    sr.backup();
    return offset;
  }

  void generate(XWriter xw, Names n) throws Exception
  {
    xw.startElement(n.MESSAGE);
    xw.attribute(n.NAME, getName());
    expand(xw, n, this, 0);
    xw.endElement();
  }

  /**
   * table is the running table number at this level, starting at 0, and a "Table=" comment comes
   * before each child whose table differs. It is passed by value, so changes inside a group do not
   * carry back to the caller.
   */
  private void expand(XWriter xw, Names n, Parent parent, int table) throws Exception
  {
    Group ug;
    UseSegment us;

    for (Iterator<Child> t=parent.iterator();t.hasNext();) {
      Child child = t.next();
      if (child.getTable() != table) {
        xw.comment("Table="+child.getTable());
        table = child.getTable();
      }
      if (child instanceof UseSegment) {
        us = (UseSegment) child;
        xw.startElement(n.USE_SEGMENT);
        xw.attribute(n.NAME, us.getName());
        xw.attribute(n.MANDATORY, us.getRequire() == 'M' ? "true" : "false");
        // A count of 0, from ">1", is written as "*"; MANDATORY is "true" only for requirement
        // 'M'.
        if (us.getCount() == 0) {
          xw.attribute(n.COUNT, "*");
        } else {
          xw.attribute(n.COUNT, Integer.toString(us.getCount()));
        }
        if (us.getMarked() != ' ') {
          xw.comment("Marked="+us.getMarked());
        }
        xw.comment("Required="+us.getRequire());
        xw.comment("Ordinal="+us.getOrdinal());
        xw.comment("Position="+us.getPosition());
        xw.endElement();
      } else {
        ug = (Group)child;
        xw.startElement(n.GROUP);
        if (ug.getCount() == 0) {
          xw.attribute(n.COUNT, "*");
        } else {
          xw.attribute(n.COUNT, Integer.toString(ug.getCount()));
        }
        if (ug.getName().length() > 0) {
          xw.comment("Name="+ug.getName());
        }
        xw.comment("Ordinal="+ug.getOrdinal());
        xw.comment("Position="+ug.getPosition());
        // getRequire throws for a group with no children.
        xw.comment("Required="+ug.getRequire());
        expand(xw, n, ug, table);
        xw.endElement();
      }
    }
  }
}
