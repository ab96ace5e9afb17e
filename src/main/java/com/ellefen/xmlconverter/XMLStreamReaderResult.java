/*
 * Wraps a StAX XMLStreamReader as a transform Result; the reader is supplied after construction
 * and read back later.
 */
package com.ellefen.xmlconverter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

public class XMLStreamReaderResult implements Result {
    private XMLStreamReader m_xmlReader;
    private String m_systemId;

    public void setSystemId(String systemId) {
        m_systemId = systemId;
    }

    public String getSystemId() {
        return m_systemId;
    }

    /**
     * Locks on this object, as setXmlReader does, so a reader stored on one thread is seen on
     * another; returns null until a reader is set.
     */
    public XMLStreamReader getXMLStreamReader() {
        synchronized (this) {
            return m_xmlReader;
        }
    }

    public void setXmlReader(XMLStreamReader xmlReader) {
        synchronized (this) {
            m_xmlReader = xmlReader;
        }
    }
}
