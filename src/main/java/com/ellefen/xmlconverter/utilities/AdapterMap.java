package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.edifact.EANCOM;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIGAS;
import com.ellefen.xmlconverter.adapter.edi.edifact.IATA;
import com.ellefen.xmlconverter.adapter.edi.edifact.NCPDP;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.x12.HIPAA;
import com.ellefen.xmlconverter.adapter.edi.x12.UCS;
import com.ellefen.xmlconverter.adapter.edi.x12.X12;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Mapping between adapter short names and class names.
 * This class as the logic to instanciate an adapter based on the class name.
 * This is used by AdapterURL
 * it is fairly low level
 */
public class AdapterMap 
{
	/** Short adapter/protocol names and their corresponding class name fragments */
	private static HashMap<String, String>	    s_AdapterMap = new HashMap<String, String>();
	/** Package part (e.g. com.ellefen.xmlconverter. */
	private final static String 				s_adapterPackage;
	/** List of all adapter/protocol names (shown in help text etc.) */
	private static String[]						s_protocols;
	
	/** List of UIs/Converters that are enabled for the SEF Editor. */
	private final static String					s_SEFDialectNames;
	/** List of all UIs/Converters that are enabled for the MetaDataAPI. */
	private final static String					s_MetaDataAPIDialectNames;
	
	static	{
	    // The class name ends in "utilities.AdapterMap", so cutting there leaves the package
	    // prefix with its trailing period, e.g. "com.ellefen.xmlconverter.".
	    int		      len = AdapterMap.class.getName().indexOf("utilities.AdapterMap");
		
        /** get package part, including the trailing period (.), this is
            used, along with removing the class name portion */
	    s_adapterPackage = AdapterMap.class.getName().substring(0,len);
		
		/** when this class is loaded, initialize the set of all adapter names */
		/* must be in lower case! 
		 * key = protocol in lower case
		 * value = adapter class name
		 */
        /* init adapter map*/
	    s_AdapterMap.put("base64", 			"adapter.simple.BaseSixtyFour");
	    // Keys must be lower case with no "_" or "-", since getAdapterClassName strips those
	    // before lookup; "base64" matches "Base-64".
	    s_AdapterMap.put("binary", 			"adapter.simple.Binary");
	    s_AdapterMap.put("converttoxml",	"adapter.flat.Flat");
	    s_AdapterMap.put("csv", 			"adapter.simple.CommaSepValue");

	    // Each dBase version has a roman and an arabic alias that map to the same class.
	    s_AdapterMap.put("dbaseii", 		"adapter.dbase.dBase2");
	    s_AdapterMap.put("dbase2", 			"adapter.dbase.dBase2");
	    s_AdapterMap.put("dbaseiii", 		"adapter.dbase.dBase3");
	    s_AdapterMap.put("dbase3", 			"adapter.dbase.dBase3");
	    s_AdapterMap.put("dbaseiiiplus", 	"adapter.dbase.dBase3plus");
	    s_AdapterMap.put("dbase3plus", 		"adapter.dbase.dBase3plus");
	    s_AdapterMap.put("dbaseiv", 		"adapter.dbase.dBase4");
	    s_AdapterMap.put("dbase4", 			"adapter.dbase.dBase4");
	    s_AdapterMap.put("dbasev", 			"adapter.dbase.dBase5");
	    s_AdapterMap.put("dbase5", 			"adapter.dbase.dBase5");

	    s_AdapterMap.put("dif", 			"adapter.dif.DIF");
	    s_AdapterMap.put("dotd", 			"adapter.simple.ProgressDotD");

	    s_AdapterMap.put("edi", 			"adapter.edi.EDI");

	    s_AdapterMap.put("htmltidy",		"adapter.simple.HTML");
	    s_AdapterMap.put("html", 			"adapter.simple.HTML");

	    s_AdapterMap.put("javaprops",		"adapter.simple.JavaProperties");
	    s_AdapterMap.put("json", 			"adapter.simple.JSON");
	    s_AdapterMap.put("line", 			"adapter.simple.Line");

	    s_AdapterMap.put("pyx", 			"adapter.simple.Pyx");

	    s_AdapterMap.put("rtf", 			"adapter.simple.RTF");

	    s_AdapterMap.put("sdi", 			"adapter.dif.SDI");
	    s_AdapterMap.put("sef", 			"adapter.sef.SEF");
	    s_AdapterMap.put("sylk", 			"adapter.simple.Sylk");
	    s_AdapterMap.put("silk", 			"adapter.simple.Sylk");

	    s_AdapterMap.put("tab", 			"adapter.simple.TabSepValue");

	    s_AdapterMap.put("winini", 			"adapter.simple.WindowsIni");
	    s_AdapterMap.put("winwrite", 		"adapter.simple.WindowsWrite");

	    // Display names for help text; each one, once lower-cased and stripped of "_" and "-",
	    // must match a key in s_AdapterMap.
	    s_protocols = new String[] { "Base-64","Binary","ConvertToXML","CSV",
				      "dBase_II","dBase_III","dBase_III_plus","dBase_IV","dBase_V",	      
				      "DIF","DotD","EDI","HTMLTidy","JavaProps","JSON","Line","Pyx","RTF",
				      "SDI","SYLK","TAB","WinIni","WinWrite"};

		/* static set of all dialect names that we know (about)
		 * in common speak, these are the common message names in EDI (except the pseudo-dialects)
		 */
	    TreeSet<String> ts = new TreeSet<String>();
	    // TreeSet keeps names sorted and unique, so the joined lists come out in alphabetical
	    // order.
	    ts.add("AL3");
	    ts.add("CARGO");
	    ts.add("EANCOM");
	    ts.add("EDIFACT");
	    ts.add("EDIGAS");
	    ts.add("GENERIC");
	    ts.add("HIPAA");
	    ts.add("HL7");
	    ts.add("IATA");
	    ts.add("NCPDP");
	    ts.add("TELCO");
	    ts.add("TRADACOMS");
	    ts.add("X12");

	    // add in all generic pseudo-dialects
	    for (String entry: GENERIC.getGenericVersionSet())
	    	ts.add(entry);
	    
	    /* form the result strings */
	    StrBuilder metadataString = new StrBuilder();
	    // A comma goes before each entry and the first is dropped, e.g. {AL3,CARGO} becomes
	    // ",AL3,CARGO" and then "AL3,CARGO".
	    for (String entry : ts) {
	    	metadataString.append(',');
	    	metadataString.append(entry);
	    }
	    s_MetaDataAPIDialectNames = metadataString.substring(1);	// remove leading comma
	    
	    // Built from the same set, so it is currently the same list as the MetaDataAPI one.
	    StrBuilder sefString = new StrBuilder();
	    for (String entry : ts) {
	    	sefString.append(',');
	    	sefString.append(entry);
	    }
	    s_SEFDialectNames = sefString.substring(1);	// remove leading comma	    
	  }
	
    /**
     * given a protocol name, return the full adapter class name
     * WARNING: PURE INTERNAL INTERFACE - returns adapter...doesn't INSTANTIATE it
     * only provided for adapter's use...
     * @param pProtocol case insensitive protocol name
     * @return the full class name of the adapter, otherwise null
     */
	public static String getAdapterClassName(String pProtocol)
	{
		// Throws NullPointerException on a null name. "E_D-I" becomes "edi".
		String protocol = pProtocol.toLowerCase();
		/* get rid of any underscores, etc.
		   this allows flexibility (e.g. edi vs e_d_i) */
		protocol = protocol.replaceAll("_", "");
		protocol = protocol.replaceAll("-", "");
		String className = s_AdapterMap.get(protocol);
		if (className == null)
			return null;
		return(s_adapterPackage + className );
	}
	
    /**
     * WARNING: INTERNAL INTERFACE PLAIN AND SIMPLE - see docs for getAdapterClassName
     * @return all possible protocol names
     */
	public static String[] getProtocols() 
	{
		// Returns the shared array itself, so a caller that changes it changes it for everyone.
		return(s_protocols);
	}

	/**
     * given a protocol/dialect name, return an instance of the Adapter. 
     * Internal use only (could be changed to public API someday...
     * if so, make it more efficient to instance the same adapter twice)
     * but Adapter will throw unpredictable exceptions when used from the outside.
	 * @param pProtocol case insensitive path to adapter
	 * @return an instance of the adapter (null if not valid)
	 * @exception InternalConverterError wrapper for ClassNotFound, InstantiationException, IllegalAccessException
	 */
	public static AdapterBase getAdapterInstance(String pProtocol) 
		throws InternalConverterError 
	{
	    String			classname;
	    Class<?>					 adapterBaseClass;
	    AdapterBase		   		 adapter;

		classname = getAdapterClassName(pProtocol);
	    if (classname == null)
	    	return null;
	    
		try {
			// Loaded through AdapterBase's class loader and built with the no-argument
			// constructor; any failure is wrapped as InternalConverterError.
			adapterBaseClass = AdapterBase.class.getClassLoader().loadClass(classname);
			adapter = (AdapterBase) adapterBaseClass.newInstance();
		}
		catch (Exception e) {
			/* could be CNF, IAE or IE */
			throw ConverterException.WrapAsInternalConverterError(e);
		}
	    
		return adapter;
	}
	
    /**
     * Given the protocol name, retrieve the licensing id for this protocol, 
     * or 0 for a non-license-requiring protocol
     * protocol names are case-insensitive from the outside, hence the toLowerCase()
	 * @param pProtocol the "marketing" name of the protocol (e.g. Base-64)
	 * @return the license id, else 0
	 */
	public static int getProtocolLicenseID(String pProtocol) 
	{
		String protocol = pProtocol.toLowerCase();	
		/* sef requires a license */
		if (protocol.equals("sef"))
			return 101;

		/* edi/swift/dod are all dialect derivatives */
		if (protocol.equals("edi") || protocol.equals("swift") || protocol.equals("dod"))
			return 101;

		// Only sef, edi, swift, dod and csv need licence 101; every other protocol gets 0.
		if (protocol.equals("csv"))
			return 101;

		/* no other protocols are license protected */
		return 0;
	}

    /**
     * Given the dialect name, find the licensing id....
     * dialect names are case insensitive from the outside
	 * @param dialect the "marketing" name 
	 * @return the integer license id, else 101
	 */
	public static int getDialectLicenseID(String dialect) {
		dialect = dialect.toUpperCase();

		if (dialect.equals("AL3"))
			return 8;
		if (dialect.equals("CARGO"))
			return 7;
		if (dialect.equals("EANCOM"))
			return 3;
		if (dialect.equals("EDIFACT"))
			return 2;
		// "EDIG@S" and "EDIGAS" are spellings of the same dialect, and "PADIS" shares IATA's id.
		if (dialect.equals("EDIG@S"))
			return 2;
		if (dialect.equals("EDIGAS"))
			return 2;
		if (dialect.equals("GENERIC"))
			return 10;
		if (dialect.equals("HIPAA"))
			return 1;
		if (dialect.equals("HL7"))
			return 6;
		if (dialect.equals("IATA"))
			return 4;
		if (dialect.equals("PADIS"))
			return 4;
		if (dialect.equals("NCPDP"))
			return 2;
		if (dialect.equals("TELCO"))
			return 2;
		if (dialect.equals("TRADACOMS"))
			return 2;
		if (dialect.equals("UCS"))
			return 1;
		if (dialect.equals("X12"))
			return 1;

		/* must be generic family of pseudo-dialects */
		String version = GENERIC.getPseudoDialect(dialect);
		// A pseudo-dialect takes the id of the first "|"-separated field of its version string; a
		// name that is not known gets 101.
		if (version != null)
			return getDialectLicenseID( Str.nth(version,1,'|') );
		else
			return 101;
	}
	
	/**
     * Given the dialect name, find the class....
     * dialect names are case insensitive from the outside
	 * @param dialect the "marketing" name 
	 * @return the dialect class 
	 */
	private static Class<?> getDialectClass(String dialect) {
		// Must accept the same names as getDialectLicenseID; a name added to one should be added
		// to the other.
		dialect = dialect.toUpperCase();

		if (dialect.equals("AL3"))
			return AL3.class;
		if (dialect.equals("CARGO"))
			return CARGO.class;
		if (dialect.equals("EANCOM"))
			return EANCOM.class;
		if (dialect.equals("EDIFACT"))
			return EDIFACT.class;
		if (dialect.equals("EDIG@S"))
			return EDIGAS.class;
		if (dialect.equals("EDIGAS"))
			return EDIGAS.class;
		if (dialect.equals("GENERIC"))
			return GENERIC.class;
		if (dialect.equals("HIPAA"))
			return HIPAA.class;
		if (dialect.equals("HL7"))
			return HL7.class;
		if (dialect.equals("IATA"))
			return IATA.class;
		if (dialect.equals("PADIS"))
			return IATA.class;
		if (dialect.equals("NCPDP"))
			return NCPDP.class;
		if (dialect.equals("TELCO"))
			return TELCO.class;
		if (dialect.equals("TRADACOMS"))
			return TRADACOMS.class;
		if (dialect.equals("UCS"))
			return UCS.class;
		if (dialect.equals("X12"))
			return X12.class;
		
		/* must be generic family of pseudo-dialects */
		if (GENERIC.getPseudoDialect(dialect) != null)
			return GENERIC.class;

		// Returned for a name that is not known, which makes getDialectInstance return null.
		return null;
	}
	
	/**
     * given a dialect name, return an instance of the dialect. 
     * Internal use only (could be changed to public API someday...
     * if so, make it more efficient to instance the same adapter twice)
     * but Dialect will throw unpredictable exceptions when used from the outside.
	 * @param pDialect case insensitive dialect name
	 * @return an instance of the dialect, null if not found
	 * @exception ConverterException instantiation exception
	 */
	public static Dialect getDialectInstance(String pDialect) throws ConverterException {
		// Construct a Dialect instance without detach delegate information
		return getDialectInstance(pDialect, null, null, null);	
	}	
	
	public static Dialect getDialectInstance(String pDialect, EDI pEDI, UnoWriter pWriter, Parser pParser) throws ConverterException {
		Class<?>      dialectClass;
	    Dialect		   		 	  adapter;

		// Upper-cased before lookup so the GENERIC comparison and setPseudoDialect below see the
		// canonical name.
		pDialect = pDialect.toUpperCase();

		dialectClass = getDialectClass(pDialect);
	    if (dialectClass == null)
	    	return null;
	    
		try {
			if (pEDI == null) {
				adapter = (Dialect) dialectClass.newInstance();
			} else {
				// With an EDI given, the dialect class must have a public (EDI, UnoWriter, Parser)
				// constructor; the writer and parser may be null.
				Constructor<?> c = dialectClass.getConstructor(new Class[] {EDI.class, UnoWriter.class, Parser.class });
				adapter = (Dialect) c.newInstance(new Object[] { pEDI, pWriter, pParser } );
			}
			
			/* adjust generic to detach it appropriately from the family */
			if (adapter instanceof GENERIC && !"GENERIC".equals(pDialect))
				((GENERIC)adapter).setPseudoDialect(pDialect);
		}
		catch (Exception e) {
			/* could be CNF, IAE or IE */
			throw ConverterException.WrapAsConverterException(e);
		}
	    
		return adapter;
	}	

	/**
	 * @return comma separated list of the names of the UI dialects that are provided in the SEF Editor Library
	 */
	public static String getSEFDialectNames() {
		return(s_SEFDialectNames);
	}
	
	/**
	 * @return comma separated list of the names of the UI dialects that are provided in the MetaDataAPI LIbrary
	 */
	public static String getMetaDataAPIDialectNames() {
		return(s_MetaDataAPIDialectNames);
	}

	public static String getVersions(String dialect) 
		throws Exception
	{
		// No null check: a dialect that is not known makes this throw NullPointerException.
		Dialect adapter = getDialectInstance(dialect);
		String versionsList = adapter.getVersions();
		return(versionsList);
	}
	
	public static String getMessages(String dialect, String version) 
		throws Exception
	{
		// Same as getVersions: a dialect that is not known throws NullPointerException.
		Dialect adapter = getDialectInstance(dialect);
		String messagesList = adapter.getMessages(version);
		return(messagesList);
	}
}
