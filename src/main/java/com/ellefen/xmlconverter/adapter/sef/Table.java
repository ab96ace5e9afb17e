/*
 * Collects one code table's name, title, the sorted set of paths where it applies and its item
 * keys, then writes one table element per usable path. Paths, simple items and regexp items are
 * each kept in a TreeSet, so duplicates collapse and output follows sorted order. generate writes
 * only the simple items, looking up each key's definition text in the map it receives.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Str;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class Table {

  private String  m_name;

  /**
   * Upper-cased here so the stored name, and every table element written from it, uses one case
   * whatever the caller supplied.
   */
  Table(String name) {
    m_name = name.toUpperCase();
  }

  public String getName() {
    return m_name;
  }

  private String  m_title = null;

  public String getTitle() {
    return m_title;
  }

  public void setTitle(String title) {
    m_title = title;
  }

  private Set<String> m_paths;

  { m_paths = new TreeSet<String>(); }

  /**
   * Returns the live set, so callers adding through it change what generate writes.
   */
  public Set<String> getPathSet() {
    return m_paths;
  }

  public void addPath(String path) {
    m_paths.add(path);
  }

  private Set<String> m_simples;

  { m_simples = new TreeSet<String>(); }

  public Set<String> getSimpleItems() {
    return m_simples;
  }

  public void addSimpleItem(String value) {
    m_simples.add(value);
  }

  private Set<String> m_regexps;

  { m_regexps = new TreeSet<String>(); }

  public Set<String> getRegexpItems() {
    return m_regexps;
  }

  public void addRegexpItem(String value) {
    m_regexps.add(value);
  }

  void generate(XWriter xw, Names names, Map<?, ?> telms) throws Exception {
    // A table with no simple items writes nothing, even when it has paths.
    if(m_simples.size() == 0) {
      return;
    }
    Iterator<String>  t = m_paths.iterator();
    while(t.hasNext()) {
      String  path = t.next();
      // only paths of the form //SEG/element/position[-subposition]
      if(!path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9]$")
          && !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9][0-9]$")
          && !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9]-[1-9]$")
          && !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9]-[1-9][0-9]$")
          && !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9][0-9]-[1-9]$")
          && !path.matches("^//[A-Z][A-Z0-9]{1,2}/[^/]{0,4}/[1-9][0-9]-[1-9][0-9]$")) {
        // Paths of any other shape, such as a three-digit position or a segment tag over three
        // characters, are skipped without writing a table element.
        continue;
      }
      xw.startElement(names.TABLE);
      xw.attribute(names.NAME, m_name);
      if(m_title != null && m_title.length() > 0) {
        xw.attribute(names.TITLE, m_title);
      }
      // The segment tag is the text between the leading "//" and the next slash, so "//N1/98/1-2"
      // gives "N1".
      xw.attribute(names.SEGMENT, path.substring(2, path.indexOf('/', 3)));
      // The last path field gives the position and optional sub-position, so "1-2" writes position
      // 1 and sub-position 2, while "12" writes only position 12.
      String  positions = path.substring(path.lastIndexOf('/') + 1);
      int dash = positions.indexOf('-');
      if(dash == -1) {
        xw.attribute(names.POSITION, positions);
      }
      else {
        xw.attribute(names.POSITION, positions.substring(0, dash));
        xw.attribute(names.SUB_POSITION, positions.substring(dash + 1));
      }
      String  element = Str.nth(path, 4, '/', '\\');
      Iterator<String> i = m_simples.iterator();
      while(i.hasNext()) {
        String  k = i.next();
        // The definition is looked up first under the "@0|1=" key form, then under "@1|1="; if
        // neither is present the item is still written, with no text.
        Text  v = (Text)telms.get("///" + element + "/@0|1=" + k);
        if(v == null) {
          v = (Text)telms.get("///" + element + "/@1|1=" + k);
        }
        xw.startElement(names.ITEM);
        xw.attribute(names.KEY, k);
        if(v != null) {
          xw.characters(v.getDefinition());
        }
        xw.endElement();
      }
      xw.endElement();
    }
  }
}
