/*
 * Singleton X12Helper that reports the name "HIPAA"; HIPAA.getDialectHelper returns it.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

public class HipaaHelper extends X12Helper {

	private final static HipaaHelper INSTANCE = new HipaaHelper();
	
	protected HipaaHelper() {}
	
	public static HipaaHelper getInstance() {
		return INSTANCE;
	}

	@Override
	protected String getName() {
		return "HIPAA";
	}

}
