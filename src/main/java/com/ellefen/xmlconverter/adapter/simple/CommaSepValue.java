/*
 * Reuses the tab-separated adapter with a comma as its only separator, and with m_first and
 * m_collapse both switched off.
 */
package com.ellefen.xmlconverter.adapter.simple;

/**
 * Comma separated values format adapter.
 */
public class CommaSepValue extends TabSepValue
{
  public CommaSepValue()
  {
    m_separators = ",";
    m_first = false;
    m_collapse = false;
  }

  public String getUrlName()
  {
    return "CSV";
  }

  public String getDescription()
  {
    return "Comma-Separated Values";
  }

  public String getExtensions()
  {
    return "csv";
  }
}
