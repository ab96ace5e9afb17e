/*
 * Generates sample XML instances of EDI messages through an XWriter and writes the XQuery prolog
 * text that goes with them. emitBody walks the dialect's message definition with a private
 * iterator. It opens group elements for loops and runs startSegment, emitSegment and endSegment
 * for each segment it keeps. emitSegment walks the current segment's Tree3 by position, component
 * and subcomponent, and picks values with pickAnyValue or lookupSpecificValue. m_tagStack pairs
 * each emitOpen with an emitClose. startSegment sets m_struct and endSegment clears it, so the
 * element-level calls need a started segment. The static random helpers return a pair of a value
 * and an optional display form or comment.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.adapter.edi.x12.HIPAA;
import com.ellefen.xmlconverter.adapter.edi.x12.X12;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.IntegerStack;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Stack;

public class Sample
{
  /**
   * Nesting counter, raised by each element opened here and lowered by each element closed.
   */
  protected int m_indent = 0;

  private Dialect m_dialect;

  protected Flags m_flags;

  protected XWriter m_xw;

  /**
   * Structure of the current segment. startSegment and startAndEndSegment set it, and endSegment
   * nulls it. emitSegment, elementExists and getRuntype read it, so they work only while a segment
   * is started.
   */
  private Tree3 m_struct;

  /**
   * For a CARGO dialect, m_cargoSuffix becomes '_' plus the first message name up to any slash, so
   * both "ABC" and "ABC/1" give "_ABC". startSegment and getElement strip this suffix from segment
   * names.
   */
  public Sample(XWriter xw,
                Dialect dialect,
                Flags flags)
  {
    m_xw = xw;
    m_flags = flags;
    m_dialect = dialect;
    m_nt = new XNameTable(flags.getEDI().getAdapterParam("reserved"));
    m_cargoSuffix = null;
    if (m_dialect instanceof CARGO)
    {
      m_cargoSuffix = m_flags.getMessageSequence()[0].getMessage();
      int slash = m_cargoSuffix.indexOf('/');
      if (slash == -1)
      {
        m_cargoSuffix = '_' + m_cargoSuffix;
      }
      else
      {
        m_cargoSuffix = '_' + m_cargoSuffix.substring(0,slash);
      }
    }
  }

  /**
   * Writes two helper functions and one serialize option. local:thisDate returns the current date
   * with dashes removed: size 6 takes eight characters from position 3, dropping the century to
   * give YYMMDD, and any other size gives eight digits. local:thisTime returns HHMM. The option
   * starts with method= and the protocol, then adds colon-separated settings.
   */
  public void emitLocals(PrintWriter pw)
  {
    pw.println("declare function local:thisDate($size as xs:integer) as xs:string {");
    pw.println("\ttranslate(substring(xs:string(current-date()), if ($size = 6) then 3 else 1, if ($size = 6) then 8 else 10), '-', '')");
    pw.println("};");

    pw.println("declare function local:thisTime() as xs:string {");
    pw.println("\ttranslate(substring(xs:string(current-time()), 1, 5), ':', '')");
    pw.println("};");

    pw.println();

    pw.print("declare option ellefen:serialize \"method=");
    pw.print(getProtocol());
    if (m_dialect instanceof HIPAA)
    {
      // An auto-detect setting of 'l' asks for HIPAA loop mode, and any other value under a HIPAA
      // dialect gives plain "yes".
      if (m_dialect.getEDI().getAutoDetectHIPAA() == 'l')
      {
        pw.print(":hipaa=loop");
      }
      else
      {
        pw.print(":hipaa=yes");
      }
    }

    if (m_flags.wrapGroupsAlways())
    {
      pw.print(":group=always");
    }

    // Element and segment long names together give "all". Otherwise the single setting in force is
    // named.
    if (m_dialect.getEDI().getElementLong() && m_dialect.getEDI().getSegmentLong())
    {
      pw.print(":long=all");
    }
    else if (m_dialect.getEDI().getElementLong())
    {
      pw.print(":long=elements");
    }
    else if (m_dialect.getEDI().getSegmentLong())
    {
      pw.print(":long=segments");
    }

    if (m_flags.getValueAttribute())
    {
      pw.print(":value=attribute");
    }

    // Extra parameters are appended after a colon, unchanged.
    if (m_flags.getExtraXQueryUriParameters() != null)
    {
      pw.print(':'+m_flags.getExtraXQueryUriParameters());
    }
    pw.println("\";");
  }

  /**
   * Holds the names of elements opened through emitOpen. emitClose pops one name per close, so the
   * calls must stay paired.
   */
  private Stack<String> m_tagStack = new Stack<String>();

  /**
   * Saves the enclosing segment name for each startSegment, so the name can be restored when the
   * segment ends.
   */
  private Stack<String> m_segmentStack = new Stack<String>();

  private String m_segmentName;

  private String m_cargoSuffix;

  /**
   * Holds the tags of repeat groups that emitSegment has opened and not yet closed.
   */
  private Stack<String> m_repeat = new Stack<String>();

  /**
   * Builds an uppercase string whose length Numbers.random picks from the given bounds. The second
   * array slot, for a display form, is always null here.
   */
  public static String[] randomAlpha(int minimum,
                                     int maximum)
  {
    char[] cbuf = new char[Numbers.random(minimum,maximum)];
    for (int i=0;i<cbuf.length;i++)
    {
      cbuf[i] = (char)Numbers.random('A','Z');
    }
    return new String[] {new String(cbuf),null};
  }

  public static String[] randomBoolean()
  {
    return new String[] {Math.random()<0.5?"true":"false",null};
  }

  /**
   * Indexes into SET. hi stops at the digits (index 36) when allcaps is set, and at the end of the
   * lowercase letters otherwise. The first and last characters draw from one index above the rest.
   * With spaces false, inner characters can be the space at index 0, but the ends can't.
   */
  public static String[] randomString(int minimum,
                                      int maximum,
                                      boolean allcaps,
                                      boolean spaces)
  {
    int lo = spaces?1:0;
    int hi = SET.length()-(allcaps?27:1);
    char[] cbuf = new char[Numbers.random(minimum,maximum)];
    for (int i=0;i<cbuf.length;i++)
    {
      cbuf[i] = SET.charAt(Numbers.random(i==0||i==cbuf.length-1?lo+1:lo,hi));
    }
    return new String[] {new String(cbuf),null};
  }

  /**
   * The length is drawn between minimum and a second random draw, which leans toward short values.
   * A minus sign is kept only when the 1..10 draw returns 1. The first digit is never zero.
   * Trailing zeros are trimmed before Numbers.rescale applies the scale, so "1200" becomes "12"
   * first.
   */
  public static String[] randomNumber(int minimum,
                                      int maximum,
                                      int scale,
                                      boolean signed)
  {
    int size = Numbers.random(minimum,Numbers.random(minimum,maximum));
    if (signed && Numbers.random(1,10)>1)
    {
      signed = false;
    }
    if (signed)
    {
      size += 1;
    }
    char[] cbuf = new char[size];
    int pos = 0;
    if (signed)
    {
      cbuf[pos++] = '-';
    }
    cbuf[pos++] = (char)Numbers.random('1','9');
    while (pos<size)
    {
      cbuf[pos++] = (char)Numbers.random('0','9');
    }
    while (size>0&&cbuf[size-1]=='0')
    {
      size--;
    }
    return new String[] {Numbers.rescale(new String(cbuf,0,size),scale,'.',true),null};
  }

  /**
   * A random day of the current year gives YYMMDD for length 6, YYYYMMDD for 8 and ISO YYYY-MM-DD
   * for 10, each paired with the ISO display form. Any other length gets Str.fill of "1" and no
   * display form.
   */
  public static String[] randomDate(int length)
  {
    Calendar c = randomDate();
    String date = Numbers.toString(c.get(Calendar.YEAR),10,4)+'-'+Numbers.toString(c.get(Calendar.MONTH)+1,10,2)+'-'+Numbers.toString(c.get(Calendar.DAY_OF_MONTH),10,2);
    if (length==6) return new String[] {date.substring(2).replace("-",""),date};
    if (length==8) return new String[] {date.replace("-",""),date};
    if (length==10) return new String[] {date,date};
    return new String[] {Str.fill("1",length),null};
  }

  /**
   * Sets a random day of the year on the current calendar. The time-of-day fields keep their
   * current values.
   */
  public static Calendar randomDate()
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.DAY_OF_YEAR,Numbers.random(1,c.getActualMaximum(Calendar.DAY_OF_YEAR)));
    return c;
  }

  /**
   * Packs hours, minutes and seconds as HHMMSS in one int, so 13:05:09 becomes 130509.
   */
  public static int randomTime()
  {
    return Numbers.random(0,23)*10000+Numbers.random(0,59)*100+Numbers.random(0,59);
  }

  /**
   * Length 6 gives HHMMSS, and length 10 gives the colon form in both slots. Any other length
   * gives HHMM with seconds shown as "00". For example, 130509 gives "1305" and "13:05:00".
   */
  public static String[] randomTime(int length)
  {
    int time = randomTime();
    String hhmmss = Numbers.toString(time,10,6);
    String longer = hhmmss.substring(0,2)+':'+hhmmss.substring(2,4)+':'+hhmmss.substring(4,6);
    if (length==6) return new String[] {hhmmss,longer};
    if (length==10) return new String[] {longer,longer};
    return new String[] {hhmmss.substring(0,4),longer.substring(0,6)+"00"};
  }

  public static String[] randomDateTime()
  {
    Calendar c = randomDate();
    // Adds the packed HHMMSS value from randomTime as a count of seconds.
    c.add(Calendar.SECOND,randomTime());
    return new String[] {ProtoType.buildSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(c.getTime()),null};
  }

  /**
   * The month times 10000 plus the current year shifted by -80..+20 is padded to six digits. Month
   * 3 gives 0 and 3 followed by the four-digit year. Only the first `length` characters are kept.
   */
  public static String[] randomMMYY(int length)
  {
    Calendar c = Calendar.getInstance();
    int d = Numbers.random(1,12)*10000+c.get(Calendar.YEAR)+Numbers.random(-80,20);
    String s = Numbers.toString(d,10,6);
    return new String[] {s.substring(0,length),null};
  }

  public static String[] randomPhone()
  {
    String[] p = new String[] {"413","508","617"};
    // Reuses p[0] for the result: a random area code from the table, then "555", then four
    // zero-padded digits. The display form wraps the area code in parentheses and puts a dash
    // before the last four digits.
    p[0] = p[Numbers.random(0,2)]+"555"+Numbers.toString(Numbers.random(0,9999),10,4);
    return new String[] {p[0],'('+p[0].substring(0,3)+')'+p[0].substring(3,6)+'-'+p[0].substring(6)};
  }

  protected Dialect getDialect()
  {
    return m_dialect;
  }

  /**
   * Counts segments emitted by startSegment and startAndEndSegment, and is cleared by
   * resetSegmentCount.
   */
  private int m_segmentCount = 0;

  public void resetSegmentCount()
  {
    m_segmentCount = 0;
  }

  public int getSegmentCount()
  {
    return m_segmentCount;
  }

  /**
   * Name table built from the "reserved" adapter parameter. fixEDIName uses it to make
   * name-plus-long-name tags valid.
   */
  private XNameTable m_nt;

  public void startSegment(String name)
    throws Exception
  {
    startSegment(name,null);
  }

  /**
   * Saves the enclosing segment name before replacing it. For AL3, the stored name is cut at the
   * first underscore after position 0. The element name is the part before any '-', with the CARGO
   * suffix removed and the loop suffix appended, so "ABC-1" with suffix "L1" gives "ABC-L1". A
   * long-name lookup tries the full name first, then the element.
   */
  void startSegment(String name,
                    String suffix)
    throws Exception
  {
    m_segmentCount++;
    m_segmentStack.push(m_segmentName);
    m_segmentName = name;
    if (m_dialect instanceof AL3 && m_segmentName.indexOf('_',1)!=-1)
    {
      m_segmentName = m_segmentName.substring(0,m_segmentName.indexOf('_',1));
    }
    m_struct = m_dialect.getStructure(name);
    int dash = name.indexOf('-');
    String element;
    element = dash==-1?name:name.substring(0,dash);
    if (m_cargoSuffix!=null && element.endsWith(m_cargoSuffix))
    {
      element = element.substring(0,element.length()-m_cargoSuffix.length());
    }
    if (suffix!=null)
    {
      element = element+'-'+suffix;
    }
    if (m_dialect.getEDI().getSegmentLong())
    {
      String longName = m_dialect.lookupSegment(name);
      if (longName==null) longName = m_dialect.lookupSegment(element);
      if (longName!=null)
      {
        element = m_nt.fixEDIName(element+'-'+longName);
      }
    }
    // The AL3 header group is written inside the segment element, so it must follow emitOpen.
    emitOpen(element);
    if (m_dialect instanceof AL3)
    {
      generateAL3SegmentPrefixXQuery(element);
    }
  }

  /**
   * Closes the element before restoring the outer segment name. Nulling m_struct makes element
   * lookups invalid until the next start.
   */
  public void endSegment()
    throws Exception
  {
    emitClose();
    m_segmentName = m_segmentStack.pop();
    m_struct = null;
  }

  /**
   * Writes a segment with no data elements. Counting and stack handling match startSegment, but
   * without the AL3 underscore trim, CARGO stripping or loop suffix. An AL3 segment whose name
   * doesn't start with 1..4 still gets its header group. All others become an empty element, which
   * emitEmpty writes without touching m_tagStack.
   */
  public void startAndEndSegment(String name)
    throws Exception
  {
    m_segmentCount++;
    m_segmentStack.push(m_segmentName);
    m_segmentName = name;
    m_struct = m_dialect.getStructure(name);
    int dash = name.indexOf('-');
    String element = dash==-1?name:name.substring(0,dash);
    if (m_dialect.getEDI().getSegmentLong())
    {
      String longName = m_dialect.lookupSegment(element);
      if (longName!=null)
      {
        element = m_nt.fixEDIName(element+'-'+longName);
      }
    }
    if (!XMLChar.isNameStart(element.charAt(0)))
    {
      element = '_'+element;
    }
    if (m_dialect instanceof AL3 && (name.charAt(0)<'1' || name.charAt(0)>'4'))
    {
      emitOpen(element);
      generateAL3SegmentPrefixXQuery(name);
      emitClose();
    }
    else
    {
      emitEmpty(element);
    }
    m_segmentName = m_segmentStack.pop();
    m_struct = null;
  }

  /**
   * Seven fixed contents, one for each AL3 header child, indexed by pos-1.
   */
  private static final String[] HEADER30 = new String[] {"  ","0000","    ","  ","    ","   "," "};

  /**
   * Index 0 is the space, 1..26 are uppercase letters, 27..36 are digits and 37..62 are lowercase
   * letters. randomString's range limits depend on this layout.
   */
  private static final String SET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";

  /**
   * AL3 control segments, which start with 1..4, get no header. Otherwise the name is split at the
   * first dash, and the dash stays in the right part. "ABCD-X" becomes "_ABCD00-X" with children
   * "_ABCD0001" through "_ABCD0007". Elements are written straight to m_xw, bypassing m_tagStack,
   * so every open is closed inside this method.
   */
  private void generateAL3SegmentPrefixXQuery(String seg) throws Exception
  {
    if (seg.charAt(0)=='_')
    {
      seg = seg.substring(1);
    }
    if (seg.charAt(0)>='1' && seg.charAt(0)<='4')
    {
      return;
    }
    String left = seg;
    String right = "";
    int dash = seg.indexOf('-');
    if (dash!=-1)
    {
      left = seg.substring(0,dash);
      right = seg.substring(dash);
    }
    m_indent++;
    m_xw.startElement('_'+left+"00"+right);
    int pos = 1;
    while (pos<=7)
    {
      String name = '_'+left+Numbers.toString(pos,10,4);
      if (m_dialect.getEDI().getElementLong())
      {
        // AL3.LONGS is indexed by pos-1, so it must have at least seven entries.
        name = m_dialect.getEDI().getNameTable().fixEDIName(name+'-'+AL3.LONGS[pos-1]);
      }
      m_xw.startElement(name);
      m_xw.characters(HEADER30[pos-1]);
      m_xw.endElement();
      pos++;
    }
    m_indent--;
    m_xw.endElement();
  }

  String getSegmentName()
  {
    return m_segmentName;
  }

  /**
   * A segment exists when its structure has a position 1.
   */
  public boolean segmentExists(String name)
    throws ConverterException
  {
    Tree3 tree = m_dialect.getStructure(name);
    return tree.has(1);
  }

  public boolean elementExists(int pos,
                               int sub)
  {
    return m_struct.has(pos,sub);
  }

  protected String getProtocol()
  {
    return "EDI";
  }

  /**
   * eat counts steps to skip after the first one. sequence picks the message whose name drives
   * group tag remapping. The restriction table, however, is keyed by the first message in the
   * sequence.
   */
  public void emitBody(int eat,
                       int sequence)
    throws Exception
  {
    boolean emitOptionalSegments = m_flags.getEmitOptionalSegments();
    boolean emitOptionalElements = m_flags.getEmitOptionalElements();
    String dont = null;
    String m0 = m_flags.getMessageSequence()[0].getMessage();
    String mq = m_flags.getMessageSequence()[sequence].getMessage();
    String v = m_flags.getInternalVersion();
    // The "TQ-ALL" table is keyed by "message.version" and lists which segments and "_"+groupId
    // loops to leave out. No table or no entry means no restriction.
    Bag bag = m_flags.getDialect().getVersionedTable(m_flags.getDialect().getCode()+"TQ-ALL");
    if (bag!=null)
    {
      dont = bag.get(m0+'.'+v);
    }
    walkMDS(eat,mq,dont,emitOptionalSegments,emitOptionalElements);
  }

  /**
   * hideBelow holds the depth at which a hidden loop began, or -1 when output is visible.
   * Everything under a hidden loop is suppressed until depth returns to that value. The stack
   * keeps group ids, with subordinate and interleave loops pushed negated. Those loops open no
   * element and never start hiding.
   */
  private void walkMDS(int eat,
                       String mq,
                       String dont,
                       boolean emitOptionalSegments,
                       boolean emitOptionalElements)
    throws Exception
  {
    int hideBelow = -1;
    MessageDefinition.MessageDefinitionIterator t = m_dialect.getMessageDefinition().iterator(); // get our own private iterator
    int depth = 0;
    // The first step is always consumed, then `eat` more, before the main walk begins.
    MessageDefinition.MessageDefinitionStep mds = t.next();
    while (eat-->0)
    {
      mds = t.next();
    }
    boolean firstInLoop = false;
    IntegerStack stack = new IntegerStack();
    String segment,loopName,loopShortName,loopLongName;
    int action,peek;
    // Exists only when named loops are on. Its top is the enclosing loop's short name, which
    // startSegment appends to segment tags.
    Stack<String> loops = m_dialect.getEDI().getNamedLoops()?new Stack<String>():null;
    while (t.hasNext())
    {
      mds = t.next();
      action = mds.getStepType();
      switch (action)
      {
        case MessageDefinition.ATOMIC : // segment
          // A negative top means the segment sits directly inside a subordinate or interleave
          // loop, and such segments are emitted even when optional.
          boolean isSubord = !stack.empty()&&stack.peek()<0;
          // A visible segment is emitted if optional segments are on, or if it is required, is the
          // first step of its loop, or is subordinate.
          if (hideBelow==-1&&(emitOptionalSegments||mds.getRequired()||firstInLoop||isSubord))
          {
            segment = mds.getFirstName();
            loopName = loops==null||loops.empty()?null:loops.peek();
            if (!"*".equals(segment)&&!mds.isNot()&&!mds.isNotUsed())
            {
              // The restriction list is tested as a substring, so any list text containing the
              // segment name excludes it.
              if (dont==null||dont.indexOf(segment)==-1)
              {
                startSegment(segment,loopName);
                emitSegment(segment,emitOptionalElements,mds.getExtra());
                endSegment();
              }
            }
          }
          firstInLoop = false;
        break;
        case MessageDefinition.LOOP_START : // loop start
          // The push comes before the subordinate check, so the pop at LOOP_END stays balanced for
          // every loop kind.
          if (loops!=null) loops.push(mds.getShortLoopName(false,m_dialect.useTriggerAsDefault()));
          if (mds.isSubordinateLoop()||mds.isInterleaveLoop())
          {
            // continue skips firstInLoop=true, so a subordinate loop's first segment isn't forced
            // unless it is subordinate itself.
            stack.push(-mds.getStepGroupId());
            depth++;
            continue;
          }
          stack.push(mds.getStepGroupId());
          // Records the depth before the increment. The LOOP_END check runs after its decrement
          // and compares with this same value.
          if (hideBelow==-1&&!emitOptionalSegments&&!mds.getRequired())
          {
            hideBelow = depth;
          }
          // When a restriction list exists, any group whose "_"+id appears in it is hidden.
          if (hideBelow==-1&&(dont!=null&&dont.indexOf("_"+mds.getStepGroupId())!=-1))
          {
            hideBelow = depth;
          }
          if (hideBelow==-1&&mds.isNotUsed())
          {
            hideBelow = depth;
          }
          if (hideBelow==-1)
          {
            String baseTag;
            loopShortName = null;
            loopLongName= null;
            // Unique loops are tagged by group id. Other loops are tagged by short loop name when
            // one exists, and by group id otherwise.
            if (mds.isUniqueLoop())
            {
              baseTag = "UNIQUE_"+mds.getStepGroupId();
            }
            else
            {
              if (m_dialect.getEDI().getNamedLoops())
              {
                loopShortName = mds.getShortLoopName(false,m_dialect.useTriggerAsDefault());
                if (m_dialect.getEDI().getSegmentLong())
                {
                  loopLongName= mds.getLongLoopName();
                }
              }
              if (loopShortName==null)
              {
                baseTag = "GROUP_"+mds.getStepGroupId();
              }
              else
              {
                baseTag = "GROUP_"+loopShortName;
              }
            }
            // A long loop name is appended only when the remap gives no tag attribute in tags[1].
            String[] tags = m_flags.getEDI().getRemappedGroupTag(m_dialect,mq,baseTag,-1);
            if (tags[1]==null&&loopLongName!=null)
            {
              tags[0] = m_nt.fixEDIName(tags[0]+'-'+loopLongName);
            }
            emitOpen(tags,null);
          }
          depth++;
          firstInLoop = true;
        break;
        case MessageDefinition.LOOP_END : // loop end
          if (loops!=null) loops.pop();
          depth--;
          // Negative entries are subordinate loops with no element, so nothing is closed and
          // firstInLoop is left as it is.
          peek = stack.pop();
          if (peek<0) // subordinate
          {
            continue;
          }
          if (hideBelow==-1&&peek>=0)
          {
            emitClose();
          }
          if (hideBelow==depth)
          {
            hideBelow = -1;
          }
          firstInLoop = false;
        break;
        // End of a message sequence lowers depth without touching the stack.
        case MessageDefinition.EOM : // sequence end
          depth--;
        break;
        default :
      }
    }
  }

  /**
   * clause has the form "pos:value;...". It names a trigger position whose element gets the given
   * value, so "2:ABC;x" gives position 2 and "ABC". For CARGO, any position with jumps, choice or
   * repeat starts, splits or end markers forces every position to be emitted. AL3 control segments
   * force all positions too.
   */
  public void emitSegment(String name,
                          boolean emitOptionalElements,
                          String clause)
    throws Exception
  {
    boolean isCargo = m_dialect instanceof CARGO;
    boolean isTelco = m_dialect instanceof TELCO;
    boolean isX12 = m_dialect instanceof X12;
    boolean isAL3 = m_dialect instanceof AL3;
    Runtype posRt;
    int posMand = 0;
    int repeat = 0;
    boolean isControl = isAL3 && name.charAt(0)>='1' && name.charAt(0)<='4';
    int triggerPos = 0;
    String triggerValue = null;
    if (clause!=null)
    {
      int colon = clause.indexOf(':');
      triggerPos = Numbers.toInteger(10,clause,0,colon);
      triggerValue = clause.substring(colon+1);
      int semi = triggerValue.indexOf(';');
      if (semi>-1)
      {
        triggerValue = triggerValue.substring(0,semi);
      }
    }
    boolean forceMand = false;
    // Stops at the first forcing position, because forceMand ends the scan.
    for (int pos=1;isCargo&&!forceMand&&(posRt=m_struct.get(pos))!=null;pos++)
    {
      CargoRuntype crt = (CargoRuntype)m_struct.get(pos);
      if (crt.jumpToOnEqual()>0||crt.jumpToOnNotEqual()>0)
      {
        forceMand = true;
      }
      if (crt.isChoiceStart()||crt.isRepeatStart())
      {
        forceMand = true;
      }
      if (crt.isSegSplit()||crt.isEndSegment())
      {
        forceMand = true;
      }
    }
    if (isControl)
    {
      forceMand = true;
    }
    String value;
    String[] value2;
    int pos = 1;
    CargoRuntype posCrt;
    Runtype subRt;
    CargoRuntype subCrt;
    String message;
    String status;
    String descrip;
    while ((posRt=m_struct.get(pos))!=null)
    {
      // break l2 moves on to the next position through pos++. A plain break ends the whole
      // segment.
      l2 : {
        // The CARGO first element with code 103 or 400 takes the segment's first three letters,
        // and "ACX" is written as "ACD".
        if (pos==1&&isCargo&&("103".equals(posRt.code())||"400".equals(posRt.code())))
        {
          value = name.substring(0,3);
          if (value.equals("ACX"))
          {
            value = "ACD";
          }
          emitElement(posRt,pos,0,0,value,null);
          break l2;
        }
        // X12 BIN and BDS segments get fixed values in their leading positions, and later
        // positions follow the general path.
        if (isX12)
        {
          if (name.equals("BIN"))
          {
            switch (pos)
            {
              case 1 :
                emitElement(posRt,pos,0,0,"0",null);
              break l2 ;
              case 2 :
                emitElement(posRt,pos,0,0,"",null);
              break l2 ;
              default :
            }
          }
          if (name.equals("BDS"))
          {
            switch (pos)
            {
              case 1 :
                emitElement(posRt,pos,0,0,"NOF",null);
              break l2 ;
              case 2 :
                emitElement(posRt,pos,0,0,"0",null);
              break l2 ;
              case 3 :
                emitElement(posRt,pos,0,0,"",null);
              break l2 ;
              default :
            }
          }
        }
        // In TELCO, the AM element is the segment name without its first character. AN is the
        // fourth character of a four-character message name, described through the AN table when
        // one exists.
        if (isTelco)
        {
          if ("AM".equals(posRt.code()))
          {
            emitElement(posRt,pos,0,0,name.substring(1),null);
            break l2 ;
          }
          if ("AN".equals(posRt.code()))
          {
            message = m_flags.getMessageSequence()[0].getMessage();
            if (message.length()==4)
            {
              status = ""+message.charAt(3); // set as String
              descrip = null;
              Object o = m_dialect.decodeValue("AN",status);
              if (o!=Bag.NO_TABLE_STRING)
              {
                descrip = (String)o;
              }
              emitElement(posRt,pos,0,0,status,descrip);
              break l2 ;
            }
          }
        }
        posCrt = (posRt instanceof CargoRuntype)?(CargoRuntype)posRt:null;
        // posMand, set by a mandatory literal, forces the position that follows it. The hide flag
        // overrides all of these conditions.
        if ((posRt.isMandatory()||pos==posMand||pos==triggerPos||forceMand||posRt.getShowInGeneratedCode()||emitOptionalElements)&&!posRt.getHideFromGeneratedCode())
        {
          if (posCrt!=null)
          {
            if (posCrt.isLiteral())
            {
              if (!posCrt.isMandatory()&&posCrt.jumpToOnNotEqual()!=0)
              {
                // Jump targets are stored one lower because the loop adds one, so a target of 5
                // sets pos to 4.
                pos = posCrt.jumpToOnNotEqual()-1;
              }
              if (posCrt.isMandatory())
              {
                if (posCrt.jumpToOnEqual()==0)
                {
                  posMand = pos+1;
                }
                else
                {
                  pos = posCrt.jumpToOnEqual()-1;
                }
              }
              break l2 ;
            }
            if (posCrt.isChoiceStart())
            {
              if (!posCrt.isMandatory()&&posCrt.jumpToOnNotEqual()!=0)
              {
                pos = posCrt.jumpToOnNotEqual()-1;
              }
              break l2 ;
            }
            if (posCrt.isChoiceEnd())
            {
              break l2 ;
            }
            if (posCrt.isRegexTest())
            {
              if (posCrt.jumpToOnNotEqual()>0)
              {
                if (!posCrt.isMandatory())
                {
                  pos = posCrt.jumpToOnNotEqual()-1;
                }
              }
              break l2 ;
            }
            // An optional repeat after position 1 is skipped through its not-equal jump. Otherwise
            // the repeat element is opened and recorded for the matching repeat end.
            if (posCrt.isRepeatStart())
            {
              if (!posCrt.isMandatory()&&pos>1)
              {
                pos = posCrt.jumpToOnNotEqual()-1;
                break l2 ;
              }
              repeat++;
              String tag = posCrt.composeTag(name);
              m_repeat.push(tag);
              m_xw.startElement(tag);
              m_indent++;
              break l2 ;
            }
            if (posCrt.isRepeatEnd())
            {
              repeat--;
              m_repeat.pop();
              m_indent--;
              m_xw.endElement();
              break l2 ;
            }
            if (posCrt.isSegSplit())
            {
              // Outside any repeat, a split ends the segment. Inside one, the walk continues.
              if (repeat==0)
              {
                break ;
              }
              break l2 ;
            }
            if (posCrt.isEndSegment())
            {
              break ;
            }
          }
          if (posRt.isComplex())
          {
            emitOpenComposite(pos,0,0);
            // subMand is the first mandatory component, or the last component when none is
            // mandatory. With three optional components it becomes 3, so at least one component is
            // written.
            int subMand = 0;
            int sub = 1;
            while (subMand==0)
            {
              subRt = m_struct.get(pos,sub);
              if (subRt==null)
              {
                subMand = sub-1;
              }
              else if (subRt.isMandatory())
              {
                subMand = sub;
              }
              sub++;
            }
            int tri;
            int triMand;
            sub = 1;
            // EDIFACT composites stop at component 100.
            while ((subRt=m_struct.get(pos,sub))!=null&&!(sub>=100&&m_dialect instanceof EDIFACT))
            {
              subCrt = (subRt instanceof CargoRuntype)?(CargoRuntype)subRt:null;
              l6 : {
                if (pos==1&&sub==1&&isCargo&&("103".equals(subRt.code())||"400".equals(subRt.code())))
                {
                  value = name.substring(0,3);
                  emitElement(subRt,pos,sub,0,value,null);
                  sub = nextIteration(subCrt,null,sub);
                }
                else if (!subRt.isMandatory()&&sub!=subMand&&!subRt.getShowInGeneratedCode()&&!emitOptionalElements)
                {
                  sub = nextIteration(subCrt,null,sub);
                }
                else if (subRt.getHideFromGeneratedCode())
                {
                  sub = nextIteration(subCrt,null,sub);
                }
                else if (subCrt!=null&&subCrt.isLiteral())
                {
                  // A mandatory literal component makes the next component mandatory.
                  if (subCrt.isMandatory())
                  {
                    subMand = sub+1;
                  }
                  break l6 ;
                }
                else if (subCrt!=null&&(subCrt.isSegSplit()||subCrt.isEndSegment()))
                {
                  // This break leaves only the component loop, and the composite is still closed
                  // below.
                  break ;
                }
                else if (subCrt!=null&&subCrt.isRegexTest())
                {
                  if (subCrt.jumpToOnNotEqual()>0&&!subCrt.isMandatory())
                  {
                    sub = subCrt.jumpToOnNotEqual()-1;
                  }
                  break l6 ;
                }
                else
                {
                  if (subRt.isComplex())
                  {
                    // triMand uses the same rule as subMand for subcomponents: the first mandatory
                    // one, or the last one.
                    triMand = 0;
                    tri = 1;
                    while (triMand==0)
                    {
                      Runtype triRt = m_struct.get(pos,sub,tri);
                      if (triRt==null)
                      {
                        triMand = tri-1;
                      }
                      else if (triRt.isMandatory())
                      {
                        triMand = tri;
                      }
                      tri++;
                    }
                    emitOpenComposite(pos,sub,0);
                    tri = 1;
                    Runtype triRt;
                    while ((triRt=m_struct.get(pos,sub,tri))!=null)
                    {
                      if ((triRt.isMandatory()||tri==triMand||emitOptionalElements)&&!triRt.getHideFromGeneratedCode())
                      {
                        if (!triRt.isComplex())
                        {
                          value2 = pickAnyValue(triRt,tri==triMand||triRt.isMandatory());
                          if (value2!=null&&value2[0]!=null)
                          {
                            emitElement(triRt,pos,sub,tri,value2[0],value2[1]);
                          }
                        }
                      }
                      tri++;
                    }
                    emitClose();
                    break l6 ;
                  }
                  // CARGO always asks for a value here.
                  value2 = pickAnyValue(subRt,isCargo||sub==subMand||subRt.isMandatory()||subRt.getShowInGeneratedCode());
                  if (value2!=null&&value2[0]!=null)
                  {
                    emitElement(subRt,pos,sub,0,value2[0],value2[1]);
                  }
                  sub = nextIteration(subCrt,value2[0],sub);
                }
              }
              sub++;
            }
            // posCrt is non-null when isCargo holds, so the jump after the composite is read from
            // the CARGO runtype.
            if (isCargo&&posCrt.jumpToOnEqual()>0)
            {
              pos = posCrt.jumpToOnEqual()-1;
            }
            emitClose();
          }
          else
          {
            // The trigger position gets the clause value, not a picked one.
            if (pos==triggerPos)
            {
              value2 = lookupSpecificValue(posRt,triggerValue);
            }
            else
            {
              value2 = pickAnyValue(posRt,isCargo||isControl||posRt.isMandatory()||posRt.getShowInGeneratedCode());
            }
            if (value2!=null&&value2[0]!=null)
            {
              emitElement(posRt,pos,0,0,value2[0],value2[1]);
            }
            pos = nextIteration(posCrt,value2[0],pos);
          }
        }
      }
      pos++;
    }
    // Closes repeat elements still open when the segment ends, for example after a split or end
    // marker stopped the loop.
    while (repeat-->0)
    {
      m_indent--;
      m_xw.endElement();
      m_repeat.pop();
    }
  }

  /**
   * Returns the index the caller continues from, one below the jump target. A missing value with
   * no choice test follows the not-equal jump. A present value follows the equal jump. With
   * jumpToOnEqual 7 it returns 6. Non-CARGO runtypes keep pos.
   */
  private int nextIteration(CargoRuntype crt,
                            String value,
                            int pos)
  {
    if (crt==null)
    {
      return pos;
    }
    if (value==null&&crt.getChoiceTest()==null&&crt.jumpToOnNotEqual()>0)
    {
      return crt.jumpToOnNotEqual()-1;
    }
    if (value!=null&&crt.jumpToOnEqual()>0)
    {
      return crt.jumpToOnEqual()-1;
    }
    return pos;
  }

  /**
   * The segment name loses its dash part and CARGO suffix. A runtype's XML index replaces pos for
   * simple elements. For components, the parent's index replaces pos and the component's own index
   * replaces sub. Long mode passes the description to dialect.tag.
   */
  private String getElement(Runtype rt,
                            int pos,
                            int sub,
                            int tri)
  {
    String segment = getSegmentName();
    int dash = segment.indexOf('-');
    if (dash!=-1)
    {
      segment = segment.substring(0,dash);
    }
    if (m_cargoSuffix!=null&&segment.endsWith(m_cargoSuffix))
    {
      segment = segment.substring(0,segment.length()-m_cargoSuffix.length());
    }
    String element = null;
    if (m_dialect.getEDI().getElementLong())
    {
      element = rt.desc();
    }
    if (pos>0&&sub==0&&rt.getXmlIndex()!=0)
    {
      pos = rt.getXmlIndex();
    }
    if (pos>0&&sub>0)
    {
      Runtype parentRt = getRuntype(pos,0,0);
      if (parentRt.getXmlIndex()>0)
      {
        pos = parentRt.getXmlIndex();
      }
      if (rt.getXmlIndex()!=0)
      {
        sub = rt.getXmlIndex();
      }
    }
    element = m_dialect.tag(segment,pos,sub,tri,element);
    return element;
  }

  public void emitOpen(String tag)
    throws Exception
  {
    String[] tags = m_dialect.getEDI().getRemappedTag(m_dialect,tag);
    emitOpen(tags,null);
  }

  public void emitOpenComposite(int pos,
                                int sub,
                                int tri)
    throws Exception
  {
    Runtype rt = getRuntype(pos,sub,tri);
    String tag = getElement(rt,pos,sub,tri);
    String[] tags = m_dialect.getEDI().getRemappedTag(m_dialect,tag);
    emitOpen(tags,rt);
  }

  /**
   * The stack stores the name before any '_' is added. tags[1] becomes a "tag" attribute, and a
   * runtype adds its field comment inside the element.
   */
  private void emitOpen(String[] tags,
                        Runtype rt)
    throws Exception
  {
    m_tagStack.push(tags[0]);
    m_indent++;
    if (!XMLChar.isNameStart(tags[0].charAt(0)))
    {
      tags[0] = '_'+tags[0];
    }
    m_xw.startElement(tags[0]);
    if (tags[1]!=null)
    {
      m_xw.attribute("tag",tags[1]);
    }
    if (rt!=null)
    {
      emitComment(generateFieldComment(rt));
    }
  }

  public void emitElement(int pos,
                          int sub,
                          int tri,
                          String value)
    throws Exception
  {
    emitElement(null,pos,sub,tri,value,null);
  }

  /**
   * Under sample generation, null or empty values are left out entirely. The value goes into a
   * "value" attribute or into element text, and the field comment comes first. "--" is cut to "-"
   * in the extra comment because XML comments may not contain a double hyphen.
   */
  public void emitElement(Runtype rt,
                          int pos,
                          int sub,
                          int tri,
                          String value,
                          String extraComment)
    throws Exception
  {
    if (m_dialect.getEDI().isSampleGeneration()&&(value==null||value.length()==0))
    {
      return;
    }
    String fieldComment;
    if (rt==null)
    {
      rt = getRuntype(pos,sub,tri);
    }
    String tag = getElement(rt,pos,sub,tri);
    fieldComment = generateFieldComment(rt);
    String[] tags = m_dialect.getEDI().getRemappedTag(m_dialect,tag);
    if (!XMLChar.isNameStart(tags[0].charAt(0)))
    {
      tags[0] = '_'+tags[0];
    }
    // The empty "decode" attribute is written only when decode attributes are enabled and this
    // runtype supports decoding.
    boolean doDecodeAttr = m_flags.getDecodeAttribute()&&rt.canDecode();
    if (!XMLChar.isNameStart(tags[0].charAt(0)))
    {
      tags[0] = '_'+tags[0];
    }
    m_xw.startElement(tags[0]);
    if (doDecodeAttr)
    {
      m_xw.attribute("decode","");
    }
    if (tags[1]!=null)
    {
      m_xw.attribute("tag",tags[1]);
    }
    if (m_flags.getValueAttribute())
    {
      m_xw.attribute("value",value);
    }
    emitComment(fieldComment);
    if (!m_flags.getValueAttribute()&&value!=null)
    {
      m_xw.characters(value);
    }
    if (extraComment!=null)
    {
      extraComment = extraComment.replace("--","-");
    }
    emitComment(extraComment);
    m_xw.endElement();
  }

  /**
   * X12 composite codes of four characters starting with 'C' get no comment. TELCO and other
   * dialects add ": description" unless long element names already carry it. Outside X12 and
   * TELCO, codes starting with an uppercase letter get no comment, so a code such as "3035"
   * becomes "3035: Name".
   */
  private String generateFieldComment(Runtype rt)
  {
    String fieldComment = rt.code();
    if (fieldComment!=null&&fieldComment.length()>0)
    {
      if (m_dialect instanceof X12)
      {
        if (fieldComment.length()==4&&fieldComment.charAt(0)=='C')
        {
          fieldComment = null;
        }
      }
      else if (m_dialect instanceof TELCO)
      {
        if (!m_dialect.getEDI().getElementLong())
        {
          fieldComment = fieldComment+": "+rt.desc();
        }
      }
      else
      {
        if (fieldComment.charAt(0)>='A'&&fieldComment.charAt(0)<='Z')
        {
          fieldComment = null;
        }
        else
        {
          if (!m_dialect.getEDI().getElementLong())
          {
            fieldComment = fieldComment+": "+rt.desc();
          }
        }
      }
    }
    return fieldComment;
  }

  /**
   * A sub of 0 selects a position and a tri of 0 selects a component. Otherwise the subcomponent
   * is returned.
   */
  public Runtype getRuntype(int pos,
                            int sub,
                            int tri)
  {
    if (sub==0)
    {
      return m_struct.get(pos);
    }
    if (tri==0)
    {
      return m_struct.get(pos,sub);
    }
    return m_struct.get(pos,sub,tri);
  }

  public void emitClose()
    throws Exception
  {
    String tag = m_tagStack.pop();
    if (!XMLChar.isNameStart(tag.charAt(0)))
    {
      tag = '_'+tag;
    }
    m_indent--;
    m_xw.endElement();
  }

  /**
   * Writes a self-contained element without pushing m_tagStack, so it needs no emitClose.
   */
  void emitEmpty(String tag)
    throws Exception
  {
    if (!XMLChar.isNameStart(tag.charAt(0)))
    {
      tag = '_'+tag;
    }
    m_xw.startElement(tag);
    m_xw.endElement();
  }

  void emitComment(String comment)
    throws Exception
  {
    if (comment==null||comment.length()==0)
    {
      return;
    }
    m_xw.comment(comment);
  }

  /**
   * Non-strings and empty strings give null. Leading and trailing hyphens are stripped, then
   * doubled hyphens are collapsed one at a time until none remain, since XML comments forbid "--"
   * and a trailing '-'. For example, "--A--B-" becomes "A-B".
   */
  private static String cleanComment(Object comment)
  {
    if (comment==null||!(comment instanceof String)||((String)comment).length()==0)
    {
      return null;
    }
    String s = comment.toString();
    if (s.charAt(0)=='-'||s.charAt(s.length()-1)=='-'||s.indexOf("--")!=-1)
    {
      StrBuilder sb = new StrBuilder(s);
      while (sb.length()>0&&sb.charAt(sb.length()-1)=='-')
      {
        sb.deleteCharAt(sb.length()-1);
      }
      while (sb.length()>0&&sb.charAt(0)=='-')
      {
        sb.deleteCharAt(0);
      }
      int index = sb.indexOf("--");
      while (index>-1)
      {
        sb.deleteCharAt(index);
        index = sb.indexOf("--");
      }
      return sb.toString();
    }
    return s;
  }

  /**
   * Returns the value and an optional comment. None mode always gives an empty string. An optional
   * element gives "" for most dialects. HL7 and AL3 give null, which omits the element, unless the
   * element has a code table. A table value comes first, then a CARGO build, a GENERIC sample, a
   * dialect random value, and finally a minimal-mode fill by type.
   */
  private String[] pickAnyValue(Runtype rt,
                                boolean isMandatory)
    throws IOException
  {
    boolean nullify = m_dialect instanceof HL7||m_dialect instanceof AL3;
    if (m_flags.isNoneMode())
    {
      return new String[] {"",null};
    }
    if (!isMandatory&&(!nullify||(nullify&&rt.table()==null)))
    {
      return new String[] {nullify?null:"",null};
    }
    if (rt.table()!=null)
    {
      // A configured codelist subset item takes precedence over picking from the table.
      String item = rt.getSampleCodelistSubsetItem(m_flags.isRandomMode());
      Bag m = m_dialect.getDialectHelper().getTable(rt.table(),m_dialect.getRepositoryConnection());
      int size = 0;
      if (m!=null&&item==null)
      {
        // The empty key is not counted. A table holding only "" yields "" with no comment.
        if (m.containsKey(""))
        {
          if (m.size()==1)
          {
            item = "";
          }
          else
          {
            size = m.size()-1;
          }
        }
        else
        {
          size = m.size();
        }
      }
      if (item==null&&size>0)
      {
        Iterator<String> t = m.iterator();
        // Minimal mode takes the second non-empty key, or the only one when the table has a single
        // non-empty key. Random mode takes the one at a random position among the non-empty keys.
        int find = m_flags.isMinimalMode()?1:Numbers.random(0,size-1);
        while (find>=0&&t.hasNext())
        {
          item = t.next();
          if (item.length()==0) continue;
          find--;
        }
      }
      if (item!=null)
      {
        // A subset item, or an item from a table holding only "", gets no comment, because size is
        // 0 there.
        if (size==0)
        {
          return new String[] {item,null};
        }
        return new String[] {item,cleanComment(m.get(item))};
      }
    }
    if (m_cargoSuffix!=null)
    {
      return new String[] {buildCargoValue((CargoRuntype)rt),null};
    }
    if (m_dialect instanceof GENERIC)
    {
      String s = ((GenericRuntype)rt).getSample();
      if (s!=null)
      {
        return new String[] {s,null};
      }
    }
    if (m_flags.isRandomMode())
    {
      return m_dialect.randomValue(rt);
    }
    // Outside random and minimal modes, mandatory elements without table or sample values get "".
    if (!m_flags.isMinimalMode())
    {
      return new String[] {"",null};
    }
    char fill = '1';
    switch (rt.type().charAt(0))
    {
      case 'a' :
      case 's' :
        fill = 'A';
      break;
      case 'b' :
        return new String[] {"RERYQw==",null};
      case 'd' :
        if (rt.minimum()==6||rt.maximum()==6)
        {
          return new String[] {"991231","1999-12-31"};
        }
        if (rt.minimum()==8||rt.maximum()==8)
        {
          return new String[] {"19991231","1999-12-31"};
        }
      break;
      case 'm' :
        return new String[] {"20081231235959","2008-12-31T23:59:59"};
      case 't' :
        return new String[] {"2359","23:59:00"};
      default :
    }
    // Types without a fixed sample are filled to their minimum length, with at least one
    // character: 'A' for alpha and string types, '1' otherwise.
    return new String[] {Str.fill(fill,rt.minimum()<1?1:rt.minimum()),null};
  }

  /**
   * Returns the given value with its table description. A missing table, the no-table marker, none
   * mode or a null item leaves the description null.
   */
  private String[] lookupSpecificValue(Runtype rt,
                                        String item)
    throws IOException
  {
    Bag m = null;
    if (!m_flags.isNoneMode()&&item!=null)
    {
      if (rt.table()!=null)
      {
        m = m_dialect.getDialectHelper().getTable(rt.table(),m_dialect.getRepositoryConnection());
        if (m==Bag.NO_TABLE_MARKER)
        {
          m = null;
        }
      }
    }
    return new String[] {item,m==null?null:m.get(item)};
  }

  /**
   * Codes 725 and 512 get a fixed value. Otherwise, each character's type comes from the matching
   * character of getExtra, and the last type stays in force past its end. With extra "an" and
   * minimum 4 the result is "A111". Types other than a, m, s, n and r add nothing, so the result
   * can be shorter than the minimum.
   */
  private String buildCargoValue(CargoRuntype crt)
  {
    if ("725".equals(crt.code())||"512".equals(crt.code()))
    {
      return "B222";
    }
    char type = crt.type().charAt(0);
    int size = crt.minimum()<1?1:crt.minimum();
    StrBuilder sb = new StrBuilder(size);
    for (int i=0;i<size;i++)
    {
      if (crt.getExtra()!=null&&i<crt.getExtra().length())
      {
        type = crt.getExtra().charAt(i);
      }
      switch (type)
      {
        case 'a' :
        case 'm' :
        case 's' :
          sb.append('A');
        break;
        case 'n' :
        case 'r' :
          sb.append('1');
        break;
        default :
      }
    }
    return sb.toString();
  }
}
