/*
 * Supplies shared behaviour for version-information objects. By default, internal and external
 * version strings are the same, and interactive mode is not supported. Most getters are derived
 * from four accessors that subclasses provide: body version, header version, body code-list
 * version and header code-list version. formatErrorMessage appends a "  Version: " section to a
 * caller's buffer, made of semicolon-separated syntax, codelist, message and agency parts, and
 * rolls the buffer back when no part is present. toString delegates to getVersionKey.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * <p/>
 * Base class for version information objects.
 */
public abstract class VersionBase implements VersionInfo {
    /**
     * No-arguments (default) constructor.
     */
    public VersionBase() {
    }

    /**
     * Because VersionInfo extends Cloneable, Object.clone does not throw here; the catch only
     * turns the checked exception into an unchecked error.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalConverterError("Error in clone chain.", e);
        }
    }

    public String toString() {
        StrBuilder buf = new StrBuilder();
        getVersionKey(buf);
        return buf.toString();
    }

    // --------------------------------------------------------------------------
    // Overrideable methods
    // --------------------------------------------------------------------------

    public String intToExt(String version) {
        return version;
    }

    public String extToInt(String version) {
        return version;
    }

    public boolean supportsInteractive() {
        return false;
    }

    // --------------------------------------------------------------------------
    // Concrete methods
    // --------------------------------------------------------------------------

    public boolean formatErrorMessage(Dialect dialect, StrBuilder sb) {
        // Save starting value
        int initialLen = sb.length();
        // Start the version section
        sb.append("  Version: ");
        // Length right after the section header
        int startLen = sb.length();

        // Syntax versions
        String v = empty(getSyntaxVersion());
        // empty() maps blank values to null, so each part below is skipped when its source is
        // empty; the base getSyntaxRelease returns "" and therefore counts as absent.
        String r = empty(getSyntaxRelease());
        if (v != null || r != null) {
            sb.append("syntax=");
            if (v != null) {
                sb.append(v);
            }
            // Release "0" is dropped: version 4 with release 0 gives "syntax=4", while release 1
            // gives "syntax=4/1"; a release with no version gives "syntax=/1".
            if (r != null && !r.equals("0")) {
                sb.append('/');
                sb.append(r);
            }
        }

        // Code list versions
        v = empty(getCodeListVersion());
        r = empty(getSystemVersion());
        if (v != null || r != null) {
            // A separator is written only when an earlier part was already appended, which is
            // detected by the buffer having grown past startLen.
            if (sb.length() > startLen) {
                sb.append(';');
            }
            sb.append("codelist=");
            // Code list "A" with system "B" gives "codelist=A/B", and code list "A" alone leaves a
            // trailing slash: "codelist=A/".
            if (v != null) {
                sb.append(v);
                sb.append('/');
            }
            if (r != null) {
                sb.append(r);
            }
        }

        // Message version
        v = empty(getExternalVersion());
        if (v != null) {
            if (sb.length() > startLen) {
                sb.append(';');
            }
            sb.append("message=").append(v);
        }

        // Controlling agency
        v = empty(dialect.getControllingAgency());
        // The agency is read from the dialect argument, not from this object's own
        // getControllingAgency.
        if (v != null) {
            if (sb.length() > startLen) {
                sb.append(';');
            }
            sb.append("agency=");
            sb.append(v);
        }

        // Did we get any complete elements?
        if (sb.length() == startLen) {
            // Nope, put back starting value of buffer
            sb.setLength(initialLen);
            // Truncating to initialLen also removes the "  Version: " header, so the buffer is
            // left unchanged whenever false is returned.
            return false;
        }

        // Yep, report success
        return true;
    }

    private static String empty(String s) {
        return AdapterHelpers.isEmpty(s) ? null : s;
    }

    // --------------------------------------------------------------------------
    // Implemented interface methods
    // --------------------------------------------------------------------------

    public String getExternalHeaderVersion() {
        return intToExt(getIntHeadVersion());
    }

    public String getExternalVersion() {
        return intToExt(getInternalVersion());
    }

    /**
     * The body version wins; an empty body version falls back to the header version, which may
     * itself be empty.
     */
    public String getInternalVersion() {
        String ret = getIntBodyVersion();
        if (AdapterHelpers.isEmpty(ret)) {
            ret = getIntHeadVersion();
        }
        return ret;
    }

    public String getControllingAgency() {
        return null;
    }

    public String getSyntaxVersion() {
        return null;
    }

    /**
     * Returns an empty string rather than null; formatErrorMessage treats both as absent.
     */
    public String getSyntaxRelease() {
        return "";
    }

    public String getMessageVersion() {
        return getIntBodyVersion();
    }

    public String getMessageRelease() {
        return "";
    }

    public String getTTTableVersion() {
        return getInternalVersion();
    }

    public String getSystemVersion() {
        return getIntHeadCodeListVersion();
    }

    public String getCodeListVersion() {
        return getIntBodyCodeListVersion();
    }

}
