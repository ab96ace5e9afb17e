/*
 * Converts dBase II files (and, through subclasses, later dBase versions) to XML or to an XML
 * Schema. The conversion mode is chosen by the init method the base class calls, and m_which
 * records it. initToXml sets up a DbfCursor that writes records straight to the result writer, and
 * each next() call advances that cursor. initToXsd sets up a cursor with an XWriter2Null and a
 * name-interning schema writer; the first next() then writes the whole schema and the second
 * returns false. Subclasses change only getVersion(), which feeds the cursor, the handler, the
 * description and the URL name.
 */
package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.platform.XWriterInterner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

//	-----
//	Class
//	-----

public class dBase2 extends AdapterBase
					implements DbfConstants, DbfAdapter
{	
	/**
	**	Construction, initialization and properties.
	*/
	
	private DbfCursor m_cursor;

	/**
	 * DbfHeader turns spaces into '_' and '+' into "_plus", so DBASE_III_plus yields
	 * "dBase_III_plus".
	 */
	public String getUrlName()										{ return DbfHeader.getUrlName(getVersion());		}
	public String getDescription()									{ return DbfHeader.getVersion(getVersion());		}
	public String getExtensions()									{ return "dbf";										}
	public String getNativeEncodingString()							{ return null;										} 
	public boolean requiresBinarySource()							{ return true;										}
	public boolean requiresBinaryResult()							{ return true;										}
	public boolean canToXsd()										{ return true;										}
	public boolean requiresSourceForSchema()						{ return true;										}

	/**
	 * Package-private hook that the subclasses override; every version-dependent call in this
	 * class goes through it.
	 */
	int getVersion()												{ return DbfConstants.DBASE_II;						} 
	
	/**
	 * Public pass-throughs to AdapterBase's byte streams and its input-finished notice, so objects
	 * that are not subclasses can reach them.
	 */
	public OutputStream proxyGetOutputStream() throws ConverterException { return super.getResultAsByteStream();		}
	public InputStream proxyGetInputStream() throws IOException     { return super.getSourceAsByteStream();				}
	public void proxySetInputFromSAXFinished() throws IOException   { super.OnInputFinished();							}

	/**
	**	Implementation for ToXml()
	*/	
	
	protected void initToXml(XWriter writer) throws IOException
	{	m_cursor = new DbfCursor(this,writer,getVersion());
		m_which = 1;
		m_xsd	= null;
	}
	
	/**
	 * Returns true while records remain; when the cursor runs out, m_which is set to 0 to mark the
	 * conversion as finished.
	 */
	public boolean next() throws Exception 
	{
		if (m_which == 2)
			return nextXsd();
		
		if (!m_cursor.next()) { 
			m_which = 0;
			return false;
		}
		
		return true;
	}
	
	/**
	 * The handler gets the same version code as the cursor, so both directions use the same dBase
	 * dialect.
	 */
	protected XHandler getXHandlerImpl() { return new DbfHandler(this,getVersion()); }

	//	----------------------		
	//	Implementation for ToXsd()
	//	----------------------
	private int		  m_which = 0;  
	private XWriter m_xsd	= null;
	/**
	 * The cursor is given an XWriter2Null rather than the schema writer, so the schema pass cannot
	 * mix record output into the schema.
	 */
	protected void initToXsd(XWriter xw,Writer qw,XWriter hw,XWriter ew) throws Exception
	{	m_xsd 	  = new XWriterInterner(xw,getNameTable());
		m_cursor  = new DbfCursor(this,new XWriter2Null(),getVersion());
		m_which   = 2;
	}

	/**
	 * Writes the entire schema in one call and returns true; the next call finds m_xsd null and
	 * ends the stream with false.
	 */
	private boolean nextXsd() throws Exception
	{	if (m_xsd == null)
		{	m_which = 0;
			return false;
		}

		m_xsd.namespace("xs","http://www.w3.org/2001/XMLSchema");
		m_xsd.startElement("schema");
			
		// The cursor is advanced once before the field loops below call getHeader().
		m_cursor.next();
			
		m_xsd.startElement("element");
			m_xsd.attribute("name","table");
			m_xsd.startElement("complexType");
				m_xsd.startElement("sequence");
					m_xsd.attribute("maxOccurs","unbounded");
					m_xsd.attribute("minOccurs","0");
					m_xsd.startElement("element");
						m_xsd.attribute("name","row");
						m_xsd.startElement("complexType");
							m_xsd.startElement("sequence");
								m_xsd.attribute("minOccurs","1");
								m_xsd.attribute("maxOccurs","1");
								// Null slots in the header's field table are skipped, both here
								// and in the type definitions below.
								for (int f=0 ; f<m_cursor.getHeader().getFieldCount() ; f++)
	  							{	DbfField field = m_cursor.getHeader().getField(f);
	  								if (field != null)
	  								{	m_xsd.startElement("element");
	  									m_xsd.attribute("minOccurs","0");
	  									m_xsd.attribute("maxOccurs","1");
	  									m_xsd.attribute("name",field.getName());
	  									m_xsd.attribute("type","_type_"+field.getName());
	  									m_xsd.endElement();
	  								}
								  }
							m_xsd.endElement();
							m_xsd.startElement("attribute");
								m_xsd.attribute("name","row");
								m_xsd.attribute("type","xs:positiveInteger");
								m_xsd.attribute("use","optional");
							m_xsd.endElement();
							m_xsd.startElement("attribute");
								m_xsd.attribute("name","deleted");
								m_xsd.attribute("type","xs:string");
								m_xsd.attribute("use","optional");
							m_xsd.endElement();
						m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();
				m_xsd.startElement("attribute");
					m_xsd.attribute("name","date");
					m_xsd.attribute("type","xs:date");
					m_xsd.attribute("use","optional");
				m_xsd.endElement();
				m_xsd.startElement("attribute");
					m_xsd.attribute("name","rows");
					m_xsd.attribute("type","xs:nonNegativeInteger");
					m_xsd.attribute("use","optional");
				m_xsd.endElement();
			m_xsd.endElement();
		m_xsd.endElement();
	
		// Each field gets a complexType "_type_NAME" whose fixed type, length and decimals
		// attributes extend the value type "_base_NAME".
		for (int f=0 ; f<m_cursor.getHeader().getFieldCount() ; f++)
		{	DbfField field = m_cursor.getHeader().getField(f);
			if (field != null)
			{	m_xsd.startElement("complexType");
					m_xsd.attribute("name","_type_"+field.getName());
					m_xsd.startElement("simpleContent");
						m_xsd.startElement("extension");
							m_xsd.attribute("base","_base_"+field.getName());
							m_xsd.startElement("attribute");
								m_xsd.attribute("name","type");
								m_xsd.attribute("type","xs:NMTOKEN");
								m_xsd.attribute("use","optional");
								m_xsd.attribute("fixed",Character.toString((char)field.getType()));
							m_xsd.endElement();
							m_xsd.startElement("attribute");
								m_xsd.attribute("name","length");
								m_xsd.attribute("type","xs:positiveInteger");
								m_xsd.attribute("use","optional");
								m_xsd.attribute("fixed",Integer.toString(field.getLength()));
							m_xsd.endElement();
							// Only F and N fields have decimals. For example, N with length 10 and
							// 2 decimals gives decimals fixed at "2".
							if (field.getType() == 'F' ||
								field.getType() == 'N'	)
		  					{	m_xsd.startElement("attribute");
		  						m_xsd.attribute("name","decimals");
		  						m_xsd.attribute("type","xs:nonNegativeInteger");
		  						m_xsd.attribute("use","optional");
		  						m_xsd.attribute("fixed",Integer.toString(field.getDecimals()));
		  						m_xsd.endElement();
							  }
						m_xsd.endElement();
					m_xsd.endElement();
				m_xsd.endElement();
				m_xsd.startElement("simpleType");
					m_xsd.attribute("name","_base_"+field.getName());
					// Every type except C is a union of the typed restriction and an empty string,
					// so a blank value still validates.
					if (field.getType() != 'C')
					{	m_xsd.startElement("union");
						m_xsd.startElement("simpleType");
					  }
					m_xsd.startElement("restriction");
						switch(field.getType())
						{	case 'B':
							case 'G':
							case 'M':				m_xsd.attribute("base","xs:hexBinary");					break;
							case 'C':				m_xsd.attribute("base","xs:string");
													m_xsd.startElement("maxLength");
														m_xsd.attribute("value",Integer.toString(field.getLength()));
													m_xsd.endElement();										break;
							case 'D':				m_xsd.attribute("base","xs:date");						break;
							case 'F':
							// The field length becomes totalDigits and the decimals become
							// fractionDigits; for example, N(10,2) gives totalDigits 10 and
							// fractionDigits 2.
							case 'N':				m_xsd.attribute("base","xs:decimal");
													m_xsd.startElement("totalDigits");
														m_xsd.attribute("value",Integer.toString(field.getLength()));
													m_xsd.endElement();
													m_xsd.startElement("fractionDigits");
														m_xsd.attribute("value",
																	   Integer.toString(field.getDecimals()));
													m_xsd.endElement();									break;
							case 'L':				m_xsd.attribute("base","xs:string");					break;
						}
					m_xsd.endElement();
					// This closes the first union member, then adds the second member: a string of
					// length 0.
					if (field.getType() != 'C')
					{	m_xsd.endElement();
						m_xsd.startElement("simpleType");
							m_xsd.startElement("restriction");
								m_xsd.attribute("base","xs:string");
								m_xsd.startElement("length");
									m_xsd.attribute("value","0");
								m_xsd.endElement();
							m_xsd.endElement();
							m_xsd.endElement();
			  		  	m_xsd.endElement();
					  }
				m_xsd.endElement();
		 	  }
		}
		
		m_xsd.endElement();		
		
		m_xsd.endStream();
		// Clearing m_xsd makes the next call to next() return false.
		m_xsd = null;
		return true;			
	}	
}
