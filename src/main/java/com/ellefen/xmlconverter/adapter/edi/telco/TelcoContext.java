/*
 * Supplies error context for the TELCO dialect, adding the failing position, any repetition above
 * 1, the element code with its description and the token value to the base message. Without a
 * given address the context uses an all-zero TelcoAddress.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

class TelcoContext extends EDIContext {
    public TelcoContext(Segment segment, Address address) {
        super(segment);
        m_address = address;
    }

    TelcoContext(Segment segment) {
        super(segment);
        m_address = new TelcoAddress();
    }

    /**
     * Format error message
     *
     * @param msg    formatted message
     */
    @Override
    public void formatErrorMessage(StrBuilder msg) {

        super.formatErrorMessage(msg);
        // Nothing beyond the base message is added when there is no token address or segment name.
        if (!hasTokenAddress())
            return;
        if (getSegmentName() == null)
            return;
        String tag;
        if (m_dialect != null) {
            tag = m_dialect.tag(getSegmentName(), m_address.getPos(), m_address.getSub(), m_address.getTri(), null);
        } else {
            tag = getSegmentName();
        }
        msg.append("  Position: " + tag);
        // Repetition 1 is the default, so only later repetitions are reported.
        if (m_address.getRep1() > 1) {
            msg.append("  Repetition1: " + m_address.getRep1()).append(getEol());
        }
        if (m_address.getRep2() > 1) {
            msg.append("  Repetition2: " + m_address.getRep2()).append(getEol());
        }
        if (m_segment != null) {
            String code = m_segment.elementNameForError(this);
            // The element line needs a non-empty code, while the value line is written
            // independently whenever the segment returns data.
            if (code != null && code.length() > 0) {
                String desc = m_segment.desc(m_address);
                msg.append("  Element: " + code + (desc == null ? "" : (": " + desc))).append(getEol());
            }
            String data = m_segment.getTokenValue(m_address);
            if (data != null) {
                msg.append("  Value: \"" + data + '\"').append(getEol());
            }
        }
    }
}
