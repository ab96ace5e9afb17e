package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * <code>Attribute</code> represents an attribute and 
 * which HTML versions it belongs to.
 *
 */
public class Attribute
{
    /**
     * Attribute name.
     */
    private String name;
    
    /**
     * Allow line breaks around attribute?
     */
    private boolean nowrap;

    /**
     * Store literal attribute values.
     */
    private boolean literal;

    /**
     * HTML versions this Attribute is supported in.
     */
    private short versions;

    /**
     * Attribute checker to be called.
     */
    private AttrCheck attrchk;

 
    /**
     * Constructor for Attribute class.
     * 
     * @param attributeName Name of the Attribute
     * @param htmlVersions HTML versions this Attribute is supported in
     * @param check Check to be applied
     */
    public Attribute(String attributeName, short htmlVersions, AttrCheck check)
    {
        // Only name, versions and checker are set here; literal and nowrap stay false until their
        // setters are called. The checker is stored as given, so it may be null.
        this.name = attributeName;
        this.versions = htmlVersions;
        this.attrchk = check;
    }

    /**
     * literal is true if the attribute value is to be taken literally.
     * @param literal to set
     */
    public void setLiteral(boolean literal)
    {
        this.literal = literal;
    }

    /**
     * nowrap is set to true if line breaks are allowed around the
     * attribute.
     * @param nowrap to set
     */
    public void setNowrap(boolean nowrap)
    {
        this.nowrap = nowrap;
    }

    /**
     * @return the value of attrchk
     */
    public AttrCheck getAttrchk()
    {
        return attrchk;
    }

    /**
     * Return the literal attribute.
     * @return true the literal attribute
     */
    public boolean isLiteral()
    {
        return literal;
    }

    /**
     * Return the name of this attribute.
     * @return the value of the name attribute
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the noWrap attribute.
     * @return true the noWrap attribute
     */
    public boolean isNowrap()
    {
        return nowrap;
    }

    /**
     * @return a short value for the HTML versions this attribute is supported in
     */
    public short getVersions()
    {
        // Returned exactly as passed to the constructor; nothing in this class changes it.
        return versions;
    }
}
