package com.ellefen.xmlconverter.platform;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

/**
 * Sends the DOM that Tidy built from an HTML page as SAX events to a ContentHandler.
 */
public class Tidy2SAX
{
    private Document m_dom;
    private XNameTable m_nt;
    private ContentHandler m_ch;

    public Tidy2SAX(Document tidyDom, XNameTable nt)
    {
        m_dom = tidyDom;
        m_nt = nt;
    }

    public void setContentHandler(ContentHandler ch)
    {
        m_ch = ch;
    }

    public void parse() throws Exception
    {
        // The DOM is walked as XHandler events and passed through XHandler2XWriter and XWriter2SAX
        // to m_ch, so set m_ch before parse.
        DOM2XHandler d2h = new DOM2XHandler(m_dom);
        d2h.setXHandler(new XHandler2XWriter(new XWriter2SAX(m_ch), m_nt));
        d2h.runToEnd();
    }
}
