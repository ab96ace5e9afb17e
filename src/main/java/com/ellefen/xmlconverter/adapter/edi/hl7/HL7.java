/*
 * Implements the HL7 2.x dialect of the EDI converter. It recognises HL7 input by its first FHS,
 * BHS or MSH segment and delimiters, tracks nesting of FHS..FTS files, BHS..BTS batches and MSH
 * messages in three flags, and closes each message with an artificial MST segment. When an MSH is
 * seen, contextMSH reads the message name and the MSH.12 version, substitutes a nearby supported
 * version where needed, and loads the matching dictionaries before the body is processed.
 * Delimiters are copied both ways between the shared symbol table and MSH.1/MSH.2. Table lookups
 * fall back from HL7 tables to user tables and from a specific version to the ALL resources, and
 * they feed coded-element autofill, sample messages and schema generation.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardContext;
import com.ellefen.xmlconverter.adapter.edi.StandardDialect;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.adapter.edi.StandardTokenTree;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnectionCache;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Per-stream state lives in the m_fhs, m_bhs and m_msh flags, m_messageTag and m_quotes, so one
 * instance follows one input stream from sniff or forceDialect to endStream.
 */
public class HL7 extends StandardDialect {
   /**
    * Generic name used for the HL7 Dialect, which, in truth, these days
    * usually means, "HL7 2.x Dialect"
    **/
   protected static final String NAME = "HL7";

   /**
    * Name of the artificial segment that ends a message.
    **/
   public static final String MST = "MST";
   
   /**
    * The superclass receives the EDI, writer and parser first; ConverterFactory.isAuthorized(6)
    * then runs and can end construction with a ConverterException.
    */
   public HL7(EDI edi, UnoWriter output, Parser parser)
   throws ConverterException {
      super(edi, output, parser);
      ConverterFactory.isAuthorized(6);
   }
   
   /**
    * Passes nothing to the superclass; getMessages builds one only so that it can call
    * getResource.
    */
   public HL7()
   throws ConverterException {
   }
   
   /**
    * Returns the single letter code used to identify the dialect
    **/
   public char getCode() {
      // The single letter identifies this dialect wherever the converter keys on dialect codes.
      return 'H';
   }
   
   public String getMessageNamingTable() {
      // The same HMH table supplies readable message names in contextMSH and the message list in
      // getMessages.
      return "HMH";
   }
   
   public String getName() {
      return "HL7";
   }
   
   public String getIgnoredSegment() {
      // MST is made up by the converter, never read from HL7 data, so it is reported as the
      // segment to ignore; createSegmentCache stuffs it into the segment cache so lookups for it
      // still succeed.
      return MST;
   }
   
   public Map<Context, Segment> getContextSegments() {
      // A new map is built on every call, so a caller can change it without affecting later calls;
      // MST is mapped to VIRTUAL_END_MESSAGE with an empty description.
      Map<Context, Segment> map = new HashMap<Context, Segment>();
      map.put(Context.START_INTERCHANGE, new Segment(this, "FHS", "File Header", false, 1));
      map.put(Context.START_GROUP, new Segment(this, "BHS", "Batch Header", false, 1));
      map.put(Context.START_MESSAGE, new Segment(this, "MSH", "Message Header", true, 1));
      map.put(Context.VIRTUAL_END_MESSAGE, new Segment(this, MST, "", false, 1));
      map.put(Context.END_GROUP, new Segment(this, "BTS", "Batch Trailer", false, 1));
      map.put(Context.END_INTERCHANGE, new Segment(this, "FTS", "File Trailer", false, 1));
      return map;
   }
   
   /**
    * @param name The message name.
    **/
   public boolean isValidMessageName(String name) {
      // Accepts three capitals such as ADT, or three capitals, an underscore and a capital plus
      // two capitals or digits such as ADT_A01; ADT^A01, adt and null are rejected.
      return name != null && (name.matches("[A-Z]{3}")
      || name.matches("[A-Z]{3}_[A-Z][A-Z0-9]{2}"));
   }
   
   /**
    * Returns the HL7 version number
    **/
   public int getHL7Version() {
      // Relies on getVersionInfo returning an HL7Version, which createVersionInfo guarantees for
      // this dialect.
      return ((HL7Version)getVersionInfo()).getHL7Version();
   }
   
   private void setMessageVersion(String messageVersion) {
      // Setting the flag stops later FHS or BHS segments from loading the default version over a
      // version already chosen.
      m_messageVersionSet = true;
      ((HL7Version)getVersionInfo()).setInternalVersion(messageVersion);
   }
   
   public String getInternalVersion(String version) {
      return getVersionInfo().extToInt(version);
   }
   
   public String getExternalVersion(String version) {
      return getVersionInfo().intToExt(version);
   }
   
   private String trim(String s) {
      // Null-safe so the chained MSH.12 lookups in contextMSH can trim values that may be absent.
      if (s == null)
         return s;
      return s.trim();
   }
   
   /**
    * Message tag of the open message, set when its MSH is read and handed back for the closing MST
    * by extractMessageNameFromEndSegment.
    */
   private String m_messageTag = null;
   protected String extractMessageNameFromStartSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
   throws ConverterException {
      // Only MSH starts a message in HL7, so any other start segment yields no name.
      if (sg.name().equals("MSH") == false)
         return null;

      // If the user has forced the message then force it
      if (m_edi.getForcedMessage() == null) {
         // HL7MessageInfo reads the message fields from the MSH; a null result means the message
         // could not be named, and m_messageTag then keeps its previous value.
         HL7MessageInfo msgInfo = new HL7MessageInfo((HL7Segment)sg);
         if (msgInfo.getResult() == null) {
            // Message not recognized
            return null;
         }
         m_messageTag = msgInfo.getFormat();
      }
      else {
         // Force the message
         m_messageTag = formatMessageTag(m_edi.getForcedMessage());
      }
      // A forced message wins over whatever MSH says, after formatMessageTag turns it into a tag
      // such as ADT_A01 or MSG_xxx.
      return m_messageTag;
   }
   
   static boolean isShortMessageName(String name, String version) {
      // Only three-letter names are checked against the HTX-ALL table; the table value for the
      // name is searched for the version as a substring, and a null version accepts any listed
      // name. A failed read or a missing table or entry counts as not a short message name.
      if (name != null && name.length() == 3) {
         Bag bag;
         try {
            bag = Repository.getVersionedTable("HTX-ALL");
         }
         catch (IOException ioe) {
            return false;
         }
         if (bag == null)
            return false;
         String vsn = bag.get(name);
         if (vsn == null)
            return false;
         // Example: with version 23, a table value containing 23 anywhere passes; with version
         // null every name found in the table passes.
         return version == null || vsn.indexOf(version) != -1;
      }
      return false;
   }

   protected String extractMessageNameFromEndSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
      // The MST that closes a message carries the tag remembered from its MSH.
      return sg.name().equals(MST)
          ? m_messageTag
          : null
          ;
   }
   
   public boolean isMessageElement(String localName, boolean isStartElement) {
      // The version is checked only for end elements, so a start element is accepted for any
      // version listed in the table.
      if (isShortMessageName(localName, isStartElement ? null : getVersionInfo().getInternalVersion()))
         return true;

      // This is just a sanity check
      if (localName.length() == 7
       && isNameCharOne(localName.charAt(0))
       && isNameCharOne(localName.charAt(1))
       && isNameCharOne(localName.charAt(2))
       && (localName.charAt(3) == '_' || localName.charAt(3) == '^')
       && isNameCharTwo(localName.charAt(4))
       && isNameCharTwo(localName.charAt(5))
       && isNameCharTwo(localName.charAt(6))
      ) {
         return true;
      }
      return false;
   }
   
   static boolean isNameCharOne(char c) {
      // Upper-case ASCII only, used for the three letters of the message type.
      return c >= 'A' && c <= 'Z';
   }
   
   static boolean isNameCharTwo(char c) {
      // Upper-case ASCII letters or digits, used for the three event characters.
      return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
   }
   
   protected boolean isReset(String segment) {
      // Names shorter than three characters can be neither a trailer nor MST, and the checks below
      // read three characters.
      if (segment.length() < 3)
         return false;
      char c = segment.charAt(0);
      // A BTS closes something only inside a batch and an FTS only inside a file; only the first
      // three characters are tested, so BTSX counts as BTS.
      if ((m_bhs && c == 'B')
      || (m_fhs && c == 'F')) {
         if(segment.charAt(1) == 'T'
         && segment.charAt(2) == 'S') {
            return true;
         }
      }      
      // MST resets the state whether or not a batch or file is open.
      return MST.equals(segment);
   }
   
   protected void endStream(XWriter xw)
   throws Exception {
      // A message still open when input ends gets its artificial MST written before the superclass
      // finishes the stream.
      if (m_msh && xw != null) {
         notifyOfArtificialEnd();
         // The MST takes the number one below the current segment counter, placing it after the
         // last real segment.
         createSegment(MST, m_edi.getSegnum() - 1)
            .writeXML(xw);
      }
      super.endStream(xw);
   }
   
   public void checkMessageEnd(String segName, XWriter xw, UnoWriter output)
   throws Exception {
      // With no open message there is nothing to close, so no MST is made.
      if (m_msh == false)
         return;
      if (segName.length() < 3)
         return;

      // A new MSH, or a BTS or FTS closing the surrounding batch or file, ends the open message
      // first, so the MST precedes the segment that triggered it.
      if ((m_msh && segName.equals("MSH"))
       || (m_bhs && segName.equals("BTS"))
       || (m_fhs && segName.equals("FTS"))) {
         // For XML output the artificial end is also announced through notifyOfArtificialEnd; for
         // EDI output the MST is written straight to the output without that step.
         if (xw != null) {
            notifyOfArtificialEnd();
            createSegment(MST, m_edi.getSegnum() - 1)
               .writeXML(xw);
         }
         else {
            createSegment(MST, m_edi.getSegnum() - 1)
               .writeEDI(output);
         }
      }
   }
   
   protected boolean isMessageStart(String segment) {
      return segment.equals("MSH");
   }
   
   protected boolean isMessageEnd(String segment) {
      if (segment.length() < 3)
         return false;
      // A prefix test, so any segment name starting with MST ends a message.
      return segment.startsWith(MST);
   }
   
   public boolean isFinale(String segment) {
      // HL7 has no finale segment, so nothing is ever a finale and none is needed.
      return false;
   }
   
   public boolean needsFinale() {
      return false;
   }
   
   public boolean autoFinale(XWriter xw, int segNum) {
      // Reports that the finale is always handled automatically, whatever the writer and segment
      // number.
      return true;
   }

   protected boolean isGroupStart(String segment) {
      // Batches play the role of groups: BHS opens and BTS closes them.
      return "BHS".equals(segment);
   }
   
   protected boolean isGroupEnd(String segment) {
      return "BTS".equals(segment);
   }
   
   protected void deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg)
   throws IOException {
      // Reset first so a segment that is none of the six structural ones leaves the context at
      // NONE.
      m_context = Context.NONE;
      if (sg.name().equals("MSH")) {
         // Each handler runs before the context is set, since it updates the nesting flags and,
         // for MSH, loads the dictionary the rest of the message needs.
         contextMSH(sg);
         m_context = Context.START_MESSAGE;
      }
      else if (sg.name().equals(MST)) {
         contextMST(sg);
         m_context = Context.END_MESSAGE;
      }
      else if (sg.name().equals("BHS")) {
         contextBHS(sg);
         m_context = Context.START_GROUP;
      }
      else if (sg.name().equals("BTS")) {
         contextBTS(sg);
         m_context = Context.END_GROUP;
      }
      else if (sg.name().equals("FHS")) {
         contextFHS(sg);
         m_context = Context.START_INTERCHANGE;
      }
      else if (sg.name().equals("FTS")) {
         contextFTS(sg);
         m_context = Context.END_INTERCHANGE;
      }
   }
   
   public boolean isHeaderSegment(String name) {
      // The three segments that open a file, batch or message; FTS, BTS and MST are not headers.
      return name.equals("MSH")
          || name.equals("FHS")
          || name.equals("BHS");
   }
   
   ////////////////////////////////////////////////////////////
   // File state variables
   ////////////////////////////////////////////////////////////

   /**
    * We're in an FHS..FTS file
    **/
   private boolean m_fhs = false;
   boolean inFile() {
      // True between an FHS and its FTS.
      return m_fhs;
   }

   private void contextFHS(com.ellefen.xmlconverter.adapter.edi.Segment sg) 
   throws IOException {
      // An FHS is only expected before any message, batch or file has started; otherwise error 38
      // is reported and the file state is still entered.
      if (m_msh || m_bhs || m_fhs)
         m_edi.error(38, new EDIContext(sg), "FHS");
      m_fhs = true;
      // Without an MSH yet, a default of 26 or the forced version is loaded so segments of the
      // file header can be read.
      if (!m_messageVersionSet) {
         // Internal version strings have no dots, so 26 stands for 2.6 here.
         String v = "26";
         if (m_edi.getForcedVersion() != null)
            v = getVersionInfo().extToInt(m_edi.getForcedVersion());
         // The version to load for this message
         setMessageVersion(v);
         setCodeListVersion(v);
         ((HL7Version)getVersionInfo())
            .setInternalVersion(v);
         // No message is known yet, so no message groups are loaded.
         loadDictionary(null);
         updateQuotes(v);
      }
   }

   private void contextFTS(com.ellefen.xmlconverter.adapter.edi.Segment sg) 
   throws IOException {
      // An FTS without an open FHS is reported but the flags are still cleared.
      if (!m_fhs)
         m_edi.error(39, new EDIContext(sg), "FTS", "FHS");
      // Closing the file also drops any message flag, so a later MST check sees no open message.
      m_msh = false;
      m_fhs = false;
   }

   ////////////////////////////////////////////////////////////
   // Batch state variables
   ////////////////////////////////////////////////////////////
   
   /**
    * We're in BHS..BTS
    **/
   boolean inBatch() {
      // True between a BHS and its BTS.
      return m_bhs;
   }
   /**
    * Set by contextBHS, cleared by contextBTS, read by isReset, checkMessageEnd and contextFHS.
    */
   private boolean m_bhs = false;
   private void contextBHS(com.ellefen.xmlconverter.adapter.edi.Segment sg) 
   throws IOException {
      // A nested BHS is reported as error 40, with BTS and BHS as its arguments, before the batch
      // is reopened.
      if (m_bhs)
         m_edi.error(40, new EDIContext(sg), "BTS", "BHS");
      m_bhs = true;
      // A BHS starts a batch outside any message, so the message flag is cleared.
      m_msh = false;
      // As for FHS, the default or forced version is loaded only when no message version has been
      // set yet.
      if (!m_messageVersionSet) {
         String v = "26";
         if (m_edi.getForcedVersion() != null)
            v = getVersionInfo().extToInt(m_edi.getForcedVersion());
         // The version to load for this message
         setMessageVersion(v);
         setCodeListVersion(v);
         ((HL7Version)getVersionInfo())
            .setInternalVersion(v);
         loadDictionary(null);
         updateQuotes(v);
      }
   }

   private void contextBTS(com.ellefen.xmlconverter.adapter.edi.Segment sg) 
   throws IOException {
      // A BTS with no open batch is reported as error 41 but still closes the batch state.
      if (!m_bhs)
         m_edi.error(41, new EDIContext(sg), "BTS", "BHS");
      m_bhs = false;
   }

   /**
    * Becomes true at the first setMessageVersion and stays true for the life of the instance.
    */
   private boolean m_messageVersionSet;
   /**
    * Read through useQuotes; starts true and is changed only by updateQuotes.
    */
   private boolean m_quotes = true;

   ////////////////////////////////////////////////////////////
   // Message state variables
   ////////////////////////////////////////////////////////////

   /**
    * We're in MSH..MST
    **/
   private boolean m_msh = false;
   boolean inMessage() {
      // True between an MSH and the MST or trailer that closes it.
      return m_msh;
   }
   
   /**
    * Runs at each MSH to choose the version and message type and to load the dictionaries before
    * the body segments are parsed; its order matters, since the version must be set before any
    * getResource call and loadDictionary needs both version and message type.
    */
   private void contextMSH(com.ellefen.xmlconverter.adapter.edi.Segment sg) 
   throws IOException {
      m_msh = true;
      HL7MessageInfo msgInfo = new HL7MessageInfo((HL7Segment)sg);
      String m = msgInfo.getResult();
      // NUL stands in for a message that HL7MessageInfo could not name, so the lookups below still
      // get a key.
      if (m == null)
         m = "NUL";
      
      // Tries MSH.12, then P12S1, then P12S1T1, stopping at the first non-empty trimmed value.
      String v = trim(sg.getTokenValue(StandardAddress.P12));
      // MSH.12 may hold the version in its first component or subcomponent
      if (v == null || v.length() == 0)
         v = trim(sg.getTokenValue(StandardAddress.P12S1));
      if (v == null || v.length() == 0)
         v = trim(sg.getTokenValue(StandardAddress.P12S1T1));
      // Dots are removed to make the internal form, so 2.5.1 becomes 251 and a missing version
      // becomes the empty string.
      if (v == null)
         v = "";
      else
         v = v.replaceAll("\\.", "").trim();
      // A forced version overrides whatever the MSH says.
      if (m_edi.getForcedVersion() != null)
         v = getVersionInfo().extToInt(m_edi.getForcedVersion());
      
      // Versions 2.0 and 2.0D are recorded as the message version, warned about, and then
      // processed as 2.1.
      if (v.equals("20") || v.equals("20D")) {
         // Substitute the nearest supported version, with a warning
         setMessageVersion(v);
         // The warning rebuilds the dotted form from the internal one: 20 gives 2.0 and 20D gives
         // 2.0D.
         m_edi.warning(66, new StandardContext((StandardSegment)sg, StandardAddress.P12)
              , getName(), v.substring(0, 1) + '.' + v.substring(1), "2.1");
         v = "21";
      }
      else if (v.equals("27")) {
         // Substitute the nearest supported version, with a warning
         setMessageVersion(v);
         m_edi.warning(66, new StandardContext((StandardSegment)sg, StandardAddress.P12)
              , getName(), v.substring(0, 1) + '.' + v.substring(1), "2.6");
         v = "26";
      }

      // The version to load for this message
      setMessageVersion(v);
      // Quote handling depends on the version actually used, so for 20 it follows 21, not 20.
      updateQuotes(v);
      setCodeListVersion(v);

      // Determine if the local copy of the dictionary knows anything about
      // the message.
      boolean found = false;
      // Looks for a message group definition in order: the named message in HGB, the user SEF,
      // then the message structure, then the bare message type; the first one found becomes the
      // message type.
      found = getResource("HGB", v, m, false) != null;
      if (found == false)
         found = isMessageInSEF(m);
      if (found == false && m.equals(msgInfo.getStructure()) == false) {
         found = getResource("HGB", v, msgInfo.getStructure(), false) != null;
         if (found)
            m = msgInfo.getStructure();
      }
      if (found == false && m.equals(msgInfo.getType()) == false) {
         found = getResource("HGB", v, msgInfo.getType(), false) != null;
         if (found)
            m = msgInfo.getType();
      }
      // The type is set even when no definition was found, keeping the last candidate tried in m.
      setMessageType(m);
      
      ((HL7Version)getVersionInfo())
         .setInternalVersion(v);
      
      // The dictionary is loaded with the chosen type, so its groups come from the HGB entry found
      // above.
      loadDictionary(m);
      setFirstVersionInfo();
      
      // Look for a better name in the tables
      String n = lookupMessage(m);
      // A readable name is sought in the loaded messages, then HMH, then HMB; these two
      // getResource calls pass mandatory as true.
      if (n == null){
         n = getResource("HMH", v, null, true).get(m);
      }
      if (n == null){
         n = getResource("HMB", v, null, true).get(m);
      }
      // When no table has a name, the existing message name is left unchanged.
      if (n != null)
         setMessageName(n);
   }
   
   private void contextMST(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
      // The type and name are cleared so nothing from the closed message leaks into segments
      // before the next MSH.
      setMessageType(null);
      setMessageName(null);
      m_msh = false;
   }

   private void updateQuotes(String v) {
      // The handling set on the EDI decides whether quotes mark empty values; an unlisted setting
      // leaves m_quotes unchanged.
      switch (m_edi.getHandleHL7Empty()) {
         // Automatic mode turns quotes off for versions 20, 20D, 21 and 22 and for a null version,
         // and on otherwise; 23 gives true.
         case 'a':
            if (v == null)
               m_quotes = false;
            else
               m_quotes = !v.equals("20")
                 && !v.equals("20D")
                 && !v.equals("21")
                 && !v.equals("22")
                 ;
            break;
         case 'e':
            m_quotes = false;
            break;
         case 'q':
            m_quotes = true;
            break;
      }
   }

   public boolean useQuotes()
   {
        return m_quotes;
   }
   
   ////////////////////////////////////////////////////////////
   // Delimiter handling
   ////////////////////////////////////////////////////////////
   
   public void doMSHforEDItoXML(HL7Segment sg)
   throws ConverterException {
      TokenImpl token = (TokenImpl)sg.setTokenValue(StandardAddress.P1
                  , c2s(m_symbol.peekElement(), ','));
      // The comment names the segment and field separators, each rendered with double quote as the
      // escaped character.
      token.setComment(Translate.format("edi.hl7!sgmt"
                                      , c2s(m_symbol.peekSegment(), '"')
                                      , c2s(m_symbol.peekElement(), '"')));
      // MSH.2 is built from the component, repeat, release and sub-component characters in that
      // order.
      StrBuilder sb = new StrBuilder();
      String[] msh2 = new String[4];
      msh2[0] = c2s(m_symbol.peekComponent(), ',');
      msh2[1] = c2s(m_symbol.peekRepeat(), ',');
      msh2[2] = c2s(m_symbol.peekRelease(), ',');
      msh2[3] = c2s(m_symbol.peekTertiary(), ',');
      
      // When all four render as single characters they are written side by side, e.g. ^~\&.
      if (msh2[0].length() == 1 && msh2[1].length() == 1 
      &&  msh2[2].length() == 1 && msh2[3].length() == 1) {
         // Standard form
         sb.append(msh2[0]);
         sb.append(msh2[1]);
         sb.append(msh2[2]);
         sb.append(msh2[3]);
      }
      else {
         // Extended form
         if (m_symbol.peekComponent() != '\uffff')
            sb.append(msh2[0]);
         sb.append(',');
         if (m_symbol.peekRepeat() != '\uffff')
            sb.append(msh2[1]);
         sb.append(',');
         if (m_symbol.peekRelease() != '\uffff')
            sb.append(msh2[2]);
         sb.append(',');
         if (m_symbol.peekTertiary() != '\uffff')
            sb.append(msh2[3]);
      }

      // MSH.2 and its comment are written only when the EDI allows MSH.2 to be filled
      // automatically.
      if (m_edi.canAutoFill(sg, StandardAddress.P2)) {
         token = (TokenImpl)sg.setTokenValue(StandardAddress.P2
                     , sb.toString());
         token.setComment(Translate.format("edi.hl7!cprt"
                    , m_symbol.peekComponent() == '\uffff'
                      ? "" : c2s(m_symbol.peekComponent(), '"')
                    , m_symbol.peekRepeat() == '\uffff'
                      ? "" : c2s(m_symbol.peekRepeat(), '"')
                    , m_symbol.peekRelease() == '\uffff'
                      ? "" : c2s(m_symbol.peekRelease(), '"')
                    , m_symbol.peekTertiary() == '\uffff'
                      ? "" : c2s(m_symbol.peekTertiary(), '"')));
      }
   }

   public void doMSHforXMLtoEDI(HL7Segment sg)
   throws ConverterException {
      String s = sg.getTokenValue(StandardAddress.P1);
      char msh1 = '|';
      if (s != null) {
         if (s.length() == 1)
            msh1 = s.charAt(0);
         else if (s.startsWith("\\u"))
            msh1 = (char)Numbers.toInteger(16, s.substring(2));
      }
      // The resolved separator is written back only where autofill is allowed.
      if (m_edi.canAutoFill(sg, StandardAddress.P1))
         sg.setTokenValue(StandardAddress.P1, "" + msh1);

      // msh2 starts out with the "standard" defaults
      char[] msh2 = new char[] { '^', '\uffff', '\\', '\uffff' };
      // When MSH.2 may not be filled automatically, its value is ignored and the standard
      // characters are used.
      if (m_edi.canAutoFill(sg, StandardAddress.P2))
         s = sg.getTokenValue(StandardAddress.P2);
      else
         s = null;
      // s is null when MSH.2 cannot be autofilled or gave no value, so the standard encoding
      // characters are used.
      if (s == null){
         s = "^~\\&";
      }
      // Up to four characters are taken by position; an empty string keeps every default, and ^~
      // keeps release \ and leaves tertiary absent.
      if (s.length() <= 4) {
         // Standard form
         for (int i = 0; i < s.length() && i < 4; i++) {
            msh2[i] = s.charAt(i);
         }
      }
      else {
         // Extended form
         String[] s4 = s.split(",");
         for (int i = 0; i < s4.length && i < 4; i++) {
            if (s4[i].length() == 1)
               msh2[i] = s4[i].charAt(0);
            else if (s4[i].startsWith("\\u"))
               msh2[i] = (char)Numbers.toInteger(16, s4[i].substring(2));
         }
      }
      
      m_symbol.setElement(msh1, 3);
      m_symbol.setComponent(msh2[0], 3);
      if (msh2[1] != '\uffff') {
         m_symbol.setRepeat(msh2[1], 3);
      }
      m_symbol.setRelease(msh2[2], 3);
      if (msh2[3] != '\uffff') {
         m_symbol.setTertiary(msh2[3], 3);
      }

      // Restore MSH.1 and MSH.2 from the symbol table.
      if (m_edi.canAutoFill(sg, StandardAddress.P1))
         sg.setTokenValue(StandardAddress.P1, "" + m_symbol.charElement());
      // MSH.2 is rebuilt from the symbol table, with blanks for absent repeat or tertiary; trim
      // removes only outer blanks, so no repeat gives ^ \& while no tertiary gives ^~\.
      if (m_edi.canAutoFill(sg, StandardAddress.P2)) {
         msh2 = new char[4];
         msh2[0] = m_symbol.charComponent();
         msh2[1] = m_symbol.peekRepeat() == '\uffff' 
                      ? ' ' : m_symbol.peekRepeat();
         msh2[2] = m_symbol.charRelease();
         msh2[3] = m_symbol.peekTertiary() == '\uffff' 
                      ? ' ' : m_symbol.peekTertiary();
         sg.setTokenValue(StandardAddress.P2, new String(msh2).trim());
      }
   }
   
   static String c2s(char c, char escape) {
      // NUL renders as an empty string, which is how emitSample drops a NUL delimiter.
      if (c == '\0')
         return "";
      // A character is kept as-is only if it is not the escape character, not a control, DEL or
      // no-break space, not in U+FFFD..U+FFFF, and valid in XML.
      if (escape != c
          && c >= 0x20 
          && c != 0x7F 
          && c != 0xA0
          && (c < 0xfffd || c > 0xffff)
          && XMLChar.isValid(c))
         return Character.toString(c);
      return "\\u" + Integer.toHexString((c | 0x10000) ).substring(1).toUpperCase();
   }
   
   ////////////////////////////////////////////////////////////
   // Repository stuff
   ////////////////////////////////////////////////////////////

   public void loadDictionary(String message)
   throws IOException {
      VersionInfo versInfo = getVersionInfo();
      // A version change on the repository key drops the cached connection so the loads below read
      // the new version.
      if (getRepositoryKey().setVersionInfo(versInfo))
         clearRepositoryConnection();
      // Segments, composites, elements and messages are loaded on every call; groups only when a
      // message is given.
      loadSegments();
      loadComposites();
      loadElements();
      loadMessages();
      if (message != null)
         loadGroups("HGB", versInfo.getIntBodyVersion(), message, 2);
   }

   public Cache createSegmentCache(RepositoryKey versionKey)
   throws IOException {
      Cache hsb = createSimpleCache(versionKey, "HSB");
      // MST is added by hand so the artificial end segment has a dictionary entry in every
      // version.
      hsb.stuffSegment(HL7.MST, "Message End Segment");
      return hsb;
   }

   public Cache createCompositeCache(RepositoryKey versionKey)
   throws IOException {
      return createSimpleCache(versionKey, "HCB");
   }

   public Cache createElementCache(RepositoryKey versionKey)
   throws IOException {
      return createSimpleCache(versionKey, "HEB");
   }
   
   public Cache createMessageCache(RepositoryKey versionKey)
   throws IOException {
      // Messages and message names are read from HMB and HMH of the same internal version.
      String version = versionKey.getVersionInfo().getInternalVersion();
      return new Cache(this
                     , getRepositoryConnection()
                     , "HMB"
                     , version
                     , "HMH"
                     , version
                     , null);   
   }
   
   ////////////////////////////////////////////////////////////
   // Abstract implementations
   ////////////////////////////////////////////////////////////

   /**
    * Given a short message name, return a fully qualified message tag.
    * @see #decomposeTag(String)
    * @param tag  Message or partial message name.
    * @return "ACK", "MCF", "NUL" and "QRY" are returned unchanged. A
    * message/event name such as "ADT^A01" or "ADT_A01" is returned as
    * "ADT_A01". Anything else is prefixed with "MSG_".
    **/
   public String formatMessageTag(String tag) {
      // "If it looks like a duck, then it's a duck."
      if ("ACK".equals(tag)
       || "MCF".equals(tag)
       || "NUL".equals(tag)
       || "QRY".equals(tag)) {
         // These short names stay as they are, without MSG_.
         return tag;
      }
      // Only seven-character message/event forms are rewritten, e.g. ADT^A01 gives ADT_A01; a
      // three-letter name accepted by isMessageElement still gets MSG_.
      if (isMessageElement(tag, true) && tag.length() == 7)
         return tag.replace('^', '_');
      // Any other tag is marked with MSG_, e.g. XYZ gives MSG_XYZ, which decomposeTag strips
      // again.
      return "MSG_" + tag;
   }
   
   /**
    * Return the address within a message from a tag.
    * @see #formatMessageTag
    * @param tag  Qualified message tag.
    * @return The message name for a message tag, otherwise "/segment/"
    *   followed by two hex digits for each of up to four dotted positions.
    **/
   public String decomposeTag(String tag) {
      // Undoes formatMessageTag: MSG_XYZ gives XYZ.
      if (tag.startsWith("MSG_"))
         return tag.substring(4);
      
      // A tag without dots is either a message name, returned unchanged, or a segment, returned as
      // /PID for PID.
      int nDot = tag.indexOf('.');
      if (nDot == -1) {
         if (isMessageElement(tag, true))
            return tag;
         return "/" + tag;
      }
      
      StrBuilder sb = new StrBuilder();
      
      sb.append("/");
      sb.append(tag.substring(0, nDot));
      sb.append("/");
      // Each dotted position is read as a decimal integer and written as two hex digits, padded to
      // four positions; PID.3.1 gives /PID/03010000 and PID.11 gives /PID/0B000000.
      String[] tokens = Str.split(tag.substring(nDot + 1), '.');
      int i;
      for (i = 0; i < tokens.length; i++) {
         int error = Numbers.toInteger(tokens[i]);
         sb.append(Numbers.toString(error, 16, 2));
      }
      // More than four positions are all appended; fewer are filled with 00.
      for (; i < 4; i++) {
         sb.append("00");
      }
      return sb.toString();
   }
   
   public int[] decomposeTagToAddr(StrBuilder tag) {
      // HL7 tags are dotted, like those from createTag, so the shared dotted decoder applies.
      return decomposeDottedTagToAddr(tag);
   }
   
   public boolean isComposite(String entry) {
      // Anything that starts with A..Z looks like a composite.
      return entry != null && entry.length() > 0
      && entry.charAt(0) >= 'A'
      && entry.charAt(0) <= 'Z';
   }

   public String getMessageStartName() {
      return "MSH";
   }

   public String getMessageEndName() {
      // HL7 messages have no trailer segment of their own; their end is the artificial MST.
      return "";
   }
   
   ////////////////////////////////////////////////////////////
   // Abstract implementations
   ////////////////////////////////////////////////////////////
   
   public static Dialect sniff(UnoBuffer unoBuffer, Parser parser)
   throws IOException {
      int stop;
      // Leading blanks, tabs, line ends and NULs are skipped; stop ends at the first other
      // character.
      for (stop = 0; " \t\r\n\0".indexOf((char)unoBuffer.peekChar(stop)) >= 0; stop++) {
      }
      // Only input whose first segment is MSH, BHS or FHS is taken as HL7; otherwise null lets
      // another dialect try.
      if (unoBuffer.starts("MSH", stop)
       || unoBuffer.starts("BHS", stop)
       || unoBuffer.starts("FHS", stop)) {
         // Eight characters cover the segment name, the field separator at index 3 and up to four
         // encoding characters at indexes 4 to 7.
         char[] msh = new char[8];
         if (unoBuffer.peek(msh, stop) == -1) {
            throw new ConverterException("Premature EOF found in the initial segment in the input.");
         }
         // From here the parser splits segments the HL7 way, and the delimiters found are stored
         // in the parser's symbol table.
         parser.setSegmenter(new HL7Segmenter(parser.getEDI(), unoBuffer));
         Symbol symbol = parser.getSymbol();
         symbol.setElement(msh[3], 3);
         // Carriage return is taken as the segment terminator without looking at the input.
         symbol.setSegment('\r', 1);
         // An empty MSH.2, as in MSH||, gets the standard encoding characters ^~\&.
         if (msh[3] == msh[4]) {
            symbol.setComponent('^', 1);
            symbol.setRepeat('~', 1);
            symbol.setRelease('\\', 1);
            symbol.setTertiary('&', 1);
         }
         else {
			// stop is reused as the last index holding an encoding character, scanning from index
			// 4 until the field separator, a carriage return or the end of the eight characters.
			stop = 0;
			for (int i = 4; i < msh.length && msh[i] != msh[3] && msh[i] != '\r'; i++) {
				stop = i;
			}
            char composite = 4 <= stop ? msh[4] : '\uffff';
            char repeat = 5 <= stop ? msh[5] : '\uffff';
            char release = 6 <= stop ? msh[6] : '\uffff';
            char tertiary = 7 <= stop ? msh[7] : '\uffff';
            if (composite != '\uffff')
               symbol.setComponent(composite, 3);
            if (repeat != '\uffff')
               symbol.setRepeat(repeat, 3);
            if (release != '\uffff')
               symbol.setRelease(release, 3);
            if (tertiary != '\uffff')
               symbol.setTertiary(tertiary, 3);
         }
         // The new dialect gets the parser's EDI and no output writer.
         return new HL7(parser.getEDI(), null, parser);
      }
      return null;
   }
   
   public void forceDialect(UnoBuffer unoBuffer) {
      // Used when the dialect is chosen without sniffing: the standard HL7 delimiters and carriage
      // return are installed and the HL7 segmenter is attached to the buffer.
      getSymbol().setElement('|', 1);
      getSymbol().setComponent('^', 1);
      getSymbol().setRepeat('~', 1);
      getSymbol().setRelease('\\', 1);
      getSymbol().setTertiary('&', 1);
      getSymbol().setSegment('\r', 1);
      getParser().setSegmenter(new HL7Segmenter(getEDI(), unoBuffer));
   }
   
   /**
    * Dotted versions listed by getVersions and used by getMessages when no versions are given.
    */
   private static String[] m_bodyVersions = {
      "2.1",
      "2.2",
      "2.3",
      "2.3.1",
      "2.4",
      "2.5",
      "2.5.1",
      "2.6",
   };
   
   /**
    * Only the MSH, BHS and FHS segments are kept in memory.
    **/
   protected void memoryStore(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
      // m_current always follows the latest segment, including null, while only file, batch and
      // message headers are kept through the superclass.
      m_current = sg;
      if (sg == null)
         return;
      
      if (sg.name().equals("MSH")
       || sg.name().equals("BHS")
       || sg.name().equals("FHS")) {
         super.memoryStore(sg);
      }
   }

   public Bag getResource(String prefix, String version, String suffix, boolean mandatory)
   throws IOException {
      // The normal lookup is tried first; everything below only runs when it finds nothing.
      Bag bag = super.getResource(prefix, version, suffix, mandatory);
      if (bag != null)
         return bag;
      
      // Table names may be prefixed with 'H' (HL7) or 'U' (user)
      boolean table = prefix.charAt(1) == 'T';
      // For table resources, whose prefix has T as second character, a leading H in the suffix
      // asks for HL7 tables only and a leading U for user tables only; that letter is removed
      // before lookup. The prefix therefore needs at least two characters and a table suffix at
      // least one.
      boolean hl7 = table && suffix != null && suffix.charAt(0) == 'H';
      boolean user = table && suffix != null && suffix.charAt(0) == 'U';
      if (hl7 || user)
         suffix = suffix.substring(1);
      
      // HL7 fudge - if table 0076 is asked for, return the messages
      if (hl7 && "0076".equals(suffix))
         return super.getResource("HMB", version, null, mandatory);

      // Tables are tried as HTH unless a user table was asked for, then HTU unless an HL7 table
      // was asked for, then HTB; the first bag found is returned.
      if (table) {
         if (user == false) {
            // The HL7 table
            bag = super.getResource("HTH", version, suffix, false);
         }
         if (bag == null && hl7 == false) {
            // The user table
            bag = super.getResource("HTU", version, suffix, false);
         }
         if (bag == null) {
            bag = super.getResource("HTB", version, suffix, false);
         }
         if (bag != null) {
            return bag;
         }
      }
      // A version-specific miss retries the original prefix under ALL, passing the caller's
      // mandatory flag.
      if ("ALL".equals(version) == false) {
         // Fall back to the version independent resource
         return super.getResource(prefix, "ALL", suffix, mandatory);
      }
      // When the version is already ALL, the same lookup is simply repeated with the original
      // arguments.
      return super.getResource(prefix, version, suffix, mandatory);
   }

   protected String specialHandling(com.ellefen.xmlconverter.adapter.edi.Segment sg, Address address, Runtype rt, String raw)
   throws IOException {
      // The challenge text is computed by HL7Helper against the current repository connection.
      if (rt.code().equals("00939")) {
         // Table 939 = value is challenge string
         return HL7Helper.getInstance().doChallengeImpl(raw, getRepositoryConnection());
      }
      // Null tells the caller no special handling applied to this value.
      return null;
   }
   /**
    * Translate from the HL7 internal data types (lower case) to the HL7
    * external data types (upper case)
    * @see #translateExternalToInternalType
    **/
   public String translateInternalToExternalType(String inside) {
      // Translate from a HL7's lower-case internal names to its upper-case
      // external names.
      if ("a".equals(inside))
         return "AD";
      if ("i".equals(inside))
         return "IS";
      if ("n".equals(inside))
         return "NM";
      if ("s".equals(inside))
         return "ST";
      return super.translateInternalToExternalType(inside);
   }

   /**
    * Translate from the HL7 external data types (upper case) to the HL7
    * internal data types (lower case)
    * @see #translateInternalToExternalType
    **/
   public String translateExternalToInternalType(String outside) {
      // Only AD is mapped back in this class; other external names go to the superclass.
      if ("AD".equals(outside))
         return "a";
      return super.translateExternalToInternalType(outside);
   }
   
   public DataTypeImpl[] getDataTypes() {
      // The HL7 data types come from the HL7DataType enumeration.
      return HL7DataType.values();
   }

   public String getVersions() {
      StrBuilder sb = new StrBuilder();
      // Joins the listed versions with commas: 2.1,2.2,2.3,2.3.1,2.4,2.5,2.5.1,2.6.
      for (int v = 0; v < m_bodyVersions.length; v++) {
         if (v > 0)
            sb.append(',');
         sb.append(m_bodyVersions[v]);
      }
      return sb.toString();
   }
   
   public String getMessages(String versions) {
      String[] vs;
      // Versions are given comma-separated in dotted form; null means every listed version.
      if (versions == null)
         vs = m_bodyVersions;
      else
         vs = versions.split(",");
      StrBuilder sb = new StrBuilder();
      try {
         // A fresh instance is used only for getResource, so this dialect's own state is not
         // touched.
         HL7 hl7 = new HL7();
         for (int vn = 0; vn < vs.length; vn++) {
            // Dots are removed to form the internal version, e.g. 2.5.1 looks up HMH for 251; a
            // missing table adds nothing.
            Bag ms = hl7.getResource("HMH", vs[vn].replaceAll("\\.", ""), null, false);
            if (ms != null) {
               // Keys are sorted, and keys ending in * are skipped.
               Iterator<String> t = new TreeSet<String>(ms.keySet()).iterator();
               while (t.hasNext()) {
                  String k = t.next();
                  if (k.charAt(k.length() - 1) == '*')
                     continue;
                  String v = ms.get(k);
                  // Each entry becomes one line of version=key=name, lines joined by newlines,
                  // e.g. 2.5=ADT_A01=name.
                  if (sb.length() > 0)
                     sb.append('\n');
                  sb.append(vs[vn]);
                  sb.append('=');
                  sb.append(k);
                  sb.append('=');
                  sb.append(v);
               }
            }
         }
      }
      catch (IOException ioe) {}
      return sb.toString();
   }
   
   public static String getSchema(String xsd, String xquery, String sef, int flags, String version, String message)
   throws IOException {
      // A new EDI is set up for HL7 with the requested version and message, plus the user SEF when
      // one is given.
      EDI edi = new EDI();
      edi.setAdapterParam("dialect", "HL7");
      edi.setAdapterParam("version", version);
      edi.setAdapterParam("message", message);
      if (sef != null &&  sef.length() > 0)
         edi.setAdapterParam("user", sef);
      edi.updateParams();
      
      Flags f;
      try {
         // Flag errors are returned as the method's result instead of being thrown.
         f = new Flags(edi);
         f.setFlagsFromStylus(flags);
      }
      catch (Exception e) {
         // NO_TRANSLATE
         return e.getMessage();
      }
      OutputStream xo = null;
      OutputStream qo = null;
      XWriter xw = null;
      Writer qw = null;
      try {
         // Only non-empty paths get an output stream; the generators receive null for an output
         // not requested.
         if (xsd != null && xsd.length() > 0) {
            xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(), null);
            xw = new XWriter2Text(xo, "UTF-8");
         }
         if (xquery != null && xquery.length() > 0) {
            qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
            qw = new OutputStreamWriter(qo, "UTF-8");
         }
         
         // The dialect chosen by the flags does the generation; any exception is returned as its
         // message.
         f.getDialect().callGenerators(xw, qw, null, null, f);
      }
      catch (Exception e) {
         // NO_TRANSLATE
         return e.getMessage();
      }
      finally {
         // Each stream is flushed and closed even after a failure, ignoring errors there, so a
         // partly written file is still closed.
         if (xo != null) {
            try {
               xo.flush();
            }
            catch (IOException ioe) {}
            try {
               xo.close();
            }
            catch (IOException ioe) {}
         }
         if (qo != null) {
            try {
               // The query writer is flushed first so its buffered text reaches the stream before
               // it closes.
               if (qw != null) qw.flush();
               qo.flush();
            }
            catch (IOException ioe) {}
            try {
               qo.close();
            }
            catch (IOException ioe) {}
         }
      }
      // An empty string means success; any other result is an error message.
      return "";
   }
      
   protected void autofill(com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
   throws IOException {
      // With coded-element expansion set to n, no segment is touched.
      if (m_edi.getExpandCodedElements() == 'n') {
         return;
      }

      // Nothing happens without a structure or when it flags no coded elements.
      Tree3 t3 = ((HL7Segment)sg).structure();
      if (t3 == null || t3.hasCE() == false)
         return;
      for (int pos = 1; pos <= t3.size(); pos++) {
         Runtype rt = t3.get(pos);
         // A ce() other than - marks the whole field as coded; otherwise each of its components is
         // checked for coded content.
         if (rt.ce() != '-') {
            // Indicates in the structure that this is a coded element
            // that we want automatically filled out.
            autofillCE((HL7Segment)sg, rt, pos, 0);
         }
         else {
            for (int sub = 1; sub <= t3.size(pos); sub++) {
               rt = t3.get(pos, sub);
               if (rt.ce() != '-') {
                  autofillCE((HL7Segment)sg, rt, pos, sub);
               }
            }
         }
      }
   }
   
   private void autofillCE(HL7Segment sg, Runtype rt, int pos, int sub)
   throws IOException {
      // Every repetition of the field is processed separately.
      int repeat = ((StandardTokenTree)sg.getTokenTree()).repeat(pos);
      for (int rep = 1; rep <= repeat; rep++) {
         // Addresses are (position, component, subcomponent, repetition): for a field, components
         // 1 to 6; for a coded component, its subcomponents 1 to 6. Example: pos 5, sub 2 gives a1
         // as 5.2.1.
         StandardAddress a1 = new StandardAddress(pos, sub == 0 ? 1 : sub, sub == 0 ? 0 : 1, rep);
         StandardAddress a2 = new StandardAddress(pos, sub == 0 ? 2 : sub, sub == 0 ? 0 : 2, rep);
         StandardAddress a3 = new StandardAddress(pos, sub == 0 ? 3 : sub, sub == 0 ? 0 : 3, rep);
         StandardAddress a4 = new StandardAddress(pos, sub == 0 ? 4 : sub, sub == 0 ? 0 : 4, rep);
         StandardAddress a5 = new StandardAddress(pos, sub == 0 ? 5 : sub, sub == 0 ? 0 : 5, rep);
         StandardAddress a6 = new StandardAddress(pos, sub == 0 ? 6 : sub, sub == 0 ? 0 : 6, rep);
         StandardAddress a7 = null;
         StandardAddress a8 = null;
         String id1 = sg.getTokenValue(a1);
         boolean dug = false;
         // When the first part is absent the code may sit directly in the field or component; dug
         // records this so that value is moved into part 1 below.
         if (id1 == null) {
            // The code may be held without any components
            id1 = sg.getTokenValue(new StandardAddress(pos, sub, 0, rep));
            dug = true;
         }
         String tx1 = sg.getTokenValue(a2);
         String cs1 = sg.getTokenValue(a3);
         String id2 = sg.getTokenValue(a4);
         String tx2 = sg.getTokenValue(a5);
         String cs2 = sg.getTokenValue(a6);
         String vs1 = null;
         String vs2 = null;
         // Types N and W also carry the two coding-system versions in parts 7 and 8; otherwise a7,
         // a8, vs1 and vs2 stay null.
         boolean useVsn = rt.ce() == 'N' || rt.ce() == 'W';
         if (useVsn) {
            a7 = new StandardAddress(pos, sub == 0 ? 7 : sub, sub == 0 ? 0 : 7, rep);
            a8 = new StandardAddress(pos, sub == 0 ? 8 : sub, sub == 0 ? 0 : 8, rep);
            vs1 = sg.getTokenValue(a7);
            vs2 = sg.getTokenValue(a8);
         }
         
         // Work is done only if any part has a non-empty value, so empty coded elements are never
         // filled.
         if ((id1 != null && id1.length() != 0)
          || (tx1 != null && tx1.length() != 0)
          || (cs1 != null && cs1.length() != 0)
          || (vs1 != null && vs1.length() != 0)
          || (id2 != null && id2.length() != 0)
          || (tx2 != null && tx2.length() != 0)
          || (cs2 != null && cs2.length() != 0)
          || (vs2 != null && vs2.length() != 0)
         ) {
            // Something's there
            String table = rt.table();
            if (table != null) {
               // A numeric table becomes HL7 plus the number, e.g. 0001 gives HL70001; otherwise
               // the first character is replaced, so H0001 also gives HL70001.
               char c = table.charAt(0);
               if (c >= '0' && c <= '9')
                  table = "HL7" + table;
               else
                  table = "HL7" + table.substring(1);
            }
            // Only the first code gets the table as its coding system, and only when none is
            // given.
            if (id1 != null && id1.length() > 0) {
               if (table != null && (cs1 == null || cs1.length() == 0))
                  cs1 = table;
               // An HL7 coding system with no version gets the current version, converted to
               // dotted form when it has no dot.
               if (useVsn
                && (vs1 == null || vs1.length() == 0)
                && cs1 != null
                && cs1.startsWith("HL7")) {
                  vs1 = getVersionInfo().getInternalVersion();
                  if (vs1 != null && vs1.indexOf('.') == -1)
                     vs1 = getVersionInfo().intToExt(vs1);
               }
            }
            if (id2 != null && id2.length() > 0) {
               if (useVsn
                && (vs2 == null || vs2.length() == 0)
                && cs2 != null
                && cs2.startsWith("HL7")) {
                  vs2 = getVersionInfo().getInternalVersion();
                  if (vs2 != null && vs2.indexOf('.') == -1)
                     vs2 = getVersionInfo().intToExt(vs2);
               }
            }
            
            // Text is looked up from the coding system and code; with expansion set to y a
            // looked-up text that differs from the given one, ignoring case, is reported as error
            // 68.
            char cexpand = m_edi.getExpandCodedElements();
            if (tx1 == null || tx1.length() == 0 || cexpand != 'n') {
               StandardContext context = new StandardContext(sg, a1);
               String t = null;
               if (id1 != null && id1.length() > 0 && cs1 != null && cs1.length() > 0) {
                  t = tableCE(cs1, id1, vs1, cs1, context);
               }
               if (cexpand == 'y' && notCloseEnough(t, tx1)) {
                  context = new StandardContext(sg, a2);
                  m_edi.error(68, context, table, t, id1, tx1);
               }
               // The table text replaces the given text unless it is empty or matches ignoring
               // case.
               if (t != null && t.length() > 0 && t.equalsIgnoreCase(tx1) == false) {
                  tx1 = t;
               }
            }

            if (tx2 == null || tx2.length() == 0 || cexpand != 'n') {
               StandardContext context = new StandardContext(sg, a4);
               String t = null;
               if (id2 != null && id2.length() > 0 && cs2 != null && cs2.length() > 0) {
                  t = tableCE(cs2, id2, vs2, cs2, context);
               }
               if (cexpand == 'y' && notCloseEnough(t, tx2)) {
                  context = new StandardContext(sg, a5);
                  m_edi.error(68, context, table, t, id2, tx2);
               }
               if (t != null && t.length() > 0 && t.equalsIgnoreCase(tx2) == false) {
                  tx2 = t;
               }
            }
            
            // When the code came from the whole field or component, that value is cleared first so
            // it ends up only in part 1.
            if (id1 != null && dug)
               sg.setTokenValue(new StandardAddress(pos, sub, rep), null);
            // Part 1 is written even if null; the other parts are written only when they hold a
            // value, so no null address is used.
            sg.setTokenValue(a1, id1);
            if (tx1 != null)
               sg.setTokenValue(a2, tx1);
            if (cs1 != null)
               sg.setTokenValue(a3, cs1);
            if (id2 != null)
               sg.setTokenValue(a4, id2);
            if (tx2 != null)
               sg.setTokenValue(a5, tx2);
            if (cs2 != null)
               sg.setTokenValue(a6, cs2);
            if (vs1 != null)
               sg.setTokenValue(a7, vs1);
            if (vs2 != null)
               sg.setTokenValue(a8, vs2);
         }
      }
   }
   
   /**
    * Returns true if both strings are present and they are not identical
    **/
   private static boolean notCloseEnough(String one, String two) {
      // Empty or null values and case-only differences never count as a mismatch.
      return one != null && one.length() > 0
          && two != null && two.length() > 0
          && one.equalsIgnoreCase(two) == false;
   }
   
   /**
    * Returns the text for a code from an HL7 table, or from the user table of the same number when
    * no such HL7 table exists; the code must be seven characters starting with HL7, e.g. HL70001.
    */
   private String tableCE(String code, String raw, String version, String table, EDIContext context)
   throws IOException {
      // code = "HL7nnnn"
      if (AdapterHelpers.isEmpty(code) || code.length() != 7 || code.startsWith("HL7") == false)
         return null;
         
      // Find the desired version of HL7
      if (version == null) {
         // Without a given version the current internal version is used; with one, it is converted
         // from dotted form first.
         version = getVersionInfo().getInternalVersion();
         if (AdapterHelpers.isEmpty(version)) {
            return null;
         }
      }
      else {
         version = getVersionInfo().extToInt(version);
      }
      
      // The lookups may use the repository of a different version
      RepositoryConnection repoConn = getRepositoryConnection(version);
      // The table number after HL7 is looked up as H plus the number, e.g. H0001, then as U0001.
      Object o = HL7Helper.getInstance().decodeValue('H'
            + code.substring(3)
            , raw
            , repoConn);
      if (o == Bag.NO_TABLE_STRING) {
         // No such HL7 table, so try a user defined table
         o = HL7Helper.getInstance().decodeValue('U'
               + code.substring(3)
               , raw
               , repoConn);
      }
      // Only a string result is text; a null result is reported as error 8 when code list checking
      // is on.
      if (o instanceof String)
         return (String)o;
      if (o == null
      && m_edi.getCheckCodelist()) {
         m_edi.error(8
               , context
               , raw
               , code
               , null
               , null
               , table);
      }
      return null;
   }
   
   /**
    * Return a RepositoryConnection for the named version.
    **/
   private RepositoryConnection getRepositoryConnection(String version) {
      // The current connection is reused for the current version; otherwise one is taken from the
      // shared cache with a key for the other version.
      if (version.equals(getVersionInfo().getInternalVersion()))
         return getRepositoryConnection();
      HL7Version v = new HL7Version();
      v.setInternalVersion(version);
      
      RepositoryKey key = new RepositoryKey(getName(), m_edi.getExtender());
      key.setVersionInfo(v);
      return RepositoryConnectionCache.getRepositoryConnection(key, this);
   }
   
   public void writeResponse(EDITestListener listener, XWriter xw)
   throws Exception {
      // Nothing to write for HL7
   }
   
   public void emitSample(XWriter xw, Flags flags)
   throws Exception {
      Sample sample = new Sample(xw, this, flags);
      sample.emitOpen(getName());

      // Use the default HL7 delimiters if none are known yet
      if (getSymbol().peekSegment() == '\uffff') {
         getSymbol().setSegment('\r', 1);
         getSymbol().setElement('|', 1);
         getSymbol().setComponent('^', 1);
         getSymbol().setRepeat('~', 1);
         getSymbol().setRelease('\\', 1);
         getSymbol().setTertiary('&', 1);
      }
      
      // NUL as escape character means only characters unfit for output are escaped; sep4
      // concatenates the four encoding characters.
      String sep1 = c2s(getSymbol().charElement(), '\0');
      String sep4 = c2s(getSymbol().charComponent(), '\0')
                  + c2s(getSymbol().charRepeat(), '\0')
                  + c2s(getSymbol().charRelease(), '\0')
                  + c2s(getSymbol().charTertiary(), '\0');
      
      if (flags.wrapInterchanges()) {
         sample.emitOpen("INTERCHANGE");
      }
      // FHS is written when either wrapper is on, so groups always sit inside a file header.
      if (flags.wrapGroups() || flags.wrapInterchanges()) {
         sample.startSegment("FHS");
         sample.emitElement(1, 0, 0, sep1);
         sample.emitElement(2, 0, 0, sep4);
         sample.endSegment();
      }
      if (flags.wrapGroups()) {
         sample.emitOpen("GROUP");
         sample.startSegment("BHS");
         sample.emitElement(1, 0, 0, sep1);
         sample.emitElement(2, 0, 0, sep4);
         sample.endSegment();
      }

      // The first requested message is split into its type and event, e.g. ADT_A01 gives ADT and
      // A01; a three-letter message has no event.
      String message = flags.getMessageSequence()[0].getMessage();
      String type = message.substring(0, 3);
      String eventer = null;
      if (message.length() > 3) {
         eventer = message.substring(4);
      }
      
      // Short message names are emitted without an event.
      // "If it looks like a duck, call it a duck"
      if (type.equals("ACK")
       || type.equals("MCF")
       || type.equals("NUL")) {
         sample.emitOpen(type);
      }
      else {
         sample.emitOpen(message);
      }
      
      sample.startSegment("MSH");
      sample.emitElement(1, 0, 0, sep1);
      sample.emitElement(2, 0, 0, sep4);
      // Whether MSH.3 has a first component decides if the sender and receiver fields are written
      // as plain values or as composites.
      if (sample.elementExists(3, 1) == false) {
         sample.emitElement(3, 0, 0, "ASENDER");         
         sample.emitElement(4, 0, 0, "ISENDER");         
         sample.emitElement(5, 0, 0, "ARECEIVER");         
         sample.emitElement(6, 0, 0, "IRECEIVER");         
      }
      else {
         sample.emitOpenComposite(3, 0, 0);
         sample.emitElement(3, 1, 0, "ASENDER");         
         sample.emitClose();
         sample.emitOpenComposite(4, 0, 0);
         sample.emitElement(4, 1, 0, "ISENDER");         
         sample.emitClose();
         sample.emitOpenComposite(5, 0, 0);
         sample.emitElement(5, 1, 0, "ARECEIVER");         
         sample.emitClose();
         sample.emitOpenComposite(6, 0, 0);
         sample.emitElement(6, 1, 0, "IRECEIVER");         
         sample.emitClose();
      }
      // MSH.7 holds the date and time, as an XQuery expression for XQuery output or a random value
      // otherwise.
      if (sample.elementExists(7, 1) == false) {
         // MSH.7 is a simple TS
         sample.emitElement(7, 0, 0,
               flags.isXQuery()
               ? "{ concat(local:thisDate(8), local:thisTime()) }"
               : Sample.randomDate(8)[0] + Sample.randomTime(4)[0]);
      }
      else {
         // MSH.7 is a complex TS
         sample.emitOpenComposite(7, 0, 0);
         sample.emitElement(7, 1, 0,
               flags.isXQuery()
               ? "{ concat(local:thisDate(8), local:thisTime()) }"
               : Sample.randomDate(8)[0] + Sample.randomTime(4)[0]);
         sample.emitClose();
      }
      sample.emitOpenComposite(9, 0, 0);
      sample.emitElement(9, 1, 0, type);
      // Without an event, the type is repeated as MSH.9.2.
      sample.emitElement(9, 2, 0, eventer == null ? type : eventer);
      if (sample.elementExists(9, 3)) {
         String structure = null;
         String s = message;
         try {
            Bag b = null;
            // If an event was specified, dig into table 0354 for the structure code.
            if (eventer != null)
               b = Repository.getVersionedTable("HTH-"
                    + flags.getInternalVersion()
                    + "-0354");
            // An exact message key in table 0354 of the chosen version is the structure; otherwise
            // the first entry whose key starts with the type and whose value contains the event is
            // used.
            if (b != null && b.containsKey(s)) {
               structure = s;
            }
            if (b != null && structure == null) {
               for (Map.Entry<String, Object> me : b.entrySet()) {
                  String eleft = me.getKey().substring(0, 3);
                  if (eleft.equals(type) == false)
                     continue;
                  String eright = (String)me.getValue();
                  if (eright.indexOf(eventer) == -1)
                     continue;
                  structure = me.getKey();
                  break;
               }
            }
            // The HTF-ALL table is tried next, and the message name is the last resort.
            if (structure == null) {
               // Fall back to the version independent structure table
               b = Repository.getVersionedTable("HTF-ALL");
               structure = b.get(s);
            }
            if (structure == null)
               structure = s;
         }
         catch (IOException ioe) {
            throw new ConverterException(ioe);
         }
         // MSH.9.3 is skipped only when the event and structure both equal the type.
         if (type.equals(eventer) == false
          || type.equals(structure) == false) {
            sample.emitElement(9, 3, 0, structure);
         }
      }
      sample.emitClose();
      sample.emitElement(10, 0, 0, "ICONTROL");
      // MSH.11 and MSH.12 are written as plain fields or as first components, depending on whether
      // the dictionary defines a first component.
      if (sample.getRuntype(11, 1, 0) == null) {
         sample.emitElement(11, 0, 0, "D");
      }
      else {
         sample.emitOpenComposite(11, 0, 0);
         sample.emitElement(11, 1, 0, "D");         
         sample.emitClose();
      }
      if (sample.getRuntype(12, 1, 0) == null) {
         sample.emitElement(12, 0, 0, flags.getExternalVersion());
      }
      else {
         sample.emitOpenComposite(12, 0, 0);
         sample.emitElement(12, 1, 0, flags.getExternalVersion());         
         sample.emitClose();
      }
      sample.endSegment();
      // The message body is emitted after the MSH.
      sample.emitBody(1, 0);

      // Closes the message element before the BTS and FTS trailers are written.
      sample.emitClose();
      if (flags.wrapGroups()) {
         sample.startAndEndSegment("BTS");
         sample.emitClose();
      }
      if (flags.wrapGroups() || flags.wrapInterchanges()) {
         sample.startAndEndSegment("FTS");
      }
      if (flags.wrapInterchanges()) {
         sample.emitClose();
      }
      
      // Closes the element opened with the dialect name at the start.
      sample.emitClose();
   }
   
   public String[] randomValue(Runtype rt) {
      // Lengths over 50 are capped at 50 unless the minimum is larger: maximum 80 and minimum 10
      // give 50, minimum 60 gives 60.
      int scale = rt.maximum();
      if (scale > 50)
         scale = Math.max(rt.minimum(), 50);
      // The first letter of the internal type chooses the generator; each result pairs the EDI
      // value with its XML form.
      switch (rt.type().charAt(0)) {
         case 'd':
            return Sample.randomDate(rt.minimum());
         case 'f':
            return Sample.randomString(rt.minimum(), scale, false, true);
         // Types i, h and g give an empty value with a null second entry.
         case 'i':
            return new String[] { "", null };
         case 'n':
            return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), true);
         case 's':
            return Sample.randomString(rt.minimum(), scale, true, true);
         case 't':
            return Sample.randomTime(rt.minimum());
         // m joins an 8-digit date and a 6-digit time, and its second form puts T between them.
         case 'm':
            String[] d = Sample.randomDate(8);
            String[] t = Sample.randomTime(6);
            return new String[] { d[0] + t[0], d[1] + "T" + t[1] };
         case 'q':
            return Sample.randomNumber(1, 4, 0, false);
         case 'w':
            return Sample.randomString(rt.minimum(), scale, false, true);
         case 'p':
            return Sample.randomPhone();
         case 'h':
            return new String[] { "", null };
         case 'g':
            return new String[] { "", null };
      }
      // Any other type letter is an internal error naming the type and runtype code.
      throw new InternalConverterError("Unknown " + getName() 
            + " datatype \"" + rt.type()
            + "\" in " + rt.code());
   }

   public String createTag(String parentTag, int pos) {
      // Child tags add a dot and the decimal position, e.g. PID and 3 give PID.3, the dotted form
      // decomposeTag reads.
      return parentTag + '.' + Numbers.toString(pos, 10, 0);
   }
   
   public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, int segNum)
   throws ConverterException {
      // All HL7 segments, including the artificial MST, are HL7Segment instances.
      return new HL7Segment(this, name, segNum);
   }
   
   public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder buffer, int segNum, int lineNum)
   throws ConverterException {
      return new HL7Segment(this, name, buffer, segNum, lineNum);
   }

   public VersionInfo createVersionInfo() {
      // This is why the HL7Version casts elsewhere in the class hold.
      return new HL7Version();
   }
   
   public HL7Helper getDialectHelper() {
      return HL7Helper.getInstance();
   }

   protected Tokenizer createEDITokenizer(EDI edi) {
      return new HL7Tokenizer(edi, this);
   }

   private static String[] INTERCHANGE_SEGS = { "FHS", "FTS" };
   private static String[] GROUP_SEGS = { "BHS", "BTS" };

   public int getSegmentLevel(String name) {
      // FHS and FTS are at interchange level, BHS and BTS at group level, and every other name,
      // MST included, at message level.
      if (isOneOf(name, INTERCHANGE_SEGS)) {
         return INTERCHANGE_LEVEL;
      } else if (isOneOf(name, GROUP_SEGS)) {
         return GROUP_LEVEL;
      } else {
         return MESSAGE_LEVEL;
      }
   }

   private static String[] HEADER_SEGS = { "MSH", "FHS", "BHS" };
   private static String[] TRAILER_SEGS = { "FTS", "BTS" };

   public int getSegmentType(String name) {
      // MSH, FHS and BHS are headers, FTS and BTS trailers, MST a phantom, and anything else data.
      if (isOneOf(name, HEADER_SEGS)) {
         return HEADER_TYPE;
      } else if (isOneOf(name, TRAILER_SEGS)) {
         return TRAILER_TYPE;
      } else if (MST.equals(name)) {
         return PHANTOM_TYPE;
      } else {
         return DATA_TYPE;
      }
   }
}
