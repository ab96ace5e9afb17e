/*
 * Turns a DIF or SDI text stream into XwWriter events: a file element holding row elements, which
 * hold column elements. The first call to next() opens the source and runs prolog(), which reads
 * the header and starts the file element. Each later call reads one data item of two lines. A cell
 * is kept pending in m_cell and m_attr, and is written by writeCell() only when a later item, row
 * start or EOD closes it. Callers repeat next() until eof() reports that EOD was read.
 */
package com.ellefen.xmlconverter.adapter.dif;

import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.util.Iterator;

class DifCursor {
private final DIF  m_dif;
private final XNameTable m_nt;
private final boolean m_sdif;
  
private final String   m_name_column;
private final String   m_name_flag;
private final String   m_name_format;
private final String   m_name_formula;
private final String   m_name_origin;
private final String   m_name_repeat;
private final String   m_name_row;
   
private       BufferedReader m_br;
private       XWriter        m_xw;
   
/**
 * Text of the pending cell, or null when it has none yet.
 */
private       String   m_cell;
/**
 * Attributes of the pending cell; writeCell() skips any that are null or empty.
 */
private       Bag      m_attr;
/**
 * Stays true until the first next() opens the stream and consumes the header.
 */
private       boolean  m_bof;
private       boolean  m_eod;
/**
 * True while a row element is open, so that the next BOT or EOD closes it first.
 */
private       boolean  m_inTuple;

public DifCursor(DIF dif, XWriter xw) {
  m_dif = dif;
  m_bof = true;
  m_br  = null;
  m_xw  = xw;
  m_nt  = dif.getNameTable();
  m_sdif = dif.getSDI();
  m_eod = false;
  m_inTuple = false;
  m_attr = new Bag();
  m_cell = null;
  m_name_column = m_nt.internString("column") ;
  m_name_flag = m_nt.internString("flag") ;
  m_name_format = m_nt.internString("format") ;
  m_name_formula = m_nt.internString("formula") ;
  m_name_origin = m_nt.internString("origin") ;
  m_name_repeat = m_nt.internString("repeat") ;
  m_name_row = m_nt.internString("row") ;
  }


boolean eof() {
  return m_eod;
  }


private String who() {
  return m_sdif ? "SDI" : "DIF";
  }


/**
 * Removes one pair of surrounding quotes only when both ends are quotes, so a quoted ab becomes
 * ab, while a lone quote or empty string is returned as it is.
 */
private String unquote(String s) {
  if(s.length() <= 1) return s;
  if(s.charAt(0)   != '"') return s;
  if(s.charAt(s.length()-1) != '"') return s;
  return s.substring(1,s.length()-1);
  }


void prolog() throws Exception {
  // Header items are read in groups of three lines until the DATA
  // item is found; the TABLE item supplies the version and title.
   
  String dif_version = null;
  String dif_title = null;
  // Each header item is a name line, a line with a comma, and a quoted string line.
  for(;;) {
    String line1 = m_br.readLine();
    if(line1 == null)
      throw new InvalidFormatException(Translate.format("dif.ife1", who(), "DATA"));
    String line2 = m_br.readLine();
    if(line2 == null)
      throw new InvalidFormatException(Translate.format("dif.ife2", who(), line1));
    if(line2.indexOf(',') == -1) 
      throw new InvalidFormatException(Translate.format("dif.ife3", who(), line1, line2));
    String line3 = m_br.readLine();
    if(line3 == null) 
      throw new InvalidFormatException(Translate.format("dif.ife4", who(), line1));
    if(line3.length() < 2  ||
       line3.charAt(0)  != '"' ||
       line3.charAt(line3.length()-1) != '"')
      throw new InvalidFormatException(Translate.format("dif.ife5", who(), line1, line3));
    line3 = (line3.length() == 2) ? "" : unquote(line3);
      
    if(line1.length() == 0) 
      throw new InvalidFormatException(Translate.format("dif.ife6", who()));
    // DATA ends the header, and its attributes must go on the file element before any child
    // element is started.
    if(line1.equals("DATA")) {
      m_xw.startElement(m_nt.internString("file"));
      if(dif_version != null) {
  	    m_xw.attribute(m_nt.internString("version"), dif_version);
  	    }
      if(dif_title != null) {
  	    m_xw.attribute(m_nt.internString("title"), dif_title);
  	    }
      break;
      }
    if(line1.equals("TABLE")) {
      // The version is the text after the first comma, so "0,1" gives "1".
      dif_version = line2.substring(line2.indexOf(',')+1);
      dif_title   = line3;
      }
    }
  }
  
/**
 * Type codes below -1 are accepted only in SDI mode; plain DIF allows -1 to 1.
 */
private static final int BOT     = -1;
private static final int MERGE   = -2;
private static final int RPT     = -3;
private static final int FORMULA = -4;
private static final int SPAN    = -5;
private static final int VECTOR = 0;
private static final int TUPLE  = 1;
 
  
boolean next() throws Exception {
  if(m_bof) {
    m_br  = m_dif.getSourceAsCharacterStream();
    m_bof = false;
    prolog();
    return true;
    }      
  boolean retval = false;
  String line1 = m_br.readLine();
  if(line1 == null)
    throw new InvalidFormatException(Translate.format("dif.ife7", who(), "EOD"));
  String line2 = m_br.readLine();
  if(line2 == null) 
    throw new InvalidFormatException(Translate.format("dif.ife8", who()));
  int type;
  // The type is the text before the first comma of line1, which must have the form type,number.
  type = Integer.parseInt(line1.substring(0, line1.indexOf(',')));
  if(   ! m_sdif &&  (type < BOT || type > TUPLE))
    throw new InvalidFormatException(Translate.format("dif.ife9", who(), "-1|0|1"));
  if(   m_sdif && (type < SPAN || type > TUPLE))
    throw new InvalidFormatException(Translate.format("dif.ife9", who(), "-5|-4|-3|-2|-1|0|1"));
  
  // EOD writes the pending cell, then closes any open row and the file.
  if(type == BOT && line2.equals("EOD")) {
    m_eod = true;
    writeCell();
    if(m_inTuple)
      m_xw.endElement(); // Row
    m_xw.endElement(); // File
    return true;
    }
   
  // From here line1 holds only the number after the comma.
  line1 = line1.substring(line1.indexOf(',')+1);
  switch(type) {
    case SPAN: // Spanning cells
      if(Integer.parseInt(line1) < 1)
        throw new InvalidFormatException(Translate.format("dif.ife10"));
      if(m_attr == null && m_cell == null)
        throw new InvalidFormatException(Translate.format("dif.ife11"));
       
      // The first cell is written with just a repeat attribute holding the count, and its own
      // attributes are put back for the copies. Text is kept, so a count of 4 gives one repeat
      // cell plus 4-2=2 plain copies, three in all.
      int repeat = Integer.parseInt(line1);
      Bag attr = m_attr;
      m_attr = new Bag();
      m_attr.put(m_name_repeat, line1);
      retval |= writeCell();
      m_attr = attr;
      repeat -= 2;
      while(repeat-- > 0) {
        retval |= writeCell();
      }
      break;
    case FORMULA:
      // Writes the previous cell, then starts one that has only the formula attribute and no text.
      retval |= writeCell();
      m_attr = new Bag();
      m_attr.put(m_name_formula, unquote(line2));
      m_cell = null;
      break;
    case MERGE:
      retval |= writeCell();
      m_attr = new Bag();
      m_attr.put(m_name_origin, unquote(line2));
      m_cell = null;
      break;
    case RPT:
      // Adds a format attribute to the pending cell, so a pending cell must exist.
      if(m_attr.isEmpty() && m_cell == null)
        throw new InvalidFormatException(Translate.format("dif.ife12", "-3"));
      m_attr.put(m_name_format, unquote(line2));
      break;
    case BOT:
      if(!line2.equals("BOT"))
        throw new InvalidFormatException(Translate.format("dif.ife13", who(), "-1", "BOT|EOD"));
      // Writes the pending cell and closes the open row before starting a new one.
      if(m_inTuple) {
        writeCell();
        m_attr = new Bag();
        m_cell = null;
    	m_xw.endElement(); // Row
        m_inTuple = false;
        retval = true;
        }
      if(line2.equals("BOT")) {
        m_inTuple = true;
        writeCell();
        m_attr = new Bag();
        m_cell = null;
    	m_xw.startElement(m_name_row);
        retval = true;
        }
      break;
    case VECTOR:
      if( ! (line2.equals("V") || line2.equals("NA") || line2.equals("ERROR") ||
             line2.equals("TRUE") || line2.equals("FALSE"))) 
          throw new InvalidFormatException(Translate.format("dif.ife14", who(), "0",
                                           "V|NA|ERROR|TRUE|FALSE"));
      retval |= writeCell();
      m_attr = new Bag();
      m_cell = null;
      // TRUE gives 1 and FALSE gives 0, each with a flag attribute. NA and ERROR get only a flag
      // attribute and no text.
      if(line2.equals("TRUE"))    line1 = "1";
      if(line2.equals("FALSE") ||
         line2.equals("NA") || line2.equals("ERROR"))  line1 = "0";
      if(line2.equals("V")) {
        // Uses the result of DIF.exponent when it is not null, and otherwise the raw number.
        m_cell = DIF.exponent(line1);
        if(m_cell == null) 
          m_cell = line1;
        }
      else if(line2.equals("TRUE") || line2.equals("FALSE")) {
        m_attr.put(m_name_flag, line2);
        m_cell = line1;
        }
      else
        m_attr.put(m_name_flag, line2);
      break;
    case TUPLE:
      if(line2.length() < 2  ||
         line2.charAt(0)  != '"' ||
         line2.charAt(line2.length()-1) != '"') 
        throw new InvalidFormatException(Translate.format("dif.ife15", who(), "1"));
      retval |= writeCell();
      m_attr = new Bag();
      // Doubled quotes collapse to one, so a quoted a""b becomes a"b.
      m_cell = unquote(line2).replace("\"\"", "\"");
      break;
    }   
  // True when this item wrote a cell or opened or closed a row.
  return retval;
  }


/**
 * Returns false and writes nothing when the cell has no text and every attribute is null or empty.
 */
private boolean writeCell() throws Exception {
  if(m_cell == null && m_attr.isEmpty())
    return false; // Cell has no useful information.
     
  boolean empty = true;
  Iterator<String> e = m_attr.iterator();
  // Stops at the first attribute whose value is not empty.
  while(empty && e.hasNext()) {
    String name = e.next();
    String value = m_attr.get(name);
    empty = value == null || value.length() == 0;
    }
  if(m_cell == null && empty) {
    return false; // Cell has no value and no attributes.
    }
   
  // We have some useful information so write the cell.
  m_xw.startElement(m_name_column);
  e = m_attr.iterator();
  while(e.hasNext()) {
    String name = e.next();
    String value = m_attr.get(name);
    if(value != null && value.length() > 0) {
	  m_xw.attribute(name, value);
      }
    }
  if(m_cell != null) {
	m_xw.characters(m_cell);
    }        
  m_xw.endElement();
  return true;
  }
}
