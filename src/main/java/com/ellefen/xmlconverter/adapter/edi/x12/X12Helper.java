package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;

import java.io.IOException;

/**
 * Helper class for X12 dialect.
 */
public class X12Helper extends DialectHelper {

	private static final X12Helper INSTANCE = new X12Helper();

	protected X12Helper() {
	}

	/**
	 * Retrieves the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class
	 */
	public static X12Helper getInstance() {
		return INSTANCE;
	}

	protected char getCode() {
		return 'X';
	}

	protected String getName() {
		return "X12";
	}

	/**
	 * The incoming position, first repetition and sub-element are kept; the second repetition and
	 * the tri argument are ignored.
	 */
	public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
		return new StandardAddress(pos, sub, rep1);
	}

	public DataType[] getDataTypes() {
		return X12DataType.values();
	}

	public Object decodeValue(String code, String raw,
			RepositoryConnection repoConn) throws IOException {

		if (raw == null)
			return null;

		// Only a five-character 103 value is split, e.g. "ABCDE" decodes "ABC" and "DE" apart; if
		// either part does not decode to a String, the whole value is decoded instead.
		if ("103".equals(code) && raw.length() == 5) {
			// Decode the first three and the last two characters
			// separately and join them with a dash.

			Object p1 = super.decodeValue(code, raw.substring(0, 3), repoConn);
			Object p2 = super.decodeValue(code, raw.substring(3), repoConn);

			if (p1 instanceof String && p2 instanceof String)
				return ((String) p1) + " - " + ((String) p2);
		}

		// Null raw values return null before reaching the superclass.
		return super.decodeValue(code, raw, repoConn);
	}

}
