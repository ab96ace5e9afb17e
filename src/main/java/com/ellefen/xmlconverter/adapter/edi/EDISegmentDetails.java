/*
 * Read-only view of one segment: its name, number, transaction set and dialect, and its content
 * addressed by element, component, tertiary and repetition position. It also exposes the syntax,
 * version, code list and agency settings in effect.
 */
package com.ellefen.xmlconverter.adapter.edi;

/**
 * Details about the segment currently being processed.
 */

public interface EDISegmentDetails {

  public String getSegment();

  public int getSegmentNumber();

  public String getTransactionSet();

  public String getDialect();

  public String getContentData(int element);

  public String getContentData(int element, int subelement);

  public String getContentData(int element, int subelement, int tertElement);

  public String getContentData(int element, int subelement, int tertElement, int repeatIndex);

  public String getSyntaxLevel();

  public String getSyntaxRelease();

  public String getMessageVersion();

  public String getMessageRelease();

  public String getCodeListVersion();

  public String getSystemVersion();

  public String getHeaderVersion();

  public String getControllingAgency();

}
