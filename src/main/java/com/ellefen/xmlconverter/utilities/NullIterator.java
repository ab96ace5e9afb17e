package com.ellefen.xmlconverter.utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing; INSTANCE is raw so that it can be cast to an iterator of any type.
 */
@SuppressWarnings("rawtypes")
public class NullIterator implements Iterator {
    public static final Iterator INSTANCE = new NullIterator();

    public boolean hasNext() { return false; }
    public Object next() { throw new NoSuchElementException(); }
    /**
     * remove always fails: no element is ever returned, so there is never one to remove.
     */
    public void remove() { throw new IllegalStateException(); }
}
