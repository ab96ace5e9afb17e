package com.ellefen.xmlconverter.utilities;

import java.io.File;
import java.util.Properties;

import com.ellefen.xmlconverter.LicenseCallback;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;

/**
 * STAND-IN for the licence manager, whose real code is hidden and not part of this source.
 * It accepts no key and authorizes no feature: every checked converter is refused.
 * Only the members that Manager, PropertiesLoader and PropertiesSaver call are here.
 */
public class y {

	/** Registers a licence key: no key is accepted. */
	public static boolean y(String status) {
		return false;
	}

	/** Registers a licence key with a callback: no key is accepted. */
	public static boolean V(String status, String[] acceptableStatics, LicenseCallback cpu) {
		return false;
	}

	/** Checks a licence feature: every feature is refused. */
	public static void Z(int converter) throws ConverterLicenseException {
		// Always throws, so a caller that checks a feature this way never gets past the check.
		throw new ConverterLicenseException("No licence: this converter (feature " + converter + ") is not licensed.");
	}

	/** Checks a licence feature quietly: every feature is refused. */
	public static boolean z(int converter) {
		// Always false, so a quiet check never reports a feature as available.
		return false;
	}

	/** The location of the licence data file. */
	public static String v() {
		return VW().getPath();
	}

	static File VW() {
		// The data file sits in the user's home directory, so every run by the same user reads the
		// same file.
		return new File(System.getProperty("user.home"), ".xmlconverter.dat");
	}

	/** The licence properties: there are none. */
	static Properties yW() {
		// A new empty set on each call; changes made by a caller are not kept between calls.
		return new Properties();
	}
}
