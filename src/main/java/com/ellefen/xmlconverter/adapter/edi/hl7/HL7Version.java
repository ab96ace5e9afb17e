/*
 * Converts HL7 version strings between a dotted external form such as "2.3.1" and a compact
 * internal form such as "231", and keeps an integer code for that version. setExternalVersion
 * strips the external text down to the internal form and passes it to setInternalVersion.
 * setInternalVersion stores the string in the parent class and derives the integer code from it.
 * getExternalVersion reverses the mapping on the stored string.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.StandardVersion;
import com.ellefen.xmlconverter.utilities.Str;

public class HL7Version extends StandardVersion {
	static final String NEWEST = "26";
	public static final int HL7_VERSION_UNK = 0;
	/**
	 * Codes are built as major*100 + minor*10 + patch, so later versions compare higher; "2.0D"
	 * sits just above 2.0 at 201.
	 */
	public static final int HL7_VERSION_20  = 200;
	public static final int HL7_VERSION_20D = 201;
	public static final int HL7_VERSION_21  = 210;
	public static final int HL7_VERSION_22  = 220;
	public static final int HL7_VERSION_23  = 230;
	public static final int HL7_VERSION_231 = 231;
	public static final int HL7_VERSION_24  = 240;
	public static final int HL7_VERSION_25  = 250;
	public static final int HL7_VERSION_251 = 251;
	public static final int HL7_VERSION_26  = 260;
	public static final int HL7_VERSION_27 = 270;
	/**
	 * Stays unknown until setInternalVersion or setHL7Version is called.
	 */
	private int      m_hl7Version = HL7_VERSION_UNK;

	int getHL7Version() {
		return m_hl7Version;
	}
	
	void setHL7Version(int hl7Version){
		this.m_hl7Version = hl7Version;
	}
	
	/**
	 * For example, "2.5.1" becomes "251" through extToInt, and setInternalVersion then sets the
	 * integer code to 251.
	 */
	public void setExternalVersion(String extVersion, String msgCode) {
		String	version;

		version = extToInt(extVersion);
		setInternalVersion(version);
	}

	public void setInternalVersion(String version) {
		super.setInternalVersion(version);
		// Recomputed on every call so the integer code always follows the stored string.
		m_hl7Version = findMessageVersion(version);
	}

	public String getExternalVersion() {
		String	version;

		version = getInternalVersion();

		// Returns null when no internal version has been stored.
		return (version != null ? intToExt(version) : null);
	}

	private static int findMessageVersion(String messageVersion) {
		if (messageVersion == null || messageVersion.length() < 2)
			return HL7_VERSION_UNK;

		// Only the first dot is removed: "2.5" becomes "25", but "2.3.1" becomes "23.1", which
		// matches no case below and yields unknown.
		messageVersion = messageVersion.replaceFirst("\\.", "");

		if ("20".equals(messageVersion)) {
			return HL7_VERSION_20;
		}

		if ("20D".equals(messageVersion)) {
			return HL7_VERSION_20D;
		}

		if ("21".equals(messageVersion)) {
			return HL7_VERSION_21;
		}

		if ("22".equals(messageVersion)) {
			return HL7_VERSION_22;
		}

		if ("23".equals(messageVersion)) {
			return HL7_VERSION_23;
		}

		if ("231".equals(messageVersion)) {
			return HL7_VERSION_231;
		}

		if ("24".equals(messageVersion)) {
			return HL7_VERSION_24;
		}

		if ("25".equals(messageVersion)) {
			return HL7_VERSION_25;
		}

		if ("251".equals(messageVersion)) {
			return HL7_VERSION_251;
		}

		if ("26".equals(messageVersion)) {
			return HL7_VERSION_26;
		}

		if ("27".equals(messageVersion)) {
			return HL7_VERSION_27;
		}

		return HL7_VERSION_UNK;
	}

	public String intToExt(String version) {
		if (version == null) return null;

		// A string with a dot after its first character is treated as already external and
		// returned as is.
		if (version.indexOf('.') > 0) return version;
		// Checked before the length tests, because the three-character "20D" would otherwise
		// become "2.0.D".
		if ("20D".equals(version)) return "2.0D";

		// Two characters gain one dot ("26" gives "2.6"), three gain two ("251" gives "2.5.1"),
		// and any other length is returned unchanged.
		if (version.length() == 2) return version.charAt(0) + "." + version.charAt(1);
 		if (version.length() == 3) return version.charAt(0) + "." + version.charAt(1) + "." + version.charAt(2);
 		return version;
	}

	public String extToInt(String version) {
		if (version == null) return null;
		// Dots, spaces, tabs and line breaks are the characters passed for removal, so "2.3.1"
		// maps to "231".
		return Str.remove(version, ". \t\r\n");
	}
}
