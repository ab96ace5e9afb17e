/*
 * Holds a level string fixed at construction, together with a group and an AL3 segment that stay
 * null until their setters are called.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

class LevelAndGroup {
  LevelAndGroup(String level) {
    m_level = level;
    m_group = null;
  }

  void setGroup(String group) {
    m_group = group;
  }

  void setSegment(AL3Segment sg) {
    m_segment = sg;
  }

  String getLevel() {
    return m_level;
  }

  String getGroup() {
    return m_group;
  }

  AL3Segment getSegment() {
    return m_segment;
  }
  
  private String 	m_level;
  private String 	m_group;
  private AL3Segment    m_segment;
}
