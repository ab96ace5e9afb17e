package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Adapts a SAX XMLReader into the converter's source interface by feeding its events through a
 * SAX2XHandler.
 */
public class WrappedXMLReader implements ISource2XHandler, ICancellable,
		IConversionControllerNotifier {
	protected XMLReader m_XMLReader;
	protected SAX2XHandler m_sax2xhandler;
	protected IConversionController m_controller;

	public WrappedXMLReader(XMLReader reader) {
		m_XMLReader = reader;
	}

	public void setXHandler(XHandler xhandler) {
		// A fresh SAX2XHandler is built on each call and picks up any controller set earlier.
		m_sax2xhandler = new SAX2XHandler(xhandler);
		m_sax2xhandler.setConversionController(m_controller);

		m_XMLReader.setContentHandler(m_sax2xhandler);
		m_XMLReader.setDTDHandler(m_sax2xhandler);
		
		// A failure to install the lexical handler must not make the conversion fail
		try {
			m_XMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", m_sax2xhandler);
		} catch (SAXNotRecognizedException saxnre) {
			/* This may occur depending on the XML parser implementation. It does not
			   prevent the conversion from finishing, so it is okay to ignore it.
			*/
		} catch (SAXNotSupportedException saxnse) {
			/* This may occur depending on the XML parser implementation. It does not
			   prevent the conversion from finishing, so it is okay to ignore it.
			*/
		}

	}

	public void cancel(Throwable t) {
		if (m_sax2xhandler != null)
			m_sax2xhandler.cancel(t);
	}

	/**
	 * The controller may arrive before or after setXHandler; either order reaches the
	 * SAX2XHandler.
	 */
	public void setConversionController(IConversionController controller) {
		m_controller = controller;
		if (m_sax2xhandler != null)
			m_sax2xhandler.setConversionController(controller);
	}

	/**
	 * A form that parses a stored InputSource in a single call; stepwise driving through next() is
	 * not offered.
	 */
	public static class Dispatchable extends WrappedXMLReader implements
			IDispatchable {
		private InputSource m_source;

		public Dispatchable(XMLReader reader, InputSource source) {
			super(reader);
			m_source = source;
		}

		public void runToEnd() throws IOException, ConverterException {
			try {
				// Parsing runs to completion here; SAX errors leave wrapped as ConverterException.
				m_XMLReader.parse(m_source);
			} catch( SAXException e ) {
				throw ConverterException.WrapAsConverterException( e );
			}
		}

		public boolean next() throws InternalConverterError {
			// A SAX parser pushes all events in one go, so a single-step next() cannot be
			// provided.
			throw new InternalConverterError(Translate.format(
					"conv.MethodNotSupported", "next()", this.getClass()
							.getName()));
		}

	}

}
