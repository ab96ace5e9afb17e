/*
 * Opens a file named by an adapter URL as a stream: reading yields XML converted from the file,
 * and writing takes XML and converts it into the file. The constructor splits the URL into a
 * configuration part and a tail naming the file. It rejects a URL with no tail, and when a config
 * URL is present it prepares a StreamSource for that URL's canonical form. Each stream call builds
 * a new converter and opens the file again.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.InputStreamResult;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Converts a file named by an adapter URL with a tail part, to or from XML.
 */
public class ConverterFile {
    private AdapterUrl m_adapterUrl;
    private String m_tail;
    private StreamSource m_configSource;
    private Configuration m_configuration;

    public ConverterFile(String filename, Configuration configuration) throws ConverterArgumentException {
        m_configuration = configuration;
        m_adapterUrl = new AdapterUrl(filename);
        m_tail = m_adapterUrl.getTailPart();

        // The error message names the configuration part, since the tail is absent.
        if (m_tail == null)
            throw new ConverterArgumentException(Translate.format("adapter.file!2",m_adapterUrl.getConfigPart()));

        if (m_adapterUrl.hasConfigUrl())
            m_configSource = new StreamSource(m_adapterUrl.getConfigUrl().getCanonical());
    }

    public InputStream getInputStream() throws ConverterException {
        Converter toXML;
        // With a config URL, the Source constructor is used, which is the Flat route in
        // ConverterImpl; otherwise the config part string goes through the adapter URL route.
        if (m_configSource!=null)
            toXML=
                   new ConvertToXMLImpl(m_configSource,m_configuration);
        else
            toXML=
                new ConvertToXMLImpl(m_adapterUrl.getConfigPart(),m_configuration);

        InputStreamResult result = new InputStreamResult();
        StreamSource source = new StreamSource(m_tail);
        // The stream is taken from the result only after convert has started the conversion.
        toXML.convert(source,result);
        return result.getInputStream();
    }

    public OutputStream getOutputStream() throws ConverterException {
        // Only the config part string is used here, because FlatAdapterCreator rejects FROM_XML,
        // so a Source-configured converter would fail.
        Converter fromXML=
            new ConvertFromXMLImpl(m_adapterUrl.getConfigPart(),m_configuration);

        // The tail names the file that receives the converted output, and the caller writes XML
        // into the returned stream.
        StreamResult result = new StreamResult(m_tail);
        OutputStreamSource source = new OutputStreamSource();
        fromXML.convert(source,result);
        return source.getOutputStream();
    }

}
