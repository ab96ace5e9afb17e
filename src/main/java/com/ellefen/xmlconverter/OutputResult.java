package com.ellefen.xmlconverter;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

/**
 * Simple extension of javax.xml.transform.stream.StreamResult
 * that also carries an encoding.
 */

public class OutputResult extends StreamResult
{
	/**
	 * Constructor for OutputResult
	 */
	public OutputResult()
	{
		super();
	}

	/**
	 * Constructor for OutputResult
	 */
	public OutputResult(OutputStream outputStream)
	{
		super(outputStream);
	}

	/**
	 * Constructor for OutputResult
	 * @param writer
	 */
	public OutputResult(Writer writer)
	{
		super(writer);
	}

	/**
	 * Constructor for OutputResult
	 * @param systemId
	 */
	public OutputResult(String systemId)
	{
		super(systemId);
	}

	/**
	 * Sets the encoding to be used
	 * @param encoding
	 */
	public void setEncoding(String encoding)
	{
		// Non-XML text written to this result's byte stream or file uses this encoding when the
		// converter URL names none; XML output is written as UTF-8.
		m_encoding = encoding;
	}

	/**
	 * Gets the encoding to be used
	 */
	public String getEncoding()
	{
		return m_encoding;
	}

	/**
	 * The encoding to use for writing this Result
	 */
	private String m_encoding;
}
