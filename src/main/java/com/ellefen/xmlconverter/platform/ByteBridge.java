package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects a producer thread writing to the output stream with a consumer thread reading from the
 * input stream; all shared state is guarded by the output stream's monitor.
 */
public
class ByteBridge
  implements ICancellable
           , IFinishable
           , IConversionControllerNotifier
{
  public interface CloseHandler
  {
    /** Called when the BOS is closed. */
    void bosClosed (ByteBridge bb) throws IOException;

    /** Called when a write to the BOS results in an unexpected exception. */
    void bosException(Exception e);
  }

  private BridgeInputStream m_bis = new BridgeInputStream();
  private BridgeOutputStream m_bos = new BridgeOutputStream();

  /**
   * Unread bytes always lie in m_buf from m_lwm (inclusive) to m_hwm (exclusive), so 0 <= m_lwm <=
   * m_hwm <= m_buf.length.
   */
  private byte [] m_buf = new byte[0];

  private int m_lwm = 0;            // low-water mark -- offset in the buffer of the next byte to read.
  private int m_hwm = 0;            // high-water mark -- offset in the buffer where the next byte may be written.

  private InputStream m_tempIS;
  private OutputStream m_tempOS;
  /**
   * Once spilling starts, every later write goes to the temp file; these counters play the role of
   * lwm and hwm for the bytes held there.
   */
  private int m_tempFileLwm = 0;
  private int m_tempFileHwm = 0;
  private File m_tempFile;

  private boolean m_ignoreBufferSizeLimit;

  private Throwable m_writeException = null;
  private boolean m_readClosed;
  private boolean m_writeClosed;
  private boolean m_delayRelease;
  private IConversionController m_conversionController;
  private Configuration m_cfg;
  private boolean m_alreadyClosed;

  /** Create a bridge with the default configuration information. */
  public ByteBridge()
  {
    this(s_simpleConfiguration);
  }

  /** Create a bridge with the given configuration information. */
  public ByteBridge(Configuration cfg)
  {
    m_cfg = cfg;
    // A maximum buffer size of -1 means no limit, so the in-memory buffer may grow without
    // spilling or failing.
    if (m_cfg.getMaxBufferSize() == Configuration.UNLIMITED_BUFFER)
    {
      m_ignoreBufferSizeLimit = true;
    }
    else
    {
      m_ignoreBufferSizeLimit = false;
    }
  }

  public void finalize()
  {
    if (m_bos != null)
    {
      m_bos.release();
    }
  }

  /** The InputStream for consuming bytes from the bridge. */
  public InputStream getInputStream()
  {
    return m_bis;
  }

  /** The OutputStream for pushing bytes into the bridge. */
  public OutputStream getOutputStream()
  {
    return m_bos;
  }

  /** Causes a bridge operation to be interrupted and propagate the given throwable to the
   *  blocked thread.
   */
  public void setException(Throwable t)
  {
    // The output stream's monitor is locked so that a reader or writer waiting on it wakes up and
    // sees the exception.
    synchronized(m_bos)
    {
      // The first exception recorded wins; any later one is dropped.
      if (m_writeException == null)
      {
        m_writeException = t;
      }
      // don't care if accepted or discarded.  could have already completed or been cancelled
      m_bos.notifyAll();
    }
  }

  /** The controller notifier interface.*/
  public void setConversionController(IConversionController controller)
  {
    m_conversionController = controller;
  }

  /** If delayRelease is true, finished() does not release the bridge;
   *  the release must then be done elsewhere.
   */
  public void setDelayRelease(boolean value)
  {
    m_delayRelease = value;
  }

    /** Close and release the bridge.
	Preps for GC.
  */
  public void close()
  {
    synchronized(m_bos)
    {
      try
      {
        // The controller is cleared first, so closing here never reports bosClosed or an exception
        // to it.
        m_conversionController = null;
        m_bos.release();
        m_bos.fclose();
        m_bos.close();
      }catch(Exception e){}
    }
  }

  /** Used by ICancellable
	Cancels downstream BIS synchronized on BOS monitor.
  */
  public void cancel(Throwable t)
  {
    m_conversionController = null;
    synchronized(m_bos)
    {
      // If an exception is already pending the bridge has already been stopped, so a second cancel
      // does nothing.
      if (m_writeException != null)
      {
	return;
      }
      m_writeException = t;	// causes downstream thread to bail out.
      m_bos.release(); // clean up
      m_bos.notifyAll();
    }
  }

  //------ IFinishable interface -------//

  /** Used by IFinishable, closes the BOS.
	calls close on upstream calling thread path.
  */
  public void finished() throws IOException
  {
    synchronized(m_bos)
    {
    m_bos.close();
    // When the release is delayed, the reader can still drain the data after the writer has
    // closed.
    if (!m_delayRelease)
    {
      m_bos.release();
    }
    }
  }

  //-------- Internal class --------//

  /** Reading side of the bridge; delegates to the output stream's read functions. */
  private class BridgeInputStream
    extends java.io.InputStream
  {
    public int available() throws IOException
    {
      return m_bos.favailable();
    }
    public void close() throws IOException
    {
        m_bos.fclose();
    }
    public int read() throws IOException
    {
      return m_bos.fread();
    }
    public int read(byte[] b, int off, int len) throws IOException
    {
      return m_bos.fread(b,off,len);
    }
    public int read(byte[] b) throws IOException
    {
      return m_bos.fread(b,0,b.length);
    }
  }

  /* This assumption: Input functions happen on a different thread than output functions.
	Thus readers are waiting for data while writers are awakening threads.
	Readers hit the hwm and wait.  Writers are responsible for advancing the hwm.
	Readers are only responsibile for advancing the lwm.
	W:m_buf == r:m_buf.  Anybody using temp file must synch on this output stream.
  */
  private class BridgeOutputStream
    extends OutputStream
  {
    /** Return number of bytes available to read
     * @throws IOException
     */
    private synchronized int favailable() throws IOException
    {
      int avail = 0;
      if(!m_readClosed)
      {
	// Counts buffered bytes plus bytes spilled to the temp file but not yet read back; it is 0
	// once the read side is closed.
	avail = m_hwm - m_lwm + (m_tempFileHwm - m_tempFileLwm);
      }
      notifyAll();
      // Only throws when nothing is left to read, so data written before a failure can still be
      // drained first.
      if (avail == 0 && m_writeException != null)
      {
        throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
      }
      return avail;
    }

    /** readClosed.  Releases memory.
     */
    private synchronized void fclose() throws IOException
    {
      release();
      notifyAll();
    }

    /** Read one byte.
     * @throws IOException
     */
    private synchronized int fread () throws IOException
    {
      int c = -1;		// an int so that EOF can be returned as -1.
      while (!m_readClosed)
      {
        if (m_lwm < m_hwm)
        {
          // Converts the signed byte to 0..255, for example -1 becomes 255, so that -1 can only
          // mean end of stream.
          c = ((m_buf[m_lwm++] + 256) & 255);
          break;
        }
        // The memory buffer is always drained before the temp file is read; writes go only to the
        // file after spilling starts, so the order is kept.
        if (m_tempFileLwm < m_tempFileHwm)
        {
          if (m_tempIS == null)
          {
            m_tempIS = new FileInputStream(m_tempFile);
          }
          c = m_tempIS.read();
          m_tempFileLwm++;
          break;
        }
        // Checked after both data sources, so a pending exception surfaces only once the reader
        // has caught up.
        if (m_writeException != null)
        {
          release();
          notifyAll();
          throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
        }
        if (m_writeClosed)
        {
          break;
        }
        try
        {
          wait();
        }
        catch (InterruptedException ie)
        {
          ie.printStackTrace();
        }
      }

      // With the buffer empty, both marks are reset so the next write starts at offset 0 and
      // compaction is avoided.
      if (m_lwm == m_hwm && m_lwm > 0)
      {
        m_lwm = m_hwm = 0;
      }

      // At end of stream the spill file is closed and deleted; the reference is kept if the delete
      // fails.
      if (c == -1 && m_tempIS != null)
      {
        m_tempIS.close();
        m_tempIS = null;
        if (m_tempFile.delete())
        {
          m_tempFile = null;
        }
      }

      notifyAll();
      // A read that ends because the read side was closed reports the pending exception, if there
      // is one, instead of end of stream.
      if (!m_readClosed)
      {
        return c;
      }
      if (m_writeException != null)
      {
        throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
      }
      return c;
    }

    /** Read into an array.
     * @throws IOException
     */
    private synchronized int fread (byte[] b, int off, int len)
    throws IOException
    {
      int size = -1;
      if (m_readClosed)		// reading after release (e.g. after cancel) returns EOF or the pending exception.
      {
	if (m_writeException != null)
	{
          throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
	}
        notifyAll();
        return size;
      }
      if (len == 0)
      {			// zero-length reads return 0 at once instead of waiting;
        size = 0;		// returning -1 here would signal end of stream.
        notifyAll();
        return size;
      }
      while (true)
      {
        int copy = 0;
        if (m_lwm < m_hwm)
        {
          // Returns only what is contiguous in memory, even if more is waiting in the temp file;
          // callers must loop.
          copy = m_hwm - m_lwm;
          if (len < copy)
          {
        	  copy = len;
          }
          size = copy;
          System.arraycopy(m_buf, m_lwm, b, off, size);
          off += size;
          len -= size;
          m_lwm += size;
          break;
        }
        if (m_tempFileLwm < m_tempFileHwm)
        {
          copy = m_tempFileHwm - m_tempFileLwm;
          if (len < copy)
          {
            copy = len;
          }

          if (m_tempIS == null)
          {
            m_tempIS = new FileInputStream(m_tempFile);
          }
          // Reads up to len bytes, not copy; this relies on the file holding no more than
          // m_tempFileHwm - m_tempFileLwm unread bytes.
          size = m_tempIS.read(b, off, len);
          off += size;
          len -= size;
          m_tempFileLwm += size;
          break;
        }
        if (m_writeException != null)
        {
          release();
          notifyAll();
          throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
        }
        if (m_writeClosed)
        {
          break;
        }
        try
        {
          wait();
        }
        catch (InterruptedException ie)
        {
          ie.printStackTrace();
        }
      }

      if (m_lwm == m_hwm && m_lwm > 0)
      {
        m_lwm = m_hwm = 0;
      }

      if (size == -1 && m_tempIS != null)
      {
        m_tempIS.close();
        m_tempIS = null;
        if (m_tempFile.delete())
        {
          m_tempFile = null;
        }
      }

      notifyAll();
      return size;
    }

    /** Used to dispose when prepping for gc.
     * Also used by cancel.
     */
    private void release()
    {
      // Idempotent: only the first call frees the buffer and temp resources. After this, reads
      // return EOF or the pending exception, and writes are discarded.
      if (!m_readClosed)
      {
        m_readClosed = true;
        m_buf = new byte[0];
        // want to help gc
        m_hwm = 0;
        m_lwm = 0;
        if (m_tempIS != null)
        {
          try
          {
            m_tempIS.close();
            m_tempIS = null;
          }catch(Exception e){}
        }
        if (m_tempOS != null)
        {
          try
          {
            m_tempOS.close();
            m_tempOS = null;
          }catch(Exception e){}
        }
        if (m_tempFile != null)
        {
          if (m_tempFile.delete())
          {
            m_tempFile = null;
          }
        }
      }
    }

    /** Closes the writing side and notifies the conversion controller once.
     * @throws IOException
     */
    public synchronized void close() throws IOException
    {
      if (m_writeClosed)
      {
        return;
      }
      // A pending failure is rethrown instead of closing normally, so the controller is not told
      // about a clean close.
      if (m_writeException != null)
      {
        throw ConverterException.WrapAsIOException(m_writeException);
      }
      m_writeClosed = true;
      if (m_readClosed)
      {
        release();
      }
      // The spill stream is flushed and closed so that the reader's FileInputStream sees all the
      // bytes.
      if (m_tempOS != null)
      {
        m_tempOS.close();
        m_tempOS = null;
      }
      try
      {
        onBosClosed();
      }
      catch(ConverterException ce)
      {
        if (m_writeException == null)
        {
          m_writeException = ce;
        }
        throw ConverterException.WrapAsIOException(ce);
      }
      notifyAll();
    }

    /** Write from an array.
     * @throws IOException
     */
    public synchronized void write(byte[] b, int off, int len)
    throws IOException
    {
      if (len < 0)
      {
        throw new IOException(Translate.format("io.bridge!7"));
      }
      if (m_writeException != null)
      {
        throw ConverterException.WrapAsIOException(m_writeException);
      }
      if (m_writeClosed)
      {
        return;
      }

      // Once the consumer is gone, writes succeed silently so the producer is not blocked or
      // failed.
      if (m_readClosed)		// reading side is closed; the data is discarded.
      {
  	release();
	notifyAll();
	return;
      }

      try
      {
        if (m_tempOS != null)
        {
          m_tempOS.write(b, off, len);
          m_tempFileHwm += len;
        }
        else if (m_hwm + len <= m_buf.length)
        {
          // have space.
          System.arraycopy(b, off, m_buf, m_hwm, len);
          m_hwm += len;
        }
        else if (m_lwm > 0 && len < (m_buf.length - m_hwm + m_lwm)
            && (len > (m_hwm - m_lwm) || (m_buf.length >> 1) >= (m_hwm - m_lwm)))
        {
          // compact fits.  avoid reallocation for large leads.
          System.arraycopy(m_buf, m_lwm, m_buf, 0, m_hwm - m_lwm);
          m_hwm -= m_lwm;
          m_lwm = 0;
          System.arraycopy(b, off, m_buf, m_hwm, len);
          m_hwm += len;
        }
        else
        {
          // do reallocate
          int minRequired = m_hwm - m_lwm + len;
          // Grows to 4096 bytes first, then by 4x. If that is still too small, uses 1.125 times
          // the need; for example, a need of 8000 gives 9000.
          int newBufferSize = m_buf.length < 4096 ? 4096 : m_buf.length << 2;
          if (newBufferSize < minRequired)
          {
            newBufferSize = minRequired + (minRequired >> 3);
          }

          // Splits the write so that the first part fills the buffer up to the limit. The
          // recursive second call then reallocates, compacts or spills.
          if (!m_ignoreBufferSizeLimit && minRequired > m_cfg.getMaxBufferSize())
          {
            // this is a large write.
            // break into pieces to avoid large buffers.
            int safeAmt = m_cfg.getMaxBufferSize() - (m_hwm - m_lwm);
            if (safeAmt > 0)
            {
              write(b,off,safeAmt);
              write(b,off+safeAmt,len - safeAmt);
              notifyAll();
              return;
            }
            // if we get here then no safe amount can be written.  attempt to spill to disk & continue.
          }

          if (!m_ignoreBufferSizeLimit)
          {
            // Caps the growth at the limit when the current data still fits within it, so a spill
            // happens only when it is truly needed.
            if (newBufferSize > m_cfg.getMaxBufferSize() && minRequired <= m_cfg.getMaxBufferSize())
            {
              newBufferSize = m_cfg.getMaxBufferSize(); // oversized next allocation, but fits now.
            }
            if (newBufferSize > m_cfg.getMaxBufferSize())
            {
              // Overflow policy 1 means fail instead of spilling to disk.
              if (m_cfg.getBufferOverflowPolicy() == Configuration.ABORT)
              {
                throw new IOException(Translate.format("io.bridge!4"));
              }
              // attempt temp file
              if (!createTempFile())
              {
                if (m_cfg.getTempFilePolicy() == Configuration.ABORT)
                {
                  // temp file could not be created and the policy forbids going on without it.
                  throw new IOException(Translate.format("io.bridge!5"));
                }

                // temp file failed.  disable buffer size limitation.
                m_ignoreBufferSizeLimit = true;
              }
            }
          }

          if (m_tempOS != null)
          {
            // temp file inuse.
            m_tempOS.write(b, off, len);
            m_tempFileHwm += len;
          }
          else
          {
            // realloc so no compact in any case.
            byte[] old = m_buf;

            m_buf = new byte[newBufferSize];
            System.arraycopy(old, m_lwm, m_buf, 0, m_hwm - m_lwm);
            m_hwm -= m_lwm;
            m_lwm = 0;
            System.arraycopy(b, off, m_buf, m_hwm, len);
            m_hwm += len;
          }
        }
      }
      catch (RuntimeException re)
      {
        // A failure poisons the bridge: the reader is woken to see it, and the controller is told
        // once.
        m_writeException = re;
        notifyAll();
        onException(re);
        throw re;
      }
      catch (Throwable e)
      {
        Throwable t = e;
        m_writeException = t;
        notifyAll();
        if (!(t instanceof IOException))
        {
          // Wraps any non-IO throwable, for example an OutOfMemoryError from growing the buffer,
          // so callers see an IOException.
          IOException ioe = new IOException();
          ioe.initCause(t);
          t = ioe;
        }
        onException((IOException)t);
        throw (IOException)t;
      }
      notifyAll();
      return;
    }

    /** Write from an array.
     * @throws IOException
     */
    public synchronized void write(byte[] b)
    throws IOException
    {
      write(b,0,b.length);
    }

    /**
     * A one-byte scratch array reused by write(int); this is safe because all writes hold this
     * monitor.
     */
    private byte[] m_one = new byte[1];
    /** Write a single byte.
     * @throws IOException
     */
    public synchronized void write(int b)
    throws IOException
    {
      m_one[0] = (byte) b;
      write(m_one,0,1);
    }

  }

  /** Handle any processing associated with a bos exception
      cancels any downstream operations.
   */
  public void onException(Exception e)
  {
    if (m_conversionController != null)
    {
      // The controller is cleared before the call so it is notified at most once, even if the call
      // re-enters.
      IConversionController temp = m_conversionController;
      m_conversionController = null;
      temp.conversionException(this, e);
    }
  }

  /** Handle any processing associated with a bos close
      we ensure only a single invocation of the conversion controller.
   */
  public void onBosClosed() throws ConverterException
  {
    // Guards against calling the controller twice when close is reached by more than one path.
    if(m_alreadyClosed)
    {
      return;
    }
    m_alreadyClosed = true;

    if (m_conversionController != null)
    {
      m_conversionController.bosClosed(this);
    }
  }


  private static final Configuration s_simpleConfiguration = new Configuration(null);

  /** For stats tracking only.
      Counts number of spills.
  */
  public static int s_spills = 0;

  /** Create the temp file.
   */
  private boolean createTempFile()
  {
    try {
      if (m_cfg.getSimulateTempFileFailure())
      {
        throw new IOException("Simulated temp file failure");
      }
      // Incremented before creation is attempted, so a failed creation is also counted.
      s_spills++;
      m_tempFile = File.createTempFile("Bridge",".tmp");
      m_tempOS = new FileOutputStream(m_tempFile);

      m_tempFileHwm = m_tempFileLwm = 0;
      return true;
    }catch(Exception e)
    {
      return false;
    }
  }

  private IOException wrappedException(String msg, Throwable cause)
  {
    IOException ioe = new IOException(msg);
    ioe.initCause(cause);
    return ioe;
  }

}
