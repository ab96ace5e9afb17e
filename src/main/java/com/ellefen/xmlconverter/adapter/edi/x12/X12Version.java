package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.VersionBase;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class X12Version extends VersionBase {
	
	private String m_hipaaType;
	
	private static final String FIRST_SUPPORTED6 = "003030";
	
	protected String m_header;
	protected String m_body;

	/**
	 * {@inheritDoc}
	 */ 
	public void getVersionKey (StrBuilder buf) {
		// The key holds the body version and the HIPAA type, matching what equals compares.
		buf.append('*').append(m_body);
		buf.append("*").append(m_hipaaType);
	}
	

	/**
	 * Two versions are equal when their body versions and HIPAA types match.
	 */
	public boolean equals (Object o) {
		if (!(o instanceof X12Version)) {
			return false;
		}
		X12Version other = (X12Version) o;
		return Str.eq(getIntBodyVersion(), other.getIntBodyVersion())
			&& Str.eq(m_hipaaType, other.m_hipaaType);
	}

	
	/**
	 * Reset the internal versions used for validation.
	 */
	public void reset() {
		m_body = null;
		m_header = null;
	}

	public String getIntHeadVersion() {
		return m_header;
	}


	public String getIntBodyVersion() {
		return m_body;
	}

	public String getIntHeadCodeListVersion() {
		return m_header;
	}


	public String getIntBodyCodeListVersion() {
		return m_body;
	}

	public String getExternalVersion() {
		return m_body;
	}
	

	public void setHipaaType(String hipaaType) {
		m_hipaaType = hipaaType;
	}


	public String getHipaaType() {
		return m_hipaaType;
	}


	public void setExternalVersion(String version, String message) {
		m_body = cleanISA12(version, 6);
		// The header version is the first five digits of the six-digit body version.
		m_header = m_body.substring(0,5); 
	}


	public void setInternalVersion(String version) {
		m_body = cleanISA12(version, 6);
		m_header = m_body.substring(0,5); 
	}

	void setISAVersion(String version) {
		version = cleanISA12(version, 5);
		// ISA12 holds five digits; a trailing zero makes six, so "00401" becomes "004010".
		version += "0";
		setInternalVersion(version);
	}
	
	void setGSVersion(String version) {
		setInternalVersion(version);
	}

	/**
	 * {@inheritDoc}
	 */ 
	public void setExternalVersion(String extVersion) {
		setInternalVersion(cleanISA12(extVersion,6));
	}

	/**
	 * We only support X12 3030 and greater
	 */
	public String checkPre3030 () {
		if (compareVersion(getInternalVersion(), FIRST_SUPPORTED6) < 0) {
			return FIRST_SUPPORTED6;
		}
		return null;
	}
	


	/**
	 * Returns true if the TA1 is not part of the X12 specification
	 **/
	public boolean isPreTA1 () {
		return isPreTA1(getInternalVersion());
	}


	/**
	 * Returns true if the X12 specification does not support repeating elements
	 **/
	public boolean isPreRepeat () {
		return isPreRepeat(getInternalVersion());
	}
	
	/**
	 * Returns true if the version uses AK103 (004041 and later)
	 **/
	public boolean usesAK103 () {
		return usesAK103(getInternalVersion());
	}
	
	/**
	 * Returns true if GS04 is long by default.
	 **/
	public boolean usesLongGS04 () {
		return usesLongGS04(getInternalVersion());
	}
		
	
	
	/***********************************************************************************************
	 * Support static methods
	 ***********************************************************************************************/

	/**
	 * Reduce a version to its digits, padded or cut to the given length
	 */
	public static String cleanISA12 (String input, int length) {
		if (input == null) {
			if (length ==5) {
				return "00000";
			}
			else {
				return "000000";
			}
		}
	
		// Only the digits are kept and read as a number, so leading zeros are lost and come back
		// from the "00" prefix; "4010" gives "004010", while "00401" gives "004010" when the
		// length is 6.
		int v = 0;
		for (int i=0; i<input.length(); i++) {
			if (input.charAt(i) >= '0' && input.charAt(i) <= '9') {
				v = v * 10 + input.charAt(i) - '0';
			}
		}
		// The "000" suffix pads short values, and the substring cuts the result to the given
		// length.
		input = ("00" + Integer.toString(v) + "000").substring(0, length);
		return input;
	}


	/**
	 * Compare 2 versions of the X12 specification.
	 * Older specifications return a value below 0
	 */
	public static int compareVersion (String v1, String v2) {
		v1 = cleanISA12(v1, 6);
		v2 = cleanISA12(v2, 6);
		// Both sides are six-digit strings, so comparing them as strings follows numeric order.
		return v1.compareTo(v2);
	}



	/**
	 * Returns true if the TA1 is not part of the X12 specification
	 **/
	public static boolean isPreTA1 (String version) {
		return compareVersion(version, "003040") < 0;
	}


	/**
	 * Returns true if the X12 specification does not support repeating elements
	 **/
	public static boolean isPreRepeat (String version) {	
		
		// X12: Repeating elements start with 004020
		return compareVersion(version, "004020") < 0;
	}


	/**
	 * Returns true if the X12 specification uses 999 functional acknowledgements
	 **/
	public static boolean uses999(String version) {
		return compareVersion(version, "005000") >= 0;
	}	


	/**
	 * Returns true if the version uses AK103 (004041 and later)
	 **/
	public static boolean usesAK103 (String version) {	
		return compareVersion(version, "004041") >= 0;
	}
	
	/**
	 * Returns true if the version uses ST03 (004020 and later)
	 **/
	public static boolean usesST03 (String version) {
		return compareVersion(version, "004020") >= 0;
	}


	/**
	 * Returns true if GS04 is long by default.
	 **/
	public static boolean usesLongGS04 (String version) {
		return compareVersion(version, "004000") >= 0;
	}


	
	
	/**
	 * {@inheritDoc}
	 */ 
	public boolean formatErrorMessage(Dialect dialect, StrBuilder sb) {

		String v = getIntHeadVersion();
		String r = getIntBodyVersion();

		if (v != null || r != null) {
			sb.append("  Version: ");
			if (v != null) {
				sb.append(v);
				if (r != null) {
					sb.append('/');
				}
			}
			if (r != null) {
				sb.append(r);
			}
		}
		return true;
	}
}



/* end of file */
