package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

/**
 * Configuraton for Converters. <p>
 * 
 * Currently, users can use a configuration object to set certain aspects
 * of the conversion process. These have been abstracted to help reduce
 * the number of methods for the overall conversion.<p>
 *
 * These options include: <ul>
 * 
 * <li/>The maximum size of the buffer to use in the conversions.  If the
 * buffer exceeds this limit, the overflow policy decides what happens.
 * <li/>The ability to set transient properties within the converter.
 * Remember that these properties aren't published, so they could disappear
 * at any moment.
 * </ul>
 *
 * @see ConverterFactory
 * @see ConvertToXML
 * @see ConvertFromXML
 */

public class Configuration
{
  //
  // Public data members
  //

  public final static int UNLIMITED_BUFFER = -1;

  public final static int ABORT             = 1;     // Aborts the operation
  public final static int USE_TEMP_FILE     = 3;     // Use a temporary file for overflow
  public final static int USE_MEMORY        = 4;     // Continue to use memory

  public final static String BACKMAPPING_PROPERTY = "com.ellefen.xmlconverter.backmapping";

  //
  // Contructors
  //

  /**
   * Create a configuration container with default values. <p>
   *
   * Any configuration data that needs to reference back to the platform
   * can do so with the factory.
   *
   * @param factory The platform factory instance.
   */

  public Configuration(ConverterFactory factory)
  {
    // The factory may be null; getConverterFactory creates one when it is needed.
    m_factory = factory;
    m_maxBufferSize = DEFAULT_MAX_BUFFER;
    m_bufferOverflowPolicy = DEFAULT_BUFFER_OVERFLOW_POLICY;
    m_tempFilePolicy = DEFAULT_TEMP_FILE_POLICY;
  }

  /**
   * Make a copy of the current stat of the configuration. <p>
   *
   * @return Configuration  The copy. <p>
   */

  public Configuration getCopy(){
    Configuration copy;

    synchronized (this)
    {
      copy = new Configuration(m_factory);
      copy.m_maxBufferSize = m_maxBufferSize;
      copy.m_bufferOverflowPolicy = m_bufferOverflowPolicy;
      copy.m_tempFilePolicy = m_tempFilePolicy;
      // The listener and extender are shared by reference with the copy, not duplicated.
      copy.m_listener = m_listener;
      copy.m_simulateTempFileFailure = m_simulateTempFileFailure;
      copy.m_debugMode = m_debugMode;

      if (m_properties == null){
        copy.m_properties = null;
      }
      else {
        // The Properties constructor makes the original the copy's defaults rather than copying
        // entries. Keys the copy never sets keep reflecting later changes to the original, while
        // setProperty on the copy leaves the original untouched.
        copy.m_properties = new Properties(m_properties);
      }

      copy.m_extender = m_extender;
    }

    return copy;
  }


  /**
   * Use these routines to set/get configuration parameters. <p>
   */

  public int getMaxBufferSize()
  {
    synchronized (this) {
      return m_maxBufferSize;
    }
  }

  public void setMaxBufferSize( int maxBufferSize )
  {
    synchronized (this) {
      m_maxBufferSize = maxBufferSize;
    }
  }

  public int getBufferOverflowPolicy()
  {
    synchronized (this) {
      return m_bufferOverflowPolicy;
    }
  }
  
  public void setBufferOverflowPolicy( int bufferOverflowPolicy )
  {
    synchronized (this) {
      // USE_MEMORY is rejected here; only ABORT and USE_TEMP_FILE are accepted.
      switch (bufferOverflowPolicy)
      {
        case ABORT:
        case USE_TEMP_FILE:
          m_bufferOverflowPolicy = bufferOverflowPolicy;
          break;
        default:
          throw new IllegalArgumentException(Translate.format("cfg.BadSetBuffer", "BufferOverflowPolicy"));
      }
    }
  }
  
  public int getTempFilePolicy()
  {
    synchronized (this) {
      return m_tempFilePolicy;
    }
  }
  
  public void setTempFilePolicy( int tempFilePolicy )
  {
    synchronized (this) {
      // USE_TEMP_FILE is rejected here; only ABORT and USE_MEMORY are accepted.
      switch (tempFilePolicy)
      {
        case ABORT:
        case USE_MEMORY:
          m_tempFilePolicy = tempFilePolicy;
          break;
        default:
          throw new IllegalArgumentException(Translate.format("cfg.BadSetTemp", "TempFilePolicy"));
      }
    }
  }

  public void setSimulateTempFileFailure( boolean value )
  {
    synchronized (this) {
      m_simulateTempFileFailure = value;
    }
  }


  public boolean getSimulateTempFileFailure()
  {
    synchronized (this) {
      return m_simulateTempFileFailure;
    }
  }


  public void setDebugMode( boolean debugMode )
  {
    synchronized (this) {
      m_debugMode = debugMode;
    }
  }


  public boolean getDebugMode()
  {
    synchronized (this) {
      return m_debugMode;
    }
  }


  /**
   * Provide access to the properties.
   */

  public void setProperty( String key, String value ){
    synchronized (this) {
      // The Properties object is created on the first set; a null key or value throws
      // NullPointerException from Properties.
      if( m_properties == null ) m_properties = new Properties();
      m_properties.setProperty( key, value );
    }
  }

  public String getProperty( String key, String defaultValue ){
    synchronized (this) {
      // When no property was ever set, the caller's default is returned.
      if( m_properties == null ){
        return defaultValue;
      }
      else {
        return m_properties.getProperty( key, defaultValue );
      }
    }
  }

  /**
   * Is attempting to grow the buffer a good idea? <p>
   *
   * This method will *not* change the current buffer size.  Rather,
   * it determines if the given buffer size exceeds the current
   * buffer cap.  Typically, if this method returns true, the calling
   * class should do some kind of error processing (since it's more
   * educated on the matters at hand).
   *
   * @param currentBufferSize The current buffer size.
   * @return True if the given currentBufferSize exceeds the maximum size,
   *         false otherwise.
   */

  public boolean exceedsBufferLimit( int currentBufferSize )
  {
    synchronized (this) {
      // Any negative maximum, such as UNLIMITED_BUFFER, means no limit.
      if( m_maxBufferSize < 0 ) {
        return false;
      }
      else if( currentBufferSize > m_maxBufferSize ) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Retrieves the converter listener implementation. <p>
   */

  public ConverterListener getConverterListener()
  {
    return m_listener;
  }

  /**
   * Sets the converter listener implementation that should be used. <p>
   */

  public void setConverterListener( ConverterListener listener )
  {
    m_listener = listener;
  }

  /**
   * Returns the platform factory that's been set in this config. <p>
   */

  public ConverterFactory getConverterFactory()
  {
    if (m_factory == null)
      m_factory = new ConverterFactory();

    return m_factory;
  }

  /**
   * Returns the extender, or null if it is not set. <p>
   */

  public Extender getExtender()
  {
    return m_extender;
  }

  /**
   * Tells the EDI converter to use the EDI Extension file provided.
   *
   * If this method is called a second time, the previous extensions are
   * replaced.
   * @param source The extension.  If null, any previous extension is removed.
   */

  public void setEDIExtension( StreamSource source ) throws IOException
  {
    // The old extension is cleared before the new one is built. If createExtender throws
    // IOException, the configuration is left with no extension rather than the previous one.
    m_extender = null;
    if( source != null ) {
      m_extender = Extender.createExtender(source);
    }
  }

  //
  // Implementation data
  //

  private final static int DEFAULT_MAX_BUFFER = 1000000;
  private final static int DEFAULT_BUFFER_OVERFLOW_POLICY = USE_TEMP_FILE;
  private final static int DEFAULT_TEMP_FILE_POLICY = ABORT;

  private int m_maxBufferSize;
  private int m_bufferOverflowPolicy;
  private int m_tempFilePolicy;
  private Properties m_properties;
  private boolean m_simulateTempFileFailure;
  private boolean m_debugMode;
  private ConverterListener m_listener;
  private Extender m_extender;

  /**
   * May be null; getConverterFactory creates one on demand.
   */
  private ConverterFactory m_factory;
}
