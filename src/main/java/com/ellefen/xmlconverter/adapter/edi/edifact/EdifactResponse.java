/*
 * Builds an EDIFACT CONTRL response as XML from the results an EDITestListener gathered over a
 * parsed input. writeResponse makes two passes over the listener's interchanges: a Receipt pass
 * that reports each interchange with action code 8 only, then an Acknowledgement pass that reports
 * the first interchange-level error, and only when there is none, each group and message. The
 * writer, listener, CONTRL version and message counter live in fields set by writeResponse and
 * createUNBFromIncomingMessage, so the private helpers only work during a writeResponse call. Most
 * values are copied from the incoming UNB, UNG and UNH segments through the dialect's copyNode.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.analyze.Level;
import com.ellefen.xmlconverter.analyze.SegAndErrors;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;

import java.util.Iterator;

public class EdifactResponse {

	private EDIFACT m_dialect;
	private EDITestListener m_listener;
	private XWriter m_xw;
	
	/**
	 * CONTRL version and release written into every UNH; they are set from the incoming UNB syntax
	 * version by createUNBFromIncomingMessage, which must therefore run before createUNH.
	 */
	protected String m_contrlVer;
	protected String m_contrlRel;
	/**
	 * Source of UNH01 message reference numbers; reset to 0 at each response UNB and incremented
	 * before each UNH, so the first CONTRL of a pass gets 1.
	 */
	private int m_nextMessageControlNumber;

	public EdifactResponse(EDIFACT d) {
		m_dialect = d;
	}
	
	/**
	 * The listener and writer are stored first because every helper reads them from fields; each
	 * pass asks for a fresh interchange iterator, so both passes walk the same interchanges in the
	 * same order.
	 */
	public void writeResponse(EDITestListener listener, XWriter xw) throws Exception {
		m_listener = listener;
		m_xw = xw;
		
		// Receipt pass: one CONTRL per interchange carrying only UCI, with no group or message
		// detail.
		xw.startElement("Receipt");
		xw.startElement(m_dialect.getName());
		// Besides writing UNB, this resets the UNH counter, so message numbering restarts in each
		// pass.
		createUNBFromIncomingMessage();
		
		Iterator<Level> iter = listener.getInterchangeIterator();
		while (iter.hasNext()) {
			Level interchange = iter.next();

			xw.startElement("CONTRL");
			createUNH();
			// With receiptOnly true the result is always true, so it is not checked here.
			createUCIFromInterchange(interchange, true);
			xw.startElement("UNT");
			xw.endElement();
			
			xw.endElement();
		}
		
		// Closes with an empty UNZ, then ends the dialect element and Receipt.
		xw.startElement("UNZ");
		xw.endElement();
		xw.endElement();
		xw.endElement();
		

		// Here the dialect element takes the fixed name EDIFACT, whereas the Receipt pass uses the
		// dialect's getName().
		xw.startElement("Acknowledgement");
		xw.startElement("EDIFACT");
		createUNBFromIncomingMessage();  // can reuse the same UNB for all interchanges
		iter = listener.getInterchangeIterator();
		while (iter.hasNext()) {
			Level interchange = iter.next();
			xw.startElement("CONTRL");
			createUNH();
			// A false result means no interchange-level error was found, so groups and messages
			// are reported; with an error the CONTRL stops after UCI.
			boolean finished = createUCIFromInterchange(interchange, false);
			if (!finished) {
				writeGroupsAndMessages(interchange);
			}
			xw.startElement("UNT");
			xw.endElement();
			xw.endElement();
		}
		
		xw.startElement("UNZ");
		xw.endElement();
		xw.endElement();
		xw.endElement();
	}
	
	/**
	 * UCI01 copies UNB element 5, UCI02 components 1 to 4 of UNB element 2 and UCI03 those of
	 * element 3; returns true when nothing further should be written for this interchange.
	 */
	private boolean createUCIFromInterchange(Level interchange, boolean receiptOnly) throws Exception {

		Segment unb = interchange.getFirstSegmentByName("UNB");
		
		m_xw.startElement("UCI");

		copyNode(unb, "UCI01", 5, 0);
		
		m_xw.startElement("UCI02");
		copyNode(unb, "UCI0201", 2, 1);
		copyNode(unb, "UCI0202", 2, 2);
		copyNode(unb, "UCI0203", 2, 3);
		copyNode(unb, "UCI0204", 2, 4);
		m_xw.endElement();
		
		m_xw.startElement("UCI03");
		copyNode(unb, "UCI0301", 3, 1);
		copyNode(unb, "UCI0302", 3, 2);
		copyNode(unb, "UCI0303", 3, 3);
		copyNode(unb, "UCI0304", 3, 4);
		m_xw.endElement();
		
		// Receipt mode reports code 8 without scanning for errors and always returns true.
		if (receiptOnly) {
			m_dialect.writeNode(m_xw, "UCI04", "8");
			m_xw.endElement();
			return true;
		}
			
		Iterator<SegAndErrors> segs = interchange.getSegmentIterator();

		while (segs.hasNext()) {
			SegAndErrors sae = segs.next();

			// Only the first segment that has an error is reported; scanning stops there.
			ConverterException ce = sae.getFirstError();
			if (ce != null) {
				// got an error.
				m_dialect.writeNode(m_xw, "UCI04", "4");  // interchange contains errors

				if (ce instanceof EDIConverterException) {
					EDIConverterException ece = (EDIConverterException) ce;
					m_dialect.writeNode(m_xw, "UCI05", "" + ece.getNativeCode());
					m_dialect.writeNode(m_xw, "UCI06", ece.getSegment());
					// UCI07 appears only for a known element position above 0; its sub-element
					// part needs a value above 0 and repetition above 1, so element 3, sub 0,
					// repetition 1 writes just UCI0701 = 3.
					if (ece.getElementPosition() > 0) {
						m_xw.startElement("UCI07");
						m_dialect.writeNode(m_xw, "UCI0701", "" + ece.getElementPosition());
						if (ece.getSubElementPosition() > 0) {
							m_dialect.writeNode(m_xw, "UCI0702", "" + ece.getSubElementPosition());
						}
						if (ece.getRepetition() > 1) {
							m_dialect.writeNode(m_xw, "UCI0703", "" + ece.getRepetition());
						}
						m_xw.endElement();
					}
				}
				else {
					// Errors that are not EDIConverterException get the fixed code 18 and no
					// segment or position.
					m_dialect.writeNode(m_xw, "UCI05", "18");
				}
				
				// Closes UCI; returning true tells writeResponse to skip group and message detail.
				m_xw.endElement();
				
				return true;
			}
			
		}
		
		m_dialect.writeNode(m_xw, "UCI04", "7"); // Interchange was successfully processed and accepted
		m_xw.endElement();
		// False lets the caller go on to write groups and messages.
		return false;
	}

	/**
	 * UNB02 takes the components of incoming element 3 and UNB03 those of element 2, so the two
	 * parties change places in the response; UNB06 is not written at all.
	 */
	private void createUNBFromIncomingMessage() throws Exception {
		m_nextMessageControlNumber = 0;
		Segment unb = m_listener.getFirstSegmentByName("UNB");
		String ver = unb.getTokenValue(StandardAddress.P1S2);
		// Any other value, including a missing one, gives CONTRL version D release 3.
		if ("4".equals(ver)) {
			// syntax version 4 input is answered with CONTRL version 4 release 1
			m_contrlVer = "4";
			m_contrlRel = "1";
		}
		else {
			m_contrlVer = "D";
			m_contrlRel = "3";
		}
				
		m_xw.startElement("UNB");
		m_xw.startElement("UNB01");
		copyNode(unb, "UNB0101", 1, 1);
		copyNode(unb, "UNB0102", 1, 2);
		copyNode(unb, "UNB0103", 1, 3);
		copyNode(unb, "UNB0104", 1, 4);
		copyNode(unb, "UNB0105", 1, 5);
		m_xw.endElement();
		
		m_xw.startElement("UNB02");
		copyNode(unb, "UNB0201", 3, 1);
		copyNode(unb, "UNB0202", 3, 2);
		copyNode(unb, "UNB0203", 3, 3);
		copyNode(unb, "UNB0204", 3, 4);
		m_xw.endElement();
		
		m_xw.startElement("UNB03");
		copyNode(unb, "UNB0301", 2, 1);
		copyNode(unb, "UNB0302", 2, 2);
		copyNode(unb, "UNB0303", 2, 3);
		copyNode(unb, "UNB0304", 2, 4);
		m_xw.endElement();
		
		// UNB04 and UNB05 are written holding only an XML comment and no value.
		m_xw.startElement("UNB04");
		m_xw.comment("Date and time of preparation");
		m_xw.endElement();
		
		m_xw.startElement("UNB05");
		m_xw.comment("Interchange control reference");
		m_xw.endElement();
		
		// Elements 7 to 11 are copied across at the same positions.
		copyNode(unb, "UNB07", 7, 0);
		copyNode(unb, "UNB08", 8, 0);
		copyNode(unb, "UNB09", 9, 0);
		copyNode(unb, "UNB10", 10, 0);
		copyNode(unb, "UNB11", 11, 0);
		
		m_xw.endElement();
	}
	
	/**
	 * Numbers run on across every CONTRL message of one pass: three interchanges get 1, 2 and 3.
	 */
	private void createUNH() throws Exception {
		m_xw.startElement("UNH");

		m_xw.startElement("UNH01");
		m_xw.comment("Message Reference Number");
		m_nextMessageControlNumber++;
		m_xw.characters("" + m_nextMessageControlNumber);
		m_xw.endElement();
		
		m_xw.startElement("UNH02");
		m_dialect.writeNode(m_xw, "UNH0201", "CONTRL"); // Message type identifier - ControL
		m_dialect.writeNode(m_xw, "UNH0202", m_contrlVer);		// message version number - syntax version
		m_dialect.writeNode(m_xw, "UNH0203", m_contrlRel);		// message release number - syntax release
		m_dialect.writeNode(m_xw, "UNH0204", "UN");		// controlling agency
		m_xw.endElement();
		
		m_xw.endElement();
	}
	
	/**
	 * When a child is implicit, its messages go under GROUP_1 with loop tag GROUP_2 and the method
	 * returns at once, skipping any later children; otherwise each explicit group is written
	 * inside a single GROUP_3 opened at the first one.
	 */
	private void writeGroupsAndMessages(Level interchange) throws Exception {
		Iterator<Level> iter = interchange.getChildIterator();
		boolean firstGroup = true;
		while (iter.hasNext()) {
			Level group = iter.next();
			if (group.isImplicit()) {
				m_xw.startElement("GROUP_1");
				writeMessages(group, "GROUP_2");
				m_xw.endElement();
				return;
			}
			
			if (firstGroup) {
				m_xw.startElement("GROUP_3");
				firstGroup = false;
			}

			writeGroup(group);
		}
		// GROUP_3 is closed only if it was opened, so an interchange without children writes
		// nothing here.
		if (!firstGroup) {
			m_xw.endElement(); // GROUP_3
		}
	}
	
	private void writeGroup(Level group) throws Exception {
		// writeUCF returns true if the group is complete
		boolean finished = writeUCF(group);
		// Message detail follows only when the group had no group-level error.
		if (!finished) {
			m_xw.startElement("GROUP_4");
			writeMessages(group, "GROUP_5");
			m_xw.endElement();
		}
	}
	
	/**
	 * Works like createUCIFromInterchange over the UNG segment, with no receipt mode; being
	 * protected it can be overridden.
	 */
	protected boolean writeUCF(Level group) throws Exception {
		// write the UCF segment and return true if the group has errors
		Segment ung = group.getFirstSegmentByName("UNG");

		m_xw.startElement("UCF");
		
		copyNode(ung, "UCF01", 5, 0);

		m_xw.startElement("UCF02");
		copyNode(ung, "UCF0201", 2, 1);
		copyNode(ung, "UCF0202", 2, 2);
		copyNode(ung, "UCF0203", 2, 3);
		copyNode(ung, "UCF0204", 2, 4);
		m_xw.endElement();

		m_xw.startElement("UCF03");
		copyNode(ung, "UCF0301", 3, 1);
		copyNode(ung, "UCF0302", 3, 2);
		copyNode(ung, "UCF0303", 3, 3);
		copyNode(ung, "UCF0304", 3, 4);
		m_xw.endElement();
		
		Iterator<SegAndErrors> segs = group.getSegmentIterator();

		while (segs.hasNext()) {
			SegAndErrors sae = segs.next();

			// Only the first erroneous segment in the group is reported.
			ConverterException ce = sae.getFirstError();
			if (ce != null) {
				// got an error.
				m_dialect.writeNode(m_xw, "UCF04", "4");  // group contains errors

				if (ce instanceof EDIConverterException) {
					EDIConverterException ece = (EDIConverterException) ce;
					m_dialect.writeNode(m_xw, "UCF05", "" + ece.getNativeCode());
					m_dialect.writeNode(m_xw, "UCF06", ece.getSegment());
					if (ece.getElementPosition() > 0) {
						m_xw.startElement("UCF07");
						m_dialect.writeNode(m_xw, "UCF0701", "" + ece.getElementPosition());
						if (ece.getSubElementPosition() > 0) {
							m_dialect.writeNode(m_xw, "UCF0702", "" + ece.getSubElementPosition());
						}
						if (ece.getRepetition() > 1) {
							m_dialect.writeNode(m_xw, "UCF0703", "" + ece.getRepetition());
						}
						m_xw.endElement();
					}
				}
				else {
					// Non-EDI errors get the fixed code 18, as at interchange level.
					m_dialect.writeNode(m_xw, "UCF05", "18");
				}
				
				m_xw.endElement();
				
				return true;
			}
			
		}
		
		m_dialect.writeNode(m_xw, "UCF04", "7"); // group was successfully processed and accepted
		m_xw.endElement();
		return false;		
	}
	
	private void writeMessages(Level group, String loopTag) throws Exception {
		// write the UCM status of every message in the group
		Iterator<Level> iter = group.getChildIterator();
		while (iter.hasNext()) {
			Level message = iter.next();

			Segment unh = message.getFirstSegmentByName("UNH");
			
			m_xw.startElement("UCM");

			// UCM01 copies UNH element 1 and UCM02 components 1 to 7 of UNH element 2.
			copyNode(unh, "UCM01", 1, 0);
			
			m_xw.startElement("UCM02");
			copyNode(unh, "UCM0201", 2, 1);
			copyNode(unh, "UCM0202", 2, 2);
			copyNode(unh, "UCM0203", 2, 3);
			copyNode(unh, "UCM0204", 2, 4);
			copyNode(unh, "UCM0205", 2, 5);
			copyNode(unh, "UCM0206", 2, 6);
			copyNode(unh, "UCM0207", 2, 7);
			m_xw.endElement();
			
			SegAndErrors sae = message.getFirstHeaderWithError();
			boolean bodyErrors = message.hasBodyErrors();
			
			String action = "7";   // successful processing
			
			if (sae != null || bodyErrors) {
				// got an error in the message header or body
				action = "4"; // message contains errors
			}
			
			m_dialect.writeNode(m_xw, "UCM03", action);

			// Error code, segment and position are written only for header errors; body errors
			// alone change just the action code.
			if (sae != null) {
				ConverterException ce = sae.getFirstError();
				if (ce instanceof EDIConverterException) {
					EDIConverterException ece = (EDIConverterException) ce;
					m_dialect.writeNode(m_xw, "UCM04", "" + ece.getNativeCode());
					m_dialect.writeNode(m_xw, "UCM05", ece.getSegment());
					if (ece.getElementPosition() > 0) {
						m_xw.startElement("UCM06");
						m_dialect.writeNode(m_xw, "UCM0601", "" + ece.getElementPosition());
						if (ece.getSubElementPosition() > 0) {
							m_dialect.writeNode(m_xw, "UCM0602", "" + ece.getSubElementPosition());
						}
						if (ece.getRepetition() > 1) {
							m_dialect.writeNode(m_xw, "UCM0603", "" + ece.getRepetition());
						}
						m_xw.endElement();
					}
				}
				else {
					m_dialect.writeNode(m_xw, "UCM04", "18");
				}
			}
			
			m_xw.endElement();

			// Segment detail is listed only when the header is clean and the body has errors; a
			// header error suppresses it.
			if (sae == null && bodyErrors) {
				m_xw.startElement(loopTag);

				java.util.Iterator<SegAndErrors> segIter = message.getSegmentIterator();
				while (segIter.hasNext()) {
					sae = segIter.next();
					// Header segments are skipped here, since their errors belong to UCM.
					if (sae.isHeader()) continue;
					
					EDIConverterException dataErr = null;
					// A segment-level error takes precedence: data errors are looked up only when
					// there is none, so each segment yields either a UCS02 code or a UCD, never
					// both.
					ConverterException segErr = sae.getFirstSegmentError();
					String segErrCode = null;
					if (segErr instanceof EDIConverterException) {
						segErrCode = ((EDIConverterException) segErr).getNativeCode();
					}
					else if (segErr != null) {
						segErrCode = "18";
					}
					else {
						dataErr = sae.getFirstDataError();
					}
					
					// Segments with neither kind of error produce no UCS.
					if (segErr == null && dataErr == null) continue;

					m_xw.startElement("UCS");
					// Position counted from 1 within the message: a message starting at segnum 10
					// gives segment 12 the value 12 + 1 - 10 = 3.
					m_dialect.writeNode(m_xw, "UCS01", "" + (sae.getSegnum() + 1 - message.getFirstSegnum()));
					
					if (segErrCode != null) {
						m_dialect.writeNode(m_xw, "UCS02", segErrCode);
						m_xw.endElement();
					}
					else {
						// UCS is closed without UCS02 and the data error follows as a sibling UCD
						// element.
						m_xw.endElement();

						m_xw.startElement("UCD");
						m_dialect.writeNode(m_xw, "UCD01", dataErr.getNativeCode());
						
						m_xw.startElement("UCD02");
						// Unlike the other composites, UCD0201 is written even when the element
						// position is 0 or less.
						m_dialect.writeNode(m_xw, "UCD0201", dataErr.getElementPosition() + "");
						if (dataErr.getSubElementPosition() > 0) {
							m_dialect.writeNode(m_xw, "UCD0202", dataErr.getSubElementPosition() + "");
						}
						if (dataErr.getRepetition() > 1) {
							m_dialect.writeNode(m_xw, "UCD0203", dataErr.getRepetition() + "");
						}
						m_xw.endElement();
						
						m_xw.endElement();
					}
				}
				
				m_xw.endElement();
			}
		}
	}
	
	/**
	 * Binds the current writer; pos is the element number in the source segment and sub the
	 * component, with sub 0 used here for whole elements.
	 */
	private void copyNode(Segment source, String tag, int pos, int sub) throws Exception {
		m_dialect.copyNode(m_xw, source, tag, pos, sub);
	}
	
}
