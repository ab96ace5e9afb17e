package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

/**
 * Maps a mapping table code tag to a segment name and element indices.
 */
public class MapCode implements Address {

  private String m_codeTag; /* provided tag */
  private String m_targetTag;
  private String m_segmentName;
  private int m_codePos;
  private int m_codeSub;
  private int m_codeTri;

  /**
   * Construct given the tag from the mapping table and the logical name of the message which should contain it.
   *
   * @param codeTag
   *            the code tag
   * @param targetTag
   *            the target tag
   * @exception Exception
   *          if the tag is malformed or doesn't match the targetTag.
   */
  public MapCode(String codeTag, String targetTag) throws Exception {
    m_targetTag = targetTag;
    m_codeTag = codeTag;

    String codeSplit[];
    // For example "BEG.3.2" splits into "BEG", "3" and "2".
    if (codeTag.indexOf('.') >= 0) { /* explicit periods separate the parts */
      codeSplit = Str.split(codeTag, '.');
    }
    else { // fixed-width parts
      // For example "BEG0302" gives "BEG", "03" and "02", and "N10102" gives "N1", "01" and "02".
      codeSplit = doSplit(codeTag);
    }

    // A valid code has a segment name plus one to three indices.
    if (codeSplit.length < 2) {
      throw new Exception(Translate.format("sef.mapcode2", codeTag));
    }

    if (codeSplit.length > 4) {
      throw new Exception(Translate.format("sef.mapcode3", codeTag));
    }

    // The segment name must be a prefix of the target tag.
    if (!codeSplit[0].equals(targetTag.substring(0, codeSplit[0].length()))) {
      throw new Exception(Translate.format("sef.mapcode4", codeTag, targetTag));
    }

    m_segmentName = codeSplit[0];
    m_codePos = Numbers.toInteger(codeSplit[1]);

    if (codeSplit.length > 2) {
      // Sub and triplet indices stay 0 when absent, which makes their repeat flags 0.
      m_codeSub = Numbers.toInteger(codeSplit[2]);
    }

    if (codeSplit.length > 3) {
      m_codeTri = Numbers.toInteger(codeSplit[3]);
    }
  }

  /**
   * Break apart a tag without periods into the segment name and two-digit indices.
   *
   * @param tag
   *            the tag to split
   */
  private String[] doSplit(String tag) {
    /* The assumption is just that the tag segment name takes up */
    /* the first two or three characters and element indices */
    /* take up rest of tag two digits at a time. */

    String ret[] = new String[tag.length() >> 1];

    /* ret[0] is the segment name, followed by the indices */

    int idx = 2 + (tag.length() & 1); /* three characters for an odd length tag */
    // An odd length takes a three-character name and an even length a two-character name. Either
    // way, the remaining two-digit pairs exactly fill the array of length/2 slots. Tags shorter
    // than 4 characters yield fewer than 2 parts and are rejected by the constructor.
    ret[0] = tag.substring(0, idx);

    for (int i = 1; idx < tag.length() && i < ret.length; i++, idx += 2) {
      ret[i] = tag.substring(idx, idx + 2);
    }

    return ret;
  }

  /**
   * Get the code tag.
   *
   * @return the code tag
   */
  public String getCodeTag() {
    return m_codeTag;
  }

  // ///////////////////////////////////////////////////////////////////
  // Implements Address

  /**
   * Return the hashcode for this instance.
   */
  public int hashCode() {
    // Only the target tag is hashed, so codes for the same target share a hash regardless of their
    // indices.
    return m_targetTag.hashCode();
  }

  /**
   * Get the position index
   *
   * @return the position index
   */
  public int getPos() {
    return m_codePos;
  }

  /**
   * Get the subelement index
   * 
   * @return the subelement index
   */
  public int getSub() {
    return m_codeSub;
  }

  /**
   * Get the triplet index
   *
   * @return the triplet index
   */
  public int getTri() {
    return m_codeTri;
  }

  /** return the segment name */
  public String getSegmentName() {
    return m_segmentName;
  }

  /** return a string representation of this instance */
  public String toString() {
    return '[' + m_codeTag + ',' + m_targetTag + ']';
  }

  // Implements Address
  // ///////////////////////////////////////////////////////////////////

  /**
   * Get the if repeat 1 flag.
   *
   * @return the if repeat 1 flag
   */
  public int getRep1() {
    // A repeat flag is 1 when its index is positive, and 0 otherwise.
    return m_codePos > 0 ? 1 : 0;
  }

  /**
   * Get the if repeat 2 flag.
   *
   * @return the if repeat 2 flag
   */
  public int getRep2() {
    return m_codeSub > 0 ? 1 : 0;
  }

  /**
   * Get the if repeat 3 flag.
   *
   * @return the if repeat 3 flag
   */
  public int getRep3() {
    return m_codeTri > 0 ? 1 : 0;
  }

  /**
   * Return the indices and repeat flags comprising the table mapping address.
   */
  public int[] toArray() {
    // The order is pos, rep1, sub, rep2, tri, rep3; for example "BEG.3.2" gives {3,1,2,1,0,0}.
    return new int[] { m_codePos, (m_codePos > 0 ? 1 : 0), m_codeSub, (m_codeSub > 0 ? 1 : 0), m_codeTri, (m_codeTri > 0 ? 1 : 0) };
  }

  /* not supported */
  public boolean isDataToken(Token token) {
    throw new UnsupportedOperationException("MapCode.isDataToken");
  }

  /* not supported */
  public void appendBinaryBackmapInfo(StrBuilder buffer) {
    throw new UnsupportedOperationException("MapCode.appendBinaryBackmapInfo");
  }

  /* not supported */
  public int getBinaryBackmapLength() {
    throw new UnsupportedOperationException("MapCode.getBinaryBackmapLength");
  }
}
