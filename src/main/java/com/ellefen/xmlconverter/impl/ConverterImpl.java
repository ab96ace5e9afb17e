package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Conversion;
import com.ellefen.xmlconverter.ConversionStatus;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.analyze.AnalyzeReport;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.interfaces.IConverterStarter;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.Smart.SmartPullStreamSource;
import com.ellefen.xmlconverter.platform.Smart.SmartResult;
import com.ellefen.xmlconverter.platform.Smart.SmartSAXSource;
import com.ellefen.xmlconverter.platform.Smart.SmartSource;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Base class of all converters.
 */
public class ConverterImpl implements Converter, IConverterStarter {
    /**
     * Direction codes passed to the constructors; TO_LOOP skips creating the smart source and
     * result in convert.
     */
    public static final int     TO_XML          = 1;
    public static final int     FROM_XML        = 2;
    public static final int     TO_SCHEMA       = 3;
    static final int            TO_XQUERY       = 4;
    static final int            TO_XHTML        = 5;
    static final int            TO_SAMPLE       = 6;
    public static final int     TO_LOOP         = 7;
    public static final int     TO_DXSI         = 8;
    public static final int     FROM_DXSI       = 9;

    private final int           m_direction;
    private AdapterCreator      m_adapterCreator;
    protected final Configuration    m_configuration;
    private ErrorListener      m_errorListener;
    private ErrorHandler       m_errorHandler;

    /**
     * Common initialization of the direction and configuration.
     *
     * @param   direction           the direction of the converter.
     * @param   cfg                 the configuration.
     */

    private ConverterImpl(int direction, Configuration cfg) {
        m_direction = direction;
        m_configuration = cfg;
    }

    /**
     * Create a Converter that uses a Flat adapter configured from the given source.
     * @param direction the direction of the converter
     * @param adapterSource the Flat adapter configuration
     * @param cfg the configuration
     * @throws ConverterArgumentException if the direction is FROM_XML
     * @throws ConverterException if the configuration source cannot be read
     */
    public ConverterImpl(int direction, Source adapterSource, Configuration cfg) throws ConverterException {
        this(direction,cfg);
        m_adapterCreator = new FlatAdapterCreator(Smart.CreateSmartSource(adapterSource));
    }

    public ConverterImpl(int direction, String adapterString, Configuration cfg) throws ConverterException {
        this(direction,cfg);
        m_adapterCreator = new StringUrlAdapterCreator(adapterString);
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }

    protected int getDirection() {
        return m_direction;
    }

    /**
     * Sets the SAX ErrorHandler.  A non-null handler replaces any
     * ErrorListener set earlier.
     *  @param      handler      The error handler.
     *
     */
    public void setErrorHandler(ErrorHandler handler) {
        // Handler and listener are mutually exclusive: setting a non-null one clears the other,
        // and convert copies both under the same lock.
        synchronized(this) {
            m_errorHandler = handler;
            if (handler!=null)
                m_errorListener = null;
        }
    }

    /**
     * Returns the current SAX ErrorHandler.
     *
     * <b>Developer's Note</b>
     * Null will be returned either if no error handler is specified or if an ErrorListener set by
     * setErrorListener is in use.
     *
     * @return The error handler.
     */
    public ErrorHandler getErrorHandler() {
        synchronized(this) {
            return m_errorHandler;
        }
    }

    /**
     * Sets the XSLT ErrorListener.  A non-null listener replaces any
     * ErrorHandler set earlier.
     *  @param      listener        The error listener.
     *
     */
    public void setErrorListener(ErrorListener listener) {
        synchronized(this) {
            m_errorListener = listener;
            if (listener!=null)
                m_errorHandler = null;
        }
    }

    /**
     * Returns the current ErrorListener.
     *
     * <b>Developer's Note</b>
     * Null will be returned either if no error listener is specified or if an ErrorHandler set by
     * setErrorHandler is in use.
     *
     * @return The current ErrorListener.
     */
    public ErrorListener getErrorListener() {
        synchronized(this) {
            return m_errorListener;
        }
    }

    /**
     * For subclasses to initialize their adapters for XML output, or
     * for toXSD, toSample, toXQuery, and toXHTML.
     * @throws Exception as necessary
     */
    public void initTo(AdapterBase adapter) throws Exception {
         adapter.initToXml();
    }

    /**
     * Peeks at a pre-created adapter, which the next createAdapter call reuses instead of building
     * a new one.
     */
    protected boolean requiresSource() throws ConverterException {
        synchronized(this) {
            return m_adapterCreator.peekAtAdapter().requiresSourceForSchema();
        }
    }

   /**
     * Return an OutputStream used to directly write the
     * converter input.
     *
     * @param      result      The output Result.
     * @return The output stream to write the converter input to.
     * @throws     ConverterException        if there is a converter error.
     */
    public OutputStream getOutputStream(Result result) throws ConverterException {
        OutputStreamSource source = new OutputStreamSource();
        convert(source,result);
        return source.getOutputStream();
    }


   /* (non-Javadoc)
         * @see com.ellefen.xmlconverter.Converter#convert(javax.xml.transform.Source, javax.xml.transform.Result)
         */
    public Conversion convert(Source source, Result result)
            throws ConverterException {
        return convert(source,result,null);
    }

    /**
     * The lock covers only the snapshot of handlers, a fresh adapter and a configuration copy, so
     * later setter calls do not affect a conversion already started.
     */
    public Conversion convert(Source source, Result result, Source reportSource)
        throws ConverterException
    {
        ErrorHandler eHandler = null;
        ErrorListener eListener = null;
        AdapterBase adapter = null;
        Configuration configCopy = null;

        try {
            // Freeze the configuration.
            synchronized(this) {
                eHandler = m_errorHandler;
                eListener = m_errorListener;
                adapter = m_adapterCreator.createAdapter();
                configCopy = m_configuration.getCopy();
            }
            adapter.setConfiguration(configCopy);
            // TO_LOOP has no source or result, so the capability checks below see null for it.
            SmartSource smSource = (m_direction == TO_LOOP) ? null : Smart.CreateSmartSource(source);
            SmartResult smResult = (m_direction == TO_LOOP) ? null : Smart.CreateSmartResult(result);
            switch (m_direction) {
           	case TO_XML:
        		if (!adapter.canToXml(smSource)) throw new ConverterArgumentException(adapter.getCanToXmlMsg(smSource));
           	   	break;
           	case FROM_XML:
          		if (!adapter.canFromXml(smResult)) throw new ConverterArgumentException(adapter.getCanFromXmlMsg(smResult));
           	   	break;
           	case TO_SCHEMA:
           	case TO_XQUERY:
           	case TO_XHTML:
           	case TO_SAMPLE:
                String eMsg = adapter.canToXsd(smSource);
                if (eMsg!=null) throw new ConverterArgumentException(eMsg);
                break;
            }

            // Process additional parameters.
            AnalyzeReport report = null;
            // An analysis report is attached only for EDI adapters; for any other adapter
            // reportSource is ignored.
            if (reportSource!=null && adapter instanceof EDI) {
                report = new AnalyzeReport(reportSource,((EDI)adapter));
                ((EDI)adapter).setAnalyzeReport(report);
            }

            // A SAX source is fed by events pushed by the caller, so it needs the SAXJob variant.
            if (smSource instanceof SmartSAXSource)
                return new SAXJob(this,(SmartSAXSource)smSource,smResult,adapter,configCopy,eHandler,eListener);
            else
                return new Job(this,smSource,smResult,adapter,configCopy,eHandler,eListener);
        }
        catch (ConverterLicenseException cle) {
            // The license exception is rethrown as a new one carrying only the message.
            throw new ConverterLicenseException(cle.getMessage());
        }

    }


    /**
     * Analyzes the input and attempts report on its structure.  It does
     * not convert the source to result.  Only supported for converters
     * to XML.
     * @param source    the source to be analyzed.
         * @param result    the report of the analyzed source.
     * @return           a Conversion object used to track the progress of the analysis or cancel it.
         * @throws ConverterException if the analysis cannot be started.
     */
        public Conversion analyze(Source source, Result result)
                throws ConverterException
        {
            ErrorHandler eHandler = null;
            ErrorListener eListener = null;
            AdapterBase adapter = null;
            Configuration configCopy = null;
            try {
                // Freeze the configuration.
                synchronized(this) {
                    eHandler = m_errorHandler;
                    eListener = m_errorListener;
                    adapter = m_adapterCreator.createAdapter();
                    configCopy = m_configuration.getCopy();
                }
                // Wraps the listener so that errors are routed through EDITestListener for the
                // analysis, keeping the original listener as delegate.
                configCopy.setConverterListener(new EDITestListener(adapter,configCopy.getConverterListener()));
                adapter.setConfiguration(configCopy);
                SmartSource smSource = Smart.CreateSmartSource(source);
                SmartResult smResult = Smart.CreateSmartResult(result);
                if (m_direction!=TO_XML)
                    throw new UnsupportedOperationException("The analyze method is not implemented for Convert From XML");
                if (!adapter.canToXml(smSource))
                    throw new ConverterArgumentException(adapter.getCanToXmlMsg(smSource));
                if (smSource instanceof SmartSAXSource)
                    return new SAXJob(this,(SmartSAXSource)smSource,smResult,adapter,configCopy,eHandler,eListener);
                else
                    return new Job(this,smSource,smResult,adapter,configCopy,eHandler,eListener);
            }
            catch (ConverterLicenseException e) {
                throw ConverterException.WrapAsConverterException(e);
            }
            catch (ConverterException ce) {
                    // An error already reported to the listener and not nested fatal yields a
                    // finished conversion instead of an exception.
                    if ((!ce.isNestedFatalException())&&ce.reportedToListener())
                        return CompletedJob.COMPLETED_JOB;
                    throw ce;
            }
        }

        /**
         * Used internally to get some information about an EDI source url
         * without reporting errors and without throwing an exception for
         * unknown dialects.
         * @param url the source url
         * @param detect the autodetect url part
         * @param ret array whose entries are cleared and then filled, as far as its length allows, with: dialectName, dialectVersion, firstMessage, messageName, headerVersion
         */
        public static void getSettingsFromSampleEDI(String url, String detect, String[] ret) {
            for(int i=0;i<ret.length;i++)
                ret[i] = null;

            try {
                // Here is where we construct the autodetect url:
                String converterUrl = detect+":val=no";

                // Create the autodetecting converter and ignore all reported errors
            	ConverterImpl converter = (ConverterImpl) new ConverterFactory().newConvertToXML(converterUrl);
            	converter.getConfiguration().setConverterListener(new IgnoreListener());

            	converter.getSettingsFromSampleEDI(new StreamSource(url),ret);
            }
            catch (ConverterException ce) {
            }
        }


        /**
         * Assumes the adapter is EDI; any other type fails the cast and is wrapped as a
         * ConverterException.
         */
        private void getSettingsFromSampleEDI(Source source, String[] ret)
        throws ConverterException
        {
            EDI adapter = null;
            Configuration configCopy = null;

            try {
                // Freeze the configuration.
                synchronized(this) {
                    adapter = (EDI) m_adapterCreator.createAdapter();
                    configCopy = m_configuration.getCopy();
                }
                adapter.setConfiguration(configCopy);
                adapter.setConverterListener(configCopy.getConverterListener());
                adapter.setSource(Smart.CreateSmartSource(source));

                // Discard the XML output; only the dialect information is needed.
                adapter.setXWriter(new XWriter2Null());

                adapter.initToXml();

                String hdrVersion = null;

                // The first real dialect after the autodetect dialect...
                // looking for a message in a dialect, or the end of file.
                while (adapter.getDialect()==null || adapter.getDialect().getFirstMessage()==null) {
                    boolean eof = !adapter.next();

                    if (hdrVersion==null && adapter.getDialect()!=null)
                        hdrVersion = adapter.getDialect().getExternalVersion();

                    if (eof)
                        break;
                }

                Dialect dia = adapter.getDialect();

                // File is probably not an EDI file.
                if (dia==null)
                    return;

                // Each slot is filled only if the array is long enough, so shorter arrays are
                // allowed.
                if (ret.length>=1)
                    ret[0] = dia.getName();

                if (ret.length>=2)
                    ret[1] = dia.getExternalVersion();

                if (ret.length>=3)
                    ret[2] = dia.getFirstMessage();

                if (ret.length>=4)
                    ret[3] = dia.getMessageName();

                // Null if none available
                if (ret.length>=5)
                    ret[4] = hdrVersion;
            }
            catch (Exception e) {
                throw ConverterException.WrapAsConverterException(e);
            }
        }


        /**
         * Static capability check made once when the adapter name is resolved; unknown directions
         * pass unchecked.
         */
        private static void CheckDirection(AdapterBase adapter, int direction) throws ConverterException {

            switch (direction) {
           	case TO_XML:
           	   	if (!adapter.canToXml()) {
           	   		throw new
           	   		      ConverterArgumentException(Translate.format(
           	   		      	"convImpl.Unsupport1ToXml", adapter.getUrlName()));
           	   	}
           	   	break;

           	case FROM_XML:
          		if (!adapter.canFromXml()) {
           	   		throw new
           	   		      ConverterArgumentException(Translate.format(
           	   		      	"convImpl.Unsupport1FromXml", adapter.getUrlName()));
           	   	}
           	   	break;

           	case TO_SCHEMA:
           	   	if (!adapter.canToXsd()) {
           	   		throw new
           	   	      ConverterArgumentException(Translate.format("convImpl.SchemaAPI", adapter.getUrlName()));
           	   	}
           	   	break;

           	case TO_XQUERY:
           	   	if (!adapter.canToXQuery()) {
           	   		throw new
           	      		ConverterArgumentException(Translate.format("convImpl.XQueryAPI", adapter.getUrlName()));
           	   	}
           	   	break;

           	case TO_XHTML:
           	   	if (!adapter.canToXHTML()) {
           	   		throw new
           	      		ConverterArgumentException(Translate.format("convImpl.XHTMLAPI", adapter.getUrlName()));
           	   	}
           	   	break;

           	case TO_SAMPLE:
           	   	if (!adapter.canToSample()) {
           	   		throw new
           	      		ConverterArgumentException(Translate.format("convImpl.SampleAPI", adapter.getUrlName()));
           	   	}
           	   	break;

           	default:
           	   	break;
           	}
    }

    // Creates the adapter instances for this converter; peekAtAdapter keeps
    // one instance that the next createAdapter call hands out.
    private abstract class AdapterCreator {
        protected AdapterBase m_adapter;

        protected abstract AdapterBase createAdapter() throws ConverterException;

        /**
         * The peeked adapter is kept in m_adapter and handed out by the next createAdapter, so
         * peeking costs no extra instance.
         */
        protected AdapterBase peekAtAdapter() throws ConverterException {
            if (m_adapter==null) {
                 m_adapter = createAdapter();
            }
            return m_adapter;
        }

        /**
         * Reads the whole reader into memory in 4000-char chunks; an empty reader gives an empty
         * string.
         */
        protected String bufferReader(Reader r) throws IOException {
            StringWriter out = new StringWriter();
            char buffer[] = new char[4000];
            int charsRead = 0;
            while ((charsRead = r.read(buffer))!=-1) {
                out.write(buffer,0,charsRead);
            }
            out.flush();
            return out.toString();
        }

        /**
         * Prefers the byte stream, returning byte[]; if that fails the character stream is tried,
         * returning String. Non-pull sources are rejected.
         */
        protected Object bufferSource(SmartSource adapterSource) throws ConverterException, IOException {
            if (adapterSource instanceof SmartPullStreamSource) {
                InputStream inStream = null;
                Reader inReader = null;
                try {
                    inStream = ((SmartPullStreamSource)adapterSource).getByteStream();
                    return FileHelpers.bufferStream(inStream);
                } catch (Exception e1) {
                    // Eat this one; we may be able to get a reader.
                } finally {
                    if (inStream!=null) try { inStream.close(); } catch (Exception t) {}
                }

                // Fall back to the character stream.
                try {
                    inReader =
                        ((SmartPullStreamSource)adapterSource).getCharacterStream(null,null);
                    return bufferReader(inReader);
                } finally {
                    if (inReader!=null) try { inReader.close(); } catch (Exception t) {}
                }
            } else {
                throw new ConverterException(Translate.format("convImpl.UnsupportSource",adapterSource.getUserSourceName()));
            }
        }
    };

    private class StringUrlAdapterCreator extends AdapterCreator {
        private String              m_configString;
        private byte[]               m_configBuffer;
        protected String            m_adapterName;

        protected StringUrlAdapterCreator(String adapterString) throws ConverterException {
            // Strings without a known scheme get converter: prepended, so a bare adapter name is
            // accepted.
            if (!adapterString.startsWith("converter:") &&
                !adapterString.startsWith("adapter:")) {
                adapterString = "converter:"+adapterString;
            }
            AdapterUrl url = (AdapterUrl)
                StUrl.newInstance(adapterString);
            // A tail part names input data, not configuration, so it is rejected here.
            if (url.getTailPart()!=null)
                throw new ConverterArgumentException(Translate.format("convImpl.TailIllegal",url.getTailPart()));

            // Get or compute the adapter name.
            m_adapterName = url.getAdapterPrefix();
            if (m_adapterName==null)
                m_adapterName = "ConvertToXML";

            // Adapters mapped to license ID 0 trigger the general authorization check.
            if (AdapterMap.getProtocolLicenseID(m_adapterName) == 0)
                ConverterFactory.isAuthorized(0);

            // This first instance is validated for direction and then reused by the first
            // createAdapter call.
            m_adapter = AdapterMap.getAdapterInstance(m_adapterName);

            if (m_adapter==null)
                throw new ConverterException(Translate.format("convImpl.BadAdapter",m_adapterName));

            CheckDirection(m_adapter,getDirection());

            // Get the configuration URL; we don't parse this part.
            if (url.getConfigUrl()!=null) {
                InputStream in = null;

                try {
                    in = FileHelpers.getStaticResolver().createInputStream(url.getConfigUrl().getCanonical(),null);
                    if (in==null)
                        throw new ConverterException(Translate.format("convImpl.MissingConv",adapterString, url.getConfigUrl().getCanonical()));
                    // The config is read once into memory so each adapter gets its own fresh
                    // stream over the same bytes.
                    m_configBuffer = FileHelpers.bufferStream(in);
                }
                catch (IOException e) {
                    throw new ConverterException(Translate.format("convImpl.MissingConv",adapterString, url.getConfigUrl().getCanonical()),e);
                }
                finally {
                    try { if (in!=null) in.close(); }
                    catch (Exception e) {};
                }
            }
            else
                m_configString = url.getConfigPart();
        }


        /**
         * Returns the pre-created instance once, then new instances; each gets its configuration
         * reattached.
         */
        protected AdapterBase createAdapter() throws ConverterException {
            AdapterBase adapter;

            if (m_adapter!=null) {
                adapter = m_adapter;
                m_adapter = null;
            }
            else
                adapter = AdapterMap.getAdapterInstance(m_adapterName);

            // The configuration.  Use passed-in source first,
            // then local string configuration.
            if (m_configBuffer!=null)
                adapter.setConfigSource(new StreamSource(new ByteArrayInputStream(m_configBuffer)));
            else
                adapter.setConfigUrl(m_configString);

            return adapter;
        }

    }


    private class FlatAdapterCreator extends AdapterCreator {
        private byte[] m_configBufferStream;
        private String m_configBufferString;

        protected FlatAdapterCreator(SmartSource adapterSource) throws ConverterException {

            // Authorization and the FROM_XML check run before reading the configuration, so a
            // rejected converter never reads its source.
            ConverterFactory.isAuthorized(0);

            if (m_direction == FROM_XML)
                throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1FromXml", "Flat"));

            m_configBufferStream = null;
            m_configBufferString = null;

            // Read the configuration into memory so every adapter created can use it.
            try {
                Object o = bufferSource(adapterSource);

                if (o instanceof byte[])
                    m_configBufferStream = (byte[])o;
                else if (o instanceof String)
                    m_configBufferString = (String)o;
                else
                    throw  new ConverterException(Translate.format("convImpl.Error3"));
            }
            catch (Exception e) {
                throw  new ConverterException(Translate.format("convImpl.Error3"),e);
            }
        }

        protected AdapterBase createAdapter() throws ConverterException {
            AdapterBase adapter;
            if (m_adapter!=null) {
                adapter = m_adapter;
                m_adapter = null;
            }
            else
                adapter = new Flat();

            // BOM output is turned off for every Flat adapter created.
            adapter.setBOM(false);

            // If neither buffer is set no config source is attached; the constructor throws before
            // that can happen.
            if (m_configBufferStream!=null)
                adapter.setConfigSource(new StreamSource(new ByteArrayInputStream(m_configBufferStream)));
            else if (m_configBufferString!=null)
                adapter.setConfigSource(new StreamSource(new StringReader(m_configBufferString)));

            return adapter;
        }
    }

    static private class IgnoreListener implements ConverterListener {
        public void error(ConverterException exception) throws ConverterException {}
        public void fatalError(ConverterException exception) throws ConverterException {}
        public void warning(ConverterException exception) throws ConverterException {}
    }

    static private class CompletedJob extends Conversion {
        /**
         * Shared instance returned when an analysis error was already reported; cancel and error
         * calls do nothing and the status is always FINISHED with no exception.
         */
        public static Conversion COMPLETED_JOB = new CompletedJob();
        private static ConversionStatus COMPLETED_STATUS = new CompletedStatus();
        public void cancel() { }
        public void cancel(Throwable t) { }

        public ConversionStatus getConversionStatus() {
            return COMPLETED_STATUS;
        }
        public void error(SAXParseException saxpe) { }
        public void fatalError(SAXParseException saxpe) { }
        public void warning(SAXParseException saxpe) { }
        public void error(TransformerException te) { }
        public void fatalError(TransformerException te) { }
        public void warning(TransformerException te) { }

    }

    static private class CompletedStatus extends ConversionStatus {
        public Throwable getException() { return null; }
        public int getStatus() { return FINISHED; }
    }

}
