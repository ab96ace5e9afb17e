package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.ExceptionManager;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.URIProperties;
import com.ellefen.xmlconverter.meta.URIPropertyMap;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;

/*
 * Common base class for adapters: holds the source, result, writer,
 * adapter parameters and the error reporting machinery.
 */
public abstract class AdapterBase implements IDispatchable,
        IConversionControllerNotifier, ExceptionManager {

    public static final String XML_SCHEMA_PREFIX = "xs";

    protected Smart.SmartSource m_source;
    protected Smart.SmartResult m_result;
    private XWriter m_xWriter;

    private boolean m_from = false; // within conversion
    private boolean m_to = false; // within conversion

    private IConversionController m_conversionController;
    private Configuration m_configuration;

    // Adapters may override this to report their dialects
    public String getDialects() {
        return null;
    }

    public final void setConfiguration(Configuration configuration) {
        m_configuration = configuration;
    }

    protected Configuration getConfiguration() {
        return m_configuration;
    }

    public boolean getDebug() {
        return m_configuration != null && m_configuration.getDebugMode();
    }

    public final void setSource(Smart.SmartSource smartSource) {
        m_source = smartSource;
    }

    protected Smart.SmartSource getSource() {
        return m_source;
    }

    public final void setResult(Smart.SmartResult smartResult) {
        m_result = smartResult;
    }

    protected Smart.SmartResult getResult() {
        return m_result;
    }

    // The writer is stored here; adapters access it later through getXWriter().
    public void setXWriter(XWriter xw) {
        m_xWriter = xw;
    }

    protected XWriter getXWriter() {
        return m_xWriter;
    }

    public abstract String getNativeEncodingString();

    public boolean isSourceACharacterStream() {
        return getSource().isCharOnly();
    }

    public boolean isResultACharacterStream() {
        return getResult().isCharOnly();
    }

    /*
     * Returns the source as a character stream, using the adapter's
     * native encoding as the default encoding.
     */
    public BufferedReader getSourceAsCharacterStream() throws IOException {
        return getSourceAsCharacterStream(getNativeEncodingString());

    }

    /*
     * Returns the source as a character stream. The "encoding" adapter
     * parameter is passed along with the given default encoding.
     */
    public BufferedReader getSourceAsCharacterStream(String defaultEncoding)
            throws IOException {
        // source must be a pull stream source
        BufferedReader reader;
        // The cast throws ClassCastException unless the source is a pull stream source.
        Reader someReader = ((Smart.SmartPullStreamSource) getSource())
                .getCharacterStream(getAdapterParam("encoding"), defaultEncoding);

        if (someReader instanceof BufferedReader) {
            reader = (BufferedReader) someReader;
        }
        else {
            reader = new BufferedReader(someReader);
        }

        return reader;
    }

    public InputStream getSourceAsByteStream() throws ConverterException,
            IOException {

        return ((Smart.SmartPullStreamSource) getSource()).getByteStream();
    }

    /*
     * Returns the result as a character stream, using the adapter's
     * native encoding as the default encoding.
     */
    public BufferedWriter getResultAsCharacterStream() throws IOException {
        return getResultAsCharacterStream(getNativeEncodingString());

    }

    /*
     * Returns the result as a character stream. The "encoding" adapter
     * parameter is passed along with the given default encoding.
     */
    public BufferedWriter getResultAsCharacterStream(String charset)
            throws IOException {
        // result must be a stream result
        BufferedWriter writer;
        // The cast throws ClassCastException unless the result is a stream result.
        Writer someWriter = ((Smart.SmartStreamResult) getResult()).getCharacterStream(getAdapterParam("encoding"), charset);

        if (someWriter instanceof BufferedWriter) {
            writer = (BufferedWriter) someWriter;
        }
        else {
            writer = new BufferedWriter(someWriter);
        }

        return writer;
    }

    protected OutputStream getResultAsByteStream() throws ConverterException {
        return ((Smart.SmartStreamResult) getResult()).getByteStream();
    }

    // PUBLIC API FOR INTER ADAPTER TRANSLATION
    // Any of these methods can be overridden. The default implementations
    // include the most obvious adequate conditions to make conversion
    // possible/impossible

    // Whether the adapter needs binary data; a character only source or
    // result is then not acceptable
    public boolean requiresBinarySource() {
        return false;
    }

    public boolean requiresBinaryResult() {
        return false;
    }

    // Whether a source is needed to produce a schema
    public boolean requiresSourceForSchema() {
        return true;
    }

    public boolean canToXml() {
        return true;
    }

    public boolean canFromXml() {
        return true;
    }

    public boolean canToXsd() {
        return false;
    }

    public boolean canToXQuery() {
        return false;
    }

    public boolean canToXHTML() {
        return false;
    }

    public boolean canToSample() {
        return false;
    }

    // Validates that the adapter can convert from a given source.
    // By default (if source has XML only tag, then unacceptable)
    public boolean canToXml(Smart.SmartSource source) {
        // An XML only source can be read only by the XML side, never by this adapter.
        if (source.isXmlOnly()) {
            return false;
        }
        if (requiresBinarySource() && source.isCharOnly()) {
            return false;
        }

        return true;
    }

    public String getCanToXmlMsg(Smart.SmartSource source) {
        if (source.isXmlOnly()) {
            return Translate.format("fs.base!12", source.getUserSourceName());
        }

        // we don't know what we can do with input binary data
        return Translate.format("fs.base!13", source.getUserSourceName(), getUrlName());
    }

    // Validates that the adapter can transform to a given result.
    // By default (if result has XML only tag, then unacceptable)
    public boolean canFromXml(Smart.SmartResult result) {
        if (result.isXmlOnly()) {
            return false;
        }
        if (requiresBinaryResult() && result.isCharOnly()) {
            return false;
        }

        return true;
    }

    public String getCanFromXmlMsg(Smart.SmartResult result) {
        return result.isXmlOnly() ? Translate.format("fs.base!14", result.getUserResultName()) : Translate.format("fs.base!15", result.getUserResultName(), getUrlName());
    }

    public final String canToXsd(Smart.SmartSource source) {

        // Returns null when a schema can be produced, otherwise a message saying why not.
        boolean requiresSource = requiresSourceForSchema();

        if (requiresSource && source.isNull()) {
            return Translate.format("fs.base!16", getUrlName());
        }

        if (source.isXmlOnly()) {
            return Translate.format("fs.base!12", source.getUserSourceName());
        }

        return null;
    }

    // Validates the adapter parameters for the given kind of conversion.
    public void validateAdapterParams(
            URIPropertyMap.PARAMETER_VALIDATION_TYPE pvt) throws ConverterException {
        if (m_adapterParams != null) {
            m_adapterParams.validate(this, null, pvt);
        }
    }

    /**
     * Order matters: parameters are validated first, then a repeated init is rejected, and the
     * writer must exist before indent and nametable are set on it.
     */
    public void initToXml() throws Exception {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.TO_XML);

        // Throws if this adapter already ran a conversion in either direction.
        twice();
        checkSourceAndResult(false, "XML");

        m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());

        m_from = false;
        m_to = true;
        m_xWriter.nametable(getNameTable());
        initToXml(m_xWriter);
    }

    public void initToXsd() throws Exception {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.XSD);

        twice();
        checkSourceAndResult(false, "XML Schema");

        m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());

        m_from = false;
        m_to = true;
        m_xWriter.nametable(getNameTable());
        initToXsd(m_xWriter, null, null, null);
    }

    public void initToXquery() throws Exception {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.XQUERY);

        twice();
        // XQuery writes to the result character stream, so a result is checked instead of the
        // XWriter.
        checkSourceAndResult(true, "XQuery");

        m_from = false;
        m_to = true;
        // Each initToXsd slot takes one output kind; the unused slots stay null.
        initToXsd(null, this.getResultAsCharacterStream("UTF-8"), null, null);
    }

    public void initToXhtml() throws Exception {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.XHTML);
        twice();
        checkSourceAndResult(false, "XHTML");

        m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());

        m_from = false;
        m_to = true;
        initToXsd(null, null, m_xWriter, null);
    }

    public void initToSample() throws Exception {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.SAMPLE);
        twice();
        checkSourceAndResult(false, "Sample XML");

        m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());

        m_from = false;
        m_to = true;
        initToXsd(null, null, null, m_xWriter);
    }

    /**
     * No source or result check is made here because every writer passed on is null.
     */
    public void initToModel() throws Exception {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.MODEL);
        twice();
        m_from = false;
        m_to = true;

        // Pass in null writers to build just the Model.
        initToXsd(null, null, null, null);
    }

    /**
     * Pulls events until the adapter reports no more input.
     */
    public void runToEnd() throws Exception {
        while (next()) {
            // nothing to do
        }
    }

    protected void initToXml(XWriter xw) throws InternalConverterError,
            IOException, Exception {
        throw new InternalConverterError(Translate.format("convImpl.Unsupport1ToXml", getUrlName()));
    }

    protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew)
            throws InternalConverterError, IOException, Exception {
        throw new InternalConverterError(Translate.format("convImpl.SchemaAPI", getUrlName()));
    }

    public boolean next() throws Exception {
        throw new InternalConverterError(Translate.format("convImpl.Unsupport1ToXml", getUrlName()));
    }

    /**
     * Switches the adapter to the from-XML direction; a second init of any kind then fails in
     * twice().
     */
    public final XHandler getXHandler() throws IOException {
        validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.FROM_XML);
        twice();
        m_from = true;
        m_to = false;
        return getXHandlerImpl();
    }

    protected XHandler getXHandlerImpl() throws IOException {
        throw new InternalConverterError(Translate.format("convImpl.Unsupport1FromXml", getUrlName()));
    }

    /**
     * m_to and m_from mark a conversion in progress, so one adapter instance serves a single
     * conversion.
     */
    private void twice() throws InternalConverterError {
        if (m_to) // twice ToXml
        {
            throw new InternalConverterError(Translate.format("fs.base!8"));
        }
        if (m_from) // twice FromXml
        {
            throw new InternalConverterError(Translate.format("fs.base!9"));
        }
    }

    private void checkSourceAndResult(boolean xquery,
            String phase) throws InternalConverterError {
        if (getSource() == null) {
            throw new InternalConverterError(Translate.format("fs.base!6", phase));
        }
        if ((xquery ? getResult() : getXWriter()) == null) {
            throw new InternalConverterError(Translate.format("fs.base!7", phase));
        }

    }

    /**
     * The controller is cleared before it is notified, so a reentrant call cannot notify it twice.
     */
    protected void OnInputFinished() throws IOException {
        m_from = false;
        if (m_conversionController != null) {
            IConversionController temp = m_conversionController;
            m_conversionController = null;
            temp.conversionFinished(this);
        }
    }

    // to implement the interface
    public void setConversionController(IConversionController controller) {
        m_conversionController = controller;
    }

    public void cancel(Exception e) {
    }

    /*
     * ###############################################################
     */
    /*
     * ###### write output properties
     */
    /*
     * ###############################################################
     */

    private boolean m_bom = true;

    public final boolean getBOM() {
        return m_bom;

    }

    public final void setBOM(boolean bom) {
        m_bom = bom;

    }

    private boolean m_indented = true;

    public final boolean getIndented() {
        return m_indented;

    }

    public final void setIndented(boolean indented) {
        m_indented = indented;
    }

    /*
     * ####################################################
     */
    /*
     * ###################### configuration
     */
    /*
     * ##################################################
     */

    public abstract String getUrlName();

    public abstract String getDescription();

    public abstract String getExtensions();

    // Extension of the adapter's configuration file, or null if it has none
    public String getConfigFileExtension() {
        return null;
    }

    private StreamSource m_configSource = null;

    public final StreamSource getConfigSource() {
        return m_configSource;
    }

    /**
     * A null or empty name gives a StreamSource with no system id.
     */
    public final void setConfigSource(String name, InputStream is) {
        if (name == null || name.length() == 0) {
            m_configSource = new StreamSource(is);
        }
        else {
            m_configSource = new StreamSource(is, name);
        }
    }

    public final void setConfigSource(StreamSource ss) {
        m_configSource = ss;
    }

    // The list of properties is given in the URI parameter format.
    public final void setConfigUrl(String list) {
        m_adapterParams = parseConfig(this, list);
    }

    // Parameters already set take precedence over the ones in the list.
    public final void prependConfigUrl(String list) {
        // putAll lets the existing values overwrite those parsed from the list.
        URIProperties parms = parseConfig(this, list);
        if (m_adapterParams != null) {
            parms.putAll(m_adapterParams);
        }
        m_adapterParams = parms;
    }

    // We do not mess with adapter field meaning here
    public static final URIProperties parseConfig(AdapterBase converter,
            String list) {
        URIProperties p = new URIProperties();

        p.loadFromURIString(list);
        return p;
    }

    private URIProperties m_adapterParams = null;

    public String getParametersString() {
        return URIPropertyMap.getProtocolURIPropertiesString(getUrlName());
    }

    /*
     * ###############################################################
     */
    /*
     * ############################ helpers
     */
    /*
     * ###############################################################
     */

    // Line ending derived from the "newline" adapter parameter; cached
    // until the parameter changes.
    private String m_endOfLine;
    private String m_newLineName;

    public final String getEndOfLine() {
        // Reference comparison: a new String equal to the cached one still forces recomputation,
        // which is harmless.
        if (m_endOfLine == null
                || m_newLineName != getAdapterParam("newline")) {
            m_newLineName = getAdapterParam("newline");
            m_endOfLine = CharHelpers.getEndOfLine(m_newLineName);
        }
        return m_endOfLine;
    }

    /*
     * Returns the content of the URI parameter with the specified name or
     * null if the name does not appear in the parameters map.
     */
    public final String getAdapterParam(String name) {
        if (m_adapterParams == null) {
            return null;
        }

        return m_adapterParams.get(name);
    }

    public final void setAdapterParam(String name, String value) {
        if (name == null) {
            return;
        }

        if (m_adapterParams == null) {
            m_adapterParams = new URIProperties();
        }

        // This sets/changes or deletes parameters
        if (value == null) {
            m_adapterParams.remove(name);
        }
        else {
            m_adapterParams.put(name, value);
        }
    }

    private XNameTable m_nametable = null;

    public XNameTable getNameTable() {
        if (m_nametable == null) {
            // Built once from the "reserved" parameter; later changes to that parameter are not
            // seen.
            m_nametable = new XNameTable(getAdapterParam("reserved"));
        }

        return m_nametable;
    }

    /**
     * <h2>Exception Reporting/Handling</h2>
     * <p>Warnings, errors and fatal errors that occur during conversion are
     * reported to the {@link ConverterListener} supplied by the calling
     * application. If no listener is supplied, they are written to the JDK
     * logger for the converter, provided that logger has a level set.
     *
     * <p>Error messages start with a code of the form [DDX&lt;severity&gt;&lt;number&gt;],
     * followed by the description and the context of the error.
     */

    private ConverterListener m_listener = null;
    IContextProvider m_contextProvider;
    Stack<IContextProvider> m_contextProviderStack;

    /**
     * <p>Sets the {@link ConverterListener} instance associated with the
     * conversion.
     *
     * @param listener The instance of the {@link ConverterListener} interface.
     */
    public void setConverterListener(ConverterListener listener) {
        m_listener = listener;
    }

    /**
     * <p>Initiates the reporting of a warning that has occurred during
     * conversion to a possibly user listener.
     *
     * @param errno     The error number - used at the description look up.
     * @param t         The exception that occurred.
     * @param context   The context at which the error occurred.
     * @param args      The arguments of the error message.
     * @throws          ConverterException is rethrown from the ConverterListener.
     */
    public void warning(int errno, Throwable t,
            ConverterContext context,
            String... args) throws ConverterException {
        if (m_ignoreError == null) {
            parseIgnoreUriProperty();
        }

        // Only the low ten bits index the ignore table, so errno 1029 looks up entry 5. Numbers
        // past the table length are never ignored.
        if (m_ignoreError.length > (errno & Erc.MASK)) {
            if (m_ignoreError[errno & 0x03FF]) {
                return;
            }
        }

        if (context == null) {
            context = getContext();
        }

        ConverterException ce = errorBuilder(errno, context, 'W', t, args);
        warning(ce);
    }

    public void warning(int errno, ConverterContext context,
            String... args) throws ConverterException {
        warning(errno, null, context, args);
    }

    /**
     * <p>Initiates the reporting of a error that has occurred during
     * conversion to a possibly user listener.
     * If no ConverterListener is registered the exception is thrown.
     *
     * @param errno     The error number - used at the description look up.
     * @param t         The exception that occurred.
     * @param context   The context at which the error occurred.
     * @param args      The arguments of the error message.
     * @throws          ConverterException is rethrown from the ConverterListener.
     */
    public void error(int errno, Throwable t, ConverterContext context,
            String... args) throws ConverterException {
        if (m_ignoreError == null) {
            parseIgnoreUriProperty();
        }

        if (m_ignoreError.length > (errno & Erc.MASK)) {
            if (m_ignoreError[errno & 0x03FF]) {
                return;
            }
        }

        if (context == null) {
            context = getContext();
        }

        ConverterException ce = errorBuilder(errno, context, 'E', t, args);
        error(ce);
    }

    public void error(int errno, ConverterContext context,
            String... args) throws ConverterException {
        error(errno, null, context, args);
    }

    /**
     * <p>Initiates the reporting of a fatal error that has occurred during
     * conversion to a possibly user listener.
     *
     * @param errno     The error number - used at the description look up.
     * @param t         The exception that occurred.
     * @param context   The context at which the error occurred.
     * @param args      The arguments of the error message.
     * @throws          ConverterException is rethrown from the ConverterListener.
     */
    public void fatal(int errno, Throwable t, ConverterContext context,
            String... args) throws ConverterException {
        // Fatal errors are never filtered by the "ignore" parameter.
        if (context == null) {
            context = getContext();
        }

        ConverterException ce = errorBuilder(errno, context, 'F', t, args);
        fatal(ce);
    }

    public void fatal(int errno, ConverterContext context,
            String... args) throws ConverterException {
        fatal(errno, null, context, args);
    }

    public void setContextProvider(IContextProvider provider) {
        // The current provider is saved so resetContextProvider can bring it back.
        if (m_contextProvider != null) {
            if (m_contextProviderStack == null) {
                m_contextProviderStack = new Stack<IContextProvider>();
            }

            m_contextProviderStack.push(m_contextProvider);
        }

        m_contextProvider = provider;
    }

    public void resetContextProvider() {
        // With nothing saved, resetting leaves no provider.
        if (m_contextProviderStack != null && !m_contextProviderStack.isEmpty()) {
            m_contextProvider = m_contextProviderStack.pop();
        }
        else {
            m_contextProvider = null;
        }
    }

    public ConverterContext getContext() {
        return null;
    }

    public ConverterException errorBuilder(int errno,
            ConverterContext context, char severity, Throwable cause,
            String... args) {
        final String eol = System.getProperty("line.separator");
        // The number is written in base 10 with width 4, so severity 'E' and errno 12 give
        // something like "DDXE0012".
        final String e = "DDX" + severity + Numbers.toString(errno, 10, 4);
        StrBuilder sb = new StrBuilder('[' + e + "] ");
        // The message text is looked up by the key "edi.error." plus errno.
        sb.append(Translate.format("edi.error." + errno, args)).append(eol);

        if (context != null) {
            context.formatErrorMessage(sb);
        }

        final ConverterException ce = new ConverterException(sb.toString(), cause);
        ce.setErrorCode(e);

        return ce;
    }

    protected boolean[] m_ignoreError = null;

    // Reads the comma separated error numbers of the "ignore" parameter.
    protected void parseIgnoreUriProperty() {
        if (m_ignoreError == null) {
            // An empty table means no error is ignored and also stops this method from being
            // called again.
            m_ignoreError = new boolean[0];
        }

        String s = getAdapterParam("ignore");

        if (!AdapterHelpers.isEmpty(s)) {
            String[] tokens = Str.split(s, ',');

            for (int i = 0; i < tokens.length; ++i) {
                int error = Numbers.toInteger(tokens[i]);

                // Zero, negative and unparsable tokens are skipped.
                if (error > 0) {
                    if (error >= m_ignoreError.length) {
                        boolean[] old = m_ignoreError;
                        // Grows with ten spare slots, so "ignore=5" gives a table of length 15.
                        m_ignoreError = new boolean[error + 10];
                        System.arraycopy(old, 0, m_ignoreError, 0, old.length);
                    }

                    m_ignoreError[error] = true;
                }
            }
        }
    }

    private static boolean s_doLogging;
    private static boolean s_errorLoggerInitialized;
    private static Logger s_logger;

    /**
     * The logger level is read only once per JVM; setting a level later does not turn logging on.
     */
    private static synchronized boolean doErrorLogging() {
        if (!s_errorLoggerInitialized) {
            s_errorLoggerInitialized = true;
            s_logger = Logger.getLogger("com.ellefen.xmlconverter");
            s_doLogging = s_logger.getLevel() != null;
        }

        return s_doLogging;
    }

    // The following report W/E and F exceptions during conversion to the
    // registered ConverterListener, or log them when none is registered.
    // error throws the exception when no listener is registered; fatal
    // always throws it.
    protected final void warning(ConverterException exception) throws ConverterException {
        // if null or the exception has been reported already return doing nothing
        if (exception == null || exception.reportedToListener()) {
            return;
        }

        exception.setReportedToListener();

        try {
            if (m_listener == null) {
                if (doErrorLogging()) {
                    s_logger.log(Level.INFO,
                            Translate.format("abase.warningLog"), exception);
                }
            }
            else {
                this.m_listener.warning(exception);
            }
        }
        catch (Exception e) {
            // A ConverterException raised by the listener passes through unchanged; any other
            // exception is wrapped.
            if (e instanceof ConverterException) {
                throw (ConverterException) e;
            }
            else {
                throw new ConverterException(e);
            }
        }
    }

    protected final void error(ConverterException exception) throws ConverterException {
        if (exception == null) {
            return;
        }

        // An error already reported is rethrown, not reported twice.
        if (exception.reportedToListener()) {
            throw exception;
        }

        exception.setReportedToListener();

        try {
            if (m_listener == null) {
                if (doErrorLogging()) {
                    s_logger.log(Level.WARNING, Translate.format("abase.errorLog"), exception);
                }

                // listener null then throw the exception to caller
                throw exception;
            }
            else {
                // With a listener, returning normally lets the conversion go on.
                m_listener.error(exception);
            }
        }
        catch (Exception e) {
            if (e instanceof ConverterException) {
                throw (ConverterException) e;
            }
            else {
                throw new ConverterException(e);
            }
        }
    }

    protected final void fatal(ConverterException exception) throws ConverterException {
        if (exception == null) {
            return;
        }

        if (exception.reportedToListener()) {
            throw exception;
        }

        exception.setReportedToListener();

        try {
            if (m_listener == null) {
                if (doErrorLogging()) {
                    s_logger.log(Level.SEVERE, Translate.format("abase.fatalLog"), exception);
                }

                // m_listener null then throw the exception to caller
                throw exception;
            }
            else {
                m_listener.fatalError(exception);
                // a fatal error is thrown to the caller even after the listener saw it
                throw exception;
            }
        }
        catch (Exception e) {
            if (e instanceof ConverterException) {
                throw (ConverterException) e;
            }
            else {
                throw new ConverterException(e);
            }
        }
    }

    public EDIConverterListener getEDIConverterListener() {
        if (m_listener instanceof EDIConverterListener) {
            return (EDIConverterListener) m_listener;
        }
        else {
            return null;
        }
    }
}
