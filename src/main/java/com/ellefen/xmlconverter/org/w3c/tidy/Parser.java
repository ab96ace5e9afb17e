package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * Definition of parser interface.
 *
 */
public interface Parser
{
    /**
     * @param lexer the current lexer
     * @param element the element to parse
     * @param mode the parse mode
     */
    void parse(Lexer lexer, Node element, short mode);
}
