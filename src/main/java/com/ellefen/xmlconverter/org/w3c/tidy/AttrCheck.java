package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * AttributeChecker defines the interface for checking
 * dependencies for attributes of HTML/XML tags.
 *
 */
public interface AttrCheck
{
    /**
     * Checks the Attribute set of the given Node.
     * @param lexer the Lexer that performed tidy
     * @param node the Node to be checked
     * @param attr the Attribute to be checked
     */
    void check(Lexer lexer,
               Node node,
               AttVal attr);
}
