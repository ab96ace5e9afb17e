/*
 * Renders message definitions as an XHTML document through an XWriter: a head with a title and
 * inline CSS, one loop table per message, then sections for the segments, composites and elements
 * those tables reach. emitXHTML drives it all. Each doLoop call adds the segments it draws to
 * m_segments, and doSegments and doComposites read that set. doComposites also fills m_composites
 * and m_elements, which doElements then reads, so these calls must keep their order. All output
 * goes through the start/end/write/chars helpers over m_hw; endElement takes no name, so each
 * start must be matched by exactly one end. The sections link to each other through anchors made
 * of "s", "c" or "e" followed by a code.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.x12.X12;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Produce the XHTML output form.
 */
public class XHTML {

	protected int m_indent;

	/**
	 * Dialect of the flags, kept for the whole run; the version info and dictionary it holds are
	 * reloaded for each message.
	 */
	private Dialect m_dialect;
	protected Flags m_flags;
	/**
	 * Sorted set of segment names collected while loop tables are drawn, so the SEGMENTS section
	 * lists them alphabetically and each appears once.
	 */
	private Set/* <String> */m_segments;
	/**
	 * Composites keyed by their plain code, filled by doComposites.
	 */
	private Map/* <String,Runtype> */m_composites;
	/**
	 * Elements keyed by code(rt), so one element code bound to different tables gets a separate
	 * entry and heading.
	 */
	private Map/* <String,Runtype> */m_elements;

	public XHTML(Flags flags) {
		m_indent = 0;
		m_flags = flags;
		m_dialect = flags.getDialect();
	}

	private static String SPACER = ": ";
	/**
	 * Background greys used by the CSS rules below, from white down to the darkest heading shade.
	 */
	private static String SHADE1 = "#FFFFFF";
	private static String SHADE2 = "#EEEEEE";
	private static String SHADE3 = "#DDDDDD";
	private static String SHADE4 = "#CCCCCC";
	private static String SHADE5 = "#BBBBBB";

	// XHTML auxiliaries
	private static String[] css = new String[] { "h1 { background: " + SHADE5 + "; }", "h2 { background: " + SHADE4 + "; }", "h3 { background: " + SHADE3 + "; }",

	"td { padding: 2px 2px 2px 2px; }", "th { padding: 2px 4px 2px 4px; background: " + SHADE3 + "; }", "table { margin-left: .25in; border: solid 2px " + SHADE3 + "; }",
			"table tr td table { margin-left: 0; }",

			".b { border-bottom: solid 1px black; }", ".c { text-align: center; }", ".e { background: " + SHADE2 + "; }", ".g { background: " + SHADE2 + "; }",
			".i { font-size: 1px; }", ".o { background: " + SHADE1 + "; }", ".r { text-align: right; }", ".t { border-top: solid 1px black; }",
			".v { border-right: solid 1px black; }", ".y { text-align: center; font-size: 75%; }" };

	/**
	 * Writer for the current emitXHTML call; every helper writes through it, so it must be set
	 * before any helper runs.
	 */
	XWriter m_hw;

	public void emitXHTML(XWriter out) throws Exception {
		m_hw = out;

		// The title is taken from the first message only
		m_segments = new TreeSet/* <String> */();
		// The collections are rebuilt on each call, so a second emitXHTML does not carry over
		// segments from an earlier one.
		m_composites = new TreeMap/* <String,Runtype> */();
		m_elements = new TreeMap/* <String,Runtype> */();
		// The page title comes from the first message only; each message loads its own
		// dictionary before its loop table is drawn.
		Flags.FlagsMessage fm = m_flags.getMessageSequence()[0];

		start("html");

		// Emits a markup comment carrying the dialect's year ahead of the head element.
		out.comment("Copyright (c) " + m_dialect.year() + " Acme Widgets Inc.");

		start("head");

		// Version info is set before the dictionary is loaded, the same order the per-message loop
		// uses, so lookups below read the first message's dictionary.
		VersionInfo versInfo = fm.getVersionInfo();
		m_dialect.setVersionInfo(versInfo);
		m_dialect.loadDictionary(fm.getMessage());

		// Builds "version message: description", or "version message" when the dictionary has no
		// description; e.g. version V, message M, description D gives "V M: D".
		String title = m_dialect.lookupMessage(fm.getMessage());
		if (title == null)
			title = fm.getMessage();
		else
			title = fm.getMessage() + SPACER + title;

		title = fm.getExternalVersion() + " " + title;

		write("title", title);

		start("style");
		out.attribute("type", "text/css");
		// A newline before the rules and a tab pair before the closing tag lay out the style block
		// on separate lines.
		chars("\n");
		for (int c = 0; c < css.length; ++c) {
			chars(css[c]);
			chars("\n");
		}
		chars("\t\t");
		end();
		end();

		start("body");

		write("h1", title);

		write("h2", "LOOPS");

		// Each message reloads its own version info and dictionary before getMessageDefinition is
		// read, so its loop table reflects that message alone.
		for (int m = 0; m < m_flags.getMessageSequence().length; ++m) {
			fm = m_flags.getMessageSequence()[m];
			m_dialect.setVersionInfo(fm.getVersionInfo());
			m_dialect.loadDictionary(fm.getMessage());

			// The per-message heading is written only when there is more than one message; the
			// description key is the message name followed by '*'.
			if (m_flags.getMessageSequence().length > 1) {
				start("h3");
				chars(fm.getMessage());

				String s = m_dialect.lookupMessage(fm.getMessage() + '*');
				if (s != null) {
					chars(SPACER);
					chars(s);
				}

				end();
			}

			doLoop(m_dialect.getMessageDefinition());

		}

		// These sections depend on the sets filled above and on each other, so they must run after
		// every loop table and in this order.
		doSegments();
		doComposites();
		doElements();
		doCopyright();

		end();
		end();
	}

	/**
	 * Draws one message's loop table as rows of segments and nested loops. loopChart supplies
	 * nesting depths, so each row can pad to the same width and draw a vertical bar column for
	 * every open loop. It also adds each segment to m_segments for the later sections.
	 */
	private void doLoop(MessageDefinition md) throws Exception {

		start("table", new String[][] { { "cellspacing", "0" } });

		MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
		// The chart is built from a clone, so mdi still starts at the first step for the drawing
		// loop below.
		int[] chart = loopChart(mdi);

		// mitigate using different envelopes:
		String ending = null;

		start("thead");

		start("tr");
		write("th", "POS");
		write("th", "SEGMENT", new String[][] { { "colspan", "2" } });
		write("th", "ATT");
		write("th", "REPEATS", new String[][] { { "colspan", "2" } });
		// Spacer header covering two columns per nesting level. Every row adds up to 6 +
		// 2*chart[0] cells, matching this header.
		write("th", "", new String[][] { { "colspan", "" + (2 * chart[0]) } });
		end();

		end();

		start("tbody");

		int pos = 0;
		int step = 0;
		String s;

		// step is incremented before chart[step] is read, so it indexes the depth recorded for the
		// current step; chart[1] belongs to the first step.
		while (mdi.hasNext()) {
			mdi.next();

			switch (mdi.getStepType()) {

			case MessageDefinition.ATOMIC: {

				String first = mdi.getFirstName();

				// Only the first step can open an envelope; the trailer it implies is remembered
				// and cleared if the definition itself contains it later.
				if (step == 0) {
					if (m_dialect instanceof EDIFACT && first.startsWith("UNH"))
						ending = "UNT";
					else if (m_dialect instanceof EDIFACT && first.startsWith("UIH"))
						ending = "UIT";
					else if (m_dialect instanceof X12 && first.startsWith("ST"))
						ending = "SE";
					else if (m_dialect instanceof TRADACOMS && first.startsWith("MHD"))
						ending = "MTR";
				} else if (ending != null && first.equals(ending)) {
					ending = null;
				}

				++step;
				++pos;
				// max is the number of nesting levels not open at this step; e.g. with chart[0] 2
				// and depth 1, max is 1, giving a spacer of colspan 3 and one bar pair.
				int max = chart[0] - chart[step];

				start("tr");

				write("td", "" + pos);

				// A step can name several alternative segments, given joined by '|'; each gets its
				// own link and is recorded.
				String[] all = Str.split(mdi.getAllNames(true), '|');

				start("td");
				for (int i = 0; i < all.length; ++i) {
					if (i > 0)
						chars(", ");
					write("a", all[i], new String[][] { { "href", "#s" + all[i] } });
					m_segments.add(all[i]);
				}
				end();

				start("td");
				for (int i = 0; i < all.length; ++i) {
					if (i > 0)
						chars(", ");
					write("a", m_dialect.lookupSegment(all[i]), new String[][] { { "href", "#s" + all[i] } });
				}
				end();

				write("td", mdi.getRequired() ? "M" : "O");

				// A count of UNLIMITED_VALUE is shown as ">1"; any other count is printed as it is.
				s = mdi.getCount() == MessageDefinition.UNLIMITED_VALUE ? ">1" : "" + mdi.getCount();
				write("td", s, new String[][] { { "class", "r" } });

				// The spacer fills the unused levels; the loop after it draws one blank cell and
				// one right-bordered cell per open level.
				write("td", "\u00a0", new String[][] { { "colspan", "" + (2 * max + 1) } });

				for (int deep = max; deep < chart[0]; ++deep) {
					write("td", "\u00a0");
					write("td", "\u00a0", new String[][] { { "class", "v g" } });
				}

				end();

				break;
			}

			// For a loop start the chart already holds the increased depth, so the loop's own
			// level is covered by the wider spacer below, and bar pairs are drawn only for the
			// outer levels.
			case MessageDefinition.LOOP_START: {
				++pos;
				++step;
				int max = chart[0] - chart[step];

				start("tr");

				write("td", "" + pos);

				start("td", new String[][] { { "class", "t g" }, { "colspan", "4" } });
				if (mdi.isUniqueLoop())
					chars("Unique Loop ");
				else if (mdi.isSubordinateLoop())
					chars("Implied Loop ");
				else if (mdi.isInterleaveLoop())
					chars("Interleaved Loop ");
				else
					chars("Loop ");

				s = mdi.getShortLoopName(false, m_dialect.useTriggerAsDefault());

				// The group id is shown only when the short name is not already that id; e.g. id 3
				// with name "3" prints "3", while name "XYZ" prints "#3 XYZ".
				if (!s.equals(Integer.toString(mdi.getStepGroupId())))
					chars("#" + mdi.getStepGroupId() + " ");

				chars(s);

				s = mdi.getLongLoopName();

				if (s != null) {
					chars(" \"" + s + '"');
				}

				end();

				s = mdi.getCount() == MessageDefinition.UNLIMITED_VALUE ? ">1" : "" + mdi.getCount();
				write("td", s, new String[][] { { "class", "t r g" } });

				write("td", "\u00a0", new String[][] { { "colspan", "" + (2 * max + 2) }, { "class", "t v g" } });

				for (int deep = max + 1; deep < chart[0]; ++deep) {
					write("td", "\u00a0");
					write("td", "\u00a0", new String[][] { { "class", "v g" } });
				}

				end();

				break;
			}

			// For a loop end the chart holds the depth after leaving the loop, so max is one
			// greater than inside it. The row uses the 1px-font class to draw a thin closing rule
			// with a bottom border.
			case MessageDefinition.LOOP_END: {
				++step;
				int max = chart[0] - chart[step];

				start("tr");

				write("td", "\u00a0", new String[][] { { "class", "i" } });

				write("td", "\u00a0", new String[][] { { "colspan", "" + (2 * max + 5) }, { "class", "i b v g" } });

				for (int deep = max; deep < chart[0]; ++deep) {
					write("td", "\u00a0", new String[][] { { "class", "i" } });
					write("td", "\u00a0", new String[][] { { "class", "i v g" } });
				}

				end();

				break;
			}
			}
		}

		// If the envelope trailer never appeared, a row for it is appended at the outermost depth
		// taken from chart[1]. The ATT and REPEATS cells use the iterator's state after its last
		// step.
		if (ending != null) {
			m_segments.add(ending);

			++step;
			++pos;
			int max = chart[0] - chart[1];

			start("tr");

			write("td", "" + pos);

			start("td");
			write("a", ending, new String[][] { { "href", "#s" + ending } });
			end();

			start("td");
			write("a", m_dialect.lookupSegment(ending), new String[][] { { "href", "#s" + ending } });
			end();

			write("td", mdi.getRequired() ? "M" : "O");

			s = mdi.getCount() == MessageDefinition.UNLIMITED_VALUE ? ">1" : "" + mdi.getCount();
			write("td", s, new String[][] { { "class", "r" } });

			write("td", "\u00a0", new String[][] { { "colspan", "" + (2 * max + 1) } });

			for (int deep = max; deep < chart[0]; ++deep) {
				write("td", "\u00a0");
				write("td", "\u00a0", new String[][] { { "class", "v g" } });
			}

			end();
		}

		end();
		end();
	}

	/**
	 * Walks a clone of the iterator and records one depth per step. A loop start records the depth
	 * after increasing it, and a loop end records the depth after decreasing it. chart[0] holds
	 * the deepest level reached, and the last slot is 0. E.g. atomic, loop start, atomic, loop end
	 * gives [1, 0, 1, 1, 0, 0].
	 */
	private int[] loopChart(MessageDefinition.MessageDefinitionIterator mdi) {
		ArrayList/* <Integer> */list = new ArrayList/* <Integer> */();
		MessageDefinition.MessageDefinitionIterator copy = mdi.clone();
		int depth = 0;
		int hwm = 0;

		while (copy.hasNext()) {
			copy.next();

			switch (copy.getStepType()) {
			case MessageDefinition.ATOMIC:
				list.add(Integer.valueOf(depth));
				break;
			case MessageDefinition.LOOP_START:
				list.add(Integer.valueOf(++depth));
				hwm = Math.max(depth, hwm);
				break;
			case MessageDefinition.LOOP_END:
				list.add(Integer.valueOf(--depth));
				break;
			}
		}

		int[] chart = new int[list.size() + 2];
		chart[0] = hwm;
		for (int i = 0; i < list.size(); ++i)
			chart[i + 1] = ((Integer) list.get(i)).intValue();
		chart[chart.length - 1] = 0;
		return chart;
	}

	/**
	 * Writes one anchored heading and element table per collected segment, walking positions from
	 * 1 until the dialect returns no step. Rows whose XML index is negative are skipped without
	 * changing the stripe, so visible rows alternate starting with the "o" shade.
	 */
	private void doSegments() throws Exception {

		start("h2");
		chars("SEGMENTS");
		end();

		for (Iterator/* <String> */s = m_segments.iterator(); s.hasNext();) {
			String segment = (String) s.next();
			start("h3");
			start("a", new String[][] { { "name", "s" + segment } });
			String s2 = m_dialect.lookupSegment(segment);

			chars("Segment ");
			chars(segment);
			if (s2 != null) {
				chars(SPACER);
				chars(s2);
			}
			end();
			end();

			start("table");
			start("thead");
			start("tr");
			write("th", "POS", new String[][] { { "class", "h" } });
			write("th", "ELEMENT", new String[][] { { "colspan", "2" }, { "class", "h" } });
			write("th", "ATT", new String[][] { { "class", "h" } });
			write("th", "REPEAT", new String[][] { { "class", "h" } });
			write("th", "TYPE", new String[][] { { "class", "h" } });
			write("th", "MIN", new String[][] { { "class", "h" } });
			write("th", "MAX", new String[][] { { "class", "h" } });
			end();
			end();

			start("tbody");

			boolean odd = true;
			for (int pos = 1; true; ++pos) {
				String step = m_dialect.getSegmentStep(segment, pos);

				if (step == null)
					break;

				Runtype rt = Runtype.newRuntype(m_dialect, segment, pos, step);
				if (rt.getXmlIndex() < 0)
					continue; // not real

				odd = !odd;

				start("tr");
				// Shows the XML index as position unless it is 0, in which case the dictionary
				// position is used.
				write("td", "" + (rt.getXmlIndex() == 0 ? pos : rt.getXmlIndex()), new String[][] { { "class", odd ? "r e" : "r o" } });

				start("td", new String[][] { { "class", odd ? "e" : "o" } });
				write("a", rt.code(), new String[][] { { "href", rt.isComplex() ? ("#c" + code(rt)) : ("#e" + code(rt)) } });
				end();

				start("td", new String[][] { { "class", odd ? "e" : "o" } });
				write("a", rt.desc(), new String[][] { { "href", rt.isComplex() ? ("#c" + code(rt)) : ("#e" + code(rt)) } });
				end();

				write("td", rt.isMandatory() ? "M" : "O", new String[][] { { "class", odd ? "c e" : "c o" } });

				write("td", "" + rt.repeat(), new String[][] { { "class", odd ? "r e" : "r o" } });

				if (rt.isComplex()) {
					// A complex entry whose type equals its code leaves TYPE, MIN and MAX blank;
					// otherwise the type is shown and MIN and MAX are blank.
					if (rt.type().equals(rt.code())) {
						write("td", "", new String[][] { { "colspan", "3" }, { "class", odd ? "e" : "o" } });
					} else {
						write("td", rt.type(), new String[][] { { "class", odd ? "e" : "o" } });
						write("td", "", new String[][] { { "colspan", "2" }, { "class", odd ? "e" : "o" } });
					}
				} else {
					write("td", m_dialect.translateInternalToExternalType(rt.type()), new String[][] { { "class", odd ? "e" : "o" } });
					write("td", "" + rt.minimum(), new String[][] { { "class", odd ? "r e" : "r o" } });
					write("td", "" + rt.maximum(), new String[][] { { "class", odd ? "r e" : "r o" } });

					// Only when code lists are enabled does an element with a subset get its codes
					// listed: keys come from the comma-separated sorted subset, or none if it is
					// null, and descriptions come from the full table.
					if (rt.hasSubset() && m_flags.getEnumCodelists() == true) {
						s2 = rt.getSortedCodelistSubset();
						String[] keys = s2 == null ? new String[0] : Str.split(s2, ',');

						// Get the full code list (superset of subset)
						Bag bag = m_dialect.getDialectHelper().getTable(rt.table(), m_dialect.getRepositoryConnection());

						// Closes the element row early so the code list can sit in a following
						// row; the end() after this block then closes that new row.
						end(); // tr

						// emit the codelist as markup
						start("tr"); /* Put in an empty row with the correct indent. */
						start("td");
						end(); /* td */
						start("td", new String[][] { { "colspan", "6" } }); /* The codelist td */
						start("table");

						// write table header
						start("thead");
						start("tr");
						write("th", "CODE", new String[][] { { "class", "h" } });
						write("th", "DESCRIPTION", new String[][] { { "class", "h" } });
						end(); /* tr */
						end(); /* thead */

						start("tbody");

						// write list items
						for (int k = 0; k < keys.length; k++) {
							start("tr");
							write("td", keys[k], new String[][] { { "class", k % 2 > 0 ? "e" : "o" } });
							write("td", bag.get(keys[k]), new String[][] { { "class", k % 2 > 0 ? "e" : "o" } });
							end(); /* tr */
						}
						end(); /* tbody */

						end(); /* table */
						end(); /* td */
					}
				}

				end();
			}

			end();
			end();
		}
	}

	/**
	 * Anchor and map key for an element: the code alone when there is no table or the table has
	 * the same name, otherwise code*table; e.g. code A with table B gives "A*B".
	 */
	private static String code(Runtype rt) {

		if (rt.table() == null || rt.code().equals(rt.table()))
			return rt.code();

		return rt.code() + '*' + rt.table();
	}

	/**
	 * First walks each collected segment's structure up to three levels deep, sorting simple
	 * entries into m_elements and complex ones into m_composites, skipping entries with a negative
	 * XML index and stopping at the first null at each level. Then it writes one anchored table
	 * per composite.
	 */
	private void doComposites() throws Exception {

		for (Iterator/* <String> */s = m_segments.iterator(); s.hasNext();) {
			String segment = (String) s.next();

			Tree3 struct = m_dialect.getStructure(segment);

			for (int pos = 1; true; ++pos) {
				Runtype rtPos = struct.get(pos);
				if (rtPos == null)
					break;
				if (rtPos.getXmlIndex() < 0)
					continue; // not real
				if (!rtPos.isComplex()) {
					m_elements.put(code(rtPos), rtPos);
					continue;
				}
				m_composites.put(rtPos.code(), rtPos);

				for (int sub = 1; true; ++sub) {
					Runtype rtSub = struct.get(pos, sub);
					if (rtSub == null)
						break;
					if (rtSub.getXmlIndex() < 0)
						continue; // not real
					if (!rtSub.isComplex()) {
						m_elements.put(code(rtSub), rtSub);
						continue;
					}
					m_composites.put(rtSub.code(), rtSub);

					for (int tri = 1; true; ++tri) {
						Runtype rtTri = struct.get(pos, sub, tri);
						if (rtTri == null)
							break;
						if (rtTri.getXmlIndex() < 0)
							continue; // not real
						if (!rtTri.isComplex()) {
							m_elements.put(code(rtTri), rtTri);
						} else {
							m_composites.put(rtTri.code(), rtTri);
						}
					}
				}
			}
		}

		start("h2");
		chars("COMPOSITES");
		end();

		String[] keys = (String[]) m_composites.keySet().toArray(new String[0]);
		Arrays.sort(keys);

		for (int k = 0; k < keys.length; ++k) {

			start("h3");
			start("a", new String[][] { { "name", "c" + keys[k] } });

			chars("Composite ");
			chars(keys[k]);

			// The heading shows the part of the element lookup that Str.fifth extracts from it.
			String s = m_dialect.lookupElement(keys[k]);
			if (s != null) {
				chars(SPACER);
				chars(Str.fifth(s));
			}
			end();
			end();

			// The table lists the composite's direct children, numbered and striped the same way
			// as segment rows.
			Runtype composite = (Runtype) m_composites.get(keys[k]);

			start("table");
			start("thead");
			start("tr");
			write("th", "POS", new String[][] { { "class", "h" } });
			write("th", "ELEMENT", new String[][] { { "colspan", "2" }, { "class", "h" } });
			write("th", "ATT", new String[][] { { "class", "h" } });
			write("th", "REPEAT", new String[][] { { "class", "h" } });
			write("th", "TYPE", new String[][] { { "class", "h" } });
			write("th", "MIN", new String[][] { { "class", "h" } });
			write("th", "MAX", new String[][] { { "class", "h" } });
			end();
			end();

			start("tbody");

			boolean odd = true;
			for (int sub = 1; true; ++sub) {
				Runtype rt = composite.get(sub);

				if (rt == null)
					break;

				if (rt.getXmlIndex() < 0)
					continue; // not real

				odd = !odd;

				start("tr");
				write("td", "" + (rt.getXmlIndex() == 0 ? sub : rt.getXmlIndex()), new String[][] { { "class", odd ? "r e" : "r o" } });

				start("td", new String[][] { { "class", odd ? "e" : "o" } });
				write("a", rt.code(), new String[][] { { "href", rt.isComplex() ? ("#c" + code(rt)) : ("#e" + code(rt)) } });
				end();

				start("td", new String[][] { { "class", odd ? "e" : "o" } });
				write("a", rt.desc(), new String[][] { { "href", rt.isComplex() ? ("#c" + code(rt)) : ("#e" + code(rt)) } });
				end();

				write("td", rt.isMandatory() ? "M" : "O", new String[][] { { "class", odd ? "c e" : "c o" } });

				write("td", "" + rt.repeat(), new String[][] { { "class", odd ? "r e" : "r o" } });

				if (rt.isComplex()) {
					if (rt.type().equals(rt.code())) {
						write("td", "", new String[][] { { "colspan", "3" }, { "class", odd ? "e" : "o" } });
					} else {
						write("td", rt.type(), new String[][] { { "class", odd ? "e" : "o" } });
						write("td", "", new String[][] { { "colspan", "2" }, { "class", odd ? "e" : "o" } });
					}
				} else {
					write("td", m_dialect.translateInternalToExternalType(rt.type()), new String[][] { { "class", odd ? "e" : "o" } });
					write("td", "" + rt.minimum(), new String[][] { { "class", odd ? "r e" : "r o" } });
					write("td", "" + rt.maximum(), new String[][] { { "class", odd ? "r e" : "r o" } });
				}

				end();
			}

			end();
			end();
		}
	}

	/**
	 * Writes one section per collected element, in key order from the TreeMap. Each has a type,
	 * minimum and maximum line, plus a full code-list table when code lists are enabled and the
	 * element's table exists.
	 */
	private void doElements() throws Exception {

		start("h2");
		chars("ELEMENTS");
		end();

		for (Iterator/* <Map.Entry> */e = m_elements.entrySet().iterator(); e.hasNext();) {
			Runtype element = (Runtype) ((Map.Entry) e.next()).getValue();

			start("h3");
			start("a", new String[][] { { "name", "e" + code(element) } });
			chars("Element ");
			chars(element.code());
			chars(SPACER);
			chars(element.desc());
			if (element.table() != null && !element.table().equals(element.code())) {
				chars(" (Table ");
				chars(element.table());
				chars(")");
			}
			end();
			end();

			start("table");
			start("thead");

			start("tr");
			start("td");
			chars("TYPE=");
			// Only the part of the type before the first '*' is translated for display.
			write("b", m_dialect.translateInternalToExternalType(Str.split(element.type(), '*', 2)[0]));
			chars("MINIMUM=");
			write("b", "" + element.minimum());
			chars("MAXIMUM=");
			write("b", "" + element.maximum());
			end();
			end();

			end();

			start("tbody");

			Bag bag = null;

			if (element.table() != null) {
				if (m_flags.getEnumCodelists()) {
					bag = m_dialect.getDialectHelper().getTable(element.table(), m_dialect.getRepositoryConnection());
				}
			}

			// The NO_TABLE_MARKER sentinel from the helper means no table was found, so no
			// code-list table is written.
			if (bag != null && bag != Bag.NO_TABLE_MARKER) {
				start("tr");
				start("td");
				start("table");
				start("tr");
				write("th", "CODE", new String[][] { { "class", "h" } });
				write("th", "DESCRIPTION", new String[][] { { "class", "h" } });
				end();

				String[] keys = bag.getSortedKeys();

				// Rows alternate shades starting with "o" for index 0.
				for (int k = 0; k < keys.length; ++k) {

					start("tr");
					write("td", keys[k], new String[][] { { "class", k % 2 > 0 ? "e" : "o" } });
					write("td", bag.get(keys[k]), new String[][] { { "class", k % 2 > 0 ? "e" : "o" } });
					end();
				}

				end();
				end();
				end();
			}

			end();
			end();
		}
	}

	/**
	 * Negating the year makes it print with a leading hyphen, giving a range after the fixed start
	 * year; no suffix is written when the two years match.
	 */
	private void doCopyright() throws Exception {

		start("p", new String[][] { { "class", "y" } });
		chars("Copyright (c) 2010");
		if (m_dialect.year() != 2010)
			chars("" + -m_dialect.year());
		chars(" ");
		start("a", new String[][] { { "href", "http://www.acme-widgets.example/" } });
		chars("Acme Widgets Inc.");
		end();
		end();
	}

	private void start(String element) throws Exception {

		m_hw.startElement(element);
	}

	/**
	 * Attributes are name and value pairs written right after the start tag, in array order.
	 */
	private void start(String element, String[][] attributes) throws Exception {
		start(element);

		for (int i = 0; i < attributes.length; ++i)
			m_hw.attribute(attributes[i][0], attributes[i][1]);
	}

	private void end() throws Exception {

		m_hw.endElement();
	}

	private void write(String element, String content) throws Exception {
		start(element);
		chars(content);
		end();
	}

	private void write(String element, String content, String[][] attributes) throws Exception {
		start(element, attributes);
		chars(content);
		end();
	}

	/**
	 * Writes text content through the writer; callers pass raw text and leave escaping to the
	 * XWriter.
	 */
	void chars(CharSequence content) throws Exception {
		m_hw.characters(content);
	}

}
