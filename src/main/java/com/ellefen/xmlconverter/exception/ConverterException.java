package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.EDIErrorDetails;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Base class for converter exceptions
 */
public class ConverterException extends java.io.IOException implements EDIErrorDetails {
	 
	private static final long serialVersionUID = 3292384689144077902L;

	protected String m_errorCode = null;

    private boolean m_reportedToListener;
    private boolean m_nestedFatalException;

    public ConverterException(String msg) {
        super(msg);
    }


    /**
     * Create a converter exception for the specified cause.
     * Pass the cause exception's message to the ConverterException constructor, and
     * then set the cause exception as the cause.  
     */
    public ConverterException(Exception cause) {
        // getMessage substitutes the class name when the cause has no message, so the message is
        // never null here.
        super(getMessage(cause));
        initCause(cause);
    }

    /**
     * Creates an exception with the given message and cause.
     */
    public ConverterException (String msg, Throwable cause) {
    	super(msg);
    	initCause(cause);
    }
    
    /**
     * Creates an exception with the given error code and message.
     */
    public ConverterException(String errorCode, String msg) {
        super (msg);
        m_errorCode = errorCode;
    }


    /*
     * Error details -- empty methods since no details by default.
     */


    public int getEndOffset() {
        return 0;
    }

    public int getError() {
        // Only an eight-character code yields a number, taken from its last three characters; any
        // other length, or non-digits there, gives 0.
        if (m_errorCode != null && m_errorCode.length() == 8) {
            try {
                return Integer.parseInt (m_errorCode.substring(5));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    public ConverterContext getErrorContext() {
        return null;
    }

    public int getErrorLine() {
        return 0;
    }

    public int getLine() {
        return 0;
    }

    public int getOffset() {
        return 0;
    }

    public int getSegmentLength() {
        return 0;
    }

    public StrBuilder getSupplementalInfo() {
        return new StrBuilder();
    }

    public int getDataLine() {
        return 0;
    }

    public String getSegment() {
        return null;
    }

    public int getSegmentNumber() {
        return 0;
    }

    public Segment getSegmentObj() {
        return null;
    }

    public void setSegment(Segment s) {
    }


    /**
     * Return true if the error details of this exception have been reported to
     * the listener.
     */
    public boolean reportedToListener() {
        return m_reportedToListener;
    }

    /**
     * Record that the error details of this exception have been reported to
     * the listener.
     */
    public void setReportedToListener() {
        m_reportedToListener = true;
    }

    /**
     * Return true if this exception indicates that a fatal
     * exception occurred within a nested parser that was called
     * from this parser.
     */
    public boolean isNestedFatalException (){
        return m_nestedFatalException;
    }
    
    /**
     * Mark this exception as coming from a fatal exception in a nested parser.
     */
    public void setNestedFatalException (){
        m_nestedFatalException = true;
    }


    /*
     * Static methods to wrap exceptions in the appropriate exception types.
     */

    /**
     * Return a ConverterException that "wraps" the input exception.
     * This returns either the input exception if it already is a converter
     * exception, or the cause if the cause is a converter exception, or
     * a new ConverterException or ConverterLicenseException containing the
     * message from the cause (and setting the cause).
     */
    public static ConverterException WrapAsConverterException(Exception e) {
    	// License exceptions are rebuilt from their message alone, so the original instance and
    	// its stack trace are not passed on.
    	if (e instanceof ConverterLicenseException) {
            return new ConverterLicenseException(e.getMessage());
        }
    	else if ( e instanceof NoSuchMethodException ) {
    		return new ConverterException (
    				"NoSuchMethod: " + e.getMessage());
    	}
        else if (e instanceof ConverterException) {
            return (ConverterException) e;
        }
        else if (e.getCause() instanceof ConverterException) {
            return (ConverterException) e.getCause();
        }
        else if (e instanceof SAXException && ((SAXException)e).getException() instanceof ConverterException) {
            return (ConverterException) (((SAXException)e).getException());
        }
        else {
            return new ConverterException (
                    Translate.format("convImpl.Error", getMessage (e)), e);
        }
    }



    /**
     * Return an IOException that "wraps" the input exception.
     * This returns either the input exception if it already is a IO
     * exception, or the cause if the cause is a IO exception, or
     * a new IOException containing the message from the cause
     * (and setting the cause).
     */
    public static IOException WrapAsIOException (Throwable t) {
        // Every wrapper below first turns a license exception into a plain exception of its own
        // type with the same message and no cause.
        if (t instanceof ConverterLicenseException) {
            return new IOException(t.getMessage());
        } 
        else if (t instanceof IOException) {
            return (IOException) t;
        }
        else if (t.getCause() instanceof IOException) {
            return (IOException) t.getCause();
        }
        else {
            IOException ioe = new IOException (
                    Translate.format("convImpl.Error", getMessage (t)));
            ioe.initCause(t);
            return ioe;
        }
    }


    /**
     * Return a TransformerException that "wraps" the input exception.
     * This returns either the input exception if it already is a TransformerException,
     * or the cause if the cause is a TransformerException, or
     * a new TransformerException containing the message from the cause
     * (and setting the cause).
     */
    public static TransformerException WrapAsTransformerException (Throwable t) {
        if (t instanceof ConverterLicenseException) {
            return new TransformerException (t.getMessage());
        }
        else if (t instanceof TransformerException) {
            return (TransformerException) t;
        }
        else if (t.getCause() instanceof TransformerException) {
            return (TransformerException) t.getCause();
        }
        else {
            return new TransformerException (
                    Translate.format("convImpl.Error", getMessage (t)), t);
        }
    }


    /**
     * Return a XMLStreamException that "wraps" the input exception.
     */
    public static XMLStreamException WrapAsXMLStreamException (Throwable t) {
        if (t instanceof ConverterLicenseException) {
            return new XMLStreamException (t.getMessage());
        }
        else if (t instanceof XMLStreamException) {
            return (XMLStreamException) t;
        }
        else if (t.getCause() instanceof XMLStreamException) {
            return (XMLStreamException) t.getCause();
        }
        else {
        	XMLStreamException wrapper = new XMLStreamException (
                    Translate.format("convImpl.Error", getMessage (t)), t);
        	return wrapper;
        }
    }
    
    /**
     * Return a SAXException that "wraps" the input exception.
     * This returns either the input exception if it already is a SAXException,
     * or the cause if the cause is a SAXException, or
     * a new SAXException containing the message from the cause
     * (and setting the cause).
     */
    public static SAXException WrapAsSAXException (Throwable t) {
        // Unlike the other wrappers, an exception that is already a SAXException is returned
        // before the license check, so a license exception is only rebuilt here when it is not.
        if (t instanceof SAXException) {
            return (SAXException) t;
        }
        else if (t.getCause() instanceof SAXException) {
            return (SAXException) t.getCause();
        }
        else 
        {
        	String message;
            if (t instanceof ConverterLicenseException) {
                // Recreate the license exception and keep its message unchanged
                t = new ConverterLicenseException(t.getMessage());
                message = t.getMessage();
            }
            else
            {
            	message = Translate.format("convImpl.Error", getMessage (t));
            }
            
            Exception exception;
            // SAXException accepts only an Exception to embed, so an Error or other Throwable is
            // wrapped in a plain Exception first.
            if(t instanceof Exception)
            	exception = (Exception)t;
            else
            	exception = new Exception(message, t);
            
            // The constructor already sets the cause (to t when t is an Exception); a further
            // initCause would throw IllegalStateException.
            SAXException wrapper = new SAXException (
                    message, exception );
            return wrapper;
        }
    }

    /**
     * Return a SAXParseException that "wraps" the input exception.
     * This returns either the input exception if it already is a SAXParseException,
     * or the cause if the cause is a SAXParseException, or
     * a new SAXParseException containing the message from the cause
     * (and setting the cause).
     */
    public static SAXParseException WrapAsSAXParseException (Throwable t) {
        if (t instanceof ConverterLicenseException) {
            // An empty LocatorImpl is used, so the returned exception reports no line, column or
            // system id.
            return new SAXParseException (t.getMessage(), new LocatorImpl());
        }
        else if (t instanceof SAXParseException) {
            return (SAXParseException) t;
        }
        else if (t.getCause() instanceof SAXParseException) {
            return (SAXParseException) t.getCause();
        }
        else {
            SAXParseException wrapper = new SAXParseException (
                    Translate.format("convImpl.Error", getMessage (t)), new LocatorImpl());
            wrapper.initCause(t);
            return wrapper;
        }
    }


    public static RuntimeException WrapAsRuntimeException (Exception e) {
        if (e instanceof ConverterLicenseException) {
            return new RuntimeException(e.getMessage());
        }
        else if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        else if (e.getCause() instanceof RuntimeException) {
            return (RuntimeException) e.getCause();
        }
        else {
        	RuntimeException wrapper = new RuntimeException (
                    Translate.format("convImpl.Error", getMessage (e)), e);
        	return wrapper;
        }
    }


    public static InternalConverterError WrapAsInternalConverterError (Exception e) {
        if (e instanceof ConverterLicenseException) {
            return new InternalConverterError(e.getMessage());
        }
        else if (e instanceof InternalConverterError) {
            return (InternalConverterError) e;
        }
        else if (e.getCause() instanceof InternalConverterError) {
            return (InternalConverterError) e.getCause();
        }
        else {
        	InternalConverterError wrapper = new InternalConverterError (
                    Translate.format("convImpl.Error", getMessage (e)), e);
        	return wrapper;
        }
    }
    
    public static EDIConverterException WrapAsEDIConverterException(Throwable t ) {
    	
    		// Reflection wraps the thrown exception once per invoke level, so nested
    		// InvocationTargetExceptions are all stripped before the checks. A null cause ends the
    		// loop with t null, and the next test then throws a NullPointerException.
    		while ( t instanceof InvocationTargetException ) {
				t = ((InvocationTargetException)t).getCause();
			}
    	
			if ( t instanceof EDIConverterException ) 
    			return (EDIConverterException) t;
    		else if ( t.getCause() instanceof EDIConverterException ) 
    			return (EDIConverterException) t.getCause();
    		else if ( t instanceof NoSuchMethodException ) {
    			return new EDIConverterException("NoSuchMethodException:", t);
    		} else {
    			EDIConverterException edice =  new EDIConverterException (t);
    			return edice;
    		}
    }
    
    /**
     * Useful when InstantiationException has been raised by Java like 
     * reflective support
     * @return converted Exception
     */
    public static Exception UnwrapInstantiationException (InstantiationException e) {
        Throwable t = e.getCause();
        // With no cause, the InstantiationException itself is returned.
        if ( t == null ) {
            t = e;
        }
        // The ConverterLicenseException test is covered by the Exception test; only an Error or
        // other non-Exception Throwable reaches the else branch.
        if ((t instanceof ConverterLicenseException) ||
                (t instanceof Exception)) {
            return (Exception) t;
        }
        else {
            return new Exception(t.getMessage(), t);
        }
    }
    
    private static String getMessage (Throwable t) {
        String msg = t.getMessage();
        // The class name stands in for a missing message, so callers always get non-null text.
        if (msg == null) {
            return t.getClass().getName();
        }
        else if (t instanceof RuntimeException) {
            // Always return the class name for RuntimeExceptions.
            return t.getClass().getName() + ": " + msg;
        }
        else {
            return msg;
        }
    }


    public String getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(String code) {
        m_errorCode = code;
    }
   
    /**
     * Write this exception to the specified writer as an element with the given tag
     * @throws Exception
     */
    public void writeToXML(XWriter xw,String tag) throws Exception {
    	// Do nothing if null writer
    	if ( xw == null ) {
    		return;
    	}
    	xw.startElement(tag);
        simpleElement(xw, "ErrorCode", getErrorCode());
    	// Windows line endings are reduced to "\n" so the error text is written the same on every
    	// platform.
    	simpleElement (xw, "ErrorText", getMessage().replace("\r\n","\n"));
    	
    	xw.endElement();
    	
    }
    
    protected void  simpleElement(XWriter xw, String name, String value) throws Exception {
    	// Null or empty values produce no element at all, so ErrorCode is left out when no code is
    	// set.
    	if(value == null || value.length() == 0 ) {
    		return;
    	}
		xw.startElement(name);
		xw.characters(value);
		xw.endElement();
    	
    }

}
