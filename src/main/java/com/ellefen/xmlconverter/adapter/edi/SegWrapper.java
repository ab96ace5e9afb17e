/*
 * Holds one segment read from EDI input: its name, number, buffered text, source line and an
 * optional version snapshot. The parsed Segment is created on demand by setDialect from these
 * fields, unless setSegment has already supplied one.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class SegWrapper {

	public SegWrapper(EDI edi, StrBuilder buffer, String segName,
			int segNum) throws IOException {
		this(edi, buffer, segName, segNum, null);
	}

	public SegWrapper(EDI edi, StrBuilder buffer, String segName,
			int segNum, VersionInfo versInfo) throws IOException {
		m_segNum = segNum;
		m_buffer = buffer;
		m_name = segName;
		// A clone is kept to back getSegVersion, while the dialect receives the caller's object
		// and reloads its dictionary for it.
		if (versInfo != null)
			m_versInfo = (VersionInfo)versInfo.clone();
		if (versInfo != null) {
			edi.getDialect().setVersionInfo(versInfo);
			edi.getDialect().loadDictionary(null);
		}
	}

	public String getName() {
		return m_name;
	}

	public StrBuilder getBuffer() {
		return m_buffer;
	}

	public Segment getSegment() {
		return m_segment;
	}
	public int getSegNum() {
		return m_segNum;
	}

	public String getSegVersion() {
		return m_versInfo == null ? null : m_versInfo.getInternalVersion();
	}

	void setSegment(Segment sg) {
		m_segment = sg;
	}

	/**
	 * Only the first call builds the segment. The line number passed is whatever setLineNum stored
	 * beforehand, zero if never set.
	 */
	public void setDialect(Dialect dialect) throws ConverterException {
		if (m_segment == null)
			m_segment = dialect.createSegment(m_name, m_buffer, m_segNum, m_lineNum);
	}

	public String toString() {
		return getName() + " " + getSegNum();
	}

	public void setLineNum(int lineCounter) {
		m_lineNum = lineCounter;
	}

	public int getLineNum() {
		return m_lineNum;
	}

	private String m_name;
	private VersionInfo m_versInfo;
	private StrBuilder m_buffer;
	private int m_lineNum;

	protected Segment m_segment;
	protected int m_segNum;
}
