/*
 * Extends the EDIFACT segment so that, when the symbol set has no repeat separator, reorganize
 * first spreads the segment's flat elements over the repeats that each runtype of the segment
 * definition allows. It builds a new StandardTokenTree and then hands it to the normal EDIFACT
 * reorganize. Both constructors pass through, and the first uses a null buffer and seek 0.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class IATASegment extends EDIFACTSegment {
    // --------------------------------------

    public IATASegment(Dialect dialect, String nameAndSuffix, int turbo) throws ConverterException {
        super(dialect, nameAndSuffix, null, turbo, 0);
    }

    // --------------------------------------

    public IATASegment(Dialect dialect, String nameAndSuffix, StrBuilder s, int turbo, int seek) throws ConverterException {
        super(dialect, nameAndSuffix, s, turbo, seek);
    }

    // ----------------------------------------

    protected void reorganize(boolean certainSetting) throws IOException {
        if (certainSetting || m_struct == null || m_struct.size() == 0 || m_dialect.lookupSegment(m_nameAndSuffix) == null
                || m_symbol.peekRepeat() != '\uffff') {
            super.reorganize(certainSetting);
            return;
        }
        // no repeat separator: spread the flat elements over the repeats of each runtype
        StandardTokenTree cloaked = new StandardTokenTree(m_edi, m_segment.needsTopLevelEmptyTokens());
        Runtype rt = null;
        int si = m_segment.size();
        int hi = 0; // header index
        int sr = 1; // segment runtype index
        int hr = 0; // header runtype index
        // Each flat element fills the next repeat of the current runtype. For example, with
        // runtypes of repeat 1 and 3, elements 1 to 4 land at (1,1), (2,1), (2,2) and (2,3). A
        // null runtype counts as one repeat.
        for (int cc = 1; cc <= si; cc++) {
            if (sr > hr) {
                hi++;
                rt = m_struct.get(hi);
                hr = (rt == null ? 1 : rt.repeat());
                sr = 1;
            }
            // A composite copies each component kk to (hi, kk, sr). A simple element goes to (hi,
            // sr). Null tokens are skipped, but they still use up a repeat slot.
            if (m_segment.parent(cc, 1)) {
                int ss = m_segment.size(cc, 1);
                for (int kk = 1; kk <= ss; kk++) {
                    Token t = m_segment.getToken(cc, kk, 1);
                    if (t != null) {
                        cloaked.put(hi, kk, sr, t);
                    }
                }
            } else {
                Token t = m_segment.getToken(cc, 0, 1);
                if (t != null) {
                    cloaked.put(hi, sr, t);
                }
            }
            sr++;
        }
        // The regrouped tree must replace m_segment before the superclass reorganize runs, so that
        // it works on the new layout.
        m_segment = cloaked;
        super.reorganize(certainSetting);
    }

    // -------------------------------------------------
}
