/*
 * Offers the pulling byte buffer of SmartByteBuffer as a character Writer and Reader, both
 * encoding text as UTF-8. Cancellation, finishing and the controller are passed straight to the
 * delegate.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class
SmartCharBuffer
	implements ICancellable, IFinishable, IConversionControllerNotifier
{
	SmartByteBuffer m_delegate;
	Writer m_writer;
	Reader m_reader;

	SmartCharBuffer(IDispatchable runner)
	{
		m_delegate = new SmartByteBuffer(runner);
	}

	public void
	cancel(Throwable t)
	{
		m_delegate.cancel(t);
	}

	public void
	finished()
	{
		m_delegate.finished();
	}

	Writer
	getWriter()
		throws UnsupportedEncodingException
	{
		// The writer is created once and cached. An OutputStreamWriter holds encoded bytes in its
		// own buffer, so text reaches the reader side only when the writer flushes or its buffer
		// fills.
		if (m_writer == null)
			m_writer = new OutputStreamWriter(m_delegate.getOutputStream(),
			                                  "UTF-8");
        return m_writer;
	}

	Reader
	getReader()
		throws UnsupportedEncodingException
	{
		// The reader is also cached, so repeated calls share one decoder and its read-ahead.
		if (m_reader == null)
			m_reader = new InputStreamReader(m_delegate.getInputStream(),
			                                 "UTF-8");
        return m_reader;
	}

	public void
	setConversionController(IConversionController controller)
	{
		m_delegate.setConversionController(controller);
	}

}
