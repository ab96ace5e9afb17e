package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.StandardVersion;

/**
 * Version holder for generic dialects; the internal version names the pseudo-dialect rather than a
 * standard release.
 */
public class GenericVersion extends StandardVersion
{
    public GenericVersion()
    {
        setInternalVersion ( "FLATFILE" );
    }

    /**
    *   Uses a pseudo-dialect name as the internal version:
    */
    GenericVersion ( String pseudoDialect )
    {
        setInternalVersion ( pseudoDialect );
    }
}
