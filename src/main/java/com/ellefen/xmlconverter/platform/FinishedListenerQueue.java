package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Finished listener queue manager.  Maintain and notify an
 * ordered queue of IFinishable listeners.
 */
public class FinishedListenerQueue
{
    /**
     * Construct a new finished listener queue with no handlers;
     * the list is created when the first listener is added.
     */
    public FinishedListenerQueue()
    {
    }

    /**
     * Add a non-null listener object to the finish listener queue.
     */
    public void addListener(IFinishable listener)
    {
        // The list is created lazily, so an unused queue holds no list and sends to no one.
        if( m_handlers == null )
            m_handlers = new LinkedList<IFinishable>();
        m_handlers.addLast(listener);
    }

    /**
     * Remove a listener object from the finish listener queue.
     */
    public void removeListener(IFinishable listener)
    {
        if( m_handlers != null )
            m_handlers.remove(listener);
    }

    /**
     * Send an finished event to all the listeners in the queue.
     * After this call, all handler lists are removed from the
     * queue notifier and the listeners must re-register to listen
     * for anymore events.  Because the queue is cleared before the
     * listeners are notified, a nested call made from a callback
     * does not notify them again.
     */
    public void sendFinished() throws IOException
    {
        if (m_handlers != null)
        {
            // Clearing the field first means listeners added during a callback are kept for a
            // later send, not this one.
            LinkedList<IFinishable> handlers = m_handlers;
            m_handlers = null;

            Iterator<IFinishable> iter = handlers.iterator();
            while (iter.hasNext())
            {
                // An IOException from a listener ends the pass, and later listeners are not
                // notified and are already dropped.
                iter.next().finished();
            }
        }
    }

    /**
     * Remove all listeners from the notification queue.
     */
    public void removeAllListeners()
    {
        m_handlers = null;
    }

    private LinkedList<IFinishable> m_handlers;
}
