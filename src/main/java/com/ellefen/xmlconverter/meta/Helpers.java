package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.platform.EbcdicCharset;
import com.ellefen.xmlconverter.platform.RawCharset;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.SefHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;

/**
A utility class with a collection of useful helper methods.
*/
public class Helpers
{
    /**
    Return the <code>Character</code> represented by an input symbol.
    @param symbol
        Input symbol or its representation.
        @See CharHelpers#decodeSymbol()
    @return
        The character represented by the symbol string, or null if the symbol
        cannot be decoded.
    */
    public static Character getCharacterFromSymbol(String symbol)
    {
        char c = CharHelpers.decodeSymbol(symbol);
        if (c == (char) -1)
        {
            return null;
        }
        return c;
    }

    /**
    Given an input character, usually a configuration property character
    such as a separator or terminator, return the symbol string associated
    with the character.
    @param character
        A character.
    @return
        The symbol string for the character, or null for '\uffff'.
    */
    public static String getSymbolForCharacter(char character)
    {
        if (character == (char) -1)
        {
            return null;
        }
        return CharHelpers.toInput(character);
    }

    /**
    Returns the detected encoding of the contents of the provided InputStream.
    
    @param raw 
        The stream to examine.
    @return
        Character encoding detected.
    */
    public static Charset detectCharset(InputStream raw)
    {
        return SefHelpers.detectCharset(raw);
    }
    
    /**
     * Returns an instance of the custom 'Raw' charset.
     */
    public static Charset getCustomRawCharset()
    {
        // Each call builds a new charset instance.
        return new RawCharset();
    }

    /**
     * Returns an instance of the custom EBCDIC charset.
     */
    public static Charset getCustomEbcdicCharset()
    {
        return new EbcdicCharset();
    }
    
    /**
    Given a <code>format</code> and text <code>value</code>,
    attempt to convert the value to a date and time in milliseconds.
    @param value
        The text value to parse.
    @param format
        The format string.
    @return
        The long value of the parsed value.
    @throws ParseException
        If the <code>value</code> does not match the
        <code>format</code>.
    @throws IllegalArgumentException
        If <code>format</code> or the value is invalid.
    */
    public static long parseTime(String value, String format)
        throws ParseException, IllegalArgumentException
    {
        return GenericRuntype.parseTime(value, format);
    }
    
    /**
     * Load the contents of the given <CODE>file</CODE>.
     * @param file
     *      Local file to be loaded
     * @param max
     *      Maximum number of bytes to read; if less than 1, load the entire file.
     * @return The file contents, or null if the file does not exist or is not a file.
     */
    public static byte[] loadFile(String file, int max)
    throws IOException
    {
        File f = new File(file);
        if(f.exists() && f.isFile())
        {
            // Files longer than Integer.MAX_VALUE bytes overflow this cast.
            int siz = (int) f.length();
            // For example, a 10 000 byte file with max 4096 reads only the first 4096 bytes; max 0
            // or below reads the whole file.
            if(max>0 && siz>max)
                siz = max;
            byte [] bbuf=new byte[siz];
            InputStream is=null;
            try
            {
                is = new FileInputStream(f);
                FileHelpers.fullRead(is,bbuf,0,siz);
                return bbuf;
            }
            finally
            {
                // Runs on both success and failure, so the stream is always closed; a failure
                // while reading still propagates.
                FileHelpers.closeQuietly(is);
            }
        }
        return null;
    }
}
