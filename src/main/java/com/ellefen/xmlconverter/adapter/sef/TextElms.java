/*
 * Handles .TEXT lines whose key has one or four '~'-separated parts. path(line) derives the lookup
 * path. parse(line) stores the title, description, definition, explanation or a note level chosen
 * by the line's numeric indicator, one field per call.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Translate;

public class TextElms extends Text {
	
	TextElms(String path) {
		m_path = path;
	}

	static String path(String line) throws SEFParserException {

		int pos;
		if ((pos = line.indexOf((',')) ) == -1)
			return null;

		String[] split = line.substring(0, pos).toUpperCase().split("~");

		switch (split.length) {
			case 1:
				return "///" + split[0] + "/";
			case 4:
				return "///" + split[0] + "/" + "@" + split[3] + "|" + split[2] + "=" + split[1];
			default:
				throw new SEFParserException(Translate.format("sef.unknown", line, ".TEXT,.ELMS"));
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

		// One-part keys use indicator 1 for the description. Four-part keys use 0 and 1 for
		// definition and explanation. In both, 2 to 4 set notes 1 to 3, and 14 or more sets note
		// indicator minus 10.
		switch (level) {
			case 1:
				switch (indicator) {
					case 0 :
						m_title = text;
						break;
					case 1:
						m_description = text;
						break;
					case 2:
						note(1, text);
						break;
					case 3:
						note(2, text);
						break;
					case 4:
						note(3, text);
						break;
					default:
						if (indicator < 14)
							throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
						note(indicator - 10, text);
						break;
				}
				break;
			case 4:
				switch (indicator) {
					case 0 :
						m_definition = text;
						break;
					case 1:
						m_explanation = text;
						break;
					case 2:
						note(1, text);
						break;
					case 3:
						note(2, text);
						break;
					case 4:
						note(3, text);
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
