package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Extract raw segments from an input buffer, using the symbol characters already
 * set up in the EDI object.
 */
public class GenericSegmenter extends SegmenterBase
{

  /**
   * Dialect flags are refreshed by setDialect; m_eaten holds -1 until a line break is dropped
   * inside a segment, then the first dropped CR or LF.
   */
  protected boolean x12; protected boolean edifact; protected boolean hl7; protected boolean m_clean; protected int m_eaten; protected String m_whiteSpace;

  /**
   * Ctor.
   * 
   * @param edi EDI object, for symbol table and error reporting
   * @param inBuffer buffer we're to parse
   */
  public GenericSegmenter(EDI edi, UnoBuffer inBuffer)
    {
    m_edi = edi;
    m_inBuffer = inBuffer;
    m_clean = edi.getClean();
    // In clean mode NUL counts as leading whitespace too, so NUL padding before a segment is
    // skipped along with blanks and line breaks.
    if (m_clean) m_whiteSpace = " \011\015\012"+((char)0);
    else m_whiteSpace = " \011\015\012";
    }//end regular ctor


  /**
   * Returns the first CR or LF dropped from the last segment, or -1 if none was; it is reset at
   * the start of each getSegment call.
   */
  public int getEatenEolLately()
    {
    return m_eaten;
    }//end getEatenEolLately

  /**
   * Set the current dialect outside the parsing loop.
   * @param dialect the corresponding Dialect object
   */
  public void setDialect(Dialect dialect)
  	{
    m_dialect = dialect;
    x12      = m_dialect instanceof X12;
    edifact  = m_dialect instanceof EDIFACT;
    hl7      = m_dialect instanceof HL7;
  	}//end setDialect

  /**
   * Get next segment's worth of text from the buffer.
   * The segment text is returned through the SegWrapper, together with the
   * segment name. If no new segment is found in the input buffer, null is
   * returned.
   * 
   * @param ix current segment number, for error reporting
   * @return segment wrapper, or null if EOF reached
   */
  public SegWrapper getSegment(int ix) throws IOException
    {
    char c;
    int peek;
    // No end of line has been eaten yet
    m_eaten = -1;
    // Strip leading whitespace
    stripLeadingCharacters();
    // Only peeks here; getSegName and the loop below decide how much input is consumed.
    peek = m_inBuffer.peekChar(0);
    if (peek == -1) return null;
    // Prepare to collect the segment text up to the segment terminator
    StrBuilder sb = new StrBuilder();
    String sig = getSegName();
    SegWrapper segw = new SegWrapper(m_edi, sb, sig, ix);
    // The first segment is never resniffed; later segments may let the dialect adjust to the
    // signature just read.
    if (ix>1 && m_edi.getDialect()!=null)
        m_edi.getDialect().resniff(sig,m_inBuffer,m_edi);
    // We have a signature
    if (sig.equals("UNA"))
      {
    	// UNA always carries exactly nine characters after the tag, taken raw because they define
    	// the delimiters themselves; no terminator is searched for.
    	for (int k=0; k<9; ++k)
    	  {
	    peek = m_inBuffer.read();
	    if (peek==-1) break;
	    sb.append((char)peek);
	  }//end loop
      return segw;
      }//end if
    // We seem to have some segment intended to be within a dialect bounds,
    // so go look for that terminator. It is extremely important to note that
    // no repetition or component characters are looked for here; they are
    // payload if seen in this context.
    Symbol sym     = m_edi.getSymbol();
    char   eos     = sym.peekSegment();
    char   eod     = sym.peekElement();
    char   subEle  = sym.peekComponent();
    char   esc     = sym.peekRelease();
    char   decimal = sym.peekDecimal();
    char   rep     = sym.peekRepeat();
    char   tercom  = sym.peekTertiary();
    char   follow  = sym.peekFollowing();
    boolean inEsc = false;
    // unk stays true until the first element delimiter; before that, bare line breaks are treated
    // as formatting and dropped.
    boolean unk=true;
    // k is a look-ahead offset; nothing is consumed until the segment end is known, then k
    // characters go at once.
    int k=0;
u2:
    while ((peek=m_inBuffer.peekChar(k))!=-1)
      {
      c = (char)peek;
      boolean miscChar = false;
      // A character is "misc" only when it matches none of the active delimiters, so a CR or LF
      // used as a delimiter is never dropped here.
      if (eos!=c&&eod!=c&&subEle!=c&&esc!=c&&decimal!=c&&rep!=c&&tercom!=c&&follow!=c) miscChar=true;
      // For non-HL7 input, a CR directly before LF is skipped and the LF is handled on the next
      // pass; a CR at end of input ends the segment.
      if (c == 0x0d && !hl7 && miscChar)
        {
        if (m_inBuffer.peekChar(k+1)==0x0a)
        	  {
        	  // if we were to eliminate this one, record the pre-existing
        	  // EOS terminator, which will not be lost anyway
        	  if (m_clean && sb.length()>0) m_eaten = 0x0d;
        	  ++k;
                continue u2;
                }//end if crlf
        if (m_inBuffer.peekChar(k+1)==-1) break u2;
        }//end cr
      // HL7 segments end with CR; a lone LF is mapped to CR so it terminates the segment, or is
      // skipped if nothing has been collected yet.
      if (c == 0x0a && hl7)
      	{
      	if (sb.length()==0) {++k; continue u2;}
      	c = 0x0d;
      	}//end if hl7 eol
      else if (!inEsc && (unk||m_clean)
      		&& (c == 0x0d || c == 0x0a)
      		&& !hl7 && miscChar)
        {
        // if we were to eliminate this one, record the pre-existing
      	// EOS terminator, which will not be lost anyway
      	if (m_clean && sb.length()>0 && m_eaten==-1) m_eaten = c;
      	++k;
        continue u2;
        }//end eol under eos unknown or clean mode
      else if ((!inEsc && 0==(int)c && m_clean))
      	{
      	++k;
      	continue u2;
      	}//end NUL under clean mode
      else if (sb.length()==0&&(c==0x20||c==0x09))
      	{
      	++k;
      	continue u2;
      	}//end white space before any content
      // The release character is kept with the escaped character so later element splitting can
      // still tell it apart from a delimiter.
      if (inEsc)
	{
	// This character is escaped; keep the release character with it
        inEsc = false;
        sb.append(sym.charRelease());
        sb.append((char)c);
        }//end escape
      else if (c==esc && !hl7)
        {
        // we see the escape; turn on and keep moving
        inEsc = true;
        }//end next char escape
      else if (c == eos)
        {
        // end of segment
        ++k;
        // Only HL7 looks past the terminator; other dialects stop at the first unescaped
        // terminator.
        if (!hl7) break u2;
        int j;
        // j is advanced past whitespace after the terminator to peek at the next segment tag
        // without consuming it.
        for(j=k;m_whiteSpace.indexOf(m_inBuffer.peekChar(j+1))>=0;++j);
        // An empty ADD segment (tag followed directly by the terminator) must be followed by a DSC
        // segment; otherwise E35 is reported but parsing continues.
        if (m_inBuffer.matches("ADD",j)&&m_inBuffer.peekChar(j+3)==eos)
          {
          // an ADD segment follows; it must be continued by a DSC segment
          for(j+=4;m_whiteSpace.indexOf(m_inBuffer.peekChar(j+1))>=0;++j);
          if (m_inBuffer.matches("DSC",j)&&m_inBuffer.peekChar(j+3)==eod)
            {
            // accepted
            } 
          else
            {
            m_edi.error(Erc.E35,new EDIContext(segw, m_dialect));
            } //end if... else...
          } //end if...
        break u2;
        } //end eos
      else if (c == eod)
        {
        // element delimiter: the segment is no longer in its unknown state
        sb.append((char)c);
        unk=false;
        }//end in highfield
      else if (c == 0x0d || c == 0x0a)
        {
        // With an EDI object, embedded line breaks are normalized to a single LF.
        if (m_edi == null) 
          {
          sb.append((char)c);
          }
          else 
          {
          sb.append('\n');
          }//end if no edi
        }//end linebreak
      else sb.append((char)c);
      ++k;
      } //end loop
    // The terminator is included in k, so it is consumed but never appended to the segment text.
    m_inBuffer.consume(k);
    return segw;
    }//end getSegment

  }//end class
