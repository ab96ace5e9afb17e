package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 *  Handles the processing of IATA CARGO-FACT messages.
 */
public class CARGOFACT extends IATA
{
	static final String	NAME = "CARGO-FACT";

/**
 *  Constructor.
 */
	public CARGOFACT(EDI _edi, UnoWriter _outBuff, Parser _parser) throws ConverterException
	{
		super(_edi,_outBuff,_parser);
	}
/**
 *  Synthetic Constructor (used e.g. by known messages)
 */
	public CARGOFACT() throws ConverterException
	{
	}
/**
 *  Get the dialect code
 */
	public char getCode()
	{
		return 'I';
	}
/**
 *  Get the dialect name
 */
	public String getName()
	{
		return NAME;
	}
/**
 *  Try to determine the dialect and version
 */
	public static boolean sniffCARGOFACT(EDI edi, Parser parser, char[] buf) throws IOException{
     return sniffCARGOFACT(edi,parser);
  }
  
  
  private static boolean sniffCARGOFACT(EDI edi, Parser parser) throws IOException{
//
// Looks at the first segments for a UNH or UIH whose message type starts
// with "CIM" and whose controlling agency is "IA".
//
    char		sep = edi.getSymbol().charElement();
    char		com1 = edi.getSymbol().charComponent();
    char		esc = edi.getSymbol().charRelease();
		String de0065=null, de0051=null;

		// Only segments 1 to 3 are examined, so a UNH or UIH later than the third segment is not
		// seen and the sniff returns false.
		for (int segNum = 1; segNum < 4; segNum++) {
			SegWrapper seg = parser.getSegment(segNum);
			if (seg == null) {
				break;
			}
			if  ( seg.getName().equals("UNB") || seg.getName().equals("UIB") ) {
				// A UNB/UIB whose syntax identifier starts with "UNO" sets the character
				// repertoire before the message header is read; other identifiers leave the
				// charset untouched.
				String de0007 = seg.getBuffer().nnth(2, sep, 1, com1, esc);
				if (de0007.startsWith("UNO")) {
					edi.getCharset().setRepetoir(de0007);
				} else {
					de0007 = null;
				}
			} else if (seg.getName().equals("UNH") ) {
				de0065	= seg.getBuffer().nnth(3, sep, 1, com1, esc);	// Message type
				de0051	= seg.getBuffer().nnth(3, sep, 4, com1, esc);	// Agency
				break;
			} else if (seg.getName().equals("UIH") ) {
				// UIH carries its message identifier one element earlier than UNH, and its agency
				// in the fifth component rather than the fourth.
				de0065	= seg.getBuffer().nnth(2, sep, 1, com1, esc);	// Message type
				de0051	= seg.getBuffer().nnth(2, sep, 5, com1, esc);	// Agency
				break;
			}
		}

		// Accepts only when the controlling agency is exactly "IA" and the message type is six
		// characters beginning "CIM"; a header never found leaves both fields null, so the sniff
		// fails.
		if ( "IA".equals(de0051) && de0065 != null && de0065.length() == 6 && de0065.startsWith("CIM") ) {
			return true;
		} else {
			return false;
		}

  }  // sniffCARGOFACT
  
/**
 *  Read all segments and composites for the associated message(s)
 */
	public void loadDictionary(String message) throws IOException
	{
		IataVersion versInfo = (IataVersion) getVersionInfo();
		String header = versInfo.getIntHeadVersion();

		// Any interchange header version starting with '4' selects version 4 handling; every other
		// value, including an empty-prefix one, is treated as version 3.
		m_v4 = header.charAt(0) == '4';
		m_v3 = !m_v4;
		loadSegments();
		loadComposites();
		loadElements();
		loadMessages();
		// Groups are always loaded from the single "CARGOFACT" table, whatever message name is
		// passed in.
		loadGroups("IGB", "CARGOFACT", null, 2);
	}

	public Cache createSegmentCache(RepositoryKey versionKey) throws IOException 
	{
		return new Cache(this, getRepositoryConnection(), "ISB", "CARGOFACT", null);
	}

	public Cache createCompositeCache(RepositoryKey versionKey) throws IOException 
	{
		return new Cache(this, getRepositoryConnection(), "ICB", "CARGOFACT", null);
	}

	public Cache createElementCache(RepositoryKey versionKey) throws IOException 
	{
		return new Cache(this, getRepositoryConnection(), "IEB", "CARGOFACT", null);
	}

	public Cache createMessageCache(RepositoryKey versionKey) throws IOException
	{
		// Messages come from the CARGO bag in lookupMessage rather than from a repository cache.
		return Cache.EMPTY_CACHE;
	}

/**
 *  Get message description for a nonspecific message, using the instance
 *  generated by synthetic constructor.
 */
	public String lookupMessage(String name, String prefix, String version, EDIContext ctx) throws IOException
	{
		// The key is the three characters after "CIM", so "CIM123" looks up "123"; any other shape
		// yields null.
		if (name == null || name.length() != 6 || !name.startsWith("CIM"))
			return null;

		return CARGO.getAllMessagesBag().get(name.substring(3));
	}

	private StrBuilder m_ftx = null;

/**
 *  Based on Segment <code>sg</code> in the context of the current
 *  message, optionally resetting the dialect code.
 */
	protected void deduceContext(Segment sg) throws IOException
	{
		if (sg.name().equals("UNH") || sg.name().equals("UIH")) {
			// A new buffer per message header keeps FTX text from one message leaking into the
			// next.
			m_ftx = new StrBuilder();
		} else if (m_ftx != null && m_ftx.length() > 0 &&
					(sg.name().equals("UNT") || sg.name().equals("UIT")) ) {
			// Nothing to do at the end of the message
		} else if (m_ftx != null && sg.name().equals("FTX") ) {
			// Collects up to five free-text lines from the fourth element of each FTX, each
			// followed by a carriage return; absent components are skipped.
			for (int sub = 1; sub <= 5; sub++) {
				String row = sg.getTokenValue( new StandardAddress(4, sub, 1) );
				if (row != null) {
					m_ftx.append(row);
					m_ftx.append('\r');
				}
			}
		}

		// Called for every segment so the base class still sees the header and trailer segments.
		super.deduceContext(sg);
	}  // deduceContext()
 
	public DialectHelper getDialectHelper()
	{
		return CargoFactHelper.getInstance();
	}

}

// CARGOFACT
