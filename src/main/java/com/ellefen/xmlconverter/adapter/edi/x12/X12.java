package com.ellefen.xmlconverter.adapter.edi.x12;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardContext;
import com.ellefen.xmlconverter.adapter.edi.StandardDialect;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.adapter.edi.StandardSegmenter;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.CRC16;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 *			X12 and UCS
 */

public class X12 extends StandardDialect
{
/**
 * Constructor
 */
public X12 (EDI edi, UnoWriter xin, Parser parser) throws ConverterException
{
   super (edi, xin, parser);
   ConverterFactory.isAuthorized(1);
   init ();
}

/**
 * No-arg constructor, used when no input or output is attached
 */
public X12 () throws ConverterException
{
  init ();
}

private void init () throws ConverterException
{
  m_isa = "ISA";
  m_iea = "IEA";
}

/**
 * Return the envelope segments, keyed by the context they start or end.
 *
 * @return the map
 */
@Override
public Map<Context,com.ellefen.xmlconverter.meta.Segment> getContextSegments ()
{

   Map<Context,com.ellefen.xmlconverter.meta.Segment> map = new HashMap<Context,com.ellefen.xmlconverter.meta.Segment>();
   map.put (Context.START_INTERCHANGE, new com.ellefen.xmlconverter.meta.Segment (this, "ISA", "Interchange Control Header",   true,  1));
   map.put (Context.START_GROUP,       new com.ellefen.xmlconverter.meta.Segment (this, "GS",  "Functional Group Header",      true,  1));
   map.put (Context.START_MESSAGE,     new com.ellefen.xmlconverter.meta.Segment (this, "ST",  "Transaction Set Header",       true,  1));
   map.put (Context.END_MESSAGE,       new com.ellefen.xmlconverter.meta.Segment (this, "SE",  "Transaction Set Trailer",      true,  1));
   map.put (Context.END_GROUP,         new com.ellefen.xmlconverter.meta.Segment (this, "GE",  "Functional Group Trailer",     true,  1));
   map.put (Context.END_INTERCHANGE,   new com.ellefen.xmlconverter.meta.Segment (this, "IEA", "Interchange Control Trailer",  true,  1));
   return map;
}

/**
 * Check that the message name is valid
 *
 * @param messageName the name of the message
 * @return true if valid, false otherwise
 */
@Override
public boolean isValidMessageName (String messageName)
{
   return messageName != null && messageName.matches ("[0-9]{3}");
}

//----------------------
//  Code
//----------------------

protected boolean m_longGS04 = false;  // GS04 is an 8-digit date (varies by version)
protected boolean m_usesRepeat = false;  // separator used as the repeat separator? (varies by version)

protected static final String NAME = "X12";
protected String    m_isa;                      // the ISA segment name
protected String    m_iea;                      // the IEA segment name
protected CRC16     m_crc16;                  // CRC

/**
 * Return the character typically used to abbreviate this dialect.
 */
@Override
public char getCode ()
{
   return 'X';
}

/**
 * Return the name of the dialect.
 *
 * @return the name
 */
@Override
public String getName ()
{
   return NAME;
}

/**
 * Return ISA code.  For X12 this is always "ISA".
 */
public String getISA ()
{
   return m_isa;
}

/**
 * Return IEA code.  For X12 this is always "IEA".
 */
public String getIEA ()
{
   return m_iea;
}

/**
 * @return true if we should automatically use the trigger value for the message name
 */
@Override
public boolean useTriggerAsDefault ()
{
   return true;
}

//-------------------
//  CRC
//-------------------

/**
 * Begin CRC16 collection
 */
@Override
public void startCRC16 ()
{
   m_crc16 = new CRC16 ();
}

/**
 * Stop CRC16 collection
 */
@Override
public void stopCRC16 ()
{
   m_crc16 = null;
}

/**
 * Continue CRC16 calculation
 *
 * @param sb the buffer containing the segment content
 */
@Override
public void updateCRC16 (StrBuilder sb)
{
   if (m_crc16 != null)
      m_crc16.updateCRC16 (sb.getInternalArray (), 0, sb.length ());
}

/**
 * Fetch the CRC16 calculated so far
 *
 * @return the CRC, or null if turned off
 */
@Override
public String fetchCRC16 ()
{
   if (m_crc16 == null)
      return null;

   // The CRC is masked to 16 bits and formatted as a 4-character value in base 16; a value of
   // 0xABC gives "0ABC".
   return Numbers.toString (m_crc16.value () & 0xffff, -16, 4);
}

/**
 * When false, getResource() does not fall back to related versions.
 */
protected boolean m_digdeep = true;

/**
 * Get a resource, falling back to related versions if it is not found.
 */
@Override
public Bag getResource (String request, String version, String key, boolean reqd) throws IOException
{
   Bag  result;

   assert version != null;

   // The exact version is tried first, without requiring it, so the fallbacks below still get a
   // chance to run.
   result = super.getResource (request, version, key, false);
   if (result != null) return result;

   // try related version forms

   if (m_digdeep && version.length () > 6)
   {
      result = super.getResource (request, version.substring (0, 6), key, false);
      if (result != null) return result;
   }

   // A six-digit version that starts with "00" may fall back to a related release: "004000"
   // becomes "004010", and "003012" or "003011" becomes "003010".
   if (m_digdeep && version.length () == 6 && version.startsWith ("00"))
   {
      if (version.endsWith ("000"))
      {
         result = super.getResource (request, version.substring (0, 4) + "10", key, false);
         if (result != null) return result;
      }
      else if (version.endsWith ("1") || version.endsWith ("2"))
      {
         result = super.getResource (request, version.substring (0, 5) + '0', key, false);
         if (result != null) return result;
      }
   }

   // nothing found; ask again for the requested version

   return super.getResource (request, version, key, reqd);
}

/**
 * Describe version codes with their decoded meaning.
 */
@Override
protected String specialHandling (com.ellefen.xmlconverter.adapter.edi.Segment sg, Address a, Runtype rt, String s) throws IOException
{
   // Version identifiers are decoded after normalizing them.

   if ("480".equals (rt.code ()))
   {
      // Element 480 (the GS08 version code) is normalized to 6 characters before its description
      // is looked up; the raw value is kept in parentheses.
      Object o = decodeValue (rt.table (), X12Version.cleanISA12 (s, 6));

      if (o instanceof String)
      {
         return (String) o + " (" + s + ')';
      }
   }


   // Same for the ISA 12 version number.

   if (a.getPos () == 12 && a.getSub () == 0 && sg.name ().equals ("ISA") && "I11".equals (rt.code ()))
   {
      // ISA12 uses the 5-character form for its lookup.
      Object o = decodeValue (rt.table (), X12Version.cleanISA12 (s, 5));

      if (o instanceof String)
      {
         return (String) o + " (" + s + ')';
      }
   }

   return  null;
}


//-----------------------------
//  Segment Start/Finish Methods
//-----------------------------

/**
 * The message tag of the current transaction set.
 */
private String  m_msg = null;

/**
 * Set the message identifier so that we can identify it in the XML.
 * This method should be called when message is encountered.
 * It should return null for interchange segments.
 *
 * @param sg the segment
 * @return the multi-part identifier
 */
@Override
protected String extractMessageNameFromStartSegment (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws ConverterException
{
   String msg;

   if (!sg.name ().equals ("ST"))
      return  null;

   // A forced message name takes precedence over ST01. A 4-character name of three digits and a
   // letter, such as "837P", is cut down to its 3-digit base, "837".
   msg = m_edi.getForcedMessage ();
   if (msg == null)
      msg = Str.trimWhitespace (sg.getTokenValue (StandardAddress.P1));
   else
   {
      msg = m_edi.getForcedMessage ();
      if (msg.length () == 4 && msg.matches ("[0-9][0-9][0-9][A-Z]+"))
         msg = msg.substring (0, 3);
   }

   // The message tag uses TS_ as a prefix to the message name.

   m_msg = tag (formatMessageTag (msg), 0, 0, 0, null);
   return  m_msg;
}

/**
 * Return the formatted tag string.
 * X12 message names are all digits, so a letter prefix is needed
 * to make them usable as XML names.
 *
 * @param msg the message (or message set) name
 * @return the modified name
 */
@Override
public String formatMessageTag (String msg)
{
   return  "TS_" + msg;
}

/**
 * Decompose the segment tag back to the segment name, backing out "TS_".
 *
 * @param tag the tagname
 * @return the original segment name
 */
@Override
public String decomposeTag (String tag) throws IOException
{
   if (tag.startsWith ("TS_"))
      return  tag.substring (3);

   return  super.decomposeTag (tag);
}

/**
 * Capture the message name (if any) associated with this segment.
 *
 * @param sg the segment
 * @return the message name
 */
@Override
protected String extractMessageNameFromEndSegment (com.ellefen.xmlconverter.adapter.edi.Segment sg)
{
   String m;

   if (!sg.name ().equals ("SE"))
      return  null;

   // The stored tag is handed out once and then cleared, so a second SE without an ST returns
   // null.
   m = m_msg;
   m_msg = null;
   return  m;
}

//---------------------------
//  Segment Recognition Methods
//---------------------------

/**
 * Quick check -- is this segment a reset point (the interchange trailer)?
 *
 * @param segment the name of segment that we are analyzing
 * @return true or false
 */
@Override
protected boolean isReset (String segment)
{
   return  isFinale (segment);
}

/**
 * Quick check -- is this segment the start of a message.
 *
 * @param segment the name of segment that we are analyzing
 * @return true if it is the message start
 */
@Override
protected boolean isMessageStart (String segment)
{
   // Segment name tests accept a bare name, or a name followed directly by the element separator,
   // so that a longer name such as "STX" does not match.
   return  segment.length () >= 2 && segment.charAt (0) == 'S' && segment.charAt (1) == 'T' && (segment.length () == 2 || segment.charAt (2) == m_symbol.charElement ());
}

/**
 * Quick check -- is this segment the end of a message.
 *
 * @param segment the name of segment that we are analyzing
 * @return true if it is the message end
 */
@Override
protected boolean isMessageEnd (String segment)
{
   return segment.length () >= 2 && segment.charAt (0) == 'S' && segment.charAt (1) == 'E' && (segment.length () == 2 || segment.charAt (2) == m_symbol.charElement ());
}

/**
 * Quick check -- is this segment the interchange trailer?
 *
 * @param segment the name of segment that we are analyzing
 * @return true if it is a finale
 */
@Override
public boolean isFinale (String segment)
{
   // The IEA name is compared character by character against m_iea; this assumes m_iea is at least
   // three characters long.
   return segment.length () >= 3 && segment.charAt (0) == m_iea.charAt (0) && segment.charAt (1) == m_iea.charAt (1) && segment.charAt (2) == m_iea.charAt (2) && (segment.length () == 3 || segment.charAt (3) == m_symbol.charElement ());
}

/**
 * Supply an IEA segment automatically if one is not in the XML.
 */
@Override
public boolean autoFinale (XWriter xw, int segNum) throws Exception
{
  // An IEA is generated only if none has been written yet and an ISA13 control number is
  // remembered; without an ISA there is nothing to close.
  if (isInMemory (m_iea))      // already written out
    return true;

    String isa13 = memoryRecall (m_isa, 13);
    if (isa13 != null)
    {
       com.ellefen.xmlconverter.adapter.edi.Segment sg = createSegment (m_iea, segNum);
       // With no XML writer, the IEA is written as EDI text to the output.
       if (xw == null)
          sg.writeEDI (m_out);
       else
          sg.writeXML  (xw);
       return true;
    }

    return false;
}


/**
 * Is this the segment start of a "group"?
 *
 * @param segment the name of segment that we are analyzing
 * @return true if it is a group start
 */
@Override
protected boolean isGroupStart (String segment)
{
   return segment.length () >= 2 && segment.charAt (0) == 'G' && segment.charAt (1) == 'S' && (segment.length () == 2 || segment.charAt (2) == m_symbol.charElement ());
}

/**
 * Is this the segment end of a "group"?
 *
 * @param segment the name of segment that we are analyzing
 * @return true if it is a group end
 */
@Override
protected boolean isGroupEnd (String segment)
{
   return segment.length () >= 2 && segment.charAt (0) == 'G' && segment.charAt (1) == 'E' && (segment.length () == 2 || segment.charAt (2) == m_symbol.charElement ());
}

/**
 * List the versions that have message tables in the repository.
 */
@Override
public String getVersions ()
{
   X12 x12;

   try
   {
      x12 = new X12 ();
   }
   catch (ConverterException ce)
   {
      return  ce.getMessage ();
   }

   // The version template is filled as three major digits, two minor digits and one patch digit;
   // major 4, minor 1, patch '0' gives "004010".
   StrBuilder  list = new StrBuilder (1000);
   StrBuilder  version = new StrBuilder ("??????");
   // The search stops after three majors in a row with no tables, and within a major after five
   // minors in a row with no tables, so sparse numbering is still covered without scanning every
   // number.
   int     major_limit = 3;
   int     major = 1;

   while (major_limit > 0)
   {
      boolean   major_found = false;
      // Adding 1000 (or 100 for the minor) and dropping the leading digit produces zero-padded
      // digits: 4 becomes "1004", giving "004".
      String    s = Integer.toString (major + 1000);

      version.setCharAt (0, s.charAt (1));
      version.setCharAt (1, s.charAt (2));
      version.setCharAt (2, s.charAt (3));

      int     minor_limit = 5;
      int     minor = 0;

      while (minor < 100 && minor_limit > 0)
      {
         s = Integer.toString (minor + 100);

         version.setCharAt (3, s.charAt (1));
         version.setCharAt (4, s.charAt (2));

         StrBuilder minor_list = new StrBuilder ();

         for (char patch = '0'; patch <= '9'; patch++)
         {
            version.setCharAt (5, patch);
            // Fallback is switched off during the probe so that a missing version is not reported
            // as present through a related one; the finally block turns it back on even if the
            // lookup fails.
            x12.m_digdeep = false;

            try
            {
               if (Repository.hasVersionedTable ("XMB-" + version.toString ()))
               {
                  if (minor_list.length () > 0) minor_list.append (',');
                  minor_list.append (version.toString ());
                  major_found = true;
               }
            }
            catch (IOException ioe)
            {
               return ioe.getMessage ();
            }
            finally
            {
               x12.m_digdeep = true;
            }
         }

         if (minor_list.length () == 0)
            minor_limit--;
         else
         {
            if (list.length () > 0)
               list.append (',');

            list.append (minor_list);
         }

         minor++;
      }

      if (!major_found)
         major_limit--;

      major++;
   }

   return  list.toString ();
}

@Override
public String getMessages (String versions)
{
   StrBuilder  list = new StrBuilder (1000);

   // The versions argument is a comma-separated list; each version contributes its messages sorted
   // by "version=type", one per line, as "version=type=description".
   while (versions.length () > 0)
   {
      String   version;

      if (versions.indexOf (',') == -1)
      {
         version = versions;
         versions = "";
      }
      else
      {
         version = versions.substring (0, versions.indexOf (','));
         versions = versions.substring (versions.indexOf (',') + 1);
      }

      TreeMap<String,String>   tm = new TreeMap<String,String> ();

      try
      {
         Bag  messagebag = Repository.getVersionedTable ("XMB-" + version);

         for (Iterator<String> t = messagebag.iterator (); t.hasNext ();)
         {
            String   messageType = t.next ();

            // Entries whose name ends in '*' are left out of the listing.
            if (messageType.charAt (messageType.length () - 1) == '*')
               continue;        // skip entries marked with an asterisk

            String   msgDescrip = messagebag.get (messageType);

            messageType = version + "=" + messageType;
            tm.put (messageType, messageType + '=' + msgDescrip);
         }
      }
      catch (IOException ioe)
      {
      }

      for (Iterator<String> i = tm.values ().iterator (); i.hasNext ();)
      {
         if (list.length () > 0)
            list.append ('\n');

         list.append (i.next ());
      }
   }

   return  list.toString ();
}

/**
 * Generate .xsd and/or .xqy pipes.
 *
 * @param xsd the XSD file name (ignored if null)
 * @param xquery the .xqy file name (ignored if null)
 * @param sef the user SEF parameter (ignored if null or empty)
 * @param flags the Stylus flags
 * @param version the version (e.g. "5010A1")
 * @param message the message type (e.g. "837")
 * @return an empty string on success, otherwise the error message
 */
public static String getSchema (String xsd, String xquery, String sef, int flags, String version, String message) throws IOException
{
   EDI      edi = new EDI ();
   Flags    f;

   edi.setAdapterParam ("dialect", "X12");
   edi.setAdapterParam ("version", version);
   edi.setAdapterParam ("message", message);

   // The user SEF parameter is set only when it is non-empty.
   if (sef != null && sef.length () > 0)
      edi.setAdapterParam ("user", sef);

   edi.updateParams ();

   try
   {
      f = new Flags (edi);
      f.setFlagsFromStylus (flags);
   }
   catch (Exception ex)
   {
      return  ex.getMessage ();
   }

   OutputStream   xo = null;
   OutputStream   qo = null;
   XWriter    xw = null;
   Writer      qw = null;

   try
   {
      if (xsd != null && xsd.length () > 0)
      {
         xo = FileHelpers.getStaticResolver ().createOutputStream (StUrl.newInstance (xsd).getCanonical (), null);
         xw = new XWriter2Text (xo, "UTF-8");
      }

      if (xquery != null && xquery.length () > 0)
      {
         qo = FileHelpers.getStaticResolver ().createOutputStream (StUrl.newInstance (xquery).getCanonical (), null);
         qw = new OutputStreamWriter (qo, "UTF-8");
      }

      f.getDialect ().callGenerators (xw, qw, null, null, f);
   }
   catch (Exception ex)
   {
      return  ex.getMessage ();
   }
   finally
   {
      if (xo != null)
      {
         try
         {
            xo.flush ();
         }
         catch (IOException ioe)
         {
         }

         try
         {
            xo.close ();
         }
         catch (IOException ioe)
         {
         }
      }

      if (qo != null)
      {
         try
         {
            if (qw != null) qw.flush ();
            qo.flush ();
         }
         catch (IOException ioe)
         {
         }

         try
         {
            qo.close ();
         }
         catch (IOException ioe)
         {
         }
      }
   }

   return  "";
}

//-----------------------------
//  Dictionary Methods
//-----------------------------

/**
 * Clear out the existing dictionary and build a new one.
 * Uses getVersionInfo().getInternalVersion().
 *
 * @param message if this non-null, we will load the group composition
 *        -- null will avoid this
 */
@Override
public void loadDictionary (String message) throws IOException
{
   VersionInfo  versInfo = getVersionInfo ();

   resetRepository (versInfo, message);
   if (message != null)
      loadGroups ("XGB", versInfo.getInternalVersion (), message, 2);
}

//-----------------------------
//  Repository Methods
//-----------------------------

/**
 * Reset the repository.
 */
public void resetRepository (VersionInfo versionInfo, String message) throws IOException
{
   // The repository connection is cleared only when the version actually changed, so repeated
   // calls for the same version reuse the cached tables.
   if (getRepositoryKey ().setVersionInfo (versionInfo))
      clearRepositoryConnection ();

   // Segments, composites, elements and messages are loaded in this order.
   loadSegments ();
   loadComposites ();
   loadElements ();
   loadMessages ();
}

/**
 * Create the segment cache.
 *
 * @return the new segment cache
 */
@Override
public Cache createSegmentCache (RepositoryKey versionKey) throws IOException
{
   return  createSimpleCache (versionKey, "XSB");
}

/**
 * Create the composite cache.
 *
 * @return the new composite cache
 */
@Override
public Cache createCompositeCache (RepositoryKey versionKey) throws IOException
{
   return  createSimpleCache (versionKey, "XCB");
}

/**
 * Create the element cache.
 *
 * @return the new element cache
 */
@Override
public Cache createElementCache (RepositoryKey versionKey) throws IOException
{
   return  createSimpleCache (versionKey, "XEB");
}

/**
 * Create the message cache.
 *
 * @return the new message cache
 */
@Override
public Cache createMessageCache (RepositoryKey versionKey) throws IOException
{
   return  createSimpleCache (versionKey, "XMB");
}

/**
 * Get the MessageDefinition for the message with given internal version.
 * A 4-character message name is cut down to its first 3 characters.
 *
 * @param versInfo the version we are interested in
 * @param message the message we are interested in
 * @param deep not used here
 * @return the message we want, or null if not defined
 */
@Override
public MessageDefinition getMessageDefinition (VersionInfo versInfo, String message, boolean deep) throws IOException
{
   // A 4-character message name such as "837P" is looked up under its 3-digit base.
   if (message != null && message.length () == 4)
      message = message.substring (0, 3);

   setVersionInfo (versInfo);
   loadDictionary (message);
   return  getMessageDefinition ();
}

/**
 * Get the start tag for a message.
 */
@Override
public String getMessageStartName ()
{
   return "ST";
}

/**
 * Get the end tag for a message.
 */
@Override
public String getMessageEndName ()
{
   return "SE";
}

/**
 * Is this a message element ("TS_" followed by three digits)?
 */
@Override
public boolean isMessageElement (String lName, boolean openElement)
{
  // Only names of exactly six characters, "TS_" followed by three digits, are message elements;
  // "TS_837" matches, "TS_837P" does not.
  if (lName != null && lName.length () == 6)
  {
    if (!lName.startsWith ("TS_"))
      return  false;

    for (int i = 3; i < 6; i++)
      if (lName.charAt (i) < '0' || lName.charAt (i) > '9')
        return  false;

    return  true;
  }

  return  false;
}

/**
 * When an XML pipe starts with an ISA segment, reset the separators
 * from that segment.
 *
 * @param segName the segment name
 * @param unoBuffer the input ring structure
 * @param edi the EDI object containing controlling attributes
 * @param segNum the segment number
 */
@Override
public void resniff (String segName, UnoBuffer unoBuffer, EDI edi, int segNum) throws IOException
{
   if (segName.equals ("ISA"))
   {
      // The separators are reset before reading them again from the new ISA.
      edi.getSymbol ().reset ();
      sniffISA (unoBuffer, 0, edi, segNum);
   }
}

/*
 * Read the fixed-length ISA segment and set the separators from it.
 *
 * @param unoBuffer the input
 * @param inLoc the location of the ISA segment in the input
 * @param edi the controlling object
 * @param segNum the segment number
 */
static void sniffISA (UnoBuffer unoBuffer, int inLoc, EDI edi, int segNum) throws IOException
{
   // The ISA segment is read as a fixed block of 106 characters; the element separator sits at
   // offset 3, the repeat separator at 82, the component separator at 104 and the segment
   // terminator at 105.
   char  isa[] = new char[106];

   if (unoBuffer.peek (isa, inLoc) == -1)
      edi.error (99, new EDIContext ("ISA", null, segNum), "ISA");

   inLoc += isa.length;

   char e = isa[3];
   char r = isa[82];
   char c = isa[104];
   char s = isa[105];
   String   v = new String (isa, 84, 5);

   // Every element boundary in a fixed-width ISA must carry the same element separator; if any of
   // these offsets differs, the segment is treated as packed (variable width) and split on the
   // separator instead.
   if (e != isa[6] || e != isa[17] || e != isa[20] || e != isa[31] || e != isa[34] || e != isa[50] || e != isa[53] || e != isa[69] || e != isa[76] || e != isa[81] || e != isa[83] || e != isa[89] || e != isa[99] || e != isa[101] || e != isa[103])
   {
     // With a limit of 17 the split yields ISA00 through ISA16, so packed[11] is ISA11, packed[12]
     // is ISA12 and packed[16] holds the component separator followed by the segment terminator.
     String[]      packed = Str.split (new String (isa), e, 17);

     // ISA16 is taken over only when it is at least two characters long (component separator plus
     // terminator) and ISA11 is empty or a single character; an empty ISA11 becomes 'U'.
     if (packed.length > 16 && packed[11] != null && packed[11].length () <= 1 && packed[16] != null && packed[16].length () > 1)
     {
        r = (packed[11].length () == 0) ? 'U' : packed[11].charAt (0);
        c = packed[16].charAt (0);
        s = packed[16].charAt (1);
     }

     // A packed ISA12 of 3 to 5 digits replaces the fixed-position version read from offset 84.
     if (packed.length > 12 && packed[12].length () >= 3 && packed[12].length () <= 5 && AdapterHelpers.isNumber (packed[12].trim ()))
        v = packed[12] ;
   }

   // A separator that clashes with the element separator, or an invalid one, usually means CR or
   // LF broke up the segment; those are removed and the block is topped up from the stream before
   // the check is repeated.
   if (e == r || e == c || e == s || ! Symbol.isValidSeparator (c) || ! Symbol.isValidSeparator (s))
   {
      // Compress CR or LF out of ISA segment.  Fill it with data from stream.

      int   to = 0;

      for (int fr = 0; fr < 106; fr++)
         if (isa[fr] != '\r' && isa[fr] != '\n')   // ignore CR or LF
            isa[to++] = isa[fr];

      // Past end of input the block is padded with spaces, so the second check below fails and
      // reports error 98 instead of reading beyond the data.
      while (to < 106)
      {
         int   more = unoBuffer.peekChar (inLoc++);

         if (more == -1) more = ' ';
         isa[to++] = (char) more;
      }

      r = isa[82];
      c = isa[104];
      s = isa[105];
   }

   // If the separators still collide or are invalid after compression, the ISA cannot be parsed
   // and processing stops.
   if (e == r || e == c || e == s  || ! Symbol.isValidSeparator (c) || ! Symbol.isValidSeparator (s))
      edi.fatal (98, new EDIContext ("ISA", new X12 (edi, null, null), segNum));

   Symbol   symbol = edi.getSymbol ();

   symbol.setElement (e, 3);
   symbol.setRepeat (r, 3);
   symbol.setComponent (c, 3);
   symbol.setSegment (s, 3);
   // X12 has no release (escape) character, so it is switched off.
   symbol.offRelease (4);

   v = X12Version.cleanISA12 (v, 5);
   // Versions below 00402 have no repeat separator, so ISA11 is not treated as one; for later
   // versions a mismatch with the fixed repeat separator produces warning 63 at ISA11, offset 82.
   if (Numbers.toInteger (v) < 402)
      symbol.offRepeat (4);
   else if (symbol.fixRepeat () != r)
   {
      EDIContext context = new EDIContext ("ISA", new X12 (edi, null, null), segNum);
      context.setAddress (StandardAddress.P11);
      context.setOffset (82);
      edi.warning (63, context, r + "", symbol.charRepeat ()+"");
   }
}

public static Dialect sniff (UnoBuffer unoBuffer, Parser parser) throws IOException
{
   int   inLoc = 0;

   // Leading blanks, tabs, line breaks and NULs are skipped, so the ISA or DXS check starts at the
   // first real character.
   while (" \t\r\n\0".indexOf ((char) unoBuffer.peekChar (inLoc)) >= 0)
     inLoc++;

   Dialect  dialect = null;

   if (unoBuffer.starts ("ISA", inLoc))
   {
      sniffISA (unoBuffer, inLoc, parser.getEDI (), 1);
      parser.setSegmenter (new StandardSegmenter (parser.getEDI (), unoBuffer));

      String  hipaa = null;
      EDI     edi = parser.getEDI ();

      // HIPAA detection runs unless it is explicitly turned off with 'n'; a detected HIPAA version
      // selects the HIPAA dialect instead of plain X12.
      if (edi.getAutoDetectHIPAA () != 'n')
         hipaa = HIPAA.sniffHIPAA (edi, parser);

      if (hipaa != null)
      {
         dialect = new HIPAA (edi, null, parser);
         ((HIPAA)dialect).setInitialVersion (hipaa);
      }
      else
      {
         dialect = new X12 (edi, null, parser);
      }
   }
   else if (unoBuffer.starts ("DXS", inLoc))
   {
      UCS.sniffDXS (unoBuffer, inLoc, parser.getEDI (), 1);
      parser.setSegmenter (new StandardSegmenter (parser.getEDI (), unoBuffer));
      dialect = new UCS (parser.getEDI (), null, parser);
   }

   return  dialect;
}

/**
 * Used to force a Dialect to use non-standard characters as separators.
 */
@Override
public void forceDialect (UnoBuffer unoBuffer)
{
  getSymbol ().setElement ('*', 1);
  getSymbol ().setComponent ('\\', 1);
  getSymbol ().setSegment ('~', 1);
  getSymbol ().setRepeat ('^', 1);
  getSymbol ().setRelease ('\uffff', 1);

  getParser ().setSegmenter (new StandardSegmenter (getEDI (), unoBuffer));
}

// Accessor methods

boolean usesRepeat ()
{
   return  m_usesRepeat;
}

boolean longGS04 ()
{
   return  m_longGS04;
}

/**
 * Determine our context (what hierarchical state we are in) from the
 * envelope segments, and update the state for them.
 *
 * @param sg the latest segment in the logical message
 */
@Override
protected void deduceContext (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   // Segments that are not envelope segments leave the context at NONE.
   m_context = Context.NONE;

   if (sg.name ().equals ("ISA"))
   {
      contextISA (sg);
      m_context = Context.START_INTERCHANGE;
   }
   else if (sg.name ().equals ("GS"))
   {
      contextGS (sg);
      m_context = Context.START_GROUP;
   }
   else if (sg.name ().equals ("ST"))
   {
      contextST (sg);
      m_context = Context.START_MESSAGE;
   }
   else if (sg.name ().equals ("SE"))
   {
      contextSE (sg);
      m_context = Context.END_MESSAGE;
   }
   else if (sg.name ().equals ("GE"))
   {
      contextGE (sg);
      m_context = Context.END_GROUP;
   }
   else if (sg.name ().equals ("IEA"))
   {
      contextIEA (sg);
      m_context = Context.END_INTERCHANGE;
   }
}

/**
 * True while inside an ISA/IEA pair.
 */
protected boolean inInterchange = false;

/**
 * Save information about an ISA segment, which starts an interchange.
 *
 * @param sg the ISA segment
 */
void contextISA (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   // An ISA inside an open interchange is reported as error 152, and processing then starts a new
   // interchange.
   if (inInterchange)
      getEDI ().error (152, currentSegmentContext ());

   inInterchange = true;
   incrementAllReset ();

   setControllingAgency (null);
   setMessageRelease (null);

   X12Version    versInfo = (X12Version) getVersionInfo ();

   versInfo.reset ();
   char  hipaa = getEDI ().getAutoDetectHIPAA ();
   // When a dialect other than HIPAA is forced, HIPAA detection is turned off for this
   // interchange.
   if (getEDI ().getForcedDialect () != null && ! "HIPAA".equalsIgnoreCase (getEDI ().getForcedDialect ()))
     hipaa = 'n';  // a non-HIPAA dialect was forced
   versInfo.setHipaaType ("HIPAA" + hipaa);

   String   rawVersion = sg.getTokenValue (StandardAddress.P12);

   if (getEDI ().getForcedVersion () != null)
     rawVersion = getEDI ().getForcedVersion ();

   versInfo.setISAVersion (rawVersion);

   // The pre-3030 check runs only when the version comes from the data; a forced version is used
   // as given.
   if (getEDI ().getForcedVersion () == null)
   {
     String  bestVersion = versInfo.checkPre3030 ();  // warn if using pre-3030 version

     if (bestVersion != null)
     {
        bestVersion = X12Version.cleanISA12 (bestVersion, 5);
        m_edi.warning (66, new StandardContext ((StandardSegment) sg, StandardAddress.P12), getName (), rawVersion, bestVersion);
        versInfo.setISAVersion (bestVersion);
     }
   }

   // The repeat and GS04 date-length settings follow the version, so they are set again after
   // every ISA and GS.
   m_usesRepeat = ! versInfo.isPreRepeat ();
   m_longGS04   = versInfo.usesLongGS04 ();

   resetRepository (versInfo, null);
   loadSpecial ("XHB", versInfo.getInternalVersion (), "CTT");
}

/**
 * Save information about an GS segment within an interchange.
 *
 * @param sg the GS segment
 */
void contextGS (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   X12Version    versInfo = (X12Version) getVersionInfo ();

   setGroup (sg);
   // GS08 (the version code) is passed to setControllingAgency and also used as the raw version.
   setControllingAgency (sg.getTokenValue (StandardAddress.P8));


   String   rawVersion = sg.getTokenValue (StandardAddress.P8);

   if (getEDI ().getForcedVersion () != null)
     rawVersion = getEDI ().getForcedVersion ();

   versInfo.setGSVersion (rawVersion);

   if (getEDI ().getForcedVersion () == null)
   {
     String  bestVersion = versInfo.checkPre3030 ();  // warn if using pre-3030 version

     if (bestVersion != null)
     {
        m_edi.warning (66, new StandardContext ((StandardSegment) sg, StandardAddress.P8), getName (), rawVersion, bestVersion);
        // The adjusted GS version is stored through setISAVersion.
        versInfo.setISAVersion (bestVersion);
     }
   }

   m_usesRepeat = ! versInfo.isPreRepeat ();
   m_longGS04 = versInfo.usesLongGS04 ();

   resetRepository (versInfo, null);
   loadSpecial ("XHB", versInfo.getInternalVersion (), "CTT");
}

/**
 * Save information about an GE segment within an group.
 *
 * @param sg the GE segment
 */
void contextGE (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   unsetGroup (sg);
}

/**
 * Save information about an ST segment within a message
 *
 * @param sg the ST segment
 */
void  contextST (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   String msg = Str.trimWhitespace (sg.getTokenValue (StandardAddress.P1));

   if (m_edi.getForcedMessage () != null)
   {
     msg = m_edi.getForcedMessage ();
     if (msg.length () == 4 && msg.matches ("[0-9][0-9][0-9][A-Z]+"))
        msg = msg.substring (0, 3);
   }

   setMessageType (msg);

   // An ST with no version from the ISA or GS is fatal, since no dictionary can be loaded for it.
   if (getVersionInfo ().getInternalVersion () == null)
   {
      // unable to find version
      m_edi.fatal (55, new EDIContext (sg), "GS08", "GS");
      return;
   }

   resetRepository (getVersionInfo (), msg);

   String   name = lookupMessage (msg);

   if (name != null)
      setMessageName (name);
   else if (m_edi.getValidate ())
      m_edi.fatal (52, new EDIContext (sg), getMessageType (), getVersionInfo ().getExternalVersion ());

   loadGroups ("XGB", getVersionInfo ().getInternalVersion (), msg, 2);

   setFirstVersionInfo ();
}

/**
 * Save information about an SE segment within a message.
 *
 * @param sg the SE segment
 */
void  contextSE (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   setMessageType (null);
   setMessageName (null);
}

/**
 * Save information about an IEA segment within an interchange.
 *
 * @param sg the IEA segment
 */
void contextIEA (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
{
   // An IEA while a group is still open reports the missing GE and closes the group so processing
   // can continue.
   if (m_ingroup)
   {
      m_edi.error (76, new EDIContext (sg), "GS", "GE");
      m_ingroup = false; // try to recover
   }

   if (! inInterchange)
      getEDI ().error (152, currentSegmentContext ());

   inInterchange = false;
}

//------------
//  Specials (optional segment characteristics)
//------------

protected long  m_specialHash = 0L;

/**
 * Track the number occurrences of the segment that generates the
 * first element of the CTT.
 *
 * @param seg the name of the segment
 */
@Override
protected void incrementSpecialCount (String seg)
{
   if (m_specialCountSegment == null)
      return;

   if (m_specialCountSegment.equals (seg))
      m_specialCount++;
}

/**
 * Track the values of a designated number to accumulate a hash value.
 * This is used for generating the CTT hash value.
 *
 * @param seg the source segment
 * @param pos the element position of the number
 * @param sub the component position of the number (0 of not a component)
 * @param num the value -- null will empty the hash
 */
@Override
protected void incrementSpecialHash (String seg, int pos, int sub, int tri, String num)
{
   // A null value picks the count and hash rules for the current message type and resets the hash.
   if (num == null)
   {
      pickSpecial ();
      m_specialHash = 0;
      return;
   }

   if (m_specialHashSegment == null)
      return;

   if (pos == m_specialHashPos && sub == m_specialHashSub && m_specialHashSegment.equals (seg))
   {
      long  n = 0;
      boolean  seen = false;
      boolean  quit = false;

      // Signs and decimal points are skipped and the digits are accumulated; "-12.50" adds 1250.
      // Processing stops at 'E', at any other character, or at whitespace that follows a digit.
      for (int i = 0; i < num.length () && !quit; i++)
      {
         char  c = num.charAt (i);

         switch (c)
         {
            case '-':
            case '+':
            case '.':
            break;

            case '0': case '1': case '2':
            case '3': case '4': case '5':
            case '6': case '7': case '8':
            case '9':
              n = n * 10L + c - '0';
              seen = true;
            break;

            case ' ': case '\t': case '\n':
            case '\r':
              if (seen)
                 quit = true;
            break;

            case 'E':
               quit = true; // ignore everything after E
            break;

            default:
               quit = true;
            break;
         }
      }

      // The hash can grow large; when written to CTT02 it is reduced modulo 10^10, keeping the
      // last ten digits.
      m_specialHash += n;
   }
}

protected  Bag     m_special = null;
protected  String  m_specialCountSegment = null;
protected  String  m_specialHashSegment = null;
protected  int m_specialHashPos = 0;
protected  int m_specialHashSub = 0;

/**
 * Load the table of count and hash rules.
 *
 * @param prefix the resource prefix
 * @param version the internal version
 * @param segment the segment the rules are for (e.g. "CTT")
 */
protected void loadSpecial (String prefix, String version, String segment) throws IOException
{
   if (version == null)
     m_special = null;
   else
     m_special = getResource (prefix, version, segment, false);
}

/**
 * Choose the count and hash rules for the current message type.
 */
private void pickSpecial ()
{
   m_specialCountSegment = null;
   m_specialHashSegment = null;
   m_specialHashPos = 0;
   m_specialHashSub = 0;

   if (m_special == null) return;

   String   s = getMessageType ();

   if (s == null) return;

   // A rule is "SEG" (count only) or "SEG,HSEG.pos[.sub]"; "LIN,PO1.2" counts LIN and sums PO102.
   s = m_special.get (s);

   if (s != null)
   {
      int   comma = s.indexOf (',');

      if (comma == -1)
      {
         m_specialCountSegment = s;
      }
      else
      {
         m_specialCountSegment = s.substring (0, comma);

         s = s.substring (comma + 1);
         comma = s.indexOf ('.');

         // A rule with a comma but no '.' after it would make indexOf return -1, and substring
         // would then throw.
         m_specialHashSegment = s.substring (0, comma);

         s = s.substring (comma + 1);
         comma = s.indexOf ('.');

         if (comma == -1)
            m_specialHashPos = Integer.parseInt (s);
         else
         {
            m_specialHashPos = Integer.parseInt (s.substring (0, comma));
            m_specialHashSub = Integer.parseInt (s.substring (comma + 1));
         }
      }
   }
}

/**
 * Arrange to save relevant segments for autofill.
 */
@Override
protected void memoryStore (com.ellefen.xmlconverter.adapter.edi.Segment sg)
{
   m_current = sg;

   if (sg == null)
     return;

   // Interchange starts clear the memory; envelope segments are remembered.

   if (Str.in ("ISA,DXS,ISB,ICS", sg.name (), ','))
   {
      memoryClear ();
      super.memoryStore (sg);
   }
   else if (Str.in ("IEA,DXE,ISE,ICE,GS,GE,ST,SE,BG,EG,TA1,TA3", sg.name (), ','))
      super.memoryStore (sg);
}

/**
 * Fill in the envelope segment values that can be derived,
 * and set the separators given in the ISA segment.
 *
 * @param sg the segment
 * @param toEDI true if converting to EDI
 */
@Override
protected void autofill (com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI) throws IOException
{
   if (sg.name ().equals ("ISA"))
   {
      if (m_edi.hasAutoFill ())
      {
         autofill (sg, "ISA", 1, 0, "?eq", 0, 0, "00");
         autofill (sg, "ISA", 2, 0, "?eq", 0, 0, "          ");
         autofill (sg, "ISA", 3, 0, "?eq", 0, 0, "00");
         autofill (sg, "ISA", 4, 0, "?eq", 0, 0, "          ");
         autofill (sg, "ISA", 5, 0, "?eq", 0, 0, "ZZ");
         autofill (sg, "ISA", 7, 0, "?eq", 0, 0, "ZZ");
         autofill (sg, "ISA", 9, 0, "d6", 0, 0, null);
         autofill (sg, "ISA", 10, 0, "t4", 0, 0, null);
      }

      // An ISA16 of code I15 holds the component separator, so it is set up from the segment or
      // from the default '\'.
      if ("I15".equals (sg.code (StandardAddress.P16)))
         specialCharacterFixup (toEDI, (X12Segment) sg, 0, 16, '\\');

      if (m_edi.canAutoFill (sg, StandardAddress.P11))
      {
         // Without a repeat separator, ISA11 must be a letter or digit.

         if (! usesRepeat ())
         {
            String  s = sg.getTokenValue (StandardAddress.P11);
            char    c = (s == null || s.length () == 0) ? 'U' : s.charAt (0);

            if (c < '0' || (c > '9' && c < 'A') || c > 'Z')
               c = 'U';

            sg.setTokenValue (StandardAddress.P11, c+"");
         }
         else if ("I65".equals (sg.code (StandardAddress.P11)))
            specialCharacterFixup (toEDI, (X12Segment) sg, 6, 11, '^');
      }

      if ("I11".equals (sg.code (StandardAddress.P12)))
         if (m_edi.canAutoFill (sg, StandardAddress.P12))
            sg.setTokenValue (StandardAddress.P12, X12Version.cleanISA12 (sg.getTokenValue (StandardAddress.P12), 5));
   }

   if (! m_edi.hasAutoFill ())
      return;

   if (sg.name ().equals ("IEA"))
   {
      autofill (sg, "IEA", 1, 0, "!pk", 0, 0, null);
      autofill (sg, "IEA", 2, 0, "ISA", 13, 0, null);
   }
   else if (sg.name ().equals ("GE"))
   {
      autofill (sg, "GE", 1, 0, "!ms", 0, 0, null);
      autofill (sg, "GE", 2, 0, "GS", 6, 0, null);
   }
   else if (sg.name ().equals ("GS"))
   {
      String   s = sg.getTokenValue (StandardAddress.P4);

      // GS04 and GS05 default to ISA09 and ISA10. Versions with a long GS04 use an 8-digit date; a
      // time length outside 4 to 8 falls back to 4 digits.
      if (s == null || s.length () == 0)
         s = memoryRecall ("ISA", 9);

      autofill (sg, "GS", 4, 0, m_longGS04 ? "d8" : "d6", 0, 0, s);

      s = sg.getTokenValue (StandardAddress.P5);

      if (s == null || s.length () == 0)
         s = memoryRecall ("ISA", 10);

      autofill (sg, "GS", 5, 0, s == null || s.length () < 4 || s.length () > 8 ? "t4" : "t" + s.length (), 0, 0, s);
   }
   else if (sg.name ().equals ("SE"))
   {
      autofill (sg, "SE", 1, 0, "!sg", 0, 0, null);
      autofill (sg, "SE", 2, 0, "ST", 2, 0, null);
   }
   else if (sg.name ().equals ("CTT"))
   {
      if (m_specialCountSegment != null)
         autofill (sg, "CTT", 1, 0, "eq", 0, 0, Integer.toString (m_specialCount));

      if (m_specialHashSegment != null)
         autofill (sg, "CTT", 2, 0, "eq", 0, 0, Long.toString (m_specialHash % 10000000000L));
   }
}

/**
 * Set the symbol special characters that are specified in the ISA segment.
 *
 * @param toEDI true if implements autofill for converting to EDI
 * @param seg the segment
 * @param usage the usage value
 * @param pos the ISA position
 * @param standard the fall back standard value
 */
private void specialCharacterFixup (boolean toEDI, X12Segment seg, int usage, int pos, char standard) throws ConverterException
{
   String   s;
   Address  a = new StandardAddress (pos);

   if (toEDI)
   {
      // The element is named with two digits, for example "ISA16", for use in messages.
      String element = "ISA" + Numbers.toString (pos, 10, 2);

      currentSegmentContext ().setAddress (a);

      String name = Symbol.getNameFromUsage (usage);

      s = seg.getTokenValue (a);
      if (s != null && s.length () != 0)
      {
         char c;

         // A single character is used as is; longer text is decoded as a symbol name. A value that
         // cannot be decoded or is not a valid separator is reported and replaced by the default.
         if (s.length () == 1)
            c = s.charAt (0);
         else
            c = CharHelpers.decodeSymbol (s);

         if (c == '\uffff' || ! Symbol.isValidSeparator (c))
         {
            // With autofill on, a bad or missing separator is only a warning; without autofill it
            // is an error.
            if (m_edi.hasAutoFill ())
               m_edi.warning (61, currentSegmentContext (), s, name);
            else
               m_edi.error (61, currentSegmentContext (), s, name);

            m_symbol.setGeneric (usage, standard, 2);
         }
         else
            m_symbol.setGeneric (usage, c, 3);
      }
      else
      {
         if (m_edi.hasAutoFill ())
            m_edi.warning (73, currentSegmentContext (), name, element);
         else
            m_edi.error (73, currentSegmentContext (), name, element);

         // The default is used only when no separator of this kind is set yet.
         if (m_symbol.peekGeneric (usage) == '\uffff')
            m_symbol.setGeneric (usage, standard, 2);
      }

      s = getSymbol ().charGeneric (usage) + "";
   }
   else
   {
      // Going to XML, the separator is written in its encoded symbol form.
      s = CharHelpers.encodeSymbol (getSymbol ().charGeneric (usage));
   }

   seg.setTokenValue (new StandardAddress (pos), s);
}



/**
 * Perform validations of the envelope segments.
 *
 * @param sg the most recently read segment
 */
@Override
protected void validate (com.ellefen.xmlconverter.adapter.edi.Segment sg) throws ConverterException
{
   // Envelope checks run only in strict mode.
   if (! m_edi.getChecksStrict ())
      return;

   if (sg.name ().equals ("IEA"))
   {
     // Interchange Control Number ISA13 == IEA02
     validate (sg, "IEA", 2, 0, '#', "ISA", 13, 0,
         "Interchange Control Number in %1 and %2 should have same value");
     validate (sg, "IEA", 1, 0, '#', "pk", 0, 0,
         "%1 count of %3 incorrect; should have been %4");
     validate (sg, "IEA", 0, 0, '#', "gs|ge", 0, 0,
         "The number of 'group start' and 'group end' segments is not the same");
     validate (sg, "IEA", 0, 0, '#', "hr|tr", 0, 0,
         "The number of message headers and trailers is not the same");
   }
   else if (sg.name ().equals ("SE"))
   {
     // SE02 == ST02 (Transaction Set Control Number)
     validate (sg, "SE", 2, 0, '=', "ST", 2, 0,
         "The Transaction Set Control Number differs between the message start and end");
     validate (sg, "SE", 1, 0, '#', "sg", 0, 0,
         "%1 count of %3 is incorrect; should have been %4");
   }
   else if (sg.name ().equals ("GE"))
   {
     // Group Control Number GS06 == GE02
     validate (sg, "GE", 2, 0, '=', "GS", 6, 0,
         "The group reference number differs between the group start and end");
     // GE01 contains the count of messages in the functional group.
     validate (sg, "GE", 1, 0, '#', "ms", 0, 0,
         "The number of messages within the group is wrong");
   }
   else if (sg.name ().equals ("ISA"))
   {
     //ISA13 = IEA02 (Interchange Control Number) See IEA

     validate (sg, "ISA", 13, 0, '!', "", 0, 0,
         "The Interchange Control Number is missing");
   }
}


//---------------------------
//  Sample Methods
//---------------------------

/**
 * Create a set of data types unique to the dialect.
 *
 * @return an enumeration of all the current data types this dialect supports.
 */
@Override
public DataTypeImpl[] getDataTypes ()
{
   return X12DataType.values ();
}
/**
 * Write sample EDI text.
 *
 * @param xw the destination stream.
 * @param flags the Flags object storing connection arguments
 */
@Override
public void emitSample (XWriter xw, final Flags flags) throws Exception
{
   Sample   sample = new Sample (xw, this, flags);

   sample.emitOpen (getName ());

   // A dialect without a DXS segment cannot produce the interactive form.
   if (! sample.segmentExists ("DXS"))
      flags.setInteractive (false);

   String   message = flags.getMessageSequence ()[0].getMessage ();
   Bag     bag = getResource ("XTF", flags.getInternalVersion (), null, true);
   String   fc1 = bag.get (message);
   String   fcn = null;

   // An XTF entry such as "PO,xxx" supplies a 2-character functional code at 0-1 and further text
   // from position 3; a missing entry gives "??".
   if (fc1 == null)
      fc1 = "??";
   else if (fc1.indexOf (',') > -1)
   {
      fcn = fc1.substring (3);
      fc1 = fc1.substring (0, 2);
   }

   if (flags.wrapInterchanges ())
      sample.emitOpen ("INTERCHANGE");

   if (flags.getInteractive ())
   {
      sample.startSegment ("DXS");
      sample.emitElement  (1, 0, 0, "ISENDER");
      sample.emitElement  (null, 2, 0, 0, fc1, fcn);
      sample.emitElement  (3, 0, 0, getVersionInfo ().getInternalVersion ());
      sample.emitElement  (4, 0, 0, "99999");
      sample.emitElement  (5, 0, 0, "IRECEIVER");
      sample.emitElement  (6, 0, 0, "T");
   }
   else
   {
      sample.startSegment ("ISA");
      sample.emitElement  (1, 0, 0, "00");
      sample.emitElement  (2, 0, 0, "          ");
      sample.emitElement  (3, 0, 0, "00");
      sample.emitElement  (4, 0, 0, "          ");
      sample.emitElement  (5, 0, 0, "ZZ");
      sample.emitElement  (6, 0, 0, "ISENDER        ");
      sample.emitElement  (7, 0, 0, "ZZ");
      sample.emitElement  (8, 0, 0, "IRECEIVER      ");
      sample.emitElement  (9, 0, 0, flags.isXQuery () ? "{ local:thisDate(6) }" : Sample.randomDate (6) [0]);
      sample.emitElement  (10, 0, 0, flags.isXQuery () ? "{ local:thisTime() }" : Sample.randomTime (4) [0]);

      if (usesRepeat ())
         sample.emitElement  (11, 0, 0, getSymbol ().charRepeat () + "");
      else
         sample.emitElement  (11, 0, 0, "U");

      // ISA12 takes the first five characters of the internal version, "004010" giving "00401".
      sample.emitElement  (12, 0, 0, flags.getInternalVersion ().substring (0, 5));
      sample.emitElement  (13, 0, 0, "999999999");
      sample.emitElement  (14, 0, 0, "0");
      sample.emitElement  (15, 0, 0, "T");
      sample.emitElement  (16, 0, 0, getSymbol ().charComponent () + "");
   }

   sample.endSegment ();

   if (flags.wrapGroups ())
      sample.emitOpen ("GROUP");

   if (! flags.getInteractive ())
   {
      sample.startSegment ("GS");
      sample.emitElement  (null, 1, 0, 0, fc1, fcn);
      sample.emitElement  (2, 0, 0, "ASENDER");
      sample.emitElement  (3, 0, 0, "ARECEIVER");

      // Versions before 004000 use a 6-digit GS04 date; later versions use 8 digits.
      if (! X12Version.usesLongGS04 (flags.getInternalVersion ()))
         sample.emitElement  (4, 0, 0, flags.isXQuery () ? "{ local:thisDate(6) }" : Sample.randomDate (6) [0]);
      else
         sample.emitElement  (4, 0, 0, flags.isXQuery () ? "{ local:thisDate(8) }" : Sample.randomDate (8) [0]);

      sample.emitElement  (5, 0, 0, flags.isXQuery () ? "{ local:thisTime() }" : Sample.randomTime (4) [0]);
      sample.emitElement  (6, 0, 0, "888888888");
      sample.emitElement  (7, 0, 0, "X");
      sample.emitElement  (8, 0, 0, flags.getInternalVersion ());
      sample.endSegment ();
   }

   sample.emitOpen ("TS_" + message);
   // The segment count is reset before ST so that SE01 counts ST through SE.
   sample.resetSegmentCount ();

   sample.startSegment ("ST");
   sample.emitElement  (1, 0, 0, message);
   sample.emitElement  (2, 0, 0, "777777777");
   sample.endSegment ();

   sample.emitBody (1, 0);

   sample.startSegment ("SE");
   sample.emitElement  (1, 0, 0, "" + sample.getSegmentCount ());
   sample.emitElement  (2, 0, 0, "777777777");
   sample.endSegment ();
   sample.emitClose ();

   if (flags.getInteractive ())
   {
      sample.startAndEndSegment ("DXE");
   }
   else
   {
      sample.startSegment ("GE");
      sample.emitElement  (1, 0, 0, "1");
      sample.emitElement  (2, 0, 0, "888888888");
      sample.endSegment ();

      if (flags.wrapGroups ())
         sample.emitClose ();

      sample.startSegment ("IEA");
      sample.emitElement  (1, 0, 0, "1");
      sample.emitElement  (2, 0, 0, "999999999");
      sample.endSegment ();
   }

   if (flags.wrapInterchanges ())
      sample.emitClose ();

   sample.emitClose ();
}

  /**
   * Generate a sample value for some element (X12 version).
   *
   * @param rt the useage
   * @return the one or two values needed
   */
  @Override
  public String[] randomValue (Runtype rt)
  {
    switch (rt.type ().charAt (0))
    {
      case 'b':   // binary
        return new String[] { X12DataType.B.getImplementation ().sample (rt), null};
      case 'd':   // date
        return new String[] { X12DataType.DT.getImplementation ().sample (rt), null};
      case 'i':   // ID
        return new String[] { X12DataType.ID.getImplementation ().sample (rt), null};
      case 'n':   // implied decimal integer
        return new String[] { X12DataType.N.getImplementation ().sample (rt), null};
      case 'r':   // implied decimal real
        return new String[] { X12DataType.R.getImplementation ().sample (rt), null};
      case 's':   // string
        return new String[] { X12DataType.AN.getImplementation ().sample (rt), null};
      case 't':   // time
        return new String[] { X12DataType.TM.getImplementation ().sample (rt), null};

      default:
        throw new InternalConverterError ("Unknown " + getName () + " datatype \"" + rt.type () + "\" in " + rt.code ());
    }
  }


  /**
   * Create a dialect-specific segment.
   *
   * @param name the segment
   * @param segNum the segment number
   * @return the segment
   */
  @Override
  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment (String name, int segNum) throws ConverterException
  {
    return  new X12Segment (this, name, segNum);
  }

  /**
   * Create a dialect-specific segment, and fill it.
   *
   * @param name the segment name
   * @param record the input
   * @param segNum the segment number
   * @param lexLine the line number
   * @return the segment
   */
  @Override
  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment (String name, StrBuilder record, int segNum, int lexLine) throws ConverterException
  {
    return  new X12Segment (this, name, record, segNum, 0);
  }

  /**
   * Create a dialect-specific VersionInfo, so we can
   * have a separate instance.
   *
   * @return the new VersionInfo
   */
  @Override
  public VersionInfo createVersionInfo ()
  {
    return new X12Version ();
  }

  /**
   * Create a dialect-specific VersionInfo for schema generation.
   *
   * @param version the external version
   * @param message the message type
   * @param edi the EDI descriptor
   * @return the new VersionInfo
   */
  @Override
  public VersionInfo createSchemaGenVersionInfo (String version, String message, EDI edi)
  {
    final X12Version    versInfo = new X12Version ();

    versInfo.setExternalVersion (version, message);

    if (edi != null)
       versInfo.setHipaaType ("HIPAA" + edi.getAutoDetectHIPAA ());

    return versInfo;
  }

  @Override
  public X12Helper getDialectHelper () {
     return X12Helper.getInstance();
  }

  @Override
  protected Tokenizer createEDITokenizer (EDI edi) {
    return new X12Tokenizer (edi, this);
  }

  //---------------------------
  //  XML Pipe Methods
  //---------------------------

  private static String[] INTERCHANGE_SEGS = {"ISA", "IEA", "ISB", "ISE", "TA1", "TA3", "DXS", "DXE", "ICS", "ICE", "BG", "EG"};
  private static String[] GROUP_SEGS = {"GS", "GE"};

  @Override
  public int getSegmentLevel(String name) {
    if (isOneOf(name, INTERCHANGE_SEGS)) return INTERCHANGE_LEVEL;
    if (isOneOf(name, GROUP_SEGS)) return GROUP_LEVEL;
    return MESSAGE_LEVEL;
  }

  private static String[] HEADER_SEGS = {"ST", "GS", "ISA", "DXS", "BG", "ICS"};
  private static String[] TRAILER_SEGS = {"SE", "GE", "IEA", "DXE", "EG", "ICE"};

  @Override
  public int getSegmentType(String name) {
    // Trailers are checked before headers; with these lists no name is in both, so the order does
    // not change any result.
    if (isOneOf(name, TRAILER_SEGS)) return TRAILER_TYPE;
    if (isOneOf(name, HEADER_SEGS))  return HEADER_TYPE;
    return DATA_TYPE;
  }

  @Override
  public void writeResponse(EDITestListener listener, XWriter xw) throws Exception {
     new X12Response(this).writeResponse(listener, xw);
  }
}
