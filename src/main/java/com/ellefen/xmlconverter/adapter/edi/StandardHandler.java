package com.ellefen.xmlconverter.adapter.edi;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 *  Translate an XML document back into EDI.
 */
public class StandardHandler extends HandlerBase {
		
	/**
	 * These members provide a context for position numbers. They are the components of a position number. m_pos is
	 * 110, and 110.M2.c3 is m_pos=110, m_sub=2, m_tri=3.
	 */
	//[XML -> EDI (inbound)]
	protected  int m_pos, m_rep1, m_sub, m_rep2, m_tri; // Used where "int[] address" isn't handy
	protected String m_level2 = null; // Names for nesting level of XML tags.
	protected String m_level3 = null;
    protected String m_level4 = null;
    protected String m_level5 = null;
	protected Segment m_segment;

	/**
	 * @param edi 
	 * @param dialect 
	 */
	public StandardHandler (EDI edi, Dialect dialect) throws IOException {
		super(edi, dialect);
	}

/**
 *  Handles the start of an XML element at the current nesting depth.
 */
@Override
public void handleStartElement (String uri, String localName, String name, Attributes attrs)
		throws Exception {
	int index;
	switch (m_depth) {
	// A segment element that opens while the previous segment is still open is a fatal nesting
	// error.
	case 2: // start of segment; the previous one must already be closed
		if (m_segment != null) m_edi.fatal (57, new EDIContext(m_segment), localName, m_segment.name());
		m_level2 = HandlerBase.prefixOnly(localName);
		m_dialect.checkMessageEnd (m_level2, null, m_output);
		m_level3 = null;
		m_edi.newSegnum();
		m_segment = m_dialect.createSegment (m_level2, m_edi.getSegnum());
		m_lastSegment = m_segment;
		// Each segment starts with rep1 set to 1 and all address levels cleared, so no state
		// carries over from the previous segment.
		m_rep1 = 1; m_rep2 = 0;
		m_pos = m_sub = m_tri = 0;
		break;
	case 3: // start of element value
		String l3 = HandlerBase.prefixOnly(localName);
		// A level-3 tag that has the same name as its predecessor is taken as the next repetition.
		// Any other name restarts the count at 1.
		if (m_level3 != null && m_level3.equals (l3)) m_rep1++; 
		else m_rep1 = 1;
		m_level3 = l3;
		// The position comes from the tag name within the segment. A result of 0 or below is
		// reported as fatal after the value has been handled.
		m_pos = levelNumber (m_level2, m_level3);
		m_sub = m_rep2 = m_tri = 0;
		if (m_valueInAttribute) {
			index = attrs.getIndex ("value"); // XXX: capitalization agreement?
			if (index >= 0) m_segment.setTokenValue (m_dialectHelper.createAddress (m_pos, m_rep1, 0, 0, 0), attrs.getValue (index));
			}
		else {
			// In element-content mode, text is collected into the shared buffer until the matching
			// end tag.
			m_chars = m_charbuffer; m_chars.setLength(0);
			}
		if (m_pos <= 0) m_edi.fatal (58, new EDIContext(m_segment), localName);
		break;
	case 4: // start of compound value
		String l4 = HandlerBase.prefixOnly(localName);
		// The same-name rule counts repetitions of the compound level, just as m_rep1 does for
		// elements.
		if (m_level4 != null && m_level4.equals (l4)) m_rep2++; 
		else m_rep2 = 1;
		m_level4 = l4;
		m_sub = levelNumber(m_level3, m_level4);
		m_tri = 0;
		if (m_valueInAttribute) {
			index = attrs.getIndex ("value"); // XXX: capitalization agreement?
			if (index >= 0) m_segment.setTokenValue (m_dialectHelper.createAddress (m_pos, m_rep1, 
					m_sub, m_rep2, 0), attrs.getValue (index));
			}
		else {
			m_chars = m_charbuffer; m_chars.setLength(0);
			}
		if (m_sub <= 0) m_edi.fatal (59, new EDIContext(m_segment), localName);
		break;
	case 5: // nested value (assumed to be sub-sub element)
		m_level5 = HandlerBase.prefixOnly(localName);
		// The tri level has no repetition counter. Each level-5 tag only sets m_tri.
		m_tri = levelNumber(m_level4, m_level5);
		if (m_valueInAttribute) {
			index = attrs.getIndex ("value"); // XXX: capitalization agreement?
			if (index >= 0) m_segment.setTokenValue (m_dialectHelper.createAddress (m_pos, m_rep1, 
					m_sub, m_rep2, m_tri), attrs.getValue (index));
			}
		else {
			m_chars = m_charbuffer; m_chars.setLength(0);
			}
		if (m_tri <= 0) m_edi.fatal (59, new EDIContext(m_segment), localName);
		break;
	default: break; // ignore other nesting depths
	}
}


/**
 *  Handles the end of an XML element at the current nesting depth.
 */
@Override
public void handleEndElement (String uri, String localName, String name) throws Exception {
    switch (m_depth) {
    case 1: // top level end of document
        // An empty name is used when the dialect has no current segment.
        String last = (m_dialect.current() == null) ? "" : m_dialect.current().name();
        // A missing closing segment is an error only in strict mode, when the dialect needs one
        // and it could not be auto-filled.
        if (!m_dialect.isFinale(last) && (!m_edi.hasAutoFill() || !m_dialect.autoFinale(null, 0))) {
            if (m_edi.getChecksStrict() && m_dialect.needsFinale()) {
                m_edi.error (60, new EDIContext(m_lastSegment));
            }
        }
        break;
    case 2: // end of segment, write it.
        // The segment is written before it is closed, because closeSegment drops the reference.
        m_segment.writeEDI (m_output);
        closeSegment();
        break;
    case 3: // end of element value
        if (m_chars != null) m_segment.setTokenValue (m_dialectHelper.createAddress (m_pos,
                m_rep1, 0, 0, 0), getValueFromBuffer());
        // Each level is cleared when its tag ends, so a later start tag at a lower depth does not
        // inherit a stale number.
        m_pos = 0;
        break;
    case 4: // end of compound value
        if (m_chars != null) m_segment.setTokenValue (m_dialectHelper.createAddress (m_pos,
                m_rep1, m_sub, m_rep2, 0), getValueFromBuffer());
        m_sub = 0;
        break;
    case 5:
        if (m_chars != null)
            m_segment.setTokenValue (m_dialectHelper.createAddress (m_pos, m_rep1, m_sub, m_rep2, m_tri), getValueFromBuffer());
        m_tri = 0;
        break;
    default:
        break; // ignore end of other nesting levels
    }
}

    protected void closeSegment() {
        this.m_segment = null;
    }
}
