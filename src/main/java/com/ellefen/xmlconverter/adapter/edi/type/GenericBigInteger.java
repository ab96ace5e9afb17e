/*
 * Stores integers as the two's-complement big-endian bytes of java.math.BigInteger, one byte per
 * char in the range 0 to 255. toEDI parses text in the configured numeric base after scaling and
 * dropping any fraction. toXML rebuilds the number from those bytes, prints it in the same base
 * and puts the decimal point back with the negated scale. Samples are random integers of a random
 * bit size.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Random;

public class GenericBigInteger
extends ProtoType {

    @Override
    public String getExternalName() {
        return "BIG-INTEGER";
    }


    @Override
    public String getInternalName() {
        return "nint";
    }


    @Override
    public String getJavaType() {
        return "BigInteger";
    }


    @Override
    public String getDescription() {
        return "Java BigInteger";
    }


    @Override
    public int length() {
        return -1; // variable length
    }


    @Override
    public char[] padding() {
        return new char[] {
            '0', '\uffff'
        };
    }


    @Override
    public DataTypeFacet[] getFacets() {return FACETS;}
    public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
        DataTypeFacet.DECIMAL,
        DataTypeFacet.LPAD, DataTypeFacet.RPAD,
        DataTypeFacet.BASE, DataTypeFacet.SCALE,
        DataTypeFacet.SAMPLE
    };


    @Override
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
    throws ConverterException {
        GenericRuntype grt = (GenericRuntype)rt;
        String n = raw;

        // decimal comes from ProtoType for this dialect and runtype. Unscaled input has its '.'
        // replaced by it, so the fraction check below finds the mark either way.
        final char dec = decimal(dialect, rt);
        if (rt.scale() != 0) {
            n = Numbers.rescale(raw, rt.scale(), dec, true);
        } else
        if (dec != '.') {
            n = raw.replace('.', dec);
        }
        // Fraction digits are cut off with warning 75.
        if (n.indexOf(dec) != -1) {
            dialect.getEDI().warning(75, context, raw);
            n = n.substring(0, n.indexOf(dec));
        }

        BigInteger bi = new BigInteger(n, grt.getNumericBase().base());

        // Example: 300 gives the bytes 0x01 and 0x2C, so the chars with codes 1 and 44; -1 gives
        // the single byte 0xFF.
        byte[] bbuf = bi.toByteArray();
        char[] cbuf = new char[bbuf.length];
        // Masking with 0xff keeps negative bytes as chars 128 to 255 instead of sign-extending
        // them.
        for (int i=0; i<bbuf.length; i++) cbuf[i] = (char)(bbuf[i] & 0x00ff);

        return new String(cbuf);
    }


    @Override
    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
    throws ConverterException {
        GenericRuntype grt = (GenericRuntype)rt;

        byte[] bbuf = new byte[raw.length()];
        // Only the low byte of each char is kept, reversing the mapping used in toEDI.
        for (int i=0; i<raw.length(); i++) bbuf[i] = (byte)(raw.charAt(i) & 0x00ff);
        BigInteger bi = new BigInteger(bbuf);

        // Zero becomes an empty value when the emit setting is BLANK_ON_ZERO and is printed
        // otherwise.
        if (bi.equals(BigInteger.ZERO) && grt.getEmit() == DataType.EMIT.BLANK_ON_ZERO) {
            return new String[] {
                "", null
            };
        }

        String n = bi.toString(grt.getNumericBase().base());
        if (rt.scale() != 0) {
            n = Numbers.rescale(n, -rt.scale(), '.', true);
        }
        return new String[] {
            n, null
        };
    }


    @Override
    public String sample(Runtype rt) {
        long ms = Calendar.getInstance().getTimeInMillis();
        // The bit size is three times a random length between minimum and maximum, or a length
        // equal to the minimum when maximum is -1. BigInteger then picks a value from 0 to 2 to
        // the power of that size minus 1, using a Random seeded with the current time. About a
        // quarter of samples are negated.
        int size = 3 * Numbers.random(rt.minimum(), rt.maximum() == -1 ? rt.minimum() : rt.maximum());
        BigInteger bi = new BigInteger(size, new Random(ms));
        if (Math.random() < 0.25) bi = bi.negate();
        String n = bi.toString();
        if (rt.scale() != 0) {
            n = Numbers.rescale(n, -rt.scale(), '.', true);
        }
        return n;
    }

}
