package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.SegmenterBase;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Splits telco input into segments: binary STX headers, bare ETX, a deduced header, GS groups and
 * RS-separated records.
 */
public class TelcoSegmenter extends SegmenterBase {

    /*
     * null            EDI file underflow - end of data
     * SegWrapper(...) basically, a segment - note this segWrapper may be only
     *  1 instead of the usual 2 fields - that is, only the segment name will
     *  be present (for stand-alone character segments e.g. BXX, GRP).
     */

    //---------------------------------------------------------------------------
    //                                                     Methods:Constructors
    //---------------------------------------------------------------------------

    public TelcoSegmenter( EDI edi, UnoBuffer in )
    {
        m_edi = edi;
        m_inBuffer = in;

        return;
    }

    //---------------------------------------------------------------------------
    //                                                    Methods: Set members
    //---------------------------------------------------------------------------

    /**
     * splitSegment(segName)
     *
     * empty implementation of the inherited method
     */
    public void splitSegment( String segName, StrBuilder eol ) 
	{
        return;
    }

    //---------------------------------------------------------------------------
    //                                                       Methods: Get/peek
    //---------------------------------------------------------------------------

    /*
     * name of the most recently-segmented segment
     */
    protected String getSegName(int segNum) throws IOException
	{
        return m_currSegname;
    }

    //---------------------------------------------------------------------------
    //                                                          Methods: Parse
    //---------------------------------------------------------------------------

    /**
     * getSegment(segNum)
     *
     * NOTE that rather than reading a full segment (including trailing and
     * preceding EOL), we retrieve only until the next EOL or EOD.
     */
    public SegWrapper getSegment(int segNum) throws IOException
	{
		char []dat;	// input characters
		int size;	// input length

		initContext(segNum);

		m_currSegname = null;

		dat = new char[3];

		// start of binary electronic headers (e.g. B00) "^B then segment name"

		if ((m_inBuffer.peek(dat)) == 3 && m_inBuffer.peekChar(0) == TELCO.START_OF_TEXT) {
			dat[0] = 'B';					// replace the ^B to form the segment name
			m_currSegname = new String(dat);

			if (m_currSegname.equals("BG1")) {
				dat = new char[12];	// BG1
				// BG1 is 12 characters after the STX, with no closing ETX; 13 characters are
				// consumed in all.
				if (m_inBuffer.peek(dat,1) == dat.length) {	// note the 1: skip the ^B
					m_inBuffer.consume(dat.length+1);		// eat the ^B and the record

					StrBuilder sb = new StrBuilder(dat);
					// In binary records, 0xD8 stands for the digit zero and 'b' for a blank; both
					// are mapped back.
					sb.replaceAll((char)0xD8,'0');
					sb.replaceAll('b',' ');

					SegWrapper seg = new SegWrapper
					(m_edi,sb,m_currSegname,m_currSegnum,null);

					return seg;
				}
			}

			// begin or end binary header/trailer

			if (m_currSegname.equals("B00") || m_currSegname.equals("B99")) {
				// B00 is 75 characters long and B99 is 56, both counting the STX and the ETX; the
				// record is taken only when it is complete and its last character is ETX.
				if (m_currSegname.charAt(2) == '0')
					size = 75;
				else
					size = 56;

				dat = new char[size];

				// 56 or 75 bytes with ^B, ^C thrown in

				if (m_inBuffer.peek(dat) == size && dat[size-1] == TELCO.END_OF_TEXT) {
					m_inBuffer.consume(dat.length);

					// discard the leading ^B and trailing ^C
					StrBuilder sb = new StrBuilder(dat,1,size-2);
					sb.replaceAll((char)0xD8,'0');
					sb.replaceAll('b',' ');

					SegWrapper seg = new SegWrapper
					(m_edi,sb,m_currSegname,m_currSegnum,null);

					return seg;
				}
			}

			// no other binary header records supported

			m_edi.fatal(142, getContext());
		}

		// bare ETX

		if (m_inBuffer.peekChar(0) == TELCO.END_OF_TEXT) {
			m_inBuffer.consume(1);
			m_currSegname = "BXX";
			StrBuilder sb = new StrBuilder(0);
			return new SegWrapper(m_edi,sb,m_currSegname,m_currSegnum,null);
		}

		// Until a message type is known, the header is deduced from the input and read at its
		// fixed length.
		if (m_dialect.getMessageType() == null) {	// no message type known yet

			TelcoHeader hdr = TELCO.deduceHeaderSegment(m_inBuffer, m_edi.getForcedVersion());
			if (hdr != null) m_currSegname = hdr.segment();

			// read the header

			if (m_currSegname != null) {
				StrBuilder sb = new StrBuilder(hdr.length());

				sb.setLength(hdr.length());
				m_inBuffer.read(sb.getInternalArray());
				sb.replaceAll((char)0xD8,'0');
				sb.replaceAll('b',' ');

				SegWrapper seg = new SegWrapper
				(m_edi,sb,m_currSegname,m_currSegnum,m_dialect.getVersionInfo());

				return seg;
			}
		}

		// group separator

		if (m_inBuffer.peekChar(0) == TELCO.GROUP_CHARACTER) {
			m_currSegname = "GRP";
			StrBuilder sb = new StrBuilder(0);
			SegWrapper seg = new SegWrapper(m_edi,sb,m_currSegname,m_currSegnum,null);
			m_inBuffer.consume(1);
			return seg;
		}

		// generic segment

		if (m_inBuffer.peekChar(0) == -1)
			return null;

		if (m_inBuffer.peekChar(0) == TELCO.SEGMENT_CHARACTER)
			m_inBuffer.consume(1);		// eat record separator

		int b;
		StrBuilder sb = new StrBuilder();

		// Reads up to the next ETX, RS, GS or end of data. The delimiter is not consumed, so the
		// next call handles it.
		while (true) {

			b=m_inBuffer.peekChar(sb.length());

			if (b == -1 || b == TELCO.END_OF_TEXT || b == TELCO.SEGMENT_CHARACTER || b == TELCO.GROUP_CHARACTER) {
				m_inBuffer.consume(sb.length());

				// The segment name is 'S' plus the two-character AM element; a missing or wrongly
				// sized AM gives SXX.
				m_currSegname = TELCO.getElement(sb,"AM");

				if (m_currSegname == null || m_currSegname.length() != 2)
					m_currSegname = "SXX";
				else
					m_currSegname = 'S'+m_currSegname;

				SegWrapper seg = new SegWrapper
				(m_edi,sb,m_currSegname,m_currSegnum,null);

				return seg;
			}

			switch (b) {
				case 'b':	// 'b' stands for a blank
					b = ' ';
					break;
				case (char)0xD8:						// '0'	zero
					b = '0';
					break;
			}

			sb.append((char)b);
		}
	}

   /*
	* Nothing beyond the segment itself is eaten when segmenting, so this
	* returns 0.
    */

    public int getEatenEolLately()
	{
        return 0;
    }
}
