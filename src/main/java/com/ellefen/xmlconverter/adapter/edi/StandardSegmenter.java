/*
 * Reads one segment at a time from a UnoBuffer into a SegWrapper. It scans with peekChar and
 * consumes the scanned characters only when the segment ends. Delimiters come from the EDI Symbol.
 * The dialect flags set by setDialect change the scan: an EDIFACT UNA turns off the release
 * character, an X12 BIN is read as length-counted binary, and HL7 turns LF into CR and checks what
 * follows an ADD segment. getSegment records in m_eaten a line end it dropped while cleaning, and
 * getEatenEolLately returns it.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.x12.X12;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 *  Splits EDI input into segments for processing. Purposes include letting the dialect determine element separator
 *  and segment terminator, and other types of pre-parsing edit as in the HL7 "\r\nADD/DSC" case.
 */
public class StandardSegmenter extends SegmenterBase {
	
    /**
     * Characters skipped while looking past an HL7 segment end for ADD and DSC; NUL is included
     * only when cleaning.
     */
    protected String m_whiteSpace;
    protected boolean m_clean;
    /**
     * -1 until getSegment drops a CR or LF from a non-empty segment while cleaning, then that
     * character.
     */
    protected int m_eaten; 
    /**
     * Set only by setDialect; all three are false until it is called.
     */
    protected boolean edifact, hl7, x12;

	/**
	 *  Construct a segment reader.
	 */
	public StandardSegmenter (EDI edi, UnoBuffer inBuffer) {
		m_edi = edi;
		m_inBuffer = inBuffer;
		m_clean = edi.getClean();
		if (!m_clean) m_whiteSpace = " \t\r\n"; // for HL7 scanning only
		else m_whiteSpace = " \t\r\n\0";
		}
	
	/**
	 * never return eol, unless cleaning.
	 */
	public int getEatenEolLately () {
		// Holds the value left by the last getSegment call.
		return m_eaten;
		}

	/**
	 * Sets the dialect and notes which of the known dialects it is.
	 */
	@Override
	public void setDialect (Dialect dialect) {
		super.setDialect (dialect);
		// instanceof checks, so subclasses of these dialects count as well.
		edifact = m_dialect instanceof EDIFACT;
	    hl7 = m_dialect instanceof HL7;
	    x12 = m_dialect instanceof X12;
	}
	
	/**
	 *  Reads the next segment from the input, or returns null when there is none.
	 */
	public SegWrapper getSegment (int segNum) throws IOException {
		initContext (segNum);
        m_edi.setContextProvider (this);
		// Reset on each call, so the value describes this segment only.
		m_eaten = -1;
		try {
			stripLeadingCharacters();
			SegWrapper answer = null;
			char symElement, symSegment, symComponent, symRelease, symDecimal, symTertiary,
			     symRepeat, symEscape, symContinue, symTerminate;
			StrBuilder sbSegment;
			// A segment starts only when input remains and its first character is not the
			// terminate symbol; otherwise null is returned.
			if ((m_inBuffer.peekChar (0) != -1) && (m_inBuffer.peekChar (0) != m_edi.getSymbol().peekTerminate())) {
				sbSegment = new StrBuilder();
				m_currSegname = getSegName(m_currSegnum);
				answer = new SegWrapper(m_edi, sbSegment, m_currSegname, m_currSegnum);
				// Resniffing starts at the second segment, or at the first when a dialect is
				// forced.
				if (m_currSegnum > 1 || m_edi.getForcedDialect() != null) {
					if (m_edi.getDialect() != null) m_edi.getDialect().resniff (m_currSegname, m_inBuffer, m_edi, m_currSegnum);
				}
			}
			else return null;
			Symbol symbol = m_edi.getSymbol();
			symSegment = symbol.peekSegment();
			symElement = symbol.peekElement();
			symComponent = symbol.peekComponent();
			symRelease = symbol.peekRelease();
			symDecimal = symbol.peekDecimal();
			symRepeat = symbol.peekRepeat();
			symTertiary = symbol.peekTertiary();
			symEscape = symbol.peekFollowing();
			symContinue = symbol.peekContinued();
			symTerminate = symbol.peekTerminate();
			// In UNA the release symbol is set to 0xFFFF, the value this loop also uses for an
			// absent continuation symbol, so no character there is treated as escaping.
			if (edifact && m_currSegname.equals("UNA")) symRelease = 0xFFFF;
			if (x12 && m_currSegname.equals("BIN")) {
			    // BIN content is read by length in doX12BinSegment, and the scan below is skipped.
			    doX12BinSegment (sbSegment);
			    return answer;
			}
			StrBuilder sb = sbSegment;
			// eolarmed lets line ends be dropped until the first element separator is seen.
			boolean isEscaped = false; boolean eolarmed = true, nonDelimiter;
			m_inLoc = 0;
			int ic;
			while (true) {
				ic = m_inBuffer.peekChar (m_inLoc);
				
				// The terminate character or end of input ends the scan before the m_inLoc
				// increment, so that character is not consumed.
				if (ic == -1 || ic == symTerminate) break;
				
				// The CR and LF rules below apply only when the character is not one of the
				// symbols, so a dialect that uses CR or LF as a delimiter still works.
				nonDelimiter = ((symElement != ic) && (symSegment != ic) && (symComponent != ic) && symRelease != ic && symDecimal != ic
												&& symRepeat != ic && symTertiary != ic && symEscape != ic && symContinue != ic);
				skip: {
				// a CR directly followed by LF is dropped; a CR at the end of input ends the segment
				if (ic == '\r' && !hl7 && nonDelimiter) {
					// For CR LF the CR is dropped and the LF is handled on the next pass; a CR at
					// the end of input ends the segment unconsumed.
					if (m_inBuffer.peekChar (m_inLoc + 1) == '\n') {
                        if (m_clean && sb.length()>0) m_eaten = '\r';
						break skip; }
					else if (m_inBuffer.peekChar (m_inLoc + 1) == -1) break;
					}
                //if it is HL7, do LF to CR substitution
                if (ic == '\n' && hl7) {
                    // A leading LF in HL7 is dropped; any other LF goes through the checks below
                    // as a CR.
                    if (sb.length() == 0) break skip;
                    ic = '\r';
                }
                else {
					// Outside an escape, line ends are dropped before the first element separator,
					// or anywhere when cleaning.
					if (!isEscaped && (eolarmed || m_clean) && (ic == '\r' || ic == '\n') && !hl7 && nonDelimiter) {
						if (m_clean && sb.length() > 0 && m_eaten == -1) m_eaten = ic;
                        break skip; }
					// NUL is dropped when cleaning, and a leading space or tab is always dropped.
					if (!isEscaped && ic == '\0' && m_clean || sb.length()==0 && (ic==' '||ic=='\t'))
					    break skip;
                }
                    // An escaped character is stored with the release character in front of it, so
                    // the escape is still there in the segment text.
                    if (isEscaped) {
                        isEscaped = false;
                        sb.append(symbol.charRelease());
                        sb.append ((char)ic);
                    }
                    else if (ic == symRelease && !hl7) {
                        // HL7 never enters escape mode here.
                        isEscaped = true; }
                    else {
                    // UNA keeps its segment terminator
                    if ((ic == symSegment) && (symContinue==0xFFFF || symContinue==m_inBuffer.peekChar(m_inLoc + 1))) {
						m_inLoc++;
						if (symContinue!=0xFFFF) m_inLoc++;
						if (m_currSegname.equals("UNA")) {
 						    sb.append((char)ic); }
						// In HL7, an ADD segment that comes next must be followed by DSC;
						// otherwise error 35 is reported, and the current segment still ends.
						if (!hl7) break;
						int ix = m_inLoc; while (m_whiteSpace.indexOf (m_inBuffer.peekChar (ix))>=0) ix++;
						if (m_inBuffer.starts("ADD", ix)&&m_inBuffer.peekChar(ix+3)==symSegment) {
						    ix = ix + 4;
						    while (m_whiteSpace.indexOf (m_inBuffer.peekChar (ix))>=0) ix++;
						    if (m_inBuffer.starts("DSC", ix)&&m_inBuffer.peekChar(ix+3)==symElement) break;
						    m_edi.error(35, new EDIContext(answer, m_dialect));
						    }
						break;
						}
					if (ic == symElement) {
						sb.append((char)ic);
						// From the first element separator on, line ends are no longer dropped
						// unless cleaning.
						eolarmed = false; }
					else if ((ic != '\r' && ic != '\n') || m_edi == null) sb.append((char)ic);
                    else sb.append('\n');
					}
				}
				m_inLoc++;
				}
				
			// Consumes everything scanned, including a segment separator and its continuation
			// character.
			m_inBuffer.consume (m_inLoc);
			return answer;
			}
		finally {
			// Runs even when the scan throws, so the EDI is never left with this segmenter as its
			// context provider.
			m_edi.resetContextProvider ();
			}
	    }
	
	
	    /**
	     * Skips to just past the first element separator, reads the decimal count, and skips one
	     * more separator. It then reads count + header length + 1 characters from the start of the
	     * segment. For "BIN*5*" the header ends at 6, so 12 characters are read.
	     */
	    void doX12BinSegment (StrBuilder sb) throws IOException {
	        char symElement = m_edi.getSymbol().peekElement();
	        m_inLoc = 0;
	        int ic;
	        while (((ic = m_inBuffer.peekChar (m_inLoc)) != -1) && (ic != symElement)) m_inLoc++;
	        if (ic == symElement) m_inLoc++;
	        long binsize = 0;
	    	while (((ic = m_inBuffer.peekChar (m_inLoc)) >= '0') && (ic <= '9')) {
	    	    // Digits stop adding once the count passes Integer.MAX_VALUE, so a very long count
	    	    // cannot overflow the long.
	    	    if (binsize <= Integer.MAX_VALUE) binsize = binsize * 10 + (ic - '0');
	    	    m_inLoc++; }
	      	if (ic == symElement) m_inLoc++;
	      	binsize = binsize + m_inLoc + 1;
	    	m_inLoc = 0;
	      	while (binsize > 0) {
	      	    // Each chunk is at most the amount read so far, at least 1. For 12 characters the
	      	    // reads are 1, 1, 2, 4, 4 when each read is filled.
	      	    int room = (int) Math.min (binsize, Math.max (m_inLoc, 1));
	      	    // Keeps m_inLoc + room within int range.
	      	    room = Math.min (room, Integer.MAX_VALUE - m_inLoc);
	      	    if (room <= 0) break;
	      	    // The builder is grown first because the buffer reads straight into its internal
	      	    // array.
	      	    sb.setLength (m_inLoc + room);
	    	    int got = m_inBuffer.read (sb.getInternalArray(), m_inLoc, room);
	            if (got == -1) break;
	            binsize -= got;
	    	    m_inLoc += got; }
	      	// Trims to the characters actually read, for when input ended early.
	      	sb.setLength (m_inLoc);
	    }
}
