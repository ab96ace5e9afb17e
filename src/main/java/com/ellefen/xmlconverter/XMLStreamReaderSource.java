/*
 * Carries a StAX XMLStreamReader as a transform Source, fixed at construction, together with an
 * optional system id.
 */
package com.ellefen.xmlconverter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

public class XMLStreamReaderSource implements Source {
    private XMLStreamReader m_xmlReader;
    private String m_systemId;

    public XMLStreamReaderSource(XMLStreamReader xmlReader) {
        m_xmlReader = xmlReader;
    }

    public void setSystemId(String systemId) {
        m_systemId = systemId;
    }

    public String getSystemId() {
        return m_systemId;
    }

    /**
     * Returns the reader given to the constructor; nothing in this class replaces it.
     */
    public XMLStreamReader getXmlReader() {
        return m_xmlReader;
    }
}
