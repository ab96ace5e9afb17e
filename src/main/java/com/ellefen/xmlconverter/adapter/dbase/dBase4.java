/*
 * A dBase IV adapter that inherits everything from dBase2 and reports DBASE_IV, which also allows
 * F (float) fields in the header.
 */
package com.ellefen.xmlconverter.adapter.dbase;

//	-----
//	Class
//	-----

public class dBase4 extends dBase2
{
	public String getUrlName()										{ return DbfHeader.getUrlName(getVersion());		}
	public String getDescription()									{ return DbfHeader.getVersion(getVersion());		}
	public String getExtensions()									{ return "dbf";										}
																	
	int getVersion()												{ return DbfConstants.DBASE_IV;						}
}
