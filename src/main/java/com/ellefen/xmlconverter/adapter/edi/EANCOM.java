/*
 * Implements the EANCOM dialect of the EDIFACT adapter. It maps EANCOM releases 1997, 2001 and
 * 2002 onto UN directories D.96A and D.01B and loads dictionary tables whose names begin with E.
 * It writes an XML schema or text template for one message, and detects EANCOM interchanges from
 * their first header segment. Most instance methods read the m_EANCOM version string, which
 * setVersion or the static getSchema set. getMessageStartName and getMessageEndName call equals on
 * it, so it must be set before they run.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

public class EANCOM extends EDIFACT
{
	/******************** Static interface ********************/

	public EANCOM(EDI edi, UnoWriter writer, Parser parser) throws ConverterException
	{
		super(edi, writer, parser);
	}

	/**
	 * Builds an instance with a fresh EDI and no writer or parser, as used by getMessages and by
	 * the version-only helpers.
	 */
	public EANCOM() throws ConverterException
	{
		this(new EDI(), null, null);
	}

	public static String getVersions()
	{
		return "1997,2001,2002";
	}

	/**
	 * Failure is reported by returning the exception's message in place of the list, so callers
	 * get a String either way.
	 */
	public static String getMessages(String message)
	{
		try
		{
			return EDIFACT.getMessages(new EANCOM(), "EMB", message);
		}
		catch (ConverterException e)
		{
			return e.getMessage();
		}
	}

	////////////////////////////////////////////////////////////////////


	/******************** EDIFACT methods ********************/

	public String getName()
	{
		return "EANCOM";
	}

	/**
	 * Releases 1997 and 2001 give "EN", and anything else, including 2002 or an unset version,
	 * gives "UN"; the literal-first equals keeps a null version from throwing.
	 */
	protected String getDefaultControllingAgency()
	{
		return
			"1997".equals(m_EANCOM) || "2001".equals(m_EANCOM) ?
				"EN" :
				"UN";
	}

	public String getExternalVersion()
	{
		return m_EANCOM;
	}

	/**
	 * Returns "" on success and an error message on any failure, never throwing. A null or empty
	 * file name skips that output, but the dictionary is still loaded by the inner getSchema.
	 */
	public static String getSchema(
		String xmlSchemaName, String templateName,
		String symbol, int stylus,
		String version, String message
	)
	throws IOException
	{
		// Build adapter params from the arguments
		EDI edi = new EDI();
		edi.setAdapterParam("dialect", "EANCOM");
		edi.setAdapterParam("version", version);
		edi.setAdapterParam("message", message);
		// The user parameter is set only for a non-empty symbol.
		if (symbol != null && symbol.length() > 0)
			edi.setAdapterParam("user", symbol);
		// Runs after every adapter parameter is set and before Flags is built from this EDI.
		edi.updateParams();
		Flags  flags;
		try
		{
			flags = new Flags(edi);
			flags.setFlagsFromStylus(stylus);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}

		OutputStream schema = null, template = null;
		XWriter2Text xmlWriter = null;
		OutputStreamWriter textWriter = null;
		try
		{
			if (xmlSchemaName != null && xmlSchemaName.length() > 0)
			{
				schema =
					FileHelpers.getStaticResolver().createOutputStream(
						StUrl.newInstance(xmlSchemaName).getCanonical(), null
					);
				xmlWriter = new XWriter2Text(schema, "UTF-8");
			}
			if (templateName != null && templateName.length() > 0)
			{
				template =
					FileHelpers.getStaticResolver().createOutputStream(
						StUrl.newInstance(templateName).getCanonical(), null
					);
				textWriter = new OutputStreamWriter(template, "UTF-8");
			}
			getSchema(xmlWriter, textWriter, flags);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			if (schema != null)
			{
				try { schema.flush(); } catch (IOException ignored) {}
				try { schema.close(); } catch (IOException ignored) {}
			}
			if (template != null)
			{
				try { template.flush(); } catch (IOException ignored) {}
				try { template.close(); } catch (IOException ignored) {}
			}
		}
		return "";
	}

	/**
	 * The dialect held by flags is cast to EANCOM, so flags built for another dialect fail with a
	 * ClassCastException. The version is copied onto that instance before the dictionary load,
	 * which depends on it. The first element returned by loadDictionary, "40000" or "30000",
	 * selects the EDIFACT groups.
	 */
	public static void getSchema(XWriter xmlWriter, Writer textWriter, Flags flags)
	throws Exception
	{
		EANCOM global = (EANCOM)flags.getDialect();
		global.m_EANCOM = flags.getVersion();
		// The message sequence must hold at least one entry, and only the first one's message is
		// used.
		String message = flags.getMessageSequence()[0].getMessage();
		String[] versRel = global.loadDictionary(null, flags.getVersion(), message);
		flags.setEdifactGroups(versRel[0]);
		try
		{
			if (xmlWriter != null)
				(new Schema(flags)).emitSchema(xmlWriter);
			if (textWriter != null)
				global.emitTemplate(textWriter, flags);
		}
		catch (SAXException e)
		{
			if (e.getException() instanceof IOException)
				throw (IOException)e.getException();
			IOException io = new IOException(e.getMessage());
			io.initCause(e);
			throw io;
		}
		finally
		{
			if (xmlWriter != null)
				xmlWriter.flush();
			if (textWriter != null)
				textWriter.flush();
		}
	}

	////////////////////////////////////////////////////////////////////

	/******************** Version specific methods ********************/

	public String getVerRel()
	{
		return m_EANCOM;
	}

	/**
	 * Only "2002" maps to D.01B; every other value, null included, maps to D.96A. This is the
	 * reverse of the release check in deduceVersion.
	 */
	String[] getVerRel(String version)
	{
		if ("2002".equals(version))
			return new String[]{"D", "01B"};
		else
			return new String[]{"D", "96A"};
	}

	String[] getVersions(String message, String vers)
	{
		throw new RuntimeException("EANCOM.getVersions(String, String)");
	}

	/** Load the EANCOM dictionaries for the given version and message
	 **/
	String[] loadDictionary(String user, String version, String message)
	throws IOException
	{
		if (version == null)
			version = m_v4 ? "2002" : "2001";
		if (message != null)
			loadGroups("EGB", version, message, 2);
		loadSegments("ESB", version, 2);
		loadComposites("ECB", version, 2);
		loadElements("EEB", version, 2);

		return new String[]{"2002".equals(version) ? "40000" : "30000", null};
	}

	////////////////////////////////////////////////////////////////////

	/******************** XSchema files ********************/

	public MessageDefinition getMessageDefinition(
		String vers, String message, boolean wantXML
	)
	throws IOException
	{
		loadGroups("EGB", vers, message, 2);
		return getMessageDefinition();
	}

	public void loadSegmentCache(String vers)
	throws IOException
	{
		loadSegments("ESB", vers, 2);
	}

	public void loadCompositeCache(String vers)
	throws IOException
	{
		loadComposites("ECB", vers, 2);
	}

	public void loadElementCache(String vers)
	throws IOException
	{
		loadElements("EEB", vers, 2);
	}

	public void loadMessageCache(String vers, String message)
	throws IOException
	{
		loadMessages("EMB", vers, 2);
	}

	////////////////////////////////////////////////////////////////////

	/******************** Segment methods ********************/

	public void setVersion(String vers)
	{
		m_EANCOM = vers;
	}

	/**
	 * In 2002 a message may also open with UIH, so both names are returned comma-separated; end
	 * names follow the same rule.
	 */
	public String getMessageStartName()
	{
		if (m_EANCOM.equals("2002"))
			return "UNH" + "," + "UIH";
		else
			return "UNH";
	}

	public String getMessageEndName()
	{
		if (m_EANCOM.equals("2002"))
			return "UNT" + "," + "UIT";
		else
			return "UNT";
	}

	public void writeResponse(EDITestListener listener, XWriter ou) throws Exception
	{
	}

	////////////////////////////////////////////////////////////////////

	// Reads the message identifier of the first UNH or UIH header among the leading segments
	public static boolean sniffEANCOM(EDI parent, Parser parser, String user) throws IOException
	{
		SegWrapper unh = null;
		char elementSep   = parent.getSymbol().charElement();
		char componentSep = parent.getSymbol().charComponent();
		char release      = parent.getSymbol().charRelease();
		String associationCode = null;
		String controllingAgency = null;
		String controllingAgencyVersion = null;
		String controllingAgencyRelease = null;
		String messageType = null;
		// Scans segments 1 through 9 and stops at the first missing segment or the first UNH or
		// UIH. In UNH the message identifier is element 3, holding type, version, release, agency
		// and association code in components 1 to 5. In UIH it is element 2, where agency and
		// association code sit at components 5 and 6.
		for (int segnum = 1; segnum < 10; segnum ++)
			if ((unh = parser.getSegment(segnum)) == null)
				break;
			else if (unh.getName().equals("UNH"))
			{
				StrBuilder buf = unh.getBuffer();
				controllingAgency =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,3,elementSep,release),
						4,componentSep, release
					);
				controllingAgencyVersion =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,3,elementSep,release),
						2,componentSep, release
					);
				controllingAgencyRelease =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,3,elementSep,release),
						3,componentSep, release
					);
				associationCode =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,3,elementSep,release),
						5,componentSep, release
					);
				messageType =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,3,elementSep,release),
						1,componentSep, release
					);
				break;
			}
			else if (unh.getName().equals("UIH"))
			{
				StrBuilder buf = unh.getBuffer();
				controllingAgency =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,2,elementSep,release),
						5,componentSep, release
					);
				controllingAgencyVersion =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,2,elementSep,release),
						2,componentSep, release
					);
				controllingAgencyRelease =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,2,elementSep,release),
						3,componentSep, release
					);
				associationCode =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,2,elementSep,release),
						6,componentSep, release
					);
				messageType =
					AdapterHelpers.nth(
						AdapterHelpers.nth(buf,2,elementSep,release),
						1,componentSep, release
					);
				break;
			}
		// The charset switches to EANCOM mode for a six-character association code starting with
		// "EAN" or "EG" when a user is given. This happens even if no version is deduced
		// afterwards.
		if (user != null &&
			associationCode != null && associationCode.length() == 6 &&
			(associationCode.startsWith("EAN") || associationCode.startsWith("EG"))
		)
			parent.getCharset().setEANCOM(true, user);
		// Reports true only when the header maps to a known EANCOM release.
		return deduceVersion(
			controllingAgency,
			controllingAgencyVersion,
			controllingAgencyRelease,
			associationCode,
			messageType
		) != null;
	}

	/**
	 * Returns null unless the version is "D", the agency is UN or EN, and the association code is
	 * six characters starting with "EAN". Release 01B gives 2002. Release 96A compares the number
	 * read from index 3 of the association code with the minimum listed for messageType+"*" in
	 * table EMB-2001. For example, 8 against a minimum of 10 gives 1997, while 10 against 10 gives
	 * 2001, because the test is strictly less-than.
	 */
	static String deduceVersion(String ctlAgy, String ctlVer, String ctlRel, String association, String messageType)
	throws IOException
	{
		String version = null;
		if ("D".equals(ctlVer) &&
			("UN".equals(ctlAgy) || "EN".equals(ctlAgy))
		)
		{
			if (association != null && association.startsWith("EAN") && association.length() == 6)
			{
				if ("01B".equals(ctlRel))
					version = "2002";
				else if ("96A".equals(ctlRel))
				{
					version = "2001";
					int minRel = AdapterHelpers.toInteger(Repository.getVersionedTable("EMB-2001").get(messageType+'*'));
					if (AdapterHelpers.toInteger(association, 3) < minRel)
						version = "1997";
					else
						version = "2001";
				}
			}
		}
		return version;
	}



}
