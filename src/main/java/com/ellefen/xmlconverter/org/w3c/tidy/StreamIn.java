package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * Input stream.
 * 
 */
public interface StreamIn
{
    /**
     * Constant to define the End of the Stream.
     */
    int END_OF_STREAM = -1;

    /**
     * Current column level.
     * @return the value of curcol
     */
    int getCurcol();

    /**
     * Current line number in the stream.
     * @return the value of curline
     */
    int getCurline();

    /**
     * Read an utf-8 encoded character from the Stream.
     * @return next character in the stream.
     */
    int readChar();

    /**
     * Lexer need to implement that method for multibyte
     * sequence handling.
     * @return next byte in the stream.
     */
    int readCharFromStream();

    /**
     * Replace character in stream.
     * @param c the character to put back to the stream
     */
    void ungetChar(int c);

    /**
     * Is it the end of the stream ?
     * @return true if we have reached the end of the stream
     */
    boolean isEndOfStream();

    /**
     * @param lexer the lexer to set
     */
    void setLexer(Lexer lexer);
}
