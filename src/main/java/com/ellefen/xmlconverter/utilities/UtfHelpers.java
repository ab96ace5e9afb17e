/*
 * Writes and strips Unicode byte order marks, matching charsets by canonical name against five
 * fixed BOM byte sequences. The stream form of stripBOM marks the stream, then through strip
 * either consumes a matching BOM or resets to the mark. The array form returns a shortened copy
 * when the buffer starts with the BOM.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class UtfHelpers {

    public static final byte BOM_UTF_8[] = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
    public static final byte BOM_UTF_16LE[] = { (byte) 0xFF, (byte) 0xFE };
    public static final byte BOM_UTF_16BE[] = { (byte) 0xFE, (byte) 0xFF };
    public static final byte BOM_UTF_32LE[] = { (byte) 0xFF, (byte) 0xFE, 0, 0 };
    public static final byte BOM_UTF_32BE[] = { 0, 0, (byte) 0xFE, (byte) 0xFF };


    public static void writeBOM( Charset cs, OutputStream os ) throws IOException {
	// A charset whose name is not one of the five listed, for example plain UTF-16, writes
	// nothing.
	if ( cs.name().equals("UTF-8") )
	    os.write(BOM_UTF_8);
	else if ( cs.name().equals("UTF-16LE") )
	    os.write(BOM_UTF_16LE);
	else if ( cs.name().equals("UTF-16BE") )
	    os.write(BOM_UTF_16BE);
	else if ( cs.name().equals("UTF-32LE") )
	    os.write(BOM_UTF_32LE);
	else if ( cs.name().equals("UTF-32BE") )
	    os.write(BOM_UTF_32BE);
    }

    public static void stripBOM( Charset cs, BufferedInputStream m_stream ) throws IOException {
 
	// The read limit of 4 covers the longest BOM, so every strip attempt can reset back to the
	// stream's original position.
	m_stream.mark(4);      // mark early

	// With a null charset the first BOM that matches, in the order listed, is consumed; if none
	// match, the stream is left at its starting point.
	if (cs == null) {
	    // Charset unknown: try each known BOM in turn until one matches
	    if ( strip(m_stream, BOM_UTF_8) ) { }
	    else if ( strip(m_stream, BOM_UTF_16LE) ) { }
	    else if ( strip(m_stream, BOM_UTF_16BE) ) { }
	    else if ( strip(m_stream, BOM_UTF_32LE) ) { }
	    else if ( strip(m_stream, BOM_UTF_32BE) ) { }
	}else if ( cs.name().equals("UTF-8") )
	    strip(m_stream, BOM_UTF_8);
	else if ( cs.name().equals("UTF-16LE") )
	    strip(m_stream, BOM_UTF_16LE);
	else if ( cs.name().equals("UTF-16BE") )
	    strip(m_stream, BOM_UTF_16BE);
	else if ( cs.name().equals("UTF-32LE") )
	    strip(m_stream, BOM_UTF_32LE);
	else if ( cs.name().equals("UTF-32BE") )
	    strip(m_stream, BOM_UTF_32BE);
    }

    // private helper function for stripBOM methods
    private static boolean strip(  BufferedInputStream bis, byte bom[] ) throws IOException {
	byte bbuf[] = new byte[bom.length];
	// A read shorter than the BOM, such as at end of stream, counts as no match, and the stream is
	// reset.
	int bytesread = FileHelpers.fullRead(bis, bbuf, 0, bom.length);
	if ( bytesread == bom.length  &&  Arrays.equals(bom, bbuf) ) {
	    // bis now points after the BOM
	    return true;
	}
	// just reset
	bis.reset();		
	return false;
    }

    /**
     * The charset must not be null here. Example: UTF-8 with {EF,BB,BF,41} returns the new array
     * {41}; without a BOM, or when the buffer is shorter than the BOM, the same array is returned.
     */
    public static byte[] stripBOM( Charset cs, byte bbuf[] ) {
	byte bom[] = null;
 
	if ( cs.name().equals("UTF-8") )
	    bom = BOM_UTF_8;
	else if ( cs.name().equals("UTF-16LE") )
	    bom = BOM_UTF_16LE;
	else if ( cs.name().equals("UTF-16BE") )
	    bom = BOM_UTF_16BE;
	else if ( cs.name().equals("UTF-32LE") )
	    bom = BOM_UTF_32LE;
	else if ( cs.name().equals("UTF-32BE") )
	    bom = BOM_UTF_32BE;

	if ( bom == null || bom.length > bbuf.length )
	    return bbuf;

	for ( int i=0; i<bom.length; i++ ) {
	    if ( bbuf[i] != bom[i] ) {
		return bbuf;
	    }
	}
	byte dbuf[] = new byte[bbuf.length-bom.length];
	System.arraycopy(bbuf, bom.length, dbuf, 0, dbuf.length);
	return dbuf;
    }
}
