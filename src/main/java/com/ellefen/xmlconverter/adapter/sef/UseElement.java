/*
 * Holds one element's usage entry. The name is uppercased on construction, alongside ordinal,
 * requirement and marked flags, repeat count and optional minimum and maximum.
 */
package com.ellefen.xmlconverter.adapter.sef;

class UseElement {

	private String m_name;
	private int m_ordinal;
	private char m_required;
	private int m_repeat;
	/**
	 * Boxed, so null is allowed for either bound.
	 */
	private Integer m_minimum;
	private Integer m_maximum;
	private char m_marked;

	UseElement(String name, int ordinal, char required, int repeat, Integer minimum, Integer maximum, char marked) {
		m_name = name.toUpperCase();
		m_ordinal = ordinal;
		m_required = required;
		m_repeat = repeat;
		m_minimum = minimum;
		m_maximum = maximum;
		m_marked = marked;
	}

	Integer getMaximum() {
		return m_maximum;
	}

	Integer getMinimum() {
		return m_minimum;
	}

	String getName() {
		return m_name;
	}

	int getOrdinal() {
		return m_ordinal;
	}

	int getRepeat() {
		return m_repeat;
	}

	char getRequired() {
		return m_required;
	}

	char getMarked() {
		return m_marked;
	}
}
