/*
 * Builds a tree of interchange, group and message Levels from the EDI converter's callbacks. When
 * the stream ends, it writes that tree, with each recorded segment's errors, as an AnalyzeReport
 * XML document. Start, end and segment callbacks are first passed to the application listener when
 * it is an EDIConverterListener. Errors go to the application's ConverterListener instead of the
 * report when one is given and does not throw. Segments are kept once per segment number in
 * m_allSegments and attached to the innermost open Level. A Level is opened implicitly when a
 * group, message or segment arrives with no enclosing level open. setXWriter and setDialect must
 * be called before the stream ends, because endStream uses both.
 */
package com.ellefen.xmlconverter.analyze;

import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.Details;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.adapter.edi.EDISegmentLocator;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.SegmentDetails;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class EDITestListener implements EDIConverterListener, IConversionControllerNotifier 
{

   /**
    * Set by setXWriter to an XWriterInterner wrapping the given writer.
    */
   private XWriter m_xw;
   /**
    * Counts only errors buffered into the report, not those the application listener handled.
    */
   private int m_errorCount;
   private int m_warningCount;
   private EDI m_edi;
   private Dialect m_dialect;
   /**
    * Ensures the AnalyzeReport root element is opened once, whether fatalError or endStream writes
    * first.
    */
   private boolean m_firstTag = true;
   private boolean m_fatalReceived;
   /**
    * Number of the last segment passed to processSegment. It becomes the last segment number of
    * levels ended without a closing segment.
    */
   private int m_lastSegnum = 0;
   private XNameTable m_nameTable;

   /**
    * This contains the collection of separate interchanges,
    * or if there is a single implicit interchange then just that one.
    */
   private Vector<Level> m_root = new Vector<Level>();   
   /**
    * Open level at each depth, or null when none is open. Starting a Level at one depth clears the
    * deeper ones.
    */
   private Level m_interchange;
   private Level m_group;
   private Level m_message;
   /**
    * Copied into each new SegAndErrors as its level when the record is created.
    */
   private int m_currentLevel = Dialect.INTERCHANGE_LEVEL;

   /**
    * One record per segment number. Structure callbacks and errors on the same segment share a
    * record, and the segment is added to only one Level.
    */
   private Map<Integer, SegAndErrors> m_allSegments = new HashMap<Integer, SegAndErrors>();
	
   private IConversionController m_conversionController;
   private ConverterListener m_appListener;
   private EDIConverterListener m_appEDIListener;

   public EDITestListener(AdapterBase adapter, ConverterListener appListener)
   {
      // m_edi stays null when the adapter is not an EDI.
      if (adapter instanceof EDI)
	 m_edi = (EDI) adapter;

      m_nameTable = adapter.getNameTable();

      m_appListener = appListener;
      if (m_appListener instanceof EDIConverterListener)
	 m_appEDIListener = (EDIConverterListener) m_appListener;
   }

   @Override
   public void setConversionController(IConversionController controller) 
   {
      m_conversionController = controller;
   }
   
   public void setXWriter(XWriter xw) 
   {
      m_xw = new XWriterInterner(xw, m_nameTable);
   }

   public void setDialect(Dialect dialect) 
   {
      m_dialect = dialect;
   }

   public Dialect getDialect() 
   {
      return m_dialect;
   }

   public EDI getEDI() 
   {
      return m_edi;
   }

   public void startInterchange(SegmentDetails details) throws Exception {
      if (m_appEDIListener != null)
	 m_appEDIListener.startInterchange(details);
      // If Level.startsWith says the open interchange begins with this segment, it is kept and
      // marked explicit instead of adding a second entry to m_root.
      if (m_interchange==null || !m_interchange.startsWith((Details) details)) 
      {
	 startNewInterchange(false, details.getSegmentNumber());
      }
      m_interchange.setIsImplicit(false);
      registerSegment((Details) details, Dialect.INTERCHANGE_LEVEL);
      m_interchange.setFirstSegment((Details) details);
      m_currentLevel = Dialect.INTERCHANGE_LEVEL;
   }

   private void startNewInterchange(boolean isImplicit, int segnum) {
      m_group = null;
      m_message = null;
      m_interchange = new Level(Dialect.INTERCHANGE_LEVEL, this, isImplicit);
      m_root.add(m_interchange);
      // Sequence numbers are 1-based positions in m_root; groups and messages number the same way
      // within their parent.
      m_interchange.setSeqnum(m_root.size());
      m_interchange.setFirstSegnum(segnum);
   }

   public void startGroup(SegmentDetails details) throws Exception {
      if (m_appEDIListener != null)
	 m_appEDIListener.startGroup(details);
      // A group with no open interchange gets an implicit one that starts at the group's segment.
      if (m_interchange==null)
      {
	 startNewInterchange(true, details.getSegmentNumber());
      }
      if (m_group==null || !m_group.startsWith((Details) details))
      {
	 startNewGroup(false, details.getSegmentNumber());
      }
      m_group.setIsImplicit(false);
      registerSegment((Details) details, Dialect.GROUP_LEVEL);
      m_group.setFirstSegment((Details) details);
      m_currentLevel = Dialect.GROUP_LEVEL;
   }

   private void startNewGroup(boolean isImplicit, int segnum) {
      if (m_interchange==null)
      {
	 startNewInterchange(true, segnum);
      }
      m_message = null;
      m_group = new Level(Dialect.GROUP_LEVEL, this, isImplicit);
      m_interchange.addChild(m_group);
      m_group.setSeqnum(m_interchange.size());
      m_group.setFirstSegnum(segnum);
   }

   public void startMessage(SegmentDetails details) throws Exception {
      if (m_appEDIListener != null)
	 m_appEDIListener.startMessage(details);
      if (m_interchange==null)
      {
	 startNewInterchange(true, details.getSegmentNumber());
      }
      if (m_group==null)
      {
	 startNewGroup(true, details.getSegmentNumber());
      }
      if (m_message==null || !m_message.startsWith((Details) details))
      {
	 startNewMessage(details.getSegmentNumber());
      }
      registerSegment((Details) details, Dialect.MESSAGE_LEVEL);
      m_currentLevel = Dialect.MESSAGE_LEVEL;
   }

   private void startNewMessage(int segnum) {
      if (m_group==null)
      {
	 startNewGroup(true, segnum);
      }
      // Messages are never implicit, so endStream closes any message left open.
      m_message = new Level(Dialect.MESSAGE_LEVEL, this, false);
      m_group.addChild(m_message);
      m_message.setSeqnum(m_group.size());
      m_message.setFirstSegnum(segnum);
   }

   private SegAndErrors registerSegment(Details details, int levelNum) throws Exception {
      return registerSegment(details.getSegmentNumber(), details.getSegment(), details.getSegmentObject(), levelNum);
   }
   
   private SegAndErrors registerSegment(int segnum, String segname, Segment segment, int levelNum) throws Exception {
      // Segment number 0 stands for the EDI adapter's current segment; the error path with a null
      // exception relies on this.
      if (segnum == 0)
	 segnum = m_edi.getSegnum();
      SegAndErrors sae = peekSegAndErrors(segnum);
      // An existing record is returned unchanged: it is not added to another Level, and header or
      // trailer flags are not reapplied.
      if (sae != null) {
	 // segAndErrors already exists
	 return sae;
      }
      // A segment with no name goes to the interchange level unless a level was given.
      if (segname==null || segname.length()==0) {
	 segname = "";
	 if (levelNum <= 0) {
	    levelNum = Dialect.INTERCHANGE_LEVEL;
	 }
      }
      // A non-positive level is looked up from the dialect by segment name.
      if (levelNum <= 0) {
	 levelNum = getDialect().getSegmentLevel(segname);
      }
      Level level;
      switch (levelNum) {
      case Dialect.INTERCHANGE_LEVEL:
	  level = m_interchange;
	  break;
      case Dialect.GROUP_LEVEL:
	  level = m_group;
	  break;
      case Dialect.MESSAGE_LEVEL:
	  level = m_message;
	  break;
      default:
	  // Any other level number puts the segment in the innermost open level.
	  if (m_message!=null) {
	      level = m_message;
	  }
	  else if (m_group!=null) {
	      level = m_group;
	  }
	  else {
	      level = m_interchange;
	  }
      }
      // Example: a message-level segment arrives with nothing open. startNewMessage opens an
      // implicit group, and through it an implicit interchange, so m_message is set before the
      // segment is added.
      if (level==null) 
      {
	  // The level of this segment has not been started yet
	  // One or more implicit levels need to be started
	  // Work out which should be the segment's level, and start it implicitly
	  switch(levelNum) 
          {
	  case Dialect.GROUP_LEVEL:
	      startNewGroup(true, segnum);
	      level = m_group;
	      break;
	  case Dialect.MESSAGE_LEVEL:
	      startNewMessage(segnum);
	      level = m_message;
	      break;
	  default:
	      startNewInterchange(true, segnum);
	      level = m_interchange;
	      levelNum = Dialect.INTERCHANGE_LEVEL;
	  }
         sae = createSegAndErrors(segnum, segment);
	 // The segment is recorded as the first of the implicitly started level; header and trailer
	 // flags are set only on the other path.
	 sae.setAsFirstSegment();
      }
      else
      {
         sae = createSegAndErrors(segnum, segment);
	 switch (getDialect().getSegmentType(segname))
         {
	   case Dialect.HEADER_TYPE:
	     sae.setIsHeader(true);
	     break;
	   case Dialect.TRAILER_TYPE:
	     sae.setIsTrailer(true);
	     break;
	 }
      }
      level.addSegment(sae);
      return sae;
   }

   public void endInterchange(SegmentDetails details) throws Exception 
   {
      if (m_appEDIListener != null)
	 m_appEDIListener.endInterchange(details);
      // An implicit group is closed together with its interchange.
      if (m_group!=null && m_group.isImplicit())
      {
	 endGroup(null);
      }
      // With no closing segment, the interchange ends at the last segment processed.
      if (details==null) 
      {
	 m_interchange.setLastSegnum(m_lastSegnum);
      }
      else 
      {
	 registerSegment((Details) details, Dialect.INTERCHANGE_LEVEL);
	 m_interchange.setLastSegment((Details) details); // Must follow above
      }
      m_interchange = null;
      m_currentLevel = Dialect.INTERCHANGE_LEVEL;
   }

   public void endGroup(SegmentDetails details) throws Exception 
   {
      if (m_appEDIListener != null)
	 m_appEDIListener.endGroup(details);
      if (details==null) {
	 m_group.setLastSegnum(m_lastSegnum);
      }
      else 
      {
	 registerSegment((Details) details, Dialect.GROUP_LEVEL); // Must precede below
	 m_group.setLastSegment((Details) details);
      }
      m_group = null;
      // Later records are stamped at interchange level until another group or message starts.
      m_currentLevel = Dialect.INTERCHANGE_LEVEL;
   }

   public void endMessage(SegmentDetails details) throws Exception 
   {
      if (m_appEDIListener != null)
	 m_appEDIListener.endMessage(details);
      if (details==null) 
      {
	 m_message.setLastSegnum(m_lastSegnum);
      }
      else 
      {
	 // Phantom segments are not registered but still mark where the message ends.
	 if (m_dialect.getSegmentType(details.getSegment()) != Dialect.PHANTOM_TYPE)
	    registerSegment((Details) details, Dialect.MESSAGE_LEVEL); // Must precede below
	 m_message.setLastSegment((Details) details);
      }
      m_message = null;
      m_currentLevel = Dialect.GROUP_LEVEL;
   }

   public void endStream() throws Exception 
   {
      // Closes what is still open. An explicit group or interchange left open by the input is
      // written as it stands.
      if (m_message!=null) 
      {
	 endMessage(null);
      }
      if (m_group!=null && m_group.isImplicit()) 
      {
	 endGroup(null);
      }
      if (m_interchange!=null && m_interchange.isImplicit()) 
      {
	 endInterchange(null);
      }
      // Opens the root unless fatalError already did so, in which case the FatalError element
      // comes before Interchanges.
      rootTag(getDialect().getName());
      m_xw.startElement("Interchanges");
      for (int i=0; i<m_root.size(); i++)
      {
	 Level interchange = m_root.get(i);
	 interchange.writeNode(m_xw);
      }
      m_xw.endElement();
      m_xw.startElement("Response");
      getDialect().writeResponse(this, m_xw);
      m_xw.endElement();
      // Closes the AnalyzeReport root opened by rootTag.
      m_xw.endElement();
      m_xw.endStream();
   }

   private void rootTag(String dialect) throws Exception 
   {
      if (m_firstTag) 
      {
	 m_firstTag = false;
	 // A namespace is declared only when the EDI adapter has a non-empty namespace URI.
	 if (!AdapterHelpers.isEmpty(m_edi.getNamespaceUri())) 
	 {
	    m_xw.namespace(m_edi.getNamespacePrefix(), m_edi.getNamespaceUri());
	 }
	 m_xw.startElement("AnalyzeReport");
	 m_xw.attribute("dialect", dialect);
      }
   }

   public void processSegment(SegmentDetails details) throws Exception 
   {
      if (m_appEDIListener != null)
	 m_appEDIListener.processSegment(details);

      Details ediDetails = (Details) details;
      String segname = ediDetails.getSegment();
      // Set before anything else, so end callbacks with null details see this segment's number.
      m_lastSegnum = details.getSegmentNumber();
      if (getDialect().getSegmentLevel(segname) == Dialect.MESSAGE_LEVEL) 
      {
	 // When copying is enabled, the raw segment text plus the adapter's line ending is appended to
	 // the open message's data, for every message-level segment.
	 if (m_message != null && m_edi.getCopyMessageToErrorReport() && ediDetails.getSegmentBuffer()!=null)
	 {
	    m_message.appendMessageData(ediDetails.getSegmentBuffer());
	    m_message.appendMessageData(m_edi.getEndOfLine());
	 }
	 // only header and trailer message segments are registered
	 switch (getDialect().getSegmentType(segname)) 
         {
	 case Dialect.HEADER_TYPE:
	 case Dialect.TRAILER_TYPE:
	   break;
	 default:
	 return;
      }
    }
    // UNKNOWN_LEVEL lets the dialect decide the level from the segment name.
    registerSegment(ediDetails, Dialect.UNKNOWN_LEVEL);
  }

  public int invalidCharacter(char chr, String coding) 
  {
      if (m_appEDIListener != null)
	  return m_appEDIListener.invalidCharacter(chr, coding);
      // Without an application listener, these answer -1 and null.
      return -1;
  }

  public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element, String item) 
  {
      if (m_appEDIListener != null)
	  return m_appEDIListener.unknownCodelistValue(segment, pos, sub, tri, rep, element, item);
      return null;
  }

  public void error(ConverterException ce) throws ConverterException 
  {
    if (m_appListener!=null)
    {
      // An error the application listener accepts is neither buffered nor counted. If the listener
      // throws, its exception is buffered and counted in place of ce.
      try 
      {
	m_appListener.error(ce);
	return;
      } 
      catch (Exception e) 
      {
	ce = ConverterException.WrapAsConverterException(e);
      }
    }
    try 
    {
      bufferError(ce); 
    } 
    catch (Exception e) 
    {
      throw ConverterException.WrapAsConverterException(e);
    }
    m_errorCount++;
  }

  public void fatalError(ConverterException ce) throws ConverterException 
  {
    if (m_fatalReceived) return; // Only the first fatal error is handled
    m_fatalReceived = true;
    // Exceptions from the application's fatalError are discarded so the report can still be
    // written.
    if (m_appListener!=null) 
    {
      try {
	m_appListener.fatalError(ce);
      } catch (Exception e) 
      {}
    }
    // The dialect is taken from the exception when none was set; without any dialect nothing is
    // written.
    if (getDialect()==null) 
    {
      if (ce instanceof EDIConverterException) 
      {
	EDIConverterException ece = (EDIConverterException) ce;
	m_dialect = ece.getDialectObj();
      }
    }
    if (m_dialect!=null) 
    {
      try {
	// If the root is not open yet, its dialect attribute is empty.
	rootTag("");
	m_xw.startElement("FatalError");
	m_xw.characters(ce.getMessage().replace("\r\n","\n"));
	m_xw.endElement();
	bufferError(ce);
	// endStream writes the tree and the Response and closes the root, so the output is a complete
	// report even after a fatal error.
	endStream();
	m_xw.endStream();
	if (m_conversionController!=null) 
        {
	    m_conversionController.conversionFinished(null);
	}
      } 
      catch (Exception e) 
      {
	// A failure while writing the fatal report is flagged as a nested fatal exception.
	ConverterException ce2 = ConverterException.WrapAsConverterException(e);
	ce2.setNestedFatalException();
	throw ce2;
      }
    }
  }

  public void warning(ConverterException ce) throws ConverterException 
  {
    // With an application listener, warnings are passed on and not buffered or counted, and the
    // listener's exceptions propagate.
    if (m_appListener!=null) 
    {
	m_appListener.warning(ce);
    }
    else 
    {
       // At most 50 warnings are buffered, the rest are suppressed
       if (m_warningCount<50) 
       {
	  m_warningCount++;
	  try 
          {
	      bufferError(ce);
	  } 
          catch (Exception e) 
          {
	      throw ConverterException.WrapAsConverterException(e);
	  }
      }
   }
  }

  private void bufferError(ConverterException ce) throws Exception 
  {
    if (ce instanceof EDIConverterException) 
    {
      EDIConverterException ece = (EDIConverterException) ce;
      // 60: no dialect indicator found
      if (ece.getError() == 60) 
      {
	// Error 60 is also attached to the first segment of the open interchange, in addition to the
	// segment located below.
	if (m_interchange != null && m_interchange.getSegAndErrorsCount() != 0) 
        {
	  SegAndErrors firstSegAndErrors = m_interchange.getFirstSegAndErrors();
	  firstSegAndErrors.addError(ce); 
	}
      }
    }
    if (ce != null) 
    {
      // A non-null exception must implement EDISegmentLocator; otherwise this cast throws
      // ClassCastException.
      EDISegmentLocator loc = (EDISegmentLocator) ce;
      SegAndErrors seg = registerSegment(loc.getSegmentNumber(), loc.getSegment(), loc.getSegmentObj(), Dialect.UNKNOWN_LEVEL);
      seg.addError(ce);
    }
    else 
    {
      // A null exception is recorded at the EDI adapter's current segment through segment number
      // 0.
      SegAndErrors seg = registerSegment(0, null, null, Dialect.UNKNOWN_LEVEL);
      seg.addError(ce);
    }
  }

  /**
   * Unlike registerSegment, this does not attach the record to any Level. It creates the record
   * only when absent and fills in the segment object only once.
   */
  SegAndErrors createSegAndErrors(int segnumber, Segment segment) 
  {
    Integer key = new Integer(segnumber);
    SegAndErrors ret = m_allSegments.get(key);
    if (ret == null) 
    {
      ret = new SegAndErrors(segnumber, m_currentLevel);
      m_allSegments.put(key, ret);
    }
    if (ret.getSegment() == null) 
    {
      ret.setSegment(segment);
    }
    return ret;
  }

  /**
   * Looks up without creating, so registerSegment can tell whether a segment was already placed.
   */
  private SegAndErrors peekSegAndErrors(int segnumber) 
  {
    Integer key = new Integer(segnumber);
    return m_allSegments.get(key);
  }
  
  /**
   * Searches the interchanges in order, and the first match wins; it returns null when none has
   * the segment.
   */
  public Segment getFirstSegmentByName(String segname) {
      Segment ret = null;
      for (int i=0; i<m_root.size(); i++)
      {
	 Level interchange = m_root.get(i);
	 ret = interchange.getFirstSegmentByName(segname);
	 if (ret!=null)
	    break;
      }
      return ret;
  }
  
  public Iterator<Level> getInterchangeIterator()
  {
     return m_root.iterator();
  }
}
