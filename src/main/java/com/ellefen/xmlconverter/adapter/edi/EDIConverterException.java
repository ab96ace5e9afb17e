/*
 * Carries an EDI conversion error together with where it occurred and which dialect was in use. A
 * constructor captures the EDIContext's address and invalid character. Package-private setters
 * then fill the error number, severity, segment, token offsets and dialect version data, and
 * calculateErrorCode turns the number and severity into the error code. writeToXML and
 * getSupplementalInfo export these values. References to the dialect, segment and context are
 * transient, so after deserialization only the copied strings and numbers remain, and the methods
 * that read segment data refuse to run.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class EDIConverterException extends com.ellefen.xmlconverter.exception.ConverterException
{
   private static final long serialVersionUID = 8779425198973455988L;

   private transient Dialect m_dialect;
   private transient Segment m_segment;
   private transient EDIContext m_context;
   /**
    * Set by every constructor through captureContext; being transient it reads false after
    * deserialization, which getControlData and getContentData use to detect that the live segment
    * and dialect are gone.
    */
   private transient boolean m_contextCaptured;
   private transient VersionInfo m_versionInfo;

   private StrBuilder m_segment2; // the raw segment buffer, if supplied by the caller
   private String m_segname;      // if not supplied, taken from the segment object, else from the raw buffer
   private String m_loopname;

   private String m_message;
   private String m_element;
   private String m_version;
   private String m_data;

   public EDIConverterException(String message, EDIContext context)
   {
      super(message);
      captureContext(context);
   }

   public EDIConverterException(Throwable tr)
   {
      super(tr.getMessage());
      initCause(tr);
      // A fresh empty EDIContext is captured, so m_address starts out null here.
      captureContext(new EDIContext());
   }

   public EDIConverterException(String message, Throwable tr)
   {
      // The cause's message is appended after a space, so "Bad data" with a cause of "EOF" gives
      // "Bad data EOF".
      super(message + " " + tr.getMessage());
      initCause(tr);
      captureContext(new EDIContext());
   }

   public EDIConverterException(String message, Throwable tr, EDIContext context)
   {
      super(message, tr);
      captureContext(context);
   }

   private void captureContext(EDIContext context)
   {
      // Save a reference to the context for later querying
      m_context = context;
      // We might be able to capture the address and the bad character at this time.
      if (context != null)
      {
         m_address = context.getAddress();
         /*
          * Strip Runtype from the address.
          */
         if (m_address instanceof Runtype)
         {
            // The Runtype wrapper is replaced by a plain address from the dialect helper. It keeps
            // the position, sub-element and tri-element, sets the repetition to 1 and passes 0 in
            // the fourth slot.
            m_address = ((Runtype) m_address).getDialectHelper().createAddress(m_address.getPos(), 1, m_address.getSub(), 0, m_address.getTri());
         }
         m_invalidChar = context.getInvalidChar();
      }
      m_contextCaptured = true;
   }

   /**
    * Builds an eight-character code: "DDE", then the severity letter, or 'E' when no severity is
    * set, then the last four decimal digits of m_error, filled right to left.
    */
   void calculateErrorCode()
   {
      char[] cbuf = new char[8];
      cbuf[0] = 'D';
      cbuf[1] = 'D';
      cbuf[2] = 'E';
      cbuf[3] = (m_severity == 0) ? 'E' : m_severity;
      int e = m_error;
      cbuf[7] = (char) ('0' + e % 10);
      // For error 12345, slot 7 gets '5' and e becomes 1234, then '4', '3' and '2' follow, giving
      // "DDEE2345" with no severity. Digits beyond four are dropped, and 42 gives "DDEE0042".
      e = (e - e % 10) / 10;
      cbuf[6] = (char) ('0' + e % 10);
      e = (e - e % 10) / 10;
      cbuf[5] = (char) ('0' + e % 10);
      e = (e - e % 10) / 10;
      cbuf[4] = (char) ('0' + e % 10);
      m_errorCode = new String(cbuf);
   }

   /**
    * -1 marks an unset offset; setSegment fills in offsets only while this is still -1.
    */
   private int m_offset = -1;
   private int m_endOffset = -1;
   private int m_line = -1;
   private int m_dataLine = -1;
   private int m_error = -1;
   /**
    * 0 means no severity was set; calculateErrorCode then writes 'E'.
    */
   private char m_severity = 0;
   private String m_nativeTable;
   private String m_nativeCode;
   private String m_dialectName;
   private String m_dialectSyntaxVersion;
   private String m_dialectSyntaxRelease;
   private String m_dialectMessageVersion;
   private String m_dialectMessageRelease;
   private String m_dialectCodeListVersion;
   private String m_dialectHeaderSegments;
   private String m_dialectControllingAgency;
   private String m_dialectSystemVersion;

   /**
    * Held with any Runtype wrapper stripped; the position getters below read 0 when it is null.
    */
   private Address m_address;
   private int m_invalidChar;
   private String m_segnameFromSegment;
   private String[] m_args;

   public EDIContext getErrorContext()
   {
      return m_context;
   }

   public int getError()
   {
      return m_error;
   }

   void setError(int err)
   {
      m_error = err;
   }

   /**
    * Return the segment number of the error.
    * @return int
    */
   public int getLine()
   {
      return m_line;
   }

   public int getSegmentNumber()
   {
      return getLine();
   }

   public void setLine(int line)
   {
      m_line = line;
   }

   public int getDataLine()
   {
      return m_dataLine;
   }

   public void setDataLine(int dataLine)
   {
      m_dataLine = dataLine;
   }

   /**
    * Return the data line of the error, or the getLine value if the data line is unavailable.
    * @return int
    */
   public int getErrorLine()
   {
      if (m_dataLine > 0)
         return m_dataLine;
      else
         return m_line;
   }

   public int getElementPosition()
   {
      return (m_address == null) ? 0 : m_address.getPos();
   }

   public int getSubElementPosition()
   {
      return (m_address == null) ? 0 : m_address.getSub();
   }

   public int getSubSubElementPosition()
   {
      return (m_address == null) ? 0 : m_address.getTri();
   }

   public int getRepetition()
   {
      // Repetition comes from the address's first repeat counter; an address taken from a Runtype
      // has it set to 1 by captureContext.
      return (m_address == null) ? 0 : m_address.getRep1();
   }

   public int getOffset()
   {
      return m_offset;
   }

   public int getEndOffset()
   {
      /*
       * Without an end offset, an invalid character ends where it starts.
       */
      if (m_endOffset == -1 && m_invalidChar != -1)
         return m_offset;
      return m_endOffset;
   }

   void setOffset(int offset)
   {
      m_offset = offset;
   }

   public String getElement()
   {
      return m_element;
   }

   void setElement(String element)
   {
      m_element = element;
   }

   /**
    * Name sources in order: the name set by setSegment(String), then the external name taken from
    * a Segment object, then Parser.getBufferInitial on the raw buffer.
    */
   public String getSegment()
   {
      if (m_segname != null)
         return m_segname;
      if (m_segnameFromSegment != null)
         return m_segnameFromSegment;
      return Parser.getBufferInitial(m_segment2);
   }

   public String getLoopName()
   {
      return m_loopname;
   }

   public int getSegmentLength()
   {
      // Prefers the segment object's buffer; the raw buffer is used only when there is no segment
      // object or it has no buffer, and 0 means neither is present.
      if (m_segment != null && m_segment.getBuffer() != null)
         return m_segment.getBuffer().length();
      if (m_segment2 != null)
         return m_segment2.length();
      return 0;
   }

   public void setSegment(Segment sg)
   {
      m_segment = sg;
      // An offset already set by setOffset or setToken is kept. Otherwise the error spans the
      // whole buffer, so a 20-character buffer gives offsets 0 to 19.
      if ((m_offset == -1) && (sg != null) && (sg.getBuffer() != null))
      {
         m_offset = 0;
         m_endOffset = sg.getBuffer().length() - 1;
      }
      m_line = sg.getSegNum();
      m_segnameFromSegment = sg.name();
      // The dialect must be set before this call for the name to be converted to its external
      // form; setDialect does not revisit a name already stored.
      if (m_dialect != null)
         m_segnameFromSegment = m_dialect.getExternalSegname(m_segnameFromSegment);
   }

   void setToken(Token token)
   {
      if (token != null)
      {
         // A null token leaves both offsets unchanged.
         m_offset = token.getOffset();
         m_endOffset = token.getEndCol();
      }
   }

   void setSegment(StrBuilder sb)
   {
      m_segment2 = sb;
   }

   void setSegment(String segname)
   {
      m_segname = segname;
   }

   void setLoopName(String loopname)
   {
      m_loopname = loopname;
   }

   public String getTransactionSet()
   {
      return (m_message);
   }

   void setTransactionSet(String message)
   {
      m_message = message;
   }

   public String getDialect()
   {
      return m_dialectName;
   }

   void setDialect(Dialect dialect)
   {
      m_dialect = dialect;

      if (m_dialect != null)
      {
         m_versionInfo = dialect.getVersionInfo();
      }

      // Names and version strings are copied into non-transient fields so these getters still
      // answer after serialization, when m_dialect and m_versionInfo are gone.
      m_dialectName = (m_dialect == null) ? null : m_dialect.getName();
      m_dialectSyntaxVersion = (m_versionInfo == null) ? null : m_versionInfo.getSyntaxVersion();
      m_dialectSyntaxRelease = (m_versionInfo == null) ? null : m_versionInfo.getSyntaxRelease();
      m_dialectMessageVersion = (m_versionInfo == null) ? null : m_versionInfo.getMessageVersion();
      m_dialectMessageRelease = (m_versionInfo == null) ? null : m_versionInfo.getMessageRelease();
      // The body code-list version feeds getCodeListVersion, the head code-list version feeds
      // getSystemVersion, and the external header version feeds getHeaderVersion.
      m_dialectCodeListVersion = (m_versionInfo == null) ? null : m_versionInfo.getIntBodyCodeListVersion();
      m_dialectSystemVersion = (m_versionInfo == null) ? null : m_versionInfo.getIntHeadCodeListVersion();
      m_dialectHeaderSegments = (m_versionInfo == null) ? null : m_versionInfo.getExternalHeaderVersion();
      m_dialectControllingAgency = (m_dialect == null) ? null : m_dialect.getControllingAgency();
   }

   public char getSeverity()
   {
      return m_severity;
   }

   void setSeverity(char severity)
   {
      m_severity = severity;
   }

   public String getData()
   {
      return m_data;
   }

   void setData(String data)
   {
      m_data = data;
   }

   public String getVersion()
   {
      return m_version;
   }

   void setVersion(String version)
   {
      m_version = version;
   }

   void setNativeError(String table, String code)
   {
      m_nativeTable = table;
      m_nativeCode = code;
   }

   public String getNativeCode()
   {
      return m_nativeCode;
   }

   public String getNativeTable()
   {
      return m_nativeTable;
   }

   public String getControlData(String segment, int element)
   {
      return getControlData(segment, element, 0);
   }

   public String getControlData(String tag, int composite, int element)
   {
      if (!m_contextCaptured)
      {
         throw new UnsupportedOperationException("EDIConverterException.GetControlData is not supported in a deserialized EDIConverterExceptionObject");
      }
      if (m_dialect == null)
         return null;
      // Reads from the segment the dialect returns from memoryRecall for the tag, not from the
      // error's own segment. The element argument is passed on as the sub-element position with
      // repetition 1.
      Segment sg = m_dialect.memoryRecall(tag);
      if (sg == null)
         return null;
      return getTokenValue(sg, composite, element, 0, 1);
   }

   public String getContentData(int element)
   {
      // A single number is read as the composite position, with sub-element and element 0 and
      // repetition 1.
      return getContentData(element, 0, 0, 1);
   }

   public String getContentData(int composite, int element)
   {
      return getContentData(composite, element, 0, 1);
   }

   public String getContentData(int composite, int subcomposite, int element)
   {
      return getContentData(composite, subcomposite, element, 1);
   }

   public String getContentData(int composite, int subcomposite, int element, int repeat)
   {
      // The CARGO check runs before the deserialization check, so CARGO converters are refused in
      // every case.
      if ("CARGO".equals(m_dialectName))
         throw new UnsupportedOperationException("EDIConverterException.GetContentData is not supported for a CARGO-IMP converter");

      if (!m_contextCaptured)
      {
         throw new UnsupportedOperationException("EDIConverterException.GetContentData is not supported in a deserialized EDIConverterExceptionObject");
      }
      if (m_segment == null) // no segment was captured for this error
         return null;
      return getTokenValue(m_segment, composite, subcomposite, element, repeat);
   }

   private String getTokenValue(Segment sg, int composite, int subcomposite, int element, int repeat)
   {
      String value = null;
      if (m_dialect != null && sg != null)
      {
         try
         {
            // The address is built as composite, repetition, sub-element, 0, element. Any
            // exception while reading yields null, as does a missing dialect or segment.
            value = sg.getTokenValue(m_dialect.getDialectHelper().createAddress(composite, repeat, subcomposite, 0, element));
         }
         catch (Exception e)
         {
            // an unreadable value is reported as null
         }
      }
      return (value);
   }

   public String getSyntaxLevel()
   {
      return m_dialectSyntaxVersion;
   }

   public String getSyntaxRelease()
   {
      return m_dialectSyntaxRelease;
   }

   public String getMessageVersion()
   {
      return m_dialectMessageVersion;
   }

   public String getMessageRelease()
   {
      return m_dialectMessageRelease;
   }

   public String getCodeListVersion()
   {
      return m_dialectCodeListVersion;
   }

   public String getSystemVersion()
   {
      return m_dialectSystemVersion;
   }

   public String getHeaderVersion()
   {
      return m_dialectHeaderSegments;
   }

   public String getControllingAgency()
   {
      return m_dialectControllingAgency;
   }

   public int getInvalidCharacter()
   {
      return m_invalidChar;
   }

   /*
    * Getters of transient state return null after deserialization.
    */

   public Segment getSegmentObj()
   {
      return m_segment;
   }

   public com.ellefen.xmlconverter.adapter.edi.Dialect getDialectObj()
   {
      // Falls back to the captured context's dialect when no dialect was stored by setDialect.
      if (m_dialect != null)
         return m_dialect;
      else if (m_context != null)
         return m_context.getDialect();
      else
         return null;
   }

   public void writeToXML(XWriter writer, String name) throws com.ellefen.xmlconverter.exception.ConverterException
   {
      if (writer == null)
         return;
      try
      {
         writer.startElement(name);
         writer.attribute("severity", getSeverity() + "");
         simpleElement(writer, "ErrorCode", getErrorCode());
         simpleElement(writer, "NativeErrorCode", getNativeCode());
         simpleElement(writer, "NativeErrorTable", getNativeTable());
         simpleElement(writer, "SegmentName", getSegment());
         // positive writes an empty string for 0 or negative numbers, so unset values of -1 and
         // zero give empty elements. Offset uses nonnegative because 0 is a valid offset.
         simpleElement(writer, "SegmentNumber", positive(getLine()));
         simpleElement(writer, "LoopName", getLoopName());
         simpleElement(writer, "LineNumber", positive(getDataLine()));
         simpleElement(writer, "Value", getData());
         int c = getInvalidCharacter();
         // -1 means no invalid character; a character that is not valid in XML is written through
         // CharHelpers.toError instead of as itself.
         if (c != -1)
         {
            if (XMLChar.isValid(c))
               simpleElement(writer, "InvalidCharacter", ((char) c) + "");
            else
               simpleElement(writer, "InvalidCharacter", CharHelpers.toError((char) c));
         }
         int pos = getElementPosition();
         // Element, Repeat, SubElement and TriElement are written only when an element position
         // above 0 is known.
         if (pos > 0)
         {
            simpleElement(writer, "Element", pos + "");
            simpleElement(writer, "Repeat", positive(getRepetition()));
            simpleElement(writer, "SubElement", positive(getSubElementPosition()));
            simpleElement(writer, "TriElement", positive(getSubSubElementPosition()));
         }

         simpleElement(writer, "Offset", nonnegative(getOffset()));
         simpleElement(writer, "ElementName", getElement());
         simpleElement(writer, "Dialect", getDialect());
         simpleElement(writer, "SyntaxVersion", getSyntaxLevel());
         simpleElement(writer, "MessageVersion", getMessageVersion());
         simpleElement(writer, "CodeListVersion", getCodeListVersion());
         simpleElement(writer, "SystemVersion", getSystemVersion());
         simpleElement(writer, "HeaderVersion", getHeaderVersion());
         simpleElement(writer, "ControllingAgency", getControllingAgency());
         String eatCRs = getMessage();
         // CR-LF pairs in the message are reduced to LF before the text is written.
         if (eatCRs != null && eatCRs.indexOf("\r\n") >= 0)
            eatCRs = eatCRs.replace("\r\n", "\n");
         simpleElement(writer, "ErrorText", eatCRs);
         writer.endElement();
      }
      catch (com.ellefen.xmlconverter.exception.ConverterException ce)
      {
         // A ConverterException raised inside passes through unchanged; any other exception is
         // wrapped by ConverterException.WrapAsConverterException.
         throw ce;
      }
      catch (Exception e)
      {
         throw ConverterException.WrapAsConverterException(e);
      }
   }

   private String positive(int val)
   {
      return (val <= 0) ? "" : val + "";
   }

   private String nonnegative(int val)
   {
      return (val < 0) ? "" : val + "";
   }

   public void setParameters(String... args)
   {
      m_args = args;
   }

   public StrBuilder getSupplementalInfo()
   {
      StrBuilder supplemental = new StrBuilder();
      // Always writes exactly five slots from the setParameters arguments; any arguments past the
      // fifth are ignored.
      for (int i = 0; i < 5; i++)
         appendOne(supplemental, m_args, i);
      return (supplemental);
   }

   private void appendOne(StrBuilder buf, String[] args, int idx)
   {
      // A missing or null argument becomes a single NUL character. Otherwise the length written by
      // appendShortInteger comes before the text, so "AB" becomes the length 2 followed by AB.
      if (args == null || idx > args.length - 1)
         buf.append('\0');
      else
      {
         String val = args[idx];
         if (val == null)
            buf.append('\0');
         else
         {
            buf.appendShortInteger(val.length());
            buf.append(val);
         }
      }
   }
}
