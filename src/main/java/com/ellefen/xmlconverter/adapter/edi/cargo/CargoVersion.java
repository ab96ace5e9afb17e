/*
 * Resetting sets the external version to NIL; error messages gain a code list version line only
 * when a version other than NIL is known.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.StandardVersion;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Version for CARGO messages; the external version defaults to NIL.
 */
public class CargoVersion extends StandardVersion
{

    @Override
    public void reset()
    {
        this.setExternalVersion("NIL", null);
    }

    @Override
    public boolean formatErrorMessage(Dialect dialect, StrBuilder sb)
    {
        String v = getIntBodyCodeListVersion();
        // An empty version or NIL means there is no code list version, so nothing is appended and
        // false is returned.
        if (AdapterHelpers.isEmpty(v) || v.equals("NIL"))
        {
            return false;
        }
        else
        {
            sb.append("  Version: codelist=").append(v);
            return true;
        }
    }
}
