/*
 * Describes one protocol known to AdapterMap: its adapter, license ID, dialects, URI properties
 * and file extensions. Instances come only from getProtocols, one per registered name. The
 * dialect, property and extension arrays are filled on first request under the instance lock and
 * then cached. Each getter returns a fresh copy of the cached array, so changes to the returned
 * array do not reach the cache. Equality is by name alone.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.Str;

public class Protocol extends Base {
  public static final String SEF_ENCODING = "cp1252";
  
  private AdapterBase m_adapter;
  private int m_licenseID;
  private Dialect[] m_dialects;
  private URIProperty[] m_uriProperties;
  private URIProperty[] m_schemaUriProperties;
  private String[] m_extensions;

  /**
   * Adapter and license ID are resolved once, at construction, from the protocol name.
   */
  private Protocol(String name) {
    m_name = name;
    m_adapter = AdapterMap.getAdapterInstance(name);
    m_licenseID = AdapterMap.getProtocolLicenseID(m_name);
  }
  
  public String getName() {
    return super.getName();
  }
  
  public boolean isLicensed() {
    return ConverterFactory.checkStatusQuiet(m_licenseID);
  }
   
  public int getLicenseID() {
    return m_licenseID;
  }
  
  public String toString() {
    return getName();
  }
  
  public boolean equals(Object obj) {
    return obj != null && obj instanceof Protocol && Str.eq(m_name, ((Protocol)obj).m_name);
  }

  public static Protocol[] getProtocols() {
    String[] names = AdapterMap.getProtocols();
    Protocol[] protocols = new Protocol[names.length];
    for (int i=0; i < names.length; i++) {
      protocols[i] = new Protocol(names[i]);
    }
    return protocols;
  }

  public Dialect[] getDialects() {
    synchronized(this) {
      if (m_dialects == null) {
        String names = m_adapter.getDialects();
        // A null dialect list from the adapter yields an empty array rather than null.
        if (names == null) {
          m_dialects = new Dialect[0];
        } else {
          // used counts the dialects built successfully; a name whose Dialect constructor throws
          // is skipped, and the array is trimmed afterwards, so for "A,B,C" with B failing the
          // result is [A, C].
          int used = 0;
          String[] split = Str.split(names, ',');
          m_dialects = new Dialect[split.length];
          for (int i=0; i < split.length; i++) {
            try { 
              m_dialects[used] = new Dialect(m_adapter, this, split[i]);
              used++;
            } catch (Exception e) {
            }
          }
          if (used < m_dialects.length) {
            Dialect[] old = m_dialects;
            m_dialects = new Dialect[used];
            System.arraycopy(old, 0, m_dialects, 0, used);
          }
        }
      }
    }
    Dialect clone[] = new Dialect[m_dialects.length];
    System.arraycopy(m_dialects, 0, clone, 0, m_dialects.length);
    return clone;
  }

  public URIProperty[] getURIProperties() {
    synchronized(this) {
      if (m_uriProperties == null) {
        m_uriProperties = URIPropertyMap.getProtocolURIProperties(getName());
      }
    }
    URIProperty[] clone = new URIProperty[m_uriProperties.length];
    System.arraycopy(m_uriProperties, 0, clone, 0, m_uriProperties.length);
    return clone;
  }

  public URIProperty[] getSchemaURIProperties() {
    synchronized(this) {
      if (m_schemaUriProperties == null) {
        // Schema properties are taken from getURIProperties, so they hold the same entries in a
        // separate copy.
        m_schemaUriProperties = getURIProperties();
      }
    }
    URIProperty[] clone = new URIProperty[m_schemaUriProperties.length];
    System.arraycopy(m_schemaUriProperties, 0, clone, 0, m_schemaUriProperties.length);
    return clone;
  }
  
  public String[] getExtensions() {
    synchronized(this) {
      if (m_extensions == null) {
        // The adapter's extension list is comma separated, and the split result is cached as is.
        m_extensions = Str.split(m_adapter.getExtensions(), ',');
      }
    }
    String[] clone = new String[m_extensions.length];
    System.arraycopy(m_extensions, 0, clone, 0, m_extensions.length);
    return clone;
  }
  

}
