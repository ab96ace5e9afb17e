/*
 * Holds Tree3 objects by name in a HashMap whose get, put and replace lock on the map itself, so
 * calls to them from different threads don't interleave.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.Tree3;

import java.util.HashMap;

public class Tree3Cache extends HashMap<String, Tree3>  
{

    private static final long serialVersionUID = 3226942897132384151L;

    public Tree3Cache()
    {
    }

    public Tree3 get(String name) 
    { 
        synchronized(this) 
        { 
            return super.get(name); 
        }
    }

    @Override
    public Tree3 put(String name, Tree3 tree) 
    { 
        synchronized(this) 
        { 
            return super.put(name,tree); 
        }
    }

    /**
     * Compare-and-set: stores newObj when the key is absent or still maps to the very object
     * oldObj (compared by reference), and returns false when another object is already stored.
     */
    public boolean replace(String key, Tree3 oldObj, Tree3 newObj)
    {
        synchronized (this)
        {
            Tree3 obj = super.get(key);
            if (obj == null || obj == oldObj)
            {
                super.put(key, newObj);
                return true;
            }
            else
            {
                return false;
            }
        }
    }
}
