package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.SegmenterBase;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Splits CARGO input into segments, returned as SegWrapper objects.
 */
public class CargoSegmenter extends SegmenterBase {
   /** Number of lines we've processed (to improve error reporting) */
   private int m_lineNum = 1;
   
   /** The number of the last segment, saved so we can add 1 for splitted segments */
   private int m_lastSegNum;
   
   /** The segment number of the NAX segment */
   private int m_naxSegNum;
   
   /** The name of the NAX segment */
   private String m_naxSegName;

   /** A one line segment split from an existing segment */
   private SegWrapper m_splitSegment;

   /** The dialect cast to a CARGO object */
   private CARGO m_cargo;

   /** Counts the numeric segments: the first numeric segment is the POL, later ones are CDX. */
   private int m_numericSegmentCounter;
   
   private static final String EMT_PREFIX = "@NNNN";
   private static final String SLASH = "/";
   private static final String SPH = "SPH/";
   private static final String ORIGIN = ".";
   
   public CargoSegmenter(EDI edi, UnoBuffer buffer) {
      m_edi = edi;
      m_inBuffer = buffer;
   }

   /**
    * Not used for CARGO.
    */
   public int getEatenEolLately() {
      return -1;
   }

   /**
    * Returns next segment.
    */
   public SegWrapper getSegment(int segNum) throws IOException {
      initContext(segNum);
      m_edi.setContextProvider(this);  // sets up error reporting

      try {
         
         // Saved before any early return so splitSegment can number a split-off segment one past
         // the segment just handed out.
         m_lastSegNum = m_currSegnum; 
         
         // If there was a whole segment split off from another segment, return it.
         if (m_splitSegment != null) {
            // A pending split segment is returned without reading input, so it keeps the number
            // and line that splitSegment gave it.
            SegWrapper temp = m_splitSegment;
            m_splitSegment = null;
            return temp;
         }
         
         // If there's no more data, return null
         if (m_inBuffer.peekChar(0) == -1) {
            return null;
         }
   
         // Collects the segment text
         StrBuilder sb = new StrBuilder();
         
         // The segment name is determined from the upcoming data
         m_currSegname = getSegName(m_currSegnum);
         SegWrapper segHolder = new SegWrapper(m_edi, sb, m_currSegname, m_currSegnum);
         segHolder.setLineNum(m_lineNum);
   
         // Walk through the data and determine what string of characters belongs to the current segment
         m_inLoc = 0;
         int c;
         while ((c = m_inBuffer.peekChar(m_inLoc)) != -1) {
   
            // While the message type is still unknown, a line of three characters, or one of the form XXX/n...,
            // ends at its EOL.
            if ((m_dialect != null) && (m_dialect.getMessageType() == null) &&
            	    ((sb.length() == 3) || ((sb.length() > 4) && (sb.charAt(3) == '/') && (sb.charAt(4) >= '1') && (sb.charAt(4) <= '9'))) &&
            	    CARGO.isEOL(m_inBuffer, m_inLoc) ){
               // Outside RAW segments the EOL itself is never copied into the segment; skipping it
               // here and breaking leaves m_inLoc just past the line break, so consume() removes
               // the EOL along with the text.
               m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc);
               m_lineNum++;
               break;
            }
            
            // A raw segment spans lines; it ends only at an EOL followed by '@NNNN' (a new message) or at the end of the data.
            else if ("RAW".equals(m_currSegname)) {
               if (CARGO.isEOL(m_inBuffer, m_inLoc)) {
	               // A RAW segment ends at an EOL only when '@NNNN' or the end of the data
	               // follows; any other EOL is kept as CRLF and the segment continues onto the
	               // next line.
	               if (CARGO.isEOLFollowedBy(m_inBuffer, EMT_PREFIX, m_inLoc) || (m_inBuffer.peekChar(CARGO.skipEOL(m_inBuffer, m_inLoc)) == -1)) {
	               	  m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc);
		               m_lineNum++;
		               break;
	               }
	               // Otherwise keep the line break in the segment
	               else {
	                  sb.append("\r\n");
	                  // The minus one offsets the m_inLoc++ at the bottom of the loop, so the next
	                  // pass starts on the first character after the line break.
	                  m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc) - 1;
	                  m_lineNum++;
	               }
               }
               else {
               	  sb.append((char)c);
               }
            }
            
            // An EOL followed by '/' continues the segment
	        else if (CARGO.isEOLFollowedBy(m_inBuffer, SLASH, m_inLoc)) {
	        	// If this is the NAX segment, it needs to become a separate (pending) segment
	            if (isNAX(m_inLoc)) {
	               // The NAX line is not copied here; this segment ends at the EOL, and the next
	               // call to getSegName names the following segment NAX because its number now
	               // equals m_naxSegNum.
	               splitNAX(m_inLoc, m_currSegnum);
	               m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc);
	               m_lineNum++;
	               break;
	            }
	            else {
	            	// eol and '/' are copied; the loop increment steps past the '/'
	               sb.append("\r\n").append(SLASH);
	               m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc);
	               m_lineNum++;
	            }
	        }

	        // Check if the segment is a WBD_FAI/WBD_FAS followed by the SPH.  The SPH line belongs to the WBD_FAI/WBD_FAS
	        // record and should not be split.
	        else if ((m_cargo != null) && 
	        		  ("WBD_FAI".equals(m_currSegname) || "WBD_FAS".equals(m_currSegname)) && 
	                  CARGO.isEOLFollowedBy(m_inBuffer, SPH, m_inLoc)) {
	           sb.append("\r\n").append(SPH);	// eol + SPH copied into the segment
	           // The minus one offsets the loop increment, so scanning resumes just past the
	           // copied 'SPH/' text.
	           m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc) + SPH.length() - 1;
	           m_lineNum++;
	        } 
	        
	        // In the first segment, a line starting with ORIGIN ('.') belongs to the segment and should not be split.
	        else if ((m_currSegnum == 1) && 
	                  CARGO.isEOLFollowedBy(m_inBuffer, ORIGIN, m_inLoc)) {
	           sb.append("\r\n").append(ORIGIN);	// eol + ORIGIN copied; the loop increment steps past the '.'
	           m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc);
	           m_lineNum++;
	        } 
	        
            else {
               if (CARGO.isEOL(m_inBuffer, m_inLoc)) {
                  m_inLoc = CARGO.skipEOL(m_inBuffer, m_inLoc);
                  m_lineNum++;
                  break;
               }
               else {
                  sb.append((char)c);
               }
            }
            m_inLoc++;
         }
         
         // Only now is the input removed; everything before this point only peeks, so getSegName
         // can look at the same characters the loop then copies.
         m_inBuffer.consume(m_inLoc);
   
         return segHolder;
      }
      finally {
         // Runs on every exit path, including the early returns and exceptions, so error reporting
         // never keeps pointing at this segmenter.
         m_edi.resetContextProvider();
      }
   }

   /**
    * Determines if the next line is a "NAX" segment:
    *    - The message prefix is either FAI or FAS
    *    - The first three characters after the EOL and '/' are A-Z or 0-9
    *    - The next character is a /
    * @return
    */
   private boolean isNAX(int inLoc) throws IOException {
   
      // NAX lines are only recognised in FAI and FAS messages; for example "\r\n/ABC/" matches,
      // while "\r\n/AB/" does not.
      if ((m_cargo != null) && ("FAI".equals(m_cargo.getMessagePrefix()) || ("FAS".equals(m_cargo.getMessagePrefix())))) {
      
         // Skip the EOL and the '/'
         inLoc = CARGO.skipEOL(m_inBuffer, inLoc) + 1;

         // Each character needs to be A-Z or 0-9 and then a /
         if ((m_inBuffer.peekChar(inLoc + 3) == '/') &&
              isM(m_inBuffer.peekChar(inLoc)) &&
              isM(m_inBuffer.peekChar(inLoc+1)) &&
              isM(m_inBuffer.peekChar(inLoc+2))) {
      
             return true;
         }
      }
   
      return false;
   }


   /**
    * Returns true if the character is A-Z or 0-9
    * @param c The character.
    * @return
    */
   private boolean isM(int c) {
   
      if ((c >= '0') && (c <= '9')) {
         return true;
      }
      if ((c >= 'A') && (c <= 'Z')) {
         return true;
      }
   
      return false;
   }


   /**
    * Records that the next segment is the NAX segment.
    */
   private void splitNAX(int inLoc, int segNum) {
   
      // Only one NAX segment is pending at a time; a later NAX overwrites the earlier number.
      m_naxSegNum = segNum+1;
      m_naxSegName = "NAX";
   }
   
   
   @Override
   public void setDialect(Dialect dialect) {
   
      super.setDialect(dialect);
      // super.setDialect runs first, so m_dialect is set even when this throws.
      if (!(dialect instanceof CARGO)) {
         throw new RuntimeException("Cargo segmenter called for dialect " + dialect.getName());
      }
      m_cargo = (CARGO)dialect;
   }
   
   
   /* (non-Javadoc)
    * @see com.ellefen.xmlconverter.adapter.edi.Segmenter#splitSegment(java.lang.String, com.ellefen.xmlconverter.utilities.StrBuilder)
    */
   @Override
   public void splitSegment(String splitName, StrBuilder buffer) throws ConverterException {
      try {
         // Create a new segment from the split-off buffer and hold it for the next call.
         m_splitSegment = new SegWrapper(m_edi, buffer, m_cargo.getInternalSegname(splitName), m_lastSegNum + 1);
      }
      catch (IOException ioe) {
         throw new ConverterException(ioe);
      }
      
      // Step the line number back by the number of lines in the split-off buffer.
      int lineNum = m_lineNum - 1;
      for (int i = 0 ; i < buffer.length() ; i++) {
         if (CARGO.isEOL(buffer, i)) {
            lineNum--;
            // skipEOL may step over more than one character; the minus one offsets the loop's i++.
            i = CARGO.skipEOL(buffer, i)-1;
         }
      }
      m_splitSegment.setLineNum(lineNum);
   }

   
   /**
    * Determines the name of the segment currently being processed
    * @param segNum The current segment number (1-based)
    * @return The name of the segment
    */
   @Override
   protected String getSegName(int segNum) throws IOException {
   
      // Checked first so a pending NAX name wins over every rule based on the input below.
      if (segNum == m_naxSegNum) {
         return m_naxSegName;
      }

      // Get the message's prefix (AVI, AVL, etc). If it's null, we haven't seen the header segment yet
      String prefix = m_cargo.getMessagePrefix();
      String type = m_dialect.getMessageType();
      // Returns -1 at end of data, which fails every letter and digit test below.
      int firstChar = m_inBuffer.peekChar(0);

     // report an error for a PART segment
      String charPrefix = getUppercaseCharPrefix();
      if ("PART".equals(charPrefix))
      {
    	  m_edi.error(127, getContext());
      }

      
      // A first segment starting with 'Q' is the MAH
      if ((segNum == 1) && (firstChar == 'Q')) {
         return "MAH";
      }
      
      // Messages with addresses appear to have no name for the first segment so use MAH
      if ((segNum == 1) && isAddressGroup()) {
    	  return "MAH";
      }
      
      // All segments starting with @NNNN become an EMT segment
      if (m_inBuffer.starts(EMT_PREFIX, 0)) {
         return "EMT";
      }

      // If the message code hasn't been set yet, we're processing the first segment so it's the header
      if ((m_dialect != null) && (type == null)) {
         return "SMI";
      }

      // The first character of an FSA segment that's the start of a record will be 0-9
      if ("FSA".equals(prefix) && (m_inBuffer.peekChar(0) >= '0') && (m_inBuffer.peekChar(0) <= '9')) {
         return "CDX_FSA";
      }
      
      // From the third segment on, FMA and FNA lines are kept as RAW segments
      if ( (("FMA".equals(prefix)) || ("FNA".equals(prefix))) && (segNum >= 3)) {
         return "RAW";
      }

      // Messages with the XXX prefix are kept as RAW segments
      if ("XXX".equals(prefix)) {
         return "RAW";
      }

      // Store if it's an FBL, FFM, and FUM to optimize the logic below
      boolean fbl = "FBL".equals(prefix);
      boolean ffm = "FFM".equals(prefix);
      boolean fum = "FUM".equals(prefix);

      // If the message is FBL, FFM, or FUM, the segment name is either LCI or MCI
      if ((fbl || ffm || fum) && (charPrefix.equals("LAST") || charPrefix.equals("CONT"))) {
         if (fbl) {
            return m_cargo.getInternalSegname("LCI");
         }
         if (ffm || fum) {
            return m_cargo.getInternalSegname("MCI");
         }
      }
      
      // Messages other than FBL and FFM: the segment has to start with an uppercase letter
      if (!fbl && !ffm) {
         if ((firstChar < 'A') || (firstChar > 'Z')) {
            return "";
         }
      
         if (("FMA".equals(prefix)) || ("FNA".equals(prefix))) {
            if (charPrefix.equals("ACK")) {
               m_cargo.setPendingName("");
               return "ACK";
            }
         }
         
         // Four character prefixes found in code list 706 are DDX segments
         if ((charPrefix.length() == 4) && (m_dialect.decodeValue("706", charPrefix) != null)) {
            // The suffix is the pending name when one is set (an ACX line before gives DDX_ACX),
            // else the message prefix; with neither, the segment is plain DDX.
            String name = m_cargo.getPendingName() == null ? prefix : m_cargo.getPendingName();
            if (name == null) {
               return "DDX";
            }
            else {
               return "DDX_" + name;
            }
         }

         // In STA messages, an ACD line whose value has the form ddd-dddddddd (optionally followed by /X)
         // becomes ACX_STA; any other ACD line is ACD_STA.
         if ((type != null) && type.startsWith("STA") && charPrefix.equals("ACD")) {
            StrBuilder sb = new StrBuilder();
            int i = 4;
            // The value is read from the fifth character up to the first control or non-ASCII
            // character; for example "ACD/123-12345678/X" yields "123-12345678/X", which matches.
            while (true) {
               int c = m_inBuffer.peekChar(i);
               if ((c < 32) || (c > 126)) {
                  break;
               }
               sb.append((char)c);
               i++;
            }
            String acd = sb.toString();
            if (acd.matches("^[0-9]{3}-[0-9]{8}$") || acd.matches("^[0-9]{3}-[0-9]{8}/[A-Z]$")) {
               m_cargo.setPendingName("ACX");
               return "ACX_STA";
            }
            else {
               return "ACD_STA";
            }
         }
            
         // If we're here and we think the prefix belongs to a segment, use it
         if (charPrefix.length() == 3 || charPrefix.equals("PART")) {
            String ret = m_cargo.getInternalSegname(charPrefix);
            
            // If the prefix isn't in the svd file, use it as the segment name
            if (ret == null) {
               ret = charPrefix;
            }
            return ret;
         }
         return "";
      }
      // For FBL and FFM, we need to differentiate between POL and CDX.
      else {
         if (Character.isDigit((char)firstChar)) {
            // The first numbered segment is a POL. Any others are CDX
            m_numericSegmentCounter++;
            if (m_numericSegmentCounter == 1) {
               return m_cargo.getInternalSegname("POL");
            }
            else {
               return m_cargo.getInternalSegname("CDX");
            }
         }
         else if (charPrefix.equals("OSI") || charPrefix.equals("SSR") || charPrefix.equals("ULD") || charPrefix.equals("DIM") || charPrefix.equals("COR") || 
                 charPrefix.equals("OCI") || charPrefix.equals("SCI")) {
            return m_cargo.getInternalSegname(charPrefix);
         }
         else {
        	// In FBL and FFM, any other three-letter prefix becomes POU; shorter or four-letter
        	// prefixes are used as they are.
        	if (charPrefix.length() == 3) {
                return m_cargo.getInternalSegname("POU");
        	}
        	return charPrefix;
         }
      }
   }

   /**
    * Returns true if none of the next 7 characters is '/' or an EOL.
    * @return
    */
   private boolean isAddressGroup() {
      
      try {
	      // Looks at the first seven characters; at end of data, peekChar returns -1, which does
	      // not count as a '/' or EOL.
	      for (int i = 0 ; i < 7 ; i++) {
	         if ((m_inBuffer.peekChar(i) == '/') || (m_inBuffer.peekChar(i) == '\r') || m_inBuffer.peekChar(i) == '\n') {
	            return false;
	         }
	      }
      } catch (IOException ioe) { 
    	  return false;
      }
  
      return true;
   }

   /**
    * Peek until the first non-uppercase character (at most 4 characters). The string in between is the segment prefix.
    * @return
    */
   String getUppercaseCharPrefix() throws IOException {
      StrBuilder sb = new StrBuilder();
      // Stops at the first character that is not A-Z, so "FSA/" gives "FSA", "PART1" gives "PART",
      // and a line starting with a digit gives an empty string.
      for (int i = 0 ; i < 4 ; i++) {
         int c = m_inBuffer.peekChar(i);
         if ((c >= 'A') && (c <= 'Z')) {
            sb.append((char)c);
         }
         else {
            break;
         }
      }
      
      return sb.toString();
   }

   /* (non-Javadoc)
    * @see com.ellefen.xmlconverter.adapter.edi.SegmenterBase#getContext()
    */
   @Override
   public EDIContext getContext() {
      EDIContext context = super.getContext();
      // This adds the current line number so errors point at the line being read.
      context.setLineNum(m_lineNum);

      return context;
   }

}
