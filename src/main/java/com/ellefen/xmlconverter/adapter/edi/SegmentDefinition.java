/*
 * Holds one segment's dictionary entry as a string array: long name, description, validation,
 * pattern, layout, flags, then numbered steps. It converts between three forms: property entries
 * keyed segment or segment.key, a length-prefixed UTF-8 binary, and a properties-style text
 * listing. Building runs convertPropertiesToCollection, then addStep per entry, then
 * compileSegmentToBinary per segment inside convertPropertiesToBinary. Reading back,
 * convertBinaryToCollection wraps each segment's bytes, and the first getter call decodes them
 * into the array.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Element;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class SegmentDefinition {

	public SegmentDefinition() {
		m_bbuf = null;
		m_build = null;
	}

	public SegmentDefinition(byte[] bbuf) {
		m_bbuf = bbuf;
		m_build = null;
	}

	/**
	 * Decoded or assembled fields, indexed by the slot constants below; steps start after FLAGS.
	 */
	private String[] m_build = null;
	private byte[] m_bbuf = null;
	/**
	 * Read or write cursor into m_bbuf, shared by number and string when decoding and by the
	 * append methods when compiling.
	 */
	private int m_hwm;
	private static int LONG_NAME = 0;
	private static int DESCRIPTION = 1;
	private static int VALIDATION = 2;
	private static int PATTERN = 3;
	private static int LAYOUT = 4;
	private static int FLAGS = 5;
	/**
	 * BIAS equals FLAGS, so step n sits in slot n+5, and step 1 lands in slot 6, just past the
	 * flags.
	 */
	private static int BIAS = 5;
	static final String s_encoding = "UTF-8";

	public String getLongName() {
		reconstituteBinaryToArray();
		return m_build[LONG_NAME];
	}

	public String getDescription() {
		reconstituteBinaryToArray();
		return m_build.length > DESCRIPTION ? m_build[DESCRIPTION] : null;
	}

	public String getValidation() {
		reconstituteBinaryToArray();
		return m_build.length > VALIDATION ? m_build[VALIDATION] : null;
	}

	private Pattern m_pattern = null;

	public Pattern getPattern() {
		reconstituteBinaryToArray();
		return m_build.length > PATTERN ? m_pattern : null;
	}

	public String getLayout() {
		reconstituteBinaryToArray();
		return m_build.length > LAYOUT ? m_build[LAYOUT] : null;
	}

	public com.ellefen.xmlconverter.meta.Segment.Modifier getSegmentFlag() {
		reconstituteBinaryToArray();
		String flags = m_build.length > FLAGS ? m_build[FLAGS] : null;
		if (flags == null || flags.length() == 0)
			return null;
		return com.ellefen.xmlconverter.meta.Segment.Modifier.toSegmentModifier(flags.charAt(0));
	}

	public Element.Modifier[] getElementFlags() {
		reconstituteBinaryToArray();
		// Character 0 of the flags gives the segment modifier and each later character one element
		// modifier, so a three-character string yields a two-entry array from characters 1 and 2.
		String flags = m_build.length > FLAGS ? m_build[FLAGS] : null;
		if (flags == null || flags.length() <= 1)
			return null;
		Element.Modifier[] ems = new Element.Modifier[flags.length() - 1];
		for (int pos = 1; pos < flags.length(); pos++) {
			ems[pos - 1] = Element.Modifier.toElementModifierFromCode(flags.charAt(pos));
		}
		return ems;
	}

	public String getFlags() {
		reconstituteBinaryToArray();
		return m_build.length > FLAGS ? m_build[FLAGS] : null;
	}

	public String getStep(int step) {
		reconstituteBinaryToArray();
		// Steps count from 1; with an array of length 8, step 2 returns slot 7 and step 3 returns
		// null.
		if (step >= 1 && step + BIAS < m_build.length)
			return m_build[step + BIAS];
		return null;
	}

	/**
	 * Decodes only once: clearing m_bbuf makes later calls return the array as built. Compiling
	 * writes null fields as empty strings, so here empty description, validation, layout, flags
	 * and pattern turn back into null, though the long name stays empty. A present pattern is
	 * compiled with DOTALL, as addStep does.
	 */
	private synchronized String[] reconstituteBinaryToArray() {
		if (m_bbuf == null)
			return m_build;
		m_hwm = 0;
		m_build = new String[number()];
		for (int slot = 0; slot < m_build.length; slot++) {
			m_build[slot] = string();
		}
		m_bbuf = null;

		if (m_build.length > DESCRIPTION && m_build[DESCRIPTION].length() == 0)
			m_build[DESCRIPTION] = null;
		if (m_build.length > VALIDATION && m_build[VALIDATION].length()==0)
			m_build[VALIDATION] = null;
		if (m_build.length > LAYOUT && m_build[LAYOUT].length() == 0)
			m_build[LAYOUT] = null;
		if (m_build.length > FLAGS && m_build[FLAGS].length() == 0)
			m_build[FLAGS] = null;
		if (m_build.length > PATTERN && m_build[PATTERN].length() == 0)
			m_build[PATTERN] = null;
		if (m_build.length > PATTERN && m_build[PATTERN] != null)
			m_pattern = Pattern.compile(m_build[PATTERN], Pattern.DOTALL);

		return m_build;
	}

	// reads a big-endian 16-bit value from the binary buffer
	private short number() {
		return (short)((m_bbuf[m_hwm++] & 0xff) << 8 | (m_bbuf[m_hwm++] & 0xff));
	}

	/**
	 * Each string is a two-byte length followed by that many UTF-8 bytes.
	 */
	private String string() {
		int size = number();
		String s;
		try {
			s = new String(m_bbuf, m_hwm, size, s_encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		m_hwm += size;
		return s;
	}

	// layout: segment count, then per segment a one-byte name length, the name,
	// a two-byte length and the compiled segment bytes
	public static byte[] convertPropertiesToBinary(Bag xsb) {
		Map<String, SegmentDefinition> map = convertPropertiesToCollection(xsb);
		Iterator<Map.Entry<String,SegmentDefinition>> it = map.entrySet().iterator();
		// Starts at 2 for the segment count. A key of length 3 whose compiled form has 40 bytes
		// adds 1+3+2+40 = 46.
		int altogether = 2;
		while (it.hasNext()) {
			Map.Entry<String,SegmentDefinition> me = it.next();
			String k = me.getKey();
			SegmentDefinition sd = me.getValue();
			// The first pass compiles every segment so the total size is known before the buffer
			// is allocated; the second pass writes entries from the same unchanged map.
			sd.compileSegmentToBinary();
			altogether += 1 + k.length() + 2 + sd.compiled().length;
		}
		it = map.entrySet().iterator();
		byte[] bbuf = new byte[altogether];
		int hwm = 0;
		bbuf[hwm++] = (byte)(map.size() >> 8);
		bbuf[hwm++] = (byte)(map.size() & 0xff);
		while (it.hasNext()) {
			Map.Entry<String,SegmentDefinition> me = it.next();
			String k = me.getKey();
			SegmentDefinition sd = me.getValue();
			// The key length takes one byte and each key character is written as a single byte,
			// which convertBinaryToCollection reads back the same way.
			bbuf[hwm++] = (byte)k.length();
			for (int i = 0; i < k.length(); i++) {
				bbuf[hwm++] = (byte)k.charAt(i);
			}
			bbuf[hwm++] = (byte)(sd.compiled().length >> 8);
			bbuf[hwm++] = (byte)(sd.compiled().length & 0xff);
			System.arraycopy(sd.compiled(), 0, bbuf, hwm, sd.compiled().length);
			hwm += sd.compiled().length;
		}
		return bbuf;
	}

	/**
	 * A null key sets the long name, and D, V, P, L and F set their fields. Any other key starting
	 * with an uppercase letter is dropped. Anything else is parsed as a step number, so key "3"
	 * fills slot 8, and a number below 1 is rejected. A key that is neither a letter nor a number
	 * makes parseInt throw.
	 */
	private void addStep(String key, String value) {
		if (m_build == null) {
			m_build = new String[1];
			m_bbuf = null;
		}
		if (key == null)
			putStep(LONG_NAME, value);
		else if (key.equals("D"))
			putStep(DESCRIPTION, value);
		else if (key.equals("V"))
			putStep(VALIDATION, value);
		else if (key.equals("P")) {
			putStep(PATTERN, value);
			if (!AdapterHelpers.isEmpty(value))
				m_pattern = Pattern.compile(value, Pattern.DOTALL);
		}
		else if (key.equals("L"))
			putStep(LAYOUT, value);
		else if (key.equals("F"))
			putStep(FLAGS, value);
		else if ((key.charAt(0) >= 'A' && key.charAt(0) <= 'Z'))
			;//other letter keys are ignored
		else {
			int slot = Integer.parseInt(key);
			if (slot < 1)
				throw new IllegalArgumentException("Segment.slot cannot be \"" + key + "\"");
			putStep(slot + BIAS, value);
		}
	}

	private void putStep(int slot, String value) {
		// Grows the array to exactly slot+1 and copies the old entries, so skipped slots stay
		// null.
		if (m_build.length <= slot) {
			String[] old = m_build;
			m_build = new String[slot+1];
			System.arraycopy(old, 0, m_build, 0, old.length);
		}
		m_build[slot] = value;
	}

	/**
	 * Trailing null slots are dropped first: an array ending in slot 6 with slot 7 null gives used
	 * = 7. A null among the steps before that point is rejected, while null fixed fields are
	 * written as empty strings. The buffer starts at 1000 bytes, grows as needed, and is trimmed
	 * to the written length at the end.
	 */
	private void compileSegmentToBinary() {
		short used;
		for (used = (short)m_build.length; used > 0 && m_build[used-1] == null; used--)
			;
		for (int slot = BIAS+1; slot < used; slot++)
			if (m_build[slot] == null)
				throw new IllegalArgumentException("Slot " + slot + " cannot be null");
		m_bbuf = new byte[1000];
		m_hwm = 0;
		append(used);
		for (int slot = 0; slot < used; slot++)
			append(m_build[slot] == null ? "" : m_build[slot]);
		m_bbuf = sizeto(m_bbuf, m_hwm);
	}

	private byte[] compiled() {
		return m_bbuf;
	}

	private void append(String s) {
		byte[] b;
		try {
			b = s.getBytes(s_encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); //shouldn't be possible to happen
		}
		needed(2 + b.length);
		append((short)b.length);
		System.arraycopy(b, 0, m_bbuf, m_hwm, b.length);
		m_hwm += b.length;
	}

	private void append(short s) {
		needed( 2);
		m_bbuf[m_hwm++] = (byte)(s >> 8 & 0xff);
		m_bbuf[m_hwm++] = (byte)(s & 0xff);
	}

	private void needed(int needed) {
		if (m_hwm + needed <= m_bbuf.length)
			return;
		// Grows to twice the size required, so repeated appends seldom reallocate.
		m_bbuf = sizeto(m_bbuf, (m_hwm + needed) << 1);
	}

	private static byte[] sizeto(byte[] bbuf, int newSize) {
		// Returns the same array when no change in length is needed; otherwise copies as many
		// bytes as fit.
		if (bbuf.length == newSize)
			return bbuf;
		byte[] bnew = new byte[newSize];
		System.arraycopy(bbuf, 0, bnew, 0, Math.min(bbuf.length, bnew.length));
		return bnew;
	}

	public static Map<String, SegmentDefinition> convertPropertiesToCollection(Bag xsb) {
		Map<String, SegmentDefinition> map = new HashMap<String, SegmentDefinition>();
		Iterator<Map.Entry<String, Object>> entries = xsb.entryIterator();
		while (entries.hasNext()) {
			Map.Entry<String,Object> me = entries.next();
			// Parts 1 and 2 of the dotted key, as Str.nth returns them, give the segment and the
			// field or step key passed to addStep.
			String k1 = Str.nth(me.getKey(), 1, '.');
			String k2 = Str.nth(me.getKey(), 2, '.');
			String v = (String)me.getValue();
			SegmentDefinition sd = map.get(k1);
			if (sd == null)
				map.put(k1, sd = new SegmentDefinition());
			sd.addStep(k2, v);
		}
		return map;
	}

	public static Map<String,SegmentDefinition> convertBinaryToCollection(byte[] bbuf) {
		Map<String,SegmentDefinition> map = new HashMap<String,SegmentDefinition>();
		int hwm = 0;
		// Mirrors the layout written by convertPropertiesToBinary. Each segment's bytes are copied
		// into their own array and are decoded only when a getter is first called.
		int segs = (bbuf[hwm++] & 0xff) << 8 | (bbuf[hwm++] & 0xff);
		for (int i = 0; i < segs; i++) {
			char[] cb = new char[bbuf[hwm++] & 0xff];
			for (int j = 0; j < cb.length; j++)
				cb[j] = (char)bbuf[hwm++];
			int size = (bbuf[hwm++] & 0xff) << 8 | (bbuf[hwm++] & 0xff);
			byte[] bb = new byte[size];
			System.arraycopy(bbuf, hwm, bb, 0, size);
			hwm += size;
			map.put(new String(cb), new SegmentDefinition(bb));
		}
		return map;
	}

	/**
	 * Segments are visited in sorted order and the LinkedHashSet keeps that order. With details,
	 * each segment is followed by one entry per present field and then by steps numbered from 1 up
	 * to the first missing one.
	 */
	public static Set<String> convertCollectionToSet(Map<String, SegmentDefinition> map, boolean details) {
		Set<String> set = new LinkedHashSet<String>();
		TreeSet<String> ts = new TreeSet<String>(map.keySet());
		for (String segment : ts) {
			SegmentDefinition sd = map.get(segment);
			String n = sd.getLongName();
			if (n == null && segment.indexOf('-') > -1) {
				String s = segment.substring(0, segment.indexOf('-'));
				n = map.get(s).getLongName();
			}
			set.add(segment);
			if (details) {
				String d = sd.getDescription();
				String f = sd.getFlags();
				String l = sd.getLayout();
				String p = sd.getPattern() == null ? null : sd.getPattern().pattern();
				String v = sd.getValidation();
				if (d != null)
					set.add(segment + ".D");
				if (f != null)
					set.add(segment + ".F");
				if (l != null)
					set.add(segment + ".L");
				if (p != null)
					set.add(segment + ".P");
				if (v != null)
					set.add(segment + ".V");
				for (int step = 1; sd.getStep(step) != null; step++)
					set.add(segment+"."+step);
			}
		}
		return set;
	}

	public static void serializeCollectionToWriter(Writer w, Map<String, SegmentDefinition> map) throws IOException {
		TreeSet<String> ts = new TreeSet<String>(map.keySet());
		for (String segment : ts) {
			SegmentDefinition sd = map.get(segment);
			String n = sd.getLongName();
			// A segment with no long name whose key has a hyphen takes the name of the key before
			// the first hyphen, so "ABC-2" uses the name of "ABC".
			if (n == null && segment.indexOf('-') > -1) {
				String s = segment.substring(0, segment.indexOf('-'));
				n = map.get(s).getLongName();
			}
			String d = sd.getDescription();
			String f = sd.getFlags();
			String l = sd.getLayout();
			String p = sd.getPattern() == null ? null : sd.getPattern().pattern();
			String v = sd.getValidation();
			// The long name may be null only where no fallback applies; its line is then left out.
			if (n != null) {
				w.write(segment);
				w.write('=');
				w.write(escape(n));
				w.write("\r\n");
			}
			if (d != null) {
				w.write(segment);
				w.write(".D=");
				w.write(escape(d));
				w.write("\r\n");
			}
			if (f != null) {
				w.write(segment);
				w.write(".F=");
				w.write(escape(f));
				w.write("\r\n");
			}
			if (l != null) {
				w.write(segment);
				w.write(".L=");
				w.write(escape(l));
				w.write("\r\n");
			}
			if (p != null) {
				w.write(segment);
				w.write(".P=");
				w.write(escape(p));
				w.write("\r\n");
			}
			if (v != null) {
				w.write(segment);
				w.write(".V=");
				w.write(escape(v));
				w.write("\r\n");
			}
			String s;
			for (int step = 1; (s = sd.getStep(step)) != null; step++) {
				w.write(segment);
				w.write('.');
				w.write("" + step);
				w.write('=');
				w.write(escape(s));
				w.write("\r\n");
			}
		}
	}

	private static String escape(String s) {
		StrBuilder sb = new StrBuilder(s.length() + 20);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				sb.append("\\\\");
			else if (c >= 0x20 && c < 0x7f)
				sb.append(c);
			else
				sb.append("\\u").append(Numbers.toString(c, 16, 4));
		}
		// The lengths match only when nothing was escaped, so the original string is returned
		// unchanged.
		if (sb.length() == s.length())
			return s;
		return sb.toString();
	}
}
