package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * This is the common base for delimited dialects. The no-argument constructor builds one with
 * default EDI settings and no writer or parser.
 */
public abstract class StandardDialect extends Dialect {

    /**
     * Creates a dialect for the given EDI settings, output writer and parser.
     * 
     * @param edi
     * @param output
     * @param parser
     * @throws ConverterException
     */
    protected StandardDialect(EDI edi, UnoWriter output, Parser parser)
        throws ConverterException {
        super(edi, output, parser);
    }

    protected StandardDialect() throws ConverterException {
        // There is no output writer or parser, so this instance fits only uses that need neither.
        super (new EDI(),null,null);
    }
}
