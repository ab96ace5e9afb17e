package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Segment;

import java.io.IOException;
import java.util.Vector;

/**
 * Handler for EANCOM. Body segments are held back until the UNH (or UIH)
 * segment identifies the EANCOM version, then written out.
 */
public class EancomHandler extends EdifactHandler
{
  private Vector<Segment> m_savedSegments;
  private String m_de0001;

  /**
   * Constructor.
   * @param edi edi
   * @param dialect dialect
   * @throws IOException exception
   */
  EancomHandler (final EDI edi, final Dialect dialect) throws IOException
  {
    super (edi, dialect);
  }

  /**
   * Parser end element implementation.
   * Intercept end of the UNH segment and hold closed segments up until then.
   *
   * @param uri The Namespace URI
   * @param localName The local name
   * @param qName The entire prefixed QName
   * @throws Exception Stylus exception
   */
  protected void handleEndElementImpl (final String uri, final String localName, final String qName) throws Exception
  {
    // DE0001 is captured here because it is needed later to sniff the EANCOM version.
    if (localName.startsWith ("UNB0101"))
      m_de0001 = peekValueFromBuffer ();

    if (m_depth == 2)
    {
      // Segments of type 1 that come after the last UNH handled are held back until the version is
      // known.
      if (m_dialect.getSegmentType (m_segment.name ()) == Dialect.HEADER_TYPE
          && m_segment.getSegNum () > ((EANCOM)m_dialect).getLastUNHSegNum ())
      {
          if (m_savedSegments == null)
            m_savedSegments = new Vector<> ();
          m_savedSegments.add (m_segment);
          // A UNH or UIH fixes the version, and all held segments, including this one, are written
          // out under it.
          if (m_segment.name ().equals ("UNH") || m_segment.name ().equals ("UIH")) {
            final EancomVersion versInfo = EANCOM.sniffEANCOM (m_edi, m_segment, m_de0001);
            flushSegments (versInfo);
          }
          closeSegment ();
          return;
      }
    }

    // Segments still held when the document element ends, because no UNH or UIH followed them,
    // are written out under the default version.
    if (m_savedSegments != null && m_savedSegments.size () > 0 && m_depth < 2)
      flushSegments (null);

    super.handleEndElementImpl(uri, localName, qName);
  }

  private void flushSegments (final EancomVersion versInfo) throws Exception
  {
    EancomVersion versInfo0 = versInfo;
    // When no version was found, release "2002" is assumed, tied to the last held segment's number
    // as its UNH position.
    if (versInfo0 == null)
    {
      versInfo0 = new EancomVersion ();
      versInfo0.setExternalVersion ("2002", null);
      versInfo0.setUNHSegNum (m_savedSegments.get (m_savedSegments.size ()-1).getSegNum ());
    }

    ((EANCOM)m_dialect).setEANCOMVersion (versInfo0);

    for (final Segment segment: m_savedSegments)
    {
        segment.writeEDI(m_output);
    }
    // The buffer is reset so the next message starts holding afresh.
    m_savedSegments = null;
  }
}
