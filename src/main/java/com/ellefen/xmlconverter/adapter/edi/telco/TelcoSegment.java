/*
 * Converts one telco segment between its token tree and either EDI text or XML. generateEDI walks
 * the segment structure in m_struct by position, sub-field and third level, and pulls each value
 * from the token tree; generateXML walks the token tree itself and writes nested elements, with
 * startElement choosing each tag. mandatory visits every field the structure requires or the tree
 * holds and passes each leaf to simple, which type-checks it, decodes it through table and writes
 * the result back into the tree. table retries lookups with leading zeros stripped or added, and
 * uses the m_padding field to silence errors while a padded value is tried.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.MapCode;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.DataBuffer;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Fields are addressed by TelcoAddress with up to five parts: position, position repetition,
 * sub-field, sub-field repetition and third-level field.
 */
class TelcoSegment extends Segment {

    //-------------------------------------------------------------------------
    //                                                     Methods:Constructors
    //-------------------------------------------------------------------------

    /** new flat segment, name only - probably creation of an empty segment **/
    public TelcoSegment( Dialect dialect, String segname, int segnum )
            throws ConverterException {
        // No buffer and a rough record number of 0 are passed, so the segment starts from its name
        // and number only.
        super( dialect, segname, null, segnum, 0 );
    }

    /** new segment built from the contents of a buffer **/
    public TelcoSegment( Dialect dialect, String segname,
                  StrBuilder buffer, int segnum,
                  int posRoughRecnum )
            throws ConverterException {

        super( dialect, segname, buffer, segnum, posRoughRecnum );
    }

    //-------------------------------------------------------------------------
    //                                                      Methods: Generation
    //-------------------------------------------------------------------------

    protected DataBuffer generateEDI() throws IOException {

        StrBuilder sb = new StrBuilder( 200 );
        // The cast gives access to the repeat overloads that count occurrences at the position and
        // sub-field levels.
        TelcoTokenTree tree = (TelcoTokenTree) m_tokenTree;

        // BXX carries no fields, so its whole EDI form is the single end-of-text character;
        // TelcoSegmenter.getSegment produces this name for a bare end-of-text in the input.
        if ( m_name.equals( "BXX" ) ) {
            sb.append( TELCO.END_OF_TEXT );
        } else if ( TELCO.isFixedWidth( m_name ) ) {

            // Fixed-width fields are joined with no separators or codes, in position order, until
            // m_struct has no runtype at the next position.
            if ( m_name.charAt( 0 ) == 'B' ) sb.append( TELCO.START_OF_TEXT );

            for ( int pos = 1;; pos++ ) {
                Runtype rt = m_struct.get( pos );
                if ( rt == null ) break;

                sb.append( getTokenValue( new TelcoAddress( pos ) ) );
            }

            // The closing end-of-text is added only when the second character is a digit: B00 and
            // B99 get it, BG1 does not, which matches how TelcoSegmenter.getSegment reads each of
            // these records.
            if ( m_name.charAt( 0 ) == 'B' && m_name.length() > 1 &&
                 (m_name.charAt( 1 ) >= '0' && m_name.charAt( 1 ) <= '9') )
                sb.append( TELCO.END_OF_TEXT );

        } else if ( m_name.equals( "GRP" ) ) {
            sb.append( (char) 0x1D );

        } else if ( m_name.equals( "END" ) ) {
            // nothing is emitted for END

        } else {
            // Each variable segment starts with 0x1E, and each field that has a value follows as
            // 0x1C, its code and its value.
            sb.append( (char) 0x1E );

            for ( int pos = 1;; pos++ ) {

                TelcoRuntype rtPos =
                    (TelcoRuntype) m_struct.get( pos );

                if ( rtPos == null ) break;
                // Count and counter positions own a repeating group: a count is written once with
                // the total before the group, and a counter is written before each repetition with
                // its 1-based index. With 3 repetitions a count emits 3 once, and a counter emits
                // 1, then 2, then 3.
                if ( rtPos.isCount() || rtPos.isCounter() ) {
                    int rep1max = tree.repeat( pos );

                    // When the group has no occurrences, neither the count nor any repetition is
                    // written, so the whole group disappears from the output.
                    if ( rtPos.isCount() )
                        if ( rep1max > 0 ) emitCounting( sb, rtPos, rep1max );

                    for ( int rep1 = 1; rep1 <= rep1max; rep1++ ) {

                        if ( rtPos.isCounter() )
                            emitCounting( sb, rtPos, rep1 );

                        // Each repetition emits the sub-fields of the position's runtype in order
                        // until get(sub) returns null.
                        for ( int sub = 1;; sub++ ) {

                            TelcoRuntype rtSub =
                                (TelcoRuntype) rtPos.get( sub );
                            if ( rtSub == null ) break;

                            if ( rtSub.isCount() || rtSub.isCounter() ) {

                                // The same count and counter rules apply one level down, counted
                                // separately for each repetition of the position.
                                int rep2max = tree.repeat( pos, rep1, sub );

                                if ( rtSub.isCount() ) {
                                    if (rep2max > 0)
                                        emitCounting( sb, rtSub, rep2max );
                                }

                                for ( int rep2 = 1; rep2 <= rep2max; rep2++ ) {

                                    if ( rtSub.isCounter() )
                                        emitCounting( sb, rtSub, rep2 );

                                    for ( int tri = 1;; tri++ ) {
                                        TelcoRuntype rtTri = (TelcoRuntype) rtSub.get( tri );

                                        if ( rtTri == null ) break;

                                        String v = getTokenValue( new TelcoAddress( pos, rep1, sub, rep2, tri ) );

                                        emitField( sb, rtTri, v );
                                    }
                                }
                            } else {
                                // A sub-field that does not repeat is read with a repetition index
                                // of 1 and no third-level index.
                                String v = getTokenValue( new TelcoAddress( pos, rep1, sub, 1, 0 ) );

                                emitField( sb, rtSub, v );
                            }
                        }                        // next sub
                    }                            // next rep1
                } else {
                    String v = getTokenValue( new TelcoAddress(pos) );

                    emitField ( sb, rtPos, v );
                }
            }                                    // next pos
        }

        return sb;
    }

    /**
     * Writes 0x1C and the code without its first character, then the number padded with leading
     * zeros to the width found in the dialect's comma-separated element entry. With width 3 and
     * value 7 it writes 007; a value wider than the width is written in full, and a width of 0 or
     * less adds no zeros.
     */
    private void emitCounting( StrBuilder sb, TelcoRuntype rt, int value ) {
        sb.append( (char) 0x1C );

        // The shortened code is used both for the output and for the dialect lookup, so rt.code()
        // must have at least one character.
        String c = rt.code().substring( 1 );
        sb.append( c );

        String e = m_dialect.lookupElement( c );
        int m = Numbers.toInteger( Str.nth( e, 2, ',' ) );

        StrBuilder v = new StrBuilder();
        v.append( value );

        while ( v.length() < m ) v.insert( 0, '0' );

        sb.append( v );
    }

    private void emitField( StrBuilder sb, TelcoRuntype rt, String value ) {

        // A null or empty value writes nothing, not even the separator or the code, so an absent
        // field leaves no trace in the output.
        if ( value == null || value.length() == 0 ) return;

        sb.append( (char) 0x1C );
        sb.append( rt.code() );
        sb.append( value );
    }

    protected Token createEnclosingToken( StrBuilder sb, Address address ) {
        return null;
    }

    /**
     * Writes the segment element, then an element for each position repetition, each sub-field
     * repetition and each third-level field. Each element gets an optional long description,
     * backmapping attributes when enabled, and then its value attribute, field comment and text.
     * The final endElement closes the element opened by startSegmentXML.
     */
    public void generateXML( XWriter xw, boolean segmentOnly,
                             boolean useLoopSuffix ) throws Exception {
        TelcoTokenTree tree = (TelcoTokenTree) m_tokenTree;

        startSegmentXML( xw, this.name(), segmentOnly, useLoopSuffix );
        boolean le = m_edi.getElementLong();

        int posmax = tree.size();
        for ( int pos = 1; pos <= posmax; pos++ ) {
            int rep1max = tree.repeat( pos );
            for ( int rep1 = 1; rep1 <= rep1max; rep1++ ) {

                boolean one;
                TelcoAddress addr1 = new TelcoAddress( pos, rep1, 0, 0, 0 );

                // A position repetition is written only if it has more than one child, has
                // children of its own, or holds a value; an empty repetition produces no element.
                one = tree.size( addr1 ) > 1 || tree.parent( addr1 ) ||
                      getTokenValue( addr1 ) != null;

                if ( one == true ) {
                    Token posToken = tree.getToken( addr1 );

                    // The description is looked up only when long element names are enabled, and
                    // null is passed otherwise.
                    startElement( xw, m_name, addr1, le ? desc(addr1) : null );
                    if (m_dobackmapping) {
                        writeBackmappingAttributes( xw, addr1,
                                                    getTokenOffset( posToken ) );
                    }

                    if ( tree.parent( addr1 ) ) {
                        int submax = tree.size( addr1 );
                        for ( int sub = 1; sub <= submax; sub++ ) {

                            int rep2max = tree.repeat( pos, rep1, sub );
                            for ( int rep2 = 1; rep2 <= rep2max; rep2++ ) {

                                TelcoAddress addr2 =
                                    new TelcoAddress( pos, rep1, sub, rep2, 0 );
                                // A sub-field repetition is written only when it has children or a
                                // value, so empty sub-fields are left out.
                                if ( tree.parent( addr2 )  ||
                                     getTokenValue( addr2 ) != null ) {
                                    Token subToken = tree.getToken( addr2 );

                                    startElement( xw, m_name, addr2,
                                                  le ? desc(addr2) : null );
                                    if (m_dobackmapping) {
                                        writeBackmappingAttributes( xw, addr2,
                                                                    getTokenOffset( subToken ) );
                                    }

                                    if ( tree.parent( addr2 ) ) {

                                      int trimax =
                                       tree.size( addr2 );

                                      for ( int tri = 1; tri <= trimax; tri++ ) {
                                        TelcoAddress addr3 =
                                         new TelcoAddress( pos, rep1, sub, rep2, tri );

                                        Token triToken = tree.getToken( addr3 );

                                        // Third-level fields with no token or a null value are
                                        // skipped; an empty string still produces an element.
                                        if ( triToken != null && triToken.getValue() != null) {
                                          startElement( xw, m_name, addr3, le ? desc(addr3) : null );

                                          if (m_dobackmapping) {
                                            writeBackmappingAttributes( xw, addr3,
                                             getTokenOffset( triToken ) );
                                          }

                                          writeValueAttribute( xw, triToken );
                                          writeFieldComment( xw, pos, sub, tri, false );
                                          writeElementText( xw, triToken );
                                          xw.endElement();
                                        }
                                      }
                                    } else {
                                      writeValueAttribute( xw, subToken );
                                      writeFieldComment( xw, pos, sub, 0, false );
                                      writeElementText( xw, subToken );
                                    }
                                    // Closes the sub-field element.
                                    xw.endElement();
                                }
                            }
                        }
                    } else {
                      writeValueAttribute( xw, posToken );
                      writeFieldComment( xw, pos, 0, 0, false );
                      writeElementText( xw, posToken );
                    }
                    // Closes the position element.
                    xw.endElement();
                }
            }
        }

        xw.endElement();
    }

    /**
     * Builds the element name from the segment name and the address's pos, sub and tri. When a map
     * code exists and its value is found, the tag becomes name_value: with value A the element is
     * named name_A. Otherwise a rename is used if one exists. In both of these cases the dialect's
     * own tag is kept in a "tag" attribute; with neither, the dialect tag becomes the element
     * name.
     */
    protected void startElement( XWriter xw, String name, Address address,
                                 String longName ) throws Exception {

        name =
            m_dialect.getDialectHelper().composeName( name, address.getPos(),
                                                      address.getSub(), address.getTri() );
        MapCode mapCode = m_edi.getMapCode( name );
        String codeValue;
        String tag;

        if ( mapCode != null &&
             (codeValue = getTokenValue( mapCode )) != null ) {
            tag = name + "_" + codeValue;
            xw.startElement( tag );
            xw.attribute( "tag", m_dialect.tag( name, longName ) );

        } else if ((tag = m_edi.doRename(name)) != null) {
            xw.startElement( tag );
            xw.attribute( "tag", m_dialect.tag( name, longName ) );

        } else
            xw.startElement( m_dialect.tag( name, longName ) );
    }

    /**
     * Returns the runtype code at the context's position, sub-field and third-level index. It
     * returns null when the context has no token address, the segment has no structure, or no
     * runtype exists at that address.
     */
    public String elementNameForError( EDIContext context ) {

        if (!context.hasTokenAddress())
            return null;

        int pos = context.getAddress().getPos();
        int sub = context.getAddress().getSub();
        int tri = context.getAddress().getTri();

        if ( structure() == null )
            return null;

        Runtype rt = structure().any( pos, sub, tri );
        if ( rt == null )
            return null;

        return rt.code();
    }

    public EDIContext createContext(Address address) {
        return new TelcoContext( this, address );
    }

    //-------------------------------------------------------------------------
    //                                                   Methods: Data check
    //-------------------------------------------------------------------------

    protected void constraint() throws IOException {
    }

    /**
     * Checks and reformats every field that is present in the tree or required by the structure. A
     * missing optional field gets a repeat count of 0 and is skipped. A missing mandatory field is
     * raised to 1, so simple still runs on it and can type-check or fill it. With optionalize on,
     * a complex field is entered only when the tree holds it.
     */
    protected void mandatory( boolean toEDI ) throws IOException {
        TelcoTokenTree tree = (TelcoTokenTree) m_tokenTree;

        // Without a structure there is nothing to check against.
        if ( m_struct == null )
            return;

        boolean optionalize = m_edi.getOptionalize();

        boolean lengths = m_edi.getCheckLength();
        boolean dovalue = m_edi.getCommentValue();

        int posCount = m_struct.size();
        for ( int pos = 1; pos <= posCount; pos++ ) {

            Runtype rtPos = m_struct.get( pos );
            // Stops at the first position with no runtype, even if m_struct.size reports more.
            if ( rtPos == null ) break;

            int rep1max = tree.repeat( pos );
            // For example, a mandatory position that is absent from the tree is visited once with
            // rep1 = 1 and no token.
            if ( rep1max == 0 )
                if ( rtPos.isMandatory() )
                    rep1max = 1;

            for ( int rep1 = 1; rep1 <= rep1max; rep1++ ) {

                TelcoAddress addr1 =
                    new TelcoAddress( pos, rep1, 0, 0, 0 );

                // A position with no sub-fields is handled as a single leaf.
                if ( !rtPos.isComplex() ) {
                    // position-only
                    simple( addr1, rtPos, toEDI, dovalue, lengths, optionalize );

                } else if ( !optionalize && rtPos.isMandatory() ||
                            tree.parent( addr1 ) ) {
                    // this position in this segment will be generated

                    int subCount = m_struct.size( pos );
                    for ( int sub = 1; sub <= subCount; sub++ ) {

                        Runtype rtSub =
                            m_struct.get( pos, sub );
                        if ( rtSub == null ) break;

                        int rep2max = tree.repeat( pos, rep1, sub );
                        if ( rep2max == 0 )
                            if ( rtSub.isMandatory() )
                                rep2max = 1;

                        for ( int rep2 = 1; rep2 <= rep2max; rep2++ ) {
                            TelcoAddress addr2 =
                                new TelcoAddress( pos, rep1, sub, rep2, 0 );

                            // A sub-field with no third level is handled as a single leaf; a
                            // mandatory complex sub-field that the tree lacks is reported as error
                            // 4 and not entered.
                            if ( !rtSub.isComplex() ) {

                                simple( addr2, rtSub, toEDI, dovalue,
                                        lengths, optionalize );
                            } else if ( !optionalize &&
                                        rtSub.isMandatory() &&
                                        !tree.parent( addr2 ) )
                                // the tokenizer didn't detect this sub-component
                                m_edi.error( 4, createContext( addr2 ),
                                    null, null, null, null, rtSub.code() );
                            else
                                if ( !optionalize && rtSub.isMandatory() ||
                                    tree.parent( addr2 ) ) {

                                    // we are going to generate this sub-component
                                    int triCount = m_struct.size( pos, sub );
                                    for ( int tri = 1; tri <= triCount; tri++ ) {
                                        TelcoAddress addr3 =
                                            new TelcoAddress( pos, rep1, sub, rep2, tri );

                                        Runtype rtTri =
                                            m_struct.get( addr3 );
                                        if ( rtTri == null ) break;

                                        if ( !rtTri.isComplex() ) {

                                            simple( addr3, rtTri, toEDI,
                                                    dovalue, lengths, optionalize );
                                        } else {
                                            // A complex third-level field would need a fourth
                                            // address level, which TelcoAddress does not provide,
                                            // so it is reported as fatal error 50.
                                            m_edi.fatal( 50, createContext( addr3 ));
                                            // unsupported: 4th level of segment addressing
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        }
    }

    protected void reorganize( boolean toEDI ) throws IOException {
    }

    /**
     * Works out the field's new value and comment. The type check's result is used when it is
     * allowed; otherwise the raw value is kept, with '.' changed to the dialect's decimal
     * character for codes starting with 'n' or 'u'. For example, 12.5 becomes 12,5 when that
     * character is a comma. The field type then decides whether the comment comes from the type
     * check, from a table lookup, or is not set.
     */
    protected void simple( Address address, Runtype rt, boolean toEDI,
                           boolean dovalue, boolean lengths,
                           boolean optionalize ) throws IOException {

        TokenImpl token = (TokenImpl) m_tokenTree.getToken( address );
        String before = token == null ? null : token.getValue();
        String[] after = null;

        if ( m_edi.getCheckType() ) {
            String[] reformatted = m_dialect.typecheck( toEDI, createContext( address ),
                                                        rt, before );
            // When converting to EDI, the type check's reformatted value replaces the raw one only
            // if auto-fill is allowed for this field.
            if ( !toEDI || m_edi.canAutoFill( this, address ) )
                after = reformatted;
        }

        if ( after == null ) {
            if ( before != null && "nu".indexOf( rt.code().charAt( 0 ) ) != -1 &&
                 getSymbol().peekDecimal() != '\uffff' )
                after = new String[] { before.replace( '.', getSymbol().charDecimal() ), null };
            else
                after = new String[] { before, null };
        }

        // Comments describe values for the XML side, so none are set when producing EDI.
        if ( toEDI )
            dovalue = false;

        switch ( rt.type().charAt( 0 ) ) {
            case 'd':
            case 't':
                if ( dovalue && token != null )
                    token.setComment( after[1] );
                break;
            case 'p':
                break;
            default: {
                String[] t = table( rt, address, before );
                if ( t != null ) {
                    if ( dovalue && token != null )
                        token.setComment( t[0] );
                    // A two-entry table result also replaces the value. For example, raw 007 that
                    // decodes only as 7 after its leading zeros are stripped is stored as 7.
                    if ( t.length > 1 )
                        after[0] = t[1];
                }
                break;
            }
        }

        // The value is written back only when the field had one, when it is non-empty for XML, and
        // when a new value was worked out.
        if ( before != null && (toEDI || before.length() > 0) && after[0] != null ) {
            if ( token == null ) {
                token = new TokenImpl( rt, address, after[0] );
                m_tokenTree.newEDIToken( token );
            } else
                token.setValue( after[0] );
        }
    }

    //-------------------------------------------------------------------------
    //                                                        Methods: Utility
    //-------------------------------------------------------------------------

    /** set while a zero-padded value is looked up, so that lookup does not strip, pad or report **/
    private boolean m_padding;

    /**
     * Returns null when nothing decodes, a comment alone, or a comment plus a trimmed replacement
     * value. It tries the subset-coded lookup first, or else the position lookup, then the
     * runtype's table, then its code. If none of these decodes the value, it retries with leading
     * zeros stripped or added, then asks m_edi.unknown, and finally reports error 8.
     */
    private String[] table( Runtype rt, Address address, String raw )
        throws IOException
    {
        if ( raw == null || raw.length() == 0 || rt == null) return null;

        Object comment = null;

        if ( rt.hasSubset() ) {
            if ( m_edi.getCheckCodelist() && !m_padding &&
                 !rt.isInCodelistSubset( raw ) )
                m_edi.error( 119, createContext( address ), raw,
                               rt.getSortedCodelistSubset() );

            comment = m_dialect.decodeValue( rt.code(), raw );
            // A subset match returns only a comment, so the value itself is never rewritten.
            if ( comment instanceof String )
                return new String[] { (String) comment };

        } else {

            comment = m_dialect.decodeValue( m_name,
                             address.getPos(), address.getSub(), raw );

            // A position-specific match also returns only a comment and leaves the value as it is.
            if ( comment instanceof String )
                return new String[] { (String) comment };

            if ( rt.table() != null ) {
                comment = m_dialect.decodeValue( rt.table(), raw );

                if ( comment instanceof String )
                    return new String[] { (String) comment, raw.trim() };
            }

            comment = m_dialect.decodeValue( rt.code(), raw );

            if ( comment instanceof String ) {
                return new String[] { (String) comment, raw.trim() };
            } else if ( comment == Bag.NO_TABLE_STRING )
                return null;
        }

        // First the value is retried with its leading zeros removed. Then zeros are added one at a
        // time up to the field maximum, capped at 10: raw 7 with maximum 3 tries 07, then 007.
        // Padded tries set m_padding, so they skip the subset error, add no further zeros and stop
        // before reporting.
        if ( m_edi.getTrimLeadingZeros() && !m_padding ) {
            if ( raw.startsWith( "0" ) ) {
                String unzero = Str.ltrim( raw, '0' );
                String []r = table( rt, address, unzero );
                if ( r != null ) return r;
            }

            // When the maximum is not larger than the trimmed length, the padding loop does not
            // run.
            int max = rt.maximum() <= 10 ? rt.maximum() : 10;

            String rezero = raw.trim();

            while ( rezero.length() < max ) {
                rezero = '0' + rezero;

                String []r;
                m_padding = true;
                try {
                    r = table( rt, address, rezero );
                } finally {
                    // Reset in finally so a failing lookup cannot leave later lookups silenced.
                    m_padding = false;
                }
                if ( r != null ) return r;
            }
        }

        // A padded try that failed returns quietly, so only the outer call asks unknown or reports
        // error 8.
        if ( m_padding ) return null;

        comment = m_edi.unknown( rt.code(), address, raw );
        // A comment from unknown comes with a null second entry, so simple leaves the value
        // unchanged.
        if ( comment != null ) return new String[] { (String) comment, null };

        // Codes with a subset were already checked against it and reported as error 119, so error
        // 8 applies only to codes without one.
        if ( m_edi.getCheckCodelist() && !rt.hasSubset() )
            m_edi.error( 8, createContext( address ), raw, rt.code(),
                           null, null , rt.code() );

        return null;
    }

}
