/*
 * Splits one TELCO segment's buffer into tokens and passes each token to a TokenReceiver. tokenize
 * skips GRP and END segments and then sends the segment to one of two paths. The fixed-width path
 * first updates the dialect's shared version info and loads the dictionary for the message type,
 * then cuts fields by each Runtype's minimum length. The tagged-value path splits on
 * TELCO.FIELD_CHARACTER and tracks nested counted and counter loops on a three-level stack of
 * Clump objects. Both paths stop as soon as the receiver's newEDIToken returns false.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/*
 * TelcoTokenizer
 */
class TelcoTokenizer implements Tokenizer
{
   /**
    * The dialect that supplies the versions, dictionaries, structures and contexts for error
    * reports.
    */
   TELCO m_telco;
   EDI m_edi;



   ////////////////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE ////////////////////////////////////////////////////////



   /**
    * TelcoTokenizer Constructor
    */
   public TelcoTokenizer(EDI e, Dialect d)
   {
      // The dialect must be a TELCO, because any other Dialect fails this cast with a
      // ClassCastException.
      m_telco = (TELCO) d;
      m_edi = m_telco.getEDI();
   }



   ////////////////////////////////////////////////////////////////////////////
   // Tokenizer ///////////////////////////////////////////////////////////////



   /**
    * Tokenize a TelcoSegment
    */
   public void tokenize(Segment sg, TokenReceiver receiver) throws ConverterException
   {
      // GRP and END segments yield no tokens at all.
      if ( sg.name().equals("GRP") )
      {
         return;
      }

      if ( sg.name().equals("END") )
      {
         return;
      }

      // Both paths cast to TelcoSegment, so every segment passed in must be one.
      if ( TELCO.isFixedWidth(sg.name()) )
      {
         fixedWidthTokenizer((TelcoSegment) sg, sg.getBuffer(), receiver);
      }
      else
      {
         taggedValueTokenizer((TelcoSegment) sg, sg.getBuffer(), receiver);
      }
   }



   ////////////////////////////////////////////////////////////////////////////
   // TelcoTokenizer //////////////////////////////////////////////////////////



   /**
    * Fixed-Width Tokenizer
    *
    * B00 and HD* segments will be fixed-width
    */
   private void fixedWidthTokenizer(TelcoSegment sg, StrBuilder buffer, TokenReceiver receiver) throws ConverterException
   {
      // These start from the current version info and message type. Only the four segment names
      // below override them, so any other fixed-width segment reloads the dictionary with the
      // values already in place.
      String h = m_telco.getVersionInfo().getIntHeadVersion();
      String v = m_telco.getVersionInfo().getIntBodyVersion();
      String m = m_telco.getMessageType();

      int ofs = 0;
      TelcoVersion versInfo = (TelcoVersion) m_telco.getVersionInfo();

      if ( sg.name().equals("B00") )
      {
         // The two characters at zero-based offsets 47 and 48 are taken as the header (batch)
         // version.
         h = buffer.substring(47,49);
      }
      else if ( sg.name().equals("BXX") )
      {
         // BXX clears the body version and the message type, so setBodyVersion stores null and
         // loadDictionary receives null.
         v = null;
         m = null;
      }
      else if ( sg.name().equals("HDQ") )
      {
         // A forced version replaces the two characters at offsets 6 and 7 after conversion to
         // internal form, so "4.1" becomes "41". The message type is offsets 8 and 9 plus "Q".
         v = (m_edi.getForcedVersion() == null)? buffer.substring(6,8) : versInfo.extToInt(m_edi.getForcedVersion());
         m = buffer.substring(8,10) + "Q";
      }
      else if ( sg.name().equals("HDR") )
      {
         // The same rule as HDQ applies, but the version is at offsets 0 and 1 and the message
         // type is offsets 2 and 3 plus "R".
         v = (m_edi.getForcedVersion() == null)? buffer.substring(0,2) : versInfo.extToInt(m_edi.getForcedVersion());
         m = buffer.substring(2,4) + "R";
      }

      try
      {
         // Both versions are set before loadDictionary is called. The assert checks that the same
         // version object is still installed on the dialect.
         versInfo.setHeaderVersion(h);
         versInfo.setBodyVersion(v);
         assert( versInfo == m_telco.getVersionInfo() );
         m_telco.loadDictionary(m);
      }
      catch ( IOException ioe )
      {
         // ConverterException is itself an IOException here, so it is rethrown unchanged and is
         // not wrapped a second time.
         if ( ioe instanceof ConverterException )
         {
            throw (ConverterException) ioe;
         }
         else
         {
            throw new ConverterException(ioe);
         }
      }

      Tree3 tree = m_telco.getStructure(sg.name());

      int pos = 1;
      // Positions start at 1, and the walk ends at the first position that has no Runtype.
      for ( ;; ++pos )
      {
         Runtype rt = tree.get(pos);

         if ( rt == null )
         {
            break;
         }

         // Each field takes exactly its Runtype's minimum width. For example, minimums of 3 and 2
         // give fields [0,3) and [3,5).
         int end = ofs + rt.minimum();

         // When the buffer is too short for the next field, the walk ends without an error, and
         // that field and all later fields produce no token.
         if ( end > buffer.length() )
         {
            break;
         }

         Token token = new TokenImpl(rt, new TelcoAddress(pos), buffer.substring(ofs, end), ofs, end);

         if ( !receiver.newEDIToken(token) )
         {
            break;
         }

         ofs = end;
      }
   }


   /**
    * Tagged-Value Tokenizer
    *
    * All segments (except B00, HD*, and GRP segments) will be tagged-value
    */
   private void taggedValueTokenizer(TelcoSegment sg, StrBuilder buffer, TokenReceiver receiver) throws ConverterException
   {




      // Character offset of the current field, used for token spans and error contexts.
      int ofs = 0;
      // The loop below begins at index 1, so parts[0] is never read as a field.
      String[] parts = Str.split(buffer, TELCO.FIELD_CHARACTER);

      // The structure name is "S" followed by the characters at offsets 3 and 4 of the buffer.
      sg.build("S" + buffer.substring(3,5));

      Tree3 tree = sg.structure();

      if ( tree == null )
      {
         // Error 47 is reported, but the field loop below still runs against the bare segment
         // Clump.
         m_edi.error(47, new EDIContext(sg), null, null, null, null, sg.name());
      }
      else if ( tree.size() == 0 )
      {
         MessageDefinition md = null;

         if ( m_telco.getRepositoryConnection() != null && m_telco.getRepositoryConnection().getMessageCache() != null )
         {
            md = m_telco.getRepositoryConnection().getMessageCache().getMessageDefinition();
         }

         if ( md == null && m_telco.getMessageType() != null )
         {
            // An empty structure is reported as error 52 only if the repository cache gave no
            // message definition and a message type is set.
            m_edi.error(52, new TelcoContext(sg), m_telco.getMessageType(), m_telco.getVersionInfo().getExternalVersion());
         }
      }

      int depth = 0;

      // This is a stack indexed by depth: the segment, then a loop, then a nested loop. Pushes
      // happen only from depth 0 or 1, so depth never goes past 2.
      Clump[] root = new Clump[3];
      root[0]      = new Clump(sg);
      root[1]      = null;
      root[2]      = null;

      // item only advances once a field has been consumed
      for ( int item = 1; item < parts.length; )
      {
         // Determine the Tag and Value halves of the field

         String key = "";
         String value = "";

         // A field shorter than two characters keeps an empty key and an empty value.
         if ( parts[item].length() >= 2 )
         {
            key   = parts[item].substring(0,2);
            value = parts[item].substring(2);
         }

         // Discover if we recognize this Tag key

         Clump clump = root[depth].use(key);
         TelcoAddress ta = null;

         if ( clump != null )
         {
            // The address records the Runtype and two counts. At depth 0 these are its own count
            // and 0, at depth 1 the parent's count and its own, and at depth 2 the grandparent's
            // and the parent's counts.
            switch ( depth )
            {
               case 0:
                  ta = new TelcoAddress(clump.rt(), clump.count(), 0);

                  break;

               case 1:
                  ta = new TelcoAddress(clump.rt(), clump.parent().count(), clump.count());

                  break;

               case 2:
                  ta = new TelcoAddress(clump.rt(), clump.grand().count(), clump.parent().count());

                  break;
            }
         }

         // Handle Implied Linked Loops

         if ( clump == null &&
              (depth == 1 || depth == 2) &&
              root[depth].rt().isCount() )
         {
            // item and ofs are not advanced here, so the same field is tried again. If the key is
            // not in the loop at all, depth is reduced by one; otherwise the loop starts its next
            // repetition.
            root[depth].check(ofs);

            if ( root[depth].get(key) == null )
            {
               // Ascend to previous depth

               --depth;
            }
            else
            {
               // Fire a new grand Clump

               root[depth].increment();
               root[depth].reset();
            }

            continue;
         }
         else if ( clump == null &&
                   (depth == 1 || depth == 2) &&
                   root[depth].rt().isCounter() )
         {
            // An unknown key inside a counter loop ascends one level and tries the same field
            // again.
            root[depth].check(ofs);

            // Ascend to previous depth

            --depth;

            continue;
         }

         // Verify that we actually found an MFD Tag for this key

         if ( clump == null  )
         {
            EDIContext context = m_telco.newContext(sg, null, ofs);
            // This is reached for an unknown key at depth 0, or at depth 1 or 2 when the current
            // loop is neither a count nor a counter.
            m_edi.error(132, context, key, sg.name());
         }
         else if ( clump.rt().isCount() &&
                   (depth == 0 || depth == 1) )
         {
            // Parent Linked Loops

            clump.repeat(Numbers.toInteger(value));
            // The value is the repeat count of this loop. Tag and separator add 3 to the offset,
            // so a value "07" moves ofs by 5.
            clump.reset();

            // Adopt the found MetaData Item into the VTree

            root[++depth] = clump;

            ++item;
            ofs += value.length() + 3;
         }
         else if ( clump.rt().isCounter() &&
                   (depth == 0 || depth == 1) )
         {
            // Adopt the found MetaData Item into the VTree

            root[++depth] = clump;

            // The parsed value becomes the clump's count, and the clump is pushed as the new
            // depth.
            clump.count(Numbers.toInteger(value));
            clump.reset();

            ++item;
            ofs += value.length() + 3;
         }
         else
         {
            int end = ofs + value.length() + 3;

            // With ofs 10 and value "ABC", end is 16 and the token spans 11 to 16.
            Token token = new TokenImpl(clump.rt(), ta, value, ofs + 1, end);

            if ( !receiver.newEDIToken(token) )
            {
               break;
            }

            ofs = end;
            ++item;
         }
      }
   }
}
