package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7Segment;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.x12.X12;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Base class for EDI Segment classes (i.e. classes that represent
 * each EDI segment, E.g. ISA, MSH).
 *
 * @see Dialect
 */
public abstract class Segment
{
    /** The raw contents of the segment. */
    protected StrBuilder m_sb;

    /** Message name extracted from a message start segment, or null. */
    protected String m_messageStart;

    /** Offset just past the separator that ends the segment name. */
    protected int m_dataOffset;

    /** true iff this is an HL7 header segment. */
    protected boolean m_msh;

    /**
     * Initializes the segment without buffer contents.
     * @param adial The dialect
     * @param aname The name of the segment to be constructed
     * @param sequence The segment sequence number
     * @exception ConverterException On error
     */
    public Segment(final Dialect adial, final String aname, final int sequence) throws ConverterException
    {
        init(adial, aname, null, sequence, 0, false);
    }

    /**
     * This constructor (used when transducing from EDI->XML) tokenizes
     * the buffer contents immediately.
     * @param adial The dialect
     * @param aname The name of the segment
     * @param buffer The data contained in the segment
     * @param sequence The segment sequence number
     * @param lineNum The line number
     * @exception ConverterException On error
     */
    public Segment(final Dialect adial, final String aname, final StrBuilder buffer, final int sequence, final int lineNum) throws ConverterException
    {
        init(adial, aname, buffer, sequence, lineNum, true);
    }

    protected void init(final Dialect adial, final String aname, final StrBuilder buffer, final int sequence, final int lineNum, final boolean stage) throws ConverterException
    {
        String myName = aname;      // aname may be modified

        m_dialect = adial;
        m_edi = adial.getEDI();
        m_cursor = adial.getCursor();
        m_symbol = adial.getSymbol();
        m_tokenTree = adial.createTokenTree(false, this);

        setSegNum(sequence);
        setLineNum(lineNum);

        m_decodeLocation = m_edi.getDecodeLocation();
        m_valueLocation = m_edi.getValueLocation();
        m_cshort = m_edi.getCommentShort();
        m_clong = m_edi.getCommentLong();
        m_dobackmapping = m_edi.getBackmapping();
        m_optionalize = m_edi.getOptionalize();

        m_struct = null;

        // These values assume that the caller will not change
        // the instance type.
        _cargo = m_dialect instanceof CARGO;
        _generic = m_dialect instanceof GENERIC;
        _edifact = m_dialect instanceof EDIFACT;
        _hl7 = m_dialect instanceof HL7;
        _tradacoms = m_dialect instanceof TRADACOMS;
        _x12 = m_dialect instanceof X12;

        // set dataOffset, if relevant
        m_dataOffset = 0;
        // CARGO and GENERIC segments keep offset zero. For example, with an element separator '*',
        // "ISA*00" gives offset 4. A buffer with no separator gives its full length.
        if (buffer != null && !_cargo && !_generic)
        {
            // Value of character that marks end of name portion

            final char sep = (_tradacoms) ? m_symbol.charFollowing() : m_symbol.charElement();

            while (m_dataOffset < buffer.length() && (buffer.charAt(m_dataOffset) != sep))
            {
                ++m_dataOffset;
            }
            if (m_dataOffset < buffer.length())
            {
                ++m_dataOffset;
            }
        }

        // For patternless ambiguous segments in Generic dialect,
        // choose the exact position.

        // (if 'stage==false', the segment is built without buffer information)

        if (_generic && (stage == false || buffer != null))
        {
            final GENERIC genericDialect = (_generic) ? (GENERIC)adial : null;
            if (genericDialect.hasMultiplePatternless() && genericDialect.getSegmentPattern(aname) == null)
            {
                genericDialect.ensureCurrentMessageLoaded();

                try
                {
                    // The assumed pass only stores its outcome. The report comes from the next
                    // position() call, made by writeXML or writeEDI.
                    final String assumed = getAssumedPosition();
                    if (assumed != null)
                    {
                        myName = assumed;
                    }
                }
                catch (final ConverterException ce)
                {
                    throw ce;
                }
                catch (final Exception e)
                {
                    if (e.getCause() instanceof ConverterException)
                    {
                        throw (ConverterException)e.getCause();
                    }
                    throw new ConverterException(e);
                }
            }
        }

        setName(myName);
        // Stored under the final name, so the assumed name replaces aname when one was found.
        m_dialect.memoryStore(this);
        if (_hl7)
        {
            m_msh = ((HL7)m_dialect).isHeaderSegment(m_name);
            if (! m_msh)
            {
                m_quotes = _hl7 && ((HL7)m_dialect).useQuotes();
            }
        }

        if (buffer != null)
        {
            setBuffer(buffer);

            // The EDIFACT UNA service string advice segment is not tokenized.
            if (! _edifact || ! name().equals("UNA"))
            {
                m_edi.getEDITokenizer().tokenize(this, (TokenReceiver)m_tokenTree);
            }
        }

        // Runs last, after the buffer has been tokenized.
        m_dialect.deduceInteractiveMode(this);
    }

    /** Determines if this is an HL7 MSH segment. */
    boolean msh()
    {
        return m_msh;
    }

    public int index(final int level)
    {
        return m_cursor == null ? 0 : m_cursor.index(level);
    }

    protected abstract Token createEnclosingToken(final StrBuilder segment, final Address address);

    public EDIContext createContext()
    {
        return new EDIContext(this);
    }

    // ==================================================
    //  Protected Dialect-specific instance variables and logic values
    // ==================================================

    /** Set from the HL7 dialect's useQuotes() setting. */
    protected boolean m_quotes = false;

    /** true iff m_dialect instanceof EDIFACT */
    protected boolean _edifact;
    /** true iff m_dialect instanceof HL7 */
    protected boolean _hl7;

    /** true iff m_dialect instanceof TRADACOMS */
    protected boolean _tradacoms;
    /** true iff m_dialect instanceof X12 */
    protected boolean _x12;

    /** true iff m_dialect instanceof CARGO */
    protected boolean _cargo;
    /** true iff m_dialect instanceof GENERIC */
    protected boolean _generic;

    // ==================================================
    //  Private instance variables
    // ==================================================

    /** When set, cleanup() closes one additional element. */
    private boolean m_defer = false;

    /** Indicates sequential location of segment in transmission. */
    private int m_segNum;

    /** Indicates the line number of the segment. */
    private int m_lineNum;

    /** The segment address used by backmapping and parser listeners. */
    protected StrBuilder m_segAddress;

    /** The message type recorded for backmapping. */
    protected String m_msgAddress;

    /**
     * The segment name used by Tree. For LX, this might be LX or LX_10 or etc.
     * (Contrast with m_name.).
     */
    protected String m_nameAndSuffix;

    /**
     * The segment name as present in the EDI input.
     */
    protected String m_name;

    protected Dialect m_dialect;

    protected Cursor m_cursor;
    protected Symbol m_symbol;
    protected EDI m_edi;

    /** The tree representing the parsed tokens (with their integer positions). */
    protected TokenTree m_tokenTree;

    /** The tree representing the metadata of this segment. */
    protected Tree3 m_struct;

    // ==============================
    //  Settings cached from EDI.
    // ==============================

    protected int m_decodeLocation;
    protected int m_valueLocation;
    protected boolean m_cshort;
    protected boolean m_clong;
    protected boolean m_dobackmapping;
    protected boolean m_optionalize;

    //==================================================
    //  Outcome of an assumed positioning pass.
    //==================================================

    private final static int NOT_ASSUMED = 0;
    private final static int SUCCEEDED_ASSUMED = 1;
    private final static int FAILED_ASSUMED = 2;
    private final static int MANDATORY_ASSUMED = 3;

    // ==================================================
    //  Interface
    // ==================================================

    /**
     * @return The offset just past the separator that ends the segment name
     * (zero for CARGO, GENERIC, or when there is no buffer).
     */
    public int getDataOffset()
    {
        return m_dataOffset;
    }

    /**
     * @return segment name.
     */
    public String name()
    {
        return m_name;
    }

    /**
     * Sets segment name.
     * @param name Segment name.
     */
    protected void setName(final String name)
    {
        m_name = name;
    }

    /**
     * @return the formatted tag of the current message type.
     */
    public String getMessageTag()
    {
        return m_dialect.formatMessageTag(m_dialect.getMessageType());
    }

    public Dialect dialect()
    {
        return m_dialect;
    }

    public EDI getEDI()
    {
        return m_edi;
    }

    public Tree3 structure()
    {
        return m_struct;
    }

    /**
     * @return the contents of the segment as a StrBuilder.
     */
    public StrBuilder getBuffer()
    {
        return m_sb;
    }

    protected void setBuffer(final StrBuilder buffer)
    {
        m_sb = buffer;
    }

    /**
     * @return the segment address, or null.
     */
    public StrBuilder getSegAddress()
    {
        return m_segAddress;
    }

    /**
     * Returns the value if loop prefixes should be employed.
     *
     * @return value of loop prefix flag.
     */
    public boolean getLoopPrefix()
    {
        return m_edi.getLoopPrefix();
    }

    /**
     * Converts to string the segment address (or null if "m_segAddress" is null).
     *
     * @see #getSegAddress
     */
    public String getBackMapString()
    {
        return m_segAddress == null ? null : m_segAddress.toString();
    }

    /**
     * Returns segment transmission sequence number.
     *
     * @return the sequential number
     */
    public int getSegNum()
    {
        return m_segNum;
    }

    /**
     * Returns segment file line number.
     *
     * @return the line number
     */
    public int getLineNum()
    {
        return m_lineNum;
    }

    /**
     * Sets segment transmission sequence number.
     * @param segNum The transmission sequence number.
     */
    public void setSegNum(final int segNum)
    {
        m_segNum = segNum;
    }

    /**
     * Sets segment file line number.
     * @param lineNum The file line number.
     */
    public void setLineNum(final int lineNum)
    {
        m_lineNum = lineNum;
    }

    /**
     * @return A TokenTree object representing the decomposed record.
     */
    public TokenTree getTokenTree()
    {
        return m_tokenTree;
    }

    /**
     * Determines if this is an HL7 MSH segment.
     *
     * @return true if an HL7 MSH segment, else false.
     */
    public boolean isMSH()
    {
        return m_msh;
    }

    //==================================================
    //  Methods used by Dialect
    //==================================================

    protected Symbol getSymbol()
    {
        return m_symbol;
    }

    public Dialect getDialect()
    {
        return m_dialect;
    }

    /** Obtains name and suffix (as needed) for the loop this segment is part of.
     *  Can return null.
     *
     * @return name and suffix for the loop.
     */
    public String getLoopName()
    {
        return m_cursor == null ? null : m_cursor.getLoopName(m_dialect.useTriggerAsDefault());
    }

    //==================================================
    //  Methods used internally and by Dialect
    //==================================================

    /**
     * Indicates if a segment record can be input again.
     *
     * @return True for this class.
     */
    public boolean isReparseable()
    {
        return true;
    }

    /**
     * Converts this segment into EDI and writes it out.  The Cursor object is updated
     * with new segment data and information.
     *
     * @param w The writer receiving character output.
     * @return the number of characters in the buffer
     * @exception Exception on validation or I/O error
     * @see UnoWriter
     */
    public int writeEDI(final UnoWriter w) throws Exception
    {
        // Must come before position(). It runs HL7 MSH handling and settles the message type that
        // backmapping records.
        state(true);

        m_messageStart = m_dialect.extractMessageNameFromStartSegment(this);
        // Called without a writer, so queued loop tags are dropped instead of written.
        position(null, false);

        // Falls back to the plain name when positioning found no suffixed match, so build() can
        // still look up a structure.
        if (m_nameAndSuffix == null)
        {
            m_nameAndSuffix = m_name;
        }

        // The order matters: structure lookup comes first, then counting, then dialect rework,
        // autofill, mandatory and constraint checks, and validation, and listeners fire last, on
        // the finished segment.
        build();
        statistics();
        reorganize(true);
        autofill(true);
        mandatory(true);
        constraint();
        validate();
        trigger();

        final DataBuffer buf = generateEDI();
        // Character buffers go to the text writer; any other DataBuffer goes to the EDI's binary
        // stream.
        if (buf instanceof StrBuilder)
        {
            buf.writeTo(w);
        }
        else
        {
            buf.writeTo(getEDI().getBinaryOutputStream());
        }
        m_defer = false;
        cleanup(null);

        return buf.length();
    }

    /**
     * Converts this segment into an equivalent XML segment.  The Cursor object
     * is updated with new segment data and information.
     *
     * @param xw XWriter instance to receive the XML.
     * @see XWriter
     *
     * @exception Exception on XML validation error
     */
    public void writeXML(final XWriter xw) throws Exception
    {
        // UNA only notifies the dialect. It produces no XML and does not take part in positioning.
        if (_edifact && name().equals("UNA"))
        {
            m_dialect.notifyWriteXML(this);
            return;
        }
        state(false);
        m_messageStart = m_dialect.extractMessageNameFromStartSegment(this);
        // Queued loop start and end tags are written here, before this segment's own element.
        position(xw, false);
        m_dialect.notifyWriteXML(this);

        if (m_nameAndSuffix == null)
        {
            m_nameAndSuffix = m_name;
        }
        build();

        statistics();
        reorganize(false);
        autofill(false);
        mandatory(false);
        constraint();
        validate();
        trigger();

        // The ignored segment still goes through positioning and cleanup, so its loop tags and
        // message closing are still written.
        if (! name().equals(m_dialect.getIgnoredSegment()))     // Skip the dialect's ignored segment
        {
            generateXML(xw, false, true);
        }
        cleanup(xw);
    }

    /**
     * Starts the XML element of this segment, and, unless 'segmentOnly' is set,
     * the surrounding wrappers and message element.
     */
    protected void startSegmentXML(final XWriter xw, final String segmentTag, final boolean segmentOnly, final boolean addSuffix) throws Exception
    {
        if (! segmentOnly)
        {
            m_dialect.doStartWrappers(xw);

            if (m_messageStart != null)
            {
                m_dialect.startMiscElement(xw, m_messageStart);
                if (m_edi.getBackmapping())
                {
                    writeBackmappingAttributes(xw);
                }
            }
        }

        m_dialect.writeSetup(m_name, xw);

        String tag = segmentTag;
        if (addSuffix && m_edi.getNamedLoops())
        {
            final String ext = m_cursor.suffix(m_dialect.useTriggerAsDefault());
            // For example, tag "N1" with suffix "2" becomes "N1-2".
            if (ext.length() > 0)
            {
                tag += '-' + ext;
            }
        }

        String ls = null;
        if (m_edi.getSegmentLong())
        {
            if (m_dialect.getMessageType() != null)
            {
                // A suffixed name (it differs from m_name by reference) is looked up first. With a
                // message type, lookups run from most to least specific: suffix plus type, name
                // plus type, suffix, then name.
                if (m_nameAndSuffix != m_name)
                {
                    ls = m_dialect.lookupSegment(m_nameAndSuffix + '_' + m_dialect.getMessageType());
                }
                if (ls == null)
                {
                    ls = m_dialect.lookupSegment(m_name + '_' + m_dialect.getMessageType());
                }
            }

            if (ls == null && m_nameAndSuffix != m_name)
            {
                ls = m_dialect.lookupSegment(m_nameAndSuffix);
            }

            if (ls == null)
            {
                ls = m_dialect.lookupSegment(m_name);
            }
        }

        startSegmentElement(xw, tag, ls);

        if (m_edi.getBackmapping())
        {
            writeBackmappingAttributes(xw, m_dialect.getDialectHelper().createAddress(0, 0, 0, 0, 0), 0);
        }
    }

    /** Writes the short or long field comment, if requested.
     * @exception Exception On communications error with 'xw'.*/
    protected void writeFieldComment(final XWriter xw, final int pos, final int sub, final int tri, final boolean atTriggerRoot) throws Exception
    {
        if (m_cshort)
        {
            final String comment = code(pos, sub, tri);
            if (comment != null)
            {
                xw.comment(comment);
            }
        }
        else
        if (m_clong && !atTriggerRoot)
        {
            String comment = code(pos, sub, tri);
            if (comment != null)
            {
                // Codes starting with '#' are written without a description.
                if (comment.charAt(0) != '#')
                {
                    final String description = desc(pos, sub, tri);
                    if (description != null)
                    {
                        comment = comment + ": " + description;
                    }
                }
                xw.comment(comment);
            }
        }
    }

    protected void writeFieldComment(final XWriter xw, final Runtype rt, final boolean atTriggerRoot) throws Exception
    {
        if (m_cshort)
        {
            final String comment = code(rt);
            if (comment != null)
            {
                xw.comment(comment);
            }
        }
        else
        if (m_clong && !atTriggerRoot)
        {
            String comment = code(rt);
            if (comment != null)
            {
                if (comment.charAt(0) != '#')
                {
                    final String description = desc(rt);
                    if (description != null)
                    {
                        comment = comment + ": " + description;
                    }
                }
                xw.comment(comment);
            }
        }
    }

    // ==================================================

    /**
     * Returns the name of the segment and the element name, if any, of
     * the record denoted by the specified context.
     *
     * @return segment's name and the element's name if by context denoted
     * @see #createContext(Address)
     * @see #createContext()
     */
    public abstract String elementNameForError(final EDIContext context);

    /**
     * Creates an EDI Context corresponding to the specified address of a token.
     *
     * @see #elementNameForError(EDIContext)
     */
    public abstract EDIContext createContext(final Address address);

    // ==================================================

    protected int getTokenOffset(final Token token) throws ConverterException
    {
        return token == null ? 0 : token.getOffset();
    }

    /**
     * Determines the token that comprises the specified address on this segment.
     * Returns null if no token at that address exists.
     *
     * @param context The context holding the address of the desired token.
     * @return  The desired Token or null.
     */
    public Token getEnclosingToken(final EDIContext context)
    {
        if (! context.hasTokenAddress())
        {
            return null;
        }

        Token token = null;
        try
        {
            token = m_tokenTree.getToken(context.getAddress());
            if (token == null)
            {
                token = createEnclosingToken(m_sb, context.getAddress());
            }
        }
        catch (final Exception fault)
        {
            // Returns null
        }
        return token;
    }

    int getChildCount()
    {
        return m_tokenTree.size();
    }

    /**
     * Gets the String value of a specified token on the segment.
     *
     * @param address The address of the token.
     * @return The String value of the token, if present, or null otherwise.
     * @see #setTokenValue(Address,String)
     */
    public String getTokenValue(final Address address)
    {
        if (m_tokenTree == null)
        {
            return null;
        }
        final Token token = m_tokenTree.getToken(address);
        if (token == null)
        {
            return null;
        }

        return token.getValue();
    }

    /**
     * Sets the String value of a specified token on the segment.
     * If the token at the specified address already exists, only its value is updated.
     * If the token does not exist, a new one is created.
     *
     * @param address The address
     * @param value The token's value.
     * @exception ConverterException On error
     * @see #getTokenValue(Address)
     */
    public Token setTokenValue(final Address address, final String value) throws ConverterException
    {
        Token token = m_tokenTree.getToken(address);
        if (token == null)
        {
            token = new TokenImpl(address, value);
            m_tokenTree.newEDIToken(token);
        }
        else
        {
            ((TokenImpl)token).setValue(value);
        }
        return token;
    }

    /**
     * Gets the code corresponding to the specified positions as
     * integers.  Null is returned if the structure does not include such a tag.
     * @see #code(Address)
     * @see #desc(int,int,int)
     */
    public String code(final int pos, final int sub, final int tri)
    {
        if (m_struct == null)
        {
            return null;
        }

        // Components and subcomponents are looked up only under a complex element; otherwise the
        // element's own entry is used.
        Runtype rt = m_struct.get(pos);
        if (rt != null && sub > 0 && rt.isComplex())
        {
            rt = m_struct.get(pos, sub);
        }
        if (rt != null && sub > 0 && tri > 0 && rt.isComplex())
        {
            rt = m_struct.get(pos, sub, tri);
        }
        if (rt == null)
        {
            return null;
        }

        return code(rt);
    }

    /**
     * Gets the code corresponding to the specified address.
     * For a Runtype, dots in its code are replaced by dashes.
     *
     * @param address the physical address of an element on an EDI segment.
     * @return the code corresponding to the specified address as a String, or null if no such tag exists.
     * @see #code(int,int,int)
     */
    public String code(final Address address)
    {
        if (address instanceof Runtype)
        {
            return ((Runtype)address).code().replace('.', '-');
        }

        final Runtype rt = m_struct.get(address);
        return rt == null ? null : rt.code();
    }

    /**
     * Retrieves the description corresponding to the specified positions,
     * or null if the structure does not include such a tag.
     * @see #code(int,int,int)
     * @see #desc(Address)
     */
    public String desc(final int pos, final int sub, final int tri)
    {
        Runtype rt = m_struct.get(pos);
        if (rt != null && sub > 0 && rt.isComplex())
        {
            rt = m_struct.get(pos, sub);
        }
        if (rt != null && sub > 0 && tri > 0 && rt.isComplex())
        {
            rt = m_struct.get(pos, sub, tri);
        }
        if (rt == null)
        {
            return null;
        }

        return desc(rt);
    }

    /**
     * Retrieves the description corresponding to the specified address;
     * null if there is none or it is empty.
     */
    public String desc(final Address address)
    {
        String str = null;
        if (address instanceof Runtype)
        {
            str = ((Runtype)address).desc();
            return str == null || str.length() == 0 ? null : str;
        }
        return desc(address.getPos(), address.getSub(), address.getTri());
    }

    // ==================================================
    //  Interface methods overridden by specific dialects
    // ==================================================

    /**
     * Formats this segment's record as EDI.
     *
     * @return a DataBuffer containing this segment's record.
     * @exception Exception On error.
     */
    protected abstract DataBuffer generateEDI() throws Exception;

    /**
     * Convert the current contents of this Segment object into XML.
     *
     * @param xw The XML output
     * @param segmentOnly Indicates that only the XML for the segment
     * should be generated, not the surrounding elements.
     * @param addSuffix Indicates the loop suffix should be added to the segment element.
     *
     * @exception Exception On I/O error.
     */
    public abstract void generateXML(final XWriter xw, final boolean segmentOnly, final boolean addSuffix) throws Exception;

    /**
     * Rearranges the tokens for those dialects whose
     * segments need some rearrangement.
     * @param isEDIOutput 'true' if we are generating EDI.
     */
    protected abstract void reorganize(final boolean isEDIOutput) throws IOException;

    /**
     * Handles mandatory content of the segment.
     * @param isEDIOutput 'true' if we are generating EDI.
     */
    protected abstract void mandatory(final boolean isEDIOutput) throws IOException;

    /**
     * Checks constraints on the segment's content.
     * @exception IOException On error
     */
    protected abstract void constraint() throws IOException;

    // ==================================================
    //  Methods that seem useable by most or all dialects
    // ==================================================

    protected void statistics() throws ConverterException
    {
        // Strict ordering needs a segment map
        if (m_edi.getStrictOrdering() && m_dialect.isSegmentMapEmpty())
        {
            final EDIContext ctx = createContext();
            if (m_dialect.getExternalVersion() == null)
            {
                if (m_edi.getValidate())
                {
                    m_edi.fatal(81, ctx);
                }
                else
                {
                    m_edi.warning(81, ctx);
                }
            }
            else
            {
                if (m_edi.getValidate())
                {
                    m_edi.fatal(79, ctx, m_dialect.getExternalVersion());
                }
                else
                {
                    m_edi.warning(79, ctx, m_dialect.getExternalVersion());
                }
            }
        }

        m_dialect.incrementSegmentCount();
        m_dialect.incrementSpecialCount(m_name);

        if (m_dialect.isMessageStart(m_name))
        {
            m_dialect.incrementMessageCount();
        }

        if (m_dialect.isMessageEnd(m_name))
        {
            m_dialect.incrementTrailerCount();
        }

        if (m_dialect.isGroupStart(m_name))
        {
            m_dialect.incrementGroupStartCount();
        }

        if (m_dialect.isGroupEnd(m_name))
        {
            m_dialect.incrementGroupEndCount();
        }

        if (m_dialect.isFinale(m_name))
        {
            if (m_dialect.getFinale())
            {
                m_edi.fatal(21, createContext(), m_dialect.getExternalVersion());
            }

            if (m_dialect.isReset(m_name))
            {
                m_dialect.resetFinale();
            }
            else
            {
                m_dialect.setFinale();
            }
        }
    }

    /**
     * Perform state changes common to reading and writing, and performed without regard to the segment's position.
     */
    private void state(final boolean isEDIOutput) throws IOException
    {
        if (isEDIOutput)
        {
            if (m_msh)
            {
                ((HL7)m_dialect).doMSHforXMLtoEDI((HL7Segment)this);
            }
        }
        else if (m_msh)
        {
            ((HL7)m_dialect).doMSHforEDItoXML((HL7Segment)this);
        }
        m_msgAddress = m_dialect.getMessageType();
        m_dialect.deduceContext(this);
        if (m_msgAddress == null)
        {
            m_msgAddress = m_dialect.getMessageType();
        }

        m_quotes = _hl7 && ((HL7)m_dialect).useQuotes();
    }

    /** Looks up the structure (the Tree3) for this segment. */
    private void build() throws ConverterException
    {
        m_struct = m_dialect.getStructure(m_nameAndSuffix);
    }

    /**
    * Rebuild the structure for this segment if cloning needed.
    * @param pos The field number.
    * @param sub The component number.
    * @param tri The subcomponent number.
    */
    protected Tree3 rebuild(final int pos, final int sub, final int tri) throws ConverterException
    {
        // Retries until the clone is installed, or until no clone is needed. replaceStructure
        // fails if another party replaced the structure first.
        while (true)
        {
            final Tree3 oldme = m_dialect.getStructure(m_nameAndSuffix);
            if (oldme.needsClone(pos, sub, tri) == false)
            {
                return oldme;
            }

            final Tree3 newme = new Tree3(oldme, m_dialect, pos, sub, tri);
            if (m_dialect.replaceStructure(m_nameAndSuffix, oldme, newme))
            {
                return newme;
            }
        }
    }

    /**
    * Build the structure for the named segment.
    * @param aname The name of the segment.
    */
    public Tree3 build(final String aname) throws ConverterException
    {
        m_struct = m_dialect.getStructure(aname);
        return m_struct;
    }

    /** Positions the cursor without reporting; the outcome is reported by the next position() call. */
    public String getAssumedPosition() throws Exception
    {
        return position(null, true);
    }

    /** Is set to non-zero only when caller requests assumed position. */
    private int m_assumedState = 0;

    private static final char BACKMAP_SEP = '*';

    /**
     * Matches this segment against the cursor's message definition, walking loop-start, loop-end
     * and end-of-message steps until a segment step accepts or rejects the name. When
     * 'callerAssumed' is set, nothing is reported or emitted; the outcome is stored in
     * m_assumedState and reported by the next call, which returns null without walking the
     * definition again.
     */
    protected String position(final XWriter xw, final boolean callerAssumed) throws Exception
    {
        // An earlier assumed pass left its outcome to be reported now.

        if (m_assumedState != NOT_ASSUMED)
        {
            final int code = m_assumedState;
            // Cleared before reporting so that a failure raised while reporting cannot leave a
            // stale outcome to be reported a second time.
            m_assumedState = NOT_ASSUMED;

            switch (code)
            {
            case FAILED_ASSUMED:
                failWithSuggestions(xw);
                break;
            case MANDATORY_ASSUMED:
                failMissingMandatory(xw);
                break;
            default:
                break;
            }
            // A failed outcome is still followed by succeed(), so queued tags are emitted or
            // cleared and matching ends, the same as in the non-assumed failure paths.
            succeed(xw);

            m_assumedState = NOT_ASSUMED;
            return null;
        }

        // Cleared so that a segment that does not match keeps no address from an earlier
        // position() call.
        m_segAddress = null;

        if (m_messageStart != null)
        {
            // A message start segment begins a new message, so the cursor is reset before
            // matching.
            m_cursor.reset(m_dialect);
        }

        // With strict ordering, a reset cursor is loaded with the current message's definition;
        // without a known message type it stays reset and the segment is accepted unchecked below.
        if (m_cursor.isReset() && (m_edi.getStrictOrdering()))
        {
            if (m_dialect.getMessageType() != null)
            {
                m_cursor.initMessage(m_dialect.getMessageDefinition(), m_optionalize);
            }
        }

        // A cursor that is still reset has no definition to match against, so any segment is
        // accepted here.
        if (m_cursor.isReset())
        {
            if (callerAssumed)
            {
                m_assumedState = SUCCEEDED_ASSUMED;
            }
            else
            {
                succeed(xw);
            }
            return null;
        }

        m_cursor.startMatching();

        if (m_cursor.multiLoopActive())
        {
            m_cursor.multiLoopBack();
        }

        int groupId;

        // Each iteration handles one step of the definition; 'continue' advances to the next step
        // and every exit is a return.
        for (;;)
        {
            // The current step is only left once its repeats are used up; zeroRepeatsLeft()
            // elsewhere forces the move to the next step.
            if (m_cursor.getRepeatsLeft() == 0)
            {
                m_cursor.nextStep();
            }

            final byte stepType = m_cursor.getStepType();

            switch (stepType)
            {
            case MessageDefinition.LOOP_START:
                // Loop start
                groupId = m_cursor.getStepGroupId();
                m_cursor.enqueueStartTag(groupId);
                m_cursor.setGroupId(groupId);
                m_cursor.push();
                m_cursor.multiResetRemaining();
                continue;

            case MessageDefinition.LOOP_END:
                // Loop end
                groupId = m_cursor.getStepGroupId();
                // A loop that was opened but matched nothing: its start tag is dropped instead of
                // writing an empty element.
                if (m_cursor.popEmptyTagPair())
                {
                    if (m_cursor.multiCheckRemaining())
                    {
                        m_edi.error(130, createContext());
                    }
                    m_cursor.pop();
                    // An unmatched required loop is an error only in a required context; otherwise
                    // the enclosing loop is skipped as a whole.
                    if (m_cursor.isRequired())
                    {
                        if (m_cursor.isInRequiredContext())
                        {
                            if (callerAssumed)
                            {
                                m_assumedState = FAILED_ASSUMED;
                            }
                            else
                            {
                                failWithSuggestions(xw);
                                succeed(xw);
                            }
                            return null;
                        }
                        groupId = m_cursor.skipParentLoop();
                        m_cursor.pop();
                    }
                    m_cursor.zeroRepeatsLeft();
                    m_cursor.setGroupId(groupId);
                    continue;
                }

                m_cursor.enqueueEndTag(m_cursor.getGroupId());
                // When the loop's repeat count is used up, the loop is closed; otherwise it
                // repeats and a new start tag is queued for the next pass.
                if (m_cursor.decrementParentCounter(m_edi.getStrictCounts()) <= 0)
                {
                    m_cursor.pop();
                    m_cursor.setGroupId(groupId);
                    continue;
                }
                m_cursor.loopBack();
                m_cursor.enqueueStartTagWithOffset(m_cursor.getGroupId());
                continue;

            case MessageDefinition.EOM:
                // End of the message definition
                if (! m_dialect.isMessageEnd(m_name))
                {
                    m_cursor.addMaybe();
                    if (callerAssumed)
                    {
                        m_assumedState = FAILED_ASSUMED;
                    }
                    else
                    {
                        failWithSuggestions(xw);
                        succeed(xw);
                    }
                }
                else
                {
                    boolean skip = false;
                    // Remaining multi-loop counts at message end are reported as a failure, but
                    // the cursor is still reset below so the next message starts clean.
                    if (m_cursor.multiCheckRemaining())
                    {
                        m_cursor.addMaybe();
                        if (callerAssumed)
                        {
                            m_assumedState = FAILED_ASSUMED;
                        }
                        else
                        {
                            failWithSuggestions(xw);
                            succeed(xw);
                        }
                        skip = true;
                    }
                    if (m_edi.getBackmapping() || m_dialect.hasParserListener())
                    {
                        m_segAddress = m_cursor.getSegmentAddress();
                    }
                    if (! skip)
                    {
                        if (callerAssumed)
                        {
                            m_assumedState = SUCCEEDED_ASSUMED;
                        }
                        else
                        {
                            succeed(xw);
                        }
                    }
                    // Reset in every end-of-definition path that reaches here, whether or not the
                    // trailer matched cleanly.
                    m_cursor.reset(m_dialect);
                }
                return null;

            default:
                // If no name, take the expected step's segment; else, match the name.

                if (m_name == null || m_name.length() == 0)
                {
                    // An empty name takes the expected step's segment name, so the segment is
                    // placed wherever the cursor currently points.
                    m_nameAndSuffix = m_cursor.matches(m_cursor.getStepSegmentName(false));
                }
                else
                {
                    // The message end segment is never matched to a segment step; it only matches
                    // at the end-of-definition step above.
                    if (m_dialect.isMessageEnd(m_name))
                    {
                        m_nameAndSuffix = null;
                    }
                    else
                    {
                        m_nameAndSuffix = m_cursor.matches(m_name);
                    }
                }

                // An interactive EDIFACT service segment (UIB, UIH, UIT, UIZ) may match the batch
                // form in the definition, and the reverse; the matched name is converted back to
                // the form seen in the input. For example, UIH matching "UNH-2" gives "UIH-2".
                if (m_nameAndSuffix == null && m_dialect instanceof EDIFACT)
                {
                    if (m_dialect.isInteractive())
                    {
                        if (m_name.matches("UI[BHTZ]"))
                        {
                            final String noni = m_cursor.matches("UN" + m_name.substring(2));
                            if (noni != null)
                            {
                                m_nameAndSuffix = noni.replaceFirst("N", "I");
                            }
                        }
                    }
                    else
                    {
                        if (m_name.matches("UN[BHTZ]"))
                        {
                            final String noni = m_cursor.matches("UI" + m_name.substring(2));
                            if (noni != null)
                            {
                                m_nameAndSuffix = noni.replaceFirst("I", "N");
                            }
                        }
                    }
                }

                // A CARGO wildcard match is replaced by the first name of the second segment step
                // of the pending message's definition, or by null if there is none.
                if ("*".equals(m_nameAndSuffix) && _cargo)
                {
                    final String smi = ((CARGO)m_dialect).getPendingName();

                    final MessageDefinition md = m_dialect.getMessageDefinition(null, smi, false);
                    final MessageDefinition.MessageDefinitionIterator mdi = md.iterator();

                    m_nameAndSuffix = null;
                    int step = 0;
                    while (mdi.hasNext())
                    {
                        mdi.next();
                        if (mdi.getStepType() == MessageDefinition.ATOMIC)
                        {
                            ++step;
                            if (step == 2)
                            {
                                m_nameAndSuffix = mdi.getFirstName();
                                break;
                            }
                        }
                    }
                }

                // Process the clause, if any, but only if there's a match.

                String clause = null;
                if (m_nameAndSuffix != null)
                {
                    clause = m_cursor.getExtra();
                }
                // A clause only narrows a match; a clause that does not hold turns the match into
                // a miss.
                if (clause != null && ! processClause(clause))
                {
                    m_nameAndSuffix = null;
                }

                if (m_nameAndSuffix != null)
                {
                    // A count error is reported only for strict counts; strict count level 2 also
                    // tolerates an answer of 2.
                    int answer = m_cursor.multiDecrement();
                    if (answer > 0 && m_edi.getStrictCounts() == 0)
                    {
                        answer = 0;
                    }
                    if (answer == 2 && m_edi.getStrictCounts() == 2)
                    {
                        answer = 0;
                    }
                    if (answer > 0)
                    {
                        m_edi.error(36, createContext(), "Z");
                    }
                }

                // On a miss, the step is recorded as a possible suggestion; a required step in a
                // required context is reported as missing, and a required step elsewhere skips its
                // parent loop.
                if (m_nameAndSuffix == null)
                {
                    m_cursor.addMaybe();
                    if (m_cursor.isRequired() && ! m_cursor.multiLoopActive())
                    {
                        if (m_cursor.isInRequiredContext())
                        {
                            if (callerAssumed)
                            {
                                m_assumedState = MANDATORY_ASSUMED;
                            }
                            else
                            {
                                failMissingMandatory(xw);
                                succeed(xw);
                                // A message end that missed still ends the message, as in the
                                // end-of-definition path.
                                if (m_dialect.isMessageEnd(m_name))
                                {
                                    m_cursor.reset(m_dialect);
                                }
                            }
                            return null;
                        }

                        final int parentGroupId = m_cursor.skipParentLoop();
                        m_cursor.pop();
                        m_cursor.setGroupId(parentGroupId);
                    }
                    m_cursor.zeroRepeatsLeft();
                    continue;
                }

                // Use of a segment or loop marked not used is an error unless optionalization is
                // on.
                if (!m_optionalize && (m_cursor.isNotUsed() || m_cursor.isNotUsedLoopStart()))
                {
                    m_edi.error(116, createContext(), name());
                }

                m_cursor.decrementCounter(m_edi.getStrictCounts());

                m_cursor.setRequired(false);

                if (m_edi.getBackmapping() || m_dialect.hasParserListener())
                {
                    m_segAddress = m_cursor.getSegmentAddress();
                }

                if (m_cursor.wasWildcard())
                {
                    m_dialect.notifyWildcardMatch();
                }

                if (callerAssumed)
                {
                    m_assumedState = SUCCEEDED_ASSUMED;
                }
                else
                {
                    succeed(xw);
                }

                // Strip the suffix to obtain the name, as needed
                if (m_name == null || m_name.length() == 0)
                {
                    final int dash = m_nameAndSuffix.indexOf('-');
                    if (dash > -1)
                    {
                        m_name = m_nameAndSuffix.substring(0, dash);
                    }
                    else
                    {
                        m_name = m_nameAndSuffix;
                    }
                }

                return m_nameAndSuffix;
            }
        }
    }

// ==================================================
//  PRIVATE: Check clauses
// ==================================================


    /**
     * Tests a clause of the form pos:value or pos.sub:value (several values
     * separated by ';') against the value of the token at that address.
     */
    private boolean processClause(final String s)
    {
        // Parses "pos:value", "pos.sub:value" or "pos:v1;v2;...". A dot after the colon belongs to
        // the value, so it is ignored. For example, "2.1:AB;CD" tests component 1 of element 2
        // against "AB" and "CD".
        final int colon = s.indexOf(':');
        int dot = s.indexOf('.');
        final int semi = s.indexOf(';', colon);

        if (dot > colon)
        {
            dot = -1;
        }

        final int pos = Numbers.toInteger(10, s, 0, dot == -1 ? colon : dot);
        final int sub = dot == -1 ? 0 : Numbers.toInteger(10, s, dot + 1, colon - dot - 1);

        // A missing token gives null, which never equals a value, so the clause fails.
        final String item = getTokenValue(new StandardAddress(pos, sub, 1));
        if (semi == -1)
        {
            return s.substring(colon + 1).equals(item);
        }

        final String[] rvalue = Str.split(s.substring(colon + 1), ';');
        for (int i = 0; i < rvalue.length; ++i)
        {
            if (rvalue[i].equals(item))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a segment that does not fit the expected position,
     * with suggestions of the segments that were possible.
     */
    private void failWithSuggestions(final XWriter xw) throws ConverterException
    {

        // The snapshot is restored before reporting, so the cursor stays where it was before this
        // segment was tried.
        m_cursor.restoreSnapshot();

        final CharSequence maybe = m_cursor.getMaybe(m_dialect);

        final EDIContext ctx = createContext();

        if (maybe == null)
        {
            if (_hl7)
            {
                m_edi.warning(36, ctx);
            }
            else
            {
                m_edi.error(36, ctx);
            }
        }
        else
        {
            if (_hl7)
            {
                m_edi.warning(9, ctx, maybe.toString(), null, null, null, null);
            }
            else
            {
                m_edi.error(9, ctx, maybe.toString(), null, null, null, null);
            }
        }
    }

    private void failMissingMandatory(final XWriter xw) throws ConverterException
    {
        final String expected = m_dialect.getExternalSegname(m_cursor.getStepSegmentName(false));

        final StrBuilder backmap = m_cursor.getSegmentAddress();

        String isTrigger = null;
        // Each trailing ".00" is trimmed, and its presence marks the missing item as a trigger.
        // For example, "2.00.00" becomes "2".
        while (backmap.endsWith(".00"))
        {
            isTrigger = "trigger";
            backmap.setLength(backmap.length() - 3);
        }

        m_cursor.restoreSnapshot();
        m_edi.error(3, createContext(), expected, null, null, isTrigger, backmap.toString());
    }

    private void succeed(final XWriter xw) throws Exception
    {
        // Queued loop tags are written only when there is an XML writer; on EDI output or in an
        // assumed pass they are dropped.
        if (m_cursor.getTagCount() > 0)
        {
            if (xw == null)
            {
                m_cursor.clearTagQueue();
            }
            else
            {
                m_cursor.emitTagQueue(xw, m_edi.getNameTable(), this);
            }
        }

        m_cursor.setContextRequired();
        m_cursor.endMatching();
    }

    /**
     * Close off XML-related elements started during building the segment
     * @exception Exception On XML I/O error.
     */
    protected void cleanup(final XWriter xw) throws Exception
    {
        if (xw != null)
        {
            // m_defer closes one extra element left open; writeEDI clears it before calling
            // cleanup(null), so it only takes effect on XML output.
            if (m_defer)
            {
                xw.endElement();
            }
            if (m_dialect.extractMessageNameFromEndSegment(this) != null)
            {
                xw.endElement();
            }

            m_dialect.doEndWrappers(xw);
        }

        // Done for both EDI and XML output, so the next segment starts matching from a fresh
        // message.
        if (m_dialect.isReset(m_name))
        {
            m_cursor.reset(m_dialect);
        }
    }

    /**
     * Autofill fields as dialect-specified.
     * @param isEDIOutput true if we are generating EDI (writeEDI); false if we are generating XML (writeXML).
     * @exception IOException On error
     */
    protected void autofill(final boolean isEDIOutput) throws IOException
    {
        m_dialect.autofill(this, isEDIOutput);
    }

    /**
     * Validates the segment; the logic belongs to the Dialect.
     *
     * @exception ConverterException On validation error
     */
    protected void validate() throws ConverterException
    {
        m_dialect.validate(this);
    }

    /**
     * Routes the segment to the Dialect's listeners.
     * @exception Exception Thrown by a listener
     */
    protected void trigger() throws Exception
    {
        m_dialect.listenerRouter(this);
    }

    protected void escape(final String child, final StrBuilder buffer, final StandardContext standardContext) throws ConverterException
    {
        final char segment = m_symbol.peekSegment();
        final char element = m_symbol.peekElement();
        final char component = m_symbol.peekComponent();
        char release = m_symbol.peekRelease();
        final char repeat = m_symbol.peekRepeat();
        final char tertiary = m_symbol.peekTertiary();
        final char following = m_symbol.peekFollowing();
        final char continued = m_symbol.peekContinued();

        for (int i = 0; i < child.length(); ++i)
        {
            final char c = child.charAt(i);

            if (c == segment)
            {
                // A segment terminator is escaped only when it is the last character, when there
                // is no continuation character, or when a continuation character follows it.
                if (i == child.length() - 1 || continued == '\uffff' || continued == child.charAt(i + 1))
                {
                    release = checkForRelease(release, c);
                    buffer.append(release);
                }
            }
            else if (c == element || c == component || c == release || c == repeat
                    || c == tertiary || c == following || c == continued)
            {
                release = checkForRelease(release, c);
                buffer.append(release);
            }

            buffer.append(c);
        }
    }

    protected char checkForRelease(final char releaseChar, final char received) throws ConverterException
    {
        if (releaseChar != '\uffff')
        {
            // Already set
            return releaseChar;
        }

        return m_symbol.charRelease();
    }

    // ==================================================
    //  Metadata-related methods.
    // ==================================================

    protected void startSegmentElement(final XWriter xw, final String name, final String longname) throws Exception
    {
        final String tag;
        if ((tag = m_edi.doRename(name)) != null)
        {
            xw.startElement(tag);
            xw.attribute("tag", m_dialect.tag(name, null));
        }
        else
        {
            xw.startElement(m_dialect.tag(name, longname));
        }
    }

    /**
     * Called during writing XML only.
     *
     * <p>Starts the group element, renamed if so remapped, and writes the
     * description either as a comment or as part of a long tag.
     *
     * @param xw Output element parameter.
     */
    void startGroupElement(final XWriter xw, final String seg, final int suffix, final String desc, final StrBuilder bmap) throws Exception
    {
        String tag;

        final String remapped[] = getEDI().getRemappedGroupTag(m_dialect, m_dialect.getMessageType(), seg, suffix);

        // Without a remap, the description is written as a comment only when long segment names
        // are off. With a remap, it is written only when a comment mode is on.
        boolean nd = m_edi.getCommentLong() || m_edi.getCommentShort();

        if (remapped[1] != null)
        {
            tag = remapped[0];
            xw.startElement(tag);
            xw.attribute("tag", m_dialect.tag(seg, null));
        }
        else
        {
            tag = m_dialect.tag(remapped[0], m_edi.getSegmentLong() ? desc : null);
            xw.startElement(tag);
            nd = !m_edi.getSegmentLong();
        }

        if (bmap != null)
        {
            writeSpecialBackmappingAttribute(xw, bmap);
        }

        if (desc != null && nd)
        {
            xw.comment(desc);
        }
    }

    void endGroupElement(final XWriter xw) throws Exception
    {
        xw.endElement();
    }

    protected void writeElementText(final XWriter xw, final Token token) throws Exception
    {
        if (token == null)
        {
            return;
        }

        // Decode location 3 writes the decode as element text instead of the value. Value location
        // 3 writes the value as text, and decode location 1 adds the decode as a comment.
        if (m_decodeLocation == 3)
        {
            final String s = token.getComment();
            if (s != null)
            {
                xw.characters(s);
            }
        }
        else
        {
            if (m_valueLocation == 3)
            {
                final String s = token.getValue();
                if (s != null)
                {
                    xw.characters(s);
                }
            }
            if (m_decodeLocation == 1)
            {
                final String s = token.getComment();
                if (s != null)
                {
                    xw.comment(s);
                }
            }
        }
    }

    /** @param xw The XML output.
     *  @param addr The address of the element.
     *  @param offset The offset within the segment; negative values are written as zero.
     * @exception Exception On I/O error
     */
    protected void writeBackmappingAttributes(final XWriter xw, final Address addr, final int offset) throws Exception
    {
        final StrBuilder buf = new StrBuilder();

        appendBackmapValue(buf, addr);
        xw.attribute("X_", buf.toString());
        buf.setLength(0);

        buf.appendHex(m_segNum);
        buf.append(' ');
        // A negative offset is written as zero.
        buf.appendHex(offset < 0 ? 0 : offset);
        xw.attribute("S_", buf.toString());
    }

    public void appendBackmapValue(final StrBuilder buf, final BackmapContext context)
    {
        if (context.hasTokenAddress()) {
            appendBackmapValue(buf, context.getAddress());
        }
    }

    private void appendBackmapValue(final StrBuilder buf, final Address addr)
    {
        if (m_msgAddress != null)
        {
            buf.append(m_msgAddress);
        }
        buf.append(BACKMAP_SEP);

        // With a wildcard match, only position 0 gets the segment address; element addresses leave
        // it out.
        if (m_segAddress != null && (addr.getPos() == 0 || !m_cursor.wasWildcard()))
        {
            buf.append(m_segAddress);
        }

        buf.append(BACKMAP_SEP);
        buf.append(m_name);
        buf.append(BACKMAP_SEP);

        // Each position part is capped at 255. For example, position 300 is written as if it were
        // 255.
        buf.appendHex(Math.min(255, addr.getPos()));
        buf.appendHex(Math.min(255, addr.getSub()));
        buf.appendHex(Math.min(255, addr.getTri()));
    }

    protected void writeValueAttribute(final XWriter xw, final Token token) throws Exception
    {
        if (token == null)
        {
            return;
        }

        if (m_decodeLocation == 2)
        {
            final String s = token.getComment();
            if (s != null)
            {
                xw.attribute("decode", s);
            }
        }
        // Value location 2 always writes a value attribute, empty when the token has no value.
        if (m_valueLocation == 2)
        {
            String s = token.getValue();
            if (s == null)
            {
                s = "";
            }
            xw.attribute("value", s);
        }
    }

    /**
     * Writes the backmapping attributes of a group or message element.
     *
     * @param groupAddress The group address, or null, for none.
     */
    void writeSpecialBackmappingAttribute(final XWriter xw, final StrBuilder groupAddress) throws Exception
    {
        final StrBuilder buf = new StrBuilder();

        if (m_msgAddress != null)
        {
            buf.append(m_msgAddress);
        }
        buf.append(BACKMAP_SEP);

        if (groupAddress != null)
        {
            buf.append(groupAddress);
        }
        buf.append(BACKMAP_SEP).append(BACKMAP_SEP);

        xw.attribute("X_", buf.toString());
        buf.setLength(0);

        buf.appendHex(m_segNum);
        buf.append(' ');
        // Group and message elements have no offset, so "00" is written instead.
        buf.append("00");

        xw.attribute("S_", buf.toString());
    }

    /** Emits "X_" and "S_" without a group address. */
    protected void writeBackmappingAttributes(final XWriter xw) throws Exception
    {
        writeSpecialBackmappingAttribute(xw, null);
    }

    // ==================================================
    //  Static member class UnparsedSegment derives from Segment
    // ==================================================

    /**
     * A segment that is kept as its raw buffer and produces no output.
     */
    public static class UnparsedSegment extends Segment
    {
        public UnparsedSegment(final Dialect adial, final StrBuilder buffer, final String aname, final int sequence, final int lineNum) throws ConverterException
        {
            super(adial, aname, buffer, sequence, lineNum);
        }

        /**
         * Overrides the base init, so the raw buffer is kept and not tokenized.
         */
        protected
        void init(final Dialect adial, final String aname, final StrBuilder buffer, final int sequence, final int lineNum, final boolean stage)
        {
            setBuffer(buffer);
            setSegNum(sequence);
            setLineNum(lineNum);
            setName(aname);
        }

        public StrBuilder getSegAddress()
        {
            return null;
        }

        protected Token createEnclosingToken(final StrBuilder segment, final Address address)
        {
            return null;
        }

        public void appendBackmapValue(final StrBuilder buf, final EDIContext context)
        {
        }

        protected DataBuffer generateEDI() throws Exception
        {
            return new StrBuilder();
        }

        public void generateXML(final XWriter xw, final boolean segmentOnly, final boolean addSuffix) {}

        protected void mandatory(final boolean isEDIOutput) throws IOException {}
        protected void constraint() throws IOException {}
        protected void reorganize(final boolean isEDIOutput) throws IOException {}

        // ==================================================

        public String elementNameForError(final EDIContext context)
        {
            return null;
        }

        public EDIContext createContext(final Address address)
        {
            return createContext();
        }

        /**
         * An unparsed segment keeps only its raw buffer, so it is never fed back through the
         * parser.
         */
        public boolean isReparseable()
        {
            return false;
        }
    }
}
