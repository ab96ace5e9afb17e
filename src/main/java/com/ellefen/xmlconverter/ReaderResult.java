package com.ellefen.xmlconverter;

import java.io.Reader;

import javax.xml.transform.Result;

/**
 * A reader result object.
 * 
 * <p>
 * You can use this object in conjunction with the infrastructure in the com.ellefen.xmlconverter
 * package to create results of readers.
 *
 *
 */
public class ReaderResult 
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

	public Reader getReader()
	{
		// Access is synchronized so a reader set on one thread is seen by another.
		synchronized (this)
		{
			return m_textReader;
		}
	}

	public void setReader(
		Reader reader)
	{
		synchronized (this)
		{
			m_textReader = reader;
		}
	}

    private Reader m_textReader;
    private String m_systemId;
}
