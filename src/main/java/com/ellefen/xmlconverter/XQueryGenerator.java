package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * XQueryGenerator is the interface that an underlying Converter
 * creates when it needs to generate an XQuery.
 *
 */
 
public interface XQueryGenerator {
  /**
   * Generate an XQuery from the given Source.
   */
  public void getXQuery(Source source, Result output) throws ConverterException;

  /**
   * Generate an XQuery without a Source argument.
   */
   public void getXQuery(Result output) throws ConverterException;

   /**
    * Returns whether a Source is required to generate the XQuery.
    */
    public boolean requiresSource() throws ConverterException;

    /*
     * Returns the Configuration of this generator.
     */
  public Configuration getConfiguration();

}
