package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * The Class EdigasVersion.
 *
 * @see EdifactVersion
 */
public class EdigasVersion extends EdifactVersion {

	/** The m edifact version. */
	protected String m_edifactVersion;

	/** The m message version. */
	protected String m_messageVersion;

	/** The Constant EDIGAS_HEADER. */
	static final String EDIGAS_HEADER = "30000";

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getVersionKey(com.ellefen.xmlconverter.utilities.StrBuilder)
	 */
	@Override
	public void getVersionKey(StrBuilder buf) {
		// Only the body EDIFACT version and the message version form the key; the syntax values
		// are constants and the header code list is always 12B.
		buf.append('*').append(getEdifactBodyVersion());
		buf.append('*').append(getEdigasMessageVersion());
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EdigasVersion)) {
			return false;
		}

		EdigasVersion other = (EdigasVersion)obj;
		return 
				Str.eq(getEdifactBodyVersion(), other.getEdifactBodyVersion()) &&
				Str.eq(getMessageVersion(), other.getMessageVersion());
	}

	/** Returns the EDIGAS message version. */
	public String getEdigasMessageVersion() {
		return m_messageVersion;
	}

	/** Sets the EDIGAS message version. */
	public void setEdigasMessageVersion(String value) {
		m_messageVersion = value;
	}

	/** Returns the EDIFACT version the EDIGAS body is based on. */
	public String getEdifactBodyVersion() {
		return m_edifactVersion;
	}

	/** Sets the EDIFACT version the EDIGAS body is based on. */
	public void setEdifactBodyVersion(String value) {
		m_edifactVersion = value;
	}

	/** Map versions between EDIGAS and EDIFACT */
	static String getEdifactEquivalentVersion(String edigasVersion, String edigasMessageType) {
		// The version arrives already without its dot, so 4.0 is tested as "40". Other versions
		// pick the EDIFACT release by message type.
		if ("40".equals(edigasVersion)) {
			return ("D07A");  // Edigas 4.0
		} else if ("INVATT".equals(edigasMessageType)) {
			return ("D01A");
		} else if ("DAYREP".equals(edigasMessageType) || "GASDAT".equals(edigasMessageType)) {
			return ("D97A");
		} else {
			return ("D96A");
		}
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#setExternalVersion(java.lang.String, java.lang.String)
	 */
	@Override
	public void setExternalVersion(String extVersion, String message) {
		// The dot is stripped first, so getEdifactEquivalentVersion sees "40" rather than "4.0".
		// No syntax fields are set because their getters return constants.
		String internalVersion = extToInt(extVersion);
		String bodyVersion = getEdifactEquivalentVersion(internalVersion, message);
		setEdifactBodyVersion(bodyVersion);
		setIntHeadCodeListVersion("12B");
		setEdigasMessageVersion(internalVersion);
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getIntBodyCodeListVersion()
	 */
	@Override
	public String getIntBodyCodeListVersion() {
		// The body code list version is the EDIGAS message version itself, not an EDIFACT code
		// list.
		return getEdigasMessageVersion();
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getIntBodyVersion()
	 */
	@Override
	public String getIntBodyVersion() {
		return getEdifactBodyVersion();
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getIntHeadVersion()
	 */
	@Override
	public String getIntHeadVersion() {
		return m_headerVersion;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getExternalVersion()
	 */
	@Override
	public String getExternalVersion() {
		return intToExt(getEdigasMessageVersion());
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#extToInt(java.lang.String)
	 */
	@Override
	public String extToInt(String extVersion) {
		if (extVersion == null)
			return null;

		// Removes every dot, e.g. "4.0" gives "40".
		return extVersion.replace(".", "");
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#intToExt(java.lang.String)
	 */
	@Override
	public String intToExt(String intVersion) {
		if (intVersion == null) {
			return null;
		} else if (intVersion.length() == 2) {
			return (intVersion.charAt(0) + "." + intVersion.charAt(1));
		}
		return (intVersion);
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getMessageVersion()
	 */
	@Override
	public String getMessageVersion() {
		return m_messageVersion;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getInternalVersion()
	 */
	@Override
	public String getInternalVersion() {
		return m_messageVersion;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getSyntaxVersion()
	 */
	@Override
	public String getSyntaxVersion() {
		// Always "3", taken from EDIGAS_HEADER, whatever setSyntaxVersion stored.
		return EDIGAS_HEADER.substring(0, 1);
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion#getSyntaxRelease()
	 */
	@Override
	public String getSyntaxRelease() {
		return ("0");
	}

}
