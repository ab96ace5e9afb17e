package com.ellefen.xmlconverter.analyze;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.NullIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for keeping a list of the segment number and a list of the errors
 * associated with that segment number. 
 */
public class SegAndErrors {
	// segment level (1-3)
	private int m_level;
	/**
	 * Segment number within the input. It is the only field compared by equals.
	 */
	private int m_segnumber;
	private List<ConverterException> m_errors;
	// true if segment is a header segment of the current level
	private boolean m_isHeader;
	// true if segment is a trailer segment of the current level
	private boolean m_isTrailer;
	// segment object
	private Segment m_segment;
	
	SegAndErrors(int segnumber,int level) {
		m_segnumber = segnumber;
		m_level = level;
	}

	/**
	 * These overload rather than override Object.equals, so collections and hashCode do not use
	 * them. They compare segnum only.
	 */
	public boolean equals(SegAndErrors other) {
		return m_segnumber == other.m_segnumber;
	}

	public boolean equals(Integer other) {
		return m_segnumber == other.intValue();
	}

	public Segment getSegment() { return m_segment; }
	public int getSegnum() { return m_segnumber; }
	/**
	 * Trailers count as headers here. Callers such as Level's header/body error checks treat both
	 * alike.
	 */
	public boolean isHeader() { return m_isHeader || m_isTrailer; }
	public int getLevel() { 	return m_level; }
	public String getName() { return m_segment == null ? null : m_segment.name(); }

	public void setIsHeader(boolean val) { m_isHeader = val; };
	public void setIsTrailer(boolean val) { m_isTrailer = val; };
	public void setLevel(int val) { m_level = val; };

	public void setSegment(Segment val) {
		m_segment = val;
	}

	// set if this is first segment at current level so it can be tagged
	// as a header
	public void setAsFirstSegment() {	
		// With no segment object the entry is always treated as a header. Otherwise the EDI
		// configuration decides.
		if (m_segment != null) 
			m_isHeader = m_segment.getEDI().isFirstSegmentAHeader();
		else
			m_isHeader = true;
	}

	public void setAsLastSegment() {
		// Mirrors setAsFirstSegment. With no segment object the entry is always treated as a
		// trailer.
		if (m_segment != null) 
			m_isTrailer = m_segment.getEDI().isLastSegmentATrailer();
		else
			m_isTrailer = true;
	}

	public String toString() {
		return "seg="+m_segnumber+" "+(m_segment != null ? m_segment.name() : "")+" level="+m_level+(m_isHeader ? " H" : m_isTrailer ? " T" : "");
	}
	
	/**
	 * Return an iterator over the errors (severity != 'W').
	 */
	public Iterator<ConverterException> getErrorIterator() {
		if (m_errors == null || m_errors.size() == 0) return (Iterator<ConverterException>) NullIterator.INSTANCE;
		return new ErrorIterator(m_errors);
	}

	/**
	 * Return the size of the internal list of errors.
	 */
	int errorCount() {
		if (m_errors == null) return 0;
		return m_errors.size();
	}

	/**
	 * Push error onto the list of errors for this segnum.
	 */
	void addError(ConverterException ce) {
		if (m_errors == null) m_errors = new LinkedList<ConverterException>();
		m_errors.add(ce);
	}

	/**
	 * Peek at the first non-warning error.
	 * @return null if no errors, otherwise first error with severity != 'W'
	 */
	public ConverterException getFirstError() {
		if (m_errors == null) return null;
		for (ConverterException ce : m_errors) {
			// Only EDIConverterException carries a severity. Any other exception is always counted
			// as an error, never as a warning.
			if (isEDICE(ce) && ((EDIConverterException)ce).getSeverity() == 'W') continue;
			return ce;
		}
		return null;
	}

	/**
	 * Peek at the first warning.
	 * @return null if no warnings, otherwise first error with severity == 'W'
	 */
	public ConverterException getFirstWarning() {
		if (m_errors == null) return null;
		for (ConverterException ce : m_errors) {
			if (isEDICE(ce) && ((EDIConverterException)ce).getSeverity() == 'W') return ce;
		}
		return null;
	}

	/**
	 * Return the first error or warning that is at segment level.
	 */
	public ConverterException getFirstSegmentError() {
		if (m_errors == null) return null;
		for (ConverterException ce : m_errors) {
			EDIConverterException edice = isEDICE(ce) ? (EDIConverterException)ce : null;
			// An element position above 0 marks an element-level (data) error. Non-EDI exceptions
			// count as segment-level.
			if (edice != null && edice.getElementPosition() > 0) continue;
			return ce;
		}
		return null;
	}

	public EDIConverterException getFirstDataError() {
		if (m_errors == null) return null;
		for (ConverterException ce : m_errors) {
			if (isEDICE(ce) && ((EDIConverterException)ce).getElementPosition() > 0) return (EDIConverterException)ce;
		}
		return null;
	}

	/**
	 * Return true if passed exception is an EDIConverterException.
	 * @param ce 
	 */
	private static boolean isEDICE(ConverterException ce) {
		return ce instanceof EDIConverterException;
	}
	/**
	 * Write this segment entry and all errors for this segnum to the passed XWriter.
	 */
	void writeToXml(XWriter xw) throws Exception {
		xw.startElement("Segment");
		// Header and trailer are both written as header="true", which is consistent with
		// isHeader().
		xw.attribute("header",!m_isHeader && !m_isTrailer ? "false" : "true");
		if (m_segment != null) {
			if (m_segment.getLineNum() > 0) xw.attribute("segline",""+m_segment.getLineNum());
			xw.attribute("segname",m_segment.name());
		}
		xw.attribute("segnum",""+m_segnumber);
		// call generateXML() only on header/trailer segments
		if (m_isHeader || m_isTrailer) {
			xw.startElement("SegmentData");
			if (m_segment != null) {
				// Full segment data is written only for header and trailer entries, to keep body
				// segments brief in the report.
				m_segment.generateXML(xw,true,false);
			}
			xw.endElement();
		}
		if (errorCount() > 0) {
			xw.startElement("Errors");
			// Writes every entry, including warnings, under the same "Error" element name.
			for (ConverterException ce : m_errors) {
				ce.writeToXML(xw,"Error");
			}
			xw.endElement();
		}
		xw.endElement();
	}
	/**
	 * Maintain an iterator over non-warning severity errors from list of errors.
	 */
	private class ErrorIterator implements Iterator<ConverterException> {
		private ConverterException m_next;
		private Iterator<ConverterException> m_iterator;
		public ErrorIterator(List<ConverterException> errors) {
			m_iterator = errors.iterator();
			// Prefetching in the constructor lets hasNext() be a simple null test.
			preFetch();
		}
		public boolean hasNext() {
			return m_next != null;
		}
		public ConverterException next() {
			ConverterException ret = m_next;
			preFetch();
			return ret;
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
		private void preFetch() {
			while (m_iterator.hasNext()) {
				// Assumes the list holds no null entries. A null would end iteration early because
				// hasNext() tests m_next for null.
				m_next = m_iterator.next();
				if (isEDICE(m_next) && ((EDIConverterException)m_next).getSeverity() == 'W') continue;
				return;
			}
			m_next = null;
		}
	}

}
