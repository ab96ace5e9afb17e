/*
 * Appends a context's line number, offset and invalid character to an error message as indented
 * lines, leaving out each one that is unset.
 */
package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class ContextBase extends ConverterContext {

    public ContextBase() {
        super();
    }

    public ContextBase(int lineNum) {
        super(lineNum);
    }

    public void formatErrorMessage(StrBuilder sb) {
        final String eol = System.getProperty("line.separator");

        // A line number of 0, the superclass default, counts as unset and prints nothing.
        if (getLineNum() > 0) {
            sb.append("  Line Number: ").append(getLineNum()).append(eol);
        }

        // The superclass default of -1 means no offset; an offset of 0 is still printed.
        if (getOffset() > -1) {
            sb.append("  Offset: ").append(getOffset()).append(eol);
        }

        // -1 marks no invalid character; otherwise the stored int is cast back to char for
        // display.
        if (getInvalidChar() != -1) {
            sb.append("  Invalid character: " + CharHelpers.toError((char) getInvalidChar())).append(eol);
        }
    }
}
