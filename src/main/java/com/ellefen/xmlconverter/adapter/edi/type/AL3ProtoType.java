/*
 * Supplies the conversion steps shared by AL3 field types. Subclasses call doMove first: a
 * non-null result is final, and null means the value needs type-specific handling, usually doText.
 * doText trims the value, validates each character with the overridable isCharOK, checks the
 * length and pads EDI output with spaces to the runtype minimum.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Str;

public abstract class AL3ProtoType extends ProtoType
{
    /**
     * The default accepts every character; subclasses override it to narrow the allowed set.
     */
    boolean isCharOK(char b)
    {
        return true;
    }

    protected String doMove(boolean input, Dialect dialect, Runtype runtype, String text)
    {
        // Codes starting with ZZZZZ pass the text through unchanged, even when it is null.
        if ( runtype.code().startsWith("ZZZZZ") )
            return text;

        EDI edi = dialect.getEDI();

        // The ZZ setting 'n' sets both flags, so every ZZMOV or ZZDEL field is blanked; with 'd'
        // only ZZMOV fields are blanked, and with 'm' only ZZDEL fields.
        boolean isDel = (edi.getWhichZZs() == 'd' || edi.getWhichZZs() == 'n');
        boolean isMov = (edi.getWhichZZs() == 'm' || edi.getWhichZZs() == 'n');

        boolean zzmov = runtype.code().startsWith("ZZMOV");
        boolean zzdel = !zzmov && runtype.code().startsWith("ZZDEL");

        // Blanking means spaces of the minimum length towards EDI and an empty string towards XML;
        // for example, minimum 4 gives four spaces.
        if ( zzmov && isDel || zzdel && isMov )
            return (input) ? Str.fill(' ', runtype.minimum()) : "";

        if ( !zzmov && !zzdel )
        {
            // For ordinary codes, a whitespace-only value is blanked here, while null text reaches
            // the null return and is left to the caller.
            if ( text != null && text.trim().length() == 0 )
                return (input) ? Str.fill(' ', runtype.minimum()) : "";

            return null;
        }

        // Here the code is ZZMOV or ZZDEL in the matching mode. Only types starting 'n' or 'u'
        // keep their text untrimmed on input. Null text is treated as blank.
        if ( text == null )
            return (input) ? Str.fill(' ', runtype.minimum()) : "";

        if ( runtype.type().charAt(0) != 'n' &&
             runtype.type().charAt(0) != 'u' )
            return text.trim();

        return (input) ? text : text.trim();
    }

    protected String doText(boolean input, Dialect dialect, Runtype runtype, EDIContext context, String text)
        throws ConverterException
    {
        // Both ends are trimmed, so leading spaces are lost: "  AB" with minimum 4 becomes "AB  "
        // on the way to EDI.
        text = (text == null) ? null : text.trim();

        if ( text == null || text.length() == 0 )
            return (input) ? Str.rpad("", runtype.minimum(), ' ') : "";

        for ( int i = 0; i < text.length(); i++ )
        {
            char b = text.charAt(i);

            if ( !isCharOK(b) )
                dialect.getEDI().error(62, context, CharHelpers.toError(b), ""+i, text);
        }

        // Overlong text is reported only when length checking is on. After the error call returns,
        // the text is cut to the minimum on the way to EDI but kept whole towards XML; for
        // example, "ABCDEFG" with minimum 5 becomes "ABCDE".
        if ( text.length() > runtype.minimum() && dialect.getEDI().getCheckLength() )
        {
            dialect.getEDI().error(5, context, ""+text.length(), ""+runtype.minimum(), null, context.getElementName(), ""+text.length());

            if ( input )
                text = text.substring(0, runtype.minimum());
        }

        if ( input )
            text = Str.rpad(text, runtype.minimum(), ' ');

        return text;
    }
}
