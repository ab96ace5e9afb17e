/*
 * Hands out StAX readers and writers from one XMLInputFactory and one XMLOutputFactory shared by
 * the whole process, each created on first use. The input factory is set up so that external
 * entities are not supported. Every factory method turns an XMLStreamException into a
 * ConverterException, so callers deal with a single checked type.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.InputSource;

public class StAXFactory
{

	private static XMLInputFactory s_inputFactory;
	private static XMLOutputFactory s_outputFactory;

	/**
	 * Synchronized so two threads asking at once cannot each build and configure a factory; later
	 * calls return the same instance.
	 */
	private static synchronized XMLInputFactory getInputFactory()
	{
		if (s_inputFactory == null) {
			s_inputFactory = XMLInputFactory.newInstance();
			// do not resolve external entities
			s_inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		}
		return s_inputFactory;
	}

	/**
	 * Also synchronized and built once; unlike the input factory, no properties are set on it.
	 */
	private static synchronized XMLOutputFactory getOutputFactory()
	{
		if (s_outputFactory == null)
			s_outputFactory = XMLOutputFactory.newInstance();
		return s_outputFactory;
	}

	public static XMLStreamReader createXMLStreamReader(InputStream stream)
		throws ConverterException
	{
		try {
			return getInputFactory().createXMLStreamReader(stream);
		} catch (XMLStreamException e) {
			throw ConverterException.WrapAsConverterException(e);
		}
	}

	public static XMLStreamReader createXMLStreamReader(Reader txtReader)
		throws ConverterException
	{
		try {
			return getInputFactory().createXMLStreamReader(txtReader);
		} catch (XMLStreamException e) {
			throw ConverterException.WrapAsConverterException(e);
		}
    }

	public static XMLStreamReader createXMLStreamReader(InputSource inputSource)
		throws ConverterException
	{
		try {
			// Only the byte stream and the encoding of the InputSource are passed on; a character
			// stream or system id set on it is not used.
			return getInputFactory().createXMLStreamReader(inputSource.getByteStream(),
			                                               inputSource.getEncoding());
		} catch (XMLStreamException e) {
			throw ConverterException.WrapAsConverterException(e);
		}
	}

	public static XMLStreamWriter createXMLStreamWriter(OutputStream stream)
		throws ConverterException
	{
		try {
			return getOutputFactory().createXMLStreamWriter(stream);
		} catch (XMLStreamException e) {
			throw ConverterException.WrapAsConverterException(e);
		}
	}

}
