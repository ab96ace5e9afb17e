/*
 * Parses .TEXT lines for keys of 1, 2, 3, 5 or 6 '~'-separated parts, building paths that start
 * with "//" rather than the "///" used by TextComs and TextElms. path(line) gives the key's lookup
 * path. parse(line) maps the numeric indicator after the first comma to one field or note level,
 * using a separate table for each part count. Five- and six-part keys share one table. Every
 * unmatched indicator of 14 or more becomes note level indicator minus 10.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Translate;

public class TextSegs extends Text {

    TextSegs(String path) {
        m_path = path;
    }

    /**
     * Example: "s1~02~03~x~y~z,..." gives "//S1//02-03@Z|Y=X". A three-part key joins its second
     * and third parts with '-', and in five- and six-part keys the last three parts appear
     * reversed. Returns null when the line has no comma.
     */
    static String path(String line) throws SEFParserException {

        int pos;

        if ((pos = line.indexOf(',')) == -1)
            return null;

        String[] split = line.substring(0, pos).toUpperCase().split("~");

        switch (split.length) {
            case 1:
                return "//" + split[0] + "//";
            case 2:
                return "//" + split[0] + "//" + split[1];
            case 3:
                return "//" + split[0] + "//" + split[1] + "-" + split[2];
            case 5:
                return "//" + split[0] + "//" + split[1] + "@" + split[4] + "|" + split[3] + "=" + split[2];
            case 6:
                return "//" + split[0] + "//" + split[1] + "-" + split[2] + "@" + split[5] + "|" + split[4] + "=" + split[3];
            default:
                throw new SEFParserException(Translate.format("sef.unknown", line, ".TEXT,.SEGS"));
        }
    }

	/**
	 * Needs two commas, and the text after the second is kept whole. The level is counted on the
	 * key without uppercasing, which gives the same part count as path because case does not
	 * affect '~'.
	 */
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

        switch (level) {
            case 1 :
                switch (indicator) {
                    case 0:
                        m_title = text;
                        break;
                    case 1:
                        m_purpose = text;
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
                        // Values 5 to 13 and negatives are rejected; 14 and above map to note
                        // indicator minus 10, so 15 sets note 5.
                        if (indicator < 14)
                            throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
                        note(indicator - 10, text);
                        break;
                }
                break;
            // Two-part keys use 1 for semantic note, 2 for comment and 5 for title, with 3, 4 and
            // 7 as notes 1 to 3; 0 and 6 are rejected.
            case 2:
                switch (indicator) {
                    case 1:
                        m_semanticNote = text;
                        break;
                    case 5:
                        m_title = text;
                        break;
                    case 2:
                        m_comment = text;
                        break;
                    case 3:
                        note(1, text);
                        break;
                    case 4:
                        note(2, text);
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
            // Three-part keys accept only title and notes, so indicators 1 and 2 (semantic note
            // and comment at two parts) are rejected here.
            case 3:
                switch (indicator) {
                    case 5:
                        m_title = text;
                        break;
                    case 3:
                        note(1, text);
                        break;
                    case 4:
                        note(2, text);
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
            // Five- and six-part keys differ only in the '-' part of the path. Both use 1, 2 and 4
            // for notes 1 to 3, and indicator 0 is rejected.
            case 5:
            case 6:
                switch (indicator) {
                    case 1:
                        note(1, text);
                        break;
                    case 2:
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
            // Four parts or more than six reach here; path already rejects those shapes.
            default:
                throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
        }
    }
}
