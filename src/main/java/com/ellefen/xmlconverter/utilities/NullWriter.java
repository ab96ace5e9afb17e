/*
 * Discards character data: the overridden write, flush and close methods do nothing, so anything
 * sent here is dropped.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.Writer;

/**
 * NullWriter is a sink for character data.
 */
public class NullWriter extends Writer {
    public void close() { }
    public void flush() { }
    public void write(char[] cbuf) { }
    public void write(char[] cbuf, int off, int len) { }
    /**
     * Overloads Writer.write(int) rather than overriding it, so a char argument lands here.
     */
    public void write(char c) { }
    public void write(String s) { }
    public void write(String str, int off, int len) { }
}
