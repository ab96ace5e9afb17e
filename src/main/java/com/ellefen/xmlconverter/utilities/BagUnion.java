package com.ellefen.xmlconverter.utilities;

/**
 * A Bag holding the entries of a base bag merged with those of an add-in bag (a copy, not a view);
 * on a key found in both the add-in value wins. The ellipsis is not a map entry, so it is carried
 * over: the base one, else the add-in one.
 */
public class BagUnion extends Bag {

 public BagUnion(Bag base, Bag addin) {
  // The base entries are copied first, so putAll lets add-in values replace them on equal keys.
  super(base);
  // The union keeps the key case rule of the base bag.
  setCaseSensitivity(base.isCaseSensitive());
  putAll(addin);
  String ellipsis = base.getEllipsis() != null ? base.getEllipsis() : addin.getEllipsis();
  if (ellipsis != null)
   put("...", ellipsis);
 }

} // end BagUnion
