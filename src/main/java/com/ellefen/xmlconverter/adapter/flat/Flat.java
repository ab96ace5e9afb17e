/*
 * Converts a flat text or binary file into XML, steered by an XML configuration that describes
 * regions, rows and fields, and can instead emit an XML Schema built from that configuration
 * alone. A SAX handler parses the configuration once into Region, Row and Field objects, each
 * built with a reference to this adapter. A cursor then steps through the regions as a small state
 * machine, one step per next() call. The public read, unread, skip and write methods share one
 * state: the reader, a pushback stack, the running character position and the XML writer. Static
 * helpers transcode whole files to and from UTF-16LE.
 */
package com.ellefen.xmlconverter.adapter.flat;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.flat.field.FBCD;
import com.ellefen.xmlconverter.adapter.flat.field.FBinary;
import com.ellefen.xmlconverter.adapter.flat.field.FBoolean;
import com.ellefen.xmlconverter.adapter.flat.field.FByte;
import com.ellefen.xmlconverter.adapter.flat.field.FComp3;
import com.ellefen.xmlconverter.adapter.flat.field.FDate;
import com.ellefen.xmlconverter.adapter.flat.field.FDateTime;
import com.ellefen.xmlconverter.adapter.flat.field.FDecimal;
import com.ellefen.xmlconverter.adapter.flat.field.FDouble;
import com.ellefen.xmlconverter.adapter.flat.field.FFloat;
import com.ellefen.xmlconverter.adapter.flat.field.FInteger;
import com.ellefen.xmlconverter.adapter.flat.field.FLong;
import com.ellefen.xmlconverter.adapter.flat.field.FNumber;
import com.ellefen.xmlconverter.adapter.flat.field.FShort;
import com.ellefen.xmlconverter.adapter.flat.field.FString;
import com.ellefen.xmlconverter.adapter.flat.field.FTime;
import com.ellefen.xmlconverter.adapter.flat.field.FZoned;
import com.ellefen.xmlconverter.adapter.flat.field.Field;
import com.ellefen.xmlconverter.adapter.flat.region.Fixed;
import com.ellefen.xmlconverter.adapter.flat.region.Lines;
import com.ellefen.xmlconverter.adapter.flat.region.Region;
import com.ellefen.xmlconverter.adapter.flat.region.Row;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.EbcdicCharset;
import com.ellefen.xmlconverter.platform.RawCharset;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedMap;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Instance state is split between settings loaded from the configuration and per-run conversion
 * state. A fresh conversion needs m_fetched, m_read and the cursor reset, as ConvertToXML does.
 */
public class Flat extends AdapterBase
{
	// global settings
	private String     m_incoding;
	private String     m_outcoding;
	/**
	 * Encoder for the output encoding. The cursor constructor sets it only when that encoding is
	 * neither UTF-8, a UTF-16 form nor "raw"; otherwise it stays null.
	 */
	private CharsetEncoder m_outcs;
	/**
	 * Count of input characters consumed so far. read adds what it returns, unread subtracts what
	 * is pushed back and skip adds the skipped length, so it always points at the next character a
	 * region will see.
	 */
	private long       m_position;
	/**
	 * Counts next() calls made in conversion mode; initToXml resets it to zero.
	 */
	private long       m_row;
	/**
	 * Indent setting from the configuration: zero turns indenting off, a positive value is a count
	 * of spaces and a negative value a count of tabs.
	 */
	private int        m_pretty;
	private String     m_rootName;
	private String     m_nsPrefix;
	private String     m_nsName;
	/**
	 * Regions in configuration order; the cursor walks them by index, and each region's start
	 * offset bounds the one before it.
	 */
	private ArrayList<Region>    m_regions;
	/**
	 * Set once input is exhausted, either by read hitting end of file or by skip falling short.
	 * The cursor then closes the root after the current region.
	 */
	private boolean    m_end;
	/**
	 * Character offset where the next region starts, or 0 for the last region, which runs to end
	 * of input.
	 */
	private long       m_regionEnd;
	/**
	 * Split value of the current region; -1 (the configuration maps any value of zero or less to
	 * it) enables clamping reads and skipping to m_regionEnd.
	 */
	private long       m_regionSplit;

	// the following used during conversion
	private BufferedReader    m_read;
	/**
	 * Writer for the XML being produced, shared by the cursor and all write methods.
	 */
	private XWriter    m_write;
	/**
	 * When true, tagStart adds hex source offset attributes; ConvertToXML is the only place in
	 * this class that turns it on.
	 */
	private boolean    m_backmap = false;

	// schema settings
	private String m_dtdPublic;
	private String m_dtdSystem;
	private String m_xsdNamespace;
	private String m_xsdSchema;
	private boolean m_xml11;
	/**
	 * Cleared when configuration parsing starts, then set again if any region uses name mode 'M'.
	 */
	private boolean m_xsdRequiresInput = true;
	/**
	 * Interned attribute name "seq", created lazily by writeRegionStart on the first region with
	 * name mode 'W'.
	 */
	private String m_seq = null;

    protected ContentHandler getHandler()
    {
        return null;
    }

    @Override
	public boolean canToXsd() { return true; }

	/**
	 * The schema produced by nextXsd is built from the configuration only, never from the input.
	 */
	@Override
	public boolean requiresSourceForSchema() {return false;}

    @Override
	public String getUrlName()               {return "ConvertToXML";}
	@Override
	public String getDescription()           {return "Custom XML Conversion";}
	@Override
	public String getExtensions()            {return "txt,bin,log,dat";}
	@Override
	public String getNativeEncodingString()  {return null;}
	@Override
	public String getConfigFileExtension()   {return "conv";}
    @Override
	public boolean canToXml()                {return true;}
    @Override
	public boolean canFromXml()              {return false;}
    @Override
	public boolean requiresBinarySource()    {return true;}

	/**
	 * Lazily built, process-wide cache of the list returned by getEncodings.
	 */
	private static String m_encodings = null;
	/**
	 * Set by abort and reported by isAborted; ConvertToXML clears it at the start of each run.
	 */
	private boolean m_killed;

	/**
	 * Return the JVM default encoding.
	 */
	public static String getDefaultEncoding()
	{
		// Prefers the file.encoding system property. If it is absent, a reader over an empty
		// stream reports the platform default charset.
		String encoding = System.getProperty("file.encoding");
		if (encoding == null)// fall back to the default reader's encoding
			encoding = new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding();
		// Charset.forName maps an alias to its canonical name, so a property value of "UTF8" is
		// returned as "UTF-8".
		encoding = Charset.forName(encoding).name();// standardize name
		return encoding;
	}

	/**
	 * Return a comma delimited list of supported encoding names and their aliases.
	 */
	public static String getEncodings()
	{
		// The list is built on the first call and reused afterwards.
		if (m_encodings == null)
		{
			StrBuilder sb = new StrBuilder(500);

			// Charsets come in sorted canonical-name order. For each one its aliases are written
			// first, then the canonical name, all comma-separated with no leading comma.
			SortedMap<String, Charset> sm = Charset.availableCharsets();
			Iterator<String> smi = sm.keySet().iterator();
			while (smi.hasNext())
			{
				String canon = smi.next();
				Iterator<String> ai = Charset.forName(canon).aliases().iterator();
				// include any aliases
				while (ai.hasNext())
				{
					if (sb.length() > 0)
					    sb.append(',');
					sb.append(ai.next());
				}
				if (sb.length() > 0)
				    sb.append(',');
				sb.append(canon);
			}

			// convert to string
			m_encodings = sb.toString();
		}

		// done
		return m_encodings;
	}

	public void abort()
	{
		m_killed = true;
	}

	public boolean isAborted()
	{
		return m_killed;
	}

	/**
	 * Report how many characters have been read.
	 */
	public long getPosition()
	{
	    return m_position;
	}

	/**
	 * Report the incoming file's encoding.
	 */
	public String getIncoding()
	{
	    return m_incoding;
	}

	/**
	 * Convert the input file to XML using the given conversion settings.
	 * The XML is written to the output file in UTF-16LE form, with source offsets mapped back.
	 */
	public void ConvertToXML(String adapter, String input, String output) throws ConverterException
	{
		// Each run resets its state. The output is forced to UTF-16LE with back-mapping so the XML
		// carries hex offsets into the source.
		m_killed    = false;
		m_backmap   = true;
		m_outcoding = "utf-16le";
		// Clearing m_fetched makes the cursor re-parse the configuration string for this run, and
		// clearing m_read makes it open the new input.
		m_fetched   = false;
		m_read      = null;

		try
		{
			// get source, config and target
			StringReader csr = new StringReader(adapter);
			// The configuration arrives as a string, so it is wrapped in a reader-based source;
			// fetch later chooses between reader and stream.
			setConfigSource(new StreamSource(csr));
			StreamSource ss = new StreamSource(input);
			setSource(Smart.CreateSmartSource(ss));
			StreamResult sr = new StreamResult(new File(output).toURI().toString());
			// The stream is attached to the result before initToXml so the text writer and the
			// result use the same file stream.
			sr.setOutputStream(new FileOutputStream(output));
			setResult(Smart.CreateSmartResult(sr));

			// initialize outbound streams
			initToXml(new XWriter2Text(sr.getOutputStream(), m_outcoding));

			// run and close output stream(s)
			runToEnd();
			// runToEnd finishes before the stream is closed, so all XML reaches the file first.
			sr.getOutputStream().close();
		}
		catch (Exception e)
		{
			// Any failure, including I/O and configuration errors, is rethrown as a
			// ConverterException carrying the original cause.
			throw new ConverterException(e.getMessage(), e);
		}
	}

	/**
	 * Report whether fields should be source mapped.
	 */
	boolean getBackmap()
	{
	    return m_backmap;
	}

	/**
	 * Convert a file from some non-unicode encoding to unicode using the encoding scheme specified.
	 * The unicode encoding is always utf-16le.
	 * @param encoding the encoding used by the file, or load default if blank.
	 * @param input the file to modify
	 * @param output the file to create
	 * @param limit stop once more than this many bytes have been read, or no limit if not positive
	 * @return the number of bytes read from the input, negated if the limit was exceeded
	 * @throws IOException
	 */
	public static long ConvertToUnicode(String encoding, String input, String output, long limit) throws IOException
	{
		Reader isr;

    	// Byte counts come from CountingInputStream, under the reader, so the limit applies to
    	// bytes read rather than to characters produced.
    	CountingInputStream cin = new CountingInputStream(FileHelpers.getStaticResolver().createInputStream(input, null));
		// Blank encoding uses the platform default; "raw" and "ebcdic" (case-insensitive) select
		// the project charsets; any other name goes to InputStreamReader, which throws for unknown
		// names.
		if (encoding == null || encoding.length() == 0)
		    isr = new InputStreamReader(cin);
		else if (encoding.equalsIgnoreCase("raw"))
		    isr = new InputStreamReader(cin, new RawCharset());
		else if (encoding.equalsIgnoreCase("ebcdic"))
            isr = new InputStreamReader(cin, new EbcdicCharset());
		else
        	isr = new InputStreamReader(cin, encoding);

		OutputStream out = FileHelpers.getStaticResolver().createOutputStream(output, null);

		// copy in chunks of bytes
		boolean oversized = false;
		// The char buffer is read only half full, 16,384 chars, so each chunk's 2-byte encoding
		// fits the 65,536-byte output buffer.
		char[]    buffer   = new char[32768];
		byte[]    outBytes = new byte[65536];
		int       got;
		while ((got = isr.read(buffer, 0, buffer.length >> 1)) > 0)
		{
			for (int i = 0; i < got; i++)
			{
				// Each char is written low byte first (UTF-16LE): 'A' (0x0041) becomes the bytes
				// 0x41, 0x00.
				outBytes[i << 1]      = (byte)(buffer[i] & 0x00ff);
				outBytes[(i << 1) +1] = (byte)(buffer[i] >> 8);
			}
			// The whole chunk is written before the limit is checked, so the output can include up
			// to one chunk read past the limit.
			out.write(outBytes, 0, got << 1);

			// stop once more than limit bytes have been read
			if (limit > 0 && cin.getCount() > limit)
			{
			    oversized = true;
			    break;
			}
		}

		long count;
		// The sign carries the oversize flag: 70,000 bytes read against a limit of 65,536 returns
		// -70000, and a full read of 500 bytes returns 500.
		if (oversized)
		    count = -cin.getCount();
		else
		    count = cin.getCount();
		cin.close();
		cin = null;
		out.flush();
		out.close();
		out = null;

		return count;
	}

	/**
	 * Convert a file from some unicode form to a non-unicode encoding.
	 * Output files with the "utf-16" encoding include a BOM.
	 * @param encoding the encoding to use for the file being created (can be null or empty for utf-8, or "raw" for us-ascii)
	 * @param input the file to modify
	 * @param output the file to create
	 * @throws IOException
	 */
	public static void ConvertFromUnicode(String encoding, String input, String output) throws IOException
	{
		if (input.startsWith("file:///"))
			input = input.substring(8);
		else if (input.startsWith("file://"))
			input = input.substring(7);
		if (output.startsWith("file://") && !output.startsWith("file:///"))
			output = "file:///" + output.substring(7);

		// Blank means UTF-8 and "raw" means US-ASCII; any other name is passed to
		// OutputStreamWriter lower-cased.
		if (encoding == null || encoding.length() == 0)
			encoding = "utf-8";
		else if (encoding.equalsIgnoreCase("raw"))
			encoding = "us-ascii";
		FileInputStream fin = new FileInputStream(input);
		InputStreamReader isr = new InputStreamReader(fin, "utf-16le");

		OutputStream out;
		try
		{
			// If the resolver cannot create the output, a three-slash URL falls back to a plain
			// file path with the 8-character prefix removed; any other name rethrows.
			out = FileHelpers.getStaticResolver().createOutputStream(output, null);
		}
		catch (IOException ioe)
		{
			if (output.startsWith("file:///"))
				out = new FileOutputStream(output.substring(8));
			else
				throw ioe;
		}
		OutputStreamWriter osw = new OutputStreamWriter(out, encoding.toLowerCase());

		// drop a leading byte order mark, then copy in chunks of 32,700 chars
		int bom;
		// Only the first char is examined: U+FEFF is dropped, anything else is written, and an
		// empty input writes nothing.
		if ((bom = isr.read()) != 0xfeff && bom != -1)
		    osw.write(bom);
		char[]    buffer   = new char[32700];
		int       got;
		while ((got = isr.read(buffer)) != -1)
			osw.write(buffer, 0, got);

		fin.close();
		fin = null;
		// The writer is flushed before the underlying stream closes so its buffered, encoded
		// characters are not lost.
		osw.flush();
		out.flush();
		out.close();
		out = null;
	}

	/**
	 * Non-null in conversion mode; initToXsd clears it, which switches next() to schema output.
	 */
	private FlatCursor m_cursor;

    @Override
	protected void initToXml(XWriter writer) throws Exception
	{
		// The cursor constructor does the setup work, so the configuration must be readable before
		// this returns.
		m_cursor = new FlatCursor(this, writer);
		m_xsd = null;
		m_row = 0;
	}

    @Override
	public boolean next() throws Exception
	{
		// With no cursor, next() produces the schema instead; nextXsd returns true only on its
		// first call.
		if (m_cursor == null)
		{
			return nextXsd();
		}
		m_row++;
		return m_cursor.next();
	}

	/**
	 * Steps through the regions one unit of work per next() call: start a region, convert one row,
	 * or finish a region. Output stays incremental and a caller can stop between steps.
	 */
	private class FlatCursor
	{
		private Flat m_flat;

		/**
		 * m_bof marks that the root start has not been written; m_eof marks that the root has been
		 * closed and next() must return false.
		 */
		private boolean m_bof;
		private boolean m_eof;
		private int     m_region;
		private int     m_state;

		/**
		 * A region moves from start to convert, back to convert while rows remain, then to end,
		 * which leads to the next region's start.
		 */
		private static final int REGION_START   = 1;
		private static final int REGION_CONVERT = 2;
		private static final int REGION_END     = 3;

		/**
		 * Parses the configuration if it has not been fetched yet, then writes the indent
		 * settings, XML version and output encoding declaration.
		 */
		public FlatCursor(Flat flat, XWriter xw) throws Exception
		{
			// store stuff
			m_flat = flat;

			// fetch settings
			if (!flat.m_fetched)
				flat.fetch();

			// write the header
			flat.m_write = xw;
			m_bof       = true;
			m_eof       = false;
			flat.m_position = 0;
			flat.m_end      = false;
			flat.m_outcs    = null;
			m_region    = 0;
			m_state     = REGION_START;

            // The pretty value's sign picks the indent character and its magnitude the count: 2
            // gives two spaces per level, -1 gives one tab, 0 disables indenting.
            xw.indent(flat.m_pretty != 0, flat.m_pretty < 0 ? -flat.m_pretty : flat.m_pretty, flat.m_pretty > 0 ? ' ' : '\t', null);

			xw.version(flat.m_xml11 ? "1.1" : "1.0");
			// Back-mapped output must be UTF-16LE whatever the configuration says, overriding its
			// output encoding.
			if (flat.getBackmap())
			    flat.m_outcoding = "utf-16le";
			// A blank or UTF-8 setting is normalized to "utf-8" and declared. It then falls
			// through the UTF-16 and raw checks into the encoder branch below.
			if (flat.m_outcoding == null    || flat.m_outcoding.length() == 0 || flat.m_outcoding.equalsIgnoreCase("utf-8"))
			{
				flat.m_outcoding = "utf-8";
				xw.encoding(flat.m_outcoding);
			}
			// UTF-16 forms are declared as given and need no encoder.
			if (flat.m_outcoding.equalsIgnoreCase("utf-16") || flat.m_outcoding.equalsIgnoreCase("utf-16le") || flat.m_outcoding.equalsIgnoreCase("utf-16be"))
			{
			    xw.encoding(flat.m_outcoding);
			}
			else if (flat.m_outcoding.equalsIgnoreCase("raw"))
			{
				// raw characters are passed straight through!
                xw.encoding(flat.m_outcoding);
            }
            else
            {
            	// Other names are looked up and declared by their canonical charset name; unknown
            	// or malformed names become InvalidFormatException with the original stack trace
            	// kept.
            	try
                {
    				Charset outcs = Charset.forName(m_outcoding);
    				flat.m_outcs = outcs.newEncoder();
                    xw.encoding(m_outcs.charset().name());
				}
				catch (UnsupportedCharsetException uce)
				{
				    InvalidFormatException ife = new InvalidFormatException(uce.getMessage(), uce);
				    ife.setStackTrace(uce.getStackTrace());
				    throw ife;
				}
				catch (IllegalCharsetNameException icne)
				{
				    InvalidFormatException ife = new InvalidFormatException(icne);
				    ife.setStackTrace(icne.getStackTrace());
				    throw ife;
				}
            }
		}

		/**
		 * Returns true for every step taken, including the step that closes the root, and false
		 * only on the call after that.
		 */
		public boolean next() throws Exception
		{
			// already finished?
			if (m_eof)
			    return false;

			// open input?
			if (m_flat.m_read == null)
			{
			    // The input is opened on the first step, not in the constructor, using the same
			    // encoding rules as ConvertToUnicode.
			    InputStream input = m_flat.getSourceAsByteStream();
    			if (m_flat.m_incoding == null || m_flat.m_incoding.length() == 0)
    				m_flat.m_read = new BufferedReader(new InputStreamReader(input));
    			else if (m_flat.m_incoding.equalsIgnoreCase("raw"))
    			    m_flat.m_read = new BufferedReader(new InputStreamReader(input, new RawCharset()));
    			else if (m_flat.m_incoding.equalsIgnoreCase("ebcdic"))
    			    m_flat.m_read = new BufferedReader(new InputStreamReader(input, new EbcdicCharset()));
    			else
    				m_flat.m_read = new BufferedReader(new InputStreamReader(input, m_flat.m_incoding));
            }

			// Namespace and DTD declarations are written only when configured, and always before
			// the root start tag.
			if (m_bof)
			{
				m_bof = false;

                if (m_flat.m_nsPrefix != null || m_flat.m_nsName != null)
                    m_flat.m_write.namespace(m_flat.m_nsPrefix, m_flat.m_nsName);
                if (m_flat.m_dtdSystem != null || m_flat.m_dtdPublic != null)
                    m_flat.m_write.dtd(m_flat.m_rootName, m_flat.m_dtdPublic, m_flat.m_dtdSystem);
				m_flat.writeRootStart();
			}

			// convert this region
			Region r = m_flat.getRegion(m_region);
			switch (m_state)
			{
			case REGION_START:
				// Records this region's split value and where the next region begins (0 for the
				// last), which read and skip use to stay inside the region.
				m_flat.m_regionSplit = m_flat.m_regions.get(m_region).getSplit();
				m_flat.m_regionEnd = 0;
				if (m_region != m_flat.m_regions.size() - 1)
                    m_flat.m_regionEnd = m_flat.m_regions.get(m_region + 1).getStart();
        		r.startRegion();
       			// Moves straight to the end state when the region has no output fields and omit is
       			// off; otherwise rows are converted.
       			if (!r.hasAnyOutputFields() && !r.getOmit())
       				m_state = REGION_END;
				else
					m_state = REGION_CONVERT;
				break;
			case REGION_CONVERT:
				// Each step converts one row; when the region reports no more rows it moves to the
				// end state.
				if (!r.convertRow())
					m_state = REGION_END;
				break;
			// With split -1 and a following region, any input left before that region's start is
			// skipped. A short skip means input ran out, which ends the document.
			case REGION_END:
				// skip any unread remainder up to the start of the next region
				if (m_flat.m_regionSplit == -1 && m_flat.m_regionEnd != 0)
					m_flat.m_end |= m_flat.skip(m_flat.m_regionEnd - m_flat.m_position);
				r.endRegion();
				m_region++;
				// The root is closed after the last region or as soon as input is exhausted, even
				// if regions remain.
				if (m_region == m_flat.m_regions.size() || m_flat.m_end)
				{
					// last region or end of input, close root tag
					m_flat.m_write.endElement();
					m_flat.m_end = true;
					m_eof = true;
				}
				else
					m_state = REGION_START;
				break;
			}
			return true;
		}
	}

	/**
	 * Use SAX to retrieve the settings.
	 */
	private void fetch() throws Exception
	{
		// Parses the configuration with a SAX reader; FlatHandler's constructor resets all
		// settings first, so repeated fetches do not accumulate regions.
		XMLReader           xr;
		InputSource         cfgis;
		FlatHandler         fh;

		// load and save all the conversion settings
		xr = FileHelpers.createXMLReader();
			fh = new FlatHandler(this);
		xr.setContentHandler(fh);
			// A stream-based configuration source is preferred; otherwise its reader is used, as
			// with the string passed to ConvertToXML.
			if (getConfigSource().getInputStream() == null)
			    cfgis = new InputSource(getConfigSource().getReader());
			else
				cfgis = new InputSource(getConfigSource().getInputStream());
			cfgis.setSystemId(getConfigSource().getSystemId());
		xr.parse(cfgis);
	}

	/**
	 * Pushback stack for read-ahead characters, stored reversed so the last char is the next one
	 * to be read.
	 */
	private StrBuilder m_unread = new StrBuilder();

	/**
	 * Read up to a specified number of characters from the input.
	 * Returns null if all done.
	 */
	public char[] read(int len) throws IOException
	{
		// on the first read of a utf input, drop a leading byte order mark
		if (m_position == 0 && m_incoding != null && m_incoding.toLowerCase().startsWith("utf"))
		{
			// On the first read of a UTF input, one char is taken, from the pushback stack if it
			// holds any, and dropped if it is U+FEFF; any other char is pushed back.
			char[] bom = new char[1];
			int get;
			if (m_unread.length() > 0)
			{
				get = 1;
				bom[0] = m_unread.charAt(m_unread.length() - 1);
				m_unread.deleteCharAt(m_unread.length() - 1);
			}
			else
				get = m_read.read(bom, 0, 1);
			if (get == 1 && bom[0] != '\ufeff')
				m_unread.append(bom, 0, bom.length);
		}

		// clamp to the end of the region
		if (m_regionSplit == -1 && m_regionEnd > 0 && len > (m_regionEnd - m_position))
		    len = (int)(m_regionEnd - m_position);
		// The request was just clamped to the region boundary when split is -1: at position 90
		// with the next region at 100, a request for 50 becomes 10. A request that ends up zero or
		// negative returns null without setting m_end.
		if (len <= 0)
			return null;

		// user wants some data, load some buffer
		int got;
		// Pushed-back chars are taken first, newest pushback first. The reader then fills the
		// rest, looping because a single read may return fewer chars than asked.
		char[] cbuf = new char[len];
		int first = 0;
		int end = m_unread.length();
		while (first < len && end > 0)
		{
			cbuf[first++] = m_unread.charAt(--end);
			m_unread.deleteCharAt(end);
		}
		while (first < len && (got = m_read.read(cbuf, first, len - first)) > 0)
		{
			first += got;
		}

		// if reached end of file, set end flag and return
		if (first == 0)
		{
			// Only a read that yields no chars at all marks end of input; a short read is returned
			// as is.
			m_end = true;
			return null;
		}

		// if partial reduce buffer size
		if (first != len)
		{
			// A short read returns an array of exactly the chars obtained, so callers can use its
			// length as the count.
			char[] cnew = new char[first];
			System.arraycopy(cbuf, 0, cnew, 0, first);
			cbuf = cnew;
		}

		// save and return amount read
		m_position += first;
		// m_position advances by the chars delivered, including any that came from the pushback
		// stack.
		return cbuf;
	}

	/**
	 * Pushes the chars back newest-last: unread of "ab" appends 'b' then 'a', so the next read
	 * returns 'a' then 'b'. The position moves back by len.
	 */
	public void unread(char[] cbuf, int off, int len)
	{
		m_position -= len;
		for (int p = off + len - 1; p >= off; p--)
			m_unread.append(cbuf[p]);
	}

	/**
	 * Same as the array form: the string's first char becomes the next one read.
	 */
	public void unread(String str)
	{
		m_position -= str.length();
		for (int p = str.length() - 1; p >= 0; p--)
			m_unread.append(str.charAt(p));
	}

	/**
	 * Skip forwards
	 */
	public boolean skip(long len) throws IOException
	{
		// Consumes pushed-back chars first and then skips the reader. With 3 chars pushed back and
		// len 10, the stack is emptied and the reader skips 7.
		m_position += len;

		if (len > 0 && m_unread.length() > 0)
		{
			long wipe = m_unread.length();
			if (wipe > len)
			    wipe = len;
			m_unread.delete((int)(m_unread.length() - wipe), m_unread.length());
			len -= wipe;
		}
		// Returns true when the reader skipped fewer chars than asked, meaning input ended inside
		// the skipped span.
		if (len > 0)
		    return m_read.skip(len) < len;
		else
			return false;
	}

	/**
	 * Set by FlatHandler's constructor, so the configuration is parsed once per run unless
	 * ConvertToXML clears it again.
	 */
	private boolean m_fetched = false;

	/**
	 * Builds the region, row and field model from the configuration. Element depth tells where a
	 * setting belongs: 2 is a region, 3 a row, 4 or deeper a field, each attached to the most
	 * recently added one.
	 */
	private class FlatHandler implements ContentHandler
	{
		private int m_depth;
		private StrBuilder m_value;
		private String m_prop;
		private String m_key;
		private Flat m_flat;

		/**
		 * Constructing the handler resets every setting to its default: root name "root", XML 1.0,
		 * no DTD, no schema, blank encodings.
		 */
		public FlatHandler(Flat flat)
		{
			m_flat = flat;
			m_flat.m_fetched = true;
			m_flat.m_xsdRequiresInput = false;
			m_value      = null;
			m_depth    = 0;
			m_prop     = null;
			m_key      = null;
			m_flat.m_regions    = new ArrayList<Region>();
			m_flat.m_incoding   = "";
			m_flat.m_outcoding  = "";
			m_flat.m_pretty     = 0;
			m_flat.m_rootName   = m_flat.getNameTable().internString("root");
			m_flat.m_xml11      = false;
			m_flat.m_dtdPublic  = null;
			m_flat.m_dtdSystem  = null;
			m_flat.m_xsdNamespace = null;
			m_flat.m_xsdSchema  = null;
		}

		public void setDocumentLocator(Locator locator) { }
		public void startDocument() { }
		public void endDocument() { }
		public void startPrefixMapping(String prefix, String uri) { }
		public void endPrefixMapping(String prefix) { }
		public void ignorableWhitespace(char[] ch, int start, int length) { }
		public void processingInstruction(String target, String data) { }

		public void skippedEntity(String name) throws SAXException
		{
		}

		/**
		 * The text buffer is recreated on every start tag, so only text inside the innermost
		 * element is collected. Text after a child element's end is dropped because endElement
		 * nulls the buffer.
		 */
		public void startElement (String namespaceURI, String localName, String qName, Attributes atts)
		{
			m_depth++;
			m_value = new StrBuilder();
			Region r = null;
			if (m_depth >= 2 && m_flat.m_regions.size() > 0)
			    r = m_flat.m_regions.get(m_flat.m_regions.size() - 1);
			Row w = null;
			if (m_depth >= 3 && r != null && r.getRowCount() > 0)
			    w = r.getRow(r.getRowCount() - 1);
			Field f = null;
			if (m_depth >= 4 && w != null && w.getFieldCount() > 0)
			    f = w.getField(w.getFieldCount() - 1);

			if (qName.equals("input"))
			{
			    m_flat.m_incoding = atts.getValue("encoding");
			}
			else if (qName.equals("output"))
			{
				m_flat.m_outcoding = atts.getValue("encoding");
			}
			else if (qName.equals("rootName"))
			{
				// changes defaults!
         		m_flat.m_nsName = atts.getValue("namespace");
         		// Each rootName attribute is normalized the same way: missing or empty becomes
         		// null, otherwise the value is interned.
         		if (m_flat.m_nsName == null || m_flat.m_nsName.length() == 0)
         		    m_flat.m_nsName = null;
         		else
         		    m_flat.m_nsName = m_flat.getNameTable().internString(m_flat.m_nsName);
           		m_flat.m_nsPrefix = atts.getValue("prefix");
         		if (m_flat.m_nsPrefix == null || m_flat.m_nsPrefix.length() == 0)
         		   	m_flat.m_nsPrefix = null;
         		else
         		   	m_flat.m_nsPrefix = m_flat.getNameTable().internString(m_flat.m_nsPrefix);
           		m_flat.m_dtdPublic = atts.getValue("dtdPublic");
				if (m_flat.m_dtdPublic == null || m_flat.m_dtdPublic.length() == 0)
            		m_flat.m_dtdPublic = null;
				else
            		m_flat.m_dtdPublic = m_flat.getNameTable().internString(m_flat.m_dtdPublic);
		   		m_flat.m_dtdSystem = atts.getValue("dtdSystem");
				if (m_flat.m_dtdSystem == null || m_flat.m_dtdSystem.length() == 0)
            		m_flat.m_dtdSystem = null;
				else
            		m_flat.m_dtdSystem = m_flat.getNameTable().internString(m_flat.m_dtdSystem);
		   		m_flat.m_xsdNamespace = atts.getValue("xsdNamespace");
				if (m_flat.m_xsdNamespace == null || m_flat.m_xsdNamespace.length() == 0)
            		m_flat.m_xsdNamespace = null;
				else
            		m_flat.m_xsdNamespace = m_flat.getNameTable().internString(m_flat.m_xsdNamespace);
		   		m_flat.m_xsdSchema = atts.getValue("xsdSchema");
				if (m_flat.m_xsdSchema == null || m_flat.m_xsdSchema.length() == 0)
            		m_flat.m_xsdSchema = null;
				else
            		m_flat.m_xsdSchema = m_flat.getNameTable().internString(m_flat.m_xsdSchema);
			}
			else if (qName.equals("region"))
			{
				// Region type "fixed" builds a Fixed region and "lines" a Lines region, both
				// honouring ignore="yes". "ignore" and "unknown" build a Lines region that is
				// always ignored; any other type adds nothing.
				if (atts.getValue("type").equals("fixed"))
				{
					r = new Fixed(m_flat);
					m_flat.m_regions.add(r);
					r.setIgnore( "yes".equals(atts.getValue("ignore")) );
				}
				else if (atts.getValue("type").equals("lines"))
				{
					r = new Lines(m_flat);
					m_flat.m_regions.add(r);
					r.setIgnore( "yes".equals(atts.getValue("ignore")) );
				}
				else if (atts.getValue("type").equals("ignore") || atts.getValue("type").equals("unknown"))
				{
					// always ignored
					r = new Lines(m_flat);
					m_flat.m_regions.add(r);
					r.setIgnore(true);
				}
			}
			else if (r != null && qName.equals("row"))
			{
				// A row is attached only when a region exists; rows outside a region are ignored.
				r.addRow(new Row(m_flat));
			}
			else if (r != null && qName.equals("field"))
			{
				// Field types match case-insensitively; an unknown type or a missing type
				// attribute adds no field.
				String t = atts.getValue("type");
				if (t != null)
				{
					t = t.toLowerCase();
					f = null;
					if (t.equals("bcd"))
					    f = new FBCD();
					else if (t.equals("binary"))
					    f = new FBinary();
					else if (t.equals("boolean"))
					    f = new FBoolean();
					else if (t.equals("byte"))
					    f = new FByte();
					else if (t.equals("comp3"))
					    f = new FComp3();
					else if (t.equals("date"))
					    f = new FDate();
					else if (t.equals("datetime"))
					    f = new FDateTime();
					else if (t.equals("decimal"))
					    f = new FDecimal();
					else if (t.equals("double"))
					    f = new FDouble();
					else if (t.equals("float"))
					    f = new FFloat();
					else if (t.equals("integer"))
					    f = new FInteger();
					else if (t.equals("long"))
					    f = new FLong();
					else if (t.equals("number"))
					    f = new FNumber();
					else if (t.equals("short"))
					    f = new FShort();
					else if (t.equals("string"))
					    f = new FString();
					else if (t.equals("time"))
					    f = new FTime();
					else if (t.equals("zoned"))
					    f = new FZoned();
					if (f != null)
					{
						f.setRegion(r);
						f.setNameTable(m_flat.getNameTable());
						// An offset, when present, must parse as an int or parsing fails with
						// NumberFormatException.
						if (atts.getValue("offset") != null)
							f.setOffset(Integer.parseInt(atts.getValue("offset")));
						w.addField(f);
					}
				}
			}
			else if (qName.equals("property"))
			{
				// The property or key name is held until the matching end tag, where it is paired
				// with the collected text.
				m_prop = atts.getValue("name");
			}
			else if (qName.equals("key"))
			{
				m_key = atts.getValue("name");
			}
		}

		/**
		 * Settings carried as element text are applied here, once the text is complete.
		 * Field-level names are checked before region-level ones, so while a field exists region
		 * settings at that depth are not applied.
		 */
		public void endElement (String namespaceURI, String localName, String qName)
		{
			Region r = null;
			if (m_depth >= 2 && m_flat.m_regions.size() > 0)
			    r = m_flat.m_regions.get(m_flat.m_regions.size() - 1);
			Row w = null;
			if (m_depth >= 3 && r != null && r.getRowCount() > 0)
			    w = r.getRow(r.getRowCount() - 1);
			Field f = null;
			if (m_depth >= 4 && w != null && w.getFieldCount() > 0)
			    f = w.getField(w.getFieldCount() - 1);

			if (qName.equals("pretty"))
			{
				m_flat.m_pretty = Integer.parseInt(m_value.toString());
			}
			else if (qName.equals("rootName"))
			{
				// A rootName element's text replaces the default root name; its attributes were
				// handled at the start tag.
				m_flat.m_rootName = m_flat.getNameTable().internString(m_value.toString());
			}
			else if (f != null && m_value != null)
			{
				if (qName.equals("property") && m_prop != null)
					f.setProp(m_prop, m_value.toString());
				else if (qName.equals("key") && m_key != null)
					f.addKey(m_key, m_value.toString());
				else if (qName.equals("name"))
					f.setFieldName(m_value.toString());
				else if (qName.equals("datatype"))
					f.setTargetType(m_value.toString());
				else if (qName.equals("subName"))
					f.setPartName(m_value.toString());
				else if (qName.equals("subSubName"))
					f.setSubPartName(m_value.toString());
			}
			else if (r != null && m_value != null)
			{
				if (qName.equals("regionName"))
					r.setRegionName(m_value.toString());
				else if (qName.equals("nameMode"))
				{
					// An 'M' is appended before taking the first char, so an empty value yields
					// 'M'. "wide" gives 'W', "f" gives 'F', and any other letter falls back to
					// 'M'.
					char c = (m_value.toString() + 'M').toUpperCase().charAt(0);
					c = (c != 'F' && c != 'W') ? 'M' : c;
					r.setNameMode(c);
					// Any region in mode 'M' marks the schema as needing input.
					m_flat.m_xsdRequiresInput |= (c == 'M' ? true : false);
				}
				else if (qName.equals("row"))
				{
					// A row that ends with the region as innermost target adds a fresh Row to the
					// region.
					r.addRow( w = new Row(m_flat) );
				}
				else if (qName.equals("rowName"))
				{
					// rowName and pattern create a row when the region has none yet, so these
					// settings can appear without an explicit row element.
					if (w == null)
					    r.addRow( w = new Row(m_flat) );
					w.setRowName(m_value.toString());
				}
				else if (qName.equals("pattern"))
				{
					if (w == null)
					    r.addRow( w = new Row(m_flat) );
					w.setPattern(m_value.toString());
				}
				else if (qName.equals("start"))
					r.setStart( Integer.parseInt(m_value.toString()) );
				else if (qName.equals("split"))
				{
					// Zero or negative split values are stored as -1, the value the cursor and
					// read treat as region-bounded reading.
					long split = Long.parseLong(m_value.toString());
					r.setSplit(split <= 0 ? -1 : split);
				}
				else if (qName.equals("width"))
					r.setWidth( Integer.parseInt(m_value.toString()) );
				else if (qName.equals("omit"))
				{
					// Only the first letter counts: "yes", "y", "true" and "t" in any case turn
					// omit on, anything else turns it off.
					char c = m_value.toString().toLowerCase().charAt(0);
					r.setOmit( (c == 'y' || c == 't') );
				}
				else if (qName.equals("skipRows"))
					r.setSkip( Integer.parseInt(m_value.toString()) );
				else if (qName.equals("collapse") && m_value.length() > 0)
				{
					char c = m_value.toString().toLowerCase().charAt(0);
					r.setCollapse( (c == 'y' || c == 't') );
				}
				else if (qName.equals("twice") && m_value.length() > 0)
				{
					char c = m_value.toString().toLowerCase().charAt(0);
					r.setTwice( (c == 'y' || c == 't') );
				}
				else if (qName.equals("comment"))
				{
					r.setComment(m_value.toString());
				}
				else if (qName.equals("delim"))
					r.setDelim(m_value.toString());
				else if (qName.equals("escape"))
					r.setEscape(m_value.toString());
				else if (qName.equals("keyvalue"))
					r.setEqual(m_value.toString());
				else if (qName.equals("toss"))
					r.setToss(m_value.toString());
				else if (qName.equals("component"))
					r.setComponent(m_value.toString());
				else if (qName.equals("subcomponent"))
					r.setSubcomponent(m_value.toString());
				else if (qName.equals("sep"))
					r.setSep(m_value.toString());
				else if (qName.equals("eol"))
					r.setEol(m_value.toString());
				else if (qName.equals("regionEnd"))
					r.setStop(m_value.toString());
			}

			// Every end tag drops the collected text and pending property or key names, so they
			// never leak into a sibling element.
			m_depth--;
			m_value = null;
			m_prop  = null;
			m_key   = null;
		}

		/**
		 * Text arriving outside a collecting element, after an end tag, is discarded because
		 * m_value is null then.
		 */
		public void characters(char[] ch, int start, int length)
		{
			if (m_value != null)
			    m_value.append(ch, start, length);
		}
	}

	/**
	 * Opens the root element at source offset 0 and adds XML Schema instance attributes when a
	 * schema location is configured.
	 */
	private void writeRootStart() throws Exception
	{
		// Resetting the last offset to -1 makes the root's offset 0 count as new, so the root
		// always gets an offset attribute when back-mapping.
		m_lastBack = -1;
		m_lastAttr = getNameTable().internString("S_");
		tagStart(m_rootName, 0);

		// With no schema namespace a noNamespaceSchemaLocation is written; otherwise
		// schemaLocation pairs the namespace and the schema separated by a space.
		if (m_xsdSchema != null)
		{
		    m_write.attribute(getNameTable().internString("xmlns:xsi"), "http://www.w3.org/2001/XMLSchema-instance");
		    if (m_xsdNamespace == null)
		        m_write.attribute(getNameTable().internString("xsi:noNamespaceSchemaLocation"), m_xsdSchema);
		    else
		        m_write.attribute(getNameTable().internString("xsi:schemaLocation"), m_xsdNamespace + ' ' + m_xsdSchema);
		}
	}

	/**
	 * Offset most recently written as a back-map attribute, used by tagStart to avoid repeating an
	 * offset on nested elements.
	 */
	long m_lastBack;
	/**
	 * Attribute name used for back-map offsets, interned once per document in writeRootStart.
	 */
	private String m_lastAttr;

	/**
	 * Regions with an empty name get no wrapper element, and their rows are written directly under
	 * the root.
	 */
	public void writeRegionStart(Region r) throws Exception
	{
		if (r.getRegionName().length() > 0)
			tagStart(r.getRegionName(), r.getStart());
		if (m_seq == null && r.getNameMode() == 'W')
			m_seq = getNameTable().internString("seq");
	}

	/**
	 * Closes the wrapper only when writeRegionStart opened one, which both decide from the same
	 * non-empty name test.
	 */
	public void writeRegionEnd(Region r) throws Exception
	{
		if (r.getRegionName().length() > 0)
			m_write.endElement();
	}

	/**
	 * Writes one parsed record. starts and ends give each field's span in record, and offset is
	 * the record's position in the input. Attribute fields are written first, as XML requires,
	 * then element fields.
	 */
	public void writeRow(Region region, Row row, long offset, char[] record, int[] starts, int[] ends, int fields) throws Exception
	{
		String value = null;
    	// In name mode 'W' every row element is called "segment" regardless of the configured row
    	// name; an empty name writes fields without a row element.
    	String rowName = (region.getNameMode() == 'W' ? "segment" : row.getRowName());

		// open row element
		if (rowName.length() > 0)
			tagStart(rowName, offset);

		// get any attributes
		if (region.hasAttributes())
		{
			// Attribute pass: non-attribute fields, omit mode 'a' and spans with start past end
			// are skipped; an empty span gives an empty value.
			for (int n = 0; n < fields; n++)
			{
				Field field = row.getField(n);

				if (!field.getAttr())
				    continue;
				char omit = field.getOmit();
				if (omit == 'a')
				    continue;
				int start = starts[n];
				int end = ends[n];
				if (start > end)
				    continue;
				String name = field.getFieldName();
				if (start == end)
				    value = "";
				else
				{
					// If the field holds a key-value separator past its first char, the text
					// before it becomes the attribute name and the trimmed text after it becomes
					// the value.
					int equal = region.findEqual(record, start, end);
					if (equal > 0)
					{
						name  = getNameTable().fixNCName(record, start, equal - start);
						start = equal + 1;
						end   = field.trimDelim(record, start, end);
						end   = field.trimPadding(record, start, end);
					}
					if (field instanceof FBinary)
						value = ((FBinary)field).convertAttribute(record, start, end);
					else
						value = field.convert(record, start, end);
				}
				// The converted value passes through the field's lookup before the omit rules are
				// applied.
				value = field.lookup(value);
				// Omit 'w' drops a value that is exactly "0" or empty; omit 'o' drops only empty
				// values; other modes always write.
				if (
					(!(omit == 'w' && value.length() == 1 && value.charAt(0) == '0')) &&
					(!((omit == 'w' || omit == 'o') && value.length() == 0))
				)
				    m_write.attribute(name, value);
			}
		}

		// get any non-attribute element fields
		if (region.hasElements())
		{
			for (int n = 0; n < fields; n++)
			{
				Field field = row.getField(n);

				if (field.getAttr())
				    continue;
				char omit = field.getOmit();
				if (omit == 'a')
				    continue;
				// An empty span becomes an empty element only for omit 'n' with no lookup for
				// empty input.
				boolean lookup = field.hasEmptyLookup();
				if (starts[n] == ends[n] && omit == 'n' && !lookup)
				{
					m_write.startElement(field.getFieldName());
					m_write.endElement();
				}
                // A non-empty span, or an empty span with an empty-input lookup, goes to
                // parseFields at level 1; in mode 'W' the field index is passed as its sequence
                // number.
                if (starts[n] <= ends[n] && (starts[n] != ends[n] || lookup))
				{
					parseFields(region, field, offset, record, starts[n], ends[n], 1, region.getNameMode() == 'W' ? n : -1);
				}
			}
		}

		// close row element
		if (rowName.length() > 0)
			m_write.endElement();
	}

	/**
	 * Writes one field's span, splitting it recursively. Level 1 splits on component separators,
	 * level 2 on subcomponent separators, level 3 is always a single element. seq is -1 unless
	 * name mode is 'W'.
	 */
	void parseFields(Region region, Field field, long offset, char[] record, int start, int end, int level, int seq) throws Exception
	{
		// fields with omit mode 'a' are never written
		char omit = field.getOmit();
		if (omit == 'a')
		    return;

		// does it contain parts?
		boolean parts = false;
		// Only the level's own separator kind is checked, so level 3 never splits further.
		if (level == 1)
		    parts = region.hasComponents(record, start, end);
        if (level == 2)
            parts = region.hasSubComponents(record, start, end);

        // no parts, write a single element
		if (!parts)
		{
			String name;
			String value;
			// A key-value span takes its element name from the text before the separator,
			// overriding the configured names.
			int equal = region.findEqual(record, start, end);
			if (equal > 0)
			{
				name  = getNameTable().fixNCName(record, start, equal - start);
				start = equal + 1;
				end   = field.trimDelim(record, start, end);
				end   = field.trimPadding(record, start, end);
				value = field.convert(record, start, end);
			}
			else
			{
				// Without a key, level 3 uses the sub-part name, level 2 the part name (the field
				// name in mode 'W'), and level 1 the field name.
				value = field.convert(record, start, end);
				if (level == 3)
                    name = field.getSubPartName();
				else if (level == 2 && region.getNameMode() != 'W')
                    name = field.getPartName();
                else
					name = field.getFieldName();
			}
			value = field.lookup(value);
			if (
				(!(omit == 'w' && value.length() == 1 && value.charAt(0) == '0')) &&
				(!((omit == 'w' || omit == 'o') && value.length() == 0))
			)
			{
				// An empty value is written as an empty element with no offset attribute; a
				// non-empty one is opened through tagStart at offset plus start.
				if (value.length() == 0)
				{
					m_write.startElement(name);
					if (seq != -1)
					    m_write.attribute(m_seq, Integer.toString(seq));
					m_write.endElement();
				}
				else
				{
					tagStart(name, offset + start);
					if (seq != -1)
					    m_write.attribute(m_seq, Integer.toString(seq));
					// Binary fields write their own element content from the raw record span
					// instead of the converted string.
					if (field instanceof FBinary)
						((FBinary)field).convertElement(m_write, record, start, end);
					else
						m_write.characters(value);
					m_write.endElement();
				}
			}
			return;
		}

        // open part tag
		String name;
        // A split field is wrapped in one element. At level 1 it is the part name in mode 'W',
        // else the field name; level 2 reverses that choice.
        switch (level) {
        case 1:
            name = region.getNameMode() == 'W' ? field.getPartName() : field.getFieldName();
            tagStart(name, offset + start);
            if (seq != -1)
                m_write.attribute(m_seq, Integer.toString(seq));
            break;
        case 2:
            name = region.getNameMode() != 'W' ? field.getPartName() : field.getFieldName();
            tagStart(name, offset + start);
            if (seq != -1)
                m_write.attribute(m_seq, Integer.toString(seq));
            break;
        case 3:
            break;
        }

        // split into parts and recurse
        int s = start;
		// s marks the start of the current part and e scans forward.
		int e = start;
		// In mode 'W' parts are numbered from 1 within this level; otherwise -1 is passed down.
		int n = seq == -1 ? -1 : 1;

		while (true)
		{
			if (e < end)
			{
				// An escape char makes the scan jump over itself and the char after it, so an
				// escaped separator does not split.
				if (region.isEscapeChar(record[e]))
				{
					e = e + 2;
					continue;
				}
			}

			// A separator or the span's end closes the part [s, e). With a separator at index 1 in
			// a span [0, 3), the parts are [0, 1) and [2, 3). A trailing separator yields no empty
			// last part.
			if (level == 1 && (e >= end || region.isPartSepChar(record[e])))
			{
				parseFields(region, field, offset, record, s, e, level + 1, n == -1 ? -1 : n++);
				s = e + 1;
				e = s;
				if (s < end)
					continue;
				else
					break;
			}
			if (level == 2 && (e >= end || region.isSubPartSepChar(record[e])))
			{
				parseFields(region, field, offset, record, s, e, level + 1, n == -1 ? -1 : n++);
				s = e + 1;
				e = s;
				if (s < end)
					continue;
				else
					break;
			}
			// Not a separator or escape, so the scan moves to the next char.
			e = e + 1;
		}

		// close part
			m_write.endElement();
	}

	/**
	 * Opens an element and, when back-mapping, adds its source offset in hex (offset 255 gives
	 * "ff"). A negative offset, or the same offset as the last one written, adds nothing.
	 */
	public void tagStart(String name, long offset) throws Exception
	{
		m_write.startElement(name);

		if (m_backmap && offset > -1 && offset != m_lastBack)
		{
			m_write.attribute(m_lastAttr, Long.toHexString(offset));
			m_lastBack = offset;
		}
	}

	private Region getRegion(int i)
	{
		return m_regions.get(i);
	}

	private XWriter m_xsd = null;

    @Override
    protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew)
	{
		// Schema mode: names written through m_xsd are interned, and clearing the cursor routes
		// next() to nextXsd.
		m_xsd = new XWriterInterner(xw, getNameTable());
		m_cursor = null;
	}

	/**
	 * Writes the whole schema in one call and then clears m_xsd, so only the first call after
	 * initToXsd returns true.
	 */
	private boolean nextXsd() throws Exception
	{
		if (m_xsd == null)
		    return false;

		if (!m_fetched)
			fetch();

		// count non-ignored regions and ensure all have names
		int noname = 0;
		int output = 0;
		// Ignored regions are left out. With two output regions and one unnamed, schema generation
		// fails; a single unnamed region is allowed.
		for (int ri = 0; ri < m_regions.size(); ri++)
		{
			if (!getRegion(ri).getIgnore())
			{
				output++;
				if (getRegion(ri).getRegionName().length() == 0)
				    noname++;
			}
		}
		if (noname > 0 && output > 1)
		    throw new ConverterException(Translate.format("flat.region.name"));

		// Declares the XML Schema namespace under the "xs" prefix before the schema element is
		// opened.
		m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");

		m_xsd.startElement("schema");

        // add namespace to schema if there is one
		if (m_nsName != null)
		{
			m_xsd.attribute("xmlns", m_nsName);
			m_xsd.attribute("targetNamespace", m_nsName);
		}
		// The root element's content is a sequence with one optional element per named,
		// non-ignored region; unnamed region content sits directly in that sequence.
		m_xsd.startElement("element");
		m_xsd.attribute("name", m_rootName);
			m_xsd.startElement("complexType");
				m_xsd.startElement("sequence");
		// Records whether any region uses mode 'W', which needs the shared message, loop, segment,
		// composite and element definitions written after the root.
		boolean wsedi = false;
		for (int ri = 0; ri < m_regions.size(); ri++)
		{
			Region r = getRegion(ri);
			if (!r.getIgnore())
			{
				if (r.getRegionName().length() > 0)
				{
					m_xsd.startElement("element");
					m_xsd.attribute("name", r.getRegionName());
					m_xsd.attribute("minOccurs", "0");
					m_xsd.startElement("complexType");
				}
	    		// Mode 'W' content is a repeated choice of loop and segment references followed by
	    		// a message reference.
	    		if (r.getNameMode() == 'W')
				{
					wsedi = true;
					m_xsd.startElement("choice");
						m_xsd.startElement("choice");
				   			m_xsd.attribute("minOccurs", "0");
				   			m_xsd.attribute("maxOccurs", "unbounded");
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "loop");
				   			m_xsd.endElement();
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "segment");
				   			m_xsd.endElement();
						m_xsd.endElement();
						m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "message");
				   			m_xsd.endElement();
					m_xsd.endElement();

				}
	    		else if (r.getNameMode() == 'F')
	    		{
					// Mode 'F' allows any elements, validated laxly, since field names come from
					// the data.
					m_xsd.startElement("sequence");
			   			m_xsd.attribute("minOccurs", "0");
			   			m_xsd.attribute("maxOccurs", "unbounded");
			   			m_xsd.startElement("any");
			   			m_xsd.attribute("processContents", "lax");
			   			m_xsd.endElement();
			   		m_xsd.endElement();
	    		}
	    		else
	    		{
					// Mode 'M' lists each row as a repeatable choice, named rows getting their own
					// element declaration.
					m_xsd.startElement("choice");
			   			m_xsd.attribute("minOccurs", "0");
			   			m_xsd.attribute("maxOccurs", "unbounded");

        		for (int wi = 0; wi < r.getRowCount(); wi++)
				{
					Row w = r.getRow(wi);
					if (w.getRowName().length() > 0)
					{
							m_xsd.startElement("element");
								m_xsd.attribute("name", w.getRowName());
								m_xsd.startElement("complexType");
					}

					// fields
					HashSet<String> copies = null;
					// Element fields go into a choice inside a sequence that is opened only when
					// the first element field is met, so a row of only attributes has no sequence.
					for (int ei = 0; ei < w.getFieldCount(); ei++)
					{
						Field f = w.getField(ei);

						// ignore attributes
						if (f.getAttr())
						    continue;

						// trigger top level sequence
						if (copies == null)
						{
							copies = new HashSet<String>();
							m_xsd.startElement("sequence");
								m_xsd.attribute("minOccurs", "0");
								// The sequence may repeat up to the row's total field count,
								// attribute fields included.
								m_xsd.attribute("maxOccurs", Integer.toString(w.getFieldCount()));
								m_xsd.startElement("choice");
						}

						// skip duplicates now
                        if (copies.contains(f.getFieldName()))
                            continue;
                        // Fields sharing a name are declared once, each as mixed content allowing
                        // any child elements.
                        copies.add(f.getFieldName());

                        m_xsd.startElement("element");
		   					m_xsd.attribute("name", f.getFieldName());
			   				m_xsd.startElement("complexType");
			   					m_xsd.attribute("mixed", "true");
                                m_xsd.startElement("sequence");
                        			m_xsd.attribute("minOccurs", "0");
                        			m_xsd.attribute("maxOccurs", "unbounded");
                        			m_xsd.startElement("any");
                       	   			m_xsd.attribute("processContents", "lax");
                       	   			m_xsd.endElement();
                   				m_xsd.endElement();
		   				m_xsd.endElement();
		   		m_xsd.endElement();
					}


					// top level sequence
					if (copies != null)
					{
								m_xsd.endElement();
							m_xsd.endElement();
					}

					// attributes, after the content model
					copies = new HashSet<String>();
                    // Attribute declarations follow the content model, as XML Schema requires,
                    // again once per distinct name.
                    for (int ai = 0; ai < w.getFieldCount(); ai++)
					{
						Field f = w.getField(ai);
						if (f.getAttr() && !copies.contains(f.getFieldName()))
						{
							copies.add(f.getFieldName());
							m_xsd.startElement("attribute");
								m_xsd.attribute("name", f.getFieldName());
			   				m_xsd.endElement();
						}
					}
					if (w.getRowName().length() > 0)
					{
									m_xsd.endElement();
								m_xsd.endElement();
					}

				}
						// Closes the mode 'M' choice; the mode 'W' and 'F' branches closed their
						// own content.
						m_xsd.endElement();
					}

				if (r.getRegionName().length() > 0)
				{
								m_xsd.endElement();
							m_xsd.endElement();
				}

			}
		}
		    	    	// Closes the root's sequence, complex type and element.
		    	    	m_xsd.endElement();
		    	    m_xsd.endElement();
		    	m_xsd.endElement();

		// The shared EDI-style definitions are global elements, so the region content models can
		// refer to them by name.
		if (wsedi)
		{
		    	m_xsd.startElement("element");
					m_xsd.attribute("name", "message");
					m_xsd.startElement("complexType");
						m_xsd.startElement("choice");
		   					m_xsd.attribute("minOccurs", "0");
				   			m_xsd.attribute("maxOccurs", "unbounded");
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "loop");
				   			m_xsd.endElement();
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "segment");
				   			m_xsd.endElement();
						m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "code");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "required");
		 	  			m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "name");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "optional");
		 	  			m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();

				// A loop is a segment followed by any mix of nested loops and segments.
				m_xsd.startElement("element");
   					m_xsd.attribute("name", "loop");
					m_xsd.startElement("complexType");
						m_xsd.startElement("sequence");
							m_xsd.startElement("element");
			   					m_xsd.attribute("ref", "segment");
							m_xsd.endElement();
							m_xsd.startElement("choice");
		   					m_xsd.attribute("minOccurs", "0");
				   			m_xsd.attribute("maxOccurs", "unbounded");
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "loop");
				   			m_xsd.endElement();
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "segment");
				   			m_xsd.endElement();
							m_xsd.endElement();
						m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "code");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "required");
		 	  			m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "name");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "optional");
		 	  			m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();

				// A segment holds composites and elements in any order, with a required code
				// attribute.
				m_xsd.startElement("element");
   					m_xsd.attribute("name", "segment");
					m_xsd.startElement("complexType");
						m_xsd.startElement("choice");
		   					m_xsd.attribute("minOccurs", "0");
				   			m_xsd.attribute("maxOccurs", "unbounded");
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "composite");
				   			m_xsd.endElement();
				   			m_xsd.startElement("element");
				   			m_xsd.attribute("ref", "element");
				   			m_xsd.endElement();
						m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "code");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "required");
		 	  			m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "name");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "optional");
		 	  			m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();

				// A composite is a sequence of elements and must carry a seq attribute.
				m_xsd.startElement("element");
   					m_xsd.attribute("name", "composite");
   					m_xsd.startElement("complexType");
						m_xsd.startElement("sequence");
   							m_xsd.startElement("element");
   								m_xsd.attribute("ref", "element");
                        		m_xsd.attribute("minOccurs", "0");
				   				m_xsd.attribute("maxOccurs", "unbounded");
				   			m_xsd.endElement();
				   		m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "seq");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "required");
		 	  			m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "code");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "optional");
		 	  			m_xsd.endElement();
                        m_xsd.startElement("attribute");
   							m_xsd.attribute("name", "name");
		   					m_xsd.attribute("type", "xs:string");
		 	  				m_xsd.attribute("use", "optional");
		 	  			m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();

				// An element is string content with a required seq and optional code, name and
				// means attributes.
				m_xsd.startElement("element");
   					m_xsd.attribute("name", "element");
   					m_xsd.startElement("complexType");
						m_xsd.startElement("simpleContent");
							m_xsd.startElement("extension");
								m_xsd.attribute("base", "xs:string");
                                m_xsd.startElement("attribute");
	   								m_xsd.attribute("name", "seq");
		   							m_xsd.attribute("type", "xs:string");
		 	  						m_xsd.attribute("use", "required");
		 	  					m_xsd.endElement();
                                m_xsd.startElement("attribute");
	   								m_xsd.attribute("name", "code");
		   							m_xsd.attribute("type", "xs:string");
		 	  						m_xsd.attribute("use", "optional");
		 	  					m_xsd.endElement();
                                m_xsd.startElement("attribute");
	   								m_xsd.attribute("name", "name");
		   							m_xsd.attribute("type", "xs:string");
		 	  						m_xsd.attribute("use", "optional");
		 	  					m_xsd.endElement();
                                m_xsd.startElement("attribute");
	   								m_xsd.attribute("name", "means");
		   							m_xsd.attribute("type", "xs:string");
		 	  						m_xsd.attribute("use", "optional");
		 	  					m_xsd.endElement();
				   			m_xsd.endElement();
				   		m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();
			}

		m_xsd.endElement();
		m_xsd.endStream();
		// Clearing the writer makes later next() calls return false.
		m_xsd = null;


		// done
		return true;
	}
}
