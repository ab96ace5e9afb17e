/*
 * Defines integer codes as public static fields that other code reads through the class name, plus
 * a ten-bit mask and the single bit above it. Every field is static but not final, so any code can
 * reassign it at run time, and the fields cannot serve as switch case labels. Each code from E1 to
 * E127 fits in the low ten bits selected by MASK and leaves the E1024 bit clear.
 */
package com.ellefen.xmlconverter.adapter.edi;

/** Error class codes */
public class Erc {

	/**
	 * The private constructor blocks instances, so the fields are reached only through the class
	 * itself.
	 */
	private Erc() {
	}

	/**
	 * Each code's value equals the number in its name. No field here holds 48, 49 or 62, so a
	 * search of these fields for one of those values finds no match.
	 */
	public static int E1 = 1;
	public static int E2 = 2;
	public static int E3 = 3;
	public static int E4 = 4;
	public static int E5 = 5;
	public static int E6 = 6;
	public static int E7 = 7;
	public static int E8 = 8;
	public static int E9 = 9;
	public static int E10 = 10;
	public static int E11 = 11;
	public static int E12 = 12;
	public static int E13 = 13;
	public static int E14 = 14;
	public static int E15 = 15;
	public static int E16 = 16;
	public static int E17 = 17;
	public static int E18 = 18;
	public static int E19 = 19;
	public static int E20 = 20;
	public static int E21 = 21;
	public static int E22 = 22;
	public static int E23 = 23;
	public static int E24 = 24;
	public static int E25 = 25;
	public static int E26 = 26;
	public static int E27 = 27;
	public static int E28 = 28;
	public static int E29 = 29;
	public static int E30 = 30;
	public static int E31 = 31;
	public static int E32 = 32;
	public static int E33 = 33;
	public static int E34 = 34;
	public static int E35 = 35;
	public static int E36 = 36;
	public static int E37 = 37;
	public static int E38 = 38;
	public static int E39 = 39;
	public static int E40 = 40;
	public static int E41 = 41;
	public static int E42 = 42;
	public static int E43 = 43;
	public static int E44 = 44;
	public static int E45 = 45;
	public static int E46 = 46;
	public static int E47 = 47;
	public static int E50 = 50;
	public static int E51 = 51;
	public static int E52 = 52;
	public static int E53 = 53;
	public static int E54 = 54;
	public static int E55 = 55;
	public static int E56 = 56;
	public static int E57 = 57;
	public static int E58 = 58;
	public static int E59 = 59;
	public static int E60 = 60;
	public static int E61 = 61;
	public static int E63 = 63;
	public static int E64 = 64;
	public static int E65 = 65;
	public static int E66 = 66;
	public static int E67 = 67;
	public static int E68 = 68;
	public static int E69 = 69;
	public static int E70 = 70;
	public static int E71 = 71;
	public static int E72 = 72;
	public static int E73 = 73;
	public static int E74 = 74;
	public static int E75 = 75;
	public static int E76 = 76;
	public static int E77 = 77;
	public static int E78 = 78;
	public static int E79 = 79;
	public static int E80 = 80;
	public static int E81 = 81;
	public static int E82 = 82;
	public static int E83 = 83;
	public static int E84 = 84;
	public static int E85 = 85;
	public static int E86 = 86;
	public static int E87 = 87;
	public static int E88 = 88;
	public static int E89 = 89;
	public static int E90 = 90;
	public static int E91 = 91;
	public static int E92 = 92;
	public static int E93 = 93;
	public static int E94 = 94;
	public static int E95 = 95;
	public static int E96 = 96;
	public static int E97 = 97;
	public static int E98 = 98;
	public static int E99 = 99;
	public static int E100 = 100;
	public static int E101 = 101;
	public static int E102 = 102;
	public static int E103 = 103;
	public static int E104 = 104;
	public static int E105 = 105;
	public static int E106 = 106;
	public static int E107 = 107;
	public static int E108 = 108;
	public static int E109 = 109;
	public static int E110 = 110;
	public static int E111 = 111;
	public static int E112 = 112;
	public static int E113 = 113;
	public static int E114 = 114;
	public static int E115 = 115;
	public static int E116 = 116;
	public static int E117 = 117;
	public static int E118 = 118;
	public static int E119 = 119;
	public static int E120 = 120;
	public static int E121 = 121;
	public static int E122 = 122;
	public static int E123 = 123;
	public static int E124 = 124;
	public static int E125 = 125;
	public static int E126 = 126;
	/**
	 * E127 is the largest code here: 127 is 0x7f, which is below MASK (0x3ff, 1023), so ANDing any
	 * code with MASK returns it unchanged. For example, 1029 is E1024 (1024) plus 5: 1029 & MASK
	 * gives 5, the code E5, and 1029 & E1024 gives 1024, a nonzero result, so the bit is set.
	 */
	public static int E127 = 127;
	/** Selects the low ten bits */
	public static int MASK = 0x000003ff;
	/** The bit just above MASK */
	public static int E1024 = 0x00000400;
}
