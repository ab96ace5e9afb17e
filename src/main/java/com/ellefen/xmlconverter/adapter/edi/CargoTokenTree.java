/*
 * Token store for Cargo segments, addressed by arrays laid out as pos and posRep, then optionally
 * sub, subRep and tri. The createAddr overloads build those arrays, with repetitions defaulting to
 * 1. The get, has, getToken, put, size and parent overloads wrap them and pass 0 and the array
 * length to the inherited tree methods. Tokens from the tokenizer enter through newEDIToken, which
 * rejects any address part of 255 or more.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

public class CargoTokenTree extends TokenTree implements TokenReceiver {

  // Whether empty tokens are needed for top level fields.
  private boolean m_needsTopLevelEmptyTokens;

  public CargoTokenTree(EDI edi,boolean needsTopLevelEmptyTokens) {
    super(edi);
    m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
  }

  public boolean needsTopLevelEmptyTokens() { return m_needsTopLevelEmptyTokens; }

  /**
   * Two-slot address with posRep fixed at 1; the three- and four-argument forms give four slots,
   * and only the five-argument form adds tri.
   */
  public int[] createAddr(int pos) {
    int[] addr = new int[2];
    addr[0] = pos;
    addr[1] = 1;
    return addr;
  }
  public int[] createAddr(int pos, int posRep) {
    int[] addr = new int[2];
    addr[0] = pos;
    addr[1] = posRep;
    return addr;
  }
  public int[] createAddr(int pos, int posRep, int sub) {
    int[] addr = new int[4];
    addr[0] = pos;
    addr[1] = posRep;
    addr[2] = sub;
    addr[3] = 1;
    return addr;
  }
  public int[] createAddr(int pos, int posRep, int sub, int subRep) {
    int[] addr = new int[4];
    addr[0] = pos;
    addr[1] = posRep;
    addr[2] = sub;
    addr[3] = subRep;
    return addr;
  }
  public int[] createAddr(int pos, int posRep, int sub, int subRep, int tri) {
    int[] addr = new int[5];
    addr[0] = pos;
    addr[1] = posRep;
    addr[2] = sub;
    addr[3] = subRep;
    addr[4] = tri;
    return addr;
  }

  /**
   * Reads the first four address slots, so the token's address must have at least four; tri is
   * taken as 0 here. For pos 3, posRep 1, sub 300 and subRep 1 the check fails, and E86 reports
   * the sum "305".
   */
  public boolean newEDIToken(Token tok) throws ConverterException {
    int addr[] = tok.getAddr();
    int pos    = addr[0];
    int posRep = addr[1];
    int sub    = addr[2];
    int subRep = addr[3];
    int tri = 0;
    if (pos < 255 && posRep < 255 && sub < 255 && subRep < 255 && tri < 255) {
      putToken(tok);
      return true;
    } else {
      m_edi.error(Erc.E86,m_edi.getDialect().currentSegmentContext(), ""+(pos+posRep+sub+subRep+tri));
      return false;
    }
  }

  /**
   * Returns null when no token sits at that address, otherwise the token's value.
   */
  protected String get(int[] addr, int p, int q) {
    Token t = getToken(addr,p,q);
    if (t == null) { return null; }
    return t.getValue();
  }

  public String get(int pos, int posRep) { return get(createAddr(pos,posRep),0,2); }
  public String get(int pos, int posRep, int sub, int subRep) { return get(createAddr(pos,posRep,sub,subRep),0,4); }
  public String get(int pos, int posRep, int sub, int subRep, int tri) {
    return get(createAddr(pos,posRep,sub,subRep,tri),0,5);
  }

  public boolean has(int pos, int posRep) { return has(createAddr(pos,posRep),0,2); }
  public boolean has(int pos, int posRep, int sub, int subRep) { return has(createAddr(pos,posRep,sub,subRep),0,4); }
  public boolean has(int pos, int posRep, int sub, int subRep, int tri) {
    return has(createAddr(pos,posRep,sub,subRep,tri),0,5);
  }

  public Token getToken(int pos, int posRep) { return getToken(createAddr(pos,posRep),0,2); }
  public Token getToken(int pos, int posRep, int sub, int subRep) { return getToken(createAddr(pos,posRep,sub,subRep),0,4); }
  public Token getToken(int pos, int posRep, int sub, int subRep, int tri) {
    return getToken(createAddr(pos,posRep,sub,subRep,tri),0,5);
  }
  /**
   * pos and posRep must lie in 1..254, and sub, subRep and tri in 0..254; a tri needs a sub, and a
   * sub needs a subRep of at least 1. So (2,1,0,0,0) passes, (2,1,3,0,0) fails for lack of a
   * subRep, and (2,1,0,0,1) fails for a tri without a sub.
   */
  public boolean isValid(int pos, int posRep, int sub, int subRep, int tri) {
    if (pos <= 0 || pos >= 255) return false;
    if (sub < 0 || sub >= 255) return false;
    if (sub == 0 && tri != 0) return false;
    if (sub > 0 && subRep == 0) return false;
    if (tri < 0 || tri >= 255) return false;
    if (posRep <= 0 || posRep >= 255) return false;
    if (subRep < 0 || subRep >= 255) return false;
    return true;
  }

  public void put(int pos, int posRep, Token value) {
    putToken(createAddr(pos,posRep),0,2,value);
  }
  public void put(int pos, int posRep, int sub, int subRep, Token value) {
    putToken(createAddr(pos,posRep,sub,subRep),0,4,value);
  }
  public void put(int pos, int posRep, int sub, int subRep, int tri, Token value) {
    putToken(createAddr(pos,posRep,sub,subRep,tri),0,5,value);
  }

  // This is for the toplevel fields:
  public int repeat(int pos) { return size(new int[] {pos},0,1); }

  public int size(int pos, int posRep) {
    return size(createAddr(pos,posRep),0,2);
  }
  public int size(int pos, int posRep, int sub, int subRep) {
    return size(createAddr(pos,posRep,sub,subRep),0,4);
  }
  public boolean parent(int pos, int posRep) {
    return parent(createAddr(pos,posRep),0,2);
  }
  public boolean parent(int pos, int posRep, int sub, int subRep) {
    return parent(createAddr(pos,posRep,sub,subRep),0,4);
  }

}
