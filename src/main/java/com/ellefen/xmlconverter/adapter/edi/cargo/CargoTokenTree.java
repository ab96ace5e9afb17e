/*
 * Keeps every received token, and any other node object, in one flat list in arrival order rather
 * than a nested tree. Lookups walk that list: getToken returns the first Token whose address
 * matches, and getAllValues passes each Token to putOneValue; both skip objects that are not
 * Tokens.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.TokenTree;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CargoTokenTree extends TokenTree implements TokenReceiver
{
    private boolean m_needsTopLevelEmptyTokens;
    /**
     * Holds Token objects from newEDIToken and arbitrary objects from newNode, mixed together in
     * the order they arrive.
     */
    private LinkedList<Object> m_tokenList;
    
    
    public CargoTokenTree(EDI edi, boolean needsTopLevelEmptyTokens)
    {
        super(edi);
        this.m_tokenList = new LinkedList<Object>();
        this.m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
    }

    public boolean needsTopLevelEmptyTokens()
    {
        return this.m_needsTopLevelEmptyTokens;
    }
    

    @Override
    public boolean newEDIToken(Token token)
    {
        this.m_tokenList.addLast(token);
        // Never rejects a token: every call appends it and returns true.
        return true;
    }
   
    public void newNode(Object token)
    {
       this.m_tokenList.addLast(token);
    }

    
    public Iterator<Object> getIterator()
    {
        return this.m_tokenList.iterator();
    }


    /**
     * This method returns the token, if found, for a specific address
     */
    @Override
    public Token getToken(Address address)
    {
       Iterator<Object> iter = this.getIterator();
       while (iter.hasNext())
       {
          Object o = iter.next();
          if (o instanceof Token)
          {
             Token token = (Token)o;
             // This is a linear scan, so if addresses repeat, the earliest-added token wins;
             // returns null when nothing matches or the list is empty.
             if (token.getAddress().equals(address))
             {
                return token;
             }
          }
       }
       return null;
    }

    
    @Override
    public Map<Address, List<Token>> getAllValues()
    {
        Map<Address, List<Token>> map = new HashMap<Address, List<Token>>();
        Iterator<Object> t = this.getIterator();
        while (t.hasNext()) 
        {
            Object o = t.next();
            if (o instanceof Token) 
            {
               putOneValue(map, null, (Token)o);
            }
        }
        return map;
    }

    @Override
    protected TokenTree createSubTree()
    {
        // The sub-tree copies the top-level empty-token flag but starts with its own empty list.
        return new CargoTokenTree(this.m_edi, this.m_needsTopLevelEmptyTokens);
    }
}
