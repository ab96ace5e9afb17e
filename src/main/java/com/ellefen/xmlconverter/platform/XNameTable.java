package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The <code>NameTable</code> is used to create and retain unique
 * strings used to specify names - element names, attribute names, namespace
 * names, et cetera. This produces a memory utilization that scales with the
 * number of different names use.
 */
public class XNameTable
{
    /**
     * Hash table map of each unique string to each other unique string.
     */
    private Map<String, String> m_unique = Collections.synchronizedMap(new HashMap<String, String>());
    
    /**
     * Contains a set of reserved words. If null contains no reserved words.
     */
    private Set<String> m_reserved = null;
    
    /**
     * Empty string directly referenced
     */
    private static final String Empty = "";
    
    /**
     * Creates a name table with the given comma-separated reserved words.
     */
    public XNameTable( String reserved )
    {
        // A null list leaves m_reserved null, so unreserve returns every name unchanged.
        if( reserved == null )
        	return;
        
        String r[] = Str.split(reserved, ',');
        
        for( String s : r )
        {
            s = s.trim();
            
            // Blank entries, as in "a,,b" or a trailing comma, are skipped after trimming.
            if( s.length() == 0 )
                continue;
	        
	        if( m_reserved == null )
	            m_reserved = Collections.synchronizedSet(new HashSet<String>());
	        
          	m_reserved.add(s);
        }
    }
    
    /**
     * Unreserves the given name (if reserved) and returns the
     * adjusted name. 
     * 
     * @param name			Reserved name to be adjusted.
     * @return				Adjusted reserved word.
     */
    private String unreserve( String name )
    {
        // A reserved name gets an 'X' suffix, so reserved "class" becomes "classX".
        if( m_reserved != null && m_reserved.contains(name) )
            return name + 'X';
        
        return name;
    }
    
    /**
     * Interns the given string as a unique name and returns the
     * unique string (which may be the string parameter or a previous
     * copy of the string). If a unique string is returned it is
     * thread-safe.
     * 
     * @param name  Token which is to be interned.
     * @return      Interned token which may be a copy of the token.
     * 
     * @see java.lang.String#intern()
     */
    public String internString( String name )
    {
        if( name == null )
            throw new NullPointerException("Cannot have a null name in a NameTable");
        
        // The empty string is never stored and always maps to the shared Empty constant.
        if( name.length() == 0 )
            return Empty;
        
        String unique = m_unique.get(name);
        
        if( unique == null )
        {
            unique = unreserve(name);
            // The map is keyed by the given name, so a later lookup of the same name returns the
            // unreserved form.
            m_unique.put(name,unique);
        }
        
        return unique;
    }
    
    /**
     * Interns the given character string as a unique name and returns the
     * unique string (which may be the string parameter or a previous
     * copy of the string). If a unique string is returned it is
     * thread-safe.
     * 
     * @param buffer  Buffer containing the token that is to be interned.
     * @param offset  Char offset into the buffer of the token.
     * @param length  Number of char in the buffer to be interned as a token.
     * @return        Interned token which may be a copy of the token.
     * 
     * @see java.lang.String#intern()
     */
    public String internString( char[] buffer, int offset, int length )
    {
        if( buffer == null )
            throw new NullPointerException("Cannot have a null name in a NameTable");
        
        if( length == 0 )
            return Empty;
         
        // Copies the slice so the caller's buffer can be reused; offset and length must lie within
        // the buffer.
        String name = new String(buffer,offset,length);
        String unique = m_unique.get(name);
         
        if( unique == null )
        {
            unique = unreserve(name);
            m_unique.put(name,unique);
        }
        
        return unique;
    } 
    
    /**
     * Gets the string stored in the name table.
     * 
     * @param name	Name which is hopefully in the hash map.
     * @return		String stored in the hash map; null if not found.
     */
    public String getNCName( String name )
    {
        if( name == null )
            throw new NullPointerException("Cannot have a null name in a NameTable");
        
        if( name.length() == 0 )
            return Empty;
        
        return m_unique.get(name);
    }
    
    /**
     * Gets the string stored in the name table.
     * 
     * @param buffer  Buffer containing the token that is to be looked up.
     * @param offset  Char offset into the buffer of the token.
     * @param length  Number of char in the buffer making up the token.
     * @return        String stored in the hash map; null if not found.
     */
    public String getNCName( char[] buffer, int offset, int length )
    {
        if( buffer == null )
            throw new NullPointerException("Cannot have a null name in a NameTable");
        
        if( length == 0 )
            return Empty;
         
        String name = new String(buffer,offset,length);
        
        return m_unique.get(name);
    } 
    
    /**
     * Fixes the given string to qualify as an XML NCName. This means the
     * string cannot be (or contain) a blank string.
     * 
     * @param ncname        Name to be fixed if necessary.
     * @return              Return string; may be a copy of ncname.
     */
    public String fixNCName( String ncname )
    {
        // A null or empty name becomes "field" before lookup and fixing.
        if( ncname == null || ncname.length() == 0 )
            ncname = "field";
        
        if( m_unique != null )
        {
            // A cached result from an earlier call is returned directly, so each input is fixed
            // only once.
            String find = m_unique.get(ncname);
            
            if( find != null )
                return find;
        }
        
        // Convert all invalid characters to _xFFFF_ pattern.
        StrBuilder sb = new StrBuilder(100);
        
        // Names beginning "xml" in any case, longer than three chars, get the "_xFFFF_" prefix, so
        // "xmlData" becomes "_xFFFF_xmlData".
        if( ncname.length() > 3
        	&& (ncname.charAt(0) == 'x' || ncname.charAt(0) == 'X')
        	&& (ncname.charAt(1) == 'm' || ncname.charAt(1) == 'M') 
        	&& (ncname.charAt(2) == 'l' || ncname.charAt(2) == 'L') )
        	sb.append("_xFFFF_");
        
        for( int i = 0 ; i<ncname.length() ; i++ )
        {
            char c = ncname.charAt(i);
            
            if( c == ' ' )
                c = '_';
            
            // Colons are always escaped; the first char must be an NCName start char unless it is
            // '_', later chars any NCName char.
            if( c == ':'
                || ((c != '_' && (i == 0)) && !XMLChar.isNCNameStart(c))
                || (i > 0 && !XMLChar.isNCName(c)) )
            {
                // Writes the char as four hex digits, so ':' (0x3A) becomes "_x003A_"; spaces were
                // already turned into '_'.
                char ch1 = "0123456789ABCDEF".charAt((c & 0xf000) >> 12);
                char ch2 = "0123456789ABCDEF".charAt((c & 0x0f00) >> 8);
                char ch3 = "0123456789ABCDEF".charAt((c & 0x00f0) >> 4);
                char ch4 = "0123456789ABCDEF".charAt(c & 0x000f);
                sb.append("_x");
                sb.append(ch1);sb.append(ch2);sb.append(ch3);sb.append(ch4);
                sb.append('_');
            }
            else
                sb.append(c);
        }
        
        String find = unreserve(sb.toString());
        
        // Caches the raw input against the fixed result, so lookups use the caller's form.
        if( m_unique != null )
            m_unique.put(ncname,find);
        
        return find;
    }
    
    /**
     * Fixes the given string to qualify as an XML NCName. This means the
     * string cannot be (or contain) a blank string.
     * 
     * @param ncname        Name to be fixed if necessary.
     * @return              Return string; may be a copy of ncname.
     */
    public String fixNCName( char[] ncname, int offset, int length )
    {
        if( ncname == null || length == 0 )
            return fixNCName("field");
        
        String name = null;
        
        // The slice is copied only for the cache lookup and later as the cache key.
        if( m_unique != null )
        {
        	name = new String(ncname,offset,length);
            String find = m_unique.get(name);
            
            if( find != null )
                return find;
        }
        
        // Convert all invalid characters to _xFFFF_ pattern.
        StrBuilder sb = new StrBuilder(100);
        
        // This needs at least four chars from offset, so the three index reads stay within the
        // token.
        if( length > 3
        	&& (ncname[offset] == 'x' || ncname[offset] == 'X')
        	&& (ncname[offset+1] == 'm' || ncname[offset+1] == 'M') 
        	&& (ncname[offset+2] == 'l' || ncname[offset+2] == 'L') )
        	sb.append("_xFFFF_");
        
        for( int i = 0 ; i<length ; i++ )
        {
            char c = ncname[offset+i];
            
            if( c == ' ' )
                c = '_';
            
            if( c == ':'
                || ((c != '_' && (i == 0)) && !XMLChar.isNCNameStart(c))
                || (i > 0 && !XMLChar.isNCName(c)) )
            {
                char ch1 = "0123456789ABCDEF".charAt((c & 0xf000) >> 12);
                char ch2 = "0123456789ABCDEF".charAt((c & 0x0f00) >> 8);
                char ch3 = "0123456789ABCDEF".charAt((c & 0x00f0) >> 4);
                char ch4 = "0123456789ABCDEF".charAt(c & 0x000f);
                sb.append("_x");
                sb.append(ch1);sb.append(ch2);sb.append(ch3);sb.append(ch4);
                sb.append('_');
            }
            else
                sb.append(c);
        }
        
        String find = unreserve(sb.toString());
        
        if( m_unique != null )
            m_unique.put(name,find);
        
        return find;
    }
    
    /**
     * Accepts a string containing an EDI identifier and fixes it if necessary
     * to make into an NCName.
     * 
     * @param ediname	Name to be fixed.
     * @return			New name fixed.
     */
    public String fixEDIName( String ediname )
    {
        // Unlike fixNCName, an empty name returns "field" without caching it.
        if( ediname == null || ediname.length() == 0 )
            return "field";
        
        // Get the hash map mapped name if available.
        
        if( m_unique != null )
        {
            String find = m_unique.get(ediname);
            
            if( find != null )
                return find;
        }
        
        char c = ediname.charAt(0);
        int z = ediname.length();
        
        StrBuilder sb = new StrBuilder();
        
        // A leading "xml" or a first char that is not an ASCII letter or '_' gets a '_' prefix, so
        // "9A" becomes "_9A".
        if( z > 3 && (c == 'x' || c == 'X') && (ediname.charAt(1) == 'm' || ediname.charAt(1) == 'M') && (ediname.charAt(2) == 'l' || ediname.charAt(2) == 'L') )
            sb.append('_');
        else if( (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '_' )
            sb.append('_');
        
        // uc marks a word start: the next letter is upper-cased. Before any dash every letter
        // keeps this rule, so "ab" becomes "AB"; after a dash only the first letter of a word
        // stays upper, so "-ab" becomes "-Ab".
        boolean uc = true;
        boolean dash = false; // Set once a dash has been seen
        
        for( int i=0;i<z;i++ )
        {
            c = ediname.charAt(i);
        
            if( c >= 'A' && c <= 'Z' )
            {
                if( uc == false && dash )
                    sb.append((char)('a' + (c - 'A')));
                else
                    sb.append(c);
                
                uc = false;
            }
            else if( c >= 'a' && c <= 'z' )
            {
                if( uc == false && dash )
                    sb.append(c);
                else
                    sb.append((char)('A' + (c - 'a')));
                
                uc = false;
            }
            else if( c == '~' && i < (z-1) && ediname.charAt(i+1) >= 'A' && ediname.charAt(i+1) <= 'Z' )
                sb.append(ediname.charAt(++i)); // Tilde keeps the following capital letter as is
            else if( c >= '0' && c <= '9' )
            {
                sb.append(c);
                uc = true;
            }
            else if( c == '_' || (dash == false && c == '.') )
            {
                sb.append(c); // Underscore, or dot before any dash
                uc = true;
            }
            else if( c == '-' )
            {
                sb.append(c);
                uc = true;
                dash = true;
            }
            else if( c == '\'' )
            {
                // Apostrophe is dropped.
            }
            else
            {
                uc = true; // Treat illegal character as if it were a space
            }
        }
        
        // The cache key is the raw EDI name, so repeated calls return the same fixed string.
        String find = unreserve(sb.toString());
        
        if( m_unique != null )
            m_unique.put(ediname,find);
        
        return find;
    }
}
