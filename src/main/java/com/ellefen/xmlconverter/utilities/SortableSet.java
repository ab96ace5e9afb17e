/*
 * Keeps one backing set and forwards every Set operation to it, so all state lives in that single
 * field. Elements are stored in a HashSet until sort() replaces it with a sorted copy.
 */
package com.ellefen.xmlconverter.utilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/*
    Set backed by a HashSet; sort() switches the backing set to a TreeSet
    so that iteration follows the natural order of the elements.
 */
public class SortableSet<T> extends XSet<T>
{
    /**
     * Replaced by sort(), so an iterator taken before sorting still walks the old HashSet.
     */
    private Set<T> m_baseSet;
    
    public SortableSet(){ m_baseSet = new HashSet(); }
    /**
     * Duplicate array entries collapse, so {a, a, b} gives size 2.
     */
    public SortableSet(Object[] obj){ m_baseSet = new HashSet(Arrays.asList(obj)); }
    public SortableSet(Collection s){ m_baseSet = new HashSet(s); }
    public SortableSet(int size, float fLoadFactor)
    {
        m_baseSet = new HashSet(size,fLoadFactor);
    } 
    public SortableSet(int size){ m_baseSet = new HashSet(size); }
    /**
     * The instanceof test makes repeat calls no-ops. Copying needs mutually Comparable, non-null
     * elements; otherwise the TreeSet constructor throws and the HashSet stays.
     */
    public void sort(){ if(m_baseSet instanceof HashSet) m_baseSet = new TreeSet(m_baseSet); }
    
    /**
     * After sort(), adding an element that isn't comparable with those present throws
     * ClassCastException.
     */
    public boolean add(T o) {return m_baseSet.add(o); }
    public boolean addAll(Collection c) {return m_baseSet.addAll(c); }
    public void clear() { m_baseSet.clear(); }
    public boolean contains(Object o) {return m_baseSet.contains(o); }
    public boolean containsAll(Collection c) {return m_baseSet.containsAll(c); }
    public boolean isEmpty() {return m_baseSet.isEmpty(); }
    public Iterator<T> iterator() {return m_baseSet.iterator(); }
    public boolean remove(Object o) {return m_baseSet.remove(o); }
    public boolean removeAll(Collection c) {return m_baseSet.removeAll(c); }
    public boolean retainAll(Collection c) {return m_baseSet.retainAll(c); }
    public int size() {return m_baseSet.size(); }
    public Object[] toArray() {return m_baseSet.toArray(); }
    public Object[] toArray(Object[] a) { return m_baseSet.toArray(a); }
    
};
