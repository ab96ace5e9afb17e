package com.ellefen.xmlconverter.adapter.flat.field;

/**
 * Field containing an integer value represented by a single byte (signed or unsigned).
 */
public class FByte extends Field
{
    public String convert(char[] data, int start, int end)
    {
        if (end - start < 1) return "";

        int b = ((int)data[start]) & 0xff;
        // Signed mode reads the byte as two's complement, e.g. 0xFF gives -1.
        if (m_signed && b > 0x7f) b -= 256;

        String v = new String();
        v += b;

        return rescaleNumber(v, m_scale);
    }
}
