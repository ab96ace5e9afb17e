package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/*
* UnoBuffer
*
*/

// Interface is similar to Reader in JDK

public class UnoBuffer extends Reader {

    // Most of these methods correspond to their java.io.Reader counterparts

    public UnoBuffer(UnoReader reader) {
        m_reader = reader;
        m_buffer = new char[INIT_SIZE];
    }


    /**
     * Shows up to the next 16 characters without consuming them; peeking may fill the buffer,
     * which marks it used and blocks getDataAsReader afterwards.
     */
    public String toString() {
	StrBuilder sb = new StrBuilder();
	for (int i = 0; i < 16; i++) {
	    int c;
	    try {
		c = peekChar(i);
	    } catch (IOException e) {
		sb.append(e.getMessage());
		break;
	    }
	    if (c == EOF) break;
	    sb.append((char)c);
	}
	return sb.toString();
    }

    public Reader getDataAsReader() {
	// Once refillBuffer has run, characters may sit in m_buffer that the underlying reader no
	// longer holds, so handing out the raw reader would lose them.
	if (m_bufferUsed) throw new InternalConverterError("UnoBuffer.getDataAsReader called after the internal buffer was filled");
	return m_reader.getDataAsReader();
    }
    public InputStream getDataAsInputStream() throws ConverterException {
	if (m_bufferUsed) throw new InternalConverterError("UnoBuffer.getDataAsReader called after the internal buffer was filled");
	return m_reader.getDataAsInputStream();
    }
    public boolean canGetDataAsInputStream() {
        return m_reader.canGetDataAsInputStream();
    }
    public char[] getBuffer() {
        return m_buffer;
    }
    public int getOffset() {
        return m_offset;
    }
    public int getLength() {
        return m_length;
    }
    public void setOffset(int off) {
        m_offset = off;
    }
    public void setLength(int len) {
        m_length = len;
    }
    //TBD not sure we want to allow this primitive in the interface...
    public void shift() {
	// Moves the unread window [m_offset, m_offset+m_length) to the start so refillBuffer can
	// append behind it.
	if (m_length > 0) {
	    System.arraycopy(m_buffer, m_offset, m_buffer, 0, m_length);
	}
	m_offset = 0;
    }
    /*
     * java.io.Reader implementation
     */
    public int read() throws IOException {
	if (m_state == CLOSED) {
	    throw new IOException("Stream closed");
	}

	// The peek is there only to trigger a refill when nothing is buffered; its converted value is
	// thrown away and the raw buffered char is returned instead.
	if (m_length > 0 || this.peekChar(0) != EOF) {
	    m_length--;
	    return m_buffer[m_offset++];
	} else {
	    return EOF;
	}
    }
    public int read(char[] cbuf) throws IOException {
	if (m_state == CLOSED) {
	    throw new IOException("Stream closed");
	}
	return this.read(cbuf, 0, cbuf.length);
    }
    public int read(char[] cbuf, int offset, int len) throws IOException {
	if (m_state == CLOSED) {
	    throw new IOException("Stream closed");
	}

	if (len == 0) return 0;
	
	if (m_length > 0 || this.peekChar(0) != EOF) {
	    // Returns at most what is already buffered, so a call can return fewer than len chars even
	    // before end of input.
	    int toCopy = Math.min(len, m_length);
	    System.arraycopy(m_buffer, m_offset, cbuf, offset, toCopy);
	    m_offset += toCopy;
	    m_length -= toCopy;
	    return toCopy;
	} else {
	    return EOF;
	}
    }
    public void unread(char c) {
	// Fast path: room before m_offset lets the char go straight in front of the data with no
	// copying.
	if (m_offset > 0) {
	    m_length++;
	    m_buffer[--m_offset] = c; 
	    return;
	}
	this.unread(new char[]{ c });
    }
    public void unread(char[] cbuf, int offset, int length) {
	// The pushed-back chars must end up directly before m_offset, so the data is moved right far
	// enough to open a gap of the needed length.
	if (length > m_offset) {
	    //If there isn't enough space in the buffer, recreate it
	    int need = length - m_offset;
	    if (m_buffer.length - m_length < need) {
		// Ten extra slots plus double growth leave spare room in front for later unreads. Example:
		// length 1000, m_offset 0, m_length 1000, need 5 gives toMove 15 and a new size of 1030.
		int toMove = 10 + need;
		char[] temp = m_buffer;
		m_buffer = new char[m_buffer.length + toMove * 2];
		System.arraycopy(temp, m_offset, m_buffer, m_offset + toMove, m_length);
		m_offset += toMove;
	    } else {
		//otherwise, just move the buffer foward enough for the unread
		int toMove = need;
		System.arraycopy(m_buffer, m_offset, m_buffer, m_offset + toMove, m_length);
		m_offset += toMove;
	    }
	}
	//copy the new data into the space behind the existing data
	System.arraycopy(cbuf, offset, m_buffer, m_offset - length, length);
	m_length += length;
	m_offset -= length;
    }
    public void unread(char[] cbuf) {
	this.unread(cbuf, 0, cbuf.length);
    }
    public void consume(int i) {
	// No bounds check; the caller must pass i no larger than m_length.
	m_length -= i;
	m_offset += i;
    }
    public void consume(int i, StrBuilder sb) {
	sb.append(m_buffer, m_offset, i);
	consume(i);
    }
    public long skip(long i) throws IOException
    {
	if (m_length > i) {
	    m_length -= i;
	    m_offset += i;
	    return i;
	} else if (m_length == i) {
	    // Consuming exactly what is buffered also resets the offset so the next refill starts at
	    // index zero.
	    m_length = 0;
	    m_offset = 0;
	    return i;
	} else {
	    long skipped = m_length;
	    m_length = 0;
	    m_offset = 0;
	    // Skips the remainder in the underlying reader, bypassing the charset conversion applied
	    // by peekChar.
	    return skipped + m_reader.skip(i - skipped);
	}
    }
    public int peek(char[] cbuf) throws IOException
    {
	return this.peek(cbuf, 0);
    }
    public int peek(char[] cbuf, int offset) throws IOException
    {
	// The offset is counted from the current read position, so offset + cbuf.length chars must be
	// buffered.
	if (!refillBuffer(cbuf.length + offset)) {
	    return EOF;
	}
	System.arraycopy(m_buffer, m_offset + offset, cbuf, 0, cbuf.length);
	return cbuf.length;
    }
    public void close() throws IOException {
	m_state = CLOSED;
	m_reader.close();
    }

    /*
     * Lookahead extensions
     */
    // Returns the charset-converted char i positions ahead without consuming it
    public int peekChar(int i) throws IOException
    {
	if (m_length >= (i+1) || refillBuffer(i+1)) {
	    // Conversion happens on every peek; the buffer itself keeps unconverted chars.
	    return m_reader.doCharset(m_buffer[i+m_offset]);
	} else {
	    return EOF;
	}
    }
    public boolean starts(String arg) {
        return starts(arg, 0);
    }
    /**
     * Any read failure counts as a mismatch, not an error.
     */
    public boolean starts(String arg, int offset) {
        try {
            for (int i = 0; i < arg.length(); i++)
                if (arg.charAt(i) != peekChar(i + offset))
                    return false;
        } catch (IOException e) {
            return false;
        }
	return true;
    }
    public int indexOf(String arg, int offset, int limit) {
	// limit is the number of start positions tried; the result is relative to offset, not to the
	// buffer.
	for (int i = offset; i < offset + limit; i++) {
	    if (starts(arg, i)) return i - offset;
	}
	return -1;
    }

    // length to search is unlimited...
    public int indexOf(String arg) {
	try {
	    for (int i = 0; this.peekChar(i) != EOF; i++) {
		if (starts(arg, i)) return i;
	    }
	} catch (IOException e) {
	    ;
	}
	return -1;
    }


    /*
     * Buffer refill
     */
    protected boolean refillBuffer(int i) throws IOException {
        //TBD once we mark as bufferUsed, we never switch back, but
        //if they read a lot, then unread a lot, then peek a lot...
        m_bufferUsed = true;
	// Growth keeps only the live data and rebases it to index zero, so m_offset is reset with it.
	if (i > m_buffer.length) {
	    //If the buffer needs to be bigger, make it bigger
	    int required = Math.max(m_buffer.length * 2, i);
	    char[] temp = m_buffer;
	    m_buffer = new char[required];
	    System.arraycopy(temp, m_offset, m_buffer, 0, m_length);
	    m_offset = 0;
	} else if (i > (m_buffer.length - m_offset)) {
	    //If the data has to be shifted, shift it
	    shift();
	}
	//Fill the buffer as needed...
	while (m_length < i) {
	    //read the data...
	    int toRead = m_buffer.length-m_offset - m_length;
	    // Reads into all free space after the data, possibly more than i requires.
	    int ret = m_reader.read(m_buffer, m_offset + m_length, toRead);
	    if (ret > 0) {
		m_length += ret;
	    } else {
		// Zero or EOF from the reader stops filling; data read so far stays buffered even though
		// false is returned.
		return false;
	    }
	}
	return true;
    }


    /*
     * Data
     */
    public final static int EOF = -1;

    private static final int CLOSED = 1;
    private static final int INIT_SIZE = 1000;

    private char[] m_buffer;
    private int m_offset;
    private int m_length;
    private UnoReader m_reader;
    private int m_state;
    private boolean m_bufferUsed;
}
