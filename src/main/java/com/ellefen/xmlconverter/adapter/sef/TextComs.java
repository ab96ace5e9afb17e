/*
 * Turns SEF .TEXT lines whose key splits on '~' into 1, 2 or 5 parts into a lookup path and into
 * the text fields of Text. The static path(line) derives the key that can be handed to the
 * constructor. parse(line) fills exactly one field or note level per call, so repeated calls on
 * one instance with lines of the same key accumulate. Both methods read only up to the first
 * comma, so the part count that chose the path shape also chooses the branch in parse.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Translate;

public class TextComs extends Text {

    TextComs(String path) {
        m_path = path;
    }

    /**
     * Builds the path from the key before the first comma, uppercased and split on '~', and
     * returns null when the line has no comma. Example: "ab~01~x~y~z,..." gives "///AB/01@Z|Y=X",
     * with the last three parts written in reverse order. String.split drops trailing empty parts,
     * so "AB~" counts as one part.
     */
    static String path(String line) throws SEFParserException {

        int pos;

        if ((pos = line.indexOf((',')) ) == -1)
            return null;

        String[] split = line.substring(0, pos).toUpperCase().split("~");

        switch (split.length) {
            case 1:
                return "///" + split[0] + "/";
            case 2:
                return "///" + split[0] + "/" + split[1];
            case 5:
                return "///" + split[0] + "/" + split[1] + "@" + split[4] + "|" + split[3] + "=" + split[2];
            // Part counts of 3, 4 or more than 5 have no path shape and are rejected.
            default:
                throw new SEFParserException(Translate.format("sef.unknown", line, ".TEXT,.ELMS"));
        }
    }

    /**
     * Expects key,indicator,text. The first comma ends the key and the second ends the numeric
     * indicator. Everything after the second comma is the text, including any further commas. The
     * key's part count decides what each indicator number means.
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


        switch(level) {

            case 1:
                switch(indicator) {
                    case 0:
                        m_title = text;
                        break;
                    case 1:
                        m_purpose = text;
                        break;
                    case 2 :
                        note(1, text);
                        break;
                    case 3:
                        note(2, text);
                        break;
                    case 4:
                        note(3, text);
                        break;
                    // Indicators not matched above must be at least 14 and map to note level
                    // indicator minus 10, so 14 sets note 4 and 20 sets note 10. Values 5 to 13
                    // and negatives are rejected, and values above 265 fail the 1-255 check in
                    // note.
                    default:
                        if (indicator < 14)
                            throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
                        note(indicator - 10, text);
                        break;
                }
                break;
            // Two-part keys use 3, 4 and 7 for notes 1 to 3, so 0, 5, 6 and 8 to 13 are rejected.
            case 2:
                switch(indicator) {
                    case 1:
                        m_semanticNote = text;
                        break;
                    case 2:
                        m_comment = text;
                        break;
                    case 3 :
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
            // Five-part keys carry only notes: 0, 1 and 4 set levels 1 to 3.
            case 5:
                switch(indicator) {
                    case 0 :
                        note(1, text);
                        break;
                    case 1:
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
            // Any other part count is rejected, and the message carries the indicator value.
            default:
                throw new SEFParserException(Translate.format("sef.level", Integer.toString(indicator)));
        }
    }
}
