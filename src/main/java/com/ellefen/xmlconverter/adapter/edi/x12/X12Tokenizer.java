/*
 * Splits X12 segment text into element tokens for a TokenReceiver, reading BIN and BDS segments by
 * their declared length fields and passing every other segment to the standard tokenizer. For BIN
 * and BDS the element after the length is taken as that many characters, clamped to the buffer
 * end, rather than running to the next separator, so binary data may contain separator characters.
 * BDS data is then decoded by filter according to the method code in its first element. ISA gets
 * no repeat separator, and ISA or DXS text is shortened by one character before tokenizing.
 */
package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardTokenizer;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Base64;
import com.ellefen.xmlconverter.utilities.Baudot;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.UUEncode;

import java.io.IOException;

/**
 * Tokenizer for ANSI X12 EDI
 * 
 *  
 *
 */
class X12Tokenizer extends StandardTokenizer {
	
	/**
	 * Constructor
	 */
	public X12Tokenizer (EDI edi, Dialect dialect) {
		super(edi, dialect);
	}
	
	/**
	 * The ISA segment has no repeat separator
	 */
	protected char getRepeat () {
		if (getName().equals("ISA")) {
			return '\uffff';
		}
		return super.getRepeat();
	}
	
	/**
	 * Adjust the end of the segment data before tokenizing
	 */
	public void initTokenize () {
		// Moves the end index m_ze back by one so the final character of ISA and DXS segment text
		// is left out of tokenizing.
		if (getName().equals("ISA") || getName().equals("DXS")) {
			// X12: When parsing an X12 ISA or DXS segment, we want to avoid the last character...
			m_ze --;
		}
	}
		

	/**
	 * Tokenize the remainder of the X12 segment
	 */
	public void tokenize (final Segment sg, TokenReceiver receiver) throws ConverterException {

		StrBuilder buffer = sg.getBuffer();
		
		if (sg.name().equals("BIN")) {
			char element = getSymbol().charElement();
			Runtype rt = sg.structure()==null ? null : sg.structure().get(1);
			// start points just past the first element separator, which follows the segment name;
			// if no second separator follows, no tokens are sent at all.
			int start = buffer.indexOf(element) + 1;
			int end = buffer.indexOf(element, start);
			if (end != -1) {
				
				// 1st element - length
				String length = buffer.substring(start, end);
				TokenImpl token = new TokenImpl(rt, StandardAddress.P1, length, start, end);
				receiver.newEDIToken(token);
				
				// 2nd element - data
				rt = sg.structure()==null ? null : sg.structure().get(2);
				start = end + 1;
				// Example with '*' as separator: for "BIN*5*AB*CD", the length "5" spans 4..5 and
				// data runs from 6 to 11, giving "AB*CD" despite the embedded separator.
				end = Math.min(start + Numbers.toInteger(length), buffer.length());
				String data = buffer.substring(start, end);
				token = new TokenImpl(rt, StandardAddress.P2, data, start, end);
				receiver.newEDIToken(token);
			}
		}
		else if (sg.name().equals("BDS")) {
			char element = getSymbol().charElement();
			
			// 1st element - method
			Runtype rt1 = sg.structure()==null ? null : sg.structure().get(1);
			int start = buffer.indexOf(element) + 1;
			int end = buffer.indexOf(element, start);
			// Tokens go out in order P1, P2, P3; a missing separator after the method or the
			// length stops emission at that point.
			if (end != -1) {
				String method = buffer.substring(start, end);
				TokenImpl token = new TokenImpl(rt1, StandardAddress.P1, method, start, end);
				receiver.newEDIToken(token);
				
				// 2nd element - length
				Runtype rt2 = sg.structure()==null ? null : sg.structure().get(2);
				start = end + 1;
				end = buffer.indexOf(element, start);
				if (end != -1) {
					String length = buffer.substring(start, end);
					token = new TokenImpl(rt2, StandardAddress.P2, length, start, end);
					receiver.newEDIToken(token);
					
					// 3rd element - bitstream data
					Runtype rt3 = sg.structure()==null ? null : sg.structure().get(3);
					start = end + 1;
					end = Math.min(start + Numbers.toInteger(length), buffer.length());
					// rt1 is passed so an ASC or unknown method can be reported against the method
					// element.
					String data = filter(sg, method, buffer, start, end, rt1, rt3);
					token = new TokenImpl(rt3, StandardAddress.P3, data, start, start+buffer.length());
					receiver.newEDIToken(token);
				}
			}
		}
		else {
			super.tokenize (sg, receiver);
		}
	}

	
	/**
	 * Expand data on input
	 */
	String filter (Segment sg, String method, StrBuilder data, int start, int end, Runtype rt1, Runtype rt3) throws ConverterException {

		if (method.equals("ASB")) { // Baudot to ASCII
			// Every decoding branch turns each byte into a char by masking with 0xFF, so results
			// hold only values 0 to 255.
			byte[] bbuf = Baudot.fromBaudot(data.getInternalArray(), start, end-start);
			char[] cbuf = new char[bbuf.length];
			for (int i=0; i<bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xFF);
			}
			return new String(cbuf);
		}
		else if (method.equals("ASC")) { // ASCII file
			// ASC is reported with error 143, yet its text is still returned undecoded.
			getEDI().error(143, sg.createContext (rt1), "ASC (ASCII)");
			return data.substring(start,end);
		}
		else if (method.equals("B64")) { // Base 64
			byte[] bbuf;
			try {
				bbuf = Base64.fromBase64(data.getInternalArray(), start, end-start);
			}
			catch (IOException ioe) {
				// Decoder IOExceptions from the B64, R64 and UUE branches are wrapped in
				// ConverterException for callers.
				throw new ConverterException (ioe);
			}
			char[] cbuf = new char[bbuf.length];
			for (int i=0; i<bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xFF);
			}
			return new String(cbuf);
		}
		else if (method.equals("HDC")) { // Hexadecimal
			// Hex pairs are read from the right, the later digit being the low nibble; with an odd
			// digit count the leftmost digit stands alone, so "ABC" gives chars 0x0A and 0xBC.
			// Digits that isHexChar rejects are reported and counted as 0.
			char[] cbuf = new char[(end-start+1)>>1];
			for (int o=cbuf.length-1, i=end-1; i>=start; o--) {
				int c1 = AdapterHelpers.isHexChar(data.charAt(i--));
				int c2 = 0;
				if (i >= start) {
					c2 = AdapterHelpers.isHexChar(data.charAt(i--));
				}
				if (c1 == -1 || c2 == -1) {
					getEDI().error(15, sg.createContext(rt3), "Base-64", null, null, null, rt3==null ? null : rt3.code());
					c1 = (c1==-1) ? 0 : c1;
					c2 = (c2==-1) ? 0 : c2;
				}
				cbuf[o] = (char) ((c2*16 + c1) & 0xFF);
			}
			return new String(cbuf);
		}
		else if (method.equals("R64")) { // Radix 64
			byte[] bbuf;
			try {
				bbuf = Base64.fromRadix64(data.getInternalArray(), start, end-start);
			}
			catch (IOException ioe) {
				throw new ConverterException (ioe);
			}
			char[] cbuf = new char[bbuf.length];
			for (int i=0; i<bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xFF);
			}
			return new String(cbuf);
		}
		else if (method.equals("UUE")) { // Unix uuencode
			byte[] bbuf;
			try {
				bbuf = UUEncode.uudecode(data.getInternalArray(), start, end-start);
			}
			catch (IOException ioe) {
				throw new ConverterException (ioe);
			}
			char[] cbuf = new char[bbuf.length];
			for (int i=0; i<bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xFF);
			}
			return new String(cbuf);
		}
		else if (method.equals("NOF") || method.equals("ZZZ")) {
			// No filter applied
		}
		else {
			// An unknown method is reported with error 143 against P1, but its data is still
			// returned undecoded.
			getEDI().error(143, sg.createContext (StandardAddress.P1), method);
			return data.substring(start,end);
		}
		// NOF and ZZZ reach here and return the raw slice unchanged.
		return data.substring(start,end);
	}
}

/* end of file */
