/*
 * Holds a StAX XMLStreamWriter as a transform Source; the writer is supplied after construction
 * through setXmlWriter.
 */
package com.ellefen.xmlconverter;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;

public class XMLStreamWriterSource implements Source {

    private XMLStreamWriter m_xmlWriter;
    private String m_systemId;

    public void setSystemId(String systemId) {
        m_systemId = systemId;
    }

    public String getSystemId() {
        return m_systemId;
    }

    /**
     * Locks on this object, as setXmlWriter does, so a writer set on one thread is visible here;
     * returns null before any set.
     */
    public XMLStreamWriter getXMLStreamWriter() {
        synchronized (this) {
            return m_xmlWriter;
        }
    }

    public void setXmlWriter(XMLStreamWriter xmlWriter) {
        synchronized (this) {
            m_xmlWriter = xmlWriter;
        }
    }
}
