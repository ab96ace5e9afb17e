/*
 * Accepts every XWriter call and drops its output, keeping only an element nesting counter that
 * the two startElement overloads raise and that endElement, pop and leave lower or reset; size
 * reports that counter.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.XWriter;

import javax.xml.transform.Result;

/**
 * An XWriter implementation that ignores all of its output, keeping only
 * the element depth.
 */
public class XWriter2Null implements XWriter
{
    /**
     * Nesting depth only: raised by startElement, lowered by endElement, pop and leave;
     * every other call discards its output.
     */
    private int         m_depth = 0;

    public void flush() throws Exception {
    }

	public Result getUserResult() {
		// Always null, since setUserResult discards the result it is given.
		return null;
	}

	public int size() {
		// Reports depth, not output size: two startElement calls then one endElement give 1.
		return m_depth;
	}

	public void leave(int remain) throws Exception {
		// Sets the depth outright rather than subtracting: from depth 5, leave(2) gives 2 while
		// pop(2) gives 3.
		m_depth = remain;
	}

	public void pop(int pop) throws Exception {
		// Nothing stops this going below zero: pop(3) at depth 1 leaves -2.
		m_depth -= pop;
	}

	public void bom(boolean bom) {
	}

	public void dtd(String name, String publicId, String systemId) throws Exception {
	}

	public void encoding(String charset) throws Exception {
	}
	
	public void namespace( String prefix, String uri ) throws Exception {
	}

	public void nametable( XNameTable table ) {
	}

	public void setUserResult( Result result ) {
	}

	public void startElement( String uri, String localName, String qName )
	        throws Exception {
		m_depth++;
	}

	public void version( String version ) throws Exception {
	}

	public void characters( CharSequence text ) throws Exception {
	}

	public void characters( char[] text, int offset, int length )
	        throws Exception {
	}

	public void comment( String text ) throws Exception {
	}

	public void endElement() throws Exception {
		// An endElement at depth 0 leaves the counter at -1.
		m_depth--;
	}

	public void processingInstruction( String target, String data )
	        throws Exception {
	}

	public void attribute( String name, String value ) throws Exception {
	}

	public void indent( boolean mixed, int base, char pretty, String ln ) {
	}

	public void startElement( String name ) throws Exception {
		m_depth++;
	}

    public void notation(String name, String publicId, String systemId)
            throws Exception {
    }

    public void endStream() throws Exception {
    }
}
