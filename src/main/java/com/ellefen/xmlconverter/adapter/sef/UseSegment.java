/*
 * Records one segment's use inside a parent table as a Child. Its name is uppercased, and the
 * count, requirement and marked flags, ordinal, position and table number are all fixed at
 * construction.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;

class UseSegment implements Child {

	private String m_name; // Segment name.
	private int m_count; // Count column.
	private char m_require; // Requirement indicator.
	private Parent m_parent; // Parent table.
	private int m_ordinal; // Ordinal position in table.
	private int m_position; // X12 position number.
	private int m_table; // Detail table or Header/Trailer.
	private char m_marked; // Marked/Un-marked flag.

	UseSegment(Parent parent,
	           String name,
	           int count,
	           char require,
	           int ordinal,
	           int position,
	           int table,
	           char marked) {
		m_parent = parent;
		m_name = name.toUpperCase();
		m_count = count;
		m_require = require;
		m_ordinal = ordinal;
		m_position = position;
		m_table = table;
		m_marked = marked;
	}

	public String getName() {
		return m_name;
	}

	public int getCount() {
		return m_count;
	}

	public char getRequire() {
		return m_require;
	}

	public Parent getParent() {
		return m_parent;
	}

	public int getOrdinal() {
		return m_ordinal;
	}

	public int getPosition() {
		return m_position;
	}

	public int getTable() {
		return m_table;
	}

	public char getMarked() {
		return m_marked;
	}

	/**
	 * A segment counts as not used only when its marked flag is '.'; any other character,
	 * including a blank, means used.
	 */
	public boolean getNotUsed() {
		return m_marked == '.';
	}

	/**
	 * Only requirement 'M' counts as required; every other indicator reads false.
	 */
	public boolean getRequired() {
		return getRequire() == 'M';
	}

	void generate(XWriter xw) throws Exception {
	}
}
