/*
 * Wraps an EDI input as a java.io.Reader in one of two modes. With no encoding, raw bytes are
 * widened to chars from 0 to 255; with an encoding, InputStreamReader decodes the chars. While
 * open, exactly one of m_stream and m_reader is set, and close nulls both. A push-back stack
 * (m_unread, m_unend) is served before the underlying source; the slash-star comment-stripping
 * state machine in read() relies on it. In raw mode UnoReaderInputStream exposes the same buffered
 * stream as bytes, bypassing push-back, stripping and charset mapping.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.UtfHelpers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

/*
* UnoReader
*
* Reads either raw bytes (no encoding given) or decoded chars,
* optionally stripping slash-star comments.
*/
public class UnoReader extends java.io.Reader {

	/*
	 * Data
	 */
	private BufferedInputStream m_stream;
	private java.io.Reader m_reader;
	private Charset m_charset;
	private boolean m_strip;

	public UnoReader(EDI edi, InputStream input, java.lang.String encodingName) {
		m_charset = edi.getCharset();
		m_stream = new BufferedInputStream(input);
		m_reader = null;
		m_strip = edi.getStripComments();

		// An empty name or "raw" in any case is treated like null, which selects raw byte mode.
		if (encodingName != null &&
		    (encodingName.length() == 0 || encodingName.equalsIgnoreCase("raw") )) {
			encodingName = null;
		}

		java.nio.charset.Charset cs = null;
		if (encodingName != null) {
			cs = java.nio.charset.Charset.forName(encodingName);
		}
		// The BOM is stripped only when converting toward XML, and an IOException there is
		// swallowed so construction still succeeds; cs is null here in raw mode.
		if (edi.toXML()) {
			try {
				UtfHelpers.stripBOM(cs, m_stream);
			} catch (IOException ioe) { /* do nothing */}
		}
		if (cs != null) {
			//stripBOM behavior should suffice, don't include in this layer
			m_reader = new InputStreamReader(m_stream, cs);
			// Nulling m_stream switches the instance into char mode; from here m_reader owns the
			// buffered stream and closes it.
			m_stream = null;
		}
	}

	/**
	 * Consumes bom.length bytes and calls reset() when they don't match; no mark is set here, so
	 * the reset depends on a mark the caller placed on bis.
	 */
	void strip(BufferedInputStream bis, byte[] bom) throws IOException {
		byte[] bbuf = new byte[bom.length];
		int read = FileHelpers.fullRead(bis, bbuf, 0, bom.length);
		if ((read != bom.length ) || !Arrays.equals(bom, bbuf) ) {
			bis.reset();
		}
	}

	/**
	 * Char-mode constructor: the given Reader is used as is, with no BOM handling.
	 */
	public UnoReader(EDI edi, Reader input) {
		m_stream = null;
		m_reader = input;
		m_charset = edi.getCharset();
		m_strip = edi.getStripComments();
	}

	/**
	 * Returns this reader only in char mode; raw mode yields null, so callers then use
	 * getDataAsInputStream.
	 */
	public Reader      getDataAsReader() {
		if (m_reader != null) {
			return this;
		} else {
			return null;
		}
	}
	/**
	 * Stripping works only on the char path, so byte access is refused whenever strip is on,
	 * before the mode is checked.
	 */
	public InputStream getDataAsInputStream() throws ConverterException {
		if (m_strip) throw new ConverterException("strip=yes is not supported in this context");

		if (m_reader != null) {
			return null;
		} else {
			return new UnoReaderInputStream(this);
		}
	}

    boolean canGetDataAsInputStream(){
        return (m_reader==null);
    }
    
	/**
	 * With stripping on, each char goes through read() so the state machine sees it; if the end
	 * comes after some chars, the partial count is returned and -1 comes on the next call.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (!m_strip) {
			return readCharsImpl(cbuf, off, len);
		} else {
			int got = 0;
			while (len-- > 0) {
				int c = this.read();
				if (c == -1) return got > 0 ? got : -1;
				cbuf[off++] = (char) c;
				got++;
			}
			return got;
		}
	}

	public int read() throws IOException {
		if (!m_strip) return readImpl();

		//Very simple state machine for skipping slash-star comments

		//Have we seen a slash star since the last star slash?
		boolean in = false;
		while (true) {
			if (!in) {
				//outside a comment...
				int c = readImpl();
				if (c != '/') return c;

				//OK, saw slash, look for '*'
				c = readImpl();
				if (c != '*') {
					// The char after a lone '/' is pushed back so the next call returns it.
					if (c != -1) unread((char) c);
					return '/';
				}
				in = true;
			}

			if (in) {
				//inside a comment, look for "*/"
				int c = readImpl();
				if (c == -1) return c;
				if (c != '*') continue;
				c = readImpl();
				if (c == -1) return c;
				if (c == '/') in = false;
				else if (c == '*') unread((char) c);
			}
		}		
	}

	/**
	 * Pushed-back chars are returned first and on their own, so the call can return fewer than len
	 * even when more input is available.
	 */
	private int readCharsImpl(char[] cbuf, int off, int len) throws IOException {
		if (m_stream == null && m_reader == null) throw new IOException("read() failed; input already closed");

		if (m_unend > 0) {
			int done = 0;
			while (len > 0 && m_unend > 0) {
				// m_unread is a stack, so chars come back in the reverse order of their unread
				// calls.
				cbuf[off++] = m_unread[--m_unend];
				len--;
				done++;
			}
			return done;
		}

		if (m_reader != null) {
			return m_reader.read(cbuf, off, len);
		} else {
			// Each byte is widened unsigned, so byte 0xC4 (-60) becomes char 196, not a negative
			// value.
			byte[] bbuf = new byte[len];
			int done = FileHelpers.fullRead(m_stream, bbuf,0,len);
			// A return of 0 or -1 from fullRead passes through unchanged.
			if (done <= 0) return done;
			for (int i = 0; i < done; i++) {
				cbuf[off++] = (char) (bbuf[i] & 0xFF);
			}
			return done;
		}		
	}

	/**
	 * Decoded chars are mapped with c2c and widened bytes with b2c, matching the mode chosen in
	 * the constructor.
	 */
	public char doCharset(char c) throws ConverterException
        {
	    if (m_reader != null) return m_charset.c2c(c);
	    else return m_charset.b2c(c);
	}


    /**
     * Array variant: converts len chars in place starting at off, using the same mode rule as the
     * single-char method.
     */
    public void doCharset(char[] cbuf, int off, int len) throws ConverterException
    {
		if (m_reader != null) {
			for (int i = 0; i < len; i++) {
			    // The c2c result is written back into cbuf, as in the single-char variant.
			    cbuf[off + i] = m_charset.c2c(cbuf[off + i]);
			}
		} else {
			for (int i = 0; i < len; i++) {
			    cbuf[off + i] = m_charset.b2c(cbuf[off + i]);
			}
	    }
    }

	/**
	 * LIFO push-back buffer holding m_unend chars; it starts at 128 and doubles in unread when
	 * full.
	 */
	private char[] m_unread = new char[128];
	private int m_unend = 0;

	public void unread(char c) {
		//increase unread buffer size if necessary
		if (m_unend == m_unread.length) {
			char[] old = m_unread;
			m_unread = new char[old.length << 1];
			System.arraycopy(old, 0, m_unread, 0, old.length);
		}
		m_unread[m_unend++] = c;
	}

	public void close() throws IOException {
		if (m_stream != null) m_stream.close();
		m_stream = null;
		if (m_reader != null) m_reader.close();
		m_reader = null;
	}

	/**
	 * Same source order as readCharsImpl: pushed-back chars first, then the stream or reader.
	 */
	private int readImpl() throws IOException {
		if (m_stream == null && m_reader == null) throw new IOException("read() failed; input already closed");
		if (m_unend > 0) {
			return m_unread[--m_unend];
		}
		if (m_reader == null) {
			return m_stream.read();
		} else {
			return m_reader.read();
		}
	}

	/* java.io.Reader extensions/conformance */
	public int read(char[] cbuf) throws IOException {
		return this.read(cbuf, 0, cbuf.length);
	}

	/**
	 * Always reports not ready, so callers get no non-blocking hint.
	 */
	public boolean ready() throws IOException {
		return false;
	}

	public void mark(int readAheadLimit) throws IOException {
		throw new IOException("mark() not supported");
	}

	public boolean markSupported() {
		return false;
	}

	public void reset() throws IOException {
		throw new IOException("reset() not supported");
	}

	/**
	 * Skips through read(), so stripped comments are not counted; it reads in chunks of at most
	 * 32768 chars and returns 0 once the input is closed.
	 */
	public long skip(long n) throws IOException {
		if (n < 0L) {
			throw new IllegalArgumentException("skip(<0) not allowed");
		}

		if (m_stream == null && m_reader == null) return 0;
		
		char[] cbuf = new char[n > 32768L?32768:(int) n];
		long r = 0L;
		while (n > 0L) {
			int got = this.read(cbuf, 0, (int) Math.min(n, cbuf.length));
			if (got <= 0) break;
			n -= got;
			r += got;
		}
		return r;
	}

	private void markBytes(int limit) {
	}

	/**
	 * Byte helpers use m_stream directly and bypass push-back, stripping and charset mapping; they
	 * throw once m_stream is null, which includes char mode.
	 */
	private int readBytesImpl() throws IOException {
		if (m_stream == null) throw new IOException("read() failed; input already closed");
		return m_stream.read();
	}

	private int readBytesImpl(byte[] bbuf, int off, int len) throws IOException {
		if (m_stream == null) throw new IOException("read() failed; input already closed");
		return m_stream.read(bbuf, off, len);
	}

	private int availableBytes() throws IOException {
		return m_stream.available();
	}

	/**
	 * Byte counterpart of skip, also in chunks of at most 32768, stopping early at end of stream.
	 */
	private long skipBytes(long n) throws IOException {
		if (n < 0L) {
			throw new IllegalArgumentException("skip(<0) not allowed");
		}

		if (m_stream == null) return 0;

		byte[] bbuf = new byte[n > 32768L?32768:(int) n];
		long r = 0L;
		while (n > 0L) {
			int got = this.readBytesImpl(bbuf, 0, (int) Math.min(n, bbuf.length));
			if (got <= 0) break;
			n -= got;
			r += got;
		}
		return r;
	}
	/**
	 * Each read checks the outer reader's m_unend and refuses to run while chars are pushed back,
	 * because the byte path cannot return them.
	 */
	public class UnoReaderInputStream extends InputStream {

	    UnoReader m_unoReader; 

	    public UnoReaderInputStream(UnoReader unoReader) {
		m_unoReader = unoReader;
	    }

	    public int read() throws IOException {
		if (m_unend > 0) throw new InternalConverterError("UnsupportedOperation: UnoReaderInputStream.read after UnoReader.unread(char)");
		return m_unoReader.readBytesImpl();
	    }
	    
	    public int read(byte[] b) throws IOException {
		if (m_unend > 0) throw new InternalConverterError("UnsupportedOperation: UnoReaderInputStream.read after UnoReader.unread(char)");
		return m_unoReader.readBytesImpl(b, 0, b.length);
	    }

	    public int read(byte[] b, int off, int len) throws IOException {
		if (m_unend > 0) throw new InternalConverterError("UnsupportedOperation: UnoReaderInputStream.read after UnoReader.unread(char)");
		return m_unoReader.readBytesImpl(b, off, len);
	    }

	    public int available() throws IOException {
		return m_unoReader.availableBytes();
	    }

	    public void close() throws IOException {
		m_unoReader.close();
	    }

	    /**
	     * mark delegates to markBytes, which does nothing, while markSupported and reset follow
	     * the reader, which reports false and throws.
	     */
	    public void mark(int limit) {
		m_unoReader.markBytes(limit);
	    }

	    public boolean markSupported() {
		return m_unoReader.markSupported();
	    }

	    public void reset() throws IOException {
		m_unoReader.reset();
	    }

	    public long skip(long n) throws IOException {
		return m_unoReader.skipBytes(n);
	    }

	}
}
