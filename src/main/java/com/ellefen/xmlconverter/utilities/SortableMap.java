/*
 * A TreeMap keeping keys in natural order; the copy constructor loads an existing map into that
 * order.
 */
package com.ellefen.xmlconverter.utilities;

import java.util.Map;
import java.util.TreeMap;

public class SortableMap<K,V> extends TreeMap<K,V> {
	private static final long serialVersionUID = 5666178022154734182L;
	public SortableMap() {
		
	}
	public SortableMap(Map<K,V> map) {
		super(map);
	}
	public void sort() {
		
	}
}
