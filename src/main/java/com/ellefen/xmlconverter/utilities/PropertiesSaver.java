package com.ellefen.xmlconverter.utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

class PropertiesSaver implements PrivilegedExceptionAction {

	/**
	 * Write failures are ignored. The method always returns y.yW() whether or not the store
	 * succeeded.
	 */
	public Object run() throws SQLException {
		try {
			OutputStream os = null;
			try {
				os = new FileOutputStream(y.VW());
				y.yW().store(os, null);
			} catch (IOException e) {
				// can happen if...
				// 1) file can't be created
				// 2) file is locked
				// 3) write error
				// the error is ignored
			} finally {
				// A close failure is ignored, the same as write errors.
				if (os != null)
					try {
						os.close();
					} catch (Exception e) {
					}
			}
			return y.yW();
		} catch (IndexOutOfBoundsException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (NullPointerException e) {
			throw e;
		}
	}
}
