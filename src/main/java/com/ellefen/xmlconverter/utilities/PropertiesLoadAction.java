/*
 * Privileged action that loads a Properties object from a file stream and returns it; a failed
 * open or read yields whatever was loaded before the error, possibly nothing. The stream is closed
 * whenever it was opened.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Properties;

final class PropertiesLoadAction implements PrivilegedExceptionAction {
    public Object run() throws SQLException {
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(y.access$2500());
            properties.load(is);
        } catch (IOException ie) {
            // I/O errors while loading are ignored; the properties stay empty
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // empty block
                }
            }
        }
        return properties;
    }
}
