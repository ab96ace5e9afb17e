/*
 * Handles the HIPAA flavour of X12: it detects it from a GS segment, selects table versions as ISA
 * and GS segments arrive, and produces schemas and templates. contextISA sets a six-character
 * version from ISA12 unless one was preset, and contextGS may widen it to the full GS08 value,
 * reloading tables only when it changes. The static getSchema entry builds Flags from parameters,
 * opens the output streams, and delegates to the Flags-based overload that writes the outputs.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

public class HIPAA extends X12 {
	

	public HIPAA(EDI edi, UnoWriter uno, Parser parser) throws ConverterException {
		super(edi, uno, parser);
		ConverterFactory.isAuthorized(1);
		// Set after super(...) so that this value overrides whatever the X12 constructor left in
		// m_digdeep.
		m_digdeep = false;
	}
	
	public HIPAA() throws ConverterException {
		// Uses a fresh EDI with no writer or parser, so parsing methods that need the parser are
		// not usable on this instance.
		this(new EDI(), null, null);
	}
	
	public String getName() { return "HIPAA"; }
	
	/*package*/ void setInitialVersion(String version) {
		// A preset version makes contextISA keep it instead of deriving one from ISA12.
		m_version = version;
	}

	/**
	 * Returns the GS08 version only when the table has the key "GS08.GS02", otherwise null; it
	 * looks at segments 1 to 3 and stops at the first GS or at a missing segment.
	 */
	public static String sniffHIPAA(EDI edi, Parser parser) throws IOException {
		char charelement = edi.getSymbol().charElement();
		Bag parsetable = Repository.getVersionedTable("XTH-ALL");
		String vendor = null;
		for (int index = 1; index < 4; index++) {
			SegWrapper segment = parser.getSegment(index);
			if (segment == null) {
				break;
			}
			if (segment.getName().equals("GS")) {
				// Element 2 is GS02 and element 9 is GS08, taken from the raw buffer using the
				// element separator.
				String code = AdapterHelpers.nth(segment.getBuffer(), 2,charelement,(char)(-1));
				String version = AdapterHelpers.nth(segment.getBuffer(),9,charelement,(char)(-1));
				if (code != null &&  version != null ) {
					if (parsetable.containsKey(version+"."+code)) {
						vendor = version;
					}
				}
				break;
			}
		}
		return vendor;
	}

	
	/*package*/void contextISA(Segment segment) throws IOException {
		//
		// RESET SYNTAX VERSION
		//
		incrementAllReset();
		// Tables are keyed by six characters, so a five-character ISA12 value like "00401" becomes
		// version "004010".
		String sv = cleanISA12(segment.getValueRep1(12), 5);
		setSyntaxVersion(sv);
		if (m_version == null) {
			m_version = sv + '0';
		}
		
		//
		// PARAMTER SETTING
		//
		m_pre00303 = false;
		// Example: "00401" gives 401, which is below 402, so the pre-00402 rules apply.
		m_pre00402 = (AdapterHelpers.toInteger(sv) < 402);
		
		//
		// LOAD TABLES
		//
		setCodeListVersion(m_version);
		loadSegments("XSB", m_version, 2);
		loadComposites("XCB", m_version, 2);
		loadElements("XEB", m_version, 2);
	}

	/*package*/ void contextGS(Segment segment) throws IOException {
		setGroup(segment);
		setControllingAgency(segment.getValueRep1(8));
		String sv = cleanISA12(segment.getValueRep1(8), 6);
		// Only the six-character version from contextISA is replaced by the full GS08 value, such
		// as "004010X098A1"; a preset longer version is kept.
		if (m_version.length() == 6) {
			m_version = segment.getValueRep1(8);
		}
		
		//
		// PARAMTER SETTING
		//
		m_pre00303 = false;
		// The GS value is cleaned to six characters, so the bound is 4020; for example "004010"
		// gives 4010, which is below it.
		m_pre00402 = (AdapterHelpers.toInteger(sv) < 4020);
		
		//
		// LOAD TABLES
		//
		if (getMessageRelease() == null || !getMessageRelease().equals(m_version)) {
			setCodeListVersion(m_version);
			setMessageRelease(m_version);
			loadSegments("XSB", m_version, 2);
			loadComposites("XCB", m_version, 2);
			loadElements("XEB", m_version, 2);
		}
		if (getMessageRelease() != null) {
			setMessageVersion(getSyntaxVersion());
			setSyntaxRelease(sv);
		}
	}

	public static String getVersions() {
		return "004010X061A1,004010X091A1,004010X092A1,004010X093A1,004010X094A1,"+
				"004010X095A1,004010X096A1,004010X097A1,004010X098A1,005010X212,"+
				"005010X217,005010X218,005010X220,005010X221,005010X222,005010X223,"+
				"005010X223A1,005010X224,005010X224A1,005010X279";
		
	}
	
	/**
	 * For each listed version with a table entry, emits one "version=message" line per
	 * '|'-separated message; for example an entry "A|B" for v yields "v=A\nv=B". Unknown versions
	 * are skipped, and a table load failure returns "".
	 */
	public static String getMessages(String versions) {
		Bag vt;
		try { vt = Repository.getVersionedTable("XTH-ALL"); }
		catch (IOException ex) { return ""; }
		
		StrBuilder sb = new StrBuilder();
		String[] verarr = Str.splitTrim(versions, ',');
		for (int index = 0; index < verarr.length; index++) {
			String message = vt.get(verarr[index]);
			if (message != null) {
				String[] msgarr = Str.split(message, '|');
				for (int msgindex = 0; msgindex < msgarr.length; msgindex++) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(verarr[index]);
					sb.append('=');
					sb.append(msgarr[msgindex]);
				}
			}
		}
			
		return sb.toString();
	}

	/**
	 * Errors are returned as the exception message rather than thrown, and success returns "". An
	 * empty or null URL skips that output.
	 */
	public static String getSchema(String dynamicUrl, String documentUrl, String userType, int outputFlags, String version, String messagePrefix ) throws IOException {
		EDI edi = new EDI();
		edi.setAdapterParam("dialect", "HIPAA");
		edi.setAdapterParam("version", version);
		edi.setAdapterParam("message", messagePrefix);
		if (userType != null && userType.length() > 0) {
			edi.setAdapterParam("user",userType);
		}
		edi.updateParams();
		Flags flags;
		try { flags = new Flags(edi); flags.setFlagsFromStylus(outputFlags); }
		catch (Exception ex) { return ex.getMessage(); }

		OutputStream schemaos = null;
		OutputStream docos = null;
		XWriter2Text schemaout = null;
		OutputStreamWriter docout = null;
		try {
			if (dynamicUrl != null && dynamicUrl.length() > 0) {
				schemaos = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(dynamicUrl).getCanonical(),null);
				schemaout = new XWriter2Text(schemaos,"UTF-8");
			}
			if (documentUrl != null && documentUrl.length() > 0) {
				 docos = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(documentUrl).getCanonical(),null);
				 docout = new OutputStreamWriter(docos,"UTF-8");
			}
			getSchema(schemaout,docout,flags);
		} catch (Exception ex) { return ex.getMessage(); }
		finally {
			// Only the raw streams are closed here; the writers wrapping them are flushed by the
			// overload's finally block before these streams close.
			if (schemaos != null) {
				try { schemaos.flush(); } catch (IOException ex) {};
				try { schemaos.close(); } catch (IOException ex) {};
			}
			if (docos != null) {
				try { docos.flush(); } catch (IOException ex) {};
				try { docos.close(); } catch (IOException ex) {};
			}
		}
		return "";
	}
	
	/**
	 * 
	 * @param output do not close!
	 */
	public static void getSchema(XWriter output, Writer template, Flags flags) throws Exception {
		// The cast requires the Flags to carry a HIPAA dialect, and only the first message of the
		// sequence drives the dictionary load.
		HIPAA dialect = (HIPAA)flags.getDialect();
		String message = flags.getMessageSequence()[0].getMessage();
		dialect.loadDictionary(null, flags.getVersion(), message);
		
		try {
			if (output != null) {
				Schema schema = new Schema(flags);
				schema.emitSchema(output);
			}
			if (template != null) {
				dialect.emitTemplate(template, flags);
			}
		} catch (SAXException err) {
			// An IOException wrapped in a SAXException is rethrown as is; any other cause becomes
			// a new IOException that keeps the SAXException as its cause.
			if (err.getException() instanceof IOException) {
				throw (IOException)err.getException();
			}
			IOException ioe = new IOException(err.getMessage());
			ioe.initCause(err);
			throw ioe;
		} finally {
			// Outputs are flushed, not closed, because the caller owns them.
			if (output != null) {
				output.flush();
			}
			if (template != null) {
				template.flush();
			}
		}
	}

}
