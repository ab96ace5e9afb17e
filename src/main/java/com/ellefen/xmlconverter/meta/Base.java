/*
 * Root of the meta types, holding a name and one arbitrary user object that callers may attach.
 */
package com.ellefen.xmlconverter.meta;

abstract class Base
{
    protected String m_name;

    public String getName()
    {
        return m_name;
    }

    private Object m_userObject = null;

    public Object getUserObject()
    {
        return m_userObject;
    }

    /**
     * Returns the object being replaced, which is null the first time.
     */
    public Object setUserObject( Object object )
    {
        Object old = m_userObject;
        m_userObject = object;
        return old;
    }
}
