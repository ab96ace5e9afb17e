/*
 * Writes an indented XML template of one EDI message to a PrintWriter, with optional sample values
 * in test mode. emitBody walks either the message definition or a loop table, and for each segment
 * it keeps calls in the order startSegment, emitSegment, endSegment. Those calls share the current
 * segment name and structure (m_segmentName, m_struct), which element lookups need. They also
 * share a stack of open tag names that lets each emitClose write the closing tag of the most
 * recent emitOpen. emitLocals writes XQuery helper functions and the serialize option line built
 * from the flags.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.ellefen.xmlconverter.adapter.platform.XNameTable;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.XStack;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;

public class Template
{
  /**
   * Current nesting depth: emitIndent writes this many tabs, emitOpen raises it and emitClose
   * lowers it.
   */
  private int m_indent;
  /**
   * Reused tab buffer; emitIndent extends it whenever the depth exceeds its length, so any depth
   * can be written as one slice.
   */
  private StrBuilder m_tabs = new StrBuilder('\t', 10);

  private Dialect m_dialect;
  private Flags m_flags;
  private PrintWriter m_pw;
  /**
   * Structure of the open segment: set by the segment start methods and reset to null by
   * endSegment, so element lookups only work between a start and its end.
   */
  private Tree3 m_struct;

  /**
   * A Writer that is already a PrintWriter is used as is; any other Writer is wrapped.
   */
  Template(Writer w, Dialect ddd, Flags flags)
  {
    if (w instanceof PrintWriter)
    {
      m_pw = (PrintWriter) w;
    }
    else
    {
      m_pw = new PrintWriter(w);
    }

    m_flags = flags;
    m_dialect = ddd;
    m_cargoSuffix = null;
    // For CARGO the suffix is "_" plus the first message name up to any '/', e.g. "ABC/2" gives
    // "_ABC" and "ABC" also gives "_ABC"; startSegment and getElement strip it from segment names.
    if (m_dialect instanceof CARGO)
    {
      m_cargoSuffix = m_flags.getMessageSequence()[0].getMessage();
      int i = m_cargoSuffix.indexOf('/');
      if (i == -1)
        m_cargoSuffix = "_" + m_cargoSuffix;
      else
        m_cargoSuffix = "_" + m_cargoSuffix.substring(0, i);
    }
  }
  
  /**
   * Names of opened tags; emitClose pops this, so closes must match opens in last-in, first-out
   * order.
   */
  private XStack m_tagStack = new XStack();
  /**
   * Saves the enclosing segment name so that ending a segment restores it.
   */
  private XStack m_segmentStack = new XStack();
  private String m_segmentName;
  private String m_cargoSuffix;
  /**
   * Container tag names of open CARGO repeat groups, pushed and popped by emitSegment.
   */
  private XStack m_repeat = new XStack();

  void startSegment(String segmentName) throws ConverterException
  {
    startSegment(segmentName, null);
  }

  /**
   * The tag is the segment name cut at its first '-', with the CARGO suffix removed and
   * repeatSuffix appended; e.g. "XYZ_ABC-1" with suffix "_ABC" and repeatSuffix "-2" gives
   * "XYZ-2".
   */
  void startSegment(String segmentName, String repeatSuffix) throws ConverterException
  {
    m_segmentStack.push(m_segmentName);
    m_segmentName = segmentName;
    m_struct = m_dialect.getStructure(segmentName);
    String t = segmentName;
    int i = t.indexOf('-');
    if (i == -1)
      t = segmentName;
    else
      t = segmentName.substring(0, i);
    if ((m_cargoSuffix != null) && t.endsWith(m_cargoSuffix))
      t = t.substring(0, t.length() - m_cargoSuffix.length());
    if (repeatSuffix != null)
      t += repeatSuffix;
    // The long name is looked up with the full segment name first and then with the shortened tag,
    // and is joined to the tag with '-'.
    if (m_flags.getLongSegmentNames())
    {
      String name = m_dialect.lookupSegment(segmentName);
      if (name == null)
        name = m_dialect.lookupSegment(t);
      if (name != null)
        t = XNameTable.FixEDIName(t + '-' + name, null);
    }
    // The tag goes through the EDI remap table and onto m_tagStack, so the emitClose in endSegment
    // closes it.
    emitOpen(t);
  }

  void endSegment()
  {
    // Must follow a matching startSegment; afterwards m_struct is null until the next segment is
    // started.
    emitClose();
    m_segmentName = (String) m_segmentStack.pop();
    m_struct = null;
  }

  /**
   * Names the tag like startSegment but does not strip the CARGO suffix, and looks up the long
   * name only by the shortened name. emitEmpty writes a self-closing tag without touching the tag
   * stack or indent, so no endSegment is needed.
   */
  void startAndEndSegment(String segmentName) throws ConverterException
  {
    m_segmentStack.push(m_segmentName);
    m_segmentName = segmentName;
    m_struct = m_dialect.getStructure(segmentName);
    String t = segmentName;
    int i = t.indexOf('-');
    if (i == -1)
      t = segmentName;
    else
      t = segmentName.substring(0, i);
    if (m_flags.getLongSegmentNames())
    {
      String name = m_dialect.lookupSegment(t);
      if (name != null)
        t = XNameTable.FixEDIName(t + '-' + name, null);
    }
    emitEmpty(t);
    m_segmentName = (String) m_segmentStack.pop();
    m_struct = null;
  }
  
  String getSegmentName()
  {
    return m_segmentName;
  }

  boolean segmentExists(String segmentName) throws ConverterException
  {
    // A segment counts as existing when its structure defines an element at position 1.
    return m_dialect.getStructure(segmentName).has(1);
  }

  boolean elementExists(int position, int nested)
  {
    return m_struct.has(position, nested);
  }

  /**
   * For size 6, thisDate takes 8 characters from position 3 of the "YYYY-MM-DD..." date string,
   * giving "YY-MM-DD", and the dashes are removed to give "YYMMDD"; any other size takes 10
   * characters, giving "YYYYMMDD". thisTime keeps "hh:mm" and removes the colon.
   */
  void emitLocals()
  {
    println("declare function local:thisDate($size as xs:integer) as xs:string {");
    println("\ttranslate(substring(xs:string(current-date()), if ($size = 6) then 3 else 1, if ($size = 6) then 8 else 10), '-', '')");
    println("};"); 
    println("declare function local:thisTime() as xs:string {"); 
    println("\ttranslate(substring(xs:string(current-time()), 1, 5), ':', '')");
    println("};");
    println();
    // Options are appended as ':'-separated parts inside one quoted string; the closing quote and
    // semicolon are written by the last println.
    print("declare option ellefen:serialize \"method=EDI");
    if (m_dialect instanceof HIPAA)
    {
      if (m_flags.getNesting())
        print(":hipaa=loop");
      else
        print(":hipaa=yes");
    }
    if (m_flags.wrapGroupsAlways())
      print(":group=always");
    // Only one ":long=" part is written; both flags together give "all".
    if (m_flags.getLongElementNames() &&
        m_flags.getLongSegmentNames())
      print(":long=all");
    else if (m_flags.getLongElementNames())
      print(":long=elements");
    else if (m_flags.getLongSegmentNames())
      print(":long=segments");
    if (m_flags.getValueAttribute())
      print(":value=attribute");
    if (m_flags.getExtraXQueryUriParameters() != null)
      print(":" + m_flags.getExtraXQueryUriParameters());
    println("\";");
  }
  
  /**
   * The source message is always entry 0 of the message sequence, while inMessage selects the
   * target used for remapping group tags.
   */
  void emitBody(int startPos, int inMessage) throws IOException
  {
    boolean optionalSegs = m_flags.getEmitOptionalSegments();
    boolean optionalElems = m_flags.getEmitOptionalElements();
    
    //segments to suppress for this message and version (from the TQ-ALL table)
    String suppressSegs = null;
    String segSourceTag = m_flags.getMessageSequence()[0].getMessage();
    String segTargetTag = m_flags.getMessageSequence()[inMessage].getMessage();
    String verTable = m_flags.getVersion();
    // The TQ-ALL entry is keyed by "source.version"; its string lists segments to leave out and
    // loop ids to keep.
    Bag tqAll = Repository.getVersionedTable(m_flags.getDialect().getCode() + "TQ-ALL");

    if (tqAll != null)
      suppressSegs = tqAll.get(segSourceTag + '.' + verTable);
    
    //with nesting, use the TL loop table if one exists
    Bag pairTL = null;
    if (m_flags.getNesting())
      pairTL = m_dialect.getResource(m_dialect.getCode() + "TL", verTable, segSourceTag, false);

    //no TL table: walk the message definition instead
    if (pairTL == null) 
      walkMDS(startPos, segTargetTag, suppressSegs, optionalSegs, optionalElems);
    else
      walkXTL(pairTL, segTargetTag,  optionalSegs, optionalElems);
  }
  
  /**
   * skipIndentLevel is -1 when nothing is being skipped; otherwise it holds the depth of the loop
   * whose contents are dropped, until the depth returns to it. indentLevel is still counted inside
   * skipped loops so that the matching loop end can be found.
   */
  private void walkMDS(int startPos, String segTargetTag, String suppressSegs, boolean optionalSegs, boolean optionalElems)
    throws IOException
  {
    //walk through MDS to generate simple output in streaming style
    int skipIndentLevel = -1;
    int indentLevel = 0;
    
    Iterator it = m_dialect.getMessageDefinition().iterator();
    it.next();  //skip MD which covers whole message
    
    //locate start position if heading steps were emitted before
    while (startPos-- > 0)
      it.next();
    
    //set while inside a loop that was opened
    int initialIndent = 0;
    while (it.hasNext())
    {
      MessageDefinition.MessageDefinitionStep mds = 
        (MessageDefinition.MessageDefinitionStep)it.next();
      switch (mds.getStepType())
      {
      case 0: //segment
        // Outside skipped loops, a segment is written when optional segments are wanted, when it
        // is required, or when it follows a loop start with no loop end in between.
        if ((skipIndentLevel == -1) && (optionalSegs || mds.getRequired() || (initialIndent > 0)))
        { 
          String segName = mds.getFirstName();
          // A segment is left out when its name occurs anywhere in the suppression string, because
          // indexOf matches substrings.
          if (!"*".equals(segName) && !mds.isNot() && !mds.isNotUsed())
            if ((suppressSegs == null) || (suppressSegs.indexOf(segName) == -1))
            {
              startSegment(segName);
              emitSegment(segName, optionalElems, null);
              endSegment();
            }
        }
        break;
        
      case 2: //loop start
        // Each test sets the skip level only when none is set yet, so the outermost skipped loop
        // stays in force.
        if ((skipIndentLevel == -1) && !optionalSegs && !mds.getRequired())
          skipIndentLevel = indentLevel;

        // Here the suppression string works the other way: a loop is kept only when "_" plus its
        // group id occurs in it.
        if ((skipIndentLevel == -1) && (suppressSegs != null) &&
            (suppressSegs.indexOf("_" + mds.getStepGroupId()) == -1))
          skipIndentLevel = indentLevel;

        //skip explicitly unused loops
        if ((skipIndentLevel == -1) && mds.isNotUsed()) 
          skipIndentLevel = indentLevel;
        
        //open loop iteration tag
        if (skipIndentLevel == -1)
        {
          // Open loops are tagged "UNIQUE_<id>" or "GROUP_<id>", then remapped for the target
          // message.
          String groupName = 
            new StringBuffer(mds.isUniqueLoop() ? "UNIQUE_" : "GROUP_").
              append(mds.getStepGroupId()).toString();
          String tag[] = m_flags.getEDI().getRemappedGroupTag(m_dialect, segTargetTag, groupName, -1);
          emitOpen(tag, null);
        }

        //track loop depth
        indentLevel++;
        initialIndent = 1;
        break;
        
      // Closing happens before the skip level is cleared. If the skip began at this loop, e.g.
      // skip level 1 and depth going from 2 to 1, no close is written, which matches the open that
      // was never written.
      case 3: //loop end
        //track loop depth
        indentLevel--;

        //close element
        if (skipIndentLevel == -1)
          emitClose();
        
        //skip to real indent level above
        if (skipIndentLevel == indentLevel)
          skipIndentLevel = -1;
        initialIndent = 0;
        break;
        
      // A backtrack lowers the depth without writing any close tag.
      case 4: //backtrack
        indentLevel--;
        break;
        
      default:
        break;
      }
    }    
  }  
  
  /**
   * Walks the loop table depth-first using a stack of comma-separated entry lists, starting from
   * "$0". The tail of each list is pushed back before its head is handled. A loop head then pushes
   * its own list on top, so the loop's contents come before the rest of the parent list. A null is
   * pushed when the last item of a list is read and does not start with '-'; popping it closes one
   * tag. For the top list this closes the tag that was open when the walk began, matching the
   * empty entry pushed onto tagStack.
   */
  private void walkXTL(Bag pairTL, String segTargetTag, 
    boolean optionalSegs, boolean optionalElems)
    throws IOException
  {
    XStack loopStack = new XStack();
    XStack tagStack = new XStack();
    loopStack.push(pairTL.get("$0"));
    tagStack.push("");
    while (loopStack.size() > 0)
    {
      String tableEntry = (String)loopStack.pop();
      //null marks the end of a loop
      if (tableEntry == null)
      {
        tagStack.pop();
        emitClose();
      }
      else 
      { 
        //skip the quoted prefix of the entry
        int commaInc = tableEntry.indexOf('\"', 2);
        if (commaInc != -1)
          tableEntry = tableEntry.substring(commaInc + 1);

        String classif = tableEntry;
        int commaPos = tableEntry.indexOf(',');
        if (commaPos == -1)
        {
          //last entry of a loop: push its end marker
          if (classif.charAt(0) != '-')
            loopStack.push(null);
        }
        else
        {
          classif = tableEntry.substring(0, commaPos);
          loopStack.push(tableEntry.substring(commaPos + 1));
        }

        //'!' after the name marks an entry that is always emitted
        int emphasisPos = AdapterHelpers.indexMarker(classif);
        // The name is the part before emphasisPos, and a '!' at that position forces the entry to
        // be written whatever the flags say.
        boolean unconditional = (classif.charAt(emphasisPos) == '!');
    
        if (classif.charAt(0) == '-') 
        {
          //entries starting with '-' are skipped
        } 
        else if (classif.charAt(0) == '$') 
        {
          //start group loop
          String manif = pairTL.get(classif.substring(0, emphasisPos));

          // For "$12" the suffix "-12" is appended to the tags of segments in the loop, and the
          // loop tag is "GROUP_12".
          String parentSuffix = "-" + classif.substring(1, emphasisPos);
          tagStack.push(parentSuffix);

          String groupName = "GROUP_" + classif.substring(1, emphasisPos);
          String lastSegName = null;
          // With long segment names, a quoted name at the start of the loop's list is added to the
          // loop tag.
          if (m_flags.getLongSegmentNames() &&
              (manif.charAt(0) == '\"'))
          {
            int endPos = manif.indexOf('\"', 2);
            lastSegName = manif.substring(1, endPos);
          }

          String[] tag = m_flags.getEDI().getRemappedGroupTag(m_dialect, segTargetTag, groupName, -1);

          //expand loop names not covered by the remap table only
          if ((tag[1] == null) && (lastSegName != null))
            tag[0] = XNameTable.FixEDIName(tag[0] + '-' + lastSegName, null);
          emitOpen(tag, null);                    
          loopStack.push(pairTL.get(classif.substring(0, emphasisPos)));
        }
        else 
        {
          String nextSegType = classif.substring(0, emphasisPos);

          int curLoopLevel = classif.indexOf('[');

          // A bracketed part such as "[2:XY]" forces the segment out and passes "2:XY" as splCode,
          // so element 2 gets the value "XY".
          if (unconditional || optionalSegs || (curLoopLevel > -1))
          {
            //value fixed for one element, given in brackets
            String splCode = null;
            if (curLoopLevel > -1)
            {
              splCode = classif.substring(curLoopLevel + 1, classif.indexOf(']'));
            }

            startSegment(nextSegType, (String)tagStack.peek());
            emitSegment(nextSegType, optionalElems, splCode);
            endSegment();
          }
        }
      }
    }
  }

  
  /**
   * Writes the elements of the segment held in m_struct, starting at position 1 and stopping at
   * the first position that is undefined. CARGO jump targets are 1-based positions, and the loop's
   * own i++ follows, so jumps store target - 1. For example, jumpToOnEqual 5 sets i to 4, and the
   * next position handled is 5.
   */
  private void emitSegment(String segName, boolean emitOptionalTags, String splCode)
      throws IOException
  {
    boolean isCargo = m_dialect instanceof CARGO;
    int prevMandatory = 0;
    int repeatLevels = 0;
    int inheritSplCode = 0;
    String splInfo = null;
    if (splCode != null)
    {
      //splCode is "<element position>:<value>"
      int splSplit = splCode.indexOf(':');
      // The position before ':' is always written, using the text after ':' as its value.
      inheritSplCode = AdapterHelpers.toInteger(10, splCode, 0, splSplit);
      splInfo = splCode.substring(splSplit + 1);
    }

    //CARGO segments with jumps, choices, repeats or splits emit all elements
    boolean usesTestMode = false;
    // When any CARGO element jumps, opens a choice or repeat, or splits or ends the segment,
    // optional elements are no longer skipped, so the jumps can land on written elements.
    for (int i = 1; isCargo && !usesTestMode && (m_struct.get(i) != null); i++)
    {
      CargoRuntype spl = (CargoRuntype)m_struct.get(i);
      if ((spl.jumpToOnEqual() > 0) ||
          (spl.jumpToOnNotEqual() > 0))
        usesTestMode = true;
      if (spl.isChoiceStart() || spl.isRepeatStart())
        usesTestMode = true;
      if (spl.isSegSplit() || spl.isEndSegment())
        usesTestMode = true;
    }
    
    for (int i = 1; m_struct.get(i) != null; i++)
    {
      //pick current level
      Runtype spt = m_struct.get(i);
      // The first CARGO element with code 103 or 400 carries the first three letters of the
      // segment name, with "ACX" written as "ACD".
      if (isCargo && (i == 1) && ("103".equals(spt.code()) || "400".equals(spt.code())))
      {
        //the first CARGO element carries the segment code
        String segCode = segName.substring(0, 3);
        if (segCode.equals("ACX"))
          segCode = "ACD";
        emitElement(spt, i, 0, 0, segCode, null);
      }
      else
      {
        CargoRuntype CARGOspt = (spt instanceof CargoRuntype ? (CargoRuntype)spt : null);

        // An optional element is still written when a mandatory literal just before it set
        // prevMandatory, when it is the splCode position, or when a flag asks for it.
        if (!spt.isMandatory() && (i != prevMandatory) && (i != inheritSplCode) &&
            !usesTestMode && !spt.getShowInGeneratedCode() && !emitOptionalTags)
        {
          //skip non-mandatory element
        }
        else if (spt.getHideFromGeneratedCode())
        {
          //suppressed element
        }
        else
        {
          if (CARGOspt != null)
          {
            // Literals write nothing; they only steer jumps, and a mandatory literal without an
            // equal-jump forces the next element out.
            if (CARGOspt.isLiteral())
            {
              if (!CARGOspt.isMandatory() &&
                (CARGOspt.jumpToOnNotEqual() != 0))
                i = CARGOspt.jumpToOnNotEqual() - 1;

              if (CARGOspt.isMandatory())
              {
                if (CARGOspt.jumpToOnEqual() == 0)
                  prevMandatory = i + 1;
                else
                  i = CARGOspt.jumpToOnEqual() - 1;
              }
              continue;
            }
            if (CARGOspt.isChoiceStart())
            {
              if (!CARGOspt.isMandatory() && (CARGOspt.jumpToOnNotEqual() != 0))
                i = CARGOspt.jumpToOnNotEqual() - 1;
              continue;
            }
            if (CARGOspt.isChoiceEnd())
            {
              continue;
            }
            if (CARGOspt.isRegexTest())
            {
              if ((CARGOspt.jumpToOnNotEqual() > 0) && !CARGOspt.isMandatory())
                i = CARGOspt.jumpToOnNotEqual() - 1;
              continue;
            }
            if (CARGOspt.isRepeatStart())
            {
              // A repeat is opened only when it is mandatory or starts the segment; otherwise the
              // not-equal jump skips it.
              if (CARGOspt.isMandatory() || i == 1)
              {
                repeatLevels++;

                //repeated fields get an enclosing tag
                String cont = CARGOspt.composeTag(segName);
                this.m_repeat.push(cont);
                emitIndent();
                this.println("<" + cont + ">");
                this.m_indent++;
              } 
              else
                i = CARGOspt.jumpToOnNotEqual() - 1;
              continue;
            }
            if (CARGOspt.isRepeatEnd())
            {
              repeatLevels--;
              String cont = (String)this.m_repeat.pop();
              this.m_indent--;
              emitIndent();
              this.println("</" + cont + ">");
              continue;
            }
            // A split ends the segment outside a repeat; inside one it is passed over.
            if (CARGOspt.isSegSplit())
            {
              if (repeatLevels == 0)
                break;
              continue;
            }
            if (CARGOspt.isEndSegment())
            {
              break;
            }
          }

          if (spt.isComplex())
          {
            emitOpenComposite(i, 0, 0);
            // Finds the first mandatory component or, when none is mandatory, the last component.
            // That component is always written, so the composite is not empty; e.g. with optional,
            // mandatory, optional components the result is 2, and with three optional ones it is
            // 3.
            int compoLastNonOptional = 0;
            for (int m_j = 1; compoLastNonOptional == 0; m_j++)
            {
              Runtype mspt = this.m_struct.get(i, m_j);
              if (mspt == null)
                compoLastNonOptional = m_j - 1;
              else 
                if (mspt.isMandatory())
                  compoLastNonOptional = m_j;
            }

            int m_j = 1;
            while (true)
            {
              Runtype mspt = (Runtype)this.m_struct.get(i, m_j);
              //EDIFACT composites end before component 100
              if ((mspt == null) || ((m_j >= 100) && (m_dialect instanceof EDIFACT)))
                break;

              CargoRuntype CARGOmspt = (mspt instanceof CargoRuntype ? (CargoRuntype)mspt : null);
              if ((i == 1) && (m_j == 1) && isCargo && ("103".equals(mspt.code()) || "400".equals(mspt.code())))
              {
                emitElement(mspt, i, m_j, 0, segName.substring(0, 3), null);
                m_j = nextIteration(CARGOmspt, null, m_j);
              }
              else if (!mspt.isMandatory() && (m_j != compoLastNonOptional) &&
                  !mspt.getShowInGeneratedCode() && !emitOptionalTags)
              {
                m_j = nextIteration(CARGOmspt, null, m_j);
              }
              else if (mspt.getHideFromGeneratedCode())
              {
                m_j = nextIteration(CARGOmspt, null, m_j);
              }
              else if ((CARGOmspt != null) && CARGOmspt.isLiteral())
              {
                // A mandatory literal component forces the component after it, in the same way as
                // prevMandatory does for elements.
                if (CARGOmspt.isMandatory())
                  compoLastNonOptional = m_j + 1;
              }
              else if ((CARGOmspt != null) &&
                  (CARGOmspt.isSegSplit() || CARGOmspt.isEndSegment()))
              {
                break;
              }
              else if ((CARGOmspt != null) && CARGOmspt.isRegexTest())
              {
                if ((CARGOmspt.jumpToOnNotEqual() > 0) &&
                    !CARGOmspt.isMandatory())
                  m_j = CARGOmspt.jumpToOnNotEqual() - 1;
              }
              else if (mspt.isComplex())
              {
                // Same rule one level down: the first mandatory subcomponent, or the last one when
                // none is mandatory.
                int compo2LastNonOptional = 0;
                for (int m_k = 1; compo2LastNonOptional == 0; m_k++)
                {
                  Runtype v2spt = this.m_struct.get(i, m_j, m_k);
                  if (v2spt == null)
                    compo2LastNonOptional = m_k - 1;
                  else 
                    if (v2spt.isMandatory())
                      compo2LastNonOptional = m_k;
                }

                emitOpenComposite(i, m_j, 0);
                String[] theValue2;
                for (int m_k = 1; true; m_k++)
                {
                  Runtype v2spt = this.m_struct.get(i, m_j, m_k);
                  if (v2spt == null)
                    break;
                  if ((v2spt.isMandatory() || (m_k == compo2LastNonOptional) || emitOptionalTags) &&
                      !v2spt.getHideFromGeneratedCode() && !v2spt.isComplex())
                  {
                    theValue2 = pickAnyValue(v2spt, (m_k == compo2LastNonOptional) ||
                      v2spt.isMandatory());
                    // A null value means an optional HL7 item without a code list, which is left
                    // out.
                    if (theValue2[0] != null)
                      emitElement(v2spt, i, m_j, m_k, theValue2[0], theValue2[1]);
                  }
                }
                emitClose();
              }
              else
              {
                String theValue3[];
                theValue3 = pickAnyValue(mspt, isCargo || (m_j == compoLastNonOptional) ||
                  mspt.isMandatory() || mspt.getShowInGeneratedCode());
                if (theValue3[0] != null)
                  emitElement(mspt, i, m_j, 0, theValue3[0], theValue3[1]);
                m_j = nextIteration(CARGOmspt, theValue3[0], m_j);
              }
              m_j++;
            }
            // After a CARGO composite, its equal-jump target is where the element loop continues.
            if (isCargo && (CARGOspt.jumpToOnEqual() > 0))
              i = CARGOspt.jumpToOnEqual() - 1;
            emitClose();
          } 
          else
          {
            String theValue[];
            // The splCode position takes the given value, with its code-list description when one
            // exists.
            if (i == inheritSplCode)
              theValue = lookupSpecificValue(spt, splInfo);
            else
              theValue = pickAnyValue(spt, isCargo || spt.isMandatory() ||
                spt.getShowInGeneratedCode());
            if (theValue[0] != null)
              emitElement(spt, i, 0, 0, theValue[0], theValue[1]);
            i = nextIteration(CARGOspt, theValue[0], i);
          }
        }
      }
    }
    
    // close any remaining repeats
    while (repeatLevels-- > 0)
    {
      this.m_indent--;
      emitIndent();
      this.println("</" + (String)this.m_repeat.pop() + '>');
    }
  }        
  
  /**
   * Returns the position that the caller's loop should increment from. Non-CARGO elements keep bu.
   * With no value, no choice test and a not-equal target of 7, the result is 6.
   */
  private int nextIteration(CargoRuntype spt, String theValue, int bu)
  {
    if (spt == null)
      return bu;
    else
      //no value: jump to the not-equal target
      if ((theValue == null) && (spt.getChoiceTest() == null) &&
        (spt.jumpToOnNotEqual() > 0))
        return spt.jumpToOnNotEqual() - 1;
      else 
        //value present: jump to the equal target
      if ((theValue != null) && (spt.jumpToOnEqual() > 0))
        return spt.jumpToOnEqual() - 1;
      else
        return bu;
  }

  /**
   * Builds the dialect tag name from the segment name cut at '-' and without the CARGO suffix.
   * With long element names the description is included. An XML index on the element replaces i.
   * For a component, the parent's positive XML index replaces i and the component's own index
   * replaces l; e.g. i=3, l=2 with a parent index of 5 gives tag(seg, 5, 2, ...).
   */
  private String getElement(Runtype spt, int i, int l, int k)
  {
    String segName = getSegmentName();
    int posAsterisk = segName.indexOf('-');
    if (posAsterisk != -1)
      segName = segName.substring(0, posAsterisk);
    if ((m_cargoSuffix != null) && segName.endsWith(m_cargoSuffix))
      segName = segName.substring(0, segName.length() - m_cargoSuffix.length());
    String shortDesc = null;
    if (m_flags.getLongElementNames())
    {
      spt.position(i, l, k);
      shortDesc = spt.desc();
    }
    
    //use the XML index of the element or its composite when one is set
    if ((i > 0) && (l == 0) && (spt.getXmlIndex() != 0))
    {
      i = spt.getXmlIndex();
    }
    if ((i > 0) && (l > 0))
    {
      Runtype t = getRuntype(i, 0, 0);
      if (t.getXmlIndex() > 0)
      {
        i = t.getXmlIndex();
      }
      if (spt.getXmlIndex() != 0)
      {
        l = spt.getXmlIndex();
      }
    }
    return m_dialect.tag(segName, i, l, k, shortDesc);
  }

  void emitOpen(String tag) throws ConverterException
  {
    emitOpen(m_dialect.getEDI().getRemappedTag(m_dialect, tag), null);
  }
  
  void emitOpenComposite(int i, int l, int k)
  {
    Runtype spt = getRuntype(i, l, k);
    String p = getElement(spt, i, l, k);
    emitOpen(m_dialect.getEDI().getRemappedTag(m_dialect, p), spt);
  }

  /**
   * Pushes tag[0] for emitClose; tag[1] becomes a "tag" attribute, and the field comment follows
   * on the same line as the open tag.
   */
  private void emitOpen(String[] tag, Runtype cmt)
  {
    m_tagStack.push(tag[0]);
    emitIndent();
    m_indent++;
    print('<');
    print(tag[0]);
    if (tag[1] != null)
    {
      print(" tag=\"");
      print(tag[1]);
      print('"');
    }
    print('>');
    if (cmt != null)
      emitComment(generateFieldComment(cmt));
    println();
  }

  void emitElement(int i, int l, int k, String theValue) throws ConverterException
  {
    emitElement(null, i, l, k, theValue, null);
  }

  /**
   * Writes a complete element on one line and does not change the tag stack or the indent. The
   * value goes either into a "value" attribute or into the text; the original value, when present,
   * follows as an XML comment.
   */
  void emitElement(Runtype spt, int i, int l, int k, String theValue, 
    String origValue) throws ConverterException
  {
    if (spt == null)
      spt = getRuntype(i, l, k);
    String p = getElement(spt, i, l, k);
    String cmt = generateFieldComment(spt);
    String[] tag = m_dialect.getEDI().getRemappedTag(m_dialect, p);

    boolean decodeAtt = (m_flags.getDecodeAttribute() && spt.canDecode());
    emitIndent();
    print('<');
    print(tag[0]);
    if (decodeAtt)
      print(" decode=\"\"");
    if (tag[1] != null)
    {
      print(" tag=\"");
      print(AdapterHelpers.escapeForXmlAttribute(tag[1]));
      print('"');
    }
    if (m_flags.getValueAttribute())
    {
      print(" value=\"");
      print(AdapterHelpers.escapeForXmlAttribute(theValue));
      print("\"");
    }
    print('>');
    emitComment(cmt);

    if (!m_flags.getValueAttribute() && (theValue != null))
      print(AdapterHelpers.escapeForXmlValue(theValue));
    //"--" is not allowed inside XML comments
    if (origValue != null)
      origValue = Str.replace(origValue, "--", "-");
    emitComment(origValue);
    print("</");
    print(tag[0]);
    println(">");
  }

  /**
   * Codes beginning with an upper-case letter get no comment; any other code, such as "3055",
   * becomes "3055: description" unless long element names already hold the description. A null or
   * empty code is returned unchanged.
   */
  private String generateFieldComment(Runtype spt)
  {
    String p = spt.code();
    if (p != null && p.length() > 0)
    {
      if ((p.charAt(0) >= 'A') && (p.charAt(0) <= 'Z'))
        p = null;
      else
      {
        if (!m_flags.getLongElementNames())
          //else the description is already part of the tag name
          p += ": " + spt.desc();
      }
    }
    return p;
  }
  
  Runtype getRuntype(int i, int l, int k)
  {
    Runtype spt;
    // l == 0 selects an element, k == 0 a component, and otherwise a subcomponent.
    if (l == 0)
      spt = m_struct.get(i);
    else if (k == 0)
      spt = m_struct.get(i, l);
    else
      spt = m_struct.get(i, l, k);
    return spt;
  }

  void emitClose()
  {
    // The depth is lowered before indenting, so the closing tag lines up with its opening tag.
    m_indent--;
    emitIndent();
    print("</");
    print((String)m_tagStack.pop());
    println(">");
  }
  
  void emitEmpty(String theName)
  {
    emitIndent();
    print('<');
    print(theName);
    println("/>");
  }
  
  private void emitIndent()
  {
    while (m_tabs.length() < m_indent)
      m_tabs.append('\t');
    m_pw.write(m_tabs.getInternalArray(), 0, m_indent);
  }

  void emitComment(String cmt)
  {
    // Text is written as is; callers clean dashes first with cleanComment or Str.replace.
    if (cmt == null || cmt.length() == 0)
      return;
    print("<!--");
    print(cmt);
    print("-->");
  }

  /**
   * Returns null for null, non-String or empty input. Otherwise it removes trailing and then
   * leading dashes, and removes one dash of each "--" until none is left; e.g. "--a---b-" gives
   * "a---b", then "a--b", then "a-b".
   */
  private static String cleanComment(Object cmt)
  {
    //clean existing comments from dashes which are disallowed within
    if (cmt == null)
      return null;
    if (!(cmt instanceof String))
      return null;
    if (((String)cmt).length() == 0)
      return null;

    String cmtString = cmt.toString();
    if ((cmtString.charAt(0) == '-') ||
      (cmtString.charAt(cmtString.length() - 1) == '-') ||
      (cmtString.indexOf("--") != -1))
    {
      StrBuilder cmtBuilder = new StrBuilder(cmtString);
      while (cmtBuilder.length() > 0)
      {
        if (cmtBuilder.charAt(cmtBuilder.length() - 1) != '-')
          break;
        else
          cmtBuilder.deleteCharAt(cmtBuilder.length() - 1);
      }
      while (cmtBuilder.length() > 0)
      {
        if (cmtBuilder.charAt(0) != '-')
          break;
        else
          cmtBuilder.deleteCharAt(0);
      }
      int pos = cmtBuilder.indexOf("--");
      while (pos > -1)
      {
        cmtBuilder.deleteCharAt(pos);
        pos = cmtBuilder.indexOf("--");
      }
      return cmtBuilder.toString();
    }
    else
      return cmtString;
  }

  /**
   * Returns {value, description}. Outside test mode the value is always empty. An optional item
   * gets "" (null for HL7), except that optional HL7 items with a code list still get a code.
   */
  private String[] pickAnyValue(Runtype spt, boolean isMandatory) throws IOException
  {
    String theValue;
    String theValueDesc = null;

    boolean hl7 = m_dialect instanceof HL7;
    if (!m_flags.isTestMode())
    {
      //sample values are only generated in test mode
      theValue = "";
    }
    else if (!isMandatory && (!hl7 || (hl7 && (spt.table() == null))))
    {
      theValue = (hl7 ? null : "");
    }
    else
    {
      // A configured sample item is used first, then the first key of the code list; its
      // description is cleaned for use in a comment.
      if (spt.table() != null)
      {
        String v = spt.getSampleCodelistSubsetItem();
        Bag table = Dialect.getTable(m_dialect, null, spt.table(), m_dialect.getCodeListVersion(), m_dialect.getSystemVersion());
        if ((v == null) && (table != null) && (table.size() > 0))
        {
          //take first item of code list
          Iterator tabi = table.keySet().iterator();
          v = (String)tabi.next();
        }
        if (v != null)
        {
          theValue = v;
          theValueDesc = ((table != null) && (table.size() != 0) ?
            cleanComment(table.get(v)) : null);
          return new String[]{theValue, theValueDesc};
        }
      }

      if (m_cargoSuffix != null)
      {
        theValue = buildCargoValue((CargoRuntype)spt);
      }
      else
      {
        // Other types are filled with '1', and 'a' types with 'A', to their minimum length and at
        // least one character; e.g. minimum 3 gives "111". 'd' types of any length other than 6 or
        // 8 also end here.
        int theChar = '1';
        switch (spt.type().charAt(0))
        {
          case 'a':
            theChar = 'A';
            break;

          case 'b':
            theValue = "RERYQw=="; //base64 binary
            return new String[]{theValue, null};

          case 'd':
            if ((spt.minimum() == 6) || (spt.maximum() == 6))
            {
              theValue = "991231";
              theValueDesc = "1999-12-31";
              return new String[]{theValue, theValueDesc};
            }
            else if ((spt.minimum() == 8) || (spt.maximum() == 8))
            {
              theValue = "19991231";
              theValueDesc = "1999-12-31";
              return new String[]{theValue, theValueDesc};
            }
            break;

          case 'm':
            theValue = "20081231235959";
            theValueDesc = "2008-12-31T23:59:59";
            return new String[]{theValue, theValueDesc};

          case 't':
            theValue = "2359";
            theValueDesc = "23:59:00";
            return new String[]{theValue, theValueDesc};

          default:
            break;
        }
        char[] cha = new char[spt.minimum() < 1 ? 1 : spt.minimum()];
        Arrays.fill(cha, (char)theChar);
        theValue = new String(cha);
      }
    }

    return new String[]{theValue, theValueDesc};
  }                                 

  private String[] lookupSpecificValue(Runtype spt, String sValue) throws IOException
  {
    //extraction of user-specific element value 
    Bag table = null;
    if (m_flags.isTestMode() && (sValue != null))
    {
      if (spt.table() != null)
      {
        table = Dialect.getTable(m_dialect, null, spt.table(), m_dialect.getCodeListVersion(), 
          m_dialect.getSystemVersion());
      }
    }

    String[] p = new String[2];
    p[0] = sValue;
    p[1] = (table == null ? null : (String)table.get(sValue));
    return p;
  }  


  /**
   * Codes 725 and 512 get a fixed value. Otherwise each character comes from getExtra where
   * available, and the last character used carries on. E.g. type 'n', minimum 4 and extra "aa"
   * give "AAAA". Characters other than n, r, a, m and t add nothing, so the value can be shorter
   * than the minimum.
   */
  private String buildCargoValue(CargoRuntype spt)
  {
    if ("725".equals(spt.code()) ||
          "512".equals(spt.code()))
    {
      return "B222";
    }
    else
    {
      char theChar = spt.type().charAt(0);
      int minLen = (spt.minimum() < 1 ? 1 : spt.minimum());
      StrBuilder sb = new StrBuilder(minLen);
      for (int x = 0; x < minLen; x++)
      {
        if ((spt.getExtra() != null) && (x < spt.getExtra().length()))
          theChar = spt.getExtra().charAt(x);
        switch (theChar)
        {
          case 'n':
          case 'r':
            sb.append('1');
            break;
          case 'a':
          case 'm':
          case 't':
            sb.append('A');
            break;
        }
      }
      return sb.toString();
    }
  }                  

  /**
   * All output goes through these PrintWriter calls; none of them flushes.
   */
  private void print(char c)
  {
    m_pw.print(c);
  }
  
  private void print(String v)
  {
    m_pw.print(v);
  }
  
  private void println()
  {
    m_pw.println();
  }

  private void println(String v)
  {
    m_pw.println(v);
  }
}
