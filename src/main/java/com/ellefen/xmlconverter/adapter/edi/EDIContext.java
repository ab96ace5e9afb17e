/*
 * Holds where an EDI conversion error happened: the segment and its name, number and loop, the
 * dialect, and an optional token address. Constructors fill these from a SegWrapper, from explicit
 * values or from a Segment. formatErrorMessage and getTag then read them. When there is a dialect,
 * they use it to turn internal segment names into external names and token positions into tags.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoContext;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoSegment;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class EDIContext extends ConverterContext implements BackmapContext
{
   protected Segment m_segment;
   protected String m_segName;
   protected int m_segNum;
   protected Dialect m_dialect;
   /**
    * Filled lazily from the line.separator system property on the first call to getEol.
    */
   private String m_eol;

   /*
    * The address of the token where the error was detected; may be null.
    */
   protected Address m_address;

   /*
    * The loop the segment belongs to, or null when there is none.
    */
   protected String m_loopName;

   public EDIContext()
   {
      super();
   }

   public EDIContext(SegWrapper sw, Dialect d)
   {
      super(sw.getLineNum());
      m_segName = sw.getName();
      m_segment = sw.getSegment();
      m_segNum = sw.getSegNum();
      // The segment's own dialect is used only when the caller passes none; an explicit dialect
      // always wins.
      if (m_segment != null && d == null)
         m_dialect = m_segment.getDialect();
      else
         m_dialect = d;
   }

   /**
    * Leaves segment, loop and address null, so getElementName returns null and formatErrorMessage
    * writes no Loop line.
    */
   public EDIContext(String segName, Dialect d, int segnum)
   {
      m_segName = segName;
      m_dialect = d;
      m_segNum = segnum;
   }

   public EDIContext(Segment seg)
   {
      this(seg, null);
   }

   public EDIContext(Segment seg, Address address)
   {
      super();
      if (seg != null)
      {
         // The check uses the runtime class of this object, so a CargoContext subclass calling
         // this constructor passes, while a plain EDIContext built on a CargoSegment fails.
         if (seg instanceof CargoSegment && !(this instanceof CargoContext))
            throw new InternalConverterError("Incorrect use of EDIContext constructor.  Use dialect.createSegmentContext instead");
         m_segment = seg;
         m_segName = seg.name();
         m_dialect = seg.getDialect();
         m_segNum = seg.getSegNum();
         m_loopName = seg.getLoopName();
         // An empty loop name becomes null so formatErrorMessage writes no Loop line for it.
         if (m_loopName != null && m_loopName.length() == 0)
            m_loopName = null;
         setLineNum(seg.getLineNum());
      }
      m_address = address;
   }

   protected String getEol()
   {
      if (m_eol == null)
         m_eol = System.getProperty("line.separator");
      return m_eol;
   }

   public void setAddress(Address address)
   {
      m_address = address;
   }

   public Address getAddress()
   {
      return (m_address);
   }

   public String getSegmentName()
   {
      return m_segName;
   }

   public Segment getSegment()
   {
      return m_segment;
   }

   public int getSegnum()
   {
      return m_segNum;
   }

   public String getLoopName()
   {
      return m_loopName;
   }

   public String getElementName()
   {
      if (m_segment == null)
         return null;
      return m_segment.code(m_address);
   }

   public Dialect getDialect()
   {
      return m_dialect;
   }

   public int getErrorLine()
   {
      // Reports the segment number, not a data line; formatErrorMessage pairs it with the label
      // from getErrorLineLabel.
      return m_segNum;
   }

   public String getErrorLineLabel()
   {
      return "segment";
   }

   public boolean hasTokenAddress()
   {
      // A position of 0 counts as no token address, the same as a null address.
      return (m_address != null && m_address.getPos() != 0);
   }

// Appends the segment and loop details of the error
   public void formatErrorMessage(StrBuilder sb)
   {
      if (getSegmentName() != null)
      {
         sb.append("  Segment: ");
         if (m_dialect == null)
            sb.append(getSegmentName());
         else
            sb.append(m_dialect.getExternalSegname(getSegmentName()));
 
         // With segment NAD at number 12 this appends "  Segment: NAD (segment 12)" and then the
         // line separator; a number of 0 drops the parenthesised part.
         if (getErrorLine() != 0)
         {
            sb.append(" ("
               + getErrorLineLabel()
               + " "
               + getErrorLine()
               + ')'
            );
         }
         sb.append(getEol());
      }
      if (m_loopName != null)
      {
         sb.append("  Loop: ");
         sb.append(m_loopName);
         sb.append(getEol());
      }
   }

   public String getTag()
   {
      String tag;
      if (m_dialect != null)
      {
         // Without an address the tag is asked for at positions 0, 0, 0; without a dialect the
         // bare segment name is the tag.
         if (m_address == null)
            tag = m_dialect.tag(getSegmentName(), 0, 0, 0, null);
         else
            tag = m_dialect.tag(getSegmentName(), m_address.getPos(), m_address.getSub(), m_address.getTri(), null);
      }
      else
         tag = getSegmentName();
      return tag;
   }
}
