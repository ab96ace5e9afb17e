package com.ellefen.xmlconverter.adapter.edi.edifact;

/**
 * EANCOM edifact dialect helper
 */
public class EancomHelper extends EdifactHelper {
    /**
     * Eager singleton, shared by all callers through getInstance.
     */
    private static final EancomHelper INSTANCE = new EancomHelper();

    /**
     * Instance is normally accessed by getInstance.
     */
    protected EancomHelper() {
    }

    /**
     * Obtain an instance of the EANCOM helper
     *
     * @return  instance
     */
    public static EancomHelper getInstance() {
        return INSTANCE;
    }

    /**
     * get dialect name "EANCOM"
     */
    protected String getName() {
        return "EANCOM";
    }
}
