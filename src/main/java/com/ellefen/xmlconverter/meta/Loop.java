/*
 * Holds one loop node of a message structure tree, as built by Message.generateBody for each
 * loop-start step. It keeps the loop type, the modifier, and an optional match qualifier that the
 * constructor splits into a field number and a list of values.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

/**
A <CODE>Loop</CODE> is a representation of a multi-occurrence object within
an EDI format.
*/
public class Loop extends Molecule
{
    public Loop(
        String         name,
        String         desc,
        Segment.LoopType type,
        boolean        required,
        int            count,
        Segment.Modifier modifier,
        String         matchQualifier)
    {
        super(name, desc, required, count);
        m_type = type;
        m_modifier = modifier;
        if (matchQualifier != null)
        {
            // "field:value;value;..."
            int colon = matchQualifier.indexOf(':');
            // A qualifier such as "3:AA;BB" gives match field 3, parsed from the text before the
            // colon, and match values "AA" and "BB", split on ';' after it.
            m_matchField = Numbers.toInteger(10, matchQualifier, 0, colon);
            m_matchValues = Str.split(matchQualifier.substring(colon+1), ';');
        }
    }

    /**
     * These defaults remain when no qualifier is given: match field 0 and null match values.
     */
    private int m_matchField = 0;
    private String[] m_matchValues = null;
    private Segment.Modifier m_modifier;
    private Segment.LoopType m_type;

    public Segment.LoopType getType()
    {
        return m_type;
    }

    public int getMatchField()
    {
        return m_matchField;
    }

    public String[] getMatchValues()
    {
        return m_matchValues;
    }

    public Segment.Modifier getModifier()
    {
        return m_modifier;
    }
}
