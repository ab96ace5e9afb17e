/*
 * Connects a producer that writes bytes with a consumer that reads them, driven by pulling. Each
 * read on the input port hands the caller's buffer to the output port and then calls the runner's
 * next() step by step. Bytes the producer writes go straight into that buffer, and what does not
 * fit is kept in an overflow buffer that later reads drain first. A throwable passed to cancel
 * makes writes, reads, available and closing the output port throw it wrapped as an IOException.
 * Finishing, or the runner running out, marks the output closed so reads report end of stream.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SmartByteBuffer
	implements ICancellable, IFinishable, IConversionControllerNotifier
{
	private ByteBuffer m_overflowBuffer = new ByteBuffer();
	private IDispatchable m_runner;
	private IConversionController m_controller;
	/**
	 * These three fields describe the pending read: the caller's array, where the next byte goes,
	 * and how many bytes it still wants. OutputStreamPort fills this before spilling into
	 * m_overflowBuffer.
	 */
	private byte[] m_readersBuffer;
	private int m_readersOffset;
	private int m_readersLen;
	private boolean m_outputClosed;
	private Throwable m_exception;
	private boolean m_finished;
	private OutputStreamPort m_outputPort;
	private InputStreamPort m_inputPort;

	SmartByteBuffer(IDispatchable runner)
	{
		m_runner = runner;
	}

	OutputStream
	getOutputStream()
	{
		if (m_outputPort == null)
			m_outputPort = new OutputStreamPort();
		return m_outputPort;
	}

	InputStream
	getInputStream()
	{
		if (m_inputPort == null)
			m_inputPort = new InputStreamPort();
		return m_inputPort;
	}
	
	long
	getLength()
	{
		return m_overflowBuffer.getLength();
	}

	public void
	CloseOutputPort()
		throws IOException
	{
		if( m_outputPort != null ){ m_outputPort.close(); }
	}

	public void
	cancel(Throwable t)
	{
		// Only the first cancellation is kept, and a cancel arriving after finished is ignored.
		if (!m_finished && m_exception == null)
			m_exception = t;
	}

	public void
	finished()
	{
		// Has no effect once a cancellation is recorded, leaving the recorded exception as the
		// outcome.
		if (m_exception == null)
			m_finished = m_outputClosed = true;
	}

	public void
	setConversionController(IConversionController controller)
	{
		m_controller = controller;
	}

	private class
	OutputStreamPort
		extends OutputStream
	{
		public void
		write(byte[] buffer, int offset, int len)
			throws IOException
		{
			if (m_exception != null)
				throw ConverterException.WrapAsIOException(m_exception);
			// Copies as much as the pending read still wants. For example, 100 bytes against 40
			// wanted puts 40 in the reader's array and 60 in the overflow buffer.
			int moveLen = Math.min(len, m_readersLen);
			if (0 < moveLen) {
				System.arraycopy(buffer, offset,
				                 m_readersBuffer, m_readersOffset, moveLen);
				m_readersOffset += moveLen;
				m_readersLen -= moveLen;
				offset += moveLen;
				len -= moveLen;
			}
			if (0 < len)
				m_overflowBuffer.write(buffer, offset, len);
		}

		public void
		write(int value)
			throws IOException
		{
			if (m_exception != null)
				throw ConverterException.WrapAsIOException(m_exception);
			if (0 < m_readersLen) {
				m_readersBuffer[m_readersOffset++] = (byte) value;
				m_readersLen -= 1;
			} else {
				m_overflowBuffer.write(value);
			}
		}

		public void
		close()
			throws IOException
		{
			if (m_exception != null)
				throw ConverterException.WrapAsIOException(m_exception);
			m_outputClosed = true;
		}

	}

	private class
	InputStreamPort
		extends InputStream
	{

		public int
		read(byte[] buffer, int offset, int len)
			throws IOException
		{
			if (m_exception != null)
				throw ConverterException.WrapAsIOException(m_exception);
			try {
				// Leftover bytes from earlier writes are returned first, without running the
				// producer at all.
				if (0 < m_overflowBuffer.getLength()) {
					return m_overflowBuffer.read(buffer, offset, len);
				}
				boolean eof = false;
				m_readersBuffer = buffer;
				m_readersOffset = offset;
				m_readersLen = len;
				// The loop ends once the filled count reaches (len+1)>>1. For len 10 it stops
				// after 5 bytes, and for len 1 after 1 byte. A len of 0 skips the loop and returns
				// 0.
				int startingLen = len;
				// keep running the producer until at least half the request is filled
				while (startingLen - m_readersLen < (startingLen + 1) >> 1) {
					if (m_outputClosed) {
						eof = true;
						break;
					}
					boolean hasMore = true;
					try {
						hasMore = m_runner.next();
					} catch (Exception e) {
						// After finished, an exception from the producer is swallowed. The loop
						// then sees the output closed and ends the read.
						if (!m_finished)
							throw e;
					}
					if (!hasMore) {
						eof = true;
						m_outputClosed = true;
						break;
					}
				}
				// Returns -1 only when nothing at all was delivered; a partial fill at end of
				// stream is returned as a count.
				if (eof && startingLen == m_readersLen)
					return -1;
				return startingLen - m_readersLen;
			} catch (Exception e) {
				// Any failure during the read is reported to the controller, if one is set, before
				// being rethrown.
				if (m_controller != null)
					m_controller.conversionException(SmartByteBuffer.this, e);
				throw ConverterException.WrapAsIOException(e);
			}
		}

		public int
		read()
			throws IOException
		{
			if (m_exception != null)
				throw ConverterException.WrapAsIOException(m_exception);
			try {
				byte[] myBuffer = new byte[1];
				int ret = read(myBuffer, 0, 1);
				// Treats 0 as well as -1 from the block read as end of stream. It masks the byte
				// to 0..255 so a data byte cannot be confused with -1.
				if (ret <= 0)
				    return -1;
				return myBuffer[0] & 0xFF;
			} catch (Exception e) {
				throw ConverterException.WrapAsIOException(e);
			}
		}

		public int
		available()
			throws IOException
		{
			if (m_exception != null)
				throw ConverterException.WrapAsIOException(m_exception);
			// Counts only the overflow buffer, since bytes the producer has not yet written are
			// not known until a read runs it.
			return m_overflowBuffer.getLength();
		}

		public void
		close()
			throws IOException
		{
			// Closing the input side does not touch the buffers; it only tells the controller the
			// conversion has finished.
			if (m_controller != null)
				m_controller.conversionFinished(SmartByteBuffer.this);
		}

	}

}
