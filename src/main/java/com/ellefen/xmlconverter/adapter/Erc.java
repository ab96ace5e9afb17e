/*
 * Holds a flat set of public int constants and nothing else. E0 through E184 each equal the number
 * in their name, E1024 equals 1024, and MASK equals 1023.
 */
package com.ellefen.xmlconverter.adapter;

/**
 * These are static final ints with constant initializers, so Java inlines each value into any
 * class that uses it at compile time. Changing a value therefore needs those classes recompiled as
 * well.
 */
public class Erc
{
    /**
     * The class has only static members, and this private constructor keeps it from being
     * instantiated from outside.
     */
    private Erc() {}
    
    /**
     * The values run without gaps from 0 to 184, each the same as the number in its name. A value
     * added after E184 stays inside MASK only while it is below 1024.
     */
    public static final int E0      =    0;
    public static final int E1      =    1;
    public static final int E2      =    2;
    public static final int E3      =    3;
    public static final int E4      =    4;
    public static final int E5      =    5;
    public static final int E6      =    6;
    public static final int E7      =    7;
    public static final int E8      =    8;
    public static final int E9      =    9;
    public static final int E10     =   10;
    public static final int E11     =   11;
    public static final int E12     =   12;
    public static final int E13     =   13;
    public static final int E14     =   14;
    public static final int E15     =   15;
    public static final int E16     =   16;
    public static final int E17     =   17;
    public static final int E18     =   18;
    public static final int E19     =   19;
    public static final int E20     =   20;
    public static final int E21     =   21;
    public static final int E22     =   22;
    public static final int E23     =   23;
    public static final int E24     =   24;
    public static final int E25     =   25;
    public static final int E26     =   26;
    public static final int E27     =   27;
    public static final int E28     =   28;
    public static final int E29     =   29;
    public static final int E30     =   30;
    public static final int E31     =   31;
    public static final int E32     =   32;
    public static final int E33     =   33;
    public static final int E34     =   34;
    public static final int E35     =   35;
    public static final int E36     =   36;
    public static final int E37     =   37;
    public static final int E38     =   38;
    public static final int E39     =   39;
    public static final int E40     =   40;
    public static final int E41     =   41;
    public static final int E42     =   42;
    public static final int E43     =   43;
    public static final int E44     =   44;
    public static final int E45     =   45;
    public static final int E46     =   46;
    public static final int E47     =   47;
    public static final int E48     =   48;
    public static final int E49     =   49;
    public static final int E50     =   50;
    public static final int E51     =   51;
    public static final int E52     =   52;
    public static final int E53     =   53;
    public static final int E54     =   54;
    public static final int E55     =   55;
    public static final int E56     =   56;
    public static final int E57     =   57;
    public static final int E58     =   58;
    public static final int E59     =   59;
    public static final int E60     =   60;
    public static final int E61     =   61;
    public static final int E62     =   62;
    public static final int E63     =   63;
    public static final int E64     =   64;
    public static final int E65     =   65;
    public static final int E66     =   66;
    public static final int E67     =   67;
    public static final int E68     =   68;
    public static final int E69     =   69;
    public static final int E70     =   70;
    public static final int E71     =   71;
    public static final int E72     =   72;
    public static final int E73     =   73;
    public static final int E74     =   74;
    public static final int E75     =   75;
    public static final int E76     =   76;
    public static final int E77     =   77;
    public static final int E78     =   78;
    public static final int E79     =   79;
    public static final int E80     =   80;
    public static final int E81     =   81;
    public static final int E82     =   82;
    public static final int E83     =   83;
    public static final int E84     =   84;
    public static final int E85     =   85;
    public static final int E86     =   86;
    public static final int E87     =   87;
    public static final int E88     =   88;
    public static final int E89     =   89;
    public static final int E90     =   90;
    public static final int E91     =   91;
    public static final int E92     =   92;
    public static final int E93     =   93;
    public static final int E94     =   94;
    public static final int E95     =   95;
    public static final int E96     =   96;
    public static final int E97     =   97;
    public static final int E98     =   98;
    public static final int E99     =   99;
    public static final int E100    =  100;
    public static final int E101    =  101;
    public static final int E102    =  102;
    public static final int E103    =  103;
    public static final int E104    =  104;
    public static final int E105    =  105;
    public static final int E106    =  106;
    public static final int E107    =  107;
    public static final int E108    =  108;
    public static final int E109    =  109;
    public static final int E110    =  110;
    public static final int E111    =  111;
    public static final int E112    =  112;
    public static final int E113    =  113;
    public static final int E114    =  114;
    public static final int E115    =  115;
    public static final int E116    =  116;
    public static final int E117    =  117;
    public static final int E118    =  118;
    public static final int E119    =  119;
    public static final int E120    =  120;
    public static final int E121    =  121;
    public static final int E122    =  122;
    public static final int E123    =  123;
    public static final int E124    =  124;
    public static final int E125    =  125;
    public static final int E126    =  126;
    public static final int E127    =  127;
    public static final int E128    =  128;
    public static final int E129    =  129;
    public static final int E130    =  130;
    public static final int E131    =  131;
    public static final int E132    =  132;
    public static final int E133    =  133;
    public static final int E134    =  134;
    public static final int E135    =  135;
    public static final int E136    =  136;
    public static final int E137    =  137;
    public static final int E138    =  138;
    public static final int E139    =  139;
    public static final int E140    =  140;
    public static final int E141    =  141;
    public static final int E142    =  142;
    public static final int E143    =  143;
    public static final int E144    =  144;
    public static final int E145    =  145;
    public static final int E146    =  146;
    public static final int E147    =  147;
    public static final int E148    =  148;
    public static final int E149    =  149;
    public static final int E150    =  150;
    public static final int E151    =  151;
    public static final int E152    =  152;
    public static final int E153    =  153;
    public static final int E154    =  154;
    public static final int E155    =  155;
    public static final int E156    =  156;
    public static final int E157    =  157;
    public static final int E158    =  158;
    public static final int E159    =  159;
    public static final int E160    =  160;
    public static final int E161    =  161;
    public static final int E162    =  162;
    public static final int E163    =  163;
    public static final int E164    =  164;
    public static final int E165    =  165;
    public static final int E166    =  166;
    public static final int E167    =  167;
    public static final int E168    =  168;
    public static final int E169    =  169;
    public static final int E170    =  170;
    public static final int E171    =  171;
    public static final int E172    =  172;
    public static final int E173    =  173;
    public static final int E174    =  174;
    public static final int E175    =  175;
    public static final int E176    =  176;
    public static final int E177    =  177;
    public static final int E178    =  178;
    public static final int E179    =  179;
    public static final int E180    =  180;
    public static final int E181    =  181;
    public static final int E182    =  182;
    public static final int E183    =  183;
    public static final int E184    =  184;
    /**
     * E1024 is 2 to the 10th, the first bit above MASK. For example, E1024 | E5 is 1029; 1029 &
     * MASK gives back 5, and 1029 & E1024 is nonzero.
     */
    public static final int E1024   = 1024;
    /**
     * MASK is E1024 - 1, which is ten one-bits (binary 1111111111). ANDing a value with it keeps
     * only the low ten bits, the range 0 to 1023, which holds every value from E0 to E184.
     */
    public static final int MASK    = 1023;
}
