/*
 * Carries characters over a ByteBridge: getWriter encodes text as UTF-8 into the bridge's output
 * stream and getReader decodes it from the input stream, while cancel, finished,
 * setConversionController and setDelayRelease pass straight to the delegate. Reads block until
 * bytes are written, so the reader and writer run on different threads.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class CharBridge
  implements ICancellable
           , IFinishable
           , IConversionControllerNotifier
{
  private ByteBridge m_delegate;

  public CharBridge(Configuration cfg)
  {
    m_delegate = new ByteBridge(cfg);
  }

  //-- ICancellable, IFinishable, IConversionControllerNotifier implementation --//

  public void cancel(Throwable t)
  {
    // The delegate stores t, so a reader waiting on the bridge wakes and throws an IOException
    // wrapping it.
    m_delegate.cancel(t);
  }

  public void finished() throws IOException
  {
    // This closes the byte stream directly, so characters still held in a writer from getWriter
    // are lost unless it was flushed first.
    m_delegate.finished();
  }

  public void setConversionController(IConversionController controller)
  {
    m_delegate.setConversionController(controller);
  }

  //-- public methods --//

  public Reader getReader() throws UnsupportedEncodingException
  {
    // Each call builds a new reader over the same stream; since InputStreamReader may read ahead,
    // two readers would split the bytes between them.
    return new InputStreamReader(m_delegate.getInputStream(), "UTF-8");
  }

  public Writer getWriter() throws UnsupportedEncodingException
  {
    // Encoded bytes reach the bridge only on flush or close; closing this writer closes the
    // bridge's output stream.
    return new OutputStreamWriter(m_delegate.getOutputStream(), "UTF-8");
  }

  public void setDelayRelease(boolean value)
  {
    m_delegate.setDelayRelease(value);
  }
}
