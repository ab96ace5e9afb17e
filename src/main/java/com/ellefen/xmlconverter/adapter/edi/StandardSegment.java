/*
 * Handles one delimited EDI segment through three jobs: finding the text range for an element,
 * repeat, component or subcomponent; checking and normalising the parsed values against the
 * segment structure; and writing the segment back out as EDI text or as XML. Raw text is split by
 * scanning for the dialect's delimiters and skipping any character that follows the release
 * character. reorganize moves field-level values into component 1 of composites, may call rebuild
 * (which can replace m_struct), and reports counts beyond the structure. mandatory walks the
 * structure and calls simple for each leaf; simple type-checks the value, converts decimal marks
 * and looks up code-list descriptions through table. generateEDI and generateXML both read the
 * shared m_tokenTree and m_struct, using the trim-delimiter setting to decide which empty
 * positions to write.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.edifact.IATA;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class StandardSegment extends Segment {

	public StandardSegment(Dialect dialect, String name, int segNum) throws ConverterException {
		super(dialect, name, null, segNum, 0);
	}

	public StandardSegment(Dialect dialect, String nameSuffix, StrBuilder sb, int segNum, int iLine) throws ConverterException {
		super(dialect, nameSuffix, sb, segNum, iLine);
	}

	/**
	 * Returns a token whose offsets mark the text range for an address. It narrows [startOffset,
	 * endOffset) one level at a time: element, then repeat, then component, then subcomponent.
	 * Each level uses getNth to reach the start and getEnd to reach the next delimiter. For
	 * example, with "NM1*IL*1" and element '*', position 1 starts just after the first '*' (offset
	 * 4) and ends at the second '*' (offset 6), giving "IL". The segment name comes before the
	 * first delimiter, which is why position 1 needs one delimiter to be skipped.
	 */
	protected Token createEnclosingToken(StrBuilder sb, Address address) {
		if(sb == null) return null;

		boolean isa = _x12 && m_name.equals("ISA");
		char element = m_symbol.charElement();
		char component = m_symbol.charComponent();
		char repeat = isa ? '\uffff' : m_symbol.peekRepeat();
		char release = _hl7 ? '\uffff' : m_symbol.charRelease();
		char tertiary = _hl7 ? m_symbol.peekTertiary() : '\uffff';

		int startOffset = 0;
		int endOffset = sb.length();
		// Position 0 addresses the whole segment text, with no runtype attached.
		if(address.getPos() == 0) {
			// the entire token
			return new TokenImpl(null, null, startOffset, endOffset); // RUNTYPE,ADDRESS,B,E
		}

		int pos = address.getPos();
		int sub = address.getSub();
		int tri = address.getTri();
		int rep = address.getRep1();

		// HL7 counts the MSH field separator itself as field 1, so the field numbered pos sits
		// after pos-1 separators in the text.
		if(m_msh) {
			pos--;
		}

		Runtype rt = null;
		if(structure() != null) {
			rt = structure().any(pos, sub, tri);
		}

		Address chosen;
		// If the structure has no entry for the address, or the repeat is above 1, a new address
		// keeps the repeat number. Otherwise the runtype itself serves as the token's address.
		if(rt == null || rep > 1) {
			chosen = new StandardAddress(pos, sub, tri, rep);
		} else {
			chosen = rt;
		}

		startOffset = getNth(pos, sb, element, release, 0, endOffset); // moves to beginning of token
		// Fewer delimiters than the address needs means the address is beyond the end of the text,
		// so a tail token is returned instead.
		if(startOffset >= endOffset) return missingTailToken(sb, startOffset, endOffset);

		endOffset = getEnd(sb, element, release, startOffset, endOffset); // moves to end of token
		// A repeat char at or below '\0' means the dialect has no repeat level, so the element
		// range is the result.
		if(repeat <= '\0') return new TokenImpl(rt, chosen, null, startOffset, endOffset);

		// Skips rep-1 repeat delimiters inside the element; for rep 1 getNth returns the start
		// unchanged.
		startOffset = getNth(rep-1, sb, repeat, release, startOffset, endOffset); // moves to beginning of next rep
		if(startOffset >= endOffset) return missingTailToken(sb, startOffset, endOffset);

		endOffset = getEnd(sb, repeat, release, startOffset, endOffset); // moves to end of rep
		// Sub 0 means the whole repeat was asked for, so no component splitting is done.
		if(sub <= 0) return new TokenImpl(rt, chosen, null, startOffset, endOffset);

		startOffset = getNth(sub-1, sb, component, release, startOffset, endOffset); // moves to beginning of next sub
		if(startOffset >= endOffset) return missingTailToken(sb, startOffset, endOffset);

		endOffset = getEnd(sb, component, release, startOffset, endOffset); // moves to end of next sub
		if(tri <= 0) return new TokenImpl(rt, chosen, null, startOffset, endOffset);

		startOffset = getNth(tri-1, sb, tertiary, release, startOffset, endOffset); // moves to beginning of next tri
		if(startOffset >= endOffset) return missingTailToken(sb, startOffset, endOffset);

		endOffset = getEnd(sb, tertiary, release, startOffset, endOffset); // moves to end of tri
		return new TokenImpl(rt, chosen, "", startOffset, endOffset);
	}

	// moves startOffset towards endOffset, skipping beginnings, offset at beginning
	private int getNth(int count, StrBuilder sb, char search, char escape, int startOffset, int endOffset) {
		// Count 0 means the range already starts at the wanted item. Otherwise the method returns
		// the offset just past the count-th unescaped delimiter, or endOffset if there are fewer.
		// Example with '+' and release '?': in "A?+B+C" the '+' at index 2 is skipped, so count 1
		// returns 5.
		if(count == 0) return startOffset;
		int current = 0;
		for(int i = startOffset; i < endOffset; i++) {
			if (sb.charAt(i) == search) {
				current++;
				if (current == count) return i + 1;
			}
			if (sb.charAt(i) == escape) {
				// The bound check keeps a release char at the very end of the range from stepping
				// past endOffset.
				if (i+1 < endOffset) i++; // skip and accept escaped escape or delimiter
			}
		}
		return (endOffset);
	}

	// moves startOffset towards endOffset, stopping at token end, offset at the end
	private int getEnd(StrBuilder sb, char search, char escape, int startOffset, int endOffset) {
		// Returns the offset of the first unescaped delimiter at or after startOffset (an
		// exclusive end), or endOffset when the item runs to the end of the range.
		for(int i = startOffset; i < endOffset; i++) {
			if (sb.charAt(i) == search) return i;
			else if(sb.charAt(i) == escape) {
				if (i + 1 < endOffset) i++; // skip and accept escaped escape or delimiter
			}
		}
		return endOffset;
	}

	/**
	 * When the start lies at or past the text length, it is moved to endOffset-1 so the token's
	 * range stays within the text. The token carries no runtype.
	 */
	private Token missingTailToken(StrBuilder sb, int startOffset, int endOffset) {
		if(startOffset >= sb.length()) {
			startOffset = endOffset - 1;
		}
		return new TokenImpl(null, "", startOffset, endOffset);
	}

	protected String getTokenValue(StandardContext context) {
		// A context without a token address has no value to read.
		if(!context.hasTokenAddress()) {
			return null;
		}

		int rep = context.getAddress().getRep1();
		// Positive positions are addressed with repeats counted from 1, so repeat 0 here breaks
		// the address convention.
		if(context.getAddress().getPos() > 0 && rep == 0) {
			throw new RuntimeException("Internal bug: Segment.getToken: rep==0");
		}

		// Return values have three meanings: null for an address not in the tree, "" for an empty
		// field that is present, or the token's value, which may itself be null.
		Token token = m_tokenTree.getToken(context.getAddress());
		if (token == null) {
			return null; // null means nothing at EDI address
		}

		// token.getValue() might return null
		return token.getValue(); // "" means empty EDI field
	}

	/**
	 * Displays element and its component names in errors
	 */
	public String elementNameForError(EDIContext context) {
		// Builds a label such as "code (type)" for a whole field, or "code:subcode" and
		// "code:subcode:tricode" for components. Any code starting with "Z_" is left out of the
		// label.
		if(!context.hasTokenAddress()) {
			return null;
		}
		int pos = context.getAddress().getPos();
		int sub = context.getAddress().getSub();
		int tri = context.getAddress().getTri();
		StrBuilder sb = new StrBuilder();
		String s = code(pos);
		if(s != null && !s.startsWith("Z_")) sb.append(s);
		if(sub == 0) {
			// Only whole fields get the runtype's type in parentheses; component labels show codes
			// only.
			if(m_struct != null) {
				Runtype rt = m_struct.get(pos);
				if(rt != null) {
					sb.append(" (");
					sb.append(rt.type());
					sb.append(')');
				}
			}
		}
		else {
			s = code(pos, sub);
			if(s != null && !s.startsWith("Z_")) {
				sb.append(':');
				sb.append(s);
			}
			if(tri > 0) {
				s = code(pos, sub, tri);
				if(s != null && !s.startsWith("Z_")) {
					sb.append(':');
					sb.append(s);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns code for field
	 */
	public String code(int pos) {
		// Sub and tri 0 select the field-level code.
		return code(pos, 0, 0);
	}

	/**
	 * Returns code for component
	 */
	public String code(int pos, int sub) {
		return code(pos, sub, 0);
	}

	/**
	 * Returns code description for field
	 */
	protected String desc(int pos) {
		return desc(pos, 0, 0);
	}

	/**
	 * Returns code description for component
	 */
	protected String desc(int pos, int sub) {
		return desc(pos, sub, 0);
	}

	/**
	 * Each call builds a new context for the address; error reporting in this class calls it once
	 * per reported address.
	 */
	public EDIContext createContext(Address address)
	{
		return new StandardContext(this, address);
	}

	// OUTPUT one vs two string array shows desc/fixed
	protected String[] table(Runtype rt, Address address, String raw, Token token) throws IOException {

		// No investigation, comments, or checking of empty elements
		if(raw == null || raw.length() == 0 || rt == null) return null;

		// In AL3, a code that has an underscore at index 2 or later is cut at that underscore for
		// lookup, so "ABC_1" is looked up as "ABC".
		String code = rt.code();
		if(m_dialect instanceof AL3 && code.length() > 2) {
			int underscore = code.indexOf('_', 2);
			if(underscore != -1) {
				code = code.substring(0, underscore);
			}
		}

		boolean usePosition = false;
		boolean useCode = false;
		boolean useTable = false;
		Object comment = null;

		// A runtype with a code subset reports error 119 for values outside the subset and decodes
		// through its code alone. Any description found here is returned without a value.
		if(rt.hasSubset()) {
			useCode = true;
			if(m_edi.getCheckCodelist()) {
				if(!rt.isInCodelistSubset(raw)) {
					m_edi.error(119, createContext(address), raw, rt.getSortedCodelistSubset());
				}
			}
			comment = m_dialect.decodeValue(code, raw);
			if(comment instanceof String) {
				return new String[]{(String)comment};
			}
		} else {
			// Without a subset, lookups go in order: a table keyed by segment name, position and
			// sub; then the runtype's own table; then its code. Bag.NO_TABLE_STRING means a table
			// does not exist. Any other non-String result, such as null, means the table exists
			// but holds no entry for the value, and that table is kept for the retries below.
			comment = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), raw);
			if(comment instanceof String) {
				return new String[]{(String)comment};
			}
			usePosition = comment != Bag.NO_TABLE_STRING;
			if(!usePosition && rt.table()!=null) {
				comment = m_dialect.decodeValue(rt.table(), raw);
				if(comment instanceof String) {
					return new String[]{(String)comment, raw.trim()};
				}
				if(comment != Bag.NO_TABLE_STRING) {
					useTable = true;
				}
			}
			// From here on, exactly one of usePosition, useTable and useCode selects the table for
			// the retries below.
			if(!usePosition && !useTable) {
				comment = m_dialect.decodeValue(code, raw);
				if(comment instanceof String) {
					return new String[]{(String)comment, raw.trim()};
				}
				if(comment != Bag.NO_TABLE_STRING) {
					useCode = true;
				}
			}
			// The retry with the uppercased, space-trimmed value runs only if that value is a new
			// string, because upcase and trim return the same instance when nothing changed.
			if(usePosition || useTable || useCode) {
				// Can upcase be faster?
				String caps = upcase(raw).trim();
				if(caps != raw) {
					if(usePosition) comment = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), caps);
					if(useTable) comment = m_dialect.decodeValue(rt.table(), caps);
					if(useCode) comment = m_dialect.decodeValue(code, caps);
					if(comment != null) {
						return new String[]{(String)comment, raw.trim()};
					}
				}
			}
			else {
				// No table exists for this value, so there is nothing to describe and no code-list
				// error.
				return null;
			}

		}

		// For a number starting with '0', the stripped form is tried, so "0042" is retried as
		// "42". Otherwise zeros are added one at a time up to min(maximum, 10) digits: for "7"
		// with maximum 3, "07" and then "007" are tried.
		if(m_edi.getTrimLeadingZeros() && AdapterHelpers.isNumber(raw)) {
			if(raw.charAt(0) == '0') {
				String unzero = dezero(raw.trim());
				if(unzero != raw) {
					if(usePosition) comment = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), unzero);
					if(useTable) comment = m_dialect.decodeValue(rt.table(), unzero);
					if(useCode) comment = m_dialect.decodeValue(code, unzero);
					if(comment != null) {
						return new String[]{(String)comment, unzero};
					}
				}
			}
			else {
				int max = rt.maximum() <= 10 ? rt.maximum() : 10;
				String rezero = raw.trim();
				while (rezero.length() < max) {
					rezero = '0' + rezero;
					if(usePosition) comment = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), rezero);
					if(useTable) comment = m_dialect.decodeValue(rt.table(), rezero);
					if(useCode) comment = m_dialect.decodeValue(code, rezero);
					if(comment != null) {
						return new String[]{(String)comment, rezero};
					}
				}
			}
		}

		// Dialect specific handling
		String special = m_dialect.specialHandling(this, address, rt, raw);
		if(special != null) {
			return new String[]{special};
		}

		// A fallback description from the unknown handler comes with a null value, so the token
		// keeps its raw text.
		comment = m_edi.unknown(rt.code(), address, raw);
		if(comment != null) {
			return new String[]{(String)comment, null};
		}

		String table;
		// Builds the table name used in error 8. A position-keyed table gets a name such as
		// "NM1-3" or "NM1-3-2".
		if(usePosition) {
			table = m_name + '-' + Numbers.toString(address.getPos(), 10, 0);
			if(address.getSub() > 0) {
				table += '-' + Numbers.toString(address.getSub(), 10, 0);
			}
		} else if(useTable) {
			table = rt.table();
		} else {
			table = code;
		}
		// Subset runtypes already reported error 119 above, so error 8 applies only to the other
		// runtypes.
		if(m_edi.getCheckCodelist() && !rt.hasSubset()) {
			m_edi.error(8, createContext(address), raw, table, null, null, table);
		}
		return null;
	}

	private static String dezero(String s) {
		// Starts at 1 because callers pass only strings whose first char is '0'. An all-zero
		// string such as "000" becomes "".
		int idx = 1;
		while(idx < s.length() && s.charAt(idx) == '0') {
			idx++;
		}
		if(idx > 0) return s.substring(idx);
		return s;
	}

	/**
	 * Trims spaces only, not other whitespace, and maps ASCII a–z to uppercase. The same instance
	 * is returned when nothing changed, which the identity test in table depends on.
	 */
	private static String upcase(String s) {
		int b = 0;
		int e = s.length();
		while(b < e && s.charAt(b) == ' ') {
			b++;
		}
		while(b < e && s.charAt(e-1) == ' ') {
			e--;
		}
		char[] cbuf = new char[e-b];

		boolean changed = b > 0 || e < s.length();

		for(int i=b; i<e; i++) {
			char c = s.charAt(i);
			if(c >= 'a' && c <= 'z') {
				c = (char) ((c - 'a') + 'A');
				changed = true;
			}
			cbuf[i - b] = c;
		}

		if (changed) {
			return new String(cbuf, 0, e - b);
		} else {
			return s;
		}
	}

	/**
	 * Receives structures from the _edi, detects segments with more tags than
	 * its structure(), if possible reconstructs it and otherwise gives error.
	 * <p>If the number of received tags is less than expected in the structure
	 * it does nothing.</p>
	 */
	protected void reorganize(boolean toEDI) throws IOException {

		if(m_struct == null) {
			return;
		} else if(m_struct.size() == 0) {
			// A structure with no positions, for a segment the dialect cannot look up, is reported
			// as error 47, or as a warning when validation is off.
			if(m_dialect.lookupSegment(m_nameAndSuffix) == null) {
				if(m_edi.getValidate()) {
					m_edi.error(47, new EDIContext(this), null, null, null, null, m_name);
				} else {
					m_edi.warning(47, new EDIContext(this), null, null, null, null, m_name);
				}
				return;
			}
		}

		int posData = m_tokenTree.size();
		int posStruct = m_struct.size();
		// More data positions than the structure defines, with cm() set on the last structure
		// position, lead to a rebuild of the structure for posData positions before the counts are
		// compared again.
		if(posStruct > 0 && posData > posStruct
				&& m_struct.get(posStruct).cm()) {
			m_struct = rebuild(posData, 0, 0);
			posStruct = m_struct.size();
		}

		// Positions still beyond the structure are reported as error 7; the loop below then covers
		// only the positions both have.
		if(posData > posStruct) {
			m_edi.error(7, createContext(new StandardAddress(posStruct + 1)), posData + "", posStruct + "", name(), getBackMapString(), null);
		}

		int posCount = Math.min(posData, posStruct);
		for(int pos = 1; pos <= posCount; pos++) {
			int repData = ((StandardTokenTree)m_tokenTree).repeat(pos);
			if(repData == 0) continue;

			Runtype rtPos = m_struct.get(pos);
			// A structure repeat of 0 puts no limit on repeats, so the data count is used.
			int repStruct = (rtPos.repeat() == 0) ? repData : rtPos.repeat();

			int repCount = Math.min(repData, repStruct);

			if(repData > repStruct) {
				m_edi.error(1, createContext(new StandardAddress(pos, repData)), repData + "", repStruct + "", null, null, rtPos.code());
			}

			// A simple element that holds components in the data is reported as error 10.
			if(!rtPos.isComplex()) {
				for(int rep = 1; rep <= repCount; rep++) {
					Address repAddress = new StandardAddress(pos, rep);
					if(m_tokenTree.parent(repAddress)) {
						m_edi.error(10, createContext(repAddress), null, null, null, null, null);
					}
				}
			} else {

				for(int rep = 1; rep <= repCount; rep++) {

					StandardAddress oldRepAddress = new StandardAddress(pos, rep);
					StandardAddress newRepAddress = new StandardAddress(pos, 1, rep);
					Token repToken = m_tokenTree.getToken(oldRepAddress);
					if(repToken != null) {
						// A value found at field level of a composite is also stored as component
						// 1 of that repeat. When writing EDI, an empty or null field-level value
						// is cleared instead.
						if(toEDI) {
							if(repToken.getValue() == null || repToken.getValue().length() == 0) {
								((StandardTokenTree)m_tokenTree).put(oldRepAddress, null);
							} else {
								((StandardTokenTree)m_tokenTree).put(newRepAddress, repToken);
							}
						} else {
							((StandardTokenTree)m_tokenTree).put(newRepAddress, repToken);
						}
					}

					int subData = m_tokenTree.size(oldRepAddress);
					// A component count of 0 in the structure puts no limit on components, so the
					// data count is used.
					int subStruct = m_struct.size(pos);
					subStruct = (subStruct == 0) ? subData : subStruct;

					if(subData > subStruct) {
						// As at field level, cm() on the last component lets rebuild widen the
						// structure before the excess check.
						Runtype rtClone = m_struct.get(pos, subStruct);
						if(rtClone.cm()) {
							m_struct = rebuild(pos, subData, 0);
							subStruct = m_struct.size(pos);
						}
					}

					if(subData > subStruct) {
						m_edi.error(18, createContext(oldRepAddress), subData + "", subStruct + "", null, null, null);
					}

					int subCount = Math.min(subData, subStruct);
					for(int sub = 1; sub <= subCount; sub++) {
						StandardAddress oldSubAddress = new StandardAddress(pos, sub, rep);
						StandardAddress newSubAddress = new StandardAddress(pos, sub, 1, rep);

						Runtype rtSub = m_struct.get(pos, sub);
						if(!rtSub.isComplex()) {
							if(m_tokenTree.parent(oldSubAddress)) {
								m_edi.error(10, createContext(oldSubAddress), null, null, null, null, null);
							}
						} else {
							Token subToken = m_tokenTree.getToken(oldSubAddress);
							if(subToken != null) {
								if(toEDI) {
									// A component holding a null value is cleared; one with a
									// value is also stored as subcomponent 1. Both directions do
									// the same here.
									if(subToken.getValue() == null) {
										((StandardTokenTree)m_tokenTree).put(oldSubAddress, null);
									} else {
										((StandardTokenTree)m_tokenTree).put(newSubAddress, subToken);
									}
								} else {
									if(subToken.getValue() == null) {
										((StandardTokenTree)m_tokenTree).put(oldSubAddress, null);
									} else {
										((StandardTokenTree)m_tokenTree).put(newSubAddress, subToken);
									}
								}
							}

							int triData = m_tokenTree.size(oldSubAddress);
							int triStruct = m_struct.size(pos, sub);
							triStruct = (triStruct == 0) ? triData : triStruct;

							if(triData > triStruct) {
								Runtype rtClone = m_struct.get(pos, sub, triStruct);
								if(rtClone.cm()) {
									m_struct = rebuild(pos, sub, triData);
									triStruct = m_struct.size(pos, sub);
								}
							}

							if(triData > triStruct) {
								m_edi.error(18, createContext(oldSubAddress), triData + "", triStruct + "");
							}
						}
					}

				}
			}

		}
	}

	/**
	 * Checks mandatory elements and fills the simple elements of the segment.
	 */
	protected void mandatory(boolean toEDI) throws IOException {
		// Each structure position is visited even when absent from the data, so mandatory leaves
		// can be reported or filled by simple.
		boolean optionalize = m_edi.getOptionalize();
		boolean consist = m_edi.getChecksStrict();
		boolean lengths = m_edi.getCheckLength();
		boolean dovalue = m_edi.getCommentValue();
		char rtrim = m_edi.getTrimDelims();

		if(m_struct == null) {
			return;
		}

		int posCount = m_struct.size();
		for(int pos = 1; pos <= posCount; pos++) {

			Runtype rtPos = m_struct.get(pos);

			int repCount = ((StandardTokenTree)m_tokenTree).repeat(pos);
			// An absent mandatory position is still visited once, so simple can report error 4 for
			// it.
			if(repCount == 0 && rtPos.isMandatory()) {
				repCount = 1;
			}
			for(int rep = 1; rep <= repCount; rep++) {
				StandardAddress repAddress = new StandardAddress(pos, rep);
				if(!rtPos.isComplex()) {
					simple(repAddress, rtPos, rep, toEDI, consist, dovalue, lengths, optionalize, rtrim, 0);
				} else {
					// An absent composite is skipped when it is optional or when optionalize is
					// on; a mandatory composite is walked so its leaves get checked.
					if((optionalize || !rtPos.isMandatory()) && !m_tokenTree.parent(repAddress)) continue;

					int subCount = m_struct.size(pos);
					for(int sub = 1; sub <= subCount; sub++) {
						StandardAddress subAddress = new StandardAddress(pos, sub, rep);

						Runtype rtSub = m_struct.get(pos, sub);

						if(!rtSub.isComplex()) {
							// When cm() is set on the composite, the component index is passed as
							// narrays, and simple appends it to the description.
							simple(subAddress, rtSub, rep, toEDI, consist, dovalue, lengths, optionalize, rtrim, rtPos.cm() ? sub : 0);
						} else {
							// A mandatory sub-composite with no subcomponents in the data is
							// reported as error 4 without looking at its leaves.
							if(!optionalize && rtSub.isMandatory() && !m_tokenTree.parent(subAddress)) {
								m_edi.error(4, createContext(new StandardAddress(rtSub, rep)), null, null, null, null, rtSub.code());
							} else {
								if((optionalize || !rtSub.isMandatory()) && !m_tokenTree.parent(subAddress)) continue;
								int triCount = m_struct.size(pos, sub);
								for(int tri = 1; tri <= triCount; tri++) {
									Address triAddress = new StandardAddress(pos, sub, tri, rep);
									Runtype rtTri = m_struct.get(triAddress);

									if(!rtTri.isComplex()) {
										simple(triAddress, rtTri, rep, toEDI, consist, dovalue, lengths, optionalize, rtrim, rtSub.cm() ? tri : 0);
									} else {
										// not supported 4th level
										m_edi.fatal(50, createContext(new StandardAddress(rtTri, rep)));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// Checks constraints.
	protected void constraint() throws IOException {
		// Hands the whole segment to Constraints for its constraint checks.
		Constraints.constraint(this);
	}

	/**
	 * Checks and fills a simple element, setting its value and its table comment.
	 */
	protected void simple(Address address, Runtype rt, int rep, boolean toEDI, boolean consist, boolean dovalue, boolean lengths, boolean optionalize, char rtrim, int narrays)
	throws IOException {
		// The token may be absent; before stays null for a missing address, so a missing value can
		// be told apart from an empty one.
		TokenImpl token = (TokenImpl)m_tokenTree.getToken(address);
		String before = (token==null) ? null : token.getValue();

		// In HL7, a missing mandatory non-tertiary item is looked up again: a component through an
		// address built from its runtype and repeat, a field through its first component. Without
		// quote handling, a token found with a null value is set to "".
		if(_hl7) {
			if(before == null) {
				if(!optionalize && rt.isMandatory() && rt.getTri() == 0) {
					// Mandatory field may be found at another address
					if(rt.getSub() > 0) {
						token = (TokenImpl)m_tokenTree.getToken(new StandardAddress(rt, rep));
					} else {
						token = (TokenImpl)m_tokenTree.getToken(new StandardAddress(rt.getPos(), 1, rep));
					}
					before = (token==null) ? null : token.getValue();
				}
				if(!m_quotes) {
					if(before == null && token != null) {
						before = "";
						token.setValue(before);
					}
				}
			}
		}

		if(!optionalize && rt.isMandatory() && before == null) {
			// Mandatory field missing
			m_edi.error(4, createContext(new StandardAddress(rt, rep)), null, null, null, null, rt.code());
		}

		// Without type checking, the value passes through as is and no description is produced.
		String[] after = new String[]{before, null};

		if(m_edi.getCheckType()) {
			after = m_dialect.typecheck(toEDI, createContext(address), rt, before);
		}

		// Numeric types starting with n, r or u have their decimal mark converted. To EDI, '.'
		// becomes the dialect's decimal char; from EDI, both ',' and that char become '.', so
		// "12,5" reads as "12.5".
		if(before != null && "nru".indexOf(rt.type().charAt(0)) != -1) {
			if(toEDI) {
				after[0] = after[0].replace('.', getSymbol().charDecimal());
			} else {
				after[0] = after[0].replace(',', '.').replace(getSymbol().charDecimal(), '.');
			}
		}

		// Descriptions are only added when writing XML.
		if(toEDI) dovalue = false;

		// Figure out if table comment should be added
		switch(rt.type().charAt(0)) {
		case 'd':
			if(dovalue && token != null) token.setComment(after[1]);
			break;
		case 't':
			if(dovalue && token != null) token.setComment(after[1]);
			break;
		case 'm':
			if(dovalue && token != null) token.setComment(after[1]);
			break;
		default:
			String[] t = table(rt, rt, before, token); // OUTPUT one/two arrays

			if(t==null) break;

			if(dovalue && token != null) {
				// Repeated components under a cm() composite get their index appended, so "Name"
				// for component 2 becomes "Name2".
				if(narrays > 1) {
					token.setComment(t[0] + Integer.toString(narrays));
				} else {
					token.setComment(t[0]);
				}
			}

			if(t.length > 1) {
				after[0] = t[1];
			}
		}

		// A value from EDI that is empty is left as found. A missing value is never stored. A null
		// after[0] keeps the existing value.
		if(before != null && (toEDI || before.length() > 0)) {
			if(after[0] != null) {
				if(token == null) {
					// Added token for mandatory field
					token = new TokenImpl(rt, address, after[0]);
					m_tokenTree.newEDIToken(token);
				} else {
					token.setValue(after[0]);
				}
			}
		}
	}

	@Override
	protected DataBuffer generateEDI() throws IOException {
		StrBuilder sb = new StrBuilder(200);
		StandardContext sc = new StandardContext(this);

		char rtrim = m_edi.getTrimDelims();
		// Modes 'a' and 'y' truncate empty trailing items in the tree first; 'a' is passed as the
		// truncate flag.
		if(rtrim == 'a' || rtrim == 'y') {
			((StandardTokenTree)m_tokenTree).truncate(m_quotes, rtrim == 'a');
		}

		sb.append(name());

		boolean iata = m_dialect instanceof IATA;
		boolean hl7 = m_dialect instanceof HL7;

		int posmax = getChildCount();
		// Modes '1', '2' and '3' pad the output to the structure's field count, so optional empty
		// fields still get their separators.
		if(rtrim == '1' || rtrim == '2' || rtrim == '3') {
			posmax = Math.max(structure().size(), posmax); // to show (optional) EB/:
		}

		for(int pos = 1; pos <= posmax; pos++) {
			// When the dialect defines a following char, it takes the element separator's place
			// before position 1.
			if(pos <= 1 && m_symbol.peekFollowing() != '\uffff') {
				sb.append(m_symbol.charFollowing());
			} else {
				sb.append(m_symbol.charElement());
			}
			int times = ((StandardTokenTree)m_tokenTree).repeat(pos);
			// IATA writes the structure's repeat count for positions before the last data
			// position, so fixed repeats appear even when empty.
			if(iata && pos < m_tokenTree.size()) times = m_struct.get(pos).repeat();
			for(int rep = 1; rep <= times; rep++) {
				if(rep > 1) {
					// Repeats are separated by the repeat char. IATA without a repeat char, and
					// HL7 QPD field 3, use the element separator instead.
					if(iata && m_symbol.peekRepeat() == '\uffff') {
						sb.append(m_symbol.charElement());
					} else if (hl7 && m_name.equals("QPD") && pos == 3) {
						sb.append(m_symbol.charElement()); // QPD.3 doesn't have repeats
					} else {
						sb.append(m_symbol.charRepeat());
					}
				}

				StandardAddress repAddress = new StandardAddress(pos, rep);
				if(m_tokenTree.parent(repAddress)) {
					int submax = m_tokenTree.size(repAddress);
					if(rtrim == '2' || rtrim == '3') {
						submax = Math.max(structure().size(pos), submax); // to show (partialy empty) XX:
					}
					for(int sub = 1; sub <= submax; sub++) {
						StandardAddress subAddress = new StandardAddress(pos, sub, rep);
						if(sub > 1) {
							sb.append(m_symbol.charComponent());
						}
						if(m_tokenTree.parent(subAddress)) {
							int trimax = m_tokenTree.size(subAddress);
							if(rtrim == '3') {
								trimax = Math.max(structure().size(pos, sub), trimax);
							}
							for(int tri = 1; tri <= trimax; tri++) {
								StandardAddress triAddress = new StandardAddress(pos, sub, tri, rep);
								if(tri > 1) {
									sb.append(m_symbol.charTertiary());
								}
								String s = getTokenValue(triAddress);
								if(s != null) {
									sc.setAddress(triAddress);
									escape(s, sb, sc);
									m_dialect.incrementSpecialHash(name(), pos, sub, tri, s);
								}
							}
						} else {
							String s = getTokenValue(subAddress);
							if(s != null) {
								sc.setAddress(subAddress);
								escape(s, sb, sc);
								m_dialect.incrementSpecialHash(name(), pos, sub, 0, s);
							}
						}
					}
				} else {
					// For MSH, pos is moved to 2 inside the loop, so the value of field 2 is
					// written right after the field separator without escaping, and the next outer
					// pass starts at position 3.
					if(pos == 1 && isMSH()) {
						pos++;
						String s = getTokenValue(StandardAddress.P2); // HL7 illogical escaping
						if(s != null) {
							sb.append(s);
						}
					} else {
						String s = getTokenValue(repAddress);
						if(s != null) {
							sc.setAddress(repAddress);
							escape(s, sb, sc);
							m_dialect.incrementSpecialHash(name(), pos, 0, 0, s);
						}
					}
				}
			}
		}
		appendSegmentTerminator(sb);
		return sb;
	}

	protected void appendSegmentTerminator(StrBuilder sb) {
		sb.append(m_symbol.charSegment());
		// The continuation char is added after every segment except the one the dialect marks as
		// final.
		if(m_symbol.peekContinued() != '\uffff' && !m_dialect.isFinale(m_name)) {
			sb.append(m_symbol.charContinued());
		}

		// A wrap setting of -1 appends the dialect's line ending. Leading characters of it that
		// equal the terminator, or the terminator plus continuation char, were already written, so
		// they are skipped.
		if(getEDI().getSegmentWrap() == -1) {
			char[] eol = m_dialect.eol();
			if(eol.length > 1 && eol[0] == m_symbol.charSegment() && eol[1] == m_symbol.peekContinued()) {
				// ignore duplicated char
				sb.append(eol, 2, eol.length - 2);
			} else if(eol.length > 0 && eol[0] == m_symbol.charSegment()) {
				// ignore duplicated char
				sb.append(eol, 1, eol.length - 1);
			} else {
				sb.append(eol, 0, eol.length);
			}
		}
	}

	/**
	 * Appends mapcode, rename and long name attributes and tag
	 */
	protected void startElement(XWriter xw, String name, Address address, String longName) throws Exception {

		// Applies the dialect's name composition using the address.
		name = m_dialect.getDialectHelper().composeName(name, address.getPos(), address.getSub(), address.getTri());

		MapCode mapCode = m_edi.getMapCode(name);

		// With a map code, the value at the map code's address in the same repeat is added to the
		// tag, so "N1" with value "ST" becomes "N1_ST". The standard tag is kept in a "tag"
		// attribute. A missing value falls through to renaming.
		if(mapCode != null) {
			String value = getTokenValue(new StandardAddress(mapCode, address.getRep1()));
			if(value != null) {
				String tag = name + '_' + value;
				xw.startElement(tag);
				xw.attribute("tag", m_dialect.tag(name, longName));
				return;
			}
		}

		String tag = m_edi.doRename(name);
		if(tag != null) {
			xw.startElement(tag);
			xw.attribute("tag", m_dialect.tag(name, longName));
			return;
		}

		xw.startElement(m_dialect.tag(name, longName));

	}

	/**
	 * Writes the XML for this segment.
	 */
	@Override
	public void generateXML(XWriter xw, boolean segmentOnly,
			boolean useLoopSuffix) throws Exception {

		startSegmentXML(xw, name(), segmentOnly, useLoopSuffix);

		// Long element names, when enabled, are passed to startElement as descriptions.
		boolean le = m_edi.getElementLong();

		char rtrim = m_edi.getTrimDelims();
		if(rtrim == 'a' || rtrim == 'y') {
			((StandardTokenTree)m_tokenTree).truncate(m_quotes, rtrim == 'a');
		}

		// Don't use child count, rather use parsed structure
		int posmax = m_tokenTree.size();
		if(rtrim == '1' || rtrim == '2' || rtrim == '3') {
			posmax = Math.max(m_struct.size(), posmax); // to show (optional) EB/:
		}

		for(int pos=1; pos<=posmax; pos++) {

			int repmax = ((StandardTokenTree)m_tokenTree).repeat(pos);
			// Padding modes write at least one repeat of each position, even when it is empty.
			if(rtrim == '1' || rtrim == '2' || rtrim == '3') {
				repmax = Math.max(1, repmax);
			}
			boolean qpd = _hl7 && pos==3 && m_name.equals("QPD");
			for(int rep=1; rep<=repmax; rep++) {
				Address repAddress = new StandardAddress(pos, rep);
				boolean one;
				// In modes 'a', 'n' and 'y', a repeat is skipped unless its position repeats, it
				// has components, or it has a value. For HL7 QPD field 3 without quote handling, a
				// token being present is enough.
				if(rtrim == 'a' || rtrim == 'n' || rtrim == 'y') {
					one = (((StandardTokenTree)m_tokenTree).repeat(pos) > 1) || m_tokenTree.parent(repAddress)
							||  (_hl7 && !m_quotes && qpd
							? m_tokenTree.getToken(repAddress) != null
									: getTokenValue(repAddress) != null);
					if(!one) {
						continue;
					}
				}
				Token posToken = m_tokenTree.getToken(repAddress);
				startElement(xw, m_name, repAddress, le ? desc(pos) : null);

				if(m_dobackmapping) {
					writeBackmappingAttributes(xw, new StandardAddress(pos, rep), getTokenOffset(posToken));
				}

				// A field without components is written as a plain value. The exception is modes
				// '2' and '3' when the structure gives it more than one component; then it is
				// expanded so empty components show.
				if(!m_tokenTree.parent(repAddress) && (!(rtrim == '2' || rtrim == '3') || (m_struct.size(pos) <= 1))) {
					// this field has no components (token tree) and
					// the structure does not require showing them, therefore
					// it is written as a simple field with a simple value
					writeValueAttribute(xw, posToken);
					writeFieldComment(xw, pos, 0, 0, false);
					writeElementText(xw, posToken);
					incrementSpecialHash(pos, 0, 0, posToken);
				} else {
					// HL7 code comments skip codes starting with '#'; the long form adds the
					// description when there is one.
					if (_hl7 && (m_cshort || m_clong)) {
						String co = code(pos);
						if (co != null && co.charAt(0) != '#') {
							if (m_cshort) {
								xw.comment(co);
							} else if (m_clong) {
								String d = desc(pos);
								if (d == null) {
									xw.comment(co);
								} else {
									xw.comment(co + ": " + d);
								}
							}
						}
					}
					int submax = m_tokenTree.size(repAddress);
					if(rtrim == '2' || rtrim == '3') {
						submax = Math.max(m_struct.size(pos), submax); // to show (partialy empty) XX:
					}
					for(int sub=1; sub<=submax; sub++) {
						Address subAddress = new StandardAddress(pos, sub, rep);
						String show = code(pos, sub);
						// In HL7, a lone component whose code starts with '#' is passed to
						// writeFieldComment as flat.
						boolean flat2 = _hl7 && show != null && show.charAt(0) == '#' && submax == 1;
						Token subToken = m_tokenTree.getToken(subAddress);
						// In modes 'a', 'n', 'y' and '1', a component is skipped unless it has
						// subcomponents or a value. HL7 without quote handling only needs a token.
						if(rtrim == 'a' || rtrim == 'n' || rtrim == 'y' || rtrim == '1') {
							one = m_tokenTree.parent(subAddress) || (_hl7 && !m_quotes
									? m_tokenTree.getToken(subAddress) != null
											: getTokenValue(subAddress) != null);
							if(!one) {
								continue;
							}
						}
						startElement(xw, m_name, subAddress, le ? desc(pos, sub) : null);

						if(m_dobackmapping) {
							writeBackmappingAttributes(xw, new StandardAddress(pos, sub, rep), getTokenOffset(subToken));
						}

						// Only mode '3' expands a component without subcomponents into its
						// structure's subcomponents.
						if(!m_tokenTree.parent(subAddress) && (!(rtrim == '3') || (m_struct.size(pos, sub) <= 1))) {
							// this component has no subcomponents (token tree)
							// and the structure does not require showing them,
							// therefore it is written with a simple value
							writeValueAttribute(xw, subToken);
							writeFieldComment(xw, pos, sub, 0, flat2);
							writeElementText(xw, subToken);
							incrementSpecialHash(pos, sub, 0, subToken);
						} else {
							String co=null;
							if (_hl7 && (m_cshort || m_clong)) {
								co = code(pos, sub);
								if (co == null || co.charAt(0) == '#') {
									co = null;
								} else if (m_clong) {
									String d = desc(pos, sub);
									if (d != null) {
										co = co + ": " + d;
									}
								}
							}
							int trimax = m_tokenTree.size(subAddress);
							if(rtrim == '3') {
								trimax = Math.max(m_struct.size(pos, sub), trimax); // to show (partialy empty) XX:
							}
							for(int tri=1; tri<=trimax; tri++) {
								Address triAddress = new StandardAddress(pos, sub, tri, rep);
								show = code(pos, sub, tri);
								// A lone HL7 subcomponent whose code starts with '#' is written
								// directly inside the component element, with no element of its
								// own.
								boolean flat3 = _hl7 && show != null && show.charAt(0) == '#' && trimax == 1;
								Token triToken = m_tokenTree.getToken(triAddress);
								// Every mode except '3' skips subcomponents that have no value.
								if(rtrim == 'a' || rtrim == 'n' || rtrim == 'y' || rtrim == '1' || rtrim == '2') {
									if(!(triToken != null && triToken.getValue() != null)) {
										continue;
									}
								}
								if(!flat3) {
									// The component's code comment is written once, before the
									// first subcomponent that gets written.
									if(co != null) {
										xw.comment(co);
										co = null;
									}
									startElement(xw, m_name, triAddress, le ? desc(pos, sub, tri) : null);
									if(m_dobackmapping) {
										writeBackmappingAttributes(xw, new StandardAddress(pos, sub, tri, rep), getTokenOffset(triToken));
									}
								}
								writeValueAttribute(xw, triToken);
								if(flat3 && co != null) {
									xw.comment(co);
									co = null;
								}
								writeFieldComment(xw, pos, sub, tri, flat3);
								writeElementText(xw, triToken);
								incrementSpecialHash(pos, sub, tri, triToken);
								if(!flat3) {
									xw.endElement();
								}
							}
						}

						// Closes the component element opened above; the next endElement closes
						// the repeat, and the last closes the element from startSegmentXML.
						xw.endElement();
					}
				}

				xw.endElement();
			}
		}
		xw.endElement();
	}

	protected void incrementSpecialHash(int pos, int sub, int tri, Token token) {
		// Missing tokens and null values are not counted.
		if(token == null) return;
		String value = token.getValue();
		if(value == null) return;
		m_dialect.incrementSpecialHash(m_name, pos, sub, tri, value);
	}
}
