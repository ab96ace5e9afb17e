/*
 * Holds fixed product identity strings, which are read through static getters or printed by main.
 */
package com.ellefen.xmlconverter.version;

public class Version
{
    private static final String BUILD_NUMBER = "1893o";

    private static final String PRODUCT_VERSION = "6.2.0";
	
    private static final String PRODUCT_NAME="DataDirect XML Converters";

	/**
	 * The left operand is already a String, so the char literals are appended as characters, not
	 * added as numbers.
	 */
	private static final String FULL_PRODUCT_NAME= PRODUCT_NAME + ' ' + PRODUCT_VERSION + '.' + BUILD_NUMBER;

	private static final String API_VERSION = "6.2.0";

    /**
     * Private, so the class is used only through its static members.
     */
    private Version() {
    };

    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    public static void main(String[] args) {
        System.out.println(FULL_PRODUCT_NAME);
    }

	public static String getFullProductName() {
        return FULL_PRODUCT_NAME;
    }

	/**
	 * Kept apart from PRODUCT_VERSION, although both hold the same value.
	 */
	public static String getAPIVersion() {
		return API_VERSION;
	}	
    
}
