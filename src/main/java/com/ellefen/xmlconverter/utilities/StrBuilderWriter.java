package com.ellefen.xmlconverter.utilities;

import java.io.Writer;

/**
 * A Writer that writes to a StrBuilder.
 **/
public class StrBuilderWriter extends Writer {
    private StrBuilder m_buffer;
    
    /**
     * Constructor.
     */
    public StrBuilderWriter() {
        m_buffer = new StrBuilder();
    }

    /**
     * @param aSB initial buffer
     */
    public StrBuilderWriter(StrBuilder aSB) {
        // Writes go to the given builder itself, so the caller sees the output directly. A null
        // argument fails on the first write.
        m_buffer = aSB;
    }

    /**
     * @return the StrBuilder that the output is being written to.
     */
    public StrBuilder getStrBuilder() {
        return m_buffer;
    }

    /**
     * Returns the string contained in the buffer.
     * @return the current buffer.
     */
    public String toString() {
        return m_buffer.toString();
    }

    /**
     * Close the Writer (a no operation).
     */
    public void close() {
    }

    /**
     * Flush data written to the Writer (a no operation).
     */
    public void flush() {
    }

    /**
     * Add the character array contents to the current internal buffer.
     * @param cbuf buffer to add in its entirety.
     */
    public void write(char[] cbuf) {
        m_buffer.append(cbuf);
        }
        
    /**
     * Add the character array contents to the current internal buffer.
     * @param cbuf buffer to add.
     * @param off start index
     * @param len length to copy
     */
    public void write(char[] cbuf, int off, int len) {
        m_buffer.append(cbuf, off, len);
        }
        
    /**
     * Add the character to the current internal buffer.
     * @param c character to add to writer.
     */
    public void write(int c) {
        // Only the low 16 bits of c are kept, as Writer.write(int) specifies.
        m_buffer.append((char) c);
        }
        
    /**
     * Add the string given to the current internal buffer.
     * @param s string to add.
     */
    public void write(String s) {
        m_buffer.append(s);
        }
        
    /**
     * Add the string given to the current internal buffer.
     * @param s string to add.
     * @param off start index in s
     * @param len end index in s
     */
    public void write(String s, int off, int len) {
        m_buffer.append(s, off, len);
        }
}
