package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * <code>IStack</code> stores the stack of inline nodes.
 *
 */
public class IStack
{
    /**
     * Element open in input.
     */
    protected String element;

    /**
     * Tag dictionary node.
     */
    protected Dict tag;

    /**
     * Element attributes.
     */
    protected AttVal attributes;

    /**
     * Next element in linked list.
     */
    protected IStack next;

}
