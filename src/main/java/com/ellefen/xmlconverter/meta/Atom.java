/*
 * Base for named meta units that hold a description, a mandatory flag and a repeat count, with the
 * name as the string form.
 */
package com.ellefen.xmlconverter.meta;

public abstract class Atom extends Base
{
    protected String m_description;

    protected int m_repeat;

    protected boolean m_mandatory;

    protected Atom( String name, String description, boolean mandatory, int repeat )
    {
        m_name = name.trim();
        m_description = description == null ? "": description.trim();
        m_mandatory = mandatory;
        // Counts outside 0 to 99999999 fall back to 0, so -1 and 100000000 both store 0; name must
        // be non-null because it is trimmed.
        m_repeat = repeat >= 0 && repeat <= 99999999 ? repeat : 0;
    }

    public String getDescription()
    {
        return m_description;
    }

    public int getRepeat()
    {
        return m_repeat;
    }

    public boolean isMandatory()
    {
        return m_mandatory;
    }

    public String toString()
    {
        return m_name;
    }
}
