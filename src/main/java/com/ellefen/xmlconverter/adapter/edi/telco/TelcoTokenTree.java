/*
 * Holds the tokens of a telco segment in nested sub-trees, indexed by position, position
 * repetition, sub-field, sub-field repetition and third-level field. The repeat methods give the
 * occurrence counts that TelcoSegment uses to generate and check fields, and they count a single
 * entry with no repetition level as 1. getAllValues flattens the tree for putOneValue using
 * addresses without repetition indexes, so every repetition of a field arrives under the same key.
 * The top-level empty-token flag is passed on to every sub-tree that createSubTree builds.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.TokenTree;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.SimpleAddress;
import com.ellefen.xmlconverter.meta.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TelcoTokenTree extends TokenTree implements TokenReceiver {

    //-------------------------------------------------------------------------
    //                                                     Methods:Constructors
    //-------------------------------------------------------------------------

    public TelcoTokenTree(EDI edi, boolean needsTopLevelEmptyTokens) {
        super(edi);
        m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
    }

    //-------------------------------------------------------------------------
    //                                                              Methods: Get
    //-------------------------------------------------------------------------

    public boolean needsTopLevelEmptyTokens() {
        return m_needsTopLevelEmptyTokens;
    }

    //-------------------------------------------------------------------------
    //                                                       Methods: Initialize
    //-------------------------------------------------------------------------

    protected TokenTree createSubTree() {
        // Sub-trees get the same flag, so the setting holds at every nesting level.
        return new TelcoTokenTree(m_edi, m_needsTopLevelEmptyTokens);
    }

    //-------------------------------------------------------------------------
    //                                                          Methods: Search
    //-------------------------------------------------------------------------

    public int repeat(int pos) {
        // size gives the repetitions recorded under pos. When it is 0 but has still finds an
        // entry, the position occurs once: a single plain token gives 1, and nothing at all gives
        // 0.
        int count = size(new int[]{pos}, 0, 1);

        if (count == 0)
            count = has(new int[]{pos}, 0, 1)
                    ? 1 : 0;
        return count;
    }

    public int repeat(int pos, int rep1, int sub) {
        // Uses the same rule for a sub-field inside one repetition of a position, addressed by
        // pos, rep1 and sub.
        int count = size(new int[]{pos, rep1, sub}, 0, 3);

        if (count == 0)
            count = has(new int[]{pos, rep1, sub}, 0, 3)
                    ? 1 : 0;
        return count;
    }

    //-------------------------------------------------------------------------
    //                                                          Methods: Values/Tokens
    //-------------------------------------------------------------------------

    public Map<Address, List<Token>> getAllValues() {
        Map<Address, List<Token>> map = new HashMap<Address, List<Token>>();

        for (int pos = 1; pos <= size(); pos++) {
            // A position holds either a token directly or a sub-tree of its repetitions; both
            // forms are keyed by the position alone.
            if (child(pos) instanceof Token) {
                putOneValue(map, new SimpleAddress(pos), (Token) child(pos));
            } else if (child(pos) instanceof TokenTree) {
                TokenTree rep1Tree = (TokenTree) child(pos);
                for (int rep1 = 1; rep1 <= rep1Tree.size(); rep1++) {
                    // Repetition indexes are dropped from the key, so every repetition of pos
                    // reaches putOneValue with the same SimpleAddress(pos).
                    if (rep1Tree.child(rep1) instanceof Token)
                        putOneValue(map, new SimpleAddress(pos), (Token) rep1Tree.child(rep1));
                    else if (rep1Tree.child(rep1) instanceof TokenTree) {
                        TokenTree subTree = (TokenTree) rep1Tree.child(rep1);
                        for (int sub = 1; sub <= subTree.size(); sub++) {
                            if (subTree.child(sub) instanceof Token)
                                putOneValue(map, new SimpleAddress(pos, sub), (Token) subTree.child(sub));
                            else if (subTree.child(sub) instanceof TokenTree) {
                                TokenTree rep2Tree = (TokenTree) subTree.child(sub);
                                for (int rep2 = 1; rep2 <= rep2Tree.size(); rep2++) {
                                    // Sub-field repetitions are folded the same way, all under
                                    // SimpleAddress(pos, sub).
                                    if (rep2Tree.child(rep2) instanceof Token)
                                        putOneValue(map, new SimpleAddress(pos, sub), (Token) rep2Tree.child(rep2));
                                    else if (rep2Tree.child(rep2) instanceof TokenTree) {
                                        TokenTree triTree = (TokenTree) rep2Tree.child(rep2);
                                        // Only tokens are taken at the third level; any deeper
                                        // sub-tree there is ignored.
                                        for (int tri = 1; tri <= triTree.size(); tri++)
                                            if (triTree.child(tri) instanceof Token)
                                                putOneValue(map, new SimpleAddress(pos, sub, tri), (Token)
                                                        triTree.child(tri));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return map;
    }

    //---------------------------------------------------------------------------
    //                                                     Members: Attributes
    //---------------------------------------------------------------------------

    /** true if empty tokens/holders must be created for the top level
     * fields of a segment so that every field gets created
     */
    private boolean m_needsTopLevelEmptyTokens;
}
