package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * This class <code>EDIFACTSegment</code> extends the StandardSegment
 * for processing EDIFACT segments.
 * It operates on <code>EDIFACT</code>
 *      Dialect objects.
 *      
 */
public class EDIFACTSegment extends StandardSegment
{

    /**
     * Construct the Segment by specifying the name of the segment
     * being constructed.
     * 
     * @param dialect Dialect which owns this segment object.
     * @param name    name of segment
     * @param segNum  Sequence number of this segment
     * @throws ConverterException
     */
    public EDIFACTSegment(Dialect dialect, String name, int segNum)
        throws ConverterException
    {
        super(dialect, name, null, segNum, 0);
    }

    /**
     * Construct the Segment by specifying the name of the segment
     * being constructed and a string with the segment text.
     * 
     * @param dialect    Dialect which owns this segment object.
     * @param name      name of segment
     * @param seg       segment text
     * @param segNum    Sequence number of this segment
     * @param segFlags  segment flags
     * @throws ConverterException
     */
    public EDIFACTSegment(
        Dialect dialect,
        String name,
        StrBuilder seg,
        int segNum,
        int segFlags)
    throws ConverterException
    {
        super(dialect, name, seg, segNum, segFlags);
    }

    /**
     * Writes the segment in EDI form into the buffer, preceded by a UNA
     * segment for the first UNB segment when required.
     *
     * @param buf buffer receiving the EDI text
     */
    @Override
    protected void generateEDI(StrBuilder buf)
    throws Exception
    {
        // The segment is generated first. A UNA is only added afterwards, by inserting it at index
        // 0, so it comes before the UNB text.
        super.generateEDI(buf);
        // The UNA is written at most once per EDIFACT dialect, because generateUNA sets the
        // wroteUNA flag. It is only written before a UNB, and only when the setup segment is
        // enabled.
        if (!((EDIFACT)getDialect()).getWroteUNA()
            && "UNB".equals(name())
            && getEDI().getEmitSetupSegment())
        {
            // The first time a UNB segment is output we also will output
            // the UNA segment.
            getSymbol().charRelease(); // Force it because it goes into UNA
            buf.insert(0, generateUNA());
        }
    }

    /**
     * Generate the UNA equivalent of this dialect's tokens
     */
    protected StrBuilder generateUNA()
    {
        EDIFACT ediFact = (EDIFACT)getDialect();
        StrBuilder buf;

        // The flag is set before the UNA text is built, so every later UNB segment skips this
        // step.
        ediFact.setWroteUNA(true);
        buf = new StrBuilder(12);
        buf.append("UNA");
        buf.append(getSymbol().charComponent());
        buf.append(getSymbol().charElement());
        buf.append(getSymbol().charDecimal());
        buf.append((getSymbol().peekRelease() == '\uffff')?' ':getSymbol().charRelease());
        buf.append((getSymbol().peekRepeat() == '\uffff')?' ':getSymbol().charRepeat());
        buf.append(getSymbol().charSegment());
        // The continued character is only added when one is defined, so the UNA can be one
        // character longer.
        if (getSymbol().peekContinued() != '\uffff') // If we need to output it
        {
            buf.append(getSymbol().charContinued());
        }
        // With m_eolPolicy -1, the end-of-line string follows the UNA. A leading segment
        // terminator and continued character are not written twice, since the UNA has already
        // written them.
        if (ediFact.m_eolPolicy == -1
            && ediFact.m_eolString.length() > 1
            && getSymbol().peekContinued() != '\uffff'
            && ediFact.m_eolString.charAt(0) == getSymbol().charSegment()
            && ediFact.m_eolString.charAt(1) == getSymbol().charContinued())
        {
            buf.append(ediFact.m_eolString.substring(2)); // Just add the rest, skipping what has been added
        }
        else if (ediFact.m_eolPolicy == -1
            && ediFact.m_eolString.length() > 0
            && ediFact.m_eolString.charAt(0) == getSymbol().charSegment())
        {
            // For example, an end-of-line string of the segment terminator followed by a newline
            // adds only the newline here.
            buf.append(ediFact.m_eolString.substring(1));       // Just add the rest, skipping the segment terminator
        }
        else if (ediFact.m_eolPolicy == -1)
        {
            // This branch only runs when the end-of-line string does not start with the segment
            // terminator. For any other policy, nothing is added after the terminator.
            buf.append(ediFact.m_eolString);                        // Just add the whole string
        }
        return buf;
    }

    /**
     * Returns the release value if defined; otherwise reports an error if a UNA
     * was already written and returns the symbol's release character.
     *
     * @param rel release value
     * @param chDefRel default release value
     * @exception ConverterException if the error report fails
     */
    protected char checkForRelease(char rel, char chDefRel)
    throws ConverterException
    {
        if (rel != '\uffff')
        {
            return rel;
        }
        if (((EDIFACT)getDialect()).getWroteUNA())
        {
            // Once a UNA has been written, E91 is reported with the default release character,
            // which is given as text.
            getEDI().error(Erc.E91, new EDIContext(this), "" + chDefRel);
        }
        // This always gives back the symbol's release character, whether or not an error was
        // reported.
        return getSymbol().charRelease(); // Retrieve explicit value
    }
}
