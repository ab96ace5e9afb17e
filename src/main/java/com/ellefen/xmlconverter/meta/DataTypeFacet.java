/*
 * Names the facets a data type can carry, giving each a short key through toString(), a default
 * value and a display description. Fifteen facets default to a constant of the like-named option
 * enum in DataType, for example BASE to BASE.TEN. The rest default to a boxed primitive, a string
 * or null. getDefault() returns Object, so callers must cast to the exact boxed type each facet
 * uses.
 */
package com.ellefen.xmlconverter.meta;

/**
 * <pre>
 * DataTypeFacet
 * 
 *   Data type facet names, with their defaults and descriptions.
 * </pre>
 * 
 */
public enum DataTypeFacet {
	/**
	 * Each constant has its own body, so getClass() is an anonymous subclass and
	 * getDeclaringClass() gives DataTypeFacet, while switch, EnumSet and EnumMap still work by
	 * constant. All 42 toString() keys are distinct, so scanning values() maps a key back to at
	 * most one facet.
	 */
	AMPM         () { public String   toString   () {return "ampm" ; } public Object   getDefault() { return DataType.AMPM    .H24        ; } public String getDescription () { return "12/24 Hour Meridian Mode"; } },
	ARCH         () { public String   toString   () {return "arch" ; } public Object   getDefault() { return DataType.ARCH    .NBCD       ; } public String getDescription () { return "BCD Architecture"      ; } },
	/**
	 * The key "bad" differs from the constant name, as it does for most facets, so valueOf("bad")
	 * throws IllegalArgumentException, and lookups by key must compare toString().
	 */
	BADCHAR      () { public String   toString   () {return "bad"  ; } public Object   getDefault() { return DataType.BADCHAR .JAVA       ; } public String getDescription () { return "Invalid Character Handling"; } },
    BASE         () { public String   toString   () {return "base" ; } public Object   getDefault() { return DataType.BASE    .TEN        ; } public String getDescription () { return "Numeric Base"          ; } },
    /**
     * 80 autoboxes to Integer, so this default must be cast to Integer, not Long or Byte.
     */
    CENTURY      () { public String   toString   () {return "cent" ; } public Object   getDefault() { return            80                    ; } public String getDescription () { return "Century Cut-off"        ; } },
    DATEORD      () { public String   toString   () {return "dord" ; } public Object   getDefault() { return DataType.DATEORD .MDY        ; } public String getDescription () { return "Date Order"             ; } },
    DATEREP      () { public String   toString   () {return "drep" ; } public Object   getDefault() { return DataType.DATEREP .NUMERIC    ; } public String getDescription () { return "Date Representation"    ; } },
    DATESEP      () { public String   toString   () {return "dsep" ; } public Object   getDefault() { return         '\uffff'                 ; } public String getDescription () { return "Date Separator"         ; } },
    DECIMAL      () { public String   toString   () {return "dec"  ; } public Object   getDefault() { return         '\uffff'                 ; } public String getDescription () { return "Decimal Character"     ; } },
    /**
     * -1 autoboxes to Integer and is the only negative default in the enum.
     */
    DIGITS       () { public String   toString   () {return "ddig" ; } public Object   getDefault() { return           -1                     ; } public String getDescription () { return "Fractional Digits"     ; } },
    /**
     * DROP, ENCODING, FALSE, FORMAT, LPAD, MASC, NIL, RPAD, SAMPLE and TRUE default to null, so
     * callers must check for null before using these defaults.
     */
    DROP         () { public String   toString   () {return "drop" ; } public Object   getDefault() { return         (Object       )null       ; } public String getDescription () { return "Character to Drop"     ; } },
    ENCODING     () { public String   toString   () {return "enc"  ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "String Encoding"       ; } },
    EMIT         () { public String   toString   () {return "emit" ; } public Object   getDefault() { return DataType.EMIT    .SHOW_ALWAYS; } public String getDescription () { return "Zero Handling"         ; } },
    ENTITY       () { public String   toString   () {return "ent"  ; } public Object   getDefault() { return DataType.ENTITY  .NAMED        ; } public String getDescription () { return "Entity Output"          ; } },
    ESCAPE       () { public String   toString   () {return "esc"  ; } public Object   getDefault() { return DataType.ESCAPE  .NONE         ; } public String getDescription () { return "Escape/Entity Handling" ; } },
    /**
     * 0L autoboxes to Long, the only Long default here, so casting it to Integer throws
     * ClassCastException.
     */
    EPOCH        () { public String   toString   () {return "epoch"; } public Object   getDefault() { return                      0L         ; } public String getDescription () { return "Epoch Base"             ; } },
    FALSE        () { public String   toString   () {return "no"   ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "'False' Strings"        ; } },
    FOOTPRINT    () { public String   toString   () {return "foot" ; } public Object   getDefault() { return DataType.FOOTPRINT.VARIABLE     ; } public String getDescription () { return "Storage Length"        ; } },
    FORMAT       () { public String   toString   () {return "format"; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "Format"                ; } },
    LPAD         () { public String   toString   () {return "lpad" ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "Left Padding"           ; } },
    MASC         () { public String   toString   () {return "masc" ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "Type Mask"              ; } },
    MINUS        () { public String   toString   () {return "minus"; } public Object   getDefault() { return         '\uffff'                 ; } public String getDescription () { return "Minus Sign"             ; } },
    NEGATIVE     () { public String   toString   () {return "neg"  ; } public Object   getDefault() { return         '\uffff'                 ; } public String getDescription () { return "'Negative' BCD Marker" ; } },
    NIL          () { public String   toString   () {return "nil"  ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "'Nil' Strings"          ; } },
    NORMAL       () { public String   toString   () {return "norm" ; } public Object   getDefault() { return DataType.NORMAL  .SPACE        ; } public String getDescription () { return "Normalization"         ; } },
    NUXI         () { public String   toString   () {return "nuxi" ; } public Object   getDefault() { return DataType.NUXI    .LSB          ; } public String getDescription () { return "Byte Ordering"         ; } },
    /**
     * true autoboxes to Boolean. PACKED, SIGNED and SYGNABLE all default to true, and no facet
     * defaults to false.
     */
    PACKED       () { public String   toString   () {return "pack" ; } public Object   getDefault() { return         true                     ; } public String getDescription () { return "Packed"                 ; } },
    PLUS         () { public String   toString   () {return "plus" ; } public Object   getDefault() { return         '\uffff'                 ; } public String getDescription () { return "Plus Sign"             ; } },
    POSITIVE     () { public String   toString   () {return "pos"  ; } public Object   getDefault() { return         '\uffff'                 ; } public String getDescription () { return "'Positive' BCD Marker" ; } },
    /**
     * The default is a two-character String: a double quote followed by a single quote.
     */
    QUOTES       () { public String   toString   () {return "q"    ; } public Object   getDefault() { return          "\"'"                   ; } public String getDescription () { return "Field Delimiters/Quotes"; } },
    RENDER       () { public String   toString   () {return "rend" ; } public Object   getDefault() { return DataType.RENDER  .BASE64       ; } public String getDescription () { return "Binary Rendering"      ; } },
    RPAD         () { public String   toString   () {return "rpad" ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "Right Padding"          ; } },
    SAMPLE       () { public String   toString   () {return "samp" ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "Sample Value"           ; } },
    /**
     * SCALE's zero is an Integer while EPOCH's is a Long, and
     * Integer.valueOf(0).equals(Long.valueOf(0L)) is false, so the two defaults are never equal.
     */
    SCALE        () { public String   toString   () {return "sc"   ; } public Object   getDefault() { return          0                       ; } public String getDescription () { return "Scale"                  ; } },
    SIGNED       () { public String   toString   () {return "sign" ; } public Object   getDefault() { return          true                    ; } public String getDescription () { return "Signed"                 ; } },
    SYGNABLE     () { public String   toString   () {return "snyb" ; } public Object   getDefault() { return          true                    ; } public String getDescription () { return "Use BCD Sign Nybble"    ; } },
	TIC          () { public String   toString   () {return "tic"  ; } public Object   getDefault() { return DataType.TIC     .MS           ; } public String getDescription () { return "Clock Tick"            ; } },
    TIMESEP      () { public String   toString   () {return "tsep" ; } public Object   getDefault() { return          '\uffff'                ; } public String getDescription () { return "Time Separator"        ; } },
    TIMEWARP     () { public String   toString   () {return "warp" ; } public Object   getDefault() { return DataType.TIMEWARP.ERROR        ; } public String getDescription () { return "Wrap Overflowed Time"   ; } },
    TRUE         () { public String   toString   () {return "yes"  ; } public Object   getDefault() { return          null                    ; } public String getDescription () { return "'True' Strings"         ; } },
    UNSIGN       () { public String   toString   () {return "unsi" ; } public Object   getDefault() { return          '\uffff'                ; } public String getDescription () { return "'Unsigned' BCD Marker" ; } },
    /**
     * (byte)15 autoboxes to Byte, the only Byte default. 15 is binary 1111, the largest value a
     * 4-bit nybble holds.
     */
    ZONE         () { public String   toString   () {return "zone" ; } public Object   getDefault() { return          (byte)15                ; } public String getDescription () { return "Zoned High-order Nybble"; } };
    
    /**
     * Every body returns a constant expression, but the Character defaults are above the 0..127
     * range that Character.valueOf caches. Each call may therefore box a new object, so defaults
     * must be compared with equals(), not ==.
     */
    public abstract Object getDefault    ();
    /**
     * Descriptions are display text only and are not keys; toString() supplies the short facet
     * key.
     */
    public abstract String getDescription();
}
