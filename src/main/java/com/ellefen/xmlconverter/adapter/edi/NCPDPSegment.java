/*
 * Segment type for the NCPDP dialect; it produces the EDIFACT text and, when required, puts a UNA
 * service segment in front of a generated UIB.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

    public class NCPDPSegment extends EDIFACTSegment {
        public NCPDPSegment(Dialect dialect, String originalName, int level) throws ConverterException {
            super(dialect, originalName, level);
        }
        public NCPDPSegment(Dialect dialect, String originalName, StrBuilder segment, int level, int col) throws ConverterException {
            super(dialect, originalName, segment, level, col);
        }
        protected void generateEDI(StrBuilder result) throws Exception {
            super.generateEDI(result);
            // The UNA goes only before a UIB, and only when the dialect has not written one yet
            // and setup-segment output is enabled; charRepeat runs before generateUNA builds the
            // text.
            if (!((NCPDP)getDialect()).getWroteUNA() && "UIB".equals(name()) && getEDI().getEmitSetupSegment()) {
                getSymbol().charRepeat();
                result.insert(0, generateUNA());
            }
        }
    }
