package com.ellefen.xmlconverter.adapter.edi.edifact;

/**
 *  Helper object for the CARGO-FACT dialect.
 */
public class CargoFactHelper extends IataHelper {
	/**
	 * Single shared instance, handed out by getInstance.
	 */
	private static final CargoFactHelper INSTANCE = new CargoFactHelper();
	protected CargoFactHelper() {
		super();
	}
	public static CargoFactHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * The name of this dialect.
	 */
	protected String getName() {
		return "CARGO-FACT";
	} 

} // CargoFactHelper
