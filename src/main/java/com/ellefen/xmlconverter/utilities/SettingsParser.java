package com.ellefen.xmlconverter.utilities;

public class SettingsParser {

	public static final int DEFAULT_THREADS = 4;

	/**
	 * The input is a decimal int of packed bit fields. Non-numeric input throws
	 * NumberFormatException.
	 */
	public static ConverterSettings parse(
			String input) {
		try {
			ConverterSettings rv = new ConverterSettings();
			rv.customMode = false;

			int num = Integer.parseInt(input);
			int cpus = Runtime.getRuntime().availableProcessors();
			// any value other than the default in bits 15-19 enables
			// custom mode
			if (((num >> 15) & 0x1f) != DEFAULT_THREADS) {
				rv.customMode = true;
			}

			// fast i/o flag
			int f1;
			f1 = (num >> 11) & 0x1;

			// thread setting
			int thr;
			// Bits 23-25 select the thread limit. Values 1 and 2 are kept as given.
			thr = (num >> 23) & 0x7;

			if (thr == 0) {
				// no limit
				thr = 2048;
			} else if (thr == 3) {
				// limit to 4
				thr = 4;
			} else if (thr == 4) {
				// limit to 8
				thr = 8;
			} else if (thr == 5) {
				// limit to 16
				thr = 16;
			} else if (thr == 6) {
				// limit to 32
				thr = 32;
			} else if (thr == 7) {
				// limit to 64
				thr = 64;
			}

			if (f1 == 1) {
				// Fast I/O mode
				if (cpus > 4) {
					// turn on parallel mode
					rv.parallel = true;
					rv.customMode = true;
				} else {
					rv.threadCount = 4;
				}
			} else if ((thr < cpus) && (thr != 2048)) {
				// fewer threads than cpus; limit the amount set
				rv.limitThreads = true;

			}
			rv.threadCount = thr;
			int ff;
			// The low six bits select the conversion. A value of 0 or above 8 leaves
			// conversionName null and conversionCode 0.
			ff = num & 0x3F;
			if (ff == 1) {
				rv.conversionName = "All Conversions";
				rv.conversionCode = 100;
			}
			if (ff == 2) {
				rv.conversionName = "Flat";
				rv.conversionCode = 0;
			}
			if (ff == 3) {
				rv.conversionName = "X12";
				rv.conversionCode = 1;
			}
			if (ff == 4) {
				rv.conversionName = "EDIFACT";
				rv.conversionCode = 2;
			}
			if (ff == 5) {
				rv.conversionName = "EANCOM";
				rv.conversionCode = 3;
			}
			if (ff == 6) {
				rv.conversionName = "IATA";
				rv.conversionCode = 4;
			}
			if (ff == 7) {
				rv.conversionName = "HL7";
				rv.conversionCode = 6;
			}
			if (ff == 8) {
				rv.conversionName = "CARGO";
				rv.conversionCode = 7;
			}
			return rv;

		} catch (NullPointerException e) {
			throw e;
		} catch (IndexOutOfBoundsException e) {
			throw e;
		}
	}
}
