package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.utilities.Translate;
import com.ellefen.xmlconverter.utilities.VectorStack;

import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Converter class implementing a <code>XMLStreamWriter</code>-to-<code>ISource2XHandler</code>
 * adapter interface. This class implements a named interface that allows
 * a conforming application interface to direct to the converter pipeline.
 */
public class XMLStreamWriter2XHandler implements 
    XMLStreamWriter,
    XMLStreamConstants, 
    ISource2XHandler, 
    ICancellable,
    IConversionControllerNotifier
{
    /** The <code>XHandler</code> into which the input XML events are directed. */
    private XHandler                m_xhandler;
    
    /** The first exception that occurred on the event management. */
    private XMLStreamException      m_exception;
    
    /** The conversion controller used to coordinate exception processing. */
    private IConversionController   m_controller;
    
    /** The attribute set accumulating attributes until an element is started. */
    private AttributeSet            m_attributes = new AttributeSet(null,null);
    
    /** When true indicates that a start element call was deferred. */
    private boolean                 m_inStartElement;
    
    /** URI of element being started. */
    private String                  m_uri;
    
    /** Local-name of element being started. */
    private String                  m_localName;
    
    /** Q-name of element being started. */
    private String                  m_qname;
    
    /** The stack of URI assignments. */
    private Stack<String>           m_uriStack = new Stack<String>();
    
    /** The stack of local-name assignments. */
    private Stack<String>           m_localNameStack = new Stack<String>();
    
    /** The stack of StAX view attributes. */
    private VectorStack<com.ellefen.xmlconverter.platform.StAXEvent>      m_writerStack = 
        new VectorStack<com.ellefen.xmlconverter.platform.StAXEvent>(10);
    
    /** The StAX view over the writer stack, for the namespace context. */
    private StAXNamespaceContext    m_context = new StAXNamespaceContext(m_writerStack);
    
    /**
     * The default constructor. The controller and output XHandler must be 
     * assigned before the <code>ISource2XHandler</code> interface is other
     * than initialized.
     */
    public XMLStreamWriter2XHandler()
    {
        // Create the initial writer stack element.
        m_writerStack.push(new com.ellefen.xmlconverter.platform.StAXEvent(START_ELEMENT));
    }
    
    /** @see ICancellable#cancel(java.lang.Throwable) */
    public void cancel( Throwable t )
    {
        // Only the first failure is kept, so later errors never mask the cause; once set, every
        // guarded writer call rethrows this exception.
        if( m_exception == null )
            m_exception = ConverterException.WrapAsXMLStreamException(t);
    }

    /** @see IConversionControllerNotifier#setConversionController(com.ellefen.xmlconverter.interfaces.IConversionController) */
    public void setConversionController( IConversionController controller )
    {
        m_controller = controller;
    }
    
    /** @see ISource2XHandler#setXHandler(com.ellefen.xmlconverter.interfaces.XHandler) */
    public void setXHandler(XHandler xhandler)
    {
        m_xhandler = xhandler;
    }
    
    /**
     * Reports the exception to the conversion controller if no exception
     * has been recorded yet.
     * 
     * @param e     Exception to be reported;
     */
    private void reportException( Exception e )
    {
        // The controller is told once per failure chain; after cancel or a recorded error, nothing
        // further is reported.
        if( m_exception == null )
            m_controller.conversionException(this, e);
    }
    
    /**
     * Closes the current start element by simulating the receipt of start-element
     * event to the XHandler. If no current start element exists then the call is
     * trivially ignored.
     * 
     * @throws Exception    Thrown by XHandler.
     */
    private void closeCurrentStartElement() throws Exception
    {
        // A deferred start element is flushed here, before any content, child or end event, so
        // attributes written after writeStartElement still reach it.
        if( m_inStartElement )
        {
            m_xhandler.startElement(
                m_uri,
                m_localName,
                m_qname,
                m_attributes );
            // Cleared only after the handler returns; if startElement throws, the flag stays set
            // and the element is still pending.
            m_inStartElement = false;
        }
    }
    
    /**
     * Returns an element's q-name based on the prefix and local name.
     */
    private String qname( String prefix, String localName )
    {
        // A null or empty prefix yields the bare local name; otherwise "p" and "a" give "p:a".
        return (prefix == null || prefix.length() == 0)
            ? localName
            : prefix + ':' + localName;
    }
    
    /**
     * Starts an element by saving the relevant information and deferring the
     * call to the XHandler, so that the element's attributes can be collected
     * first.
     */
    private void startElement( String prefix, String localName, String uri )
    {
        // Attributes from the previous element are discarded here, so the set only ever holds the
        // pending element's attributes.
        m_attributes.reset();
        m_qname = qname(prefix,localName);
        // Pushed before any attributes or namespaces arrive, so setPrefix and setDefaultNamespace
        // after this call bind to the new element's scope.
        m_writerStack.push(new com.ellefen.xmlconverter.platform.StAXEvent(START_ELEMENT,m_qname));
        m_localName = localName;
        // The URI and local-name stacks move in lockstep with the writer stack; writeEndElement
        // pops all three together.
        m_localNameStack.push(localName);
        m_uri = uri;
        m_uriStack.push(uri);
        m_inStartElement = true;
    }
    
    /** @see javax.xml.stream.XMLStreamWriter#close() */
    public void close() throws XMLStreamException {
        if( m_exception != null )
            throw m_exception;
    }

    /** @see javax.xml.stream.XMLStreamWriter#flush() */
    public void flush() throws XMLStreamException {
        if( m_exception != null )
            throw m_exception;
    }

    /** @see javax.xml.stream.XMLStreamWriter#getNamespaceContext() */
    public NamespaceContext getNamespaceContext() {
        return m_context;
    }

    /** @see javax.xml.stream.XMLStreamWriter#getPrefix(java.lang.String) */
    public String getPrefix(String uri) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        return m_context.getPrefix(uri);
    }

    /** @see javax.xml.stream.XMLStreamWriter#getProperty(java.lang.String) */
    public Object getProperty(String name) throws IllegalArgumentException {
        // No properties are supported: a null name gets a NullPointerException and any other name
        // an IllegalArgumentException.
        if( name == null ) throw new NullPointerException(Translate.format("io.stax!1"));
        throw new IllegalArgumentException(Translate.format("io.stax!2",name));
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String, java.lang.String) */
    public void writeAttribute(String prefix, String namespaceURI,
            String localName, String value) throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        // Prefix and namespace URI are dropped; only the local name and value are kept in the set.
        try{ m_attributes.addAttribute(localName,value); }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String) */
    public void writeAttribute(String namespaceURI, String localName,
            String value) throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        try{ m_attributes.addAttribute(localName,value); }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String) */
    public void writeAttribute(String localName, String value)
            throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        try{ m_attributes.addAttribute(localName,value); }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }
    
    /** @see javax.xml.stream.XMLStreamWriter#writeCData(java.lang.String) */
    public void writeCData(String data) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            m_xhandler.startCDATA();
            // Goes through writeCharacters, so a failure there is reported and wrapped once, then
            // wrapped again by this catch.
            writeCharacters(data);
            m_xhandler.endCDATA();
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeCharacters(char[], int, int) */
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            m_xhandler.characters(text,start,len);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeCharacters(java.lang.String) */
    public void writeCharacters(String text) throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        try
        {
            // Converted before the pending element is closed, so a null text fails before any
            // start element is emitted.
            char[] buffer = text.toCharArray();
            closeCurrentStartElement();
            m_xhandler.characters(buffer,0,buffer.length);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeComment(java.lang.String) */
    public void writeComment(String data) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            char[] buffer = data.toCharArray(); 
            m_xhandler.comment(buffer,0,buffer.length);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeEndDocument() */
    public void writeEndDocument() throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            m_xhandler.endDocument();
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeEndElement() */
    public void writeEndElement() throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            // The qname comes from the popped writer-stack event, not from the current m_qname,
            // which by now may belong to a child.
            StAXEvent startElement = m_writerStack.pop();
            m_xhandler.endElement(m_uriStack.pop(),m_localNameStack.pop(),startElement.name());
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String, java.lang.String) */
    public void writeProcessingInstruction(String piTarget, String piData)
            throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            m_xhandler.processingInstruction(piTarget,piData);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String) */
    public void writeProcessingInstruction(String piTarget)
            throws XMLStreamException
    {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            m_xhandler.processingInstruction(piTarget,null);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeStartDocument() */
    public void writeStartDocument() throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        // Version and encoding arguments in the other overloads are ignored; all three only signal
        // the start of the document.
        try{ m_xhandler.startDocument(); }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String) */
    public void writeStartDocument(String version) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try{ m_xhandler.startDocument(); }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String, java.lang.String) */
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try{ m_xhandler.startDocument(); }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String, java.lang.String) */
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            startElement(prefix,localName,namespaceURI);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String) */
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            startElement(null,localName,namespaceURI);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String) */
    public void writeStartElement(String localName) throws XMLStreamException {
        if( m_exception != null ) throw m_exception;
        try
        {
            closeCurrentStartElement();
            startElement(null,localName,null);
        }
        catch( Exception e ){ reportException(e); throw ConverterException.WrapAsXMLStreamException(e); }
    }

    /** @see javax.xml.stream.XMLStreamWriter#setDefaultNamespace(java.lang.String) */
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        // Binds in the scope of the top writer-stack event: the newest open element, or the root
        // event pushed by the constructor.
        m_writerStack.peek().addNamespace("",uri);
    }

    /** @see javax.xml.stream.XMLStreamWriter#setPrefix(java.lang.String, java.lang.String) */
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        m_writerStack.peek().addNamespace(prefix,uri);
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeNamespace(java.lang.String, java.lang.String) */
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        // Only default-namespace declarations are forwarded; a named prefix produces no event.
        if( prefix == null || prefix.length() == 0 || prefix.equals("xmlns") )
            writeDefaultNamespace(namespaceURI);
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeDefaultNamespace(java.lang.String) */
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
    }
    
    /** Constructs the message of an unimplemented entry point. */
    private XMLStreamException unimplemented( String method )
    {
        return new XMLStreamException(Translate.format("conv.MethodNotSupported",method,getClass().getName()));
    }

    /** @see javax.xml.stream.XMLStreamWriter#setNamespaceContext(javax.xml.namespace.NamespaceContext) */
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
    {
        // These entry points always throw; writeEmptyElement must be expressed as
        // writeStartElement followed by writeEndElement.
        throw unimplemented("setNamespaceContext");
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeDTD(java.lang.String) */
    public void writeDTD(String dtd) throws XMLStreamException
    {
        throw unimplemented("writeDTD");
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String, java.lang.String) */
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        throw unimplemented("writeEmptyElement");
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String) */
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        throw unimplemented("writeEmptyElement");
    }

    /** @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String) */
    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        throw unimplemented("writeEmptyElement");
    }
    
    /** @see javax.xml.stream.XMLStreamWriter#writeEntityRef(java.lang.String) */
    public void writeEntityRef(String name) throws XMLStreamException
    {
        throw unimplemented("writeEntityRef");
    }
}
