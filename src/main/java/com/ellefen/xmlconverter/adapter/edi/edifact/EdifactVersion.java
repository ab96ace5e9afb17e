/*
 * Turns EDIFACT version strings into a set of internal version fields and converts between the
 * external and internal forms. setExternalVersion is the main entry point. It fills the syntax
 * version and release, the header version and header code-list version, and the body version and
 * body code-list version from one external version and a message name. It uses extToInt,
 * extToHeaderVersion and getSystemFromSyntaxAndVersion to do this. The fields keep their values
 * between calls until reset() clears them, and getVersionKey and equals read them back through the
 * getters.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.VersionBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * The getters, not the fields, are what getVersionKey's peers and equals consult, so a subclass
 * that overrides a getter changes how versions compare.
 */
public class EdifactVersion extends VersionBase {
	protected String m_syntaxVersion;
	protected String m_syntaxRelease;
	protected String m_headerVersion;
	protected String m_headerCodelists;
	/**
	 * Set only through hasIntHeadCodeListVersion(boolean); neither getVersionKey, equals nor reset
	 * touches it.
	 */
	protected boolean m_headerCodelistsExplicit;
	protected String m_bodyVersion;
	protected String m_bodyCodelists;

	/**
	 * NEWEST3 is the body code-list version that setExternalVersion assigns to syntax-level
	 * "30..." versions.
	 */
	public static final String NEWEST3 = "12B";
	public static final String NEWEST40 = "40007";
	public static final String NEWEST41 = "40110";
	public static final String NEWEST42 = "40202";
	public static final String NEWEST4HDRSEGS = "40200";
	public static final String NEWEST = "D12B";

	/**
	 * Each field is prefixed with '*', so the key for syntax 4.1 on D03A reads
	 * "*4*1*40100*40101*D03A*D03A".
	 */
	public void getVersionKey(StrBuilder buf) {
		buf.append('*').append(m_syntaxVersion);
		buf.append('*').append(m_syntaxRelease);
		buf.append('*').append(m_headerVersion);
		buf.append('*').append(m_headerCodelists);
		buf.append('*').append(m_bodyVersion);
		buf.append('*').append(m_bodyCodelists);
	}

	/**
	 * All six values are compared through Str.eq, so overriding getters in a subclass take part in
	 * the comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EdifactVersion)) {
			return false;
		}
	
		EdifactVersion other = (EdifactVersion)obj;
		return 
			Str.eq(getSyntaxVersion(), other.getSyntaxVersion()) &&
			Str.eq(getSyntaxRelease(), other.getSyntaxRelease()) &&
			Str.eq(getIntHeadVersion(), other.getIntHeadVersion()) &&
			Str.eq(getIntHeadCodeListVersion(), other.getIntHeadCodeListVersion()) &&
			Str.eq(getIntBodyVersion(), other.getIntBodyVersion()) &&
			Str.eq(getIntBodyCodeListVersion(), other.getIntBodyCodeListVersion());
	}
	
	/**
	 * True only when the syntax version is exactly "4"; a null or "3" syntax version gives false.
	 */
	@Override
	public boolean supportsInteractive() {
		return "4".equals(m_syntaxVersion);
	}
	
	/**
	 * The explicit-header-code-list flag keeps its value here.
	 */
	public void reset() {
		m_syntaxVersion = null;
		m_syntaxRelease = null;
		m_headerVersion = null;
		m_headerCodelists = null;
		m_bodyVersion = null;
		m_bodyCodelists = null;
	}
	
	public void setSyntaxVersion( String value ) {
		m_syntaxVersion = value;
	}

	@Override
	public String getSyntaxVersion() {
		return m_syntaxVersion;
	}
	
	public void setSyntaxRelease( String value ) {
		m_syntaxRelease = value;
	}
	
	@Override
	public String getSyntaxRelease() {
		return m_syntaxRelease;
	}
	
	public void setIntHeadVersion( String value ) {
		m_headerVersion = value;
	}
	
	public String getIntHeadVersion() {
		return m_headerVersion;
	}
	
	public void setIntHeadCodeListVersion( String value ) {
		m_headerCodelists = value;
	}
	
	public String getIntHeadCodeListVersion() {
		return m_headerCodelists;
	}
	
	public void hasIntHeadCodeListVersion( boolean has ) {
		m_headerCodelistsExplicit = has;
	}
	
	public boolean hasIntHeadCodeListVersion() {
		return m_headerCodelistsExplicit;
	}
	
	public void setIntBodyVersion( String value ) {
		m_bodyVersion = value;
	}
	
	public String getIntBodyVersion() {
		return m_bodyVersion;
	}
	
	public void setIntBodyCodeListVersion( String value ) {
		m_bodyCodelists = value;
	}
	
	public String getIntBodyCodeListVersion() {
		return m_bodyCodelists;
	}

	/**
	 * Syntax version and release must be set before the else branch at the end, because it reads
	 * getSyntaxVersion().charAt(0). For messages outside the service list, a syntax set by an
	 * earlier call survives unless reset() ran first.
	 */
	public void setExternalVersion( String extVersion, String message ) {
		//set syntax version
		if( "CONTRL".equals( message ) || "AUTACK".equals( message ) || "KEYMAN".equals( message ) ) {
			// CONTRL, AUTACK and KEYMAN are handled as syntax-level messages. Every input that is
			// not a 3.x, 4.0 or 4.1 spelling, null included, ends up as "4.2".
			if( Str.lookup( "S3,D3,3.0", extVersion, ',' ) >= 0 ) {
				setSyntaxVersion( "3" );
				setSyntaxRelease( "0" );
				extVersion = "3.0";
			} else {
				if( Str.lookup( "40,4.0", extVersion, ',' ) >= 0 ) {
					extVersion = "4.0";
				} else if( Str.lookup( "41,4.1", extVersion, ',' ) >= 0 ) {
					extVersion = "4.1";
				} else {
					extVersion = "4.2"; 					
				}
				setSyntaxVersion( extVersion.substring( 0, 1 ) );
				// The release is the third character of the dotted form, e.g. "4.1" gives syntax
				// "4" and release "1".
				setSyntaxRelease( extVersion.substring( 2, 3 ) );
			}
		} else if( extVersion != null && "881,901,902,911,912,921,932,S93A,D94A,D94B,D95B,D96A,D96B,D97A".indexOf( extVersion ) > -1 ) {
			setSyntaxVersion( "3" );
			setSyntaxRelease( "0" );
		}
		
		// A null version means the newest directory, D12B; the checks below also cover "3.0"-style
		// values that extToInt passes through unchanged.
		String intVersion = ( extVersion == null ) ? "D12B" : extToInt( extVersion );
		
		if( intVersion.equals( "3.0" ) ) {
			intVersion = "30000";
		} else if( intVersion.equals( "4.0" ) ) {
			intVersion = "40000";
		} else if( intVersion.equals( "4.1" ) ) {
			intVersion = "40100";
		} else if( intVersion.equals( "4.2" ) ) {
			intVersion = "40200";
		}
		
		// Example: "40100" gives syntax "4", release "1", header "40100", header code list "40110"
		// and body code list "40110". The body version itself is not assigned on this path.
		if( intVersion.length() == 5 ) { // syntax-level version such as 40100
			setSyntaxVersion( intVersion.substring( 0, 1 ) );
			setSyntaxRelease( intVersion.substring( 2, 3 ) );
			setIntHeadVersion( intVersion );
			setIntHeadCodeListVersion( getSystemFromSyntaxAndVersion( getSyntaxVersion().charAt( 0 ), intVersion ) );
			if( intVersion.startsWith( "30" ) )
				setIntBodyCodeListVersion( NEWEST3 );
			else if( intVersion.startsWith( "400" ) )
				setIntBodyCodeListVersion( "40007" );
			else if( intVersion.startsWith( "401" ) )
				setIntBodyCodeListVersion( "40110" );
			else
				setIntBodyCodeListVersion( "40202" );
		} else {
			// Example: "D01B" for ORDERS gives header "40000", syntax 4.0, body "D01B" and header
			// code list "40005". "D96A" keeps syntax 3.0, gets header "30000" and header code list
			// "96A".
			setIntHeadVersion( extToHeaderVersion( extVersion ) );
			
			// The header version is always five characters here, so the digits at index 0 and 2
			// give syntax and release.
			if( AdapterHelpers.isEmpty( getSyntaxVersion() ) ) {
				setSyntaxVersion( getIntHeadVersion().substring( 0, 1 ) );
				setSyntaxRelease( getIntHeadVersion().substring( 2, 3 ) );
			}
			
			setIntBodyVersion( intVersion );
			setIntBodyCodeListVersion( intVersion );
			setIntHeadCodeListVersion( getSystemFromSyntaxAndVersion( getSyntaxVersion().charAt( 0 ), intVersion ) );
		}
	}


	/**
	 * Checks run in order, so "D99A" hits the 4.0 list before the rule on its second character
	 * '9'. Any other "x9.." value, such as "D96B", maps to "30000". A version from D11B on falls
	 * through to "40200".
	 */
	public static String extToHeaderVersion( String extVersion ) {
		if( ( extVersion == null ) || ( extVersion.length() < 3 ) ) {
			return "30000";
		} else if( "D99A,D99B,D00A,D00B,D01A,D01B,D01C,D02A".indexOf( extVersion ) != -1 ) {
			return "40000";
		} else if( ( "881,891,892,901,902,911,912,921,932,S93A".indexOf( extVersion ) != -1 ) || extVersion.charAt( 1 ) == '9' ) {
			return "30000";
		} else if( extVersion.matches( "D(02B|0[3-9][AB]|10[AB]|11A)" ) ) {
			return "40100";
		}
		return "40200";
	}

	/**
	 * Returns null for any syntax character other than 1 to 4 and for versions that no branch
	 * matches.
	 */
	public static String getSystemFromSyntaxAndVersion( char syntaxVersion, String externalVersion ) {
		String codeListVersion = null;
		
		switch( syntaxVersion ) {
		case '1':
		case '2':
		case '3':
			// Three-character versions, S93A and D93A share code list 93A. D95A and D97B to D98B
			// are remapped before the generic rule that just strips the leading 'D', e.g. "D96A"
			// gives "96A".
			if( (externalVersion.length() == 3) || externalVersion.equals( "S93A" ) || externalVersion.equals( "D93A" ) ) {
				codeListVersion = "93A";
			} else if( externalVersion.equals( "D95A" ) ) {
				codeListVersion = "94B";				
			} else if( externalVersion.equals( "D97B" ) || externalVersion.equals( "D98A" ) || externalVersion.equals( "D98B" ) ) {
				codeListVersion = "99A";				
			} else if( (externalVersion.length() == 4) && (externalVersion.charAt( 0 ) == 'D') ) {
				codeListVersion = externalVersion.substring( 1 );
			} else if (externalVersion.equals("30000")) {
				codeListVersion = "12B";
			} 

			break;
		case '4':
			// Every D90A to D98B directory maps to the first syntax 4 code list, 40000.
			if (externalVersion.matches ("D9[0-8][AB]")){
				codeListVersion = "40000";
			}else if( externalVersion.equals( "D99A" ) ) {
 				codeListVersion = "40000";
			} else if( externalVersion.equals( "D99B" ) ) {
				codeListVersion = "40001";
			} else if( externalVersion.equals( "D00A" ) ) {
				codeListVersion = "40002";
			} else if( externalVersion.equals( "D00B" ) ) {
				codeListVersion = "40003";
			} else if( externalVersion.equals( "D01A" ) ) {
				codeListVersion = "40004";
			} else if( externalVersion.equals( "D01B" ) ) {
				codeListVersion = "40005";
			} else if( externalVersion.equals( "D01C" ) ) {
				codeListVersion = "40006";
			} else if( externalVersion.equals( "D02A" ) ) {
				codeListVersion = "40007";
			} else if( externalVersion.equals( "D02B" ) ) {
				codeListVersion = "40100";
			} else if( externalVersion.equals( "D03A" ) ) {
				codeListVersion = "40101";
			} else if( externalVersion.equals( "D03B" ) ) {
				codeListVersion = "40102";
			} else if( externalVersion.equals( "D04A" ) ) {
				codeListVersion = "40103";
			} else if( externalVersion.equals( "D04B" ) ) {
				codeListVersion = "40103";
			} else if( externalVersion.equals( "D05A" ) ) {
				codeListVersion = "40103";
			} else if( externalVersion.equals( "D05B" ) ) {
				codeListVersion = "40103";
			} else if( externalVersion.equals( "D06A" ) ) {
				codeListVersion = "40103";						
			} else if( externalVersion.equals( "D06B" ) ) {
				codeListVersion = "40104";
			} else if( externalVersion.equals( "D07A" ) ) {
				codeListVersion = "40105";
			} else if( externalVersion.equals( "D07B" ) ) {
				codeListVersion = "40105";
			} else if( externalVersion.equals( "D08A" ) ) {
				codeListVersion = "40106";
			} else if( externalVersion.equals( "D08B" ) ) {
				codeListVersion = "40106";
			} else if( externalVersion.equals( "D09A" ) ) {
				codeListVersion = "40107";
			} else if( externalVersion.equals( "D09B" ) ) {
				codeListVersion = "40107";
			} else if( externalVersion.equals( "D10A" ) ) {
				codeListVersion = "40108";
			} else if( externalVersion.equals( "D10B" ) ) {
				codeListVersion = "40109";
			} else if( externalVersion.equals( "D11A" ) ) {
				codeListVersion = "40110";				
			} else if( externalVersion.equals( "D11B" ) ) {
				codeListVersion = "40200";
			} else if( externalVersion.equals( "D12A" ) ) {
				codeListVersion = "40201";
			} else if( externalVersion.equals( "D12B" ) ) {
				codeListVersion = "40202";
			//systemversionen	
			} else if( externalVersion.equals( "40000" ) ) {
				codeListVersion = "40007";
			} else if( externalVersion.equals( "40100" ) ) {
				codeListVersion = "40110";
			} else if( externalVersion.equals( "40200" ) ) {
				codeListVersion = "40202";
			} 
			break;
		} 
		return codeListVersion;
	}
	
	/**
	 * The three-digit early versions are recognised before any null handling, and "89" and "90"
	 * need verFirst "1" or "2" to resolve.
	 */
	public String combineVerRel( String verFirst, String verSecond )
	//z.b. verFirst = version 1/2/3/D verSecond = release 99A
	{
		if( "88".equals( verSecond ) )
			return "881";
		if( "89".equals( verSecond ) && "1".equals( verFirst ) )
			return "891";
		if( "891".equals( verSecond ) )
			return "891";
		if( "89".equals( verSecond ) && "2".equals( verFirst ) )
			return "892";
		if( "892".equals( verSecond ) )
			return "892";
		if( "90".equals( verSecond ) && "1".equals( verFirst ) )
			return "901";
		if( "901".equals( verSecond ) )
			return "901";
		if( "90".equals( verSecond ) && "2".equals( verFirst ) )
			return "902";
		if( "902".equals( verSecond ) )
			return "902";
		if( "911".equals( verSecond ) )
			return "911";
		if( "912".equals( verSecond ) )
			return "912";
		if( "921".equals( verSecond ) )
			return "921";
		if( "932".equals( verSecond ) )
			return "932";

		
		if( verSecond == null )
			verSecond = "";
		if( verFirst == null )
			verFirst = "";

		// Syntax versions 1 to 3 all collapse to "30000". Any other first part is concatenated,
		// e.g. "D" and "96A" give "D96A".
		if( verFirst.length() == 1 && "123".indexOf( verFirst ) >= 0 ) // syntax version
			return "30000";
		else if( verFirst.equals( "4" ) ) // syntax version
		{
			// A directory release is reduced to its sub-release, e.g. "12B" gives 2 and so
			// "40200", which splitVerRel turns back into "4" and "12B".
			if( verSecond.length() > 1 ) // Subversion ?
				verSecond = "" + getSubReleaseFromVersion( verSecond );
			if( verSecond.equals( "2" ) )
				return "40200";
			if( verSecond.equals( "1" ) )
				return "40100";
			return "40000";
		} else
			return verFirst + verSecond;
	}
	
	/**
	 * verFull must be non-null and non-empty to reach the generic split, which takes the first
	 * character and the rest, e.g. "D96A" gives "D" and "96A".
	 */
	public String[] splitVerRel( String verFull ) //z.b. verfull = 30500
	//z.b. result = "3","0500"
	{
		if( "881".equals( verFull ) )
		{
		return new String[] { "88","1" };
		}
		if( "891".equals( verFull ) )
		{
		return new String[] { "89","1" };
		}
		if( "892".equals( verFull ) )
		{
		return new String[] { "89","2" };
		}
		if( "901".equals( verFull ) )
		{
		return new String[] { "90","1" };
		}
		if( "902".equals( verFull ) )
		{
		return new String[] { "90","2" };
		}
		if( "911".equals( verFull ) )
		{
		return new String[] { "1","911" };
		}
		if( "912".equals( verFull ) )
		{
		return new String[] { "2","912" };
		}
		if( "921".equals( verFull ) )
		{
		return new String[] { "1","921" };
		}
		if( "932".equals( verFull ) )
		{
		return new String[] { "2","932" };
		}
		if( "30000".equals( verFull ) )
		{
		return new String[] { "D","3" };
		}
		if( "40000".equals( verFull ) )
		{
		return new String[] { "4","02A" };
		}
		if( "40100".equals( verFull ) )
		{
		return new String[] { "4","11A" };
		}
		if( "40200".equals( verFull ) )
		{
		return new String[] { "4","12B" };
		} else
			{
			return new String[] { verFull.substring( 0, 1 ),verFull.substring( 1 ) };
			}
	}	

	/**
	 * Reverses extToInt. "41" gives "4.1", "40105" gives "4.1", and a five-character value with
	 * another prefix is returned unchanged.
	 */
	@Override
	public String intToExt( String version ) {
		if( version == null )
			return null;
		
		if( "D3".equals( version ) )
			return "3.0";
		else if( version.length() == 2 )
			return version.charAt( 0 ) + "." + version.charAt( 1 );
		else if( version.length() == 5 ) {
			if( version.startsWith( "30" ) )
				return "3.0";
			else if( version.startsWith( "400" ) )
				return "4.0";
			else if( version.startsWith( "401" ) )
				return "4.1";
			else if( version.startsWith( "402" ) )
				return "4.2";
		}
		
		return version;
	}

	/**
	 * Only the four dotted syntax spellings are converted; directory names such as "D96A" pass
	 * through unchanged.
	 */
	@Override
	public String extToInt( String version ) {
		if( version == null )
			return null;
	
		if( version.equals( "3.0" ) ) {
			return "30000"; 
		} else if( version.equals( "4.0" ) ) {
			return "40000";
		} else if( version.equals( "4.1" ) ) {
			return "40100";
		} else if( version.equals( "4.2" ) ) {
			return "40200";
		}
		return version;
	}

	/** Maps an EDIFACT D release (e.g. 02A) to the corresponding syntax 4 code list version. */
	public static String do3To4( String release ) {
		// release must be non-null. Unlisted releases whose number reads 90 or more under
		// Numbers.toInteger give "40000", and all others fall back to "40202".
		if( release.equals( "99A" ) ) {
			return "40000";
		} else if( release.equals( "99B" ) ) {
			return "40001";
		} else if( release.equals( "00A" ) ) {
			return "40002";
		} else if( release.equals( "00B" ) ) {
			return "40003";
		} else if( release.equals( "01A" ) ) {
			return "40004";
		} else if( release.equals( "01B" ) ) {
			return "40005";
		} else if( release.equals( "01C" ) ) {
			return "40006";
		} else if( release.equals( "02A" ) ) {
			return "40007";
		} else if( release.equals( "02B" ) ) {
			return "40100";
		} else if( release.equals( "03A" ) ) {
			return "40101";
		} else if( release.equals( "03B" ) ) {
			return "40102";
		} else if( release.equals( "04A" ) ) {
			return "40102";
		} else if( release.equals( "04B" ) ) {
			return "40102";
		} else if( release.equals( "05A" ) ) {
			return "40102";
		} else if( release.equals( "05B" ) ) {
			return "40102";
		} else if( release.equals( "06A" ) ) {
			return "40103";
		} else if( release.equals( "06B" ) ) {
			return "40104";
		} else if( release.equals( "07A" ) ) {
			return "40105";
		} else if( release.equals( "07B" ) ) {
			return "40105";
		} else if( release.equals( "08A" ) ) {
			return "40106";
		} else if( release.equals( "08B" ) ) {
			return "40106";
		} else if( release.equals( "09A" ) ) {
			return "40107";
		} else if( release.equals( "09B" ) ) {
			return "40107";
		} else if( release.equals( "10A" ) ) {
			return "40108";
		} else if( release.equals( "10B" ) ) {
			return "40109";
		} else if( release.equals( "11A" ) ) {
			return "40110";
		} else if( release.equals( "11B" ) ) {
			return "40200";
		} else if( release.equals( "12A" ) ) {
			return "40201";
		} else if( release.equals( "12B" ) ) {
			return "40202";
		} else if( Numbers.toInteger( release ) >= 90 ) {
			return "40000";
		}
		return "40202";
	}

	public static int getSubReleaseFromVersion( String sVersion ) {
		// In the 4ddrr form, the digit at index 2 is the sub-release, e.g. "40105" gives 1.
		if( sVersion.matches( "40[012][0-9][0-9]" ) ) {// format 4ddrr
			return sVersion.charAt( 2 ) - '0';
		} else if( Str.in( "99A|99B|00A|00B|01A|01B|01C|02A", sVersion, '|' ) ) { 
			return 0;
		} else if( Str.in( "02B|03A|03B|04A|04B|05A|05B|06A|06B|07A|07B|08A|08B|09A|09B|10A|10B|11A", sVersion, '|' ) ) {
			return 1;
		} else if( sVersion.equals( "11B" ) || sVersion.matches( "1[2-9][A-C]" ) || sVersion.matches( "[2-8][0-9][A-C]" ) ) {
			return 2;
		} else if( AdapterHelpers.isNumber( sVersion ) ) {
			return Numbers.toInteger( sVersion ); 
		}
		return 0;
	}

}
