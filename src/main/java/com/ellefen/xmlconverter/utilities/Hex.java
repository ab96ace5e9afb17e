package com.ellefen.xmlconverter.utilities;

import java.io.UnsupportedEncodingException;

/**
 * A routine to hex encode/decode a string.
 * <code><pre>
 *      Hex hex = new Hex("mykey");
 *      String S = hex.convertToHex("some-string");
 *      String S2 = hex.convertFromHex(S);
 * </pre></code>
 */
public class Hex {

    /**
     * Only the first 8 characters form the key.
     */
    protected byte[] xckey = new byte[8];
    protected byte[] xcdx;
    protected int xcdcnt;
    protected String pwd;

    /**
     * @param password - a unique password
     */
    public Hex(String password) {
        // fall back to the default key when none or one that is too long is given
        if (password == null || xckey.length < password.length()) {
            final char P = (char) 0x50;
            final char p = (char) 0x70;
            password = "" + P + "e" + P + p + P + "i" + (new String("n"))
                    + "o";
        }

        // a password shorter than the key leaves the remaining key bytes zero
        for (int i = 0; i < xckey.length; i++)
        {
            // The cast keeps only the low 8 bits of each char.
            xckey[i] = i < password.length() ? (byte) password.charAt(i) : 0;
        }
        reset();
    }

    public void reset() {
        xcdx = new byte[16];

        int i, j;
        // j starts at a key-dependent slot 0..7 and wraps, so in 8 rounds it visits each slot once
        // and all 16 bytes of xcdx are filled.
        for (i = 0, j = (xckey[3] & 0x07); i < 8; ++i, ++j) {
            // wrap j around the key length
            if (j == 8) {
                j = 0;
            }

            // zero key bytes get a substitute value
            if (xckey[j] != 0) {
                xcdx[i] = (byte) ((xckey[j] + j) & 0x7f);
            } else {
                xcdx[i] = (byte) ((i + 17) & 0xff);
            }

            xcdx[j + 8] = (byte) ((xckey[(j + 3) & 0x07] ^ xcdx[i]) & 0x7f);
        }

        // Each encoded or decoded byte advances this counter and rewrites xcdx. Output therefore
        // depends on every byte since the last reset(), and decoding needs the same key starting
        // from the same state.
        xcdcnt = 0;
    }

    /**
     * encodes a string to utf-8 and encrypts the bytes
     * @param  plain the string to be converted,
     * @return converted the encrypted bytes
     */
    public byte[] convertToBinary(String plain) {
        if (plain == null || plain.length() == 0) {
            return new byte[0];
        }
        byte[] b;
        try
        {
            b = plain.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            return new byte[0];
        }

        for (int i = 0; i < b.length; i++) {
            b[i] = xcenc(b[i]);
        }

        return b;
    }

    /**
     * encodes a string to binary, then hex encodes the binary
     * @param  plain the string to be converted,
     * @return converted the hex-encoded string
     */
    public String convertToHex(String plain) {
        if (plain == null || plain.length() == 0) {
            return "";
        }

        byte[] bbuf = convertToBinary(plain);
        char[] cbuf = new char[bbuf.length << 1];
        int j = 0;
        for (int i = 0; i < bbuf.length; i++) {
            cbuf[j++] = "0123456789ABCDEF".charAt((bbuf[i] >> 4) & 0x0f);  // put high
            cbuf[j++] = "0123456789ABCDEF".charAt(bbuf[i] & 0x0f); // put low
        }

        return new String(cbuf);
    }

    /**
     * (decodes)decrypts a binary string
     * @param  binary binary string to be decoded
     * @return converted decoded string
     */
    public String convertFromBinary(byte[] binary) {
        if (binary == null || binary.length == 0) {
            return "";
        }
        for (int i = 0; i < binary.length; i++) {
            // Decodes in place, so the caller's array is overwritten.
            binary[i] = xcdec(binary[i]);
        }

        try {
            return new String(binary, "utf-8");
        } catch (UnsupportedEncodingException uee) {
            return "";
        }
    }

    /**
     * (decodes)decrypts a hexstring
     * @param  hex hex-encoded string to be decoded
     * @return converted decoded string
     */
    public String convertFromHex(String hex) {
        if (hex == null) {
            return "";
        }
        String s = hex.toUpperCase();
        // An odd-length string throws StringIndexOutOfBoundsException at its last digit.
        byte[] b = new byte[s.length() >> 1];
        int j = 0;
        for (int i = 0; i < s.length(); i += 2) {
            int b1 = s.charAt(i) - 0x0030;
            // Letters need 7 more subtracted: 'A' is 0x41 - 0x30 = 17, minus 7 = 10.
            if (b1 > 9) {
                b1 -= 0x7;
            }

            int b2 = s.charAt(i + 1) - 0x0030;
            if (b2 > 9) {
                b2 -= 0x7;
            }

            b[j++] = (byte) ((b1 * 16) + b2);
        }

        return convertFromBinary(b);
    }

    /*
     * Encode bytes
     */
    private byte xcenc(byte b) {
        // Only the low 4 bits of the counter pick the slot, so it cycles through all 16.
        int cnt = xcdcnt & 0x0f;
        int i, j;
        j = (cnt + xcdx[15 - cnt]) & 0x0f;
        i = xcdx[j] ^ b;

        // & binds tighter than ^, so this is b ^ (0x7f & (xcdx[j] + 67)), and the state is fed the
        // plain byte.
        xcdx[cnt] = (byte) (b ^ 0x7f & (xcdx[j] + 67));
        ++xcdcnt;

        return (byte) i;
    }

    // Decode
    private byte xcdec(byte b) {

        int cnt = xcdcnt & 0x0f;
        int i, j;
        j = (cnt + xcdx[15 - cnt]) & 0x0f;
        i = xcdx[j] ^ b;

        // This is the same update as in xcenc, using the recovered plain byte, so both sides keep
        // identical state.
        xcdx[cnt] = (byte) (i ^ 0x7f & (xcdx[j] + 67));
        ++xcdcnt;

        return (byte) i;
    }
}
