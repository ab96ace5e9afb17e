package com.ellefen.xmlconverter.adapter.edi.edifact;

/**
 * The Class EdigasHelper.
 */
public class EdigasHelper extends EdifactHelper {

	/** The Constant INSTANCE. */
	private static final EdigasHelper INSTANCE = new EdigasHelper();

	/**
	 * Instantiates a new edigas helper.
	 */
	protected EdigasHelper() {
	}

	/**
	 * Returns the Singleton EdigasHelper instance.
	 * 
	 * @return the instance
	 */
	public static EdigasHelper getInstance() {
		return INSTANCE;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactHelper#getCode()
	 */
	@Override
	protected char getCode() {
		// The singleton is created eagerly. This overrides the EDIFACT code and name so EDIGAS is
		// reported as a separate dialect.
		return 'G';
	}

	/* (non-Javadoc)
	 * @see com.ellefen.xmlconverter.adapter.edi.edifact.EdifactHelper#getName()
	 */
	@Override
	protected String getName() {
		return "EDIGAS";
	}
}
