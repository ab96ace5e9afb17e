/*
 * A single shared DialectHelper for TRADACOMS that supplies the requirement mapping, dialect code
 * and name, address creation and data types. decodeValue breaks composite values of types "49" and
 * "202" into pieces, decodes each piece through the base lookup, and joins the results. Any other
 * value goes to the base class unchanged.
 */
package com.ellefen.xmlconverter.adapter.edi.tradacoms;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.Requirement;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class TradacomsHelper extends DialectHelper
{
   /**
    * Shared instance returned by getInstance. The constructor is protected, so subclasses are
    * still possible.
    */
   private final static TradacomsHelper INSTANCE = new TradacomsHelper();




   /**
    * Protected default constructor.
    */
   protected TradacomsHelper()
   {
      // Default Constructor
   }

   ////////////////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE ////////////////////////////////////////////////////////

   /**
    * Get an instance of TradacomsHelper
    *
    * @return An instance of TradacomsHelper
    */
   public static TradacomsHelper getInstance()
   {
      return INSTANCE;
   }



   ////////////////////////////////////////////////////////////////////////////
   // DialectHelper ///////////////////////////////////////////////////////////


   public Requirement getRequirement(boolean isMandatory)
   {
      return isMandatory? Requirement.Mandatory : Requirement.Optional;
   }

   protected char getCode()
   {
      return 'T';
   }

   protected String getName()
   {
      return "TRADACOMS";
   }

   public Address createAddress(int sg, int df, int c, int dc, int mdf)
   {
      // Only sg, c and df are used, and they are passed with c ahead of df.
      return new StandardAddress(sg, c, df);
   }

   public DataType[] getDataTypes()
   {
      return TradacomsDataType.values();
   }


   ////////////////////////////////////////////////////////////////////////////
   // TradacomsHelper /////////////////////////////////////////////////////////


   public Object decodeValue(String type, String value, RepositoryConnection conn)
          throws IOException
   {
      if ( value == null )
      {
         return null;
      }

      // 49: a multi-character value starting with 'C' is decoded one character at a time

      else if ( "49".equals(type) && (value.length() > 1 && value.charAt(0) == 'C') )
      {
         // Each character is decoded on its own, including the leading 'C'. "CAB" becomes the
         // lookups of "C", "A" and "B" joined by ", ". A lookup that does not return a String
         // makes the whole result null.
         StrBuilder str = new StrBuilder();

         for ( int i = 0; i < value.length(); i++ )
         {
            Object lookup = super.decodeValue(type, value.substring(i, i + 1), conn);

            if ( str.length() > 0 )
            {
               str.append(", ");
            }

            if ( lookup instanceof String )
            {
               str.append((String)lookup);
            }
            else
            {
               return null;
            }
         }

         return str.toString();
      }
      else if ( "202".equals(type) && value.indexOf('/') != -1 )
      {
         // Pieces are trimmed before lookup, so "A / B" decodes "A" and "B" and joins them as
         // "x/y". Any lookup that is not a String returns null.
         StrBuilder str = new StrBuilder();

         String[] values = Str.splitTrim(value, '/');

         for ( int i = 0; i < values.length; i++ )
         {
            Object lookup = super.decodeValue(type, values[i], conn);

            if ( str.length() > 0 )
            {
               str.append('/');
            }

            if ( lookup instanceof String )
            {
               str.append((String)lookup);
            }
            else
            {
               return null;
            }
         }

         return str.toString();
      }
      else
      {
         return super.decodeValue(type, value, conn);
      }
   }
}
