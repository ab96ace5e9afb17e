/*
 * Builds a SEF description of an AL3 message by running a full EDI-to-XML conversion of a sample
 * and discarding the XML. Meanwhile the inner listener records segment names, the message
 * definition and every unknown code-list value it meets. examine must run before getSEF, because
 * getSEF only prints what the listener stored in the shared fields and in m_codes. getSEF writes
 * the header and sets. When codes were seen, it also writes a .CODES and a .TEXT,ELMS section,
 * each merged with the element's versioned code table.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Details;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.AutoConfig;
import com.ellefen.xmlconverter.meta.Helpers;
import com.ellefen.xmlconverter.meta.SegmentDetails;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.NullOutputStream;
import com.ellefen.xmlconverter.utilities.SefHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * AL3AutoConfig.
 *
 * utility for extending an existing AL3 sef file
 * with (1) all coded values actually seen in a sample file, and
 * (2) a MASTER (or other) transaction set.
 *
 */
public class AL3AutoConfig extends AutoConfig {
    /**
     * Loads the whole sample, examines it and prints the SEF to standard output; converter and I/O
     * failures are printed as stack traces.
     */
    public static void main(String[] args) {
    	try {
    		AL3AutoConfig gas = new AL3AutoConfig();
	    	byte[] bbuf = Helpers.loadFile("C:/dxsi/ddxmlc/testing/Adapters/EDI/input/autonest1.al3",-1);
	    	gas.examine(bbuf);
	    	PrintWriter pw = new PrintWriter(System.out,true);
	    	gas.getSEF(pw);
    	} catch (ConverterException ce) {
    		ce.printStackTrace();
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    	}
	}

	/**
	 * Set by the listener to the segment name at interchange start; written as is= in the .URL
	 * line.
	 */
	private String m_is;
	/**
	 * Segment name at interchange end. examine resets it, so its result is true only when the
	 * listener reached the end again.
	 */
	private String m_ie;
	/**
	 * Segment name at message start, written as ms= in the .URL line.
	 */
	private String m_ms;
	/**
	 * SEF set text rendered from the message definition at message start and printed by getSEF
	 * unchanged.
	 */
	private String m_sets;
	/**
	 * Transaction set of the message, used in the .INI line and as message= in the .URL line.
	 */
	private String m_msg;

	/**
	 * Unknown values seen per element. TreeMap and TreeSet keep both elements and values sorted
	 * and drop duplicates, which fixes the output order.
	 */
	private TreeMap<String,TreeSet<String>> m_codes = new TreeMap<String,TreeSet<String>>();

	public AL3AutoConfig() {
		super();
	}

	public int getSampleSize() {
		// gobble entire sample
		return -1;
	}

	/**
	 * The converter uses the same options that getSEF writes into the .URL line. Output goes to a
	 * NullOutputStream, so only the listener's effects on the fields remain. The listener rethrows
	 * every warning and error rather than letting conversion go on.
	 */
	public boolean examine(final byte[] asBytes) throws ConverterException {
    	m_ie = null;

		ConverterFactory cf = new ConverterFactory();
       	ConvertToXML c2x = cf.newConvertToXML("EDI:tbl=yes:intra=yes:group=always:loopnames=yes:reorder=nest");

       	EDIConverterListener ecl = new AL3Listener();

       	c2x.getConfiguration().setConverterListener(ecl);

       	InputStream is = new ByteArrayInputStream(asBytes);
		StreamSource sr = new StreamSource(is);
		NullOutputStream nos = new NullOutputStream();
		StreamResult so = new StreamResult(nos);

		c2x.convert(sr,so);

		return (m_ie != null); // use proxy for full parse
	}

	public void getSEF(PrintWriter pw) {
       	pw.println(".VER 1.61");
       	pw.println(".INI");

       	pw.println(m_msg + ",,1.0,AL3," + m_msg + ",ACORD/AL3 " + m_msg + " File");
		pw.println(".PRIVATE DataDirect XML Converter");
		pw.println(".URL converter:EDI:dialect=AL3:tbl=yes:intra=yes:group=always:loopnames=yes:reorder=nest:message="+m_msg+":is="+m_is+":ie="+m_ie+":ms="+m_ms);
		pw.println(".PUBLIC");

		pw.println(".STD ,FX");

		pw.print(m_sets);

        // The code sections are written only when at least one unknown value was recorded.
        if (m_codes.size() > 0) {
        	pw.println(".CODES");
        	Iterator<Map.Entry<String,TreeSet<String>>> iter = m_codes.entrySet().iterator();
        	while (iter.hasNext()) {
        		Map.Entry<String,TreeSet<String>> codelist = iter.next();
        		Bag bag = null;
        		try {
        			// Looks up the element's table for the current AL3 version; a failed read
        			// leaves bag null, and only the seen values are listed.
        			bag = Repository.getVersionedTable("ATB-" + AL3.AL3_VERSION + "-" + codelist.getKey());
        		} catch (IOException ioe) {
        		}
        		if (bag != null) {
        			// Table codes join the seen values, so the list covers both, still sorted and
        			// without duplicates.
        			codelist.getValue().addAll(bag.keySet());
        		}

            	pw.print(codelist.getKey());
            	boolean first = true;
            	Iterator<String> values = codelist.getValue().iterator();
            	while (values.hasNext()) {
            		// An '=' precedes the first value and a comma each later one: a key holding
            		// {B,A} prints key=A,B.
            		pw.print((first)?'=':',');
            		pw.print(values.next());
            		first = false;
            	}
            	pw.println();
            }

        	pw.println(".TEXT,ELMS");
        	iter = m_codes.entrySet().iterator();
        	while (iter.hasNext()) {
        		Map.Entry<String,TreeSet<String>> codelist = iter.next();
        		Bag bag = null;
        		try {
        			// Repeats the lookup because bag is needed for descriptions. The sets already
        			// hold the table keys from the first pass, so this merge adds nothing.
        			bag = Repository.getVersionedTable("ATB-" + AL3.AL3_VERSION + "-" + codelist.getKey());
        		} catch (IOException ioe) {
        		}
        		if (bag != null) {
        			codelist.getValue().addAll(bag.keySet());
        		}
            	Iterator<String> values = codelist.getValue().iterator();
            	while (values.hasNext()) {
            		String code = values.next();
            		String words = (bag==null)?null:bag.get(code);

            		// A code without a description, or without any table, is shown wrapped in
            		// question marks, so 17 becomes ?17?.
            		if (words == null) {
            			words = '?' + code + '?';
            		}

            		// Each line is element~code~1~0,0, followed by the description passed through
            		// the SEF escaper.
            		pw.println(codelist.getKey() + '~' + code + "~1~0,0," + SefHelpers.carefulSefCp1252Escaper(words,""));
            	}
        	}
		}
	}

	/**
	 * Writes its findings into the enclosing object's fields while the conversion runs; the group,
	 * segment and message-end callbacks do nothing.
	 */
	class AL3Listener implements EDIConverterListener {
		public void warning(ConverterException ce) throws ConverterException {
			// Rethrowing here and in the next two methods makes examine fail on the first problem
			// in the sample.
			throw ce;
		}
		public void error(ConverterException ce) throws ConverterException {
			throw ce;
		}
		public void fatalError(ConverterException ce) throws ConverterException {
			throw ce;
		}
		/**
		 * Records each unrecognised value under its element name, creating the set on first use;
		 * the position arguments are ignored.
		 */
		public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element, String item) {
        	TreeSet<String> set = m_codes.get(element);
        	if (set == null) {
        		set = new TreeSet<String>();
        		m_codes.put(element,set);
        	}
        	set.add(item);
			return "";
		}

		public int invalidCharacter(char chr, String coding) {
			return -1;
		}

		public void startInterchange(SegmentDetails dtls) throws Exception {
			// Rejects input whose dialect is not AL3 before any field is set.
			if (!"AL3".equals(dtls.getDialect())) {
				throw new ConverterException("Not AL3");
			}
	    	m_is = dtls.getSegment();
		}

		public void endInterchange(SegmentDetails dtls) throws Exception {
			m_ie = dtls.getSegment();
		}

		public void startMessage(SegmentDetails dtls) throws Exception {
			// Expects AL3 details and dialect. The inferred definition is preferred, with the
			// dialect's own definition as fallback. Each message overwrites these fields, so after
			// several messages the last one's values are printed.
			Dialect di = ((Details)dtls).getDialectInstance();
			MessageDefinition md = ((AL3)di).getInferred();
			if (md == null) {
				md = di.getMessageDefinition();
			}
			m_sets = md.toSEFFormat(di.getFirstMessage(),di).toString();
			m_msg = dtls.getTransactionSet();
			m_ms = dtls.getSegment();
		}
		public void endMessage(SegmentDetails dtls) throws Exception {
		}
		public void startGroup(SegmentDetails dtls) throws Exception {
		}
		public void endGroup(SegmentDetails dtls) throws Exception {
		}
		public void processSegment(SegmentDetails dtls) throws Exception {
		}
	}
}
