/*
 * Shares one RepositoryConnection among callers whose RepositoryKey yields the same string,
 * holding each connection softly so an unused one can be collected and rebuilt later.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.Dialect;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/*
 * edi - Decodes X12 documents, using schemas as custom decoders.
 * 
 * RepositoryConnectionCache - keeps static track of active RepositoryConnection objects.
 * 
 */
public class RepositoryConnectionCache
{
    private static HashMap<String, SoftReference<RepositoryConnection>>  s_RepositoryConnectionMap;

    private RepositoryConnectionCache()
    {
    }

    /**
     * Synchronized on the class, and creates the map on the first call. When no live connection
     * matches key.getString(), a new one is built from the dialect's helper, its version info and
     * its EDI extender, replacing any cleared entry.
     */
    public synchronized static RepositoryConnection getRepositoryConnection(RepositoryKey key,
            Dialect dialect)
    {
        if (s_RepositoryConnectionMap == null)
        {
            s_RepositoryConnectionMap = new HashMap<String, SoftReference<RepositoryConnection>>();
        }

        SoftReference<RepositoryConnection> ref = s_RepositoryConnectionMap.get(key.getString());
        if (ref != null)
        {
            RepositoryConnection ret = ref.get();
            if (ret != null)
            {
                return ret;
            }
        }

        RepositoryConnection ret = new RepositoryConnection(key, dialect.getDialectHelper(), dialect
                .getVersionInfo(), dialect.getEDI().getExtender());

        s_RepositoryConnectionMap.put(key.getString(), new SoftReference<RepositoryConnection>(ret));
        return ret;
    }
}
