/*
 * Keeps a growable stack of ints in an array plus a count of used slots, starting with 80 slots;
 * push grows storage, swap, peek and pop act on the top, and get or set reach any slot by index.
 */
package com.ellefen.xmlconverter.adapter.edi;

class IntegerStack {
   private int[] m_stack;
   private int m_used;
   void push(int value) {
      // Capacity doubles when full, so the 81st push moves 80 values into 160 slots.
      if (m_stack.length == m_used) {
         int[] old = m_stack;
         m_stack = new int[old.length*2];
         System.arraycopy(old, 0, m_stack, 0, old.length);
         old = null;
      }
      m_stack[m_used++] = value;
   }

   int swap(int value) {
      int previous = m_stack[m_used - 1];
      m_stack[m_used - 1] = value;
      return previous;
   }

   int pop() { return m_stack[--m_used]; }

   int peek() { return m_stack[m_used - 1]; }

   void set(int index, int value) { m_stack[index] = value; }

   /**
    * Indexes at or past the used count read as -1, not leftover array values.
    */
   int get(int index) { return index >= m_used ? -1 : m_stack[index]; }

   int size() { return m_used; }

   /**
    * Grows the array to exactly newSize, keeping old values; shrinking only lowers the count.
    */
   void size(int newSize) {
      if (newSize > m_stack.length) {
         int[] old = m_stack;
         m_stack = new int[newSize];
         System.arraycopy(old, 0, m_stack, 0, old.length);
      }
      m_used = newSize;
   }

   IntegerStack copy() {
      IntegerStack stack = new IntegerStack();
      // Sizing first ensures the new array holds at least m_used slots before copying.
      stack.size(m_used);
      System.arraycopy(m_stack, 0, stack.m_stack, 0, m_used);
      stack.m_used = m_used;
      return stack;
   }

   IntegerStack() {
      m_stack = new int[80];
      m_used = 0;
   }
}
