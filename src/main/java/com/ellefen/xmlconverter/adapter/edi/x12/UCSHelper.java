/*
 * Singleton X12Helper reporting the name "UCS", returned by UCS.getDialectHelper.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

public class UCSHelper extends X12Helper {

	private final static UCSHelper INSTANCE = new UCSHelper();
	
	protected UCSHelper() {}
	
	public static UCSHelper getInstance() {
		return INSTANCE;
	}

	@Override
	protected String getName() {
		return "UCS";
	}

}
