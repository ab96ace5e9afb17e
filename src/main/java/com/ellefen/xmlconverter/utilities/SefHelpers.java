/*
 * Escapes text for Cp1252 output with backslash-u escapes and guesses the charset of raw bytes
 * using juniversalchardet. Both detectCharset methods feed bytes to a UniversalDetector whose
 * listener, CharsetResult, records the reported name. The result is null when nothing was
 * detected.
 */
package com.ellefen.xmlconverter.utilities;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class SefHelpers {
	/**
	 * Listener that keeps the detector's reported charset; a name the JVM cannot load leaves the
	 * field null, because report swallows the failure.
	 */
	private static class CharsetResult implements CharsetListener {
		private Charset charset = null;
		/*
		 * @see org.mozilla.universalchardet.CharsetListener#report(java.lang.String)
		 */
		public void report(String name) {
			try {
				charset = Charset.forName(name);
			} catch (Throwable t) {
			}
		}
	}

	private static final String NOT_CP1252 = "\\u";
	private static final String MUST_ESCAPE = "\\,";

	public static String carefulSefCp1252Escaper(final String input, String extra) {
		StrBuilder sb = new StrBuilder(input.length() * 6);
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Control characters below 32, backslash, comma and any char in extra are always
			// escaped.
			boolean literal = c >= 32 && (extra + MUST_ESCAPE).indexOf(c) == -1;
			// A literal '?' skips the encoding test, since it encodes to byte 63 and would look
			// unmappable.
			if (literal && c != '?') {
				byte[] bbuf;
				try {
					bbuf = new String(new char[] { c }).getBytes("Cp1252");
				} catch (UnsupportedEncodingException uee) {
					bbuf = new byte[0];
				}
				// getBytes substitutes '?' (63) for chars Cp1252 cannot map, so a single byte
				// other than 63 means the char is representable.
				literal = bbuf.length == 1 && bbuf[0] != 63; // 63 is '?'
			}
			if (literal) {
				sb.append(c);
			} else {
				sb.append(NOT_CP1252).append(Numbers.toString(c, -16, 4));
			}
		}
		return (sb.toString());
	}

	public static Charset detectCharset(InputStream is) {
		CharsetResult cl = new CharsetResult();
		UniversalDetector ud = new UniversalDetector(cl);
		byte[] bbuf = new byte[4 * 1024];
		int got;

		try {
			// Stops at end of stream or once the detector has decided; a read error keeps whatever
			// was already fed.
			while ((got = is.read(bbuf)) > 0 && !ud.isDone())
				ud.handleData(bbuf, 0, got);
		} catch (IOException ioe) {
			// Ignore, just go with what we have
		} finally {
			// dataEnd makes the detector report its final guess; the stream is closed here, so
			// callers must not reuse it.
			ud.dataEnd();
			FileHelpers.closeQuietly(is);
		}
		return (cl.charset);
	}

	public static Charset detectCharset(byte[] bbuf) {
		CharsetResult cl = new CharsetResult();
		UniversalDetector ud = new UniversalDetector(cl);

		try {
			ud.handleData(bbuf, 0, bbuf.length);
		} finally {
			ud.dataEnd();
		}
		return (cl.charset);
	}
}
