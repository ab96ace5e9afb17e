/*
 * Writes EDI output either as bytes, mapping each char to one byte with Charset.c2b, or as chars
 * mapped with c2c into a BufferedWriter that encodes with the named charset. m_cursor counts the
 * units written on the current line. When the segment wrap m_wrap is positive, the end-of-line
 * chars are inserted each time the cursor reaches m_wrap, and close ends a partial last line.
 * Exactly one of m_stream and m_writer is set while open. UnoWriterOutputStream sends bytes
 * straight to m_stream with no mapping or wrapping, and it does not move the cursor.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.UtfHelpers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/*
* UnoWriter
*
*/

public class UnoWriter extends java.io.Writer {

	/*
	 * Data
	 */
	private OutputStream m_stream;
	private Writer m_writer;
	private Charset m_charset;
	private int m_cursor = 0;
	
	private int m_wrap; //Zero means no wrap
	/**
	 * The end-of-line chars are mapped through the charset like data, but they are not counted in
	 * m_cursor.
	 */
	private char[] m_eol;

	public UnoWriter(EDI edi, OutputStream output, String encodingName) {
		m_charset = edi.getCharset();
		m_stream = output;
		m_writer = null;
		m_eol = edi.getEndOfLine().toCharArray();
		m_wrap = edi.getSegmentWrap();

		//Create the charset converting Writer here
		//(referencing the OutputStream so I can close it on close later)

		if (encodingName != null &&
		    (encodingName.length() == 0 || encodingName.equalsIgnoreCase("raw") )) {
			encodingName = null;
		}

		// cs is null only when the name is empty or null after the "raw" normalization above.
		java.nio.charset.Charset cs = AdapterHelpers.isEmpty(encodingName)?null:java.nio.charset.Charset.forName(encodingName);

		if (encodingName != null) {
			// A BOM is written only when converting from XML and the adapter parameter "bom" is
			// true; an IOException there is ignored.
			if (edi.fromXML() && AdapterHelpers.isTrue(edi.getAdapterParam("bom"))) {
				try {
					UtfHelpers.writeBOM(cs, m_stream);
				} catch (IOException ioe) { /* do nothing */}
			}
			m_writer = new BufferedWriter(new OutputStreamWriter(m_stream, cs));
			// Nulling m_stream selects char mode; the BufferedWriter now owns the stream and
			// closes it.
			m_stream = null;
		}
	}

	public UnoWriter(EDI edi, Writer output) {
		m_stream = null;
		m_writer = output;
		m_charset = edi.getCharset();
		m_eol = edi.getEndOfLine().toCharArray();
		m_wrap = edi.getSegmentWrap();
	}

	/**
	 * The returned stream writes to m_stream, which is set only in raw mode.
	 */
	public OutputStream getBinaryOutputStream() {
		return new UnoWriterOutputStream(this);		
	}

	public void write(int c) throws IOException {
		if (m_stream == null && m_writer == null) throw new IOException("write() failed; output already closed");
		// Wrapping is checked before writing, so a break is emitted only when another char
		// follows; with wrap 3, writing "abcd" one char at a time gives "abc", EOL, "d".
		if (m_wrap > 0 && m_cursor == m_wrap) {
			writeEOL();
		}
		if (m_writer == null) {
			m_stream.write(m_charset.c2b((char)c));
		} else {
			m_writer.write(m_charset.c2c((char)c));
		}
		m_cursor++;
	}

	public void write(char[] cbuf) throws IOException {
		this.write(cbuf, 0, cbuf.length);
    }

    /**
     * Converts all chars first, then writes them in slices ending at each wrap point. With wrap 5,
     * cursor 2 and len 7, it writes 3, then EOL, then 4, leaving cursor 4. When cursor plus len
     * equals wrap exactly, the EOL is written at once, unlike write(int).
     */
    public void write(char[] cbuf, int off, int len) throws IOException {

		if (m_stream == null && m_writer == null) throw new IOException("write() failed; output already closed");

		if (m_writer != null) {
			char[] cc = new char[len];
			for (int i = 0; i < len; i++) {
				// Chars are converted up front so the wrap loop writes the converted chars.
				cc[i] = m_charset.c2c(cbuf[i + off]);
			}
			cbuf = cc;
			off = 0;
			while (len > 0) {
				if (m_wrap > 0 && (m_cursor + len) >= m_wrap) {
					m_writer.write(cbuf, off, m_wrap - m_cursor);
					off +=  m_wrap - m_cursor;
					len -=  m_wrap - m_cursor;
					writeEOL();
				} else {
					m_writer.write(cbuf, off, len);
					m_cursor += len;
					len = 0;
				}
			}
		} else {
			byte[] bbuf = new byte[len];
			for (int i = 0; i < len; i++) {
				bbuf[i] = m_charset.c2b(cbuf[i + off]);
			}
			off = 0;
			while (len > 0) {
				if (m_wrap > 0 && (m_cursor + len) >= m_wrap) {
					m_stream.write(bbuf, off, m_wrap - m_cursor);
					off +=  m_wrap - m_cursor;
					len -=  m_wrap - m_cursor;
					writeEOL();
				} else {
					m_stream.write(bbuf, off, len);
					m_cursor += len;
					len = 0;
				}
			}
		}
	}

	/**
	 * String writes always throw, so callers must pass char arrays.
	 */
	public void write(String str) throws IOException {
		throw new IOException("UnoWriter.write(String) not implemented");
	}

	public void write(String str, int off, int len) throws IOException {
		throw new IOException("UnoWriter.write(String, int, int) not implemented");
	}

	/**
	 * A partial line gets a closing EOL only when wrapping is on; the raw stream is closed before
	 * the writer.
	 */
	public void close() throws IOException {
		if (m_wrap > 0 && m_cursor > 0) {
			writeEOL();
		}		
		closeBytes();
		if (m_writer != null) {
			m_writer.close();
		}
		m_writer = null;
	}

	public void flush() throws IOException {
		flushBytes();
		if (m_writer != null) {
			m_writer.flush();
		}
	}

	private void writeEOL() throws IOException {
		// The cursor is reset before the EOL is written, since EOL chars are not line content.
		m_cursor = 0;
		if (m_writer == null) {
			for (int i = 0; i < m_eol.length; i++ ) {
				m_stream.write(m_charset.c2b(m_eol[i]));
			}
		} else {
			for (int i = 0; i < m_eol.length; i++ ) {
				m_writer.write(m_charset.c2c(m_eol[i]));
			}
		}

	}


	/**
	 * After this m_stream is null, so later writes in raw mode report the output as closed.
	 */
	private void closeBytes() throws IOException {
		if (m_stream != null) {
			m_stream.close();
		}
		m_stream = null;
	}

	private void flushBytes() throws IOException {
		if (m_stream != null) {
			m_stream.flush();
		}
	}

	private void writeBytes(byte[] b, int off, int len) throws IOException {
		m_stream.write(b, off, len);
	}

	private void writeByte(int b) throws IOException {
		m_stream.write(b);
	}

	/**
	 * Closing this stream closes only the byte side, leaving m_writer open.
	 */
	public class UnoWriterOutputStream extends OutputStream {
		private UnoWriter m_unoWriter;
		public UnoWriterOutputStream(UnoWriter unoWriter) {
			m_unoWriter = unoWriter;
		}
		public void close() throws IOException {
			m_unoWriter.closeBytes();			
		}
		public void flush() throws IOException {
			m_unoWriter.flushBytes();			
	    }
		public void write(byte[] b) throws IOException {
			m_unoWriter.writeBytes(b,0, b.length);
	    }
		public void write(byte[] b, int off, int len) throws IOException {
			m_unoWriter.writeBytes(b, off, len);
	    }
		public void write(int b) throws IOException {
			m_unoWriter.writeByte(b);
	    }		
	}
}
