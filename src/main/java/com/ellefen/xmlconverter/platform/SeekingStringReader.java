/*
 * Serves characters from one in-memory string as a Reader whose position can be read back and
 * moved. A single cursor, m_pos, drives every read, skip, mark and reset. The backup and seek
 * methods let a caller step back over text already consumed. After close, every method except
 * close, mark, markSupported and toString throws an IOException.
 */
package com.ellefen.xmlconverter.platform;

import java.io.IOException;
import java.io.Reader;

public class SeekingStringReader extends Reader {

	private String m_str;
	private int    m_pos;
	private int    m_mark  = 0;
	private boolean m_closed = false;

	public    SeekingStringReader(String s)
	{
		m_str = s;
		m_pos = 0;
	}

	public void close(){ m_closed = true; }
	/**
	 * The read-ahead limit is ignored. The mark is just the current position, and reset can return
	 * to it however far reading has gone since.
	 */
	public void mark(int readAheadLimit)throws IOException{ m_mark = m_pos;}
	public boolean markSupported(){ return true; }
	public int read()throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		if(m_pos==m_str.length()){ return -1; } 
		return m_str.charAt(m_pos++);
	}

	public int read(char[] cbuf, int off, int len)throws IOException
	{

		if( m_closed ){ throw new IOException("stream closed"); }
		// This overload reads from the current position into cbuf starting at off, and advances
		// m_pos by the number of chars read.
		if(m_pos >= m_str.length()){ return -1; } 
		// Clamps len to the chars left, so with 10 chars and m_pos 7, a request for 5 copies 3 and
		// returns 3.
		if(m_pos + len >= m_str.length()){ len = m_str.length() - m_pos;}
		m_str.getChars(m_pos, m_pos+len, cbuf, off);
		m_pos += len;
		return len;
	}

	public boolean ready()throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		return true;
	}

	public void reset()throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		m_pos = m_mark;
	}

	public long skip(long ns)throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		int start = m_pos;
		// A skip past the end stops at the end, and the returned count is the distance actually
		// moved.
		if( ns > m_str.length())			{ m_pos = m_str.length(); }
		else if (ns + m_pos > m_str.length()) 	{ m_pos = m_str.length(); }
		else                                	{ m_pos += ns; }
		return m_pos - start;
	}

	public void backup() throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		if( m_pos > 0) { m_pos--; }
	}

	public void seek(int seek) throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		// Only positions at or before the current one are accepted, so seek can rewind but never
		// jump forward.
		if(seek < 0 || seek > m_pos){ throw new IOException("off end of stream");}
		m_pos = seek;
	}

	public int seek() throws IOException
	{
		if( m_closed ){ throw new IOException("stream closed"); }
		return m_pos;
	}

	public String toString(){ return m_str; }
}
