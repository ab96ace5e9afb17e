/*
 * Scans an EDI source with its converted output discarded, then decides whether an extension
 * document is needed and writes it as US-ASCII text. analyze first scans with tables enabled and
 * stops if no codelist values were collected; if some were, it writes a prolog, the codelist items
 * and an epilog. If that first scan fails, it scans again with optional groups and counting
 * relaxed, pins the first version and release found on the dialect, and writes a generated message
 * extension before the codelist items. The three status constants are told apart by identity.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.platform.XWriter2Text;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamSource;

/**
 * Functional test-class that can be used to run lengthy scanning operation from
 * the command-line
 */
public class Analyzer {
	
	public interface EXTENSION_STATUS { }
	
	private static final class EXTENSION_STATUS_IMPL implements EXTENSION_STATUS { }
	
	/**
	 * Each status is a separate instance of the private class, so the code compares them with ==
	 * rather than by content.
	 */
	public static EXTENSION_STATUS NO_EXTENSION_POSSIBLE = new EXTENSION_STATUS_IMPL();
	public static EXTENSION_STATUS NO_EXTENSION_NEEDED = new EXTENSION_STATUS_IMPL();
	public static EXTENSION_STATUS EXTENSION_CREATED = new EXTENSION_STATUS_IMPL();
	
	private boolean m_searchOtherVersions = true;
	
	/**
	 * Get if searching for old version of codelists should be used
	 * @return true if searching is used
	 */
	public boolean getSearchOtherVersions() {
		return m_searchOtherVersions;
	}

	/**
	 * Set if searching for old version of codelists should be used
	 * @param searchOtherVersions
	 *          true if searching should be used
	 */
	public void setSearchOtherVersions(boolean searchOtherVersions) {
		m_searchOtherVersions = searchOtherVersions;
	}
	
	/**
	 * Output goes to standard output when outputFileName is null, otherwise to a newly created
	 * file; the returned status tells the caller which path was taken.
	 */
	EXTENSION_STATUS analyze(String url, String outputFileName) throws Exception {
		EDI edi;
		XWriter2Text xw;
		if (outputFileName == null) {
			xw = new XWriter2Text(System.out, "US-ASCII");
		} else {
			xw = new XWriter2Text(new FileOutputStream(outputFileName), "US-ASCII");
		}
		// set up extension
		edi = openEDI(url);
		edi.setAdapterParam("tbl", "yes");
		EXTENSION_STATUS status = tryOnlyCodelistChanges(edi, xw);
		
		if (status == NO_EXTENSION_NEEDED) {
			return status;
		} else if (status == EXTENSION_CREATED) {
			Extender.writeProlog(xw);
			writeCodelistChanges(edi, xw);
			Extender.writeEpilog(xw);
			return status;
		}
		
		// Reached only when the first scan threw a ConverterException; without a detected first
		// message no second attempt is made.
		if (edi.getDialect().getFirstMessage() == null) {
			return NO_EXTENSION_POSSIBLE;
		} else {
			// check for optional groups being ignored
			edi = openEDI(url);
			edi.setAdapterParam("tbl", "yes");
			edi.setAdapterParam("opt", "yes");
			edi.setAdapterParam("count", "no");
			status = tryOnlyCodelistChanges(edi, xw);
			if ((edi.getDialect().getFirstMessage() == null) || (edi.getDialect().getFirstVersion() == null)) {
				return NO_EXTENSION_POSSIBLE;
			} else {
				// Pinning version and release here makes getVerRel, passed to createExtension,
				// reflect the first version and release seen in the input.
				edi.getDialect().setMessageVersion(edi.getDialect().getFirstVersion());
				edi.getDialect().setMessageRelease(edi.getDialect().getFirstRelease());
				
				if ((status == NO_EXTENSION_NEEDED) || (status == EXTENSION_CREATED)) {
					Extender.writeProlog(xw);
					Extender.createExtension(edi.getDialect(), xw, edi.getDialect().getVerRel(), edi.getDialect().getFirstMessage(), true, new TreeSet(), new TreeSet(), new TreeSet(), false);
					writeCodelistChanges(edi, xw);
					Extender.writeEpilog(xw);
				} else {
					return NO_EXTENSION_POSSIBLE;
				}
			}
		}
		
		return status;
	}
	
	private EDI openEDI(String url) throws ConverterException, IOException {
		String sourceName;
		if (url.startsWith("adapter:")) {
			url = url.substring(8);
		} else if (url.startsWith("converter:")) {
			url = url.substring(10);
		}
		if ("edi:".equalsIgnoreCase(url.substring(0, 4))) {
			url = url.substring(4);
		} else if ("edi?".equalsIgnoreCase(url.substring(0, 4))) {
			url = url.substring(3);
		}
		
		EDI edi = new EDI();
		int x = url.indexOf('?');
		if (x > 0) {
			Iterator it = AdapterBase.parseConfig(url.substring(0, x)).entryIterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				edi.setAdapterParam((String) entry.getKey(), (String) entry.getValue());
			}
		}
		// When there is no '?', x is -1 and the whole remaining string is the source name.
		sourceName = url.substring(x + 1);
		// Set after the URL parameters, so scanning is on whatever the URL says, and the converted
		// XML is sent to a writer that discards it.
		edi.setAdapterParam("scan", "yes");
		edi.setSource(Smart.CreateSmartSource(new StreamSource(sourceName)));
		edi.setXWriter(new XWriter2Null());
		
		return edi;
	}
	
	/**
	 * Runs the whole conversion; an empty map of scanned codelist values means
	 * NO_EXTENSION_NEEDED, a ConverterException means NO_EXTENSION_POSSIBLE, and any other
	 * exception propagates.
	 */
	EXTENSION_STATUS tryOnlyCodelistChanges(EDI edi, XWriter xw) throws Exception {
		try {
			edi.initToXml();
			edi.runToEnd();
			if (edi.getScannedCodelistValues().size() == 0) {
				return NO_EXTENSION_NEEDED;
			} else {
				return EXTENSION_CREATED;
			}
		} catch (ConverterException e) {
			// scanning failed
			return NO_EXTENSION_POSSIBLE;
		}
	}
	
	/**
	 * Writes one element per scanned element code and one item per scanned value, keyed by that
	 * value.
	 */
	private void writeCodelistChanges(EDI edi, XWriter xw) throws Exception {
		String[] headerVersions = edi.getParser().getDialect().getHeaderVersionList();
		String[] bodyVersions = edi.getParser().getDialect().getBodyVersionList();
		Set elements;
		
		Map map = edi.getScannedCodelistValues();
		elements = map.keySet();
		for (Iterator it = elements.iterator(); it.hasNext();) {
			String element = (String) it.next();
			xw.startElement("element");
			writeElementDetails(edi.getParser().getDialect(), element, xw);
			Set values = (Set) map.get(element);
			for (Iterator it2 = values.iterator(); it2.hasNext();) {
				xw.startElement("item");
				String value = (String) it2.next();
				xw.attribute("key", value);
				
				String additionalCodes = null;
				String checkedVersion = null;
				if (m_searchOtherVersions) {
					Map temp;
					for (int versionPointer = 0; versionPointer < bodyVersions.length; versionPointer++) {
						// The search goes on until a table actually contains the value, not just
						// until a table exists; checkedVersion moves to each version whose table
						// exists, so after a hit it names the version that matched.
						if (additionalCodes == null) {
							temp = Dialect.getTable(edi.getParser().getDialect(), null, element, bodyVersions[versionPointer], null);
							if (temp != null) {
								additionalCodes = (String) temp.get(value);
								checkedVersion = bodyVersions[versionPointer];
							}
						}
					}
					// Header versions are tried only after all body versions miss, each paired
					// with the first body version, so bodyVersions must not be empty here.
					for (int versionPointer = 0; versionPointer < (headerVersions == null ? 0 : headerVersions.length); versionPointer++) {
						if (additionalCodes == null) {
							temp = Dialect.getTable(edi.getParser().getDialect(), null, element, bodyVersions[0], headerVersions[versionPointer]);
							if (temp != null) {
								additionalCodes = (String) temp.get(value);
								checkedVersion = headerVersions[versionPointer];
							}
						}
					}
				}
				
				// A value found in no table is written between "??" markers; a found one is
				// written as its table text with the matching version as an XML comment.
				if (additionalCodes == null) {
					xw.characters("??"); // please dont use this in production environments inbetween these question marks
					xw.characters(value);
					xw.characters("??"); // please dont use this in production environments inbetween these question marks
				} else {
					xw.characters(additionalCodes);
					xw.comment(checkedVersion);
				}
				xw.endElement();
			}
			xw.endElement();
		}
	}
	
	/**
	 * The entry is comma separated as type, minLength, maxLength, a skipped field, then title:
	 * "an,1,35,x,Name" gives type "an", minLength "1", maxLength "35" and title "Name". Entries
	 * starting with d, i, s or t map to dt, id, an and tm.
	 */
	static void writeElementDetails(Dialect d, String elementCode, XWriter xw) throws Exception {
		xw.attribute("name", elementCode);
		String map = d.getElementEntry(elementCode);
		
		switch (map.charAt(0)) {
		case 'd':
			xw.attribute("type", "dt");
			break;
		case 'i':
			xw.attribute("type", "id");
			break;
		case 's':
			xw.attribute("type", "an");
			break;
		case 't':
			xw.attribute("type", "tm");
			break;
		default:
			xw.attribute("type", map.substring(0, map.indexOf(',')));
			break;
		}
		
		int a = map.indexOf(',');
		int b;
		xw.attribute("minLength", map.substring(a + 1, b = map.indexOf(',', a + 1)));
		a = b;
		xw.attribute("maxLength", map.substring(a + 1, b = map.indexOf(',', b + 1)));
		xw.attribute("title", map.substring(map.indexOf(',', b + 1) + 1));
	}
	
	/**
	 * Every write, flush and close does nothing, so any bytes sent here are dropped.
	 */
	static class NullOutputStream extends OutputStream {
		
		public void close() throws IOException {
		}
		
		public void flush() throws IOException {
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
		}
		
		public void write(byte[] b) throws IOException {
		}
		
		public void write(int b) throws IOException {
		}
	}
	
	/**
	 * Analyzes a fixed local file and prints the result to standard output.
	 */
	public static void main(String[] args) throws Exception {
		new Analyzer().analyze("EDI?file:///c:/temp/a/p1.edi", null);
	}
}
