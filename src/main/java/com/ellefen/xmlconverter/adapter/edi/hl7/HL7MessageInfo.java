/*
 * Works out an HL7 message's name from its MSH segment, along with its type, structure and the tag
 * the segment's dialect formats from the name. The constructor does all the work from the message
 * type field, its parts and the version field, and forced message and version settings on the
 * segment's EDI take priority. The getters only return the results. For a segment other than MSH
 * every result stays null, and without a structure the name and tag stay null.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 *   Calculates message information.
 */
public class HL7MessageInfo
  {
  /**
   *   Message name.
   */
  private String m_result;
  
  /**
   *   Formatted message tag.
   */
  private String m_format;
  
  /**
   *   Structure.
   */
  private String m_structure;
  
  /**
   *   Type.
   */
  private String m_type;
  
  /**
   *   Construct the message info for the segment.
   */
  HL7MessageInfo (HL7Segment sg) throws ConverterException
    {
    if (!sg.name ().equals ("MSH"))
      {
      return;
      }
    
    m_type = sg.getEDI ().getForcedMessage ();
    if (m_type == null)
      {
      // The type comes from P9S1, or from P9 when that is blank, and "ADT^A01" then becomes
      // "ADT_A01".
      m_type = nonull (sg.getTokenValue (StandardAddress.P9S1));
      }
    if (m_type.length () == 0)
      {
      m_type = nonull (sg.getTokenValue (StandardAddress.P9));
      }
    if (m_type != null)
      {
      m_type = m_type.replace ('^', '_');
      }
    String eventer = nonull (sg.getTokenValue (StandardAddress.P9S2));
    
    // split a combined type_event name
    if (m_type.length () == 7 && m_type.charAt (3) == '_' && eventer.length () == 0)
      {
      // With no event given, "ADT_A01" supplies the event "A01", and the type is cut to "ADT" when
      // it ends in '_' and the event.
      eventer = m_type.substring (4);
      }
    if (m_type.length () == 7 && m_type.endsWith ('_' + eventer))
      {
      m_type = m_type.substring (0, 3);
      }
    
    // structure found in the structure field
    m_structure = nonull (sg.getTokenValue (StandardAddress.P9S3));
    if (sg.getEDI ().getForcedMessage () != null)
      {
      m_structure = m_type;
      }
    
    // if version isn't known at this point, default it
    String version = sg.getEDI ().getForcedVersion ();
    if (version == null)
      {
      version = sg.getTokenValue (StandardAddress.P12S1);
      }
    if (version == null)
      {
      version = sg.getTokenValue (StandardAddress.P12);
      }
    if (version == null)
      {
      version = "231";
      }
    // "2.3.1" becomes "231"; the version is only used to test for short message names.
    version = version.replaceAll ("\\.", "");
    
    // derive the structure from type and event when it is empty
    if (m_type.length () > 0 && eventer.length () > 0 && m_structure.length () == 0)
      {
      m_structure = m_type + '_' + eventer;
      }
    if (m_type.length () > 0 && eventer.length () == 0 && m_structure.length () == 0)
      {
      m_structure = m_type;
      }
    if (m_structure.length () == 0)
      {
      return;
      }
      
      // calculate structure code
    if (m_type.length () == 0 && m_structure.length () == 3)
      {
      m_type = m_structure;
      }
    if (m_type.length () == 0 && m_structure.length () == 7 && m_structure.charAt (3) == '_')
      {
      m_type = m_structure.substring (0, 3);
      }
    if (eventer.length () == 0 && m_structure.length () == 7 && m_structure.charAt (3) == '_')
      {
      eventer = m_structure.substring (4);
      }
    // A three-character type without an event, or ACK, MCF or NUL with any event, names the
    // message alone; two three-character parts give "ADT_A01"; otherwise the structure is the
    // name.
    if (m_type.length () == 3 && eventer.length () == 0)
      {
      m_result = m_type;
      }
    else if (m_type.equals ("ACK") || m_type.equals ("MCF") || m_type.equals ("NUL"))
      {
      m_result = m_type;
      }
    else if (m_type.equals (eventer) && HL7.isShortMessageName (m_type, version))
      {
      m_result = m_type;
      }
    else if (m_type.length () == 3 && eventer.length () == 3)
      {
      m_result = m_type + '_' + eventer;
      }
    else
      {
      m_result = m_structure;
      }
    m_format = sg.getDialect ().formatMessageTag (m_result);
    }
  
  /**
   *   Retrieve the message name.
   */
  String getResult ()
    {
    return m_result;
    }
  
  /**
   *   Retrieve the formatted message tag.
   */
  String getFormat ()
    {
    return m_format;
    }
  
  /**
   *   Retrieve the structure.
   */
  String getStructure ()
    {
    return m_structure;
    }
  
  /**
   *   Retrieve the type.
   */
  String getType ()
    {
    return m_type;
    }

  /**
   *   Null to blank.
   */
  private String nonull (String s)
    {
    return s == null ? "" : s.trim ();
    }  
  }
