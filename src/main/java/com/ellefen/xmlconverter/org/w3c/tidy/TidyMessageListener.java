package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * Listener to be notified of every tidy message 
 * thrown.
 *
 */
public interface TidyMessageListener
{
    /**
     * Notifies the <code>TidyMessageListener</code> of this new 
     * <code>TidyMessage</code> thrown.
     * @param message new <code>TidyMessage</code> instance.
     */
    public void messageReceived(TidyMessage message);

}
