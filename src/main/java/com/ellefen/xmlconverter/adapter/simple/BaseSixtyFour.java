/*
 * Converts a binary source into one XML element "file" whose text is the Base-64 encoding in lines
 * of 76 characters, and converts such XML back into bytes through a SAX-style handler. next()
 * reads the whole source once, encodes it block by block into a list of character rows, then
 * writes them as a single text node. After initToXsd clears the XML writer, next() emits a fixed
 * XSD instead. The handler decodes text in groups of four characters, carries any remainder
 * between calls, and reports the finish to the adapter once.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.ContextBase;
import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.Base64;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base-64 format adapter, an encoding as documented in RFC 1341.
 */
public class BaseSixtyFour extends AdapterBase
{

  public String getUrlName()
  {
    return "Base-64";
  }

  public String getDescription()
  {
    return "Base-64 encoding of a binary file as documented in RFC 1341";
  }

  public String getExtensions()
  {
    return "b64,gif,png,ico,bmp,bin";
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

  /**
   * Copies the invalid character and the offset from a decoding failure into a fresh context,
   * skipping either one that is -1, so the report carries only what the decoder knew.
   */
  public ConverterContext getContext(Base64.Base64DecodingException bde)
  {
    ContextBase cb = new ContextBase();
    if (bde.getInvalidCharacter() != -1)
    {
      cb.setInvalidChar(bde.getInvalidCharacter());
    }
    if (bde.getOffset() != -1)
    {
      cb.setOffset(bde.getOffset());
    }
    return cb;
  }

  protected void initToXml(XWriter writer)
  {
    this.m_xw = writer;
    this.m_xsd = null;
  }

  /**
   * A null XML writer means initToXsd ran, so the call goes to schema output. Otherwise the whole
   * source is converted on the first call and m_eof makes every later call return false; the
   * converting call also returns false.
   */
  public boolean next() throws Exception
  {
    if (m_xw == null)
    {
      return nextXsd();
    }
    else
      if (m_eof)
      {
        return false;
      }
      else
      {
        m_eof = true;
        InputStream bis = getSourceAsByteStream();

        m_xw.startElement(getNameTable().internString("file"));
        int offset = 0;
        int total = 0;
        long length = 0;

        List<char[]> list = new LinkedList<char[]>();
        // 5700 is a multiple of 3, so a block that fills the buffer encodes to 7600 characters
        // with no padding, exactly 100 lines of 76; only a short final block can end in padding or
        // a partial line.
        byte[] bb = new byte[5700];
        boolean first = true;
        while (true)
        {
          int size = FileHelpers.fullRead(bis, bb, 0, bb.length);
          if (size <= 0)
          {
            break;
          }
          length += size;

          char[] cbuf = Base64.toBase64(bb, 0, size);

          // Each row holds one newline before every 76-character line, and lines is the count
          // rounded up: for 100 characters, extra is 52, lines is 2 and the row is 102 long.
          int extra = cbuf.length % 76;
          if (extra > 0)
            extra = 76 - extra;

          int lines = (cbuf.length + extra) / 76;
          size = cbuf.length + lines;
          // The very first line of the whole output gets no leading newline, so the first row is
          // one shorter, 101 in that example.
          if (first)
            size -= 1;

          char[] row = new char[size];
          int col = 0;

          // Break cbuf into lines and copy them into row
          for (int pos=0; ;)
          {
            // Once every encoded character is copied the row is full; it is kept and its length
            // added to total, which sizes the final buffer.
            size = cbuf.length - pos;
            if (size <= 0)
            {
              list.add(row);
              total += row.length;
              offset += size;
              break;
            }
            if (size > 76)
              size = 76;

            if (first)
            {
              first = false;
            }
            else
            {
              row[col++] = '\n';
            }
            System.arraycopy(cbuf, pos, row, col, size);
            pos += size;
            col += size;
          }
        }

        // The whole source is read before any character is written, so the start tag is still
        // open and the length attribute, when the "len" parameter is true, is the bytes read.
        if (AdapterHelpers.isTrue(getAdapterParam("len")))
        {
          m_xw.attribute(getNameTable().internString("length"), Long.toString(length));
        }

        if (total > 0)
        {
          // Rows are joined in read order into one builder sized to total, so the text reaches the
          // writer in a single characters call.
          StrBuilder sb = new StrBuilder(total);
          for (Iterator<char[]> t = list.iterator(); t.hasNext();)
          {
            char[] row = t.next();
            sb.append(row, 0, row.length);
          }
          list = null;

          m_xw.characters(sb);
        }

        m_xw.endElement();
        return false;
      }
  }

  protected XHandler getXHandlerImpl()
  {
    return new BaseSixtyFourHandler(this);
  }

  /**
   * Decodes Base-64 text found inside the document's elements and writes the bytes to the
   * adapter's result stream as it goes.
   */
  private class BaseSixtyFourHandler extends XHandlerBase
  {
    private BaseSixtyFour m_parent;
    private int m_depth;
    private boolean m_end;
    private char[] m_cbuf;

    public BaseSixtyFourHandler(BaseSixtyFour parent)
    {
      m_depth = 0;
      m_end = false;
      m_cbuf = null;
      m_parent = parent;
    }

    /**
     * Depth counts open elements; text at depth zero lies outside the root and characters ignores
     * it.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
      ++m_depth;
    }

    /**
     * Closing the root element finishes the output at once, without waiting for the parser's own
     * endDocument.
     */
    public void endElement(String uri, String localName, String qName) throws Exception
    {
      --m_depth;
      if (m_depth == 0)
      {
        endDocument();
      }
    }

    public void characters(char[] ch, int start, int length) throws ConverterException, IOException
    {
      if (m_depth == 0)
        return;

      // Four extra slots hold the remainder carried from the last call, which is at most three
      // characters.
      char[] cbuf = new char[length + 4];
      int coff = 0;
      if (m_cbuf != null)
      {
        coff = m_cbuf.length;
        System.arraycopy(m_cbuf, 0, cbuf, 0, coff);
        m_cbuf = null;
      }

      int i = start;
      while (length-- > 0)
      {
        char c = ch[i];
        // Characters that are not Base-64, such as the newlines next() writes, are dropped.
        if (Base64.isBase64Char(ch[i]))
        {
          cbuf[coff++] = c;
        }
        i++;
      }

      // Decoding works in groups of four, so the trailing remainder is kept for the next call:
      // with 10 valid characters, 8 are decoded now and 2 carried.
      int rem = coff % 4;
      if (rem > 0)
      {
        m_cbuf = new char[rem];
        coff -= rem;
        System.arraycopy(cbuf, coff, m_cbuf, 0, rem);
      }

      try
      {
        byte[] bbuf = Base64.fromBase64(cbuf, 0, coff);
        m_parent.getResultAsByteStream().write(bbuf);
      }
      catch (Base64.Base64DecodingException bde)
      {
        // A malformed group becomes a fatal error carrying its invalid character and offset.
        ConverterContext cc = m_parent.getContext(bde);
        m_parent.fatal(0, cc, bde.getMessage());
      }
    }

    /**
     * Characters that never formed a group of four are reported as error 160. The m_end flag lets
     * the base endDocument and OnInputFinished run once although both the root close and the
     * parser call this, and the finally step reports the finish even when the base call throws.
     */
    public void endDocument() throws Exception
    {
      if (m_cbuf != null && m_cbuf.length > 0)
      {
        m_parent.error(160, new ContextBase(), new String(m_cbuf));
      }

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

  }

  private XWriter m_xsd = null;

  /**
   * Wraps the schema writer so names pass through the adapter's name table, and clears the XML
   * writer, which routes next() to nextXsd.
   */
  protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew)
  {
    m_xsd = new XWriterInterner(xw, getNameTable());
    m_xw = null;
  }

  /**
   * Writes a schema declaring "file" with base64Binary content and an optional nonNegativeInteger
   * "length" attribute, then clears m_xsd so the schema is emitted once and later calls return
   * false.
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
    m_xsd.attribute("base", "xs:base64Binary");
    m_xsd.startElement("attribute");
    m_xsd.attribute("name", "length");
    m_xsd.attribute("use", "optional");
    m_xsd.attribute("type", "xs:nonNegativeInteger");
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

  private boolean m_eof;
  private XWriter m_xw;
}
