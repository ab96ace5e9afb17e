/*
 * Mutable holder for converter options, filled field by field by SettingsParser from a packed
 * integer.
 */
package com.ellefen.xmlconverter.utilities;

public class ConverterSettings {
	public boolean customMode;
	public boolean parallel;
	public boolean limitThreads;
	public int threadCount;
	public String conversionName;
	public int conversionCode;
}
