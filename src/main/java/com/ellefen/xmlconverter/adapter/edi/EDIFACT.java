package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.edifact.EdifactResponse;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.xml.sax.SAXException;

/**
  * This class handles UN/EDIFACT. It is extended by <code>EANCOM</code>, 
  * <code>EDIGAS</code>, <code>IATA</code> and <code>NCPDP</code>.
  */
public class EDIFACT extends StandardDialect {

    static final String NEWEST3 = "09A";
    static final String NEWEST4 = "40107";


    /**
     * Constructs an <code>EDIFACT</code> object, optionally as part of
     * a conversion process.
     *
     * @param edi 		the object that tracks global state.
     * @param writer 		the producer of the output stream; <code>null</code> when parsing.
     * @param parser		the consumer of the input stream; <code>null</code> when
     *				writing.
     * @exception ConverterException	an error condition occurred.
     */
    public EDIFACT(EDI edi, UnoWriter writer, Parser parser)
	    throws ConverterException {
	super(edi, writer, parser);

	// In the writing case, optimistically assume syntax version 4.
	if (parser == null)
	    m_v4 = true;
    }

    /**
     * Constructs a stand-alone <code>EDIFACT</code> object.
     *
     * @exception ConverterException	an error condition occurred.
     */
    public EDIFACT() throws ConverterException {

	this(new EDI(), null, null);
    }

    /**
     * Returns the single-character code of this dialect.
     *
     */
    public char getCode() {

	return('E');
    }

    /**
     * Returns the language name, which is <code>EANCOM</code> when the
     * message header identifies EANCOM.
     *
     * @return		<code>EANCOM</code> or <code>EDIFACT</code>.
     */
    public String getName() {

        if (m_EANCOM != null)
            return("EANCOM");
 
        return("EDIFACT");
    }


    protected String getDefaultControllingAgency() {

        return("UN");
    }


    private boolean m_wroteUNA = false;

    protected boolean getWroteUNA() {
	return(m_wroteUNA);
    }

    protected void setWroteUNA(boolean value) {
	m_wroteUNA = value;
    }


    // m_nix is 'N' for batch, 'I' for interactive and ' ' when not yet known.
    //
    private char m_nix = ' ';
    private String m_msg = null;

    /**
     * Determines if a given segment begins a message.
     *
     * @param segment	the segment.
     * @return		an identifying string if the segment begins a message,
     *			<code>null</code> otherwise.
     */
    String getMessageStart(Segment segment) {

	if (segment.name().length() != 3) 
	    return(null);

	if (segment.name().charAt(0) == 'U'
			    &&
		"NI".indexOf(segment.name().charAt(1)) != -1
			    &&
		segment.name().charAt(2) == 'H'
			) { 

	    m_msg = getMessageType();
	    return(m_msg);
	}

	return(null);
    }

    /** 
     * Determines if a given segment ends a message.
     *
     * @param segment	the segment.
     * @return		a identifying string if the segment ends a message,
     *			<code>null</code> otherwise.
     */
    String getMessageEnd(Segment segment) {

	if (segment.name().length() != 3) 
	    return(null);

	if (segment.name().charAt(0) == 'U'
			    &&
		segment.name().charAt(1) == m_nix
			    &&
		segment.name().charAt(2) == 'T'
			) { 

	    String msg = m_msg;
	    m_msg = null;
	    return(msg);
	}

	return(null);
    }

    /** 
     * Determines if a given segment ends and resets an interchange.
     *
     * @param segment	the segment.
     * @return		<code>true</code> if the segment finishes and resets an interchange,
     *			<code>false</code> otherwise.
     */
    boolean isReset(String segment) {

	return(segment.length() >= 3
               			&&
		   segment.charAt(0) == 'U'
				&&
		   (segment.charAt(1) == 'N'
				||
		    segment.charAt(1) == 'I')
				&&
		   segment.charAt(2) == 'Z'
				&&
		(segment.length() == 3
				||
		 segment.charAt(3) == m_symbol.charElement()));
    }

    /** 
     * Tracks batch or interactive mode from the interchange start and end segments.
     *
     * @param segment	the segment.
     */
    void deduceInteractiveMode(Segment segment) {

	if (segment.name().length() != 3) 
	    return;
	if (segment.name().charAt(0) != 'U') 
	    return;
	if (segment.name().charAt(1) != 'I'
			    &&
	    segment.name().charAt(1) != 'N') 
	    return;

	switch (segment.name().charAt(2)) {
	case 'B':
	    m_nix = segment.name().charAt(1);
	    break;
	case 'Z':
	    m_nix = ' ';
	    break;
	}
    }

    /** 
     * Determines if this file is interactive EDIFACT.
     *
     * @return		<code>true</code> if interactive EDIFACT,
     *			<code>false</code> otherwise.
     */
    boolean isInteractive() {

	return(m_nix == 'I');
    }

    /** 
     * Determines if a given segment begins a message.
     *
     * @param segment	the segment.
     * @return		<code>true</code> if the segment is a message start,
     *			<code>false</code> otherwise.
     */
    boolean isMessageStart(String segment) {

	return(segment.length() >= 3
               			&&
		   segment.charAt(0) == 'U'
				&&
		   segment.charAt(1) == m_nix
				&&
		   segment.charAt(2) == 'H'
				&&
		(segment.length() == 3
				||
		 segment.charAt(3) == m_symbol.charElement()));
    }

    /** 
     * Determines if a given segment begins a group.
     *
     * @param segment	the segment.
     * @return		<code>true</code> if the segment begins a group,
     *			<code>false</code> otherwise.
     */
    boolean isGroupStart(String segment) {

	return(segment.length() >= 3
               			&&
		   segment.charAt(0) == 'U'
				&&
		   segment.charAt(1) == 'N'
				&&
		   m_nix == 'N'
				&&
		   segment.charAt(2) == 'G'
				&&
		(segment.length() == 3
				||
		 segment.charAt(3) == m_symbol.charElement()));
    }

    /** 
     * Determines if a given segment ends a group.
     *
     * @param segment	the segment.
     * @return		<code>true</code> if the segment ends a group,
     *			<code>false</code> otherwise.
     */
    boolean isGroupEnd(String segment) {

	return(segment.length() >= 3
 				&&
		   segment.charAt(0) == 'U'
				&&
		   segment.charAt(1) == 'N'
				&&
		   m_nix == 'N'
				&&
		   segment.charAt(2) == 'E'
				&&
		(segment.length() == 3
				||
		 segment.charAt(3) == m_symbol.charElement()));
    }

    /** 
     * Determines if a given segment ends a message.
     *
     * @param segment	the segment.
     * @return		<code>true</code> if the segment ends a message,
     *			<code>false</code> otherwise.
     */
    boolean isMessageEnd(String segment) {

	return(segment.length() >= 3
 				&&
		   segment.charAt(0) == 'U'
				&&
		   segment.charAt(1) == m_nix
				&&
		   segment.charAt(2) == 'T'
				&&
		(segment.length() == 3
				||
		 segment.charAt(3) == m_symbol.charElement()));
    }

    /** 
     * Determines if a given segment finishes an interchange.
     *
     * @param segment	the segment.
     * @return		<code>true</code> if the segment is the last segment in a
     *			interchange, <code>false</code> otherwise.
     */
    boolean isFinale(String segment) {

	return(segment.length() >= 3
               			&&
		   segment.charAt(0) == 'U'
				&&
		   (segment.charAt(1) == 'N'
				||
		    segment.charAt(1) == 'I')
				&&
		   segment.charAt(2) == 'Z'
				&&
		(segment.length() == 3
				||
		 segment.charAt(3) == m_symbol.charElement()));
    }


    /**
     * checks if the UNZ segment should be portrayed for output.
     *
     * @param writer		the XWriter object that will portray the segment.
     *				When <code>null</code> the segment is assumed to become
     *				an EDI leaf node.
     * @param lineNo		the line number for the created segment.
     * @return			<code>true</code> when an interchange end exists or was created;
     *				false, otherwise.
     * @exception Exception	an error occurred during output.
     */
    boolean autoFinale(XWriter writer, int lineNo) throws Exception {


	if (isInMemory("UNZ") || isInMemory("UIZ"))
	    return(true);

	if (memoryRecall("UNB", 5) != null) {

            Segment unz = createSegment("UNZ", lineNo);

            if (writer == null)
		unz.writeEDI(m_out);
            else
		unz.writeXML(writer);

	    return(true);
	}

	return(false);
    }


    protected boolean m_v3 = false;
    protected boolean m_v4 = false;

    /**
     * Returns the value of a code, given a specified version of the information.
     * A <code>ZZ</code> lookup in table <code>0007</code> falls back to <code>ZZZ</code>.
     *
     * @param table	name of table in which to find the code
     * @param version	version and release of information to consult
     * @param code	code to look up
     * @return		the pertinent data or <code>null</code>
     *			if the query failed.
     * @exception IOException		an error occurred accessing the database.
     */
    public Object getValue(String table, String version, String code)
		throws IOException {

        Object value = super.getValue(table, version, code);

	if (value != null)
	    return(value);

	if ("0007".equals(table) && "ZZ".equals(code))
            value = super.getValue(table, version, "ZZZ");

     	return(value);
     }

    /**
     * Returns a resource table. A body table (second letter G, S, E or M,
     * third letter B) that is not found falls back to the matching header table.
     *
     * @param table	name of the table
     * @param version	version and release of information to consult
     * @param key	key to look up
     * @param flag	passed on to the final lookup
     * @return		a Bag object containing the pertinent data or <code>null</code>
     *			if the query failed.
     * @exception IOException		an error occurred accessing the database.
     */
    public Bag getResource(String table, String version, String key, boolean flag)
			throws IOException {

	Bag bag;

	if ("GSEM".indexOf(table.charAt(1)) != -1
			   && 
	    table.charAt(2) == 'B') {

	    if ( (bag = super.getResource(table, version, key, false)) != null)
		return(bag);

	    if ( (bag = super.getResource
                             (new StringBuffer().append(table.substring(0,2))
                                                .append('H')
                                                .append(table.substring(3)).toString()
                                                , version, key, false)) != null)
		return(bag);
        }


	return(super.getResource(table, version, key, flag));
     }

    /**
     * Performs special case dialect specific processing.
     *
     * @param segment	segment being processed
     * @param runCount	index of the "state of tables"
     * @param runtype	name and requirements of the object to recognize
     * @param external 	value of the element as an external String.
     * @return		a special purpose return value.
     */
    String specialHandling(Segment segment, int[] runCount,
		Runtype runtype, String external) throws IOException {

	char checkIt;


	if (runCount[0] != 1 || (runCount[2] != 0 && runCount[2] != 1)
		      || segment.name().length() != 3
		      || segment.name().charAt(0) != 'U'
				      ||
				(segment.name().charAt(1) != 'N'
				      &&
				 segment.name().charAt(1) != 'I')
		      || segment.name().charAt(2) != 'B'
		      || external.length() != 4
		      || !"0001".equals(runtype.code())
			||
		       !external.startsWith("UNO"))
	    return(null);


	checkIt = external.charAt(3);
	if ("ABCDEFGHIJKLQWXYZ".indexOf(checkIt) != -1)
	    return(new StringBuffer().append("UN/ECE level ").append(checkIt).toString());

	return(null);
    }


    // Reconcile S versions with D strings...
    //
    String getVerRel(String syntaxNum, String header) {

	if ("88".equals(header))
	    return("881");

	if ("90".equals(header) && "1".equals(syntaxNum))
	    return("901");
	if ("901".equals(header))
	    return("901");
	if ("90".equals(header) && "2".equals(syntaxNum))
	    return("902");
	if ("902".equals(header))
	    return("902");
	if ("911".equals(header))
	    return("911");
	if ("912".equals(header))
	    return("912");
	if ("921".equals(header))
	    return("921");
	if ("932".equals(header))
	    return("932");

	return(new StringBuffer().append(syntaxNum != null ? syntaxNum : "")
				 .append(header     != null ? header  : "")
						.toString());
    }

    // Reconcile D strings with S versions...
    //
    String[] getVerRel(String version) {

	if ("881".equals(version))
	    return(new String[]{"88", "1"});

	if ("901".equals(version))
	    return(new String[]{"90", "1"});
	if ("902".equals(version))
	    return(new String[]{"90", "2"});
	if ("911".equals(version))
	    return(new String[]{"1", "911"});
	if ("912".equals(version))
	    return(new String[]{"2", "912"});
	if ("921".equals(version))
	    return(new String[]{"1", "921"});
	if ("932".equals(version))
	    return(new String[]{"2", "932"});

	if ("30000".equals(version))
	    return(new String[]{"D", "3"});
	if ("40000".equals(version))
	    return(new String[]{"4", "1"});
	if ("40100".equals(version))
	    return(new String[]{"4", "1"});

        return(new String[]{version.substring(0, 1), version.substring(1)});
    }

    /**
     * Converts a single version to a version suitable for external consumption.
     *
     * @param version 		the alphanumeric version.
     * @return			an external string describing the version.
     */
    public String getExternalVersion(String version) {

	if ("D3".equals(version))
	    return("3.0");

	if (version.length() == 2)
	    return(new StringBuffer().append(version.charAt(0))
				     .append(".")
				     .append(version.charAt(1))
				     .toString());

	return(version);
     }

    /**
     * Produces the version for the first <code>%version</code> phrase
     * in a schema.
     *
     * @return			an external string describing the version.
     */
    public String getExternalHeaderVersion() {

	String syntaxVersion = getSyntaxVersion();
	if (syntaxVersion == null)
	    return(null);

	String syntaxRelease = getSyntaxRelease();
	if (syntaxRelease == null)
	    syntaxRelease = "0";

        if (syntaxVersion.equals("1") || syntaxVersion.equals("2"))
	    syntaxVersion = "3";

	return(new StringBuffer().append(syntaxVersion)
				 .append(".")
				 .append(syntaxRelease)
				 .toString());
    }


    /**
     * Retrieves a list of the UN/EDIFACT Syntaxes supported.
     *
     * @return			a list of supplied syntax numbers.
     */
    public static String getSyntaxes() {

        return("1,2,3,4");
    }

    /**
     * Retrieves a list of the UN/EDIFACT versions supported.
     *
     * @return			a list of supplied versions.
     */
    public static String getVersions() {

        return(getVersions("EMB"));
    }


    protected static String getVersions(String whichFile) {

	EDIFACT dialect;
	try {
		dialect = new EDIFACT();
	} catch (ConverterException e) {

		return(e.getMessage());
	}

	StrBuilder versions = new StrBuilder(100);
	StrBuilder version = new StrBuilder("D???");

	if (versions.length() > 0)
	    versions.append(',');
	versions.append("3.0,4.0,4.1");

	if (versions.length() > 0)
	    versions.append(',');
	versions.append("881,901,902,911,912,921,932,S93A");

	// Probe the D directories from 1990 through next year.
	//
	for (int i = 1990, q = Calendar.getInstance().get(Calendar.YEAR) + 1;
					 i <= q; ++i) {

	    version.setCharAt(1, (char)( ( (i - (i % 10)) % 100) / 10 + '0'));
	    version.setCharAt(2, (char)( (i % 10) + '0'));

	    for (char j = 'A'; j < 'Z'; ++j) {

                version.setCharAt(3, j);
		try {

		    if (dialect.getResource(whichFile, version.toString(), null, false) != null) {
			if (versions.length() > 0)
		            versions.append(',');
			versions.append(version);
		    }

		} catch (IOException e) {
		}
	    }
	}

	return(versions.toString());
    }


    /**
     * Retrieves a list of the UN/EDIFACT messages supported by a version.
     *
     * @param version 		a valid version.
     * @return			a newline-delimited list of messages, as a String; each 
     *				entry has the form version=message=description.
     */
    public static String getMessages(String version) {

	try {
	    return(getMessages(new EDIFACT(), "EMB", version));
	} catch (ConverterException e) {

	    return(e.getMessage());
	}
    }


    // version is a comma-delimited list of versions.
    //
    protected static String getMessages(Dialect dialect,
					String which,
					String version) {

	StrBuilder all = new StrBuilder(1000);
	String which_local;
	TreeMap<String, String> list = new TreeMap<String, String>();

	while (version.length() > 0) {

	    if (version.indexOf(',') == -1) {
		which_local = version;
		version = "";
	    }
	    else {
		which_local =
		    version.substring(0, version.indexOf(','));
		version =
		    version.substring(version.indexOf(',') + 1);
	    }

	    String table = which;

	    if (which.equals("EMB")) {
		if (which_local.equals("3.0")) {
		    table = "EMH"; which_local = "30000";
		}
		else
		if (which_local.equals("4.0")) {
		    table = "EMH"; which_local = "40000";
		}
		else
		if (which_local.equals("4.1")) {
		    table = "EMH"; which_local = "40100";
		}
            }


	    list.clear();

	    try {
		Iterator nameIt =
		    dialect.listMessages(table, which_local);
		while (nameIt.hasNext()) {

		    String name = (String)nameIt.next();

		    // Skip starred entries.
		    //
		    if (name.charAt(name.length() - 1) == '*')
			continue;

		    String description =
			dialect.lookupMessage(name, table, which_local, null);

		    name = new StringBuffer().append(which_local)
					     .append('=')
					     .append(name)
					     .toString();

		    list.put(name,
			new StringBuffer().append(name).append('=')
					  .append(description).toString());
		}
	    } catch (IOException ie) {
	    }

	    Iterator valueIt = list.values().iterator();
	    while (valueIt.hasNext()) {

		if (all.length() > 0)
		    all.append('\n');
		all.append((String)valueIt.next());
	    }
	}

	return(all.toString());
    }


    /**
     * Produces a schema or a template, fed from the default distribution, writing 
     * to the output destination
     *
     * @param schemaName 	the destination for the schema or null for none.
     * @param textName 		the destination for the template or null for none.
     * @param stdin		the value of the <code>user</code> adapter parameter, or null.
     * @param flags		whether to request the style of the schema.
     * @param version		the version to use.
     * @param message		the message to use.
     * @return			an empty string if successful; otherwise, a string describing the error.
     * @exception IOException	fatal error reading a file.
     */
    public static String getSchema(String schemaName,
				String textName,
				String stdin,
				int flags,
				String version,
				String message) throws IOException {

	EDI edi = new EDI();
	edi.setAdapterParam("dialect", "EDIFACT");
	edi.setAdapterParam("version", version);
	edi.setAdapterParam("message", message);
	if (stdin != null && stdin.length() > 0)
	    edi.setAdapterParam("user", stdin);
	edi.updateParams();

	Flags _flags;
	try {
	    _flags = new Flags(edi);
	    _flags.setFlagsFromStylus(flags);
	} catch (Exception e) {
	    return(e.getMessage());
	}

	OutputStream schema = null;
	OutputStream tGen = null;
	XWriter2Text xWriter = null;
	OutputStreamWriter textWriter = null;

	try {
		if (schemaName != null && schemaName.length() > 0) {

		    schema = FileHelpers.getStaticResolver()
				.createOutputStream(StUrl.newInstance
						(schemaName).getCanonical(), null);
                    xWriter = new XWriter2Text(schema, "UTF-8"); 
		}

		if (textName != null && textName.length() > 0) {
         
                    tGen = FileHelpers.getStaticResolver()
                                .createOutputStream(StUrl.newInstance
                                                (textName).getCanonical(), null);
                    textWriter = new OutputStreamWriter(tGen, "UTF-8");
		}


		getSchema(xWriter, textWriter, _flags);

	} catch (Exception e) {
	    return(e.getMessage());
	} finally {
	    if (schema != null) {
		try { schema.flush(); } catch (IOException e) {};
		try { schema.close(); } catch (IOException e) {};
	    }
	    if (tGen != null) {
		try { tGen.flush(); } catch (IOException e) {};
		try { tGen.close(); } catch (IOException e) {};
	    }
	}

	return("");
    }

    private static String getSystemFromSyntaxAndVersion(char syntaxVersion,
		String version) {

	if (syntaxVersion == '1'
		||
           syntaxVersion == '2'
	        ||
	   syntaxVersion == '3') {

	    if (version.length() == 3      // old style "S" message or D 93A/S93A.
			||
		version.equals("S93A")
			||
		version.equals("D93A"))
	        return("000");

	    if (version.equals("D95A"))
	        return("94B");
	    if (version.equals("D97B")
			||
		version.equals("D98A")
			||
		version.equals("D98B"))
	        return("99A");
	    if (version.length() == 4
			&&
		version.charAt(0) == 'D')
                return(version.substring(1));

	    if (version.equals("30000"))
		return("09A");

	    return(null);
	}

	if (syntaxVersion == '4') {

	    if (version.equals("D99A"))
	        return("40000");
	    if (version.equals("D99B"))
	        return("40001");
	    if (version.equals("D00A"))
	        return("40002");
	    if (version.equals("D00B"))
	        return("40003");
	    if (version.equals("D01A"))
	        return("40004");
	    if (version.equals("D01B"))
	        return("40005");
	    if (version.equals("D01C"))
	        return("40006");
	    if (version.equals("D02A"))
	        return("40007");
	    if (version.equals("D02B"))
	        return("40100");
	    if (version.equals("D03A"))
	        return("40101");
	    if (version.equals("D03B"))
	        return("40102");
	    if (version.equals("D04A"))
	        return("40103");
	    if (version.equals("D04B"))
	        return("40103");
	    if (version.equals("D05A"))
	        return("40103");
	    if (version.equals("D05B"))
	        return("40103");
	    if (version.equals("D06A"))
	        return("40103");
	    if (version.equals("D06B"))
	        return("40104");
	    if (version.equals("D07A"))
	        return("40105");
	    if (version.equals("D07B"))
	        return("40105");
	    if (version.equals("D08A"))
	        return("40106");
	    if (version.equals("D08B"))
	        return("40106");
	    if (version.equals("D09A"))
	        return("40107");

	    if (version.equals("40000"))
		return("40007");
	    if (version.equals("40100"))
		return("40107");

	    return(null);
	}

	return(null);
    }


    /**
     * Creates a schema and/or a template.
     *
     * @param schema	the destination for the schema's text. A <code>null</code> 
     *			value requests <b>no</b> schema be written.
     * @param tGen	the destination for the template's text. A <code>null</code> 
     *			value requests <b>no</b> template be written.
     * @param flags	the sequence of messages to be processed and the Stylus 
     *			elements that should be included in addition to the 
     *			default set.
     * @exception Exception	a fatal error has made it infeasible to continue 
     *				generating the schema.
     */
    public static void getSchema(XWriter schema, Writer tGen, Flags flags)
		throws Exception {


        EDIFACT dialect = (EDIFACT)flags.getDialect();
	String message = flags.getMessageSequence()[0].getMessage();
	
        String version = dialect.loadDictionary
                        (null, flags.getVersion(), message)[0];
	flags.setEdifactGroups(version);

	String newSystem =
	    getSystemFromSyntaxAndVersion
		(version.charAt(0), flags.getVersion());
	if (newSystem != null)
	    dialect.setSystemVersion(newSystem);

	try {
	    if (schema != null)
		new Schema(flags).emitSchema(schema);
	    if (tGen != null)
		dialect.emitTemplate(tGen, flags);
	} catch (SAXException e) {
	    if (e.getException() instanceof IOException)
		throw (IOException)(e.getException());

	    IOException e1 = new IOException(e.getMessage());
	    e1.initCause(e);
	    throw (IOException)e1;
	} finally {
	    if (schema != null)
		schema.flush();
	    if (tGen != null)
		tGen.flush();
	}
    }


    // Loads the header dictionaries and, when a body version is given, the
    // body dictionaries and message groups. A missing header version is
    // calculated from the body version. Returns the header version and null.
    //
    String[] loadDictionary(String version, String body, String message)
				throws IOException {

	 if (version == null)
	     version = calculateHeaderVersion(body);

	 if (body == null) {

	     loadSegments("ESH", version, 2);
	     loadComposites("ECH", version, 2);
	     loadElements("EEH", version, 2);
	 }
	 else {
             loadGroups("EGH", version, message, 2);
             loadGroups("EGB", body, message, 1);

	     loadSegments("ESH", version, 2);
             loadSegments("ESB", body, 1);
	     loadComposites("ECH", version, 2);
             loadComposites("ECB", body, 1);
	     loadElements("EEH", version, 2);
             loadElements("EEB", body, 1);
	 }

	 return(new String[]{version, null});
    }


    protected String calculateHeaderVersion(String body) {

	 String version;


	 if (body == null
		    ||
	     body.length() < 3)
	     return("30000");


	         if ("D99A,D99B,D00A,D00B,D01A,D01B,D01C,D02A".indexOf(body) != -1)
		     version = "40000";
		 else
	         if ("881,901,902,911,912,921,932,S93A".indexOf(body) != -1
			    ||
	             body.charAt(1) == '9')
		     version = "30000";
		 else
		     version = "40100";

	 return(version);
    }


    /**
     * Loads the header and body message groups for a message and returns
     * the resulting message definition.
     *
     * @param version		the version to search for.
     * @param msg_type		the message to search within.
     * @param release		not used.
     * @return			a read-only message definition object.
     * @exception IOException	an I/O error occurred.
     */
    public MessageDefinition getMessageDefinition(String version,
			String msg_type, boolean release)
				throws IOException {

	loadGroups("EGH", "40100", msg_type, 2);
	loadGroups("EGB", version, msg_type, 1);

	return(getMessageDefinition());
    }


    /**
     * Loads the header and body segment dictionaries for a version.
     *
     * @param version		version to use
     * @exception IOException	an I/O error occurred.
     */
    public void loadSegmentCache(String version) throws IOException {

	loadSegments("ESH", "40100", 2);
        loadSegments("ESB", version, 1);
    }

    /**
     * Loads the header and body composite dictionaries for a version.
     *
     * @param version		version to use
     * @exception IOException	an I/O error occurred.
     */
    public void loadCompositeCache(String version) throws IOException {

	loadComposites("ECH", "40100", 2);
        loadComposites("ECB", version, 1);
    }

    /**
     * Loads the header and body element dictionaries for a version.
     *
     * @param version		version to use
     * @exception IOException	an I/O error occurred.
     */
    public void loadElementCache(String version) throws IOException {

	loadElements("EEH", "40100", 2);
        loadElements("EEB", version, 1);
    }

    /**
     * Loads the header and body message lists for a version.
     *
     * @param version		version to use
     * @param message		not used
     * @exception IOException	an I/O error occurred.
     */
    public void loadMessageCache(String version, String message) throws IOException {


        loadMessages("EMH", "40100", 2);

        loadMessages("EMB", version, 1);
    }

    public String getMessageStartName() {

        return("UNH,UIH");
    }
    public String getMessageEndName() {

        return("UNT,UIT");
    }


    // Look up common trigrams using the global, "version-less" file.
    //
    private Bag m_header = null;

    public Bag getCodeListTable(String table, String trigram)
                   throws IOException {

        if (m_header == null)
            m_header = Repository.getVersionedTable("ETM-ALL");

        String version = m_header.get(trigram);
        if (version == null)
            version = "000";
        else {
            if (version.charAt(0) == ',')
                version = version.substring(1);
            else
            if (version.charAt(version.length() - 1) == ',')
                version = version.substring(0, version.length() - 1);
            else
                version = version.substring(version.indexOf(',') + 1);
        }

        return(getTable(table, trigram, version));
    }


    // Scanning that's able to take place very early in parsing before 
    // *any* syntax is loaded; i.e., a "sniffer".
    //
    public void initialSegmentCheck(StrBuilder buffer) throws ConverterException {
 
	String segment = null;

	if (buffer.length() > 352 && buffer.startsWith("UNB"))
	    segment = "UNB";
	else
	if (buffer.length() > 524 && buffer.startsWith("UIB"))
	    segment = "UIB";

	if (segment != null) {

	    int offset = buffer.indexOf
		(new StringBuffer().append(segment.substring(0, 2))
		    .append('H').toString());
	    
	    int badChar = -1;
	    if (offset > 0 && Symbol.isValidSeparator(buffer.charAt(offset - 1)))
		badChar = buffer.charAt(offset - 1);
	    if (badChar == -1)
		badChar = m_parser.getEatenEolLately();

	    if (badChar == -1)
		m_edi.fatal(Erc.E83, new EDIContext(segment, this, 1), 
							segment);
	    else
		m_edi.fatal(Erc.E84, new EDIContext(segment, this, 1), 
				Symbol.toUnicode((char)badChar), segment);

	}

    }

    public boolean isMessageElement(String name, boolean forced) {

	if (name == null || name.length() != 6)
	    return(false);

	for (int i = 0; i < 6; ++i)
	    if (name.charAt(i) < 'A' || name.charAt(i) > 'Z')
		return(false);

	return(true);
    }


    /**
     * Maps a syntax 3 directory release to a syntax 4 header version.
     */
    protected static String do3to4(String version) {

	     if (version.equals("99A")) return("40000");
        else if (version.equals("99B")) return("40001");

        else if (version.equals("00A")) return("40002");
        else if (version.equals("00B")) return("40003");

        else if (version.equals("01A")) return("40004");
        else if (version.equals("01B")) return("40005");
        else if (version.equals("01C")) return("40006");

        else if (version.equals("02A")) return("40007");
        else if (version.equals("02B")) return("40100");

        else if (version.equals("03A")) return("40101");
        else if (version.equals("03B")) return("40102");

        else if (version.equals("04A")) return("40102");
        else if (version.equals("04B")) return("40102");
        else if (version.equals("05A")) return("40102");
        else if (version.equals("05B")) return("40102");

        else if (version.equals("06A")) return("40103");
        else if (version.equals("06B")) return("40104");
        else if (version.equals("07A")) return("40105");
        else if (version.equals("07B")) return("40105");
        else if (version.equals("08A")) return("40106");
        else if (version.equals("08B")) return("40106");
        else if (version.equals("09A")) return("40107");

	else if (AdapterHelpers.toInteger(version) >= 90)
		return("40000");
	else
		return("40107");
    }


    /**
     * Works out the header version and code list version for the service
     * messages CONTRL, AUTACK and KEYMAN; <code>null</code> for other messages.
     */
    private String[] deduceCONTRL(String syntax, String ver, String trigram) {


	if (getMessageType() == null)
	  return(null);


        String system = null;

	if ("CONTRL,AUTACK,KEYMAN".indexOf(getMessageType()) == -1)
	    return(null);
    
	// Message version "D": the release selects the header version.
	//
    	if (syntax.equals("D")) {

	    if (ver.equals("1")
		    ||
		ver.equals("2"))
	        return(new String[]{"30000", "902"});
	    if (ver.equals("3"))
		return(new String[]{"30000", "09A"});

	    trigram = do3to4(ver);
	    return(new String[]{trigram.substring(0, 3) + "00", ver});
	}


	if (trigram != null && trigram.length() == 0)
	   trigram = null;


	int majorVer = AdapterHelpers.toInteger(syntax);
	int minorVer = AdapterHelpers.toInteger(ver);

	    if (majorVer <= 3) { 

            system = "30000";
            if (trigram == null)
		    trigram = "09A";
	    }

        else
        if (majorVer == 4 &&
               minorVer == 0) {

            system = "40000";
            if (trigram == null)
		    trigram = "02A";
        }
        else
        if (majorVer == 4 &&
               minorVer == 1) {

            system = "40100";
            if (trigram == null)
		    trigram = "40107";
        }

	return(new String[]{system, trigram});
    }


    /**
     * Looks up the name of the current message type and records it. A
     * message that cannot be found is fatal when validating.
     *
     * @param segment   		the message header segment.
     * @param header		the header version to search, or <code>null</code> to
     *				search the body version.
     * @param context		error context.
     * @exception IOException	an I/O error occurred.
     */
    private void deduceMessageName(Segment segment, String header, EDIContext context) throws IOException {


        String message = null;

	if (this instanceof EANCOM)
	    message = lookupMessage(getMessageType(),
				new StringBuffer().append(getCode())
						  .append("MB").toString(),
				getVerRel(), context);
	else
	if (header != null)
	    message = 
		lookupMessage(getMessageType(),
			new StringBuffer().append(getCode())
					  .append("MH").toString(),
						 header, context);
	else
	    message = lookupMessage(getMessageType(),
				new StringBuffer().append(getCode())
						  .append("MB").toString(),
				getVerRel(), context);

	if (message != null)
	    setMessageName(message);
	else
	if (m_edi.getValidate())
	    m_edi.fatal(Erc.E52, context, getMessageType(),
				(header == null ? getVerRel() : header));
    }



    /**
     * Re-reads the separators from a UNA segment met in the input.
     * 
     * @param unaOrUNB		the name of the segment.
     * @param da		the input buffer.
     * @param edi		the object that tracks global state.
     * @param lineNo		the line number of the segment.
     * @exception IOException	an I/O error occurred.
     */
    public void resniff(String unaOrUNB, UnoBuffer da,
			EDI edi, int lineNo) throws IOException {

	    if (unaOrUNB.equals("UNA")) {
		char[] chars = new char[9]; 

	        edi.getSymbol().reset();

		if (da.peek(chars) == -1) {

		    edi.error(Erc.E99, new EDIContext("UNA", this, lineNo), "UNA");
		    return;
		}

		int optSeg = da.peekChar(9);
		if (optSeg != -1
			    &&
		    " \t\r\n\u0000".indexOf((char)optSeg) == -1
			    &&
		    Symbol.isValidSeparator(optSeg))
		    chars = appendToArray(chars, (char)optSeg);

		sniffUNA(edi.getSymbol(), chars);

	}
    }

    /**
     * applies the results of a scan into a Symbol object.
     *
     * @param symbol		the symbol object.
     * @param chars		the character(s) that accumulated on the UNA.
     */
    protected static void sniffUNA(Symbol symbol, char[] chars) {


	// Discard chars[0, 1, 2]; they are "UNA".
	//
	symbol.forceComponent(chars[3]);
	symbol.forceElement(chars[4]);
	symbol.forceDecimal(chars[5]);
	if (chars[6] != (char)' ')
	    symbol.forceRelease(chars[6]);
	else
	    symbol.offRelease();

	if (chars[7] != (char)' ')
	    symbol.forceRepeat(chars[7]);
	else
	    symbol.offRepeat();

	symbol.forceSegment(chars[8]);

	// An optional tenth character sets the continuation separator.
	//
	if (chars.length == 10)
	  symbol.forceContinued(chars[9]);
    }

    static Dialect sniff(UnoBuffer da, Parser parser) throws IOException {


	int offset = 0;

	int una = -1;
	int unb = -1;
        char[] unbChars = null;

	Symbol symbol = parser.getSymbol();

	// Skip leading whitespace and NULs.
	//
	while (" \t\r\n\0".indexOf((char)da.peekChar(offset)) >= 0)
	    ++offset;

	// First up is the UNA segment.
	//
	if (da.starts("UNA", offset)) {
	    char[] unaChars = new char[9];

	    if (da.peek(unaChars, offset) == -1)
		throw new ConverterException("Premature EOF found in the UNA segment in the input.");

	    int optSeg = da.peekChar(offset + 9);
	    if (optSeg != -1
			    &&
		" \t\r\n\u0000".indexOf((char)optSeg) == -1
			    &&
		Symbol.isValidSeparator(optSeg))
		unaChars = appendToArray(unaChars, (char)optSeg);

	    una = offset;
	    offset += unaChars.length;

	    sniffUNA(symbol, unaChars);

	    while ("\r\n".indexOf((char)da.peekChar(offset)) >= 0)
		++offset;

	    // We have to ensure that an UNB follows...
	    //
	    if (!da.starts("UNB", offset) && !da.starts("UIB", offset)) {
		parser.getEDI().fatal(Erc.E97, EDIContext.EMPTY_CONTEXT);
		return(null);
	    }
	}

	// Then up is the UNB segment.
	//
	if (da.starts("UNB", offset) || da.starts("UIB", offset)) {

	    unbChars = new char[11];

	    if (da.peek(unbChars, offset) == -1)
		throw new ConverterException("Premature EOF found in the UNB segment in the input.");

	    unb = offset;

	    // Take still unassigned element and component separators from the UNB itself.
	    //
	    if (symbol.peekElement() == '\uffff'
				    &&
		Symbol.isValidSeparator(unbChars[3]))
		symbol.forceElement(unbChars[3]);

	    if (symbol.peekComponent() == '\uffff'
				    &&
		Character.isLetter(unbChars[4])
				    &&
		Character.isLetter(unbChars[5])
				    &&
		Character.isLetter(unbChars[6])
				    &&
		Character.isLetter(unbChars[7])
				    &&
		Symbol.isValidSeparator(unbChars[8])
				    &&
		unbChars[8] != unbChars[3] 
	    )
		symbol.forceComponent(unbChars[8]);


	    // The segment terminator is the separator in front of the first
	    // UNH or UIH, skipping whitespace.
	    // 
	    if (symbol.peekSegment() == '\uffff') {
		for (int pos = offset + 10; pos < offset + 524; ++pos) {

		    if (da.starts("UNH", pos) || da.starts("UIH", pos)) {

			while (" \t\r\n".indexOf((char)da.peekChar(pos - 1)) >= 0)
			    --pos;

			if (Symbol.isValidSeparator(da.peekChar(pos - 1)))
                            symbol.forceSegment((char)da.peekChar(pos - 1));
			else
			if (Symbol.isValidSeparator(da.peekChar(pos)))
                                symbol.forceSegment((char)da.peekChar(pos));
			break;
		    }
	        }
	    }

            if (symbol.peekElement() == '\uffff')
		symbol.hintElement('+');
            if (symbol.peekComponent() == '\uffff')
		symbol.hintComponent(':');
            if (symbol.peekDecimal() == '\uffff')
		symbol.hintDecimal('.');
            if (symbol.peekRelease() == '\uffff')
		symbol.hintRelease('?');

	    if (symbol.peekSegment() == '\uffff')
		symbol.hintSegment('\'');
	}


	// Neither UNA nor UNB was found; a file starting with "UN" is an error.
	//
	if (una == -1 && unb == -1) {

	    if (da.starts("UN", offset))
	        parser.getEDI().fatal(Erc.E97, EDIContext.EMPTY_CONTEXT);
	    return(null);
    	}


	// Read the syntax identifier with a standard segmenter.
	//
	EDI edi = parser.getEDI();
	parser.setSegmenter(new StandardSegmenter(edi, da));

	String conversion = parser.element("U[IN]B.*", 1, 1);


	// Maybe we are looking at NCPDP?
	//
	if (NCPDP.sniffNCPDP(edi, parser, unbChars))
            return(new NCPDP(edi, null, parser));

	// Maybe we are looking at IATA?
	//
	if (IATA.sniffIATA(edi, parser, unbChars))
            return(new IATA(edi, null, parser));

	// Maybe we are looking at EDIGAS?
	//
	if (EDIGAS.sniffEDIGAS(edi, parser, conversion))
            return(new EDIGAS(edi, null, parser));


	// Lastly check for EANCOM.
	//
	if (EANCOM.sniffEANCOM(edi, parser, conversion))
	    return(new EANCOM(edi, null, parser));


	return(new EDIFACT(edi, null, parser));
    }

    protected static char[] appendToArray(char[] chars, char a_char) {

	char[] keeper = chars;
	chars = new char[keeper.length + 1];

	System.arraycopy(keeper, 0, chars, 0, keeper.length);
	chars[keeper.length] = a_char; 

        return(chars);
    }


     //
     // ***** Schema Creation *****
     //


     private static String[] INTERCHANGE_SEGS = {
	"UNA", "UNB", "UNZ", "UIA", "UIB", "UIZ"
     };
     private static String[] GROUP_SEGS = {
	"UNG", "UNE", "UIG", "UIE"
     };

     public int getSegmentLevel(String segmentName) {

	if (isOneOf(segmentName, INTERCHANGE_SEGS))
	    return(1);
	if (isOneOf(segmentName, GROUP_SEGS))
	    return(2);
	if (segmentName.startsWith("US"))
	    return(0);
	return(3);
     }

     private static String[] TRAILER_SEGS = {
	"UNE", "UNP", "UNT", "UNZ", "UST", "USU", "UIE", "UIP", "UIT", "UIZ"
     };

     public int getSegmentType(String segmentName) {

	if (isOneOf(segmentName, TRAILER_SEGS))
	    return(3);
	if ("UNS".equals(segmentName)
			||
	    "UIF".equals(segmentName))
	    return(2);
	if (segmentName.startsWith("UN")
			||
	    segmentName.startsWith("UI")
			||
	    segmentName.startsWith("US"))
	    return(1);
	return(2);
    }

    //
    // ***** Context Tracking *****
    //

    /**
     * The EANCOM version deduced from the message header, or <code>null</code>.
     */
    protected String m_EANCOM = null;

    void deduceContext(Segment segment) throws IOException {

	m_context = 0;
	if (segment.name().equals("UNA")) {
	    contextUNA(segment);
	    return;
        }
	if (segment.name().equals("UNB")
				||
	    segment.name().equals("UIB")) {
            contextUNB(segment);
            m_context = 17;
	    return;
	}
	if (segment.name().equals("UNG")
				||
	    segment.name().equals("UIG")) {
            contextUNG(segment);
            m_context = 33;
	    return;
	}
	if (segment.name().equals("UNH")
				||
	    segment.name().equals("UIH")) {
            contextUNH(segment);
            m_context = 49;
	    return;
	}
	if (segment.name().equals("UNT")
				||
	    segment.name().equals("UIT")) {
            contextUNT(segment);
            m_context = 48;
	    return;
	}
	if (segment.name().equals("UNE")
				||
	    segment.name().equals("UIE")) {
            contextUNE(segment);
            m_context = 32;
	    return;
	}
	if (segment.name().equals("UNZ")
				||
	    segment.name().equals("UIZ")) {
            contextUNZ(segment);
            m_context = 16;
	    return;
	}
    }


    void contextUNA(Segment segment) throws IOException {

    }
    void contextUNB(Segment segment) throws IOException {

	// A new interchange resets all counters.
	//
        incrementAllReset();

	// 'N' selects batch EDIFACT and 'I' interactive EDIFACT.
	//
	m_nix = segment.name().charAt(1);


	String charset = null;  

	if (m_edi.getAuto()
			    &&
	    m_edi.getChecksStrict())
            charset = m_edi.getCharset().forced();


	if (charset != null) {

	    String isoName = segment.getValueRep1(1, 1).trim();

	    if (isoName.length() == 4 && charset.length() == 4)
		charset = new StringBuffer()
				.append(isoName.substring(0, 3))
				.append(charset.charAt(3)).toString();

            segment.setValueRep1(1, 1, charset);
	}
	else {
            charset = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 1));

	    if (getResource((this instanceof IATA ? "ITH" : "ETH"), 
							"ALL", "0001", true)
							.get(charset) == null)
		m_edi.fatal(Erc.E2, new EDIContext(segment), charset);
	}


	if (this instanceof NCPDP)
	    m_edi.getCharset().setRepetoir("N");
	else
            m_edi.getCharset().setRepetoir(charset);

	// Capture the EDIFACT syntax version...
	//
        String interchangeSyntax = 
	    AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 2));


	if (interchangeSyntax == null)
	    interchangeSyntax = "";
        setSyntaxVersion(interchangeSyntax);

	m_v3 = (interchangeSyntax.equals("3")
			||
	        interchangeSyntax.equals("2")
			||
	        interchangeSyntax.equals("1"));
	
        m_v4 = interchangeSyntax.equals("4");

	 if (this instanceof NCPDP
			   &&
	     interchangeSyntax.equals("0"))
             m_v4 = true;

	// Interactive EDIFACT requires syntax version 4.
	//
	if (m_v3 && m_nix == 'I')
	    m_v3 = false;


	// Stop if the syntax version number is unknown.
	//
	if (!m_v3 && !m_v4)
	    m_edi.fatal(Erc.E78, new EDIContext(segment), interchangeSyntax);


	String systemVersion =
            AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 3));
	if (systemVersion != null)
            setSystemVersion(systemVersion);


	String encoding =
            AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 4));
	if (encoding != null
			   &&
	    getResource
		("ETH", "ALL", "0133", true).get(encoding) == null)
	    m_edi.fatal(Erc.E42, new EDIContext(segment), encoding);


	String syntaxRelease =
            AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 5));
	if (syntaxRelease != null)
            setSyntaxRelease(syntaxRelease);


	String phantomMajor = "30000";  
	if (m_v4)
            switch(AdapterHelpers.toInteger(getSyntaxRelease())) { 
	    case 1:
                phantomMajor = "40100";
	        break;

	    default:
                phantomMajor = "40000";
	        break;
	    }

	setHeaderSegments(phantomMajor);


        // Default the system version when the UNB carries none.
        //
	if (systemVersion == null)
            setSystemVersion(m_v4 ? NEWEST4 : NEWEST3);

	loadDictionary(phantomMajor, null, null);
    }

    void testBorI(Segment segment) throws ConverterException {

	// The first service segment fixes batch or interactive mode; a later
	// segment of the other mode is an error.
	//
	if (m_nix == ' ') {
	    m_nix = segment.name().charAt(1);
            if (m_nix == 'I' &&
	         !supportsInteractive(getVerRel())) 
		m_edi.error(Erc.E44, 
			new EDIContext(segment), "UIH|UIT", 
				getVerRel(), getName());
	}
	else
	if (segment.name().charAt(1) != m_nix) {
		m_edi.error(Erc.E53, new EDIContext(segment));
		return;
	}


	// Interactive segments are not allowed with syntax version 3.
	//
	if (segment.name().charAt(1) == 'I'
					    &&
				    m_v3) {
	    m_edi.error(Erc.E44, 
			new EDIContext(segment), "UIH|UIT", 
				getVerRel(), getName());
	    return;
	}

    }

    void contextUNG(Segment segment) throws ConverterException {

	testBorI(segment);
	setGroup(segment);
    }

    void contextUNE(Segment segment) throws ConverterException {

	testBorI(segment);
	unsetGroup(segment);
    }

    void contextUNH(Segment segment) throws IOException {

	// The message identifier is element 1 of UIH and element 2 of UNH.
	//
	int identifier = (m_nix == 'I' ? 1 : 2);

	StandardContext context =
	     new StandardContext((StandardSegment)segment, identifier, 0, 0, 1);

	String messageType =
            AdapterHelpers.trimWhitespace(segment.getValueRep1(identifier, 1));

	String actionForNCPDP = AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 4));

	if (this instanceof NCPDP && "SCRIPT".equals(messageType) && actionForNCPDP != null)
		setMessageType(actionForNCPDP);
	else
            setMessageType(messageType);


        String messageVersion =
            AdapterHelpers.trimWhitespace(segment.getValueRep1(identifier, 2));
	setMessageVersion(messageVersion);


        String messageRelease =
            AdapterHelpers.trimWhitespace(segment.getValueRep1(identifier, 3));
	setMessageRelease(messageRelease);


	String controllingAgency = null;
	String associationCode = null;
	String codeListVer = null;

	if (m_v4
		    &&
	     m_nix == 'I') {
            controllingAgency =
                AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 5));
            associationCode =
                AdapterHelpers.trimWhitespace(segment.getValueRep1(1, 6));
	}

	if ( (m_v3 || m_v4)
		    &&
	     m_nix == 'N') {

            controllingAgency =
                AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 4));
            associationCode =
                AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 5));

	    if (m_v4) {
                codeListVer =
                    AdapterHelpers.trimWhitespace(segment.getValueRep1(2, 6));
	    }
	}



	     if (controllingAgency != null) {

                setControllingAgency(controllingAgency);

		if (controllingAgency.equals("IA"))
		    setSystemVersion(null);
	     }

	     if (codeListVer != null)
		  setCodeListVersion(codeListVer);

	     // Detect EANCOM from the message header.
	     //
	     if (getCode() == 'E'
				&&
		 !(this instanceof NCPDP)) {
		      m_EANCOM = 
			EANCOM.deduceVersion
			    (controllingAgency, messageVersion, messageRelease,
					associationCode, messageType);

		if (m_EANCOM != null) {
			  ConverterFactory.isAuthorized(3);
	    	    m_edi.getCharset().setEANCOM(true, null);
		}
		else
			  ConverterFactory.isAuthorized(2);
	     }

	     if (codeListVer == null)
                  setCodeListVersion(getVerRel());


	     if (this instanceof IATA)
	         setHeaderSegments(calculateHeaderVersion(getVerRel()));

	     if (this instanceof EANCOM)
	         setHeaderSegments(getVerRel());


	String header = null;

	String[] dVer = null;


	// Service messages use the header dictionaries, except in EANCOM and IATA.
	//
	if (!(this instanceof EANCOM)
			&&
	    !(this instanceof IATA))
	    dVer = deduceCONTRL(messageVersion, messageRelease, codeListVer);

	if (dVer != null) {

	    header = dVer[0];
	    if (codeListVer == null)
              setCodeListVersion(dVer[1]);
	}

	deduceMessageName(segment, header, context);

	Cache primitiveData = getSegmentCache();


	if (header != null) {

            loadSegments
                (new StringBuffer().append(getCode()).append("SH").toString(), header, 2);
	    if (!getSegmentsLoaded())
		putSegmentCache(primitiveData);

            loadComposites
                (new StringBuffer().append(getCode()).append("CH").toString(), header, 1);
            loadElements
                (new StringBuffer().append(getCode()).append("EH").toString(), header, 1);
            loadGroups
                (new StringBuffer().append(getCode()).append("GH").toString(), header,
				getMessageType(), 2);
	}
	else {

	    String verRel = getVerRel();
	    String phantomMajor = getHeaderSegments();

	    String newSystem =
	        getSystemFromSyntaxAndVersion
                        (m_v3 ? '3' : '4', verRel);
                
	    if (newSystem != null)
	        setSystemVersion(newSystem);

            loadSegments
                (new StringBuffer().append(getCode()).append("SH").toString(), phantomMajor, 2);
            loadComposites
                (new StringBuffer().append(getCode()).append("CH").toString(), phantomMajor, 2);
            loadElements
                (new StringBuffer().append(getCode()).append("EH").toString(), phantomMajor, 2);
            loadSegments
                (new StringBuffer().append(getCode()).append("SB").toString(), verRel, 1);
	    if (!getSegmentsLoaded())
		putSegmentCache(primitiveData);
            loadComposites
                (new StringBuffer().append(getCode()).append("CB").toString(), verRel, 1);
            loadElements
                (new StringBuffer().append(getCode()).append("EB").toString(), verRel, 1);
            loadGroups
                (new StringBuffer().append(getCode()).append("GB").toString(), verRel,
				getMessageType(), 2);
	}
    }

    void contextUNT(Segment segment) throws IOException {

	testBorI(segment);
	setMessageType(null);
	setMessageName(null);
	setControllingAgency(null);
    }

    void contextUNZ(Segment segment) throws IOException {

	// A group still open at the interchange end is reported and closed.
	//
	if (m_ingroup) {
		m_edi.error(Erc.E76, 
		    new EDIContext(segment), 
				((m_nix == 'I') ? "UIG" : "UNG"),
				((m_nix == 'I') ? "UIE" : "UNE"));
		m_ingroup = false;
	}

	testBorI(segment);
    }



    /**
     * Records the current segment and remembers the interchange, group
     * and message service segments (U?B, U?E, U?G, U?H, U?T, U?Z).
     *
     * @param segment		the segment.
     */
    void memoryStore(Segment segment) {

	m_current = segment;

	if (segment == null)
	    return;

	String name = segment.name();
	if (name.length() != 3
				||
	    name.charAt(0) != 'U'
				||
	    (name.charAt(1) != 'N' && name.charAt(1) != 'I')
				||
	    (name.charAt(2) != 'B'
				&&
	     name.charAt(2) != 'E'
				&&
	     name.charAt(2) != 'G'
				&&
	     name.charAt(2) != 'H'
				&&
	     name.charAt(2) != 'T'
				&&
	     name.charAt(2) != 'Z')
	    )
	    return;

	// A new interchange clears the memory.
	//
	if (name.charAt(2) == 'B')
	    memoryClear();	

	super.memoryStore(segment);
    }


    /**
     * Fills in dates and times of UNB and UNG, and control values of
     * UNE, UNH, UNT and UNZ.
     */
    protected void autofill(Segment segment, boolean store)
                throws EDIConverterException {

	if (segment.name().equals("UNB")) {
            this.autofill
                (segment, "UNB", 4, 1,
                        (m_v4 ? "d8" : "d6"), 0, 0, null);
            this.autofill
                (segment, "UNB", 4, 2,
                        "t4", 0, 0, null);
        }
	else
	if (segment.name().equals("UNG")) {
            this.autofill
                (segment, "UNG", 4, 1,
                        (m_v4 ? "d8" : "d6"), 0, 0, null);
            this.autofill
                (segment, "UNG", 4, 2,
                        "t4", 0, 0, null);
        }

	if (!m_edi.getAuto() && !m_edi.usingAnalyzeReport())
	    return;


	if (segment.name().equals("UNE")) {
            this.autofill
                (segment, "UNE", 2,
                        0, "UNG", 5, 
					0, null);
            this.autofill
                (segment, "UNE", 1,
                        0, "ms", 0, 0, null);
	}
	else
	if (segment.name().equals("UNH")
				&&
	    m_groupStartCount == (m_groupEndCount + 1)) {
            this.autofill
                (segment, "UNH", 2, 2,
				"UNG", 7, 1, null);
            this.autofill
                (segment, "UNH", 2, 3,
				"UNG", 7, 2, null);
	}
	else
	if (segment.name().equals("UNT")) {
            this.autofill
                (segment, "UNT", 1,
                        0, "sg", 0, 0, null);
            this.autofill
                (segment, "UNT", 2,
                        0, "UNH", 1, 0, 
					null);
	}
	else
	if (segment.name().equals("UNZ")) {
            this.autofill
                (segment, "UNZ", 1,
                        0, "pk", 0, 0, null);
            this.autofill
                (segment, "UNZ", 2,
                        0, "UNB", 5,
					0, null);
	}
    }


    /**
     * Cross-field validation for UNZ, UNT, UNH and UNE.
     * Check performed is if a value matches another value or a count.
     *
     * @param segment		the segment being checked.
     */
    protected void validate(Segment segment)
                throws ConverterException {

	if (!m_edi.getChecksStrict())
	    return;
	
	if (segment.name().equals("UNZ")) {

            this.validate
                (segment, "UNZ", 2,
                        0, '=', "UNB", 
				5,
					0,
		"Interchange Control Reference in %1 and %2 should have "
		+ "same value"); 
            this.validate
                (segment, "UNZ", 1,
                        0, '#', "pk", 0, 0,
		"%1 count of %3 incorrect; should have been %4"); 

            this.validate
                (segment, "UNZ", 0, 0, '#', "gs|ge", 0, 0,
		"The number of 'group start' and 'group end' segments is not the same"); 

            this.validate
                (segment, "UNZ", 0, 0, '#', "hr|tr", 0, 0,
	    "The number of message headers and trailers is not the same"); 
	}
	else
	if (segment.name().equals("UNT")) {

            this.validate
                (segment, "UNT", 2,
                        0, '=', "UNH", 
				1, 0,
	"The message reference number differs between the message start and end");

            this.validate
                (segment, "UNT", 1,
                        0, '#', "sg", 0, 0,
	"%1 count of %3 is incorrect; should have been %4");
	}
	else
        if (segment.name().equals("UNH")) {

            this.validate
                (segment, "UNH", 2,
                        2, '?',
			"UNG", 7,
				1,
	"The group Message version number differs from the header");
            this.validate
                (segment, "UNH", 2,
                        3, '?',
			"UNG", 7,
				2,
	"The group Message release number differs from the header");
        }
        else
        if (segment.name().equals("UNE")) {

            this.validate
                (segment, "UNE", 2,
                        0, '=', "UNG", 5,
				0, 
	"The group reference number differs between the group start and end");
            this.validate
                (segment, "UNE", 1,
                        0, '=', "ms", 0, 0,
	"The number of messages within the group is wrong");
	}
    }
      

    public String getExternalTypes() {

	return("A,N,AN");
    }

    //
    // ***** Syntax Checking *****
    //

    /**
     * Performs data type validation and padding according to the data type.
     *
     * @param message		verbosity flag; not used here
     * @param context		the context of where the element appears
     * @param type		internal type of the element (one of <PRE>a,n,s</PRE>).
     * @param runtype		name and requirements of the object to recognize
     * @param minlen		min length; not checked here
     * @param padlen		length to pad to (<code>-1</code> for no padding); also selects
     *				the direction of decimal mark translation
     * @param maxlen		max length (pass <code>-1</code> to avoid checking)
     * @param value		value to type check
     * @return			a plain <code>String</code> with any necessary corrections
     */
    String[] typecheck( boolean message,
                        EDIContext context,
                        String type,
                        Runtype runtype,
                        int minlen,
                        int padlen,
                        int maxlen,
                        String value) throws ConverterException
    {
        int index;                   // marks current position in value
        int index_start;             // marks start of data
        int index_end;               // marks end of data
        int length;                  // length of value
        int valid_char_cnt = 0;      // number of valid characters
        String boiled = "";
        boolean error = false;

        if(value == null)
            value = "";

        index = index_start = 0;
        length = index_end = value.length();
        
        StrBuilder result_builder = new StrBuilder(length);

        switch(type.charAt(0))
        {
        case 'a':

            final String listA = (m_clean ? " \t\r\n" : " \t");

            while(index_end > 0 && listA.indexOf(value.charAt(index_end-1)) != -1)
                --index_end;

            // if nothing but white space, normally would error here, 
            // but we're lenient...
            if (!runtype.isMandatory() && index_start == index_end)
                return(new String[]{"", null});

            // copy characters into buffer, stop at a digit

            for(index = index_start; index < index_end; index++)
            {
                char cChar = value.charAt(index);

                if (cChar >= '0' && cChar <= '9')
                {
                    // error - barfs on non-alpha characters
                    m_edi.error(
                        Erc.E17,
                        context,
                        value, null, null, null, runtype.code()
                    );
                    error = true;
                    break;
                }
                else
                {
                    result_builder.append(cChar);
                    valid_char_cnt++;
                }
            }

            if (error == false && padlen != -1)
            {
                while (valid_char_cnt < padlen)
                {
                    result_builder.append(' ');
                    valid_char_cnt++;
                }
            }
            boiled = result_builder.toString();
            break;

        case 'n':
            // Without padding the symbol's decimal mark is read and '.'
            // written; with padding it is the other way round.
            //
            final char inputDecimal = (padlen == -1 ? 
                            m_symbol.charDecimal() : '.');
            final char outputDecimal = (padlen == -1 ? 
                            '.' : m_symbol.charDecimal());

            // while present, ignore leading whitespace
            while(index_start < index_end && (" \t\r\n".indexOf(value.charAt(index_start)) != -1))
            {
                index_start++;
            }

            while(index_end > index_start && (" \t\r\n".indexOf(value.charAt(index_end-1)) != -1))
            {
                --index_end;
            }

            // leading minus sign '-'
            if(index_start < index_end && value.charAt(index_start) == '-')
            {
                result_builder.append('-');
                index_start++;
            }

	    boolean decimalParsed = false;

            // copy digits and at most one decimal mark
            for(index = index_start; index < index_end; index++)
            {
                char cChar = value.charAt(index);

                if (cChar == inputDecimal)
                {
                    if(decimalParsed)
                    {
                        m_edi.error(
                            Erc.E12,
                            context,
                            value, null, null, null, runtype.code()
                        );
                        error = true;
			break;
                    }

        	    if (result_builder.length() > 0
				&&
		        result_builder.charAt(result_builder.length() - 1) == '-') {
		        result_builder.append('0');
			++valid_char_cnt;
		    }
		
		    decimalParsed = true;

		    result_builder.append(outputDecimal);
                }
                else
                    // invalid character - error
                    if(cChar < '0' || cChar > '9')
                    {
                        m_edi.error(
                            Erc.E12,
                            context,
                            value, null, null, null, runtype.code()
                        );
                        error = true;
			break;
                    }
                    else
                    {
			result_builder.append(cChar);
                        valid_char_cnt++;
                    }
            }

            // Strip a trailing decimal mark.
            //
            if (error == false
			&&
		result_builder.length() > 0
			&&
		result_builder.charAt(result_builder.length() - 1) == getSymbol().charDecimal())
		      result_builder.deleteCharAt(result_builder.length() - 1);

            // if no data, normally would error here, 
            // but we're lenient...
            if (!runtype.isMandatory() && result_builder.length() == 0)
                return(new String[]{"", null});

            if (error == false && padlen != -1)
            {
                while(valid_char_cnt < padlen)
                {
                    result_builder.insert(0, ' ');
                    valid_char_cnt++;
                }
            }
            boiled = result_builder.toString();
            break;

        case 's':
            final String listS = (m_clean ? " \t\r\n" : " \t");

            while(index_end > 0 && listS.indexOf(value.charAt(index_end-1)) != -1)
                --index_end;

            // if nothing but white space, normally would error here, 
            //   but we're lenient...
            if (!runtype.isMandatory() && index_start == index_end)
            {
                return(new String[]{"", null});
            }

            // copy characters into buffer,
            // drop carriage returns ('\r's)

            for(index = index_start; index < index_start + index_end; index++)
            {
                switch(value.charAt(index))
                {
                case '\n':
			result_builder.append('\n');
                        valid_char_cnt++;
                    break;

                case '\r':
                break;

                default:
        		result_builder.append(value.charAt(index));
                        valid_char_cnt++;
                    break;
                }
            }

            if (padlen != -1)
            {
                while (valid_char_cnt < padlen)
                {
                    result_builder.append(' ');
                    valid_char_cnt++;
                }
            }
            boiled = result_builder.toString();
            break;

        default:

            m_edi.fatal(
                Erc.E16,
                context, translateInternalToExternalType(type),
                null, null, null, runtype.code()
            );
            break;
        }

        // report values longer than maxlen
        if ((maxlen != -1 && valid_char_cnt > maxlen))
        {
            m_edi.error(
                Erc.E5,
                context,
                ""+valid_char_cnt,
                ""+maxlen,
                null,
                context.getElementName(),
                ""+valid_char_cnt
            );
        }

        return(new String[]{boiled,null});
    }


    public void emitTemplate(Writer stylus, Flags flags) throws IOException {


	Template tGen = new Template(stylus, this, flags);

	tGen.emitLocals();
        tGen.emitOpen(this.getName());

	boolean interactive =
	    (flags.getInteractive() && tGen.segmentExists("UIB"));

	boolean singleGroup = 
	    (!interactive && flags.wrapGroups() && lookupSegment("UNG") != null);


	String syntaxIdentifier = (interactive ? "UNOB" : "UNOC");
	if (this instanceof IATA)
	    syntaxIdentifier = (interactive ? "IATB" : "IATA");

	
	// Some older EDIFACT versions use UNOB.
	//
	if ("EDIFACT".equals(getName())
			    &&
		"912,911,902,901".indexOf
			   (flags.getVersion()) != -1)
	  syntaxIdentifier = "UNOB";


	String qualifier = "ZZZ";

	if ("EDIFACT".equals(getName())
			    &&
		"912,911,902,901,881".indexOf
			   (flags.getVersion()) != -1)
	  qualifier = "ZZ";

	// EANCOM and EDIGAS use partner qualifier 14.
	//
	if (this instanceof EANCOM
				||
	    this instanceof EDIGAS)
	    qualifier = "14";

	if (flags.wrapInterchanges())
	    tGen.emitOpen("INTERCHANGE");


	String actualTimestamp;
	String actualStamp;

	if (interactive) {
	    tGen.startSegment("UIB");

	    actualTimestamp = "{ local:thisDate(8) }";
	    actualStamp = "{ local:thisTime() }";

            tGen.emitOpenComposite(1, 0, 0);
            tGen.emitElement(1, 1, 0,
		(this instanceof IATA ? 
			"IATB" : "UNOB"));
            tGen.emitElement(1, 2, 0, flags.getHeading().substring(0,1));

	    if (tGen.getRuntype(1, 3, 0) != null
			    &&
		getSystemVersion() != null)
                tGen.emitElement(1, 3, 0, getSystemVersion());
            tGen.emitClose();

            tGen.emitOpenComposite(6, 0, 0);
            tGen.emitElement(6, 1, 0, "ISENDER");
            tGen.emitElement(6, 2, 0, qualifier);
	    tGen.emitClose();

            tGen.emitOpenComposite(7, 0, 0);
            tGen.emitElement(7, 1, 0, "IRECIPIENT");
            tGen.emitElement(7, 2, 0, qualifier);
	    tGen.emitClose();

            tGen.emitOpenComposite(8, 0, 0);
            tGen.emitElement(8, 1, 0, actualTimestamp);
            tGen.emitElement(8, 2, 0, actualStamp);
	    tGen.emitClose();

	    tGen.endSegment();
	}
	else {

	    tGen.startSegment("UNB");

	    if (flags.getHeading().charAt(0) <= '3')
	        actualTimestamp = "{ local:thisDate(6) }";
	    else
	        actualTimestamp = "{ local:thisDate(8) }";
	    actualStamp = "{ local:thisTime() }";

            tGen.emitOpenComposite(1, 0, 0);
            tGen.emitElement(1, 1, 0, syntaxIdentifier);
            tGen.emitElement(1, 2, 0, flags.getHeading().substring(0,1));

	    if (tGen.getRuntype(1, 3, 0) != null
									&&
		getSystemVersion() != null)
                tGen.emitElement(1, 3, 0, getSystemVersion());
            tGen.emitClose();

            tGen.emitOpenComposite(2, 0, 0);
            tGen.emitElement(2, 1, 0, "ISENDER");
            tGen.emitElement(2, 2, 0, qualifier);
            tGen.emitClose();

            tGen.emitOpenComposite(3, 0, 0);
            tGen.emitElement(3, 1, 0, "IRECIPIENT");
            tGen.emitElement(3, 2, 0, qualifier);
            tGen.emitClose();

            tGen.emitOpenComposite(4, 0, 0);
            tGen.emitElement(4, 1, 0, actualTimestamp);
            tGen.emitElement(4, 2, 0, actualStamp);
            tGen.emitClose();

            tGen.emitElement(5, 0, 0, "ICONTROL");
            tGen.endSegment();
	  }


	  // Work out the message code, association code and version.
	  //
	  String messageCode = flags.getMessageSequence()[0].getMessage();
	  String immortalCode = null; 
	  String line1 = null;
	  String controllingAgency = null;
          String[] verRel = null;

	  if (this instanceof EDIGAS) {
		line1 = getResource("GMH", flags.getVersion(), null, true).get(messageCode);
		messageCode = AdapterHelpers.nth(line1, 1, ';', (char)0);
		immortalCode = AdapterHelpers.nth(line1, 3, ';', (char)0);
		verRel = getVerRel(AdapterHelpers.nth(line1, 2, ';', (char)0));
	  }
	  else
	  if (this instanceof EANCOM) {
            immortalCode = getResource("EMB", flags.getVersion(), null, true).get
                (new StringBuffer().append(messageCode).append('*').toString());
		if (immortalCode != null)
			immortalCode = new StringBuffer()
		.append("EAN").append(immortalCode.substring(0, 3)).toString();
		verRel = getVerRel(flags.getVersion());
	  }
	  else
		verRel = getVerRel(flags.getVersion());

	  String messageVersion = verRel[0];
	  String messageRelease = verRel[1];
          controllingAgency = getDefaultControllingAgency();


	  if (singleGroup) {
		 tGen.emitOpen("GROUP");

                 tGen.startSegment("UNG");

                 tGen.emitElement(1, 0, 0, messageCode);

                 tGen.emitOpenComposite(2, 0, 0);
                 tGen.emitElement(2, 1, 0, "ASENDER");
                 tGen.emitElement(2, 2, 0, qualifier);
            	 tGen.emitClose();

                 tGen.emitOpenComposite(3, 0, 0);
                 tGen.emitElement(3, 1, 0, "ARECIPIENT");
                 tGen.emitElement(3, 2, 0, qualifier);
            	 tGen.emitClose();

                 tGen.emitOpenComposite(4, 0, 0);
                 tGen.emitElement(4, 1, 0, actualTimestamp);
                 tGen.emitElement(4, 2, 0, actualStamp);
            	 tGen.emitClose();

                 tGen.emitElement(5, 0, 0, "GROUPNUMBER");

                 tGen.emitElement(6, 0, 0, controllingAgency);

            	 tGen.emitOpenComposite(7, 0, 0);
	         tGen.emitElement(7, 1, 0, messageVersion);
	         tGen.emitElement(7, 2, 0, messageRelease);
	         tGen.emitElement(7, 3, 0, immortalCode);
            	 tGen.emitClose();

                 tGen.endSegment();
	  }

	  tGen.emitOpen(flags.getMessageSequence()[0].getMessage());


	  if (interactive) {

            tGen.startSegment("UIH");

            tGen.emitOpenComposite(1, 0, 0);
            tGen.emitElement(1, 1, 0, messageCode);
            tGen.emitElement(1, 2, 0, messageVersion);
            tGen.emitElement(1, 3, 0, messageRelease);
            tGen.emitElement(1, 5, 0, controllingAgency);
            if (immortalCode != null)
		tGen.emitElement(1, 6, 0, immortalCode);
	    tGen.emitClose();

            tGen.endSegment();
	  }
	  else {

            tGen.startSegment("UNH");

            tGen.emitElement(1, 0, 0, "MESSAGENUMBER");

            tGen.emitOpenComposite(2, 0, 0);
            tGen.emitElement(2, 1, 0, messageCode);
            tGen.emitElement(2, 2, 0, messageVersion);
            tGen.emitElement(2, 3, 0, messageRelease);
            tGen.emitElement(2, 4, 0, controllingAgency);
            if (immortalCode != null)
                tGen.emitElement(2, 5, 0, immortalCode);
	    tGen.emitClose();

            tGen.endSegment();
	  }

 	  // The EDIGAS message line may name a document code for the BGM;
	  // only the first of a comma-separated list is used.
	  //
          if (line1 != null) {

            String documentMessage = AdapterHelpers.nth(line1, 4, ';', (char)0);

            if (documentMessage != null
			      &&
		    documentMessage.length() > 0) {

                int comma = documentMessage.indexOf(',');

                if (comma != -1)
                    documentMessage = documentMessage.substring(0, comma);

                tGen.startSegment("BGM");

                    tGen.emitOpenComposite(1, 0, 0);
                    tGen.emitElement(1, 1, 0, documentMessage);
                    tGen.emitClose();

                tGen.endSegment();
	    }
          }


	  int highWater = 1;
 	  
	  if (this instanceof EDIGAS && !"CONTRL".equals(messageCode)) 
		  highWater = 2;

	  tGen.emitBody(highWater, 0);

	  // Message trailer, then group and interchange trailers.
	  //
	  tGen.startAndEndSegment(interactive ? "UIT" : "UNT");
	  tGen.emitClose();

	  if (singleGroup) {
	      tGen.startAndEndSegment("UNE");
	      tGen.emitClose();
	  }

	  tGen.startAndEndSegment(interactive ? "UIZ" : "UNZ");

	  if (flags.wrapInterchanges())
	    tGen.emitClose();

	  tGen.emitClose();
    }

    //
    // ***** Segment Creation *****
    //

    /** 
     * Supplies an EDIFACT-specific segment to UnoBuffer core.
     *
     * @param name	the name of the segment.
     * @param lineNo	the starting line number of the segment.
     * @return		the created segment object.
     * @exception ConverterException	an error occurred creating the segment.
     * @see		Segment
     */
    public Segment createSegment(String name, int lineNo)
			throws ConverterException {

        return(new EDIFACTSegment(this, name, lineNo));
     }

    /** 
     * Supplies an EDIFACT-specific segment to UnoBuffer core.
     *
     * @param name		the name of the segment.
     * @param strb		the input data.
     * @param index_begin 	the starting position of the segment data.
     * @param count		how many characters considered to make up the segment.
     * @return			the created segment object.
     * @exception ConverterException	an error occurred creating the segment.
     * @see			Segment
     */
    public Segment createSegment(String name, StrBuilder strb,
				int index_begin, int count)
			throws ConverterException {

        return(new EDIFACTSegment(this, name, strb, index_begin, count));
    }

    public void writeResponse(EDITestListener listener, XWriter writer) throws Exception {

	new EdifactResponse(this).writeResponse(listener, writer);
    }
}
