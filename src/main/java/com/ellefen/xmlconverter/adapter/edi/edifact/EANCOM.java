/*
 * Detects EANCOM interchanges and their release (1997, 2001 or 2002) from the UNH or UIH header,
 * then loads segment, composite, element and group dictionaries from repository tables keyed by
 * E-prefixed names and the internal version. Sniffing returns an EancomVersion, and
 * setEANCOMVersion stores its external version in m_EANCOM along with the version info.
 * loadDictionary then builds caches through createSimpleCache. getSchema goes the same way for
 * schema generation: it sets adapter parameters and builds Flags, and callGenerators sets the
 * version and loads the dictionary before delegating. The contextUNB, contextUNG and contextUNH
 * overrides sniff again once segment numbers pass the one recorded at sniff time, so a file can
 * change version partway through.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.HandlerBase;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.SegWrapper;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 *  Handles the EANCOM dialect of EDIFACT.
 *
 * @see		EDIFACT
 */
public class EANCOM extends EDIFACT
{
	static final String	NAME = "EANCOM";

/**
 *  Constructor.
 */
	public EANCOM(EDI _edi, UnoWriter _outBuff, Parser _parser) throws ConverterException
	{
		super(_edi,_outBuff,_parser);
	}

/**
 *  Synthetic Constructor (used e.g. by known messages)
 */
	public EANCOM() throws ConverterException
	{
	}

	/**
	 * Comma-separated list of the external versions this dialect recognises.
	 */
	public String getVersions() {
		return "1997,2001,2002";
	}

	public String getMessages(String version)
	{
		try{
			// A synthetic instance is enough to query the EMB table; if its constructor fails, the
			// exception text is returned in place of the message list.
			return EDIFACT.getMessages(new EANCOM(),"EMB", version);
		}catch(ConverterException ce){
			return ce.getMessage();
		}
	}
            
/**
 *  Get the dialect name
 */
	public String getName()
	{
		return NAME;
	}

/**
 *  Get the standard code that identifies the Controlling Agency for an EANCOM
 *	message, present in DE0051.
 */
 	protected String getDefaultControllingAgency() {
		// Reads m_EANCOM, so the version must already be set; 2002, and any value other than 1997
		// or 2001, yields UN.
		if ("1997".equals(m_EANCOM) || "2001".equals(m_EANCOM))
			return "EN";
		else return "UN";
	}

	public String getExternalVersion() {
		return m_EANCOM;
	}

	/**
	 * The external version goes to m_EANCOM first, and the full version info is then passed to the
	 * base class.
	 */
	public void setEANCOMVersion(EancomVersion versInfo) {
		m_EANCOM = versInfo.getExternalVersion();
		setVersionInfo(versInfo);
	}

	/**
	 * Returns an empty string on success; failures while building Flags or running the generators
	 * come back as the exception message instead of being thrown.
	 */
	public static  String getSchema(String xsd,String xquery,String sef,int flags,String versionIn,String messageIn)
  			throws IOException 
  	{  
  		EDI 	edi = new EDI();
  		
  		edi.setAdapterParam("dialect","EANCOM");
  		edi.setAdapterParam("version",versionIn);  
  		edi.setAdapterParam("message",messageIn);
  		
  		// A user SEF is passed on only when a non-empty path is given.
  		if(sef!=null&&sef.length()>0){
  			edi.setAdapterParam("user",sef);
  		}
  		edi.updateParams();

  		Flags f;
  		try{
  			f=new Flags(edi);
  			f.setFlagsFromStylus(flags);
  		}catch(Exception e){
  			return e.getMessage();
  		}

      XWriter xw=null;
      Writer  qw=null;

      OutputStream xo = null;
      OutputStream qo = null;

      try {
        // Each output is opened only when its path is non-empty; otherwise a null writer goes to
        // the generators.
        if(xsd!=null&&xsd.length()>0){
          xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(),null);
          xw = new XWriter2Text(xo,"UTF-8");
        }
        if(xquery!=null&&xquery.length()>0){
          qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(),null);
          qw = new OutputStreamWriter(qo,"UTF-8");
        }
        // Dispatches to the dialect chosen by Flags, which for EANCOM is callGenerators below.
        f.getDialect().callGenerators(xw, qw, null, null, f);
      } catch (Exception e) {
  			return e.getMessage();
      } finally {
        // Flush and close failures are swallowed so they cannot replace the result already chosen.
        if(xo!=null){
          try{
            xo.flush();
          }catch(IOException ioe){
          }
          try{
            xo.close();
          }catch(IOException ioe){
          }
        }
        if(qo!=null){
          try{
            qo.flush();
          }catch(IOException ioe){
          }
          try{
            qo.close();
          }catch(IOException ioe){
          }
        }
      }

  		return "";
    }

    public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags) throws Exception 
    {
  		// Only the first entry of the message sequence decides the version and message.
  		EANCOM	dialect = (EANCOM) flags.getDialect();
  		Flags.FlagsMessage	fm = flags.getMessageSequence()[0];
  		String					message = fm.getMessage();
  		EancomVersion		versInfo = (EancomVersion) fm.getVersionInfo();
  
  		// The version must be set before loadDictionary, because the caches read it through the
  		// repository key.
  		dialect.setEANCOMVersion(versInfo);
  		dialect.loadDictionary(message);
  		
  		flags.setEdifactGroups(versInfo);

  		callGeneratorsImpl(xw, qw, hw, ew, flags);
    }

	String[] getVersions(String version, String message) {
		throw new RuntimeException("EANCOM.getVersions(String, String)");
	}
    
/**
 *  Load all dictionary objects; the groups are loaded only when a message
 *  is given.
 */
	public void loadDictionary(String message) throws IOException
	{
		VersionInfo	versInfo = getVersionInfo();
		// When setting the version info reports a change, the repository connection is cleared so
		// that later cache loads use the new version.
		if (getRepositoryKey().setVersionInfo(versInfo))
			clearRepositoryConnection();

		loadSegments();
		loadComposites();
		loadElements();
		loadMessages();

		// Groups are message-specific, so they are loaded only when a message is named.
		if (message != null) {
			loadGroups("EGB", versInfo.getInternalVersion(), message, 2);
		}
	}

	public Cache createSegmentCache(RepositoryKey versionKey)  throws IOException
	{
		return createSimpleCache(versionKey, "ESB");
	}

	public Cache createCompositeCache(RepositoryKey versionKey)  throws IOException
	{
		return createSimpleCache(versionKey, "ECB");
	}

	public Cache createElementCache(RepositoryKey versionKey)  throws IOException
	{
		return createSimpleCache(versionKey, "EEB");
	}

	/**
	 * Combines the table prefix (ESB, ECB or EEB) with the internal version of the key's
	 * EancomVersion to select the repository table.
	 */
	protected Cache createSimpleCache(RepositoryKey versionKey, String prefix)  throws IOException
	{
		EancomVersion	versInfo = (EancomVersion)versionKey.getVersionInfo();
		return new Cache(this, getRepositoryConnection(), prefix, versInfo.getInternalVersion(), null);
	}

	public void setVersion(String version)
	{
		m_EANCOM = version;
	}

/**
 *  For version 2002 a message may also start with UIH.
 */
	public String getMessageStartName() {
		// Release 2002 also accepts the UIH interactive header, so both names count as message
		// starts.
		if (m_EANCOM.equals("2002"))
			return "UNH,UIH";
		else return "UNH";
	}

	public String getMessageEndName() {
		if (m_EANCOM.equals("2002"))
			return "UNT,UIT";
		else return "UNT";
	}

	public void writeResponse(EDITestListener listener, XWriter wtr)
		throws Exception
	{
	}

/**
 *  Get the last segment number that should be regarded as either a
 *  UNB/UIB or a UNH/UIH.  They are reported by the sniff tests.
 */
	int getLastUNHSegNum() {
		return ((EancomVersion) getVersionInfo()).getUNHSegNum();
	}

	void contextUNB(Segment sg) throws IOException
	{
		// Beyond the segment where the last header was sniffed, the next few segments are searched
		// for a new UNH or UIH so the version is updated before the base class handles this
		// segment.
		if (sg.getSegNum() > getLastUNHSegNum())
			findNextUNH(sg.getSegNum());
		super.contextUNB(sg);
	}

	void contextUNG(Segment sg) throws IOException
	{
		if (sg.getSegNum() > getLastUNHSegNum())
			findNextUNH(sg.getSegNum());
		super.contextUNG(sg);
	}

	void contextUNH(Segment sg) throws IOException
	{
		// A header past the recorded one may declare a different release, so the version is
		// sniffed again from it.
		if (sg.getSegNum() > getLastUNHSegNum())
			setVersionFromUNH(getEDI(), sg);
		super.contextUNH(sg);
	}

/**
 *  Seek the next UNH or UIH segment (up to a few segments) and process them
 *  as if they were a UNH.
 */
	private void findNextUNH(int segNum) throws IOException
	{
		// Looks at most nine segments past segNum and stops early at the end of input.
		for (int i = segNum+1; i < segNum+10; i++) {
			SegWrapper	sw = getParser().getSegment(i);
			if (sw == null)
				break;
			// A segment that has not been parsed yet gets this dialect so it can be split into
			// tokens.
			if (sw.getSegment() == null)
				sw.setDialect(this);
			Segment		sg = sw.getSegment();
			if (sg.name().equals("UNH") || sg.name().equals("UIH")) {
				setVersionFromUNH(getEDI(), sg);
				break;
			}
		}
	}

/**
 *  Transform a UNH or UIH segment that appears in mid processing into a possibly
 *  new version declared within the file, and set this version.
 */
	private void setVersionFromUNH(EDI edi, Segment sg) throws IOException
	{
                // No syntax identifier is passed, so the charset is left alone; the current
                // version is kept when sniffing fails.
                EancomVersion	versInfo = sniffEANCOM(edi, sg, null);
		if (versInfo != null) {
			setEANCOMVersion(versInfo);
		}
	}

	/**
	 * Scans segments 1 to 9 for the first UNH or UIH; segNum ends at that header's index, or
	 * wherever the scan stopped, and is stored as the UNH segment number.
	 */
	static EancomVersion sniffEANCOM(EDI edi, Parser parser, String de0001) throws IOException
	{
//
//		Scan the first segments for a UNH or UIH and deduce the version
//		from its message identifier.
//
    char		sep = edi.getSymbol().charElement();
    char		com1 = edi.getSymbol().charComponent();
    char		esc = edi.getSymbol().charRelease();
    String		de0051=null, de0052=null, de0054=null, de0057=null, de0065=null;

		int segNum;
		for (segNum = 1; segNum < 10; segNum++) {
			SegWrapper		seg = parser.getSegment(segNum);
			if (seg == null) {
				break;
			} else if (seg.getName().equals("UNH") ) {
				StrBuilder buf = seg.getBuffer();
				// In UNH the message identifier is the third element, with type, version, release,
				// agency and association code as components 1 to 5.
				de0065	= buf.nnth(3, sep, 1, com1, esc);	// Message type
				de0052	= buf.nnth(3, sep, 2, com1, esc);	// Message version
				de0054	= buf.nnth(3, sep, 3, com1, esc);	// Message release
				de0051	= buf.nnth(3, sep, 4, com1, esc);	// Controlling agency
				de0057	= buf.nnth(3, sep, 5, com1, esc);	// Association code
				break;
			} else if  (seg.getName().equals("UIH") ) {
				StrBuilder buf = seg.getBuffer();
				// In UIH the identifier is the second element, and agency and association code sit
				// in components 5 and 6.
				de0065	= buf.nnth(2, sep, 1, com1, esc);	// Message type
				de0052	= buf.nnth(2, sep, 2, com1, esc);	// Message version
				de0054	= buf.nnth(2, sep, 3, com1, esc);	// Message release
				de0051	= buf.nnth(2, sep, 5, com1, esc);	// Controlling agency
				de0057	= buf.nnth(2, sep, 6, com1, esc);	// Association code
				break;
			}
		}

		// The charset is switched to EANCOM mode only when a syntax identifier is supplied and the
		// association code is six characters starting with EAN or EG.
		if (de0001 != null && de0057 != null && de0057.length() == 6 &&
				(de0057.startsWith("EAN") || de0057.startsWith("EG"))) {
			edi.getCharset().setEANCOM(true, de0001);
		}

		String version = deduceVersion(edi, de0051, de0052, de0054, de0057, de0065);
		if (version != null) {
			EancomVersion	versInfo = new EancomVersion();
			versInfo.setExternalVersion(version, null);
			versInfo.setUNHSegNum(segNum);
			return versInfo;
		} else {
			return null;
		}
	}

	/**
	 * Same deduction as the parser variant, but reads tokens from an already parsed segment and
	 * records that segment's own number.
	 */
	static EancomVersion sniffEANCOM(EDI edi, Segment seg, String de0001) throws IOException
	{
		String		de0051=null, de0052=null, de0054=null, de0057=null, de0065=null;

		if (seg.name().equals("UNH") ) {
			de0065	= seg.getTokenValue(StandardAddress.P2S1);	// Message type
			de0052	= seg.getTokenValue(StandardAddress.P2S2);	// Message version
			de0054	= seg.getTokenValue(StandardAddress.P2S3);	// Message release
			de0051	= seg.getTokenValue(StandardAddress.P2S4);	// Controlling agency
			de0057	= seg.getTokenValue(StandardAddress.P2S5);	// Association code
		} else {
			de0065	= seg.getTokenValue(StandardAddress.P1S1);	// Message type
			de0052	= seg.getTokenValue(StandardAddress.P1S2);	// Message version
			de0054	= seg.getTokenValue(StandardAddress.P1S3);	// Message release
			de0051	= seg.getTokenValue(StandardAddress.P1S5);	// Controlling agency
			de0057	= seg.getTokenValue(StandardAddress.P1S6);	// Association code
		}

		if (de0001 != null && de0057 != null && de0057.length() == 6 &&
				(de0057.startsWith("EAN") || de0057.startsWith("EG"))) {
			edi.getCharset().setEANCOM(true, de0001);
		}

		String version = deduceVersion(edi, de0051, de0052, de0054, de0057, de0065);
		if (version != null) {
			EancomVersion	versInfo = new EancomVersion();
			versInfo.setExternalVersion(version, null);
			versInfo.setUNHSegNum(seg.getSegNum());
			return versInfo;
		} else {
			return null;
		}
	}

	/**
	 * Returns the external EANCOM version, or null if the header does not match EANCOM.
	 */
	static String deduceVersion(EDI edi, String de0051, String de0052, String de0054, String de0057, String de0065)
				throws IOException
	{
		String forced = edi.getForcedVersion();
		// A forced version under a forced EANCOM dialect bypasses header checks entirely.
		if ("EANCOM".equals(edi.getForcedDialect()) && forced != null) {
			return forced;
		}

		String message = de0065;
		// A forced message name replaces the header's message type for the cutoff lookup.
		if ((edi.getForcedMessage() != null)) {
			message = edi.getForcedMessage();
		}

		String EANCOM = null;	// What we return
//
//	Release 96A is 2001 unless the association code number is below the
//	message's cutoff in the EMB-2001 table, in which case it is 1997.
//
		if ("D".equals(de0052) && ("UN".equals(de0051) || "EN".equals(de0051))) {
			if (de0057 != null && de0057.startsWith("EAN") && de0057.length() == 6) {
				if ("01B".equals(de0054)) {
					EANCOM = "2002";
				} else if ("96A".equals(de0054)) {
					EANCOM = "2001";
					Bag	embBag = Repository.getVersionedTable("EMB-2001");
					// Example: for message ORDERS the key is ORDERS*; if the table held 10 and the
					// number taken from an association code such as EAN008 were 8, then 8 < 10
					// gives 1997, while 12 would keep 2001.
					String	cutoffText = embBag.get(message + '*');
int cutoff = Numbers.toInteger(cutoffText);
int actual = Numbers.toInteger(de0057, 3);
					if (actual < cutoff) {
						EANCOM = "1997";
					}
				}
				// A forced version without a forced dialect applies only after the header was
				// recognised as EANCOM.
				if (EANCOM != null && forced != null) {
					EANCOM = forced;
				}
			}
		}

		return EANCOM;
	}

	public VersionInfo createVersionInfo() {
		return new EancomVersion();
	}

	public DialectHelper getDialectHelper() {
		return EancomHelper.getInstance();
	}

// Create the appropriate version-dependent HandlerBase

	protected HandlerBase createHandler(EDI edi) throws IOException {
		// The handler is created for this dialect instance, so it sees the version currently set.
		return new EancomHandler(edi, this);
	}

} // EANCOM
