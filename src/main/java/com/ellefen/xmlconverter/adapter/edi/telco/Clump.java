/*
 * Builds a tree from a segment's structure to count how often each structure unit occurs while the
 * segment is processed. The root maps every top-level unit code to a child node, and children go
 * two levels further down, so nodes at depth 3 have no children. Callers record an occurrence with
 * use, clear counts with reset, and afterwards check reports each mandatory child that was never
 * used.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.util.HashMap;

/**
 * Tree of named structure units of a segment, with usage counts
 */
class Clump {

    private HashMap<String, Clump>  m_map;
    private Clump                   m_parent;
    private TelcoSegment            m_sg;
    private TelcoRuntype            m_rt;
    private int                     m_count    = 1;
    private int                     m_repeat   = 1;

    Clump(TelcoSegment sg) {
        m_rt        = null;
        m_sg        = sg;
        m_parent    = null;
        m_map       = new HashMap<String, Clump>();
        for (int po = 1; true; ++po) {
            TelcoRuntype rt = (TelcoRuntype)sg.structure().get(po);
            if (rt == null)
                break;
            String s = rt.code();
            if (rt.isCount() || rt.isCounter()) // strip counter markers
                s = s.substring(1);
            m_map.put(s, new Clump(this, rt, 1));
        }
    }

    Clump(Clump parent, TelcoRuntype rt, int depth) {
        m_parent    = parent;
        m_sg        = parent.m_sg;
        m_rt        = rt;
        m_count     = 0;
        m_repeat    = rt.repeat();
        m_map       = new HashMap<String, Clump>();
        if (depth == 3)
            return;
        for (int su = 1; true; ++su) {
            // At depth 1 the children are found by varying the second coordinate with the third at
            // 0; at depth 2 the second is fixed to this unit's sub and the third varies.
            TelcoRuntype rsub = (TelcoRuntype)m_sg.structure().any(rt.getPos(), depth == 1 ? su : rt.getSub(), depth == 1 ? 0 : su);
            if (rsub == null)
                break;
            String s = rsub.code();
            if (depth < 2 && (rsub.isCount() || rsub.isCounter())) // strip counter markers
                s = s.substring(1);
            m_map.put(s, new Clump(this, rsub, depth + 1));
        }
    }

    Clump get(String s) {
        return m_map.get(s);
    }

    /**
     * Counts one more occurrence of the named child and returns it, or null when the name is
     * unknown or the limit is passed; with repeat 2 the first two calls return the child, and the
     * third raises the count to 3 and returns null.
     */
    Clump use(String s) {
        Clump c = m_map.get(s);
        if (c == null)
            return null;
        ++c.m_count;
        if (c.m_count > c.m_repeat)
            return null;
        return c;
    }

    void count(int i) {
        m_count = i;
    }

    void repeat(int i) {
        m_repeat = i;
    }

    int count() {
        return m_count;
    }

    int increment() {
        return ++m_count;
    }

    Clump parent() {
        return m_parent;
    }

    Clump grand() {
        // Needs a node at depth 2 or deeper, since the root's parent is null.
        return m_parent.parent();
    }

    TelcoRuntype rt() {
        return m_rt;
    }

    void reset() {
        for (Clump c : m_map.values()) {
            c.m_count = 0;
        }
    }

    void check(int ofs) throws ConverterException {
        if (m_sg.getEDI().getOptionalize())
            return;
        for (Clump c : m_map.values()) {
            if (c.m_count == 0 && c.rt().isMandatory()) {
                m_sg.getEDI().error(4, ((TELCO)m_sg.getDialect()).newContext(m_sg, c.rt(), ofs));
            }
        }
    }

}
