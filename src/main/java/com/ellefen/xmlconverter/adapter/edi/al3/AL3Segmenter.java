/*
 * Reads fixed-length AL3 segments from a UnoBuffer and, unless reordering is set to 'a', regroups
 * each batch of data segments under their parents before handing them out one per call.
 * getNextSegmentImpl parses a header, its decimal length and 250-prefixed character runs.
 * getSegment collects segments until the next 2TRG or a segment starting with '3', links children
 * to parents through the keys that done registers, and queues the result in m_ordered. With
 * reordering 'n' the level and group tree of the batch is also turned into an inferred message
 * definition on the dialect.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.SegmenterBase;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class AL3Segmenter extends SegmenterBase {
  /** Creates a segmenter reading AL3 segments from the given buffer.
   * @param edi the edi instance.
   * @param inBuffer the buffered stream that segments are being read from.
   */
  public AL3Segmenter(EDI edi, UnoBuffer inBuffer) {
    m_edi = edi;
    m_inBuffer = inBuffer;
  }

  public int getEatenEolLately() {
    return -1;
  }

  /** Peeks at the name of the next segment without consuming input. Line
   * ends and the first character are skipped; at most 3 characters are
   * returned.
   * @param segnum the segment number.
   * @return the name of the next segment.
   */
  @Override
  protected String getSegName(int segnum) throws IOException {
    StrBuilder sb = new StrBuilder();
    boolean skipFirst = true;

    // Scans at most 100 peeked characters, so a run of line ends cannot stall it; for input
    // "\r\n2TRG" it skips the line end and the '2' and returns "TRG".
    for (int i = 0; i < 100 && sb.length() < 3; ++i) {
      int c = m_inBuffer.peekChar(i);

      if (c == '\r' || c == '\n')
        continue;

      if (skipFirst) {
        skipFirst = false;
        continue;
      }

      sb.append((char) c);
    }

    return sb.toString();
  }

  /** Get the next segment wrapper from the segment source. If no more
   * segments are available, this method returns null.
   * <p>
   * Unless reordering is off, the AL3 segmenter uses this method to collect
   * the segments of a group and reorder them under their parents.
   * @param segNum the segment number for the supplied segment.
   * @return the next segment, or null if no more segments can be read.
   */
  public SegWrapper getSegment(int segNum) throws IOException {
    char reorder = m_edi.getReorder();
    int  readingSegNum = segNum;

    // Mode 'a' hands out segments in input order, with no grouping or queueing.
    if (reorder == 'a')
      return getNextSegmentImpl(segNum);

    // Segments queued by an earlier call are returned first, renumbered to the caller's segment
    // number.
    if (!m_ordered.isEmpty()) {
      AL3SegWrapper sw = m_ordered.removeFirst();
      sw.setSegNum(segNum);
      return sw;
    }

    List<AL3SegWrapper> root = new LinkedList<AL3SegWrapper>();
    List<AL3SegWrapper> todo = new LinkedList<AL3SegWrapper>();
    Map<String, AL3SegWrapper> done = new LinkedHashMap<String, AL3SegWrapper>();
    Map<String, Integer> used = new HashMap<String, Integer>();
    AL3SegWrapper next = null;
    AL3SegWrapper last = null;
    AL3SegWrapper read = getNextSegmentImpl(readingSegNum++);

    if (read == null)
      return null;

    if (read.getBuffer().charAt(0) == '1' || read.getBuffer().charAt(0) == '3' || read.getBuffer().charAt(0) == '4') {
      // these control segments are passed through unchanged
      read.setSegNum(segNum);
      return read;
    }

    while (read != null) {
      char start = read.getBuffer().charAt(0);

      // Segments below '5' are the roots of the tree; a '2' segment also becomes the target for
      // children whose parent key is empty.
      if (start < '5') {
        if (start == '2') {
          next = read;
        }
        // A 2TRG that follows already registered segments starts the next batch, so it is pushed
        // back and is read first on the next call.
        if (read.getBuffer().startsWith("2TRG") && !done.isEmpty()) {
          m_pushback = read;
          break;
        }
        // A '3' segment ends the batch and is held back so that it is queued after all reordered
        // segments.
        if (start == '3') {
          last = read;
          break;
        } else {
          done(done, used, read);
          root.add(read);
        }
      } else {
        AL3SegWrapper parent = done.get(read.parent());

        if (parent == null) {
          todo.add(read);
        } else {
          if (read.parent().length() == 0 && next != null) {
            done(done, used, read);
            next.append(read);
          } else {
            done(done, used, read);
            parent.append(read);
          }
        }
      }

      read = getNextSegmentImpl(readingSegNum++);
    }

    // Repeated passes attach waiting segments whose parents were registered in the meantime, since
    // one attachment can supply the parent of another; a pass that attaches nothing ends the loop.
    while (!todo.isEmpty()) {
      int                         size = todo.size();
      Iterator<AL3SegWrapper>     t = todo.iterator();

      while (t.hasNext()) {
        AL3SegWrapper           sw = t.next();
        AL3SegWrapper           parent = done.get(sw.parent());

        if (parent == null)
          continue;

        done(done, used, sw);
        parent.append(sw);
        t.remove();
      }

      if (size == todo.size())
        break;
    }

    for (AL3SegWrapper sw : root)
      m_ordered.add(sw);

    for (AL3SegWrapper sw : root)
      sw.order(m_ordered);

    // Segments still without a parent are reported with error 146 and queued at the end as roots
    // of their own.
    for (AL3SegWrapper sw : todo) {
      EDIContext  edic = new EDIContext(sw.getName(), m_dialect, sw.getSegNum());

      m_edi.error(146, edic, AL3SegWrapper.format(sw.parent()), sw.format());
      done(done, used, sw);
      m_ordered.add(sw);
      root.add(sw);
    }

    // In mode 'n' the children of each root are folded into a map keyed by level, then group,
    // below that root's own level and group entry, and inferAGB2 derives the inferred definition
    // from that shape.
    if (reorder == 'n') {
      AL3Map   levels = new AL3Map();

      for (AL3SegWrapper sw : root) {
        AL3Map  l = levels.get(sw.level());
        AL3Map  g;

        if (l == null)
          levels.put(sw.level(), l = new AL3Map());

        g = l.get(sw.group());

        if (g == null)
          l.put(sw.group(), g = new AL3Map());

        for (Map.Entry<String, AL3SegWrapper> child : sw.children().entrySet())
          inferLoops(child.getValue(), g);
      }

      Map<String, String>  agb = AL3Juggle.inferAGB2(levels);
      MessageDefinition    md = new MessageDefinition("AL3", agb);

      ((AL3)m_dialect).setInferred(md);
    }

    if (last != null)
      m_ordered.add(last);

    if (!m_ordered.isEmpty()) {
      AL3SegWrapper sw = m_ordered.removeFirst();

      sw.setSegNum(segNum);
      return sw;
    }

    return null;
  }

  /**
   * Registers a segment under its key and tracks the highest sequence seen for each level plus
   * group. A repeated non-empty key is renumbered one past that maximum, e.g. a second segment
   * sharing the key of one at sequence 3 gets sequence 4. It is then registered under its new key
   * and reported as 147, a warning when auto-fill is on and an error otherwise. An empty key is
   * registered once, and later duplicates of it are ignored.
   */
  private void done(Map<String, AL3SegWrapper> done, Map<String, Integer> used, AL3SegWrapper sw) throws ConverterException {
    String k1 = sw.key();
    String k2 = String.valueOf(sw.level()) + sw.group();
    Integer i = used.get(k2);

    if (!done.containsKey(k1)) {
      done.put(k1, sw);
      if (k1.length() > 0)
        used.put(k2, Math.max(sw.sequence(), i == null ? 0 : i.intValue()));
    } else {
      if (k1.length() == 0)
        return;

      EDIContext edic = new EDIContext(sw.getName(), m_dialect, sw.getSegNum());

      k1 = sw.format();
      sw.sequence(used.get(k2).intValue() + 1);
      used.put(k2, sw.sequence());
      done.put(sw.key(), sw);
      if (m_edi.hasAutoFill()) {
        m_edi.warning(147, edic, k1, sw.format());
      } else {
        m_edi.error(147, edic, k1, sw.format());
      }
    }
  }

  /**
   * Reads one raw segment: the pushed-back one if present, otherwise the next header and body from
   * the buffer after skipping line ends. The error context provider is set for the read and reset
   * in the finally block.
   */
  private AL3SegWrapper getNextSegmentImpl(int segNum) throws IOException {
    if (m_pushback != null) {
      AL3SegWrapper result = m_pushback;

      m_pushback = null;
      return result;
    }

    initContext(segNum);
    m_edi.setContextProvider(this);
    m_inLoc = -1;

    try {
      for (;;) {
        int c = m_inBuffer.peekChar(0);

        if (c == '\r' || c == '\n') {
          m_inBuffer.consume(1);
          continue;
        }

        char[] cbuf = new char[10];

        // A peek result of -1 ends the input and yields null.
        if (-1 == m_inBuffer.peek(cbuf)) {
          return null;
        }

        m_inLoc = 0;

        // Header positions 0 and 4 to 6 must be digits, and 1 to 3 digits or capital letters;
        // anything else is fatal error 62.
        while (m_inLoc <= 6) {
          boolean bad;

          if (m_inLoc >= 1 && m_inLoc <= 3)
            bad = cbuf[m_inLoc] < '0' || (cbuf[m_inLoc] > '9' &&
                         cbuf[m_inLoc] < 'A') || cbuf[m_inLoc] > 'Z';
          else
            bad = cbuf[m_inLoc] < '0' || cbuf[m_inLoc] > '9';

          if (bad)
            m_edi.fatal(62, getContext(), CharHelpers.toError(cbuf[m_inLoc]), m_inLoc + "", new String(cbuf));

          ++m_inLoc;
        }

        // Positions 4 to 6 give the total segment length in decimal with the header included, e.g.
        // "123" gives 123; the header was only peeked, so it is read again into the buffer.
        int size = (cbuf[4] - '0') * 100 + (cbuf[5] - '0') * 10 + (cbuf[6] - '0');

        m_currSegname = new String(cbuf, 0, 4);
        // A non-blank position 8 appends its index in the blank, digit and letter table, e.g. 'A'
        // gives "_10".
        if (cbuf[8] != ' ') {
          m_currSegname = m_currSegname + "_" + (" 123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").indexOf(cbuf[8]);
        }
        StrBuilder sb = new StrBuilder(size);
        AL3SegWrapper segHolder = new AL3SegWrapper(m_edi, sb, m_currSegname, m_currSegnum, AL3.AL3_VERSION_INFO);

        for (;;) {
          if (sb.length() >= size) {
            break;
          }

          ++m_inLoc;
          if ((c = m_inBuffer.read()) == -1) {
            m_edi.error(48, getContext(), "" + size, "" + m_inLoc);
            break;
          }

          int starting = 1;

          // character 250 is followed by a two digit hex repeat count and the character to repeat
          if (c == 250) {
            starting = 0;

            // Two hex digits in either case form the count, e.g. 250 '0' 'C' 'x' appends twelve
            // 'x'; a non-hex digit is error 49.
            for (int i = 0; i < 2; ++i) {
              ++m_inLoc;
              if ((c = m_inBuffer.read()) == -1) {
                m_edi.error(48, getContext(), size + "", m_inLoc + "");
                break;
              }

              if (c >= 'a' && c <= 'f') {
                c -= 32;
              }

              if (c < '0' || (c > '9' && c < 'A') || c > 'F') {
                m_edi.error(49, getContext(), CharHelpers.toError((char) c), m_inLoc + "");
                break;
              }

              starting = starting * 16 + (c <= '9' ? c - '0' : c - 'A' + 10);
            }

            ++m_inLoc;

            if ((c = m_inBuffer.read()) == -1) {
              m_edi.error(48, getContext(), "" + size, "" + m_inLoc);
              break;
            }
          }

          int repeat = starting;

          // The run is cut at the declared length so the buffer never grows past size.
          while (repeat-- > 0) {
            if (sb.length() >= size) {
              break;
            }

            sb.append((char)c);
          }

          if (repeat > 0) {
            m_edi.error(128, getContext(), "" + starting, "" + size);
            break;
          }
        }

        return segHolder;
      }
    } finally {
      m_edi.resetContextProvider();
    }
  }

  /**
   * Segments of the current batch in output order, handed out one per getSegment call.
   */
  private LinkedList<AL3SegWrapper> m_ordered = new LinkedList<AL3SegWrapper>();
  /**
   * A 2TRG read ahead of its batch, returned by the next raw read.
   */
  private AL3SegWrapper             m_pushback = null;

  /**
   * Recursively mirrors a segment and its descendants into nested maps keyed by level, then group,
   * creating any missing entries, so only the shape of the tree is kept.
   */
  private void inferLoops(AL3SegWrapper sw, AL3Map levels) {
    AL3Map  l = levels.get(sw.level());
    AL3Map  g;

    if (l == null)
      levels.put(sw.level(), l = new AL3Map());

    g = l.get(sw.group());

    if (g == null)
      l.put(sw.group(), g = new AL3Map());

    for (Map.Entry<String, AL3SegWrapper> child : sw.children().entrySet())
      inferLoops(child.getValue(), g);
  }
}
