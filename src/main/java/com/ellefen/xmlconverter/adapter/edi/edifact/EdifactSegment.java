/*
 * Emits EDIFACT segments, putting a UNA string ahead of a UNB when the emit setting asks for it
 * and ensuring a release character exists for escaping. The dialect's wrote-UNA flag is shared
 * state: generateUNA sets it, so only one UNA is written, and once it is set a release character
 * can no longer be added to the UNA, so needing one is reported as error 91.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class EdifactSegment  extends StandardSegment {
	public EdifactSegment(Dialect d, String name, int segnum) throws ConverterException {
		super(d, name, null, segnum, 0);
	}

	public EdifactSegment(Dialect d, String name, StrBuilder raw, int segnum, int linenum) throws ConverterException {
		super(d, name, raw, segnum, linenum);
	}

	@Override
	protected DataBuffer generateEDI() throws IOException {
		StrBuilder sb = (StrBuilder) super.generateEDI();
		EDIFACT d = (EDIFACT) getDialect();
		char c = getEDI().getEmitSetupSegment();
		// Needs all of: no UNA yet for this dialect, a UNB segment, and emit setting b, f or d.
		if (!d.getWroteUNA() && "UNB".equals(name()) && (c=='b' || c=='f' || c=='d')) {
			getSymbol().charRelease();	// ensure the release is set before generating UNA
			StrBuilder sbUNA = generateUNA();
			// Inserted at the start so the UNA precedes the UNB text in the same buffer.
			sb.insert(0, sbUNA);
		}
        return sb;
    }

	protected StrBuilder generateUNA() {
		EDIFACT d = (EDIFACT) getDialect();
		d.setWroteUNA(true);
		
		StrBuilder sb = new StrBuilder(12);
		
		sb.append("UNA");
		sb.append(getSymbol().charComponent());
		sb.append(getSymbol().charElement());
		sb.append(getSymbol().charDecimal());
		sb.append(getSymbol().peekRelease()=='\uffff' ? ' ' : getSymbol().charRelease());
		sb.append(getSymbol().peekRepeat()=='\uffff' ? ' ' : getSymbol().charRepeat());
		sb.append(getSymbol().charSegment());
		// The continuation character is added only when one is set, making the UNA one character
		// longer.
		if (getSymbol().peekContinued() != '\uffff') {
			sb.append(getSymbol().charContinued());
		}
		
		// with EOL policy -1, append the configured EOL string after the UNA
		// characters, skipping its leading segment (and continuation)
		// character when the UNA already ends with them.
		if (d.getEolPolicy() == -1
				&& d.getEolString().length() > 1
				&& getSymbol().peekContinued() != '\uffff'
				&& d.getEolString().charAt(0) == getSymbol().charSegment()
				&& d.getEolString().charAt(1) == getSymbol().charContinued()) {
			sb.append(d.getEolString().substring(2));
		}
		else if (d.getEolPolicy() == -1
				&& d.getEolString().length() > 0 
				&& d.getEolString().charAt(0) == getSymbol().charSegment()) {
			// For example, segment character ' with EOL string "'\n" appends only "\n", since the
			// UNA already ends with '.
			sb.append(d.getEolString().substring(1));
		}
		else if (d.getEolPolicy() == -1) {
			// Otherwise the whole EOL string is appended, such as a plain "\n".
			sb.append(d.getEolString());
		}
		
		return sb;
	}

	@Override
	protected char checkForRelease(char release, char bad) throws ConverterException {
		// A set release character passes through unchanged.
		if (release != '\uffff') return release;
		
		EDIFACT d = (EDIFACT) getDialect();
		if (d.getWroteUNA()) {
			// UNA already written without a release character
			getEDI().error(91, new EDIContext(this), bad +"");
		}
		
		// ensure one:
		return getSymbol().charRelease();
	}

	/**
	 * Every segment but UNA can be reparsed.
	 */
	@Override
	public boolean isReparseable() {
		return !"UNA".equals(m_name);
	}
	
}
