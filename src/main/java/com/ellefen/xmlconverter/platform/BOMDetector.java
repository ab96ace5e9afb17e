package com.ellefen.xmlconverter.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/*
 * Class for reading data streams with tricky BOM and/or non-utf8 data.  
 * Use this class where ever a Reader is required. 
 */
public class BOMDetector 
{
    private static boolean m_debug = false;

	private BOMDetector() 
	{
		// create only via static method
	}
	
	public static Reader getReader(InputStream is, String defaultEncoding) throws IOException
	{
        DetectorStream ds = new DetectorStream(is);
        String enc = ds.getEncoding();
        // A detected encoding wins; the default applies only when detection finds none.
        if (enc == null && defaultEncoding != null)
            enc = defaultEncoding;
        
        Reader r;
        if (enc == null)
        {
            r = new InputStreamReader(ds);
        }
        else if ("raw".equalsIgnoreCase(enc))
        {
            // "raw" and "ebcdic" match case-insensitively and use this package's own charsets.
            r = new InputStreamReader(ds, (new RawCharset()).newDecoder()); 
        }
        else if ("ebcdic".equalsIgnoreCase(enc))
        {
            r = new InputStreamReader(ds, (new EbcdicCharset()).newDecoder());
        }
        else
        {
            // An unknown name makes InputStreamReader throw UnsupportedEncodingException, an
            // IOException.
            r = new InputStreamReader(ds, enc);
        }
        
        return r;
	}
	
    static boolean getTestMode()
    {
        return m_debug;
    }
    
    static void setTestMode(boolean enable)
    {
        m_debug = enable;
    }
}
