/*
 * A rule that ties a ConstraintType to a list of Address positions and treats a null array as an
 * empty list. It supplies a message template with {all}, {first} and {rest} placeholders for the
 * caller to fill, gives a compact code form through toString, and checks raw rule text with
 * Ruler.parse.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.sef.Ruler;
import com.ellefen.xmlconverter.platform.SeekingStringReader;

import java.io.IOException;

public class Constraint
{
    private ConstraintType m_type;

    private Address[] m_addresses;

    public Constraint( ConstraintType type, Address[] addresses )
    {
        m_type = type;
        m_addresses = addresses;
    }

    public ConstraintType getConstraintType()
    {
        return m_type;
    }

    public Address getAddress( int i )
    {
        // A negative or out-of-range index, or a missing array, yields null instead of throwing.
        return m_addresses != null && i >= 0 && i < m_addresses.length ? m_addresses[i] : null;
    }

    public int getAddressCount()
    {
        return m_addresses == null ? 00 : m_addresses.length;
    }//end getAddressCount

    public String getErrorMessageTemplate()
    {
        String template = "";
        // m_type must be set here: switching on a null enum throws NullPointerException.
        switch( m_type )
        {
        case allOrNone          : template = "If any one entity in the list {all} is present, the rest must be present"; break;
        case oneAndOnlyOne      : template = "One and only one of the entities in the list {all} must be present"; break;
        case oneOrMore          : template = "At least one of the entities in the list {all} must be present"; break;
        case oneOrNone          : template = "No more than one entity in the list {all} must be present"; break;
        case ifFirstThenAll     : template = "If {first} is present, then all of {rest} must be present"; break;
        case ifFirstThenAtLeastOneMore: template = "If {first} is present, then at least one more of {rest} must be present"; break;
        case ifFirstThenNoneOfTheOthers: template = "If {first} is present, then none of {rest} can be present"; break;
        }//end switch
        return template;
    }//end getErrorMessageTemplate

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if( m_type != null )
            sb.append( m_type.code() );
        if( m_addresses != null )
        {
            for( Address a : m_addresses )
            {
                // Each address adds _pos, then _sub when sub is positive and _tri only when sub is
                // also positive; for example, allOrNone over pos 1 and pos 2 with sub 3 gives
                // P_1_2_3.
                sb.append( '_' ).append( a.getPos() );
                if( a.getSub() > 0 )
                {
                    sb.append( '_' );
                    sb.append( a.getSub() );
                    if( a.getTri() > 0 )
                        sb.append( '_' ).append( a.getTri() );
                }//end if
            }//next a
        }//end if
        return sb.toString();
    }//end toString

    static public String validate( String sNativeName, String sSpec )
    {
        try
        {
            // A null result means the text parsed; otherwise the IOException message is returned
            // as the error.
            Ruler.parse( new SeekingStringReader( sSpec ), sNativeName, null );
            return null;
        }
        catch( IOException iox )
        {
            return iox.getMessage();
        }
    }//end validate
}
