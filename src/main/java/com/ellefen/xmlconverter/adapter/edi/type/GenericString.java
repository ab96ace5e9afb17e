/*
 * Converts text fields between XML and EDI. toEDI trims pad characters and normalizes whitespace
 * through normalize, applies the configured escaping and pads short values to the minimum width.
 * It then checks the size and, when a charset is set, encodes the text, storing each encoded byte
 * as one char. toXML works in the reverse order: it removes matching delimiter quotes, decodes
 * those byte-chars with the charset, normalizes, unescapes and drops configured characters. sample
 * returns random text within the width limits.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericSegment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Escapes;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class GenericString extends ProtoType {
    public String getExternalName() {
        return "STRING";
    }

    public String getInternalName() {
        return "s";
    }

    public String getJavaType() {
        return "String";
    }

    public String getDescription() {
        return "String";
    }

    public int length() {
        return -1;
    }

    public char[] padding() {
        // Strings have no default left pad and a space as the default right pad.
        return new char[] { 0xFFFF, ' ' };
    }

    public DataTypeFacet[] getFacets() {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS = { DataTypeFacet.ESCAPE, DataTypeFacet.ENTITY, DataTypeFacet.NORMAL,
            DataTypeFacet.LPAD, DataTypeFacet.RPAD, DataTypeFacet.ENCODING, DataTypeFacet.DROP, DataTypeFacet.QUOTES,
            DataTypeFacet.SAMPLE };

    public String toEDI(Dialect i_dialect, Runtype i_runtype, String xmlval, EDIContext i_context) throws ConverterException {
        GenericRuntype rt = (GenericRuntype) i_runtype;

        if (xmlval == null)
            return "";

        String cooked = normalize(rt, xmlval);

        switch (rt.getEscapeMethod()) {
        case HTML:
            cooked = Escapes.toHTML(cooked, rt.getEntityOutput());
            break;
        case JAVA:
            cooked = Escapes.toJAVA(cooked);
            break;
        case DOTNET:
            cooked = Escapes.toDOTNET(cooked);
            break;
        default:
        }

        // ignore the segment or element if we have no data and this is a delim
        // layout
        if (cooked.length() == 0 && ((GenericSegment) i_dialect.current()).getLayout() != GENERIC.LAYOUT.FIXED) {
            return "";
        }
        // Short values are padded to the minimum width with the first left pad character, else the
        // first right pad character, else spaces on the right; in a FIXED layout an empty value is
        // padded this way too.
        if (cooked.length() < i_runtype.minimum()) {
            if (!AdapterHelpers.isEmpty(rt.getLeftPadCharacters()))
                cooked = Str.fill(rt.getLeftPadCharacters().charAt(0), i_runtype.minimum() - cooked.length()) + cooked;
            else if (!AdapterHelpers.isEmpty(rt.getRightPadCharacters())) {
                cooked = cooked + Str.fill(rt.getRightPadCharacters().charAt(0), i_runtype.minimum() - cooked.length());
            } else { // no padding specified, so pad with spaces on the right
                cooked = cooked + Str.fill(' ', i_runtype.minimum() - cooked.length());
            }
        }

        // Size is checked on the text before any encoding, so the limits count characters, not
        // encoded bytes.
        validateCookedSize(i_dialect, i_runtype, i_context, cooked);

        if (rt.getEncoding() != null) {
            // Each encoded byte is widened to a char from 0 to 255, so the returned string holds
            // raw bytes; the buffer starts at four bytes per character.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(cooked.length() << 2);
            OutputStreamWriter osr = new OutputStreamWriter(baos, rt.getEncoding());

            try {
                osr.write(cooked);
                osr.flush();
            } catch (IOException ioe) {
                throw new ConverterException(ioe);
            }

            byte[] bbuf = baos.toByteArray();
            char[] cbuf = new char[bbuf.length];

            for (int i = 0; i < cbuf.length; i++)
                cbuf[i] = (char) (bbuf[i] & 0xFF);

            cooked = new String(cbuf);
        }

        return cooked;
    }

    public String[] toXML(Dialect dialect, Runtype i_runtype, String i_rawEdiChars, EDIContext i_context)
            throws ConverterException {
        GenericRuntype rt = (GenericRuntype) i_runtype;
        String cooked = (i_rawEdiChars == null) ? "" : i_rawEdiChars;

        // if we have delimiter quotes around the string, remove them
        if (rt.getDelimiters() != null && cooked.length() >= 2) {
            char lquote = cooked.charAt(0);
            char rquote = cooked.charAt(cooked.length() - 1);

            // Quotes are removed only when the runtype has delimiters and the dialect symbols
            // accept both ends as a matching quote pair.
            if (dialect.getSymbol().isLeftQuote(lquote) && dialect.getSymbol().isRightQuote(lquote, rquote))
                cooked = cooked.substring(1, cooked.length() - 1);
        }

        if (rt.getEncoding() != null) {
            // Decoding reads the unquoted text, each char narrowed back to a byte.
            byte[] bbuf = new byte[cooked.length()];
            for (int i = 0; i < bbuf.length; i++)
                bbuf[i] = (byte) cooked.charAt(i);

            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(bbuf), rt.getEncoding());

            try {
                // The char buffer is sized to the byte count; if nothing is read, the unquoted
                // text is kept as it was.
                char[] cbuf = new char[cooked.length()];
                int size = FileHelpers.fullRead(isr, cbuf, 0, cbuf.length);

                if (size > 0)
                    cooked = new String(cbuf, 0, size);
            } catch (IOException ioe) {
                throw new ConverterException(ioe);
            }
        }

        // Trimming and normalizing run on the decoded text and before unescaping, so pad
        // characters or whitespace written as escapes survive the trim.
        cooked = normalize(rt, cooked);

        switch (rt.getEscapeMethod()) {
        case HTML:
            cooked = Escapes.fromHTML(cooked);
            break;
        case JAVA:
            cooked = Escapes.fromJAVA(cooked);
            break;
        case DOTNET:
            cooked = Escapes.fromDOTNET(cooked);
            break;
        default:
        }

        // Dropping configured characters comes last, after unescaping, so it also removes
        // characters that arrived escaped.
        if (rt.getCharactersToDrop() != null)
            cooked = Str.remove(cooked, rt.getCharactersToDrop());

        return new String[] { cooked, null };
    }

    private static String normalize(GenericRuntype rt, String i_string) {
        // Str.trim receives the left and right pad characters; normalization then collapses spaces
        // or line breaks as configured, and any other setting returns the trimmed text unchanged.
        String cooked = Str.trim(i_string, rt.getLeftPadCharacters(), rt.getRightPadCharacters());

        switch (rt.getNormalized()) {
        case SPACE:
            return Str.normalizeSpace(cooked);
        case LINES:
            return Str.normalizeLines(cooked);
        default:
            return cooked;
        }
    }

    public String sample(Runtype i_runtype) {
        // Sample length is capped at 50 characters unless the minimum is larger, in which case the
        // minimum is used.
        int size = i_runtype.maximum();

        if (size > 50)
            size = Math.max(i_runtype.minimum(), 50);

        return Sample.randomString(i_runtype.minimum(), size, false, true)[0];
    }
}
