/*
 * Reads a SEF schema file fully into sorted in-memory maps, then either emits that content as EDI
 * XML one item per call or writes a fixed XSD. readSEF pulls trimmed, unescaped lines through
 * getUnescapedLine and dispatches on each leading-period section marker; each section loop pushes
 * its terminating line back with ungetLine so the outer loop can dispatch it. Directives inside
 * .PRIVATE blocks fill the rename, map-code, loop-suffix, layout and format tables only when
 * initToXml found an extender handler. nextXml is a state machine over m_state: the first call
 * parses the whole file and writes the root and header, later calls walk the maps in turn, and the
 * last call hands the private tables to the extender handler. initToXml or initToXsd must run
 * before next, because the writer each one sets decides which path next takes.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.MapCode;
import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.URIProperties;
import com.ellefen.xmlconverter.platform.SeekingStringReader;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.sax.SAXResult;

/**
 * Schema definitions with reference codes, or SEF (Standard Exchange Format),
 * is a file format for the exchange of EDI schema.
 * <P>
 * SEF files describe EDI transactions across multiple level: the transaction
 * (message) itself, the segments, the composites and the elements.
 * They also describe value lists used in combination with EDI elements.
 * <P>
 * Each component is declared in a section denoted by a leading period and a
 * token.
 * For example, to separate the transaction sets from the segments, the section
 * declaration <tt>.SETS</tt> and <tt>.SEGS</tt> are used.
 * <P>
 * This class handles reading SEF files.
 * Each component corresponds to a separate <tt>Map</tt>
 * and the SEF file is read completely into memory before the schema is
 * generated.
 */
public class SEF extends AdapterBase{
  //Class general.
  /** The encoding for SEF files. */
  public static final String SEF_ENCODING = "cp1252";

  @Override
  public String getUrlName() {
    return "SEF";
  }

  @Override
  public String getDescription() {
    return "Standard Exchange Format for EDI Definitions";
  }

  @Override
  public String getExtensions() {
    return "sef";
  }

  @Override
  public String getNativeEncodingString(){
    return SEF_ENCODING;
  }

  @Override
  public boolean canToXml(){
    return true;
  }

  @Override
  public boolean canFromXml(){
    return false;
  }

  /**
   * No reverse handler is supplied, which matches canFromXml returning false: this adapter only
   * produces XML or XSD from SEF.
   */
  @Override
  protected XHandler getXHandlerImpl() {
    return null;
  }

  @Override
  public boolean canToXsd(){
    return true;
  }

  /**
   * nextXsd writes its schema without reading any SEF input, so no source is needed for XSD
   * output.
   */
  @Override
  public boolean requiresSourceForSchema() {
    return false;
  }

  /** XML conversion dest. */
  private XWriter m_xml = null;
  /** XSD conversion dest. */
  private XWriter m_xsd = null;

  /** Constants names in proper EDI XML namespace. */
  private Names m_names = null;

  /** Iterator used to generate the XML. */
  private Iterator<?> m_it;
  /** Reader for file to read. */
  private BufferedReader m_br;
  /** Where we are in the process of converting the SEF to XML. */
  private int m_state;

  /** Single handler for core and derived converters */
  private Extender.ExtenderHandler m_extenderHandler;

  /**
   * Initialize the XML conversion.
   * @param xw The {@link XWriter} implementation for the destination of this conversion.
   * @exception InternalConverterError
   * @exception IOException
   * @exception Exception
   */
  @Override
  protected void initToXml(XWriter xw) throws InternalConverterError, IOException, Exception{
    // Resets per-run state: m_state 0 makes the next nextXml call start with the header, a null
    // m_br makes it open the source lazily, and a null m_xsd makes next route to nextXml.
    m_xml = xw;
    m_xsd = null;
    m_br = null;
    m_it = null;
    m_state = 0;

    // Pick up an extender handler if the user result delivers to one
    if (m_xml.getUserResult() instanceof SAXResult && ((SAXResult)m_xml.getUserResult()).getHandler() instanceof Extender.ExtenderHandler) {
    // This handler later receives the parsed message, text and private-section tables, and whether
    // it is present also decides whether readSEF records private directives at all.
    m_extenderHandler = (Extender.ExtenderHandler)((SAXResult)m_xml.getUserResult()).getHandler();
    } 
  }

  /**
   * generates the next step of the XML presentation of the current SEF file.
   * @return true if successful and there are more things to do, false when EOF.
   * @exception Exception
   */
  @Override
  public boolean next() throws Exception{
    // XML wins when both writers are set, although each init method clears the other one; with
    // neither set, the conversion reports that it is finished.
    if (m_xml != null)
      return nextXml();
    if (m_xsd != null)
      return nextXsd();
    return false;
  }

  /**
   * Generates the next step of the XML presentation, driven by the current conversion step.
   * @return true if there are more things to do, false when done.
   * @exception Exception
   */
  public boolean nextXml() throws Exception{
    // Only the first call opens the source and builds the Names constants; both stay in the fields
    // for the remaining calls.
    if (m_br == null) {
      m_br = getSourceAsCharacterStream();
      m_names = new Names(getNameTable());
    }

    // This runs on every call, including the first one, before state 0 has parsed the file and
    // filled m_tcoms.
    if(m_extenderHandler != null)
    m_extenderHandler.setTextComs(m_tcoms);

    //Loop through everything.
    for(;;){
      // Each case falls through into the next once its iterator is exhausted, so one call can pass
      // through several states, but any case that writes an item returns true at once. For
      // example, if m_coms is empty, the call that finds the segments exhausted goes straight on
      // through state 3 and writes the first element.
      switch(m_state){
        case 0: //Just doing the header.
          // The whole file is parsed here, so any SEF syntax error surfaces from the first call to
          // next.
          readSEF(m_br);

          m_xml.namespace(m_names.NS_BLANK, m_names.NS_EDIXML);
          m_xml.startElement(m_names.EDI_);
          m_xml.attribute(m_names.VERSION, m_ver);
          // Builds a list with a leading comma and then drops that comma: LS and FX set give
          // ",LS,FX", which is written as "LS,FX". The attribute is omitted when no flag is set.
          StrBuilder sb = new StrBuilder();
          if (m_stdLS)
            sb.append(",LS");
          if (m_stdRE)
            sb.append(",RE");
          if (m_stdFX)
            sb.append(",FX");
          if (m_stdND)
            sb.append(",ND");
          if (sb.length() > 0)
            m_xml.attribute(m_names.STANDARD, sb.toString().substring(1));

          m_xml.comment("Filename=" + m_iniName);
          m_xml.comment("Release=" + m_iniVers);
          m_xml.comment("Agency=" + m_iniAgcy);
          m_xml.comment("Standard=" + m_iniStnd);
          // The description exists only when the .INI detail line had a sixth field.
          if (m_iniDesc != null)
            m_xml.comment("Description=" + m_iniDesc);

          // The header counts as one step; the next call resumes at state 1.
          ++m_state;

          return true;
        case 1:
          
          // State 1 writes nothing; it hands over the message data and falls into the segment
          // loop.
          if(m_extenderHandler != null)
          m_extenderHandler.setSEFMessages(m_sets, m_tsets);

          // The maps are TreeMaps, so segments, composites, elements, code sets and tables are
          // each written in ascending key order.
          m_it = m_segs.entrySet().iterator();
          ++m_state;

        case 2:
          if (m_it.hasNext()) {
            ((Segment)((Map.Entry<?, ?>)m_it.next()).getValue()).generate(m_xml, m_names, m_elms, m_tsegs);
            return true;
          }
          m_it = m_coms.entrySet().iterator();
          ++m_state;

        case 3:
          if (m_it.hasNext()) {
            ((Composite)((Map.Entry<?, ?>)m_it.next()).getValue()).generate(m_xml, m_names, m_elms,null);
            return true;
          }
          m_it = m_elms.entrySet().iterator();
          ++m_state;

        case 4:
          // A null element is skipped with continue, which re-enters the switch in state 4 on the
          // same iterator, so the next element is tried within the same call.
          if (m_it.hasNext()) {
            Map.Entry<String, Element> me = (Map.Entry<String, Element>)m_it.next();

            Element e = me.getValue();
            if (e == null)
              continue;
            // The code set is looked up by element name and passed to generate even when none
            // exists, in which case it is null.
            Codeset cs = m_codes.get(e.getName());
            e.generate(m_xml, m_names, cs, m_telms);
            return true;
          }
          m_it = m_codes.entrySet().iterator();
          ++m_state;

        case 5:
          if (m_it.hasNext()) {
            Map.Entry<String, Codeset> me = (Map.Entry<String, Codeset>)m_it.next();

            me.getValue().generate(m_xml, m_names, m_elms, m_telms);
            return true;
          }
          // One table is produced per key collected from both the .VALREFS and .VALLISTS sections.
          m_it = m_valref.entrySet().iterator();
          ++m_state;

        case 6:
          if (m_it.hasNext()) {
            Map.Entry<String, Table> me = (Map.Entry<String, Table>)m_it.next();

            me.getValue().generate(m_xml, m_names, m_telms);
            return true;
          }
          ++m_state;
        // Private tables are handed over only after all XML items have been written; any table
        // whose directive never appeared is still null, because each one is created lazily.
        case 7:
          if(m_extenderHandler != null) {
            m_extenderHandler.setRenames(m_renameMap);
            m_extenderHandler.setMapCodes(m_mapCodesMap);
            m_extenderHandler.setLoopSuffix(m_loopSuffixMap);
            m_extenderHandler.setConverterUrl(m_converterUrl);
          }
          ++m_state;

        // Closes the root element opened in state 0, ends the stream and reports completion.
        default:
          m_xml.endElement();
          m_xml.endStream();
          return false;
      }
    }
  }

  /**
   * Initialize the XSD conversion.
   * @param xw The {@link XWriter} implementation for the destination of this conversion.
   * @param qw The {@link Writer} for the destination of this conversion.
   * @exception InternalConverterError
   * @exception IOException
   * @exception Exception
   */
  @Override
  protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew) throws InternalConverterError, IOException, Exception{
    // Wraps the schema writer with an interner over the name table; clearing m_xml routes next to
    // nextXsd.
    m_xml = null;
    m_xsd = new XWriterInterner(xw, getNameTable());
    m_br = null;
    m_it = null;
    m_names = null;
  }

  /**
   * Generates the XSD presentation of the current SEF file.
   * @return true for success.
   * @exception Exception
   */

  public boolean nextXsd() throws Exception {

    // The method is one-shot: it writes the schema once and then clears m_xsd, so the following
    // call returns false.
    if(m_xsd==null)
    return false;

    // Written with the "xs" prefix and the EDI extension namespace, without consulting any parsed
    // SEF data.
    Schema.writeSchema(m_xsd, "xs", EDI.EDI_EXTENSION_NAMESPACE_URI);

    m_xsd = null;
    return true;
  }

  //PARSING METHODS

  /** Version number indicator. */
  private boolean m_vsn = false;
  /** Initialization indicator. */
  private boolean m_ini = false;
  /** Rest of the file indicator. */
  private boolean m_any = false;
  /** Private extension indicator. */
  private boolean m_pri = false;

  /**
   * Reads through a SEF file generating all the needed data.
   * @param sef The source for this conversion.
   * @exception SEFParserException
   * @exception IOException
   */
  private void readSEF(Reader sef)
    throws SEFParserException, IOException{

    // A caller's BufferedReader is reused directly rather than wrapped again, so this loop and the
    // caller read from the same buffer.
    BufferedReader br;
    String line;
    if (sef instanceof BufferedReader)
      br = (BufferedReader)sef;
    else
      br = new BufferedReader(sef);

    // Named so that the .TEXT section loops can abandon their section and resume the outer
    // dispatch directly.
    lines:
    for (;;) {
      line = getUnescapedLine(br);

      // At end of input both the version and .INI must have been seen; .INI supplies an implied
      // version itself, so in practice a missing .INI is what fails.
      if (line == null) {
        if (m_vsn == false || m_ini == false)
          throw new SEFParserException(Translate.format("sef.main.least"));
        break;
      }

      // Lines are trimmed before they arrive here, so whitespace-only lines are skipped as well.
      if (line.length() == 0)
        continue;

      // .VER must come before everything else: it is rejected after a previous .VER, after .INI,
      // or after any body line.
      if (line.startsWith(".VER")) {
        if (m_vsn != false || m_ini != false || m_any != false)
          throw new SEFParserException(Translate.format("sef.main.ver"));
        handleVER(line);
        m_vsn = true;
        continue;
      }

      // .INI may appear only once and before any body line; if no .VER preceded it, version 1.0 is
      // assumed. Its detail must be on the very next line and must not be blank or a marker.
      if (line.startsWith(".INI")) {
        if (m_ini != false || m_any != false)
          throw new SEFParserException(Translate.format("sef.main.outie"));
        if (m_vsn != true) {
          handleVER(".VER 1.0");
          m_vsn = true;
        }
        line = getUnescapedLine(br);
        if (line == null || line.length() == 0 || line.charAt(0) == '.')
          throw new SEFParserException(Translate.format("sef.main.detail", line));
        handleINI(line);
        m_ini = true;
        continue;
      }

      // Comment lines are skipped even before .INI, because the .INI check below comes after this
      // one.
      if (line.charAt(0) == '*')
        continue;

      // Any other line seen before .INI is an error.
      if (m_ini == false)
        throw new SEFParserException(Translate.format("sef.main.ini"));

      // The first non-comment line after .INI locks out any later .VER or .INI.
      m_any = true;

      // .PRIVATE and .PUBLIC toggle a mode; while it is on, only the directives below are parsed,
      // and only when an extender handler exists, while every other line is ignored at the m_pri
      // check further down.
      if (line.startsWith(".PRIVATE")) {
        m_pri = true;
        continue;
      }
      
      if (line.startsWith(".PUBLIC")) {
        m_pri = false;
        continue;
      }
      
      if (m_pri == true && m_extenderHandler != null && line.startsWith(".URL ")) {
        // The 5 skips the ".URL " prefix; the remainder is trimmed and kept as the converter URL.
        m_converterUrl = line.substring(5).trim();
        continue;
      }

      if (m_pri == true && m_extenderHandler != null && line.startsWith(".RENAME ")) {
        handleRenamePairs(getRenameMap(), line);
        continue;
      }

      if (m_pri == true && m_extenderHandler != null && line.startsWith(".LOOP-SUFFIX ")) {
        handleLoopSuffix(line);
        continue;
      }

      if (m_pri == true && m_extenderHandler != null && line.startsWith(".MAP-CODES ")) {
        handleMapCodes(getMapCodesMap(), line);
        continue;
      }

      if (m_pri == true && m_extenderHandler != null && line.startsWith(".LAYOUT ")) {
        // The 8 skips ".LAYOUT "; the segment runs to the next space, the layout to the space
        // after that, and the pattern is the rest. For ".LAYOUT N1 R abc def" this gives "N1",
        // then start 11 and "R", then start 13 and "abc def"; for ".LAYOUT N1" both layout and
        // pattern are empty.
        int start = 8;

        int end = line.indexOf(' ', start);
        if (end == -1)
          end = line.length();
        String segment = line.substring(start, end);

        start += segment.length() + 1;

        end = line.indexOf(' ', start);
        if (end == -1)
          end = line.length();
        String layout = start < line.length() ? line.substring(start, end) : "";

        start += layout.length() + 1;

        String pattern = start < line.length() ? line.substring(start) : "";
        
        handleSegmentLayout(segment, layout, pattern);
        continue;
      }   

      if (m_pri == true && m_extenderHandler != null && line.startsWith(".FORMAT ")) {
        // Split the same way as .LAYOUT after the 8-character ".FORMAT " prefix: ".FORMAT 66 X a
        // b" gives element "66", format "X" and options "a b".
        int start = 8;

        int end = line.indexOf(' ', start);
        if (end == -1)
          end = line.length();
        String element = line.substring(start, end);

        start += element.length() + 1;

        end = line.indexOf(' ', start);
        if (end == -1)
          end = line.length();
        String format = start < line.length() ? line.substring(start, end) : "";

        start += format.length() + 1;

        String options = start < line.length() ? line.substring(start) : "";
        
        handleElementFormat(element, format, options);
        continue;
      }      
      
      // Lines reaching this point in private mode are ignored, including the directives above when
      // there is no extender handler.
      if (m_pri == true)
        continue;

      // The flags this sets are read when messages are built, so for LS to affect .SETS, the .STD
      // line must come before that section.
      if (line.startsWith(".STD")) {
        handleSTD(line);
        continue;
      }   
      
      // Every section loop follows this pattern: it reads until end of input, a blank line or the
      // next period-led marker, skips '*' comments, and pushes the terminating line back so the
      // outer loop dispatches it.
      if (line.startsWith(".SETS")) {
        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          SEFMessage m = new SEFMessage(line, m_iniAgcy, m_stdLS);
          // Entries are keyed by message name; a repeated name replaces the earlier entry.
          m_sets.put(m.getName(), m.getBag());
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".SEGS")) {
        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          // Segments receive the layout table as it stands now, so .LAYOUT directives only apply
          // if they precede .SEGS.
          Segment s = new Segment(line, m_iniAgcy, m_layout);
          m_segs.put(s.getName(), s);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".COMS")) {
        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          Composite c = new Composite(line, m_iniAgcy);
          m_coms.put(c.getName(), c);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".ELMS")) {
        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          // Elements receive the format table as it stands now, so .FORMAT directives must precede
          // .ELMS to take effect.
          Element e = new Element(line, m_format);
          m_elms.put(e.getName(), e);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".CODES")) {
        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          Codeset cs = new Codeset(line);
          m_codes.put(cs.getName(), cs);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".VALREFS")) {
        int equals;

        Table refs;

        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          // Each line has the form path=key; an '=' that is missing, first or last is rejected.
          // "N1/01=LIST1" adds path "N1/01" to the table keyed "LIST1", and further paths with the
          // same key accumulate in that one table.
          equals = line.indexOf('=');
          if (equals < 1 || equals == line.length() - 1)
            throw new SEFParserException(Translate.format("sef.valref", line));
          String key = line.substring(equals+1);
          refs = m_valref.get(key);
          if (refs == null) {
            refs = new Table(key);
          }

          refs.addPath(line.substring(0, equals));

          m_valref.put(key, refs);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".VALLISTS")) {
        int equals;

        Table refs = null;

        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          // A key="title" line opens a table or reuses an existing one, possibly created by
          // .VALREFS; the lines after it add items to that most recent table.
          equals = line.indexOf('=');
          if (equals > -1) {
            String key = line.substring(0, equals);
            String right = line.substring(equals+1);
            if (key.length() == 0 || right.length() == 0) {
              throw new SEFParserException(Translate.format("sef.vallist1", line));
            }
            // The title must be wrapped in double quotes, which are stripped before it is stored.
            if (right.charAt(0) != '\"' || right.charAt(right.length() - 1) != '\"')
              throw new SEFParserException(Translate.format("sef.vallist2",line));
            refs = m_valref.get(key);
            if (refs == null) {
              refs = new Table(key);
            }
            refs.setTitle(right.substring(1, right.length() - 1));
            m_valref.put(key, refs);
          } else {
            // An item line before any key line has no table to go into and is rejected.
            if (refs == null) {
              throw new SEFParserException(Translate.format("sef.nolist", line));
            }
            // A leading quote adds a literal item and a leading '&' adds a regular expression
            // item, each with the marker character removed; any other start is an error.
            if (line.startsWith("'"))
              refs.addSimpleItem(line.substring(1));
            else if (line.startsWith("&")) // regular expression table entry
              refs.addRegexpItem(line.substring(1));
            else
              throw new SEFParserException(Translate.format("sef.baditem",line));
          }
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".SEMREFS")) {
        // These sections are skipped unparsed; the marker that ends them is pushed back. eat reads
        // raw lines, so that marker is neither unescaped nor trimmed.
        ungetLine(eat(br));
        continue;
      }

      if (line.startsWith(".OBJVARS")) {
        ungetLine(eat(br));
        continue;
      }

      if (line.startsWith(".OVERHEAD")) {
        ungetLine(eat(br));
        continue;
      }

      if (line.startsWith(".TEXT,SETS")) {
        String path;

        Text t;

        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          // When no path can be taken from a line, that line is dropped and the rest of the
          // section is handled by the outer loop, where an ordinary non-marker line ends in the
          // unknown-line error.
          path = TextSets.path(line);
          if (path == null)
            continue lines;
          // Lines sharing a path are merged into one Text object through repeated parse calls; the
          // same applies to the segment, composite and element text sections below.
          t = m_tsets.get(path);
          if (t == null) {
            t = new TextSets(path);
            m_tsets.put(path, t);
          }
          t.parse(line);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".TEXT,SEGS")) {
        String path;

        Text t;

        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          path = TextSegs.path(line);
          if (path == null)
            continue lines;
          t = m_tsegs.get(path);
          if (t == null) {
            t = new TextSegs(path);
            m_tsegs.put(path, t);
          }
          t.parse(line);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".TEXT,COMS")) {
        String path;

        Text t;

        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          path = TextComs.path(line);
          if (path == null)
            continue lines;
          t = m_tcoms.get(path);
          if (t == null) {
            t = new TextComs(path);
            m_tcoms.put(path, t);
          }
          t.parse(line);
        }
        ungetLine(line);
        continue;
      }

      if (line.startsWith(".TEXT,ELMS")) {
        String path;

        Text t;

        for (;;) {
          line = getUnescapedLine(br);
          if (line == null || line.trim().length() == 0 || line.charAt(0) == '.')
            break;
          if (line.charAt(0) == '*')
            continue;
          path = TextElms.path(line);
          if (path == null)
            continue lines;
          t = m_telms.get(path);
          if (t == null) {
            t = new TextElms(path);
            m_telms.put(path, t);
          }
          t.parse(line);
        }
        ungetLine(line);
        continue;
      }

      // Any line outside private mode that no branch recognises is an error.
      throw new SEFParserException(Translate.format("sef.main.line", line));
    }
  }

  /** Buffer for un-read lines. */
  private String m_line = null;

  /**
   * Ungets a line just read.
   * The next call to getUnescapedLine() will actually get that line again.
   * Only works once.
   */
  private void ungetLine(String line) {
    // There is only one slot: a second push before the next read replaces the first line.
    m_line = line;
  }

  /**
   * This method has all the logic to handle escape characters.
   * @exception IOException
   * @return line the line which was just read and has now been unescaped.
   */
  private String getUnescapedLine(BufferedReader rdr)
    throws IOException {
      
    // handle giving back a line passed to ungetLine()
    if (m_line != null) {
      // A pushed-back line is returned as stored; it was already trimmed and unescaped when it was
      // first read.
      String line = m_line;
      m_line = null;
      return line;
    }
    
    // Read the line.
    final String inLine = rdr.readLine();
    
    if(inLine == null)
      return null;

    // Trimming happens before unescaping, so escaped whitespace such as \t at either end of the
    // line survives.
    String line = inLine.trim();

    char testChar;
    char newChar;
    int escapeLength;
    // i jumps to the next backslash; after a replacement the loop's i++ steps past the inserted
    // character, so "a\\n" becomes a, backslash, n rather than a newline.
    for (int i=0; i<line.length(); i++) {
      i=line.indexOf('\\',i);
      if (i < 0)
        break;
      // A lone backslash at the end of the line cannot start an escape and is rejected.
      if (i >= line.length() - 1 )
        throw new SEFParserException(Translate.format("sef.main.escape",line));
      escapeLength = 0;
      testChar = line.charAt(i+1);
      if (testChar != 'u'){
          newChar = 0;
        if (testChar=='\\'){
          newChar = '\\';
          escapeLength=1;
        }else if (testChar=='r'){
          newChar = '\r';
          escapeLength=1;
        }else if (testChar=='n'){
          newChar = '\n';
          escapeLength=1;
        }else if (testChar=='t'){
          newChar = '\t';
          escapeLength=1;
        }else if (Character.isDigit(testChar) && i + 3 < line.length()) {
          if(Character.isDigit(line.charAt(i+2)) && Character.isDigit(line.charAt(i+3))){
              newChar = (char)(((testChar-'0') * 100) + ((line.charAt(i+2)-'0') * 10) + (line.charAt(i+3)-'0'));
              escapeLength = 3;
          }
        }
          
        // Any other escape letter, or fewer than three digits, is rejected.
        if (escapeLength == 0){
          throw new SEFParserException(Translate.format("sef.main.escape",line));
        }
          
        // The backslash and the escape body are replaced by the single decoded character.
        line = line.substring(0, i) + newChar + line.substring(i + 1 + escapeLength);
      }
    }
    return line;
  }

  /**
   * Skip the current file section.
   * @return The next marker line.
   * @exception IOException
   */
  private String eat(BufferedReader br)
    throws IOException {
    String more;

    for (;;) {
      // Reads the reader directly, bypassing the pushback slot and unescaping.
      more = br.readLine();
      if (more == null || more.trim().length() == 0 || more.charAt(0) == '.')
        break;
    }

    return more;
  }


  /**
   * handles the loop suffix.
   */
  private void handleLoopSuffix(String line)
    throws SEFParserException {
    // Each [...] group on the line holds two or three comma-separated fields, the second and third
    // of which must be non-negative integers. "[N1,2,5]" is stored under both "N1" and
    // "N1_GROUP_2"; a group with no closing bracket runs to the end of the line.
    int curLoc = 0;
    int tagStart;
    if(m_loopSuffixMap==null)
      m_loopSuffixMap = new HashMap<String, String[]>();

    for(;;){
      if(curLoc>=line.length() || (tagStart = line.indexOf('[', curLoc)+1) <= 0)
        break;
      curLoc = line.indexOf(']', tagStart);
      if(curLoc < 0)
        curLoc = line.length();

      String[] triplet = Str.splitTrim(line.substring(tagStart, curLoc), ',');     
      if (triplet.length < 2 || triplet.length > 3)
        throw new SEFParserException(Translate.format("sef.loopsuffix1", line.substring(tagStart -1, curLoc+1),line));
      checkInt(triplet[1], line);
      if (triplet.length == 3)
        checkInt(triplet[2], line);

      m_loopSuffixMap.put(triplet[0], triplet);
      m_loopSuffixMap.put(triplet[0]+"_GROUP_"+triplet[1],triplet);
    }
  }

  /**
   *get the segment renaming map.
   */
  private Map<String, String> getRenameMap()
  {
    // Created only on first use, so the handler receives null when no .RENAME line was parsed.
    if(m_renameMap==null)
      m_renameMap = new HashMap<String, String>();
    return m_renameMap;
  }

  /**
   *get the map codes map.
   */
  private Map<String, MapCode> getMapCodesMap()
  {
    // Created only on first use, so the handler receives null when no .MAP-CODES line was parsed.
    if(m_mapCodesMap==null)
      m_mapCodesMap = new HashMap<String, MapCode>();
    return m_mapCodesMap;
  }

  /**
   * handles the PDS rename options.
   */
  private void handleRenamePairs(Map<String, String> pairMap,String line)
    throws SEFParserException {
    // Each [old,new] group must have exactly two fields, and the second must be a legal XML name;
    // the map is keyed by the first, so a repeated key keeps the last value.
    int curLoc = 0;
    int tagStart;
    for(;;){
      if(curLoc>=line.length() || (tagStart = line.indexOf('[', curLoc)+1) <= 0)
    break;
      curLoc = line.indexOf(']', tagStart);
      if(curLoc < 0)
        curLoc = line.length();
      String[] pair = Str.splitTrim(line.substring(tagStart, curLoc), ',');
      if (pair.length != 2)
        throw new SEFParserException(Translate.format("sef.rename1",line));
      checkXMLName(pair[1], line);
      pairMap.put(pair[0], pair[1]);
    }
  }

  /**
   * handles the map codes options.
   */
  private void handleMapCodes(Map<String, MapCode> pairMap,String line)
    throws SEFParserException {
    // Both names in each group must be legal XML names; the entry is keyed by the second one, and
    // any failure while building the MapCode is wrapped in a parser error that names both values.
    int curLoc = 0;
    int tagStart;
    for(;;){
      if(curLoc>=line.length() || (tagStart = line.indexOf('[', curLoc)+1) <= 0)
    break;
      curLoc = line.indexOf(']', tagStart);
      if(curLoc < 0)
        curLoc = line.length();
      String[] pair = Str.splitTrim(line.substring(tagStart, curLoc), ',');
      if (pair.length != 2)
        throw new SEFParserException(Translate.format("sef.rename1",line));
      checkXMLName(pair[0], line);
      checkXMLName(pair[1], line);
      try {
        pairMap.put(pair[1], new MapCode(pair[0],pair[1]));
      } catch (Exception e) {
        throw new SEFParserException(Translate.format("sef.mapcode6", pair[0], pair[1], line),e);
      }
    }
  }

  /**
   * Maps an upper-cased segment name to {layout, pattern}; it is read when .SEGS entries are
   * constructed.
   */
  HashMap<String, String[]> m_layout = null;

  private void handleSegmentLayout(String segment, String layout, String pattern) throws SEFParserException {
    // A non-empty layout must begin with R, F or D; an empty layout is accepted.
    if (layout.length() > 0 && "RFD".indexOf(layout.charAt(0)) == -1)
      throw new SEFParserException(Translate.format("sef.invalidSegmentType", segment, layout));    
    if (m_layout == null)
      m_layout = new HashMap<String, String[]>();    
    m_layout.put(segment.toUpperCase(), new String[] {layout, pattern});
  }

  /**
   * Maps an upper-cased element name to {format, options} with no validation; it is read when
   * .ELMS entries are constructed.
   */
  HashMap<String, String[]> m_format = null;

  private void handleElementFormat(String element, String format, String options) {
    if (m_format == null)
      m_format = new HashMap<String, String[]>();    
    m_format.put(element.toUpperCase(), new String[] {format, options});
  }

  private void checkXMLName(String name, String line) throws SEFParserException {
    // Rejects any invalid XML name and also the name "xml" in any letter case.
    if (!XMLChar.isValidName(name) || name.toLowerCase().equals("xml"))
      throw new SEFParserException(Translate.format("sef.invalidName", name,line));    
  }

  private void checkInt(String value, String line) throws SEFParserException
  {
    // Starting at -1 makes an unparsable value fail the same way as a negative one: "abc" and "-2"
    // are both rejected, while "0" passes.
    int i = -1;
    try
    {
      i = Integer.parseInt(value);
    }
    catch (NumberFormatException e) {}
    if (i < 0)
      throw new SEFParserException(Translate.format("sef.negint", value,line));
  }

  /**
   * Each constant's toString is the exact text expected after .VER; 1.6.1 is written "1.61" and
   * 2.0.0 is written "2.00", so "1.60" or "2.0" match nothing.
   */
  static enum SEF_VERSION{
    VERSION_1_0{
      @Override
      public String toString(){
        return "1.0";
      }
    },
    VERSION_1_1{
      @Override
      public String toString(){
        return "1.1";
      }
    },
    VERSION_1_2{
      @Override
      public String toString(){
        return "1.2";
      }
    },
    VERSION_1_3{
      @Override
      public String toString(){
        return "1.3";
      }
    },
    VERSION_1_4{
      @Override
      public String toString(){
        return "1.4";
      }
    },
    VERSION_1_5{
      @Override
      public String toString(){
        return "1.5";
      }
    },
    VERSION_1_6{
      @Override
      public String toString(){
        return "1.6";
      }
    },
    VERSION_1_6_1{
      @Override
      public String toString(){
        return "1.61";
      }
    },
    VERSION_2_0_0{
      @Override
      public String toString(){
        return "2.00";
      }
    }
  }

  /* Private state variables */
  private SEF_VERSION m_version = SEF_VERSION.VERSION_1_0;
  private String m_ver;
  private String m_iniName;
  private String m_iniVers;
  private String m_iniAgcy;
  private String m_iniStnd;
  private String m_iniDesc;

  void handleVER(String line)
    throws SEFParserException {
    // The ".VER" prefix is dropped and the rest trimmed; m_version is cleared first so that an
    // unmatched value throws, while m_ver keeps the text that becomes the VERSION attribute.
    line = line.substring(4).trim();
    m_version = null;
    for (SEF_VERSION sv: SEF_VERSION.values()){
      if (line.equals(sv.toString())) {
        m_version = sv;
        break;
      }
    }
    if (m_version == null)
      throw new SEFParserException(Translate.format("sef.main.ver", line));
    m_ver = line;
  }

  void handleINI(String line)
    throws SEFParserException {
    // The fifth field is required; field 0 becomes the file name, 2 the release, 3 the agency and
    // 4 the standard, field 1 is not stored, and a sixth field becomes the description.
    String[] part = Str.split(line, ',', 6);
    if (part[4] == null)
      throw new SEFParserException(Translate.format("sef.main.five"));
    m_iniName = part[0];
    m_iniVers = part[2];
    m_iniAgcy = part[3];
    m_iniStnd = part[4];
    if (part.length == 6) {
      m_iniDesc = part[5];
    }
  }

  /**  Standard extensions given on the .STD line of the SEF file. **/
  private boolean m_stdLS = false;
  private boolean m_stdRE = false;
  private boolean m_stdFX = false;
  private boolean m_stdND = false;

  void handleSTD(String line){
    // The flags come from substring search on the text after ".STD", with index 0 not counted. For
    // ".STD X12,LS" the remainder " X12,LS" has LS at index 5, so only LS is set.
    line = line.substring(4);
    m_stdLS = line.indexOf("LS") > 0;
    m_stdRE = line.indexOf("RE") > 0;
    m_stdFX = line.indexOf("FX") > 0;
    m_stdND = line.indexOf("ND") > 0;
  }

  /**
   * Parses a number value from a reader.
   * @param sr     The string reader to parse
   * @return The parsed number
   * @exception IOException
   */
  static int number(SeekingStringReader sr) throws IOException
  {
    // Accumulates decimal digits until the first non-digit, then calls backup() on the reader; the
    // result is 0 when no digit is present, and "12A" gives 12.
    int n = 0,c = sr.read();
    while ((c >= '0') && (c <= '9')) {
      n = (n * 10) + c - '0';
      c = sr.read();
    }
    sr.backup();
    return n;
  }

  /**
   * Converts an IPC formatted name to PDS type name.
   * @param name the element with the mask name
   * @return The pdsified name
   */
  static String convertMaskNameToPdsName(String name)
  {
    // The rewrite happens only for a '*' past the first character: "*1" becomes "-A", "*2" becomes
    // "-R", "*3" becomes "-UN", and any other digit after the star turns the star into a dash; the
    // result is always upper-cased. For example "n1*2" becomes "N1-R" and "E*5" becomes "E-5".
    int starLoc = name.indexOf('*');
    if(starLoc > 0){
      if (name.endsWith("*1"))
        name = name.substring(0, starLoc) + "-A";
      else if (name.endsWith("*2"))
        name = name.substring(0, starLoc) + "-R";
      else if (name.endsWith("*3"))
        name = name.substring(0, starLoc) + "-UN";
      else if(name.length()>starLoc+1 && name.charAt(starLoc+1)>='0'&&name.charAt(starLoc+1)<='9')
        name = name.replace('*','-');
    }

    return name.toUpperCase();
  }

  /**
   * Converts an IPC formatted suffix  to PDS type name.
   * @param name the element with the mask name
   * @return The pdsified name
   */
  static String convertDashSuffixToPdsSuffix(String name)
  {
    // This is the dash counterpart of the star conversion: "N1-2" becomes "N1-R", while other
    // suffixes and letter case are left unchanged.
    int dashLoc = name.indexOf('-');
    if(dashLoc > 0){
      if (name.endsWith("-1"))
        name = name.substring(0, dashLoc) + "-A";
      else if (name.endsWith("-2"))
        name = name.substring(0, dashLoc) + "-R";
      else if (name.endsWith("-3"))
        name = name.substring(0, dashLoc) + "-UN";
    }

    return name;
  }

  

  /* State for a SEF file. */
  private TreeMap<String, Bag> m_sets = new TreeMap<String, Bag>();
  private TreeMap<String, Segment> m_segs = new TreeMap<String, Segment>();
  private TreeMap<String, Composite> m_coms = new TreeMap<String, Composite>();
  private TreeMap<String, Element> m_elms = new TreeMap<String, Element>();
  private TreeMap<String, Text> m_tsets = new TreeMap<String, Text>();
  private TreeMap<String, Text> m_tsegs = new TreeMap<String, Text>();
  private TreeMap<String, Text> m_tcoms = new TreeMap<String, Text>();
  private TreeMap<String, Text> m_telms = new TreeMap<String, Text>();
  private TreeMap<String, Codeset> m_codes = new TreeMap<String, Codeset>();
  /** maps PDS segment renames. */
  private Map<String, String> m_renameMap;
  /** maps for PDS_LOOP_SUFFIX.**/
  private Map<String, String[]> m_loopSuffixMap;
  /** Maps for Map Codes*/
  private Map<String, MapCode> m_mapCodesMap;
  /** URI **/
  private String m_converterUrl;
  /**
   * Shared by .VALREFS and .VALLISTS, so paths and items for the same list name end up in one
   * Table.
   */
  private TreeMap<String, Table> m_valref = new TreeMap<String, Table>();

  /** public properties from converter URI **/
  private URIProperties m_uri;
  
  /**
   * Parses a SEF file into a new instance.
   * @exception SEFParserException
   * @exception IOException
   */
  public static SEF parseSEF(Reader r) throws SEFParserException, IOException {
    // Parses into a fresh instance with no XML writer, then loads URI properties from whatever
    // converter URL readSEF recorded.
    SEF sef = new SEF();
    sef.readSEF(r);
    sef.m_uri = new URIProperties();
    sef.m_uri.loadFromURIString(sef.m_converterUrl);
    return sef;
  }

  public URIProperties getUriProperties(){
    return m_uri;
  }
}
