/*
 * Groups dBase version codes, display names and field-type letter sets, where each TYPES string
 * holds one letter per allowed field type.
 */
package com.ellefen.xmlconverter.adapter.dbase;

public interface DbfConstants
{
    int	DBASE_II	    = 1;
    int	DBASE_III	    = 2;
    int DBASE_III_plus	= 3;
    int DBASE_IV	    = 4;
    int DBASE_V	    = 5;
    int DBASE_VII	    = 7;

    String NAME_II = "dBase II";
    String NAME_III = "dBase III";
    String NAME_III_plus = "dBase III+";
    String NAME_IV = "dBase IV";
    String NAME_V = "dBase V";
    String NAME_VII = "dBase VII";
    
    String TYPES_II = "CLN";
    String TYPES_III = "CDLMN";
    /**
     * dBase III+ shares dBase III's field types, reusing the same string.
     */
    String TYPES_III_plus = TYPES_III;
    String TYPES_IV = "CDFLMN";
    String TYPES_V = "BCDFGLMN";
}
