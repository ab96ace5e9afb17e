/*
 * Names the phases an EDI stream passes through, from setup, through interchange, group and
 * message starts and ends, to the end of the stream; each phase prints as a two-character code.
 */
package com.ellefen.xmlconverter.adapter.edi;

public enum Context {
	/**
	 * SETUP, NONE, END_STREAM and VIRTUAL_END_MESSAGE print as an asterisk and a digit; the rest
	 * print as two lowercase letters.
	 */
	SETUP			{public String toString() {return "*1";} },
	START_INTERCHANGE {	public String toString() {return "is"; } },
	START_GROUP		{ public String toString() {return "gs";} },
	START_MESSAGE	{ public String toString() {return "ms";} },
	END_MESSAGE		{ public String toString() {return "me";} },
	END_GROUP		{ public String toString() {return "ge";} },
	END_INTERCHANGE	{ public String toString() {return "ie";} },
	NONE			{ public String toString() {return "*0";} },
	END_STREAM		{ public String toString() {return "*2";} },
	VIRTUAL_END_MESSAGE { public String toString() {return "*3";} }
}
