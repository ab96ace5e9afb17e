/*
 * Reads a Properties set from the file path that y.VW() returns, run as a privileged action; a
 * missing, locked or unreadable file gives back the properties read so far, possibly none, instead
 * of an exception.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Properties;

class PropertiesLoader implements PrivilegedExceptionAction {

	public Object run() throws SQLException {
		try {
			Properties rv = new Properties();

			InputStream is = null;
			try {
				is = new FileInputStream(y.VW());
				rv.load(is);
			} catch (IOException e) {
				// can happen if...
				// 1) file doesn't exist
				// 2) file is locked
				// 3) read error
				return rv;
			} finally {
				// is stays null when opening the file fails, so close is skipped; close errors are
				// swallowed so they cannot replace the returned properties.
				if (is != null)
					try {
						is.close();
					} catch (Exception e) {
					}
			}
			return rv;
		} catch (NullPointerException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
}
