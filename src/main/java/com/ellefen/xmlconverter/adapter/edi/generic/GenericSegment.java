/*
 * Runtime form of one generic EDI segment, with a layout taken from the dialect. generateEDI turns
 * the bound token values back into segment text: an optional header row of descriptions,
 * delimiters, value formats, quoting, trimming and a segment end. generateXML walks the token tree
 * through positions, first repetitions, subelements, second repetitions and subsubelements, and
 * startElement applies map codes and renames to the names. mandatory walks the structure in the
 * same nesting and calls simple on each leaf. simple type-checks the value, sets comments from
 * table, and writes the value back into the token.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.MapCode;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Encapsulates the runtime aspects of a segment.
 * @see Segment
 */
public class GenericSegment extends Segment {

	/**
	 * Layout of this Segment.
	 */
    private GENERIC.LAYOUT m_layout;
	

	/**
	 * Create a Segment object of the proper type, to be used by Schema.
	 * @param segNum of this segment.
	 */
	public GenericSegment(Dialect dialect, String name, int segNum) throws ConverterException {
		// Segments built for a schema have no raw buffer and use line number 0.
		super(dialect, name, null, segNum, 0);
		init();
	}
	
	/**
	 * Create a Segment object of the proper type.
	 * @param segNum of this segment.
	 * @param lineNum of this segment.
	 */
	public GenericSegment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum) throws ConverterException {
		super(dialect, name, buffer, segNum, lineNum);
		init();
	}
	
	private void init() {
		// Only the first character of the layout string counts: 'R' gives REGEXP, 'F' gives FIXED,
		// and anything else, including null or empty, keeps DELIMITED.
		String layout = m_dialect.getSegmentLayout(m_name);
		m_layout = GENERIC.LAYOUT.DELIMITED;
		if (layout == null || layout.length() == 0) {
			return;
		}
		
		if (layout.charAt(0) == 'R') {
			m_layout = GENERIC.LAYOUT.REGEXP;
		}
		else if (layout.charAt(0) == 'F') {
			m_layout = GENERIC.LAYOUT.FIXED;
		}
	}
	
	public GENERIC.LAYOUT getLayout() {
		return m_layout;
	}

	/**
	 * Generates a segment from the current bindings.
	 * @throws IOException if an I/O error occurs
	 */
	protected DataBuffer generateEDI() throws IOException {
		// Character.MAX_VALUE marks an undefined symbol here and in the rest of the class.
		char quote = getSymbol().peekDelimiter();
		// Holds the end-of-line string and the segment, element, component and tertiary symbols; a
		// value that contains any of these is quoted below.
		StrBuilder help = new StrBuilder(getEDI().getEndOfLine());
		help = help.append(getSymbol().peekSegment());
		help = help.append(getSymbol().peekElement());
		help = help.append(getSymbol().peekComponent());
		help = help.append(getSymbol().peekTertiary());
		
		GENERIC generic = (GENERIC)m_dialect;
		StrBuilder sb = new StrBuilder(200);
		
		// The closing sentinel segment produces an empty buffer.
		if (generic.useTheEnd() && m_name.equals(GENERIC.THE_END)) {
			return sb;
		}
		
		int pos, posmax;
		GenericRuntype rt;

		// posmax ends up as the last position that has a value or a literal. For example, with a
		// value at 1 and at 3, posmax is 3: position 2 still gets a separator, and trailing empty
		// positions are left out.
		posmax = 0;
		for (pos = 1; m_struct.get(pos) != null; ++pos) {
			if (getTokenValue(new GenericAddress(pos)) != null || m_struct.get(pos).isLiteral()) {
				posmax = pos;
			}
		}
		// The header row uses the same separator rule as the data but ignores the layout. If no
		// position holds data (posmax 0), it covers every position in the structure.
		if (generic.testAndClearHeaders()) {
			for (pos = 1; pos <= (posmax==0 ? m_struct.size() : posmax); ++pos) {
				rt = (GenericRuntype)m_struct.get(pos);
				char c = Character.MAX_VALUE;
				if (pos == 2) {
					c = getSymbol().peekFollowing();
				}
				if (pos >= 2 && c == Character.MAX_VALUE) {
					c = getSymbol().peekElement();
				}
				if (c != Character.MAX_VALUE) {
					sb.append(c);
				}
				sb.append(rt.desc());
			}
			if (sb.length() > 0) {
				appendEOL(sb);
			}
		}
		// Remembers the header length, so the segment end is added only when data was written
		// after it.
		int startingLength = sb.length();
		for (pos = 1; pos <= posmax; pos++) {
			if (pos>1 && m_layout == GENERIC.LAYOUT.DELIMITED) {
				char c = Character.MAX_VALUE;
				// Between positions 1 and 2, the "following" symbol is used if it is defined;
				// otherwise the element separator is used.
				if (pos == 2) {
					c = getSymbol().peekFollowing();
				}
				if (c == Character.MAX_VALUE) {
					c = getSymbol().peekElement();
				}
				if (c != Character.MAX_VALUE) {
					sb.append(c);
				}
			}

			rt = (GenericRuntype)m_struct.get(pos);
			String format = rt.getFormat();
			
			String value = getTokenValue(new GenericAddress(pos));
			// A value is written when it is non-empty, or when its runtype is a mandatory literal.
			// A non-special format gets the value put in place of "$": format "<$>" with value
			// "12" gives "<12>".
			if ((value != null && value.length()!=0) || (rt.isLiteral() && rt.isMandatory())) {
				// a non-special token is put into its format
				if (! rt.isSpecial() && format.length() > 0) {
					value = format.replace("$", (value==null?"":value));
				}
				// Quote symbol 'Q' wraps the value in double quotes, or in single quotes if it
				// already contains a double quote. For example, "a+b" with '+' as element
				// separator becomes "\"a+b\"". Any other quote symbol wraps the value in itself.
				if (quote != Character.MAX_VALUE && Str.indexOfAny(value, help) > -1) {
					if (quote == 'Q') {
						if (value.indexOf('"') == -1) {
							value = '"' + value + '"';
						}
						else {
							value = '\'' + value + '\'';
						}
					}
					else {
						value = quote + value + quote;
					}
				}
				sb.append(value);
			}
		}
		// FIXED output is left untrimmed; other layouts have spaces trimmed before the segment
		// end.
		if (m_layout != GENERIC.LAYOUT.FIXED) {
			sb.trim(null, Character.valueOf(' '));
		}
		if (sb.length() > startingLength) {
			appendEOL(sb);
		}
		return sb;
	}

	private void appendEOL(StrBuilder sb) {
		// A segment wrap of 0 means no terminator and no end-of-line are added.
		if (m_edi.getSegmentWrap() == 0) {
			return;
		}
		
		String leftovers = m_edi.getEndOfLine();
		if (m_layout == GENERIC.LAYOUT.DELIMITED) {
			char c = getSymbol().peekSegment();
			if (c != Character.MAX_VALUE) {
				sb.append(c);
				// If the end-of-line string starts with the segment terminator, that character is
				// dropped so it is not written twice: terminator '\n' with end-of-line "\n" gives
				// one newline.
				if (leftovers.charAt(0) == c) {
					leftovers = leftovers.substring(1);
				}
			}
		}
		sb.append(leftovers);
	}

	/**
	 * Takes care of the construction of a token tree.
	 * <P>
	 * GenericSegment implements this by simply returning null.
	 * @param sg String containing a raw segment
	 * @param address
	 * @return always null
	 */
	protected Token createEnclosingToken(StrBuilder sg, Address address) {
		return null;
	}

	public void generateXML(XWriter xw, boolean segmentOnly, boolean useLoopSuffix) throws Exception {
		GenericTokenTree tree = (GenericTokenTree)m_tokenTree;
		
		startSegmentXML(xw, name(), segmentOnly, useLoopSuffix);
		boolean le = m_edi.getElementLong();
		
		int pos, rep1, sub, tri, rep2, posmax, rep1max, submax, trimax, rep2max;
		GenericAddress a1, a2, a3;
		GenericRuntype rtPos, rtSub, rtTri;

		// Literal positions are skipped. A first repetition becomes an element only if it has more
		// than one child, is a parent, or has a value.
		posmax = tree.size();
		// position
		for (pos = 1; pos <= posmax; pos++) {
			rtPos = (GenericRuntype)m_struct.any(pos, 0, 0);
			if (rtPos.isLiteral()) {
				continue;
			}
			rep1max = tree.repeat(pos);
			// repetition 1
			for (rep1 = 1; rep1 <= rep1max; rep1++) {
				a1 = new GenericAddress(pos,rep1,0,0,0,0);
				boolean one = tree.size(a1) > 1 || tree.parent(a1) ||
						getTokenValue(a1) != null;
				if (one) {
					Token posToken = tree.getToken(a1);
					// The long description is passed only when the element-long setting is on.
					startElement(xw, m_name, a1, le ? desc(a1) : null);
					if (m_dobackmapping) writeBackmappingAttributes(xw,a1,getTokenOffset(posToken));
					// Parent elements nest their subelements; leaf elements write the value
					// attribute, field comment and text directly.
					if (tree.parent(a1)) {
						submax = tree.size(a1);
						// subelement
						for (sub = 1; sub <= submax; sub++) {
							rtSub = (GenericRuntype)m_struct.any(pos, sub, 0);
							if (rtSub.isLiteral()) {
								continue;
							}
							rep2max = tree.repeat(pos,rep1,sub);
							// repetition 2
							for (rep2 = 1; rep2 <= rep2max; rep2++) {
								a2 = new GenericAddress(pos,rep1,sub,rep2,0,0);
								if (tree.parent(a2) || getTokenValue(a2) != null) {
									Token subToken = tree.getToken(a2);
									startElement(xw, m_name, a2, le ? desc(a2) : null);
									if (m_dobackmapping) writeBackmappingAttributes(xw,a2,getTokenOffset(subToken));
									if (tree.parent(a2)) {
										trimax = tree.size(a2);
										// subsubelement
										for (tri = 1; tri <= trimax; tri++) {
											rtTri = (GenericRuntype)m_struct.any(pos, sub, tri);
											if (rtTri.isLiteral()) {
												continue;
											}
											// Subsubelements have no repetition of their own; one
											// is written only when its token exists and has a
											// non-null value.
											a3 = new GenericAddress(pos,rep1,sub,rep2,tri,1);
											Token triToken = tree.getToken(a3);
											if (triToken != null && triToken.getValue() != null) {
												startElement(xw, m_name, a3, le ? desc(a3) : null);
												if (m_dobackmapping) writeBackmappingAttributes(xw,a3,getTokenOffset(triToken));
												writeValueAttribute(xw, triToken);
												writeFieldComment(xw, pos, sub, tri, false);
												writeElementText(xw,triToken);
												xw.endElement();
											}
										} // subsubelement
									}
									else { // no subsubelement
										writeValueAttribute(xw, subToken);
										writeFieldComment(xw, pos, sub, 0, false);
										writeElementText(xw,subToken);
									}
									xw.endElement();
								}
							} // repetition 2
						} // subelement
					}
					else { // no subelement
						writeValueAttribute(xw, posToken);
						writeFieldComment(xw, pos, 0, 0, false);
						writeElementText(xw,posToken);
					}
					xw.endElement();
				}
			} // repetition 1
		} // position

		// Closes the segment element opened by startSegmentXML.
		xw.endElement();
	}
	
	// drops the underscore and the character following it
	public String code(int pos, int sub, int tri) {
		// For example, "AB_C12" becomes "AB12". Names without an underscore are returned
		// unchanged.
		String s = super.code(pos, sub, tri);
		if (s == null) {
			return null;
		}
		int under = s.indexOf('_');
		if (under == -1) {
			return s;
		}
		return s.substring(0, under) + s.substring(under+2);
	}
	
	protected void startElement(XWriter xw, String name, Address address, String longName) throws Exception {
		// Picks the element name in a set order. If a map code has a value, the tag is name plus
		// "_" plus that value: "X01" with "AB" gives "X01_AB". Otherwise a rename is used if one
		// exists. Both of these keep the dialect tag as a "tag" attribute. If neither applies, the
		// dialect tag itself is the element name.
		name = m_dialect.getDialectHelper().composeName(name, address.getPos(), address.getSub(), address.getTri());
		MapCode mapCode = m_edi.getMapCode(name);
		String codeValue;
		if (mapCode != null && (codeValue = getTokenValue(mapCode)) != null) {
			String tag = name + '_' + codeValue;
			xw.startElement(tag);
			xw.attribute("tag", m_dialect.tag(name, longName));
			return;
		}
		String tag;
		if ((tag = m_edi.doRename(name)) != null) {
			xw.startElement(tag);
			xw.attribute("tag", m_dialect.tag(name, longName));
			return;
		}
		xw.startElement(m_dialect.tag(name, longName));
	}

	public String elementNameForError(EDIContext context) {
		// GenericContext.formatErrorMessage calls this. It returns null when there is no token
		// address, no structure, or no runtype at the address.
		if (! context.hasTokenAddress()) {
			return null;
		}
		int pos = context.getAddress().getPos();
		int sub = context.getAddress().getSub();
		int tri = context.getAddress().getTri();
		if (structure() == null) {
			return null;
		}
		
		Runtype rt = structure().any(pos,sub,tri);
		if (rt == null) {
			return null;
		}
		
		return rt.code();
	}

	public EDIContext createContext(Address address) {
		return new GenericContext(this, address);
	}

	/**
	 * Checks for lengths and runtypes.
	 * @throws IOException if an I/O error occurs
	 */
	protected void constraint() throws IOException {
	}

	/**
	 * Checks for mandatory elements.
	 * @throws IOException if an I/O error occurs
	 */
	protected void mandatory(boolean toEDI) throws IOException {
		// Repetition counts come from the token tree. A mandatory entry with none present still
		// gets one pass, so that simple can check the missing value.
		GenericTokenTree tree = (GenericTokenTree)m_tokenTree;
		
		if (m_struct == null) {
			return;
		}
		
		int pos, sub, tri, rep1, rep1max, rep2, rep2max;
		GenericAddress a1, a2, a3;
		Runtype rtPos, rtSub, rtTri;
		boolean optionalize = m_edi.getOptionalize();
		boolean lengths = m_edi.getCheckLength();
		boolean dovalue = m_edi.getCommentValue();
		int posCount = m_struct.size();
		
		for (pos = 1; pos <= posCount; pos++) {
			rtPos = m_struct.get(pos);
			if (rtPos == null) {
               // The walk stops at the first position with no runtype.
               break;
			}
			rep1max = tree.repeat(pos);
			if (rep1max == 0 && rtPos.isMandatory()) {
				rep1max = 1;
			}
			for (rep1 = 1; rep1 <= rep1max; rep1++) {
				a1 = new GenericAddress(pos,rep1,0,0,0,0);
				if (! rtPos.isComplex()) {
					// simple element
					simple(a1, rtPos, toEDI, dovalue, lengths, optionalize);
					continue;
				}
				// complex element
				if (! optionalize && rtPos.isMandatory() || tree.parent(a1)) {
					int subCount = m_struct.size(pos);
					for (sub = 1; sub <= subCount; sub++) {
						rtSub = m_struct.get(pos, sub);
						if (rtSub == null) {
							break;
						}
						rep2max = tree.repeat(pos,rep1,sub);
						if (rep2max == 0 && rtSub.isMandatory()) {
							rep2max = 1;
						}
						for (rep2 = 1; rep2 <= rep2max; rep2++) {
							a2 = new GenericAddress(pos,rep1,sub,rep2,0,0);
							if (! rtSub.isComplex()) {
								// simple subelement
								simple(a2, rtSub, toEDI, dovalue, lengths, optionalize);
								continue;
							}
							// complex subelement
							if (! optionalize && rtSub.isMandatory() && ! tree.parent(a2)) {
								// A mandatory complex subelement that is absent reports error 4
								// with its code, and its children are not checked.
								m_edi.error(4, createContext(a2), null, null, null, null, rtSub.code());
							}
							else if (! optionalize && rtSub.isMandatory() || tree.parent(a2)) {
								int triCount = m_struct.size(pos, sub);
								for (tri = 1; tri <= triCount; tri++) {
									a3 = new GenericAddress(pos,rep1,sub,rep2,tri,0);
									rtTri = m_struct.get(a3);
									if (rtTri == null) {
										break;
									}
									if (! rtTri.isComplex()) {
										// simple subsubelement
										simple(a3, rtTri, toEDI, dovalue, lengths, optionalize);
									}
									else {
										// The structure supports only three levels, so a complex
										// subsubelement is fatal.
										m_edi.fatal(50, createContext(a3));
									}
								}
							}  
						}
					}
				}
			}
		}
	}


	/**
	 * Takes care of reorganization.
	 * @throws IOException if an I/O error occurs
	 */
	protected void reorganize(boolean toEDI) throws IOException {
	}

	protected void simple(Address address, Runtype rt, boolean toEDI, 
			boolean dovalue, boolean lengths, boolean optionalize) throws IOException {
		// Uses the existing token's value; an absent token gives a null value, which typecheck and
		// the fallback receive as it is.
		TokenImpl token = (TokenImpl)m_tokenTree.getToken(address);
		String before = (token==null ? null : token.getValue());
		char decChar = ((GenericRuntype)rt).getDecimalSeparator();
		if (decChar == Character.MAX_VALUE) {
			decChar = getSymbol().peekDecimal();
		}

		//
		// typecheck
		//
		String[] after = null;
		if (m_edi.getCheckType()) {
			String[] reformatted = m_dialect.typecheck(toEDI, createContext(address), rt, before);
			// When converting to EDI, the checked value is used only if canAutoFill allows it;
			// when converting to XML, it is always used.
			if (! toEDI || m_edi.canAutoFill(this, address)) {
				after = reformatted;
			}
		}
		if (after == null) {
			// Fallback for runtype codes starting with 'n' or 'u': "12.50" with decimal symbol ','
			// becomes "12,50". The second entry, the comment, stays null.
			if (before != null && "nu".indexOf(rt.code().charAt(0)) != -1 && decChar != Character.MAX_VALUE) {
				after = new String[] { before.replace('.', decChar), null };
			}
			else {
				after = new String[] { before, null };
			}
		}

		//
		// postprocess table, date, etc
		//
		String[] t;
		// Comments are never set when converting to EDI.
		if (toEDI) {
			dovalue = false;
		}

		// Numbers, dates and times take their comment from the second typecheck entry; binary sets
		// none; every other type uses the first entry of the code-table lookup.
		switch (rt.type().charAt(0)) {
		case 'n':
			// number
			if (dovalue && token != null) {
				token.setComment(after[1]);
			}
			break;
		case 'd': // date
		case 't': // time
		case 'e': // date/time
			if (dovalue && token != null) {
				token.setComment(after[1]);
			}
			break;
		case 'p': // binary
			break;
		default:
			// code table
			t = table(rt, address, before);
			if (t != null && dovalue && token != null) {
				token.setComment(t[0]);
			}
		}
		//
		// create or change token
		//
		if (before != null && (toEDI || before.length() > 0) && after[0] != null) {
			if (token == null) {
				token = new TokenImpl(rt, address, after[0]);
				m_tokenTree.newEDIToken(token);
			}
			else {
				token.setValue(after[0]);
			}
		}
	}
	
	/**
	 * Looks up a code in a set order. With a subset, it checks codelist membership (error 119),
	 * then decodes by table name, then by code. Without a subset, it decodes by segment name,
	 * position and sub, then by table name, then by code, and returns null when the dialect
	 * reports no table. After those, it asks the unknown handler, and if that also fails, reports
	 * error 8 when codelist checking is on and there is no subset.
	 */
	private String[] table(Runtype rt, Address address, String raw) throws IOException {
		if (raw == null || raw.length() == 0 || rt == null) {
			return null;
		}
		Object comment = null;
		// Lookups use the trimmed value: " A " is looked up as "A".
		String cooked = raw.trim();
		if (rt.hasSubset()) {
			if (m_edi.getCheckCodelist() && ! rt.isInCodelistSubset(cooked)) {
				m_edi.error(119, this.createContext(address), raw, rt.getSortedCodelistSubset());
			}
			if (rt.table() != null) {
				comment = m_dialect.decodeValue(rt.table(), cooked);
				if (comment instanceof String) {
					return new String[] { (String) comment };
				}
			}
			comment = m_dialect.decodeValue(rt.code(), cooked);
			if (comment instanceof String) {
				return new String[] { (String) comment };
			}
		}
		else {
			comment = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), cooked);
			if (comment instanceof String) {
				return new String[] { (String) comment };
			}
			if (rt.table() != null) {
				comment = m_dialect.decodeValue(rt.table(), cooked);
				if (comment instanceof String) {
					// Table and code matches also return the trimmed raw value as a second entry;
					// simple uses only the first entry.
					return new String[] { (String) comment, raw.trim() };
				}
			}
			comment = m_dialect.decodeValue(rt.code(), cooked);
			if (comment instanceof String) {
				return new String[] { (String) comment, raw.trim() };
			}
			if (comment == Bag.NO_TABLE_STRING) {
				return null;
			}
		}
		comment = m_edi.unknown(rt.code(), address, cooked);
		if (comment != null) {
			return new String[] { (String) comment, null};
		}
		if (m_edi.getCheckCodelist() && ! rt.hasSubset()) {
			m_edi.error(8, createContext(address), raw, rt.code(), null, null, rt.code());
		}
		return null;
	}
		
}
