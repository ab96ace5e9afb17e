/*
 * Holds one parsed value with its start offset, end column and a position address. It can also
 * carry a second address used for back-mapping, plus an optional run type and comment. The main
 * address is kept in slots pos, rep, sub, tri. The back-map getters read that main address
 * whenever no back-map address has been set.
 */
package com.ellefen.xmlconverter.adapter.edi;

public class Token {

    private String  m_value;
    /**
     * Slots are ordered pos, rep, sub, tri, and the array can grow when setContext receives a
     * longer array.
     */
    private int[]   m_address = new int[4];
    private int[]   m_backmapAddr;
    private int     m_offset;
    private int     m_endCol;
    private Runtype m_rt;
    private String  m_comment;

    public Token(String s, int offset, int endCol){
        m_value = s;
        m_offset = offset;
        m_endCol = endCol;
    }

    /**
     * With no position known, the offset is -1 and the end column is 0.
     */
    public Token(String s){
        this(s, -1, 0);
    }

    public Token(String s, int offset, int endCol, Runtype r){
        this(s, offset, endCol);

        m_rt = r;
    }

    public void setValue(String s){
        m_value = s;

    }
    public String getValue(){
        return m_value;
    }

    public void setComment(String c){
        m_comment = c;

    }
    public String getComment(){
        // An empty comment is reported the same as no comment, so callers only need to test for
        // null.
        if(m_comment == null || m_comment.length() == 0){
            return null;
        }

        return m_comment;
    }
    public int getOffset(){
        return m_offset;
    }
    public int getStartCol(){
        return m_offset;
    }
    public int getEndCol(){
        return m_endCol;
    }

    /**
     * Arguments arrive as pos, sub, tri, rep but are stored as pos, rep, sub, tri, matching the
     * getters below.
     */
    public void setContext(int pos, int sub, int tri, int rep){
        m_address[0] = pos;
        m_address[1] = rep;
        m_address[2] = sub;
        m_address[3] = tri;

    }
    /**
     * The array grows only when addr is longer, and slots past addr are zero-filled; e.g. addr
     * {5,2} gives pos 5, rep 2, sub 0, tri 0.
     */
    public void setContext(int addr[]){
        if(m_address.length < addr.length){
            m_address = new int[addr.length];
        }
        System.arraycopy(addr, 0, m_address, 0, addr.length);
        if(m_address.length > addr.length){
            for(int j = addr.length; j < m_address.length; j++){
                m_address[j] = 0;
            }

        }
    }

    public void setBackmapAddr(int addr[]){
        m_backmapAddr = new int[addr.length];
        System.arraycopy(addr, 0, m_backmapAddr, 0, addr.length);

    }
    public int[] getAddr(){
        return m_address;

    }
    public int getPos(){
        return m_address[0];

    }
    public int getRep(){
        return m_address[1];

    }
    public int getSub(){
        return m_address[2];

    }
    public int getTri(){
        return m_address[3];

    }
    /**
     * The back-map array is laid out pos, sub, tri with no rep slot, unlike the main address; a
     * slot beyond its length reads as 0.
     */
    public int getBackmapPos(){
        if(m_backmapAddr != null){
            return m_backmapAddr.length < 1 ? 0 : m_backmapAddr[0];
        }
        else{
            return getPos();
        }
    }
    public int getBackmapSub(){
        if(m_backmapAddr != null){
            return m_backmapAddr.length < 2 ? 0 : m_backmapAddr[1];
        }
        else{
            return getSub();
        }
    }
    public int getBackmapTri(){
        if(m_backmapAddr != null){
            return m_backmapAddr.length < 3 ? 0 : m_backmapAddr[2];
        }
        else{
            return getTri();
        }
    }
    public Runtype getRuntype(){
        return m_rt;

    }
}
