/*
 * Declares the contract for version data taken from EDI interchanges: body and header versions,
 * code-list versions, conversion between internal and external version strings, and derived
 * syntax, message and translation-table versions.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * <p/>
 * EDI version information interface.  VersionInfo objects encapsulate version
 * information from EDI interchanges.
 */
public interface VersionInfo extends Cloneable {
    public void getVersionKey(StrBuilder buf);

    public boolean formatErrorMessage(Dialect dialect, StrBuilder buf);

    public void reset();

    /**
     * Redeclared as public so a VersionInfo can be copied without a cast; VersionBase implements
     * it through Object.clone.
     */
    public Object clone();

    public String intToExt(String version);

    public String extToInt(String version);

    public String getIntBodyVersion();

    public String getIntHeadVersion();

    public String getIntBodyCodeListVersion();

    public String getIntHeadCodeListVersion();

    public String getExternalVersion();

    public void setExternalVersion(String version, String release);

    public boolean supportsInteractive();

    public String getTTTableVersion();

    public String getControllingAgency();

    public String getSyntaxVersion();

    public String getSyntaxRelease();

    public String getMessageVersion();

    public String getMessageRelease();

    public String getExternalHeaderVersion();

    public String getInternalVersion();
}
