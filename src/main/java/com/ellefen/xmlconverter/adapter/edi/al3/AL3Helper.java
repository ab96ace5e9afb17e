/*
 * Provides the AL3 dialect's singleton helper with its code, name, data types and addresses;
 * addresses without a sub-position come from a per-position cache.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;

import java.util.HashMap;
import java.util.Map;

public class AL3Helper extends DialectHelper {
	private static final AL3Helper INSTANCE = new AL3Helper();
	protected AL3Helper() {}
	public static AL3Helper getInstance() {
		return INSTANCE;
	}

	protected char getCode() {
		return 'A';
	}
	protected String getName() {
		return "AL3";
	}

	/**
	 * rep1, rep2 and tri are ignored. With sub 0 every caller shares one cached instance per
	 * position; otherwise a new AL3Address is built.
	 */
	public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
		if (sub == 0) return getCachedAddress(pos);
		return new AL3Address(pos,sub);
	}

	public DataType[] getDataTypes() {
		return AL3DataType.values();
	}

	private Map<Integer,AL3Address> m_addresses = new HashMap<Integer,AL3Address>();

	// reuses one address per position, creating it on first use
	protected synchronized AL3Address getCachedAddress(int pos) {
		Integer key = Integer.valueOf(pos);
		AL3Address address = m_addresses.get(key);
		if (address == null) {
			address = new AL3Address(pos);
			m_addresses.put(key,address);
		}
		return address;
	}
}
