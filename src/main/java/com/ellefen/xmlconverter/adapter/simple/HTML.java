/*
 * Reads HTML into XML and writes XML back out as HTML, using JTidy in both directions. For
 * reading, TidyCursor parses the whole source into a DOM and replays it either straight to a
 * caller's SAX handler or through the adapter's XML writer. For writing, TidyHandler first
 * serializes the incoming events as UTF-8 XML text in memory, then runs that text through Tidy
 * into the result stream. init configures each Tidy instance and sets the error and warning flags
 * checked after every parse.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyUtils;
import com.ellefen.xmlconverter.platform.DOM2XHandler;
import com.ellefen.xmlconverter.platform.Tidy2SAX;
import com.ellefen.xmlconverter.platform.XHandler2XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

/**
 * Hypertext Markup Language format adapter, with auto-correction provided by JTidy open source
 * project.
 */
public class HTML extends AdapterBase
{

  public String getUrlName()
  {
    return "HTML";
  }

  public String getDescription()
  {
    return "HTML-to-XHTML";
  }

  public String getExtensions()
  {
    return "htm,html,shtml,ssp,jsp,asp";
  }

  public String getNativeEncodingString()
  {
    return null;
  }

  public boolean canFromXml()
  {
    return false;
  }

  public boolean requiresBinarySource()
  {
    return false;
  }

  public boolean requiresBinaryResult()
  {
    return false;
  }

  protected void initToXml(XWriter writer)
  {
    m_cursor = new TidyCursor(writer);
  }

  public boolean next() throws Exception
  {
    return m_cursor.next();
  }

  protected XHandler getXHandlerImpl() throws IOException
  {
    return new TidyHandler();
  }

  private class TidyCursor
  {
    private boolean m_eof;
    private XWriter m_xw;

    public TidyCursor(XWriter xw)
    {
      m_xw = xw;
    }

    /**
     * Runs once: the first call parses and replays the whole source and returns true, and m_eof
     * makes later calls return false.
     */
    public boolean next() throws Exception
    {
      if (m_eof)
      {
        return false;
      }
      Tidy tidy = new Tidy();
      StringWriter err = new StringWriter();
      init(tidy, err, true);
      Document dom = tidy.parseDOM(getSourceAsByteStream(), null);
      // These checks rely on init having just set m_errors and m_warnings from the parameters;
      // with errors fatal by default, any parse error aborts with Tidy's collected messages.
      if (m_errors && tidy.getParseErrors() > 0)
      {
        throw new InvalidFormatException(err.toString());
      }
      if (m_warnings && tidy.getParseWarnings() > 0)
      {
        throw new InvalidFormatException(err.toString());
      }

      Result userResult = m_xw.getUserResult();
      // When the caller supplied a SAX result, events go straight to its content handler and
      // bypass m_xw; otherwise the DOM is walked into the writer.
      if (userResult instanceof SAXResult)
      {
        Tidy2SAX t2s = new Tidy2SAX(dom, getNameTable());
        t2s.setContentHandler( ((SAXResult) userResult).getHandler() );
        t2s.parse();
      }
      else
      {
        DOM2XHandler d2h = new DOM2XHandler(dom);
        d2h.setXHandler(new XHandler2XWriter(m_xw, getNameTable()));
        d2h.runToEnd();
      }
      this.m_eof = true;
      return true;
    }
  }


  /**
   * Buffers the XML events as text until the root closes, because Tidy parses the complete
   * document before it writes HTML.
   */
  private class TidyHandler extends XHandler2XWriter
  {

    public TidyHandler() throws IOException
    {
      m_eof = false;
      m_depth = 0;
      m_baos = new ByteArrayOutputStream();
      XWriter xw = new XWriter2Text(m_baos, "UTF-8");
      setXWriter(xw);
      setNameTable(HTML.this.getNameTable());
      // Starts the buffer empty, discarding anything written while the text writer was set up.
      m_baos.reset();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws Exception
    {
      m_depth++;
      super.startElement(uri, localName, qName, atts);
    }

    /**
     * The parent writes the end tag before depth drops, so the root's close is already buffered
     * when endDocument runs.
     */
    public void endElement(String uri, String localName, String qName) throws Exception
    {
      super.endElement(uri, localName, qName);
      m_depth--;
      if (m_depth == 0)
      {
        endDocument();
      }
    }

    /**
     * The m_eof guard lets the conversion run once although both the root close and the parser
     * call it; the finish is reported even if Tidy throws.
     */
    public void endDocument() throws Exception
    {
      if (m_eof)
      {
        return;
      }
      m_eof = true;
      Tidy tidy = new Tidy();
      StringWriter err = new StringWriter();
      OutputStream outStream = HTML.this.getResultAsByteStream();
      try
      {
        super.endDocument();
        ByteArrayInputStream bais = new ByteArrayInputStream(m_baos.toByteArray());
        m_baos = null;

        HTML.this.init(tidy, err, false);

        Properties p = new Properties();
        p.setProperty("input-encoding", "UTF-8");
        p.setProperty("output-encoding", "UTF-8");
        // The buffer was written as UTF-8, so Tidy reads it as UTF-8 and writes UTF-8 as well.
        tidy.getConfiguration().addProps(p);
        tidy.parse(bais, outStream);
        if (HTML.this.m_errors && tidy.getParseErrors() > 0)
        {
          throw new InvalidFormatException(err.toString());
        }
        if (HTML.this.m_warnings && tidy.getParseWarnings() > 0)
        {
          throw new InvalidFormatException(err.toString());
        }
      }
      finally
      {
        HTML.this.OnInputFinished();
      }
    }

    private ByteArrayOutputStream m_baos;
    private boolean m_eof;
    private int m_depth;
  }

  /**
   * With html2xml true Tidy is set up for reading HTML into XHTML, with XML output, XML space
   * handling and proprietary attributes dropped; with false it reads XML tags and writes HTML with
   * hideEndTags on. Word 2000 cleanup applies only when reading.
   */
  private void init(Tidy tidy, StringWriter sw, boolean html2xml)
  {
    String s = getAdapterParam("errors");
    // Errors are fatal unless the parameter is set and not true; warnings are fatal only when it
    // is true.
    m_errors = AdapterHelpers.isEmpty(s) ? true : AdapterHelpers.isTrue(s);

    s = getAdapterParam("warnings");
    m_warnings = AdapterHelpers.isEmpty(s) ? false : AdapterHelpers.isTrue(s);

    String e = getAdapterParam("encoding");
    // An "encoding" parameter is used only when Tidy supports it; otherwise Tidy keeps its own
    // input encoding.
    if (e != null && TidyUtils.isCharEncodingSupported(e) )
    {
      tidy.setInputEncoding(e);
    }

    tidy.setErrout(new PrintWriter(sw));
    // Output is forced only when errors are not fatal, so a document with errors still produces a
    // result.
    tidy.setForceOutput(!m_errors);
    tidy.setShowWarnings(m_warnings);
    tidy.setUpperCaseAttrs(false);
    tidy.setUpperCaseTags(false);
    tidy.setNumEntities(true);
    tidy.setDocType("omit");
    tidy.setFixComments(true);
    tidy.setQuoteAmpersand(true);
    tidy.setQuoteMarks(true);
    tidy.setQuoteNbsp(true);
    tidy.setTidyMark(false);
    tidy.setWrapAsp(false);
    tidy.setWrapAttVals(false);
    tidy.setWrapJste(false);
    tidy.setWrapPhp(false);
    tidy.setWrapScriptlets(false);
    tidy.setWrapSection(false);
    boolean word2000 = AdapterHelpers.isTrue(getAdapterParam("word2000"));
    tidy.setWord2000(word2000 && html2xml);
    tidy.setDropProprietaryAttributes(html2xml);
    tidy.setHideEndTags(!html2xml);
    tidy.setXmlTags(!html2xml);
    tidy.setXmlSpace(html2xml);
    tidy.setXmlOut(html2xml);
    tidy.setXHTML(html2xml);
    tidy.setXmlPi(html2xml);
  }

  private boolean m_errors = true;
  private boolean m_warnings = false;
  private TidyCursor m_cursor;
}
