package com.ellefen.xmlconverter.meta;

/**
 * Details about an EDI segment including data about the environment the segment is located in as well as content values
 * within the segment
 */
public interface SegmentDetails {
  /**
   * The name of the segment
   * @return the name of the segment
   */
  String getSegment();

  /**
   * The sequential number of this segment within all other segments in the current transaction
   * @return the sequential number of this segment
   */
  int getSegmentNumber();

  /**
   * The id of the transaction set in which this segment exists
   * @return the id of the transaction set
   */
  String getTransactionSet();

  /**
   * The id of the EDI dialect in which this segment exists
   * @return the id of the dialect
   */
  String getDialect();

  /**
   * Return the value of the element found at the specified address within this segment
   * @param address address of the element within this segment
   * @return the value of the element found at the specified address within this segment
   */
  String getContentData(Address address);

  /**
   * Return the value of the element in this segment specified by the provided position
   * @param pos position of the element within this segment
   * @return the value of the element found at the specified address within this segment
   */
  String getContentData(int pos);

  /**
   * Return the value of the element in this segment specified by the provided position and sub-position
   * @param pos position of the element within this segment
   * @param sub subposition of the element within this segment
   * @return the value of the element found at the specified address within this segment
   */
  String getContentData(int pos, int sub);

  /**
   * Return the value of the element in this segment specified by the provided position, sub-position and repetition
   * @param pos position of the element within this segment
   * @param sub subposition of the element within this segment
   * @param rep repetition of the element within this segment
   * @return the value of the element found at the specified address within this segment
   */
  String getContentData(int pos, int sub, int rep);

  /**
   * Return the value of the element in this segment specified by the provided position, sub-position and repetition
   * @param pos position of the element within this segment
   * @param sub subposition of the element within this segment
   * @param tri subsub-position of the element within this segment
   * @param rep repetition of the element within this segment
   * @return the value of the element found at the specified address within this segment
   */
  String getContentData(int pos, int sub, int tri, int rep);

  /**
   * Return the version of the syntax level
   * @return the syntax level
   */
  String getSyntaxLevel();

  /**
   * Return the version of the syntax release
   * @return the syntax release
   */
  String getSyntaxRelease();

  /**
   * Return the message version
   * @return the message version
   */
  String getMessageVersion();

  /**
   * Return the message release
   * @return the message release
   */
  String getMessageRelease();

  /**
   * Return the version of the code list used within this segment
   * @return the version
   */
  String getCodeListVersion();

  /**
   * Return the system version of the segment
   * @return the version
   */
  String getSystemVersion();

  /**
   * Return the version of the header used with the segment
   * @return the version
   */
  String getHeaderVersion();

  /**
   * Return the controlling agency responsible for publishing the segment
   * @return the controlling agency responsible for publishing the segment
   */
  String getControllingAgency();
  
}
