/*
 * Builds a DOM tree from SAX content and lexical events, using a cursor node that starts at the
 * root: startElement appends a new element under the cursor and moves into it, and endElement
 * moves back to the cursor's parent. Prefix mappings are held until the next startElement, which
 * turns them into xmlns attributes, and a CDATA flag decides the kind of text node. Events must
 * arrive well nested, since endElement only steps up to the parent of the cursor.
 */
package com.ellefen.xmlconverter.platform;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.ext.LexicalHandler;

/**
 * Builds a DOM from SAX events, below the given node, or in a new Document when the node is null.
 */
public class SAX2DOM implements ContentHandler, LexicalHandler
{
    private Node m_root;
    private Document m_doc;
    private Node m_current;
    private boolean m_cdata;
    private java.util.Map<String, String> m_prefixes = new java.util.LinkedHashMap<String, String>();

    public SAX2DOM(Node root) throws ParserConfigurationException
    {
        if (root == null)
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            root = dbf.newDocumentBuilder().newDocument();
        }
        m_root = root;
        // A Document has no owner document, so it serves as its own node factory.
        m_doc = (root instanceof Document) ? (Document) root : root.getOwnerDocument();
        m_current = root;
    }

    public Node getDOM()
    {
        return m_root;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        // An empty namespace URI is passed as null, so the element gets no namespace rather than
        // the empty-string namespace.
        Element e = m_doc.createElementNS(uri == null || uri.length() == 0 ? null : uri, qName);
        for (int i = 0; i < atts.getLength(); i++)
        {
            String auri = atts.getURI(i);
            String aname = atts.getQName(i);
            // Under DOM Level 2, setAttributeNS raises NAMESPACE_ERR for xmlns or xmlns:* names
            // unless they are given the xmlns namespace, so that namespace is forced here.
            if (aname.equals("xmlns") || aname.startsWith("xmlns:"))
                auri = "http://www.w3.org/2000/xmlns/";
            e.setAttributeNS(auri == null || auri.length() == 0 ? null : auri, aname, atts.getValue(i));
        }
        // Mappings announced before this element become its xmlns attributes
        for (java.util.Map.Entry<String, String> p : m_prefixes.entrySet())
        {
            String aname = p.getKey().length() == 0 ? "xmlns" : "xmlns:" + p.getKey();
            // A declaration already among the element's own attributes is kept, so no mapping is
            // set twice.
            if (!e.hasAttribute(aname))
                e.setAttributeNS("http://www.w3.org/2000/xmlns/", aname, p.getValue());
        }
        // Cleared so that buffered mappings apply only to the element that follows them.
        m_prefixes.clear();
        m_current.appendChild(e);
        m_current = e;
    }

    public void endElement(String uri, String localName, String qName)
    {
        m_current = m_current.getParentNode();
    }

    public void characters(char[] ch, int start, int length)
    {
        String s = new String(ch, start, length);
        // Text outside the document element cannot be held by a Document node
        if (m_current.getNodeType() == Node.DOCUMENT_NODE)
            return;
        // The flag set by startCDATA decides between a CDATA section and a plain text node; each
        // call adds a new node, and adjacent runs are not merged.
        m_current.appendChild(m_cdata ? m_doc.createCDATASection(s) : m_doc.createTextNode(s));
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data)
    {
        m_current.appendChild(m_doc.createProcessingInstruction(target, data));
    }

    public void comment(char[] ch, int start, int length)
    {
        m_current.appendChild(m_doc.createComment(new String(ch, start, length)));
    }

    public void startCDATA()
    {
        m_cdata = true;
    }

    public void endCDATA()
    {
        m_cdata = false;
    }

    public void setDocumentLocator(Locator locator) { }
    public void startDocument() { }
    public void endDocument() { }
    public void startPrefixMapping(String prefix, String uri)
    {
        // A null prefix is stored as the empty string, the default namespace, which startElement
        // writes as a plain xmlns attribute.
        m_prefixes.put(prefix == null ? "" : prefix, uri);
    }

    public void endPrefixMapping(String prefix) { }
    public void skippedEntity(String name) { }
    public void startDTD(String name, String publicId, String systemId) { }
    public void endDTD() { }
    public void startEntity(String name) { }
    public void endEntity(String name) { }
}
