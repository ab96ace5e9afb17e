package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.impl.ConvertFromXMLImpl;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;
import com.ellefen.xmlconverter.impl.ConverterImpl;
import com.ellefen.xmlconverter.impl.SampleGenImpl;
import com.ellefen.xmlconverter.impl.SchemaGenImpl;
import com.ellefen.xmlconverter.impl.XHTMLGenImpl;
import com.ellefen.xmlconverter.impl.XQueryGenImpl;
import com.ellefen.xmlconverter.meta.Dialect;
import com.ellefen.xmlconverter.meta.Message;
import com.ellefen.xmlconverter.meta.Protocol;
import com.ellefen.xmlconverter.meta.URIProperties;
import com.ellefen.xmlconverter.reflection.EDIDialect;

import java.net.URI;

import javax.xml.transform.Source;

/**
 * This is a factory class for creating Converters, and also provides
 * access to the current dialect list.
 *
 * <p>
 * A ConverterFactory can be constructed and serve as a central point for creating
 * Converter products.  Each created object receives a copy of the factory's
 * configuration.
 * </p>
 *
 * @see ConverterResolver
 */

public class ConverterFactory
{
    /**
     * Default constructor.
     *
     * This constructor initializes m_configuration with a new instance of
     * com.ellefen.xmlconverter.Configuration bound to this factory.
     */

    public ConverterFactory()
    {
        // The resolver built here is not kept; it only receives the factory's own configuration
        // object and a reference back to this factory.
        ConverterResolver resolver = new ConverterResolver();
        m_configuration = new Configuration(this);
        resolver.setConfiguration(m_configuration);
        resolver.setFactory(this);
    }

    /**
     * Returns the current Configuration object.
     *
     * The object itself is returned, not a copy, so changes to it are permanent.
     *
     * @return Configuration: The populated configuration object.
     *
     * @see Configuration
     */

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    /**
     * Returns a new ConverterResolver object.
     *
     * @return ConverterResolver: The resolver object.
     *
     * @see ConverterResolver
     */

    public ConverterResolver newResolver()
    {
        return new ConverterResolver(this);
    }

    /**
     * Returns a new ConvertToXML object.
     *
     * newConvertToXML(String conversion) uses the given local, or absolute URI string to
     * an existing configuration file.
     *
     * @param  conversion string: Details of the conversion, URI or path to the config file.
     *
     * @return ConvertToXML: The configured converter object.
     * @throws ConverterException 
     *
     * @see ConvertToXML
     */

    public ConvertToXML newConvertToXML(
        String conversion) throws ConverterException
    {
	try
	{
		// Each converter gets its own copy of the configuration, so later changes to this
		// factory's configuration do not reach converters already created.
		return new ConvertToXMLImpl(
			conversion,
			m_configuration.getCopy());
	}
	catch (ConverterLicenseException e)
	{
		// License failures are rewrapped so callers only need to handle ConverterException.
		throw ConverterException.WrapAsConverterException(e);
	}
    }

    /**
     * Returns a new ConvertToXML object.
     *
     * newConvertToXML(Source conversion) uses the given source object containing 
     * a configuration.
     *
     * @param  conversion source: The configuration source.
     * @return ConvertToXML: The configured converter object.
     * @throws ConverterException 	 
     * @see ConvertToXML
     */

    public ConvertToXML newConvertToXML(
        Source conversion) throws ConverterException
    {
    	try
    	{   
			return new ConvertToXMLImpl(
				conversion,
				m_configuration.getCopy());
    	}
    	catch (ConverterLicenseException e)
    	{
    		throw ConverterException.WrapAsConverterException(e);
    	}
    }

    /**
     * newConvertFromXML(String conversion) uses the given local, or absolute URI string to
     * an existing configuration file.
     *
     * @param  conversion string: Details of the conversion, URI or path to the config file.
     *
     * @return ConvertFromXML: The configured converter object.
     * @throws ConverterException 
     *
     * @see ConvertFromXML
     */

    public ConvertFromXML newConvertFromXML(
        String conversion) throws ConverterException
    {
    	try
    	{
    		return new ConvertFromXMLImpl(
    				conversion,
    				m_configuration.getCopy());
    	}
    	catch (ConverterLicenseException e)
    	{
    		throw ConverterException.WrapAsConverterException(e);
    	}
    }

    /**
     * Returns a new SchemaGenerator object.
     *
     * newSchemaGenerator(String target) uses the given string containing 
     * options.
     *
     * @param  target string: Details of the conversion, URI or path to the config file.
     *
     * @return SchemaGenerator: The configured schema generator.
     *
     * @see SchemaGenerator
     */
    public SchemaGenerator newSchemaGenerator(
        String target) throws ConverterException
    {
    	try
    	{    	
    		return new SchemaGenImpl(
    				target,
    				m_configuration.getCopy());
    	}
    	catch (ConverterLicenseException e)
    	{
    		throw ConverterException.WrapAsConverterException(e);
    	}        
    }

    /**
     * Returns a new SchemaGenerator object.
     *
     * newSchemaGenerator(String outputOptions, Message msgPropObjectInfo) adds 
     * the dialect, version and message of the given message to the options.
     * 
     * @param  outputOptions string: Details of the output, URI or path to the writer.
     * @param  msgPropObjectInfo message: The message information from the meta data 
     * 
     * @return SchemaGenerator: The configured schema generator.
     * 
     * @see SchemaGenerator
     */
    public SchemaGenerator newSchemaGenerator(String outputOptions,Message msgPropObjectInfo) throws ConverterException
           {
               // A null message, or a message whose version or dialect is null, fails here with a
               // NullPointerException before any options are parsed.
               String msg = msgPropObjectInfo.getName();
               String vers = msgPropObjectInfo.getVersion().getName();
               
               String dialect = msgPropObjectInfo.getVersion().getDialect().getName();
               
               URIProperties props = new URIProperties();
               
               // The three properties set next override any dialect, version or message already
               // present in outputOptions, and the merged string is then passed to the
               // single-string overload.
               props.loadFromURIString(outputOptions);
               
               props.setProperty("dialect",dialect);
               
               props.setProperty("version",vers);
               
               props.setProperty("message",msg);
               
               // This goes through the string overload, so the license wrapping and the
               // configuration copy apply in the same way.
               return newSchemaGenerator(props.toString());
           }

    /**
     * Returns a new SchemaGenerator object.
     *
     * newSchemaGenerator uses the given source object containing a configuration.
     *
     * @param  conversion source: The configuration source.
     *
     * @return SchemaGenerator: The configured converter object.
     * @throws ConverterException 
     *
     * @see SchemaGenerator
     */

    public SchemaGenerator newSchemaGenerator(
        Source conversion) throws ConverterException
    {
    	try
    	{    	
    		return new SchemaGenImpl(
    				conversion,
    				m_configuration.getCopy());
    	}
    	catch (ConverterLicenseException e)
    	{
    		throw ConverterException.WrapAsConverterException(e);
    	}         
    }

    /**
     * Returns a new XQueryGenerator object.
     *
     * newXQueryGenerator(String target) uses the given local, or absolute URI string to
     * an existing configuration file.
     *
     * @param  target string: Details of the conversion, URI or path to the config file.
     *
     * @return XQueryGenerator: The configured converter object.
     * @throws ConverterException 
     *
     * @see XQueryGenerator
     */
    public XQueryGenerator newXQueryGenerator(
        String target) throws ConverterException
    {
		try
		{
			return new XQueryGenImpl(
					target,
					m_configuration.getCopy());
		}
		catch (ConverterLicenseException e)
		{
			throw ConverterException.WrapAsConverterException(e);
		}
    }

    /**
     * Returns a new XQueryGenerator object.
     *
     * newXQueryGenerator(String outputOptions, Message msgPropObjectInfo) adds 
     * the dialect, version and message of the given message to the options.
     * 
     * @param  outputOptions string: Details of the output, URI or path to the writer.
     * @param  msgPropObjectInfo message: The message information from the meta data 
     * 
     * @return XQueryGenerator: The configured XQuery generator.
     * 
     * @see XQueryGenerator
     */
    public XQueryGenerator newXQueryGenerator(String outputOptions,Message msgPropObjectInfo)  throws ConverterException
    {
        // Same merge as newSchemaGenerator(String, Message): values from the message replace any
        // dialect, version or message given in outputOptions.
        String msg = msgPropObjectInfo.getName();
        String vers = msgPropObjectInfo.getVersion().getName();
        
        String dialect = msgPropObjectInfo.getVersion().getDialect().getName();
        
        URIProperties props = new URIProperties();
        
        props.loadFromURIString(outputOptions);
        
        props.setProperty("dialect",dialect);
        
        props.setProperty("version",vers);
        
        props.setProperty("message",msg);
        
        return newXQueryGenerator(props.toString());
    }


	/**
     * Returns a new XHTMLGenerator object.
     *
     * newXHTMLGenerator(String target) uses the given local, or absolute URI string to
     * an existing configuration file.
     *
     * @param  target string: Details of the conversion, URI or path to the config file.
     *
     * @return XHTMLGenerator: The configured converter object.
     * @throws ConverterException 
     *
     * @see XHTMLGenerator
     */
    public XHTMLGenerator newXHTMLGenerator(
        String target) throws ConverterException
    {
    	try
    	{
    		return new XHTMLGenImpl(
    				target,
    				m_configuration.getCopy());
    	}
    	catch (ConverterLicenseException e)
    	{
    		throw ConverterException.WrapAsConverterException(e);
    	}        
    }

    /**
     * Returns a new XHTMLGenerator object.
     *
     * newXHTMLGenerator(String outputOptions, Message msgPropObjectInfo) adds 
     * the dialect, version and message of the given message to the options.
     * 
     * @param  outputOptions string: Details of the output, URI or path to the writer.
     * @param  msgPropObjectInfo message: The message information from the meta data 
     * 
     * @return XHTMLGenerator: The configured XHTML generator.
     * 
     * @see XHTMLGenerator
     */
    public XHTMLGenerator newXHTMLGenerator(String outputOptions,Message msgPropObjectInfo) throws ConverterException
           {
               // Same merge as newSchemaGenerator(String, Message): values from the message
               // replace any dialect, version or message given in outputOptions.
               String msg = msgPropObjectInfo.getName();
               String vers = msgPropObjectInfo.getVersion().getName();
               
               String dialect = msgPropObjectInfo.getVersion().getDialect().getName();
               
               URIProperties props = new URIProperties();
               
               props.loadFromURIString(outputOptions);
               
               props.setProperty("dialect",dialect);
               
               props.setProperty("version",vers);
               
               props.setProperty("message",msg);
               
               return newXHTMLGenerator(props.toString());
           }

    /** 
		Returns a new SampleGenerator object.
		
		newSampleGenerator(String target) uses the given local, or absolute URI string to an existing configuration file.
		
	@param target	 Details of the conversion, URI or path to the config file.
	@return			SampleGenerator object.
	@see SampleGenerator
	* */
	public SampleGenerator newSampleGenerator(String target) throws ConverterException
	{
		try
		{
			return new SampleGenImpl(target, m_configuration.getCopy());
		}
		catch (ConverterLicenseException e)
		{
			throw ConverterException.WrapAsConverterException(e);
		}
	}
	
	
	/**
	Returns a new SampleGenerator object.
	 *
	 *newSampleGenerator(String outputOptions, Message msgPropObjectInfo) adds the dialect, version
	and message of the given message to the options.
	 *
	@param outputOptions	 Details of the output, URI or path to the writer.
	@param msgPropObjectInfo	 The message information from the metadata.
	@return			SampleGenerator object.
	@see SampleGenerator
	 */
	public SampleGenerator newSampleGenerator(String outputOptions, Message msgPropObjectInfo) throws ConverterException
	{
		// Same merge as newSchemaGenerator(String, Message): values from the message replace any
		// dialect, version or message given in outputOptions.
		String msg = msgPropObjectInfo.getName();
		String vers = msgPropObjectInfo.getVersion().getName();
		
		String dialect = msgPropObjectInfo.getVersion().getDialect().getName();
		
		URIProperties props = new URIProperties();
		
		props.loadFromURIString(outputOptions);
		
		props.setProperty("dialect",dialect);
		
		props.setProperty("version",vers);
		
		props.setProperty("message",msg);
		
		return newSampleGenerator(props.toString());
	}
	
    /**
	 * Returns a detail array populated from reading the supplied URI input.
	 *
	 * The array is of form [String dialect,String version, String message]
	 *         or null for failure.
	 *
	 * @param uri: URI of the input
	 *
	 * @return String[]:
	 */

	public static String[] getDetailsFromSample(URI uri)
	{
		// The array is filled in place by getSettingsFromSampleEDI as dialect, version and
		// message.
		String ret[] = new String[3];

		try
		{
			// The sample is always read with fixed EDI options, with validation off and the hipaa
			// flag on.
			ConverterImpl.getSettingsFromSampleEDI(uri.toString(),"converter:EDI:val=no:hipaa=yes",ret);

			return ret;
		}
		catch (Throwable t)
		{
			// Any failure, including Errors and a null uri, is reported only as a null return and
			// the cause is lost.
			return null;
		}
	}

    /**
     * This method returns the current dialects supported by the converter system.
     *
     * @return The supported EDIDialect objects.
     *
     * @see EDIDialect
     */

	public static EDIDialect[] getDialects()
	{
		try
		{
			return EDIDialect.getEDIDialects();
		}
		catch (Exception e)
		{
			// The checked exception is rewrapped as unchecked so this method keeps no throws
			// clause.
			throw ConverterException.WrapAsRuntimeException(e);
		}
	}

    /**
     * Unlocks the converter before use.
     *
     * @param  serialNumber:       Serial number.
     * @param  upgradeNumbers:   List of numbers unlocking features.
     * @param  licenseFeatures:  Callback deciding which features are authorized.
     *
     * @return boolean: Whether the unlock succeeded.
     */

	public static boolean unlock(String serialNumber,String upgradeNumbers[],LicenseCallback licenseFeatures)
	{
		return Manager.setStatus(serialNumber,upgradeNumbers,licenseFeatures);
	}

    /**
     * Unlocks the converter before use.
     * Makes the unlock call without upgrade numbers.
     *
     * @param  serialNumber:       Serial number
     *
     * @return boolean whether the unlock was successful.
     */
	public static boolean unlock(String serialNumber)
	{
		return Manager.setStatus(serialNumber);
	}

	/**
     *
	 * This method checks the current status of the converter's license. Valid
	 * values for the feature argument may be retrieved from the LicenseCallback
	 * interface.
	 *
	 * @param  feature: ID of the feature which you want to check for
	 * @throws ConverterException if the license does not cover the feature
	 */
	public static void isAuthorized(int feature) throws ConverterException
	{
		try
		{
			Manager.checkStatus(feature);
		} catch (Throwable t)
		{
			// Every failure from the license check, whatever its type, becomes a license exception
			// that carries only the original message.
			throw new ConverterLicenseException(t.getMessage());
		}
	}

    /**
     * This method checks the current status of the converter's license. Valid values for
     * the featureID argument may be retrieved from the LicenseCallback interface.
     *
     * @param  feature: ID of the feature which you want to check for
     *
     * @return String: Returns the details if the supplied license is not valid, null if it is.
     */

	public static String getLicenseMessage(int feature)
	{
		try
		{
			Manager.checkStatus(feature);

			return null;
		}
		catch (Throwable t)
		{
			// A failed check returns its message, so a null result means the feature is
			// authorized.
			return t.getMessage();
		}
	}


	/**
	 * This method checks the current status of the converter's license. Valid values for
	 * the featureID argument may be retrieved from the LicenseCallback interface.
	 *
	 * @param  feature: ID of the feature which you want to check for
	 *
	 * @return boolean: Whether or not the status check returned OK.
	 */
	public static boolean checkStatusQuiet(int feature)
	{
		return Manager.checkStatusQuiet(feature);
	}

    /**
     * Return the XQuery status, indicating if the XQuery feature is licensed.
     *
     * @return boolean: true if enabled, otherwise false.
     */
    public static boolean getXQueryStatus()
    {
         return checkStatusQuiet(LicenseCallback.CONV_XQUERY_CFS);
    }

    /**
     * Gets list of protocols as a Protocol[].
     */
    public Protocol[] getProtocols()
    {
        // load the protocol list once
        synchronized(this){
            // The list is loaded on first use under the factory lock, so concurrent callers
            // trigger only one load.
            if(m_protocols==null){
                m_protocols = Protocol.getProtocols();
            }
        }
        // Callers get a copy of the array, so changing it does not alter the cached list; the
        // Protocol objects themselves are shared.
        Protocol[] cloned = new Protocol[m_protocols.length];
        System.arraycopy(m_protocols, 0, cloned, 0, m_protocols.length);
        return cloned;
    }
    
    /**
     * Gets named protocol in Protocol.
     *
     * @param name The name of the protocol to be retrieved.
     */
    public Protocol getProtocol(String name) 
    {
        if(name==null) return null;
        synchronized(this){
            if(m_protocols==null){
                m_protocols = Protocol.getProtocols();
            }
        }
        // Names are compared without regard to case, and the first match in the list wins.
        for (Protocol p : m_protocols)
        {
            if (p.getName().equalsIgnoreCase(name))
                return p;
        }
        return null;
    }
    
    /**
     * Gets named Dialect for EDI protocol.
     *
     * @param name The name of the dialect to be retrieved.
     */
    public Dialect getDialect(String name) 
    {
        if(name==null) return null;
        synchronized(this){
            if(m_protocols==null){
                m_protocols = Protocol.getProtocols();
            }
        }
        // Only dialects under the protocol named EDI (in any case) are searched, so a dialect of
        // another protocol is never returned.
        for (Protocol p : m_protocols){
            if (p.getName().equalsIgnoreCase("EDI"))
            {
                for (Dialect d : p.getDialects()){
                    if (d.getName().equalsIgnoreCase(name))
                      return d;
                }
            }
        }
        return null;
    }
    
    /**
     * Storage for the underlying configuration object.
     */
    private Configuration m_configuration;

   /**
    * Lazily loaded and cached for the life of the factory; once set, it is never reloaded.
    */
   private Protocol[] m_protocols;

}
