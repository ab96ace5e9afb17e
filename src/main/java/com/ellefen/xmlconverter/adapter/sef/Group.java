/*
 * A node in a message's segment tree that keeps its children in parse order and is itself a child
 * of its parent. Its requirement comes from its first child.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.ArrayList;
import java.util.Iterator;

class Group implements Parent,Child
{
  private String m_name;
  private Parent m_parent;
  /**
   * Message.generate writes a count of 0 as "*".
   */
  private int m_count, m_ordinal, m_position, m_table;

  Group(Parent parent, String name, int count, int ordinal, int position, int table)
  {
    m_parent   = parent;
    m_name     = name.toUpperCase();
    m_count    = count;
    m_ordinal  = ordinal;
    m_position = position;
    m_table    = table;
  }

  private ArrayList<Child> m_children = new ArrayList<Child>();
  public void add(Child child)
  {
    m_children.add(child);
  }
  public Iterator<Child> iterator()
  {
    return m_children.iterator();
  }

  public String getName()
  {
    return m_name;
  }

  public int getCount()
  {
    return m_count;
  }

  /**
   * A group with no children has no requirement and raises an error naming the group and its
   * ordinal.
   */
  public char getRequire() throws SEFParserException
  {
    if (m_children.size() == 0) {
      throw new SEFParserException (Translate.format("sef.group.none", m_name, Integer.toString(m_ordinal)));
    }
    return m_children.get(0).getRequire();
  }

  public Parent getParent()
  {
    return m_parent;
  }

  public int getOrdinal()
  {
    return m_ordinal;
  }

  public int getPosition()
  {
    return m_position;
  }

  public int getTable()
  {
    return m_table;
  }

  /**
   * True only when the first child's requirement is 'M'.
   */
  public boolean getRequired() throws SEFParserException
  {
    return (getRequire() == 'M');
  }

  public boolean getNotUsed()
  {
    return false;
  }
}
