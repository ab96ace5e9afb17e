/*
 * Builds an in-memory dialect description from an extender definition by running it through the
 * converter factory's "SEF" converter and consuming the resulting SAX events in the inner
 * ExtenderHandler. The handler tracks nesting depth and which message, segment, composite,
 * element, table, item and group is currently open, and writes flat string-keyed entries into
 * seven maps owned by the enclosing Extender: message titles, per-message group lists, segments,
 * composite component lists, composite positions, elements and code tables. Entries are compact
 * strings such as "count!type" or "type,min,max,,title" that other code reads back, for example
 * writeElementDetails. After parsing, postProcessExtender attaches a MessageDefinition to every
 * message whose group map has a root "$S0" entry.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.sef.Text;
import com.ellefen.xmlconverter.adapter.sef.TextSets;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The EDI Extender holds dialectal information for the dialect defined in the Extender file. 
 * That file may be a
 * <ui>
 * <li>Simplified Extender Format (SEF) file, 
 * <li>an HL7v2xConformanceProfile File, or 
 * <li>a ELLEFEN Proprietary Extender File.
 * </ui>
 */
public class Extender 
{
  /*============================== INITIALIZATION ================================*/
  /**
   * Constructor. 
   */
  public Extender(String key)
  {
    // The key lives outside the maps that reset clears, so it is never touched by a reset; calling
    // reset here makes every definition map start empty rather than null.
    m_extenderKey = key;
    reset();
  }

  /**
   * Return the key/url of the extender or a string "null", if the extender is null.
   * 
   * @param ext the Extender or null
   * @return the Extender key or "null"
   */
  public static String getKey(Extender ext)
  {
    // A null extender yields the four-letter string "null", not a null reference, so the result
    // can be logged or concatenated directly.
    return (ext != null) ? ext.m_extenderKey : "null";
  }
 
  /**
   * Remove all information from this dialect object. 
   */
  public void reset()
  {
    // Each definition map is replaced by a fresh HashMap, and the rename, map-codes, loop-suffix
    // and converter-url settings go back to null until the handler's setters supply them;
    // m_textComs, m_mode and the key are left as they are.
    m_xmb = new HashMap();
    m_xgb = new HashMap();
    m_xsb = new HashMap();
    m_xcb = new HashMap();
    m_xhb = new HashMap();
    m_xeb = new HashMap();
    m_xtb = new HashMap();
    m_renameMap = null;
    m_mapCodesMap = null;
    m_loopSuffixMap = null;
    m_converterUrl = null;
  }

  /*============================= ENTER EXTENDER ===============================*/
  private static Map m_types = new HashMap();
  /**
   * Translates the type attribute of an element definition into the internal code that
   * doStartElement stores as the first field of the element entry. Several source types share one
   * code, e.g. "an", "ad", "pn" and "st" all become "s"; a type not listed here makes
   * doStartElement throw.
   */
  static
  {
    m_types.put("a",  "a");
    m_types.put("n",  "n");
    m_types.put("an", "s");
    m_types.put("b",  "b");
    m_types.put("dt", "d");
    m_types.put("n0", "n0");
    m_types.put("n1", "n1");
    m_types.put("n2", "n2");
    m_types.put("n3", "n3");
    m_types.put("n4", "n4");
    m_types.put("n5", "n5");
    m_types.put("n6", "n6");
    m_types.put("n7", "n7");
    m_types.put("n8", "n8");
    m_types.put("n9", "n9");
    m_types.put("r",  "r");
    m_types.put("tm", "t");
        
    // HL7
    m_types.put("ft", "f");
    m_types.put("tx", "w");
    m_types.put("ts", "m");
    m_types.put("gt", "g");
    m_types.put("si", "q");
    m_types.put("tn", "p");
    m_types.put("ad", "s");
    m_types.put("dtm", "m");
    m_types.put("ean", "e");
    m_types.put("gts", "g");
    m_types.put("id", "h");
    m_types.put("is", "i");
    m_types.put("nm", "n");
    m_types.put("pn", "s");
    m_types.put("st", "s");
  }

  private static Map getTypes()
    { return m_types; }
    
  // message types
  private Map m_xmb;
  public Map getMessages()
    { return m_xmb; }
  
  // message type -> grp type
  private Map m_xgb;
  /**
   * Returns null for a message with no groups or segment uses; getGroupsAlways is the creating
   * variant.
   */
  public Map getGroups(String key)
    { return (Map)m_xgb.get(key); }
  
  /**
   * Creates and registers an empty Bag on first use, so doStartGroup and doUseSegment can append
   * to the result without a null check.
   */
  private Map getGroupsAlways(String key)
  {
    Map result = (Map)m_xgb.get(key);

    if (result == null)
    {
      result = new Bag();
      m_xgb.put(key, result);
    }

    return result;
  }
  
  // seg type
  private Map m_xsb;
  public Map getSegments()
    { return m_xsb; }
    
  // composite type - component(.1).1 bag
  private Map m_xcb;
  public Map getComponents()
    { return m_xcb; }
  
  // composite type - component(.1) bag
  private Map m_xhb;
  public Map getComposites()
    { return m_xhb; }
  
  // element type
  private Map m_xeb;
  public Map getElements()
    { return m_xeb; }
  
  // table type
  private Map m_xtb;
  public Map getTables()
    { return m_xtb; }

  /**
   * These four are set only through ExtenderHandler's setters and return to null on reset.
   */
  private Map m_renameMap;
  private Map m_mapCodesMap;
  private Map m_loopSuffixMap;
  /**
   * Read by doStartComposite to find a title when the composite definition has none.
   */
  private Map m_textComs;
  private String m_converterUrl;
     
  /*============================ ENTER ER7 ===========================*/
  private String m_mode = null;

  // Used to generate unique keys for extenders read without a system id
  static Random s_keyGenerator = new Random();

  /*============================ PROPERTIES ==========================*/  
  public String getMode()
    { return m_mode; }
   
  /**
   * Adds one item to the table Bag for the given element or table name, creating that Bag the
   * first time the name is seen.
   */
  private void update(String type, String key, String value)
  {
    Bag result = (Bag)m_xtb.get(type);

    if (result == null)
    {
      result = new Bag();
      m_xtb.put(type, result);
    }
    
    result.put(key, value);
  }
  
  Map getRenameMap()
    { return m_renameMap; }
    
  Map getMapCodesMap()
    { return m_mapCodesMap; }
    
  Map getLoopSuffixMap()
    { return m_loopSuffixMap; }
    
  String getConverterUrl()
    { return m_converterUrl; }

  /**
   * Show attributes of element records 
   */
  static void writeElementDetails(Dialect dialect, String id, XWriter output) throws Exception
  {
    // Reads the element entry stored by doStartElement and splits it at its commas into type,
    // minLength, maxLength and title attributes.
    output.attribute("name", id);

    String result = dialect.getElementEntry(id);

    int i = result.indexOf(',');

    // Four internal codes are written back as their source names; any other code is written as the
    // whole text before the first comma, so a table suffix such as "n*T1" stays attached.
    switch (result.charAt(0))
    {
    case 'i': output.attribute("type", "id"); break;
    case 's': output.attribute("type", "an"); break;
    case 't': output.attribute("type", "tm"); break;
    case 'd': output.attribute("type", "dt"); break;
    default: output.attribute("type", result.substring(0, i));
    }

    // Trace for "n,1,5,,Count": the first comma is at 1, so minLength is "1" (chars 2 to 3) and
    // maxLength is "5" (chars 4 to 5).
    int j = i + 1;

    i = result.indexOf(',', j);
    output.attribute("minLength", result.substring(j, i));

    j = i + 1;
    i = result.indexOf(',', j);
    output.attribute("maxLength", result.substring(j, i));

    // Skips the empty fourth field: i moves from 5 to 6, the next comma is found at 6 itself, and
    // the title is taken from 7 onward, giving "Count".
    i += 1;
    i = result.indexOf(',', i);
    output.attribute("title", result.substring(i + 1));
  }

  /**
   * The marked symbols '.', '$', '-' and '&' force a use optional and '!' forces it mandatory; any
   * other symbol keeps the mandatory attribute's value.
   */
  private static boolean resolveMark(char c, boolean mandatory)
  {
    if ((c == '.') || (c == '$') || (c == '-') || (c == '&'))
      return false;
    else if (c == '!')
      return true;
    else
      return mandatory;
  }

  /**
   * Receives the converter's SAX events and records definitions into the owning Extender's maps;
   * its state is only valid for one parse, in document order.
   */
  public class ExtenderHandler implements ContentHandler, ErrorHandler
  {
    ExtenderHandler(Extender owner) { m_parent = owner; }
    private Extender m_parent;
    
    /**
     * Cleared at every start tag, so at an end tag it holds only the text written after the most
     * recent start tag.
     */
    private StrBuilder m_value = new StrBuilder();
    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      m_value.append(ch, start, length);
    }
    
    /**
     * Current element depth; the root is 1, top-level definitions 2, their children 3 and nested
     * groups deeper.
     */
    private int m_depth = 0;
    private String m_inMessage = null,
                 m_inSegment = null,
                 m_inComponent = null,
                 m_inElement = null,
                 m_inTable = null,
                 m_inItem = null;

    /**
     * Saves the enclosing group name on each group or unique start so doEndGroup can restore it.
     */
    private java.util.Stack m_group = new java.util.Stack();
    /**
     * Per-message counters for naming $S<n> and $U<n>; doStartMessage sets both back to 0.
     */
    private int m_groupStep, m_uniqueStep;
    private String m_inGroup = null;
                 
    /**
     * Last position used inside the open segment or composite; each use increments it before
     * building the name.n key.
     */
    private int m_segmentStep, m_compositeStep = 0;
    /**
     * Set from the segment's grows="yes" and consumed by doEndSegment.
     */
    private boolean m_grows;

    public void startElement(String nameSpace, String name, 
                             String qName, Attributes atts)
      throws SAXException
    {
      m_value.setLength(0);
      // Pre-increment gives the depth of the element being opened; endElement post-decrements so
      // both switches see the same value for a matching pair.
      switch (++m_depth)
      {
      case 1:
        // The root element name selects the mode and nothing else is recorded for it.
        if (name.equals("HL7v2xConformanceProfile"))
          m_parent.m_mode = "ER7";
        else if (name.equals("edi"))
          m_parent.m_mode = "ELLEFEN";
        else
          m_parent.m_mode = "XML";

        return;

      case 2:
        // Top-level definitions; unknown names at this depth are ignored.
        if (name.equals("message"))
          doStartMessage(atts);
        else if (name.equals("segment"))
          doStartSegment(atts);
        else if (name.equals("composite"))
          doStartComposite(atts);
        else if (name.equals("element"))
          doStartElement(atts);
        else if (name.equals("table"))
          doStartTable(atts);

        return;
        
      case 3:
        // Segment and composite children are told apart by which definition is open, since
        // use-element and use-component occur in both.
        if (name.equals("item"))
          doStartItem(atts);
        else if ((m_inSegment != null) && name.equals("use-component"))
          doSegmentComponent(atts);
        else if ((m_inSegment != null) && name.equals("use-element"))
          doSegmentElement(atts);
        else if ((m_inSegment != null) && name.equals("use-composite"))
          doSegmentComposite(atts);
        else if ((m_inSegment != null) && name.equals("validate"))
          doSegmentValidation(atts);
        else if ((m_inComponent != null) && name.equals("use-element"))
          doCompositeElement(atts);
        else if ((m_inComponent != null) && name.equals("use-component"))
          doCompositeComponent(atts);

        // fall to test for some 3's that are also 4's
      }
      
      // Reached only at depth 3 or deeper, because depths 1 and 2 return; this lets use-segment,
      // group and unique nest to any depth inside a message.
      if (name.equals("use-segment"))
        doUseSegment(atts);
      else if (name.equals("group"))
        doStartGroup(true, atts);
      else if (name.equals("unique"))
        doStartGroup(false, atts);
    }
    
    public void endElement(String nameSpace, String name, String qName)
      throws SAXException
    {
      // Post-decrement: the switch sees the depth the element had when it was opened.
      switch (m_depth--)
      {
      case 1:
        return;
        
      case 2:
        if (name.equals("message"))
          doEndMessage();
        else if (name.equals("segment"))
          doEndSegment();
        else if (name.equals("composite"))
          doEndComposite();
        else if (name.equals("element"))
          doEndElement();
        else if (name.equals("table"))
          doEndTable();

        return;
        
      case 3:
        // Descriptions are handled only as direct children of a top-level definition.
        if (name.equals("description"))
          doDescription();
        else if (name.equals("item"))
          doEndItem();

        // fall to test for some 3's that are also 4's
      }
      
      if (name.equals("group"))
        doEndGroup(true);
      else if (name.equals("unique"))
        doEndGroup(false);
    }

    private void doStartMessage(Attributes atts)
      throws SAXException
    {
      // A message must be named; nesting one message inside another is rejected.
      String type = atts.getValue("name");
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!1", "@name"));
      
      if (m_inMessage != null)
        throw new SAXException(Translate.format("edi.extender!2", type, 
                                                m_inMessage));
      
      String title = atts.getValue("title");
      
      if ((title == null) || (title.length() == 0))
        title = type + " Message Type";

      // Group numbering restarts for every message, and "$S0" is the root list that holds the
      // message's top-level segments and groups.
      m_inMessage = type;
      m_groupStep = 0;
      m_uniqueStep = 0;
      m_inGroup = "$S0";

      m_parent.getMessages().put(type, title);
    }

    private void doEndMessage()
      throws SAXException
    {
      m_inMessage = null;
    }
    
    private void doStartSegment(Attributes atts)
      throws SAXException
    {
      String type = atts.getValue("name");

      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!3", "@name"));
      
      if (m_inSegment != null)
        throw new SAXException(Translate.format("edi.extender!4", type, 
                                                m_inSegment));
      
      String title = atts.getValue("title");

      // Any value other than "yes", including a missing attribute, means the segment does not
      // grow.
      if ("yes".equals(atts.getValue("grows")))
        m_grows = true;
      else
        m_grows = false;

      if ((title == null) || (title.length() == 0))
        title = type + " Segment Type";
      
      m_inSegment = type;
      m_segmentStep = 0;

      // Store segment title and reserve a segment validation entry
      m_parent.getSegments().put(type, title);
      // Reserves the validation slot with an empty string so doSegmentValidation can append to it
      // without checking for null.
      m_parent.getSegments().put(type + ".V", "");
    }
    
    private void doEndSegment()
      throws SAXException
    {
      // If segment grows, append "..." to the last component.
      if (m_grows)
      {
        // For a segment whose last use is at position 3 holding "1?E1", key SEG.3 becomes
        // "1?E1...".
        String key = m_inSegment + '.' + Integer.toString(m_segmentStep);
        String result = m_parent.getSegments().get(key) + "...";

        m_parent.getSegments().put(key, result);
        m_grows = false;
      }

      // The marker goes one past the last use, e.g. SEG.4 after three uses, so readers can stop
      // without knowing the count.
      String key = m_inSegment + '.' + Integer.toString(++m_segmentStep);

      m_parent.getSegments().put(key, Cache.NO_COMPONENT_MARKER);
      m_inSegment = null;
    }
    
    private void doStartComposite(Attributes atts)
      throws SAXException
    {
      String type = atts.getValue("name");
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!5", "@name"));
      
      if (m_inComponent != null)
        throw new SAXException(Translate.format("edi.extender!6", type, 
                                                m_inComponent));
      
      // A missing or empty title is looked up in m_textComs first, then under the name's text
      // before its first hyphen, and finally replaced by a placeholder.
      String title = atts.getValue("title");
      
      if ((title == null) || (title.length() == 0))
      {
        title = null;
        
        // Try to grab title of composite from TextComs
        if (Extender.this.m_textComs != null)
          title = Text.getTitle(Extender.this.m_textComs, type);
        
        // If composite not found TextComs, check for a similarly-named
        // elementary composite and attempt to utilize its title Text.
        if (title == null)
        {
          // For "C001-2" the prefix "C001" is tried; pos > 0 ignores a leading hyphen.
          int pos = type.indexOf('-');
          if (pos > 0)
            title = Text.getTitle(Extender.this.m_textComs, type.substring(0, pos));
        }
        
        // If composite title not found, use a placeholder title.
        if (title == null)
          title = "@Composite Type@";
      }

      m_inComponent = type;
      m_compositeStep = 0;
      
      // Store composite description as an artificial delimited element.
      m_parent.getElements().put(type, "*,*,*,," + title);

      // Store composite definition and title.
      m_parent.getComposites().put(type, title);
    }
    
    /**
     * Closes the composite with the end marker one past its last component position.
     */
    private void doEndComposite()
      throws SAXException
    {
      String key = m_inComponent + '.' + Integer.toString(++m_compositeStep);

      m_parent.getComposites().put(key, Cache.NO_COMPONENT_MARKER);
      m_inComponent = null;
    }

    private void doStartElement(Attributes atts)
      throws SAXException
    {
      String type = atts.getValue("name");
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!7", "@name"));
      
      // Convert composite fields name_fld to form name.fld.
      int p = type.lastIndexOf('_');
      // Rewrites a trailing underscore-digit suffix with a dot, e.g. "C001_2" becomes "C001.2", so
      // composite fields match the composite.n keys; a name ending in '_' or starting with it is
      // left unchanged.
      if ((p > 0) && (p < (type.length() - 1)) && 
          Character.isDigit(type.charAt(p + 1)))
      {
        type = type.substring(0, p) + '.' + type.substring(p + 1);
      }
      
      if (m_inElement != null)
        throw new SAXException(Translate.format("edi.extender!8", type, 
                                                m_inElement));
      
      if (m_inTable != null)
        throw new SAXException(Translate.format("edi.extender!29", type,
                                                m_inTable));
      
      String title = atts.getValue("title");
      
      if ((title == null) || (title.length() == 0))
        title = "@Element Type@";

      m_inElement = type;
      
      // Both lengths go through AdapterHelpers.toInteger; the range check below rejects a negative
      // minimum or a maximum below the minimum.
      int min = AdapterHelpers.toInteger(atts.getValue("minLength"));
      int max = AdapterHelpers.toInteger(atts.getValue("maxLength"));

      // A maximum of 0 is stored as -1, which skips the max-versus-min check.
      if (max == 0)
        max = -1;
      
      if ((min < 0) || ((max != -1) && (max < min)))
        throw new SAXException(Translate.format("edi.extender!9", Integer.toString(min), 
                          Integer.toString(max)));
      
      String result, temp = atts.getValue("type");

      if (temp == null)
        throw new SAXException(Translate.format("edi.extender!10"));

      result = temp; 
      
      // The source type must be a key of the type table; e.g. "an" becomes "s".
      if (temp != null)
        result = (String)getTypes().get(temp);
      
      if (result == null)
        throw new SAXException(Translate.format("edi.extender!11", atts.getValue("type")));

      // If element is associated with a table, append it to the type.
      temp = atts.getValue("table");
      // An empty table attribute counts as no table.
      if ((temp != null) && (temp.length() == 0))
        temp = null;

      if (temp != null)
        result = result + '*' + temp;
      
      // E.g. type "an", table "T1", min 1, max 35 and title "Name" give "s*T1,1,35,,Name"; the
      // fourth field is always empty.
      result = result + ',' + min + ',' + max + ',' + "" + ',' + title;

      m_parent.getElements().put(type, result);
      
      // If element is a composite field, add a declaration to the composite.
      if (type.indexOf('.') > 0)
      {
        // A dotted name such as "C001.2" is also registered among the composites, prefixed with
        // '%' to tell it from a "!"/"?" component reference.
        m_parent.getComposites().put(type, "%" + result);
      }
    }
    
    private void doEndElement()
      throws SAXException
    {
      m_inElement = null;
    }

    private void doStartTable(Attributes atts)
    throws SAXException
    {
      // A named table is stored under its name unless it also gives a segment, in which case the
      // key is built from segment, position and sub-position.
      String type = atts.getValue("name");

      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!30", "@name"));
      
      // Compose a special name when the table is described in segment element
      // form, rather than as an actual table.
      String seg = atts.getValue("segment");
      if ((seg != null) && (seg.length() > 0))
      {
        String spos = atts.getValue("position");
        String ssub = atts.getValue("sub-position");

        int ipos = AdapterHelpers.toInteger(spos);
        int isub = AdapterHelpers.toInteger(ssub);
            
        // Position must be 1 to 99 and sub-position 0 to 99; a sub-position of 0 adds no third
        // part to the name.
        if ((ipos <= 0) || (ipos >= 100))
          throw new SAXException(Translate.format("edi.extender!35", 
              type, seg, (spos == null)?"":spos));

        if ((isub < 0) || (isub >= 100))
          throw new SAXException(Translate.format("edi.extender!36", 
              type, seg, (spos == null)?"":spos, (ssub == null)?"":ssub));
    
        type = seg + '-' +  AdapterHelpers.toString(ipos, 10, 0);
        if (isub > 0)
          type += '-' + AdapterHelpers.toString(isub, 10, 0);
      }

      // Tables and elements cannot be open at the same time, because items attach to whichever one
      // is open.
      if (m_inElement != null)
        throw new SAXException(Translate.format("edi.extender!33", type, 
                                                m_inElement));
      
      if (m_inTable != null)
        throw new SAXException(Translate.format("edi.extender!31", type, 
                                                m_inTable));
      
      m_inTable = type;
    }

    private void doEndTable()
    throws SAXException
    {
      m_inTable = null;
    }
    
    private void doDescription()
      throws SAXException
    {
      String text = m_value.toString();
      
      // Whitespace-only text is ignored, even where a description would otherwise be rejected.
      if (text.trim().length() == 0)
        return;
      
      if (m_inMessage != null)
      { // Should be part of standard.
      }
      else if (m_inSegment != null)
      {
        // Only segment descriptions are kept; message, composite and element descriptions are
        // accepted but dropped.
        String key = m_inSegment + ".F";

        m_parent.getSegments().put(key, text);
      }
      else if ((m_inComponent != null) || (m_inElement != null))
      { // Not used.
      }
      else
        throw new SAXException(Translate.format("edi.extender!12", 
            "<description>"));
    }
    
    private void doStartItem(Attributes atts)
      throws SAXException
    {
      // An item needs an open element or table; a missing key becomes the empty string.
      if ((m_inElement == null) && (m_inTable == null))
        throw new SAXException(Translate.format("edi.extender!13"));
      
      String key = atts.getValue("key");
      
      if (key == null)
        key = "";
          
      if (m_inItem != null)
        throw new SAXException(Translate.format("edi.extender!15", key,
            m_inItem));

      // Rejects the item when the element map already holds a key of the form "*.name.key".
      if ((m_inElement != null) && m_parent.getElements().containsKey("*." + m_inElement + '.' + key))
        throw new SAXException(Translate.format("edi.extender!16", m_inElement, 
                                                key));

      if ((m_inTable != null) && m_parent.getElements().containsKey("*." + m_inTable + '.' + key))
        throw new SAXException(Translate.format("edi.extender!32", m_inTable, 
            key));
      
      m_inItem = key;
    }
    
    private void doEndItem()
      throws SAXException
    {
      // When both could be set, the element wins; doStartElement and doStartTable prevent that
      // overlap.
      String item = ((m_inElement == null) ? m_inTable : m_inElement);
      // Trimmed so layout whitespace around the item text is not stored.
      String value = m_value.toString().trim();

      m_parent.update(item, m_inItem, value);
      m_inItem = null;
    }
        
    private void doSegmentComponent(Attributes atts)			
      throws SAXException
    {
      String type = atts.getValue("name");
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!18a"));
      
      // The marked symbol is read first and later overrides the mandatory flag through
      // resolveMark.
      char c = CharHelpers.decodeSymbol(atts.getValue("marked"));
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      int count;
      
      // Resolve count
      String have = atts.getValue("count");
      // Count: absent means 1, "*" means 0, and an explicit value that converts to 0 is raised to
      // 1.
      if (have == null)
      {
        count = 1;
      }
      else
      {
        if (have.equals("*"))
        {
          count = 0;
        }
        else
        {
          count = AdapterHelpers.toInteger(atts.getValue("count"));
          if (count == 0)
            count = 1;
        }
      }

      String key = m_inSegment + '.' + (++m_segmentStep);

      mandatory = resolveMark(c, mandatory);

      // E.g. count 2, mandatory, name "C040" gives "2!C040" under the next SEG.n key.
      String result = Integer.toString(count) + ((mandatory) ? '!' : '?') + type;

      m_parent.getSegments().put(key, result);
    }

    private void doSegmentElement(Attributes atts)
      throws SAXException
    {
      String type = atts.getValue("name");
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      int count = AdapterHelpers.toInteger(atts.getValue("count"));
      
      // A missing count means 1; an explicit count that yields less than 1 is rejected below.
      if ((count == 0) && (atts.getValue("count") == null))
        count = 1;
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!18"));

      if (count < 1)
        throw new SAXException(Translate.format("edi.extender!19"));
      
      String key = m_inSegment + '.' + (++m_segmentStep);
      String result = Integer.toString(count) + ((mandatory) ? '!' : '?') + type;

      m_parent.getSegments().put(key, result);
    }
    
    private void doSegmentComposite(Attributes atts)
      throws SAXException
    {
      String type = atts.getValue("name");
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      int count = AdapterHelpers.toInteger(atts.getValue("count"));
      
      // "*" becomes 0, a missing count becomes 1, and only negative counts are rejected.
      if ("*".equals(atts.getValue("count")))
        count = 0;
      else if ((count == 0) && (atts.getValue("count") == null))
        count = 1;
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!20"));

      if (count < 0)
        throw new SAXException(Translate.format("edi.extender!21"));
      
      String key = m_inSegment + '.' + (++m_segmentStep);
      String result = Integer.toString(count) + ((mandatory) ? '!' : '?') + type;

      m_parent.getSegments().put(key, result);
    }
    
    private void doSegmentValidation(Attributes atts)
      throws SAXException
    {
      // Rules are appended in document order: "A" then "B" under one segment give "A;B".
      String type = atts.getValue("rule");
      String key = m_inSegment + ".V";
      String result = (String)m_parent.getSegments().get(key);
      
      if ((result == null) || (result.length() == 0))
        result = type;
      else
        result = result + ';' + type;
        
      m_parent.getSegments().put(key, result);
    }
    
    private void doCompositeComponent(Attributes atts)			
      throws SAXException
    {
      String type = atts.getValue("name");
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!18a"));
      
      // Same underscore-digit rewrite as element names, so "E1_2" becomes "E1.2".
      int p = type.lastIndexOf('_');
      
      // If the Composite uses part of an existing Element, 
      // define it as a component reference sequence, and store
      // it in the Element Composite location.
      if ((p > 0) && (p < (type.length() - 1)) &&
          Character.isDigit(type.charAt(p + 1)))
      {
        type = type.substring(0, p) + '.' + type.substring(p + 1);
      }
      
      char c = CharHelpers.decodeSymbol(atts.getValue("marked"));
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      // Only a missing count defaults to 1; the count appears in the list only when above 1.
      int count = AdapterHelpers.toInteger(atts.getValue("count"));
      
      if ((count == 0) && (atts.getValue("count") == null))
        count = 1;

      // Use all of composite components (with mark and array indicator) 
      // as a value for the composite in the Composites bag.
      String key = m_inComponent;
      String result = (String)m_parent.getComponents().get(key);

      // E.g. "E1" mandatory then "E2" optional with count 3 build "E1!,E2?@3".
      result = ((result == null) ? "" : (result + ',')) + type;
          
      mandatory = resolveMark(c, mandatory);
          
      result += ((mandatory) ? '!' : '?');

      if (count > 1)
        result += "@" + count;

      m_parent.getComponents().put(key, result);
     
      // Not an Element reference, build the next component reference.
      key = m_inComponent + '.' + (++m_compositeStep);
      // The position entry is skipped when the component name equals the composite.n key being
      // filled, so a composite field never points at itself.
      if (!key.equals(type))
      {
        m_parent.getComposites().put(key, ((mandatory)?'!':'?') + type);
      }
    }

    private void doCompositeElement(Attributes atts)
      throws SAXException
    {
      String type = atts.getValue("name");
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      int count = AdapterHelpers.toInteger(atts.getValue("count"));
      
      if ((count == 0) && (atts.getValue("count") == null))
        count = 1;
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!22"));

      if (count < 1)
        throw new SAXException(Translate.format("edi.extender!23"));
      
      // All composite components are stored in the combo key, via
      // a comma delimited list, with mark symbol and array indicator.
      String key = m_inComponent;
      String result = (String)m_parent.getComponents().get(key);

      // Same list format as doCompositeComponent, but without the marked override and with counts
      // below 1 rejected.
      result = ((result == null) ? "" : (result + ',')) + type +
          ((mandatory)?'!':'?') +
              ((count > 1) ? ("@" +  count) : "");
          
      m_parent.getComponents().put(key, result);

      // Also, store a composite reference sequence in the composite location.
      key = m_inComponent + '.' + ++m_compositeStep;
      // Unlike doCompositeComponent, the position entry is always written.
      result = ((mandatory)?'!':'?') + type;

      m_parent.getComposites().put(key, result);
    }

    private void doStartGroup(boolean group, Attributes atts)
      throws SAXException
    {
      // Groups and unique blocks only make sense inside a message.
      if (m_inMessage == null)
        throw new SAXException(Translate.format("edi.extender!24"));
      
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      int count = AdapterHelpers.toInteger(atts.getValue("count"));
      
      // After defaulting, a count below 1 is rejected, so each group occurs at least once.
      if ("*".equals(atts.getValue("count")))
        count = 0;
      else if ((count == 0) && (atts.getValue("count") == null))
        count = 1;
      
      if (count < 1)
        throw new SAXException(Translate.format("edi.extender!25"));
      
      // The entry is appended to the enclosing group's list, not the new one's.
      String key = m_inGroup;
      
      m_group.push(m_inGroup);
      
      // Groups and unique blocks are numbered separately within the message, giving "$S1", "$S2",
      // ... and "$U1", ...
      if (group)
        m_inGroup = "$S" + Integer.toString(++m_groupStep);
      else
        m_inGroup = "$U" + Integer.toString(++m_uniqueStep);

      Bag bag = (Bag)m_parent.getGroupsAlways(m_inMessage);

      String result = bag.get(key);

      // E.g. after use-segment "A" (mandatory, count 1), an optional group of count 5 makes $S0
      // hold "A!1,$S1?5"; segments inside then list under "$S1".
      result = ((result == null) ? "" : (result + ',')) + m_inGroup +
                ((mandatory) ? '!' : '?') +
                Integer.toString(count);

      // message & message type -> group & occurrence
      bag.put(key, result);
    }
    
    private void doEndGroup(boolean group)
      throws SAXException
    {
      // Restores the enclosing group, so later uses after the end tag go back to the parent's
      // list.
      m_inGroup = (String)m_group.pop();
    }
    
    private void doUseSegment(Attributes atts)
      throws SAXException
    {
      if (m_inMessage == null)
        throw new SAXException(Translate.format("edi.extender!26"));
      
      String type = atts.getValue("name");
      boolean mandatory = AdapterHelpers.toBoolean(atts.getValue("mandatory"));
      int count = AdapterHelpers.toInteger(atts.getValue("count"));
      
      if ("*".equals(atts.getValue("count")))
        count = 0;
      else if ((count == 0) && (atts.getValue("count") == null))
        count = 1;
      
      if ((type == null) || (type.length() == 0))
        throw new SAXException(Translate.format("edi.extender!27"));

      // "*" becomes 0 and a missing count 1; only negative counts fail.
      if (count < 0)
        throw new SAXException(Translate.format("edi.extender!28"));
      
      String key = m_inGroup;
      
      Bag bag = (Bag)m_parent.getGroupsAlways(m_inMessage);

      String result = bag.get(key);

      // Uses the same "type!count" format as group entries, appended to the open group's list.
      result = ((result == null) ? "" : (result + ',')) + type +
                ((mandatory) ? '!' : '?') +
                Integer.toString(count);
      
      // message & message type -> group & occurrence
      bag.put(key, result);
    }

    public void startDocument() throws SAXException {}
    public void endDocument() throws SAXException {}
    public void setDocumentLocator(Locator locator) {}
    public void startPrefixMapping(String prefix, String uri) throws SAXException {}
    public void endPrefixMapping(String prefix) throws SAXException {}
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
    public void processingInstruction(String target, String data) throws SAXException {} 
    public void skippedEntity(String name) throws SAXException {}    
    /**
     * Recoverable and fatal parse errors both abort the parse; warnings are ignored.
     */
    public void error(SAXParseException sex) throws SAXException { throw sex; }
    public void fatalError(SAXParseException sex) throws SAXException { throw sex; }
    public void warning(SAXParseException sex) throws SAXException {}

    // *---------------------------------------------------------------*
    // * Properties
    // *---------------------------------------------------------------*    
    public void setRenames(Map map)
      { m_renameMap = map; }
    
    public void setMapCodes(Map map)
      { m_mapCodesMap = map; }
    
    public void setLoopSuffix(Map map)
      { m_loopSuffixMap = map; }
    
    public void setConverterUrl(String value)
      { m_converterUrl = value; }
    
    public void setTextComs(Map textComs)
    {
      Extender.this.m_textComs = textComs;
    }
    
    
    // *---------------------------------------------------------------*
    // * Supplement Extchema with SEF data
    // *---------------------------------------------------------------*    
    public void setSEFMessages(Map groups, Map docs)
    {
      // Each SEF message's groups replace any parsed groups for that message, and a message
      // unknown so far is added with an empty title.
      for (Iterator it= groups.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry)it.next();
        String key = (String)entry.getKey();
        
        if (!m_xmb.containsKey(key))
          m_xmb.put(key, "");
        
        m_xgb.put(key, entry.getValue());
      }
      
      // SEF document titles then override message titles by name; empty or missing titles leave
      // the existing value.
      for (Iterator it= docs.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry)it.next();
        TextSets value = (TextSets)entry.getValue();
        String sef_key = value.getName();
        String title = value.getTitle();
        
        if ((title != null) && (title.length() > 0))
          m_xmb.put(sef_key, title);
      }
    }
  }
  
  /**
   * Identity of this extender, returned by getKey and used as the parse's system id.
   */
  private String m_extenderKey;
  
  /**
   * Creates the Extender from the given stream, using the key as its system id.
   */
  static Extender createExtender(String key, InputStream input)
    throws IOException
  {
    Extender result = new Extender(key);
    // Buffers the raw stream before handing it to the converter.
    input = new BufferedInputStream(input);

    ConverterFactory tf= new ConverterFactory();
    ConvertToXML filter= tf.newConvertToXML("SEF"); 
    SAXResult target= new SAXResult(result.new ExtenderHandler(result));
    // The key doubles as the system id, and the stream supplies the actual bytes.
    StreamSource source= new StreamSource(key);
    source.setInputStream(input);
    filter.convert(source, target);
    // Must run after the parse, once every group list of every message is complete.
    postProcessExtender(result);

    return result;
  }

  /**
   * Will create the Extender. The key is the canonical system id of the 
   * input, or a generated unique key if the input has no system id.
   * @param input the StreamSource that is used as input for the extender.
   * @return the new extender
   * @throws IOException
   */
  public static Extender createExtender(StreamSource input)
    throws IOException
  {        
    // figdesc=the dialect file is based on the dtd of SEF
    String key;

    // With a system id, the key is its canonical URL resolved against the repository base URI;
    // otherwise it is the current time in milliseconds followed by a random int.
    if (input.getSystemId() != null)
      key = StUrl.newInstance(input.getSystemId(), Repository.getBaseUri()).getCanonical();
    else 
      key = Long.toString(new Date().getTime()) + Integer.toString(s_keyGenerator.nextInt());

    Extender result = new Extender(key);
    ConverterFactory tf= new ConverterFactory();
    ConvertToXML cvt= tf.newConvertToXML("SEF");
    SAXResult output= new SAXResult(result.new ExtenderHandler(result));
    cvt.convert(input, output);
    postProcessExtender(result);
    
    return result;
  }
  
  /**
   * For each message whose groups include the root "$S0", builds a MessageDefinition from that
   * same group map and stores it back in it under "$MD".
   */
  private static void postProcessExtender(Extender extender)
  {
    for (Iterator iter = extender.m_xgb.entrySet().iterator(); iter.hasNext();)
    {
      Map.Entry entry = (Map.Entry)iter.next();
      Map value = (Map)entry.getValue();
      Object value2 = value.get("$S0");
      if (value2 != null)
        value.put("$MD", new MessageDefinition("extender", value));
    }
  }
}
