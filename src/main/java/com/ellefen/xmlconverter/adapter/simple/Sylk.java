/*
 * Converts SYLK spreadsheet text into an XML grid of file, row and column elements, converts such
 * XML back into SYLK, and can write a fixed XML Schema for the grid. Reading goes through next(),
 * which either runs everything() once over the source lines, with SylkCursor holding the parse
 * state, or writes the schema through nextXsd() after initToXsd. Writing goes through SylkHandler:
 * it takes XML events, spools each finished row to a byte buffer, and at the end writes ID, P, B,
 * F and C records followed by E. tokenize, fromExcel and toExcel share the rules for doubled
 * semicolons and escape-led character sequences, and readRow reads the spooled rows back.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.ByteBridge;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Both reading directions share one instance. initToXml and initToXsd each set one of m_cursor or
 * m_xsd and clear the other, and next() chooses the direction only by testing m_cursor for null.
 */
public class Sylk extends AdapterBase{
   /**
    * Parse state for one SYLK-to-XML run. It is non-null only from initToXml until the next
    * initToXsd, and while it is set, next() takes the SYLK-to-XML path.
    */
   private SylkCursor m_cursor;
   public String getUrlName(){return "SYLK";}
   public String getDescription(){return "Symbolic Link Format";}
   public String getExtensions(){return "slk,sylk";}
   public String getNativeEncodingString(){return "cp850";}
   public boolean canToXsd(){return true;}
   /**
    * nextXsd writes a fixed schema without reading any input, so no source is needed to produce
    * it.
    */
   public boolean requiresSourceForSchema(){return false;}

   /**
    * Gives each XML run a fresh cursor bound to the given writer. Clearing m_xsd drops any schema
    * writer left over from an earlier initToXsd.
    */
   protected void initToXml(XWriter xw){
      m_cursor = new SylkCursor(this, xw);
      m_xsd = null;
   }

   /**
    * Returns true once, after doing the whole conversion in that single call, and false on later
    * calls. When there is no cursor it defers to nextXsd, which also returns true only once.
    */
   public boolean next() throws Exception{
      if(m_cursor == null)
         return nextXsd();
      else if(m_cursor.eof())
         return false;
      else{
         everything();
         return true;
      }
   }

   /**
    * Holds the state of one SYLK-to-XML run: a reader opened on first use, a line counter, the
    * current cell position that F and C records move, the largest X and Y seen, the producer name,
    * the patterns and a sparse cell map.
    */
   private class SylkCursor{
      private BufferedReader m_br;
      /**
       * m_x and m_y persist between records, so a C record that omits X or Y reuses the last
       * value. m_width and m_height only ever grow, to the largest column and row seen.
       */
      private int m_line, m_x, m_y, m_width, m_height;
      private String m_producer;
      /**
       * Insertion-ordered set, so patterns are later written in first-seen order and a repeated P
       * record adds nothing.
       */
      private Set<String> m_pattern;
      /**
       * Sparse cell map keyed by the text "x,y" with 1-based coordinates. A cell that was never
       * set reads back as null and becomes an empty column element.
       */
      private Map<String,String> m_grid;
      private XWriter m_xw;
      private Sylk m_parent;
      public SylkCursor(Sylk parent, XWriter xw){
         m_parent = parent;
         m_xw = xw;
         m_br = null;
         m_line = 0;
         m_x = 0;
         m_y = 0;
         m_width = 0;
         m_height = 0;
         m_producer = null;
         m_pattern = new LinkedHashSet<String>();
         m_grid = new HashMap<String,String>();
      }
      public XWriter getXMLWriter(){
         return m_xw;
      }
      /**
       * Reports true as soon as any line has been read, not when input runs out. readLine counts
       * even the final read that returns null, so after everything() this is true even for an
       * empty source.
       */
      public boolean eof(){
         return m_line > 0;
      }
      public String readLine() throws IOException{
         if(m_br == null)
            m_br = m_parent.getSourceAsCharacterStream();
         m_line++;
         return m_br.readLine();
      }
      public int getLine(){
         return m_line;
      }
      /**
       * Parses the X field and clamps it to at least 1, so X0 lands in column 1. The width grows
       * to the largest column seen; for example, X3 followed by X5 leaves the width at 5, and a
       * later X2 leaves it unchanged.
       */
      public void setX(String x){
         m_x = com.ellefen.xmlconverter.utilities.Numbers.toInteger(x);
         if(m_x < 1)
            m_x = 1;
         if(m_width < m_x)
            m_width = m_x;
      }
      /**
       * Same rule as setX applied to rows: values below 1 become row 1, and the height keeps the
       * largest Y seen.
       */
      public void setY(String y){
         m_y = com.ellefen.xmlconverter.utilities.Numbers.toInteger(y);
         if(m_y < 1)
            m_y = 1;
         if(m_height < m_y)
            m_height = m_y;
      }
      public int getWidth(){
         return m_width;
      }
      public int getHeight(){
         return m_height;
      }
      public void setProducer(String producer){
         m_producer = producer;
      }
      public String getProducer(){
         return m_producer;
      }
      public void addPattern(String pattern){
         if(m_pattern.contains(pattern))
            return;
         m_pattern.add(pattern);
      }
      public Iterator<String> getPatternIterator(){
         return m_pattern.iterator();
      }
      /**
       * Stores the value at the current cursor position and replaces any earlier value there;
       * after X3 and Y2 the key is "3,2". A null value, from a C record without K, still takes a
       * map entry and reads back as null like an unset cell.
       */
      public void setCell(String value){
         m_grid.put(m_x+","+m_y, value);
      }
      public String getCell(int x, int y){
         return m_grid.get(x+","+y);
      }
   }

   /**
    * Reads every source line and writes the whole XML document in one pass. The first token of a
    * record selects the action: ID opens the file element, F and C move the cursor, C also stores
    * a cell, P adds a pattern, B is ignored, E stops reading, and any other record type is
    * skipped. The grid is written only after reading ends, because the width and height are known
    * only then.
    */
   private void everything() throws Exception{
      // The three names are looked up in the name table once, before the loop, rather than once
      // for each element written.
      String sylkPatternName = getNameTable().internString("sylk_pattern");
      String rowName = getNameTable().internString("row");
      String columnName = getNameTable().internString("column");
      while(true){
         String line = m_cursor.readLine();
         if(line == null)
            break;
         if(line.length() == 0)
            continue;
         // For example, "C;Y2;X3;K5" gives the tokens C, Y2, X3 and K5, so first holds the record
         // type.
         ArrayList<String> tokens = tokenize(line);
         String first = tokens.get(0);
         if(m_cursor.getLine() == 1 && !first.equals("ID")){
            throw new InvalidFormatException(Translate.format("simple.sylk!1"));
         }
         if(first.equals("E")){
            break;
         }else if(first.equals("ID")){
            if(m_cursor.getLine() != 1)
               throw new InvalidFormatException(Translate.format("simple.sylk!2"));
            for(int i = 0; i<tokens.size(); i++){
               String token = tokens.get(i);
               if(token.startsWith("P")){
                  m_cursor.setProducer(fromExcel(true, token.substring(1)));
               }
            }
            // The file element stays open until the end of everything(). Patterns and rows are all
            // written inside it.
            m_cursor.getXMLWriter().startElement(getNameTable().internString("file"));
            if(m_cursor.getProducer() != null)
               m_cursor.getXMLWriter().attribute(getNameTable().internString("producer"), m_cursor.getProducer());
         }else if(first.equals("F")){
            // F records only move the cursor here. Their other fields are ignored, but a move
            // still enlarges the width and height and so the grid written later.
            for(int i = 0; i<tokens.size(); i++){
               String token = tokens.get(i);
               if(token.startsWith("X")){
                  m_cursor.setX(token.substring(1));
               }else if(token.startsWith("Y")){
                  m_cursor.setY(token.substring(1));
               }
            }
         }else if(first.equals("B")){
         }else if(first.equals("C")){
            // value stays null when the record has no K field, and null is then stored for the
            // cell.
            String value = null;
            for(int i = 0; i<tokens.size(); i++){
               String token = tokens.get(i);
               if(token.startsWith("X")){
                  m_cursor.setX(token.substring(1));
               }else if(token.startsWith("Y")){
                  m_cursor.setY(token.substring(1));
               }else if(token.startsWith("K")){
                  // A K value wrapped in double quotes is text: the quotes are stripped and the
                  // content decoded, so K"abc" gives abc. Anything else, such as K12.5, is kept
                  // verbatim after the K. A bare K" has length 2 and fails the length test, so the
                  // lone quote is kept.
                  if(token.length() > 2 && token.charAt(1)=='"' && token.charAt(token.length()-1)=='"')
                     value = fromExcel(true,token.substring(2,token.length()-1));
                  else
                     value = token.substring(1);
               }
            }
            m_cursor.setCell(value);
         }else if(first.equals("P")){
            // The pattern text is taken from the raw line after its first two characters, not from
            // the tokens, and decoded with semi false. Semicolons in it therefore stay as written.
            m_cursor.addPattern(fromExcel(false, line.substring(2)));
         }
      }
      // Patterns are written in first-seen order as processing instructions with the interned
      // sylk_pattern target. SylkHandler.processingInstruction selects them by that target when
      // converting back.
      Iterator<String> i = m_cursor.getPatternIterator();
      while(i.hasNext())
         m_cursor.getXMLWriter().processingInstruction(sylkPatternName, i.next());
      // Every row from 1 to the height gets every column from 1 to the width, so the output is a
      // dense rectangle. If the largest Y is 2 and the largest X is 3, six column elements are
      // written, and cells that were never set are empty.
      for(int y = 1; y<=m_cursor.getHeight(); y++){
         m_cursor.getXMLWriter().startElement(rowName);
         for(int x = 1; x<=m_cursor.getWidth(); x++){
            m_cursor.getXMLWriter().startElement(columnName);
            String cell = m_cursor.getCell(x,y);
            if(cell != null){
               m_cursor.getXMLWriter().characters(cell);
            }
            m_cursor.getXMLWriter().endElement();
         }
         m_cursor.getXMLWriter().endElement();
      }
      // Closes the file element that the ID record opened.
      m_cursor.getXMLWriter().endElement();
   }

   /**
    * Splits a record line on single semicolons. A doubled semicolon becomes one literal semicolon
    * in the current field. An escape character whose second following character is ';' is copied
    * together with both following characters, so that semicolon does not split the field. A
    * separator with nothing collected adds no token, so empty fields disappear. Example:
    * C;X1;K"a;;b" gives C, X1 and K"a;b".
    */
   private ArrayList<String> tokenize(String line){
      ArrayList<String> tokens = new ArrayList<String>();
      StrBuilder sb = null;
      for(int i = 0; i<line.length(); i++){
         char c = line.charAt(i);
         // The i+2 bound keeps charAt in range. An escape character too close to the end of the
         // line, or not followed by ';' two places on, is handled as an ordinary character.
         if(c == 27 && i+2 < line.length() && line.charAt(i+2) == ';'){
            if(sb == null)
               sb = new StrBuilder(line.substring(i,i+3));
            else
               sb.append(line.substring(i,i+3));
            // Together with the loop's own increment, this moves past all three copied characters.
            i += 2;
         }else if(c == ';'){
            // A pair of semicolons adds one ';' to the field and i++ skips the second one, so the
            // pair never ends a field.
            if((i+1) < line.length() && line.charAt(i+1)==';'){
               if(sb == null)sb = new StrBuilder();
               sb.append(';');
               i++;
            }else{
               // A single semicolon closes the current field, and sb is reset so the next
               // character starts a new field.
               if(sb != null)
                  tokens.add(sb.toString());
               sb = null;
            }
         }else{
            if(sb == null) sb = new StrBuilder();
            sb.append(c);
         }
      }
      // The last field has no separator after it, so it is added here.
      if(sb != null) tokens.add(sb.toString());
      return tokens;
   }

   /**
    * Each call returns a new handler, so the counters and spool of one XML-to-SYLK run do not
    * carry into the next.
    */
   protected XHandler getXHandlerImpl(){
      return new SylkHandler(this);
   }

   /**
    * Turns XML events for a three-level tree into SYLK text, counting depth and ignoring element
    * names. Depth 1 supplies the producer attribute, depth 2 collects one row's cells, and depth 3
    * collects one cell's text. Finished rows are spooled as UTF-8 to a ByteBridge, because the
    * header records need the final row count, column count and widths. endDocument then replays
    * the spool as C records.
    */
   private class SylkHandler extends XHandlerBase{
      private Writer m_out;
      /**
       * UTF-8 writer over m_cache. Each finished row is written here because the B record, which
       * needs the totals, must come before any cell.
       */
      private Writer m_spool = null;
      private String sylk_producer = null;
      /**
       * m_max_rows counts finished rows, and m_max_cols is the largest number of cells seen in any
       * row.
       */
      private int m_max_cols = 0, m_max_rows = 0;
      private ArrayList<StrBuilder> m_cols = null;
      private StrBuilder m_value = null;
      /**
       * Indexed by 1-based column number, so index 0 is never set. Each entry is overwritten by
       * the length of the latest value in that column, so the last row seen wins.
       */
      private ArrayList<Integer> m_width = new ArrayList<Integer>();
      private ByteBridge m_cache;
      /**
       * Pattern data in arrival order, with duplicates kept. Each entry becomes one P record.
       */
      private ArrayList<String> m_pattern = new ArrayList<String>();
      private int m_depth = 0;
      /**
       * These flags make startDocument and endDocument run once each, whether the parser calls
       * them or the depth checks in startElement and endElement do.
       */
      private boolean m_bof = true, m_eof = false;
      private Sylk m_parent;

      public SylkHandler(Sylk parent){
         m_parent = parent;
      }

      /**
       * Opens the result stream and the spool. If building the spool fails, the partly built cache
       * is released before the exception is rethrown.
       */
      @Override
      public void startDocument() throws Exception{
         if(!m_bof) return;
         m_bof = false;
         m_out = m_parent.getResultAsCharacterStream();
         try{
            m_cache = new ByteBridge();
            m_spool = new OutputStreamWriter(m_cache.getOutputStream(), "utf-8");
         }catch(Exception e){
            closeCache();
            throw e;
         }
      }

      /**
       * Closes the spool writer and ignores errors from that close, then closes the cache. Both
       * fields are set to null, so a second call does nothing.
       */
      protected void closeCache(){
         if(m_spool != null){
            try{m_spool.close();}catch(Exception e){ }
         }
         if(m_cache != null) m_cache.close();
         m_cache = null;
         m_spool = null;
      }
      
      @Override
      public void startElement(java.lang.String namespaceURI, java.lang.String localName, java.lang.String qName, Attributes atts) throws Exception{
         if(m_depth == 0) startDocument();
         switch(++m_depth){
            case 1:
               sylk_producer = atts.getValue("producer");
               // An empty producer counts as absent, so endDocument uses its default name instead.
               if(sylk_producer != null && sylk_producer.length() == 0) sylk_producer = null;
               break;
            case 2:
               m_cols = new ArrayList<StrBuilder>();
               break;
            case 3:
               // A fresh or cleared buffer collects this cell's text through characters().
               if(m_value == null) m_value = new StrBuilder();
               else m_value.setLength(0);
               break;
         }
      }
      
      @Override
      public void endElement(java.lang.String namespaceURI, java.lang.String localName, java.lang.String qName) throws Exception{
         switch(m_depth){
            case 2:
               // spooled row: cell count line, then per cell '+', a length line and the value, or '-' for a missing one
               m_spool.write(Integer.toString(m_cols.size()));
               m_spool.write('\n');
               for(int i = 0; i<m_cols.size(); i++){
                  if(m_cols.get(i) == null){
                     m_spool.write('-');
                  }else
                     m_spool.write("+"+m_cols.get(i).length()+"\n"+m_cols.get(i));
               }
               m_max_rows++;
               m_cols = null;
               break;
            case 3:
               // Cells are added in document order. The 1-based column number is the row's size
               // after the add, so the third cell is column 3 and its length goes to m_width index
               // 3.
               m_cols.add(m_value);
               int column = m_cols.size();
               int width = m_value.length();
               while(m_width.size() <= column) m_width.add(null);
               m_width.set(column, width);
               // Keeps the widest row's cell count for the B record and for the column loop in
               // endDocument.
               if(column >= m_max_cols) m_max_cols = column;
               break;
         }      
         // Clearing m_value after every element stops characters() from collecting text outside a
         // cell, such as whitespace between rows.
         m_value = null;
         m_depth--;
         // Closing the root element triggers endDocument directly, without waiting for the
         // parser's own call.
         if(m_depth == 0) endDocument();
      }
      
      @Override
      public void characters(char[] ch, int start, int length){
         // Text is appended only while a cell buffer is open, that is, after a depth-3 start and
         // before the next end tag.
         if(m_value != null) m_value.append(ch, start, length);
      }
      
      /**
       * Writes the whole SYLK output in the order ID, P, B, F;W, C, E. It runs once. The finally
       * block releases the spool and calls OnInputFinished even when writing fails.
       */
      @Override
      public void endDocument() throws Exception{
         if(m_eof) return;
         m_eof = true;
         try{
            // With no producer a fixed default name is written. A given producer is encoded so
            // that semicolons are doubled and not read as field separators.
            if(sylk_producer == null){
               sylk_producer = "DataDirect_XML_Converters";
            }else{
               sylk_producer = toExcel(true, sylk_producer);
            }
            // The header line is "ID;P", the producer, then ";N;E".
            m_out.write("ID;P");
            m_out.write(sylk_producer);
            m_out.write(";N;E");
            m_out.write(m_parent.getEndOfLine());
            for(int i = 0; i<m_pattern.size(); i++){
               m_out.write("P;");
               m_out.write(toExcel(false, m_pattern.get(i)));
               m_out.write(m_parent.getEndOfLine());
            }
            // The B record gives rows after Y and columns after X. When both are positive a
            // zero-based D extent follows, so 2 rows and 3 columns give "B;Y2;X3;D0 0 1 2", and an
            // empty document gives "B;Y0;X0".
            m_out.write("B;Y");
            m_out.write(Integer.toString(m_max_rows));
            m_out.write(";X");
            m_out.write(Integer.toString(m_max_cols));
            if(m_max_rows > 0 && m_max_cols > 0){
               m_out.write(";D0 0 ");
               m_out.write(Integer.toString(m_max_rows - 1));
               m_out.write(' ');
               m_out.write(Integer.toString(m_max_cols - 1));
            }
            m_out.write(m_parent.getEndOfLine());
            // Merges runs of adjacent columns with equal recorded widths into one F;W record.
            // Trace with widths [null,5,5,3]: at x=1, y advances past the second 5 and stops at
            // the 3, giving "F;W1 2 5". The loop then reaches x=3 and writes "F;W3 3 3".
            for(int x = 0; x<m_width.size(); x++){
               if(m_width.get(x) != null){
                  int wfrom = m_width.get(x), wto = 0, y = x + 1;
                  while(y<m_width.size() && m_width.get(y) != null){
                     wto = m_width.get(y);
                     if(wfrom != wto) break;
                     y++;
                  }
                  m_out.write("F;W");
                  m_out.write(Integer.toString(x));
                  m_out.write(' ');
                  x = y - 1;
                  m_out.write(Integer.toString(x));
                  m_out.write(' ');
                  m_out.write(m_width.get(x).toString());
                  m_out.write(m_parent.getEndOfLine());
               }
            }
            // The -1 line tells readRow that no rows follow. The spool writer is flushed and
            // closed before the cache is read back.
            m_spool.write("-1");
            m_spool.flush();
            m_spool.close();
            BufferedReader spoolReader = new BufferedReader(new InputStreamReader(m_cache.getInputStream(), "utf-8"));
            // lastx and lasty hold the zero-based coordinates of the last C record written, so an
            // unchanged Y or X is left out. Starting at -1 forces the first record to carry both.
            int lastx = -1, lasty = -1, y = 0, x;
            while(true){
               ArrayList<String> a = readRow(spoolReader);
               if(a == null) break;
               // Loops to m_max_cols so shorter rows are padded with null. Missing cells produce
               // no C record.
               for(x = 0; x<m_max_cols; x++){
                  String cell = (x<a.size()) ? a.get(x) : null;
                  if(cell != null){
                     m_out.write("C");
                     // For example, two cells in row 0 at x 0 and 1 give "C;Y1;X1;K..." then
                     // "C;X2;K...". A one-column grid gives "C;Y1;X1;K..." then "C;Y2;K...".
                     if(y != lasty){
                        lasty = y;
                        m_out.write(";Y");
                        m_out.write(Integer.toString(y+1));
                     }
                     if(x != lastx){
                        lastx = x;
                        m_out.write(";X");
                        m_out.write(Integer.toString(x+1));
                     }
                     // Decides whether the cell is written as a bare number or as quoted text. It
                     // allows an optional leading minus, digits and at most one dot, requires at
                     // least one digit, and rejects a leading zero unless the next character is a
                     // dot or the cell is just "0". "-12.5", "0.5" and ".5" are numeric; "007",
                     // "1-2", "1e5", "-" and "" become text.
                     boolean sawNegative = false, sawDecimal = false, sawDigit = false;
                     StrBuilder number = new StrBuilder();
                     for(int i = 0; i<cell.length()&&number != null; i++){
                        char c = cell.charAt(i);
                        if(c=='-' && sawNegative){
                           number = null;
                        }else if(i==0 && c=='-'){
                           sawNegative = true;
                        }else if(c=='-'){
                           number = null;
                        }else if(i==0 && c=='0' && cell.length()>1 && cell.charAt(1)!='.'){
                           number = null;
                        }else if(c=='.' && sawDecimal){
                           number = null;
                        }else if(c=='.'){
                           sawDecimal = true;
                        }else if(c>='0' && c<='9'){
                           sawDigit = true;
                        }else{
                           number = null;
                        }
                        if(number != null) number.append(c);
                     }
                     if(!sawDigit) number = null;
                     // Text cells are quoted and encoded with semi true, so a;b is written as
                     // K"a;;b".
                     if(number == null || number.length() == 0){
                        m_out.write(";K\"");
                        m_out.write(toExcel(true, cell));
                        m_out.write('"');
                     }else{
                        m_out.write(";K");
                        m_out.write(number.toString());
                     }
                     m_out.write(m_parent.getEndOfLine());
                  }
               }
               // y counts every spooled row, including rows without cells, so later rows keep
               // their positions.
               y++;
            }
            // The E record ends the SYLK output, matching the record that stops everything() when
            // reading.
            m_out.write("E");
            m_out.write(m_parent.getEndOfLine());
            m_out.flush();
            spoolReader.close();
            return;
         }finally{
            closeCache();
            m_parent.OnInputFinished();
         }         
      }

      /**
       * Only instructions whose target starts with sylk_pattern and that carry non-empty data are
       * kept. Each becomes one P record, and any other instruction is ignored.
       */
      @Override
      public void processingInstruction(String target, String data){
         if(target.startsWith("sylk_pattern") && data != null && data.length() > 0)
            m_pattern.add(data);
      }
   }
   
   /**
    * Encodes text for SYLK output. A first scan stops at the first character that needs work: a
    * semicolon when semi is true, or any character above '~'. If there is none, the input is
    * returned unchanged. Otherwise the text is rebuilt: semicolons are doubled when semi is true
    * and kept single when it is false, each listed character becomes an escape character followed
    * by two or three printable characters, and everything else is copied. With semi true, "a;b"
    * becomes "a;;b".
    */
   private static String toExcel(boolean semi, String value){
      boolean needed = false;
      int length = value.length(), i = 0;
      char c = 0;
      while(i < length && !needed){
         c = value.charAt(i);
         // One hit is enough to require the rebuild, so the scan ends as soon as needed becomes
         // true.
         needed = (semi && c == ';') || c > '~';
         i++;
      }
      if(!needed) return value;
      // The builder is sized to the input length. The output can be longer, because doubled
      // semicolons and escape sequences add characters.
      StrBuilder sb = new StrBuilder(length);
      for(int j = 0; j<length; j++){
         char ch = value.charAt(j);
         switch(ch){
            case ';':
               sb.append(semi ? ";;" : ";");
               break;
            case (char) 0x7F:
               sb.append("\u001b'?");
               break;
            case (char) 0xA0:
               sb.append("\u001b*0");
               break;
            case (char) 0xA1:
               sb.append("\u001bN!");
               break;
            case (char) 0xA2:
               sb.append("\u001bN\"");
               break;
            case (char) 0xA3:
               sb.append("\u001bN#");
               break;
            case (char) 0xA4:
               sb.append("\u001bN(");
               break;
            case (char) 0xA5:
               sb.append("\u001bN%");
               break;
            case (char) 0xA6:
               sb.append("\u001b*6");
               break;
            case (char) 0xA7:
               sb.append("\u001bN'");
               break;
            case (char) 0xA8:
               sb.append("\u001bNH ");
               break;
            case (char) 0xA9:
               sb.append("\u001bNS");
               break;
            case (char) 0xAA:
               sb.append("\u001bNc");
               break;
            case (char) 0xAB:
               sb.append("\u001bN+");
               break;
            case (char) 0xAC:
               sb.append("\u001b*<");
               break;
            case (char) 0xAD:
               sb.append("\u001b*=");
               break;
            case (char) 0xAE:
               sb.append("\u001bNR");
               break;
            case (char) 0xAF:
               sb.append("\u001b*?");
               break;
            case (char) 0xB0:
               sb.append("\u001bN0");
               break;
            case (char) 0xB1:
               sb.append("\u001bN1");
               break;
            case (char) 0xB2:
               sb.append("\u001bN2");
               break;
            case (char) 0xB3:
               sb.append("\u001bN3");
               break;
            case (char) 0xB4:
               sb.append("\u001bNB ");
               break;
            case (char) 0xB5:
               sb.append("\u001bN5");
               break;
            case (char) 0xB6:
               sb.append("\u001bN6");
               break;
            case (char) 0xB7:
               sb.append("\u001bN7");
               break;
            case (char) 0xB8:
               sb.append("\u001b+8");
               break;
            case (char) 0xB9:
               sb.append("\u001bNQ");
               break;
            case (char) 0xBA:
               sb.append("\u001bNk");
               break;
            case (char) 0xBB:
               sb.append("\u001bN;");
               break;
            case (char) 0xBC:
               sb.append("\u001bN<");
               break;
            case (char) 0xBD:
               sb.append("\u001bN=");
               break;
            case (char) 0xBE:
               sb.append("\u001bN>");
               break;
            case (char) 0xBF:
               sb.append("\u001bN?");
               break;
            case (char) 0xC0:
               sb.append("\u001bNAA");
               break;
            case (char) 0xC1:
               sb.append("\u001bNBA");
               break;
            case (char) 0xC2:
               sb.append("\u001bNCA");
               break;
            case (char) 0xC3:
               sb.append("\u001bNDA");
               break;
            case (char) 0xC4:
               sb.append("\u001bNHA");
               break;
            case (char) 0xC5:
               sb.append("\u001bNJA");
               break;
            case (char) 0xC6:
               sb.append("\u001bNa");
               break;
            case (char) 0xC7:
               sb.append("\u001bNKC");
               break;
            case (char) 0xC8:
               sb.append("\u001bNAE");
               break;
            case (char) 0xC9:
               sb.append("\u001bNBE");
               break;
            case (char) 0xCA:
               sb.append("\u001bNCE");
               break;
            case (char) 0xCB:
               sb.append("\u001bNHE");
               break;
            case (char) 0xCC:
               sb.append("\u001bNAI");
               break;
            case (char) 0xCD:
               sb.append("\u001bNBI");
               break;
            case (char) 0xCE:
               sb.append("\u001bNCI");
               break;
            case (char) 0xCF:
               sb.append("\u001bNHI");
               break;
            case (char) 0xD0:
               sb.append("\u001bNb");
               break;
            case (char) 0xD1:
               sb.append("\u001bNDN");
               break;
            case (char) 0xD2:
               sb.append("\u001bNAO");
               break;
            case (char) 0xD3:
               sb.append("\u001bNBO");
               break;
            case (char) 0xD4:
               sb.append("\u001bNCO");
               break;
            case (char) 0xD5:
               sb.append("\u001bNDO");
               break;
            case (char) 0xD6:
               sb.append("\u001bNHO");
               break;
            case (char) 0xD7:
               sb.append("\u001b-7");
               break;
            case (char) 0xD8:
               sb.append("\u001bNi");
               break;
            case (char) 0xD9:
               sb.append("\u001bNAU");
               break;
            case (char) 0xDA:
               sb.append("\u001bNBU");
               break;
            case (char) 0xDB:
               sb.append("\u001bNCU");
               break;
            case (char) 0xDC:
               sb.append("\u001bNHU");
               break;
            case (char) 0xDD:
               sb.append("\u001b-=");
               break;
            case (char) 0xDE:
               sb.append("\u001bNl");
               break;
            case (char) 0xDF:
               sb.append("\u001bN{");
               break;
            case (char) 0xE0:
               sb.append("\u001bNAa");
               break;
            case (char) 0xE1:
               sb.append("\u001bNBa");
               break;
            case (char) 0xE2:
               sb.append("\u001bNCa");
               break;
            case (char) 0xE3:
               sb.append("\u001bNDa");
               break;
            case (char) 0xE4:
               sb.append("\u001bNHa");
               break;
            case (char) 0xE5:
               sb.append("\u001bNJa");
               break;
            case (char) 0xE6:
               sb.append("\u001bNq");
               break;
            case (char) 0xE7:
               sb.append("\u001bNKc");
               break;
            case (char) 0xE8:
               sb.append("\u001bNAe");
               break;
            case (char) 0xE9:
               sb.append("\u001bNBe");
               break;
            case (char) 0xEA:
               sb.append("\u001bNCe");
               break;
            case (char) 0xEB:
               sb.append("\u001bNHe");
               break;
            case (char) 0xEC:
               sb.append("\u001bNAi");
               break;
            case (char) 0xED:
               sb.append("\u001bNBi");
               break;
            case (char) 0xEE:
               sb.append("\u001bNCi");
               break;
            case (char) 0xEF:
               sb.append("\u001bNHi");
               break;
            case (char) 0xF0:
               sb.append("\u001bNs");
               break;
            case (char) 0xF1:
               sb.append("\u001bNDn");
               break;
            case (char) 0xF2:
               sb.append("\u001bNAo");
               break;
            case (char) 0xF3:
               sb.append("\u001bNBo");
               break;
            case (char) 0xF4:
               sb.append("\u001bNCo");
               break;
            case (char) 0xF5:
               sb.append("\u001bNDo");
               break;
            case (char) 0xF6:
               sb.append("\u001bNHo");
               break;
            case (char) 0xF7:
               sb.append("\u001b/7");
               break;
            case (char) 0xF8:
               sb.append("\u001bNy");
               break;
            case (char) 0xF9:
               sb.append("\u001bNAu");
               break;
            case (char) 0xFA:
               sb.append("\u001bNBu");
               break;
            case (char) 0xFB:
               sb.append("\u001bNCu");
               break;
            case (char) 0xFC:
               sb.append("\u001bNHu");
               break;
            case (char) 0xFD:
               sb.append("\u001b/=");
               break;
            case (char) 0xFE:
               sb.append("\u001bN|");
               break;
            case (char) 0xFF:
               sb.append("\u001bNHy");
               break;
            case (char) 0x152:
               sb.append("\u001bNj");
               break;
            case (char) 0x153:
               sb.append("\u001bNz");
               break;
            case (char) 0x192:
               sb.append("\u001b(3");
               break;
            case (char) 0x201A:
               sb.append("\u001b(2");
               break;
            case (char) 0x201E:
               sb.append("\u001b(4");
               break;
            case (char) 0x2026:
               sb.append("\u001b(5");
               break;
            case (char) 0x2020:
               sb.append("\u001b(6");
               break;
            case (char) 0x2021:
               sb.append("\u001b(7");
               break;
            case (char) 0x2C6:
               sb.append("\u001b(8");
               break;
            case (char) 0x2030:
               sb.append("\u001b(9");
               break;
            case (char) 0x160:
               sb.append("\u001b(:");
               break;
            case (char) 0x2039:
               sb.append("\u001b(;");
               break;
            case (char) 0x17D:
               sb.append("\u001b(>");
               break;
            case (char) 0x2018:
               sb.append("\u001b)1");
               break;
            case (char) 0x2019:
               sb.append("\u001b)2");
               break;
            case (char) 0x201C:
               sb.append("\u001b)3");
               break;
            case (char) 0x201D:
               sb.append("\u001b)4");
               break;
            case (char) 0x2022:
               sb.append("\u001b)5");
               break;
            case (char) 0x2013:
               sb.append("\u001b)6");
               break;
            case (char) 0x2014:
               sb.append("\u001b)7");
               break;
            case (char) 0x2DC:
               sb.append("\u001b)8");
               break;
            case (char) 0x2122:
               sb.append("\u001b)9");
               break;
            case (char) 0x203A:
               sb.append("\u001b);");
               break;
            case (char) 0x161:
               sb.append("\u001b):");
               break;
            case (char) 0x17E:
               sb.append("\u001b)>");
               break;
            case (char) 0x178:
               sb.append("\u001b)?");
               break;
            case (char) 0x20AC:
               sb.append("\u001b(0");
               break;
            // Characters without an entry are copied as they are, including those above '~' that
            // the table does not list.
            default:
               sb.append(ch);
               break;
         }
      }
      return sb.toString();
   }
   /**
    * Reads back one row in the format that SylkHandler.endElement writes. The first line is the
    * cell count, and -1 marks the end after the last row, in which case null is returned. For each
    * cell one character is read: '-' stores null for a missing cell, and otherwise the rest of the
    * cell is read by AdapterHelpers.readSpooledText.
    */
   private static ArrayList<String> readRow(BufferedReader in) throws IOException {
      int loop = Numbers.toInteger(in.readLine());
      if(loop == -1) return null;
      ArrayList<String> crow = new ArrayList<String>();
      while (loop-- > 0)
         if(in.read() == '-')
            crow.add(null);
         else
            crow.add(AdapterHelpers.readSpooledText(in));
      return crow;
   }


   /**
    * Decodes SYLK text. With semi true, a doubled semicolon collapses to one, so "a;;b" becomes
    * "a;b". An escape character starts a lookup on the next one or two characters. A matched
    * three-character sequence advances i by 2 and a four-character one by 3, and the loop's
    * increment skips the rest. An unmatched escape character is kept, and the characters after it
    * are copied normally.
    */
   private static String fromExcel(boolean semi, String value){
      int length = value.length();
      // Each pass of the loop appends exactly one character, so the output is never longer than
      // the input and the doubled capacity always suffices.
      StrBuilder sb = new StrBuilder(length << 1);
      for(int i = 0; i<length; i++){
         int first = value.charAt(i) & 0xffff,
             second = (i+1) < length ? (value.charAt(i+1) & 0xffff) : -1;
         // i++ skips the second semicolon of a pair. The first one is still appended just below.
         if(semi) if(first == ';' && second == ';') i++;
         if(first != 27)
            sb.append((char) first);
         else{
            int third = (i+2) < length ? (value.charAt(i+2) & 0xffff) : -1;
            int fourth = (i+3) < length ? (value.charAt(i+3) & 0xffff) : -1;
            // start records where the escape character was, so the check after the switch can tell
            // whether any case advanced i.
            int start = i;
            switch(second){
               case '\'':
                  switch(third){
                     case '?':
                        sb.append((char) 0x7F);
                        i += 2;
                        break;
                  }
                  break;
               case '(':
                  switch(third){
                     case '3':
                        sb.append((char) 0x192);
                        i += 2;
                        break;
                     case '2':
                        sb.append((char) 0x201A);
                        i += 2;
                        break;
                     case '4':
                        sb.append((char) 0x201E);
                        i += 2;
                        break;
                     case '5':
                        sb.append((char) 0x2026);
                        i += 2;
                        break;
                     case '6':
                        sb.append((char) 0x2020);
                        i += 2;
                        break;
                     case '7':
                        sb.append((char) 0x2021);
                        i += 2;
                        break;
                     case '8':
                        sb.append((char) 0x2C6);
                        i += 2;
                        break;
                     case '9':
                        sb.append((char) 0x2030);
                        i += 2;
                        break;
                     case ':':
                        sb.append((char) 0x160);
                        i += 2;
                        break;
                     case ';':
                        sb.append((char) 0x2039);
                        i += 2;
                        break;
                     case '>':
                        sb.append((char) 0x17D);
                        i += 2;
                        break;
                     case '0':
                        sb.append((char) 0x20AC);
                        i += 2;
                        break;
                  }
                  break;
               case ')':
                  switch(third){
                     case '1':
                        sb.append((char) 0x2018);
                        i += 2;
                        break;
                     case '2':
                        sb.append((char) 0x2019);
                        i += 2;
                        break;
                     case '3':
                        sb.append((char) 0x201C);
                        i += 2;
                        break;
                     case '4':
                        sb.append((char) 0x201D);
                        i += 2;
                        break;
                     case '5':
                        sb.append((char) 0x2022);
                        i += 2;
                        break;
                     case '6':
                        sb.append((char) 0x2013);
                        i += 2;
                        break;
                     case '7':
                        sb.append((char) 0x2014);
                        i += 2;
                        break;
                     case '8':
                        sb.append((char) 0x2DC);
                        i += 2;
                        break;
                     case '9':
                        sb.append((char) 0x2122);
                        i += 2;
                        break;
                     case ':':
                        sb.append((char) 0x161);
                        i += 2;
                        break;
                     case ';':
                        sb.append((char) 0x203A);
                        i += 2;
                        break;
                     case '>':
                        sb.append((char) 0x17E);
                        i += 2;
                        break;
                     case '?':
                        sb.append((char) 0x178);
                        i += 2;
                        break;
                  }
                  break;
               case '*':
                  switch(third){
                     case '0':
                        sb.append((char) 0xA0);
                        i += 2;
                        break;
                     case '6':
                        sb.append((char) 0xA6);
                        i += 2;
                        break;
                     case '<':
                        sb.append((char) 0xAC);
                        i += 2;
                        break;
                     case '=':
                        sb.append((char) 0xAD);
                        i += 2;
                        break;
                     case '?':
                        sb.append((char) 0xAF);
                        i += 2;
                        break;
                  }
                  break;
               case '-':
                  switch(third){
                     case '7':
                        sb.append((char) 0xD7);
                        i += 2;
                        break;
                     case '=':
                        sb.append((char) 0xDD);
                        i += 2;
                        break;
                  }
                  break;
               case '/':
                  switch(third){
                     case '7':
                        sb.append((char) 0xF7);
                        i += 2;
                        break;
                     case '=':
                        sb.append((char) 0xFD);
                        i += 2;
                        break;
                  }
                  break;
               case '+':
                  switch(third){
                     case '8':
                        sb.append((char) 0xB8);
                        i += 2;
                        break;
                  }
                  break;
               case 'N':
                  switch(third){
                     case '!':
                        sb.append((char) 0xA1);
                        i += 2;
                        break;
                     case '"':
                        sb.append((char) 0xA2);
                        i += 2;
                        break;
                     case '#':
                        sb.append((char) 0xA3);
                        i += 2;
                        break;
                     case '%':
                        sb.append((char) 0xA5);
                        i += 2;
                        break;
                     case '\'':
                        sb.append((char) 0xA7);
                        i += 2;
                        break;
                     case '(':
                        sb.append((char) 0xA4);
                        i += 2;
                        break;
                     case '+':
                        sb.append((char) 0xAB);
                        i += 2;
                        break;
                     case '0':
                        sb.append((char) 0xB0);
                        i += 2;
                        break;
                     case '1':
                        sb.append((char) 0xB1);
                        i += 2;
                        break;
                     case '2':
                        sb.append((char) 0xB2);
                        i += 2;
                        break;
                     case '3':
                        sb.append((char) 0xB3);
                        i += 2;
                        break;
                     case '5':
                        sb.append((char) 0xB5);
                        i += 2;
                        break;
                     case '6':
                        sb.append((char) 0xB6);
                        i += 2;
                        break;
                     case '7':
                        sb.append((char) 0xB7);
                        i += 2;
                        break;
                     case ';':
                        sb.append((char) 0xBB);
                        i += 2;
                        break;
                     case '<':
                        sb.append((char) 0xBC);
                        i += 2;
                        break;
                     case '=':
                        sb.append((char) 0xBD);
                        i += 2;
                        break;
                     case '>':
                        sb.append((char) 0xBE);
                        i += 2;
                        break;
                     case '?':
                        sb.append((char) 0xBF);
                        i += 2;
                        break;
                     // After N, the letters A, B, C, D, H, J and K need a fourth character to
                     // choose the result, so their matches advance i by 3. If the fourth character
                     // matches no case, i is unchanged and the escape character is kept.
                     case 'A':
                        switch(fourth){
                           case 'A':
                              sb.append((char) 0xC0);
                              i += 3;
                              break;
                           case 'E':
                              sb.append((char) 0xC8);
                              i += 3;
                              break;
                           case 'I':
                              sb.append((char) 0xCC);
                              i += 3;
                              break;
                           case 'O':
                              sb.append((char) 0xD2);
                              i += 3;
                              break;
                           case 'U':
                              sb.append((char) 0xD9);
                              i += 3;
                              break;
                           case 'a':
                              sb.append((char) 0xE0);
                              i += 3;
                              break;
                           case 'e':
                              sb.append((char) 0xE8);
                              i += 3;
                              break;
                           case 'i':
                              sb.append((char) 0xEC);
                              i += 3;
                              break;
                           case 'o':
                              sb.append((char) 0xF2);
                              i += 3;
                              break;
                           case 'u':
                              sb.append((char) 0xF9);
                              i += 3;
                              break;
                        }
                        break;
                     case 'B':
                        switch(fourth){
                           case ' ':
                              sb.append((char) 0xB4);
                              i += 3;
                              break;
                           case 'A':
                              sb.append((char) 0xC1);
                              i += 3;
                              break;
                           case 'E':
                              sb.append((char) 0xC9);
                              i += 3;
                              break;
                           case 'I':
                              sb.append((char) 0xCD);
                              i += 3;
                              break;
                           case 'O':
                              sb.append((char) 0xD3);
                              i += 3;
                              break;
                           case 'U':
                              sb.append((char) 0xDA);
                              i += 3;
                              break;
                           case 'a':
                              sb.append((char) 0xE1);
                              i += 3;
                              break;
                           case 'e':
                              sb.append((char) 0xE9);
                              i += 3;
                              break;
                           case 'i':
                              sb.append((char) 0xED);
                              i += 3;
                              break;
                           case 'o':
                              sb.append((char) 0xF3);
                              i += 3;
                              break;
                           case 'u':
                              sb.append((char) 0xFA);
                              i += 3;
                              break;
                        }
                        break;
                     case 'C':
                        switch(fourth){
                           case 'A':
                              sb.append((char) 0xC2);
                              i += 3;
                              break;
                           case 'E':
                              sb.append((char) 0xCA);
                              i += 3;
                              break;
                           case 'I':
                              sb.append((char) 0xCE);
                              i += 3;
                              break;
                           case 'O':
                              sb.append((char) 0xD4);
                              i += 3;
                              break;
                           case 'U':
                              sb.append((char) 0xDB);
                              i += 3;
                              break;
                           case 'a':
                              sb.append((char) 0xE2);
                              i += 3;
                              break;
                           case 'e':
                              sb.append((char) 0xEA);
                              i += 3;
                              break;
                           case 'i':
                              sb.append((char) 0xEE);
                              i += 3;
                              break;
                           case 'o':
                              sb.append((char) 0xF4);
                              i += 3;
                              break;
                           case 'u':
                              sb.append((char) 0xFB);
                              i += 3;
                              break;
                        }
                        break;
                     case 'D':
                        switch(fourth){
                           case 'A':
                              sb.append((char) 0xC3);
                              i += 3;
                              break;
                           case 'N':
                              sb.append((char) 0xD1);
                              i += 3;
                              break;
                           case 'O':
                              sb.append((char) 0xD5);
                              i += 3;
                              break;
                           case 'a':
                              sb.append((char) 0xE3);
                              i += 3;
                              break;
                           case 'n':
                              sb.append((char) 0xF1);
                              i += 3;
                              break;
                           case 'o':
                              sb.append((char) 0xF5);
                              i += 3;
                              break;
                        }
                        break;
                     case 'H':
                        switch(fourth){
                           case ' ':
                              sb.append((char) 0xA8);
                              i += 3;
                              break;
                           case 'A':
                              sb.append((char) 0xC4);
                              i += 3;
                              break;
                           case 'E':
                              sb.append((char) 0xCB);
                              i += 3;
                              break;
                           case 'I':
                              sb.append((char) 0xCF);
                              i += 3;
                              break;
                           case 'O':
                              sb.append((char) 0xD6);
                              i += 3;
                              break;
                           case 'U':
                              sb.append((char) 0xDC);
                              i += 3;
                              break;
                           case 'a':
                              sb.append((char) 0xE4);
                              i += 3;
                              break;
                           case 'e':
                              sb.append((char) 0xEB);
                              i += 3;
                              break;
                           case 'i':
                              sb.append((char) 0xEF);
                              i += 3;
                              break;
                           case 'o':
                              sb.append((char) 0xF6);
                              i += 3;
                              break;
                           case 'u':
                              sb.append((char) 0xFC);
                              i += 3;
                              break;
                           case 'y':
                              sb.append((char) 0xFF);
                              i += 3;
                              break;
                        }
                        break;
                     case 'J':
                        switch(fourth){
                           case 'A':
                              sb.append((char) 0xC5);
                              i += 3;
                              break;
                           case 'a':
                              sb.append((char) 0xE5);
                              i += 3;
                              break;
                        }
                        break;
                     case 'K':
                        switch(fourth){
                           case 'C':
                              sb.append((char) 0xC7);
                              i += 3;
                              break;
                           case 'c':
                              sb.append((char) 0xE7);
                              i += 3;
                              break;
                        }
                        break;
                     // These letters after N complete a three-character sequence on their own, so
                     // i advances by 2 as in the single-step cases above.
                     case 'Q':
                        sb.append((char) 0xB9);
                        i += 2;
                        break;
                     case 'R':
                        sb.append((char) 0xAE);
                        i += 2;
                        break;
                     case 'S':
                        sb.append((char) 0xA9);
                        i += 2;
                        break;
                     case 'a':
                        sb.append((char) 0xC6);
                        i += 2;
                        break;
                     case 'b':
                        sb.append((char) 0xD0);
                        i += 2;
                        break;
                     case 'c':
                        sb.append((char) 0xAA);
                        i += 2;
                        break;
                     case 'i':
                        sb.append((char) 0xD8);
                        i += 2;
                        break;
                     case 'j':
                        sb.append((char) 0x152);
                        i += 2;
                        break;
                     case 'k':
                        sb.append((char) 0xBA);
                        i += 2;
                        break;
                     case 'l':
                        sb.append((char) 0xDE);
                        i += 2;
                        break;
                     case 'q':
                        sb.append((char) 0xE6);
                        i += 2;
                        break;
                     case 's':
                        sb.append((char) 0xF0);
                        i += 2;
                        break;
                     case 'y':
                        sb.append((char) 0xF8);
                        i += 2;
                        break;
                     case 'z':
                        sb.append((char) 0x153);
                        i += 2;
                        break;
                     case '{':
                        sb.append((char) 0xDF);
                        i += 2;
                        break;
                     case '|':
                        sb.append((char) 0xFE);
                        i += 2;
                        break;
                  }
                  break;
            }
            // unknown escape sequence: keep the escape character itself
            if(start == i) sb.append((char) first);
         }
      }
      return sb.toString();
   }


   /**
    * Schema writer, set by initToXsd and cleared once the schema has been written, so nextXsd
    * produces output only once per init.
    */
   private XWriter m_xsd = null;
   /**
    * Wraps xw together with the adapter's name table for writing the schema. Clearing m_cursor
    * makes next() route to nextXsd.
    */
   protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew){
      m_xsd = new XWriterInterner(xw, getNameTable());
      m_cursor = null;
   }
   /**
    * Writes a fixed schema whatever the input: a file element whose outer sequence holds row
    * elements, each row's inner sequence holding column elements restricted to xs:string, plus an
    * optional string attribute named producer on file. Both sequences carry minOccurs 0 and
    * maxOccurs unbounded. Calls after the first return false.
    */
   private boolean nextXsd() throws Exception{
      if(m_xsd == null) return false;
      // Binds the xs prefix to the XML Schema namespace, so the type references xs:string below
      // resolve against it.
      m_xsd.namespace( "xs","http://www.w3.org/2001/XMLSchema");
      m_xsd.startElement("schema");
      m_xsd.startElement("element");
      m_xsd.attribute("name", "file");
      m_xsd.startElement("complexType");
      m_xsd.startElement("sequence");
      m_xsd.attribute("maxOccurs", "unbounded");
      m_xsd.attribute("minOccurs", "0");
      m_xsd.startElement("element");
      m_xsd.attribute("name", "row");
      m_xsd.startElement("complexType");
      m_xsd.startElement("sequence");
      m_xsd.attribute("minOccurs", "0");
      m_xsd.attribute("maxOccurs", "unbounded");
      m_xsd.startElement("element");
      m_xsd.attribute("name", "column");
      m_xsd.startElement("simpleType");
      m_xsd.startElement("restriction");
      m_xsd.attribute("base", "xs:string");
      // These seven calls close restriction, simpleType, the column element, the inner sequence,
      // the row's complexType, the row element and the outer sequence. That leaves file's
      // complexType open for the attribute.
      m_xsd.endElement();
      m_xsd.endElement();
      m_xsd.endElement();
      m_xsd.endElement();
      m_xsd.endElement();
      m_xsd.endElement();
      m_xsd.endElement();
      // The producer attribute is declared inside file's complexType after its sequence, because
      // XML Schema places attribute declarations after the content model.
      m_xsd.startElement("attribute");
      m_xsd.attribute("name", "producer");
      m_xsd.attribute("type", "xs:string");
      m_xsd.attribute("use", "optional");
      m_xsd.endElement();
      // Closes file's complexType, the file element and the schema root, which balances every
      // start above.
      m_xsd.endElement();
      m_xsd.endElement();
      m_xsd.endElement();
      // Ends the schema stream and clears m_xsd, so the next call to nextXsd returns false.
      m_xsd.endStream();
      m_xsd = null;
      return true;
   }
}
