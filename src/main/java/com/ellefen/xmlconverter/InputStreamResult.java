package com.ellefen.xmlconverter;

import java.io.InputStream;

import javax.xml.transform.Result;

/**
 * An input stream result object.
 * 
 * <p>
 * You can use this object in conjunction with the infrastructure in the com.ellefen.xmlconverter
 * package to create results of input streams.
 *
 */
public class InputStreamResult 
	implements Result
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

    public InputStream getInputStream()
    {
        // Access is synchronized so a stream set on one thread is seen by another.
        synchronized (this)
        {
            return m_stream;
        }
    }

    public void setInputStream(
        InputStream stream)
    {
        synchronized (this)
        {
            m_stream = stream;
        }
    }

    private InputStream m_stream;
    private String m_systemId;
}
