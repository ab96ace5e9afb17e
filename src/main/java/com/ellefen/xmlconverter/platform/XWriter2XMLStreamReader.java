package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;
import com.ellefen.xmlconverter.utilities.VectorStack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 *	The XWriter2XMLStreamReader class stores XWriter events and then allows
 *	the application to retrieve the events using the StAX parser calls
 *	(hasNext(), next(), etc.)
 */
public class XWriter2XMLStreamReader implements XMLStreamReader, XWriter, IConversionControllerNotifier, ICancellable, IFinishable
{
	static final int CHARS_UNTESTED			=0x00;
	static final int CHARS_WHITESPACE		=0x10000;
	static final int CHARS_NONSPACE			=0x20000;

	private static final int EXCEPTION=1001;
	private IDispatchable					m_next;
	private Location							m_location;
	private LinkedList<StAXEvent> 				m_list;
	private StAXEvent							m_newest;
	private StAXEvent							m_event;
	private StAXEvent							m_startElement;
	private VectorStack<StAXEvent> 				m_writerStack;
	private VectorStack<StAXEvent> 				m_readerStack;
	private String								m_namespace;
	private String								m_prefix;
	private SimpleNamespaceContext				m_context;
	private boolean							m_more;
	private XNameTable m_nt;
	private XMLStreamException m_exception;
	private boolean  m_finished;
	private IConversionController m_controller;
	private StreamSource m_source;
        
	/**
	 * The constructor calls next() at once, so the reader is already on START_DOCUMENT when
	 * construction returns.
	 */
	public XWriter2XMLStreamReader(IDispatchable runner, XNameTable nameTable) throws XMLStreamException
	{
		m_nt = nameTable;
		m_location = new StaxLocation(null,-1,-1,-1);
		m_writerStack = new VectorStack<StAXEvent>(10);
		m_readerStack = new VectorStack<StAXEvent>(10);
		m_context = new SimpleNamespaceContext();
		m_next = runner;
		m_namespace = "";
		m_prefix = "";
		m_more = true;
		m_list = new LinkedList<StAXEvent>();
		m_newest = null;
		next();
	}

	public void setConversionController(IConversionController controller) {
		m_controller = controller;
	}

	public void setUserResult(Result userResult) {
		/* ignore */
	}

	public Result getUserResult() {
		return null;
	}

	/**
	 * Records the first cancellation as the exception every read method rethrows; it is ignored
	 * once finished() has run or an exception is already stored.
	 */
	public void cancel(Throwable t) {
		/* if the conversion finished() happens first, don't clobber it */
		if (!m_finished && m_exception == null) {
		 	m_exception = ConverterException.WrapAsXMLStreamException(t);
	 	}
	}
        
	/**
	 * Marks normal completion unless a cancellation was recorded first; the two calls exclude each
	 * other.
	 */
	public void finished() {
		if (m_exception == null) {
			/* if the conversion is cancelled before the finished() event,
			 * don't mark it as finished */
	 		m_finished = true;
	 	}
	 }

	/**
	 * Reports the end of the conversion to the controller, then closes the stream and reader of
	 * the auto-close source, ignoring close failures. The source is only closed when a controller
	 * is set.
	 */
	public void close() throws XMLStreamException {
		flush();
		if (m_controller != null) {
			try {
				m_controller.conversionFinished(this);
			} catch (IOException e) {
				throw ConverterException.WrapAsXMLStreamException(e);
			}
			if (m_source != null) {
				if (m_source.getInputStream() != null) {
					try {
						m_source.getInputStream().close();
					} catch (IOException e) {
						/* ignore */
					}
				}
				if (m_source.getReader() != null) {
					try {
						m_source.getReader().close();
					} catch (IOException e) {
						/* ignore */
					}
				}
			}
		}
	}

	public void setAutoClose(StreamSource source) {
		m_source = source;
	}

	/**
	 * An ATTRIBUTE event stands for exactly one attribute; a start tag without attributes has a
	 * null map and reports 0.
	 */
	public int getAttributeCount()
	{
		testEventType(GET_ATTRIBUTE_COUNT_PARAMS);
		if (m_event.type()==ATTRIBUTE)return 1;
			
		if (m_event.attrs()==null)return 0;
		return m_event.attrs().size();
	}
		private static final int[] GET_ATTRIBUTE_COUNT_PARAMS={START_ELEMENT,ATTRIBUTE};

	public String getAttributeLocalName(int index)
	{
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon==-1)return name;
			return m_nt.internString(name.substring(colon+1));
	}

	/**
	 * Names without a colon get an empty prefix and URI; prefixed names are resolved through the
	 * single-binding namespace context.
	 */
	public QName getAttributeName(int index)
	{
		testAttributeIndex(index);
		String name = getAttributeNameFromIndex(index);
		String prefix;
		String uri;
		String localname;
		int colon = name.indexOf(':');
		if (colon==-1){
			prefix = "";
			uri = "";
			localname = name;
		}else {
			prefix = m_nt.internString(name.substring(0,colon));
			uri = m_context.getNamespaceURI(prefix);
			localname = m_nt.internString(name.substring(colon+1));
		}
		return new QName(uri,localname,prefix);
	}

	public String getAttributeNamespace(int index)
	{
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon==-1)return "";
		return m_context.getNamespaceURI(name.substring(0,colon));
	}

	public String getAttributePrefix(int index)
	{
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon==-1)return "";
		return m_nt.internString(name.substring(0,colon));
	}

	private String cdata = null;
		
	public String getAttributeType(int index)
	{
		testAttributeIndex(index);
		//attribute types are not tracked, so every attribute is reported as CDATA
		if (cdata == null)
			cdata = m_nt.internString("CDATA");
		return cdata;
	}

	public String getAttributeValue(int index)
	{
		String name = getAttributeNameFromIndex(index);
		if (m_event.type()==ATTRIBUTE)
			return m_event.value();
		return m_event.attrs().get(name);
	}

	public String getAttributeValue(String namespaceURI, String localName)
	{
		testEventType(GET_ATTRIBUTE_VALUE_PARAMS);
		if (m_event.type()==ATTRIBUTE){
			String name = m_event.name();
			if (nameMatches(name,localName,namespaceURI)){
				return m_event.value();
			}
			return null;
		}
		if (m_event.attrs()==null)return null;
		for (Iterator<?> t = m_event.attrs().keySet().iterator();t.hasNext();)
		{
			String name=(String)t.next();
			if (nameMatches(name,localName,namespaceURI)){
				return m_event.attrs().get(name);
			}
		}

		return null;
	}
		private static final int[] GET_ATTRIBUTE_VALUE_PARAMS={START_ELEMENT,ATTRIBUTE};

	/**
	 * Compares the local part, which is the whole name when there is no colon since colon+1 is
	 * then 0. A null namespaceURI matches any namespace, and an unbound prefix is treated as the
	 * empty URI.
	 */
	private boolean nameMatches(String name,String localName,String namespaceURI)
	{
		int colon = name.indexOf(':');
		if (!localName.equals(name.substring(colon + 1))) return false;
		if (namespaceURI == null)return true;
		String uri;
		if (colon==-1){
			uri = "";
		}else {
			uri = m_context.getNamespaceURI(name.substring(0,colon));
		}
		if (uri == null)uri = "";
		if (!uri.equals(namespaceURI))return false;
		return true;
	}

	public String getCharacterEncodingScheme()
	{
		return m_encoding;
	}

	public String getElementText() throws XMLStreamException
	{
		if (m_exception != null) {
			throw m_exception;
		}
		testEventType(GET_ELEMENT_TEXT_PARAMS1);
		StrBuilder content=new StrBuilder();
		// Text-like events are joined and comments and PIs skipped; any other event type fails in
		// testEventType before END_ELEMENT is reached.
		for (int eventType=next();eventType!=END_ELEMENT;eventType=next())
		{
			switch (eventType)
			{
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				break;
			case CHARACTERS:
			case CDATA:
			case SPACE:
			case ENTITY_REFERENCE:
				content.append(getText());
				break;
			default:
				testEventType(GET_ELEMENT_TEXT_PARAMS2);
				break;
			}
		}
		return content.toString();
	}
		private static final int[] GET_ELEMENT_TEXT_PARAMS1={START_ELEMENT};
		private static final int[] GET_ELEMENT_TEXT_PARAMS2={CHARACTERS,CDATA,SPACE,ENTITY_REFERENCE,PROCESSING_INSTRUCTION,COMMENT};

	public String getEncoding()
	{
		return m_encoding;
	}

	public int getEventType()
	{
		testEventType(null);
		return m_event.type();
	}

	public String getLocalName()
	{
		testEventType(GET_LOCAL_NAME_PARAMS);
		int colon = m_event.name().indexOf(':');
		if (colon>-1) 
			return m_nt.internString(m_event.name().substring(colon+1));
		return m_event.name();
	}
		private static final int[] GET_LOCAL_NAME_PARAMS={START_ELEMENT,END_ELEMENT,ENTITY_REFERENCE};

	public Location getLocation()
	{
		return m_location;
	}

	/**
	 * The QName is built from the element's own prefix and local name, with the namespace that
	 * getNamespaceURI() reports for it.
	 */
	public QName getName()
	{
		testEventType(GET_NAME_PARAMS);
		return new QName(getNamespaceURI(),getLocalName(),getPrefix());
	}
		private static final int[] GET_NAME_PARAMS={START_ELEMENT,END_ELEMENT};

	public NamespaceContext getNamespaceContext()
	{
		return m_context;
	}

	public int getNamespaceCount()
	{
		testEventType(GET_NAMESPACE_COUNT_PARAMS);
		if (m_event.type()==NAMESPACE)return 1;
		// END_ELEMENT events carry no namespaces of their own, so the counts come from the
		// matching start tag popped off the reader stack.
		if (m_event.type()==END_ELEMENT)return m_startElement.getNamespaceCount();
		return m_event.getNamespaceCount();
	}
		private static final int[] GET_NAMESPACE_COUNT_PARAMS={START_ELEMENT,END_ELEMENT,NAMESPACE};

	public String getNamespacePrefix(int index)
	{
		testEventType(GET_NAMESPACE_PREFIX_PARAMS);
		testNamespaceIndex(index);
		if (m_event.type()==NAMESPACE)return m_event.name();
		if (m_event.type()==END_ELEMENT)return m_startElement.getNamespacePrefix(index);
		return m_event.getNamespacePrefix(index);
	}
		private static final int[] GET_NAMESPACE_PREFIX_PARAMS={START_ELEMENT,END_ELEMENT,NAMESPACE};

	public String getNamespaceURI()
	{
		testEventType(GET_NAMESPACE_URI_PARAMS);
		String name = m_event.name();
		int colon = name.indexOf(':');
		if (colon==-1)return m_namespace;
		return getNamespaceURI(name.substring(0,colon));
	}
		private static final int[] GET_NAMESPACE_URI_PARAMS={START_ELEMENT,END_ELEMENT};

	public String getNamespaceURI(int index)
	{
		testEventType(GET_NAMESPACE_URI_PARAMS2);
		testNamespaceIndex(index);
		if (m_event.type()==NAMESPACE)return m_event.value();
		if (m_event.type()==END_ELEMENT)return m_startElement.getNamespaceURI(index);
		return m_event.getNamespaceURI(index);
	}
		private static final int[] GET_NAMESPACE_URI_PARAMS2={START_ELEMENT,END_ELEMENT,NAMESPACE};

	public String getNamespaceURI(String prefix)
	{
		return m_context.getNamespaceURI(prefix);
	}

	public String getPIData()
	{
		testEventType(GET_PI_DATA_PARAMS);
		return m_event.value();
	}
		private static final int[] GET_PI_DATA_PARAMS={PROCESSING_INSTRUCTION};

	public String getPITarget()
	{
		testEventType(GET_PI_TARGET_PARAMS);
		return m_event.name();
	}
		private static final int[] GET_PI_TARGET_PARAMS={PROCESSING_INSTRUCTION};

	public String getPrefix()
	{
		testEventType(GET_PREFIX_PARAMS);
		String name = m_event.name();
		int colon = name.indexOf(':');
		if (colon==-1) return m_prefix;
		return m_nt.internString(name.substring(0,colon));
	}
		private static final int[] GET_PREFIX_PARAMS={START_ELEMENT,END_ELEMENT};

	public Object getProperty(String name) throws IllegalArgumentException
	{
		if (name == null) {
			throw throwIAE(Translate.format("io.stax!6"),null);
		}
		return null; // Assume all properties are false.
	}

	public String getText()
	{
		testEventType(GET_TEXT_PARAMS);
		return m_event.value();
	}
		private static final int[] GET_TEXT_PARAMS={CHARACTERS,COMMENT,ENTITY_REFERENCE,CDATA,SPACE,DTD};

	public char[] getTextCharacters()
	{
		testEventType(GET_TEXT_CHARACTERS_PARAMS);
		return m_event.value().toCharArray();
	}
		private static final int[] GET_TEXT_CHARACTERS_PARAMS={CHARACTERS,COMMENT,ENTITY_REFERENCE,CDATA,SPACE,DTD};

	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException
	{
		if (m_exception != null) {
			throw m_exception;
		}

		testEventType(GET_TEXT_CHARACTERS_PARAMS2);

		// The start may equal the text length, in which case nothing is copied and 0 is
		// returned.
		if (sourceStart < 0 || sourceStart > m_event.value().length()) {
			throw throwIOOBE(Translate.format("io.stax!7",Integer.toString(m_event.value().length()),Integer.toString(sourceStart)),null);
		}

		if (target == null) {
			throw throwNPE(Translate.format("io.stax!9"),null);
		}
		if (length < 0 || targetStart + length > target.length) {
			throw throwIOOBE(Translate.format("io.stax!8",Integer.toString(target.length-targetStart),Integer.toString(targetStart)),null);
		}

		if (targetStart < 0 || targetStart >= target.length) {
			throw throwIOOBE(Translate.format("io.stax!10",Integer.toString(target.length),Integer.toString(targetStart)), null);
		}
		int sourceEnd = sourceStart + length;
		/* don't throw an exception if sourceStart + length exceeds the text length; copy what is there */
		if (sourceEnd > m_event.value().length()) {
			sourceEnd = m_event.value().length();
		}

		m_event.value().getChars(sourceStart,sourceEnd,target,targetStart);
		return sourceEnd-sourceStart;
	}
		private static final int[] GET_TEXT_CHARACTERS_PARAMS2={CHARACTERS,COMMENT,CDATA,SPACE};

	public int getTextLength()
	{
		testEventType(GET_TEXT_LENGTH_PARAMS);
		return m_event.value().length();
	}
		private static final int[] GET_TEXT_LENGTH_PARAMS={CHARACTERS,COMMENT,CDATA,SPACE};

	public int getTextStart()
	{
		testEventType(GET_TEXT_START_PARAMS);
		// Every event keeps its text in its own String, so the text always starts at offset 0.
		return 0;
	}
		private static final int[] GET_TEXT_START_PARAMS={CHARACTERS,COMMENT,CDATA,SPACE};

	public String getVersion()
	{
		return m_version;
	}

	public boolean hasName()
	{
		testEventType(null);
		switch (m_event.type())
		{
		case START_ELEMENT:
		case END_ELEMENT:
			return true;
		}
		return false;
	}

	public boolean hasNext() throws XMLStreamException
	{
		if (m_exception != null) {
			throw m_exception;
		}
			/*
			* according to the JavaDoc, this will always return true until
			* the end of stream event (END_DOCUMENT) has been reported.
			* After the end of stream event, it will return false.  If an
			* unchecked exception occurs preventing the normal sequences of
			* events, hasNext() will return false.
			*/
		if (m_newest==null)return true;
		// Once END_DOCUMENT is current nothing can follow, so this check comes before the queue
		// test.
		if (m_event.type()==END_DOCUMENT)return false;
		if (!m_list.isEmpty())return true;
		if (m_finished)return false;
		if (!m_more)return false;
		try
		{
			// Reads ahead without consuming, so the current event stays put while the queue is
			// filled.
			peek(false);
		}
		catch (XMLStreamException e)
		{
			// An error raised after finished() is swallowed so that hasNext() reports the end
			// instead of failing; before that point the error reaches the caller.
			if (!m_finished)throw e;
		}
		return m_event.type()!=END_DOCUMENT;
	}

		public boolean hasText()
		{
			testEventType(null);
			switch (m_event.type())
			{
			case CHARACTERS:
			case COMMENT:
			case SPACE:
			case DTD:
			case ENTITY_REFERENCE:
				return true;
			}
			return false;
	}

		public boolean isAttributeSpecified(int index)
		{
			testAttributeIndex(index);
		/* not used */
		return false;
	}

		public boolean isCharacters()
		{
			testEventType(null);
			return (m_event.type()==CHARACTERS);
	}

		public boolean isEndElement()
		{
			testEventType(null);
			return (m_event.type()==END_ELEMENT);
	}

		public boolean isStandalone()
		{
		/* not used */
		return false;
	}

		public boolean isStartElement()
		{
			testEventType(null);
			return (m_event.type()==START_ELEMENT);
	}

		/**
		 * The whitespace test runs at most once per event; its result is cached in the event.
		 */
		public boolean isWhiteSpace()
	{
			testEventType(IS_WHITE_SPACE_PARAMS);
			/*
			 * if whitespace has not been evaluated yet, determine if this is
			 * whitespace or non-whitespace.
			 */
			if (m_event.space() == CHARS_UNTESTED) {
				m_event.testForWhitespace();
			}
			if (m_event.space()==CHARS_WHITESPACE)return true;
			return false;
	}
		private static final int[] IS_WHITE_SPACE_PARAMS={CHARACTERS,CDATA,SPACE};

	public int next() throws XMLStreamException
	{
		return peek(true);
	}

	public int peek(boolean next) throws XMLStreamException
	{
		if (m_exception != null) {
			throw m_exception;
		}

		// The first call, made from the constructor, creates START_DOCUMENT without asking the
		// producer, so the reader starts on that event as StAX requires.
		if (m_newest==null)
		{
			/* kind of useless, but per JavaDoc of XMLStreamReader */
			m_newest = new StAXEvent(START_DOCUMENT);
			if (next) {
				m_event = m_newest;
			}
			return START_DOCUMENT;
		}

		/*
		 * NamespaceContext in JavaDoc:  A namespace interface that is returned
		 * from a reader representing the current (START_ELEMENT or END_ELEMENT)
		 * namespace context.  It can be used to access all open namespace bindings
		 * at the current location, not just those declared directly at it.
		 * The returned NamespaceContext is valid only as long as the underlying
		 * parser or event allocator that created it is valid.  Applications that
		 * need a more persistent NamespaceContext should copy the information out.
		 * Consequently, we have to reset the m_inNamespaceScope flag when there
		 * are no more START/END_ELEMENT events on the reader stack.
		 */
	  if (next && m_readerStack.size() == 0) {
	  	m_context.setInNamespaceScope(false);
	  }

		/* return events already read */

				if (!m_list.isEmpty()) {
					StAXEvent event = m_list.get(0);
					if (next) {
						m_event=event;
						m_list.remove(0);
			// Reader-side element stack: START_ELEMENT pushes, END_ELEMENT pops and keeps the
			// matching start, which supplies the namespace data for END_ELEMENT queries.
			if (event.type()==START_ELEMENT) {
				m_readerStack.push(event);
				m_context.setInNamespaceScope(true);
			} else
			if (event.type()==END_ELEMENT) {
				m_startElement=m_readerStack.pop();
			}

			}
			// A queued EXCEPTION event is thrown when it reaches the head, whether or not it is
			// consumed, so peeking also reports it.
			if (event.type()==EXCEPTION) {
				throw ConverterException.WrapAsXMLStreamException(event.exception());
			}
			return event.type();
		}

		/* read ahead */

		if (!m_more) {
			if (next) {
				m_event = null;
			}
			m_more=false;
			throw throwNSEE(Translate.format("io.stax!11"),null);
		}

		try {
			while (pull() && (needNonCharacter() || needAllAttributes()));
			StAXEvent event = m_list.get(0);
			if (next) {
				m_event=event;
				m_list.remove(0);
				if (event.type()==START_ELEMENT) {
					m_readerStack.push(event);
					m_context.setInNamespaceScope(true);
				} else
				if (event.type()==END_ELEMENT) {
					m_startElement=m_readerStack.pop();
				}
			}
			if (event.type()==EXCEPTION) {
				throw ConverterException.WrapAsXMLStreamException(event.exception());
			}
			return event.type();
		} catch (Exception e) {
			// The controller is told of every read failure before it is rethrown; this assumes a
			// controller has been set.
			m_controller.conversionException(this, e);
			throw ConverterException.WrapAsXMLStreamException(e);
		}
	}

	/**
	 * Asks the producer for one more step, which appends zero or more events through the XWriter
	 * methods; on end of input it queues END_DOCUMENT and stops further pulls. Returns false at
	 * end of input.
	 */
	private boolean pull() throws XMLStreamException
	{
		if (!m_more)return false;
		boolean eof;
		try
		{
			eof=!m_next.next();
			if (eof)
			{
				m_newest=new StAXEvent(END_DOCUMENT);
				m_list.add(m_newest);
				m_more=false;
			}
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsXMLStreamException(e);
		}
		return !eof;
	}

	/**
	 * True while the queue is empty or the newest queued event is text that a later characters()
	 * call could still extend.
	 */
	private boolean needNonCharacter()
	{
		if (m_list.isEmpty())return true;
		if (m_newest.type()!=CHARACTERS)return false;
		return true;
	}

	/**
	 * True while the queue is empty or the newest queued event is a start tag that may still
	 * receive attributes.
	 */
	private boolean needAllAttributes()
	{
		if (m_list.isEmpty())return true;
		if (m_newest.type()!=START_ELEMENT)return false;
		return true;
	}

	public int nextTag() throws XMLStreamException
	{
		if (m_exception != null) {
			throw m_exception;
		}

		while (true)
		{
			int eventType=next();
			switch (eventType)
			{
			case SPACE:
			case PROCESSING_INSTRUCTION:
			case COMMENT:
				continue;
			case CHARACTERS:
			case CDATA:
				// Whitespace-only text is skipped; other text falls through to the default case,
				// where testEventType throws.
				if (isWhiteSpace())
				{
					continue;
				}
			default:
				testEventType(NEXT_TAG_PARAMS);
				continue;
			case START_ELEMENT:
			case END_ELEMENT:
				return eventType;
			}
		}
	}
		private static final int[] NEXT_TAG_PARAMS={START_ELEMENT,END_ELEMENT};

	public void require(int type, String namespaceURI, String localName) throws XMLStreamException
	{
		if (m_exception != null) {
			throw m_exception;
		}

		// The one-element array is reused on each call, so require() is not safe to run from two
		// threads at once.
		m_require[0]=type;
		testEventType(m_require);
		if (namespaceURI!=null && !namespaceURI.equals(getNamespaceURI()))
		{
			throw throwXMLSE(Translate.format("io.stax!12",namespaceURI,getNamespaceURI()),null);
		}
		if (localName!=null && !localName.equals(getLocalName()))
		{
			throw throwXMLSE(	Translate.format("io.stax!13",localName,getLocalName()),null);
		}
	}
		private int[] m_require=new int[1];

	public boolean standaloneSet()
	{
		return false;
	}

	//
	// XWriter methods
	//
		private boolean firstElement=true;

	/**
	 * Must follow startElement directly, while the newest queued event is still that start tag.
	 * The names "xmlns" and "xmlns:p" become namespace declarations and all other names plain
	 * attributes; a repeated name keeps its first position but takes the last value.
	 */
	public void attribute(String name, String value)
				throws SAXException
	{
		String prefix=null;
		if (m_newest==null || m_newest.type()!=START_ELEMENT)throw throwSAXE(Translate.format("io.stax!21",name),null);
		if (name.equals("xmlns"))
		{
			prefix="";
		}
		else
		if (name.startsWith("xmlns:"))
		{
			prefix=name.substring(6);
		}
		if (prefix!=null)
		{
			m_newest.addNamespace(	m_nt.internString(prefix),
						m_nt.internString(value));
		}
		else
		{
			if (m_newest.attrs()==null)m_newest.attrs(new LinkedHashMap<String, String>());
			m_newest.attrs().put(m_nt.internString(name),value);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param value true if a BOM should be written
	 */
	@Override
	public void bom(boolean value) {
		// unsupported for the StAX implementation
	}

	public void characters(CharSequence text)
	{
		if (text==null || text.length()==0)return;
		// Adjacent text calls merge into one CHARACTERS event; this is why read-ahead waits until
		// something other than text is queued.
		if (m_newest!=null && m_newest.type()==CHARACTERS)
		{
			m_newest.value(m_newest.value()+text);
		}
		else
		{
			m_newest=new StAXEvent(CHARACTERS);
				/*
				 * StAX events carry their text as a String, so the
				 * CharSequence is converted here.
				 */
			m_newest.value(text.toString());
			m_list.add(m_newest);
		}
	}

	public void characters(char[] text, int offset, int length)
	{
		// Only a zero length is skipped here; offset and length are not checked before the copy.
		if (text==null || length==0)return;
		if (m_newest!=null && m_newest.type()==CHARACTERS)
		{
			m_newest.value(m_newest.value()+String.copyValueOf(text,offset,length));
		}
		else
		{
			m_newest=new StAXEvent(CHARACTERS);
			m_newest.value(String.copyValueOf(text,offset,length));
			m_list.add(m_newest);
		}
	}

	public void comment(String text)
	{
		m_newest=new StAXEvent(COMMENT);
		m_newest.value(text);
		m_list.add(m_newest);
	}

	public void dtd(String name, String publicId, String systemId)
	{
		m_newest=new StAXEvent(DTD);
		m_newest.value("");
		m_list.add(m_newest);
	}

	private String m_encoding=null;

	public void encoding(String charset)
	{
		m_encoding=charset;
	}

	public void endElement()
	{
		// The writer-side stack supplies the name for the end tag; calling this with no open
		// element fails in the stack pop.
		StAXEvent element = m_writerStack.pop();
		m_newest = new StAXEvent(END_ELEMENT,element.name());
		m_list.add(m_newest);
	}

	public void endStream()
	{
	}

	public void flush()
	{
	}

	public void indent(boolean copy_ws, int length, char quote,
			                   String format)
	{
		/* not used */
	}

	/**
	 * Closes elements until only remain stay open; a remain of zero or less closes all of them.
	 */
	public void leave(int remain)
	{
		while (m_writerStack.size()>remain)endElement();
	}

	/**
	 * Only one prefix binding is kept: each call replaces the previous one for the whole document.
	 */
	public void namespace(String prefix, String uri)
	{
		m_prefix = m_nt.internString((prefix == null || prefix.length() == 0)
				? ""
				: prefix);
		m_namespace = m_nt.internString((uri == null || uri.length() == 0)
				? ""
				: uri);
		m_context.setNamespace(m_prefix,m_namespace);
	}

	public void nametable(XNameTable nt)
	{
		m_nt = nt;
	}

	public void notation(String name, String publicId, String systemId) throws InternalConverterError 
	{
		throw new InternalConverterError(Translate.format("io.stax!14",getClass().getName()));
	}

	public void pop(int pop) throws IOException, SAXException
	{
		while (pop-->0)endElement();
	}

	public void processingInstruction(String target, String data)
	{
		m_newest=new StAXEvent(PROCESSING_INSTRUCTION,
					m_nt.internString(target));
		m_newest.value(data);
		m_list.add(m_newest);
	}

	public int size()
	{
		return m_writerStack.size();
	}

	public void startElement(String name)
	{
		m_newest=new StAXEvent(START_ELEMENT,m_nt.internString(name));
		m_list.add(m_newest);
		m_writerStack.push(m_newest);
	// Only the first element declares the current binding, and only if the prefix or the URI is
	// non-empty.
	if (firstElement)
	{
		if (m_prefix.length()>0 || m_namespace.length()>0)
		{
			m_newest.addNamespace(m_prefix,m_namespace);
		}
		firstElement=false;
	}
	}

	public void startElement(String uri, String localName, String qName)
	{
		startElement(qName);
	}

	private String m_version="1.0";

	public void version(String version)
	{
		m_version = version;
	}

	// internal utilities
	private void testEventType(int[] types)
	{
		// Every getter needs a current event; a null types array checks for that alone.
		if (m_event==null)throw throwISE(Translate.format("io.stax!15"),null);
		if (types==null)return;
		for (int i=0;i<types.length;i++)
		{
			if (m_event.type()==types[i])return;
		}
		if (types.length==1)throw throwISE(Translate.format("io.stax!16",getStringFromConstant(types[0])),null);
		StrBuilder sb = new StrBuilder(200);
		sb.append(getStringFromConstant(types[0]));
		for (int i=1;i<types.length;i++)
		{
			sb.append('|');
			sb.append(getStringFromConstant(types[i]));
		}
		throw throwISE(Translate.format("io.stax!17",sb.toString()),null);
	}

	private void testAttributeIndex(int index)
	{
		if (m_event==null)throw throwISE(Translate.format("io.stax!15"),null);
		// An ATTRIBUTE event accepts only index 0, and a start tag accepts 0 up to its attribute
		// count minus one.
		if (m_event.type()==ATTRIBUTE && index==0)return;
		if (m_event.type()!=START_ELEMENT)throw new IllegalStateException(Translate.format("io.stax!18"));
		int size=(m_event.attrs()==null)?0:m_event.attrs().size();
		if (index<0 || index>=size)throw new IndexOutOfBoundsException(Translate.format("io.stax!19",Integer.toString(index),Integer.toString(size)));
	}

	private void testNamespaceIndex(int index)
	{
		if (m_event==null)throw throwISE(Translate.format("io.stax!15"),null);
		if (m_event.type()==ATTRIBUTE && index!=0)throw new IndexOutOfBoundsException(Translate.format("io.stax!20",Integer.toString(index),"0"));
	}

	private String getAttributeNameFromIndex(int index)
	{
		testAttributeIndex(index);
		if (m_event.type()==ATTRIBUTE)
			return m_event.name();

		String key=null;
		// The loop runs index+1 times because the post-decrement test passes at index 0, so the
		// key left over is the one at position index; an index of 2 yields the third key in
		// insertion order.
		for (Iterator<String> t = m_event.attrs().keySet().iterator();t.hasNext() && index-->=0;)
		{
			key=t.next();
		}
		return key;
	}

	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the IAExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	an IllegalArgumentException with a translated exception message
	 */
	private IllegalArgumentException throwIAE(String message, Throwable cause)
	{
		message = buildExceptionMessage(message, cause);
		IllegalArgumentException iae = new IllegalArgumentException(message);
		if (cause != null)iae.initCause(cause);
		return iae;
	}

	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the ISEExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	an IllegalStateException with a translated exception message
	 */
	private IllegalStateException throwISE(String message, Throwable cause)
	{
		message = buildExceptionMessage(message, cause);
		IllegalStateException ise = new IllegalStateException(message);
		if (cause != null)ise.initCause(cause);
		return ise;
	}

	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the NSEExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	a NoSuchElementException with a translated exception message
	 */
	private NoSuchElementException throwNSEE(String message, Throwable cause)
	{
		message = buildExceptionMessage(message, cause);
		NoSuchElementException nsee = new NoSuchElementException(message);
		if (cause != null)nsee.initCause(cause);
		return nsee;
	}

	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the NPExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	a NullPointerException with a translated exception message
	 */
	private NullPointerException throwNPE(String message, Throwable cause)
	{
		message = buildExceptionMessage(message, cause);
		NullPointerException npe = new NullPointerException(message);
		if (cause != null)npe.initCause(cause);
		return npe;
	}


	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the XMLSEExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	an XMLStreamException with a translated exception message
	 */
	private XMLStreamException throwXMLSE(String message, Throwable cause)
	{
		message = buildExceptionMessage(message, cause);
		if (cause == null)return new XMLStreamException(message);
			return new XMLStreamException(message,cause);
	}


	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the IOOBExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	a IndexOutOfBoundsException with a translated exception message
	 */
	private IndexOutOfBoundsException throwIOOBE(String message, Exception cause)
	{
		message = buildExceptionMessage(message, cause);
		IndexOutOfBoundsException ioobe = new IndexOutOfBoundsException(message);
		if (cause != null)ioobe.initCause(cause);
		return ioobe;
	}

	/*
	 * This utility method sets the exception's cause. It is the
	 * caller's responsibility to decide if the exception should
	 * be thrown or not.
	 *
	 * @param	message		message for the SAXExcpetion
	 * @param	cause		if not null, this exception will be the
	 *							return exceptions cause.
	 * @return	a SAXException with a translated exception message
	 */
	private SAXException throwSAXE(String message, Exception cause)
	{
		message = buildExceptionMessage(message, cause);
		if (cause==null) return new SAXException(message);
			return new SAXException(message,cause);
	}



	/*
	 * Buils the full exception message based on the inputed string. It
	 * will get the file name and line number of the stax input file and
	 * prepend it to the message.
	 */
	private String buildExceptionMessage(String message, Throwable cause) {
		// With no message the cause's message is used as is, so a call with both null fails here.
		if (message == null) {
			return cause.getMessage();
		}

		String s = null;
		StrBuilder sb = new StrBuilder(250);

		s = getLocation().getSystemId();
		if (s != null) {
			sb.append(s);
		}

		s = getLocation().getLineNumber() + "," + getLocation().getColumnNumber();
		// The location is built once with line and column -1, so this part is left out unless that
		// changes.
		if (!s.equals("-1,-1")) {	//$NON-NLS-1$ //$NON-NLS-2$
			if (sb.length() > 0) {
				sb.append("," + s);	//$NON-NLS-1$
			} else {
				sb.append(s);
			}
		}

		if (sb.length() > 0) {
			sb.append(": ");	//$NON-NLS-1$
		}

		if (m_event == null) {
			s = null;
		} else {
			s = getStringFromConstant(m_event.type());
		}

		if (m_event != null && m_event.name() != null && m_event.name().length() > 0) {
			if (s == null)
				s = (m_event.name());
			else
				s = s + ' ' + m_event.name();
		}

		if (s != null)sb.append('(' + s + ") ");

		sb.append(message);
		return sb.toString();
	}


	/**
	 * This is a convenience method to convert an XMLStreamReader constant into
	 * a string.
	 *
	 * @param type	the XMLStreamConstant to convert
	 * @return		a string representation of this constant
	 */
	public static String getStringFromConstant(int type)
	{
		switch (type) {
	case ATTRIBUTE:				return ("ATTRIBUTE");	
	case CDATA:					return ("CDATA");	
	case CHARACTERS:				return ("CHARACTERS");	
	case COMMENT:					return ("COMMENT");	
	case DTD:						return ("DTD");	
	case END_DOCUMENT:				return ("END_DOCUMENT");	
	case END_ELEMENT:				return ("END_ELEMENT");	
	case ENTITY_DECLARATION:		return ("ENTITY_DECLARATION");	
	case ENTITY_REFERENCE:			return ("ENTITY_REFERENCE");	
	case NAMESPACE:				return ("NAMESPACE");	
	case NOTATION_DECLARATION:		return ("NOTATION_DECLARATION");	
	case PROCESSING_INSTRUCTION:	return ("PROCESSING_INSTRUCTION");	
	case SPACE:					return ("SPACE");	
	case START_DOCUMENT:			return ("START_DOCUMENT");	
	case START_ELEMENT:			return ("START_ELEMENT");	
		}
			return null;
	}
	
	/**
	 * Returns true if the String contains exclusively whitespace.
	 */
	static boolean hasWhitespace(String s)	{
		int i=s.length()-1;
		while(i>=0) {
			switch(s.charAt(i))	{
			case '\r':
			case '\t':
			case ' ':
			case '\n':
				break;
			default:return false;
			}
			i--;
		}

		return true;
	}
	
	
	public int getQueuedEventCount()
	{
		return m_list.size();
	}

	/*
	 *	Returns the attributes as a map rather than by index.
	 */
	public Map<String, String> getAttributeMap()
	{
		testEventType(GET_ATTRIBUTE_MAP_PARAMS);
		if (m_event.type()==ATTRIBUTE){
			/* only a single attribute is available, so wrap it in a new Map */
			HashMap<String,String> m = new HashMap<String,String>();
			m.put(m_event.name(),m_event.value());
			return m;
		}
		// Returns the event's own map, so changes made by the caller change the event; it is null
		// for a start tag without attributes.
		return m_event.attrs();
	}
	private static final int[] GET_ATTRIBUTE_MAP_PARAMS={ATTRIBUTE,START_ELEMENT};

	private class StaxLocation implements Location
	{
		private final String m_file;
		private final int m_row;
		private final int m_column;
		private final int m_offset;

		public StaxLocation(String file, int row, int column, int offset)
		{
			m_file = file;
			m_column = column;
			m_row = row;
			m_offset = offset;
		}

		public int getCharacterOffset()
		{
			return m_offset;
		}

		public int getColumnNumber()
		{
			return m_column;
		}

		public int getLineNumber()
		{
			return m_row;
		}

		public String getPublicId()
		{
			return null;
		}

		public String getSystemId()
		{
			return m_file;
		}
	}

	/*
	 * A namespace context holding a single prefix/namespace binding, which is
	 * only visible while in namespace scope, plus the fixed xml and xmlns bindings.
	 */
	private static class SimpleNamespaceContext implements NamespaceContext
	{
		protected String m_namespace = "";
		protected String m_prefix = "";
		protected boolean m_inNamespaceScope=false;

		/* no other constructor */
		SimpleNamespaceContext() {}

		void setInNamespaceScope(boolean value){
			m_inNamespaceScope	= value;
		}

		void setNamespace(String prefix, String namespace) {
			m_prefix = prefix;
			m_namespace = namespace;
		}

		public String getNamespaceURI(String prefix)
		{
			if (prefix == null) {
				throw new IllegalArgumentException(Translate.format("io.stax!3"));
			}

			// The bound prefix takes precedence only while an element is open; unknown prefixes
			// map to the empty URI rather than null.
			if (m_inNamespaceScope && m_prefix.equals(prefix)) {
				return m_namespace;
			} else
			if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			}

			if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
				return XMLConstants.XML_NS_URI;
			}

			return "";
		}

		public String getPrefix(String namespaceURI)
		{
			if (namespaceURI == null) {
				throw new IllegalArgumentException(Translate.format("io.stax!4"));
			}

			if (m_inNamespaceScope && m_namespace.equals(namespaceURI)) {
				return m_prefix;
			}
			
			if(namespaceURI.equals(XMLConstants.XML_NS_URI)) {
				return XMLConstants.XML_NS_PREFIX;
			}
			if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
				return XMLConstants.XMLNS_ATTRIBUTE;
			}
			
			return null;
		}

		public Iterator<?> getPrefixes(String namespaceURI)
		{
			if (namespaceURI == null || namespaceURI.length() == 0) {
				throw new IllegalArgumentException(Translate.format("convImpl.getPrefixes"));
			}

			return new SimpleIterator(namespaceURI);
		}
		
		/**
		 * Yields at most one prefix, since the context holds at most one binding per URI.
		 */
		private class SimpleIterator implements Iterator<Object>
		{
			private String m_boundPrefix;	// prefix bound to namespace or null

			public SimpleIterator(String uri)
			{
				// not determined yet or not found
				m_boundPrefix=null;
				if (m_inNamespaceScope && m_namespace.equals(uri)) {
					m_boundPrefix=m_prefix;
				} else
				if (uri.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
					m_boundPrefix=XMLConstants.XMLNS_ATTRIBUTE;
				}else
				if (uri.equals(XMLConstants.XML_NS_URI)) {
					m_boundPrefix=XMLConstants.XML_NS_PREFIX;
				}
			}

			public boolean hasNext()
			{
				return  m_boundPrefix!=null;
			}

			public Object next()
			{
				String temp=m_boundPrefix;
				m_boundPrefix=null;
				return temp;
			}

			public void remove() {}
		}
	}
}
