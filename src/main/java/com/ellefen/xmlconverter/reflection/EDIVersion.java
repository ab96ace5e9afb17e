/*
 * Names one version of a dialect and keeps a reference to that dialect, so getEDIMessages can ask
 * it to fetch and parse the messages again on each call.
 */
package com.ellefen.xmlconverter.reflection;

public class EDIVersion
{
   private String m_name;
   private EDIDialect m_ediDialect;

   EDIVersion(String name, EDIDialect dialect)
   {
      m_name = name;
      m_ediDialect = dialect;
   }

   public String getName()
   {
      return m_name;
   }

   public EDIDialect getEDIDialect()
   {
      return m_ediDialect;
   }

   public EDIMessage[] getEDIMessages()
   {
      return m_ediDialect.getEDIMessages(this);
   }
}
