package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Map;

/**
 * Descriptive text read from the .TEXT section of a SEF file, kept under a path built from the record's key.
 */

public abstract class Text {
	protected String m_path; // Lookup path of this text.
	protected String m_functionalGroup; // Functional group name (sets).
	/**
	 * Notes by level; index is level minus one, and the array grows only as far as the highest
	 * level set, so slots below it may stay null.
	 */
	protected String[] m_note;
	protected String m_title; // Official Title.
	protected String m_purpose; // Purpose (document).
	protected String m_description; // Official Description (segment and elements).
	protected String m_definition; // Official Definition (composites).
	protected String m_explanation; // Explanation (composites and elements).
	protected String m_semanticNote; // Semantic note (document and segments).
	protected String m_comment; // Comment (document and segments).
	protected String m_setNote; // Set or EDISIM Note (sets and EDISIM).
	protected String m_segmentNote; // Segment notes (sets and EDISIM).
	protected String m_setComment; // Comment (sets).

	abstract void parse(String text) throws SEFParserException;

	String getFunctionalGroup() {
		return m_functionalGroup;
	}

	/**
	 * Returns null for a level outside 1..length, or for a level never set, rather than throwing.
	 */
	String getNote(int level) {
		if (m_note == null || level < 1 || level > m_note.length) {
			return null;
		}
		return m_note[level - 1];
	}

	String getTitle() {
		return m_title;
	}

	/**
	 * Looks up the text stored under a one-part key, using the same "///code/" form that TextComs
	 * and TextElms build for a single code.
	 */
	public static String getTitle(Map<String, Text> textComs, String code) {
		Text text = textComs.get("///" + code + "/");
		if (text == null)
			return null;
		return text.getTitle();
	}

	String getPurpose() {
		return m_purpose;
	}

	String getDescription() {
		return m_description;
	}

	String getDefinition() {
		return m_definition;
	}

	String getExplanation() {
		return m_explanation;
	}

	String getSemanticNote() {
		return m_semanticNote;
	}

	String getComment() {
		return m_comment;
	}

	String getSetNote() {
		return m_setNote;
	}

	String getSegmentNote() {
		return m_segmentNote;
	}

	String getSetComment() {
		return m_setComment;
	}

	String getPath() {
		return m_path;
	}

	/**
	 * Set the note at a specified level.
	 * 
	 * @param level of note to be set, 1-255.
	 * @param note text to set note to.
	 */

	protected void note(int level, String note) throws SEFParserException {
		// Levels run 1-255; anything else is rejected before the array is touched.
		if (level < 1 || level > 255) {
			throw new SEFParserException(Translate.format("sef.text.bad", Integer.toString(level)));
		}
		if (m_note == null) {
			m_note = new String[level];
		}
		// Grows to exactly the requested level and copies earlier notes, so setting level 5 after
		// level 2 keeps note 2 and leaves 3 and 4 null.
		if (m_note.length < level) {
			String[] array = m_note;
			m_note = new String[level];
			System.arraycopy(array, 0, m_note, 0, array.length);
		}
		m_note[level - 1] = note;
	}

}
