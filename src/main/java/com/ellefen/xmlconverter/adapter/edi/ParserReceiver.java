package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

    public interface ParserReceiver {
        public static final int SEG_TYPE = 0; // starting a segment
        public static final int POS_TYPE = 1; // start the next data element
        public static final int SUB_TYPE = 2; // start the next subelement
        public static final int TRI_TYPE = 3; // start the next sub-subelement
        /**
         * REP_TYPE is set well apart from the positional types 0 to 3.
         */
        public static final int REP_TYPE = 10;// the repetition (internal type)
    
        void reset();
        void newToken(CharSequence token, int position, int log, boolean isRepetition,
                      int type, int ordinal) throws ConverterException;
        void end() throws ConverterException;
    }
