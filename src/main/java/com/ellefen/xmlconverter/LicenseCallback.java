package com.ellefen.xmlconverter;

/**
 * Object Interface to allow providers to customize how the system decides if the converter is available
 * for use. Users can implement whatever means they want to validate the supplied feature type.
 *
 *
 */

public interface LicenseCallback
{
    /**
     * Feature IDs
     */
    public static final int CONV_X12 = 1;
    /**
     * Several feature IDs share a value, so authorizing one ID also authorizes every other feature
     * with that same number.
     */
    public static final int CONV_UCS = 1;
    public static final int CONV_HIPAA = 1;
    public static final int CONV_EDIFACT = 2;
    public static final int CONV_TRADACOMS = 2;
    public static final int CONV_EANCOM = 3;
    public static final int CONV_EDIGAS = 2;
    public static final int CONV_NCPDP = 2;
    public static final int CONV_TELCO = 2;
    public static final int CONV_IATA = 4;
    public static final int CONV_XQUERY_CFS = 5;
    public static final int CONV_HL7 = 6;
    public static final int CONV_CARGO = 7;
    public static final int CONV_AL3 = 8;
    public static final int CONV_SWIFT = 9;

	/**
	 * CONV_LAST is one past the highest ordinary feature ID.
	 */
	public static final int CONV_GENERIC = 10;
	public static final int CONV_LAST = 11;

    /**
     * Pseudo-constant indicating that
     * all drivers are allowed
     */
    public static final int CONV_ALL_DRIVERS = 100;
    /**
     * CONV_ALL_DRIVERS and CONV_NONE lie outside the ordinary range below CONV_LAST.
     */
    public static final int CONV_NONE = 101;


    /**
     * Feature ID of a non-EDI converter.
     */
    public static final int CONV_NON_EDI = 0;


    /**
     * Called with the number of CPUs and the CPU limit for a feature, allowing the
     * user to check the limits in nearly any way.
     *
     * @param featureType: The feature required by current invocation.
     * @param cpuCount: The number of cpus on this machine.
     * @param cpuLimit: The cpu limit currently saved.
     *
     * @return boolean
     */

    public boolean cpuViolation(int featureType,int cpuCount,int cpuLimit);

    /**
     * This method is called by the converter to determine whether the given
     * feature should be enabled or not. The parameter will be one
     * of the LicenseCallback.CONV_ numbers defined above.
     *
     * @param feature
     * @return boolean: true if the feature is authorized, otherwise false
     */

    public boolean isAuthorized(int feature);
}
