/*
 * Parses .TEXT lines for sets, whose keys have 1, 2, 3, 4, 6 or 7 '~'-separated parts, into paths
 * that start with the set name instead of slashes. path(line) builds the path, the constructor
 * uppercases it, and getName reads the name back as the text before the first '/'. parse(line)
 * fills one field or note level per call from the line's numeric indicator, with a table for each
 * part count.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Translate;

public class TextSets extends Text {

	TextSets(String path) {
		// Paths from path() are already uppercase; this also uppercases any other path given.
		m_path = path.toUpperCase();
	}

	/**
	 * Relies on the path holding a '/', which every shape from path() has. For "850/01///" it
	 * returns "850".
	 */
	public String getName() {
		return m_path.substring(0, m_path.indexOf('/'));
	}

	/**
	 * Public form of Text's package-private getTitle, returning the same field.
	 */
	public String getTitle() {
		return m_title;
	}

	static String path(String line) throws SEFParserException {

		int pos;
		if ((pos = line.indexOf((',')) ) == -1)
			return null;

		String[] split = line.substring(0, pos).toUpperCase().split("~");
		// Only the first part has '^' replaced by '_', so "a^b~1,..." yields "A_B/1///".
		split[0] = split[0].replace('^', '_');

		// Examples: "x~1~2~3,..." gives "X/1///2-3", and seven parts "x~1~2~3~a~b~c" give
		// "X/1///2-3@C|B=A". A line with no comma returns null, and 5 parts or more than 7 throw.
		switch (split.length) {
			case 1:
				return  split[0] + "////";
			case 2:
				return  split[0] + "/" + split[1] + "///";
			case 3:
				return  split[0] + "/" + split[1] + "///" + split[2];
			case 4:
				return  split[0] + "/" + split[1] + "///" + split[2] + "-" + split[3];
			case 6:
				return  split[0] + "/" + split[1] + "///" + split[2] + "@" + split[5] + "|" + split[4]+ "=" + split[3];
			case 7:
				return  split[0] + "/" + split[1] + "///" + split[2] + "-" + split[3] + "@" + split[6] + "|" + split[5]+ "=" + split[4];
			default:
				throw new SEFParserException(Translate.format("sef.unknown", line, ".TEXT,.SETS"));
		}
	}

	void parse(String line) throws SEFParserException {

		int pos1;
		int pos2;

		if ((pos1 = line.indexOf((',')) ) == -1)
			throw new SEFParserException(Translate.format("sef.commas", line));

		if ((pos2 = line.indexOf((','), pos1 + 1) ) == -1)
			throw new SEFParserException(Translate.format("sef.commas", line));

		String[] split = line.substring(0, pos1).split("~");
		
		int level = split.length;

		int indicator = Numbers.toInteger(10, line, pos1 + 1, pos2 - pos1 - 1);
		
		String text = line.substring(pos2 + 1);

		// Level is counted on the unmodified key; '^' and case do not change the count of '~'.
		switch (level) {
			case 1:
				switch(indicator) {
					case 0:
                        m_title = text;
                        break;
					case 1:
						m_functionalGroup = text;
						break;
					case 2:
						m_purpose = text;
						break;
					case 3 :
						note(1, text);
						break;
					case 4:
						note(2, text);
						break;
					case 5:
						note(3, text);
						break;
					default:
						if (indicator < 14)
							throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
                        note(indicator - 10, text);
						break;
				}
				break;
			// Two-part keys use every indicator from 0 to 7. Notes 1, 2 and 3 sit at 4, 5 and 7,
			// and purpose sits at 6.
			case 2:
                switch(indicator) {
                    case 0:
                        m_setNote = text;
                        break;
					case 1:
						m_segmentNote = text;
						break;
					case 2:
						m_setComment = text;
						break;
					case 3:
						m_title = text;
						break;
					case 4 :
						note(1, text);
						break;
					case 5:
						note(2, text);
						break;
					case 6:
						m_purpose = text;
						break;
					case 7:
						note(3, text);
						break;
					default:
						if (indicator < 14)
							throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
						note(indicator - 10, text);
						break;
				}
				break;
            // Three- and four-part keys put notes at 0, 1 and 4, with 4 setting level 4 rather
            // than 3. Indicator 14 also lands on note 4, so whichever line comes later overwrites
            // the other.
            case 3:
			case 4:
				switch (indicator) {                
					case 0 :
						note(1, text);
						break;
					case 1:
						note(2, text);
						break;
					case 2:
						m_title = text;
						break;
					case 3:
						m_description = text;
						break;
					case 4:
						note(4, text);
						break;
					default:
						if (indicator < 14)
							throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
						note(indicator - 10, text);
						break;
				}
				break;
			// Six- and seven-part keys keep only notes, so 2 and 3 are rejected. Part count 5
			// falls to the default.
			case 6:
			case 7:
				switch (indicator) {
					case 0:
						note(1, text);
						break;
					case 1:
						note(2, text);
						break;
					case 4:
						note(4, text);
						break;
					default:
						if (indicator < 14)
							throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
						note(indicator - 10, text);
						break;
				}
				break;
			default:
				throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
		}
	}
}
