/*
 * Holds one token's value with its runtype, address, column span and comment. An optional backmap
 * address, once set, replaces the address in getBackmapAddress and in the isDataToken test. A
 * non-literal CargoRuntype with a positive XML position rewrites the stored address.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.cargo.CargoAddress;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;

public class TokenImpl implements Token {

	public TokenImpl(Runtype rt, Address address, String value) {
		// With no column span given, the offset is -1 and the end column is 0.
		this(rt,address,value,-1,0);
	}

	public TokenImpl(Address address, String value) {
		// The address doubles as the runtype only when it is one; otherwise the runtype is null.
		this(address instanceof Runtype ? (Runtype) address : null,address,value,-1,0);
	}

	public TokenImpl(Address address, String value, int offset, int endCol) {
		this(address instanceof Runtype ? (Runtype) address : null,address,value,offset,endCol);
	}

	public TokenImpl(Runtype rt, Address address, String value, int offset, int endCol) {
		m_value = value;
		m_offset = offset;
		m_endCol = endCol;
		m_rt = rt;
		// A null address falls back to the runtype.
		m_address = address==null ? rt : address;
		if (rt instanceof CargoRuntype && !rt.isLiteral()) {
			CargoRuntype crt = (CargoRuntype) rt;
			if (crt.getXmlPos() > 0) {
				// Position and sub come from the runtype, while getRep1 comes from the address
				// chosen above, which is non-null here because rt is.
				m_address = new CargoAddress(crt.getXmlPos(),crt.getXmlSub(),m_address.getRep1());
			}
		}
	}

	protected TokenImpl() {}

	public void updateAddress(Address address)	{
		m_address = address;
	}

	public void setValue(String value) {
		m_value=value;
	}

	public String getValue() {
		return m_value;
	}

	public void setComment(String comment) {
		m_comment = comment;
	}

	public String getComment() {
		// An empty comment reads back as null, like an unset one.
		return (m_comment==null || m_comment.length()==0) ? null : m_comment;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getStartCol() {
		return m_offset;
	}

	public int getEndCol() {
		return m_endCol;
	}

	public Address getAddress() {
		return m_address;
	}

	public Runtype getRuntype() {
		return m_rt;
	}

	public void setBackmapAddr(Address address) {
		m_backmap = new AddressBackmap(address);
	}

	public void setBackmapAddr(int[] address) {
		m_backmap = new AddressBackmap(address);
	}

	public Address getBackmapAddress() {
		return (m_backmap==null) ?
			m_address :
			m_backmap;
	}

	public boolean isDataToken() {
		return getBackmapAddress().isDataToken(this);
	}

	private String m_value;
	private Address m_address;
	private Address m_backmap;
	private int m_offset;
	private int m_endCol;
	private Runtype m_rt;
	private String m_comment;

	public static Address AddressNull = new AddressBackmap();
}
