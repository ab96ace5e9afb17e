/*
 * Privileged action that writes a Properties object to a file stream, passing null comments, and
 * returns that same object whether or not the write succeeded. The stream is closed whenever it
 * was opened, and close failures are swallowed.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

final class PropertiesStoreAction implements PrivilegedExceptionAction {
    public Object run() throws SQLException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(y.access$2500());
            y.access$2600().store(os, null);
        } catch (IOException ioe) {
            // I/O errors while storing are intentionally ignored
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // empty block
                }
            }
        }
        return y.access$2600();
    }
}
