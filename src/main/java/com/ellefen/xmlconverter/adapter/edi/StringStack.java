/*
 * Array-backed string stack that also allows indexed access and setting its depth directly; copy
 * returns a stack with its own array.
 */
package com.ellefen.xmlconverter.adapter.edi;

class StringStack {
	private String[] m_stack = new String[80];
	private int m_used = 0;

	void push(String item) {
		// When the stack is full, capacity doubles, so 80 slots become 160.
		if (m_stack.length == m_used) {
			String[] tmp = m_stack;
			m_stack = new String[tmp.length * 2];
			System.arraycopy(tmp, 0, m_stack, 0, tmp.length);
			tmp = null;
		}
		m_stack[m_used++] = item;
	}

	String swap(String item) {
		String tmp = m_stack[m_used - 1];
		m_stack[m_used - 1] = item;
		return tmp;
	}

	String pop() {
		return m_stack[--m_used];
	}

	String peek() {
		return m_stack[m_used - 1];
	}

	void set(int i, String item) {
		m_stack[i] = item;
	}

	String get(int i) {
		// Reading past the used depth returns an empty string.
		if (i >= m_used)
			return "";
		else
			return m_stack[i];
	}

	int size() {
		return m_used;
	}

	/**
	 * Growing past capacity reallocates exactly elems slots; newly exposed slots may hold null or
	 * stale entries.
	 */
	void size(int elems) {
		if (elems > m_stack.length) {
			String[] tmp = m_stack;
			m_stack = new String[elems];
			System.arraycopy(tmp, 0, m_stack, 0, tmp.length);
		}
		m_used = elems;
	}

	StringStack copy() {
		StringStack ss = new StringStack();
		ss.m_stack = new String[m_stack.length];
		System.arraycopy(m_stack, 0, ss.m_stack, 0, m_used);
		ss.m_used = m_used;
		return ss;
	}

}
