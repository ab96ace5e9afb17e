/*
 * Carries a StAX XMLStreamWriter as a transform Result, fixed at construction, with a system id
 * that stays null until set.
 */
package com.ellefen.xmlconverter;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

public class XMLStreamWriterResult implements Result {

    private XMLStreamWriter m_xmlWriter;
    private String m_systemId;

    public XMLStreamWriterResult(XMLStreamWriter xmlWriter) {
        m_xmlWriter = xmlWriter;
    }

    public void setSystemId(String systemId) {
        m_systemId = systemId;
    }

    public String getSystemId() {
        return m_systemId;
    }

    /**
     * Returns the writer given to the constructor; nothing in this class replaces it.
     */
    public XMLStreamWriter getXmlWriter() {
        return m_xmlWriter;
    }
}
