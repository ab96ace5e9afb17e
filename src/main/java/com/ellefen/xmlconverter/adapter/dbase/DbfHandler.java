/*
 * Builds a dBASE table from SAX events of a three-level XML document: a dataset element, record
 * elements, and one element per column. A column descriptor is written into the DbfHeader buffer
 * the first time its name is seen, and characters() fills the current column's value. At the end
 * of each record, every column's storage goes into a spool as length-prefixed chunks behind a
 * record marker. Closing the dataset completes the header's fixed bytes; endDocument then writes
 * the header, replays the spool into fixed-width records and ends the file with a 0x1A marker.
 */
package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.EmptyFileException;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.platform.ByteBridge;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;

class DbfHandler extends XHandlerBase implements DbfConstants {
	private DbfAdapter	m_adapter;
    private DbfHeader	m_header;
    private OutputStream     m_out   = null; // Stream
    private OutputStream m_spool = null; // Stream
    /**
     * Nesting level of the element being processed: 1 for dataset, 2 for record, 3 for column.
     */
    private int         m_depth = 0;    // Recursion level.  Should basically be 3
    /**
     * Header slot index of the open column element, or -1 when none is open.
     */
    private int         m_field = -1;   // The current field number
    private boolean     m_deleted;      // Current record deleted?
    private ByteBridge      m_cache;        // Spool for record data
    /**
     * 260 bytes holds a two-byte length prefix plus the 255-byte maximum column width.
     */
    private byte[]      m_line;         // Temporary stuff
    /**
     * Counts bytes written to m_out so a DBASE_II file can be padded to a multiple of 512.
     */
    private int         m_finalSize = 0;// Size of the file at the end
    private int			m_version;
    /**
     * These flags make startDocument and endDocument each run once, whether called by the parser
     * or from startElement and endElement.
     */
    private boolean m_bof = true;
    private boolean m_eof = false;

    public DbfHandler(DbfAdapter adapter, int version) {
        m_adapter = adapter;
		m_version = version;
    }
		
	/**
	 * Creates the header, the output stream and the ByteBridge spool, which holds record data
	 * until the header's record count and sizes are known.
	 */
	public void startDocument() throws ConverterException {
		if (!m_bof) return;
		m_bof = false; // Just once	
		if (m_version == DBASE_II) m_header = new DbfHeader(32, 521);
		else				m_header = new DbfHeader(255, 0);
        m_line   = new byte[260];
        m_out    = m_adapter.proxyGetOutputStream();
        m_cache  = new ByteBridge();
        m_spool  = m_cache.getOutputStream();
	}	

    /**
     * Close errors are ignored because this runs on the failure path and in endDocument's finally
     * block.
     */
    protected void closeCache() {
        if (m_spool != null) {
        	try { m_spool.close(); } catch (Exception e) {};
        }
        if (m_cache != null) m_cache.close();
        m_cache  = null;
        m_spool  = null;
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
                                                throws ConverterException {
        // Starting at depth 0 sets up the output even if the parser's startDocument call never
        // arrived; the m_bof guard stops a second setup.
        if (m_depth == 0)              startDocument();
        m_depth++;                  
        switch (m_depth) {
            // digx:dataset
            case 1:                 
            // Set the date from attributes here
            m_header.setDate(attributes.getValue("date"));
            break;
            // digx:dataset -> digx:record
            case 2:                 
            // Set m_deleted from attributes here
            String df = attributes.getValue("deleted");
            // Only the first character of deleted is tested, upper-cased, through
            // AdapterHelpers.isTrue; a missing or empty value means not deleted.
            if (df != null && df.length() != 0) {
                df = df.substring(0, 1).toUpperCase();
                m_deleted = AdapterHelpers.isTrue(df);
            }
            else m_deleted = false;
            // Records are counted as they open, so the header total is ready when the dataset
            // closes.
            m_header.setRecords(1 + m_header.getRecords());
            m_field = -1;
            break;
            // digx:dataset -> digx:record -> <xmlfieldname>
            case 3:
            // Find or create the field, build type, length, etc.  Save field for endElement
            String ns;
            if (m_version == DBASE_II)
                ns = DbfField.makeTwoName(localName != null && localName.length() != 0 ? localName : qName);
            else
                ns = DbfField.makeThreeName(localName != null && localName.length() != 0 ? localName : qName);
            // Searches all slots for a column with the same derived name and remembers the first
            // empty slot. An unknown name takes that empty slot; when no slot is free, m_field
            // stays -1 and no descriptor is written.
            int last = -1;
            for (m_field=0; m_field < m_header.getFieldCount(); m_field++) {
                if (m_header.getField(m_field) == null) last = last == -1 ? m_field : last;
                else {
                    if (m_header.getField(m_field).getName().equals(ns)) break;
                }
            }
            if (m_field == m_header.getFieldCount()) m_field = last;
            if (m_field != -1 && m_header.getField(m_field) == null) {
                DbfField f = new DbfField();
                m_header.setField(m_field, f);
                // In DBASE_II each descriptor is 16 bytes starting at byte 8, and byte 13 right
                // after the new descriptor ends the list.
                if (m_version == DBASE_II) m_header.setBuffer(m_field * 16 + 0x18, (byte) 13);
                else {
                    boolean hasExtra = false;
                    // The buffer is resized to the 32-byte header, the descriptors up to this one
                    // and one terminator byte. For m_field 2 that is 0x20 + 0x20 + 0x40 + 1 = 161
                    // bytes, with 13 at byte 160.
                    int size = 0x20 +                          // Header
                               0x20 +                          // Initial col desc
                               (m_field * 0x20) + 1 + (hasExtra ? 1 : 0); // One more descriptor (+ flag)
                    m_header.setBufferSize(size);
                    m_header.setBuffer(m_field * 0x20 + 0x20 + 0x20, (byte) 13);
                    if (hasExtra) {
                        m_header.setBuffer(m_field * 0x20 + 0x20 + 0x20 + 1, (byte) 0);
                    }
                }
                String ts = attributes.getValue("type");
                String ls = attributes.getValue("length");
                String ds = attributes.getValue("decimals");
                f.setName(ns);
                for (int i = 0; i < ns.length(); i++) {
                    byte b = (byte) ns.charAt(i);
                    // DBASE_II names store an underscore as a colon.
                    if (m_version == DBASE_II) m_header.setBuffer(m_field * 0x10 + 0x08 + i, b == 0x5F ? (byte) ':' : b);
                    else                m_header.setBuffer(m_field * 0x20 + 0x20 + i, b);
                }
                // A missing type letter, or one this version does not support, falls back to C.
                char t = ts != null && ts.length() != 0 ? ts.charAt(0) : 'C';
                t = Character.toUpperCase(t);
                if (DbfHeader.getTypes(m_version).indexOf(t) == -1) t = 'C';
                f.setType(  (byte)t);
                if (m_version == DBASE_II) m_header.setBuffer(m_field * 0x10 + 0x13, (byte) t);
                else                m_header.setBuffer(m_field * 0x20 + 0x20 + 0x0B, (byte) t);
                // A non-numeric length attribute throws NumberFormatException. Lengths are forced
                // to the field type: L is 1, D is 8, B, G and M are 10, a missing value is 10, and the
                // maximum is 255 because the length is stored in one byte.
                int l = ls == null ? 0 : Integer.parseInt(ls);
                if (l < 1 && t != 'L') l = 10;
                if (t == 'L') l = 1;
                if (t == 'D') l = 8;
                if (t == 'B' || t == 'G' || t == 'M') l = 10;
                if (l > 255) l = 255;
                f.setLength(l);
				if (m_version == DBASE_II) m_header.setBuffer(m_field * 0x10 + 0x14, (byte) l);
                else                m_header.setBuffer(m_field * 0x20 + 0x20 + 0x10, (byte) l);
				// The offset counts one byte for the deletion flag plus the lengths of earlier
				// columns, so after columns of width 10 and 8 the next starts at 19.
				if (m_version != DBASE_II) {
					int offset = 1;
					for (int i=0; i<m_header.getFieldCount() && i<m_field; i++) {
						if (m_header.getField(i) == null) continue;
						offset += m_header.getField(i).getLength();
					}
					f.setOffset(offset);
				}
                // Decimals are clamped to 0 through length minus 1, so length 5 with decimals 9
                // stores 4.
                if (t == 'N' || t == 'F' ) {
                    int d = ds == null ? 0 : Integer.parseInt(ds);
                    if (d < 0) d = 0;
                    if (d > l - 1) d = l - 1;
                    f.setDecimals(d);
                    if (m_version == DBASE_II) m_header.setBuffer(m_field * 0x10 + 0x17, (byte) d);
                    else                m_header.setBuffer(m_field * 0x20 + 0x20 + 0x11, (byte) d);
                }
            }
            // Clears the slot's value so text from an earlier record does not carry over.
            m_header.resetValue(m_field);
            break;
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (m_depth < 1) return;
        // digx:dataset -> digx:record -> <field>
        StrBuilder sb = m_header.getValue(m_field);
        // Text may arrive in several calls, so each piece is appended to the current column's
        // value.
        if (sb != null) sb.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
                                        throws Exception {
		try {
	        switch (m_depth) {
	            // digx:dataset
	            case 1:
	            // Set one-time data here
	            if (m_header.getBuffer().length == 0) throw new EmptyFileException(Translate.format("dbase.sax1"));
	            m_header.calcWidth();
	            int reclen = m_header.getWidth();
	            // DBASE_II stores a 16-bit record count and the date in month, day, year order.
	            // dBASE III stores year, month, day, a 32-bit record count and the header length
	            // in bytes 8 and 9. Both end with the record width in two little-endian bytes.
	            if (m_version == DBASE_II) {
		            m_header.setBuffer( 0,(byte) 0x02);
		            m_header.setBuffer( 1, (byte) (m_header.getRecords() & 0x00FF)       );
		            m_header.setBuffer( 2, (byte) (m_header.getRecords() >> 8)           );
		            m_header.setBuffer( 3,m_header.getMonth());
		            m_header.setBuffer( 4,m_header.getDay());
		            m_header.setBuffer( 5,m_header.getYear());
		            m_header.setBuffer( 6, (byte) (reclen               & 0x00FF));
		            m_header.setBuffer( 7, (byte) (reclen >>          8));
				}
				else {
		            // 0x83 is written when usesDBT reports true, 0x03 otherwise.
		            m_header.setBuffer( 0,m_header.usesDBT() ?  (byte) 0x83 : (byte) 0x03);
		            m_header.setBuffer( 1, m_header.getYear());
		            m_header.setBuffer( 2, m_header.getMonth());
		            m_header.setBuffer( 3, m_header.getDay());
		            m_header.setBuffer( 4, (byte)(m_header.getRecords()      & 0xFF       ));
		            m_header.setBuffer( 5, (byte)(m_header.getRecords() >> 8 & 0xFF       ));
		            m_header.setBuffer( 6, (byte)(m_header.getRecords() >> 16 & 0xFF      ));
		            m_header.setBuffer( 7, (byte) (m_header.getRecords() >> 24));
		            m_header.setBuffer( 8, (byte)(m_header.getBuffer().length      & 0xFF       ));
		            m_header.setBuffer( 9, (byte)(m_header.getBuffer().length >> 8));
		            m_header.setBuffer(10, (byte) (reclen               & 0xFF));
		            m_header.setBuffer(11, (byte) (reclen            >> 8));
				}
	            break;
	            // digx:dataset -> digx:record
	            case 2:
	            // Spool the record's fields
	            int pos = 0;
	            // Each record starts with the marker bytes FE FF for deleted or FF FF otherwise,
	            // which endDocument reads back as 0xFFFE and 0xFFFF.
	            m_line[pos++] = (byte) (m_deleted ? 0xFE : 0xFF);
	            m_line[pos++] = (byte) 0xFF;
	            // Stops at the first empty slot. Each column becomes a two-byte little-endian
	            // length, whose high byte is 0 since widths are at most 255, followed by its
	            // storage characters cut to one byte each. The value is then cleared for the next
	            // record.
	            for (int n=0; n<m_header.getFieldCount() && m_header.getField(n) != null; n++) {
                    StrBuilder fld = m_header.getField(n).getStorage();
                    int z = m_header.getField(n).getLength();
                    m_line[pos++] = (byte) z;
                    m_line[pos++] = (byte) 0;
                    for (int i=0; i<z; i++) m_line[pos++] = (byte) fld.charAt(i);
                    m_spool.write(m_line, 0, pos);
                    m_header.resetValue(n);
                    pos = 0;
	            }
	            break; 
	            // digx:dataset -> digx:record -> <xmlfieldname>
	            case 3:
	            m_field = -1;
	            break;
	        }
	        // The depth drops after the switch so each case matches the element being closed;
	        // closing the dataset triggers endDocument.
	        m_depth--;
	        if (m_depth == 0) endDocument();
	    }
		catch (Exception e) {
			// Releases the spool before passing the error on.
			closeCache();		// throw e after closing
			throw e;
		}
    }

    public void endDocument() throws IOException {
        if (m_eof) return;
        m_eof = true;
        try {
            // The header goes out first, then the spool is flushed and closed before its bytes are
            // read.
            m_out.write(m_header.getBuffer());
            m_finalSize += m_header.getBuffer().length;
            InputStream fin = m_cache.getInputStream();
            m_spool.flush();
            m_spool.close();
            int pos;
            // A single record buffer of the header width is refilled from the spool; bytes not
            // overwritten stay as spaces.
            byte[] record = new byte[m_header.getWidth()];
            for (pos = 0; pos < record.length; pos++) record[pos] = (byte) ' ';
            pos = 0;
            while (true) {
                int size;
                size = FileHelpers.fullRead(fin, m_line, 0, 2);
                // At the end of the spool, a record still being assembled is written before the
                // end marker.
                if (size <= 0 && pos > 0) {
                    m_out.write(record);
                    m_finalSize += record.length;
                }
                if (size < 2) {
                    // 0x1A ends the file. A DBASE_II file is then zero-padded to the next multiple
                    // of 512, so 1000 bytes gets 24 more.
                    m_out.write(0x1A);
                    m_finalSize ++;
                    if (m_version == DBASE_II && (m_finalSize & 0x1FF) != 0) { // Pad out file size
                       byte[] chunk = new byte[512 - (m_finalSize & 0x1FF)];
                       for (int i=chunk.length-1; i>=0; i--) chunk[i] = 0x00;
                       m_out.write(chunk);
                    }
                    fin.close();
                    return;
                }
                size = DbfField.unsigned(m_line[0], m_line[1]);
                if (size == 0xFFFF) size = -1;
                else if (size == 0xFFFE) size = -2;
                // A marker closes the previous record, which is written and then refilled with
                // spaces.
                if (size < 0 && pos > 0) {
                    m_out.write(record);
                    m_finalSize += record.length;
                    for (int i = 0; i < pos; i++) record[i] = (byte) ' ';
                    pos = 0;
                }
                // A normal record leaves its first byte as a space; a deleted one gets '*'.
                if (size == -1) {
                    pos++;
                    continue;
                }
                else if (size == -2) {
                    record[pos++] = (byte) '*';
                    continue;
                }
                // Any other prefix is a data length, and that many bytes are appended at the
                // current position.
                size = FileHelpers.fullRead(fin, m_line, 0, size);
                System.arraycopy(m_line, 0, record, pos, size);
                pos += size;
            }
        } finally {
            // Runs even on failure, so the spool is released and the adapter is told that input
            // has ended.
            closeCache();
            m_adapter.proxySetInputFromSAXFinished();
        }
    }
}
