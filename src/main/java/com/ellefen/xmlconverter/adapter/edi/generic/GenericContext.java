/*
 * Builds the error-report context for a generic EDI segment. The constructor keeps the segment and
 * an address, or a fresh GenericAddress if none is given. formatErrorMessage first writes the base
 * report, then adds lines for the position tag, any repetition counts above 1, the element code
 * with its description, and the quoted token value. These extra lines are written only when the
 * context has a token address and a segment name.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Context for generic EDI.
 * @see EDIContext
 */
class GenericContext extends EDIContext {

	/**
	 * Creates a GenericContext.
	 */
	public GenericContext(Segment sg, Address addr) {
		super(sg);
		m_address = addr;
	}
	
	/**
	 * Creates a GenericContext.
	 */
	GenericContext(Segment sg) {
		super(sg);
		// The default address means formatErrorMessage can read its fields without a null check.
		m_address = new GenericAddress();
	}
	
	public void formatErrorMessage(StrBuilder sb) {
		super.formatErrorMessage(sb);
		if (! this.hasTokenAddress()) {
			return;
		}
		if (this.getSegmentName() == null) {
			return;
		}
		
		String tag;
		// With a dialect, the tag is built from the segment name plus the position, sub and tri of
		// the address; without one, only the segment name is shown.
		if (m_dialect != null) {
			tag = m_dialect.tag(getSegmentName(), m_address.getPos(), m_address.getSub(), m_address.getTri(), null);
		} else {
			tag = getSegmentName();
		}
		sb.append("  Position: "+tag).append(getEol());

		// A repetition line is added only above 1, so the first occurrence adds nothing.
		if (m_address.getRep1() > 1) {
			sb.append("  Repetition1: "+m_address.getRep1()).append(getEol());
		}

		if (m_address.getRep2() > 1) {
			sb.append("  Repetition2: "+m_address.getRep2()).append(getEol());
		}

		if (m_segment != null) {
			String code = m_segment.elementNameForError(this);
			// The element line needs a non-empty code; its description follows after a colon only
			// when desc returns non-null.
			if (code != null && code.length() > 0) {
				String desc = m_segment.desc(m_address);
				sb.append("  Element: "+code+(desc==null?"":": "+desc)).append(getEol());
			}
			String data = m_segment.getTokenValue(m_address);
			if (data != null) {
				sb.append("  Value: \""+data+'"').append(getEol());
			}
		}
	}
}
