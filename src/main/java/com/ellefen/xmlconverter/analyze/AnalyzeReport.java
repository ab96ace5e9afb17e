/*
 * Reads an analysis report as a stream of SAX-style element events and turns it into a list of
 * segment ranges to skip. Each Interchange, Group or Message element whose errors attribute is
 * true adds its firstSegment-to-lastSegment range, in document order. A FatalError element is
 * reported to the EDI adapter. When the closing Interchanges element arrives, a cursor is reset to
 * the first range. After that, skipSegment answers for segment numbers asked in non-decreasing
 * order, moving the cursor forward only.
 */
package com.ellefen.xmlconverter.analyze;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.Attributes;

public class AnalyzeReport extends XHandlerBase 
{
   /**
    * Ranges in the order their elements were read; the forward walk in skipSegment depends on this
    * order.
    */
   private List<Exclusion> m_exclusions = new LinkedList<Exclusion>();
   private Iterator<Exclusion> m_exclIter;
   /**
    * The range now being compared. It is null before initSkipSegment runs or once the walk has
    * passed the last range.
    */
   private Exclusion m_currExcl;
   private EDI m_edi;
   /**
    * Highest segment number asked so far; it guards the forward-only walk.
    */
   private int m_lastsegnum;

   public AnalyzeReport(Source reportSource, EDI edi) throws ConverterException
   {
      m_edi  = edi;
      Smart.SmartSource smSource = Smart.CreateSmartSource(reportSource);
     
      ISource2XHandler sender;
      try 
      {
         sender = smSource.getXHandlerSender(false);
      } 
      catch (IOException e) 
      {
         throw ConverterException.WrapAsConverterException(e);
      }
      sender.setXHandler(this);
     
      try
      {
         // When the sender is IDispatchable, runToEnd pushes the whole report through this
         // handler, so the range list is complete once the constructor returns.
         if (sender instanceof IDispatchable) ((IDispatchable)sender).runToEnd();
      }
      catch (Exception e)
      {
         throw ConverterException.WrapAsConverterException(e);
      }
   }

   
   /**
    * Drops ranges that end before segnum, then tests only the current one. Example with ranges
    * (5,9) and (20,25): 7 gives true. 12 drops (5,9) and stops at (20,25) with 20 > 12, so false.
    * 30 exhausts the list, so false, and every later call is false too.
    */
   public boolean skipSegment(int segnum)
   {
      // A smaller number would need ranges already dropped, so it is rejected instead of answered
      // wrongly.
      if (segnum < m_lastsegnum)
	 throw new InternalConverterError("AnalyzeReport.skipSegment out of sequence "+segnum+ " "+m_lastsegnum);
      m_lastsegnum = segnum;
      while (m_currExcl != null) 
      {
	 if (m_currExcl.m_lastSegment < segnum)
	 {
	    if (m_exclIter.hasNext())
	       m_currExcl = m_exclIter.next();
	    else 
	       m_currExcl = null;
	 }
	 else if (m_currExcl.m_firstSegment <= segnum)
	    return true;
	 else 
	    return false;
      }
      return false;
   }
   
   private void initSkipSegment()
   {
      m_lastsegnum = 0;
      // Starts the walk over from the first range; with an empty list m_currExcl is not assigned
      // here.
      m_exclIter = m_exclusions.iterator();
      if (m_exclIter.hasNext())
	 m_currExcl = m_exclIter.next();
   }

   public String toString() 
   {
      StrBuilder sb = new StrBuilder();
      for (Exclusion ex : m_exclusions)
      {
	 // Prints each range as "(first,last) ", e.g. "(5,9) (20,25) ".
	 sb.append('(').append(ex.m_firstSegment).append(',').append(ex.m_lastSegment).append(") ");
      }
      return sb.toString();
   }

   public void test() 
   {
      System.out.println("AnalyzeReport Test");
      System.out.println(toString());
   }

   public void startElement(String uri, String localName, String name, Attributes atts) throws Exception 
   {
      // 115: fatal error found in the analyze report
      if (localName.equals("FatalError"))
	 m_edi.fatal(115, null);
      // An enclosing element and an element inside it can both add ranges, so ranges may nest.
      if (localName.equals("Interchange") 
	  ||localName.equals("Group")
	  ||localName.equals("Message"))
      {
	 boolean errors = getBooleanAttribute(localName, atts, "errors");
	 int firstSegment = getIntegerAttribute(localName, atts, "firstSegment");
	 int lastSegment = getIntegerAttribute(localName, atts, "lastSegment");

	 if (errors)
	 {
	    m_exclusions.add(new Exclusion(firstSegment, lastSegment));
	 }
      }
   }
   
   public void endElement(String uri, String localName, String name)   
   {
      // Only the closing list element resets the cursor; until then skipSegment answers false.
      if (localName.equals("Interchanges")) 
      {
	 initSkipSegment();
      }
   }

   private boolean getBooleanAttribute(String tag, Attributes atts, String attrName) throws ConverterException
   {
      String val = atts.getValue(attrName);
      // Accepts exactly the strings true or false; a missing attribute yields null and reaches the
      // exception like any other value.
      if ("true".equals(val)) 
	 return true;
      if ("false".equals(val)) 
	 return false;
      throw new ConverterException("Missing or invalid \""+attrName+"\" attribute on \""+tag+"\" element");
   }

   private int getIntegerAttribute(String tag, Attributes atts, String attrName) throws ConverterException
   {
      try 
      {
	 // A missing attribute passes null, which parseInt rejects, so missing and non-numeric values
	 // give the same message with the cause attached.
	 return Integer.parseInt(atts.getValue(attrName));
      } 
      catch (Exception e) 
      {
	 throw new ConverterException("Missing or invalid \""+attrName+"\" attribute on \""+tag+"\" element", e);
      }
   }

   /**
    * Inclusive range of segment numbers: skipSegment keeps a range while lastSegment >= segnum and
    * matches when firstSegment <= segnum.
    */
   private static class Exclusion
   {
      Exclusion(int firstSegment, int lastSegment)
      {
	 m_firstSegment = firstSegment;
	 m_lastSegment = lastSegment;
      }
      int m_firstSegment;
      int m_lastSegment;
   }
}
