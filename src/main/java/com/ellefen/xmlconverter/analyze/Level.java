package com.ellefen.xmlconverter.analyze;

import com.ellefen.xmlconverter.adapter.edi.Details;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.NullIterator;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Data for a given node of the tree. Only pertinent to EDI (to produce the Interchange, Group and Message
 * levels of the output).
 */
public class Level {
	// Level index to Tag name
	private static final String[] TAGS = { null, "Interchange", "Group", "Message", };
	// Level index to plural tag name
	private static final String[] PLURAL_TAGS = { null, "Groups", "Messages", null };

	// current level is implicit
	private boolean m_isImplicit = true;

	// sequence number of this node
	private int m_seqNum;
	/**
	 * Segment range of this node. A last segnum of -1 means no trailer has been seen yet, so the
	 * range stays open-ended.
	 */
	private int m_firstSegnum;
	private int m_lastSegnum = -1;

	// start tag pending flag
	private boolean m_startTagPending = true;
	// end tag pending flag
	private boolean m_endTagPending = true;

	// true if this node or any of its descendants has a valid segment, i.e
	// one which falls within its segment range.
	private boolean m_hasSegments;

	// level in hierarchy: 1-3 (1=interchange, 3=message)
	private int m_level;

	// if non-null, this object has children
	private Vector<Level> m_children;

	// parent, may be null if we are a root node
	private Level m_parentLevel;

	/**
	 * Segment entries whose level equals this node's level, kept in arrival order. Segments of
	 * children are held by the children.
	 */
	private LinkedList<SegAndErrors> m_segments = new LinkedList<SegAndErrors>();

	// raw message text, copied to the error report
	private StrBuilder m_messageData;
	/**
	 * Creates the SegAndErrors entries for first and last segments. Also supplies the EDI settings
	 * read when writing MessageText.
	 */
	private EDITestListener m_listener;

	/**
	 * @param level
	 *            level (1-3)
	 * @param listener
	 *            listener that creates the segment entries
	 * @param isImplicit
	 *            if true, this node is implicit
	 */
	Level(int level, EDITestListener listener, boolean isImplicit) {
		m_listener = listener;
		m_level = level;
		m_isImplicit = isImplicit;
	}
	
	public int getFirstSegnum() { return m_firstSegnum; }
	public int getSeqnum() { return m_seqNum; }
	public boolean isImplicit() { return m_isImplicit; }
	public void setIsImplicit(boolean val) { m_isImplicit = val; }
	public void setSeqnum(int val) { m_seqNum = val; }
	public void setFirstSegnum(int val) { m_firstSegnum = val; }
	public void setLastSegnum(int val) { m_lastSegnum = val; }
	
	/**
	 * Add the new node as a child of this node. Set child's parent to this.
	 * @param child
	 */
	void addChild(Level child) {
		if (m_children == null) m_children = new Vector<Level>();
		m_children.add(child);
		child.m_parentLevel = this;
	}

	/**
	 * Return the number of child nodes.
	 */
	int size() { 
		if (m_children == null) return 0;
		return m_children.size(); 
	}

	/**
	 * Return an iterator over all my child nodes (in order).
	 */
	public Iterator<Level> getChildIterator() { 
		if (m_children == null) return (Iterator<Level>) NullIterator.INSTANCE;
		return m_children.iterator(); 
	}

    /**
     * Return true if passed segment starts at the same segnum this node starts at,
     * or if this node has no first segment yet.
     */
    boolean startsWith(Details details) {
        // A first segnum of 0 (implicit or just opened) or -1 (after initNonImplicit) means not
        // started, so any segment may start this node.
        if (m_firstSegnum <= 0) return true;
        if (m_firstSegnum == details.getSegmentNumber()) return true;
        return false;
    }

    void setFirstSegment(Details details) {
    	if (details == null) {
    		open(0);
    	}
    	else {
    		int segnum = details.getSegmentNumber();
    		open(segnum);
    		// Uses m_firstSegnum as set by open() just above, so open must run before the entry is
    		// created.
    		SegAndErrors seg = m_listener.createSegAndErrors(m_firstSegnum,details.getSegmentObject());
    		seg.setAsFirstSegment();
    		seg.setLevel(m_level);
    	}
    }
    
	void setLastSegment(Details details) {
		m_lastSegnum = details.getSegmentNumber();
		// Sets the last segnum before creating the entry. From then on isOpen() is false unless
		// the last segnum is below the first.
		SegAndErrors seg = m_listener.createSegAndErrors(m_lastSegnum,details.getSegmentObject());
		seg.setAsLastSegment();
		seg.setLevel(m_level);
	}

	/**
	 * Open the node up.
	 * @param segnum
	 */
	void open(int segnum) {
		m_firstSegnum = segnum;
		// Reopening discards any previous trailer so that isOpen() becomes true again. For
		// example, first=12 and last=-1 gives true.
		m_lastSegnum = -1;
		m_startTagPending = true;
		m_endTagPending = true;
	}	

	/**
	 * Clear first and last refs and set is implicit to false.
	 */
	void initNonImplicit() {
		// With first and last both -1, isOpen() is false until open() or setFirstSegment() is
		// called.
		m_firstSegnum = -1;
		m_lastSegnum = -1;
		m_isImplicit = false;
		setHasSegments(false);
	}

	/**
	 * Clear first and last refs and set is implicit to true.
	 */
	void initImplicit() {
		open(0);
		m_isImplicit = true;
		setHasSegments(false);
	}

	/**
	 * Append the passed data to data for the current message.
	 * @param data
	 */
	void appendMessageData(CharSequence data) {
		if (m_messageData == null) m_messageData = new StrBuilder();
		m_messageData.append(data);
	}

	/**
	 * Return true if this node has been opened, i.e. has been told at least
	 * what it's first segment is and has not had last segment set.
	 */
	boolean isOpen() { return m_lastSegnum < m_firstSegnum; }

	/**
	 * Return true if this node or any of it's descendents have valid segments
	 * that were put into it.
	 */
	boolean getHasSegments() { return m_hasSegments; }

	/**
	 * Tell this node it's got a segment which falls under it in the tree.
	 */
	void setHasSegments(boolean val) {
		m_hasSegments = val;
		// Propagates only true, upward to the root. Clearing a node never clears its ancestors,
		// because one child's emptiness says nothing about its siblings.
		if (val && m_parentLevel != null) m_parentLevel.setHasSegments(true);
	}

	// append segment/error entry to end of list of segments that are in this level
	void addSegment(SegAndErrors seg) { 
		m_segments.addLast(seg);
		setHasSegments(true);
	}

	// return true if passed segment belongs to me
	boolean belongsToMe(SegAndErrors seg) {
		return seg.getLevel() == m_level;
	}

	// return true if passed segment falls within my range
	boolean belongsToMeAndMyChildren(SegAndErrors seg) {
		// Inclusive range. A last segnum of -1 accepts every segnum from the first one up. For
		// example, range 5..-1 accepts 5, 6, 1000 but not 4.
		return seg.getSegnum() >= m_firstSegnum && 
		(seg.getSegnum() <= m_lastSegnum || m_lastSegnum == -1);
	}

	// return count of segment/error entries in my list of segments
	int getSegAndErrorsCount() { return m_segments.size(); }

	// return first seg and errors
	SegAndErrors getFirstSegAndErrors() {
		if (m_segments.size() == 0) return null;
		return m_segments.getFirst();
	}
	public Segment getFirstSegmentByName(String name) {
		for (SegAndErrors sae : m_segments) {
			// Searches own entries before the children, depth first, so a header of this level
			// wins over a same-named child segment.
			if (name.equals(sae.getName())) return sae.getSegment();
		}
		Segment ret = null;
		// call child levels
		for (int i = 0; i < size(); i++) {
			Level child = (Level)m_children.get(i);
			ret = child.getFirstSegmentByName(name);
			if (ret != null) return ret;
		}
		return ret;
	}
	// return first header segment with error
	public SegAndErrors getFirstHeaderWithError() {
		for (SegAndErrors sae : m_segments) {
			if (sae.isHeader() && sae.getFirstError() != null) {
				return sae;
			}
		}
		return null;
	}
	// return first header segment with warning
	public SegAndErrors getFirstHeaderWithWarning() {
		for (SegAndErrors sae : m_segments) {
			if (sae.isHeader() && sae.getFirstWarning() != null) {
				return sae;
			}
		}
		return null;
	}
	public boolean hasBodyErrors() {
		for (SegAndErrors sae : m_segments) {
			if (!sae.isHeader() && sae.getFirstError() != null) return true;
		}
		return false;
	}

	// return an iterator over the segment entries of this level
	public Iterator<SegAndErrors> getSegmentIterator() {
		return m_segments.iterator();
	}

	void writeNode(XWriter xw) throws Exception {
		// Must run before the start tag is written, because the lastSegment attribute should cover
		// the children's ranges.
		updateLastSegnum();
		writeStartTagAndHeaders(xw);

		// Level 3 (Message) has no children wrapper. For level 1 the wrapper is Groups and for
		// level 2 it is Messages.
		if (m_level != Dialect.MESSAGE_LEVEL) {
			// write non-message level grouping tag
			xw.startElement(PLURAL_TAGS[m_level]);

			// for each child
			for (int i = 0; i < size(); i++) {
				Level child = (Level)m_children.get(i);
				child.writeNode(xw);
			}

			// write grouping ending tag (Groups or Messages)
			xw.endElement();
		}
		writeEndTagAndTrailers(xw);
	}

	/**
	 * Update my last segnum to be the highest end segnum of my children.
	 */
	private int updateLastSegnum() { 
		if (m_level != Dialect.MESSAGE_LEVEL) { // do not bother if at message level
			for (int i = 0; i < size(); i++) {
				Level child = (Level)m_children.get(i);
				// Recursion updates every descendant's last segnum as well. For example, own=-1
				// and children ending at 40 and 57 gives 57.
				m_lastSegnum = Math.max(m_lastSegnum,child.updateLastSegnum());
			}
		}
		return m_lastSegnum;
	}

	/**
	 * Write the start tag to the XWriter.
	 * @param xw
	 * @throws Exception
	 */
	void writeStartTagAndHeaders(XWriter xw) throws Exception {
		// write level start element
		xw.startElement(TAGS[m_level]);
		xw.attribute("sequence",""+m_seqNum);
		xw.attribute("implicit",m_isImplicit?"true":"false");
		xw.attribute("firstSegment",""+m_firstSegnum);
		// Clamps the range so it is never reported backwards. For example, first=8 and last=-1 is
		// written as lastSegment=8.
		if (m_lastSegnum < m_firstSegnum) m_lastSegnum = m_firstSegnum;
		xw.attribute("lastSegment",""+m_lastSegnum);
		// check if have errors or warnings
		boolean hasErrors = false;
		boolean hasWarnings = false;
		for (SegAndErrors sae : m_segments) {
			// Errors and warnings are only those on this level's own entries. Children report
			// their own.
			if (!hasErrors && sae.getFirstError() != null) hasErrors = true;
			if (!hasWarnings && sae.getFirstWarning() != null) hasWarnings = true;
			if (hasErrors && hasWarnings) break;
		}
		xw.attribute("errors",hasErrors?"true":"false");
		xw.attribute("warnings",hasWarnings?"true":"false");

		xw.startElement("Segments");
		// write each segment entry
		for (SegAndErrors sae : m_segments) {
			sae.writeToXml(xw);
		}
		xw.endElement();
	}

	/**
	 * Writes the end tag to the passed XWriter.
	 * @param xw
	 * @throws Exception
	 */
	void writeEndTagAndTrailers(XWriter xw) throws Exception {
		// The message text is written only at message level and only when the EDI setting asks for
		// it. The element is still emitted empty if no data was appended.
		if (m_level == Dialect.MESSAGE_LEVEL && m_listener.getEDI().getCopyMessageToErrorReport()) {
			xw.startElement("MessageText");
			if (m_messageData != null) {
				// Line endings are normalised so that CRLF input appears as LF in the report.
				xw.characters(m_messageData.replace("\r\n","\n"));
			}
			xw.endElement();
		}
		// Closes the element opened by writeStartTagAndHeaders. Calls must pair, or the XML
		// nesting breaks.
		xw.endElement();
	}

	public String toString() {
		return "segs("+m_firstSegnum+","+m_lastSegnum+") strtPend="+m_startTagPending+" endPend="+m_endTagPending;
	}
}
