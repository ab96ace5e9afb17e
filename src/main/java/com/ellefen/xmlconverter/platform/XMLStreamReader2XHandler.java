/*
 * Pulls events one at a time from a StAX XMLStreamReader and passes each to an XHandler, either
 * step by step through next or all together through runToEnd. The reader is built on the first
 * step from whichever source the constructor received. While an element starts, the object also
 * serves as its SAX Attributes. Indices below the element's attribute count map to real
 * attributes, and higher indices map to its namespace declarations, shown as xmlns attributes.
 * cancel records a cause and closes the reader, and after that every step returns false.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class XMLStreamReader2XHandler implements IDispatchable, ISource2XHandler, ICancellable, IConversionControllerNotifier, Attributes {

    private XMLStreamReader m_rdr;
    private InputStream     m_inStream;
    private InputSource     m_inputSource;
    private Reader m_txtReader;
    private XHandler        m_xhandler;
    private boolean         m_eof = false;
    /**
     * A new StAX reader is already on its first event, so the first step reports that event
     * without advancing.
     */
    private boolean m_firstCall = true;
    /**
     * Number of open elements; returning to zero marks the close of the root element.
     */
    private int             m_depth = 0;
    private Throwable m_exception;
    private IConversionController m_controller;
    /**
     * Attribute count of the current start element; it splits attribute indices from namespace
     * indices.
     */
    private int m_attrCount;

    protected XMLStreamReader2XHandler() {
    }

    public XMLStreamReader2XHandler(InputSource inputSource) {
        m_inputSource = inputSource;
    }
    
    public XMLStreamReader2XHandler(InputStream inStream) {
        m_inStream = inStream;
    }
    
    public XMLStreamReader2XHandler(Reader txtReader) {
        m_txtReader = txtReader;
    }
    
    public XMLStreamReader2XHandler(XMLStreamReader reader) {
        m_rdr = reader;
    }

    public void setXHandler(XHandler xhandler) {
        m_xhandler = xhandler;
    }

    private XMLStreamReader getReader() throws ConverterException {
        // Order of preference: an existing reader, then the input stream, then the InputSource,
        // then the text Reader.
        if( m_rdr == null ) {
            if( m_inStream != null ) {
                m_rdr = StAXFactory.createXMLStreamReader( m_inStream );
            } else if( m_inputSource != null ) {
                m_rdr = StAXFactory.createXMLStreamReader( m_inputSource );
            } else {
                m_rdr = StAXFactory.createXMLStreamReader( m_txtReader );
            }
        }

        return m_rdr;
    }
    
    public void cancel(Throwable t) {
        // Only the first cancel counts; later causes are ignored, and errors from closing are
        // swallowed.
        if( m_exception == null ) {
            m_exception = t;
            if( m_rdr != null ) {
                try {
                    m_rdr.close();
                } catch( Exception e ) {
                    // eat it
                }
            }
            m_rdr = null;
        }
    }

    public void setConversionController(IConversionController controller) {
        m_controller = controller;
    }

    public void runToEnd() throws IOException, ConverterException {
        while( next() );
    }

    public boolean next() throws ConverterException {
        try {
            // Checked before getReader, so a cancelled converter never builds a new reader.
            if( m_exception != null ) return false;
            getReader();
            if( m_eof ) return false;
            if( m_firstCall == false ) {
                m_eof = ! m_rdr.hasNext();
                if( m_eof ) return false;
                m_rdr.next();
            } else {
                m_firstCall = false;
            }
            int event = m_rdr.getEventType();
            switch( event ) {
                case XMLStreamConstants.START_DOCUMENT :
                    m_xhandler.startDocument();
                    break;
                case XMLStreamConstants.END_DOCUMENT :
                    m_xhandler.endDocument();
                    m_eof = true;
                    break;
                case XMLStreamConstants.START_ELEMENT :
                    // Stored before the handler call, because the handler reads attributes through
                    // this object.
                    m_attrCount = m_rdr.getAttributeCount();
                    m_xhandler.startElement( m_rdr.getNamespaceURI(), m_rdr.getLocalName(), qName(), this );
                    m_depth++;
                    break;
                case XMLStreamConstants.END_ELEMENT :
                    m_xhandler.endElement( m_rdr.getNamespaceURI(), m_rdr.getLocalName(), qName() );
                    // When the root element closes, reading stops, one more event is consumed, and
                    // the handler is told that the document ended.
                    if( --m_depth == 0 ) {
                        // we've just closed root element.
                        if( m_rdr.hasNext() ) m_rdr.next();
                        // The event consumed just above is not forwarded, and no content after the
                        // root is dispatched; endDocument is reported here once.
                        m_eof = true;
                        m_xhandler.endDocument();
                    }
                    break;
                case XMLStreamConstants.CHARACTERS :
                case XMLStreamConstants.SPACE :
                case XMLStreamConstants.CDATA :
                    // Text, whitespace and CDATA all arrive as characters, so CDATA sections
                    // cannot be told apart further on.
                    m_xhandler.characters( m_rdr.getTextCharacters(), m_rdr.getTextStart(), m_rdr.getTextLength() );
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION :
                    m_xhandler.processingInstruction( m_rdr.getPITarget(), m_rdr.getPIData() );
                    break;
                case XMLStreamConstants.NAMESPACE :
                    m_xhandler.startPrefixMapping( m_rdr.getPrefix(), m_rdr.getNamespaceURI() );
                    break;
                case XMLStreamConstants.COMMENT :
                    m_xhandler.comment( m_rdr.getTextCharacters(), m_rdr.getTextStart(), m_rdr.getTextLength() );
                    break;
            }
            return true;
        } catch( Exception e ) {
            // The controller is told before the wrapped exception is thrown, so
            // setConversionController must have been called before any step fails.
            m_controller.conversionException( this, e );
            throw ConverterException.WrapAsConverterException( e );
        }
    }

    /**
     * Builds "prefix:local" from the reader, or the local name alone when there is no prefix.
     */
    private String qName() {
        String prefix = m_rdr.getPrefix();
        if( (prefix == null) || (prefix.length() == 0) ) {
            return m_rdr.getLocalName();
        }
        return prefix + ":" + m_rdr.getLocalName();
    }

    /**
     * Attributes first, then namespace declarations; with 2 attributes and 1 declaration the
     * length is 3, and index 2 is declaration 0.
     */
    public int getLength() {
        return m_rdr.getAttributeCount() + m_rdr.getNamespaceCount();
    }

    public String getURI(int index) {
        if( index >= m_attrCount ) {
            return m_rdr.getNamespaceURI( index - m_attrCount );
        }

        return m_rdr.getAttributeNamespace(index);
    }

    public String getLocalName(int index) {
        if( index >= m_attrCount ) {
            String prefix = m_rdr.getNamespacePrefix( index - m_attrCount );
            if( (prefix == null) || (prefix.length() == 0) ) {
                // A default namespace declaration gets the name "xmlns"; a prefixed one gets the
                // prefix as local name and "xmlns:prefix" as qName.
                return "xmlns";
            }
            return prefix;
        }
        return m_rdr.getAttributeLocalName(index);
    }

    public String getQName(int index) {
        if( index >= m_attrCount ) {
            String prefix = m_rdr.getNamespacePrefix( index - m_attrCount );
            if( (prefix == null) || (prefix.length() == 0) ) {
                return "xmlns";
            }
            return "xmlns:" + prefix;
        }

        String prefix = m_rdr.getAttributePrefix( index );
        if( (prefix == null) || (prefix.length() == 0) ) {
            return m_rdr.getAttributeLocalName(index);
        }
        return prefix + ":" + m_rdr.getAttributeLocalName(index);
    }

    public String getType(int index) {
        if( index >= m_attrCount ) {
            // Namespace pseudo-attributes are always reported with type CDATA.
            return "CDATA";
        }
        
        return m_rdr.getAttributeType(index);
    }

    public String getValue(int index) {
        if( index >= m_attrCount ) {
            // The value of a namespace pseudo-attribute is its namespace URI.
            return m_rdr.getNamespaceURI( index - m_attrCount );
        }
        
        return m_rdr.getAttributeValue(index);
    }

    public int getIndex(String namespace, String localName) {
        // Only real attributes are searched; an empty or null namespace falls back to lookup by
        // qName.
        if( (namespace != null) && (namespace.length() > 0) ) {
            for( int i = 0; i < m_attrCount; i++ ) {
                if( namespace.equals( m_rdr.getAttributeNamespace( i ) ) && localName.equals( m_rdr.getAttributeLocalName( i ) ) ) {
                    return i;
                }
            }
            return -1;
        } else {
            return getIndex( localName );
        }
    }

    public int getIndex(String qName) {
        // Only real attributes are compared, so xmlns entries are never found by name.
        for( int i = 0; i < m_attrCount; i++ ) {
            if( qName.equals( getQName(i) ) ) {
                return i;
            }
        }
        return -1;
    }

    public String getType(String namespace, String localName) {
        int idx = getIndex( namespace, localName );
        if( idx == -1 ) {
            return null;
        }
        // Unlike getType(int), lookup by name gives CDATA for any attribute found, not the
        // reader's type.
        return "CDATA";
    }

    public String getType(String qName) {
        int idx = getIndex( qName );
        if( idx == -1 ) {
            return null;
        }
        return "CDATA";
    }

    public String getValue(String namespace, String localName) {
        // Asks the reader directly, so namespace pseudo-attributes are not visible here.
        return m_rdr.getAttributeValue( namespace, localName );
    }

    public String getValue(String qName) {
        // The qName is passed as a local name with no namespace.
        return m_rdr.getAttributeValue( null, qName );
    }

}
