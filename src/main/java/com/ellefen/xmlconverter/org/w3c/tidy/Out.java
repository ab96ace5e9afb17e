/*
 * Declares a character sink taking ints or bytes, line breaks and flushes.
 */
package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * Output sink.
 *
 */
public interface Out
{
    void outc(int c);
    void outc(byte c);    
    void newline();
    void flush();
}
