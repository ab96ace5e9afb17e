/*
 * A dBase III adapter that inherits all behaviour from dBase2 and reports DBASE_III, which the
 * inherited code passes to the cursor and the handler and which names it "dBase III".
 */
package com.ellefen.xmlconverter.adapter.dbase;

//	-----
//	Class
//	-----

public class dBase3 extends dBase2
{	//	-------------------------
	//	Construction/Initializers
	//	-------------------------

	public String getUrlName()										{ return DbfHeader.getUrlName(getVersion());		}
	public String getDescription()									{ return DbfHeader.getVersion(getVersion());		}
	public String getExtensions()									{ return "dbf";										}

	int getVersion()												{ return DbfConstants.DBASE_III;					}
}
