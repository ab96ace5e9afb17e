package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.AutoConfig;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.SefHelpers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.UtfHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Guess the correct SEF to parse the passed in file.
 */
public class GenericAutoConfig extends AutoConfig
{
	/**
	 * Maximum chunk we'll ever read at a time. 
	 */
	private static final int MAXREAD = 102432;

	/**
	 * Callers should supply at most this many bytes to examine.
	 */
	public int getSampleSize() { return MAXREAD; }
	public enum COLUMNTYPE
	{
		UNKNOWN
		{
			public String type() { return "STRING"; }
		},
		NUMBER
		{
			public String type() { return "NUMBER"; }
		},
		STRING
		{
			public String type() { return "STRING"; }
		},
		BOOLEAN
		{
			public String type() { return "BOOLEAN"; }
		};
		public abstract String type();
	}
	
	/**
	 * Characters that may decorate a number (currency, percent, brackets, space). inferType
	 * records the ones it sees per column so they can be emitted as a drop= format.
	 */
	private static String NUMBER_DROP_CHARS = "()*$¢£¥°±\'\"#~%‰€ ";

	private Column[] m_first;

	/**
	 * Write out a SEF describing the data that was examined.
	 */
	public void getSEF(PrintWriter pw)
	{
		//
		//  Output the version and conversion info for this SEF file.
		//
		pw.println(".VER 1.61");
		pw.println(".INI");
		pw.println("CSV,,1.0,Z,CSV,Separated-Value File");
		pw.println(".STD ,ND");
		pw.println(".PRIVATE DataDirect XML Converter");
		// The option string is printed in several parts and ended by the println of the element
		// option, so every option must stay on this one line.
		pw.print(".URL converter:EDI:dialect=GENERIC:version=FLATFILE:tbl=yes:intra=yes:group=always:loopnames=yes:message=ROOT");
		if (m_headers)
			pw.print(":setup=fromXML");
		// Wide files get a toobig limit one past the column count.
		if (m_maxcols >=99)
			pw.print(":toobig=" + (m_maxcols + 1));
		//
		//  Output a delimiter declaration for the quote character
		//
		if (m_quotes != -1)
			pw.print(":delimiter=" + m_quotes);
		pw.print(":encoding="+ m_encoding);
		pw.print(":newline=" + m_newline);
		// Only the first char of the end-of-line string is used as the segment terminator. For
		// crlf this is 0x000D.
		pw.print(":segment=0x" + Numbers.toString(CharHelpers.getEndOfLine(m_newline).charAt(0),16,4));
		pw.println(":element=0x" + Numbers.toString(m_separator,16,4));
		
		
		// Only NUMBER columns that met a drop char, and BOOLEAN columns, get a FORMAT line.
		for (int i = 0;i < m_maxcols; i++)
		{
			switch(m_columns[i].type)
			{									 
				case NUMBER:
				if (m_columns[i].drops != null)
				{
					pw.print(".FORMAT ");
					pw.print(m_columns[i].name);
					pw.print("  drop=\"" + SefHelpers.carefulSefCp1252Escaper(m_columns[i].drops, ":\" ") + '"');
					pw.println();
				}
				break;
				
				case BOOLEAN:
				{
					// isBoolean cannot return null here, because examine set BOOLEAN only when it
					// found a matching pair.
					String[] yesno = isBoolean(m_columns[i].values);
					pw.println(".FORMAT " + m_columns[i].name + "  yes=\"" + yesno[0] + "\":no=\"" + yesno[1] + '"');
				}
				break;
				
			}
		}
		//
		//  Output the declaration of segments that make up the data source
		//
		pw.println(".PUBLIC");
		pw.println(".SETS");
		pw.print("ROOT=");
		// One or more RECORD segments make up the ROOT set.
		pw.println("[RECORD,,>1]");		
		pw.println(".SEGS");
		pw.print("RECORD=");
		for (int i = 0; i < m_maxcols; i++)
		{
			pw.print("[" + m_columns[i].name + "]");
		}
		pw.println();
		//
		//  Output the declaration of the fields, which includes their type and length
		//
		pw.println(".ELMS");
		for (int i = 0; i < m_maxcols; i++)
		{
			pw.println(m_columns[i].name + '=' + m_columns[i].type.type() +  ",1," + m_columns[i].length);
		}
		pw.println(".TEXT,ELMS");
		//
		//  Give each column name its label so users know what it refers to.
		//
		for (int i = 0; i < m_maxcols; i++)
		{
			pw.println(m_columns[i].name + ",0," + SefHelpers.carefulSefCp1252Escaper(m_columns[i].label, ""));
		}
		
		//
		//  Now discover if any of the columns look like enums, and spit out their
		//  values if they are.
		//
		for (int i = 0; i < m_maxcols; i++)
			if ( (m_columns[i].type == COLUMNTYPE.STRING || m_columns[i].type == COLUMNTYPE.NUMBER) && isEnum(m_rows,m_columns[i].values))
			{
				m_columns[i].enums = true;
			}
		// The .CODES header is written once, before the first enum column, and never if no column
		// qualifies.
		boolean first = true;
		for (int i = 0; i < m_maxcols; i++)
		{
			if (m_columns[i].enums)
			{
				if (first)
				{
					pw.println(".CODES");
					first = false;
				}
				pw.print(m_columns[i].name + "=...");
				for (String v : m_columns[i].values)
					pw.print(',' + v);
				pw.println();							
			}
		}
	}
	private Column[] m_columns = null;
	private String m_newline = null;
	private int m_separator = -1;
	private int m_quotes = -1;
	private boolean m_headers;
	private int m_maxcols;
	private Charset m_encoding = null;
	private int m_rows = 0;
	
	public Object getOption(String property)
	{
		if ("encoding".equals(property))
			return m_encoding;
		else if ("newline".equals(property))
			return m_newline;
		else if ("segment".equals(property))
			return AdapterHelpers.isEmpty(m_newline) ? null : Character.valueOf(CharHelpers.getEndOfLine(m_newline).charAt(0));
		else if ("element".equals(property))
			return m_separator == -1 ? null : Character.valueOf((char)m_separator);
		else if ("delimiter".equals(property))
			return m_quotes == -1 ? null : "Q";
		else if ("setup".equals(property))
			return m_headers ? Boolean.TRUE : Boolean.FALSE;
		return null;
	}
	
	/**
	 * For each column of data, capture
	 * information about that column.
	 *
	 */
	private static class Column
	{
		String name;
		String label;
		COLUMNTYPE type = COLUMNTYPE.UNKNOWN;
		String drops = null;
		boolean enums = false;
		private TreeSet<String> values = null;
		int length;
	}
	
	/**
	 * Examine a sample of the data and guess its layout:
	 * encoding, newline, quote, separator and columns.
	 */
	public boolean examine(byte[] asBytes)
	throws ConverterException
	{
		int i;
		
		//
		// First, detect the character encoding and
		// strip any byte order mark from the bytes.
		//
		m_encoding = SefHelpers.detectCharset(asBytes);
		// Falls back to the JVM default charset when detection finds nothing.
		if (m_encoding == null)
			m_encoding = Charset.defaultCharset();
		asBytes = UtfHelpers.stripBOM(m_encoding,asBytes);		

		// Now read in a character array.
		String asString;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(asBytes);
			InputStreamReader isr = new InputStreamReader(bais, m_encoding);
			StrBuilder sb = new StrBuilder(asBytes.length);
			char[] c = new char[4000];
			for (int got; (got = isr.read(c)) > 0; )
				sb.append(c, 0, got);
			asString = sb.toString();
		}
		catch (IOException ioe)
		{
			throw new ConverterException(ioe);
		}
		
		/*
		 * Examine the contents(!) line by line.
		 */
		m_newline = detectNewline(asString);		
		// If no newline was found, m_newline is null; this relies on getEndOfLine accepting that.
		String[] rows = chop(asString, CharHelpers.getEndOfLine(m_newline));
		m_rows = rows.length;
		if (rows.length == 0)
			return false;							//Can't auto-configure... sorry!
		/*
		 * Guess quote character
		 */
		m_quotes = -1;
		// A double quote anywhere in the sample wins. A single quote is only considered if it
		// appears in the first two rows.
		if (lookfor(rows,-1,'"'))
			m_quotes = '"';
		else if (lookfor(rows,2,'\''))
			m_quotes = '\'';
		/*
		 * m_separator Guess
		 */
		String candidates = "\t|:;,*";
		m_separator = -1;
		// Candidates are tried in order, looking only at the first two rows and outside quotes, so
		// a tab beats a comma when both appear.
		for (i = 0; i < candidates.length() && m_separator == -1; ++i )
		{
			if (lookfor(rows,2,candidates.charAt(i),m_quotes))
			m_separator = candidates.charAt(i);
		}
		if (m_separator == -1)
		{
			// Sniff for percentage of ' '.
			int numerator = 0;
			int denominator = 0;
			for (i = 0; i < rows.length; i++)
			{
				numerator += countof(rows[i],' ',m_quotes);
				denominator += rows[i].length();
			}
			// Space becomes the separator only if spaces are under 25% of the characters; for
			// example 10 spaces in 100 chars gives 10.
			if ((numerator * 100)/denominator < 25)
				m_separator = ' ';
		}
		if (m_separator == -1)
			return false;							//Not a CSV file - the rows seem to have no separators
		/*
		 * Count number of columns
		 */
		m_maxcols = 0;
		for (int row = 0; row < rows.length; row++)
		{
			int columns = countof(rows[row], (char)m_separator,m_quotes);
			if (columns > 0)
			{
				// The column count is one more than the separator count: 3 commas in a row means 4
				// columns. Rows with no separator do not count.
				if (columns >= m_maxcols)
					m_maxcols = columns + 1;
			}
		}
		if (m_maxcols == 0)
			return false;
		
		/*
		 * Infer types
		 */
		m_first = new Column[m_maxcols];
		m_columns = new Column[m_maxcols];
		COLUMNTYPE[] saved = new COLUMNTYPE[m_maxcols];
		
		for (i = 0; i < m_maxcols; ++i )
		{
			m_first[i] = new Column();
			m_columns[i] = new Column();
		}
		//
		//  Determine if the first row looks "special."  It may be a header row.
		//
		examineRow(m_first, rows[0], (char)m_separator,m_quotes);
		for (int row = 1; row < rows.length; row++)
		{
			examineRow(m_columns,rows[row], (char)m_separator,m_quotes);
			for (i = 0; i < m_maxcols;  i++)
			{
				// This merges each row's types into saved. The first known type is kept, and
				// NUMBER is widened to STRING but never narrowed back. A blank cell leaves the
				// column as it was.
				if (m_columns[i].type != null && m_columns[i].type != COLUMNTYPE.UNKNOWN)
				{
					if (!(saved[i] == COLUMNTYPE.STRING && m_columns[i].type == COLUMNTYPE.NUMBER))
					{
						if (saved[i] == COLUMNTYPE.NUMBER && m_columns[i].type == COLUMNTYPE.STRING)
							saved[i] = m_columns[i].type;
						else if (saved[i] == null)
							saved[i] = m_columns[i].type;
					}						
				}
			}
			
		}
		for (i = 0; i < m_columns.length; i++)
			m_columns[i].type = saved[i] == null ? COLUMNTYPE.UNKNOWN : saved[i];			
			
		m_headers = false;
		//
		//  A first row whose types differ from the rest of the
		// data is taken to be a header row.
		// 
		for (i = 0; i < m_maxcols;++i)
		{
			// A header is assumed when any column known in both the first row and the data has a
			// different type there, for example a text title over numbers.
			if (m_first[i].type != COLUMNTYPE.UNKNOWN && m_columns[i].type != COLUMNTYPE.UNKNOWN)
			{
				if (m_first[i].type != m_columns[i].type)
					m_headers = true;
			}
		}
		
		for (i = 0; i < m_maxcols; i++)
			if (m_columns[i].type == COLUMNTYPE.UNKNOWN)
				m_columns[i].type = COLUMNTYPE.STRING;
		
		// So, at this point we have a rough idea of the layout to read the file, unless the m_first also has values that
		// need processing as well.
		
		if (!m_headers)
		{
			/* We are understanding that the values are from both sets of columns...
			 */
			for (i = 0; i < m_maxcols; i++)
				if (m_columns[i].values == null)
					m_columns[i].values = m_first[i].values;
				else if (m_first[i].values != null)
					m_columns[i].values.addAll(m_first[i].values);
		}
		
		/*
		 * Check for booleanness
		 */
		for (i=0; i < m_maxcols ; ++i)
		{
			if (m_columns[i].type == COLUMNTYPE.STRING && isBoolean(m_columns[i].values) != null)
				m_columns[i].type = COLUMNTYPE.BOOLEAN;		
		}
		
		// Labels come only from a header row. All other columns get COLUMN1, COLUMN2 and so on.
		if (m_headers)
			extractNames(m_columns,rows[0], (char)m_separator,m_quotes);

		for (i = 0; i < m_maxcols; ++i )
		{
			if (m_columns[i].label != null)
				m_columns[i].label = Str.trim(m_columns[i].label, '_');
			if (AdapterHelpers.isEmpty(m_columns[i].label))
				m_columns[i].label = "COLUMN" + (i+1);
		}
		
		/*
		 * Size the columns.
		 */
		for (int row = (m_headers ? 1 : 0); row < rows.length; row++)
			findSizes(m_columns,rows[row], (char)m_separator,m_quotes);
		
		//
		//  Identify elements by their column names
		//
		// Generate names
		Set<String> used = new HashSet<String>();
		for (i = 0; i < m_maxcols; i++)
		{
			StrBuilder sb = new StrBuilder();
			String name = m_columns[i].label;
			if (name == null)
				name = "C" + i;
			name = name.toUpperCase();
			// Names must start with a letter, so "2ND QTY" becomes "E2NDQTY". Only A-Z and 0-9 are
			// kept, up to 16 chars before any suffix.
			if (name.charAt(0) < 'A' || name.charAt(0) > 'Z')
				sb.append('E');
			for (int x = 0; x < name.length() && sb.length() < 16; ++x)
			{
				char c = name.charAt(x);
				if (c < '0' || (c > '9' && c < 'A') || c > 'Z')
					continue;
				sb.append(c);
			}
			name = sb.toString();
			int addendum = 0;
			
			// A duplicate name gets a numeric suffix: a second "PRICE" becomes "PRICE1". The
			// suffix can take a name past 16 chars.
			while (used.contains(name))
			{
				name = sb.toString() + ++addendum;
			}
			used.add(name);
			m_columns[i].name = name;
		}
		
		return true;
	}
		
	
	/**
	 * Guess the newline convention used by the contents,
	 * ignoring any quoted text.
	 */
	String detectNewline(String contents)
	{
		// Not worth doing anything!
		if (contents.length() == 0)
			return null;
		
		// Build a copy with the quoted text removed.
		StrBuilder sb = new StrBuilder(contents.length());
		int quote = -1;
		for (int i = 0;i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c == quote)
				quote = -1;
			else if (c != '\'' && c != '"')
			{	
				if (quote == -1)
					sb.append(c);
			} 
			else
				quote = c;
		}
		// Check the two-character newlines first, so that
		// their single characters are not mistaken for them.
		String platform = System.getProperty("line.separator");
		// A two-char platform separator is checked first. On a CRLF platform this reports
		// "platform" instead of "crlf".
		if (platform.length() == 2 && sb.indexOf(platform) > -1)
			return "platform";
		if (sb.indexOf("\r\n") > -1)
			return "crlf";
		else if (sb.indexOf("\n\r") > -1)
			return "lfcr";
		else if (sb.indexOf("\u0012\n") > -1)
			return "wpsm";
		else if (sb.indexOf(platform) > -1)
			return "platform";
		else if (sb.indexOf("\n") > -1)
			return "lf";
		else if (sb.indexOf("\r") > -1)			
			return "cr";						
		else if (sb.indexOf("\u0085") > -1)
			return "nel";
		else if (sb.indexOf("\u2028") > -1)
			return "lsep";
		else if (sb.indexOf("\u2029") > -1)
			return "psep";
		else if (sb.indexOf("\0") > -1)
			return "null";
		return null;
	}
	
	/**
	 * Chop the contents into rows based on newlines.
	 * Newlines inside quotes do not end a row, and
	 * empty rows are skipped.
	 */
	private static String[] chop(String contents,String eol)
	{
		ArrayList<String> row = new ArrayList<String>();
		int quote = -1;
		int start = 0,i;
		
		for (i = 0; i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c == quote)
				quote = -1;
			else if (c != '\'' && c != '"')
			{
				if (quote == -1 && begins(contents,i,eol))
				{
					// Empty rows, such as those from consecutive newlines, are dropped. So m_rows
					// counts only non-empty rows.
					if (start < i)
						row.add(contents.substring(start, i));
					//
					//  Skip the rest of this newline and reset the start offset.
					//
					i += eol.length() - 1;
					start = i + 1;
					continue;
				}
			}
			else
				quote = c;
		}
		// Finish up the last row unless it's
		// the last character.
		if (start < contents.length())
			row.add(contents.substring(start));			
		return row.toArray(new String[0]);
	}
	
	private static boolean begins(String longer,int offset,String shorter)
	{
		for (int i = 0; i < shorter.length(); ++ i)
		{
			if ((offset + i) >= longer.length())
				return false;			
			if (longer.charAt(offset + i) != shorter.charAt(i))
				return false;
		}
		return true;
	}
	
	/**
	 * Look for any occurrence of this char without
	 * paying attention to quotes.  Let them worry about
	 * themselves.  This is only looking at the first x
	 * rows.
	 */
	private static boolean lookfor(String[] contents,int maxlines,
		char chr)
	{
		if (maxlines == -1)
			maxlines = contents.length;
		for (int i = 0; i < contents.length && i < maxlines; ++i)
			if (contents[i].indexOf(chr) > -1)
				return true;
		return false;
	}
	
	/**
	 * Look for a potential column separator char.
	 * Used by this class in order to find a likely candidate.
	 */
	private static boolean lookfor(String[] contents,int maxlines,
		char chr,int quotes)
	{
		// Without a quote char, this falls back to the plain scan. With one, the quote toggles
		// quoting; a doubled quote toggles twice and has no net effect.
		if (quotes == -1)
			return lookfor(contents,maxlines,chr);
		if (maxlines == -1)
			maxlines = contents.length;
		for (int row = 0; row < contents.length && row < maxlines; ++row)
		{
			boolean quoted = false;
			for (int i = 0; i < contents[row].length(); ++i)
			{
				char c = contents[row].charAt(i);
				if (c == quotes)
					quoted = ! quoted;
				else if (c == chr && !quoted)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * How many times does the character occur in our string?
	 */
	private static int countof(String contents,char chr,int quotes)
	{
		int count = 0;
		boolean quoted = false;
		
		for (int i = 0; i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c == quotes)
				quoted = !quoted;			
			else if (c == chr && !quoted)
				++count;
		}
		return count;
	}
	
	private static void examineRow(Column[] columns, String contents, char chr,int quotes)
	{
		StrBuilder sb = new StrBuilder();
		int column;
		boolean quoted = false;
		column = 0;
		for (int i = 0; i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c == quotes)
			{
				quoted = !quoted;
				continue;
			}
			// Quote chars are dropped from the value, so "a,b" is collected as a,b.
			if (quoted || c != chr)
			{
				sb.append(c);
				continue;
			}
			if (c == chr && !quoted)
			{
				if (! sb.isWhitespace())
				{
					if (columns[column].values == null)
						columns[column].values = new TreeSet<String>();
					columns[column].values.add(sb.toString());
				}
				// Every separated cell is typed, even a blank one, which marks it UNKNOWN. A row
				// with more separators than m_maxcols - 1 would index past the array.
				inferType(columns[column++], sb);
				sb.setLength(0);
			}
		}

		//Last value is not separated yet
		if (column < columns.length)
		{
			if (! sb.isWhitespace())
			{
				if (columns[column].values == null)
					columns[column].values = new TreeSet<String>();
				columns[column].values.add(sb.toString());
				// A trailing blank cell is neither recorded nor typed, and it falls through to the
				// UNKNOWN fill below.
				inferType(columns[column++], sb);
			}			
		}
		// Record null columns, if the last ones are missing.		
		while (column < columns.length)
			columns[column++].type = COLUMNTYPE.UNKNOWN;
	}
	
	private  void findSizes(Column[] columns, String contents, char chr,int quotes)
	{
		boolean quoted = false;
		int column = 0;
		int count = 0;
		for (int i = 0; i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c == quotes)
			{
				quoted = !quoted;
				continue;
			}
			if (quoted || c != chr)
			{
				++count;
				continue;
			}
			if (c == chr && !quoted)
			{
				columns[column].length = Math.max(columns[column].length,count);
				++column;
				count = 0;
			}
		}

		//Last value is not separated 
		if (count > 0 && column < columns.length)		
			columns[column].length = Math.max(columns[column].length, count);		
	}

	private static void extractNames(Column[] columns, String contents, char chr,int quotes)
	{
		StrBuilder sb = new StrBuilder();
		boolean quoted = false;
		int column = 0;
		for (int i = 0; i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c == quotes)
			{
				quoted = !quoted;
				continue;
			}
			if (c == chr && !quoted)
			{
				columns[column++].label = sb.toString();
				sb.setLength(0);
				continue;
			}
			// Else it gets appended.
			sb.append(c);
		}

		//Last value is not separated
		if (sb.length() > 0 && column < columns.length)
			columns[column].label = sb.toString();		
	}
	private static void inferType(Column column,CharSequence contents)
	{
		int digits, signs, commas, dots, floats, i;
		// column.drops is kept from earlier rows, so chars first seen in one row are skipped in
		// later ones.
		column.type = COLUMNTYPE.UNKNOWN;
		if (contents == null)
			return;
		contents = Str.trim(contents," \t\r\n\f");
		if (contents.length() == 0 || AdapterHelpers.isWhitespace(contents))		/* Avoid the inner loop for blanks */
			return;	
		digits = signs = commas = dots = floats = 0;
		for (i = 0; i < contents.length(); ++i)
		{
			char c = contents.charAt(i);
			if (c >= '0' && c <= '9')
				++digits;
			else if ((c == '-' || c == '+') && (i == 0  || i == contents.length() - 1))
				++signs;
			else if (column.drops != null && column.drops.indexOf(c) > -1)
				continue;
			else if (NUMBER_DROP_CHARS.indexOf(c) > -1)
			{
				if (column.drops == null)
					column.drops = Character.toString(c);
				else
					column.drops = column.drops + c;
			}
			else if (c == ',')
				++commas;
			else if (c == '.')
				++dots;
			else if (c == 'e' || c == 'E' || c == 'l' || c == 'L')
				++floats;
			else
			{
				column.type = COLUMNTYPE.STRING;
				return;
			}
		}
		// A cell needs at least one digit, and at most one sign and one exponent-like letter. More
		// than one dot together with more than one comma also makes it a STRING.
		if (digits <= 0 || (dots > 1 && commas > 1) || signs > 1 || floats > 1)
		{
			column.type = COLUMNTYPE.STRING;
			return;
		}
		column.type = COLUMNTYPE.NUMBER;
	}
	
	private static String[] isBoolean(Set<String> values)
	{
		// A boolean column must hold exactly two distinct values that form one listed pair, for
		// example {"Y","N"}. Case must match within the pair.
		if (values == null || values.size() != 2)
			return null;
		for (int i = 0; i < Trues.length; ++i)
		{
			if (values.contains(Trues[i]) && values.contains(Falses[i]))
				return (new String[] {Trues[i], Falses[i] } );
		}
		return null;
	}
	/**
	 * Trues[i] pairs with Falses[i], so both arrays must stay the same length and order.
	 */
	private static String[] Trues = { "T", "t", "Y", "y",
			          "TRUE", "True", "true",
			          "YES", "Yes", "yes",
			          ".T.", ".Y.", "1" };
	private static String[] Falses = { "F", "f", "N", "n",
			          "FALSE", "False", "false",
			          "NO", "No", "no",
			          ".F.", ".N.", "0" };

	/**
	 * Now we have the values for each of the columns.
	 * Let's see which ones look like enums
	 */
	private static boolean isEnum(int rows, Set<String> values)
	{
		if (values == null || values.size() < 3)
			return false;
		// A column counts as an enum only with 50 or more rows and at least 3 distinct values, and
		// no more than sqrt(rows) of them. For 100 rows, that allows up to 10.
		if (rows < 50)
			return false;
		if (values.size() > Math.sqrt(rows))
			return false;
		for (String v : values)
			if (! isAlphaNum(v))
				return false;
		return true;
	}
	/**
	 * Only 0-9 and upper-case A-Z pass. Lower case, spaces and punctuation all fail.
	 */
	private static boolean isAlphaNum(String s)
	{
		if (s == null || s.length() == 0) return (false);
		for (int i = 0; i < s.length(); i++)
		{
			if ((s.charAt(i) < '0' )
				|| (s.charAt(i) > '9' && s.charAt(i) < 'A')
				|| (s.charAt(i) > 'Z'))
				return false;
		}
		return true;
	}
}
