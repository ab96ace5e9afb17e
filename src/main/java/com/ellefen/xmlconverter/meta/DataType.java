/*
 * Declares the contract a data type meets (its code, EDI and Java type names, numeric flags,
 * facets and description) and nests fifteen option enums whose constants serve as facet values.
 * Each option constant overrides code() with a short key and toString() with a display label. Some
 * enums add one value accessor, such as an hour letter, a radix, a nybble-to-digit table or a
 * millisecond factor. Every enum implements the nested DATATYPE interface, so code that needs only
 * the key can treat any option alike. DataTypeFacet pairs each enum with a like-named facet and
 * picks one constant as that facet's default.
 */
package com.ellefen.xmlconverter.meta;

/***********************************************************
 * <pre>
 * DataType
 * 
 *   Data type identifiers
 * </pre>
 *
 ***********************************************************/
public interface DataType {
	/**
	 * Has the same signature as DATATYPE.code(), but DataType does not extend DATATYPE, so a
	 * DataType cannot be passed where a DATATYPE is expected.
	 */
	public String code();
	
	public String getEDIType();
	
	public String getJavaType();
		
	public boolean isNumeric();
	
	public boolean isUnsignedNumeric();
	
	/**
	 * Ties a type to DataTypeFacet entries, and each entry carries its own default through
	 * getDefault().
	 */
	public DataTypeFacet[] getFacets();
	
	public String getDescription();
	
	/*******************************************************
	 * AMPM
	 *******************************************************/
	public static enum AMPM implements DATATYPE {
		/**
		 * Each constant here and in every enum below has its own class body, so getClass() returns
		 * an anonymous subclass and getDeclaringClass() is needed to get AMPM itself. valueOf()
		 * matches constant names such as H24, not codes like "24" or labels like "24 Hour", so a
		 * lookup by code must scan values().
		 */
		AMPM         () { public String  code  () {return "ampm"; } public char     hour  () {return  'h'; } public String toString() {return "AM/PM" ;} },
		H24          () { public String  code  () {return "24" ; } public char     hour  () {return  'H'; } public String toString() {return "24 Hour" ;} };
		/**
		 * Returns lowercase 'h' for AMPM and uppercase 'H' for H24, so the letter's case alone
		 * tells the modes apart. H24 is the AMPM facet's default.
		 */
		public     abstract char     hour  ();
	}  
	
	
	/*******************************************************
	 * ARCH
	 *******************************************************/
	public static enum ARCH implements DATATYPE {
		/**
		 * digits() returns the shared static array itself, not a copy, so a caller that writes
		 * into it changes decoding for every later use of that constant.
		 */
		NBCD         () { public String  code  () {return "nbcd"   ; } public int[]    digits() {return _NBCD         ; } public String toString() {return "NBCD Signed" ;} },
	    EXCESS_3     () { public String  code  () {return "excess3"; } public int[]    digits() {return _EXCESS_3     ; } public String toString() {return "Excess-3"    ;} },
	    BCD2421      () { public String  code  () {return "bcd2421"; } public int[]    digits() {return _BCD2421      ; } public String toString() {return "BCD 2421"    ;} },
	    BCD84_2_1    () { public String  code  () {return "bcd8421"; } public int[]    digits() {return _BCD84_2_1    ; } public String toString() {return "BCD 84-2-1"  ;} },
	    BCD1401      () { public String  code  () {return "bcd1401"; } public int[]    digits() {return _BCD1401      ; } public String toString() {return "IBM 1401"    ;} },
	    BCD4221      () { public String  code  () {return "bcd4221"; } public int[]    digits() {return _BCD4221      ; } public String toString() {return "BCD 4221"    ;} };
	
	    // Decimal digit for each 4-bit nybble value, -1 where the nybble is invalid
	    private   static int[]           _NBCD      = new int[] {0,1,2,3,4,5,6,7,8,9,-1,-1,-1,-1,-1,-1};
	    /**
	     * Indexed by nybble value 0..15. For example, nybble 3 gives 0, nybble 12 gives 9, and
	     * 0..2 and 13..15 give -1. An index above 15 throws ArrayIndexOutOfBoundsException, so a
	     * full byte must be masked to its low four bits first.
	     */
	    private   static int[]           _EXCESS_3  = new int[] {-1,-1,-1,0,1,2,3,4,5,6,7,8,9,-1,-1,-1};
	    private   static int[]           _BCD2421   = new int[] {0,1,2,3,4,-1,-1,-1,-1,-1,-1,5,6,7,8,9};
	    /**
	     * The order is not monotonic: nybble 4 gives 4, but 5 gives 3 and 7 gives 1, and 15 gives
	     * 9. Digits therefore come only from the lookup and not from arithmetic on the nybble.
	     */
	    private   static int[]           _BCD84_2_1 = new int[] {0,-1,-1,-1,4,3,2,1,8,7,6,5,-1,-1,-1,9}; 
	    /**
	     * Zero is stored as nybble 10 rather than 0, and nybble 0 maps to -1.
	     */
	    private   static int[]           _BCD1401   = new int[] {-1,1,2,3,4,5,6,7,8,9,0,-1,-1,-1,-1,-1}; 
	    /**
	     * Nybbles 7 and 8 give 5 and 4 in that order, and 12..15 give 6..9.
	     */
	    private   static int[]           _BCD4221   = new int[] {0,1,2,3,-1,-1,-1,5,4,-1,-1,-1,6,7,8,9};
	
	    /**
	     * Each table has 16 entries, one per nybble. Each digit 0..9 appears exactly once in every
	     * table, so each table has ten valid entries and six -1 entries.
	     */
	    public     abstract int[]           digits();
	}    
	    
	
	/*******************************************************
	 * BADCHAR
	 *******************************************************/
	public static enum BADCHAR implements DATATYPE {
		/**
		 * JAVA is the BADCHAR facet default. Its code "java" is also ESCAPE.JAVA's code, so a code
		 * is unique only within its own enum, and parsing must know which enum to search.
		 */
		DROP         () { public String  code  () {return "drop"; } public String toString() {return "Drop"        ;} },
	    WRAP         () { public String  code  () {return "wrap"; } public String toString() {return "Wrap"        ;} },
	    JAVA         () { public String  code  () {return "java"; } public String toString() {return "Java Escape" ;} },
	    NET          () { public String  code  () {return  "net"; } public String toString() {return ".Net Escape" ;} } ;
	}
    
	
	/*******************************************************
	 * BASE
	 *******************************************************/
	public static enum BASE implements DATATYPE {
		/**
		 * code() is always the decimal string of base(); for example, SIXTEEN gives "16" and 16.
		 * base() can be passed as the radix argument of Integer.parseInt(String, int).
		 */
		TWO          () { public String  code  () {return  "2"; } public int      base  () {return    2; } public String toString() {return "Binary"     ;} },
	    EIGHT        () { public String  code  () {return  "8"; } public int      base  () {return    8; } public String toString() {return "Octal"      ;} },
	    TEN          () { public String  code  () {return "10"; } public int      base  () {return   10; } public String toString() {return "Decimal"    ;} },
	    SIXTEEN      () { public String  code  () {return "16"; } public int      base  () {return   16; } public String toString() {return "Hexadecimal";} } ;
	    
	    /**
	     * TEN is the BASE facet default. The codes "2" and "8" also appear in FOOTPRINT with a
	     * different meaning.
	     */
	    public     abstract int                       base  ();
	}
    
	
	/*******************************************************
	 * DATEORD
	 *******************************************************/
	public static enum DATEORD implements DATATYPE {
		/**
		 * MDY is the DATEORD facet default.
		 */
		MDY          () { public String  code  () {return "mdy"; } public boolean  six   () {return true ; } public String toString() {return "MDY"        ;} },
	    YMD          () { public String  code  () {return "ymd"; } public boolean  six   () {return true ; } public String toString() {return "YMD"        ;} },
	    DMY          () { public String  code  () {return "dmy"; } public boolean  six   () {return true ; } public String toString() {return "DMY"        ;} },
	    MYD          () { public String  code  () {return "myd"; } public boolean  six   () {return true ; } public String toString() {return "MYD"        ;} },
	    DYM          () { public String  code  () {return "dym"; } public boolean  six   () {return true ; } public String toString() {return "DYM"        ;} },
	    YDM          () { public String  code  () {return "ydm"; } public boolean  six   () {return true ; } public String toString() {return "YDM"        ;} },
	    YJ           () { public String  code  () {return "yj" ; } public boolean  six   () {return false; } public String toString() {return "YJ"         ;} },
	    JY           () { public String  code  () {return "jy" ; } public boolean  six   () {return false; } public String toString() {return "JY"         ;} };
	    
	    public     abstract boolean  six   ();
	    /**
	     * Defined as the negation of six(), so exactly one of six() and julian() holds for every
	     * constant. For example, YJ and JY give julian() true, while the six orders such as DMY
	     * give false.
	     */
	    public 				boolean  julian()       { return !six(); }
	}
    
	
	/*******************************************************
	 * DATEREP
	 *******************************************************/
	public static enum DATEREP implements DATATYPE {
		/**
		 * NUMERIC, with code "num", is the default chosen by the DATEREP facet.
		 */
		BINARY       () { public String  code  () {return "bin"; } public String toString() {return "Binary"        ;} },
	    NUMERIC      () { public String  code  () {return "num"; } public String toString() {return "Number"        ;} },
	    TEXT         () { public String  code  () {return "txt"; } public String toString() {return "Text"          ;} };
	    
	}
    
	
	/*******************************************************
	 * EMIT
	 *******************************************************/
	public static enum EMIT implements DATATYPE {
		/**
		 * Neither code nor label matches the constant name here ("zero" and "Zero" for
		 * BLANK_ON_ZERO). SHOW_ALWAYS is the EMIT facet default.
		 */
		BLANK_ON_ZERO() { public String  code  () {return "zero"; } public String toString() {return "Zero"          ;} },
	    SHOW_ALWAYS  () { public String  code  () {return "show"; } public String toString() {return "Show"          ;} };
	}
    
	
	/*******************************************************
	 * ENTITY
	 *******************************************************/
	public static enum ENTITY implements DATATYPE {
		/**
		 * HEX's code "hex" is shared with RENDER.HEX, and NAMED is the ENTITY facet default.
		 */
		NAMED       () { public String  code  () {return "name"; } public String toString() {return "Named Entity"   ;} },
	    HEX          () { public String  code  () {return "hex" ; } public String toString() {return "Hexadecimal"    ;} },
	    DECIMAL      () { public String  code  () {return "dec" ; } public String toString() {return "Decimal"        ;} };
	}
    
	
	/*******************************************************
	 * ESCAPE
	 *******************************************************/
	public static enum ESCAPE implements DATATYPE {
		/**
		 * DOTNET's code is ".net", while BADCHAR.NET uses "net", so the two enums cannot be
		 * matched by code. NONE is the ESCAPE facet default.
		 */
		NONE         () { public String  code  () {return "none"; } public String toString() {return "None"          ;} },
	    HTML         () { public String  code  () {return "html"; } public String toString() {return "HTML"          ;} },
	    JAVA         () { public String  code  () {return "java"; } public String toString() {return "Java"          ;} },
	    DOTNET       () { public String  code  () {return ".net"; } public String toString() {return "C#"            ;} };
	}
    
	
	/*******************************************************
	 * FOOTPRINT
	 *******************************************************/
	public static enum FOOTPRINT implements DATATYPE {
		/**
		 * Unlike BASE, there is no numeric accessor, so a byte count must come from parsing code()
		 * or from switching on the constant. VARIABLE ("v") is the default and is the one code
		 * that is not a number.
		 */
		TWO          () { public String  code  () {return   "2"; } public String toString() {return "Two Bytes"     ;} },
	    FOUR         () { public String  code  () {return   "4"; } public String toString() {return "Four Bytes"    ;} },
	    EIGHT        () { public String  code  () {return   "8"; } public String toString() {return "Eight Bytes"   ;} },
	    VARIABLE     () { public String  code  () {return   "v"; } public String toString() {return "Variable"      ;} };
	}
    
	
	/*******************************************************
	 * NORMAL
	 *******************************************************/
	public static enum NORMAL implements DATATYPE {
		/**
		 * SPACE, not OFF, is the NORMAL facet default.
		 */
		OFF          () { public String  code  () {return  "off"; } public String toString() {return "Off"           ;} },
	    SPACE        () { public String  code  () {return "space"; } public String toString() {return "Space"         ;} },
	    LINES        () { public String  code  () {return "lines"; } public String toString() {return "Lines"         ;} };
	}
    
	
	/*******************************************************
	 * NUXI
	 *******************************************************/
	public static enum NUXI  implements DATATYPE {
		/**
		 * LSB is the byte order DataTypeFacet picks as default.
		 */
		MSB          () { public String  code  () {return "msb"; } public String toString() {return "MSB"           ;} },
	    LSB          () { public String  code  () {return "lsb"; } public String toString() {return "LSB"           ;} };
	}
    
	
	/*******************************************************
	 * RENDER
	 *******************************************************/
	public static enum RENDER implements DATATYPE {
		/**
		 * BASE64 (code "b64") is the RENDER facet default. RAW's label "As-is" differs from its
		 * code "raw".
		 */
		BASE64       () { public String  code  () {return "b64"; } public String toString() {return "Base-64"       ;} },
	    HEX          () { public String  code  () {return "hex"; } public String toString() {return "Hexadecimal"    ;} },
	    OCTAL        () { public String  code  () {return "oct"; } public String toString() {return "Octal"          ;} },
	    RAW          () { public String  code  () {return "raw"; } public String toString() {return "As-is"          ;} };
	}
    
	
	/*******************************************************
	 * TIC
	 *******************************************************/
	public static enum TIC implements DATATYPE {
		/**
		 * factor() is milliseconds per tick: MS is 1, SECOND is 1000, and WEEK is 1000*60*60*24*7
		 * = 604,800,000. That fits under Integer.MAX_VALUE (2,147,483,647), but an int product of
		 * WEEK and any count above 3 overflows, so widen to long before scaling.
		 */
		WEEK         () { public String  code  () {return "week"; } public int      factor() {return 1000 * 60 * 60 * 24 * 7; } public String toString() {return "Week"        ;} },
	    DAY          () { public String  code  () {return "day" ; } public int      factor() {return 1000 * 60 * 60 * 24 ; } public String toString() {return "Day"         ;} },
	    HOUR         () { public String  code  () {return "hour"; } public int      factor() {return 1000 * 60 * 60      ; } public String toString() {return "Hour"        ;} },
	    MINUTE       () { public String  code  () {return "min" ; } public int      factor() {return 1000 * 60           ; } public String toString() {return "Minute"      ;} },
	    SECOND       () { public String  code  () {return "sec" ; } public int      factor() {return 1000                ; } public String toString() {return "Second"      ;} },
	    /**
	     * HUNDRED is a hundredth of a second, 10 ms.
	     */
	    HUNDRED      () { public String  code  () {return "100" ; } public int      factor() {return   10                ; } public String toString() {return "Hundredth"   ;} },
	    /**
	     * MS has factor 1, so converting a millisecond count is the identity. It is the TIC facet
	     * default.
	     */
	    MS           () { public String  code  () {return "ms"  ; } public int      factor() {return    1                ; } public String toString() {return "Millisecond" ;} };
	    
	    /**
	     * Worked example: 90 MINUTE ticks are 90 * 60,000 = 5,400,000 ms, and 3 HUNDRED ticks are
	     * 30 ms.
	     */
	    public     abstract int                       factor();
	}
    
	
	/*******************************************************
	 * TIMEWARP
	 *******************************************************/
	public static enum TIMEWARP implements DATATYPE {
		/**
		 * ERROR is the TIMEWARP facet default, and WRAP's code "wrap" is also used by
		 * BADCHAR.WRAP.
		 */
		ERROR        () { public String  code  () {return "error"; } public String toString() {return "Error"       ;} },
	    WRAP         () { public String  code  () {return "wrap" ; } public String toString() {return "Wrap"        ;} },
	    MORE         () { public String  code  () {return "more" ; } public String toString() {return "More"        ;} };
	}
    
	
	/*******************************************************
	 * DATATYPE - common code accessor of the option enums
	 *******************************************************/
	interface DATATYPE { String code(); }
        
}
