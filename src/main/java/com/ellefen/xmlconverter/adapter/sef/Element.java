/*
 * Parses an element definition "name=type[*table],minimum,maximum", checking the type against
 * Extender's known types. generate writes the element as XML with its lengths, format, options and
 * title, plus one item per code from a Codeset.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;

class Element
{
  private String m_name;
  private String m_table;
  private String m_type;
  private int m_minimum, m_maximum;
  /**
   * Maps upper-case element names to a format and options pair; it may be null.
   */
  private Map<String,String[]> m_format;
                           
  Element(String line, Map<String,String[]> format) throws SEFParserException
  {
    m_format = format;
    int equals = line.indexOf('=');
    int comma1 = line.indexOf(',', equals);
    int comma2 = line.lastIndexOf(',');
    // Needs '=' and two distinct commas; the minimum is the text between the first comma after '='
    // and the last comma.
    if ( equals == -1 || comma1 == -1 || comma2 == comma1 ) {
	throw new SEFParserException(Translate.format("sef.unknown", line));
    }
    m_name = line.substring(0, equals).trim().toUpperCase();
    String type = line.substring(equals + 1, comma1).trim();
    int tableLoc = type.indexOf('*');
    if (tableLoc > 0) { // not < 0 as that would fail for type of "*"
	if (type.length() > tableLoc + 1) {
	    m_table = type.substring(tableLoc + 1);
	}
	type = type.substring(0, tableLoc);
    }
    // check the type here and fail early
    if (Extender.getInternalFromExternalType(type) == null) {
	throw new SEFParserException(Translate.format("sef.elem.type", type, 
						      Extender.getExternalTypes()));
    }
    m_type = type.toLowerCase();
    m_minimum = Numbers.toInteger(10, line.substring(comma1+1, comma2));
    m_maximum = Numbers.toInteger(10, line.substring(comma2+1));
    // A maximum of 0 becomes -1, and generate then writes no maximum length.
    if (m_maximum == 0) {
         m_maximum = -1;
    }
  }

  String getName()
  {
    return m_name;
  }

  int getMinimum()
  {
    return m_minimum;
  }

  int getMaximum()
  {
    return m_maximum;
  }

  void generate(XWriter xw, Names n, Codeset cs, Map<String,Text> telms) throws Exception
  {
    xw.startElement(n.ELEMENT);
    xw.attribute(n.NAME, m_name);
    xw.attribute(n.TYPE, m_type);
    if (m_table != null) {
	xw.attribute(n.TABLE, m_table);
    }
    xw.attribute(n.MINLENGTH, Integer.toString(m_minimum,10));
    // Absolute Maximum
    if (m_minimum >= 0 && m_maximum >= 0) {
      // Writes the largest of 1, the minimum and the maximum: minimum 0 with maximum 6 gives 6,
      // and minimum 5 with maximum 3 gives 5.
      xw.attribute(n.MAXLENGTH, Integer.toString(Math.max(Math.max(1, m_minimum), m_maximum),10));
    }

    String[] fo = m_format == null ? null : m_format.get(m_name.toUpperCase());
    String f = fo == null ? null : fo[0];
    String o = fo == null ? null : fo[1];
    if (f != null && f.trim().length() > 0) {
	xw.attribute(n.FORMAT, f);
    }
    if (o != null && o.trim().length() > 0) {
	xw.attribute(n.OPTIONS, o);
    }
    // The title and code texts come from telms under keys built from the element name, such as
    // "///NAME/" for the title.
    TextElms te = (TextElms) telms.get("///" + m_name + "/");
    if (te != null && te.getTitle() != null) {
	xw.attribute(n.TITLE, te.getTitle());
    }
    if (cs != null && !cs.isEmpty()) {
      Map<String,Code> map = cs.collapse();
      Iterator<String> t = map.keySet().iterator();
      while (t.hasNext()) {
        String k = t.next();
        // Each code is looked up under the "@0" key first and then "@1"; a code with no text still
        // gets an item carrying only its key.
        Text v = telms.get("///" + m_name + "/@0|1=" + k);
        if (v == null) {
          v = telms.get("///" + m_name + "/@1|1=" + k);
	}
	xw.startElement(n.ITEM);
        xw.attribute(n.KEY, k);
        if (v != null) {
          xw.characters(v.getDefinition());
	}
        xw.endElement();
      }
    }

    xw.endElement();
  }
}
