package com.ellefen.xmlconverter.org.w3c.tidy;

import org.w3c.dom.Comment;

/**
 * DOM Comment Wrapper for JTidy.
 *
 */
public class DOMCommentImpl extends DOMCharacterDataImpl implements Comment
{

    /**
     * Constructor for a DOM Comment Wrapper.
     * 
     * @param adaptee the wrapped JTidy Node
     */
    protected DOMCommentImpl(Node adaptee)
    {
        super(adaptee);
    }

    /**
     * @see org.w3c.dom.Node#getNodeName()
     */
    public String getNodeName()
    {
        // DOM fixes this name for all comment nodes, whatever the wrapped node holds.
        return "#comment";
    }
    
    /**
     * @see org.w3c.dom.Node#getNodeType()
     */
    public short getNodeType()
    {
        return org.w3c.dom.Node.COMMENT_NODE;
    }

}
