package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.Constraints;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;

/**
 * Segment of the CARGO dialect. Each line of a segment may hold at most 69
 * characters. The CDX segment is handled specially: its 708 field may be
 * shortened so that the line fits.
 */
public class CargoSegment extends Segment
{

    /**
     * Cast once at construction; the token tree must be a CargoTokenTree for this segment type.
     */
    CargoTokenTree m_segment = (CargoTokenTree) m_tokenTree;

    public CargoSegment (Dialect dialect, String name, int segNum) throws ConverterException
    {
        super(dialect, name, segNum);
    }

    public CargoSegment (Dialect dialect, String name, StrBuilder buf, int segNum, int lineNum) throws ConverterException
    {
        super(dialect, name, buf, segNum, lineNum);
    }
    
    /**
     * No enclosing token is used.
     */
    @Override
    protected Token createEnclosingToken(StrBuilder buf, Address addr)
    {
        return null;
    }

    @Override
    public EDIContext createContext ()
    {
        return new CargoContext(this);
    }

    @Override
    public String elementNameForError (EDIContext ctx)
    {
        return null;
    }

    @Override
    public EDIContext createContext (Address addr)
    {
        return new CargoContext(this, addr);
    }

    String table (Runtype rt, String val) throws IOException
    {
        // Only string results are returned.
        Object ret = m_dialect.decodeValue(rt.code(), val);
        // Non-string decoded values are reported as null.
        return ret instanceof String ? (String)ret : null;
    }

    @Override
    protected void reorganize (boolean writeToEDI) throws IOException
    {
    }
    @Override
    protected void mandatory (boolean writeToEDI) throws IOException
    {
    }
    @Override
    protected void constraint () throws IOException
    {
        Constraints.constraint(this);
    }

    class CDX {
        int pos;
        int sub;
        int offset = -1;
        int length;
    }

    /**
     * Generates a new EDI string into a buffer that can be written to the
     * output stream.
     */
    @Override
    protected DataBuffer generateEDI () throws IOException
    {
        StrBuilder buf = new StrBuilder(200);
        CDX cdx = null;
        // Only CDX segments track the 708 field so that an overlong line can be shortened.
        if (this.name().startsWith("CDX")) {
            cdx = new CDX();
        }
        int length = 0;
        Iterator<Object> it = m_segment.getIterator();
        while (it.hasNext())
        {
            Token tok = (Token)it.next();
            Runtype rt = null;
            // Once the 708 field is found its offset is kept, so later tokens no longer look it
            // up.
            if (cdx != null && cdx.offset == -1) {
                cdx.pos = tok.getAddress().getPos();
                cdx.sub = tok.getAddress().getSub();
                rt = cdx.sub == 0 ? m_struct.get(cdx.pos) : m_struct.get(cdx.pos, cdx.sub);
                // The buffer offset where the 708 value starts, used to delete characters from its
                // end.
                if (rt.code().equals("708")) {
                    cdx.offset = buf.length();
                } else {
                    rt = null;
                }
            }
            String value = tok.getValue();
            // A CRLF token ends a line; the line just finished is checked before the count
            // restarts.
            if (value.equals("\r\n")) {
                // Pass the CDX information into the length checker.
                checkSegmentLength(length, cdx, buf);
                length = 0;
                buf.append("\r\n");
            } else {
                length += value.length();
                // If we found the code field, get its length in the context
                // of this new token.
                if (rt != null) {
                    // Only set for the token that is the 708 field itself.
                    cdx.length = value.length();
                }
                buf.append(value);
            }
        }
        // Check the last line as well.
        checkSegmentLength(length, cdx, buf);
        // Make sure the segment ends with CRLF.
        if (!buf.endsWith("\r\n"))
            buf.append("\r\n");
        return buf;
    }

    private void checkSegmentLength(int length, CDX cdx, StrBuilder buf) throws ConverterException {
        // Lines of up to 69 characters pass unchanged.
        if (length <= CARGO.MAXIMUM_SEGMENT_SIZE) {
            return;
        }
        // Last chance, we may be looking at a CDX segment.
        if (cdx != null && cdx.offset >= 0 && cdx.offset >= buf.length() - length) {
            // Shorten the 708 field by up to two characters so the line fits.
            int back = 1;
            // Removes the last character of the 708 value, then the one before it, so at most two
            // characters are dropped.
            if (cdx.length > 0) {
                buf.deleteCharAt(cdx.offset + cdx.length - back);
                length--; back++;
            }
            if (length > CARGO.MAXIMUM_SEGMENT_SIZE && cdx.length >= back) {
                buf.deleteCharAt(cdx.offset + cdx.length - back);
                length--; back++;
            }
            // Succeeds only when the shortened line is exactly 69; a line still longer falls
            // through to the error.
            if (length == CARGO.MAXIMUM_SEGMENT_SIZE) {
                return;
            }
        }
        // Else we have a problem.
        m_edi.error(117, new CargoContext(this), m_dialect.getName(),
                    "" + CARGO.MAXIMUM_SEGMENT_SIZE, name(), "" + length);
    }

    /*
     **************** XML functions ****************
     */

    /**
     * Converts a segment's name into its XML format.
     */
    public String getExternalSegname ()
    {
        // Without a dialect the internal name is used.
        return m_dialect == null ? m_name : ((CARGO)m_dialect).getExternalSegname(m_name);
    }

    /**
     * CARGO needs its own treatment for splitting up the segment so we completely override
     * the base class's low-level functionality.
     */
    @Override
    public void generateXML (XWriter xw, boolean segmentOnly, boolean useLoopSuffix) throws Exception
    {
        String segname = getExternalSegname();
        startSegmentXML(xw, segname, segmentOnly, useLoopSuffix);     // opens the segment tag

        // Then write all the elements in data order.
        Iterator<Object> it = ((CargoTokenTree) getTokenTree()).getIterator();
        while (it.hasNext()) {
            Object mark = it.next();
            if (mark instanceof Token) {
                TokenImpl tok = (TokenImpl)mark;
                // Literals are not written to XML.
                CargoRuntype rt = (CargoRuntype)tok.getRuntype();
                // Literals such as CRLF are layout only and have no XML element.
                if (rt != null && rt.isLiteral()) {
                   continue;
                }
                startElement(xw, segname, tok.getRuntype());
                if (m_dobackmapping) {
                    writeBackmappingAttributes(xw, tok.getBackmapAddress(), tok.getOffset());
                }
                writeValueAttribute(xw, tok);
                writeFieldComment(xw, tok.getRuntype(), false);
                writeElementText(xw, tok);
                xw.endElement();
            } else if (mark instanceof CargoTokenizer.PushNode) {
                CargoTokenizer.PushNode pn = (CargoTokenizer.PushNode)mark;
                startElement(xw, segname, pn.getRuntype());
            } else if (mark instanceof CargoTokenizer.PopNode) {
                xw.endElement();
            }
        }
     // Then close the segment tag.
        xw.endElement();
    }

    /**
     * Opens the element for a runtype, using the renamed tag if one is configured.
     */
    protected void startElement (XWriter xw, String segname, Runtype rt) throws Exception
    {
        segname = rt.composeTag(segname);
        String descr = null;
        if (m_edi.getElementLong())
            descr = rt.desc();
        String element;
        // A configured rename becomes the element name, and the composed tag moves to a "tag"
        // attribute.
        if ((element = m_edi.doRename(segname)) != null) {
            xw.startElement(element);
            xw.attribute("tag", m_dialect.tag(segname, descr));
        } else {
            xw.startElement(m_dialect.tag(segname, descr));
        }
    }

    @Override
    public TokenImpl setTokenValue (Address addr, String value) throws ConverterException
    {
        // XML addresses carry XML indexes, not structure positions, so the runtype is found by XML
        // index.
        Runtype rt = m_struct.childWithXmlIndex(addr.getPos());
        if (addr.getSub() != 0)
            rt = rt.childWithXmlIndex(addr.getSub());
        TokenImpl tok = new TokenImpl(rt, value, 0, 0);
        tok.setBackmapAddr(CargoAddress.P0);
        m_segment.newEDIToken(tok);
        // The new token is added to the token tree; no token is returned to the caller.
        return null;
    }

    public void appendBackmapValue (StrBuilder val, EDIContext ctx)
    {
    }

}
