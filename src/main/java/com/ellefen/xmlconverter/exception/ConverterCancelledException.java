package com.ellefen.xmlconverter.exception;

import com.ellefen.xmlconverter.utilities.Translate;

/**
 * This exception indicates that the Conversion was cancelled
 */
public class ConverterCancelledException extends ConverterException {

  private static final long serialVersionUID = 3443896538923292306L;

  /**
   * The message comes from the "convImpl.Cancelled" key, so every instance carries the same text.
   */
  public ConverterCancelledException() {
        super(Translate.format("convImpl.Cancelled"));
    }


}
