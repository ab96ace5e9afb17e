package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.SimpleAddress;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**	TokenTree represents a collection of EDI tokens. Numbering
  *	starts from 1. A null token, not just absent, may be entered.
  */


public abstract class TokenTree {

	public TokenTree(EDI edi) {
		m_edi=edi;
		// Slot 0 is never used; with 5 slots, positions 1 to 4 fit before growing.
		m_child = new Object[5];
		m_toobig = m_edi.getTooBig();
		// A zero limit from the EDI object means use the default: 255 for HL7, 100 otherwise.
		if (m_toobig==0)
			m_toobig = m_edi.getDialect() instanceof HL7?255:100;
	}

	public EDI getEDI() {
		return m_edi;
	}

	protected abstract TokenTree createSubTree();

	/**	Ensures that the array is large enough to accomodate
	  *	at least so many values	*/

	private void ensureCapacity(int i) {
		if (m_child.length<=i) {
			Object[] temp=m_child;
			// Grows to at least idx+1 so index idx is valid, doubling to keep repeated growth
			// cheap.
			m_child = new Object[Math.max(i+1,temp.length*2)];
			System.arraycopy(temp, 0, m_child, 0, temp.length);
		}
	}

	/**	Stores an EDI token at a position encoded in an Address
	  *	object clipped into an array.	*/

	public boolean newEDIToken(Token token) throws ConverterException {
		boolean toobig = false;
		int summed = 0;
		int[] array = token.getAddress().toArray();
		for (int i=0; i<array.length; i++) {
			// Any address part at or above the limit rejects the whole token; the sum of the parts
			// is passed to error 86 for the message.
			toobig |= array[i] >= m_toobig;
			summed += array[i];
		}
		if (toobig) {
			m_edi.error(86, new EDIContext(m_edi.getDialect().current(),token.getAddress()), ""+summed );
			return false;
		}
		// Tracking runs only for accepted tokens, before they are stored.
		track(token);
		putToken(array,0,array.length,token);
		return true;
	}

	/**	Stores an EDI token at a position encoded in an Address
	  *	object clipped into an array.	*/

	public void putToken(Token token) {
		int[] array = token.getAddress().toArray();
		putToken(array,0,array.length,token);
	}

	/**	Stores an EDI token at a position encoded in an Address
	  *	object clipped into an array.	*/

	public void putToken(Address address, Token token) {
		int[] array = address.toArray();
		putToken(array,0,array.length,token);
	}

	/**	Stores an EDI token at a position encoded in an Address
	  *	object clipped into an array, starting the array at
	  *	the named offset and using only so many positions of the
	  *	array.	*/

	protected void putToken(Address address, int offset, int count, Token token) {
		int[] array = address.toArray();
		putToken(array,offset,count,token);
	}

	/**	The put method for all the above.	*/

	protected void putToken(int[] address, int offset, int count, Token token) {
		// Address parts are 1-based; a zero or negative part where a level is required is a caller
		// error.
		if (offset>=count || address[offset]<=0)
			throw new IllegalArgumentException();
		int idx = address[offset];
		if (m_used<idx) {
			ensureCapacity(idx);
			m_used = idx;
		}
		// The address ends here when no parts remain or the next part is zero, so trailing zeros
		// mean this level.
		if (++offset>=count || address[offset]<=0) {
			// A leaf cannot replace a subtree; storing at a parent position fails.
			if (m_child[idx] instanceof TokenTree)
				throw new UnsupportedOperationException();
			m_child[idx]=token;
			// Storing null removes a token, so m_used shrinks back to the highest slot still
			// filled.
			if (token==null) {
				while (m_used>0 && m_child[m_used]==null) m_used--;
			}
		} else {
			if (!(m_child[idx] instanceof TokenTree))
				m_child[idx] = createSubTree();
			((TokenTree)m_child[idx]).putToken(address,offset,count,token);
			if (token==null) {
				// A subtree emptied by a null store is dropped, so size and parent stay accurate.
				if (((TokenTree)m_child[idx]).size()==0)
					m_child[idx] = null;
				while (m_used>0 && m_child[m_used]==null) m_used--;
			}
		}
	}

	public Object child(int index)
	{
		return m_child[index];
	}

	protected Token getToken(int[] address, int offset, int count) {
		if (offset>=count || address[offset]<=0)
			throw new IllegalArgumentException();
		int idx = address[offset];
		// Positions beyond m_used or never filled read as absent, not as errors.
		if (idx>m_used || m_child[idx]==null)
			return null;
		if (++offset>=count || address[offset]<=0) {
			// An address naming a subtree yields null, not the subtree.
			return m_child[idx] instanceof TokenTree ? null : (Token)m_child[idx];
		} else {
			return !(m_child[idx] instanceof TokenTree) ? 
				null :
				((TokenTree) m_child[idx]).getToken(address,offset,count);
		}
	}

	Token getToken(int idx) {
		return getToken(new int[] {idx},0,1);
	}

	/**	Retrieves an EDI token from a position encoded in an Address
	  *	object clipped into an array.	*/

	public Token getToken(int[] address) {
		return getToken(address,0,address.length);
	}

	/**	Retrieves an EDI token from a position encoded in an Address
	  *	object.	*/

	public Token getToken(Address address) {
		return getToken(address.toArray());
	}

	private TokenTree getSubTree(int[] address, int offset, int count) {
		if (address[offset]<=0)
			throw new IllegalArgumentException();
		int idx = address[offset];
		if (idx>m_used || m_child[idx]==null)
			return null;
		if (!(m_child[idx] instanceof TokenTree))
			return null;
		if (++offset>=count || address[offset]<=0)
			return (TokenTree) m_child[idx];
		else
			return ((TokenTree) m_child[idx]).getSubTree(address,offset,count);
	}

	TokenTree getSubTree(int idx) {
		return getSubTree(new int[] {idx},0,1);
	}

	/**	Returns the highest position that has a token in it.	*/

	public int size() {
		return m_used;
	}

	/**	Returns the highest position in a slot that has a token in it.	*/

	public int size(int idx) {
		return size(new int[] {idx},0,1);
	}

	protected int size(int[] address, int offset, int count) {
		if (address[offset]<=0)
			throw new IllegalArgumentException();
		int idx = address[offset];
		if (idx>m_used || m_child[idx]==null)
			return 0;
		if (!(m_child[idx] instanceof TokenTree))
			return 0;
		if (++offset>=count || address[offset]<=0)
			return ((TokenTree) m_child[idx]).m_used;
		else
			return ((TokenTree) m_child[idx]).size(address,offset,count);
	}

	/**	Returns true if token name given by address points to a subtree.	*/

	boolean parent(int[] address, int offset, int count) {
		return getSubTree(address,offset,count)!=null;
	}

	boolean parent(int idx) {
		return parent(new int[] {idx},0,1);
	}

	public boolean parent(Address address) {
		int[] x = address.toArray();
		int c;
		// ignore trailing zero positions of the address
		for(c=x.length; c>0 && x[c-1]==0; c--);
		return getSubTree(x, 0, c)!=null;
	}

	public int size(Address address) {
		int[] x = address.toArray();
		return size(x,0,x.length);
	}

	public boolean has(int[] address, int offset, int count) {
		return getToken(address,offset,count)!=null;
	}

	public boolean has(int idx) {
		return has(new int[] {idx},0,1);
	}

	public boolean has(int[] address) {
		return has(address,0,address.length);
	}

	/**	Tracks special value cases.	*/

	protected void track(Token token) {
		// Only the first null or empty value matters; the flags are never cleared.
		if (token==null)
			return;
		else if (token.getValue()==null)
			m_null=true;
		else if (token.getValue().length()==0)
			m_zero=true;
	}

	/**	Dumps the content of the array for debugging.	*/

	public void dump(String text) {
		StrBuilder sb = new StrBuilder();
		dump(text,sb,this,0,null);
		System.err.print(sb.toString());
	}

	private static void dump(String text, StrBuilder sb, TokenTree tree, int depth, String name) {
		// Slots run 1 to m_used, matching the 1-based layout; dotted names such as 2.3 show
		// nesting.
		for (int i=1; i<=tree.m_used; i++) {
			if (tree.m_child[i]==null)
				continue;
			else if (tree.m_child[i] instanceof TokenTree)
				dump(text, sb, (TokenTree) tree.m_child[i], depth+1, name==null ? ""+i : name+"."+i);
			else {
				sb.append(text);
				for (int j=0; j<depth; j++)
					sb.append("  ");
				sb.append((name==null ? "" : name+".")+i+": ");
				Token token = (Token) tree.m_child[i];
				if (token.getValue()==null)
					sb.append("null");
				else
					sb.append('"').append(token.getValue()).append('"');
				sb.append('\n');
			}
		}
	}

	/**	Gets all data values.	*/

	public abstract Map<Address,List<Token>> getAllValues();

	public void putOneValue(Map<Address,List<Token>> map, Address a, Token t) {
		// A null key falls back to a copy of the token's own address, grouping tokens by where
		// they sit.
		if (a==null) a = new SimpleAddress(t.getAddress());
		List<Token> l = map.get(a);
		if (l==null) {
			l = new ArrayList<>();
			map.put(a,l);
		}
		l.add(t);
	}

	protected EDI m_edi;

	/**	Array in which the children are stored, indexed from 1.
	 * An entry is either a Token (leaf) or a TokenTree (subtree);
	 * null means no such item.
	 */

	protected int m_used;
	/**
	 * Slot count is m_child.length; m_used may be smaller after grow or removal.
	 */
	protected Object[] m_child;

	/**	Set when a null data element is first encountered.
	  */

	protected boolean m_null;

	/**	Set when a zero-length data element is first encountered.
	  */

	protected boolean m_zero;

	/** Set to dialect-specific value of too-big sequence part. */

	protected int m_toobig;
}
