/*
 * Builds a tree describing one element or composite of a segment from a compact step string plus
 * repository lookups. A constructor strips the leading repeat prefix, hands each remaining op
 * character to processStep (usage, code, subset, limits, generate flag), then processStepCode
 * looks the code up as a composite or element and either fills simple-type fields or creates
 * children through the newRuntype factories. The factories pick a subclass from the dialect or the
 * parent's class. clone(int,int,int,int) renumbers a copied subtree, and flatten builds a view
 * that lifts grandchildren of complex children, which get and getChildCount use in preference to
 * m_children.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7Runtype;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.adapter.edi.telco.TelcoRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.SortableSet;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * Describes one element or composite of a segment: its type, repetition,
 * limits, codelist subset and children.
 *
 *
 */
public class Runtype implements Cloneable, RuntypeParent, Address {

	public boolean m_complex;

	protected DialectHelper m_dialectHelper;

	protected RepositoryConnection m_repoConn;

	protected boolean m_mandatory;

	/**
	 * Reset to 1 by stripRepeatInfo, then set to 0 for a '*' prefix or to the leading integer of
	 * the step.
	 */
	protected int m_repeat = 1;

	/**
	 * For a composite this ends as the count of the last entry processed; each child gets -1, -2,
	 * ... counting copies within its entry.
	 */
	private int m_atCount = 1;

	private String m_segment = null;

	public String m_segStep;

	/**
	 * 's' for segment-level entries, 'c' for composite children, left ' ' by the copy-style
	 * constructor.
	 */
	protected char m_parentKind = ' ';

	protected String m_parentType = null;

	protected String m_code = null;

	protected String m_desc = null;

	/**
	 * One of '.', '!', '?', '~' from the step; only '!' also sets m_mandatory.
	 */
	protected char m_usage = '?';

	protected Runtype m_parentRt;

	protected int m_pos = 0;

	protected int m_sub = 0;

	protected int m_tri = 0;

	protected int m_qua = 0;

	public int m_mor = 0;

	public String m_table = null;

	public String m_type = null;

	/**
	 * Null until a 'v' step or buildSimpleType sets it; buildSimpleType only fills it when still
	 * null, so a step value wins over the repository.
	 */
	protected Integer m_min = null;

	/**
	 * -1 when the repository maximum is "*" or "1E+16"; otherwise capped at MAXLEN.
	 */
	protected Integer m_max = null;

	public Runtype[] m_children = null; // if composite

	/**
	 * When non-null, get and getChildCount use this array instead of m_children.
	 */
	private Runtype[] m_flattened = null;

	public boolean m_hasCE = false;

	/**
	 * 'y' after a 'g' op, 'n' after an 'h' op, otherwise ' '.
	 */
	protected char m_generate = ' ';

	public char m_ce = '-';

	protected boolean m_cmGrows;

	protected int m_scale = 0;

    /**
     * Values listed after ':' without a '~' prefix; may contain "" when the list has empty pieces.
     */
    private SortableSet<String> m_subset;

	/**
	 * Values listed after ':' with a leading '~', stored without the tilde.
	 */
	private Set<String> m_unset;

	protected String m_extra = null;

    public Object getFacetValue(DataTypeFacet facet) {
        return null;
    }

	private static int MAXLEN = 0X3FFFFFFF;

	/**
	 * Used when no step is given: repeat 1 and usage '?' with no code name after it.
	 */
	private static String EMPTY_XSB = "1?";

	/**
	 * Placeholder element entry used when there is no code or no repository entry; buildSimpleType
	 * compares against it by reference to skip the table search.
	 */
	protected static String EMPTY_XEB = "s,1,*,,Unknown Element";

	protected static final char NOT_CE = '-';

	/**
	 * Step kinds reported by getStepType; the base class returns 0, which matches none of them.
	 */
	public static final int SEGMENT_END = 1;

	public static final int COMPLEX_END = 2;

	public static final int REPEAT_START = 3;

	public static final int REPEAT_END = 4;

	public static final int ATOM = 5;

	public static final int COMPLEX = 6;

	public static final int CHOICE_START = 7;

	public static final int CHOICE_END = 8;

	public static final int LITERAL = 9;

	public static final int REGEX = 10;

	public static final int SEGMENT_SPLIT = 11;

	/**
	 * Builds a node from its parent without parsing a step: code is the parent's type plus "." and
	 * the sub number, and no children or limits are set.
	 */
	protected Runtype(Dialect dialect, Runtype parent, int sub)
	{
		m_dialectHelper = parent.m_dialectHelper;
		m_repoConn = parent.m_repoConn;
		m_segment = parent.m_segment;
		m_code = parent.m_type + "." + sub;
		m_pos = parent.getPos();
		m_sub = sub;
	}

	public DialectHelper getDialectHelper()
	{
		return m_dialectHelper;
	}

	public RepositoryConnection getRepositoryConnection()
	{
		return m_repoConn;
	}

	/**
	 * Segment-level entry; a null step falls back to EMPTY_XSB.
	 */
	protected Runtype(Dialect dialect, String segment, int pos, String xsb)
			throws ConverterException
	{
		if (xsb == null)
			xsb = EMPTY_XSB;
		m_dialectHelper = dialect.getDialectHelper();
		m_repoConn = dialect.getRepositoryConnection();
		m_segment = segment;
		m_parentKind = 's';
		m_parentType = segment;

		m_pos = pos;
		m_suffix = pos;
		m_segStep = xsb;
		StrBuilder step = new StrBuilder(xsb);
		// The repeat prefix must go first, since a leading digit or '*' would otherwise reach
		// processStep's default branch and throw.
		stripRepeatInfo(step);
		while (step.length() > 0)
		{
			char op = step.charAt(0);
			step.deleteCharAt(0);
			processStep(op, step);
		}
		// Runs after the loop because it needs the code read by the usage op.
		processStepCode(dialect);
	}

	protected void processStep(char op, StrBuilder step)
	{
		switch (op)
		{
			case ' ':
			case '\t':
				break;
			case '.':
			case '!':
			case '?':
			case '~':
				handleOp(op);
				m_code = step.stripName();
				break;
			case ':':
				// The subset text is parsed into m_subset and m_unset by buildSubset.
				buildSubset(step.stripString(op));
				break;
			case 'v':
				m_min = step.stripInt();
				break;
			case '^':
				m_max = step.stripInt();
				break;
			case 'g':
				m_generate = 'y';
				break;
			case 'h':
				m_generate = 'n';
				break;
			// Any other character aborts construction, naming the op and the whole step.
			default:
				throw new InternalConverterError("Unrecognized op " +
					op + " in " + m_segStep);
		}
	}

	protected void handleOp(char op)
	{
		m_usage = op;
		if (op == '!')
			m_mandatory = true;
	}

	/**
	 * An empty or missing code skips the repository and uses EMPTY_XEB; otherwise a composite
	 * entry is tried before an element entry.
	 */
	protected void processStepCode(Dialect dialect)
			throws ConverterException
	{
		String xcb = null, xeb = null;
		if (m_code == null || m_code.length() == 0)
			xeb = EMPTY_XEB;
		else
			xcb = m_repoConn.lookupComposite(m_code);
		if (xcb == null && xeb == null)
			xeb = m_repoConn.lookupElement(m_code);
		if (xeb == null && xcb == null)
		{
			// Reports error 67 for an unknown code, then uses EMPTY_XEB so the node still gets
			// simple-type fields.
			dialect.getEDI().error(67,
					null, m_code);
			xeb = EMPTY_XEB;
		}
		if (xeb != null)
			buildSimpleType(xeb, 2);
		else
		{
			m_type = m_code;
			xeb = m_repoConn.lookupElement(m_code);
			// The description of a composite comes from the fifth field of the element entry with
			// the same code.
			m_desc = Str.fifth(xeb);
			m_complex = true;
			String[] chop = Str.split(xcb, ',');
			int size = chop.length;
			// Each entry adds count-1 slots, e.g. three entries where one counts 3 give 3 + 2 = 5;
			// an entry starting with '*' counts 0 and removes a slot.
			for (int sub = 0; sub < chop.length; sub++)
				size += count(chop[sub]) - 1;
			if (size > 100 && m_dialectHelper.do100Limit())
				size = 100;
			m_children = new Runtype[size];
			int child = 0, nextBackmapIndex = 1;
			for (int sub = 1; sub <= chop.length; sub++)
			{
				m_atCount = count(chop[sub - 1]);
				int copy = 0;
				// Only in this mode does an entry yield m_atCount children, and its count prefix
				// is cut off up to the marker; otherwise each entry yields one child.
				if (m_dialectHelper.atCountIncreasesPos())
				{
					size = m_atCount;
					chop[sub - 1] = chop[sub - 1].substring(Str
							.indexMarker(chop[sub - 1]));
				}
				else
					size = 1;
				// The bound on m_children.length keeps the 100-entry cap from overflowing the
				// array.
				while ((size--) > 0 && child < m_children.length)
				{
					child++;
					Runtype rt = newRuntype(dialect, this, child, chop[sub - 1]);
					copy--;
					rt.m_atCount = copy;
					m_children[child - 1] = rt;
					// Backmap indexes are numbered 1, 2, ... over the children visible to SEF
					// only, so hidden children leave no gap.
					if (rt.visibleToSEF())
						rt.setBackmapIndex(nextBackmapIndex++);
				}
			}
		}
	}

	/**
	 * Returns 1 when the marker index is below 1, 0 when the entry starts with '*', else the
	 * decimal number before the marker, e.g. "3" before it gives 3.
	 */
	private static int count(String item)
	{
		int mark = Str.indexMarker(item);
		if (mark < 1)
			return 1;
		if (item.charAt(0) == '*')
			return 0;
		return Numbers.toInteger(10, item, 0, mark);
	}

	/**
	 * Base defaults for the step and index queries: step type 0, backmap and XML index 0, and
	 * setBackmapIndex ignores its argument.
	 */
	public int getStepType()
	{
		return 0;
	}

	public int getBackmapIndex()
	{
		return 0;
	}

	public void setBackmapIndex(int val)
	{
	}

	public int getXmlIndex()
	{
		return 0;
	}

	public int crlfRequired()
	{
		return 0;
	}

	public boolean isLiteral()
	{
		return false;
	}

	public boolean getSefMandatory()
	{
		return isMandatory();
	}

	public boolean visibleToSEF()
	{
		return true;
	}

	public boolean visibleToXSD()
	{
		return true;
	}

	public boolean getShowInGeneratedCode()
	{
		return (m_generate == 'y');
	}

	public boolean getHideFromGeneratedCode()
	{
		return (m_generate == 'n');
	}

	public String getExtra()
	{
		return m_extra;
	}

	@Override
	protected Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalConverterError("Runtype.clone()");
		}
	}

	/**
	 * Object.clone shares references, so the subset sets are copied here to keep the clone's
	 * subsets apart from the original; empty sets become null.
	 */
	protected Runtype clone(int newpos, int newsub, int newtri, int newqua)
	{
		Runtype rt = (Runtype) clone();
		// A repositioned copy is never mandatory and its m_mor restarts at 0.
		rt.m_mandatory = false;
		rt.m_pos = newpos;
		rt.m_sub = newsub;
		rt.m_tri = newtri;
		rt.m_qua = newqua;
		rt.m_mor = 0;

		rt.m_subset = m_subset == null || m_subset.size() == 0 ? null : new SortableSet<String>(m_subset);
		rt.m_unset = m_unset == null || m_unset.size() == 0 ? null : new HashSet<String>(m_unset);

		// Recomputes m_suffix for the new address before the children are cloned.
		rt.position(newpos, newsub, newtri);
		if (m_children != null)
		{
			rt.m_children = new Runtype[m_children.length];
			int location = 0;
			for (int child = 1; child <= m_children.length; child++)
			{
				// Children are numbered 1..n at the first address level still zero, e.g.
				// clone(5,0,0,0) gives children sub 1..n; when sub, tri and qua are all nonzero no
				// branch runs and the slots stay null.
				if (newsub == 0)
					rt.m_children[child - 1] = m_children[child - 1]
							.clone(newpos, ++location, 0, 0);
				else if (newtri == 0)
					rt.m_children[child - 1] = m_children[child - 1]
							.clone(newpos, newsub, ++location, 0);
				else if (newqua == 0)
					rt.m_children[child - 1] = m_children[child - 1]
							.clone(newpos, newsub, newtri, ++location);
			}
		}
		// Rebuilt from the cloned children so the flat view points at the copies, not the
		// original's children.
		if (m_flattened != null)
			rt.flatten(m_flattened.length);
		return rt;
	}

	void reflatten()
	{
		if (m_flattened != null) // flatten again if it was flattened to begin with
			flatten(m_flattened.length);
	}

	/**
	 * quad must equal the total number of flattened entries; children [A simple, B complex with
	 * two] need quad 3 and give [A, B1, B2]. Only one level is expanded.
	 */
	public void flatten(int quad)
	{
		Runtype[] newFlattened = new Runtype[quad];
		// Reused as the fill index after sizing the array.
		quad = 0;
		for (int j = 0; j < m_children.length; j++)
		{
			Runtype grand = m_children[j];
			if (grand.m_complex)
				for (int k = 0; k < grand.m_children.length; k++)
					newFlattened[quad++] = grand.m_children[k];
			else
				newFlattened[quad++] = grand;
		}
		m_flattened = newFlattened;
	}

	/**
	 * Composite child built from one entry of the parent's composite definition.
	 */
	protected Runtype(Dialect dialect, Runtype parent, int sub, String xsb)
			throws ConverterException
	{
		m_dialectHelper = parent.m_dialectHelper;
		m_repoConn = parent.m_repoConn;
		m_repeat = 1;
		m_segment = parent.m_segment;
		m_parentKind = 'c';
		m_parentType = parent.m_code;
		m_parentRt = parent;
		m_pos = parent.m_pos;
		m_sub = sub;
		m_suffix = sub;
		m_tri = 0;
		m_segStep = xsb;
		// A Telco child of a node that already has a sub number moves one level down: it inherits
		// the parent's sub and takes its own number as tri.
		if (this instanceof TelcoRuntype && parent.m_sub > 0)
		{
			m_sub = parent.m_sub;
			m_tri = sub;
		}
		StrBuilder step = new StrBuilder(xsb);
		stripRepeatInfo(step);
		while (step.length() > 0)
		{
			char op = step.charAt(0);
			step.deleteCharAt(0);
			processStep(op, step);
		}
		processStepCode(dialect);
	}

	/**
	 * Consumes only the repeat prefix; a step with no leading digit or '*' keeps repeat 1.
	 */
	private void stripRepeatInfo(StrBuilder step)
	{
		m_repeat = 1;
		if (step.length() == 0)
			return;
		if (step.charAt(0) == '*')
		{
			m_repeat = 0;
			step.deleteCharAt(0);
			return;
		}
		if (AdapterHelpers.isDigit(step.charAt(0)))
			m_repeat = step.stripInt();
	}

	protected void buildSimpleType(String xeb, int depth)
	{
		// Fields are type, minimum, maximum, extra and description.
		String[] chop = Str.split(xeb, ',', 5);
		m_type = chop[0];
		int star = m_type.indexOf('*');
		if (star == 0)
			throw new RuntimeException(m_code + " \"" + chop[chop.length - 1]
					+ "\" missing composite entry");
		// A type such as "x*T" gives type "x" and table "T", unless a table is already set.
		if (star != -1)
		{
			if (m_table == null)
				m_table = m_type.substring(star + 1);
			m_type = m_type.substring(0, star);
		}
		m_extra = chop[3].length() > 0 ? chop[3] : null;
		m_desc = chop[4];
		if (m_min == null)
		{
			// A minimum of "*" or any value below 1 becomes 1, e.g. "0" gives 1.
			if (chop[1].equals("*"))
				m_min = 1;
			else
				m_min = Math.max(1, Numbers.toInteger(chop[1]));
		}
		if (m_max == null)
		{
			if (chop[2].equals("*") || chop[2].equals("1E+16"))
				m_max = -1;
			else
				m_max = Math.min(MAXLEN, Numbers.toInteger(chop[2]));
		}
		m_complex = false;
		m_scale = 0;
		// Types starting with 'n' or 'u' and longer than one character derive their scale from the
		// rest of the type string; others keep scale 0.
		if ((m_type.charAt(0) == 'n' || m_type.charAt(0) == 'u')
				&& m_type.length() > 1)
			m_scale = Numbers.toInteger(m_type, 1);
		// HL7 types and the EMPTY_XEB placeholder get no table search.
		if (m_table == null && !(this instanceof HL7Runtype) &&
		xeb != EMPTY_XEB)
			m_table = findTableName();
	}

	/**
	 * Tries a position-specific table first (e.g. segment S, pos 3, sub 2 gives "S-3-2"), then a
	 * table under the element code; IOException in the first stage falls through to the second, in
	 * the second it yields null.
	 */
	private String findTableName()
	{
		if (m_segment == null)
			return null;
		try
		{
			if (m_sub == 0
					&& m_dialectHelper.decodeValue(m_segment, m_pos, "",
							m_repoConn) != Bag.NO_TABLE_STRING)
				return m_segment + "-" + m_pos;
			if (m_sub != 0
					&& m_dialectHelper.decodeValue(m_segment, m_pos, m_sub, "",
							m_repoConn) != Bag.NO_TABLE_STRING)
				return m_segment + "-" + m_pos + "-" + m_sub;
		}
		catch (IOException ioe)
		{
		}
		try
		{
			if (m_dialectHelper.decodeValue(m_code, "", m_repoConn) == Bag.NO_TABLE_STRING)
				return null;
			return m_code;
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	/**
	 * Counts composite steps 1, 2, ... until the repository returns null; no steps gives a
	 * zero-length array.
	 */
	protected Runtype[] allocateRuntypeArray(String code)
	{
		int child = 0;
		while (m_repoConn.getCompositeStep(code, child + 1) != null)
			child++;
		return new Runtype[child];
	}

	protected char isCE(String type)
	{
		return NOT_CE;
	}

	private void buildSubset(String subsetValues)
	{
		// Passing pipes+1 as the limit keeps every piece, e.g. "A|~B|C" gives subset {A, C} and
		// excluded {B}.
		int count = Str.countChars(subsetValues, '|') + 1;
		m_subset = new SortableSet<String>();
		m_unset = new HashSet<String>();
		String[] chop = Str.split(subsetValues, '|', count);
		for (int i = 0; i < chop.length; i++)
		{
			if (chop[i].startsWith("~"))
				m_unset.add(chop[i].substring(1));
			else
				m_subset.add(chop[i]);

		}
	}

	/**
	 * Returns the codelist subset value that the buffer starts with at the
	 * given offset, or null if there is none.
	 */
	public String getCodelistSubsetEntry(StrBuilder buffer, int offset)
	{
		// Returns the first match in iteration order, so when one value is a prefix of another the
		// order decides; sorting by getSortedCodelistSubset or getSubsetForSEF changes that order.
		if (m_subset == null || m_subset.size() == 0)
			return null;
		Iterator<String> t = m_subset.iterator();
		while (t.hasNext())
		{
			String s = t.next();
			if (buffer.startsWith(s, offset))
				return s;
		}
		return null;
	}

	/**
	 * Tests if the given string is == to a value in the codelist subset for
	 * this element.
	 *
	 */
	public boolean isInCodelistSubset(String raw)
	{
		// Requires a parsed subset; m_subset is null when the step had no ':' op.
		return m_subset.contains(raw);
	}

	/**
	 * Tests if the given string is one of the excluded values for this
	 * element. Returns true if there are no excluded values.
	 *
	 */
	public boolean isInExcludedValues(String raw)
	{
		if (m_unset == null || m_unset.size() == 0)
			return true;
		return m_unset.contains(raw);
	}


	/**
	 * Return a comma-separated string of this element's subset of the codelist,
	 * ordered alphabetically.
	 */
	public String getSortedCodelistSubset()
	{
		if (m_subset == null || m_subset.size() == 0)
			return "";
		// Sorts m_subset in place, e.g. {B, A} gives "A,B", and the new order stays for later
		// iteration.
		m_subset.sort();
		StrBuilder sb = new StrBuilder();
		Iterator<String> t = m_subset.iterator();
		while (t.hasNext())
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(t.next());
		}
		return sb.toString();
	}

	/**
	 * Return the codelist subsets values as a pipe-separated
	 * list of subset values in the form (:val1|val2:). Returns "" if there is no subset.
	 */
	public String getSubsetForSEF()
	{
		if (m_subset == null || m_subset.size() == 0)
			return "";

		// Also sorts in place; {B, A} gives "(:A|B:)".
		m_subset.sort();
		StrBuilder sb = new StrBuilder();
		sb.append("(:");

		Iterator<String> t = m_subset.iterator();
		boolean firstEntry = true;
		while (t.hasNext())
		{
			if (firstEntry)
			{
				firstEntry = false;
			}
			else
			{
				sb.append('|');
			}
			sb.append(t.next());
		}
		sb.append(":)");

		return sb.toString();
	}

	/**
	 * Returns a codelist subset item.
	 */
	public String getSampleCodelistSubsetItem(boolean first)
	{
		// Empty strings are not counted: a subset holding only "" returns "", and {"", A, B} draws
		// from the two non-empty values.
		int size = m_subset == null ? 0 : m_subset.size();
		if (size > 0 && m_subset.contains(""))
			if (size == 1)
				return "";
			else
				size--;
		if (size == 0)
			return null;
		int find = first ? 1 : Numbers.random(1, size);
		Iterator<String> t = m_subset.iterator();
		String item = null;
		// Skips "" entries, so the loop ends on the find-th non-empty value in iteration order.
		while (find > 0 && t.hasNext())
			if ((item = t.next()).length() != 0)
				find--;
		return item;
	}

	/**
	 * Returns null rather than an empty iterator when there is no subset.
	 */
	public Iterator<String> getIncludedValuesIterator()
	{
		if (m_subset == null || m_subset.size() == 0)
			return null;
		return m_subset.iterator();
	}

	public Iterator<String> getExcludedValuesIterator()
	{
		if (m_unset == null || m_unset.size() == 0)
			return null;
		return m_unset.iterator();
	}

	protected boolean isCM(String type)
	{
		return false;
	}


	//
	// Access to most frequent getters.
	//

	public String table()
	{
		return m_table;
	}

	public String segment()
	{
		return m_segment;
	}

	public String code()
	{
		return m_code;
	}

	/**
	 * Return the description for the current data element or composite.
	 *
	 * If the element has a description of the single character '#' and a
	 * nonzero suffix, return "Value" followed by the suffix.
	 *
	 */
	public String desc()
	{
		return desc(m_suffix);
	}

	String desc(int suffix)
	{
		if (m_desc == null || m_desc.length() == 0)
			return "";
		boolean octothorpe = m_desc.length() == 1 && m_desc.charAt(0) == '#';
		if (octothorpe && suffix != 0)
			return "Value" + suffix;
		return m_desc;
	}

	public int getAtCount()
	{
		return m_atCount;
	}

	public String type()
	{
		return m_type;
	}

	public boolean isMandatory()
	{
		return m_mandatory;
	}

	public int repeat()
	{
		return m_repeat;
	}

	public boolean isComplex()
	{
		return m_complex;
	}

	public boolean hasCE()
	{
		return m_hasCE;
	}

	public char ce()
	{
		return m_ce;
	}

	public boolean cm()
	{
		return m_cmGrows;
	}

	/**
	 * Unboxes m_min, so it must have been set by buildSimpleType or a 'v' step; for a composite
	 * without 'v' it is still null.
	 */
	public int minimum()
	{
		return m_min.intValue();
	}

	public int maximum()
	{
		return m_max.intValue();
	}

	public int scale()
	{
		return m_scale;
	}

	public boolean hasSubset()
	{
		return m_subset != null && m_subset.size() > 0;
	}

	/**
	 * Complex nodes never decode; simple ones do when they have a table or a type starting with
	 * 'm', 'd' or 't'.
	 */
	protected boolean canDecode()
	{
		if (isComplex())
			return false;
		if (table() != null)
			return true;
		switch (type().charAt(0))
		{
			case 'm':
			case 'd':
			case 't':
				return true;
		}
		return false;
	}

	protected int justToEliminateWarning()
	{
		return m_qua + m_mor;
	}

	public int getChildCount()
	{
		if (m_flattened != null)
			return m_flattened.length;
		if (m_children != null)
			return m_children.length;
		return 0;
	}

	/**
	 * One-based; 0 or an index past the count returns null, preferring the flattened view when
	 * present.
	 */
	public Runtype get(int sub)
	{
		if (sub == 0 || sub > getChildCount())
			return null;
		if (m_flattened != null)
			return m_flattened[sub - 1];
		return m_children[sub - 1];
	}

	/**
	 * Searches the direct children only, not the flattened view, and needs m_children to be
	 * non-null.
	 */
	public Runtype childWithXmlIndex(int pos)
	{
		for (int i = 0; i < m_children.length; i++)
			if (m_children[i].getXmlIndex() == pos)
				return m_children[i];
		return null;
	}

    /**
     * Number used by desc for '#' descriptions and by toString; set to pos by the segment
     * constructor and to sub by the composite constructor.
     */
    protected int m_suffix = 0;

	protected void position(int pos, int sub, int tri)
	{
		// The deepest nonzero level wins, e.g. position(5, 2, 0) sets 2.
		if (tri > 0)
			m_suffix = tri;
		else if (sub > 0)
			m_suffix = sub;
		else if (pos > 0)
			m_suffix = pos;
		else
			m_suffix = 0;
	}

	@Override
    public String toString()
	{
		// Produces code=segment.address.qua/mor-desc[type], with the suffix appended when the
		// description ends with '#'.
		StrBuilder sb = new StrBuilder();
		sb.append(m_code);
		sb.append('=');
		sb.append(m_segment);
		sb.append('.');
		sb.append(AddressHelper.toString(this));
		sb.append('.');
		sb.append(m_qua);
		sb.append('/');
		sb.append(m_mor);
		sb.append('-');
		sb.append(m_desc);
        if (m_suffix > 0 && m_desc != null && m_desc.endsWith("#"))
            sb.append(m_suffix);
		sb.append('[');
		sb.append(m_type);
		sb.append(']');
		return sb.toString();
	}

    public int getPos()
    {
        return m_pos;
    }

    public int getSub()
    {
        return m_sub;
    }

    public int getTri()
    {
        return m_tri;
    }

    public int getRep1()
    {
        return 1;
    }

    public int getRep2()
    {
        // 1 only when the address has a sub level; getRep3 does the same for tri.
        return m_sub > 0 ? 1 : 0;
    }

    public int getRep3()
    {
        return m_tri > 0 ? 1 : 0;
    }

    public int[] toArray()
    {
        // The address is built with repetition 1 at the first level and 0 at the second.
        return getDialectHelper().createAddress(m_pos, 1, m_sub, 0, m_tri).toArray();
    }

    public boolean isDataToken(Token token)
    {
        throw new UnsupportedOperationException("Runtype.isDataToken");
    }

    public void appendBinaryBackmapInfo(StrBuilder buffer)
    {
        throw new UnsupportedOperationException("Runtype.appendBinaryBackmapInfo");
    }

    public int getBinaryBackmapLength()
    {
        throw new UnsupportedOperationException("Runtype.getBinaryBackmapLength");
    }

	public String composeTag(String segname) {
		return m_dialectHelper.composeName(segname, getPos(), getSub(), getTri());
	}

    /**
     * Picks the subclass from the dialect, falling back to the base class for other dialects.
     */
    public static Runtype newRuntype(Dialect dialect, String segment, int pos,
            String segmentStep) throws ConverterException
    {
        if (dialect instanceof CARGO)
            return new CargoRuntype(dialect, segment, pos, segmentStep);
        if (dialect instanceof HL7)
            return new HL7Runtype(dialect, segment, pos, segmentStep);
        if (dialect instanceof TELCO)
            return new TelcoRuntype(dialect, segment, pos, segmentStep);
        if (dialect instanceof GENERIC)
            return new GenericRuntype(dialect, segment, pos, segmentStep);
        return new Runtype(dialect, segment, pos, segmentStep);
    }

    /**
     * Picks the child class from the parent's class; HL7 types are never built through this path.
     */
    public static Runtype newRuntype(Dialect dialect, Runtype rt, int sub, String compositeStep) throws ConverterException
    {
        if (rt instanceof CargoRuntype)
            return new CargoRuntype(dialect, rt, sub, compositeStep);
        if (rt instanceof HL7Runtype)
            throw new InternalConverterError("newRuntype(Runtype, int, String) called for HL7");
        if (rt instanceof TelcoRuntype)
            return new TelcoRuntype(dialect, rt, sub, compositeStep);
        if (rt instanceof GenericRuntype)
            return new GenericRuntype(dialect, rt, sub, compositeStep);
        return new Runtype(dialect, rt, sub, compositeStep);
    }

    public static Runtype newRuntype(Dialect dialect, String tag) throws ConverterException
    {
       StrBuilder returnSegname = new StrBuilder(tag);
       // Splits the tag into segment name and address; addr[0] is the position, and addr[1] and
       // addr[2] select the sub and tri child when positive, giving null if out of range.
       int[] addr = dialect.decomposeTagToAddr(returnSegname);
       String segment = returnSegname.toString();
       Runtype rt = newRuntype(dialect, segment, addr[0], dialect.getSegmentStep(segment, addr[0]));
       if (addr[1] > 0) {
           rt = rt.get(addr[1]);
           if (addr[2] > 0)
               rt = rt.get(addr[2]);
       }
       return rt;
    }

    /**
     * Parses a step without segment or position, so findTableName returns null and only a table
     * given in the type field is kept.
     */
    public static Runtype parseStep(Dialect dialect, String step) throws ConverterException
    {
            if (dialect instanceof CARGO)
                return new CargoRuntype(dialect, (String) null, 0, step);
            if (dialect instanceof HL7)
                return new HL7Runtype(dialect, (String) null, 0, step);
            if (dialect instanceof TELCO)
                return new TelcoRuntype(dialect, (String) null, 0, step);
            if (dialect instanceof GENERIC)
                return new GenericRuntype(dialect, (String) null, 0, step);
            return new Runtype(dialect, (String) null, 0, step);
    }

}
