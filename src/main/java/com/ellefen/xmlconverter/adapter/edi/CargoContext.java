/*
 * Builds the position part of an error message for Cargo segments. After the base message it adds
 * the tagged segment position, any repetition above one, an element name and description when the
 * segment supplies one, and the raw token value. Both constructors store the same five-slot
 * address, which the getters and the value lookup read back.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

// Error context for Cargo segments: besides the segment it carries a five level
// token address (pos, posRep, sub, subRep, tri) and formats it into the error message.
public class CargoContext extends EDIContext {
  public CargoContext(CargoSegment seg, int pos, int posRep, int sub, int subRep, int tri) {
    super(seg);
    initAddr(pos, posRep, sub, subRep, tri);
  }

  public CargoContext(SegWrapper seg,Dialect dialect,int pos,int posRep,int sub,int subRep,int tri) {
    super(seg,dialect);
    initAddr(pos, posRep, sub, subRep, tri);
  }

  /**
   * Always allocates five slots, so for contexts built here the length guards in the getters below
   * never fall back to 0.
   */
  private void initAddr(int pos, int posRep, int sub, int subRep, int tri) {
    m_addr = new int[5];
    m_addr[0] = pos;
    m_addr[1] = posRep;
    m_addr[2] = sub;
    m_addr[3] = subRep;
    m_addr[4] = tri;
  }

  public void formatErrorMessage(StrBuilder sb) {
    super.formatErrorMessage(sb);
    if (!hasTokenAddress()) { return; }
    if (getSegmentName() == null) { return; }
    int pos = getPos();
    int sub = getSub();
    int tri = getTri();
    int posRep = getPosRep();
    int subRep = getSubRep();
    String segName;
    // With a dialect, its tag method renders the position from pos, sub and tri; without one, the
    // bare segment name is shown.
    if (m_dialect != null) segName = m_dialect.tag(getSegmentName(),pos,sub,tri,null); else segName = getSegmentName();
    sb.append(getEol()+"Position: "+segName);
    if (m_seg != null) {
      // A repetition of 1, the first occurrence, is not printed, so only real repeats show up.
      if (posRep > 1) { sb.append(getEol()+"Repetition: "+posRep); }
      if (subRep > 1) { sb.append(getEol()+"Sub repetition: "+subRep); }
      String name = m_seg.elementNameForError(this);
      if (name != null && name.length() > 0) {
        String rest = m_seg.desc(pos,sub,tri);
        sb.append(getEol()+"Element: "+name+(rest==null?"":' '+rest));
      }
      if (hasTokenAddress()) {
        // The whole five-slot address is handed to the segment to look up the offending value; no
        // line is added when it returns null.
        String str = m_seg.getTokenValue(m_addr);
        if (str != null) { sb.append(getEol()+"Value: \""+str+'"'); }
      }
    }
  }

  // Helpers for Cargo errors:
  public int getPos() { return m_addr.length<=0?0:m_addr[0]; }
  /**
   * Each getter returns 0 when the address array is too short to hold its slot.
   */
  public int getSub() { return m_addr.length<=2?0:m_addr[2]; }
  public int getTri() { return m_addr.length<=4?0:m_addr[4]; }
  int getPosRep() { return m_addr.length<=1?0:m_addr[1]; }
  int getSubRep() { return m_addr.length<=3?0:m_addr[3]; }

}
