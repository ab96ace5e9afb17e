/*
 * Supplies the CARGO dialect's fixed settings to the shared dialect machinery through one shared
 * instance: code 'C', name "CARGO", zero tag digits, its data types, address creation and
 * element-name formatting.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class CargoHelper extends DialectHelper
{
    // STATE
    private static final CargoHelper INSTANCE = new CargoHelper();

    // LIFECYCLE
    protected CargoHelper()
    {
    }

    public static CargoHelper getInstance()
    {
        return INSTANCE;
    }

    // DialectHelper METHODS

    @Override
    protected char getCode()
    {
        return 'C';
    }

    @Override
    protected String getName()
    {
        return "CARGO";
    }

    @Override
    protected int getTagDigits()
    {
        return 0;
    }

    @Override
    public Address createAddress( int pos, int rep1, int sub, int rep2, int tri)
    {
        // Only the position, the subfield and the first repetition are kept in the address; rep2
        // and tri are ignored.
        return new CargoAddress( pos, sub, rep1);
    }

    @Override
    public DataType[] getDataTypes()
    {
        return CargoDataType.values();
    }

    /**
     * Builds the same dotted form that the handler's tag parser reads. For example, ("ABC", 3, 2,
     * t) gives ABC.3.2, a subfield of 0 gives ABC.3, and a position of 0 gives ABC whatever the
     * subfield; tri is never used.
     */
    @Override
    public String composeName( String segment, int pos, int sub, int tri)
    {
        StrBuilder sb = new StrBuilder();
        sb.append( segment);

        if (pos > 0)
        {
            sb.append( '.');
            sb.append( pos);

            if (sub > 0)
            {
                sb.append( '.');
                sb.append( sub);
            }
        }

        return sb.toString();
    }

}
