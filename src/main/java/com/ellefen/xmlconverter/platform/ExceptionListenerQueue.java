package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.ICancellable;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Exception listener queue manager.  Maintain and notify an
 * ordered queue of ICancellable listeners.
 */
public class ExceptionListenerQueue
{
    /**
     * Construct a new exception listener queue with no handlers;
     * the list is created when the first listener is added.
     */
    public ExceptionListenerQueue()
    {
    }

    /**
     * Add a non-null listener object to the exception listener queue.
     */
    public void addListener(ICancellable listener)
    {
        // The list is created lazily, so an unused queue holds no list and sends to no one.
        if( m_handlers == null )
            m_handlers = new LinkedList<ICancellable>();
        m_handlers.addLast(listener);
    }

    /**
     * Remove a listener object from the exception listener queue.
     */
    public void removeListener(ICancellable listener)
    {
        if( m_handlers != null )
            m_handlers.remove(listener);
    }

    /**
     * Send an error exception to all the listeners in the queue.
     * After this call, all handler lists are removed from the
     * queue notifier and the listeners must re-register to listen
     * for anymore events.  Because the queue is cleared before the
     * listeners are notified, a nested call made from a callback
     * does not notify them again.
     */
    public void sendException(Throwable t)
    {
        if (m_handlers != null)
        {
            // Taking the list and clearing the field before calling listeners means any listener
            // added during a callback joins a fresh queue and is not called in this pass.
            LinkedList<ICancellable> handlers = m_handlers;
            m_handlers = null;

            Iterator<ICancellable> iter = handlers.iterator();
            while (iter.hasNext())
            {
                // An exception thrown by a listener stops the loop, and the remaining listeners
                // are not called.
                iter.next().cancel(t);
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

    private LinkedList<ICancellable> m_handlers;
}
