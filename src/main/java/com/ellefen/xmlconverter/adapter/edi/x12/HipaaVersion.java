package com.ellefen.xmlconverter.adapter.edi.x12;

/**
 * Version test for HIPAA.
 */
public class HipaaVersion extends X12Version {

	public HipaaVersion() {
		// do nothing
	}

	public HipaaVersion(String externalVersion) {
		setISAVersion(externalVersion);
		setGSVersion(externalVersion);
	}

	@Override
    public void setExternalVersion(String version, String message) {
		m_body = version.trim();
	    // The version must have at least 5 characters after trimming, otherwise substring throws.
	    m_header = m_body.substring(0, 5); // first 5 chars are always same as version of ISA
	  }

	  @Override
    public void setInternalVersion(String version) {
		m_body = version.trim();
	    m_header = m_body.substring(0, 5); // first 5 chars are always same as version of ISA 
	}
		
	@Override
	void setGSVersion(String version) {
		m_body = version.trim();
	    // The first five characters become the header, e.g. "005010X222A1" gives "00501".
	    m_header = m_body.substring(0, 5); // first 5 chars are always same as version of ISA
	}    
}
