/*
 * Defines a charset named "RAW" that maps bytes and chars one to one by numeric value, so any byte
 * sequence decodes to chars 0-255 and encodes back to the same bytes.
 */
package com.ellefen.xmlconverter.platform;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class RawCharset extends Charset
{
    public RawCharset()
    {
        super("RAW", new String[] {});
    }

    public boolean contains(Charset cs)
    {
        return (cs instanceof RawCharset);
    }

    public CharsetDecoder newDecoder()
    {
        return new RawCharsetDecoder(this);
    }

    public CharsetEncoder newEncoder()
    {
        return new RawCharsetEncoder(this);
    }

    private static class RawCharsetDecoder extends CharsetDecoder
    {
        RawCharsetDecoder(RawCharset charset)
        {
            super(charset, 1.0f, 1.0f);
        }

        public CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb)
        {
            while (bb.remaining() > 0 && cb.remaining() > 0)
            {
                // The mask keeps 0xE9, read as -23, as char 0xE9 instead of sign-extending it to
                // 0xFFE9.
                int b = 0xFF & bb.get();
                cb.put((char)b);
            }

            // OVERFLOW means input remains but the output is full; UNDERFLOW means all input was
            // consumed.
            if (bb.remaining() > 0)
                return CoderResult.OVERFLOW;
            else
                return CoderResult.UNDERFLOW;
        }
    }

    private static class RawCharsetEncoder extends CharsetEncoder
    {
        RawCharsetEncoder(RawCharset charset)
        {
            super(charset, 1.0f, 1.0f);
        }

        public CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb)
        {
            while (cb.remaining() > 0 && bb.remaining() > 0)
            {
                // The cast keeps only the low eight bits, so char 0x0141 is written as byte 0x41.
                bb.put((byte)cb.get());
            }

            if (cb.remaining() > 0)
                return CoderResult.OVERFLOW;
            else
                return CoderResult.UNDERFLOW;
        }
    }
}
