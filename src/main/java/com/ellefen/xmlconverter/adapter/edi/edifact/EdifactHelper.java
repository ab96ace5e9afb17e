package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.utilities.Bag;

import java.io.IOException;

/**
 * Edifact dialect helper
 */
public class EdifactHelper extends EdifactHelperBase {
    private static final EdifactHelper INSTANCE = new EdifactHelper();

    /**
     * Instance is normally accessed by getInstance.
     */
    protected EdifactHelper() {}

    /**
     * Obtain an instance of the edifact helper
     *
     * @return  instance
     */
    public static EdifactHelper getInstance() {
        return INSTANCE;
    }

    /**
     * get dialect code character 'E'
     */
    protected char getCode() {
        return 'E';
    }

    /**
     * get dialect name "EDIFACT"
     */
    protected String getName() {
        return "EDIFACT";
    }

    /**
     * Create an address instance 
     * 
     * @param pos position
     * @param rep1 repetition of primary object
     * @param sub sub-position
     * @param rep2 repetition of secondary object
     * @param tri unused
     * 
     * @return newly created address
     */
    public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
        // rep2 and tri are dropped; a standard address keeps only position, sub-position and the
        // first repetition.
        return new StandardAddress(pos, sub, rep1);
    }

    /**
     * get EDIFACT data types 
     * 
     * @return array of EDIFACT data types
     */
    public DataType[] getDataTypes() {
        return EdifactDataType.values();
    }

    /**
     * get a table from the PDS 
     * 
     * @param code e.g. 0007 or 4465
     * @param repos repository connection
     * @return table as Bag
     * @exception IOException on I/O failure
     */
    protected Bag getTableFromPDS(String code, RepositoryConnection repos) throws IOException {
        // Element or code list
        Bag bag = super.getTableFromPDS(code, repos);

        // When no element or code list is found, the versioned "ETH" code list table is searched.
        // The header code list version is preferred, with the body version used when the header
        // one is null.
        if (bag == null) {
            // Fall back to the versioned code list table, preferring the header code list version
            String version = repos.getIntHeadCodeListVersion();
            if (version == null)
                version = repos.getIntBodyCodeListVersion();
            bag = searchForVersionedCodeListTable(version, code, "ETH");
        }
        return bag;
    }

    /**
     * Decode a value. Asks the super class to decode the
     * value first. If that fails for element 0007 with value ZZ,
     * retries the lookup with ZZZ.
     *
     * @param code Element code
     * @param raw Raw (unprocessed) value
     * @param repos Repository connection
     * @return Decoded value
     * @throws IOException if repository error
     */
    public Object decodeValue(String code, String raw, RepositoryConnection repos) throws IOException {
        Object o = super.decodeValue(code, raw, repos);

        if (o != null) {
            // Done
        } else if ("0007".equals(code) && "ZZ".equals(raw))
            o = super.decodeValue(code, "ZZZ", repos);

        return o;
    }
}
