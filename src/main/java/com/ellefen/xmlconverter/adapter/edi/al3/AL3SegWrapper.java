/*
 * Wraps an AL3 segment whose text holds fixed-column fields, and links wrappers into a tree. key,
 * parent, group, level and sequence read set columns of the buffer; a record whose first character
 * sorts below '5' has an empty key, level and parent. append files a child in a sorted map, and
 * order flattens the tree depth-first in key order.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class AL3SegWrapper extends SegWrapper {

    /**
     * Sorted by key; a second child with the same key replaces the first.
     */
    private Map<String, AL3SegWrapper> m_children = new TreeMap<String, AL3SegWrapper>();

    AL3SegWrapper(
            EDI edi,
            StrBuilder buffer,
            String segName,
            int segNum,
            VersionInfo version) throws IOException {
        super(edi, buffer, segName, segNum, version);
    }

    void append(AL3SegWrapper sw) {
        m_children.put(sw.key(), sw);
    }

    /**
     * Columns 10 to 15 (level and sequence) then columns 0 to 3, so children sort by level and
     * sequence first.
     */
    String key() {
        if (getBuffer().charAt(0) < '5') {
            return "";
        }
        return getBuffer().substring(10, 16) + getBuffer().substring(0, 4);
    }

    String group() {
        return group(getBuffer());
    }

    void setSegNum(
            int segNum) {
        // Keeps the wrapped segment's number in step when one exists.
        m_segNum = segNum;
        if (m_segment != null) {
            m_segment.setSegNum(segNum);
        }
    }

    static String group(CharSequence cs) {
        if (cs.charAt(8) == ' ') {
            return cs.subSequence(0, 4).toString();
        }
        // A non-blank column 8 adds its position in the list, so 'B' gives "_11"; a character
        // outside it gives "_-1".
        return cs.subSequence(0, 4).toString() + "_" + " 123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(cs.charAt(8));
    }

    String level() {
        return level(getBuffer());
    }

    static String level(CharSequence cs) {
        if (cs.charAt(0) < '5') {
            return "";
        }
        return cs.subSequence(10, 12).toString();
    }

    int sequence() {
        return sequence(getBuffer());
    }

    static int sequence(CharSequence cs) {
        if (cs.charAt(0) < '5' || cs.charAt(12) == ' ') {
            return 0;
        }
        return Numbers.toInteger(10, cs, 12, 4);
    }

    void sequence(
            int newSeq) {
        // Writes four characters into columns 12 to 15, the field sequence() reads.
        String s = Numbers.toString(newSeq, 10, 4);
        getBuffer().setCharAt(12, s.charAt(0));
        getBuffer().setCharAt(13, s.charAt(1));
        getBuffer().setCharAt(14, s.charAt(2));
        getBuffer().setCharAt(15, s.charAt(3));
    }

    String parent() {
        if (getBuffer().charAt(0) < '5' || getBuffer().charAt(20) == ' ') {
            return "";
        }
        // Columns 20 to 25 and 16 to 19, laid out like key(), so it can match another wrapper's
        // key.
        return getBuffer().substring(20, 26) + getBuffer().substring(16, 20);
    }

    void order(
            List<AL3SegWrapper> ordered) {
        // Pre-order: each child is added before its own children.
        Iterator<Map.Entry<String, AL3SegWrapper>> t = m_children.entrySet().iterator();
        while (t.hasNext()) {
            AL3SegWrapper sw = t.next().getValue();
            ordered.add(sw);
            sw.order(ordered);
        }
    }

    Map<String, AL3SegWrapper> children() {
        return m_children;
    }

    @Override
    public String toString() {
        return key() + "<-" + parent();
    }

    public String format() {
        return format(getBuffer());
    }

    /**
     * For example group "ABCD", level "01" and sequence 7 give "ABCD-01#7"; an empty level or zero
     * sequence is omitted.
     */
    public static String format(CharSequence cs) {
        StrBuilder sb = new StrBuilder();
        sb.append(group(cs));
        if (level(cs).length() > 0) {
            sb.append('-').append(level(cs));
        }
        if (sequence(cs) > 0) {
            sb.append('#').append(sequence(cs));
        }
        return sb.toString();
    }
}
