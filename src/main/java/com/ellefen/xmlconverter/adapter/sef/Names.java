/*
 * Holds the names used when reading and writing SEF definitions, in two forms. The ss constants
 * are the literal texts and can be used without any name table. An instance holds the strings that
 * a given XNameTable returns from internString for those texts, plus two namespace strings.
 * Building one Names per table lets code working with that table read each name from a field
 * instead of asking the table again at every use. The fields are package-private, so only classes
 * in this package read them.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.platform.XNameTable;

public class Names
{
  /**
   * Each literal here is passed to internString by the constructor to fill the instance field of
   * the same name without the ss prefix. For example, ssEDI_ fills EDI_ and ssUNIQUE_LOOP fills
   * UNIQUE_LOOP.
   */
  public static final String ssCOMPOSITE           = "composite";
  public static final String ssCOUNT               = "count";
  public static final String ssDESCRIPTION         = "description";
  public static final String ssEDI_                = "edi";
  public static final String ssELEMENT             = "element";
  public static final String ssFORMAT              = "format";
  public static final String ssGROUP               = "group";
  public static final String ssITEM                = "item";
  public static final String ssKEY                 = "key";
  public static final String ssLAYOUT              = "layout";
  public static final String ssMANDATORY           = "mandatory";
  public static final String ssMARKED              = "marked";
  public static final String ssMAXLENGTH           = "maxLength";
  public static final String ssMESSAGE             = "message";
  public static final String ssMINLENGTH           = "minLength";
  public static final String ssINTERLEAVE_LOOP     = "interleave-loop";
  public static final String ssNAME                = "name";
  public static final String ssOPTIONS             = "options";
  public static final String ssPATTERN             = "pattern";
  public static final String ssPOSITION            = "position";
  public static final String ssREGEXP              = "regexp";
  public static final String ssRULE                = "rule";
  public static final String ssSEGMENT             = "segment";
  public static final String ssSTANDARD            = "standard";
  public static final String ssSUBORDINATE_LOOP    = "subordinate-loop";
  public static final String ssSUB_POSITION        = "sub-position";
  public static final String ssTABLE               = "table";
  public static final String ssTITLE               = "title";
  public static final String ssTYPE                = "type";
  public static final String ssUNIQUE_LOOP         = "unique";
  public static final String ssUSE_COMPOSITE       = "use-composite";
  public static final String ssUSE_ELEMENT         = "use-element";
  public static final String ssUSE_SEGMENT         = "use-segment";
  public static final String ssUSE_COMPONENT       = "use-component";
  public static final String ssVALIDATE            = "validate";
  public static final String ssVERSION             = "version";
  
  /**
   * These per-table strings are null until the constructor runs, and the constructor sets every
   * one of them. NS_BLANK and NS_EDIXML are the only ones with no matching ss constant.
   */
  String COMPOSITE;
  String COUNT;
  String DESCRIPTION;
  String EDI_;
  String ELEMENT;
  String FORMAT;
  String GROUP;
  String KEY;
  String ITEM;
  String MANDATORY;
  String MARKED;
  String MAXLENGTH;
  String MESSAGE;
  String MINLENGTH;
  String INTERLEAVE_LOOP;
  String LAYOUT;
  String NAME;
  String NS_BLANK;
  String NS_EDIXML;
  String OPTIONS;
  String PATTERN;
  String POSITION;
  String REGEXP;
  String RULE;
  String SEGMENT;
  String STANDARD;
  String SUBORDINATE_LOOP;
  String SUB_POSITION;
  String TABLE;
  String TITLE;
  String TYPE;
  String UNIQUE_LOOP;
  String USE_COMPOSITE;
  String USE_ELEMENT;
  String USE_SEGMENT;
  String USE_COMPONENT;
  String VALIDATE;
  String VERSION;

  /**
   * Every field is taken from nt, so the strings held here are the ones that nt hands out. A Names
   * object is therefore tied to the table it was built with and should be built again for a
   * different table.
   */
  public Names(XNameTable nt)
  {
    COMPOSITE        = nt.internString(ssCOMPOSITE);
    COUNT            = nt.internString(ssCOUNT);
    DESCRIPTION      = nt.internString(ssDESCRIPTION);
    EDI_             = nt.internString(ssEDI_);
    ELEMENT          = nt.internString(ssELEMENT);
    FORMAT           = nt.internString(ssFORMAT);
    GROUP            = nt.internString(ssGROUP);
    ITEM             = nt.internString(ssITEM);
    KEY              = nt.internString(ssKEY);
    MANDATORY        = nt.internString(ssMANDATORY);
    MARKED           = nt.internString(ssMARKED);
    MAXLENGTH        = nt.internString(ssMAXLENGTH);
    MESSAGE          = nt.internString(ssMESSAGE);
    MINLENGTH        = nt.internString(ssMINLENGTH);
    INTERLEAVE_LOOP  = nt.internString(ssINTERLEAVE_LOOP);
    LAYOUT           = nt.internString(ssLAYOUT);
    NAME             = nt.internString(ssNAME);
    // The empty namespace is put through the table like the other names, so it is held in the same
    // form as the rest.
    NS_BLANK         = nt.internString("");
    // The extension namespace text comes from EDI rather than from a constant in this class.
    NS_EDIXML        = nt.internString(EDI.EDI_EXTENSION_NAMESPACE_URI);
    OPTIONS          = nt.internString(ssOPTIONS);
    PATTERN          = nt.internString(ssPATTERN);
    POSITION         = nt.internString(ssPOSITION);
    REGEXP           = nt.internString(ssREGEXP);
    RULE             = nt.internString(ssRULE);
    SEGMENT          = nt.internString(ssSEGMENT);
    STANDARD         = nt.internString(ssSTANDARD);
    SUBORDINATE_LOOP = nt.internString(ssSUBORDINATE_LOOP);
    SUB_POSITION     = nt.internString(ssSUB_POSITION);
    TABLE            = nt.internString(ssTABLE);
    TITLE            = nt.internString(ssTITLE);
    TYPE             = nt.internString(ssTYPE);
    UNIQUE_LOOP      = nt.internString(ssUNIQUE_LOOP);
    USE_COMPOSITE    = nt.internString(ssUSE_COMPOSITE);
    USE_ELEMENT      = nt.internString(ssUSE_ELEMENT);
    USE_SEGMENT      = nt.internString(ssUSE_SEGMENT);
    USE_COMPONENT    = nt.internString(ssUSE_COMPONENT);
    VALIDATE         = nt.internString(ssVALIDATE);
    VERSION          = nt.internString(ssVERSION);
  }
}
