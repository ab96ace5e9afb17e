/*
 * Represents one named version of a Dialect and loads its messages lazily from the dialect
 * instance, so they are parsed only on first use and then reused.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;

public class Version extends Base
{
    private Dialect m_dialect;
    private Message[] m_messages;

    public Version(Dialect dialect, String name)
    {
        m_dialect = dialect;
        m_name = name;
    }

    @Override
    public String getName()
    {
        return super.getName();
    }

    public Dialect getDialect()
    {
        return m_dialect;
    }

    @Override
    public String toString()
    {

        return getName();
    }

    /**
     * Two versions are equal when both their dialects and their names compare equal through
     * Str.eq.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Version)
        {
            Version that = (Version)obj;
            return Str.eq(getDialect(), that.getDialect()) &&
                   Str.eq(getName(), that.getName());
        }
        return false;
    }

    /**
     * Returns a fresh copy, so replacing entries in the result leaves the cached array unchanged.
     */
    public Message[] getMessages()
    {
        Message[] cloned = new Message[getMessagesImpl().length];
        System.arraycopy(getMessagesImpl(), 0, cloned, 0, cloned.length);
        return cloned;
    }

    /**
     * Treats '_' and '^' as the same character on both sides, so A_B finds a message named A^B; it
     * returns the first match, or null when none matches.
     */
    public Message getMessage(String name)
    {
        name = name.replace('_', '^');
        for (Message m : getMessagesImpl())
        {
            if (m.getName().replace('_', '^').equals(name))
                return m;
        }
        return null;
    }

    /**
     * Synchronized so the text is parsed only once. Each newline-separated line is split on '=',
     * and its second and third fields build a Message while the first is ignored.
     */
    private synchronized Message[] getMessagesImpl()
    {
        if (m_messages == null)
        {
            String messages = m_dialect.getDialectInstance().getMessages(getName());
            if (AdapterHelpers.isEmpty(messages))
            {
                m_messages = new Message[0];
            }
            else
            {
                String[] lines = Str.split(messages, '\n');
                m_messages = new Message[lines.length];
                for (int i = 0; i < lines.length; i++)
                {
                    String[] split = Str.split(lines[i], '=');
                    m_messages[i] = new Message(this, split[1], split[2]);
                }
            }
        }
        return m_messages;
    }
}
