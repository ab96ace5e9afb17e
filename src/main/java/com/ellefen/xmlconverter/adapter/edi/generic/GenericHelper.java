package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of extensions and runtypes for Generic.
 * @see DialectHelper
 */
public class GenericHelper extends DialectHelper {
	/**
	 * One helper per key, shared by all callers; getInstance is synchronized because this map is
	 * not.
	 */
	private static Map<String, GenericHelper> s_helpers = new HashMap<String, GenericHelper>();
	private String m_name;
	private int m_tagDigits;
	
	protected GenericHelper(String name) {
		m_name = name;
	}
	
	/**
	 * Get the dialect helper for the dialect with the given name.
	 * @param generic
	 * @param name The name of the dialect.
	 * @return the dialect helper
	 */
	public synchronized static GenericHelper getInstance(GENERIC generic, String name) {
		int toobig = generic.getEDI().getTooBig();
		int tagDigits = 2;
		if (toobig > 0) {
			// A positive too-big setting gives three-digit tags under a separate key, so "X" and
			// "X#3" never share a helper.
			name += "#3";
			tagDigits = 3;
		}
		GenericHelper gh = s_helpers.get(name);
		if (gh == null) {
			gh = new GenericHelper(name);
			gh.m_tagDigits = tagDigits;
			s_helpers.put(name, gh);
		}
		return gh;
	}

	protected char getCode() {
		return 'Z';
	}

	protected String getName() {
		return m_name;
	}
	
	protected int getTagDigits() {
		return m_tagDigits;
	}

	/**
	 * Creates the address for this dialect type.
	 * @param pos1
	 * @param rep1
	 * @param pos2
	 * @param rep2
	 * @param pos3
	 * @return the address
	 */
	public Address createAddress(int pos1, int rep1, int pos2, int rep2, int pos3) {
		// The sixth argument is 1 only when pos3 is positive and 0 otherwise.
		return new GenericAddress(pos1, rep1, pos2, rep2, pos3, pos3 <= 0 ? 0 : 1);
	}

	/**
	 * Returns the runtype subclasses.
	 */
	public DataType[] getDataTypes() {
		return GenericDataType.values();
	}
}
