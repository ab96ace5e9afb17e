/*
 * Supplies the single shared EDIFACT dialect helper for NCPDP, reporting code 'N' and the NCPDP
 * dialect name.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

/**
 * Dialect Helper for the NCPDP dialect.
 *
 */
public class NcpdpHelper extends EdifactHelper {
   /**
    * Created eagerly. getInstance always returns this one object, which NCPDP.getDialectHelper
    * hands out.
    */
   private static final NcpdpHelper INSTANCE = new NcpdpHelper();

   protected NcpdpHelper() {
      super();
   }

   public static NcpdpHelper getInstance() {
      return INSTANCE;
   }

   protected char getCode() {
      return 'N';
   }

   protected String getName() {
      return NCPDP.NAME;
   }
}
