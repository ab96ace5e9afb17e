/*
 * Singleton DialectHelper for the TELCO dialect, reporting code 'N' and name "TELCO", creating
 * TelcoAddress objects and listing every TelcoDataType constant.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;

public class TelcoHelper extends DialectHelper {
    private static final TelcoHelper INSTANCE = new TelcoHelper();

    protected TelcoHelper() {
        // Singleton
    }

    public static TelcoHelper getInstance() {
        return INSTANCE;
    }

    @Override
    protected char getCode() {
        return 'N';
    }

    @Override
    protected String getName() {
        return "TELCO";
    }

    @Override
    public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
        // The address normalizes its arguments, so zero repetitions come back as 1 when the level
        // above is set.
        return new TelcoAddress(pos, rep1, sub, rep2, tri);
    }

    @Override
    public DataType[] getDataTypes() {
        return TelcoDataType.values();
    }
}
