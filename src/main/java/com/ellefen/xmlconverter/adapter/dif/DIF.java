/*
 * Converts between XML and DIF spreadsheet text, and can describe the expected XML as an XML
 * Schema. For XML to DIF, DifHandler receives SAX events and takes the root's first differing
 * child name as the row and the next new name as the column. It spools each finished row into an
 * in-memory UTF-8 buffer. At document end it writes the DIF header, whose vector and tuple counts
 * are only known then, replays the spool through readObject and pads short rows. For the other
 * direction, next() steps a DifCursor, while initToXsd switches next() to writing a fixed schema
 * once.
 */
package com.ellefen.xmlconverter.adapter.dif;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.InternalConverterError;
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

import org.xml.sax.Attributes;

/** 
 * Native format = Data Interchange Format &lt;dif&gt;
 */

public class DIF extends AdapterBase
{
  /**
   * False here. When true, a column's format attribute is spooled and written after its cell as a
   * -3,0 entry, and the schema also declares format, formula, origin and repeat attributes.
   */
  protected boolean getSDI()
    { return false; }

  @Override public String getUrlName()
    { return "DIF"; };

  @Override public String getDescription()
    { return "Data Interchange Format"; }

  @Override public String getExtensions()
    { return "dif"; }

  @Override public String getNativeEncodingString()
    { return "cp850"; };

  @Override public boolean canToXsd()
    { return true; }

  @Override public boolean requiresSourceForSchema()
    { return false; }
  
  /**
   * Set by initToXml and cleared by initToXsd; next() treats a null cursor as schema mode.
   */
  private DifCursor m_cursor;
  @Override public void initToXml(XWriter xw)
  { m_cursor = new DifCursor(this, xw);
    m_xsd = null;
  } // initToXml

  /**
   * In cursor mode each call moves the cursor one step until it reports end of file. In schema
   * mode the first call writes the whole schema and later calls return false.
   */
  @Override public boolean next() throws Exception
  { if ( m_cursor == null )
      return nextXsd();
    if ( m_cursor.eof() ) return false;
    m_cursor.next();
    return true;
  } // next

  @Override protected XHandler getXHandlerImpl()
    { return new DifHandler(this); }

  private class DifHandler extends XHandlerBase
  {
    private DIF m_parent;
    private Writer m_out = null;
    /**
     * Holds finished rows as UTF-8 in m_cache, because the header needs row and column counts
     * before any row can be written.
     */
    private Writer m_spool = null;
    /**
     * Each tag name is fixed by the first element that qualifies. Elements with any other name add
     * to m_depth but never become rows or cells.
     */
    private String m_rootName = null;
    private String m_rowName = null;
    private String m_columnName = null;
    private String dif_version=null;
    private String dif_title=null;
    /**
     * Widest row seen and number of rows spooled; these become the VECTORS and TUPLES counts in
     * the header.
     */
    private int m_max_cols=0;
    private int m_max_rows=0;
    private ArrayList<DifObject> m_cols=null;
    private DifObject m_value=null;
    private ByteBridge m_cache;
    
    /**
     * These guards let startDocument and endDocument run once, whether the parser calls them or
     * startElement and endElement do.
     */
    private boolean m_bof = true;
    private boolean m_eof = false;
    private int m_depth = 0;
    public DifHandler(DIF parent)
    { m_parent = parent; }
 
    @Override public void startDocument()
    throws Exception
    { if ( !m_bof ) return;
      m_bof = false;
      // If opening the result stream or the spool fails, the partly built cache is released before
      // the exception is rethrown.
      try
      { m_out = m_parent.getResultAsCharacterStream();
        m_cache = new ByteBridge();
        m_spool = new OutputStreamWriter(m_cache.getOutputStream(),"utf-8");
      }
      catch ( Exception e ) { closeCache(); throw e; }
    } // startDocument
  
    /**
     * Closes the writer before the ByteBridge and nulls both, so a repeated call does nothing. An
     * error while closing the writer is ignored.
     */
    protected void closeCache()
    { if ( m_spool != null )
      { try { m_spool.close(); } catch ( Exception ce ) {}
      }
      if ( m_cache != null ) m_cache.close();
      m_cache = null;
      m_spool = null;
    } // closeCache
        
    @Override public void startElement (String namespaceURI,String localName,String qName, Attributes atts)
    throws Exception
    { if ( m_depth == 0 ) startDocument();
      ++m_depth;
      // The root only supplies the DIF version and title attributes; it is never a row.
      if ( m_rootName == null )
      { m_rootName = qName;
        dif_version = atts.getValue("version");
        dif_title = atts.getValue("title");
        return;
      }
      // For root file, child row, grandchild column: row is the first name unlike the root, and
      // column is the first name that is neither.
      if ( m_rowName == null && !qName.equals(m_rootName) ) m_rowName = qName;
      if ( m_columnName == null && !qName.equals(m_rowName) && !qName.equals(m_rootName) ) m_columnName = qName;
      if ( qName.equals(m_rowName) ) m_cols = new ArrayList<DifObject>();
      if ( qName.equals(m_columnName) )
      { String flag = atts.getValue("flag");
        // A non-empty flag picks a typed cell whose text is ignored. An unrecognised flag, like an
        // empty one, gives an ordinary text cell.
        if ( flag != null && flag.length() != 0 )
        { // NA, TRUE, FALSE, ERROR, 
          if ( flag.equals("TRUE") ) m_value = new DifTrue(); 
          else if ( flag.equals("FALSE") ) m_value = new DifFalse(); 
          else if ( flag.equals("ERROR") ) m_value = new DifError(); 
          else if ( flag.equals("NA") ) m_value = new DifNA(); 
          else m_value = new DifCell();
        }
        else
        { m_value = new DifCell();
          if ( m_parent.getSDI() ) ((DifCell)m_value).fmt = atts.getValue("format");
        }
      }
    } // startElement
    
    /**
     * Closing a column appends its cell. Closing a row spools the cell count on its own line, then
     * each cell's spool form, in the order readObject reads them back.
     */
    @Override public void endElement (String namespaceURI, String localName, String qName)
    throws Exception
    { if ( qName.equals(m_columnName) )
      { m_cols.add(m_value);
        if ( m_cols.size() > m_max_cols ) m_max_cols = m_cols.size();
      }
      else if ( qName.equals(m_rowName) )
      { m_spool.write(String.valueOf(m_cols.size()));
        m_spool.write('\n');
        for ( int i=0; i < m_cols.size(); ++i )
          m_spool.write(m_cols.get(i).toString());
        ++m_max_rows;
        m_cols = null;
      }
      // Clearing the value stops text outside a column, or after a nested element inside it
      // closes, from being appended.
      m_value = null;
      --m_depth;
      // Closing the root produces the output here; the m_eof guard turns the parser's later
      // endDocument into a no-op.
      if ( m_depth == 0 ) endDocument();
    } // endElement

    /**
     * The parser may deliver a cell's text in several chunks, so each chunk is appended.
     */
    @Override public void characters(char[] ch, int start, int length)
    { if ( m_value != null && m_value instanceof DifCell )
        ((DifCell)m_value).sb.append(ch,start,length);
    } // characters
    
    @Override public void endDocument()
    throws Exception
    { if ( m_eof ) return;
      m_eof = true;
      try
      { m_out.write("TABLE");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("0,"+(dif_version == null ? "1" : dif_version));
        m_out.write(m_parent.getEndOfLine());
        m_out.write('"');
        m_out.write(dif_title == null ? "http://www.sample-vendor.example/" : dif_title);
        m_out.write('"');
        m_out.write(m_parent.getEndOfLine());
        m_out.write("VECTORS");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("0,"+m_max_cols);
        m_out.write(m_parent.getEndOfLine());
        m_out.write("\"\"");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("TUPLES");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("0,"+m_max_rows);
        m_out.write(m_parent.getEndOfLine());
        m_out.write("\"\"");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("DATA");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("0,0");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("\"\"");
        m_out.write(m_parent.getEndOfLine());
        // Flushing and closing the spool puts every byte, end marker included, into the ByteBridge
        // before its input stream is opened.
        m_spool.write(new DifEnd().toString());
        m_spool.flush();
        m_spool.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(m_cache.getInputStream(),"utf-8"));
        for (;;)
        { ArrayList<DifObject> row = readObject(reader);
          if ( row == null ) break;
          m_out.write("-1,0");
          m_out.write(m_parent.getEndOfLine());
          m_out.write("BOT");
          m_out.write(m_parent.getEndOfLine());
          // Every row is padded to m_max_cols. A 2-cell row in a 3-column table gets 1,0 and "" as
          // its third cell.
          for ( int t = 0; t < m_max_cols; ++t )
          { DifObject cell = t < row.size() ? row.get(t) : null;
            if ( cell == null )
            { m_out.write("1,0");
              m_out.write(m_parent.getEndOfLine());
              m_out.write("\"\"");
            }
            else
            if ( cell instanceof DifNA )
            { m_out.write("0,0");
              m_out.write(m_parent.getEndOfLine());
              m_out.write("NA");
            }
            else
            if ( cell instanceof DifError )
            { m_out.write("0,0");
              m_out.write(m_parent.getEndOfLine());
              m_out.write("ERROR");
            }
            else
            if ( cell instanceof DifTrue )
            { m_out.write("0,1");
              m_out.write(m_parent.getEndOfLine());
              m_out.write("TRUE");
            }
            else
            if ( cell instanceof DifFalse )
            { m_out.write("0,0");
              m_out.write(m_parent.getEndOfLine());
              m_out.write("FALSE");
            }
            else
            if ( cell instanceof DifCell )
            { String text = ((DifCell)cell).sb.toString();
              // Text that exponent accepts becomes a numeric 0,value entry with V. For example, "
              // 42 " yields 0,42 unless Numbers.rescale changes it. Any other text is written as a
              // quoted string.
              String expValue = exponent(text);
              if ( expValue == null )
              { m_out.write("1,0");
                m_out.write(m_parent.getEndOfLine());
                m_out.write('"');
                // Embedded quotes are doubled, so a"b is written as "a""b".
                m_out.write(text.replaceAll("\"","\"\""));
                m_out.write('"');
              }
              else
              { m_out.write("0,");
                m_out.write(expValue);
                m_out.write(m_parent.getEndOfLine());
                m_out.write("V");
              }
              if ( m_parent.getSDI() && ((DifCell)cell).fmt != null )
              { m_out.write(m_parent.getEndOfLine());
                m_out.write("-3,0");
                m_out.write(m_parent.getEndOfLine());
                m_out.write(((DifCell)cell).fmt);
              }
            }
            m_out.write(m_parent.getEndOfLine());
          }
        }
        m_out.write("-1,0");
        m_out.write(m_parent.getEndOfLine());
        m_out.write("EOD");
        m_out.write(m_parent.getEndOfLine());

        m_out.flush();
        reader.close();
      }
      finally
      { closeCache();
        m_parent.OnInputFinished();
      }   
    } // endDocument
  } // DifHandler
  
  /**
   * Returns the decimal text of a number written in plain or uppercase-E notation. It returns
   * null, meaning the cell is text, for blank input, lowercase e, stray characters, a misplaced
   * sign or dot, or two leading zeros.
   */
  static String exponent(String input)
  throws InvalidFormatException
  { if ( input == null ) return null;
    int end = input.length();
    while ( end > 0 && ( input.charAt(end-1) == ' ' || input.charAt(end-1) == '\t' ) ) --end;
    int start = 0;
    while ( end > start && ( input.charAt(start) == ' ' || input.charAt(start) == '\t' ) ) ++start;
    if ( end == start ) return null;
    int exp = -1;
    int dot = -1;
    // The scan stops at the first E, and dot records the last '.' before it. In 1.2.3, dot points
    // at the second '.', so the first one fails the later check.
    for ( int i=start; exp == -1 && i < end; ++i )
      if ( input.charAt(i) == 'E' ) exp = i;
      else if ( input.charAt(i) == '.' ) dot = i;
    boolean dir=false;
    int pow=0;
    if ( exp > -1 )
    { for ( int i=exp+1; i < end; ++i )
      { char c=input.charAt(i);
        switch ( c )
        { case '+' : 
            if ( i > exp+1 ) return null;
            break;
          case '-' :
            dir = true;
            if ( i > exp+1 ) return null;
            break;
          case '0' : case '1' : case '2' : case '3' : case '4' :
          case '5' : case '6' : case '7' : case '8' : case '9' :
            pow = pow * 10 + c - '0';
            break;
          default:
            return null;
        }
      }
    }
    // From here on only the mantissa, before E, is examined.
    if ( exp != -1 ) end = exp;
    // Two leading zeros keep the value a string: 007 stays text, while 07 passes.
    if ( end > start+1 && input.charAt(start) == '0' && input.charAt(start+1) == '0' ) return null;
    int top=0;
    char[] buf = new char[end-start];
    for ( int i=start; i < end; ++i )
    { char c=input.charAt(i);
      switch ( c )
      { case '-':
          buf[top++] = c;
        case '+': 
          if ( i != start ) return null;
          break;
        case '.':
          if ( i != dot ) return null;
          buf[top++] = c;
          break;
        case '0' : case '1' : case '2' : case '3' : case '4' :
        case '5' : case '6' : case '7' : case '8' : case '9' :
          buf[top++] = c;
          break;
        default:
          return null;
      }
    }
    // 1.5E-3 gives mantissa 1.5, pow 3 and dir true, so rescale receives 3. 2E4 makes it receive
    // -4.
    return Numbers.rescale( new String(buf,0,top), dir ? pow : -pow, '.', false);
  } // exponent
  
  /**
   * Rebuilds one spooled row as the list of cells endElement wrote, or returns null at the end of
   * the spool.
   */
  private static ArrayList<DifObject> readObject(BufferedReader reader)
  throws IOException
  { ArrayList<DifObject> crow = new ArrayList<DifObject>();
    String s=reader.readLine();
    if ( s == null || s.equals("E") ) return null;
    // The first line of a row is its cell count, and exactly that many tagged cells are read after
    // it.
    int loop=Integer.parseInt(s);
    while ( loop-- > 0 )
    { DifCell cell;
      int c=reader.read();
      switch ( c )
      { case 'T' : crow.add(new DifTrue()); continue;
        case 'F' : crow.add(new DifFalse()); continue;
        case 'N' : crow.add(new DifNA()); continue;
        case 'X' : crow.add(new DifError()); continue;
        // The tag is read with read(), so the rest of that same line is the cell text's length.
        case 'A' : cell = new DifCell(); cell.sb = new StrBuilder(AdapterHelpers.readSpooledText(reader)); crow.add(cell); continue;
        // A formatted cell has its format on the line after the text.
        case 'B' : cell = new DifCell(); cell.sb = new StrBuilder(AdapterHelpers.readSpooledText(reader)); cell.fmt = reader.readLine(); crow.add(cell); continue;
      }
      // Any other tag means the spool does not match what endElement wrote, so conversion stops
      // with an internal error.
      throw new InternalConverterError(Translate.format("dif.ife16",Character.toString((char)c)));
    }
    return crow;
  } // readObject

  /* XSD output */
  
  private XWriter m_xsd = null;
    
  /**
   * Wraps the schema writer with the name table and clears the cursor, which switches next() to
   * schema mode.
   */
  @Override protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew)
  { m_xsd = new XWriterInterner(xw, getNameTable());
    m_cursor = null;
  } // initToXsd

  private boolean nextXsd()
  throws Exception
  { if ( m_xsd == null ) return false;
    // Binds the xs prefix, so the element and attribute names below are written in the XML Schema
    // namespace.
    m_xsd.namespace("xs","http://www.w3.org/2001/XMLSchema");
    // dif
    m_xsd.startElement("schema");
    {
      // <xs:element name="file">
      m_xsd.startElement("element");
      m_xsd.attribute("name","file");
      // <xs:complexType>
      m_xsd.startElement("complexType");
      {
        // <xs:sequence minOccurs="0" maxOccurs="unbounded">
        m_xsd.startElement("sequence");
        m_xsd.attribute("minOccurs","0");
        m_xsd.attribute("maxOccurs","unbounded");
        {
          // <xs:element name="row">
          m_xsd.startElement("element");
          m_xsd.attribute("name","row");
          // <xs:complexType>
          m_xsd.startElement("complexType");
          {
            // <xs:sequence minOccurs="0" maxOccurs="unbounded">
            m_xsd.startElement("sequence");
            m_xsd.attribute("minOccurs","0");
            m_xsd.attribute("maxOccurs","unbounded");
            {
              // <xs:element name="column">
              m_xsd.startElement("element");
              m_xsd.attribute("name","column");
              // <xs:complexType mixed="true">
              m_xsd.startElement("complexType");
              m_xsd.attribute("mixed","true");
              {
                // <xs:attribute name="flag" type="xs:string" />
                m_xsd.startElement("attribute");
                m_xsd.attribute("name","flag");
                m_xsd.attribute("type","xs:string");
                m_xsd.endElement();
                // <xs:attribute name="format" type="xs:string" />
                if ( getSDI() )
                {
                  // These attributes are declared only in SDI mode, matching the format attribute
                  // the handler keeps in that mode.
                  m_xsd.startElement("attribute");
                  m_xsd.attribute("name","format");
                  m_xsd.attribute("type","xs:string");
                  m_xsd.endElement();
                  // <xs:attribute name="formula" type="xs:string" />
                  m_xsd.startElement("attribute");
                  m_xsd.attribute("name","formula");
                  m_xsd.attribute("type","xs:string");
                  m_xsd.endElement();
                  // <xs:attribute name="origin" type="xs:string" />
                  m_xsd.startElement("attribute");
                  m_xsd.attribute("name","origin");
                  m_xsd.attribute("type","xs:string");
                  m_xsd.endElement();
                  // <xs:attribute name="repeat" type="xs:integer" />
                  m_xsd.startElement("attribute");
                  m_xsd.attribute("name","repeat");
                  m_xsd.attribute("type","xs:integer");
                  m_xsd.endElement();
                }
              }
              m_xsd.endElement();
              m_xsd.endElement();
            }
            m_xsd.endElement();
          }
          m_xsd.endElement();
          m_xsd.endElement();
        }
        m_xsd.endElement();
        // <xs:attribute name="title" type="xs:string" />
        m_xsd.startElement("attribute");
        m_xsd.attribute("name","title");
        m_xsd.attribute("type","xs:string");
        m_xsd.endElement();
        // <xs:attribute name="version" type="xs:string" />
        m_xsd.startElement("attribute");
        m_xsd.attribute("name","version");
        m_xsd.attribute("type","xs:string");
        m_xsd.endElement();
      }
      m_xsd.endElement();
      m_xsd.endElement();
    }
    m_xsd.endElement();
    m_xsd.endStream();
    // Clearing the writer makes the next call return false, so the schema is written only once.
    m_xsd = null;
    return true;
  } // nextXsd
} // DIF
