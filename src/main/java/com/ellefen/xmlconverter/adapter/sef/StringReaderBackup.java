/*
 * Serves a String as a character stream whose position can move backwards: backup steps back one
 * character, seek(int) rewinds to an earlier position, and mark/reset return to a saved one. Most
 * calls throw IOException after close.
 */
package com.ellefen.xmlconverter.adapter.sef;

import java.io.IOException;
import java.io.Reader;

class StringReaderBackup extends Reader {
	private String m_str;
	private int m_pos;
	private int m_mark = 0;
	private boolean m_closed = false;

	public StringReaderBackup (String s) {
		m_str=s;
		m_pos = 0;
	}

	public void close () {
		m_closed=true;
	}

	/**
	 * The limit argument is ignored; reset returns here, or to 0 if mark was never called.
	 */
	public void mark (int i) throws IOException {
		m_mark = m_pos;
	}

	public boolean markSupported () {
		return true;
	}

	public int read () throws IOException {
		if (m_closed) throw new IOException("stream closed");
		if (m_pos == m_str.length()) return -1;
		return m_str.charAt(m_pos++);
	}

	public int read (char[] cbuf, int off, int len) throws IOException {
		if (m_closed)  throw new IOException("stream closed");
		if (m_pos >= m_str.length()) return -1;
		// Trims the request to what remains, e.g. length 10, pos 7, len 5 copies 3.
		if (m_pos + len >= m_str.length()) len = m_str.length() - m_pos;
		m_str.getChars(m_pos,m_pos+len,cbuf,off);
		m_pos += len;
		return len;
	}

	public boolean ready () throws IOException {
		if (m_closed) throw new IOException("stream closed");
		return true;
	}

	public void reset () throws IOException {
		if (m_closed)  throw new IOException("stream closed");
		m_pos = m_mark;
	}

	public long skip(long n) throws IOException {
		if (m_closed)  throw new IOException("stream closed");
		int i=m_pos;
		// Clamps at the end, e.g. length 10, pos 8, n 5 moves to 10 and returns 2.
		if (n > m_str.length()) m_pos = m_str.length();
		else if (n+m_pos > m_str.length()) m_pos = m_str.length();
		else m_pos += n;
		return m_pos - i;
	}

	public void backup () throws IOException {
		if (m_closed) throw new IOException("stream closed");
		if (m_pos > 0) --m_pos;
	}

	public void seek (int pos) throws IOException {
		if (m_closed) throw new IOException("stream closed");
		// Only positions up to the current one are accepted, so seek can rewind but never advance.
		if (pos < 0 || pos > m_pos)
			throw new IOException("off end of stream");
		m_pos = pos;
	}

	/**
	 * Returns the current position for a later seek(int).
	 */
	public int seek () throws IOException {
		if (m_closed) throw new IOException("stream closed");
		return m_pos;
	}

	public String toString() {
		return m_str;
	}
}
