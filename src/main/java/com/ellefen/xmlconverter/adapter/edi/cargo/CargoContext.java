/*
 * Carries the error context of one cargo segment: line number, buffer offset, address and runtype,
 * plus the segment's external name. Every constructor chains to the one-argument one, so that name
 * is set first. formatErrorMessage appends tag, repetition, element and value lines to the parent
 * message.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class CargoContext extends EDIContext {
	
	protected int m_bufferOffset;
	protected CargoRuntype m_rt;
	protected String m_externalSegname;

	public CargoContext(CargoSegment seg, int lineNum, int offset, int pos, int rep, int sub, CargoRuntype rt) {
		this(seg);
		setLineNum(lineNum);
		m_bufferOffset = offset;
		// With no token address, a given runtype supplies the XML position and subelement in place
		// of the passed ones.
		if (!hasTokenAddress() && rt != null) {
			pos = rt.getXmlPos();
			sub = rt.getXmlSub();
		}
		// CargoAddress normalizes these values: pos 0 forces repetition 0, and a repetition of 0
		// or less becomes 1, so pos 2, sub 0, rep 0 gives [2, 1, 0].
		m_address = new CargoAddress(pos, sub, rep);
		m_rt = rt;
	}

	public CargoContext(CargoSegment seg, Address address) {
		this(seg);
		m_address = address; 
	}
	
	public CargoContext(CargoSegment seg) {
		super(seg);
		m_externalSegname = seg.getExternalSegname();
	}

	@Override
	public void formatErrorMessage(StrBuilder msg) {
		super.formatErrorMessage(msg);
		if (! hasTokenAddress()) return; // no address
		if (getSegmentName() == null) return; // nothing else to report
		
		int pos = (m_address == null) ? 0 : m_address.getPos();
		int sub = (m_address == null) ? 0 : m_address.getSub();
		int rep = (m_address == null) ? 1 : m_address.getRep1();
		
		String tag;
		// The tag comes from the runtype first, then the dialect, and falls back to the plain
		// segment name.
		if (m_rt != null) {
			tag = m_rt.composeTag(getSegmentName());
		} else if (m_dialect != null) {
			tag = m_dialect.tag(getSegmentName(), pos, sub, 0, null);
		} else {
			tag = getSegmentName();
		}
		msg.append("  Position: ").append(tag).append(getEol());
		
		if (m_segment != null) {
			if (rep > 1) {
				msg.append("  Repetition: " + rep).append(getEol());
			}
			if (m_rt != null) {
				String code = m_rt.code();
				if (code != null && code.length() > 0) {
					String desc = m_rt.desc();
					// A code of a single quote marks a literal whose text is in desc; slash,
					// hyphen and CRLF are spelled out by name.
					if ("'".equals(code)) {
						if ("/".equals(desc)) {
							msg.append("  Element: Literal SLASH ('/')").append(getEol());
						} else if ("-".equals(desc)) {
							msg.append("  Element: Literal HYPHEN ('-')").append(getEol());
						} else if ("\r\n".equals(desc)) {
							msg.append("  Element: Literal CRLF (0x0D 0x0A)").append(getEol());
						} else {
							msg.append("  Element: Literal " + ((desc == null) ? "null" : '"' + desc + '"')).append(getEol());
						}
					} else {
						msg.append("  Element: " + code + ((desc == null) ? "" : ": " + desc)).append(getEol());
					}
				}
			}
			if (hasTokenAddress()) {
				String data = m_segment.getTokenValue(m_address);
				if (data != null) {
					msg.append("  Value: \"" + data + '"').append(getEol());
				}
			}
		}
	}

	@Override
	public int getErrorLine() {
		return getLineNum();
	}
	
	@Override
	public String getErrorLineLabel() {
		return "line";
	}

	@Override
	public String getSegmentName() {
		return m_externalSegname;
	}

}
