package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.cargo.CargoContext;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoSegment;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoTokenTree;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Constraint;
import com.ellefen.xmlconverter.meta.ConstraintType;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Iterator;

/**
 * Checks the intra-segment rules of one segment. A rule string is a ';'-separated list of entries
 * such as "P0203". Each entry is parsed into a Constraint and dispatched to the check for its
 * type.
 */
public class Constraints {

	public static void constraint(Segment sg) throws IOException {
		// The whole check is skipped when intra-segment checking is switched off for this EDI
		// stream.
		if(!sg.getEDI().getCheckIntraSegmentConstraints()) {
			return;
		}
		final String isv = sg.getDialect().getRepositoryConnection().getSegmentCache().getValidation(sg.name());
		// A segment with no validation string (null or empty) has no rules to enforce.
		if(isv == null || isv.length() == 0) {
			return;
		}
		process(isv, sg);
	}

	public static void process(final String isv, final Segment sg) throws ConverterException {
    	// Each piece of the split is one rule. It is passed on unchanged as the "original" so that
    	// errors can quote it.
    	final String vals[] = Str.splitAndPack(isv, ';');
    	Constraint constraint;
    	for(int v = 0; v < vals.length; ++v) {
    		constraint = Constraints.parseOne(sg.getDialect(), vals[v]);
    		switch(constraint.getConstraintType()) {
    			case oneAndOnlyOne:				oneAndOnlyOne(sg, constraint, vals[v]); break;
    			case allOrNone:					allOrNone(sg, constraint, vals[v]); break;
    			case oneOrMore:					oneOrMore(sg,constraint, vals[v]); break;
    			case oneOrNone:					oneOrNone(sg, constraint, vals[v]); break;
    			case ifFirstThenAll:			ifFirstThenAll(sg, constraint, vals[v]); break;
    			case ifFirstThenAtLeastOneMore:	ifFirstThenAtLeastOneMore(sg, constraint, vals[v]); break;
    			case ifFirstThenNoneOfTheOthers:ifFirstThenNoneOfTheOthers(sg, constraint, vals[v]); break;
    			// Reached only when lookup gives a type that has no check method. The message
    			// quotes the entry, the dialect, the version and the whole rule string to help
    			// trace it.
    			default:
    				throw new InternalConverterError("Unexpected intra-segment validation code \"" +
		        			constraint.getConstraintType().code() +"\" in \"" +
		        			vals[v] + "\" for "+ sg.getDialect().getName() + " " +
		        			sg.getDialect().getExternalVersion() + " as part of " + sg.name() + "=" +
		        			isv);
    		}
    	}
    }

	/**
	 * Build a Constraint record from one instruction string.
	 * eg, given "P0203", build a Constraint of type 'P' with addresses for positions 2 and 3
	 *
	 * @param dialect	the Dialect for which we're running
	 * @param one		a single rule string, eg, "P0203"
	 * @return			the Constraint holding the rule's type and addresses
	 */
	public static Constraint parseOne(final Dialect dialect, final String one) {
		int edge = 0;
		char type = one.charAt(edge++);
		// A leading 'D' marks an EDIFACT rule. Its digit 1 to 7 maps by position onto "OPRECLF",
		// so "D3(...)" is handled like an 'R' rule.
		if(type == 'D') {
			type = one.charAt(edge++);
			if(type >= '1' && type <= '7') {
				type = "OPRECLF".charAt(type - '1');
			}
		}
		ConstraintType ct = ConstraintType.lookup(type);
		// '*' stands in for an entry with no addresses. It falls to the default branch, and
		// chopByTwos returns an empty list for it.
		final char next = (edge < one.length() ? one.charAt(edge) : '*');
		String list[];
		switch(next) {
			case '(': // D codes
				// The outer parentheses are stripped before the split. For "D3(010,020)" the list
				// becomes "010)" and "020)".
				list = Str.splitTrim(one.substring(edge + 1, one.length() - 1), ',');
				// each of the list items has a closing paren
				for(int i = 0; i < list.length; ++i) {
					list[i] = list[i].substring(0, list[i].length() - 1);
				}
				break;
			// The angle-bracket form lists positions separated by commas, with no closing mark on
			// each item.
			case '<': // X12 codes
				list = Str.splitTrim(one.substring(edge + 1, one.length() - 1), ',');
				break;
			default:
				// positions packed as two-digit pairs
				list = chopByTwos(one, edge);
		}
		int slot = 0;
		int pos, sub;
		final Address addresses[] = new Address[list.length];
		for(String item: list) {
			sub = 0;
			final int dot = item.indexOf('.');
			// An item with no dot is a plain position, with sub 0. "3.2" gives position 3 and sub
			// 2.
			if(dot == -1) {
				pos = Numbers.toInteger(item);
			} else {
				pos = Numbers.toInteger(10, item, 0, dot);
				sub = Numbers.toInteger(item, dot + 1);
			}
			// Every address is built with seq 1, repeat 1 and tri 0, so only the first occurrence
			// of a position is checked.
			addresses[slot++] = dialect.getDialectHelper().createAddress(pos, 1, sub, 1, 0);
		}
		return new Constraint(ct, addresses);
	}
	/**
	 * Chop up a tiny string into two-character chunks.
	 * @param s		the tiny string, eg, "0306"
	 * @param i		the index to start from, eg, 2
	 * @return		the chunks, eg, new String[]{"06"}
	 */
	static String[] chopByTwos(final String s, int i) {
		// The size is rounded down. For "P0203" with i = 1 there are 4 characters and so 2 pairs,
		// "02" and "03".
		final String pair[] = new String[(s.length() - i) / 2];
		int index = 0;
		// The loop assumes an even number of characters remain. An odd count would make substring
		// run past the end.
		while(i < s.length()) {
			pair[index++] = s.substring(i, i + 2);
			i += 2;
		}
		return pair;
	}
	/**
	 * Return the element tag name for a position/sub in a Segment.
	 * @param sg		solely for access to the Dialect and its helper
	 * @param address	address within a segment
	 * @return			element name, eg, "NM103"
	 */
	private static String getTag(final Segment sg, final Address address) {
		String name = sg.name();
		// Anything from the first '_' onward is dropped, so "NM1_2" is reported as "NM1" tags. An
		// underscore at index 0 is kept.
		final int under = name.indexOf('_');
		if(under > 0) {
			name = name.substring(0, under);
		}
		return sg.dialect().getDialectHelper().composeName(name, address.getPos(), address.getSub(), 0);
	}
	/**
	 * Is a particular address in a particular Segment present?
	 * eg, does X12 NM1 contain an element 2?
	 * @param sg		the Segment to check
	 * @param address	the address to look for, eg, 2.1.1:1
	 * @return			true if there's a value for the address
	 */
	static boolean isPresent(final Segment sg, final Address address) {
		// Any segment that is not a StandardSegment is assumed to be a CargoSegment. Another type
		// would throw ClassCastException.
		if(sg instanceof StandardSegment) {
			return isPresentStandard((StandardSegment)sg, address);
		} else {
			return isPresentCargo((CargoSegment)sg, address);
		}
	}
	/**
	 * Is a particular address in a particular StandardSegment present?
	 * eg, does X12 NM1 contain an element 2?
	 * @param sg		the Segment to check
	 * @param address	the address to look for, eg, 2.1.1:1
	 * @return			true if there's a value for the address
	 */
	static boolean isPresentStandard(final StandardSegment sg, final Address address) {
		// With sub 0, the test asks whether the position holds anything at all, simple or
		// composite, before an exact token lookup is made.
		if(address.getSub() == 0 && sg.getTokenTree().size(address.getPos()) > 0) {
			return true; // no need to look deeper; simple/composite
		}
		return sg.getTokenValue(address) != null;
	}
	/**
	 * Is a particular address in a particular CargoSegment present?
	 * eg, does X12 NM1 contain an element 2?
	 * @param sg		the Segment to check
	 * @param address	the address to look for, eg, 2.1.1:1
	 * @return			true if there's a value for the address
	 */
	static boolean isPresentCargo(final CargoSegment sg, final Address address) {
		if(sg.getTokenValue(address) != null) {
			return true; // good fast shot
		}
		// A sub-element address only counts when it matches exactly, so there is no fallback scan.
		if(address.getSub() > 0) {
			// if we get here it would have been an exact hit
			return false;
		}
		// We've slow-got-here.
		final CargoTokenTree tt = (CargoTokenTree)sg.getTokenTree();
		// Scans every token and accepts any token at the same position, whatever its sub, for a
		// whole-element check.
		final Iterator<Object> i = tt.getIterator();
		Object o;
		while(i.hasNext()) {
			o = i.next();
			if(!(o instanceof Token)) {
				continue;
			}
			Token t = (Token)o;
			if(t.getAddress().getPos() == address.getPos()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Report a constraint violation.
	 * @param sg				the Segment where the problem happened
	 * @param erc				the error code
	 * @param constraint		the Constraint that was applied
	 * @param original			the original raw Constraint entry (for the rule code)
	 * @param offenderIndex		the index of the offender
	 * @throws ConverterException
	 */
	static void error(final Segment sg, final int erc, final Constraint constraint, final String original, final int offenderIndex) throws ConverterException {
		// The offender address fixes the error context. The tag list always names address 0 first
		// and the rest after it, whichever one offended.
		final Address address = constraint.getAddress(offenderIndex);
		EDIContext context;
		if(sg instanceof StandardSegment) {
			context = new StandardContext((StandardSegment)sg, address);
		} else {
			context = new CargoContext((CargoSegment)sg, address);
		}
		String specifics;
		// The message key takes two characters for EDIFACT ("D3" gives "edi.val.D3") and one for
		// X12 ("P" gives "edi.val.P").
		if(original.startsWith("D")) {
			specifics = Translate.format("edi.val." + original.substring(0, 2));
			specifics = Translate.format("edi.val.rule", "EDIFACT", original, specifics, null, null);
		} else {
			specifics = Translate.format("edi.val." + original.substring(0, 1));
			specifics = Translate.format("edi.val.rule", "X12", original, specifics, null, null);
		}
		final StrBuilder sb = new StrBuilder();
		// Starts at 1 because address 0 is passed to the error as a separate argument.
		for(int i = 1; i < constraint.getAddressCount(); ++i) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(getTag(sg, constraint.getAddress(i)));
		}
		sg.getEDI().error(erc, context, getTag(sg, constraint.getAddress(0)), sb.toString(), specifics);
	}

	/**
	 * Exactly one of the addresses must be present.
	 */
	static void oneAndOnlyOne(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		boolean present = false;
		for(int i = 0; i < constraint.getAddressCount(); ++i) {
			if(isPresent(sg, constraint.getAddress(i))) {
				// Error 106 points at the second present address when there are two, or at address
				// 0 when there are none.
				if(present) {
					error(sg, 106, constraint, original, i);
					return;
				}
				present = true;
			}
		}
		if(!present) {
			error(sg, 106, constraint, original, 0);
		}
	}

	/**
	 * Either all of the addresses are present or none of them.
	 */
	static void allOrNone(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		boolean present = false;
		int absent = -1;
		for(int i = 0; i < constraint.getAddressCount(); ++i) {
			if(isPresent(sg, constraint.getAddress(i))) {
				// Error 107 points at the first missing address. This is either an earlier gap
				// before a present address, or the current gap after a present one.
				if(absent >= 0) {
					error(sg, 107, constraint, original, absent);
					return;
				}
				present = true;
			} else {
				if(present) {
					error(sg, 107, constraint, original, i);
					return;
				}
				if(absent == -1) {
					absent = i;
				}
			}
		}
	}

	/**
	 * At least one of the addresses must be present.
	 */
	static void oneOrMore(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		for(int i = 0; i < constraint.getAddressCount(); ++i) {
			if(isPresent(sg, constraint.getAddress(i))) {
				return;
			}
		}
		// Error 108 is reported against address 0 when none of the addresses is present.
		error(sg, 108, constraint, original, 0);
	}

	/**
	 * At most one of the addresses may be present.
	 */
	static void oneOrNone(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		boolean present = false;
		for(int i = 0; i < constraint.getAddressCount(); ++i) {
			if(isPresent(sg, constraint.getAddress(i))) {
				if(present) {
					// Error 109 is reported at the second address found present.
					error(sg, 109, constraint, original, i);
					return;
				}
				present = true;
			}
		}
	}

	/**
	 * If the first address is present, all the others must be too.
	 */
	static void ifFirstThenAll(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		if(!isPresent(sg, constraint.getAddress(0))) {
			return;
		}
		for(int i = 1; i < constraint.getAddressCount(); ++i) {
			if(!isPresent(sg, constraint.getAddress(i))) {
				// Error 110 is used for a two-address rule and 111 for longer rules. The error
				// points at the first missing address.
				error(sg, (constraint.getAddressCount() == 2 ? 110 : 111), constraint, original, i);
				return;
			}
		}
	}

	/**
	 * If the first address is present, at least one of the others must be too.
	 */
	static void ifFirstThenAtLeastOneMore(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		if(!isPresent(sg, constraint.getAddress(0))) {
			return;
		}
		// A rule with only the first address has nothing more to require.
		if(constraint.getAddressCount() < 2) {
			return;
		}
		for(int i = 1; i < constraint.getAddressCount(); ++i) {
			if(isPresent(sg, constraint.getAddress(i))) {
				return;
			}
		}
		// Error 110 is used for two addresses and 112 otherwise. It always points at address 1.
		error(sg, (constraint.getAddressCount() == 2 ? 110 : 112), constraint, original, 1);
	}

	/**
	 * If the first address is present, none of the others may be.
	 */
	static void ifFirstThenNoneOfTheOthers(final Segment sg, final Constraint constraint, final String original) throws ConverterException {
		if(!isPresent(sg, constraint.getAddress(0))) {
			return;
		}
		for(int i = 1; i < constraint.getAddressCount(); ++i) {
			if(isPresent(sg, constraint.getAddress(i))) {
				// Error 113 is used for two addresses and 114 otherwise. The error points at the
				// first other address found present.
				error(sg, (constraint.getAddressCount() == 2 ? 113 : 114), constraint, original, i);
				return;
			}
		}
	}

}
