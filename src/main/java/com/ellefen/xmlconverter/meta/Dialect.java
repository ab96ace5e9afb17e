package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.Str;

/**
This class represents an EDI dialect.
*/
public class Dialect extends Base
{
    private Protocol              m_protocol;
    private int                   m_licenseID;
    private com.ellefen.xmlconverter.adapter.edi.Dialect m_dialectInstance;
    private Version[]             m_versions;
    private URIProperty[]         m_uriProperties;
    private URIProperty[]         m_schemaUriProperties;
    private String[]              m_extensions;

    public Dialect(AdapterBase adapter, Protocol protocol, String dialect)
        throws Exception
    {
        m_protocol = protocol;
        // m_name is set before the license lookup on the next line because that lookup is keyed by
        // it; both lookups use the same dialect name.
        m_name = dialect;
        m_licenseID = AdapterMap.getDialectLicenseID(m_name);
        m_dialectInstance = AdapterMap.getDialectInstance(dialect);
    }

    /**
    Get the protocol. This identifies the group of dialects to which this dialect
    belongs.
    */
    public Protocol getProtocol()
    {
        return m_protocol;
    }

    /**
    Get the name of the dialect.
    @return The internal name of the dialect.
    */
    public String getName()
    {
        return super.getName();
    }

    /**
    Query the license status of the dialect.
    */
    public boolean isLicensed()
    {
        return ConverterFactory.checkStatusQuiet(m_licenseID);
    }

    /**
    Query the license identifier of the dialect.
    @return The license id.
    */
    public int getLicenseID()
    {
        return m_licenseID;
    }

    /**
    Does this dialect support interactive conversion mode?
    @return
        <CODE>true</CODE> if supports interactive mode conversion.
    */
    public boolean supportsInteractive()
    {
        return m_dialectInstance.supportsInteractive();
    }

    /**
    Test for <CODE>Dialect</CODE> equality.
    */
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Dialect)
        {
            Dialect that = (Dialect) obj;
            return Str.eq(this.getProtocol(), that.getProtocol()) &&
                Str.eq(this.getName(), that.getName());
        }
        return false;
    }

    /**
    Get <CODE>Dialect</CODE> as String text.
    @return Dialect name.
    */
    public String toString()
    {
        return this.getName();
    }

    com.ellefen.xmlconverter.adapter.edi.Dialect getDialectInstance()
    {
        return m_dialectInstance;
    }

    /**
    Get the versions provided by the dialect.
    */
    public Version[] getVersions()
    {
        // Each call returns a fresh copy, so callers can reorder or overwrite the array without
        // touching the cached versions.
        Version[] cloned = new Version[getVersionsImpl().length];
        System.arraycopy(getVersionsImpl(), 0, cloned, 0, cloned.length);
        return cloned;
    }

    /**
     * Returns the first version whose name matches exactly, or null if there is none; a null name
     * also gives null, because equals(null) is false.
     */
    public Version getVersion(String name)
    {
        for (Version v : getVersionsImpl())
        {
            if (v.getName().equals(name))
            {
                return v;
            }
        }
        return null;
    }

    /**
     * Builds the list once, on first use; synchronized so concurrent first calls cannot build two
     * arrays. An input of "a,b" gives two Version objects, in list order.
     */
    private synchronized Version[] getVersionsImpl()
    {
        if (m_versions == null)
        {
            String[] versions = Str.split(getDialectInstance().getVersions(), ',');
            m_versions = new Version[versions.length];
            for (int i = 0; i < versions.length; i++)
            {
                m_versions[i] = new Version(this, versions[i]);
            }
        }
        return m_versions;
    }

    /**
    Get the properties used in a URIString.
    @return
        An array of <CODE>URIProperty</CODE>.
    */
    public URIProperty[] getURIProperties()
    {
        // This lazy load is not synchronized, so two threads may both fetch the map; each fetch
        // fills the field with an equivalent array.
        if (m_uriProperties == null)
        {
            m_uriProperties = URIPropertyMap.getDialectURIProperties(m_protocol.getName(), getName());
        }
        URIProperty[] cloned = new URIProperty[m_uriProperties.length];
        System.arraycopy(m_uriProperties, 0, cloned, 0, m_uriProperties.length);
        return cloned;
    }

    /**
    Get the properties used in a URIString for schema (XSD) generation. These
    are the same properties as returned from {@link #getURIProperties}.
    @return
        An array of <CODE>URIProperty</CODE>.
    */
    public URIProperty[] getSchemaURIProperties()
    {
        // The cached array is shared, so callers only ever see a copy of it.
        synchronized (this)
        {
            if (m_schemaUriProperties == null)
            {
                // Filled from getURIProperties, which already returns a copy, so this cache does
                // not share an array with m_uriProperties.
                m_schemaUriProperties = getURIProperties();
            }
        }
        URIProperty[] cloned = new URIProperty[m_schemaUriProperties.length];
        System.arraycopy(m_schemaUriProperties, 0, cloned, 0, m_schemaUriProperties.length);
        return cloned;
    }

    /**
    Get the extensions associated with the dialect.
    @return
        An array of <CODE>String</CODE>s, one per extension.
    */
    public String[] getExtensions()
    {
        synchronized (this)
        {
            if (m_extensions == null)
            {
                // Split on commas, for example "edi,txt" gives two entries; the result is cached
                // for later calls.
                m_extensions = Str.split(m_dialectInstance.getExtensions(), ',');
            }
        }
        String[] cloned = new String[m_extensions.length];
        System.arraycopy(m_extensions, 0, cloned, 0, m_extensions.length);
        return cloned;
    }

    /**
     * Each entry is one family, with member names separated by commas; a dialect belongs to the
     * first entry that lists its name.
     */
    private static final String[] m_families =
    {
        "AHM780",
        "AL3",
        "CARGO",
        "GENERIC",
        "EDIFACT,EANCOM,EDIGAS,IATA,NCPDP",
        "HL7",
        "TRADACOMS",
        "X12,HIPAA",
        "TELCO",
    };
    
    private Dialect[] m_relatives = null;

    /*
    Get a list of <code>Dialect</code>s that are related. For the
    purposes of this method, the following are deemed related:
    <PRE>
       AHM780
       AL3
       CARGO
       GENERIC
       EDIFACT EANCOM EDIGAS IATA NCPDP
       HL7
       TRADACOMS
       X12 HIPAA
       TELCO
    </PRE>
    */
    public Dialect[] getRelatedDialects()
    {
        synchronized (this)
        {
            if (m_relatives == null)
            {
                Dialect[] all = m_protocol.getDialects();
                int spot = 0;
                for (String family : m_families)
                {
                    if (Str.in(family, m_name, ','))
                    {
                        // The array is sized to the number of family members, so "X12,HIPAA" gives
                        // 2 slots. If the protocol does not return every member, the trailing
                        // slots stay null.
                        m_relatives = new Dialect [Str.countChars(family, ',')+1];
                        for (Dialect d : all)
                        {
                            if (Str.in(family, d.getName(), ','))
                            {
                                m_relatives[spot++] = d;
                            }
                        }
                        // Stop at the first matching family. If the dialect is in no family,
                        // m_relatives stays null, null is returned, and the search runs again on
                        // the next call.
                        break;
                    }
                }
            }
        }
        return m_relatives;
    }

    /**
    Is this a valid message name for the dialect?
    @param name
        Name to check.
    @return
        <CODE>true</CODE> if the dialect accepts this name.
    */
    public boolean isValidMessageName(String name)
    {
        return m_dialectInstance.isValidMessageName(name);
    }

    /**
    Get all the data types known by the dialect.
    @return
        An array of <CODE>DataType</CODE>.
    */
    public DataType[] getDataTypes()
    {
        return m_dialectInstance.getDataTypes();
    }
}
