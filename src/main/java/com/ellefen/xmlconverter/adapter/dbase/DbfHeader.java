package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.EmptyFileException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

//	-----
//	Class
//	-----

class DbfHeader
	implements DbfConstants
{	//	-------------------------
	//	Construction/Initializers
	//	-------------------------

	DbfHeader(int fields,int size)								{ init(fields,size);				}
	/**
	 * Version 1 selects the dBase II layout; every other version number is read with the dBase III
	 * style header.
	 */
	DbfHeader(AdapterBase adapter, InputStream input, int version)	throws InvalidFormatException, IOException
																{ if (version == DBASE_II)	readTwoHeader(adapter,input,version);
												  				  else					readThreeHeader(adapter,input,version);
																}

	/**
	 * Stamps today's date (year stored as the full year), and allocates a zeroed raw header
	 * buffer of size bytes plus an empty field table of the given length.
	 */
	private void init(int fields,int size)
	{	Calendar	c;

		c = Calendar.getInstance();

		m_day			= c.get(Calendar.DAY_OF_MONTH);
		m_month			= c.get(Calendar.MONTH)+1;
		m_year			= c.get(Calendar.YEAR);

		m_buffer		= new byte[size];
		for(int i=0 ; i<size ;i++)
			m_buffer[i] = 0;

		m_fields		= new DbfField [fields];
		for(int i=0 ; i<fields ;i++)
			m_fields[i] = null;
	}

	/**
	 * True if any field is a memo, binary or general type, whose data live in a separate DBT file
	 * rather than in the record.
	 */
	boolean usesDBT()
	{	for(int i=0 ; i<m_fields.length ;i++)
			if (m_fields[i] != null)
				if (m_fields[i].getType() == 'M' ||
					m_fields[i].getType() == 'B' ||
					m_fields[i].getType() == 'G')
					return true;

		return false;
	}

	/**
	 * Maps the internal version number to its display name; 6 and any unknown number give null.
	 */
	public static final String getVersion(int version)
	{	switch (version)
		{ case DBASE_II:										return "dBase II";
		  case DBASE_III:										return "dBase III";
		  case DBASE_III_plus:									return "dBase III+";
		  case DBASE_IV:										return "dBase IV";
		  case DBASE_V:											return "dBase V";
		  case DBASE_VII:										return "dBase VII";
		  default:												return null;
		}
	}

	/**
	 * Inverse of getVersion(int); an unknown name gives 0, and a null name throws.
	 */
	public static final int getVersion(String name)
	{	if (name.equals("dBase II"))							return DBASE_II;
		if (name.equals("dBase III"))							return DBASE_III;
		if (name.equals("dBase III+"))							return DBASE_III_plus;
		if (name.equals("dBase IV"))							return DBASE_IV;
		if (name.equals("dBase V"))								return DBASE_V;
		if (name.equals("dBase VII"))							return DBASE_VII;
		return 0;
	}

	/**
	 * Field type letters each version accepts; version 7 and unknown versions give an empty
	 * string, so testType rejects every type for them.
	 */
	public static final String getTypes(int version)
	{	switch (version)
		{ case DBASE_II:										return "CLN";
		  case DBASE_III:										return "CDLMN";
		  case DBASE_III_plus:									return "CDLMN";
		  case DBASE_IV:										return "CDFLMN";
		  case DBASE_V:											return "BCDFGLMN";
		  default:												return "";
		}
	}

	/**
	 * Turns the display name into a token, e.g. "dBase III+" becomes "dBase_III_plus". Throws for
	 * a version getVersion cannot name.
	 */
	public static final String getUrlName(int version)
	{	String		name = getVersion(version);
		StrBuilder		sb   = new StrBuilder(32);
		for(int i=0 ; i<name.length() ; i++)
		{	char c = name.charAt(i);
			switch (c)
			{ case ' ':											sb.append('_');			break;
			  case '+':											sb.append("_plus");		break;
			  default:											sb.append(c);			break;
			}
		}
		return sb.toString();
	}

	private DbfField[]	m_fields		= null;

	//	------
	//	Fields
	//	------

	private int		m_year;									//	1 byte. Last update date.
	private int		m_month;				  				//	1 byte. Last update date.
	private int		m_day;				  					//	1 byte. Last update date.

	//	----------
	//	Properties
	//	----------

	public DbfField getField(int n)
	{	return (n >= 0 && n < m_fields.length) ?
			m_fields[n] : null;
	}

	/**
	 * No bounds check, unlike getField; n must be within getFieldCount().
	 */
	public void	setField(int n,DbfField field)
	{	m_fields[n] = field;
	}

	public int getFieldCount()								{ return m_fields.length;				}
	/**
	 * Resizes the field table, keeping the first min(old, size) entries and leaving any new slots
	 * null.
	 */
	public void setFieldCount(int size)
	{	DbfField old[]		= m_fields;
		m_fields			= new DbfField[size];
		int i;
		for (i=0 ; i<(old.length>size ? size : old.length) ; i++)
			m_fields[i] = old[i];
		for ( ; i<size ; i++)
			m_fields[i] = null;

	}

	public void setDate(int year,int month,int day)			{ m_year = year; m_month = month; m_day  = day; }
	/**
	 * Accepts "YYYYMMDD" or "YYYY-MM-DD"; other lengths and null leave the date unchanged.
	 * The year is stored as the full year, e.g. 1999.
	 */
	public void setDate(String date)						{ if (date != null && date.length() == 8)
															  { m_year  = parseYear(date.substring(0,4));
															    m_month = parseByte(date.substring(4,6),1,0);
															    m_day   = parseByte(date.substring(6,8),1,0);
															  }
															  if (date != null && date.length() == 10)
															  { m_year  = parseYear(date.substring(0,4));
															    m_month = parseByte(date.substring(5,7),1,0);
															    m_day   = parseByte(date.substring(8,10),1,0);
															  }
															}
	/**
	 * Formats as YYYY-MM-DD from the stored values.
	 */
	public String getDate()									{ return DbfField.padNumber(m_year,4,true)+'-'+
																		 DbfField.padNumber(m_month,2,true)+'-'+
																		 DbfField.padNumber(m_day,2,true); }
	/**
	 * m_year holds the full year here (setDate adds 1900 on read), so subtracting 1900 restores
	 * the on-disk byte, e.g. 2005 becomes 105.
	 */
	public byte getYear()									{ return (byte)(m_year-1900);			}
	public byte getMonth()									{ return (byte)m_month;					}
	public byte getDay()									{ return (byte)m_day;					}

	/**
	**	Calculate width of the record.
	*/

	private int		m_reclen		= 0;					//	2 byte.

	public int getWidth()									{ return m_reclen;						}
	public void setWidth(int width)							{ m_reclen = width;						}
	/**
	 * Lays fields out after the one-byte deletion flag: offsets start at 1, and the width is 1
	 * plus the sum of field lengths, e.g. lengths 10 and 5 give offsets 1 and 11 and width 16.
	 */
	public void calcWidth()
	{	int	width = 1;
		for(int i=0 ; i<m_fields.length ;i++)
			if (m_fields[i] != null)
			  { m_fields[i].setOffset(width);
			    width += m_fields[i].getLength();
			  }

		m_reclen = width;
	}

	/**
	**	Number of records in file.
	*/

	private int		m_records		= 0;					//	2 or 4 byte.

	public int getRecords()									{ return m_records;						}
	public void setRecords(int records)						{ m_records = records;					}

	/**
	**	Maintain the buffer that is used to hold the raw file headers.
	*/

	private byte	m_buffer[]		= null;

	/**
	 * Size 0 drops the buffer; otherwise the old contents are kept up to the new size and any
	 * growth is zero-filled. The buffer must already exist when size is non-zero.
	 */
	public void setBufferSize(int size)
	{	if (size == 0)
			m_buffer = null;
		else
		{	byte old[]			= m_buffer;
			m_buffer			= new byte[size];
			System.arraycopy(old,0,m_buffer,0,old.length>size ? size : old.length);
			for(int i=old.length ; i<size ; i++)
				m_buffer[i] = 0;
		}
	  }

	public void setBuffer(int n, byte b)					{ m_buffer[n] = b; 						}
	public byte getBuffer(int n)							{ return m_buffer[n];					}
	public byte[] getBuffer()								{ return m_buffer;						}

	/**
	**	Clears the value of field n.
	*/

	public void resetValue(int n)
	{	if (n >= 0 && n < m_fields.length &&
			m_fields[n] != null			)
													m_fields[n].setValue("");
	}

	/**
	**	Returns the value of field n, or null if there is no such field.
	*/

	public StrBuilder getValue(int n)
	{	return (n >= 0 && n < m_fields.length &&
				m_fields[n] != null)		  ?		m_fields[n].getValue() :
															null;
	}

	/**
	**	Utility
	*/

	private static int parseYear(String s)
	{	try	{	return Integer.parseInt(s);	}
		catch (NumberFormatException nfe)						{ return 0;							}
	}

	private static byte parseByte(String s,int def,int offset)
	{	if (s == null)
			return (byte)def;
		// An empty string gives 0, not def.
		if (s.length() == 0)
			return (byte)0;

		try	{	return (byte)(Integer.parseInt(s) + offset);	}
		catch (NumberFormatException nfe)						{ return (byte)def;					}
	}

	/**
	**	Check if specified data type is supported for given DBase version.
	*/

	protected void testType(char type,int version) throws InvalidFormatException
	{	String		types = getTypes(version);
		// Supported types return quietly; otherwise the message lists the allowed type names.
		if (types.indexOf(type) != -1)
			return;

		StrBuilder		sb	= new StrBuilder(200);
		for(int i=0 ; i<types.length() ; i++)
		  { String t = getTypeName(types.charAt(i));
		    // In English the last name is joined with " and "; other languages use commas
		    // throughout.
		    if (i == types.length()-1 && Translate.getLanguage().equals("en"))
		    			sb.append(" and ");
		    else if (i > 0)
		    			sb.append(", ");
		    // Each name is shown with its type letter in brackets, e.g. "(C)haracter".
		    sb.append('(');
			sb.append(Character.toTitleCase(t.charAt(0)));
			sb.append(')');
			sb.append(t.substring(1).toLowerCase());
		  }

		throw new InvalidFormatException(Translate.format("dbase.head1",getVersion(version),
																		sb.toString(),
																		Character.toString(type)));
	}

	static final String getTypeName(char type)
	{	switch (type)
		{ case '+':											return "autoincrement";
		  case '@':											return "timestamp";
		  case 'B':											return "binary";
		  case 'C':											return "character";
		  case 'D':											return "date";
		  case 'F':											return "float";
		  case 'G':											return "general";
		  case 'I':											return "integer";
		  case 'L':											return "logical";
		  case 'M':											return "memo";
		  case 'N':											return "numeric";
		  case 'O':											return "double";
		  case 'P':											return "picture";
		  case 'Q':											return "varbinary";
		  case 'T':											return "datetime";
		  case 'V':											return "varifield";
		  case 'W':											return "blob";
		  case 'X':											return "variant";
		  case 'Y':											return "currency";
		  default:											return null;
		}
	}

	//	--------------------------
	//	dBase II file header
	//	--------------------------
	/**
	**	Byte 0 is 02h, 1-2 record count, 3 month, 4 day, 5 year (since 1900),
	**	6-7 record length. The 16-byte field descriptors start at byte 8
	**	(name 0-10, type 11, length 12, decimals 15) and end with 0Dh.
	*/

	void readTwoHeader(AdapterBase adapter, InputStream input, int version)	throws IOException, InvalidFormatException
	{	init(32,521);

		//	0:		Database file indicator: 02h - dBASE II file.

		if (input.read(getBuffer(),0,1) != 1) throw new EmptyFileException(Translate.format("dbase.head2"));
		// The masks catch dBase VII and dBase III style version bytes, so the user is told which
		// adapter fits.
		if ((getBuffer(0) & 0x77) ==	0x4)  throw new InvalidFormatException(Translate.format("dbase.head3",getVersion(DBASE_II),getVersion(DBASE_VII)));
		if ((getBuffer(0) & 0x77) ==	0x3)  throw new InvalidFormatException(Translate.format("dbase.head4",getVersion(DBASE_II),getVersion(DBASE_III)));
		if  (getBuffer(0) !=		 	0x2)  throw new InvalidFormatException(Translate.format("dbase.head5",getVersion(DBASE_II)));

		// The header is a fixed 521 bytes: byte 8 plus 32 descriptors of 16 bytes, with a
		// terminator byte.
		if (FileHelpers.fullRead(input,getBuffer(),1,520) != 520)
																  throw new InvalidFormatException(Translate.format("dbase.head6",getVersion(DBASE_II)));

		//	6,7:	Record length (unsigned integer)

		int				size = DbfField.unsigned(getBuffer(6),getBuffer(7));
		setWidth(size);

		//	1,2:	Number of records in data file (unsigned integer)

		setRecords(DbfField.unsigned(getBuffer(1),getBuffer(2)));

		//	3:		Month (binary)
		//	4:		Day (binary)
		//	5:		Year since 1900 (binary)

		setDate(getBuffer(5)+1900,getBuffer(3),getBuffer(4));

		//	8-:		Field descriptors or terminator

		int p;
		// Field data start after the one-byte deletion flag.
		int offset = 1;
		for(int field=0 ; field < getFieldCount() ; field++)
		{	p = field*16+8;

			// Fewer than 32 fields end at the 0Dh terminator; the remaining table slots stay null.
			if (getBuffer(p) == 0x0d)								//	End of the field descriptors.
				break;

			char c = (char)getBuffer(p+11);
			// dBase II allows only numeric, character and logical fields.
			if (c != 'N' && c != 'C' && c != 'L')
				throw new InvalidFormatException(Translate.format("dbase.head7",getVersion(DBASE_II),Character.toString(c)));

			int length  = DbfField.unsigned(getBuffer(p+12));
			DbfField f  = new DbfField();
			setField(field,f);
			f.setType((byte)c);
			f.setLength(length);
			f.setOffset(offset);
			offset += length;
			size -= f.getLength();
			// Only numeric fields carry a decimal count.
			if (c == 'N')		f.setDecimals(DbfField.unsigned(getBuffer(p+15)));

			StrBuilder sb = new StrBuilder(11);
			// Names are at most 11 bytes, bytes 0 through 10 of the descriptor.
			for(int i=0 ; i<=10 ; i++)										   // Field names end at the first
			{	c = (char)getBuffer(p+i);									   // '\0' (0x00) byte.
				if (c == '\0')
					break;
				sb.append(c);
			}

			f.setName(adapter.getNameTable().fixNCName(DbfField.makeTwoName(sb.toString())));
		}

		//	Ending check.

		if (size != 1)
			throw new InvalidFormatException(Translate.format("dbase.head8"));
	}

	//	----------------------------
	//	dBase III/IV/5/7 file header
	//	----------------------------
	/**
	**	Byte 0 version, 1-3 date (YMD, year since 1900), 4-7 record count,
	**	8-9 header length, 10-11 record length. The 32-byte field descriptors
	**	start at byte 32 (name 0-10, type 11, length 16, decimals 17) and end with 0Dh.
	*/

	void readThreeHeader(AdapterBase adapter, InputStream input, int version) throws IOException, InvalidFormatException
	{	init(0,32);

		//	0:		Version byte; masked with 0x77 it must be 03H.

		if (input.read(getBuffer(),0,1) != 1)  throw new EmptyFileException(Translate.format("dbase.head2"));
		// Specific version bytes are reported as the matching other adapter before the general 03h
		// check.
		if  (getBuffer(0)		==		 0x2)  throw new InvalidFormatException(Translate.format("dbase.head3",getVersion(version),getVersion(DBASE_II)));
		if  (getBuffer(0)		==		 0x4)  throw new InvalidFormatException(Translate.format("dbase.head4",getVersion(version),getVersion(DBASE_VII)));
		if ((getBuffer(0) & 0x77) !=   	 0x3)  throw new InvalidFormatException(Translate.format("dbase.head9",getVersion(version)));

		// Reads the rest of the fixed 32-byte main header.
		if (FileHelpers.fullRead(input,getBuffer(),1,31) != 31)
																  throw new InvalidFormatException(Translate.format("dbase.head10"));

		int				size;

		//	10,11:	Length of record (unsigned integer)

		size = DbfField.unsigned(getBuffer(10),getBuffer(11));
		setWidth(size);

		//	4-7:	Number of records in data file (unsigned integer)

		setRecords(DbfField.unsigned(getBuffer(4),getBuffer(5),getBuffer(6),getBuffer(7)));

		//	1:		Year since 1900 (binary)
		//	2:		Month (binary)
		//	3:		Day (binary)

		setDate(getBuffer(1)+1900,getBuffer(2),getBuffer(3));

		// Total header length decides how many 32-byte descriptors follow; below 32 the file
		// cannot hold even the main header.
		int maxnfs = DbfField.unsigned(getBuffer(8),getBuffer(9));	//	8,9:	Header size
		if (maxnfs < 32)
			throw new InvalidFormatException(Translate.format("dbase.head11"));

		// The buffer grows to the whole header so the descriptors can be read into it at offset
		// 32.
		setBufferSize(maxnfs);
		maxnfs-= 32;
		// Drop a possible odd terminator byte before dividing, e.g. 32+3*32+1 = 129 gives 97, then
		// 96, then 3 fields.
		maxnfs = (maxnfs&1) == 1 ? maxnfs-1 : maxnfs;				//	Make even.
		maxnfs/= 32;												//	Number of fields

		//	32:		Field descriptors

		if (FileHelpers.fullRead(input,getBuffer(),32,getBuffer().length - 32) != getBuffer().length - 32)
																  throw new InvalidFormatException(Translate.format("dbase.head11"));

		// Field slots are sized to the header's capacity; unused slots after the terminator stay
		// null.
		setFieldCount(maxnfs);
		int p;
		int offset = 1;
		for(int field=0 ; field < getFieldCount() ; field++)
		{	p = field*32+32;

			if (getBuffer(p) == 0x0d)							//	Field descriptor array terminator.
				break;

			byte b = getBuffer(p+11);							//	Field type, stored in ASCII.
			testType((char)b,version);

			int	 length = DbfField.unsigned(getBuffer(p+16));
			DbfField f  = new DbfField();
			setField(field,f);
			f.setType(b);
			f.setLength(length);
			f.setOffset(offset);
			offset += length;
			size   -= f.getLength();
			if (b == 'N' ||
				b == 'F'  )
				f.setDecimals(getBuffer(p+17));
			StrBuilder sb = new StrBuilder();
			for(int i=0 ; i<=10 ; i++)									   // Field names end at the first
			{	if (getBuffer(p+i) == 0)								   // '\0' (0x00) byte.
					break;
				// Name bytes are taken as Windows-1252.
				char c	= (char)Bag.cp1252toUnicode(getBuffer(p+i));
				sb.append(c);
			}
			f.setName(adapter.getNameTable().fixNCName(DbfField.makeThreeName(sb.toString())));
		  }

		//	Do some field error checks.

		if (size != 1)
			throw new InvalidFormatException(Translate.format("dbase.head8"));
	}
}
