package com.ellefen.xmlconverter.utilities;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it: the byte twin of NullWriter.
 */
public class NullOutputStream extends OutputStream {
    public void close() { }
    public void flush() { }
    /**
     * The array writes are overridden so no per-byte write(int) loop runs for discarded data.
     */
    public void write(byte[] b) { }
    public void write(byte[] b, int off, int len) { }
    public void write(int b) { }
}
