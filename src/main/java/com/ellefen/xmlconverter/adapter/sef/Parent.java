/*
 * Describes a Leaf that also holds Child nodes, added with add and walked with iterator or a
 * for-each loop.
 */
package com.ellefen.xmlconverter.adapter.sef;

import java.util.Iterator;

interface Parent extends Leaf, Iterable<Child>
{
  public void add(Child child);
  public Iterator<Child> iterator();
}
