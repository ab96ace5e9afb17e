package com.ellefen.xmlconverter;

import java.io.OutputStream;

import javax.xml.transform.Source;

/**
 * An output stream source object.
 * 
 * <p>
 * You can use this object in conjunction with the Transformer infrastructure 
 * to create Sources of output streams.
 *
 */
public class OutputStreamSource 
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

    public OutputStream getOutputStream()
	{
		// Access is synchronized so a stream set on one thread is seen by another.
		synchronized (this)
		{
		  return m_stream;
		}
	}

	public void setOutputStream(
		   OutputStream stream)
	{
		synchronized (this)
		{
		   m_stream = stream;
		}
	}

    private OutputStream m_stream;

    private String m_systemId;
}
