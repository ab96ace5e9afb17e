/*
 * Reads characters straight out of a StrBuilder by index, as a PushbackReader. m_pos is the read
 * position and m_mark the position saved by mark for reset. Pushback moves m_pos back and writes
 * the pushed characters into the array from getInternalArray, so they are read next. After close
 * the builder reference is null, and every other call throws IOException.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.CharBuffer;

public class StrBuilderPushbackReader extends PushbackReader
{
   private StrBuilder m_sb;
   /**
    * Index of the next character to read; it lies between 0 and the builder length while reading.
    */
   private int m_pos;
   private int m_mark;
   
   public StrBuilderPushbackReader( StrBuilder source )
   {
      // PushbackReader needs a reader to wrap, so an empty StringReader is passed; every read,
      // skip, mark and unread here works on m_sb instead.
      super( new StringReader("") );
      
      m_sb = source;
      m_pos = 0;
      m_mark = 0;
      
   }
   
   public void close() throws IOException
   {
      m_sb = null;
   }
   
   public void mark( int readAheadLimit ) throws IOException
   {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      // readAheadLimit is not enforced, so reset can return to this position after any amount of
      // reading.
      m_mark = m_pos;
   }
   
   public boolean markSupported()
   {
      return true;
   }
   
   public int read() throws IOException
    {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      if (m_pos >= m_sb.length()) return -1;
      return m_sb.charAt( m_pos++ );
   }
   
   public int read( char[] cbuf, int off, int len ) throws IOException
    {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      // The request is cut to the characters that remain. For example, with length 10, position 7
      // and len 5, three characters are copied and 3 is returned; -1 is returned when none remain
      // or len is 0.
      if (len > m_sb.length() - m_pos )
         len = m_sb.length() - m_pos;
      if (len <= 0) return -1;
      
      System.arraycopy( m_sb.getInternalArray(), m_pos, cbuf, off, len );
      m_pos += len;
      return len;
   }
   
   public int read( char[] cbuf ) throws IOException
    {
      return read( cbuf, 0, cbuf.length );
   }
   
   public int read( CharBuffer target ) throws IOException
   {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      int len = target.remaining();
      if (len > m_sb.length() - m_pos )
         len = m_sb.length() - m_pos;
      if (len <= 0) return -1;
      
      target.put( m_sb.getInternalArray(), m_pos, len );
      m_pos += len;
      return len;
   }
   
   public boolean ready() throws IOException
    {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      return true;
   }
   
   public void reset() throws IOException
    {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      m_pos = m_mark;
   }
   
   public long skip( long n ) throws IOException
    {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      if ( m_pos + n > m_sb.length() )
         n = m_sb.length() - m_pos;
      m_pos += n;
      return n;
   }
   
   public void unread( char[] cbuf, int off, int len ) throws IOException
    {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      // Needs at least len characters already read; the read position moves back by len and those
      // slots are overwritten with cbuf's characters.
      m_pos -= len;
      System.arraycopy( cbuf, off, m_sb.getInternalArray(), m_pos, len );

   }
   
   public void unread( char[] cbuf ) throws IOException
    {
      unread( cbuf, 0, cbuf.length );
   }
   
   public void unread(int c) throws IOException
   {
      if (m_sb == null) throw new IOException( "StrBuilderReader closed" );
      // Moves back one position and replaces that character with c, so the next read returns c.
      m_sb.setCharAt( --m_pos, (char) c );
   }
   
}
