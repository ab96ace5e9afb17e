package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * Used for anchor check.
 *
 */
public class Anchor
{
    /**
     * Anchor name.
     */
    protected String name;

    /**
     * Pointer to corresponding node.
     */
    protected Node node;

    /**
     * Next element in linked list.
     */
    protected Anchor next;

}
