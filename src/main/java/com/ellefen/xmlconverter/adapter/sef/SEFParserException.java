/*
 * Signals errors found while reading SEF definitions, carrying a message and, in two constructors,
 * the exception that caused it.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.exception.ConverterException;

public class SEFParserException extends ConverterException
{
  private static final long serialVersionUID = -7784380456853358510L;

  public SEFParserException(String msg)
  {
    super(msg);
  }

  /**
   * Uses the cause's message, or an empty string when it has none, and records the cause.
   */
  public SEFParserException(Exception cause)
  {
    super((cause.getMessage() == null) ? "" : cause.getMessage());
    initCause(cause);

  }

  public SEFParserException(String msg, Throwable cause)
  {
    super(msg);
    initCause(cause);
  }
}
