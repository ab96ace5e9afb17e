/*
 * Cargo variant of a segment that builds Cargo addresses and error contexts and reads token
 * values, while the reorganizing, mandatory-checking, EDI and XML output hooks do nothing. All
 * address building goes through the CargoTokenTree held in m_segment. The getValueRep1 forms fix
 * the repetitions at 1 before reading a token. The setters and the checked getter return null or
 * do nothing.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class CargoSegment extends Segment {
  /**
   * Field initializers run after the superclass constructor, so this takes m_tokenTree as that
   * constructor left it; the cast throws ClassCastException if that tree is not a CargoTokenTree.
   */
  CargoTokenTree m_segment = (CargoTokenTree) m_tokenTree;

  public CargoSegment(Dialect dial, String name, int recnum) throws ConverterException { super(dial, name, recnum); }
  public CargoSegment(Dialect dial, String name, StrBuilder sb, int recnum) throws ConverterException { super(dial, name, sb, recnum); }

  /**
   * Returns null, so no enclosing token is built for Cargo addresses.
   */
  protected Token createEnclosingToken(StrBuilder sb, int[] tokenAddress) { return null; }

  /**
   * Omitted repetitions default to 1, so createAddr(3) yields {3,1} and createAddr(3,1,2) yields
   * {3,1,2,1}.
   */
  protected int[] createAddr(int pos) { return m_segment.createAddr(pos,1); }
  protected int[] createAddr(int pos, int posRep) { return m_segment.createAddr(pos,posRep); }
  protected int[] createAddr(int pos, int posRep, int sub) { return m_segment.createAddr(pos,posRep,sub,1); }
  protected int[] createAddr(int pos, int posRep, int sub, int subRep) { return m_segment.createAddr(pos,posRep,sub,subRep); }
  protected int[] createAddr(int pos, int posRep, int sub, int subRep, int tri) { return m_segment.createAddr(pos,posRep,sub,subRep,tri); }

  String getElementName(int[] addr) {
    // Not implemented for Cargo.
    return null;
  }

  // Cargo elements have no name to report in errors.
  String elementNameForError(EDIContext ctx) {
    return null;
  }

  protected CargoContext createContext(int pos, int posRep, int sub, int subRep, int tri) {
    return new CargoContext(this, pos, posRep, sub, subRep, tri);
  }

  protected void reorganize(boolean fixErrors) throws IOException {}
  protected void mandatory(boolean fixErrors) throws IOException {}
  protected void generateEDI(StrBuilder sb) throws IOException {}
  /**
   * Only asks the dialect to compose the element name; nothing is written to the writer.
   */
  protected void startElement(XWriter xrdr, String seg, int pos, int sub, int posRep, int subRep, String reason) throws Exception { m_dialect.composeName(seg,pos,sub,posRep); }
  protected void generateXML(XWriter xrdr) throws Exception {}

  // Convenience accessors that read the first repetition of the position and sub element.
  String getValueRep1(int pos) { return getTokenValue(createAddr(pos,1)); }
  String getValueRep1(int pos, int sub) { return getTokenValue(createAddr(pos,1,sub,1)); }
  String getValueRep1(int pos, int sub, int tri) { return getTokenValue(createAddr(pos,1,sub,1,tri)); }
  /**
   * Here rep selects the position repetition while the sub repetition stays 1, so (4,2,0,3) reads
   * address {4,3,2,1,0}.
   */
  String getTokenValue(int pos, int sub, int tri, int rep) { return getTokenValue(createAddr(pos,rep,sub,1,tri)); }

  Token setValueRep1(int pos, String str) throws ConverterException { return null; }    // Shouldn't be used for cargo
  Token setValueRep1(int pos, int sub, String str) throws ConverterException { return null;  } // Shouldn't be used for cargo
  String getTokenValueWithCheck(int pos, int sub, int tri, int rep) { return null; }    // Shouldn't be used for cargo
  void setTokenValue(int pos, int sub, int tri, int rep, String val) throws ConverterException { return; } // Shouldn't be used for cargo

  /**
   * Appends nothing to the message buffer.
   */
  public void appendBackmapValue(StrBuilder sb, EDIContext eCtx) {
  }

}
