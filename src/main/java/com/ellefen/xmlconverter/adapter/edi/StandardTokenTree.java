/*
 * Holds a segment's tokens as nested TokenTrees indexed by position, then repetition, then
 * sub-element, then tri-element, each from 1. put tracks a token and then stores it. truncate
 * walks these levels and replaces empty tokens with null. getAllValues flattens the tree into a
 * map keyed by SimpleAddress without the repetition. Sub-trees made by createSubTree get the same
 * EDI and empty-token flag.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.SimpleAddress;
import com.ellefen.xmlconverter.meta.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Token tree for standard dialects, addressed by position, repetition, sub-element and tri-element.
 */
public class StandardTokenTree extends TokenTree implements TokenReceiver {
    
	//[EDI -> XML (outbound)]

	private boolean m_needsTopLevelEmptyTokens;

	/**
	 *  Construct for this transaction.
	 */

	public StandardTokenTree(EDI edi, boolean needsTopLevelEmptyTokens) {
		super(edi);
		// Copied into every sub-tree through createSubTree.
		m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
		}

	public boolean needsTopLevelEmptyTokens() {
		return m_needsTopLevelEmptyTokens;
	}

	/**
	 *  Create a new StandardTokenTree
	 */
	
	@Override
	protected TokenTree createSubTree () {
		return new StandardTokenTree (m_edi, m_needsTopLevelEmptyTokens);
	}

	/**
	 *  Convenience method to just retrieve the value of a token.
	 */
	protected String get (int[] addr, int offset, int len) {
		// Null when no token is stored at the address slice; otherwise the token's value, which
		// may itself be null.
		Token answer = getToken (addr, offset, len);
		if (answer == null) return null;
		return answer.getValue();
        }

	/**
	 *  Save a Token on a TokenTree. 
	 */
	public void put (Address address, Token token) {
		// Each stored token, null included, goes through track before it is placed.
		track(token);
		putToken(address, token);
		}

	/**
	 *  Returns the number of repetitions for a particular position.
	 */
	public int repeat (int pos) {
		// Size of the tree at the one-element path {pos}; a position repeated three times gives 3.
		return size (new int[] {pos}, 0, 1);
	}


    private void truncateToken(Address address, boolean keepZeroLengthQuotedStrings, boolean keepZeroLengthUnquotedStrings) {
        // Called only where has() found a token. A null value is always removed; an empty value is
        // removed unless quoted empties are kept and unquoted ones are not.
        Token token = getToken(address);
        String v = token.getValue();
        if (v == null || (!keepZeroLengthQuotedStrings || keepZeroLengthUnquotedStrings) && v.length() == 0) put(address, null);
    }


	/**
	 *  Change field values from empty tokens (tokens with zero-length representations) to nulls (no representations)
	 */
	void truncate (boolean keepZeroLengthQuotedStrings, boolean keepZeroLengthUnquotedStrings) {

		// The walk runs only if m_null is set, or m_zero is set and the keep flags would remove
		// empty values. The second test matches the one in truncateToken.
		if (!m_null && (!m_zero || keepZeroLengthQuotedStrings && !keepZeroLengthUnquotedStrings)) return;
		PROLOOP1:
		for (int pos = 1; pos <= size(); pos++) {
			TokenTree posTree = getSubTree (pos);
			if (posTree == null) continue PROLOOP1;
			PROLOOP2:
			for (int rep = 1; rep <= posTree.size(); rep++) {
				// has() means a token sits directly in the slot and parent() means a sub-tree
				// does; any other slot is skipped.
				if (posTree.has(rep)) {
                    truncateToken(new StandardAddress(pos, rep), keepZeroLengthQuotedStrings, keepZeroLengthUnquotedStrings);
					continue PROLOOP2;
					}
				else if (!posTree.parent(rep)) continue PROLOOP2;
				TokenTree repTree = posTree.getSubTree (rep);
				SUBLOOP1:
				for (int sub = 1; sub <= repTree.size(); sub++) {
					if (repTree.has(sub)) {
					    // The StandardAddress constructors take the repetition last: (pos, sub,
					    // rep) and (pos, sub, tri, rep).
					    truncateToken(new StandardAddress(pos, sub, rep), keepZeroLengthQuotedStrings, keepZeroLengthUnquotedStrings);
						continue SUBLOOP1;
						}
					else if (!repTree.parent(sub)) continue SUBLOOP1;
					TokenTree subTree = repTree.getSubTree (sub);
					SUBLOOP2:
					for (int trip = 1; trip <= subTree.size(); trip++) {
						if (subTree.has(trip)) {
                            truncateToken(new StandardAddress(pos, sub, trip, rep), keepZeroLengthQuotedStrings, keepZeroLengthUnquotedStrings);
							continue SUBLOOP2;
							}
						}
					}
				}
			}
		}

	/**
	 *  List all values in the transaction by position; repetitions of a position are collected under the same
	 *  address.
	 */
	@Override
	public Map<Address, List<Token>> getAllValues() {
	    
		// A token stored directly at a position and tokens at its repetitions all use the key
		// (pos). Sub-elements use (pos, sub), so position 3 repeated twice with sub-element 1 puts
		// both tokens under (3, 1).
		Map<Address, List<Token>> answer = new HashMap<Address, List<Token>>();
		for (int pos = 1; pos <= size(); pos++)
			if (child(pos) instanceof Token) {
			    putOneValue (answer, new SimpleAddress(pos), (Token) child(pos)); }
			else if (child (pos) instanceof TokenTree) {
				TokenTree repTree = (TokenTree) child (pos);
				for (int rep = 1; rep <= repTree.size(); rep++)
					if (repTree.child(rep) instanceof Token) {
					    putOneValue (answer, new SimpleAddress(pos), 
					            (Token) repTree.child (rep)); }
					else if (repTree.child (rep) instanceof TokenTree) {
						TokenTree subTree = (TokenTree) repTree.child (rep);
						for (int level2 = 1; level2 <= subTree.size(); level2++)
							if (subTree.child(level2) instanceof Token) {
							    putOneValue (answer, new SimpleAddress(pos, level2), 
							            (Token) subTree.child (level2)); }
							else if (subTree.child (level2) instanceof TokenTree) {
								TokenTree nestedSubtree = (TokenTree) subTree.child (level2);
								// Only tokens at the third level are collected; trees nested below
								// it are skipped.
								for (int level3 = 1; level3 <= nestedSubtree.size(); level3++)
									if (nestedSubtree.child(level3) instanceof Token) {
									    putOneValue (answer, new SimpleAddress(pos, level2, level3), 
									            (Token) nestedSubtree.child (level3)); }
								}
						}
					}
		return answer;
	}

}
