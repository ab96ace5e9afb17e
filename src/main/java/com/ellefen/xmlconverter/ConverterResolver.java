package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.impl.ConverterFile;
import com.ellefen.xmlconverter.interfaces.StAXResolver;
import com.ellefen.xmlconverter.platform.XWriter2XMLStreamReader;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.Base64;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * XMLConverter StAX resolver implementation
 */


public class ConverterResolver implements StAXResolver
{

	/**
	 * Constructor using ConverterFactory
	 * @param converterFactory
	 */
	ConverterResolver(ConverterFactory converterFactory)
	{
		// The resolver works on its own copy of the configuration, isolated from later changes to
		// the factory's configuration.
		m_factory = converterFactory;
		m_configuration = converterFactory.getConfiguration().getCopy();
	}

	/**
	 * Constructor without argument
	 */
	ConverterResolver()
	{
	}

	/**
	 * To retrieve the configuration instance of this class
     *
     * @return The configuration used by this resolver.
	 */
	public Configuration getConfiguration()
	{
		return m_configuration;
	}

	/**
	 * To set the configuration instance of this class
	 */
	public void setConfiguration(Configuration cfg)
	{
		m_configuration = cfg;
	}

	/**
	 * To retrieve the ConverterFactory instance of this class
     *
     * @return The factory used by this resolver.
	 */
	public ConverterFactory getFactory()
	{
		return m_factory;
	}

	/**
	 * To set the ConverterFactory instance of this class
     *
     * @param factory The factory to set to.
	 */
	public void setFactory(ConverterFactory factory)
	{
		m_factory = factory;
	}

	/**
	 * Workhorse method that <code>resolve(String, String)</code> draws on
	 *
	 * @param uri the text version of the URI or URL of the document to be read
	 * @param URIBase the text version of the URL of a document against which the uri is to be resolved.
	 * @param throwException if true and the fallback URL cannot be opened, an exception will be thrown;
	 * 		 otherwise there will just be a null return
	 * @return a Source for the primary document
	 * @throws javax.xml.transform.TransformerException when there is a problem
	 */
	public Source resolveInner(
		String uri,
		String URIBase,
		boolean throwException) throws TransformerException
	{
            // doTRACE is read once when the class loads, so setting the TRACE property later has
            // no effect.
            if (doTRACE) TRACE("ConverterResolver.resolveInner(\"" + uri + "\", \"" + URIBase + "\", " + throwException + ")");

        StUrl sturl = StUrl.newInstance(uri, URIBase);

        // converter and adapter URIs are read through ConverterFile
        String protocol = sturl.getProtocol().toLowerCase();
        // Only converter and adapter are compared without regard to case; file is matched after
        // lowercasing too, but data and res must be lowercase.
        if (protocol.equals("converter") || protocol.equals("adapter"))
        {
            try
            {
                ConverterFile converterFile = new ConverterFile(sturl.getCanonical(),
													                getConfiguration().getCopy());
                StreamSource source = new StreamSource(sturl.getCanonical());
				// The canonical URI stays the system id so relative references inside the document
				// resolve against it, while the bytes come from the converter.
				source.setInputStream(converterFile.getInputStream());
                return source;
            }
            catch (ConverterException ce)
            {
                throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), ce);
            }
        }
        else if (protocol.equals("file"))
        {
            String pathname = sturl.getLocalFilePath();

            try
            {
                // use sturl.getCanonical() to keep the URI as system id
                StreamSource source = new StreamSource(sturl.getCanonical());
				source.setInputStream(new FileInputStream(pathname));
                return source;
            }
            catch (Exception e)
            {
                throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), e);
            }
        }
        else if (sturl.getProtocol().equals("data"))
        {
        	// data URIs are decoded entirely into memory before any reading starts.
        	Base64.Base64URI b64u = new Base64.Base64URI(sturl.toString());
        	InputStream is;

        	try
        	{
				is = new ByteArrayInputStream(Base64.fromBase64URI(b64u));
			}
        	catch (MalformedURLException murle)
        	{
                throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), murle);
			}
        	catch (Base64.Base64DecodingException b64de)
        	{
                throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), b64de);
			}
        	StreamSource source = new StreamSource(sturl.getCanonical());
    		source.setInputStream(is);
            return source;
        }
        else if (sturl.getProtocol().equals("res"))
        {
        	String pathname = sturl.getCanonical().substring(4);
        	pathname = '/' + Str.ltrim(pathname, "/\\");

            // try each class loader in turn

        	// first the class loader of this class
        	InputStream is = ConverterResolver.class.getClassLoader().getResourceAsStream(pathname);
        	if (is == null && doTRACE) TRACE("this.class.getClassLoader().getResourceAsStream(\"" + pathname + "\") failed");

        	// then the system class loader
        	if (is == null)
        	{
            	is = ClassLoader.getSystemResourceAsStream(pathname);
            	if (is == null && doTRACE) TRACE("ClassLoader.getSystemResourceAsStream(\"" + pathname + "\") failed");
        	}

        	// last the class itself
        	if (is == null)
        	{
				is = ConverterResolver.class.getResourceAsStream(pathname);
            	if (is == null && doTRACE) TRACE("this.class.getResourceAsStream(\"" + pathname + "\") failed");
			}

        	// If no class loader finds the resource, control falls through to the generic URL
        	// attempt below rather than failing here.
        	if (is != null)
        	{
        		StreamSource source = new StreamSource(sturl.getCanonical());
        		source.setInputStream(is);
                return source;
        	}
        }

        // fall back to opening the canonical location as a URL
        try
        {
            StreamSource source = new StreamSource(sturl.getCanonical());
			// Any scheme not handled above, and any res lookup that failed, ends up here.
			source.setInputStream(new URL(source.getSystemId()).openStream());

            return source;
        }
        catch (Exception e)
        {
            // resolve passes false, so through that entry point an unreadable URI gives null
            // instead of an exception.
            if (throwException)
            {
                throw ConverterException.WrapAsTransformerException(e);
            }
            else
            {
                return null;
            }
        }
    }

	/**
	 * Method required by javax.xml.transform.URIResolver to resolve
	 * URIs into a Source InputStream to read from a source
	 * @param uri the text version of the URI or URL of the document to be read
	 * @param URIBase the text version of the URI or URL of a document against which the uri is to be resolved.
	 * @return a Source for the primary document
	 * @throws javax.xml.transform.TransformerException when there is a problem
	 */
	public Source resolve(String uri, String URIBase)
		throws TransformerException
	{
		// an empty uri resolves to nothing
		if (uri.length() == 0)
		{
			// A null uri throws a NullPointerException here rather than returning null.
			return null;
		}

		return resolveInner(uri, URIBase, false);
	}

	/**
	 * Resolves URIs into a Result OutputStream to output to a destination
	 * @param uri the text version of the URI or URL of the destination document
	 * @param URIBase the text version of the URI or URL of a document against which the uri is to be resolved.
	 * @return a result to write to a destination, or null if the URL cannot be opened
	 * @throws javax.xml.transform.TransformerException when there is a problem
	 * @throws java.io.IOException when there is a problem
	 */
	public Result outputStreamResolver(String uri, String URIBase)
		throws TransformerException, IOException
	{
		if (doTRACE) TRACE("ConverterResolver.outputStreamResolver(\"" + uri + "\", \"" + URIBase + "\")");

		StUrl sturl = StUrl.newInstance(uri, URIBase);
		// The system id is set before the branches, so every returned result carries the canonical
		// URI.
		StreamResult result = new StreamResult(sturl.getCanonical());

		// converter and adapter URIs are written through ConverterFile
		String protocol = sturl.getProtocol().toLowerCase();
		if (protocol.equals("converter") || protocol.equals("adapter"))
		{
			try
			{
				ConverterFile converterFile =
				    new ConverterFile(sturl.getCanonical(), getConfiguration().getCopy());
				result.setOutputStream(converterFile.getOutputStream());
				return result;
			}
			catch (ConverterException e)
			{
				throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), e);
			}
		}
		else if (sturl.getProtocol().equals("file"))
		{
			String pathname = sturl.getLocalFilePath();

			try
			{
				result.setOutputStream(new FileOutputStream(pathname));
				return result;
			}
			catch (Exception e)
			{
				// Unlike the other branches, this message reports the local path rather than the
				// canonical URI.
				throw new TransformerException(Translate.format("convImpl.SysIdNotFound", pathname), e);
			}
		}
		else
		{
			try
			{
			    // must create connection, but leave it open
				URLConnection connection = new URL(result.getSystemId()).openConnection();
				// The connection is opened for output only, and the caller owns the stream and
				// must close it.
				connection.setDoInput(false);
				connection.setDoOutput(true);
				result.setOutputStream(connection.getOutputStream());

				return result;
			}
			catch (Exception e)
			{
			}
		}

		// reached only when the URL connection could not be opened
		return null;
	}

	/**
	 * Resolves URIs into an InputStream to read from a source
	 * @param URI the text version of the URI or URL of the document to be read
	 * @param URIBase the text version of the URI or URL of a document against which the uri is to be resolved.
	 * @return an InputStream for the document, or null if it could not be resolved
	 * @throws java.io.IOException when there is a problem
	 */
	public InputStream createInputStream(
		String URI,
		String URIBase)
		throws IOException
	{
		try
		{
			InputStream stream = null;
			StreamSource source =
				(StreamSource) resolve(URI, URIBase);
			if (source != null)
			{
				stream = source.getInputStream();
			}

			return stream;
		}
		catch (Throwable t)
		{
			throw ConverterException.WrapAsIOException(t);
		}
	}

	/**
	 * Resolves URIs into an OutputStream to write to a destination
	 * @param URI the text version of the URI or URL of the destination document
	 * @param URIBase the text version of the URI or URL of a document against which the uri is to be resolved.
	 * @return an OutputStream for the destination
	 * @throws java.io.IOException when there is a problem
	 */
	public OutputStream createOutputStream(String URI, String URIBase)
		throws IOException
	{
		try
		{
			OutputStream stream = null;
			StreamResult result =
				(StreamResult) outputStreamResolver(URI, URIBase);
			if (result == null)
			{
				// A null result is turned into an IOException, so this method never returns null.
				throw new IOException(Translate.format("sff.UnableToResolve", URI, URIBase));
			}

			stream = result.getOutputStream();

			return stream;
		}
		catch (Throwable t)
		{
			throw ConverterException.WrapAsIOException(t);
		}
	}

	/**
	 * Creates a new XMLStreamReader to provide XML events based on URI to converter transformation
	 *
	 * Note: the URI must define a converter pattern and adapter URI
	 *  with a tail URI part
	 *
	 *	@param uri of the converter to use (optionally with tail URI part
	 *	@param URIBase the prefix to the uri
	 *
	 * @return an XMLStreamReader over the converted data, or null if the uri is not an adapter URI
	 * @throws XMLStreamException when exceptions occurred while reading input stream
	 */
	public XMLStreamReader getXMLStreamReader(String uri, String URIBase)
		throws XMLStreamException
	{
		if (doTRACE) TRACE("ConverterResolver.getXMLStreamReader(\"" + uri + "\", \"" + URIBase + "\")");

		// Without a factory, a new one with default configuration is created and kept for later
		// calls.
		if (m_factory == null)
			m_factory = new ConverterFactory();

		StUrl sturl = StUrl.newInstance(uri, URIBase);

		// Only adapter URIs can carry a converter plus a tail; any other URI gives null, not an
		// error.
		if (!(sturl instanceof AdapterUrl))
		{
			return null;
		}

		AdapterUrl adapterUrl = (AdapterUrl) sturl;
		StUrl tailUrl = adapterUrl.getTailUrl();

		if (tailUrl == null)
		{
			throw new XMLStreamException(Translate.format("convImpl.MissingTail", sturl.getCanonical(), "getXMLStreamReader"));
		}

		String tailString = tailUrl.getCanonical();

		String converter;

		// A separate config URL takes precedence over the inline config part of the adapter URI.
		if (adapterUrl.hasConfigUrl())
		{
			converter = adapterUrl.getConfigUrl().getCanonical();
		}
		else
		{
			converter = adapterUrl.getConfigPart();
		}

		StreamSource source = null;
		ConvertToXML toXML = null;
        XMLStreamReader xmlsr = null;

		try
		{
			// The tail is resolved with no base, so it must be absolute.
			source = (StreamSource) this.resolve(tailString, null);
			if (source == null)
			{
				throw new XMLStreamException(Translate.format("convImpl.BadTail", sturl.getCanonical()));
			}

			toXML = m_factory.newConvertToXML(converter);
            // The cast assumes the implementation's reader type; any other type fails with
            // ClassCastException, which is wrapped below.
            xmlsr = (XWriter2XMLStreamReader)toXML.getXMLStreamReader(source);
            // the reader closes the source when it is done
            ((XWriter2XMLStreamReader)xmlsr).setAutoClose(source);

            return xmlsr;
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsXMLStreamException(e);
		}
	}

	/**
	 * Creates a new SAXSource to provide SAX2 events based on URI to converter transformation
	 *
	 * Note: the URI must define a converter pattern and adapter URI
	 *  with a tail URI part
	 *
	 *	@param uri of the converter to use (optionally with tail URI part
	 *	@param URIBase the prefix to the uri
	 *
 	 * @return a SAXSource over the converted data, or null if the uri is not an adapter URI
	 * @throws ConverterException when the conversion cannot be set up
	 */
	public SAXSource getSAXSource(String uri, String URIBase)
		throws ConverterException
	{
		if (doTRACE) TRACE("ConverterResolver.getSAXSource(\"" + uri + "\", \"" + URIBase + "\")");

		// Same lazy factory creation as in getXMLStreamReader.
		if (m_factory == null)
			m_factory = new ConverterFactory();

		StUrl sturl = StUrl.newInstance(uri, URIBase);

		if (!(sturl instanceof AdapterUrl))
		{
			return null;
		}

		AdapterUrl adapterUrl = (AdapterUrl) sturl;
		StUrl tailUrl = adapterUrl.getTailUrl();

		if (tailUrl == null)
		{
			throw new ConverterException(Translate.format("convImpl.MissingTail", sturl.getCanonical(), "getSAXSource"));
		}

		String tailString = tailUrl.getCanonical();

		String converter;

		if (adapterUrl.hasConfigUrl())
		{
			converter = adapterUrl.getConfigUrl().getCanonical();
		}
		else
		{
			converter = adapterUrl.getConfigPart();
		}

		StreamSource source = null;
		ConvertToXML toXML = null;

		try
		{
			source = (StreamSource) this.resolve(tailString, null);
			if (source == null)
			{
				throw new ConverterException(Translate.format("convImpl.BadTail", sturl.getCanonical()));
			}

			toXML = m_factory.newConvertToXML(converter);

			return toXML.getSAXSource(source);
		}
		catch (Exception e)
		{
			// Every failure, including a missing tail source, reaches the caller as a
			// ConverterException.
			throw ConverterException.WrapAsConverterException(e);
		}
	}

	private static boolean doTRACE = System.getProperty("TRACE") != null;
	private void TRACE(String msg)
	{
		System.out.println(msg);
	}

	/**
	 * Storage for the factory that last built this object.
	 */
	private ConverterFactory m_factory;

	/**
	 * Storage for the configuration object that this uses.
	 */
	private Configuration m_configuration;

}
