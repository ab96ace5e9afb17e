/*
 * Presents a Reader as an InputStream of UTF-8 bytes. refill reads up to 1000 characters, encodes
 * them and wraps the result in m_byteBuf, which read, skip and available consume before the next
 * refill. The BufferedInputStream base is given a null stream and its buffer is not used. Mark and
 * reset are refused, and close releases the reader and both buffers, after which reads, skip and
 * available throw ConverterException.
 */
package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;

public class ReaderInputStream extends BufferedInputStream {

	public ReaderInputStream(Reader rdr) {
		super(null);
		m_rdr = rdr;
		m_charBuf = new char[1000];
	}

	public int read() throws IOException {
		checkClosed();
		if (!refill())
			return -1;
		// Masking to 0..255 keeps a byte such as 0xFF from being returned as -1, which would
		// signal end of stream.
		return m_byteBuf.get() & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		if (!refill())
			return -1;
		// Returns at most one encoded chunk per call, so fewer bytes than requested may come back
		// even when more characters remain.
		int ret = Math.min(m_byteBuf.remaining(), len);
		m_byteBuf.get(b, off, ret);
		return ret;
	}

	public int available() throws IOException {
		checkClosed();
		if (m_byteBuf != null && m_byteBuf.hasRemaining())
			return m_byteBuf.remaining();
		// With no bytes buffered, 1 is reported whenever the reader says it can be read without
		// blocking.
		if (m_rdr.ready())
			return 1;
		return 0;
	}

	public void close() throws IOException {
		if (m_closed)
			return;
		m_rdr.close();
		m_closed = true;
		m_rdr = null;
		m_charBuf = null;
		m_byteBuf = null;
	}

	public void mark(int readlimit) {
		throw new UnsupportedOperationException("mark and reset are not supported for " + this.getClass().getName());
	}

	public boolean markSupported() {
		return false;
	}
	
	public void reset() throws IOException {
		throw new UnsupportedOperationException("mark and reset are not supported for " + this.getClass().getName());
	}

	public long skip(long n) throws IOException {
		checkClosed();
		long skipped = 0;
		while (n > 0 && refill()) {
			// A skip inside the current chunk only moves its position; otherwise the whole chunk
			// is counted, dropped and the next one encoded.
			if (n < m_byteBuf.remaining()) {
				m_byteBuf.position(m_byteBuf.position() + (int) n);
				skipped += n;
				break;
			}
			n -= m_byteBuf.remaining();
			skipped += m_byteBuf.remaining();
			m_byteBuf = null;
		}
		return skipped;
	}

	/**
	 * @throws com.ellefen.xmlconverter.exception.ConverterException
	 */
	private void checkClosed() throws ConverterException {
		if (m_closed)
			throw new ConverterException("ReaderInputStream is already closed");
	}

	private boolean refill() throws IOException {
		if (m_byteBuf != null && m_byteBuf.hasRemaining())
			return true;
		int ret = m_rdr.read(m_charBuf);
		if (ret == -1)
			return false;
		// Non-ASCII characters take two or more bytes, so a 1000-character chunk can yield more
		// than 1000 bytes.
		m_byteBuf = ByteBuffer.wrap(new String(m_charBuf, 0, ret).getBytes("UTF-8"));
		return true;
	}

	private Reader m_rdr;
	private boolean m_closed;
	private char[] m_charBuf;
	private ByteBuffer m_byteBuf;
}
