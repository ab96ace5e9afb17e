/*
 * Defines a single-byte charset named "EBCDIC" whose decoder and encoder translate each byte or
 * char through the lookup tables in EBCDIC, one unit in for one unit out.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.EBCDIC;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class EbcdicCharset extends Charset
{
    public EbcdicCharset()
    {
        super("EBCDIC", new String[] {});
    }

    /**
     * Only another EbcdicCharset counts as contained.
     */
    public boolean contains(Charset cs)
    {
        return (cs instanceof EbcdicCharset);
    }

    public CharsetDecoder newDecoder()
    {
        return new EbcdicCharsetDecoder(this);
    }

    public CharsetEncoder newEncoder()
    {
        return new EbcdicCharsetEncoder(this);
    }

    private static class EbcdicCharsetDecoder extends CharsetDecoder
    {
        EbcdicCharsetDecoder(EbcdicCharset charset)
        {
            super(charset, 1.0f, 1.0f);
        }

        public CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb)
        {
            while (bb.remaining() > 0 && cb.remaining() > 0)
            {
                // The byte is masked to 0-255 so the signed value can index the table, and the
                // looked-up value is masked again before it becomes a char.
                int b = 0xFF & bb.get();
                b = 0xFF & EBCDIC.m_ebcdic2ansi[b];
                cb.put((char)b);
            }

            // OVERFLOW means bytes remain but the char buffer is full; otherwise UNDERFLOW asks
            // for more input.
            if (bb.remaining() > 0)
                return CoderResult.OVERFLOW;
            else
                return CoderResult.UNDERFLOW;
        }
    }

    private static class EbcdicCharsetEncoder extends CharsetEncoder
    {
        EbcdicCharsetEncoder(EbcdicCharset charset)
        {
            super(charset, 1.0f, 1.0f);
        }

        public CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb)
        {
            while (cb.remaining() > 0 && bb.remaining() > 0)
            {
                // Chars above 0xFF keep only their low eight bits before the lookup, so 0x0141 is
                // encoded like 0x41.
                int c = 0xFF & cb.get();               // Make sure c is in range 0x00 to 0xFF
                byte b = EBCDIC.m_ansi2ebcdic[c];
                bb.put(b);
            }

            if (cb.remaining() > 0)
                return CoderResult.OVERFLOW;
            else
                return CoderResult.UNDERFLOW;
        }
    }
}
