package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * <code>TagChkecker</code> interface defines the method to be
 * called for performing checks on HTML/XML tags.
 *
 */
public interface TagCheck
{
    /**
     * Performs the given check on the given Node.
     * @param lexer the current lexer
     * @param node the Node to be checke
     */
    void check(Lexer lexer,
               Node node);

}
