package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * This has a List of Strings describing set of files searched as cause of the Exception.
 */
public class PdsSearchException extends ConverterException{

    private static final long serialVersionUID = -4146717669826454686L;
    /**
     * This is the list given to the constructor, kept by reference with no copy, and it may be
     * null.
     */
    List<String> m_searchList = null;
    
    /**
     * Creates an exception with the given message.
     * @param introMessage
     * @param searchList where the list is not null entries will be added to message
     */
    public PdsSearchException ( String introMessage, List<String> searchList) {
        super(buildCompleteMessage(introMessage, searchList));
        m_searchList = searchList;
    }
    
    /**
     * Creates an exception with the given message and cause.
     * @param introMessage
     * @param searchList where the list is not null entries will be added to message
     * @param cause
     */
    public PdsSearchException ( String introMessage, List<String> searchList,
            Throwable cause) {
    	super(buildCompleteMessage(introMessage, searchList), cause);
    	m_searchList = searchList;
    }
    
    /**
     * @return the list
     */
    public List<String> getSearchList() {
        return m_searchList;
    }

    /**
     * @return a complete message
     */
    public static String buildCompleteMessage (String introMessage, List<String> searchList)
    {
        // Produces the intro followed by one numbered line per entry, for example "Not found\n\t1:
        // a.xml\n\t2: b.xml". A null list leaves only the intro, and an empty list adds nothing
        // after it.
        StrBuilder completeMessage = new StrBuilder ();
        completeMessage.append(introMessage);
        if (searchList == null) {
            return completeMessage.toString();
        }
        
        Iterator<String> iter = searchList.iterator();
        int i = 0;

        while (iter.hasNext()) {
            // Numbering starts at 1, and a null entry is appended as it stands.
            completeMessage.append("\n\t");
            i++;
            completeMessage.append(i);
            completeMessage.append(": ");
            completeMessage.append(iter.next());
        }
        return completeMessage.toString();

    }
}
