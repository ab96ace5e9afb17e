/*
 * Builds an element definition from a Runtype. Sizes, scale and requirement are copied at
 * construction. The data type is looked up by code in the dialect helper's list, and any named
 * code table is loaded into a plain String-to-String map. Facet values are captured once for each
 * facet of the resolved type, and the getters return only these stored values.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.utilities.Bag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SimpleElement extends Atom implements Element {
	private DataType m_type;
	private int m_minimum;
	private int m_maximum;
	private int m_scale;
	private String m_table;
	private HashMap<String, String> m_enums; // copy of Bag as simple map
	private HashMap<DataTypeFacet, Object> m_facets;
	private String m_address;
	private Requirement m_requirement;
	private String m_ellipsis;
  
	SimpleElement(Runtype rt, String address) throws IOException {
		super(rt.code(), rt.desc(), rt.isMandatory(), rt.repeat());
		m_minimum = rt.minimum();
		m_maximum = rt.maximum();
		m_scale = rt.scale();
		m_address = address;
    m_ellipsis = null;
		m_requirement = rt.getDialectHelper().getRequirement(rt.isMandatory());
		m_type = null;
    DataType[] list = rt.getDialectHelper().getDataTypes();
  	// The first data type whose code equals the runtype's type wins; no match is an unchecked
  	// error, so every element that gets built has a type.
  	for (DataType tb : list) {
  		if (tb.code().equals(rt.type())) {
        m_type = tb;
        break;
      }
    }
  	if (m_type == null) throw new RuntimeException("Failed to map " + rt.code() + " to external type");
		m_table = rt.table();
		if (m_table == null) m_enums = null;
		else {
      Bag bag = rt.getDialectHelper().getTable(m_table, rt.getRepositoryConnection());
      // A missing table, the no-table marker and an empty table all leave the code list null, so
      // callers see null rather than an empty map.
      if (bag == null || bag == Bag.NO_TABLE_MARKER || bag.isEmpty()) bag = null;
			if (bag == null)
				m_enums = null;
			else {
        m_ellipsis = bag.getEllipsis();
				m_enums = new HashMap<String, String>(bag.size());
        for (Map.Entry<String, Object> e : bag.entrySet()) {
          // Only String values are copied; entries with other value types are left out of the code
          // list.
          if (e.getValue() instanceof String) {
            m_enums.put(e.getKey(), (String)e.getValue());
          }
        }
			}
    }
    // The facet map exists only when the type has facets, and getFacetValue returns null
    // otherwise.
    if (m_type.getFacets().length > 0)
      m_facets = new HashMap<DataTypeFacet, Object>();
    for (DataTypeFacet f : m_type.getFacets()) {
      m_facets.put(f, rt.getFacetValue(f));
    }
	}
  
  public DataType getType() { return m_type; }
  
  public int getMinimum() { return m_minimum; }
  public int getMaximum() { return m_maximum; }
  public int getScale() { return m_scale; }
  public Map<String, String> getCodeList() { return m_enums; }
  public String getCodeListName() { return m_table; }
  public String getOpenCodeListValue() { return m_ellipsis; }
  public Object getFacetValue(DataTypeFacet facet) { return m_facets == null ? null : m_facets.get(facet); } 
  public String getAddress() { return m_address; }
  public Element.Modifier getModifier() { return Element.Modifier.Unchanged; }
  public Requirement getRequirement() { return m_requirement; }
  
  public String toString() { return m_name + " (" + m_type.getEDIType() + ")"; }
  
}
