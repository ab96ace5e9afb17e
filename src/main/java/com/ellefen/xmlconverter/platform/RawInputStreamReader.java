/*
 * Reads a byte stream as chars, one char per byte holding its unsigned value 0 to 255. All reads
 * and skips drain one buffer bbuf, where bpos is the next unread byte and bend the filled length,
 * refilling it from the stream when bpos reaches bend.
 */
package com.ellefen.xmlconverter.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.CharBuffer;

public class RawInputStreamReader extends Reader 
{
	private InputStream in;

	public RawInputStreamReader(InputStream in)
	{
		super(in);
		this.in = in;
	}

	public String getEncoding()
	{
		return "raw";
	}

	public int read() throws IOException
	{
		if (read(bone, 0, 1) == -1)
			return -1;
		else
			return bone[0];
	}

	private char[] bone = new char[1];

	/*
	* Marking is not supported.
	*/
	public boolean markSupported()
	{
		return false;
	}

	public int read(char[] cbuf) throws IOException
	{
		return read(cbuf, 0, cbuf.length);
	}

	public int read(CharBuffer buffer) throws IOException
	{
		int l = buffer.remaining();
		char[] cbuf = new char[l];
		int n = read(cbuf, 0, l);
		if (n > 0)
			buffer.put(cbuf, 0, n);
		return n;
	}

	public long skip(long n) throws IOException
	{
		// bend is -1 once the stream has reported its end.
		if (bend == -1)
			return 0;

		long count = 0;
		if (bbuf == null)
			bbuf = new byte[8192];
		while (n-- > 0)
		{
			if (bpos == bend)
			{
				bpos = 0;
				bend = in.read(bbuf, 0, bbuf.length);
				if (bend <= 0)
				{
					break;
				}
			}
			count++;
			bpos++;
		}
		return count;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		if (bend == -1)
			return -1;

		int count = 0;
		// Sized at first use to 8192 bytes or len, whichever is larger.
		if (bbuf == null)
			bbuf = new byte[len > 8192 ? len : 8192];			
		while (len-- > 0)
		{
			if (bpos == bend)
			{
				bpos = 0;
				bend = in.read(bbuf, 0, bbuf.length);
				if (bend <= 0)
				{
					// -1 is returned only if no char was read; otherwise the partial count is
					// returned.
					if (count == 0) count = -1;
					break;
				}
			}
			count++;
			// Masking keeps bytes unsigned: byte -23 becomes char 233.
			cbuf[off++] = (char) (bbuf[bpos++] & 0xff);
		}
		return count;
	}

	private byte[] bbuf = null;
	private int bpos = 0;
	private int bend = 0;

	public boolean ready() throws IOException
	{
		return bend > bpos || in.available() > 0;
	}

	public void close() throws IOException
	{
		bend = 0;
		bpos = 0;
		bbuf = null;
		in.close();
	}
}
