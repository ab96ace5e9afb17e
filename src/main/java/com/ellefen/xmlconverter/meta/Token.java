package com.ellefen.xmlconverter.meta;

/** Details about an EDI token including any content data within the token as well as the location of the token within
 *  the EDI data stream.
 */
public interface Token {
  /**
   * Token content as read from the EDI stream, with its position and address.
   */
  String getValue();

  String getComment();

  int getOffset();

  int getStartCol();

  int getEndCol();

  Address getAddress();

  Address getBackmapAddress();

  boolean isDataToken();
}
