/*
 * Uses the standard segmenter for HL7, with m_stripSpace set to space, tab and NUL; everything
 * else is inherited.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.StandardSegmenter;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;

class HL7Segmenter extends StandardSegmenter
{
  public HL7Segmenter(EDI edi, UnoBuffer buff)
  {
    super(edi, buff);
    m_stripSpace = " "+(char)0x9+(char)0x0;
  }
}
