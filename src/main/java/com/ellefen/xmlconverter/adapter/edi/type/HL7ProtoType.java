package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Base for HL7 types: the length check covers the maximum only, since empty fields are allowed.
 */
public abstract class HL7ProtoType extends ProtoType {

  /**
   * Checks the cooked data against the maximum length only,
   * when length checking is enabled.
   */
  protected boolean validateCookedSize(Dialect dialect, Runtype rt, EDIContext context, String cooked)
    throws ConverterException {
    //*** Check for max length ***************
    if (dialect.getEDI().getCheckLength() && cooked.length() > rt.maximum()) {
        // Error 1029 reports the actual length and then the maximum.
        dialect.getEDI().error(1029, context, ""+cooked.length(), ""+rt.maximum());
        return false;
    }
    return true;
  }

}
