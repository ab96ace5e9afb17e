/*
 * Holds a numeric id and declares parserCallback as native, so its body must be bound from native
 * code through JNI.
 */
package com.ellefen.xmlconverter.sefeditor;

public class Callback implements ICallback
{
	long m_id;
	
	public Callback(long id)
	{
		m_id = id;
	}
	
	public long getID()
	{
		return m_id;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.sefeditor.ICallback#parserCallback(long, char[], int)
	 */
	public native void parserCallback(long id, char[] data, int length);
}
