package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Drives an adapter the way impl/ConverterImpl.convert and impl/Job do AFTER the licence check
 * (which the licence stand-in always refuses): the adapter from AdapterMap.getAdapterInstance,
 * its URL parameters, setConfiguration, the capability check, Smart source and result, then
 * initToXml/initToXsd + runToEnd, or for XML input the source's XHandler sender feeding the
 * adapter's getXHandler; finished (or cancel on failure) goes to the result as Job does.
 * The url is an adapter name with optional parameters, e.g. "line:root=doc".
 */
public final class AdapterDriver {
    private AdapterDriver() { }

    /** Input bytes to XML, as a UTF-8 string. */
    public static String toXml(String url, byte[] input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toXml(url, input, new StreamResult(out));
        // Decoded as UTF-8 to match the encoding the tests expect in the XML declaration.
        return out.toString("UTF-8");
    }

    /** Input bytes to XML written to any JAXP result (stream, SAX, DOM). */
    public static void toXml(String url, byte[] input, Result result) throws Exception {
        AdapterBase a = adapter(url);
        Smart.SmartSource src = Smart.CreateSmartSource(new StreamSource(new ByteArrayInputStream(input)));
        // The capability is checked before runTo, so a refused source fails with the adapter's own
        // message and no result is ever created.
        if (!a.canToXml(src))
            throw new ConverterArgumentException(a.getCanToXmlMsg(src));
        runTo(a, src, Smart.CreateSmartResult(result), false);
    }

    /** Schema for the adapter; sample may be null when the adapter needs no source for it. */
    public static String toXsd(String url, byte[] sample) throws Exception {
        AdapterBase a = adapter(url);
        Smart.SmartSource src = Smart.CreateSmartSource(
                sample == null ? null : new StreamSource(new ByteArrayInputStream(sample)));
        // canToXsd returns a refusal message, or null when the schema can be built.
        String msg = a.canToXsd(src);
        if (msg != null)
            throw new ConverterArgumentException(msg);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        runTo(a, src, Smart.CreateSmartResult(new StreamResult(out)), true);
        return out.toString("UTF-8");
    }

    /** XML (UTF-8) back to the adapter's format. */
    public static byte[] fromXml(String url, String xml) throws Exception {
        AdapterBase a = adapter(url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Smart.SmartSource src = Smart.CreateSmartSource(
                new StreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        Smart.SmartResult res = Smart.CreateSmartResult(new StreamResult(out));
        if (!a.canFromXml(res))
            throw new ConverterArgumentException(a.getCanFromXmlMsg(res));
        try {
            // The adapter is set as the sender's XHandler and given its result before dispatch
            // starts; runToEnd then pushes the whole document through.
            ISource2XHandler sender = src.getXHandlerSender(false);
            sender.setXHandler(a.getXHandler());
            a.setResult(res);
            ((IDispatchable) sender).runToEnd();
            res.finished();
        } catch (Exception e) {
            // On any failure the result gets cancel with the cause first, then the exception is
            // rethrown wrapped as a ConverterException.
            res.cancel(e);
            throw ConverterException.WrapAsConverterException(e);
        }
        return out.toByteArray();
    }

    private static AdapterBase adapter(String url) throws Exception {
        // The scheme is added only when absent, so "tab:first=yes" and "converter:tab:first=yes"
        // parse the same.
        AdapterUrl u = (AdapterUrl) StUrl.newInstance(url.startsWith("converter:") ? url : "converter:" + url);
        // The prefix picks the adapter, e.g. "tab" from "tab:first=yes"; null means no adapter has
        // that name.
        AdapterBase a = AdapterMap.getAdapterInstance(u.getAdapterPrefix());
        if (a == null)
            throw new IllegalArgumentException("no adapter " + url);
        a.setConfigUrl(u.getConfigPart());
        Configuration cfg = new ConverterFactory().getConfiguration().getCopy();
        a.setConfiguration(cfg);
        // The listener comes from the same configuration the adapter was just given.
        a.setConverterListener(cfg.getConverterListener());
        return a;
    }

    /**
     * Shared by toXml and toXsd; xsd picks initToXsd over initToXml. Source and writer are set
     * before the init call, and finished runs only after runToEnd returns.
     */
    private static void runTo(AdapterBase a, Smart.SmartSource src, Smart.SmartResult res, boolean xsd)
            throws Exception {
        try {
            a.setSource(src);
            a.setXWriter(res.getXWriter());
            if (xsd)
                a.initToXsd();
            else
                a.initToXml();
            a.runToEnd();
            res.finished();
        } catch (Exception e) {
            res.cancel(e);
            throw ConverterException.WrapAsConverterException(e);
        }
    }
}
