/*
 * Classifies code points by the XML 1.0 character ranges: isValid covers document characters, the
 * NC methods cover namespace-local names, and the Name methods also accept ':'. isValidName checks
 * a whole string one char at a time, and the surrogate helpers split a supplementary code point
 * into its UTF-16 pair.
 */
package com.ellefen.xmlconverter.platform;

/**
 * The character classes of XML 1.0 (fifth edition): valid characters, name characters and
 * namespace (NC) name characters.
 */
public class XMLChar
{
    public static boolean isValid(int c)
    {
        return c == 0x9 || c == 0xA || c == 0xD
            || (c >= 0x20 && c <= 0xD7FF)
            || (c >= 0xE000 && c <= 0xFFFD)
            || (c >= 0x10000 && c <= 0x10FFFF);
    }

    public static boolean isNameStart(int c)
    {
        return c == ':' || isNCNameStart(c);
    }

    public static boolean isName(int c)
    {
        return c == ':' || isNCName(c);
    }

    public static boolean isNCNameStart(int c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
            || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6)
            || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
            || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
            || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF)
            || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
            || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    public static boolean isNCName(int c)
    {
        return isNCNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9')
            || c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    public static boolean isValidName(String name)
    {
        // Each char is tested on its own, so a name holding a supplementary character fails,
        // because its surrogate halves match no range.
        if (name == null || name.length() == 0 || !isNameStart(name.charAt(0)))
            return false;
        for (int i = 1; i < name.length(); i++)
        {
            if (!isName(name.charAt(i)))
                return false;
        }
        return true;
    }

    /** The first char of the UTF-16 pair for a supplementary character */
    public static char highSurrogate(int c)
    {
        // Example: U+1F600 minus 0x10000 is 0xF600; its top ten bits, 0x3D, plus 0xD800 give
        // 0xD83D.
        return (char) (((c - 0x10000) >> 10) + 0xD800);
    }

    /** The second char of the UTF-16 pair for a supplementary character */
    public static char lowSurrogate(int c)
    {
        // For the same U+1F600, the low ten bits 0x200 plus 0xDC00 give 0xDE00.
        return (char) (((c - 0x10000) & 0x3FF) + 0xDC00);
    }
}
