/*
 * Implements the CARGO EDI dialect, a line-oriented format with segments such as MAH, SMI and EMT,
 * on top of the generic Dialect machinery. The static sniff method recognises CARGO input and
 * installs a CargoSegmenter with '/' as the element separator and CR as the segment separator
 * before building an instance. During parsing, deduceContext maps MAH to the start of an
 * interchange, SMI to the start of a message and EMT to the end. contextSMI resolves the message
 * id and version against two repository tables that all instances share, then loads the matching
 * dictionary and group table. The remaining methods serve schema generation, sample output,
 * type-code translation and segment-name mapping between the internal form "NAME_MSG" and the
 * external form "NAME".
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.HandlerBase;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.TokenTree;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.SortableMap;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CARGO extends Dialect
{
  /**
   * Shared by all instances and filled once in init from the "CMB-ALL" table; it is looked up by
   * message id prefix, and the value serves as the message description in contextSMI and
   * lookupMessage.
   */
  private static Bag
    m_allMessagesBag;

  /**
   * Shared table loaded from "CMX-ALL"; keys are message names such as "ABC" or "ABC/2", and
   * values are comma-separated lists that getAllMessages and getMessageAndPackageVersion split on
   * commas.
   */
  private static Bag
    m_xrefMessagesBag;

  /**
   * The message id taken from the last SMI handled by contextSMI; it stays null until the first
   * SMI, which makes getInternalSegname return names unchanged.
   */
  private String                 m_messagePrefix;

  public static final int        MAXIMUM_MESSAGE_SIZE = 1600;

  public static final int        MAXIMUM_SEGMENT_SIZE = 69;

  protected static final int
   POS     =  0,
   POSREP  =  1,
   SUB     =  2,
   SUBREP  =  3,
   TRI     =  4;

 protected static final String
   NAME = "CARGO";

  public CARGO(EDI edi, UnoWriter output, Parser parser) throws ConverterException
  {
    super(edi, output, parser);
    ConverterFactory.isAuthorized(7);
    init();
  }

  /**
   * Builds an instance with a fresh EDI and no writer or parser; getMessages uses it only to read
   * the repository tables.
   */
  public CARGO() throws ConverterException
  {
    super(new EDI(),null,null);
    init();
  }

  /**
   * Version info is reset before loadDictionary(null), so the repository key starts from a clean
   * version and only the base tables load, with no group table.
   */
  private void init() throws ConverterException
  {
    m_edi.setCheckType(true);
    m_edi.getCharset().setRepetoir("P");
    getVersionInfo().reset();

    try
    {
      loadDictionary(null);
    }
    catch(IOException ioe)
    {
      throw new ConverterException(ioe);
    }

    // Locking on the class object lets concurrent constructors load each shared table only once; a
    // second instance finds the fields set and skips the repository call.
    synchronized(getClass())
    {
      try
      {
        if (m_allMessagesBag == null)
          m_allMessagesBag=Repository.getVersionedTable("CMB-ALL");
        if (m_xrefMessagesBag == null)
          m_xrefMessagesBag=Repository.getVersionedTable("CMX-ALL");
      }
      catch(IOException ioe)
      {
        throw ConverterException.WrapAsConverterException(ioe);
      }
    }
  }

  public Map<Context,Segment>getContextSegments()
  {
    Map<Context,Segment> map=new HashMap<Context,Segment>();
    map.put(Context.START_INTERCHANGE,new Segment(this,"MAH","Message Address Header",false,1));
    map.put(Context.START_MESSAGE,new Segment(this,"SMI","Standard Message Identification",true,1));
    map.put(Context.VIRTUAL_END_MESSAGE,new Segment(this,"EMT","End of Message Trailer",false,1));
    return map;
  }

  /**
   * Requires the whole string to be exactly three uppercase ASCII letters: "ABC" passes, while
   * "AB1" and "ABC/2" fail.
   */
  public boolean isValidMessageName(String message)
  {
    return (message!=null && message.matches("[A-Z]{3}"));
  }

  public String getName()
  {
    return NAME;
  }

  public char getCode()
  {
    return 'C';
  }

  public String getIgnoredSegment()
  {
    return "EMT";
  }

  /**
   * Only SMI yields a name, and that name is the prefix recorded by contextSMI, so before any SMI
   * has been handled the result is null.
   */
  protected String extractMessageNameFromStartSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws ConverterException
  {
    if (!"SMI".equals(sg.name()))
      return null;
    return m_messagePrefix;
  }

  String getSegmentName(StrBuilder buffer)
  {
    throw new InternalConverterError("CARGO.getSegmentName should never be called");
  }

  protected String extractMessageNameFromEndSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    return null;
  }

  /**
   * EMT closes the element opened for the message, but only when an XML writer is supplied.
   */
  public void checkMessageEnd(String seg,XWriter xw,UnoWriter uw) throws Exception
  {
    if (seg.equals("EMT") && xw!=null)
      xw.endElement();
  }

  public String getMessagePrefix()
  {
    return m_messagePrefix;
  }

  protected boolean usesImplicitGroups()
  {
    return false;
  }

  /**
   * Every segment becomes the current one, which getStructure and the error contexts read; only
   * SMI is passed on to the superclass store.
   */
  protected void memoryStore(com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    m_current=sg;
    if ("SMI".equals(sg.name()))
      super.memoryStore(sg);
  }

  protected Tokenizer createEDITokenizer(EDI edi)
  {
    return new CargoTokenizer(edi,this);
  }

  /**
   * Only the three control segments change the context; any other segment sets NONE. EMT maps to
   * END_INTERCHANGE here, although getContextSegments pairs EMT with VIRTUAL_END_MESSAGE.
   */
  protected void deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException
  {
    if ("MAH".equals(sg.name()))
    {
      contextMAH((CargoSegment)sg);
      m_context=Context.START_INTERCHANGE;
    }
    else if ("SMI".equals(sg.name()))
    {
      contextSMI((CargoSegment)sg);
      m_context=Context.START_MESSAGE;
    }
    else if ("EMT".equals(sg.name()))
    {
      contextEMT((CargoSegment)sg);
      m_context=Context.END_INTERCHANGE;
    }
    else
      m_context=Context.NONE;
  }

  /**
   * Clearing the message type and version here means that each interchange resolves its message
   * afresh at the next SMI.
   */
  private void contextMAH(CargoSegment sg)
  {
    setMessageType(null);
    getVersionInfo().reset();
  }

  private void contextEMT(CargoSegment sg)
  {
  }

  private void contextSMI(CargoSegment sg) throws IOException
  {
    // The message id comes from SMI position P1 and the optional version suffix from P3.
    String messageID=sg.getTokenValue(CargoAddress.P1),messageSuffix=sg.getTokenValue(CargoAddress.P3);

    // A forced message has the form "ID" or "ID/version": "ABC/2" gives id "ABC" and suffix "2",
    // while "ABC" gives a null suffix. When the id part is empty, as in "/2", the forced value is
    // ignored entirely.
    if (m_edi.getForcedMessage()!=null)
    {
      String id=m_edi.getForcedMessage(),versionPart=null;
      int slashIndex=id.indexOf('/');
      if (slashIndex>-1)
      {
        versionPart=id.substring(slashIndex+1);
        id=id.substring(0,slashIndex);
      }
      if (!AdapterHelpers.isEmpty(id))
      {
        messageID=id;
        messageSuffix=versionPart;
      }
    }

    // Without an id nothing is set, so the message type remains null as contextMAH left it.
    if (AdapterHelpers.isEmpty(messageID))
      return;

    // Normalises the suffix: a null, empty or "0" suffix yields the bare id "ABC" and suffix "0",
    // while suffix "3" yields "ABC/3" and suffix "3".
    String message=composeMessage(messageID,messageSuffix);
    messageSuffix=getMessageSuffix(message);

    // A forced version overrides whatever SMI or the forced message supplied, and it is applied
    // after normalisation.
    if (m_edi.getForcedVersion()!=null)
    {
      messageSuffix=m_edi.getForcedVersion();
      message=composeMessage(messageID,messageSuffix);
    }

    // An unknown id is reported and replaced by the "XXX" entry with version "0", so the
    // processing that follows always has a description to work with.
    String messageDescription=getAllMessagesBag().get(messageID);
    if (messageDescription==null)
    {
      m_edi.error(104,new CargoContext(sg),messageID);
      messageID="XXX";
      messageSuffix="0";
      message=composeMessage(messageID,messageSuffix);
      messageDescription=getAllMessagesBag().get(messageID);
    }

    /*
    If the message+version has no group table then find an acceptable replacement in the XREF table.
    */
    if (Repository.getVersionedTable("CGB"+'-'+messageSuffix+'-'+messageID)==null)
    {
      // Collects every xref key that starts with the id, for the error text, and keeps the highest
      // numeric suffix, counting a key without a slash as 0. For example, keys "ABC", "ABC/2" and
      // "ABC/5" give lastFound 5 and message "ABC/5", while a lone "ABC" gives 0 and the bare id.
      Iterator<String> t=getXrefMessagesBag().iterator();
      StrBuilder sb=new StrBuilder();
      int lastFound=-1;
      while(t.hasNext())
      {
        String s=t.next();
        if (!s.startsWith(messageID))
          continue;
        if (sb.length()>0)
          sb.append(", ");
        sb.append(s);
        int v=Numbers.toInteger(getMessageSuffix(s));
        if (v>lastFound)
          lastFound=v;
      }
      // The requested message and the list of candidates are reported before the substitution
      // takes place.
      m_edi.error(103,new CargoContext(sg),message,sb.toString());
      messageSuffix=""+lastFound;
      message=messageID+(lastFound==0?"":"/"+lastFound);
    }

    // The package version comes from the xref row; when no row is found, the package id is left
    // empty.
    String[] mpv=getMessageAndPackageVersion(message,null);
    String packageId=mpv==null?"":mpv[1];

    // Type, prefix, name and external version are all set before loadDictionary, so the repository
    // key sees the new version and the group table is loaded for this message.
    setMessageType(message);
    m_messagePrefix=messageID;
    setMessageName(messageDescription);
    getVersionInfo().setExternalVersion(packageId,null);

    loadDictionary(message);
    setFirstVersionInfo();
  }

  protected boolean isGroupStart(String segment)
  {
    return false;
  }

  protected boolean isGroupEnd(String segment)
  {
    return false;
  }

  protected boolean isMessageEnd(String segment)
  {
    return "EMT".equals(segment);
  }

  protected boolean isMessageStart(String segment)
  {
    return "SMI".equals(segment);
  }

  public boolean isFinale(String segment)
  {
    return false;
  }

  /**
   * Accepts "REPEAT" and any name that starts with "REPEAT_"; toRepeat produces exactly these
   * forms, with 1 giving "REPEAT" and 3 giving "REPEAT_3".
   */
  public static boolean isRepeat(String repeat)
  {
    return repeat!=null && (repeat.equals("REPEAT") || repeat.startsWith("REPEAT_"));
  }

  public static int fromRepeat(String repeat)
  {
    if ("REPEAT".equals(repeat))
      return 1;
    int underscore=repeat.indexOf('_');
    return Numbers.toInteger(repeat,underscore);
  }

  public static String toRepeat(int repeat)
  {
    return repeat==1?"REPEAT":("REPEAT_"+repeat);
  }

  /**
   * A tag counts as a message element when its id part before '/' appears in the all-messages
   * table, so "ABC/2" is tested as "ABC".
   */
  public boolean isMessageElement(String localName,boolean isStartElement)
  {
    return !AdapterHelpers.isEmpty(localName) && lookupMessage(localName)!=null;
  }

  public boolean needsFinale()
  {
    return false;
  }

  public boolean autoFinale(XWriter xw,int segNum)
  {
    return true;
  }

  public int[] decomposeTagToAddr(StrBuilder tag)
  {
    return decomposeDottedTagToAddr(tag);
  }

  public String createSegmentTag(String segName)
  {
    return getExternalSegname(segName);
  }

  /**
   * Drops the version part, so "ABC/2" becomes "ABC".
   */
  public String formatMessageTag(String tag)
  {
    return getMessagePrefix(tag);
  }

  public String lookupMessage(String message)
  {
    String messagePrefix=getMessagePrefix(message);
    return getAllMessagesBag().get(messagePrefix);
  }

  public char[] notifySeparators()
  {
    return new char[]{ '/' , '-' };
  }

  public String getMessageStartName()
  {
    return "SMI";
  }

  public String getMessageEndName()
  {
    return "";
  }

  public boolean isStructureReadonly()
  {
    return true;
  }

  /**
   * Prefers the comma-separated list stored in the xref table for the message and falls back to
   * the superclass only when the message has no entry.
   */
  public String getAcceptableVersions(String message)
  {
    String ret=getXrefMessagesBag().get(message);
    if (ret==null)
      return super.getAcceptableVersions(message);
    return ret;
  }

  /**
   * Skips leading spaces, tabs, CR, LF and NULs, then peeks five characters; a failed peek means
   * the input is not recognised. Any one of four patterns accepts the input: three uppercase
   * letters, '/' and a digit from 1 to 9, as in "ABC/2"; three uppercase letters followed by CR or
   * LF; 'Q', an uppercase letter and a space; or a line break followed by '.' found by the bounded
   * indexOf search.
   */
  public static Dialect sniff(UnoBuffer unoBuffer,Parser parser) throws IOException
  {
    int inLoc=0;
    for(inLoc=0;" \t\r\n\0".indexOf((char)unoBuffer.peekChar(inLoc))>=0;++inLoc);

    boolean isCargo=false;
    char[] cargo= new char[5];

    if (unoBuffer.peek(cargo,inLoc)==-1)
      return null;

    if (cargo.length==5 && (cargo[0]>='A' && cargo[0]<='Z') && (cargo[1]>='A' && cargo[1]<='Z') && (cargo[2]>='A' && cargo[2]<='Z')
    && cargo[3]=='/'
    && cargo[4]>'0' && cargo[4]<='9')
       isCargo=true;
    else if (cargo.length>=4 && (cargo[0]>='A' && cargo[0]<='Z') && (cargo[1]>='A' && cargo[1]<='Z') && (cargo[2]>='A' && cargo[2]<='Z')
    && (cargo[3]=='\r' || cargo[3]=='\n'))
        isCargo=true;
    else if (cargo.length>=4 && cargo[0]=='Q' && (cargo[1]>='A' && cargo[1]<='Z')
       && cargo[2]==' ')
         isCargo=true;
    else if (unoBuffer.indexOf("\r\n.", 0,70)>0 || unoBuffer.indexOf("\n.", 0,70)>0)
           isCargo=true;

   if (!isCargo)
     return null;

   // On a match, the parser gets the CARGO segmenter and separators before the instance is built,
   // so that tokenising starts with the right delimiters.
   parser.setSegmenter(new CargoSegmenter(parser.getEDI(),unoBuffer));
   Symbol symbol = parser.getSymbol();
   symbol.setElement('/',4);
   symbol.setSegment('\r',4);
   return new CARGO(parser.getEDI(), null, parser);
  }

  /**
   * Applies the same segmenter and separator setup as sniff to an existing instance, without
   * checking the input.
   */
  public void forceDialect(UnoBuffer unoBuffer)
  {
    getParser().setSegmenter(new CargoSegmenter(getEDI(),unoBuffer));
    Symbol symbol = getParser().getSymbol();
    symbol.setElement('/',4);
    symbol.setSegment('\r',4);
  }

  /**
   * Accepts CRLF or a lone LF before val; a lone CR followed by val returns false.
   */
  public static boolean isEOLFollowedBy(UnoBuffer inBuffer,String val,int offset) throws IOException
  {
    if (inBuffer.peekChar(offset)=='\r')
      offset++;
    if (inBuffer.peekChar(offset)=='\n' && inBuffer.starts(val, offset+1))
      return true;
    return false;
  }

  public static boolean isEOL(UnoBuffer inBuffer,int offset) throws IOException
  {
    return inBuffer.peekChar(offset)=='\r' || inBuffer.peekChar(offset)=='\n';
  }

  /**
   * Skips CRLF, CR or LF and returns the offset unchanged when none is present; for "\n\r" only
   * the LF is skipped.
   */
  public static int skipEOL(UnoBuffer inBuffer,int offset) throws IOException
  {
    if (inBuffer.peekChar(offset)=='\r')
      offset++;
    if (inBuffer.peekChar(offset)=='\n')
      offset++;
    return offset;
  }

  public static boolean isEOL(StrBuilder buffer,int offset)
  {
    return buffer.charAt(offset)=='\r' || buffer.charAt(offset)=='\n';
  }

  /**
   * Works like the buffer version but reads from an in-memory StrBuilder.
   */
  public static int skipEOL(StrBuilder buffer,int offset)
  {
    if (buffer.charAt(offset)=='\r')
      offset++;
    if (buffer.charAt(offset)=='\n')
      offset++;
    return offset;
  }

  private String m_pendingName=null;

  public void setPendingName(String name)
  {
    m_pendingName=name;
  }

  public String getPendingName()
  {
    return m_pendingName;
  }

  /**
   * A type containing '*' becomes "ID" followed by everything from the star onwards, so "x*5"
   * gives "ID*5"; any other type maps by its first character, and unknown types are returned
   * unchanged.
   */
  public String translateInternalToExternalType(String pdsType)
  {
    int starIdx=pdsType.indexOf('*');
    if (starIdx>= 0)
      return "ID"+pdsType.substring(starIdx);

    switch(pdsType.charAt(0))
    {
      case 'a':
        return "A";
      case 'm':
        return "AN";
      case 'n':
        return "NM";
      case 's':
        return "TX";
      case 'r':
        return "D";
      case '\'':
        return "L";
    }
    return pdsType;
  }

  /**
   * The mapping is not one-to-one: both "D" and "R" map to "r", which translates back to "D", and
   * any unknown code becomes "s".
   */
  public String translateExternalToInternalType(String outside)
  {
    if ("A".equals(outside))
      return "a";
    if ("AN".equals(outside))
      return "m";
    if ("NM".equals(outside))
      return "n";
    if ("D".equals(outside))
      return "r";
    if ("TX".equals(outside))
      return "s";
    if ("L".equals(outside))
      return "'";
    if ("R".equals(outside))
      return "r";
    return "s";
  }

  public DataTypeImpl[] getDataTypes()
  {
    return CargoDataType.values();
  }

  public String[] typecheck(boolean toEDI, IContextProvider contextProvider, Runtype rt, String raw) throws ConverterException
  {
    return super.typecheck(toEDI, contextProvider.getContext(), rt, raw);
  }

  /**
   * No check is made: the raw value is returned as the first entry, with null as the second.
   */
  public String[] typecheck(boolean toEDI,EDIContext context,Runtype rt,String raw) throws ConverterException
  {
    return new String[]{raw,null};
  }

  /**
   * Returns null until the first instance has run init.
   */
  public static Bag getAllMessagesBag()
  {
    return m_allMessagesBag;
  }

  public static Bag getXrefMessagesBag()
  {
    return m_xrefMessagesBag;
  }

  /**
   * Only a slash after the first character splits the name: "ABC/2" gives "ABC", while "/2" is
   * returned whole.
   */
  private String getMessagePrefix(String message)
  {
    if (message.indexOf('/')>0)
      return message.substring(0,message.indexOf('/'));
    return message;
  }

  /**
   * "ABC/2" gives "2", and a name without a slash gives "0", which matches how composeMessage
   * omits a "0" version.
   */
  private String getMessageSuffix(String message)
  {
    if (message.indexOf('/')>0)
      return message.substring(message.indexOf('/')+1);
    return "0";
  }

  private String composeMessage(String message,String messageTypeVersion)
  {
    if (messageTypeVersion==null || messageTypeVersion.length()==0 || messageTypeVersion.equals("0"))
      return message;
    return message+CARGO_VERSION_SEP+messageTypeVersion;
  }

  /**
   * When the repository key reports a version change, the connection is cleared so that the tables
   * reload for that version. Groups load only for a named message: "ABC/2" calls loadGroups with
   * version "2" and message "ABC".
   */
  public void loadDictionary(String message) throws IOException
  {
    VersionInfo versInfo=getVersionInfo();
    if(getRepositoryKey().setVersionInfo(versInfo))
      clearRepositoryConnection();

    loadSegments();
    loadComposites();
    loadElements();
    loadMessages();
    if (message!=null)
      loadGroups("CGB",getMessageSuffix(message),getMessagePrefix(message),2);
  }

  public Cache createSegmentCache(RepositoryKey versionKey) throws IOException
  {
    return createSimpleCache(versionKey, "CSB");
  }

  public Cache createCompositeCache(RepositoryKey versionKey) throws IOException
  {
    return createSimpleCache(versionKey, "CCB");
  }

  public Cache createElementCache(RepositoryKey versionKey) throws IOException
  {
    return createSimpleCache(versionKey, "CEB");
  }

  /**
   * The cache is empty because message names and descriptions come from the shared tables rather
   * than from a per-version cache.
   */
  public Cache createMessageCache(RepositoryKey versionKey) throws IOException
  {
    return Cache.EMPTY_CACHE;
  }

  /**
   * With a known message and no version, the package is the last item of the row, so row "1,2,3"
   * with "ABC/2" gives {"ABC/2","3"}. With a version given, that version must appear in the row,
   * or the result is null. An unknown message with a version searches every key that starts with
   * the name and whose list contains the version; an unknown message without a version gives null.
   */
  public static String[] getMessageAndPackageVersion(String message,String version) throws IOException
  {
    if (message==null) return null;
    int slash=message.indexOf(CARGO_VERSION_SEP);
    String msgName=(slash==-1?message:message.substring(0,slash));
    String msgVersion=(slash==-1?"0":message.substring(slash+1));
    String pkgVersion=version;

    Bag cmx=Repository.getVersionedTable("CMX-ALL");
    String row=cmx.get(message);
    if (row!=null)
    {
      if (pkgVersion==null)
      {
        int comma=row.lastIndexOf(',');
        pkgVersion=row.substring(comma+1);
        return combine(msgName,msgVersion,pkgVersion);
      }
      else
      {
        if (lookup(row,pkgVersion))
          return combine(msgName,msgVersion,pkgVersion);
        else
          return null;
      }
    }
    else
      if (pkgVersion==null)
        return null;
      else
      {
        Iterator<Map.Entry<String, Object>> t=cmx.entryIterator();
        while(t.hasNext())
        {
          Map.Entry<String, Object> me=t.next();
          String key=me.getKey();
          if (key.startsWith(msgName) && lookup((String)me.getValue(),pkgVersion))
            return new String[]{me.getKey(),pkgVersion};
        }
      }
    return null;
  }

  private static boolean lookup(String list,String item)
  {
    String[] items=Str.split(list,',');
    for(int i=0;i<items.length;++i)
    if (item.equals(items[i]))
      return true;
    return false;
  }

  /**
   * A "0" message version is dropped from the name, so ("ABC","0","3") gives {"ABC","3"}.
   */
  private static String[] combine(String messageName,String messageVersion,String packageVersion)
  {
    if (messageName==null || messageVersion==null || packageVersion==null) return null;
    if ("0".equals(messageVersion))
      return new String[]{messageName,packageVersion};
    else
      return new String[]{messageName+'/'+messageVersion,packageVersion};
  }

  /**
   * Probes "CEB-1", "CEB-2" and so on, skipping missing tables until the first one is found, then
   * stopping at the next gap: if tables 2, 3 and 5 exist, the result is "2,3".
   */
  public String getVersions()
  {
    StrBuilder sb=new StrBuilder();
    int v=1;
    while(true)
    {
      Bag bag;
      try
      {
        bag=Repository.getVersionedTable("CEB-"+v);
      }
      catch(IOException ioe)
      {
        bag=null;
      }
      if (bag==null)
      {
        if (sb.length()==0)
        {
          v++;
          continue;
        }
        else
          return sb.toString();
      }
      if (sb.length()>0)
        sb.append(',');
      sb.append(v);
      v++;
    }
  }

  /**
   * Any construction failure is returned as the exception message instead of a list.
   */
  public String getMessages(String versions)
  {
    try
    {
      return new CARGO().getAllMessages(versions);
    }
    catch(ConverterException ce)
    {
      return ce.getMessage();
    }
  }

  /**
   * For each requested version, every xref key except "XXX" whose list contains that version
   * yields "version=key=description". The list is wrapped in commas so that "1" does not match
   * "11". For example, version "2" with key "ABC/1" and list "1,2" gives "2=ABC/1=" plus the
   * description of "ABC". The map key "version=key" drops duplicates and orders the sort, and the
   * lines are joined by newlines.
   */
  public String getAllMessages(String versions)
  {
    String[] versionArray=Str.split(versions,',');
    Bag cmx,cmb;
    try
    {
      cmx=getResource("CMX","ALL",null,true);
    }
    catch(IOException ioe)
    {
      return ioe.getMessage();
    }
    try
    {
      cmb=getResource("CMB","ALL",null,true);
    }
    catch(IOException ioe)
    {
      return ioe.getMessage();
    }

    final SortableMap<String,String> tm=new SortableMap<String,String>();
    for(int i=0;i<versionArray.length;++i)
    {
      Iterator<Map.Entry<String, Object>> t=cmx.entryIterator();
      while(t.hasNext())
      {
        Map.Entry<String, Object> me=t.next();
        String key=me.getKey(); // format is MSG or MSG/version
        if (key.equals("XXX"))
          continue;
        String versionList=','+(String)me.getValue()+',';
        if (versionList.indexOf(','+versionArray[i]+',')==-1)
          continue;
        String baseName=key;
        int slash=baseName.indexOf('/');
        if (slash>-1) baseName=baseName.substring(0,slash);
        tm.put(versionArray[i]+'='+key, versionArray[i]+'='+key+'='+cmb.get(baseName));
      }
    }
    tm.sort();

    StrBuilder list=new StrBuilder();
    Iterator<String> iter=tm.values().iterator();
    while(iter.hasNext())
    {
      if (list.length()>0)
        list.append('\n');
      list.append(iter.next());
    }
    return list.toString();
  }

  /**
   * Builds adapter parameters for the dialect, version, message and optional user file, then opens
   * UTF-8 outputs only for the XSD and XQuery targets that are given. Success returns an empty
   * string, and any failure returns the exception text.
   */
  public static String getSchema(String xsd,String xquery,String sef,int flags,String version,String message) throws IOException
  {
    EDI edi=new EDI();
    edi.setAdapterParam("dialect",CARGO.NAME);
    edi.setAdapterParam("version",version);
    edi.setAdapterParam("message",message);
    if (sef!=null && sef.length()>0)
      edi.setAdapterParam("user",sef);
    edi.updateParams();
    final Flags f;
    try
    {
      f=new Flags(edi);
      f.setFlagsFromStylus(flags);

      OutputStream xo=null,qo=null;
      XWriter xw=null;
      Writer qw=null;

      try
      {
        if (xsd!=null && xsd.length()>0)
        {
          xo=FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(),null);
          xw=new XWriter2Text(xo,"UTF-8");
        }
        if (xquery!=null && xquery.length()>0)
        {
          qo=FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(),null);
          qw=new OutputStreamWriter(qo,"UTF-8");
        }
        f.getDialect().callGenerators(xw,qw,null,null,f);
      }
      catch(Exception e)
      {
        return e.toString();
      }
      finally
      {
        if (xo!=null)
        {
          try
          {
            xo.flush();
          }
          catch(IOException ioe)
          {}
          try
          {
            xo.close();
          }
          catch(IOException ioe)
          {}
        }
        if (qo!=null)
        {
          try
          {
            if (qw!=null)
              qw.flush();
            qo.flush();
          }
          catch(IOException ioe)
          {}
          try
          {
            qo.close();
          }
          catch(IOException ioe)
          {}
        }
      }
      return "";
    }
    catch(Exception e)
    {
      return e.toString();
    }

  }

  /**
   * Only the first message in the sequence is emitted. The SMI element at position 1 carries the
   * name and position 3 carries the version only when one was given, matching the P1 and P3 read
   * in contextSMI. Groups must be loaded before emitBody, and the closes mirror the opens.
   */
  public void emitSample(XWriter xw,Flags flags) throws Exception
  {
    Sample sample=new Sample(xw,this,flags);
    sample.emitOpen(getName());
    if (flags.wrapInterchanges())
      sample.emitOpen("INTERCHANGE");
    Flags.FlagsMessage fm=flags.getMessageSequence()[0];
    String message=fm.getMessage();
    int slash=message.indexOf(CARGO_VERSION_SEP);
    String m=message,v="0";
    if (slash!=-1)
    {
      m=message.substring(0,slash);
      v=message.substring(slash+1);
    }
    sample.emitOpen(m);
    sample.startSegment("SMI");
    sample.emitElement(1,0,0,m);
    if (slash!=-1)
      sample.emitElement(3,0,0,v);
    sample.endSegment();

    loadGroups("CGB",v,m,2);

    sample.emitBody(1,POS);
    sample.emitClose();
    if (flags.wrapInterchanges())
      sample.emitClose();
    sample.emitClose();
  }

  /**
   * For 's', the length is capped at 50 unless the minimum is larger: max 200 with min 10 gives
   * 50, and min 80 gives 80. For 'r', the scale is random between -10 and max-1 and then raised to
   * at least 0. Any other type throws.
   */
  public String[] randomValue(Runtype rt)
  {
    int scale;
    switch(rt.type().charAt(0))
    {
      case 'a': // alpha
        return Sample.randomAlpha(rt.minimum(),rt.maximum());
      case 'm': // alpha numeric
        return Sample.randomString(rt.minimum(),rt.maximum(),true,false);
      case 'n': // numeric
        return Sample.randomNumber(rt.minimum(),rt.maximum(),0,true);
      case 's': // any printable
        scale=rt.maximum();
        if (scale>50)
          scale=Math.max(rt.minimum(),50);
        return Sample.randomString(rt.minimum(),scale,true,true);
      case 'r': // numeric
        scale=Math.max(0,Numbers.random(-10,rt.maximum()-1));
        return Sample.randomNumber(rt.minimum(),rt.maximum(),scale,true);
      default:
        throw new InternalConverterError("Unknown "+getName()+" datatype \""+rt.type()+"\" in "+rt.code());
    }
  }

  /**
   * An empty name is taken from the current segment's assumed position, and a ConverterException
   * is rethrown as it is rather than wrapped. The message-specific name "NAME_ABC" is tried first,
   * then the plain name. If neither exists, an error is reported and the "UNX" structure is
   * returned.
   */
  public Tree3 getStructure(String name) throws ConverterException
  {
    if (name.length()==0)
      try
      {
        name=m_current.getAssumedPosition();
      }
      catch(ConverterException ce)
      {
        throw ce;
      }
      catch(Exception e)
      {
        throw new ConverterException(e);
      }

    if (getMessageType()!=null)
    {
      String suffix=getMessagePrefix(getMessageType());
      Tree3 tree=getStructureInner(name+'_'+suffix);
      if (tree!=null)
        return tree;
    }
    Tree3 tree=getStructureInner(name);
    if (tree!=null)
      return tree;
    m_edi.error(121,new CargoContext((CargoSegment)m_current),name,getMessageType());
    return getStructureInner("UNX");
  }

  /**
   * An empty tree is treated as not found, so the caller can move on to the next candidate name.
   */
  private Tree3 getStructureInner(String name) throws ConverterException
  {
    Tree3 tree=super.getStructure(name);
    if (tree.size()==0)
      return null;
    return tree;
  }

  /**
   * Before any SMI the name is returned unchanged. Afterwards "SEG_ABC" is preferred when it has a
   * segment step, then "SEG", and null is returned when neither exists.
   */
  public String getInternalSegname(String externalName)
  {
    String messageName = getMessagePrefix();
    if (messageName==null)
      return externalName;
    String testName=externalName+'_'+messageName;
    if (getSegmentStep(testName,1)!=null)
      return testName;
    if (getSegmentStep(externalName,1)!=null)
      return externalName;
    return null;
  }

  /**
   * Cuts at the first underscore after the first character, so "SEG_ABC" gives "SEG".
   */
  public String getExternalSegname(String internalName)
  {
    if (internalName.indexOf("_")>0)
      return internalName.substring(0,internalName.indexOf("_"));
    return internalName;
  }

  /**
   * The tag is the parent's external name joined with a dot to the position, so parent "SEG_ABC"
   * at position 3 gives "SEG.3".
   */
  public String createTag(String parentTag,int pos)
  {
    return getExternalSegname(parentTag)+'.'+Numbers.toString(pos,10,0);
  }

  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name,int segNum) throws ConverterException
  {
    return new CargoSegment(this,name,segNum);
  }

  public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name,StrBuilder buffer,int segNum,int lineNum) throws ConverterException
  {
    return new CargoSegment(this,name,buffer,segNum,lineNum);
  }

  public VersionInfo createVersionInfo()
  {
    return new CargoVersion();
  }

  public CargoHelper getDialectHelper()
  {
    return CargoHelper.getInstance();
  }

  protected TokenTree createTokenTree(boolean needEmptyTokens,com.ellefen.xmlconverter.adapter.edi.Segment sg)
  {
    return new CargoTokenTree(getEDI(),needEmptyTokens);
  }

  protected HandlerBase createHandler(EDI edi) throws IOException
  {
    return new CargoHandler(edi,this);
  }

  protected boolean getCopyMessageToErrorReport()
  {
    return true;
  }

  private static String[] INTERCHANGE_SEGS= {"MAH", "EMT"};

  /**
   * MAH and EMT are interchange-level segments, and every other segment, including SMI, is
   * message-level.
   */
  public int getSegmentLevel(String name)
  {
     if (isOneOf(name,INTERCHANGE_SEGS))
       return INTERCHANGE_LEVEL;
    else
      return MESSAGE_LEVEL;
  }

  private static String[] TRAILER_SEGS= {"EMT"};
  private static String[] HEADER_SEGS= {"SMI", "MAH" };

  /**
   * EMT is checked first as a trailer; SMI and MAH are headers, and all other segments are data.
   */
  public int getSegmentType(String name)
  {
    if (isOneOf(name,TRAILER_SEGS))
       return TRAILER_TYPE;
    else
    if (isOneOf(name,HEADER_SEGS))
       return HEADER_TYPE;
    else
     return DATA_TYPE;
  }

  /**
   * Separates the message id from its version in names such as "ABC/2".
   */
  static final char CARGO_VERSION_SEP = '/';
  static final char CARGO_VERSION_SEP_IN_XMLTAG = '_';

  public static final String
    CRLF="\r\n",
    THE_END="EMT";

}
