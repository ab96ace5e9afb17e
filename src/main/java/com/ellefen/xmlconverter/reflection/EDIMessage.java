/*
 * Holds the name and description of one EDI message, plus the dialect and version it was listed
 * under. EDIDialect builds these when it parses a version's message list.
 */
package com.ellefen.xmlconverter.reflection;

public class EDIMessage
{
   private String m_name;
   private String m_description;
   private EDIDialect m_ediDialect;
   private EDIVersion m_ediVersion;

   EDIMessage(String name, String description, EDIDialect dialect, EDIVersion version)
   {
      m_name = name;
      m_description = description;
      m_ediDialect = dialect;
      m_ediVersion = version;
   }

   public String getName()
   {
      return m_name;
   }

   public String getDescription()
   {
      return m_description;
   }

   public EDIDialect getEDIDialect()
   {
      return m_ediDialect;
   }

   public EDIVersion getEDIVersion()
   {
      return m_ediVersion;
   }
}
