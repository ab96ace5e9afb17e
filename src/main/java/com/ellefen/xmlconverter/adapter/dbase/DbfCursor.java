/*
 * Turns a dBase table into XML writer events one record at a time. The first call to next() gets
 * the input stream through the adapter, parses the header and starts a table element. Each later
 * call reads one fixed-width record, checks its deletion flag and writes a row element whose
 * children hold each field's value, converted according to the field type. Field type, length and
 * decimals go out as attributes only in the first row written. The table element is closed when
 * the declared record count is reached or an end-of-data byte is read, and after that next()
 * returns false.
 */
package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;

import javax.xml.stream.XMLStreamReader;

/**
 * This class retrieves the next row
 */
class DbfCursor implements DbfConstants
{
    /**
     * The header stays null until the first next() call, so getHeader() returns null before then.
     * Element and attribute names are interned once here and reused for every row.
     */
    public                    DbfCursor(AdapterBase adapter, XWriter xw, int version)
    {
        m_adapter                             = adapter;
        m_xw                                  = xw;
        m_header                              = null;
        m_version                             = version;
        
        m_name_row                            = m_adapter.getNameTable().internString("row");
        m_name_deleted                        = m_adapter.getNameTable().internString("deleted");
        m_name_type                           = m_adapter.getNameTable().internString("type");
        m_name_length                         = m_adapter.getNameTable().internString("length");
        m_name_decimals                       = m_adapter.getNameTable().internString("decimals");
    }
    
    public XWriter            getXMLWriter()
    {
        return m_xw;
    }
    
    /**
     * Works only when the writer object also implements XMLStreamReader; otherwise the cast throws
     * ClassCastException.
     */
    public XMLStreamReader    getXMLStreamReader()
    {
        return (XMLStreamReader)m_xw;
    }
    
    public DbfHeader          getHeader()
    {
        return m_header;
    }
    
    /**
     * Returns true on every call that reads a record, including the call that closes the table,
     * and false only on calls after that. A true result does not mean a row was written, because a
     * skipped deleted record also returns true.
     */
    public boolean            next() throws Exception
    {
        if (m_eof)
            return false;
        
        // Setup runs on the first call only. The adapter must be a DbfAdapter for the cast to
        // succeed, and the record buffer is sized to the header's record width.
        if (m_header == null)
        {
            m_input                           = ((DbfAdapter) m_adapter).proxyGetInputStream();
            m_header                          = new DbfHeader(m_adapter, m_input, m_version);
            
            m_xw.startElement(m_adapter.getNameTable().internString("table"));
            m_xw.attribute(m_adapter.getNameTable().internString("date"),   m_header.getDate());
            m_xw.attribute(m_adapter.getNameTable().internString("rows"),   Integer.toString(m_header.getRecords()));
            m_buffer                          = new byte[m_header.getWidth()];
            // When the adapter parameter named deleted is true, records flagged with '*' are
            // dropped instead of being written with deleted=yes.
            m_skipDel                         = AdapterHelpers.isTrue(m_adapter.getAdapterParam("deleted"));
            m_wroteFirst                      = false;
            m_record                          = 0;
        }
        
        // Record numbers start at 1 and also count skipped deleted records, so written row numbers
        // can have gaps.
        m_record++;
        
        int size = FileHelpers.fullRead(m_input, m_buffer, 0, m_header.getWidth());
        
        // A 0x1A byte in the first position ends the data early, and so does a header declaring
        // zero records with nothing left to read. In either case the table element is closed here.
        if (m_buffer[0] == 0x1A || (m_header.getRecords() == 0 && size == 0))
        {
            m_xw.endElement();
            m_eof = true;
            return true;
        }
        
        // A short read means a truncated record, and the error message carries the record number.
        if (size != m_header.getWidth())
            throw new InvalidFormatException(Translate.format("dbase.ife1", Integer.toString(m_record)));
        
        // A skipped deleted record returns true without writing a row, so the caller keeps
        // calling next(). If it is the last declared record, the table is closed here.
        if (m_buffer[0] == '*' && m_skipDel)
        {
            if (m_record == m_header.getRecords())
            {
                m_xw.endElement();
                m_eof = true;
            }
            return true;
        }
        
        // The first byte is the deletion flag: a space marks a live record and '*' a deleted one.
        // Any other byte is a format error.
        if (m_buffer[0] != 0x20 && m_buffer[0] != '*')
            throw new InvalidFormatException(Translate.format("dbase.ife2", Integer.toString(m_record)));
        
        m_xw.startElement(m_name_row);
        // The record number goes into an attribute that reuses the interned name row.
        m_xw.attribute(m_name_row, Integer.toString(m_record));
        
        if (m_buffer[0] == '*')
            m_xw.attribute(m_name_deleted, "yes");
        
        // Fields are walked by index until getField returns null. Each field's text is built in
        // m_array starting from m_length 0, so a field of a type no case handles is written as an
        // empty element.
        for (int fn = 0; m_header.getField(fn) != null; fn++)
        {
            DbfField f = m_header.getField(fn);
            m_length = 0;
            
            int pos = f.getOffset();
            int len = f.getLength();
            int spc;
            
            switch (f.getType())
            {
                // Y, y, T or t becomes yes, and N, n, F or f becomes no. Any other byte, such as a
                // space, leaves the text empty.
                case 'L':  // logical value
                {
                    byte b = m_buffer[f.getOffset()];
                    if (b == 'Y' || b == 'y' || b == 'T' || b == 't')
                    {
                        m_length = 3;
                        m_array[0] = 'y';
                        m_array[1] = 'e';
                        m_array[2] = 's';
                    }
                    else if (b == 'N' || b == 'n' || b == 'F' || b == 'f')
                    {
                        m_length = 2;
                        m_array[0] = 'n';
                        m_array[1] = 'o';
                    }
                    
                    break;
                }
                
                case 'C':  // character
                {
                    // spc remembers the length up to the last non-space character, which trims
                    // trailing spaces but keeps leading ones. For example, 'AB  ' ends with spc 2
                    // and writes AB, and an all-space field writes nothing.
                    spc = 0;
                    
                    while (len-- > 0)
                    {
                        char c = (char)Bag.cp1252toUnicode(m_buffer[pos++]);
                        
                        m_array[m_length++] = c;
                        
                        if (c != ' ')
                            spc = m_length;
                    }
                    
                    m_length = spc;
                    break;
                }

                case 'N':  // numeric
                {
                    // Leading spaces are skipped, and the remaining bytes, trailing spaces
                    // included, are copied as characters one by one.
                    while (len > 0 && m_buffer[pos] == ' ')
                    {
                        pos++;
                        len--;
                    }
                    
                    while (len-- > 0)
                    {
                        m_array[m_length++] = (char)m_buffer[pos++];
                    }
                    
                    break;
                }
                
                case 'D':  // YYYYMMDD
                {
                    // Date fields are rejected for DBASE_II files.
                    if (m_version == DBASE_II)
                        throw new InvalidFormatException(Translate.format("dbase.ife4", DbfHeader.getVersion(DBASE_III)));
                    
                    int yy = 0;
                    int mm = 0;
                    int dd = 0;
                    
                    // Reads up to four year digits, then two month digits and two day digits.
                    // Spaces inside a group are skipped rather than counted as zero, and any other
                    // non-digit throws. A field shorter than eight bytes ends the groups early
                    // because len runs out.
                    for (spc = 4; spc-- > 0 && len-- > 0; )
                    {
                        byte b = m_buffer[pos++];
                        
                        if (b == ' ')
                            continue;
                        
                        if (b < '0' || b > '9')
                            throw new InvalidFormatException(Translate.format("dbase.ife5", Character.toString((char)b)));
                        
                        yy = (yy * 10) + b - '0';
                    }
                    
                    for (spc = 2; spc-- > 0 && len-- > 0; )
                    {
                        byte b = m_buffer[pos++];
                        
                        if (b == ' ')
                            continue;
                        
                        if (b < '0' || b > '9')
                            throw new InvalidFormatException(Translate.format("dbase.ife5", Character.toString((char)b)));
                        
                        mm = (mm * 10) + b - '0';
                    }
                    
                    for (spc = 2; spc-- > 0 && len-- > 0; )
                    {
                        byte b = m_buffer[pos++];
                        
                        if (b == ' ')
                            continue;
                        
                        if (b < '0' || b > '9')
                            throw new InvalidFormatException(Translate.format("dbase.ife5", Character.toString((char)b)));
                        
                        dd = (dd * 10) + b - '0';
                    }
                    
                    // A date whose parts are all zero, such as a blank field, is written as an
                    // empty element and skips checkDate.
                    if (yy == 0 && mm == 0 && dd == 0)
                        break;

                    // Adding 100000000 pads the value to nine digits, so characters 1 to 8 give a
                    // zero-filled YYYYMMDD. For example, yy 987, mm 3 and dd 5 give 109870305,
                    // which is written as 0987-03-05.
                    String s = Integer.toString(100000000 + (yy * 10000) + (mm * 100) + dd);
                    
                    // checkDate receives the raw field text together with the parsed parts, before
                    // any text for this field is filled in.
                    DbfField.checkDate(new String(m_buffer, f.getOffset(), f.getLength()), yy, mm, dd);
                    
                    m_length = 10;
                    m_array[0] = s.charAt(1);
                    m_array[1] = s.charAt(2);
                    m_array[2] = s.charAt(3);
                    m_array[3] = s.charAt(4);
                    m_array[4] = '-';
                    m_array[5] = s.charAt(5);
                    m_array[6] = s.charAt(6);
                    m_array[7] = '-';
                    m_array[8] = s.charAt(7);
                    m_array[9] = s.charAt(8);
                    
                    break;
                }
                    
                case 'M':  // Memo Field
                {
                    // Memo fields are refused for DBASE_II. After leading spaces, their stored
                    // bytes are written as two uppercase hex digits per byte.
                    if (m_version == DBASE_II)
                        throw new InvalidFormatException(Translate.format("dbase.ife9", DbfHeader.getVersion(DBASE_III)));
                    
                    while (len > 0 && m_buffer[pos] == ' ')
                    {
                        pos++;
                        len--;
                    }
                    
                    while (len-- > 0)
                    {
                        // Shifting and then masking with 0x0F gives the high nibble even for
                        // negative bytes, so byte 0x3A gives 3 then A. Each byte takes two chars,
                        // so hex fields longer than 256 bytes exceed the 512-char m_array.
                        m_array[m_length++] = ("0123456789ABCDEF").charAt((m_buffer[pos] >> 4) & 0x0F);
                        m_array[m_length++] = ("0123456789ABCDEF").charAt(m_buffer[pos++] & 0x0F);
                    }
                    
                    break;
                }

                case 'G':  // GEN Field
                {
                    // General fields are accepted only for DBASE_V and are written as hex like
                    // memo fields.
                    if (m_version != DBASE_V)
                        throw new InvalidFormatException(Translate.format("dbase.ife8", DbfHeader.getVersion(DBASE_V)));
                    
                    while (len > 0 && m_buffer[pos] == ' ')
                    {
                        pos++;
                        len--;
                    }
                    
                    while (len-- > 0)
                    {
                        m_array[m_length++] = ("0123456789ABCDEF").charAt((m_buffer[pos] >> 4) & 0x0F);
                        m_array[m_length++] = ("0123456789ABCDEF").charAt(m_buffer[pos++] & 0x0F);
                    }
                    
                    break;
                }
                
                case 'F':  // floating point
                {
                    // Floating fields are refused for DBASE_II, DBASE_III and DBASE_III_plus, and
                    // are copied like numeric fields.
                    if (m_version == DBASE_II || m_version == DBASE_III || m_version == DBASE_III_plus)
                        throw new InvalidFormatException(Translate.format("dbase.ife7", DbfHeader.getVersion(DBASE_IV)));
                    
                    while (len > 0 && m_buffer[pos] == ' ')
                    {
                        pos++;
                        len--;
                    }
                    
                    while (len-- > 0)
                    {
                        m_array[m_length++] = (char)m_buffer[pos++];
                    }
                    
                    break;
                }

                case 'B':  // written as hex
                {
                    // Binary fields are refused for every version up to and including DBASE_IV,
                    // and are written as hex like memo fields.
                    if (m_version == DBASE_II || m_version == DBASE_III || m_version == DBASE_III_plus || m_version == DBASE_IV)
                        throw new InvalidFormatException(Translate.format("dbase.ife3", DbfHeader.getVersion(DBASE_V)));
                    
                    while (len > 0 && m_buffer[pos] == ' ')
                    {
                        len--;
                        pos++;
                    }
                    
                    while (len-- > 0)
                    {
                        m_array[m_length++] = ("0123456789ABCDEF").charAt((m_buffer[pos] >> 4) & 0x0F);
                        m_array[m_length++] = ("0123456789ABCDEF").charAt(m_buffer[pos++] & 0x0F);
                    }
                    
                    break;
                }
            }
            
            m_xw.startElement(f.getName());
            
            // Field metadata attributes appear only inside the first row written, so later rows
            // carry the plain values only.
            if (!m_wroteFirst)
            {
                m_xw.attribute(m_name_type, Character.toString((char)f.getType()));
                m_xw.attribute(m_name_length, Integer.toString(f.getLength()));
                
                // The decimals attribute is left out when the value is zero.
                if (f.getDecimals() != 0)
                    m_xw.attribute(m_name_decimals, Integer.toString(f.getDecimals()));
            }
            
            m_xw.characters(m_array, 0, m_length);
            
            m_xw.endElement();
        }
        
        m_xw.endElement();
        // Set only after a complete row is written, so deleted records skipped before it do not
        // use up the metadata attributes.
        m_wroteFirst = true;
        
        // Once the declared record count is reached, the table is closed right after its last row.
        if (m_record == m_header.getRecords())
        {
            m_xw.endElement();
            m_eof = true;
        }
        
        return true;
    }
    
    private XWriter           m_xw;
    private InputStream       m_input;
    private DbfHeader         m_header;
    /**
     * Scratch text for one field value, reused for every field. Its 512 chars bound the longest
     * text a single field can produce.
     */
    private char[]            m_array                 = new char[512];
    private int               m_length;
    private boolean           m_eof                   = false;
    /**
     * Holds one raw record of the header's width, reused for every record.
     */
    private byte[]            m_buffer;
    private boolean           m_skipDel;
    /**
     * Stays false until the first row has been written; it decides whether field elements get
     * metadata attributes.
     */
    private boolean           m_wroteFirst;
    private int               m_record;
    private int               m_version;
    private final AdapterBase m_adapter;

    private String  m_name_row;
    private String  m_name_deleted;
    private String  m_name_type;
    private String  m_name_length;
    private String  m_name_decimals;
}
