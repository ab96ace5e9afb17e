/*
 * Converts an input to XML with backmapping enabled, acting as the converter's own listener so
 * that a cancel request can end the run part way. The run method claims a busy flag under the
 * object lock, builds a converter from the configuration URL, registers itself and converts. Each
 * callback throws ConverterStopException once cancel has been called, and the run method catches
 * it and returns quietly. The stop flag is never cleared, so after one cancel every later run
 * returns at once.
 */
package com.ellefen.xmlconverter.sefeditor;

import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.SegmentDetails;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * convert to xml in the sef editor with EDIConverterListener.
 * 
 */
public class ConverterRunner implements EDIConverterListener {
	private boolean m_stop = false;
	/**
	 * Blocks overlapping runs: a second call made while a run is in progress returns without
	 * converting and without an error.
	 */
	private boolean m_busy = false;

	public void runToXmlWithBackmapping(String pInputUrl, String cUrl,
			String pOutputUrl) throws ConverterException {
		synchronized (this) {
			if (m_busy) {
				return;
			}
			// m_busy is set after the m_stop check and cleared when the conversion ends.
			if (m_stop) {
				return;
			}
			m_busy = true;
		}

		try {
			StreamSource streamSource = new StreamSource(pInputUrl);

			StreamResult streamResult = new StreamResult(pOutputUrl);

			Converter converter = new ConverterFactory()
					.newConvertToXML(cUrl);
			converter.getConfiguration().setConverterListener(this);
			converter.getConfiguration().setProperty(
					"com.ellefen.xmlconverter.backmapping", "");
			converter.convert(streamSource, streamResult);
		} catch (ConverterStopException cse) {
			// do nothing
		} catch (ConverterException ce) {
			// After cancel, a converter error is treated as part of stopping and is not rethrown.
			if (!m_stop) {
				throw ce;
			}
		} finally {
			synchronized (this) {
				// Cleared even when the conversion fails, so a failed run does not block later
				// calls.
				m_busy = false;
			}
		}
	}

	public void cancel() {
		synchronized (this) {
			m_stop = true;
		}
	}

	public void endGroup(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public void endInterchange(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public void endMessage(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public int invalidCharacter(char chr, String coding) {
		if (m_stop) {
			throw new ConverterStopException();
		}
		return -1;
	}

	public void processSegment(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public void startGroup(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public void startInterchange(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public void startMessage(SegmentDetails details) {
		if (m_stop) {
			throw new ConverterStopException();
		}
	}

	public java.lang.String unknownCodelistValue(java.lang.String segment,
			int pos, int sub, int tri,
			int rep, java.lang.String element, java.lang.String item) {
		if (m_stop) {
			throw new ConverterStopException();
		}
		return null;
	}

	public void error(ConverterException exception)
			throws ConverterException {
		if (m_stop) {
			throw new ConverterStopException();
		}
		// Rethrowing makes any reported error end the run; runToXmlWithBackmapping passes it on to
		// its caller unless cancel was called.
		throw exception;
	}

	public void fatalError(ConverterException exception)
			throws ConverterException {
		if (m_stop) {
			throw new ConverterStopException();
		}
		throw exception;
	}

	public void warning(ConverterException exception)
			throws ConverterException {
		// Warnings are ignored unless cancel has been called.
		if (m_stop) {
			throw new ConverterStopException();
		}
	}
}
