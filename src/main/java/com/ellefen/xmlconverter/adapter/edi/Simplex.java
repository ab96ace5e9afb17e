/*
 * Holds one simple element definition (code, base type, scale, length bounds, description and an
 * inters array), set once by the constructor and exposed through read-only accessors.
 */
package com.ellefen.xmlconverter.adapter.edi;

class Simplex implements Element {
  private String m_code;
  private String m_desc;
  private String m_table;
  private String m_type;
  private int m_scale;
  private int m_minlen;
  private int m_maxlen;
  private String[] m_inters;

  Simplex(String code, String type, int scale, int min, int max, String desc, String[] inters)
  {
    m_code = code;
    // Only the first star splits the type: "AN*123" gives type "AN" and table "123"; with no star
    // the table defaults to the code.
    int star=type.indexOf('*');
    if(star==-1) {
	m_type = type;
	m_table = code;
    }
    else {
	m_type = type.substring(0,star);
	m_table = type.substring(star+1);
    }
    m_scale = scale;
    m_minlen = min;
    m_maxlen = max;
    m_desc = desc;
    m_inters = inters;
  }

  public String code() { return m_code; }
  public String desc() { return m_desc; }
  public String table() { return m_table; }
  public int scale() { return m_scale; }
  public int minlen() { return m_minlen; }
  public int maxlen() { return m_maxlen; }
  public String type() { return m_type; }
  public String[] inters() { return m_inters; }

};
