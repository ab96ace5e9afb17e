/*
 * Splits the text of one generic segment into tokens and hands them one at a time to a
 * TokenReceiver. The segment's layout picks the method: R uses the capture groups of the segment
 * pattern, a layout starting with F cuts fixed widths, and anything else splits on the element
 * separator. Field definitions come from the dialect's Tree3 structure for the segment name. Each
 * method stops at the first token the receiver declines.
 */
package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GenericTokenizer implements Tokenizer
{
    private EDI m_edi;
    private GENERIC m_generic;
    
    public GenericTokenizer ( EDI edi, Dialect generic )
    {
        m_edi = edi;
        m_generic = ( GENERIC ) generic;
    }

    public void tokenize ( Segment sg, TokenReceiver receiver ) throws ConverterException
    {
        // When the dialect uses the closing pseudo-segment, that segment yields no tokens.
        if ( m_generic.useTheEnd() && sg.name().equals ( GENERIC.THE_END ) )
        {
            return;
        }

        String layout = m_generic.getSegmentLayout ( sg.name() );
        if ( "R".equals ( layout ) )
        {
            tokenizeRegexp ( sg, receiver );
        }
        else if ( layout != null && layout.startsWith ( "F" ) )
        {
            tokenizeFixed ( sg, receiver );
        }
        else
        {
            tokenizeDelimited ( sg, receiver );
        }
    }

    private void tokenizeRegexp ( Segment sg, TokenReceiver receiver ) throws ConverterException
    {
        Pattern pattern = m_generic.getSegmentPattern ( sg.name() );
        Matcher matcher = pattern.matcher ( sg.getBuffer() );
        Tree3 tree = m_generic.getStructure ( sg.name() );
        // A row that does not match the whole pattern yields no tokens. Group n feeds the field
        // defined at position n, with offsets taken from the match, and groups beyond the defined
        // fields are dropped.
        if ( matcher.matches() )
        {
            for ( int hit = 1; hit <= matcher.groupCount(); hit++ )
            {
                GenericRuntype rt = ( GenericRuntype ) tree.get ( hit );
                if ( rt == null ) break;
                Token token = new TokenImpl   (
                                                    rt,
                                                    matcher.group ( hit ),
                                                    matcher.start ( hit ),
                                                    matcher.end   ( hit )
                                                );
                if ( ! receiver.newEDIToken ( token ) ) break;
            }

        }
    }

    private void tokenizeFixed ( Segment sg, TokenReceiver receiver ) throws ConverterException
    {
        // With several patternless segments, each row begins with its segment name, as the
        // segmenter's ^name.* pattern requires.
        String prefix = ( m_generic.hasMultipleSegmentsAllPatternless() ) ? sg.name() : null;
        int offset = sg.getDataOffset();
        Tree3 tree = m_generic.getStructure ( sg.name() );

        // skip the segment name prefix unless the ND flag is set
        if ( prefix != null && ! m_edi.hasSEFFlag ( "ND" ) )
        {
            offset += prefix.length();
        }

        int pos = 1;
        // Fields are cut in tree order down to three levels, each leaf taking minimum()
        // characters. From offset 3 in a 10-character row, widths 5 and 4 give [3,8) and the
        // clamped [8,10), and any later fields yield nothing.
        for ( Runtype rtPos; (rtPos=tree.get(pos)) != null; pos++ )
        {
            if ( rtPos.isComplex() )
            {
                int sub = 1;
                for ( Runtype rtSub; (rtSub=rtPos.get(sub)) != null; sub++ )
                {
                    if ( rtSub.isComplex() )
                    {
                        int tri = 1;
                        for ( Runtype rtTri; (rtTri=rtSub.get(tri)) != null; tri++ )
                        {
                            // Complex entries at the third level are skipped and take no width.
                            if ( rtTri.isComplex() ) continue;
                            int end = offset+rtTri.minimum();
                            if ( end > sg.getBuffer().length() ) end = sg.getBuffer().length();
                            // Fields that would be empty, such as those past the row end, produce
                            // no token.
                            if ( offset < end )
                            {
                                Token token = new TokenImpl ( rtTri, sg.getBuffer().substring ( offset, end ), offset, end );
                                // A declined token ends the whole segment, as at the top level.
                                if ( ! receiver.newEDIToken ( token ) ) return;
                            }
                            offset = end;
                        }
                    }
                    else
                    {
                        int end = offset+rtSub.minimum();
                        if ( end > sg.getBuffer().length() ) end = sg.getBuffer().length();
                        if ( offset < end )
                        {
                            Token token = new TokenImpl ( rtSub, sg.getBuffer().substring ( offset, end ), offset, end );
                            if ( ! receiver.newEDIToken ( token ) ) return;
                        }
                        offset = end;
                    }
                }
            }
            else
            {
                int end = offset+rtPos.minimum();
                if ( end > sg.getBuffer().length() ) end = sg.getBuffer().length();
                if ( offset < end )
                {
                    Token token = new TokenImpl ( rtPos, sg.getBuffer().substring ( offset, end ), offset, end );
                    if ( ! receiver.newEDIToken ( token ) ) break;
                }
                offset = end;
            }
        }
    }

    private void tokenizeDelimited ( Segment sg, TokenReceiver receiver ) throws ConverterException
    {
        Symbol symbol = m_generic.getSymbol();
        String prefix = ( m_generic.hasMultipleSegmentsAllPatternless() ) ? sg.name() : null;
        Tree3 tree = m_generic.getStructure ( sg.name() );
        int ofs = 0;

        // skip the segment name prefix and its separator unless the ND flag is set
        if ( prefix != null && ! m_edi.hasSEFFlag ( "ND" ) )
        {
            // The +1 steps over the separator after the name: HDR*X*Y starts reading at offset 4.
            ofs += prefix.length()+1;
        }

        // Reading stops when the row is used up, so a trailing separator gives no empty last
        // field: A*B* with * yields only A and B. Fields beyond the structure are dropped.
        for ( int pos = 1; ofs < sg.getBuffer().length(); pos++ )
        {
            Runtype rt = tree.get ( pos );
            if ( rt == null ) break;

            ProtoType gbt = GENERIC.m_typemap.get(rt.type());

            // A positive width from the type wins. Otherwise a field whose minimum equals its
            // maximum, and is not -1, is read as exactly that many characters, separators
            // included; min 8 and max 8 always takes 8.
            int fixed = gbt.length();
            if ( fixed < 1 && rt.minimum() == rt.maximum() && rt.minimum() != -1 )
            {
                fixed = rt.minimum();
            }

            String value;
            if ( fixed <= 0 )
            {
                int end = ofs;
                int quote = -1;
                // Scans to the first element separator outside quotes. A release character skips
                // itself and the next character, even inside quotes, and a left quote stays open
                // until its matching right quote. Releases and quotes are kept in the value.
                for ( ; end < sg.getBuffer().length(); end++ )
                {
                    char c = sg.getBuffer().charAt ( end );
                    if ( c == symbol.peekRelease() )
                    {
                        end++;
                        continue;
                    }
                    if ( quote != -1 && symbol.isRightQuote ( (char) quote, c ) )
                    {
                        quote = -1;
                        continue;
                    }
                    if ( quote == -1 && symbol.isLeftQuote ( c ) )
                    {
                        quote = c;
                        continue;
                    }
                    if ( quote == -1 && c == symbol.charElement() ) break;
                }
                value = sg.getBuffer().substring ( ofs, end );
            }
            else
            {
                // Fixed widths are clamped to the row end, so a short last field is taken as it
                // is.
                int end = ofs+fixed;
                if ( end > sg.getBuffer().length() ) end = sg.getBuffer().length();
                value = sg.getBuffer().substring ( ofs, end );
            }

            Token token = new TokenImpl ( new GenericAddress ( rt, 1, 0, 0 ), value, ofs, ofs+value.length() );
            if ( ! receiver.newEDIToken ( token ) ) break;

            ofs += value.length();
            // skip the element separator, if there is one
            if ( symbol.peekElement() != '\uffff' )
            {
                ofs++;
            }
        }
    }
}
