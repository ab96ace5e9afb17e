package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.analyze.Level;
import com.ellefen.xmlconverter.analyze.SegAndErrors;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;

import java.util.Iterator;

/**
 * Implements 997 and 999 functional
 * acknowledgement sent to provide feedback on X12 transactions
 * processed, as well as TA1 interchange acknowledgement.
 */
public class X12Response {

	private X12					m_dialect;
	private EDITestListener		m_listener;
	private XWriter				m_xw;
	private String				m_version6;
	private int					m_nextGSControlNumber;
	private boolean				m_write999;
	/**
	 * Overwritten per functional group; GS08 and ST03 read it, so it must be set before createGS
	 * and createST.
	 */
	private String				m_versionGS			= null;

	public X12Response(X12 dialect) {
		m_dialect = dialect;
	}

	public void writeResponse(EDITestListener listener, XWriter xw)
		throws Exception {

		m_listener = listener;
		m_xw = xw;

		// The TA1 receipts are written before the acknowledgements, each under its own root
		// element, and both walk the same interchange iterator.
		writeTA1Ack();
		writeAcknowledgment();
	}

	private void writeTA1Ack() throws Exception {
		m_xw.startElement("Receipt");

		if (AdapterHelpers.isEmpty(m_dialect.getEDI().getAdapterParam("xr")))
			m_xw.startElement("X12");
		else
			m_xw.startElement(m_dialect.getName());

		// This loop processes all the ISA-IEA pairs.
		Iterator<Level> iter = m_listener.getInterchangeIterator();
		while (iter.hasNext()) {
			Level tsd = iter.next();

			Segment isa = tsd.getFirstSegmentByName("ISA");
			if (isa == null)
				continue;

			m_version6 = getVersion6(isa);

			// Versions that predate TA1 get no receipt entry at all, not even an ISA or IEA.
			if (X12Version.isPreTA1(m_version6))
				continue;

			// This also resets the GS control number, so it must run before any GS of this
			// interchange is written.
			createISAFromIncomingMessage(isa);

			writeTA1FromInterchange(tsd, isa);

			m_xw.startElement("IEA");
			m_xw.endElement();
		}

		m_xw.endElement();// X12 or dialect name
		m_xw.endElement();// Receipt
	}

	private void writeTA1FromInterchange(Level tsd, Segment isa)
		throws Exception {

		// A header error rejects the interchange; its native code is
		// reported, or "022" when none is known.
		SegAndErrors sae = tsd.getFirstHeaderWithError();
		if (sae != null) {
			ConverterException ce = sae.getFirstError();
			String nativeCode = null;
			if (ce instanceof EDIConverterException)
				nativeCode = ((EDIConverterException) ce).getNativeCode();
			// A header error without a native code is reported with note code 022.
			if (nativeCode == null)
				nativeCode = "022";
			createTA1FromIncomingISA(isa, "R", nativeCode);
		} else
			createTA1FromIncomingISA(isa, "A", "000");
	}

	/**
	 * Writes the functional acknowledgement (997 or 999) for every
	 * interchange without header errors, with one TS_xxx loop per
	 * functional group, optionally preceded by a TA1.
	 */
	private void writeAcknowledgment() throws Exception {
		m_xw.startElement("Acknowledgement");

		if (AdapterHelpers.isEmpty(m_dialect.getEDI().getAdapterParam("xr")))
			m_xw.startElement("X12");
		else
			m_xw.startElement(m_dialect.getName());

		// This loop processes all the ISA-IEA pairs.
		Iterator<Level> iter = m_listener.getInterchangeIterator();
		while (iter.hasNext()) {
			Level tsd = iter.next();

			// Interchanges with header errors get no acknowledgement
			if (tsd.getFirstHeaderWithError() != null)
				continue;

			Segment isa = tsd.getFirstSegmentByName("ISA");
			if (isa == null)
				continue;

			m_version6 = getVersion6(isa);

			createISAFromIncomingMessage(isa);

			boolean useTA1 = !X12Version.isPreTA1(m_version6);

			// If dialect is configured to send TA1 only when ISA14 requests it...
			if (m_dialect.getEDI().getAcknowledgementWithTA1() == 'a')
				useTA1 = useTA1 && "1".equals(isa.getTokenValue(StandardAddress.P14));

			// If dialect is configured to never send TA1
			if (m_dialect.getEDI().getAcknowledgementWithTA1() == 'n')
				useTA1 = false;

			if (useTA1)
				writeTA1FromInterchange(tsd, isa);

			Iterator<Level> groupiter = tsd.getChildIterator();
			while (groupiter.hasNext()) {
				Level group = groupiter.next();

				// Acknowledgements are not acknowledged
				if (containsOnly997or999Transactions(group))
					continue;

				Segment gs = group.getFirstSegmentByName("GS");
				Segment ge = group.getFirstSegmentByName("GE");

				// GS elements
				m_versionGS = gs.getTokenValue(StandardAddress.P8);
				// The derived GS08 depends on the version family, e.g. "005010X222A1" with a 999
				// response becomes "005010X231A1" and with a 997 becomes "005010X230"; versions
				// without an X are cut to six characters.
				String v6 = X12Version.cleanISA12(m_versionGS, 6);
				int xIndex = m_versionGS.indexOf('X');
				int aIndex = m_versionGS.indexOf('A');
				String suffix = ((aIndex == -1) ? "" : "A1");
				// A 999 is written only when the xr parameter asks for it and the group version
				// supports it; otherwise a 997 is produced.
				m_write999 = "999".equals(m_dialect.getEDI().getAdapterParam("xr"))
								 && X12Version.uses999(m_versionGS);

				if (xIndex > -1
					&& X12Version.compareVersion(v6, "005000") >= 0
					&& X12Version.compareVersion(v6, "006000") < 0)
					m_versionGS = (m_write999) ? v6 + "X231" + suffix : v6 + "X230";
				else if (
					xIndex > -1
						&& X12Version.compareVersion(v6, "006000") >= 0
						&& X12Version.compareVersion(v6, "007000") < 0)
					m_versionGS = (m_write999) ? v6 + "X290" + suffix : m_versionGS;
				else
					m_versionGS = v6;

				createGS(gs);

				m_xw.startElement((m_write999) ? "TS_999" : "TS_997");

				createST(gs);
				createAK1(gs, group);

				// Totals are per group, so AK9 counts only the transactions of this group.
				Totals transactionTotals = new Totals();

				Iterator<Level> messageiter = group.getChildIterator();
				while (messageiter.hasNext()) {
					Level message = messageiter.next();

					// Acknowledgements inside a mixed group are neither reported nor counted.
					if (is997or999(message))
						continue;

					processMessage(message, transactionTotals);

				}

				createAK9(ge, group, transactionTotals);
				createSE(gs);
				m_xw.endElement(); // TS_xxx
				createGE(gs);
			}

			m_xw.startElement("IEA");
			m_xw.endElement();
		}

		m_xw.endElement();// X12 or dialect name
		m_xw.endElement();// Acknowledgement
	}

	private void processMessage(Level message, Totals transactionTotals)
		throws Exception {

		transactionTotals.count();

		Segment st = message.getFirstSegmentByName("ST");
		char code = 'A';

		// A transaction is accepted only when it has neither header nor body errors; any error
		// rejects it with code R.
		if (message.getFirstHeaderWithError() == null && !message.hasBodyErrors()) {
			code = 'A';
			transactionTotals.accept();

		} else
			code = 'R';

		createAK2(st);

		Iterator<SegAndErrors> iter = message.getSegmentIterator();
		while (iter.hasNext()) {
			SegAndErrors sae = iter.next();
			Iterator<ConverterException> errorIter = sae.getErrorIterator();
			if (errorIter.hasNext())
				processSegment(message, sae, st);
		}

		// The AK5 or IK5 is written after all AK3 or IK3 segments of the transaction.
		createAK5orIK5(code);
	}

	// Reports a segment with errors and, if it has no segment-level
	// error, up to 99 of its element errors.
	private void processSegment(Level message, SegAndErrors sae, Segment st)
		throws Exception {

		createAK3orIK3(message, sae);
		// In a 999 each segment and element error is followed by a CTX giving its context.
		if (m_write999)
			createCTX(sae, st, null);

		// Element errors are only reported when the segment itself has no error
		if (sae.getFirstSegmentError() != null)
			return;

		Iterator<ConverterException> iter = sae.getErrorIterator();

		// At most 99 element errors are reported per segment; non-EDI errors still use up a slot.
		for (int i = 1; i <= 99 && iter.hasNext(); ++i) {
			ConverterException ce = iter.next();
			if (ce instanceof EDIConverterException) {
				createAK4orIK4((EDIConverterException) ce);
				if (m_write999)
					createCTX(sae, st, (EDIConverterException) ce);
			}
		}
	}

	/**
	 * Strips anything up to the first colon and anything from the
	 * first space on.
	 */
	private String getAtomicElement(String code) {
		// For example "X:123 text" becomes "123"; a leading space is not treated as a cut point.
		if (code.indexOf(':') >= 0)
			code = code.substring(code.indexOf(':') + 1);

		if (code.indexOf(' ') > 0) {
			code = code.substring(0, code.indexOf(' '));
		}
		return code;
	}

	private String getVersion6(Segment isa) {
		return X12Version.cleanISA12(isa.getTokenValue(StandardAddress.P12), 6);
	}

	/**
	 * Writes the ISA segment of the response, echoing the incoming
	 * ISA with sender and receiver swapped.
	 */
	private void createISAFromIncomingMessage(Segment isa) throws Exception {

		// GS06 numbering restarts at 1 for every response interchange.
		m_nextGSControlNumber = 0;

		m_xw.startElement("ISA");
		copyNode(isa, "ISA01", 1);
		copyNode(isa, "ISA02", 2);
		copyNode(isa, "ISA03", 3);
		copyNode(isa, "ISA04", 4);
		// Sender fields ISA05/06 take the incoming receiver values at positions 7 and 8, and
		// ISA07/08 take the incoming sender values.
		copyNode(isa, "ISA05", 7);
		copyNode(isa, "ISA06", 8);
		copyNode(isa, "ISA07", 5);
		copyNode(isa, "ISA08", 6);

		// ISA09 is date
		// ISA10 is time

		copyNode(isa, "ISA11", 11);

		// ISA12 is the incoming version cleaned to five characters
		String version = X12Version.cleanISA12(isa.getTokenValue(StandardAddress.P12), 5);

		m_xw.startElement("ISA12");
		m_xw.characters(version);
		m_xw.endElement();

		// Control number and acknowledgement request are always written as 0 in the response.
		m_dialect.writeNode(m_xw, "ISA13", "0");

		m_dialect.writeNode(m_xw, "ISA14", "0");

		copyNode(isa, "ISA15", 15);

		copyNode(isa, "ISA16", 16);

		m_xw.endElement(); // ISA
	}

	private void createTA1FromIncomingISA(
		Segment isa,
		String ackCode,
		String noteCode)
		throws Exception {

		m_xw.startElement("TA1");

		copyNode(isa, "TA101", 13);
		copyNode(isa, "TA102", 9);
		copyNode(isa, "TA103", 10);
		m_dialect.writeNode(m_xw, "TA104", ackCode);

		// The note code is padded to three digits, e.g. "7" becomes "007".
		noteCode = Str.lpad(noteCode, 3, '0');

		m_dialect.writeNode(m_xw, "TA105", noteCode);

		m_xw.endElement();
	}

	/**
	 * Returns true if every transaction in the group is a 997 or 999.
	 */
	private boolean containsOnly997or999Transactions(Level group) {

		Iterator<Level> iter = group.getChildIterator();
		while (iter.hasNext()) {
			Level message = iter.next();

			if (!is997or999(message))
				return false;
		}

		return true;
	}

	/**
	 * Returns true if the given message is a 997 or 999.
	 */
	private boolean is997or999(Level message) {

		Segment stSeg = message.getFirstSegmentByName("ST");

		// This assumes every message has an ST segment; a missing one would throw here.
		String transaction = stSeg.getTokenValue(StandardAddress.P1);

		return "997".equals(transaction) || "999".equals(transaction);
	}

	private void createGS(Segment gs) throws Exception {
		m_xw.startElement("GS");

		// GS01 - functional identifier code
		m_dialect.writeNode(m_xw, "GS01", "FA");

		// Sender and receiver codes are swapped
		copyNode(gs, "GS02", 3);

		copyNode(gs, "GS03", 2);

		// The control number is reset for every ISA
		++m_nextGSControlNumber;
		m_dialect.writeNode(m_xw, "GS06", m_nextGSControlNumber + "");

		copyNode(gs, "GS07", 7);

		if (!AdapterHelpers.isEmpty(m_versionGS))
			m_dialect.writeNode(m_xw, "GS08", m_versionGS);

		m_xw.endElement(); // GS
	}

	private void createGE(Segment gs) throws Exception {
		m_xw.startElement("GE");
		m_xw.endElement();
	}

	private void createST(Segment gs) throws Exception {
		m_xw.startElement("ST");

		// ST01 - transaction set identifier code
		m_dialect.writeNode(m_xw, "ST01", m_write999 ? "999" : "997");

		m_dialect.writeNode(m_xw, "ST02", "0");

		if (!AdapterHelpers.isEmpty(m_versionGS) && X12Version.usesST03(m_versionGS))
			m_dialect.writeNode(m_xw, "ST03", m_versionGS);

		m_xw.endElement();// ST
	}

	private void createSE(Segment gs) throws Exception {
		m_xw.startElement("SE");
		m_xw.endElement(); // SE
	}

	private void createAK1(Segment gs, Level group) throws Exception {
		m_xw.startElement("AK1");
		copyNode(gs, "AK101", 1);
		copyNode(gs, "AK102", 6);
		if (X12Version.usesAK103(m_version6)) {
			String groupVersion = gs.getTokenValue(StandardAddress.P8);

			// Truncate the version to six characters when the element allows only six
			if (gs.structure().get(StandardAddress.P3).maximum() == 6)
				groupVersion = X12Version.cleanISA12(groupVersion, 6);
			
			m_dialect.writeNode(m_xw, "AK103", groupVersion);
		}
		m_xw.endElement(); // AK1
	}

	private void createAK2(Segment st) throws Exception {
		m_xw.startElement("AK2");

		copyNode(st, "AK201", 1);
		copyNode(st, "AK202", 2);
		String version = st.getTokenValue(StandardAddress.P3);
		if (!AdapterHelpers.isEmpty(version))
			copyNode(st, "AK203", 3);

		m_xw.endElement(); // AK2

	}

	// Returns at most the first four characters of a loop name.
	private String first4(String loop) {
		if (loop != null && loop.length() > 4) {
			return loop.substring(0, 4);
		} else
			return loop;
	}

	private void createAK3orIK3(Level message, SegAndErrors sae)
		throws Exception {

		String segment = (m_write999) ? "IK3" : "AK3";
		// The segment number counts from 1 at the first segment of the transaction.
		int segnum = sae.getSegnum() + 1 - message.getFirstSegnum();

		m_xw.startElement(segment);

		m_dialect.writeNode(m_xw, segment + "01", sae.getName());
		m_dialect.writeNode(m_xw, segment + "02", "" + segnum);

		ConverterException ce = sae.getFirstSegmentError();
		if (ce != null) {
			if (ce instanceof EDIConverterException) {
				EDIConverterException edice = (EDIConverterException) ce;

				if (!AdapterHelpers.isEmpty(edice.getLoopName()))
					m_dialect.writeNode(
						m_xw,
						segment + "03",
						first4(edice.getLoopName()));

				m_dialect.writeNode(
					m_xw,
					segment + "04",
					edice.getNativeCode() == null ? "" : edice.getNativeCode());
			}
		} else	
			m_dialect.writeNode(m_xw, segment + "04", "8");
		
		m_xw.endElement();
	}

	/**
	 * Create the AK4-IK4 Composite
	 */
	private void createAK4orIK4(EDIConverterException edice) throws Exception {

		String segment = (m_write999) ? "IK4" : "AK4";
		m_xw.startElement(segment);

		// Position in segment composite
		m_xw.startElement(segment + "01");
		m_dialect.writeNode(
			m_xw,
			segment + "0101",
			"" + edice.getElementPosition());

		if (edice.getSubElementPosition() > 0)
			m_dialect.writeNode(
				m_xw,
				segment + "0102",
				"" + edice.getSubElementPosition());

		// The repetition is only written for versions that support repeats
		if (!X12Version.isPreRepeat(m_version6) && edice.getRepetition() > 0)
			m_dialect.writeNode(
				m_xw,
				segment + "0103",
				"" + edice.getRepetition());

		m_xw.endElement();

		if (edice.getElement() != null)
			m_dialect.writeNode(
				m_xw,
				segment + "02",
				getAtomicElement(edice.getElement()));

		m_dialect.writeNode(
			m_xw,
			segment + "03",
			edice.getNativeCode() == null ? "" : edice.getNativeCode());

		if (edice.getData() != null)
			m_dialect.writeNode(
				m_xw,
				segment + "04",
				edice.getData() + "");

		m_xw.endElement();
	}

	/**
	 * Create the AK5-IK5 Composite
	 */
	private void createAK5orIK5(char code) throws Exception {
		String segment = (m_write999) ? "IK5" : "AK5";

		m_xw.startElement(segment);

		m_dialect.writeNode(m_xw, segment + "01", Character.toString(code));

		// Every rejected transaction carries the code 5 in the second element.
		if (code != 'A')
			m_dialect.writeNode(m_xw, segment + "02", "5");

		m_xw.endElement();

	}

	private void createAK9(Segment ge, Level group, Totals totals) throws Exception {
		m_xw.startElement("AK9");

		String code;

		// A group header error rejects the whole group regardless of its transactions; a group
		// with no counted transactions is reported as accepted.
		if (group.getFirstHeaderWithError() != null)
			code = "R";

		else if (totals.allAccepted())
			code = "A";

		else if (totals.noneAccepted())
			code = "R";

		else
			code = "P";

		m_dialect.writeNode(m_xw, "AK901", code);
		copyNode(ge, "AK902", 1);
		m_dialect.writeNode(m_xw, "AK903", "" + totals.total());
		m_dialect.writeNode(m_xw, "AK904", "" + totals.accepted());

		m_xw.endElement();
	}

	private void createCTX(
		SegAndErrors sae,
		Segment st, 
		EDIConverterException ce)
		throws Exception {

		Segment sg = sae.getSegment();

		// Segment number relative to the ST segment
		int relSegNum = sg.getSegNum() - st.getSegNum() + 1;

		m_xw.startElement("CTX");

		m_dialect.writeNode(m_xw, "CTX01",	"SITUATIONAL TRIGGER");
		m_dialect.writeNode(m_xw, "CTX02",	sg.name());
		m_dialect.writeNode(m_xw, "CTX03",	Integer.toString(relSegNum));
		
		// Loop name from the segment, else from the error
		if (!AdapterHelpers.isEmpty(sg.getLoopName())) {
			m_dialect.writeNode(
				m_xw,
				"CTX04",
				first4(sg.getLoopName()));
		} else if (ce!=null && !AdapterHelpers.isEmpty(ce.getLoopName())) {
			m_dialect.writeNode(
				m_xw,
				"CTX04",
				first4(ce.getLoopName()));
		}

		if (ce!=null && ce.getElementPosition() > 0) {
			m_xw.startElement("CTX05");
			m_dialect.writeNode(m_xw, "CTX0501",Integer.toString(ce.getElementPosition()));
		
			if (ce.getSubElementPosition() > 0) {
				m_dialect.writeNode(m_xw, "CTX0502",Integer.toString(ce.getSubElementPosition()));
			}
			// Only repetitions after the first are written in CTX, unlike the IK4 composite, which
			// writes any positive repetition.
			if (ce.getRepetition() > 1) {
				m_dialect.writeNode(m_xw, "CTX0503",Integer.toString(ce.getRepetition()));
			}

			m_xw.endElement();
		}

		m_xw.endElement();
	}

	private void copyNode(Segment source, String tag, int pos)
			throws Exception {

			m_dialect.copyNode(m_xw, source, tag, pos, 0);
		}

	// ****************************************************
	// INNER CLASSES

	private static class Totals {

		private int m_total = 0, m_accepted = 0;

		void count() {
			++m_total;
		}
		void accept() {
			++m_accepted;
		}
		int total() {
			return m_total;
		}
		int accepted() {
			return m_accepted;
		}
		boolean noneAccepted() {
			return m_accepted == 0;
		}
		boolean allAccepted() {
			return m_total == m_accepted;
		}
	}
}
