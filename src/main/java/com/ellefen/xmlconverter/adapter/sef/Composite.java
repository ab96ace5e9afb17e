/*
 * Describes a composite, read from its definition line by Container, and writes it as one or more
 * composite elements. Each entry of m_mask gives one output: entry 0 uses the full component list
 * under the plain name, and entry k uses its own list under the name with a "-k" suffix converted
 * by SEF. Every component not marked '~' is written with its count, whether it is mandatory, and
 * length limits.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

class Composite
      extends Container
{
   Composite(String line
      , String agency
      )
      throws SEFParserException
           , IOException
   {
      super(line, agency, false);
   }
   
   @Override
   void generate(
        XWriter xw
      , Names n
      , Map<String,Element> elms
      , Map<String,Text> tmap
      )
      throws Exception
   {
      for (int mask = 0; mask < this.m_mask.size(); mask++)
      {
         xw.startElement(n.COMPOSITE);
         // For example name C1 with mask 2 becomes "C1-2" before the suffix conversion.
         String name = this.m_name + (mask == 0 ? "" : Integer.toString(-mask));
         name = SEF.convertDashSuffixToPdsSuffix(name);
         xw.attribute(n.NAME, name);
         int r = 0;
         for (Iterator<String> ts = this.m_rule.iterator(); ts.hasNext();)
         {
            xw.comment("Rule" + ++r + "=" + ts.next());
         }
         Iterator<UseElement> te;
         if (mask == 0)
         {
            te = this.m_list.iterator();
         }
         else
         {
            te = this.m_mask.get(mask).iterator();
         }
         while (te.hasNext())
         {
            UseElement ue = te.next();
            if (ue.getMarked() == '~') continue;
            xw.startElement(n.USE_COMPONENT);
            xw.attribute(n.NAME, ue.getName());
            // A repeat of 0 is written as an unbounded "*", and a repeat of 1 writes no count at
            // all.
            if (ue.getRepeat() == 0)
            {
               xw.attribute(n.COUNT, "*");
            }
            else if (ue.getRepeat() > 1)
            {
               xw.attribute(n.COUNT, ""+ue.getRepeat());
            }
            xw.attribute(n.MANDATORY, ue.getRequired() == 'M' ? "yes" : "no");
            Element e = elms.get(ue.getName());
            // The component's own limits take priority, then the element's. With no element, min
            // defaults to 1 and max to -1.
            int min = ue.getMinimum() == null
               ? (e == null ? 1 : e.getMinimum())
               : ue.getMinimum().intValue()
               ;
            int max = ue.getMaximum() == null
               ? (e == null ? -1 : e.getMaximum())
               : ue.getMaximum().intValue()
               ;
            // A min of -1 forces max to -1, and a max below min is raised to min; for example min
            // 5 and max 3 give max 5.
            if (min == -1) max = -1;
            if (min != -1 && max != -1 && max < min) max = min;
            // Lengths are written only when they differ from the element's own, and never when the
            // element is unknown.
            if (e != null  &&  e.getMinimum() != min) xw.attribute("minLength", ""+min);
            if (e != null  &&  e.getMaximum() != max) xw.attribute("maxLength", ""+max);
            if (ue.getMarked() != ' ') xw.attribute(n.MARKED, ""+ue.getMarked());
            xw.comment("Ordinal=" + ue.getOrdinal());
            xw.endElement();
         }
         xw.endElement();
      }
   }
}
