package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Segment type for NCPDP/UN/EDIFACT.
 *
 */
public class NcpdpSegment extends EdifactSegment {
  public NcpdpSegment(Dialect dialect, String name, int segNum)
    throws ConverterException {
    super(dialect, name, segNum);
  }

  public NcpdpSegment(Dialect dialect, String name, StrBuilder buffer,
                      int segNum, int lineNum) throws ConverterException {
    super(dialect, name, buffer, segNum, lineNum);
  }

  // Prepends a UNA to the UIB segment when a setup segment is to be
  // emitted and none has been written yet.

  protected DataBuffer generateEDI() throws IOException {
    StrBuilder sb = (StrBuilder) super.generateEDI();
    NCPDP dialect = (NCPDP) getDialect();
    // The flag values 'b', 'f' and 'd' request a setup segment.
    char c = getEDI().getEmitSetupSegment();

    // The UNA goes in front of the first UIB only, and only when none has been written yet.
    if (!dialect.getWroteUNA() && "UIB".equals(name()) &&
      (c == 'b' || c == 'f' || c == 'd')) {
      // Reads the repeat separator before the UNA text is generated.
      getSymbol().charRepeat();
      StrBuilder sbUNA = generateUNA();
      sb.insert(0, sbUNA);
    }

    return sb;
  }
}
