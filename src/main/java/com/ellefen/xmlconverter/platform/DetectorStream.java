package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.FileHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that is used to read and detect a given Byte Order Mark.
 */
class DetectorStream extends PushbackInputStream
{
  //Define a property for the maximum prolog size.
  private static final int MAX_PROLOG = 4;

  private byte [] m_prolog; // Buffer for the bytes of the stream's prolog.
  private int m_bomCount;   // Number of bytes in the prolog corresponding to its BOM.
  private int m_count;      // Number of bytes read from the stream as its prolog.

  /**
   * Create a new detector stream.
   * @param inStream The input stream to read and detect a BOM from.
   */
  public DetectorStream(InputStream inStream)
  {
    super(inStream, MAX_PROLOG);
  }

  /**
   * Determine if a BOM is being used by this detector stream, if one is
   * present.
   * @return The name of the Java encoding corresponding to the BOM, if
   * one is present; and null otherwise.
   */
  String getEncoding() throws IOException
  {
    try
    {
      m_prolog = new byte[MAX_PROLOG];

      // Reads up to four bytes; fewer than two cannot hold any of the marks checked here, so null
      // is returned.
      m_count = FileHelpers.fullRead(this, m_prolog, 0, m_prolog.length);
      if (m_count < 2)
        return null;

      if (m_prolog[0] == (byte)0xFE && m_prolog[1] == (byte)0xFF)
        return UTF16BE();

      if (m_count >= 3
        && m_prolog[0] == (byte)0xEF
        && m_prolog[1] == (byte)0xBB
        && m_prolog[2] == (byte)0xBF)
        return UTF8();

      // FF FE followed by two zero bytes is read as the four-byte little-endian mark; with fewer
      // than four bytes read it can only be taken as two-byte little-endian.
      if (m_prolog[0] == (byte)0xFF && m_prolog[1] == (byte)0xFE)
      {
        if (m_count >= 4)
          if (m_prolog[2] == 0 && m_prolog[3] == 0)
            return UTF32();
          else
            return UTF16();
        else
          return UTF16();
      }

      if (m_count >= 4
          && m_prolog[0] == 0 && m_prolog[1] == 0 && m_prolog[2] == (byte)0xFE && m_prolog[3] == (byte)0xFF)
        return UTF32BE();

      if (BOMDetector.getTestMode())
        System.out.println("No BOM detected.");

      return null;
    }
    finally
    {
      // Push back the unused portion of the prolog.
      if (m_count > m_bomCount)
        unread(m_prolog, m_bomCount, m_count - m_bomCount);
    }
  }


  // There was a BOM detected...
  // Skip it so that it isn't pushed back into the stream.

  private String UTF8()
  {
    if (BOMDetector.getTestMode())
      System.out.println("UTF8 BOM detected.");
    skip(3);
    return "UTF-8";
  }
  private String UTF32()
  {
    if (BOMDetector.getTestMode())
      System.out.println("UTF32 BOM detected.");
    skip(4);
    return "UTF-32LE";
  }
  private String UTF16()
  {
    if (BOMDetector.getTestMode())
      System.out.println("UTF16 BOM detected.");
    skip(2);
    return "UTF-16LE";
  }
  private String UTF32BE()
  {
    if (BOMDetector.getTestMode())
      System.out.println("UTF32BE BOM detected.");
    skip(4);
    return "UTF-32BE";
  }
  private String UTF16BE()
  {
    if (BOMDetector.getTestMode())
      System.out.println("UTF16BE BOM detected.");
    skip(2);
    return "UTF-16BE";
  }

  // Remember the size of a BOM at the front of the stream.
  private void skip(int count)
  {
    m_bomCount = count;
  }


}
