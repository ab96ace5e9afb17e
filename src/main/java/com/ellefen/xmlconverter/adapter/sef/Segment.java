/*
 * Writes a segment definition as XML, once for the base form and once for each variant list kept
 * in m_mask. Variant names append a negative index (mask 1 gives "-1") before
 * SEF.convertDashSuffixToPdsSuffix rewrites the suffix, and that converted name is the key into
 * the optional layout map. Each output segment repeats the same validate rules and title, then
 * lists its element uses, skipping those marked '~'. Count and length attributes are written only
 * when they differ from the defaults, which come from the referenced Element definition.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

class Segment extends Container {

  /**
   * Keyed by upper-cased segment name; slot 0 holds the layout and slot 1 the pattern, and either
   * slot may be null. The whole map may be null.
   */
  private Map<String, String[]>   m_layout;
  
  Segment(String line, String agency, Map<String, String[]> layout) throws SEFParserException, IOException {
    super(line, agency, true);
    m_layout = layout;
  }

  /** @param tmap may be null */
  @Override
  void generate(XWriter xw, Names names, Map<String, Element> elms, Map<String, Text> tmap) throws Exception {
    // Index 0 stands for the base segment and uses m_list rather than m_mask.get(0), so if m_mask
    // is empty nothing at all is written.
    for(int mask = 0; mask < m_mask.size(); mask++) {
      xw.startElement(names.SEGMENT);
      String  name = m_name + ((mask == 0) ? "" : Integer.toString(- mask));
      name = SEF.convertDashSuffixToPdsSuffix(name);
      xw.attribute(names.NAME, name);
      String pl[] = m_layout == null ? null : m_layout.get(name.toUpperCase());
      if(pl != null) {
        if(pl[0] != null) {
          xw.attribute(names.LAYOUT, pl[0]);
        }
        if(pl[1] != null) {
          xw.attribute(names.PATTERN, pl[1]);
        }
      }
      String  title = null;
      // The title is looked up with the base m_name, so every variant carries the base segment's
      // title.
      Text text = tmap == null ? null : tmap.get("//" + m_name + "//");
      title = text == null ? null : text.getTitle();
      if(title != null && !AdapterHelpers.isEmpty(title)) {
        xw.attribute(names.TITLE, title);
      }
      Iterator<String> ts = m_rule.iterator();
      while(ts.hasNext()) {
        xw.startElement(names.VALIDATE);
        xw.attribute(names.RULE, ts.next());
        xw.endElement();
      }
      Iterator<UseElement>  te = (mask == 0) ? m_list.iterator() : m_mask.get(mask).iterator();
      while(te.hasNext()) {
        UseElement  ue = te.next();
        if(ue.getMarked() == '~') {
          continue;
        } else {
          xw.startElement(names.USE_COMPONENT);
          xw.attribute(names.NAME, ue.getName());
          // A repeat of 0 means unbounded and is written as "*"; a repeat of 1 writes no count,
          // leaving the schema default of 1; larger repeats are written as the number.
          if(ue.getRepeat() == 0) {
            xw.attribute(names.COUNT, "*");
          } else {
            if(ue.getRepeat() > 1) {
              xw.attribute(names.COUNT, "" + ue.getRepeat());
            }
          }
          xw.attribute(names.MANDATORY, ue.getRequired() == 'M' ? "yes" : "no");
          Element e = elms.get(ue.getName());
          int min;
          int max;
          // An explicit minimum or maximum on the use wins; otherwise the referenced element's
          // value is used, and with no element the fallbacks are 1 and -1.
          min = ue.getMinimum() == null ? (e == null ? 1 : e.getMinimum()) : ue.getMinimum().intValue();
          max = ue.getMaximum() == null ? (e == null ? -1 : e.getMaximum()) : ue.getMaximum().intValue();
          // A minimum of -1 forces the maximum to -1 as well. Otherwise a maximum below the
          // minimum is raised to it, so min 5, max 3 becomes max 5.
          if(min == -1) {
            max = -1;
          }
          if(min != -1 && max != -1 && max < min) {
            max = min;
          }
          // Lengths are written only when the element definition is known and the value differs
          // from it, so a use whose element is missing never gets length attributes.
          if(e != null && e.getMinimum() != min) {
            xw.attribute("minLength", "" + min);
          }
          if(e != null && e.getMaximum() != max) {
            xw.attribute("maxLength", "" + max);
          }
          if(ue.getMarked() != ' ') {
            xw.attribute(names.MARKED, "" + ue.getMarked());
          }
          xw.comment("Ordinal=" + ue.getOrdinal());
          xw.endElement();
        }
      }
      xw.endElement();
    }
  }
}
