package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * SchemaGenerator is the interface that an underlying Converter
 * creates when it needs to generate an XML Schema.
 *
 */
public interface SchemaGenerator {

  /**
   * Generate an XML Schema from the given Source.
   */

  public void getSchema(Source source, Result xmlSchema) throws ConverterException;

  
  /**
   * Generate an XML Schema without a Source argument.
   * <blockquote><code><pre>
    ConverterFactory factory = new ConverterFactory(configFile);
    SchemaGenerator gen;
    StreamResult xmlSchema = new StreamResult("out");
    gen = factory.getSchemaGenerator();
    gen.getSchema(xmlSchema);
   * </pre></code></blockquote>
   */
   public void getSchema(Result xmlSchema) throws ConverterException;

  
   /** Return a SAXSource for XML Schema generation.
    * @throws ConverterException on failure
    * @return  a SAXSource producing the generated XML Schema, or null.
    * @see javax.xml.transform.sax.SAXSource
   */
   public SAXSource getSAXSource() throws ConverterException;

   /** Return a SAXSource for XML Schema generation based on the
    * input Source that was passed in.
    * @param source The input data source (EDI, etc)
    * @throws ConverterException on failure
    * @return  a SAXSource producing the generated XML Schema, or null.
    * @see javax.xml.transform.sax.SAXSource
   */
   public SAXSource getSAXSource(Source source) throws ConverterException;
   
   
   /** Return a StAX XMLStreamReader for XML Schema generation based
    * on the given Source.
    * @param source the input Source.
    * @throws XMLStreamException on failure
    */
    public XMLStreamReader getXMLStreamReader(Source source) 
             throws XMLStreamException; 


    /**
     * Return a StAX XMLStreamReader for XML Schema generation without
     * a Source argument.
     */
    public XMLStreamReader getXMLStreamReader()
    throws XMLStreamException;
    
    
   /**
    * Returns whether a Source is required to generate the schema.
    */
    public boolean requiresSource() throws ConverterException;

    /*
     * Returns the Configuration of this generator.
     */
 public Configuration getConfiguration();

}
