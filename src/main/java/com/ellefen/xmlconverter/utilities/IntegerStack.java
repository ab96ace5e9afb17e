package com.ellefen.xmlconverter.utilities;

import java.util.EmptyStackException;

/**
 * A stack of integers.
 */
public class IntegerStack {

    private int[] m_stack;
    /**
     * m_used is both the item count and the next free slot; index 0 is the bottom.
     */
    private int m_used = 0;

    /**
     * Constructor. Creates an empty stack with room for 10 items.
     */
    public IntegerStack() {
        m_stack = new int[10];
    }

    /**
     * test for empty state
     * @return boolean;
     */
    public boolean empty() {
        return m_used == 0;
    }

    /**
     *  Peek the value on top of the stack.
     *  @return int
     */
    public int peek() {
        if (m_used == 0) {
            throw new EmptyStackException();
        }
        return m_stack[m_used - 1];
    }

    /**
     *  Peek the value at the offset in the stack.
     *  @param index int - an int value representing the index of item to retrieve.
     *  @return int
     */
    public int peek(int index) {
        // The index counts from the bottom of the stack, not from the top.
        if ((index >= 0) && (index < m_used)) {
            return m_stack[index];
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     *  Set the value at the offset in the stack.
     *  @param index int - an int value representing the index of item to set.
     *  @param item int - an int value representing the item to set.
     *  @return int
     */
    public int poke(int index, int item) {
        int old;
        if ((index >= 0) && (index < m_used)) {
            old = m_stack[index];
            m_stack[index] = item;
            return old;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Pop the top of the stack.
     * @return int
     */
    public int pop() {
        if (m_used == 0) {
            throw new EmptyStackException();
        }
        return m_stack[--m_used];
    }

    /**
     * Push a value to the stack.
     * This method always returns the item passed in.
     * @param item int
     * @return int
     */
    public int push(int item) {
        if (m_used == m_stack.length) {
            int[] old = m_stack;
            // Capacity starts at 10 and only grows, so doubling never yields 0.
            m_stack = new int[m_used * 2];
            System.arraycopy(old, 0, m_stack, 0, m_used);
        }

        m_stack[m_used++] = item;
        return item;
    }

    /**
     * Get the number of items in the stack.
     * @return int
     */
    public int size() {
        return m_used;
    }

    /**
     * Used to grow the stack to enable a non-pushing overwrite. the used size is adjusted
     * to the new index.
     *
     * @param index int - an int value representing the index of item to overwrite.
     * @param item int - an int value representing the item to set.
     */
    public void stretch(int index, int item) {
        if (m_stack.length <= index) {
            int[] old = m_stack;
            // Grows to at least index + 1, even from an empty stack.
            m_stack = new int[Math.max(m_used * 2, index + 1)];
            System.arraycopy(old, 0, m_stack, 0, m_used);
        }
        // A negative index throws ArrayIndexOutOfBoundsException. m_used becomes index + 1 even
        // when that is lower, dropping the items above. Skipped slots keep whatever the array
        // held: 0 when newly allocated, or earlier popped values.
        m_stack[index] = item;
        m_used = index + 1;
    }

}
