/*
 * Collects attributes in five parallel lists and serves them through the SAX Attributes interface.
 * addAttribute appends one entry to each list, deriving local name, qualified name, prefix and
 * namespace URI from the given name, the given URI, and the default prefix and URI fixed at
 * construction. Index-based getters return null outside 0 to getLength()-1, and every attribute
 * reports type CDATA. reset empties the lists so one instance can be refilled.
 */
package com.ellefen.xmlconverter.platform;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/*
 * Implements the SAX Attributes interface
 */
public class AttributeSet implements Attributes {

    // Namespace URIs assigned to well-known prefixes
    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

    /**
     * Default prefix, an empty string when pre is null or empty.
     */
    private String m_pre;   // Prefix to use when generating qNames
    /**
     * Default namespace URI, stored for any attribute whose URI is still null at the end of
     * addAttribute; never null after construction.
     */
    private String m_uri;

    public AttributeSet(String pre, String uri)
    {
        m_uri = uri;
        if (m_uri == null || m_uri.length() == 0)
        {
            m_uri = "";
        }
        m_pre = pre;
        if (m_uri == null || m_pre == null || m_pre.length() == 0)
        {
            m_pre = "";
        }
    }

    // Attributes lists
    private ArrayList<String> m_local = new ArrayList<String>(10);
    /**
     * Entry i of each list describes attribute i, so every add and clear must touch all five
     * lists.
     */
    private ArrayList<String> m_qname = new ArrayList<String>(10);
    private ArrayList<String> m_value = new ArrayList<String>(10);
    private ArrayList<String> m_ns    = new ArrayList<String>(10);
    private ArrayList<String> m_prefix = new ArrayList<String>(10);


    // -----------------------------------------------------------------------------
    // Populate the attributes

    public void addAttribute(String qn, String value)
    {
        addAttribute(qn, value, "");
    }

    /**
     * For "xsi:type" with nsUri "", the local name is "type", the prefix "xsi", the qName
     * unchanged and the URI XSI_NAMESPACE; for "id" with default prefix "p" and nsUri "urn:x", the
     * qName becomes "p:id".
     */
    public void addAttribute(String qn, String value, String nsUri)
    {
        // We can't assume that all attributes are well formatted by the time we get here.
        // They may have prefixes, in which case we have to deal with the values.

        int p = qn.indexOf(':');
        // With no colon p is -1, so substring(0) keeps the whole name as the local name.
        m_local.add(qn.substring(p + 1));
        m_value.add(value);
        if (p == -1)
        {
            // No prefix, we can use these values directly.
            if (m_pre.length() == 0 || "".equals(nsUri))
            {
                m_qname.add(qn);
            }
            else
            {
                m_qname.add(m_pre + ':' + qn);
            }

            // The default prefix is recorded even when the qName was left unprefixed.
            m_prefix.add(m_pre);
        }
        else
        {
            m_qname.add(qn);
            String pr = qn.substring(0, p);
            m_prefix.add(pr);
            // Given a prefix, try and assign it a NS URI
            if (pr.equals("xml"))
            {
                // The xml prefix maps to the XML namespace, overriding any URI passed in.
                nsUri = XML_NAMESPACE;
            }
            else if (nsUri == null || nsUri.length() == 0)
            {
                // Try XML default NS URIs
                nsUri = null;
                // Unknown prefixes leave nsUri null, so the default URI is stored for them.
                if ( (pr.equals("xs")) || (pr.equals("xsd")) )
                {
                    nsUri = XSD_NAMESPACE;
                }
                else if (pr.equals("xsi"))
                {
                    nsUri = XSI_NAMESPACE;
                }
                else if (pr.equals("xmlns"))
                {
                    nsUri = XMLNS_NAMESPACE;
                }
            }
        }

        // An empty nsUri given with an unprefixed name is stored as is, not replaced by the
        // default URI.
        m_ns.add(nsUri == null ? m_uri : nsUri);
    }

    /**
     * The default prefix and URI survive a reset.
     */
    public void reset()
    {
        m_qname.clear();
        m_value.clear();
        m_prefix.clear();
        m_local.clear();
        m_ns.clear();

    }

    // -----------------------------------------------------------------------------
    // Implementation of the org.xml.Attributes interface

    public int getLength()
    {
        // The lists share one length, so the qName list gives the count.
        return m_qname.size();
    }


    public String getURI(int index)
    {
        if (index >= 0 && index < m_qname.size())
        {
            return m_ns.get(index);
        }

        return null;
    }


    public String getLocalName(int index)
    {
        if (index >= 0 && index < m_qname.size())
        {
            return m_local.get(index);
        }

        return null;
    }


    public String getQName(int index)
    {
        if (index >= 0 && index < m_qname.size())
        {
            return m_qname.get(index);
        }

        return null;
    }


    public String getType(int index)
    {
        if (index >= 0 && index < m_qname.size())
        {
            return "CDATA";
        }

        return null;
    }


    public String getValue(int index)
    {
        if (index >= 0 && index < m_qname.size())
        {
            return m_value.get(index);
        }

        return null;
    }


    /**
     * Linear scan returning the first entry matching both local name and URI, or -1; a null uri
     * never matches because equals is called on the stored value.
     */
    public int getIndex(String uri, String localName)
    {
        for (int i = 0; i < m_qname.size(); i++)
        {
            if (m_local.get(i).equals(localName))
            {
                if (m_ns.get(i).equals(uri))
                {
                    return i;
                }
            }
        }

        return -1;
    }


    /**
     * Returns the first exact qName match, so a duplicate name added later is never found here.
     */
    public int getIndex(String qName)
    {
        for (int i = 0; i < m_qname.size(); i++)
        {
            if (m_qname.get(i).equals(qName))
            {
                return i;
            }
        }

        return -1;
    }


    public String getType(String uri, String localName)
    {
        return (getIndex(uri, localName) == -1) ? null : "CDATA";
    }


    public String getType(String qName)
    {
        return (getIndex(qName) == -1) ? null : "CDATA";
    }


    public String getValue(String uri, String localName)
    {
        int i = getIndex(uri, localName);

        return (i == -1) ? null : m_value.get(i);
    }


    public String getValue(String qName)
    {
        int i = getIndex(qName);

        return (i == -1) ? null : m_value.get(i);
    }

}
