/*
 * A growable byte queue: the live bytes sit in m_buffer from m_offset for m_len bytes, writes
 * append after them and reads take from the front. Each write calls EnsureCapacity first, which
 * compacts or enlarges the array.
 */
package com.ellefen.xmlconverter.platform;

class ByteBuffer
{
	private byte[] m_buffer;
	private int m_offset;
	private int m_len;

	public ByteBuffer()
	{
		this(16);
	}

	public ByteBuffer(int size)
	{
		m_buffer = new byte[size];
	}

	public int getLength()
	{
		return m_len;
	}

	public void EnsureCapacity(int required)
	{
		// Room is sought in three steps: space after the tail, then space after compaction, else a
		// new array; e.g. length 16, offset 10, m_len 4, required 8 gives 22 > 16 but 12 <= 16, so
		// bytes shift to offset 0.
		if (m_offset + m_len + required <= m_buffer.length)
		{
			return;
		}
		if (m_len + required <= m_buffer.length)
		{
			// bytes can fit if compacted.
			System.arraycopy(m_buffer, m_offset, m_buffer, 0, m_len);
			m_offset = 0;
			return;
		}

		// Grows to at least double; e.g. length 16, m_len 10, required 20 gives max(30, 32) = 32.
		int size = Math.max(required + m_len, m_buffer.length * 2);
		byte[] newbytes = new byte[size];
		System.arraycopy(m_buffer, m_offset, newbytes, 0, m_len);
		m_buffer = newbytes;
		m_offset = 0;
	}

	public void write(byte[] data, int offset, int len)
	{
		EnsureCapacity(len);
		System.arraycopy(data, offset, m_buffer, m_len + m_offset, len);
		m_len += len;
	}

	public void write(int data)
	{
		EnsureCapacity(1);
		m_buffer[m_offset + m_len] = (byte) data;
		++m_len;
	}

	public int read(byte[] buffer, int offset, int len)
	{
		// An empty buffer or a len of zero or less returns 0, never -1, so callers cannot tell end
		// of data from this.
		int toConsume = Math.min(len, m_len);
		if (toConsume <= 0)
		{
			return 0;
		}

		System.arraycopy(m_buffer, m_offset, buffer, offset, toConsume);
		m_offset += toConsume;
		m_len -= toConsume;
		return toConsume;
	}
}
