/*
 * Cuts the next record out of a flat input buffer by trying the GENERIC dialect's segment
 * definitions in iterator order and taking the first one whose pattern matches, or the first one
 * that has no pattern. A fixed-layout candidate (layout starting with F) tests a window of peeked
 * characters of its declared width. Any other candidate tests one line, read up to the terminator
 * or the end-of-line string; that line is read once per call and shared by every candidate. Input
 * is only peeked until a candidate is chosen, then the record and its line ending are consumed
 * together. The chosen name is kept so getSegName can report it.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.SegmenterBase;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericSegmenter extends SegmenterBase
{
    public
    GenericSegmenter ( EDI edi, UnoBuffer buffer )
    {
        m_edi = edi;
        m_inBuffer = buffer;
    }

//  ------------------------------------------------------------------------

    /**
    *   Segmenting is different
    */
    @Override
    protected String getSegName ( int segnum ) throws IOException
    {
        // The segment number is ignored: the name is whatever the last getSegment call chose, and
        // null when that call found no record.
        return m_currSegname;
    }

    public SegWrapper
    getSegment ( int segNum ) throws IOException
    {
        // With header testing on, segment 1 first reads segment 0 through a recursive call, so the
        // header line is consumed before data records are matched.
        if ( segNum == 1 && ((GENERIC)m_dialect).testHeaders() )
        {
            getSegment ( 0 );   // read the header segment first
        }

        // A non-null set of referenced segments skips every candidate outside it; a null set lets
        // all through.
        Set<String> refs = ((GENERIC)m_dialect).m_referencedSegments;
        initContext ( segNum );
        m_currSegname = null;

        String row = null;
        char[] cbf = null;
        int cbfLen = 0;
        String stv = null;
        // For AHM780, lines starting with SI are joined with the lines after them instead of
        // ending at the line break.
        boolean ahm780 = m_edi.getForcedDialect().equals("AHM780");

        if ( m_inBuffer.peekChar ( 0 ) == -1 ) return null;     // endoffile
        
        Iterator<String> t = m_dialect.getSegmentIteratorWithPatternFilter();
        int max = 0;
        String segment = null;
        String eols = m_edi.getEndOfLine();
        int eolc = 0;
        int stvEolc = 0;
        // The first accepted candidate wins; if the iterator runs out, segment ends as null and
        // nothing is consumed.
        while ( true )
        {
            if ( ! t.hasNext() )
            {
                segment = null;
                break;
            }
            segment = t.next();
            Pattern pattern;

            if ( refs != null && ! refs.contains ( segment ) )
            {
                continue;
            }
            pattern = m_dialect.getSegmentPattern ( segment );
            String layout = m_dialect.getSegmentLayout ( segment );
            
            

            // A record is recognised by starting with the segment name, e.g. candidate HDR builds
            // ^HDR.* and accepts HDR0042.
            if ( pattern == null && ! m_edi.hasSEFFlag ( "ND" ) &&
                                    ((GENERIC)m_dialect).hasMultipleSegmentsAllPatternless() )
            {
                pattern = Pattern.compile ( '^' + segment + ".*" );
            }
            
            if ( layout != null && layout.charAt ( 0 ) == 'F' )
            {
                eolc = 0;
                int size = Numbers.toInteger ( layout, 1 );
                max = Math.max ( max, size );

                // The window is refilled only for a wider layout; a narrower one reuses its front,
                // which is still the same unconsumed input. For example, F10 fills 10 characters,
                // F20 refills with 20, and a later F5 reuses them.
                if ( cbf == null || cbf.length < size )
                {
                    cbf = new char[ size ];
                    for ( int i = 0; i < size; i++ )
                    {
                        int c = m_inBuffer.peekChar ( i );
                        if ( c == -1 )
                        {
                            size = i;
                            break;
                        }
                        cbf[i] = ( char ) c;
                    }
                    cbfLen = size;
                }
                // Near the end of input a record can be shorter than its layout: F80 with 30
                // characters left gives a 30-character row, and with none left nothing is
                // returned.
                size = Math.min ( size, cbfLen );

                if ( size == 0 )
                {
                    return null;
                }

                if ( row == null || row.length () != size )
                {
                    row = new String ( cbf, 0, size );
                }
            }
            else
            {
                // The line and its line-ending length are cached in stv and stvEolc, so later
                // candidates compare the same text without peeking again.
                if ( stv == null )
                {
                    StrBuilder sb = new StrBuilder ();
                    for (;;)
                    {
                        int c = m_inBuffer.peekChar ( sb.length () );
                        // The terminator and end of input end the line without being included; an
                        // empty line means there is no record.
                        if ( c == -1 ||
                                c == m_dialect.getSymbol ().peekTerminate () )
                        {
                            if ( sb.length() > 0 )
                            {
                                break;
                            }
                            return null;
                        }

                        if ( c == eols.charAt(0) )
                        {
                            // Counts how many characters of the end-of-line string follow; only a
                            // full match ends the line, and eolc keeps its length so it is
                            // consumed with the record.
                            for (eolc = 0; eolc < eols.length() && c == eols.charAt(eolc); eolc++, c = m_inBuffer.peekChar ( sb.length() + eolc ) ) ;
                            if ( eolc == eols.length() )
                            {
                                // AHM780 - we will handle the SI lines
                                // by concatenating them
                                if ( ! ahm780 || ! sb.startsWith ( "SI" ) )
                                {
                                    break;
                                }
                                // The line break stays in the SI text and peeking continues after
                                // it; the joined text is normalised afterwards.
                                sb.append ( eols );
                                c = -1 ;    // not EOF, but don't add the char
                            }
                            else
                            {
                                // A partial line end is ordinary text; only its first character
                                // is taken here.
                                c = eols.charAt(0);
                                eolc = 0;
                            }
                        }

                        if ( c != -1 ) sb.append ( (char) c );
                    }

                    stv = sb.toString ();
                    stvEolc = eolc;
                    if ( ahm780 && stv.startsWith ( "SI" ) )
                    {
                        stv = Str.normalizeLines ( stv );
                    }
                }
                row = stv;
                eolc = stvEolc;
            }



            if ( pattern == null )
            {
                m_inBuffer.consume ( row.length () + eolc ); // consume segment
                break;
            }

            Matcher matcher = pattern.matcher ( row );
            if ( matcher.matches () )
            {
                m_inBuffer.consume ( row.length () + eolc ); // consume segment
                break;
            }
        }

        if ( segment == null )
        {
            return null;
        }

        m_currSegname = segment;

        SegWrapper sw = new SegWrapper ( m_edi, new StrBuilder ( row ), m_currSegname, m_currSegnum );

        return sw;
    }

    public int
    getEatenEolLately ()
    {
        // Always 0, since getSegment consumes each line ending together with its record.
        return 0;
    }

    @Override
    public void splitSegment ( String splitName, StrBuilder buffer )
    {
    }
}
