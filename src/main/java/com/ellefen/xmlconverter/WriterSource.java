package com.ellefen.xmlconverter;

import java.io.Writer;

import javax.xml.transform.Source;

/**
 * A writer source object.
 *
 * <p>
 * You can use this object in conjunction with the infrastructure in the com.ellefen.xmlconverter
 * package to create sources of output Writers.
 *
 */
public class WriterSource
	implements Source
{
    /**
     * m_systemId is never assigned, so getSystemId always returns null.
     */
    public void setSystemId(String systemId)
    {
        // the system id is ignored
    }

    public String getSystemId()
    {
        return m_systemId;
    }

    public Writer getWriter()
    {
        synchronized (this)
        {
            return m_textWriter;
        }
    }

    /**
     * The setter name does not match getWriter, but the two work on the same field.
     */
    public void setTextWriter(
        Writer writer)
    {
        synchronized (this)
        {
            m_textWriter = writer;
        }
    }

    private Writer m_textWriter;
    private String m_systemId;
}
