/*
 * Rebuilds AL3 output from XML events by depth. A depth-2 element opens a segment, depth-3 and
 * depth-4 elements set values at a position and sub-position, and closing a segment writes it.
 * Positions come from the numeric part of each child name relative to its parent's name. GROUP_
 * loop elements push and pop a level stack that every new segment receives, with the root entry
 * from the constructor at the bottom. At document end, a missing closing segment is reported under
 * strict checks.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.StandardHandler;
import com.ellefen.xmlconverter.utilities.Numbers;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;

class AL3Handler extends StandardHandler {

	public AL3Handler(EDI edi, Dialect dialect) throws IOException
	{
		super(edi, dialect);
		// Root entry, so peek at depth 2 always finds a level and the stack has size 1 outside any
		// group.
		m_groups.push(new LevelAndGroup(""));
	}

	public void handleStartElement(String uri, String localName,
			String qName, Attributes attributes) throws Exception {

		// a leading underscore is dropped from the element name
		if (localName.startsWith("_")) {
			localName = localName.substring(1);
		}

		int index = -1;

		switch (m_depth) {
		case 2:
			// A segment still open means the previous depth-2 element never closed.
			if (m_segment != null) {
				m_edi.fatal(57, new EDIContext(m_segment),localName,m_segment.name());
			}
			m_level2 = prefixOnly(localName);
			m_dialect.checkMessageEnd(m_level2,null,m_output);
			m_level3 = null;
			// Records this segment's name as the group of the innermost level before the segment
			// receives the stack.
			m_groups.peek().setGroup(m_level2);
			m_edi.newSegnum();
			m_segment = m_dialect.createSegment(m_level2, m_edi.getSegnum());
			((AL3Segment)m_segment).setGroups(m_groups);
			m_lastSegment = m_segment;
			m_pos = 0;
			m_sub = 0;
			break;
		case 3:
			m_level3 = prefixOnly(localName);
			m_pos = levelNumber(m_level2,m_level3);
			m_sub = 0;
			if (m_valueInAttribute) {
				index = attributes.getIndex("value");
			}
			// With a value attribute the token is set at once; otherwise text is gathered into the
			// reused buffer until the end tag.
			if (index >= 0) {
				m_segment.setTokenValue(getDialectHelper().createAddress(m_pos,1,0,0,0),attributes.getValue(index));
			} else {
				m_chars = m_charbuffer;
				m_chars.setLength(0);
			}
			// Only a negative number is fatal; 0, which levelNumber returns when parsing fails,
			// passes here.
			if (m_pos < 0) {
				m_edi.fatal(58, new EDIContext(m_segment),localName);
			}
			break;
		case 4:
			m_level4 = prefixOnly(localName);
			m_sub = levelNumber(m_level3,m_level4);
			if (m_valueInAttribute) {
				index = attributes.getIndex("value");
			}
			if (index >= 0) {
				// Position 0 means the parent element yielded no number, so the value goes to the
				// extended header under the child's name.
				if (m_pos == 0) {
					((AL3Segment)m_segment).setExtendedHeader(localName,m_sub,attributes.getValue(index));
				} else {
					m_segment.setTokenValue(getDialectHelper().createAddress(m_pos,1,m_sub,1,0),attributes.getValue(index));
				}
			} else {
				m_chars = m_charbuffer;
				m_chars.setLength(0);
			}
			// Sub must be positive, so a child name whose number cannot be read fails here with 0.
			if (m_sub <= 0) {
				m_edi.fatal(59, new EDIContext(m_segment),localName);
			}
			break;
		}
	}

	protected int levelNumber(String aboveName, String localName)  {
		// When the child name is the parent name followed by three digits, for example parent AB
		// and child AB012X, the number is read from just after the parent name.
		if (localName.matches('^' + aboveName + "[0-9][0-9][0-9].*$")) {
			return Numbers.toInteger(localName,aboveName.length());
		}
		try {
			// Otherwise the offset is the parent's first underscore at index 2 or later, else its
			// full length: parent 5BPI_X gives 4. localName is parsed from that offset using
			// m_tagDigits, and any runtime failure yields 0.
			int score = aboveName.indexOf('_',2);
			int end;
			if (score > -1) {
				end = score;
			} else {
				end = aboveName.length();
			}
			return Numbers.toInteger(10,localName,end,m_tagDigits);
		} catch (RuntimeException re) {
			return 0;
		}

	}


	public void handleEndElement(String uri, String localName,
			String qName) throws Exception {

		switch (m_depth) {
		case 3:
			// m_chars is null when the value came from the attribute, so the token is not set
			// twice.
			if (m_chars != null) {
				m_segment.setTokenValue(getDialectHelper().createAddress(m_pos,1,0,0,0),m_chars.toString());
			}
			m_chars = null;
			m_pos = 0;
			break;
		case 4:
			if (m_chars != null) {
				if (m_pos == 0) {
					((AL3Segment)m_segment).setExtendedHeader(localName,m_sub,m_chars.toString());
				} else {
					m_segment.setTokenValue(getDialectHelper().createAddress(m_pos,1,m_sub,1,0),m_chars.toString());
				}
			}
			m_chars = null;
			m_sub = 0;
			break;
		case 2:
			// Clearing m_segment lets the next depth-2 element pass the open-segment check.
			m_segment.writeEDI(m_output);
			m_segment = null;
			break;
		case 1:
			// At document end, error 60 is raised at the last segment when four conditions hold:
			// the last segment is no finale, auto-fill could not add one, strict checks are on and
			// the dialect needs a finale. autoFinale is asked only when auto-fill is on.
			String last = (m_dialect.current()==null)?"":m_dialect.current().name();
			if (!m_dialect.isFinale(last) && !(m_edi.hasAutoFill() && m_dialect.autoFinale(null,0)) && m_edi.getChecksStrict()) {
				if (m_dialect.needsFinale()) {
					m_edi.error(60, new EDIContext(m_lastSegment));
				}
			}
			break;
		}
	}

	protected void handleStartLoop(String uri, String localName,
			String qName, Attributes attributes) throws Exception {
		// Only names ending in GROUP_ plus a letter and a digit open a level; other loops change
		// nothing.
		String level = groupSuffix(localName);
		if (level != null) {
			((AL3)m_edi.getDialect()).startUsed();
			m_groups.push(new LevelAndGroup(level));
		}
	}

	protected void handleEndLoop(String uri, String localName,
			String qName) throws Exception {

		if (groupSuffix(qName) != null) {
			m_groups.pop();
			// Back to only the root entry means the outermost group has closed.
			if (m_groups.size() == 1) {
				((AL3)m_edi.getDialect()).endUsed();
			}
		}
	}

	// returns the two-character level after "GROUP_" (a letter and a digit 1-9), or null
	private String groupSuffix(String localName) {
		int i = localName.indexOf("GROUP_");
		String level = null;
		if (i >= 0) {
			// Everything after GROUP_ is taken, so LOOP_GROUP_B2 gives B2, while GROUP_B12 is
			// rejected for its length.
			level = localName.substring(i+6);
		}
		if (level==null || level.length() != 2 || level.charAt(0) < 'A' || level.charAt(0) > 'Z' || level.charAt(1) < '1' || level.charAt(1) > '9') {
			level = null;
		}
		return level;
	}

	/**
	 * Level stack handed to each segment created in handleStartElement.
	 */
	private Stack<LevelAndGroup> m_groups = new Stack<LevelAndGroup>();
}
