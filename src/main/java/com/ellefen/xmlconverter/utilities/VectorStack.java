/*
 * Last-in, first-out stack over a Vector that is created only on the first push or setSize, so an
 * unused stack allocates no storage.
 */
package com.ellefen.xmlconverter.utilities;

import java.util.EmptyStackException;
import java.util.Vector;

public class VectorStack<T> {
    private Vector<T> m_vector;
    private int       m_initialSize;

    public VectorStack() {
	m_initialSize = 10;
    }

    public VectorStack(int initialSize) {
	m_initialSize = initialSize;
    }

    public void push( T obj ) {
	if ( m_vector == null ) {
	    m_vector = new Vector<T>(m_initialSize);
	}
	m_vector.add(obj);
    }

    public T pop() {
	if ( m_vector == null || m_vector.size() == 0 ) {
	    throw new EmptyStackException();
	}
	T ret = m_vector.elementAt(m_vector.size()-1);
	// Shrinking the size by one drops the top element from the Vector.
	m_vector.setSize( m_vector.size() - 1 );
	return ret;
    }

    public T peek() {
	if ( m_vector == null || m_vector.size() == 0 ) {
	    throw new EmptyStackException();
	}
	return m_vector.elementAt(m_vector.size()-1);
    }

    public T elementAt( int i ) {
	// Indexes count from the bottom, 0 being the first element pushed; an index past the top
	// throws EmptyStackException even on a non-empty stack.
	if ( m_vector == null || m_vector.size() <= i ) {
	    throw new EmptyStackException();
	}
	return m_vector.elementAt(i);
    }

    public void add( T obj ) {
	push(obj);
    }

    public int size() {
	if ( m_vector == null ) {
	    return 0;
	}
	return m_vector.size();
    }

    public void setSize( int size ) {
	if ( m_vector == null ) {
	    m_vector = new Vector<T>(m_initialSize);
	}
	// Growing pads the stack with null entries, which pop and peek later return like ordinary
	// elements.
	m_vector.setSize(size);
    }
}
