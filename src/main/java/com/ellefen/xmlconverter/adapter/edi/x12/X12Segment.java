package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardContext;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.Base64;
import com.ellefen.xmlconverter.utilities.Baudot;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.UUEncode;

import java.io.CharConversionException;
import java.io.IOException;

/**
 * 
 * This class provides support for X12 specific behaviours at the segment level.
 * 
 *  
 */

public class X12Segment extends StandardSegment {

	
	
	
	public X12Segment(Dialect dialect, String name, int segNum) throws ConverterException {
		super(dialect, name, segNum);
	}

	public X12Segment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum) throws ConverterException {
		super(dialect, name, buffer, segNum, lineNum);
	}

	/**
	 * Rejects any value holding a segment, element, component or repeat delimiter, since X12 has
	 * no release character; the value is appended unchanged once it passes.
	 */
	protected void escape (String value, final StrBuilder bfr, StandardContext sc) throws ConverterException {
		// X12: Delimiter characters may not appear in the data
		char segment = getSymbol().peekSegment();
		char element = getSymbol().peekElement();
		char component = getSymbol().peekComponent();
		char repeat = getSymbol().peekRepeat();
		
		int size = value.length();
		for (int i=0; i< size; i++) {
			char c = value.charAt(i);
			if (c==segment || c==element || c==component || c==repeat) {
				// X12: Since the ISA segment carries the repeat and component symbols in ISA11 and ISA16,
				// we must take special steps to avoid checking those elements
				boolean nefarios = true;
				// ISA11 carries the repeat symbol and ISA16 the component symbol as data, so only
				// those two positions may hold them without a fatal error.
				if ("ISA".equals(sc.getSegmentName())) {
					if (c==repeat && sc.getAddress().getPos() == 11) {
						nefarios = false;
					}
					else if (c==component && sc.getAddress().getPos() == 16) {
						nefarios = false;
					}
				}
				if (nefarios) {
					m_edi.fatal(102, sc, "X12", CharHelpers.toError(c));
				}
			}
		}
		
		bfr.append(value);
	}


	// X12: Specific methods to set fixed length fields in the segment
	private static final int[] s_isa = { 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, -9, 1, 1, 1 };
	/**
	 * Widths for fixed-length elements by position: a positive width pads with blanks on the
	 * right, a negative width pads with zeros on the left, and zero leaves the value as is.
	 */
	private static final int[] s_iea = { 0, -9 };
		
	// X12: Handle the special cases of X12 segments.
	protected DataBuffer generateEDI() throws IOException {
		
		char element = getSymbol().peekElement();
		
		// X12: Special handling for binary segment
		if ("BIN".equals(m_name)) {
			// BIN writes its data length in BIN01 and the raw data in BIN02, so the data is not
			// escaped and may hold delimiters.
			String data = getTokenValue(StandardAddress.P2);;
			StrBuilder bfr = new StrBuilder();
			bfr.append("BIN").append(element);
			bfr.append(data.length()).append(element);
			bfr.append(data);
			appendSegmentTerminator(bfr);
			return bfr;
		}
		
		// X12: Special handling for bitstream segment
		if ("BDS".equals(m_name)) {
			String method = getTokenValue(StandardAddress.P1);
			String data   = getTokenValue(StandardAddress.P3);
			// A missing filter method defaults to NOF, which passes the data through unfiltered.
			if (method == null) method = "NOF";
			data = filter(method, data);
			StrBuilder bfr = new StrBuilder();
			bfr.append("BDS").append(element);
			bfr.append(method).append(element);
			// The length written is that of the encoded data, not the original, so a reader can
			// skip exactly that many characters.
			bfr.append(data.length()).append(element);
			bfr.append(data);
			appendSegmentTerminator(bfr);
			return bfr;
		}
		
		// X12: Enforce a mandatory fixed length fields for ISA, IEA segments
		if (!m_edi.getCheckType() || !m_edi.hasAutoFill()) {
			int[] arr = null;
			if ("ISA".equals(m_name)) {
				arr = s_isa;
			}
			else if ("IEA".equals(m_name)) {
				arr = s_iea;
			}
			if (arr != null) {
				// Positions are 1-based while the width array is 0-based, hence arr[pos-1].
				for (int pos = 1; pos <= arr.length; pos++) {
					Address address = new StandardAddress(pos);
					setTokenValue (address, fixedLength(getTokenValue(address), arr[pos-1], arr[pos-1]<0 ? '0' : ' '));
				}
			}
		}
		
		// X12: X12 has a checksum component on the data in the segment G85
		if ("G85".equals(m_name) && m_edi.canAutoFill(this, StandardAddress.P1)) {
			// The CRC over the preceding segments is fetched into G85-01 before this segment is
			// generated, so G85 is not part of its own checksum.
			setTokenValue (StandardAddress.P1, getDialect().fetchCRC16());
			getDialect().stopCRC16();
		}
		
		StrBuilder bfr = (StrBuilder) super.generateEDI();
		
		// X12: X12 has a checksum component on the data in the segment G85
		if (m_edi.hasAutoFill()) {
			// For 894 and 895 messages the CRC starts at ST, and every later generated segment is
			// added to it until G85 stops it.
			if (("894".equals(getDialect().getMessageType()) || "895".equals(getDialect().getMessageType())) && "ST".equals(m_name)) {
				getDialect().startCRC16();
			}
			getDialect().updateCRC16(bfr);
		}
		
		return bfr;
	}
	
	
	/**
	 * There are numerous fixed length fields in X12.
	 */
	private static String fixedLength (String value, int length, char padChar) {
		// Blanks are dropped and input beyond the width is cut; for example, "12 34" at width -6
		// becomes "001234".
		if (length == 0) {
			return value;
		}
		int size = Math.abs(length);
		// A value already of the exact width is kept as is, even if it holds blanks.
		if (value != null && value.length() == size) {
			return value;
		}
		StrBuilder bfr = new StrBuilder(size);
		if (value != null) {
			for (int i=0; i < value.length() && bfr.length()<size; i++) {
				if (value.charAt(i) != ' ') {
					bfr.append(value.charAt(i));
				}
			}
		}
		
		// The pad character is blank or zero
		if (length > 0) {
			while (bfr.length() < size) {
				bfr.append(padChar);
			}
		}
		else {
			while (bfr.length() < size) {
				bfr.insert(0, padChar);
			}
		}
		return bfr.toString();
	}
	
	/**
	 * Filter data on output
	 */
	String filter(String method, String data) throws ConverterException {
		// Null data yields an empty string whatever the method.
		if (data == null) {
			return "";
		}
		if (method.equals("ASB")) { // ASCII to Baudot
			// Each char is cut to its low 8 bits, so only characters 0 to 255 survive the
			// encoding.
			byte[] bbuf = new byte[data.length()];
			for (int i=0; i<data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xFF);
			}
			try {
				char[] cbuf = Baudot.toBaudot(bbuf, 0, bbuf.length);
				return new String(cbuf);
			}
			catch (CharConversionException cce) {
				 getEDI().error(15, cce, getEDI().getContext(), "ASCII-Baudot");
				return "";
			}
		}
		else if (method.equals("ASC")) { // ASCII file
			getEDI().error(143, createContext (StandardAddress.P1), "ASC (ASCII)");
			return data;
		}
		else if (method.equals("B64")) { // Base 64
			byte[] bbuf = new byte[data.length()];
			for (int i=0; i<data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xFF);
			}
			char[] cbuf = Base64.toBase64(bbuf, 0, bbuf.length);
			return new String(cbuf);
		}
		else if (method.equals("HDC")) { // Hexadecimal
			char[] cbuf = new char[data.length()*2];
			for (int i=0; i<data.length(); i++) {
				byte b = (byte) (data.charAt(i) & 0xFF);
				// Each byte becomes two upper-case hex digits, high nibble first; 0x3A gives "3A".
				cbuf[i*2] = "0123456789ABCDEF".charAt((b>>4) & 0x0F);
				cbuf[i*2+1] = "0123456789ABCDEF".charAt(b&0x0F);
			}
			return new String(cbuf);
		}
		else if (method.equals("R64")) { // Radix 64
			byte[] bbuf = new byte[data.length()];
			for (int i=0; i<data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xFF);
			}
			char[] cbuf = Base64.toRadix64(bbuf, 0, bbuf.length);
			return new String(cbuf);
		}
		else if (method.equals("UUE")) { // Unix uuencode
			byte[] bbuf = new byte[data.length()];
			for (int i=0; i<data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xFF);
			}
			char[] cbuf = UUEncode.uuencode(bbuf, 0, bbuf.length, m_edi.getEndOfLine());
			return new String(cbuf);
		}
		else if (method.equals("NOF") || method.equals("ZZZ")) {
			// No filter applied
		}
		else {
			getEDI().error(143, createContext (StandardAddress.P1), method);
			return data;
		}
		return data;
	}
	
	
}

/* end of file */
