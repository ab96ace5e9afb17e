package com.ellefen.xmlconverter.utilities;

import java.io.File;
import java.io.IOException;

/**
 * This class can access PDS files in a zip file.
 */
public class ZipFile {

    File m_jarFile;	// zip/jar file
    PdsFile.RandomAccess m_ramac;
    CenEndRec m_endRec = new CenEndRec();
    CenFileHeader m_fileHdr = new CenFileHeader();
    LocalHdr m_localHdr = new LocalHdr();

    // fixed length of the central directory end record
    private static int CEN_ENDREC_LENGTH = 22;

    // number of trailing bytes searched for the central directory end record
    private static int CEN_SEARCH_FRAME = 8000;

    // Central End Record Magic Number
    private static int CEN_ENDREC_MAGIC = 0x06054b50;

    /**
     * This constructor opens a ZIP/JAR File and can access
     * pds files in the ZIP/JAR File.
     */
    public ZipFile(File file) throws IOException {
	m_jarFile = file;
	m_ramac = new PdsFile.FileRandomAccess(file);
	m_endRec.load();
    }
 
    /**
     * This method returns the random access handle to the zip file.
     */
    public PdsFile.RandomAccess getRamac() {
	return m_ramac;
    }

    // Errors while closing are ignored.
    public void close()  {
	try {
	    if ( m_ramac != null ) 
		m_ramac.close();
	}catch( Exception e ) { }
	m_ramac = null;
    }


    /**
     * This method positions the file at the data of the named entry.
     * Throws IOException if the entry is not found or is compressed.
     * @return true if the entry's local header was found.
     */
    public boolean seekToExistingEntry(String fname) throws IOException {
	if ( m_fileHdr.findpds( fname ) ) {
	    return m_localHdr.seekToData( m_fileHdr.getOffset() );
	}
	throw new IOException( 
	    Translate.format("pdsFile.notFound", 
	                     fname, 
			     m_jarFile.getPath()) );
    }


    /**
     * This method returns a two-byte value from a little endian format
     * byte array.
     *
     * @param b The byte array.
     * @param ofs The offset into the array.
     */
    private static int get2(byte [] b, int ofs) {
	return (b[ofs+0]&0xFF) |
	       ((b[ofs+1]&0xFF)<<8); 
    }

    /**
     * This method returns a four-byte value from a little endian format
     * byte array.
     *
     * @param b The byte array.
     * @param ofs The offset into the array.
     */
    private static int get4(byte [] b, int ofs) {
	return (b[ofs+0]&0xFF) |
	       ((b[ofs+1]&0xFF)<<8) |
	       ((b[ofs+2]&0xFF)<<16) |
	       ((b[ofs+3]&0xFF)<<24); 
    }

    /**
     * This method reads a four-byte little endian value from the stream.
     *
     */
    private static int readZip4(PdsFile.RandomAccess strm) throws IOException {
	int val = strm.readUnsignedByte();
	val |= strm.readUnsignedByte()<<8;
	val |= strm.readUnsignedByte()<<16;
	val |= strm.readUnsignedByte()<<24;
	return val;
    }

    /**
     * This method returns a true if the specified 4-byte value
     * compares with the magic value.
     * 
     * @param b The byte array.
     * @param ofs The offset into the array.
     * @param m The magic value.
     */
    private boolean isMagic(byte [] b, int ofs, int m) {
	return (b[ofs] == (byte)(m&0xFF)) &&
               (b[ofs+1] == (byte)((m>>8)&0xFF)) &&
               (b[ofs+2] == (byte)((m>>16)&0xFF)) &&
               (b[ofs+3] == (byte)((m>>24)&0xFF));
    }

    /**
     * This class locates the zip/jar file's central directory end record
     * and from it the start of the central directory.
     */
    private class CenEndRec {
	int m_size;
	long m_seek = -1;
	long m_filelength;

	long getFirstCen() { return m_cenStart; }

	long m_cenStart;

	void load() throws IOException {
	    m_seek = -1;

	    m_filelength  = m_ramac.length();
	    int bufferLen = (int)Math.min( m_filelength, CEN_SEARCH_FRAME );
	    byte []buffer = new byte[bufferLen];
	    long   mark   = m_filelength-bufferLen;

	    m_ramac.seek( mark );
	    m_ramac.readFully( buffer );

	    // find offset of Magic Number
	    //
	    int i;
	    for(
		i = bufferLen - CEN_ENDREC_LENGTH; 
	        i >= 0 
	        && ! isMagic(buffer,i,CEN_ENDREC_MAGIC); 
	        i-- );

	    if( i < 0 ) {
	        throw new IOException( 
		    Translate.format("pdsFile.zipEndRec",
		                     m_jarFile.getPath()) );
	    }

	    m_seek = mark + i;

	    m_size = get4( buffer, i + 12 ); // size of the central directory
	    m_cenStart = m_seek - m_size;

	}
    };
    
    // Central directory file header; the fields read here, by offset
    // after the 4 byte magic number:
    //   6  compression method (0 = stored)
    //  24  file name length (n)
    //  26  extra field length (m)
    //  28  file comment length (k)
    //  38  relative offset of the local header
    // followed by the file name, extra field and file comment.
    private static int CEN_FILE_LEN = 42;
    private static int CEN_FILE_MAGIC = 0x2014b50; //start of central directory's Magic Number
    private class CenFileHeader {
	byte []m_buffer = new byte[CEN_FILE_LEN]; //m_buffer[] does NOT contain the 4 byte Magic Number
	String m_name;
	int m_compressMthd;
	int m_nameLen;
	int m_extraLen;
	int m_commentLen;
	int m_offset;

	int load( long offset, String fname ) throws IOException {
	    m_ramac.seek(offset);

	    int magic = readZip4(m_ramac);
	    if( magic != CEN_FILE_MAGIC ) {  // CFH Magic Number
		return -1;	             // no further central directory entry
	    }

	    m_ramac.readFully(m_buffer);

	    m_nameLen = get2(m_buffer,24); //File Name Length (n)
	    m_extraLen = get2(m_buffer,26);
	    m_commentLen = get2(m_buffer,28);

	    if( m_nameLen != fname.length() ) return 0;
	    for( int i=0; i<m_nameLen; i++ ) {
		if( (char)m_ramac.read() != fname.charAt(i) ) {
		    return 0;
		}
	    }
	    m_name = fname;
	    m_compressMthd = get2(m_buffer,6);
	    m_offset = get4(m_buffer,38);
	    return 1;
	}
	public long getOffset() { return m_offset; }

	int getLength() {
	    return CEN_FILE_LEN + m_nameLen + m_extraLen + 
		   m_commentLen + 4; //magic number
	}

	boolean findpds( String fname ) throws IOException {
	    long offset	= m_endRec.getFirstCen();
	    int loadStatus;
	    //as long as loadStatus is not negative, keep stepping
	    //through the central directory entries
	    while( (loadStatus=load(offset,fname)) >= 0 ){
		if( loadStatus > 0 ) {
		    if( m_compressMthd != 0 ) {
			throw new IOException( 
			    Translate.format("pdsFile.zippedPdsIsCompressed",
					     m_jarFile.getPath(), 
					     m_name) );
		    }
		    return true;
		}
		//move to the next central directory entry
		offset += getLength();
	    }

	    return false;
	}
    };

    // Local file header; after the 4 byte magic number follow 26 bytes
    // of fixed fields (file name length at 22, extra field length at 24),
    // then the file name and the extra field, then the entry's data.
	private static int LOCAL_HDR_LEN = 26; // length of the fixed local header fields
    private static int LOCAL_HDR_MAGIC = 0x04034b50;	//Start of local header Magic number
    private class LocalHdr {
	byte []m_buffer = new byte[LOCAL_HDR_LEN]; //m_buffer[] does NOT include the 4 byte Local Header Magic number
	int m_namelen;
	int m_extralen;

	boolean seekToData( long offset ) throws IOException {

	    m_ramac.seek(offset);
	    int magic = readZip4(m_ramac);
	    if( magic != LOCAL_HDR_MAGIC ) return false;

	    m_ramac.readFully(m_buffer);

	    m_namelen = get2(m_buffer,22);  //File Name Length
	    m_extralen = get2(m_buffer,24); //Extra Field Length

	    offset = offset + LOCAL_HDR_LEN +4 //4 bytes for local Magic Number 
		     + m_namelen + m_extralen;
	    m_ramac.seek(offset);
	    return true;
	}
    };

}
