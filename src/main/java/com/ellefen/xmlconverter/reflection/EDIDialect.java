/*
 * Exposes the EDI dialects named in the adapter metadata as a tree: each dialect lists its
 * versions, and each version lists its messages. The comma-separated dialect names are each
 * resolved once to a Dialect instance, which later supplies the version and message strings.
 * Failures while reading versions or messages give empty arrays instead of exceptions.
 */
package com.ellefen.xmlconverter.reflection;

import com.ellefen.xmlconverter.Manager;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;

public class EDIDialect
{
   private String m_name;
   private Dialect m_dialect;

   private EDIDialect(String name) throws Exception
   {
      m_name = name;
      // Any failure to resolve the name is thrown out of getEDIDialects, so one bad name stops the
      // whole listing.
      m_dialect = AdapterMap.getDialectInstance(name);
   }

   public static EDIDialect[] getEDIDialects() throws Exception
   {
      String[] split = Str.split(AdapterMap.getMetaDataAPIDialectNames(), ',');
      EDIDialect[] result = new EDIDialect[split.length];

      for (int i = 0; i < split.length; i++)
      {
         String name = split[i];
         result[i] = new EDIDialect(name);
      }

      return result;
   }

   EDIMessage[] getEDIMessages(EDIVersion version)
   {
      try
      {
         String ret = m_dialect.getMessages(version.getName());

         if (AdapterHelpers.isEmpty(ret))
         {
            return new EDIMessage[0];
         }

         String[] lines = Str.split(ret, '\n');
         EDIMessage[] messages = new EDIMessage[lines.length];

         for (int i = 0; i < lines.length; i++)
         {
            // Each line is split on '='; field 1 becomes the name and field 2 the description, so
            // "a=b=c" gives name "b" and description "c". A line with fewer than three fields
            // throws, and the catch then returns an empty array for the whole version.
            String[] details = Str.split(lines[i], '=');
            messages[i] = new EDIMessage(details[1], details[2], this, version);
         }

         return messages;
      }
      catch (Exception e)
      {
         return new EDIMessage[0];
      }
   }

   public String getName()
   {
      return m_name;
   }

   public boolean isLicensed()
   {
      try
      {
         // An unlicensed dialect is signalled by checkStatus throwing ConverterException, which
         // maps to false.
         Manager.checkStatus(AdapterMap.getDialectLicenseID(getName()));
         return true;
      }
      catch (ConverterException e)
      {
         return false;
      }
   }

   public EDIVersion[] getVersions()
   {
      try
      {
         String ret = m_dialect.getVersions();
         String[] versions = Str.split(ret, ',');

         EDIVersion[] result = new EDIVersion[versions.length];

         for (int i = 0; i < versions.length; i++)
         {
            result[i] = new EDIVersion(versions[i], this);
         }

         return result;
      }
      catch (Exception e)
      {
         return new EDIVersion[0];
      }
   }
}
