/*
 * Turns the many JAXP Source and Result objects, and SAX InputSource, that a caller may pass into
 * uniform wrapper objects the converter can work with. CreateSmartSource and CreateSmartResult
 * look at the concrete type. For StreamSource, InputSource and StreamResult they also check which
 * of byte stream, character stream or system id is set, then return the matching wrapper. Source
 * wrappers hand out an ISource2XHandler and, for pull streams, buffered byte or character streams.
 * Result wrappers hand out an XWriter or streams and take part in cancel and finished clean-up.
 * Some wrappers need a setup call before use, such as CreateInputStream, CreateOutputStream or
 * setRunner, and one DocumentBuilder is shared under the class lock.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.InputStreamResult;
import com.ellefen.xmlconverter.OutputResult;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.ReaderResult;
import com.ellefen.xmlconverter.WriterSource;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.XMLStreamReaderSource;
import com.ellefen.xmlconverter.XMLStreamWriterResult;
import com.ellefen.xmlconverter.XMLStreamWriterSource;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.NullOutputStream;
import com.ellefen.xmlconverter.utilities.NullWriter;
import com.ellefen.xmlconverter.utilities.ReaderInputStream;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * All behavior lives in the static factories and nested wrapper classes; the one static field,
 * s_docBuilder, is shared by every SmartDocumentSource built from a stream.
 */
public abstract class Smart {
	//---Smart source classes---
    public static SmartSource CreateSmartSource(Source userSource) throws ConverterException {
        // A null source maps to NullSource instead of failing. For a StreamSource the first
        // non-null of input stream, reader and system id picks the wrapper. For example, a
        // StreamSource carrying both a stream and a system id becomes a SmartInputStreamSource,
        // and the id is never used to open anything.
        if (userSource == null)
            return new NullSource();
        else if (userSource instanceof StreamSource) {
            if (getUserSourceByteStream(userSource) != null)
                return new SmartInputStreamSource(userSource);

            else if (getUserSourceReader(userSource) != null)
                return new SmartTextReaderSource(userSource);

            else if (getUserSourceSystemId(userSource) != null)
                return new SmartUrlSource(userSource);

            // A StreamSource with none of the three set gives nothing to read, so it is reported
            // as a ConverterException rather than the internal error used for unknown types below.
            throw new ConverterException(Translate
                    .format("smart.emptySource", "StreamSource"));
        }
        else if (userSource instanceof OutputStreamSource)
            return new SmartOutputStreamSource(userSource);

        else if (userSource instanceof WriterSource)
            return new SmartTextWriterSource(userSource);

        else if (userSource instanceof XMLStreamReaderSource)
            return new SmartXmlReaderSource(userSource);

        else if (userSource instanceof XMLStreamWriterSource)
            return new SmartXmlWriterSource(userSource);

        else if (userSource instanceof DOMSource)
            return new SmartDocumentSource(userSource);

        else if (userSource instanceof SAXSource)
            return new SmartSAXSource(userSource);


        // Any Source subtype not listed above ends here as an InternalConverterError naming its
        // runtime class.
        throw new InternalConverterError(Translate.format("smart.unrecog",
                userSource.getClass().getName(), "SmartSource.CreateSmartSource"));
    }
    
    /**
     * Uses the same precedence as the StreamSource branch: byte stream, then character stream,
     * then system id. There is no separate null check, because a null argument fails every
     * instanceof test in the helpers. All three lookups then return null and the
     * ConverterException below is thrown.
     */
    public static SmartSource CreateSmartSource(InputSource userSource) throws ConverterException {
        if (getUserSourceByteStream(userSource) != null)
            return new SmartInputStreamSource(userSource);
        else if (getUserSourceReader(userSource) != null)
            return new SmartTextReaderSource(userSource);
        else if (getUserSourceSystemId(userSource) != null)
            return new SmartUrlSource(userSource);
        throw new ConverterException(Translate.format("smart.emptySource", "InputSource"));
    }

    /**
     * The helpers take Object so one body serves both InputSource and StreamSource; any other
     * type, null included, yields null, which the factories read as "not set".
     */
    protected static InputStream getUserSourceByteStream(Object source) {
        if (source instanceof InputSource)
            return ((InputSource) source).getByteStream();
        if (source instanceof StreamSource)
            return ((StreamSource) source).getInputStream();
        return null;
    }

    /**
     * Returns the character stream of an InputSource or the reader of a StreamSource, and null for
     * anything else.
     */
    protected static Reader getUserSourceReader(Object source) {
        if (source instanceof InputSource)
            return ((InputSource) source).getCharacterStream();
        if (source instanceof StreamSource)
            return ((StreamSource) source).getReader();
        return null;
    }

    /**
     * Same two accepted types; SmartUrlSource later resolves and opens its stream from the id
     * returned here.
     */
    protected static String getUserSourceSystemId(Object source) {
        if (source instanceof InputSource)
            return ((InputSource) source).getSystemId();
        if (source instanceof StreamSource)
            return ((StreamSource) source).getSystemId();
        return null;
    }

    
    public static SmartResult CreateSmartResult(Result userResult) throws ConverterException {
        
        // A null result maps to NullResult, whose streams come from NullOutputStream, NullWriter
        // and XWriter2Null. For a StreamResult the precedence is output stream, then writer, then
        // system id. With none of them set there is nowhere to write, so a ConverterException is
        // raised.
        if (userResult == null)
            return new NullResult(userResult);
        else if (userResult instanceof StreamResult) {
            if (getUserResultByteStream(userResult) != null)
                return new SmartOutputStreamResult(userResult);

            else if (getUserResultWriter(userResult) != null)
                return new SmartTextWriterResult(userResult);

            else if (getUserResultSystemId(userResult) != null)
                return new SmartUrlResult(userResult);


            throw new ConverterException(Translate.format("smart.emptyResult"));
        }
        else if (userResult instanceof InputStreamResult)
            return new SmartInputStreamResult(userResult);

        else if (userResult instanceof ReaderResult)
            return new SmartTextReaderResult(userResult);

        else if (userResult instanceof XMLStreamReaderResult)
            return new SmartXmlReaderResult(userResult);

        else if (userResult instanceof XMLStreamWriterResult)
            return new SmartXmlWriterResult(userResult);

        else if (userResult instanceof DOMResult)
            return new SmartDocumentResult(userResult);

        else if (userResult instanceof SAXResult)
            return new SmartSAXResult(userResult);


        // Any Result subtype not listed is an InternalConverterError naming its runtime class.
        throw new InternalConverterError(Translate.format("smart.unrecog",
                userResult.getClass().getName(), "SmartResult.CreateSmartResult"));
    }

    /**
     * Only StreamResult exposes a stream, writer or system id; for every other Result these three
     * helpers return null.
     */
    protected static OutputStream getUserResultByteStream(Result result) {
        if (result instanceof StreamResult)
            return ((StreamResult) result).getOutputStream();
        return null;
    }

    protected static Writer getUserResultWriter(Result result) {
        if (result instanceof StreamResult)
            return ((StreamResult) result).getWriter();
        return null;
    }

    protected static String getUserResultSystemId(Result result) {
        if (result instanceof StreamResult)
            return ((StreamResult) result).getSystemId();
        return null;
    }

	//---SmartSource-----
    
    abstract static public class SmartSource {
        /**
         * The caller's original object, a Source or an InputSource, kept so subclasses can cast it
         * back to the concrete type the factory matched. It is null only in NullSource.
         */
        protected Object m_userSource;

        /**
         * Produces the object that feeds the input into the converter. The two push stream sources
         * and NullSource throw here, and some other subclasses do not look at isPicklingAllowed.
         */
        public abstract ISource2XHandler getXHandlerSender(boolean isPicklingAllowed)
                throws ConverterException, IOException;

        protected SmartSource(Object userSource) {
            m_userSource = userSource;
        }

        /**
         * Defaults to the wrapped object's class name; every concrete subclass except NullSource
         * overrides it with a fixed label.
         */
        public String getUserSourceName() {
            return m_userSource.getClass().getName();
        }

        /**
         * Overridden to true by SmartXmlSource, and so by every XML-level source below it.
         */
        public boolean isXmlOnly() {
            return false;
        }

        /**
         * Overridden to true only by the Reader- and Writer-based sources, SmartTextReaderSource
         * and SmartTextWriterSource.
         */
        public boolean isCharOnly() {
            return false;
        }

        /**
         * Only NullSource overrides this to return true.
         */
        public boolean isNull() {
            return false;
        }

        /**
         * Picks an encoding in three steps: a non-null urlEncoding wins outright, then a non-empty
         * encoding declared on an InputSource, then defaultEncoding. For example, (null, "UTF-8")
         * on an InputSource declaring "UTF-16" gives "UTF-16". A StreamSource would give "UTF-8",
         * since it carries no encoding.
         */
        protected String getSelectedEncoding(String urlEncoding, String defaultEncoding) {
            if (urlEncoding != null)
                return urlEncoding;
            if (m_userSource instanceof InputSource)
                {
                String encoding = ((InputSource) m_userSource).getEncoding();
                if(encoding!=null && encoding.length()>0)
                    return encoding; // encoding declared on the InputSource
                }
            return defaultEncoding;
        }
    }

    /**
     * Groups the sources that deliver bytes or characters rather than XML events; it adds no
     * behavior of its own.
     */
    abstract protected static class SmartStreamSource extends SmartSource {
        public SmartStreamSource(Object userSource) {
            super(userSource);
        }
    }

    /**
     * Groups the sources that already supply XML-level input, which is why isXmlOnly reports true
     * for all of them.
     */
    abstract protected static class SmartXmlSource extends SmartSource {
        public SmartXmlSource(Source userSource) {
            super(userSource);
        }

        public boolean isXmlOnly() {
            return true;
        }
    }

    /**
     * Stream sources where the converter supplies the stream and stores it on the caller's object,
     * through setByteStream or setCharacterStream.
     */
    abstract static public class SmartPushStreamSource extends SmartStreamSource {
        public SmartPushStreamSource(Source userSource) {
            super(userSource);
        }
    }
    
    /**
     * Stream sources the converter reads from itself, through getByteStream or getCharacterStream.
     */
    abstract static public class SmartPullStreamSource extends SmartStreamSource {

        public abstract BufferedInputStream getByteStream() throws ConverterException,
                IOException;
        /**
         * Implementations that decode bytes choose the encoding in getSelectedEncoding order, with
         * preferredEncoding first. SmartTextReaderSource ignores both arguments, and NullSource
         * returns null.
         */
        public abstract BufferedReader getCharacterStream(String preferredEncoding,
                String fallbackEncoding) throws IOException;

        public SmartPullStreamSource(Object userSource) {
            super(userSource);
        }

    }


    /**
     * Wraps an OutputStreamSource; no stream exists on it until setByteStream stores one on the
     * caller's object.
     */
    static public class SmartOutputStreamSource extends SmartPushStreamSource {
        @Override
		public String getUserSourceName() {
            return "OutputStream";
        }

        public SmartOutputStreamSource(Source userSource) {
            super(userSource);
        }

        /**
         * Hands the stream to the caller's OutputStreamSource; the cast holds because the factory
         * only builds this wrapper for that type.
         */
        public void setByteStream(OutputStream stream) {
            ((OutputStreamSource) m_userSource).setOutputStream(stream);
        }

        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws ConverterException {
            // No handler is produced for this source kind; the InternalConverterError names the
            // method and this class.
            throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
                    "getXHandlerSender()", this.getClass().getName()));
        }
    }

    /**
     * Character counterpart of SmartOutputStreamSource, wrapping a WriterSource that receives its
     * Writer through setCharacterStream.
     */
    static public class SmartTextWriterSource extends SmartPushStreamSource {
        @Override
		public String getUserSourceName() {
            return "java.io.Writer";
        }

        public SmartTextWriterSource(Source userSource) {
            super(userSource);
        }

        @Override
		public boolean isCharOnly() {
            return true;
        }

        /**
         * Stores the Writer on the caller's WriterSource; the cast matches the factory's
         * instanceof branch.
         */
        public void setCharacterStream(Writer stream) {
            ((WriterSource) m_userSource).setTextWriter(stream);
        }

        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws ConverterException {
            throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
                    "getXHandlerSender()", this.getClass().getName()));
        }
    }

    /**
     * Passes null to the base class, so there is no user object; both stream getters return null
     * and getXHandlerSender throws.
     */
    static public class NullSource extends SmartPullStreamSource {
        public NullSource() {
            super(null);
        }

        @Override
		public boolean isNull() {
            return true;
        }

        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws ConverterException {
            throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
                    "getXHandlerSender()", this.getClass().getName()));
        }

        @Override
		public BufferedInputStream getByteStream() {
            return null;
        }

        @Override
		public BufferedReader getCharacterStream(String preferredEncoding, String fallbackEncoding) {
            return null;
        }
    }

    /**
     * Opens the system id through the static resolver. Being ICancellable and IFinishable lets the
     * converter close a stream opened by CreateInputStream whether the run ends normally or is
     * cancelled.
     */
    static public class SmartUrlSource extends SmartPullStreamSource
        implements ICancellable, IFinishable{
        public SmartUrlSource(Object userSource) {
            super(userSource);
        }

        @Override
		public String getUserSourceName() {
            return "Url";
        }

        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws IOException,
                ConverterException {
                // When isPicklingAllowed is true, the raw byte stream goes to
                // XMLStreamReader2XHandler. Otherwise a SAX XMLReader from FileHelpers is paired
                // with an InputSource over the same stream.
                if(isPicklingAllowed) {
                    InputStream in = this.getByteStream();
                    return new XMLStreamReader2XHandler(in);
                }
                else  {
                    XMLReader reader;
                    try {
                        reader = FileHelpers.createXMLReader();
                    } catch (SAXException e) {
                        throw ConverterException.WrapAsConverterException(e);
                    }
                    InputStream in = this.getByteStream();
                    InputSource source = new InputSource(in);
                    // Copying the system id onto the InputSource lets the SAX parser resolve
                    // relative references against the original location.
                    source.setSystemId(Smart.getUserSourceSystemId(m_userSource));
                    return new WrappedXMLReader.Dispatchable(reader, source);
                }
        }

        /**
         * Set only by CreateInputStream and cleared by cleanup. While it is set, getByteStream
         * returns it, so every consumer shares the one opened stream.
         */
        private BufferedInputStream m_inputStream;

        @Override
		public BufferedInputStream getByteStream() throws IOException {
            if(m_inputStream!=null) { // opened previously by CreateInputStream
                return m_inputStream;
            }
            // Without a prior CreateInputStream, each call opens a fresh stream. It is not stored
            // in m_inputStream, so cleanup does not close it and the caller owns it.
            return CreateByteStreamInternal();
        }

        @Override
		public BufferedReader getCharacterStream(String preferredEncoding,
                String fallbackEncoding) throws IOException {
            // The encoding comes from getSelectedEncoding. It is passed with the buffered bytes to
            // BOMDetector.getReader, and the result is buffered again for line-oriented reading.
            String encoding = getSelectedEncoding(preferredEncoding, fallbackEncoding);
            return new BufferedReader(BOMDetector.getReader(getByteStream(), encoding));
        }

        /**
         * Opens the stream once and keeps it, so later getByteStream calls reuse it and cancel or
         * finished can close it.
         */
        public void CreateInputStream() throws IOException {
            m_inputStream = CreateByteStreamInternal();
        }

        private BufferedInputStream CreateByteStreamInternal() throws IOException
        {
            try {
                String uriString = getUserSourceSystemId(m_userSource);
                // The raw system id is passed to resolveInner with a null second argument and the
                // result is cast to StreamSource. Any failure here, a resolver returning another
                // Source type included, surfaces as the IOException from WrapAsIOException.
                StreamSource src = (StreamSource) FileHelpers.getStaticResolver().resolveInner( uriString, null, true );
                return new BufferedInputStream(src.getInputStream());
            } catch (Exception e) {
                throw ConverterException.WrapAsIOException(e);
            }
        }

        /**
         * Cancellation and normal completion both just release the stream opened by
         * CreateInputStream.
         */
        public void cancel(Throwable t) {
            cleanup();
            }

        public void finished() {
            cleanup();
            }

        /**
         * Close errors are swallowed because nothing useful can be done during teardown. The
         * finally resets the field, so a second call does nothing and getByteStream stops
         * returning the closed stream.
         */
        private void cleanup() {
            if(m_inputStream != null) {
                try
                {
                    m_inputStream.close();
                }
                catch (Throwable cancel)
                {
                    // cannot do anything here
                }
                finally
                {
                    m_inputStream = null;
                }
            }
           }

    }

    /**
     * Wraps a caller-supplied InputStream, reached through either an InputSource or a
     * StreamSource.
     */
    static public class SmartInputStreamSource extends SmartPullStreamSource {

        @Override
        public String getUserSourceName() {
            return "InputStream";
        }

        public SmartInputStreamSource(Object userSource) {
            super(userSource);
        }

        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws ConverterException {
            // An InputSource is passed on whole rather than only its stream, so its other settings
            // travel with it. A StreamSource contributes only the stream, buffered by
            // getByteStream.
            if(isPicklingAllowed) {
                if(m_userSource instanceof InputSource )
                    return new XMLStreamReader2XHandler((InputSource)m_userSource);
                else
                    return new XMLStreamReader2XHandler(this.getByteStream());
            }
            else  {
                XMLReader reader;
                try {
                    reader = FileHelpers.createXMLReader();
                } catch (SAXException e) {
                    throw ConverterException.WrapAsConverterException(e);
                }
                InputSource source;
                if(m_userSource instanceof InputSource )
                    source = (InputSource)m_userSource;
                else
                    source = new InputSource(this.getByteStream());
                return new WrappedXMLReader.Dispatchable(reader, source);
            }
        }

        /**
         * Both wrappers are created on first request and reused, so repeated calls hand out the
         * same stream objects.
         */
        private BufferedInputStream m_bufferedInputStream;

        private BufferedReader m_bufferedReader;

        @Override
		public BufferedInputStream getByteStream()  {
            // A caller stream that is already a BufferedInputStream is used as is, rather than
            // wrapped a second time.
            if(m_bufferedInputStream==null) 
            {
                InputStream stream = getUserSourceByteStream(m_userSource);
                if(stream instanceof BufferedInputStream)
                    m_bufferedInputStream = (BufferedInputStream)stream;
                else
                    m_bufferedInputStream = new BufferedInputStream(stream);
            }
            
            return m_bufferedInputStream;
        }

        @Override
		public BufferedReader getCharacterStream(String preferredEncoding,
            String fallbackEncoding) throws IOException {
            if(m_bufferedReader==null)
            {
                // A Reader on the user object wins, and the encoding arguments matter only when
                // bytes must be decoded. For example, an InputSource with both a byte and a
                // character stream is routed here by the factory, and this method then reads from
                // its character stream. The first call fixes the reader, so encodings passed later
                // are ignored.
                Reader rdr = getUserSourceReader(m_userSource);
                if(rdr==null) {
                    String encoding = getSelectedEncoding(preferredEncoding, fallbackEncoding);
                    m_bufferedReader = new BufferedReader(BOMDetector.getReader(getByteStream(), encoding));
                }
                else {
                    if(rdr instanceof BufferedReader) {
                        m_bufferedReader = (BufferedReader)rdr;
                    }
                    else {
                        m_bufferedReader = new BufferedReader(rdr);
                    }
                }
            }
            return m_bufferedReader;
        }
    }

    /**
     * Wraps a caller-supplied Reader; bytes are only available by re-encoding the characters
     * through ReaderInputStream.
     */
    static public class SmartTextReaderSource extends SmartPullStreamSource {
 
        private BufferedReader m_bufferedReader;
        private BufferedInputStream m_bufferedInputStream;

        @Override
        public boolean isCharOnly() {
            return true;
        }

        @Override
        public String getUserSourceName() {
            return "java.io.Reader";
        }
        public SmartTextReaderSource(Object userSource) {
            super(userSource);
        }

        /**
         * Both branches read characters through getCharacterStream; the null encodings are
         * harmless because that method ignores them.
         */
        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws ConverterException {
            if(isPicklingAllowed) {
                return new XMLStreamReader2XHandler(this.getCharacterStream(null,null));
            }
            else  {
                XMLReader reader;
                try {
                    reader = FileHelpers.createXMLReader();
                } catch (SAXException e) {
                    throw ConverterException.WrapAsConverterException(e);
                }
                Reader in = this.getCharacterStream(null,null);
                InputSource source = new InputSource(in);
                return new WrappedXMLReader.Dispatchable(reader, source);
            }

        }

        @Override
		public BufferedInputStream getByteStream() throws  ConverterException {
            if(m_bufferedInputStream==null) 
            {
                // ReaderInputStream builds the byte view on the same cached BufferedReader, so
                // characters consumed through one view are gone from the other. The "UTF-8" pair
                // has no effect because getCharacterStream ignores its arguments.
                m_bufferedInputStream = new ReaderInputStream(getCharacterStream("UTF-8", "UTF-8"));
            }                
            return m_bufferedInputStream;
        }

        @Override
		public BufferedReader getCharacterStream(String preferredEncoding,
                String fallbackEncoding) {
            // Cached on first use; a caller Reader that is already a BufferedReader is reused
            // rather than wrapped again.
            if(m_bufferedReader==null) 
            {
                Reader rdr = getUserSourceReader(m_userSource);
                if(rdr instanceof BufferedReader)
                    m_bufferedReader = (BufferedReader)rdr;
                else
                    m_bufferedReader = new BufferedReader(rdr);
            }                
            return m_bufferedReader;

        }    
    }

    /**
     * Wraps an XMLStreamWriterSource: the converter creates the writer object and installs it on
     * the caller's source.
     */
    static public class SmartXmlWriterSource extends SmartPushXmlSource 
        implements ICancellable,
            IConversionControllerNotifier{
        @Override
		public String getUserSourceName() {
            return "XMLStreamWriter";
        }
        public SmartXmlWriterSource(Source userSource) {
            super(userSource);
        }

        /**
         * Both fields may be set in either order, so each setter passes its value on to the other
         * object when that one already exists.
         */
        private XMLStreamWriter2XHandler m_xmlWriter;
        private IConversionController m_controller;

        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) {
            // Each call builds a new handler, gives it any controller already set and installs it
            // on the caller's XMLStreamWriterSource, replacing an earlier one. The returned
            // handler is the same object the caller now holds.
            m_xmlWriter = new XMLStreamWriter2XHandler();
            m_xmlWriter.setConversionController(m_controller);
            ((XMLStreamWriterSource)m_userSource).setXmlWriter(m_xmlWriter);
            return m_xmlWriter;
        }
        
        /**
         * Forwards cancellation only when getXHandlerSender has already created a handler; before
         * that it does nothing.
         */
        public void cancel(Throwable t) {
            if(m_xmlWriter != null) {
                 m_xmlWriter.cancel(t);
            }    
        }

        /**
         * The controller is stored for handlers created later and also pushed to the current
         * handler if there is one, so the call order does not matter.
         */
        public void setConversionController(IConversionController controller) {
            m_controller = controller;
            if(m_xmlWriter != null)
                m_xmlWriter.setConversionController(controller);
        }
    }

    /**
     * Wraps a SAXSource, exposing its XMLReader to the converter through WrappedXMLReader.
     */
    static public class SmartSAXSource extends SmartPushXmlSource {
        @Override
		public String getUserSourceName() {
            return "SAX ContentHandler";
        }
        public SmartSAXSource(Source userSource) {
            super(userSource);
        }
        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) throws ConverterException {
            SAXSource source = (SAXSource)m_userSource;
            XMLReader rdr = source.getXMLReader();
            // When the caller's SAXSource has no XMLReader, an XMLFilterImpl is installed on it.
            // getContentHandler, which reads the reader back from the SAXSource, then finds one.
            if(rdr==null) {
                rdr = new XMLFilterImpl();
                source.setXMLReader(rdr);
            }
            return new WrappedXMLReader(rdr);
        }

        /**
         * Reads the handler through the SAXSource's reader, so call it after getXHandlerSender has
         * made sure a reader is present.
         */
        public ContentHandler getContentHandler()
        {
            return ((SAXSource)m_userSource).getXMLReader().getContentHandler();
        }
    }

    /**
     * Groups XML-level sources the caller pushes into; it adds no behavior.
     */
    abstract static public class SmartPushXmlSource extends SmartXmlSource {
        public SmartPushXmlSource(Source userSource) {
            super(userSource);
        }
		}
		
    /**
     * Groups XML-level sources the converter pulls from; it adds no behavior.
     */
    abstract static protected class SmartPullXmlSource extends SmartXmlSource {
        public SmartPullXmlSource(Source userSource) {
            super(userSource);
        }

    }


    /**
     * Wraps a caller-supplied XMLStreamReader from an XMLStreamReaderSource.
     */
    static public class SmartXmlReaderSource extends SmartPullXmlSource {
        @Override
		public String getUserSourceName() {
            return "XMLStreamReader";
        }
        public SmartXmlReaderSource(Source userSource) {
            super(userSource);
        }

        /**
         * isPicklingAllowed is not consulted; the caller's XMLStreamReader is always wrapped
         * directly.
         */
        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) {
            return new XMLStreamReader2XHandler(((XMLStreamReaderSource)m_userSource).getXmlReader());
        }

        protected XMLStreamReader getXmlReader() {
            return ((XMLStreamReaderSource)m_userSource).getXmlReader();
        }
    }

	/**
	 * Created on first use by SmartDocumentSource(InputStream) and then reused. Every access
	 * happens inside synchronized(Smart.class), so all parses through that constructor run one at
	 * a time.
	 */
	static private DocumentBuilder	s_docBuilder = null;

    /**
     * Wraps a DOM node, either from the caller's DOMSource or parsed from a stream into a fresh
     * DOMSource.
     */
    static public class SmartDocumentSource extends SmartPullXmlSource {
        @Override
		public String getUserSourceName() {
            return "DOM";
        }
        public SmartDocumentSource(Source userSource) {
            super(userSource);
        }

        /**
         * Parses the whole stream into a DOM before returning. The node is stored on a new
         * DOMSource owned by this wrapper, and any parse, I/O or configuration failure is rethrown
         * as a ConverterException.
         */
        public SmartDocumentSource(InputStream inStream) throws ConverterException
        {
            super(new DOMSource());
            try
            {
                DOMSource userSource = (DOMSource)m_userSource;

				// lazily create the shared document builder, which is not thread-safe, and parse with
				// it under the same lock
				synchronized (Smart.class)
				{
					if ( s_docBuilder == null )
					{
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// These two standard SAX features turn off loading of external general and
						// parameter entities for every document this shared builder parses.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						s_docBuilder = factory.newDocumentBuilder();
					}
					userSource.setNode(s_docBuilder.parse(inStream));
				}
            }
            catch (Exception e)
            {
                throw ConverterException.WrapAsConverterException(e);
            }
        }

        /**
         * Walks the DOMSource's node with DOM2XHandler; isPicklingAllowed is ignored.
         */
        @Override
		public ISource2XHandler getXHandlerSender(boolean isPicklingAllowed) {
            return new DOM2XHandler(((DOMSource)m_userSource).getNode());
        }
    }

//---SmartResult------

    public static abstract class SmartResult implements ICancellable, IFinishable{
        /**
         * The caller's result object, cast back by subclasses to the type the factory matched;
         * null for NullResult.
         */
        protected Result m_userResult;

        /**
         * Defaults to the wrapped result's class name; all concrete result wrappers shown override
         * it except NullResult, which inherits the "OutputStream" label.
         */
        public String getUserResultName() {
            return m_userResult.getClass().getName();
        }

        public boolean isXmlOnly() {
            return false;
        }

        public boolean isCharOnly() {
            return false;
        }

        /**
         * Same idea as the source version: a non-null urlEncoding wins, then the encoding of an
         * OutputResult, then defaultEncoding. Unlike the source version, an empty string from
         * OutputResult is returned rather than skipped. For example, (null, "UTF-8") gives "UTF-8"
         * whenever the result is not an OutputResult.
         */
        protected String getSelectedEncoding(String urlEncoding, String defaultEncoding) {
            if (urlEncoding != null)
                return urlEncoding;
            if (m_userResult instanceof OutputResult && ((OutputResult) m_userResult).getEncoding() != null)
                return ((OutputResult) m_userResult).getEncoding();
            return defaultEncoding;
        }

        protected SmartResult(Result userResult) {
            m_userResult = userResult;
        }

        /**
         * Set by subclasses' getXWriter. cancel flushes it and finished ends its stream, so a
         * subclass that never assigns it skips both steps.
         */
        protected XWriter m_xwriter;

        public abstract XWriter getXWriter() throws IOException;

        /**
         * Flushes whatever the XWriter holds, on a best-effort basis, and swallows every exception
         * so that cancellation itself cannot fail.
         */
        public void cancel(Throwable t) {
        try {  
            if (m_xwriter != null)
                m_xwriter.flush();
        }catch(Exception e) {
        }
    }

        /**
         * IOExceptions pass through unchanged and anything else is wrapped into an IOException, so
         * callers deal with one checked type. If getXWriter was never called, nothing happens.
         */
        public void finished()throws IOException {
            try
            {
              if (m_xwriter != null) 
                   m_xwriter.endStream();
            }
            catch (IOException io)
            {
                throw io;
            }
            catch (Exception e)
            {
                throw ConverterException.WrapAsIOException(e);            
            }
        }
    }

    //---SmartStreamResult------

    public static abstract class SmartStreamResult extends SmartResult{
        /**
         * Set by subclasses' getCharacterStream and flushed by cancel and finished below.
         */
        protected Writer m_writer;

        public SmartStreamResult(Result userResult) {
            super(userResult);
        }

        public abstract OutputStream getByteStream() throws ConverterException;

        public abstract Writer getCharacterStream(String preferredEncoding, String fallbackEncoding)
                throws IOException;

        /**
         * The XWriter is flushed before the character writer, and any failure in either is
         * swallowed.
         */
        public void cancel(Throwable t) {
        try {
            super.cancel(t);
            if (m_writer != null)
                m_writer.flush();    
        }catch(Exception e) {
        }
    }

        /**
         * endStream runs before the writer flush; if it throws, the writer is not flushed.
         */
        public void finished() throws IOException{
            super.finished();
            if (m_writer != null)
                m_writer.flush();
        }
    }

    /**
     * Groups results that accept XML-level output; isXmlOnly reports true for all of them.
     */
    public static abstract class SmartXmlResult extends SmartResult{
        protected SmartXmlResult(Result userResult) {
            super(userResult);
        }

        @Override
		public boolean isXmlOnly() {
            return true;
        }
    }

    public static abstract class SmartPushStreamResult extends SmartStreamResult{

        public SmartPushStreamResult(Result userResult) {
            super(userResult);
        }
    }

    /**
     * Results the caller reads from. setRunner must set up the buffering object before any stream
     * or XWriter is requested.
     */
    public static abstract class SmartPullStreamResult extends SmartStreamResult{
        public SmartPullStreamResult(Result userResult) {
            super(userResult);
        }
        public abstract void setRunner(IDispatchable runner, Configuration cfg) throws UnsupportedEncodingException;
    }

    public static abstract class SmartPushXmlResult extends SmartXmlResult{
        public SmartPushXmlResult(Result userResult) {
            super(userResult);
        }
    }

    public static abstract class SmartPullXmlResult extends SmartXmlResult{
        public SmartPullXmlResult(Result userResult) {
            super(userResult);
        }

        /**
         * Kept for getXWriter(XNameTable, boolean); set it before that call, since the value is
         * read there once.
         */
        protected IDispatchable m_runner;
        public void setRunner(IDispatchable runner) {
            m_runner = runner;
        }

        public abstract XWriter getXWriter(XNameTable nameTable, boolean isPicklingAllowed) throws XMLStreamException;

        /**
         * Pull XML results need a name table, so the no-argument form is refused with an
         * InternalConverterError.
         */
        @Override
		public XWriter getXWriter() throws ConverterException {
            throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
                    "getXWriter()", this.getClass().getName()));
        }
        
    }

    /**
     * Writes to the caller's OutputStream from a StreamResult.
     */
    static public class SmartOutputStreamResult extends SmartPushStreamResult {
        @Override
		public String getUserResultName() {
            return "OutputStream";
        }
        public SmartOutputStreamResult(Result userResult) {
            super(userResult);
        }
        @Override
		public OutputStream getByteStream() {
            return getUserResultByteStream(m_userResult);
        }

        @Override
		public Writer getCharacterStream(String preferredEncoding, String fallbackEncoding)
                throws IOException {

            // The factory routes a StreamResult that has both a writer and a stream here, and this
            // step makes the writer win for character output.
            m_writer = getUserResultWriter(m_userResult);
            if (m_writer != null)
                return m_writer;

            OutputStream stream = getUserResultByteStream(m_userResult);
            // A null encoding falls back to the platform default charset. For example, (null,
            // "ISO-8859-1") on a plain StreamResult gives an ISO-8859-1 writer over the caller's
            // stream.
            String encoding = getSelectedEncoding(preferredEncoding, fallbackEncoding);
            if (encoding == null)
                m_writer = new OutputStreamWriter(stream);
            else
                m_writer = new OutputStreamWriter(stream, encoding);
            return m_writer;
        }

        @Override
		public XWriter getXWriter() throws IOException{
            // The XWriter always writes UTF-8 bytes straight to the caller's stream, independent
            // of getSelectedEncoding and of any writer also set.
            m_xwriter = new XWriter2Text(getUserResultByteStream(m_userResult),"UTF-8");
            return m_xwriter;
        }
    }

    /**
     * Ignores its argument and passes null, so nothing user-supplied is kept. Each getter returns
     * a new object, and because getXWriter does not set m_xwriter, cancel and finished never touch
     * it.
     */
    static public class NullResult extends SmartOutputStreamResult {
        public NullResult(Result userResult) {
            super(null);
        }

        @Override
		public OutputStream getByteStream() {
            return new NullOutputStream();
        }

        @Override
		public Writer getCharacterStream(String preferredEncoding, String fallbackEncoding)
                throws IOException {
            return new NullWriter();
        }

        @Override
		public XWriter getXWriter() throws IOException{
            return new XWriter2Null();
        }
    }

    /**
     * Writes to the caller's Writer from a StreamResult; it has no byte-level view.
     */
    static public class SmartTextWriterResult extends SmartPushStreamResult {
        @Override
		public String getUserResultName() {
            return "java.io.Writer";
        }
        public SmartTextWriterResult(Result userResult) {
            super(userResult);
        }

        @Override
		public boolean isCharOnly() {
            return true;
        }

        /**
         * A Writer-only result has no OutputStream to offer, so this is an internal error.
         */
        @Override
		public OutputStream getByteStream() throws ConverterException {
            throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
                    "getByteStream()", this.getClass().getName()));
        }

        @Override
		public Writer getCharacterStream(String preferredEncoding, String fallbackEncoding) {
            // Returns the caller's Writer as is; both encoding arguments are ignored because the
            // caller chose the Writer.
            m_writer = getUserResultWriter(m_userResult);
            return m_writer;
        }

        @Override
		public XWriter getXWriter() {
            // The XWriter goes straight to the caller's Writer with no encoding, since the output
            // stays at character level.
            m_xwriter = new XWriter2Text(getUserResultWriter(m_userResult));
            return m_xwriter;
        }
    }

    /**
     * Writes to a location named by the StreamResult's system id, opened through the static
     * resolver.
     */
    static public class SmartUrlResult extends SmartPushStreamResult {
        @Override
		public String getUserResultName() {
            return "Url";
        }

        public SmartUrlResult(Result userResult) {
            super(userResult);
        }

        /**
         * Null until CreateOutputStream runs. getByteStream, getCharacterStream and getXWriter all
         * use it as is, so CreateOutputStream must be called first.
         */
        private BufferedOutputStream m_bufferedOutputStream;

        @Override
		public OutputStream getByteStream() {
            return m_bufferedOutputStream;
        }

        @Override
		public Writer getCharacterStream(String preferredEncoding, String fallbackEncoding)
                throws IOException {

            // The writer buffers on top of the resolver's stream. Its data reaches that stream
            // only when flushed, which SmartStreamResult.finished does before Cleanup closes the
            // stream.
            String encoding = getSelectedEncoding(preferredEncoding, fallbackEncoding);
            if (encoding == null)
                m_writer = new BufferedWriter(new OutputStreamWriter(m_bufferedOutputStream));
            else
                m_writer = new BufferedWriter(new OutputStreamWriter(m_bufferedOutputStream, encoding));
            return m_writer;
        }

        @Override
		public XWriter getXWriter() throws IOException {
            m_xwriter = new XWriter2Text(m_bufferedOutputStream,"UTF-8");
            return m_xwriter;
        }

        public void CreateOutputStream() throws IOException {
            // The system id and a null second argument go to the static resolver, and the stream
            // it creates is buffered here.
            m_bufferedOutputStream = new BufferedOutputStream(FileHelpers.getStaticResolver().createOutputStream(getUserResultSystemId(m_userResult), null));
        }

        /**
         * Flushes through the base classes, then closes the stream; every exception is swallowed
         * so cancellation always completes.
         */
        public void cancel(Throwable t) {
            try {
                super.cancel(t);
                Cleanup();
            }
            catch(Exception e) {

            }
        }

        /**
         * super.finished ends the XWriter and flushes m_writer into the buffered stream first.
         * Cleanup then closes it, and close also flushes the BufferedOutputStream.
         */
        @Override
		public void finished() throws IOException{
            super.finished();
            Cleanup();
        }

        /**
         * Resets the field after closing so a repeated call does nothing; a close failure
         * propagates to finished.
         */
        private void Cleanup() throws IOException{
            if(m_bufferedOutputStream != null) {
                m_bufferedOutputStream.close();
                m_bufferedOutputStream = null;
            }
        }
    }

    /**
     * Hands the caller an InputStream on an InputStreamResult while the converter writes into the
     * matching output side.
     */
    static public class SmartInputStreamResult extends SmartPullStreamResult implements IConversionControllerNotifier {
        @Override
		public String getUserResultName() {
            return "InputStream";
        }
        public SmartInputStreamResult(Result userResult)
        {
            super(userResult);
        
        }

        /**
         * With a runner, a SmartByteBuffer is built; without one, a ByteBridge built from the
         * configuration, with setDelayRelease(true), is used instead. The caller's
         * InputStreamResult receives the input side of whichever object was built.
         */
        public void setRunner(IDispatchable runner, Configuration cfg)
        {
            if(runner !=null)
            {
                m_buffer = new SmartByteBuffer(runner);
                // All three delegate fields point to the same object, so cancel, finished and
                // controller changes reach whichever buffering object exists.
                m_cancelDelegate = m_buffer;
                m_finishDelegate = m_buffer;
                m_notifierDelegate = m_buffer;
                // A controller set before setRunner is applied here, so setConversionController
                // and setRunner may come in either order.
                if(m_controller!=null)
                    m_buffer.setConversionController(m_controller);
                ((InputStreamResult)m_userResult).setInputStream(m_buffer.getInputStream());
            }
            else 
            {
                m_bridge = new ByteBridge(cfg);
                m_cancelDelegate = m_bridge;
                m_finishDelegate = m_bridge;
                m_bridge.setDelayRelease(true);
                m_notifierDelegate = m_bridge;
                if(m_controller!=null)
                    m_bridge.setConversionController(m_controller);            
                ((InputStreamResult)m_userResult).setInputStream(m_bridge.getInputStream());
            }
        }

        @Override
		public XWriter getXWriter() throws IOException{
            // Writes UTF-8 into m_buffer's output stream, which exists only when setRunner was
            // given a runner.
            m_xwriter = new XWriter2Text(m_buffer.getOutputStream(),"UTF-8");
            return m_xwriter;
        }

        @Override
		public OutputStream getByteStream() {
            // Picks whichever side setRunner created; before setRunner both fields are null.
            if(m_buffer!=null)
                return m_buffer.getOutputStream();
            else
                return m_bridge.getOutputStream();
        }

        @Override
		public Writer getCharacterStream(String preferredEncoding, String fallbackEncoding) throws UnsupportedEncodingException {
            // Each call wraps getByteStream in a new OutputStreamWriter and replaces m_writer. A
            // null encoding means the platform default charset.
            String encoding = getSelectedEncoding(preferredEncoding, fallbackEncoding);
            if (encoding == null)
                m_writer =  new OutputStreamWriter(getByteStream());
            else
                m_writer =  new OutputStreamWriter(getByteStream(), encoding);

            return m_writer;
        }

        public void cancel(Throwable t)
        {
            // The XWriter and the writer are flushed before the buffering object is cancelled, so
            // pending output has been pushed to it first.
            super.cancel(t);   
            if (m_cancelDelegate != null)
            {
                m_cancelDelegate.cancel(t);
            }
        }    
        
        
        public void finished() throws IOException
        {
            // Pending writer output is ended and flushed into the buffer or bridge before it is
            // told the conversion has finished.
            super.finished();   
            if (m_finishDelegate != null)
            {
                m_finishDelegate.finished();
            }
        }
        
        /**
         * Stored for a later setRunner and forwarded right away if a buffering object already
         * exists.
         */
        public void setConversionController(IConversionController controller)
        {
            m_controller = controller;
            if(m_notifierDelegate != null)
                m_notifierDelegate.setConversionController(controller);
        }
       
        private SmartByteBuffer m_buffer;
        private ByteBridge m_bridge;
        private ICancellable m_cancelDelegate;
        private IFinishable m_finishDelegate;
        private IConversionControllerNotifier m_notifierDelegate;
        private IConversionController m_controller;
    }

    /**
     * Character counterpart of SmartInputStreamResult: the caller gets a Reader on a ReaderResult
     * and the converter writes characters.
     */
    static public class SmartTextReaderResult extends SmartPullStreamResult implements IConversionControllerNotifier {
        @Override
		public String getUserResultName() {
            return "java.io.Reader";
        }
        public SmartTextReaderResult(Result userResult)
        {
            super(userResult);
        }
        @Override
		public boolean isCharOnly() {
            return true;
        }

        @Override
		public void setRunner(IDispatchable runner, Configuration cfg) throws UnsupportedEncodingException
        {
            // A runner selects a SmartCharBuffer; no runner selects a CharBridge built from the
            // configuration, with setDelayRelease(true). Either way its reader is installed on the
            // caller's ReaderResult, and a controller set earlier is applied.
            if(runner!=null)
            {
                m_buffer = new SmartCharBuffer(runner);
                m_cancelDelegate = m_buffer;
                m_notifierDelegate = m_buffer;
                m_finishDelegate = m_buffer;            
                if(m_controller!=null)
                    m_buffer.setConversionController(m_controller);                
                ((ReaderResult)m_userResult).setReader(m_buffer.getReader());
            }
            else 
            {
                m_bridge = new CharBridge(cfg);
                m_cancelDelegate = m_bridge;
                m_finishDelegate = m_bridge;
                m_bridge.setDelayRelease(true);
                m_notifierDelegate = m_bridge;
                if(m_controller!=null)
                    m_bridge.setConversionController(m_controller);               
                ((ReaderResult)m_userResult).setReader(m_bridge.getReader());
            }
        }    

        @Override
		public XWriter getXWriter() throws IOException{
            // Uses m_buffer's writer, which exists only when setRunner was given a runner.
            m_xwriter = new XWriter2Text(m_buffer.getWriter(),"UTF-8");
            return m_xwriter;
        }

        @Override
		public OutputStream getByteStream() throws InternalConverterError{
            // A Reader-only result has no byte view, so this is an internal error.
            throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
                    "getByteStream()", this.getClass().getName()));
        }
        @Override
		public Writer getCharacterStream(String preferredEncoding, String fallbackEncoding) throws UnsupportedEncodingException
        {
            // Returns the writer of whichever object setRunner created; the encoding arguments are
            // unused because output stays at character level.
            if(m_buffer!=null)
                m_writer =  m_buffer.getWriter();
            else
                m_writer =  m_bridge.getWriter();
            return m_writer;
        }

        public void cancel(Throwable t)
        {
            // Flushes the XWriter and writer first, then cancels the buffering object.
            super.cancel(t);   
            if (m_cancelDelegate != null)
            {
                m_cancelDelegate.cancel(t);
            }
        }

        @Override
		public void finished() throws IOException
        {
            // Ends and flushes pending output before finishing the buffer or bridge.
            super.finished();   
            if (m_finishDelegate != null)
            {
                m_finishDelegate.finished();
            }
        }
        
        /**
         * Order-independent, like SmartInputStreamResult: stored for setRunner and forwarded to an
         * existing delegate.
         */
        public void setConversionController(IConversionController controller)
        {
            m_controller = controller;
            if(m_notifierDelegate != null)
                m_notifierDelegate.setConversionController(controller);
        }
        /**
         * Package-private, unlike the matching fields in SmartInputStreamResult; setRunner sets
         * exactly one of them.
         */
        SmartCharBuffer m_buffer;
        CharBridge m_bridge;
        
        private ICancellable m_cancelDelegate;
        private IFinishable m_finishDelegate;
        private IConversionControllerNotifier m_notifierDelegate;
        private IConversionController m_controller;
    }

    /**
     * Writes into the caller's XMLStreamWriter from an XMLStreamWriterResult.
     */
    static public class SmartXmlWriterResult extends SmartPushXmlResult {
        @Override
		public String getUserResultName() {
            return "XMLStreamWriter";
        }
        public SmartXmlWriterResult(Result userResult) {
            super(userResult);
        }

        @Override
		public XWriter getXWriter() {
            // Each call wraps the caller's XMLStreamWriter in a new XWriter2XMLStreamWriter and
            // keeps it for cancel and finished.
            m_xwriter = new XWriter2XMLStreamWriter(((XMLStreamWriterResult)m_userResult).getXmlWriter());
            return m_xwriter;
        }
    }

    /**
     * Sends output as SAX events to the ContentHandler of the caller's SAXResult.
     */
    static public class SmartSAXResult extends SmartPushXmlResult {
        @Override
		public String getUserResultName() {
            return "SAX ContentHandler";
        }
        public SmartSAXResult(Result userResult) {
            super(userResult);
        }

        @Override
		public XWriter getXWriter() throws ConverterException {
            m_xwriter = new XWriter2SAX(((SAXResult)m_userResult).getHandler());
            // The XWriter also gets the original SAXResult, not just its handler.
            m_xwriter.setUserResult(m_userResult);            
            return m_xwriter;
        }
    }

    /**
     * Gives the caller an XMLStreamReader that reads what the converter writes.
     */
    static public class SmartXmlReaderResult extends SmartPullXmlResult 
        implements IConversionControllerNotifier {

        @Override
		public String getUserResultName() {
            return "XMLStreamReader";
        }
        public SmartXmlReaderResult(Result userResult)
        {
            super(userResult);
        }
        @Override
		public  XWriter getXWriter(XNameTable nameTable, boolean isPicklingAllowed)
        throws XMLStreamException
        {
            // Built from the m_runner set through setRunner and the given name table;
            // isPicklingAllowed is not used. The same object is the converter's XWriter and the
            // caller's XMLStreamReader, and storing it in m_xwriter makes SmartResult.cancel and
            // finished flush and end it.
            m_buffer = new XWriter2XMLStreamReader(m_runner, nameTable);
            m_buffer.setConversionController(m_controller);
            ((XMLStreamReaderResult)m_userResult).setXmlReader(m_buffer);
            m_xwriter = m_buffer;
            return m_buffer;
        }

        /**
         * Stored for a later getXWriter and forwarded to an existing buffer, so the call order
         * does not matter.
         */
        public void setConversionController(IConversionController controller)
        {
            m_controller = controller;
            if(m_buffer != null)
                m_buffer.setConversionController(controller);
        }
        
        public void cancel(Throwable t)
        {
            // The base flush runs first, then the reader-side buffer is cancelled if getXWriter
            // created one.
            super.cancel(t);
            if(m_buffer != null)
                m_buffer.cancel(t);
        }    

        private XWriter2XMLStreamReader m_buffer;
        private IConversionController m_controller;
        
    }

    /**
     * Builds a DOM tree from the converter's output into the caller's DOMResult.
     */
    public static class SmartDocumentResult extends SmartPushXmlResult
    {

        public SmartDocumentResult(Result userResult) {
            super(userResult);
        }

        @Override
        public String getUserResultName() {
            return "DOM";
        }

        @Override
		public XWriter getXWriter() throws ConverterException 
        {
            try
            {
                DOMResult dr = ((DOMResult)m_userResult);
                // SAX2DOM is built over the caller's node, which may be null; its
                // ParserConfigurationException is rewrapped below.
                SAX2DOM s2d = new SAX2DOM(dr.getNode());
                if (dr.getNode() == null) { // If user did not pass the Node, set it
                    dr.setNode(s2d.getDOM());
                }
                // Output is written as SAX events into the SAX2DOM, which builds the DOM tree.
                m_xwriter = new XWriter2SAX(s2d);
                return m_xwriter;
            }
            catch (ParserConfigurationException pce)
            {
                throw ConverterException.WrapAsConverterException(pce);
            }
        }
    }

}
