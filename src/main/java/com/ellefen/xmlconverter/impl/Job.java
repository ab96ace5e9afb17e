/*
 * Sets up and drives one conversion. The constructor registers the converter listener and source,
 * and the result unless the direction is TO_LOOP. It puts each one into the cancel or finish
 * queues and hands this job to any that take a controller. Then, by the parent's direction, it
 * either parses XML into the adapter (RunFromXml) or runs the adapter to produce XML (RunToXml).
 * Push stream sources are joined through a ByteBridge or CharBridge, and the run is then left in
 * m_runner for bosClosed instead of starting at once. m_jobStatus is both the shared status and
 * the lock under which the job leaves RUNNING for FINISHED or FAILED. The SAX and TrAX error
 * methods keep the first failure and pass problems on to the caller's ErrorHandler or
 * ErrorListener.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Conversion;
import com.ellefen.xmlconverter.ConversionStatus;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIParserListener;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;
import com.ellefen.xmlconverter.adapter.sef.SEFParserException;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterCancelledException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.ByteBridge;
import com.ellefen.xmlconverter.platform.CharBridge;
import com.ellefen.xmlconverter.platform.ExceptionListenerQueue;
import com.ellefen.xmlconverter.platform.FinishedListenerQueue;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.utilities.NullOutputStream;
import com.ellefen.xmlconverter.utilities.NullWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Job extends Conversion
implements IConversionController{

	/**
	 * Starts RUNNING; it is also the monitor for every status change in this class, so each check
	 * of the status and the update that follows happen as one step.
	 */
	protected JobStatus m_jobStatus = new JobStatus();
	private AdapterBase m_adapter;
	protected Smart.SmartSource		m_source;
	protected Smart.SmartResult		m_result;
	private Configuration			m_configuration;
	/**
	 * Holds every ICancellable passed to RegisterHandlers; OnCancel sends them the first failure.
	 */
	private ExceptionListenerQueue	m_cancelListeners = new ExceptionListenerQueue();
	/**
	 * Holds every IFinishable passed to RegisterHandlers; conversionFinished notifies them while
	 * the job is still RUNNING.
	 */
	private FinishedListenerQueue	m_finishedListeners = new FinishedListenerQueue();
	/**
	 * Caller's SAX handler; when both are set, OnCancel and the SAX warning path use this one and
	 * ignore m_callersErrorListener.
	 */
	private ErrorHandler			m_callersErrorHandler;
	/**
	 * Caller's TrAX listener; it is preferred over the SAX handler only by
	 * warning(TransformerException).
	 */
	private ErrorListener			m_callersErrorListener;
	private ConverterListener		m_converterListener;
	/**
	 * Component whose runToEnd drives the conversion; a non-null value after setup is what lets
	 * bosClosed start the run later.
	 */
	private IDispatchable			m_runner;

	public Job(ConverterImpl parent, Smart.SmartSource source,
			Smart.SmartResult result, AdapterBase adapter,
			Configuration configuration,
			ErrorHandler eHandler, ErrorListener eListener)
			throws ConverterException {
		m_adapter = adapter;
		m_source = source;
		m_result = result;
		m_configuration = configuration;
		m_callersErrorHandler = eHandler;
		m_callersErrorListener = eListener;
		// The converter listener is registered first and also given to the adapter, so it is in
		// the cancel and finish queues before anything below can fail.
		m_converterListener = m_configuration.getConverterListener();
		RegisterHandlers(m_converterListener);
		m_adapter.setConverterListener(m_converterListener);

		RegisterHandlers(m_source);

		try {
			// A URL source opens its input stream here, so an unreachable location fails the
			// constructor as a ConverterException before any direction-specific setup.
			if (m_source instanceof Smart.SmartUrlSource)
				((Smart.SmartUrlSource) m_source).CreateInputStream();
		} catch (IOException ioe) {
			throw ConverterException
					.WrapAsConverterException(ioe);
		}

		try {
			// TO_LOOP never registers or opens the result; the job is then driven only by the
			// source and the adapter.
			if (parent.getDirection() != ConverterImpl.TO_LOOP) {
				RegisterHandlers(m_result);
				if (m_result instanceof Smart.SmartUrlResult)
					((Smart.SmartUrlResult) m_result).CreateOutputStream();
			}
			// Only FROM_XML reads XML and drives the adapter as its output side; every other
			// listed direction runs the adapter to XML. Any other value does neither, and the job
			// stays RUNNING.
			switch (parent.getDirection()) {
			case ConverterImpl.FROM_XML:
				RunFromXml(parent);
				break;
			case ConverterImpl.TO_XML:
			case ConverterImpl.TO_SCHEMA:
			case ConverterImpl.TO_XQUERY:
			case ConverterImpl.TO_XHTML:
			case ConverterImpl.TO_SAMPLE:
			case ConverterImpl.TO_LOOP:
				RunToXml(parent);
				break;
			}
		} catch (Exception e) {
			// A SEFParserException is rethrown unchanged, without the listener report or the
			// OnCancel below.
			if (e instanceof SEFParserException)
				throw (SEFParserException) e;
			ConverterException ce = ConverterException
					.WrapAsConverterException(e);
			// The listener is told at most once per exception, because the flag is set before the
			// call; exceptions for which isNestedFatalException is true are skipped.
			if (!ce.isNestedFatalException()
					&& m_converterListener != null
					&& !ce.reportedToListener())
				try {
					ce.setReportedToListener();
					m_converterListener.fatalError(ce);
				} catch (Exception e2) {
					// If the listener itself throws, only an EDIParserListener turns that into a
					// RuntimeException. For example, an IllegalStateException with message "x"
					// gives "Internal converter error: java.lang.IllegalStateException", a
					// newline, then "x". For any other listener the second failure is dropped.
					if (m_converterListener instanceof EDIParserListener) {
						String m = "Internal converter error: "
								+ e2.getClass().getName();
						if (e2.getMessage() != null)
							m += "\n" + e2.getMessage();
						throw new RuntimeException(m,e2);
					}
				}
			// Marks the job FAILED and notifies the cancel listeners and the caller's handler
			// before the wrapped exception leaves the constructor.
			OnCancel(e);
			throw ce;
		}
	}

	/**
	 * Returns the live status object, so callers see later changes without calling again.
	 */
	public ConversionStatus getConversionStatus() {
		return m_jobStatus;
	}

	/**
	 * Acts only while RUNNING; a second call, or one after a failure, returns quietly. The finish
	 * listeners run before the status changes, so an IOException from one of them leaves the job
	 * RUNNING.
	 */
	public void conversionFinished(IConversionControllerNotifier sender)
			throws IOException {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getStatus() != ConversionStatus.RUNNING)
				return;
			m_finishedListeners.sendFinished();
			m_jobStatus.setFinished();
		}
	}

	/**
	 * One object can land in both queues and also receive this job as its controller; null, and
	 * objects of none of these types, are skipped because instanceof is false for them.
	 */
	private void RegisterHandlers(Object obj) {
		if (obj instanceof ICancellable) {
			m_cancelListeners.addListener((ICancellable) obj);
		}
		if (obj instanceof IFinishable) {
			m_finishedListeners.addListener((IFinishable) obj);
		}
		if (obj instanceof IConversionControllerNotifier) {
			((IConversionControllerNotifier) obj)
					.setConversionController(this);
		}
	}

	protected void RunFromXml(ConverterImpl parent) throws Exception {
		// For a push XML source the adapter also gets this job as its controller.
		if (m_source instanceof Smart.SmartPushXmlSource)
			m_adapter.setConversionController(this);
		ByteBridge inputBridge = null;
		CharBridge charBridge = null;
		/*
		 * PushStreamSources are bridged
		 */
		ISource2XHandler xmlSource = null;

		// True when the result is a pull stream; it is passed to getXHandlerSender so the sender
		// can match that kind of result.
		boolean needPullParser = (m_result instanceof Smart.SmartPullStreamResult);

		// The push stream source is given the bridge's writing end, and a new StreamSource over
		// the bridge's reading end is what gets parsed. A text writer source uses a CharBridge;
		// any other push stream source is treated as a SmartOutputStreamSource with a ByteBridge.
		if (m_source instanceof Smart.SmartPushStreamSource) {
			if (m_source instanceof Smart.SmartTextWriterSource) {
				charBridge = new CharBridge(m_configuration);
				RegisterHandlers(charBridge);
				((Smart.SmartTextWriterSource) m_source).setCharacterStream(charBridge
						.getWriter());
				StreamSource newSource = new StreamSource(charBridge.getReader());
				xmlSource = Smart.CreateSmartSource(newSource).getXHandlerSender(needPullParser);
			} else {
				inputBridge = new ByteBridge(m_configuration);
				RegisterHandlers(inputBridge);
				((Smart.SmartOutputStreamSource) m_source).setByteStream(inputBridge
						.getOutputStream());
				StreamSource newSource = new StreamSource(inputBridge
						.getInputStream());
				xmlSource = Smart.CreateSmartSource(newSource).getXHandlerSender(needPullParser);
			}
			xmlSource.setXHandler(m_adapter.getXHandler());

		} else {
			xmlSource = m_source.getXHandlerSender(needPullParser);
			xmlSource.setXHandler(m_adapter.getXHandler());
		}
		RegisterHandlers(xmlSource);
		// The parser sender is preferred as runner, then the source; if neither is IDispatchable,
		// m_runner stays null and nothing runs here.
		if (xmlSource instanceof IDispatchable)
			m_runner = (IDispatchable) xmlSource;
		else if (m_source instanceof IDispatchable)
			m_runner = (IDispatchable) m_source;

		// With an EDITestListener the adapter's output goes to a null stream, or to a null writer
		// if the adapter does not require binary output. The real result's XWriter, opened with an
		// ErrorReport element, is handed to the listener instead.
		if (m_converterListener instanceof EDITestListener) {
			if (m_adapter.requiresBinaryResult()) 
				m_adapter.setResult(Smart.CreateSmartResult(new StreamResult(new NullOutputStream())));
			else
				m_adapter.setResult(Smart.CreateSmartResult(new StreamResult(new NullWriter())));
			
			XWriter xw = m_result.getXWriter();
			xw.startElement("ErrorReport");
			((EDITestListener)m_converterListener).setXWriter(xw);
		}
		else
			m_adapter.setResult(m_result);
		// There are three cases. A pull stream result with no runner is registered as a handler. A
		// pull stream result with a runner takes that runner, and m_runner is cleared so bosClosed
		// then does nothing. Otherwise a bridge leaves the run for bosClosed, and with no bridge
		// the run starts at once.
		if (m_result instanceof Smart.SmartPullStreamResult && m_runner == null) {
			((Smart.SmartPullStreamResult) m_result).setRunner(null,
					m_configuration);
			RegisterHandlers(m_result);
		} else if (m_result instanceof Smart.SmartPullStreamResult
				&& m_runner != null) {
			((Smart.SmartPullStreamResult) m_result).setRunner(m_runner,
					m_configuration);
			m_runner = null;
		} else if (m_runner != null) {
			// Only the bridge gets this job as its controller; m_runner stays set so bosClosed can
			// start the run.
			if (inputBridge != null)
				inputBridge.setConversionController(this);
			else if (charBridge != null)
				charBridge.setConversionController(this);
			else
				runConversionNow();
		}
	}

	/**
	 * Does nothing if no run is pending. A failing run fails the job, with errors from OnCancel
	 * itself ignored, and is rethrown wrapped as a ConverterException.
	 */
	public void bosClosed(IConversionControllerNotifier bridge)
			throws ConverterException {
		try {
			if (m_runner != null)
				runConversionNow();
		} catch (Exception e) {
			try {
				OnCancel(e);
			} catch (Exception e1) {
			}
			throw ConverterException.WrapAsConverterException(e);
		}
	}

	/**
	 * The status becomes FINISHED only after runToEnd returns; if runToEnd throws,
	 * conversionFinished is skipped and the exception goes to the caller.
	 */
	private void runConversionNow() throws Exception {
		m_runner.runToEnd();
		conversionFinished(null);
	}

	/**
	 * Returns null when the adapter is not EDI or has no dialect; otherwise it fetches the dialect
	 * again through the cast to get the definition.
	 */
	public MessageDefinition getDefinition() {
		Dialect dialect = getDialect();
		if (dialect == null)
			return null;
		return ((EDI)m_adapter).getDialect().getMessageDefinition();
	}
	
	public SegmentDefinition getSegmentDefinition(String segment) {
		Dialect dialect = getDialect();
		if (dialect == null)
			return null;
		return dialect.getSegmentDefinition(segment);
	}
	
	public Dialect getDialect() {
		if (!(m_adapter instanceof EDI))
			return null;
		return ((EDI)m_adapter).getDialect();
	}

	/**
	 * Works like RunFromXml, but here the bridge's reading end, or the source itself, becomes the
	 * adapter's input, and the kind of result decides how the adapter is driven.
	 */
	private void RunToXml(ConverterImpl parent) throws Exception {
		ByteBridge inputBridge = null;
		CharBridge charBridge = null;

		if (m_source instanceof Smart.SmartPushStreamSource) {
			if (m_source instanceof Smart.SmartTextWriterSource) {
				charBridge = new CharBridge(m_configuration);
				RegisterHandlers(charBridge);
				((Smart.SmartTextWriterSource) m_source).setCharacterStream(charBridge
						.getWriter());
				m_adapter.setSource(Smart.CreateSmartSource(new StreamSource(charBridge
						.getReader())));
			} else {
				inputBridge = new ByteBridge(m_configuration);
				RegisterHandlers(inputBridge);
				((Smart.SmartOutputStreamSource) m_source).setByteStream(inputBridge
						.getOutputStream());
				m_adapter.setSource(Smart.CreateSmartSource(new StreamSource(inputBridge
						.getInputStream())));
			}
		} else {
			m_adapter.setSource(m_source);
		}

		// With neither a source nor a result, the adapter builds its model and runs to the end
		// right away.
		if (m_source == null && m_result == null) {
			m_runner = m_adapter;
			m_adapter.initToModel();
			m_adapter.runToEnd();
		} else if (m_result instanceof Smart.SmartPushXmlResult
				|| m_result instanceof Smart.SmartPushStreamResult) {
			// A push result takes the adapter's output directly; the run starts now unless a
			// bridge is in use, in which case it waits for bosClosed.
			m_runner = m_adapter;
			// TO_XQUERY writes raw output, so a result that accepts only XML is rejected.
			if (parent.getDirection() == ConverterImpl.TO_XQUERY)
				if (m_result.isXmlOnly())
					throw new ConverterException(
							Translate.format("job.XQisText"));
				else
					m_adapter.setResult(m_result);
			else {
				// Directions other than TO_XQUERY get the result's XWriter, routed through
				// setXWriter so that an EDITestListener can take it over.
				XWriter xwriter = m_result.getXWriter();
				setXWriter(m_adapter, xwriter);
			}
			// The parent initialises the adapter after its output is set and before any run.
			parent.initTo(m_adapter);
			if (inputBridge == null && charBridge == null)
				runConversionNow();
		} else {
			// A pull stream result takes the adapter as its runner, so reading the result drives
			// the conversion and nothing runs here. A null result with a non-null source only
			// initialises the adapter.
			if (m_result instanceof Smart.SmartPullStreamResult) {
				((Smart.SmartPullStreamResult) m_result).setRunner(m_adapter,
						m_configuration);
				setXWriter(m_adapter, m_result.getXWriter());
				parent.initTo(m_adapter);
			} else if (m_result != null) {
				((Smart.SmartPullXmlResult) m_result).setRunner(m_adapter);

				XWriter xw;
				// An adapter that has its own name table keeps it without interning; otherwise a
				// new table is built from the "reserved" adapter parameter and names are interned.
				XNameTable nameTable = m_adapter.getNameTable();
				boolean doIntern;
				if (nameTable != null) {
					doIntern = false;
				}
				else {
					nameTable = new XNameTable(m_adapter.getAdapterParam("reserved"));
					doIntern = true;
				}
				xw = ((Smart.SmartPullXmlResult) m_result).getXWriter(nameTable,doIntern);
					RegisterHandlers(xw);
				setXWriter(m_adapter, xw);
				parent.initTo(m_adapter);
				// A dispatchable pull XML result becomes the runner and, when no bridge is in use,
				// runs now.
				if (m_result instanceof IDispatchable) {
					m_runner = (IDispatchable) m_result;
					if (inputBridge == null && charBridge == null)
						runConversionNow();
				}
			}

			else
				parent.initTo(m_adapter);
		}

	}

    /**
     * If the converter listener is an EDITestListener, the adapter's events are discarded
     * and the XWriter is handed to the listener instead. Otherwise the adapter writes to the XWriter.
     * 
     * @param adapter The Adapter to send events to
     * @param xwriter The XWriter that receives events
     * @throws Exception
     */
    private void setXWriter(AdapterBase adapter, XWriter xwriter) throws Exception {
        if (m_converterListener instanceof EDITestListener) {
            // syntax checking only: don't generate any results
            adapter.setXWriter(new XWriter2Null());

            // the listener writes its report to the XWriter
            ((EDITestListener)m_converterListener).setXWriter(xwriter);
        } else {
            adapter.setXWriter(xwriter);
        }
    }

	/**
	 * Acts only on the first failure while RUNNING. The cancel listeners hear of it and the status
	 * becomes FAILED with this cause. Then the caller's ErrorHandler, or else its ErrorListener,
	 * gets a fatal error, and any exception it throws is ignored. For example, after cancel() is
	 * called twice, the second call finds FAILED and returns.
	 */
	private void OnCancel(Throwable t) {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getStatus() != ConversionStatus.RUNNING)
				return;
			m_cancelListeners.sendException(t);
			m_jobStatus.setException(t);
            if (m_callersErrorHandler != null){
				try {
                    m_callersErrorHandler.fatalError(ConverterException.WrapAsSAXParseException(t));
				} catch (Exception e) {
				}
			} else if (m_callersErrorListener != null) {
				try {
					m_callersErrorListener.fatalError(ConverterException
							.WrapAsTransformerException(t));
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * only different from OnCancel in that it doesn't notify the caller's error handler
	 * or error listener
	 */
	private void OnCancelNoNotify(Throwable t) {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getStatus() != ConversionStatus.RUNNING)
				return;
			m_cancelListeners.sendException(t);
			m_jobStatus.setException(t);
		}
	}
	
	/**
	 * A failure reported by a component fails the job in the same way as cancel.
	 */
	public void conversionException(IConversionControllerNotifier sender,
			Exception e) {
		OnCancel(e);
	}

	public void cancel() {
		OnCancel(new ConverterCancelledException());
	}

	/**
	 * A null cause becomes a ConverterCancelledException, so the recorded exception is never null.
	 */
	public void cancel(Throwable t) {
		if (t == null)
			t = new ConverterCancelledException();
		OnCancel(t);
	}

	/**
	 * Returns null when there is no adapter.
	 */
	public String getAdapterParam(String paramSpec) {
		return m_adapter == null ? null : m_adapter.getAdapterParam(paramSpec);
	}

	/**
	 * SAX errors are treated as fatal.
	 */
	public void error(org.xml.sax.SAXParseException exception)
			throws SAXException {
		fatalError(exception);
	}

	/**
	 * If a failure is already recorded, that earlier one is thrown instead, wrapped. Otherwise
	 * this exception fails the job, notifies the caller's handler and is rethrown, so the first
	 * failure wins.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null)
				throw ConverterException.WrapAsSAXException(m_jobStatus
						.getException());
			cancel(exception);
			throw exception;
		}
	}

	/**
	 * Once the job has failed, any warning throws the recorded failure. Otherwise the caller's SAX
	 * handler is preferred. If the caller's warning method throws, the job fails without telling
	 * the caller again, and that exception is rethrown.
	 */
	public void warning(SAXParseException exception) throws SAXException {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null)
				throw ConverterException.WrapAsSAXException(m_jobStatus
						.getException());
			if (m_callersErrorHandler != null)
				try {
					m_callersErrorHandler.warning(ConverterException
							.WrapAsSAXParseException(exception));
				} catch (Exception e) {
					OnCancelNoNotify(e);
					throw ConverterException.WrapAsSAXException(e);
				}
			else if (m_callersErrorListener != null)
				try {
					m_callersErrorListener.warning(ConverterException
							.WrapAsTransformerException(exception));
				} catch (Exception e) {
					OnCancelNoNotify(e);
					throw ConverterException.WrapAsSAXException(e);
				}
		}
	}

	/**
	 * TrAX errors are treated as fatal too.
	 */
	public void error(TransformerException exception)
			throws TransformerException {
		fatalError(exception);
	}

	public void fatalError(TransformerException exception)
			throws TransformerException {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null)
				throw ConverterException
						.WrapAsTransformerException(m_jobStatus.getException());
			cancel(exception);
			throw exception;
		}
	}

	/**
	 * Same as the SAX warning, except that the caller's ErrorListener is tried before its
	 * ErrorHandler.
	 */
	public void warning(TransformerException exception)
			throws TransformerException {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null)
				throw ConverterException
						.WrapAsTransformerException(m_jobStatus.getException());
			if (m_callersErrorListener != null)
				try {
					m_callersErrorListener.warning(exception);
				} catch (Exception e) {
					OnCancelNoNotify(e);
					throw ConverterException.WrapAsTransformerException(e);
				}
			else if (m_callersErrorHandler != null)
				try {
					m_callersErrorHandler.warning(ConverterException
							.WrapAsSAXParseException(exception));
				} catch (Exception e) {
					OnCancelNoNotify(e);
					throw ConverterException.WrapAsTransformerException(e);
				}
		}
	}
}
