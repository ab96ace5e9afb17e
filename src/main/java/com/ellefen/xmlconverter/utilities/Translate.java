/*
 * Looks up localized message text by key and fills in numbered placeholders. The first lookup
 * parses an XML resource file from the class path with a SAX reader. It keeps each text element
 * whose language matches the current one, or English as a fallback, in a shared static map, and
 * setLanguage() drops that map. A loading failure is stored rather than thrown, and lookups then
 * return a diagnostic message naming the key, language and cause. substitute() handles the
 * placeholders and escapes for both format() and the msgd() methods.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An internalization helper class to get text in the correct language.
 **/
public class Translate {
    private static final String FILENAME = "com/ellefen/xmlconverter/utilities/resources.xml";
    private static String s_language = "en";
    private static HashMap<String, String> s_resources = null;
    private static Exception s_exception = null;

    static {
        // An empty language from the default locale falls back to English.
        s_language = Locale.getDefault().getLanguage();
        if (s_language.length() == 0) {
            s_language = "en";
        }
    }

    /**
     * constructor.
     */
    protected Translate () {
    }

    /**
     * Never returns null. A missing key or a failed load yields a diagnostic text, and with args
     * it ends in placeholders such as " arg0=%1 arg1=%2", so format() still shows the arguments
     * that were passed.
     */
    private static String getFormat (String key, String[] args) {
        if (key == null) {
            key = "null";
        }
        Exception exception = null;
        String f = null;
        try {
            loadResources();
            f = s_resources.get(key);
        } catch (Exception e) {
            exception = e;
        }

        if (exception == null) {
            // If the exception was set by loadResource(), record it.
            exception = s_exception;
        }
        if (f == null) {
            f = "Unable to find a String resource: key="+key+" for language "+s_language;
            if (args != null) {
                for (int i=0; i<args.length; i++) {
                    f += " arg"+i+"=%"+(i+1);
                }
            }
            if (exception != null) {
                f += "\nCaused by:\n"+exception.toString();
            }
        }
        return f;
    }

    /**
     * Set the language to return message formatting in.
     * @param language the resulting language, which should correspond to a xml:lang property setting in FILENAME.
     */
    public static void setLanguage (String language) {
        // Clearing the map makes the next lookup build it again for the new language, provided no
        // earlier load failure is recorded in s_exception.
        s_language = language;
        s_resources = null;
    }

    /**
     * @return the current language to return formatting in.
     */
    public static String getLanguage () {
        return s_language;
    }

    /**
     * @param key the key to lookup
     * @return the human readable string associated with key in the current language (see setLanguage())
     * @see #getLanguage()
     */
    public static String format (String key) {
        return getFormat(key, null);
    }

    /**
     * @param key the key to lookup
     * @param args the arguments to replace in the string
     * @return the human readable string associated with key in the current language (see setLanguage()) after replacing %1..%9 with args[0..8]
     * @see #getLanguage()
     */
    public static String format (String key, String... args) {
        return substitute(getFormat(key, args), args);
    }

    /**
     * Scans the format once. '%' followed by digit d inserts args[d-1], or "null" when there are
     * too few args; '%' followed by any other character inserts that character. A backslash
     * followed by n inserts the platform line separator, a doubled backslash inserts one
     * backslash, and a backslash with any other character drops both. A trailing '%' or backslash
     * is copied as is. For example, "%1 of %2%%" with the single argument "3" gives "3 of null%".
     */
    public static String substitute(String format, String... args) {
        StrBuilder sb = new StrBuilder(500);
        for (int i=0; i<format.length(); i++) {
            char c = format.charAt(i);
            if ((c != '%' && c != '\\') || i + 1 == format.length()) {
                sb.append(c);
            } else {
                boolean percent = c == '%';
                c = format.charAt(++i);
                if (percent) {
                    if (c >= '1' && c <= '9') {
                        int idx = c - '1';
                        sb.append(args.length > idx ? args[idx] : "null");
                    } else {
                        sb.append(c);
                    }
                } else {
                    switch (c) {
                    case 'n':
                        sb.append(System.getProperty("line.separator"));
                        break;
                    case '\\':
                        sb.append(c);
                        break;
                    }
                }
            }
        }

        return sb.toString();
    }

    public static String msgd(final String format) {
        return format;
    }

    public static String msgd(final String format, final String... args) {
        return substitute(format, args);
    }

    public static String msgd(final String format, final int obj1) {
        return substitute(format, makeString(obj1));
    }

    public static String makeString(final int intval) {
        return Integer.toString(intval);
    }

    /**
     * Synchronized so concurrent first lookups parse the file once. After a load, whether it
     * filled the map or recorded an exception, the non-null fields stop further attempts until
     * setLanguage() clears the map.
     */
    private static synchronized void loadResources() {
        if (s_resources == null && s_exception == null) {

            s_resources = new HashMap<String, String>(250);
            s_exception = loadResources(s_language, s_resources);
        }
    }

    /**
     * Reports problems by returning the exception instead of throwing, so getFormat() can put the
     * cause into its fallback text; returns null on success. The handler fills s_resources, which
     * is the same map the synchronized caller passes in as res.
     */
    private static Exception loadResources(String lang, HashMap<String, String> res) {
        InputStream inStream = null;
        boolean failed = true;
        try {
            inStream = Translate.class.getClassLoader().getResourceAsStream(FILENAME);
            if (inStream == null) {
                throw new IOException("Unable to find language resources because of missing or unreachable " + FILENAME);
            }
            XMLReader xr = FileHelpers.createXMLReader();
            InputSource input = new InputSource();
            input.setByteStream(inStream);
            input.setSystemId(FILENAME);
            xr.setContentHandler(new ResourceContentHandler(lang, s_resources));
            xr.parse(input);
            failed = false;
        } catch (Exception e) {
            return e;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        }
        if (failed) {
            return new RuntimeException("Unexpected failure during loading of " + FILENAME);
        }
        return null;
    }
    
    private static class ResourceContentHandler implements ContentHandler  {
        private String m_key = null;
        private StrBuilder m_sb = new StrBuilder(250);
        private HashMap<String, String> m_res;
        private String m_lang;
        
        public ResourceContentHandler(String lang, HashMap<String, String> resources) {
            m_lang = lang;
            m_res = resources;
        }

        /**
         * Only text elements are kept. An entry is taken when it has no xml:lang, matches the
         * chosen language, or is English for a key not yet stored. If the English text comes first
         * in the file, a later entry in the chosen language replaces it and endElement() prints
         * the duplicate-key warning.
         */
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (!localName.equals("text")) {
                return;
            }
            String lang = atts.getValue("xml:lang");
            String key = atts.getValue("key");
            if (lang == null || lang.equals(m_lang) || (lang.equals("en") && !m_res.containsKey(key))) {
                m_key = key;
            }
        }
        
        /**
         * Element text may arrive in several chunks, so it is appended until the element ends.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (m_key != null) {
                m_sb.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (m_key != null) {
                if (m_res.put(m_key, m_sb.toString()) != null) {
                    System.out.println("Warning: Duplicate key " + m_key + " in message table.");
                }
                m_key = null;
                // Resetting the buffer lets the next accepted element start empty.
                m_sb.setLength(0);
            }            
        }
        
        public void endPrefixMapping(String prefix) throws SAXException {
        }
        
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }
        
        public void processingInstruction(String target, String data) throws SAXException {
        }
        
        public void setDocumentLocator(Locator locator) {
        }
        
        public void skippedEntity(String name) throws SAXException {
        }
        
        public void startDocument() throws SAXException {
        }
        
        public void startPrefixMapping(String prefix, String uri) throws SAXException {            
        }
        
        public void endDocument() throws SAXException {
        }
    }
}
