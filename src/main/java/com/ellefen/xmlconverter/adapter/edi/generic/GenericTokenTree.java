/*
 * Holds the tokens of one generic segment as a nested tree and flattens it for lookup. Sub-trees
 * made through createSubTree carry the same empty-token setting as their parent, so
 * needsTopLevelEmptyTokens gives the same answer at every level. repeat reports how many
 * occurrences sit at an address. getAllValues collects every leaf token under an address that
 * leaves out the repetition indexes.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.TokenTree;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.SimpleAddress;
import com.ellefen.xmlconverter.meta.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GenericTokenTree extends TokenTree implements TokenReceiver
{
    /**
     * Fixed at construction and handed unchanged to every sub-tree.
     */
    private boolean m_needsTopLevelEmptyTokens;
    
    public GenericTokenTree ( EDI edi, boolean emptyTokens )
    {
        super ( edi );
        m_needsTopLevelEmptyTokens = emptyTokens;
    }

    public boolean needsTopLevelEmptyTokens()
    {
        return m_needsTopLevelEmptyTokens;
    }

    @Override
    protected TokenTree createSubTree()
    {
        return new GenericTokenTree ( m_edi, m_needsTopLevelEmptyTokens );
    }

    /**
     * When size gives 0 for the address, has decides between 1 and 0, so an address holding a
     * value still reports one occurrence.
     */
    public int repeat(int pos)
    {
        int a[] = { pos };
        int r = size(a,0,1);
        if ( r == 0 ) r = has(a,0,1)? 1:0;
        return r;
    }
    /**
     * Same rule for the three-index path pos, rep1, sub.
     */
    public int repeat(int pos, int rep1, int sub)
    {
        int a[] = {pos,rep1,sub};
        int r = size(a,0,3);
        if ( r == 0 ) r = has(a,0,3)? 1:0;
        return r;
    }

    /**
    *    Return a table of all leafNode token values, keyed by simple address
    */
    @Override
    public Map<Address, List<Token>> getAllValues()
    {
        // Children are numbered from 1. Levels alternate between an index that goes into the key
        // and a repetition index that does not, so every repetition of a field is put under one
        // address. For example, position 2, second repetition, component 3 is keyed (2,3).
        Map<Address,List<Token>> map = new HashMap<Address,List<Token>>();
        for ( int pos = 1; pos <= size(); pos++)
        {
            if ( child ( pos ) instanceof Token )
            {
                putOneValue ( map, new SimpleAddress (pos), (Token) child(pos) );
            }
            else if ( child ( pos ) instanceof TokenTree )
            {
                TokenTree rep1Tree = (TokenTree) child ( pos );
                for ( int rep1 = 1; rep1 <= rep1Tree.size(); rep1++ )
                {
                    if ( rep1Tree.child ( rep1 ) instanceof Token )
                    {
                        putOneValue ( map, new SimpleAddress (pos), (Token) rep1Tree.child(rep1) );
                    }
                    else if ( rep1Tree.child ( rep1 ) instanceof TokenTree )
                    {
                        TokenTree subTree = (TokenTree) rep1Tree.child ( rep1 );
                        for ( int sub = 1; sub <= subTree.size(); sub++ )
                        {
                            if ( subTree.child ( sub ) instanceof Token )
                            {
                                putOneValue ( map, new SimpleAddress (pos,sub), (Token) subTree.child(sub) );
                            }
                            else if ( subTree.child ( sub ) instanceof TokenTree )
                            {
                                TokenTree rep2Tree = (TokenTree) subTree.child ( sub );
                                for ( int rep2 = 1; rep2 <= rep2Tree.size(); rep2++ )
                                {
                                    if ( rep2Tree.child ( rep2 ) instanceof Token )
                                    {
                                        putOneValue ( map, new SimpleAddress (pos,sub), (Token) rep2Tree.child(rep2) );
                                    }
                                    else if ( rep2Tree.child ( rep2 ) instanceof TokenTree )
                                    {
                                        TokenTree triTree = (TokenTree) rep2Tree.child ( rep2 );
                                        for ( int tri = 1; tri <= triTree.size(); tri++ )
                                        {
                                            if ( triTree.child ( tri ) instanceof Token )
                                            {
                                                putOneValue ( map, new SimpleAddress (pos,sub,tri), (Token)  triTree.child(tri) );
                                            }
                                            else if ( triTree.child ( tri ) instanceof TokenTree )
                                            {
                                                TokenTree rep3Tree = (TokenTree) triTree.child ( tri );
                                                for ( int rep3 = 1; rep3 <= rep3Tree.size(); rep3++ )
                                                {
                                                    // Only tokens are collected at this depth; trees
                                                    // below it are not visited.
                                                    if ( rep3Tree.child ( rep3 ) instanceof Token )
                                                    {
                                                        putOneValue ( map, new SimpleAddress (pos,sub,tri), (Token) rep3Tree.child(rep3) );
                                                    }
                                                }
                                            }
                                        }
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
}
