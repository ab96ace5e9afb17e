/*
 * Renders a field's raw bytes, using the low 8 bits of each char. The forms are Base64 ('b'),
 * uppercase hex ('h'), three-digit octal ('o'), or text for any other m_binary value. convert and
 * convertAttribute return a string built by engine. convertElement writes directly to an XWriter,
 * so control bytes can be kept as processing instructions instead of being dropped.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Field producing arbitrary binary data.
 */
public class FBinary extends Field
{
    public String convert(char[] data, int start, int end) {
        return engine(data, start, end, m_binary);
    }

    static public String convert(String data, char binary) {
        return engine(data.toCharArray(), 0, data.length(), binary);
    }

    public String convertAttribute(char[] data, int start, int end) {
        return engine(data, start, end, m_binary);
    }

    /**
     * Hex, octal and text collect in sb and are written at the end; Base64 goes straight to the
     * writer.
     */
    public void convertElement(XWriter xw, char[] data, int start, int end) throws Exception {
        StrBuilder sb = new StrBuilder(end - start);

        switch (m_binary) {
        case 'b': {
            int f;
            byte[] bbuf = new byte[end - start];
            for (f = start; f < end; f++) bbuf[f - start] = (byte)(((int)data[f]) & 0xff);
            char[] cbuf = com.ellefen.xmlconverter.utilities.Base64.toBase64(bbuf, 0, bbuf.length);
            xw.characters(cbuf, 0, cbuf.length);
            break;
        }
        case 'h':
            for (int f = start; f < end; f++) {
                // Adding 256 before masking leaves the low byte unchanged, e.g. 0xA5 becomes "A5".
                char c = (char)((int)(data[f]) + 256 & 0xff);
                sb.append("0123456789ABCDEF".charAt((c & 0xf0) >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 0x0f));
            }
            break;
        case 'o':
            for (int f = start; f < end; f++) {
                char c = (char)((int)(data[f]) + 256 & 0xff);
                // Three octal digits per byte; the first is only 0 to 3 because it holds the top
                // two bits, e.g. 0xFF gives "377".
                sb.append((char)('0' + ((c & 0xc0) >> 6)));
                sb.append((char)('0' + ((c & 0x38) >> 3)));
                sb.append((char)('0' + (c & 0x07)));
            }
            break;
        default:
            for (int f = start; f < end; f++) {
                char c = (char)((int)(data[f]) + 256 & 0xff);
                // Pending text is flushed before each processing instruction, so the output keeps
                // the byte order.
                if (c < 0x20 && c != 0x09 && c != 0x0a && c != 0x0d) {
                    if (sb.length() > 0) {
                        xw.characters(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    xw.processingInstruction("binary", Character.toString(c));
                }
                else sb.append(c);
            }
            break;
        }

        if (sb.length() > 0) xw.characters(sb.toString());
    }

    /**
     * The first switch only sizes the builder: two chars per byte for hex, three for octal, four
     * otherwise.
     */
    static private String engine(char[] data, int start, int end, char binary)
    {
        int f = end - start;
        switch (binary) {
        case 'b': f = -4; break;
        case 'h': f <<= 1; break;
        case 'o': f *= 3; break;
        default:  f <<= 2; break;
        }
        StrBuilder sb = new StrBuilder(f + 4);

        int c;
        switch (binary) {
        case 'b':
            byte[] bbuf = new byte[end - start];
            for (f = start; f < end; f++) bbuf[f - start] = (byte)(((int)data[f]) & 0xff);
            char[] cbuf = com.ellefen.xmlconverter.utilities.Base64.toBase64(bbuf, 0, bbuf.length);
            return String.copyValueOf(cbuf);
        case 'h':
            for (f = start; f < end; f++) {
                c = (int)(data[f]) + 256 & 0xff;
                sb.append("0123456789ABCDEF".charAt((c & 0xf0) >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 0x0f));
            }
            break;
        case 'o':
            for (f = start; f < end; f++) {
                c = (int)(data[f]) + 256 & 0xff;
                sb.append((char)('0' + ((c & 0xc0) >> 6)));
                sb.append((char)('0' + ((c & 0x38) >> 3)));
                sb.append((char)('0' + (c & 0x07)));
            }
            break;
        default:
            for (f = start; f < end; f++) {
                c = (int)(data[f]) + 256 & 0xff;
                // Unlike convertElement, control bytes other than tab, LF and CR are dropped here.
                if (c >= 0x20 || c == 0x09 || c == 0x0a || c == 0x0d) sb.append((char) c);
            }
            break;
        }
        return sb.toString();
    }
}
