/*
 * Base for segment readers that peek at an UnoBuffer. It reads segment names, skips filler before
 * a segment, and builds an EDIContext from the current name, number and offset. Subclasses fill
 * the buffer and position fields, and splitSegment throws here.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public abstract class SegmenterBase implements Segmenter, IContextProvider {
	public SegmenterBase() {
		initContext(1);				
	}

	public void splitSegment(String splitName, StrBuilder buffer)
			throws ConverterException {
		throw new InternalConverterError("SegmenterBase.splitSegment is not implemented");
	}

	protected String getSegName(int segnum) throws IOException {
		StrBuilder sb = new StrBuilder();
		// Looks at no more than 100 characters and skips strip characters even inside a name,
		// stopping at the first other character, so " ISA*" gives "ISA".
		for (int i = 0; i < 100; i++) {
			int c = m_inBuffer.peekChar(i);
			if (m_stripSpace.indexOf(c) < 0) {
				if (isSegmentNameChar(c))
					sb.append((char)c);
				else
					break;
			}
		}
		return sb.toString();
	}

	protected boolean isSegmentNameChar(int c) {
		if (c >= '0' && c <= '9')
			return true;
		if (c >= 'A' && c <= 'Z')
			return true;
		return false;
	}

	protected void stripLeadingCharacters() throws IOException {
		// Unlike m_stripSpace, this set leaves tabs alone but also skips 0x1A.
		while (" \n\r\032\0".indexOf(m_inBuffer.peekChar(0)) >= 0)
			m_inBuffer.read();
	}

	public void setDialect(Dialect dialect) {
		m_dialect = dialect;
	}

	public EDIContext getContext() {
		// The dialect comes from m_edi, not from m_dialect. The offset is set only when m_inLoc is
		// not negative, and initContext sets it to -1.
		EDIContext context = new EDIContext(m_currSegname, m_edi.getDialect(), m_currSegnum);
		if (m_inLoc >= 0)
			context.setOffset(m_inLoc);
		return context;
	}

	protected void initContext(int segnum) {
		m_currSegnum = segnum;
		m_currSegname = "";
		m_inLoc = -1;		
	}

	protected EDI m_edi;
	protected Dialect m_dialect;
	protected UnoBuffer m_inBuffer;
	protected String m_stripSpace = " \t\r\n" + (char)0;
	protected int m_currSegnum;
	protected String m_currSegname;
	protected int m_inLoc;

}
