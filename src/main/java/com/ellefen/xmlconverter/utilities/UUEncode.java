package com.ellefen.xmlconverter.utilities;

import java.io.IOException;

public class UUEncode {
    /** 
    * Encodes a binary buffer into uuencoded characters.  Each output line
    * holds at most 45 input bytes, starts with a length character and is
    * terminated by the given end of line string.
    *
    * @param bbuf the binary buffer to be uuencoded
    *
    * @param offset is buffer offset into the binary buffer's data to 
    * be uucoded
    *
    * @param length the length in bytes of the binary buffer's data to
    * be uuencoded
    *
    * @param eol is the end of line string
    *
    * @return the resulting uuencoded characters.
    */
    public static char[] uuencode(byte[] bbuf, int offset, int length, String eol) {
        int rows, i, e, o;
 
        rows = (length + 45 - 1) / 45;
        char[] cbuf = new char[rows+(rows*eol.length())+(((length+3-1)/3)*4)];
        for(i = offset, e = offset+length, o = 0; i < e;) {
            int n, linelen;
 
            linelen = Math.min(45, e - i);
            cbuf[o++] = (char)(32 + linelen);
            for(n = linelen; n > 0; n -= 3) {
                int b0, b1, b2, a0, a1, a2, a3;
 
                b0 = bbuf[i++];
                b1 = (i < e) ? bbuf[i++]&0xFF : 256;
                b2 = (i < e) ? bbuf[i++]&0xFF : 256;
 
                a0 = (b0 >> 2)&0x3F;
                a1 = ((b0 << 4)|((b1>>4)&0x0F))&0x3F;
                a2 = ((b1 << 2)|((b2>>6)&0x03))&0x3F;
                a3 = b2&0x3F;
 
                cbuf[o++] = (char)(32 + a0);
                cbuf[o++] = (char)(32 + a1);
                if (b1 != 256)
                    cbuf[o++] = (char)(32 + a2);
                if (b2 != 256)
                    cbuf[o++] = (char)(32 + a3);
            }
            eol.getChars(0, eol.length(), cbuf, o); 
            o += eol.length();
        }
        if (o < cbuf.length) {
            char[] old_cbuf = cbuf;
            cbuf = new char[o];
            System.arraycopy(old_cbuf, 0, cbuf, 0, o);
        }
        return cbuf;
    }

    /**
     * Thrown when uuencoded data cannot be decoded.
     */
    public static class UUDecodingException extends IOException {
    /** serial version UID  for this class. */
    static final private long serialVersionUID = 3615446688208388807L;
    /**
     * The property variable which specifies 
     * the character index where the error was detected.
     * 
     */
    private int m_offset;

    /**
         * The property variable which specifies 
         * the invalid character detected.
         */
    private char m_invalidCharacter;

    /**
     * Default constructor for this class. 
     */
    public UUDecodingException() {
    }
    /**
     * This constructor takes a detailed message and a cause.
     * @param msg the detail message associated with this exception is
     * described by this parameter.
     * @param cause the cause of this exception
         */
    public UUDecodingException(String msg, Throwable cause) {
            super(msg);
            super.initCause(cause);
    }
    /**
     * This constructor takes a detailed message, the character
     * index at which the error was detected, and the character.
     *
     * @param msg is the detailed message associated with this exception
     * @param offset is the character index at which the error was detected
     * @param ch is the invalid character, or a negative value if none
     *
     */
    public UUDecodingException(String msg, int offset, int ch) {
        super(msg);
        m_offset = offset;
        if (ch > -1) {
            m_invalidCharacter = (char)ch;
        }
    }
    
    public UUDecodingException(Throwable cause) {
            super.initCause(cause);
    }
    /**
     * This method returns the character index into the encoded buffer passed
     * to the uudecode API which caused this exception.
     *
     * @return Character index into the encoded buffer which caused this exception.
     */
    public int getOffset() {
        return m_offset;
    }
    
    public void setOffset(int offset) {
        m_offset = offset;
    }
   
    /**
         * This method returns the invalid character which caused this exception.
         *
         * @return The invalid character.
         */
    public char getInvalidCharacter() {
        return m_invalidCharacter;
    }
        
         /**
         * This method sets the invalid character which caused this exception.
         *
         * @param invalidCharacter The invalid character.
         */
    public void setInvalidCharacter(char invalidCharacter) {
        m_invalidCharacter = invalidCharacter;
    }
    
}

    public static byte[] uudecode(char[] cbuf, int offset, int length) throws UUDecodingException  {
    int i, e, o;
    byte[] bbuf = new byte[length];
 
    for(i = offset, e = offset+length, o = 0; i < e;) {
        int n, linelen;
 
        if ("\r\n".indexOf(cbuf[i]) != -1) {
            i++;
            continue;
        }
        linelen = cbuf[i]-32;
        if ((linelen < 0) || (linelen > 45) || ((i+(linelen*4+2)/3) >= e)) {
            throw new UUDecodingException(
            Translate.format("io.uuencode!1"), i, cbuf[i]);
        }
        i += 1;
        for(n = linelen; n > 0;) {
            char b0, b1, b2;
            char a0, a1, a2, a3;
 
            a0 = (char)(cbuf[i++] - 32);
            n  = n - 1;
            if (n >= 0) {
                a1 = (char)(cbuf[i++] - 32);
                n  = n - 1;
            } else {
                a1 = 0;
            }
            if (n >= 0) {
                a2 = (char)(cbuf[i++] - 32);
                n  = n - 1;
            } else {
                a2 = 256;
            }
            if (n >= 0) {
                a3 = (char)(cbuf[i++] - 32);
            } else
                a3 = 256;
 
            b0 = (char)(((a0<<2)&0xFC)|((a1>>4)&0x03));
            b1 = (char)(((a1<<4)&0xF0)|((a2>>2)&0x0F));
            b2 = (char)(((a2<<6)&0xC0)|((a3>>0)&0x3F));
            bbuf[o++] = (byte)b0;
            if (a2 != 256)
                bbuf[o++] = (byte)b1;
            if (a3 != 256)
                bbuf[o++] = (byte)b2;
        }
    }
    if (o < bbuf.length) {
        byte[] old_bbuf = bbuf;
        bbuf = new byte[o];
        System.arraycopy(old_bbuf, 0, bbuf, 0, o);
    }
    return bbuf;
    }
}
