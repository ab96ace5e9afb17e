package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterBase;

/**
 * An AdapterURL is of the form
 * [converter:{rel_path}?]{converter_spec|config_conv_path}[[?{param_part}]
 * 
 */
public class AdapterUrl extends StUrl {
    String m_configString; // as defined in the schema of the ConverterConfig
                           // XML

    String m_adapterPrefix; // The name with the colon and parms removed

    String m_adapterParms; // What comes after the ':'

    String m_tailString;

    boolean m_bHasResolvableConfigFile;

    StUrl m_configUrl;

    StUrl m_tailUrl;

    /**
     * Constructs an instance form a string, with no resolution context. Calls
     * super constructor.
     * 
     * @param urlString
     *            A string representation of an adapter resource identifier
     */
    public AdapterUrl(String urlString) {
        super(urlString);
    }

    /**
     * Constructs an instance from a string, using a base URI to resolve
     * relative URIs.
     * 
     * @param urlString
     *            a string representation of an adapter resource identifier
     * @param baseURI
     *            a string representation of the resolution context for relative
     *            URI (may be null)
     */
    public AdapterUrl(String urlString, String baseURI) {
        super(urlString, baseURI);
    }

    /**
     * Test for the term "converter:" or "adapter:" at the start of a string. The value of
     * this method is undefined if the input parameter is null.
     * 
     * @param urlString
     *            A string for which the caller wants to know if "converter:" or
     *            "adapter:" is at the beginning.
     * @return A Boolean indicating "converter:" or "adapter:" is found at the beginning.
     */
    public static boolean isConverter(String urlString) {
        // Throws NullPointerException on null input.
        return (urlString.startsWith("converter:") || urlString.startsWith("adapter:"));
    }

    @Override
    public String getProtocol() {
        return "converter";
    }

    @Override
    public String getLocalFilePath() {
        return null;
    }

    /**
     * This gives the class name - for the adapter or config converter instance
     * 
     * @return The class name returned has the adapter or ConfigConv package
     *         prefix - i.e., like com.ellefen.xmlconverter.adapter.simple.Line
     */
    public String getAdapterClassName() {
        if (m_bHasResolvableConfigFile)
            return getClassNameForConvFile(); // Just reuse existing method
        // When no config file is present, the prefix is mapped through AdapterMap, giving null for
        // a name that is not known.
        return getClassFromUrlName(m_adapterPrefix);
    }

    public String getConfigPart() {
        return m_configString;
    }

    public String getTailPart() {
        return m_tailString;
    }

    public StUrl getConfigUrl() {
        return m_configUrl;
    }

    public StUrl getTailUrl() {
        return m_tailUrl;
    }

    public boolean hasConfigUrl() {
        return m_bHasResolvableConfigFile;
    }

    public String getAdapterParms() {
        return m_adapterParms;
    }

    public String getAdapterPrefix() {
        return m_adapterPrefix;
    }

    @Override
    protected void resolveToCanonical(String urlString, String baseURI) {
        StringBuilder canonical;
        // Must run first; it fills the config, tail and prefix fields that the canonical form is
        // built from.
        getAdapterFields(urlString);
        canonical = new StringBuilder("converter:");
        // A config file or .conv path is resolved against baseURI; an adapter spec such as "csv:x"
        // is kept as written.
        if (m_bHasResolvableConfigFile) {
            m_configUrl = StUrl.newInstance(m_configString, baseURI);
            canonical.append(m_configUrl.getCanonical());
        } else
            canonical.append(m_configString);
        // The tail resolves as a URL of its own, so "converter:csv?in.txt" resolves "in.txt"
        // against baseURI.
        if (m_tailString != null) {
            m_tailUrl = StUrl.newInstance(m_tailString, baseURI);
            canonical.append('?').append(m_tailUrl.getCanonical());
        }
        setCanonical(canonical.toString());
    }

    private void getAdapterFields(String urlString) {
        m_bHasResolvableConfigFile = false;
        int offset = 0;

        // Skip to end of part that starts with "converter:"
        if (urlString.startsWith("converter:")) {
            offset = "converter:".length();
        } else if (urlString.startsWith("adapter:")) {
            offset = "adapter:".length();
        }

        // Skip past any slashes
        while (urlString.length() > offset && urlString.charAt(offset) == '/') {
            offset++;
        }
        // Find tail part
        int tailStart = urlString.indexOf('?', offset);
        m_tailString = null;
        if (tailStart >= 0) {
            m_configString = urlString.substring(offset, tailStart);
            // A trailing "?" with nothing after it leaves m_tailString null, not empty.
            tailStart++;
            if (tailStart < urlString.length())
                m_tailString = urlString.substring(tailStart);
        } else
            m_configString = urlString.substring(offset);
        // Sort out config part, completing configUrl object
        if (mayBeConvFile(m_configString)) { // file protocol or .conv
                                             // extension
            m_bHasResolvableConfigFile = true;
        } else {
            // Only the first colon splits, so "csv:a:b" gives the prefix "csv" and the parms
            // "a:b". With no colon, m_adapterParms is left as it was.
            m_bHasResolvableConfigFile = false;
            int colonLoc = m_configString.indexOf(':');
            if (colonLoc < 0)
                m_adapterPrefix = m_configString; // No colon - prefix is entire
                                                  // string
            else {
                m_adapterPrefix = m_configString.substring(0, colonLoc);
                m_adapterParms = m_configString.substring(colonLoc + 1);
            }
        }
    }

    private static boolean mayBeConvFile(String uri) {
        // This is a string test only; the file is not checked for existence.
        if (uri.startsWith("file:") || uri.endsWith(".conv"))
            return true;
        return false;
    }

    public static String getClassFromUrlName(String name) {
        return AdapterMap.getAdapterClassName(name);
    }

    public static String getClassNameForConvFile() {
        return AdapterMap.getAdapterClassName("converttoxml");
    }

    /** Is this a valid known name? */
    public static boolean IsValidAdapter(String name) {
        return (AdapterMap.getAdapterClassName(name) != null);
    }

    public boolean requiresBinaryResult() {
        AdapterBase adapter;
        // Uses the prefix, so for a config-file URL it is null and no adapter is made.
        adapter = AdapterMap.getAdapterInstance(m_adapterPrefix);
        if (adapter == null)
            return false;
        return adapter.requiresBinaryResult();
    }

}
