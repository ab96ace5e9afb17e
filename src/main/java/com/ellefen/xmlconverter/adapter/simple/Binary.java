/*
 * Converts a binary source into an XML element "file" whose text spells each byte as digits in a
 * chosen base from 2 to 36, and converts such text back into bytes. next() reads the whole source
 * once, builds the text in fixed 1000-character chunks, then writes it in one characters call,
 * with the base recorded as an attribute. The handler takes the base from the first element,
 * rebuilds each byte from its digits, and reports the finish once. After initToXsd clears the XML
 * writer, next() emits a fixed schema instead.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Binary adapter.
 */
public class Binary extends AdapterBase
{

  /**
   * Size of each character chunk in the output list; every chunk but the last is filled
   * completely, which the final join relies on.
   */
  private static final int CHUNK = 1000;

  public String getUrlName()
  {
    return "Binary";
  }

  public String getDescription()
  {
    return "Encoding of a binary file as a sequence of digits in a base from 2 to 36";
  }

  public String getExtensions()
  {
    return "bin,gif,png,ico,bmp";
  }

  public String getNativeEncodingString()
  {
    return null;
  }

  public boolean requiresBinarySource()
  {
    return true;
  }

  public boolean requiresBinaryResult()
  {
    return true;
  }

  public boolean canToXsd()
  {
    return true;
  }

  public boolean requiresSourceForSchema()
  {
    return false;
  }

  protected void initToXml(XWriter writer)
  {
    this.m_xw = writer;
    this.m_xsd = null;
  }

  /**
   * The first call converts everything and sets m_eof, so that call and every later one return
   * false.
   */
  public boolean next() throws Exception
  {
    if (m_xw == null)
    {
      return nextXsd();
    }
    else
    {
      if (m_eof)
      {
        return false;
      }

      m_eof = true;
      // A base outside 2 to 36 falls back to 16.
      int nbase = Numbers.toInteger(getAdapterParam("base"));
      if (nbase < 2 || nbase > 36)
      {
        nbase = 16;
      }

      char space = CharHelpers.decodeSymbol( getAdapterParam("space") );
      // Line wrapping is on unless the "wrap" parameter is given and is not true.
      boolean wrap = AdapterHelpers.isEmpty(getAdapterParam("wrap")) || AdapterHelpers.isTrue(getAdapterParam("wrap"));

      m_xw.startElement( getNameTable().internString("file") );
      m_xw.attribute( getNameTable().internString("base"), Integer.toString(nbase) );

      // Without a separator, digits are padded to a fixed width
      int len = (space != '\uffff') ? 0 : Numbers.toString(255, nbase, 0).length();
      // total counts every character written, col the characters on the current line, and top the
      // fill of the current chunk.
      int total = 0;
      int col = 0;
      int top = 0;
      List<char[]> list = new LinkedList<char[]>();
      char[] row = new char[CHUNK];
      list.add(row);

      InputStream input = getSourceAsByteStream();
      byte[] bb = new byte[500];
      while (true)
      {
        int size = FileHelpers.fullRead(input, bb, 0, bb.length);
        if (size < 1)
        {
          break;
        }

        for (int i = 0; i < size; i++)
        {
          // With wrapping, the text opens with a newline before the first byte, since total is
          // zero only then.
          if (wrap && total == 0)
          {
            if (top == CHUNK)
            {
              row = new char[CHUNK];
              top = 0;
              list.add(row);
            }
            row[top++] = '\n';
            total++;
          }

          // A separator goes before every byte but the first on a line and counts toward the line
          // width.
          if (col > 0 && space != '\uffff')
          {
            if (top == CHUNK)
            {
              row = new char[CHUNK];
              top = 0;
              list.add(row);
            }
            row[top++] = space;
            col++;
            total++;
          }

          // Maps the signed byte to 0..255, so -1 becomes 255.
          int b = (bb[i] + 256) & 0xFF;

          // Without a separator, digits are padded to the width of 255 in the base, so in base 16
          // byte 5 gets a leading zero and in base 2 every byte is eight digits.
          String s = Numbers.toString(b, nbase, len);
          for (int j = 0; j < s.length(); j++)
          {
            if (top == CHUNK)
            {
              row = new char[CHUNK];
              top = 0;
              list.add(row);
            }
            row[top++] = s.charAt(j);
            col++;
            total++;
          }

          // A line that reaches 64 characters ends with a newline and the column restarts; in base
          // 16 without separators that is 32 bytes per line.
          if (col >= 64 && wrap)
          {
            if (top == CHUNK)
            {
              row = new char[CHUNK];
              top = 0;
              list.add(row);
            }
            row[top++] = '\n';
            total++;
            col = 0;
          }
        }
      }


      // Closes a partly filled last line so wrapped text ends with a newline.
      if (wrap && col > 0)
      {
        if (top == CHUNK)
        {
          row = new char[CHUNK];
          top = 0;
          list.add(row);
        }
        row[top++] = '\n';
        total++;
      }

      if (total > 0)
      {
        StrBuilder sb = new StrBuilder(total);
        {
          for (Iterator<char[]> t = list.iterator(); t.hasNext();)
          {
            row = t.next();
            // Every chunk but the last is full, so taking the smaller of total and CHUNK, then
            // lowering total by CHUNK, copies just the filled part: 2350 characters join as 1000,
            // 1000 and 350.
            sb.append(row, 0, total > CHUNK ? CHUNK : total);
            total -= CHUNK;
          }
          list = null;
        }

        m_xw.characters( sb );
      }

      m_xw.endElement();

      return false;
    }
  }

  protected XHandler getXHandlerImpl()
  {
    return new BinaryHandler(this);
  }

  private XWriter m_xw;
  private boolean m_eof;

  /**
   * Turns digit text found inside the document's elements back into bytes written to the adapter's
   * result stream.
   */
  private class BinaryHandler extends XHandlerBase
  {
    private int m_count = 0;
    private int m_base = 0;
    private int m_byte = 0;
    private int m_len = 0;
    private int m_depth = 0;
    private boolean m_end = false;
    private final String m_chr = "0123456789abcdefghijklmnopqrstuvwxyz";
    private OutputStream m_out = null;

    public BinaryHandler(Binary parent)
    {
      m_parent = parent;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
      m_depth++;

      // The base is fixed at the first element: its "base" attribute, else the adapter's "base"
      // parameter, else 16, each kept only if within 2 to 36.
      if (m_base == 0)
      {
        m_base = Numbers.toInteger( atts.getValue("base") );
        if (m_base < 2 || m_base > 36)
        {
          m_base = Numbers.toInteger( m_parent.getAdapterParam("base") );
        }
        if (m_base < 2 || m_base > 36)
        {
          m_base = 16;
        }
        // m_len is the digit count of 255 in that base, the widest a byte can be: 2 in base 16, 3
        // in base 10, 8 in base 2.
        m_len = Numbers.toString(255, m_base, 0).length();
      }
    }

    public void characters(char[] ch, int start, int length) throws IOException
    {
      if (m_depth <= 0)
        return;

      // The result stream is fetched on the first text inside an element.
      if (m_out == null)
      {
        m_out = Binary.this.getResultAsByteStream();
      }

      int p = start;
      while (length-- > 0)
      {
        // Any character that is not a digit of the base, such as a space, a newline or a letter
        // beyond the base, gets -1 and acts as a separator.
        int digit = m_chr.indexOf(Character.toLowerCase(ch[p]));
        if (digit >= m_base)
        {
          digit = -1;
        }
        if (digit >= 0)
        {
          m_byte = m_byte * m_base + digit;
          m_count++;
        }

        // A byte is written once m_len digits have arrived, or earlier when a separator ends a
        // shorter run: in base 16, "ff" gives 15*16+15 = 255 on the second digit, and "a " writes
        // 10 at the space.
        if (m_count == m_len || (m_count > 0 && digit == -1))
        {
          m_out.write((byte) m_byte);
          m_byte = 0;
          m_count = 0;
        }
        p++;
      }
    }

    /**
     * Digits still pending when an element closes are written as a final byte, and closing the
     * root finishes the output.
     */
    public void endElement(String uri, String localName, String qName) throws Exception
    {
      if (m_count > 0)
      {
        m_out.write((byte) m_byte);
      }

      m_depth--;
      if (m_depth == 0)
      {
        endDocument();
      }
    }

    /**
     * m_end makes the finish run once although both the root close and the parser call it;
     * OnInputFinished runs even if the base endDocument throws.
     */
    public void endDocument() throws Exception
    {
      if (m_end)
      {
        return;
      }

      m_end = true;
      try
      {
        super.endDocument();
      }
      finally
      {
        m_parent.OnInputFinished();
      }
    }

    private Binary m_parent;
  }

  private XWriter m_xsd = null;

  /**
   * Clears m_xw so next() routes to schema output, with names interned through the adapter's name
   * table.
   */
  protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew)
  {
    m_xsd = new XWriterInterner(xw, getNameTable());
    m_xw = null;
  }

  /**
   * Writes a schema declaring "file" with string content and an optional integer "base" attribute
   * limited to 2 through 36, then clears m_xsd so later calls return false.
   */
  private boolean nextXsd() throws Exception
  {
    if (m_xsd == null)
    {
      return false;
    }

    m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
    m_xsd.startElement("schema");
    m_xsd.startElement("element");
    m_xsd.attribute("name", "file");
      m_xsd.startElement("complexType");
        m_xsd.startElement("simpleContent");
          m_xsd.startElement("extension");
            m_xsd.attribute("base", "xs:string");
            m_xsd.startElement("attribute");
              m_xsd.attribute("name", "base");
              m_xsd.attribute("use", "optional");
                m_xsd.startElement("simpleType");
                  m_xsd.startElement("restriction");
                  m_xsd.attribute("base", "xs:integer");
                  m_xsd.startElement("minInclusive");
                    m_xsd.attribute("value", "2");
                  m_xsd.endElement();
                  m_xsd.startElement("maxInclusive");
                    m_xsd.attribute("value", "36");
                  m_xsd.endElement();
                  m_xsd.endElement();
                m_xsd.endElement();
            m_xsd.endElement();
          m_xsd.endElement();
        m_xsd.endElement();
      m_xsd.endElement();
    m_xsd.endElement();
    m_xsd.endStream();
    m_xsd = null;
    return true;
  }

}
