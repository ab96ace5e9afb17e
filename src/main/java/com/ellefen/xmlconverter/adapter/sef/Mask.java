/*
 * An ordered list of element usage entries for one mask, filled by Container in element order.
 */
package com.ellefen.xmlconverter.adapter.sef;

import java.util.ArrayList;
import java.util.Iterator;

class Mask
{
  private ArrayList<UseElement> m_list = new ArrayList<UseElement>();

  int size()
  {
    return m_list.size();
  }

  void addElement(UseElement ue)
  {
    m_list.add(ue);
  }

  Iterator<UseElement> iterator()
  {
    return m_list.iterator();
  }
}
