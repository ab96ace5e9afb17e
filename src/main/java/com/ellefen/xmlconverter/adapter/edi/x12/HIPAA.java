/*
 * Specialises the X12 dialect for HIPAA health-care data. sniffHIPAA inspects the first GS segment
 * to recognise a HIPAA transaction. contextISA and contextGS reset version information, tag it
 * with a HIPAA type and reload the repository for each envelope. createVersionInfo supplies
 * HipaaVersion objects, and contextGS casts the current version info to that type. getVersions,
 * getMessages and getSchema serve tooling: the first two read the XTH-ALL table, and getSchema
 * drives schema and XQuery generation through a freshly configured EDI.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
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

/**
 * ANSI X12N - Health Care segmented format parser and writer.
 */
public class HIPAA extends X12 {

	/**
	 * Used as the dialect name, as the dialect parameter in getSchema and as the prefix of the
	 * HIPAA type string.
	 */
	protected static final String HIPAANAME = "HIPAA";
	
    public HIPAA() throws ConverterException {
        super();
        init();
    }
    
	public HIPAA(EDI _edi, UnoWriter out, Parser in) throws ConverterException {
		super(_edi, out, in);
		// The authorization check runs only in the parser/writer constructor, not in the
		// no-argument one.
		ConverterFactory.isAuthorized(1);
		init();
	}	
	
	private void init() throws ConverterException {
		m_digdeep = false;
	}
	
	@Override
	public String getName() {
		return HIPAANAME;
	}

    void setInitialVersion(String hipaa) {
	    // do nothing
	}
	
	/**
	 * Looks at the first segments for a GS whose version and functional code are a known HIPAA transaction.
	 * 
	 * @return the GS08 version, or null if none is recognized
	 * @throws IOException
	 */
	static public String sniffHIPAA(EDI _edi, Parser in) throws IOException {
		char sep = _edi.getSymbol().charElement();
		String result = null;
		Bag xth = Repository.getVersionedTable("XTH-ALL");
		// Only segments 1 to 3 are inspected, and scanning stops early when the parser has no more
		// segments.
		for (int segNum = 1; segNum < 4; segNum++) {
			SegWrapper gs = in.getSegment(segNum);
			if (gs == null) { break; }
			// The loop stops at the first GS whether or not its version is recognised.
			if (gs.getName().equals("GS")) {
				String gs01 = gs.getBuffer().nth(2, sep, '\uffff');
				String gs08 = gs.getBuffer().nth(9, sep, '\uffff');
				if ((gs01 != null) && (gs08 != null)) {
					// Keys combine version and functional code, e.g. GS08 "005010X222A1" with GS01
					// "HC" looks up "005010X222A1.HC".
					if (xth.containsKey(gs08 + '.' + gs01)) {
						result = gs08;
					}
				}
				break;
			}
		}
		return result;
	}

	@Override
	void contextISA(Segment sg) throws IOException {
		// A second ISA before the interchange ends reports error 152, but processing carries on.
		if (inInterchange) {
	    	// warn for forbidden reentrant
	    	getEDI().error(152, currentSegmentContext());
	    }
		inInterchange = true;
		incrementAllReset();
	    
	    X12Version versInfo = (X12Version) getVersionInfo();
	    versInfo.reset();
	    // The type is "HIPAA" followed by the auto-detect setting; isHipaaLoop treats exactly
	    // "HIPAAl" as loop mode.
	    versInfo.setHipaaType(HIPAANAME + getEDI().getAutoDetectHIPAA());

	    // ISA n12 is the X12 version
	    String v = sg.getTokenValue(StandardAddress.P12);
        // A forced version overrides ISA12 after being passed through cleanISA12.
        if (m_edi.getForcedVersion() != null) {
            v = X12Version.cleanISA12(m_edi.getForcedVersion(), 5);
        }
	    versInfo.setISAVersion(v);
	    // Both flags depend on the version just set, and resetRepository must follow so segment
	    // definitions match that version.
	    m_usesRepeat = !versInfo.isPreRepeat();
	    m_longGS04 = versInfo.usesLongGS04();
	    resetRepository(versInfo, null);
	}

	@Override
	void contextGS(Segment sg) throws IOException {
		HipaaVersion versInfo = (HipaaVersion) getVersionInfo();
	    setGroup(sg);
        // GS08 is trimmed, but a forced version is used exactly as configured.
        String rawVersion = sg.getTokenValue(StandardAddress.P8).trim();
        if (m_edi.getForcedVersion() != null) {
            rawVersion = m_edi.getForcedVersion();
        }
		setControllingAgency(rawVersion); // save the groupSpecial
		versInfo.setGSVersion(rawVersion);
		m_usesRepeat = !versInfo.isPreRepeat();
		m_longGS04 = versInfo.usesLongGS04();
		resetRepository(versInfo, null);		
	}
	
	@Override
	public String getVersions() {
		Bag xth;
		try {
			xth = Repository.getVersionedTable("XTH-ALL");
		} catch (IOException ioe) {
			return "";
		}
		// without periods
		String[] keys = xth.getSortedKeys();
		StrBuilder sb = new StrBuilder();
		for (String v: keys) {
			if (v.indexOf('.') == -1) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(v);
			}
		}
		return sb.toString();
	}

	@Override
	public String getMessages(String versions) {
		Bag xth;
		try {
			xth = Repository.getVersionedTable("XTH-ALL");
		} catch (IOException ioe) {
			return "";
		}
		StrBuilder sb = new StrBuilder();
		// Unknown versions are skipped; each known value is split on '|' and yields one
		// "version=entry" line per piece, lines joined by newlines.
		String[] vs = Str.splitTrim(versions, ',');
		for (int i = 0; i < vs.length; i++) {
			String v = xth.get(vs[i]);
			if (v != null) {
				String[] each = Str.split(v, '|');
				for (int e = 0; e < each.length; e++) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(vs[i]);
					sb.append('=');
					sb.append(each[e]);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes the XML Schema and XQuery for the given version and message.
	 */
	public static String getSchema(String xsd, String xquery, String sef, int flags, String version, String message) throws IOException {
		EDI _edi = new EDI();
		_edi.setAdapterParam("dialect", HIPAANAME);
		_edi.setAdapterParam("version", version);
		_edi.setAdapterParam("message", message);
		if ((sef != null) && (sef.length() > 0)) {
			_edi.setAdapterParam("user", sef);
		}
		// Called after every adapter parameter is set so the EDI object takes them all into
		// account.
		_edi.updateParams();
		Flags _flags;
		OutputStream os1 = null, os2 = null;
		XWriter xw1 = null;
		Writer xw2 = null;
		try {
			_flags = new Flags(_edi);
			_flags.setFlagsFromStylus(flags);		
						
			// Outputs are opened only for non-empty paths; otherwise a null writer reaches
			// callGenerators.
			if ((xsd != null) && (xsd.length() > 0)) {
				os1 = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(),(String)null);
				xw1 = new XWriter2Text(os1, "UTF-8");				
			}
			if ((xquery != null) && (xquery.length() > 0)) {
				os2 = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), (String) null);
				xw2 = new OutputStreamWriter(os2, "UTF-8");
			}
			_flags.getDialect().callGenerators(xw1, xw2, null, null, _flags);
		} catch (Exception e) {
			// Any failure is reported as its message text; an empty string signals success.
			return e.getMessage();
		} finally {
			// Streams are flushed and closed even after an error, and close failures are ignored.
			if (os1 != null) {
				try { os1.flush(); } catch (IOException _e) { }
				try { os1.close(); } catch (IOException _e) { }
			}
			if (os2 != null) {
				// The character writer is flushed before its stream so buffered text reaches the
				// file.
				try { if (xw2 != null) xw2.flush(); os2.flush(); } catch (IOException _e) { }
				try { os2.close(); } catch (IOException _e) { }
			}
		}
		return "";
	}

	@Override
	public VersionInfo createVersionInfo() {
		return new HipaaVersion();
	}
	

	@Override
	public VersionInfo createSchemaGenVersionInfo(String extVersion, String message, EDI _edi) {
		HipaaVersion versInfo = new HipaaVersion();
		versInfo.setExternalVersion(extVersion, message);
		// With no EDI given, the HIPAA type stays unset.
		if (_edi != null) {
			versInfo.setHipaaType(HIPAANAME + _edi.getAutoDetectHIPAA());
		}
		return versInfo;
	}

	@Override
	public HipaaHelper getDialectHelper() {
		return HipaaHelper.getInstance();
	}

	public static boolean isHipaaLoop(VersionInfo v) {		
		return (v instanceof X12Version) && "HIPAAl".equals(((X12Version)v).getHipaaType());
	}

}
