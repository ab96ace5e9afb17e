/*
 * Shared validation for the cargo data types, reporting problems through the dialect's EDI error
 * handler with numeric codes. validateCookedSize compares a value's length with the runtype's
 * bounds. doTextChecks applies a codelist subset, or else the codelist table and then the
 * character pattern. doNumericChecks applies the pattern unless the value is in the subset. match
 * is the pattern scanner behind both: it returns how many leading characters are acceptable, and
 * callers report error 120 at the first rejected one.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;

/**
 * Implements the common methods of the Cargo ProtoTypes.
 * Derived Cargo ProtoTypes specify their own "padding" and "facets".
 *
 */
public abstract class CargoProtoType extends ProtoType
{
	protected boolean validateCookedSize(Dialect dialect, Runtype rt, EDIContext context, String s)
		throws ConverterException
	{
		if (s.length() < rt.minimum())
		{
			// Data element too short
			dialect.getEDI().error(1030, context, "" + s.length(), "" + rt.minimum());
			return false;
		}
		else if (s.length() > rt.maximum())
		{
			// Data element too long;
			dialect.getEDI().error(1029, context, "" + s.length(), "" + rt.maximum());
			return false;
		}
		else
		{
			return true;
		}
	}

	protected void doTextChecks(Dialect dialect, Runtype rt, EDIContext context, String s)
		throws ConverterException
	{
		// When a subset is defined, the value must be one of its codes, and neither the table nor
		// the pattern is consulted.
		if (rt.hasSubset())
		{
			if (!rt.isInCodelistSubset(s))
			{
				dialect.getEDI().error(119, context, s, rt.getSortedCodelistSubset());
			}
		}
		else
		{
			if (!doTableCheck(dialect, rt, s)) dialect.getEDI().error(1032, context, s, rt.table(), null, null, rt.table());
			else
			{
				int matchLength = match(new StrBuilder(s), 0, rt);
				// match can stop before the end: with type 'n', "12A4" gives 2, so error 120 names
				// 'A' and the whole value.
				if (matchLength < s.length())
				{
					dialect.getEDI().error(120, context, "" + s.charAt(matchLength), s);
				}
			}
		}
	}

	protected void doNumericChecks(Dialect dialect, Runtype rt, EDIContext context, String raw)
		throws ConverterException
	{
		// This is the { Codelist / ... } subset status.
		if (!rt.hasSubset() || (!rt.isInCodelistSubset(raw)))
		{
			int matchLength = match(new StrBuilder(raw), 0, rt);
			if (matchLength < raw.length())
			{
				dialect.getEDI().error(120, context, "" + raw.charAt(matchLength), raw);
			}
		}
	}

	public static boolean doTableCheck(Dialect dialect, Runtype rt, String raw)
		throws ConverterException
	{
		// The check passes without a lookup when codelist checking is off or the runtype has no
		// table; otherwise only a null decode fails.
		if (!dialect.getEDI().getCheckCodelist()) return true;
		if (rt.table() == null) return true;

		try
		{
			if (dialect.decodeValue(rt.table(), raw) == null) return false;
			else return true;
		}
		catch (IOException ioe)
		{
			throw ConverterException.WrapAsConverterException(ioe);
		}
	}

	public static int match(StrBuilder buffer, int offset, Runtype rt)
	{
		// Codes "725" and "512" accept a capital letter plus three digits (4) or three digits (3).
		// Code "307" accepts three capitals (3) or two digits or capitals (2). Anything else gives
		// 0, and these branches ignore excluded values and the maximum.
		if ("725".equals(rt.code()) || "512".equals(rt.code()))
		{
			if (buffer.length()-offset >= 4
					&& AdapterHelpers.isCapsLetter(buffer.charAt(offset))
					&& AdapterHelpers.isDigit(buffer.charAt(offset+1))
					&& AdapterHelpers.isDigit(buffer.charAt(offset+2))
					&& AdapterHelpers.isDigit(buffer.charAt(offset+3)))
			{
				return 4;
			}
			else if (buffer.length()-offset >= 3
					&& AdapterHelpers.isDigit(buffer.charAt(offset))
					&& AdapterHelpers.isDigit(buffer.charAt(offset+1))
					&& AdapterHelpers.isDigit(buffer.charAt(offset+2)))
			{
				return 3;
			}
			else
			{
				return 0;
			}
		}
		else if ("307".equals(rt.code()))
		{
			if (buffer.length()-offset >= 3
					&& AdapterHelpers.isCapsLetter(buffer.charAt(offset))
					&& AdapterHelpers.isCapsLetter(buffer.charAt(offset+1))
					&& AdapterHelpers.isCapsLetter(buffer.charAt(offset+2)))
			{
				return 3;
			}
			else if (buffer.length()-offset >= 2
					&& (AdapterHelpers.isDigit(buffer.charAt(offset))
							|| AdapterHelpers.isCapsLetter(buffer.charAt(offset)))
					&& (AdapterHelpers.isDigit(buffer.charAt(offset+1))
							|| AdapterHelpers.isCapsLetter(buffer.charAt(offset+1))))
			{
				return 2;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			// check for excluded values
			Iterator t = rt.getExcludedValuesIterator();
			String v;
			while(t != null && t.hasNext())
			{
				v = (String)t.next();
				// An excluded value starting at the offset rejects the whole field and gives 0.
				if (buffer.startsWith(v, offset))
				{
					return 0;
				}
			}

			char type = rt.type().charAt(0);
			int max = rt.maximum();
			char c;
			int ofs;
			// Scanning stops after rt.maximum() characters, so a longer value yields the maximum
			// and callers report the character just past it.
			for (ofs = 0; ofs < max && (ofs+offset) < buffer.length(); ofs++)
			{
				c = buffer.charAt(ofs+offset);
				// getExtra sets a type for each position, and past its end the last type carries
				// on. For example, extra "an" makes position 0 alphabetic and every later position
				// numeric.
				if (rt.getExtra() != null && ofs < rt.getExtra().length())
				{
					type = rt.getExtra().charAt(ofs);
				}
				switch (type)
				{
					default:
						// do nothing
						break;

					case 'm': // Mnemonic
						if (c >= '0' && (c <= '9' || c >= 'A') && (c <= 'Z'))
						{
						}
						else return ofs;
						break;

					case 'a': // alpha
						if (c >= 'A' && c <= 'Z')
						{
						}
						else return ofs;
						break;

					case 'n': // Numeric
						if (c >= '0' && c <= '9')
						{
						}
						else return ofs;
						break;

					case 'r': // Decimal/real number
						if ((c >= '0' && c <= '9') || c == '.')
						{
						}
						else return ofs;
						break;

					case 's': // String
						if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '-') || (c == '.')

									 || (c == ' ') || (c == '/' && rt.code().equals("LIN")))
						{
						}
						else return ofs;

						break;
				}
			}
			return ofs;
		}
	}
}
