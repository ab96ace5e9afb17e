/*
 * Stores an element's code, description and type and returns each unchanged.
 */
package com.ellefen.xmlconverter.adapter.edi;

class Complex implements Element {

  /**
   * Without a separate type argument, type() returns the same string as code().
   */
  Complex(String code, String desc) {
    m_code = code;
    m_desc = desc;
    m_type = code;
  }

  Complex(String code, String type, String desc) {
    m_code = code;
    m_desc = desc;
    m_type = type;
  }

  public String code() {
    return m_code;
  }

  public String desc() {
    return m_desc;
  }

  public String type() {
    return m_type;
  }

// private

  private String m_code;
  private String m_desc;
  private String m_type;
}
