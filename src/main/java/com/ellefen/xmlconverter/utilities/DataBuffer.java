package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The EDI data of a generated segment, written out as text or as bytes.
 */
public interface DataBuffer {
    /**
     * The size of the segment data that the writeTo methods write.
     */
    int length();
    void writeTo(Writer writer) throws IOException;
    void writeTo(OutputStream stream) throws IOException;
}
