/*
 * Builds the detail lines of an error message for a standard segment. It first writes the base
 * context text, then the token's position tag, its repetition, its element code and description,
 * and its value, each ending with the context's end-of-line string. The address given to the
 * constructor picks the token to describe; the package-private constructor uses the all-zero
 * address.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Error context for standard segments. Adds position, repetition, element and value details of the
 * current token address to error messages.
 */
public class StandardContext extends EDIContext {


    public StandardContext(StandardSegment sg, Address address) {
		super(sg);           
        this.m_address = address;
    }


	public StandardContext(SegWrapper wrapper, Dialect dialect, Address address) {
		super(wrapper, dialect);
        this.m_address = address;
	}

    StandardContext(StandardSegment sg) {
        super(sg);
        this.m_address = new StandardAddress();
    }
    
    @Override
    public void formatErrorMessage (StrBuilder msg) {
    	super.formatErrorMessage(msg);
        // Only the base text is written when there is no token address or no segment name.
        if (!hasTokenAddress())
            return;
        if (this.getSegmentName() == null)
            return;
        
        int pos = m_address.getPos();
        int sub = m_address.getSub();
        int tri = m_address.getTri();
        int rep = m_address.getRep1();
        String tag;
        // The dialect builds the tag from the segment name and the three levels; without a dialect
        // the bare segment name is used.
        if (this.m_dialect != null) {
            tag = this.m_dialect.tag(this.getSegmentName(), pos, sub, tri, null);
        } else tag = this.getSegmentName();
        msg .append("  Position: ") .append(tag) .append(this.getEol());
        if (m_segment != null) {
            // Repetition 1 is the default, so a repetition line is written only for 2 and above.
            if (rep > 1) {
                msg .append("  Repetition: ") .append(rep) .append(this.getEol());
            }
            String code = this.m_segment.elementNameForError(this);
            if (code != null && code.length() > 0) {
                String desc = this.m_segment.desc(pos, sub, tri);
                msg .append("  Element: ")
                    .append(code)
                    .append(desc == null ? "" : ": " + desc)
                    .append(this.getEol());
            }
            if (this.hasTokenAddress()) {
                // The value line is written only when the segment returns a non-null value for
                // this address.
                String data = this.m_segment.getTokenValue( this.m_address );
                if (data != null) msg.append("  Value: \"") .append(data) .append("\"") .append(this.getEol());
            }
        }
    }

}
