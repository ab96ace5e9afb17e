package com.ellefen.xmlconverter.adapter.flat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte counter input stream.
 * <p>
 * Adds a method to get the number of bytes already read from the stream.
 * </p>
 */
public class CountingInputStream extends InputStream
{
    private InputStream m_is;
    private long m_count;

    public CountingInputStream(InputStream is)
    {
        m_is = is;
        m_count = 0L;
    }

    public int read() throws IOException
    {
        int c = m_is.read();
        if (c != -1) m_count++;
        return c;
    }

    public int available() throws IOException { return m_is.available(); }
    
    public void close() throws IOException { m_is.close(); }
    
    public synchronized void mark(int readlimit) { m_is.mark(readlimit); }
    
    public boolean markSupported() { return m_is.markSupported(); }
    
    public int read(byte[] b, int off, int len) throws IOException
    {
        int c = m_is.read(b, off, len);
        if (c != -1) { m_count += c; }
        return c;
    }
    
    public int read(byte[] b) throws IOException
    {
        int c = m_is.read(b);
        if (c != -1) { m_count += c; }
        return c;
    }
    
    public synchronized void reset() throws IOException { m_is.reset(); }
    
    public long skip(long n) throws IOException
    {
        long c = m_is.skip(n);
        // A skip never returns -1, so every skipped byte is counted.
        if (c != -1) { m_count += c; }
        return c;
    }

    /**
     * Return the number of bytes read from the stream.
     * <p>
     * Note: if data was skipped using mark() and reset(), those bytes are counted twice.
     * </p>
     * @return the number of bytes read.
     */
    public long getCount() { return m_count; }
}
