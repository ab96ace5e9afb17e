package com.ellefen.xmlconverter.adapter.edi.generic;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.platform.EbcdicCharset;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parses and stores facet details of a GenericType as a Runtype
 */
public class GenericRuntype extends Runtype 
{
	/** Type Sentinel for Data */
	private static final String SYNTAXTYPE = "#TYPE#";
	
	public GenericRuntype(Dialect dialect, Runtype parent, int sub) throws ConverterException 
	{
		// Each constructor runs options afterwards, so m_type and m_extra must be set by the
		// superclass constructor.
		super(dialect, parent, sub);
		options(dialect);
	}

	/**
	 * Constructor specific to create a runtime type for a segment position
	 * @param dialect
	 * @param segment
	 * @param pos
	 * @param xsb
	 * @throws ConverterException
	 */
	public GenericRuntype(Dialect dialect, String segment, int pos, String xsb) throws ConverterException 
	{
		super(dialect, segment, pos, xsb);
		options(dialect);
	}

	/**
	 * Constructor specific to create a runtime type for a sub element
	 * @param dialect
	 * @param parent
	 * @param sub
	 * @param unit
	 * @throws ConverterException
	 */
	public GenericRuntype(Dialect dialect, Runtype parent, int sub, String unit) throws ConverterException 
	{
		super(dialect, parent, sub, unit);
		options(dialect);
	}

	/**
	 * Report a syntax error of some kind (fatal, warning)
	 * @param dialect Dialect for current context
	 * @param t Inner throwable
	 * @param errno Current error number
	 * @param warning Flag to determine if error if fatal or not
	 * @param args Arguments to format message
	 * @throws ConverterException
	 */
	public void syntax(Dialect dialect, Throwable t, int errno, boolean warning, String ... args) throws ConverterException
	{
		// Provide some translation for type sentinels
		for (int i=0; i<args.length; i++) if (args[i]==SYNTAXTYPE) args[i] = dialect.translateInternalToExternalType(type());
		
		EDIContext edic = dialect.current().createContext(this);
		if (warning) dialect.getEDI().warning(errno, edic, args);
		else         dialect.getEDI().error(errno, edic, args);
	}
	
	/**
	 * Parse the options string and set instance fields
	 * @throws ConverterException
	 */
	private void options(Dialect dialect) throws ConverterException
	{
		// Establish default trimends, then process encoded options
		char lr[] = ((GENERIC)dialect).getTrimEnds(m_type);
		
		// GENERIC defaults
		m_ampm         = DataType.AMPM.H24;
		m_arch         = DataType.ARCH.NBCD;
		m_badchar      = DataType.BADCHAR.JAVA;
		m_base         = DataType.BASE.TEN;
		m_century      = 80;
		m_dateord      = DataType.DATEORD.MDY;
		m_daterep      = DataType.DATEREP.NUMERIC;
		m_datesep      = '\uffff';
		m_decimal      = '\uffff';
		m_digits       = -1;
		m_drop         = null;
		m_emit         = DataType.EMIT.SHOW_ALWAYS;
		m_encoding     = null;
		m_entity       = DataType.ENTITY.NAMED;
		m_epoch        = 0;
		m_escape       = DataType.ESCAPE.NONE;
		m_footprint    = DataType.FOOTPRINT.VARIABLE;
		m_false        = null;
		m_lpad         = lr[0]=='\uffff' ? null : Character.toString(lr[0]);
		m_minus        = '\uffff';
		m_negative     = '\uffff';
		m_nil          = null;
		m_normal       = DataType.NORMAL.SPACE;
		m_nuxi         = DataType.NUXI.LSB;
		m_packed       = true;
		m_plus         = '\uffff';
		m_positive     = '\uffff';
		m_quotes       = "\"'";
		m_render       = DataType.RENDER.BASE64;
		m_rpad         = lr[1]=='\uffff' ? null : Character.toString(lr[1]);
		m_scale        = 0;
		m_signed       = true;
		m_sygnable     = true;
		m_sample       = null;
		m_tic          = DataType.TIC.MS;
		m_timesep      = '\uffff';
		m_timewarp     = DataType.TIMEWARP.ERROR;
		m_true         = null;
		m_unsign       = '\uffff';
		m_zone         = (byte) 0x0f;
		
		// Comb through options list
		if (AdapterHelpers.isEmpty(m_extra)) return;
		// The part before the first space is the format; the rest is a colon-separated list of
		// facet=value options. With no space the whole string is the format and the option loop
		// below does not run.
		int space = m_extra.indexOf(' ');
		if (space == -1) space = m_extra.length();
		
		// Format facet is handled different
		StrBuilder format = new StrBuilder();
		for (int i=0; i<space; i++)
		{
			// A backslash starts a six-character escape (backslash plus five), decoded to one
			// character; the check requires all six to lie before the space, so a shorter trailing
			// escape is copied literally.
			if (i+5 < space && m_extra.charAt(i)=='\\')
			{
				format.append(CharHelpers.decodeSymbol(m_extra.substring(i,i+6)));
				i+=5;
			}
			else format.append(m_extra.charAt(i));
		}
		m_format = format.toString();
				
		// Scan options section for recognizable facets
		int s = space+1;
		int e = m_extra.indexOf(':',s);
		if (e==-1) e = m_extra.length();

		while (s < e)
		{
			// Each option must contain '='; the facet name runs from s up to the first '=' after
			// s, and the value is everything after that '=' up to the next colon, so a value
			// cannot itself contain a colon. Example: "digits=2:scale=1" yields ("digits","2")
			// then ("scale","1").
			String facet = m_extra.substring(s, m_extra.indexOf('=',s));
			String value = m_extra.substring(s+facet.length()+1, e);
			
			DataTypeFacet o = getFacet(facet);
			// FORMAT is set only from the leading format section, so naming it as an option is
			// treated like an unknown facet.
			if (o == DataTypeFacet.FORMAT) o = null;
			
			// Error 175 is reported as non-warning; if the reporter returns instead of throwing, a
			// null facet reaches the switch below and raises a NullPointerException.
			if (o == null || !getUsedFor((GENERIC)dialect, o)) syntax(dialect, null, 175, false, facet, SYNTAXTYPE);
			switch (o)
			{
			case AMPM:
				m_ampm = null;
				value = value.trim().toLowerCase();
				for (DataType.AMPM ampm : DataType.AMPM.values()) if (value.equals(ampm.code())) { m_ampm = ampm; break; }
				// Each enumerated facet follows the same pattern: clear, match the trimmed
				// lower-case value against the enum codes, and on no match report error 178 and
				// restore the GENERIC default.
				if (m_ampm == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_ampm = DataType.AMPM.H24; }
				break;
			case ARCH:
				m_arch = null;
				value = value.trim().toLowerCase();
				for (DataType.ARCH arch : DataType.ARCH.values()) if (value.equals(arch.code())) { m_arch = arch; break; }
				if (m_arch == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_arch = DataType.ARCH.NBCD; }
				break;
			case BADCHAR:
				m_badchar = null;
				value = value.trim().toLowerCase();
				for (DataType.BADCHAR badchar : DataType.BADCHAR.values()) if (value.equals(badchar.code())) { m_badchar = badchar; break; }
				if (m_badchar == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_badchar = DataType.BADCHAR.JAVA; }
				break;
			case BASE:
				m_base = null;
				int b = Numbers.toInteger(value);
				for (DataType.BASE base : DataType.BASE.values()) if (base.base() == b) { m_base = base; break; }
				if (m_base == null) { syntax(dialect, null, 168, true, value); m_base = DataType.BASE.TEN; }
				// Only the scale already seen is checked here; a scale given after base is caught
				// by the cross-field check after the loop.
				if (m_base != DataType.BASE.TEN && m_scale != 0)
				{
					syntax(dialect, null, 167, true, ""+m_base, ""+m_scale);
					m_scale = 0;
				}
				break;
			case CENTURY:
				// NotLater and NotEarlier map to -2 and -1; any other value is read as a number
				// and must fall in -2..9999, otherwise the default 80 is restored.
				if ("NotLater".equalsIgnoreCase(value)) m_century = -2;
				else
				if ("NotEarlier".equalsIgnoreCase(value)) m_century = -1;
				else
				m_century = Numbers.toInteger(value);
				if (m_century < -2 || m_century > 9999)
				{
					syntax(dialect, null, 177, false, value, " [-2..9999]");
					m_century = 80;
				}
				break;
			case DATEORD:
				m_dateord = null;
				value = value.trim().toLowerCase();
				for (DataType.DATEORD dateord : DataType.DATEORD.values()) if (value.equals(dateord.code())) { m_dateord = dateord; break; }
				if (m_dateord == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_dateord = DataType.DATEORD.MDY; }
				break;
			case DATEREP:
				m_daterep = null;
				value = value.trim().toLowerCase();
				for (DataType.DATEREP daterep : DataType.DATEREP.values()) if (value.equals(daterep.code())) { m_daterep = daterep; break; }
				if (m_daterep == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_daterep = DataType.DATEREP.NUMERIC; }
				break;
			case DATESEP:
				m_datesep = CharHelpers.decodeSymbol(value);
				break;
			case DECIMAL:
				m_decimal = CharHelpers.decodeSymbol(value);
				break;
			case DIGITS:
				m_digits = Numbers.toInteger(value);
				// -1 is the default; 0..255 are explicit digit counts.
				if (m_digits < -1 || m_digits > 255)
				{
					syntax(dialect, null, 177, false, value, " [-1..255]");
					m_digits = -1;
				}
				break;
			case DROP:
				m_drop = CharHelpers.decodeString(value);
				break;
			case EMIT:
				m_emit = null;
				value = value.trim().toLowerCase();
				for (DataType.EMIT emit : DataType.EMIT.values()) if (value.equals(emit.code())) { m_emit = emit; break; }
				if (m_emit == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_emit = DataType.EMIT.SHOW_ALWAYS; }
				break;
			case ENCODING:
				value = value.trim().toLowerCase();
				if      (value.equals("ebcdic")) m_encoding = new EbcdicCharset();
				else	if (value.equals("raw")) m_encoding = null;
				else	if (AdapterHelpers.isEmpty(value)) {} // Empty value keeps the current encoding
				else
				{
					try
					{
						 m_encoding = Charset.forName(value);
					}
					catch (IllegalCharsetNameException icne)    { syntax(dialect, icne, 42, false, value); }
					catch (UnsupportedCharsetException uce)     { syntax(dialect, uce, 42, false, value); }
				}
				break;
			case ENTITY:
				m_entity = null;
				value = value.trim().toLowerCase();
				for (DataType.ENTITY entity : DataType.ENTITY.values()) if (value.equals(entity.code())) { m_entity = entity; break; }
				if (m_entity == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_entity = DataType.ENTITY.NAMED; }
				break;
			case EPOCH:
				try  { m_epoch = parseTime(value, null); }
				catch (ParseException pe) { syntax(dialect, pe, 11, false, value); }
				break;
			case ESCAPE:
				m_escape = null;
				value = value.trim().toLowerCase();
				for (DataType.ESCAPE escape : DataType.ESCAPE.values()) if (value.equals(escape.code())) { m_escape = escape; break; }
				if (m_escape == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_escape = DataType.ESCAPE.NONE; }
				break;
			case FOOTPRINT:
				m_footprint = null;
				value = value.trim().toLowerCase();
				for (DataType.FOOTPRINT footprint : DataType.FOOTPRINT.values()) if (value.equals(footprint.code())) { m_footprint = footprint; break; }
				// Empty input selects VARIABLE before the null check, so it is accepted silently
				// rather than reported.
				if (AdapterHelpers.isEmpty(value)) m_footprint = DataType.FOOTPRINT.VARIABLE;
				if (m_footprint == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_footprint = DataType.FOOTPRINT.VARIABLE; }
				break;
			case FALSE:	
				m_false = CharHelpers.decodeArray(value);
				break;
			case LPAD:
				m_lpad = CharHelpers.decodeString(value);
				break;
			case MASC:
				m_mask = CharHelpers.decodeString(value);
				break;
			case MINUS:
				m_minus = CharHelpers.decodeSymbol(value);
				break;
			case NEGATIVE:
				m_negative = CharHelpers.decodeSymbol(value);
				break;
			case NORMAL:
				m_normal = null;
				value = value.trim().toLowerCase();
				for (DataType.NORMAL normal : DataType.NORMAL.values()) if (value.equals(normal.code())) { m_normal = normal; break; }
				if (m_normal == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_normal = DataType.NORMAL.SPACE; }
				break;
			case NIL:
				m_nil = CharHelpers.decodeArray(value);
				break;
			case NUXI:
				m_nuxi = null;
				value = value.trim().toLowerCase();
				for (DataType.NUXI nuxi : DataType.NUXI.values()) if (value.equals(nuxi.code())) { m_nuxi = nuxi; break; }
				if (m_nuxi == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_nuxi = DataType.NUXI.LSB; }
				break;
			case PACKED:
				m_packed = AdapterHelpers.isTrue(value);
				break;
			case PLUS:
				m_plus = CharHelpers.decodeSymbol(value);
				break;
			case POSITIVE:
				m_positive = CharHelpers.decodeSymbol(value);
				break;
			case QUOTES:
				m_quotes = CharHelpers.decodeString(value);
				break;
			case RENDER:
				m_render = null;
				value = value.trim().toLowerCase();
				for (DataType.RENDER render : DataType.RENDER.values()) if (value.equals(render.code())) { m_render = render; break; }
				if (m_render == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_render = DataType.RENDER.BASE64; }
				break;
			case RPAD:
				m_rpad = CharHelpers.decodeString(value);
				break;
			case SAMPLE:
				m_sample = CharHelpers.decodeString(value);
				break;
			case SCALE:
				m_scale = Numbers.toInteger(value);
				// Out-of-range scale is only a warning and resets to 0; the allowed range is
				// -16..16.
				if (m_scale < -16 || m_scale > 16)
				{
					dialect.getEDI().warning(165, dialect.current().createContext(this), ""+m_scale, "-16" , "16", "scale");
					m_scale = 0;
				}
				break;
			case SIGNED:
				m_signed = AdapterHelpers.isTrue(value);
				break;
			case SYGNABLE:
				m_sygnable = AdapterHelpers.isTrue(value);
				break;
			case TIC:
				m_tic = null;
				value = value.trim().toLowerCase();
				for (DataType.TIC tic : DataType.TIC.values()) if (value.equals(tic.code())) { m_tic = tic; break; }
				if (m_tic == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_tic = DataType.TIC.MS; }
				break;
			case TIMESEP:
				m_timesep= CharHelpers.decodeSymbol(value);
				break;
			case TRUE:	
				m_true = CharHelpers.decodeArray(value);
				break;

			case TIMEWARP:
				m_timewarp = null;
				value = value.trim().toLowerCase();
				for (DataType.TIMEWARP timewarp : DataType.TIMEWARP.values()) if (value.equals(timewarp.code())) { m_timewarp = timewarp; break; }
				if (m_timewarp == null) { syntax(dialect, null, 178, false, SYNTAXTYPE, facet, value); m_timewarp = DataType.TIMEWARP.ERROR; }
				break;
			case UNSIGN:
				m_unsign = CharHelpers.decodeSymbol(value);
				break;
			case ZONE:
				// The cast keeps only the low eight bits, so a value such as 0x10F becomes 0x0F
				// and passes; values whose low byte exceeds 0x0F, including those that cast
				// negative, are reset to 0x0F.
				m_zone = (byte) Numbers.toInteger(value);
				if (m_zone < 0 || m_zone > 0x0f)
				{
					dialect.getEDI().warning(165, dialect.current().createContext(this), ""+m_zone, "0x00" , "0x0F", "zone nybble");
					m_zone = 0x0f;
				}
				break;
			default:
				break;
			}
			
			// Advance to the next colon-separated facet
			s = e+1;
			e = m_extra.indexOf(':',s);
			if (e==-1) e = m_extra.length();
		}
		
		// Cross field validation
		if (m_base != DataType.BASE.TEN && m_scale != 0)
		{
			dialect.getEDI().warning(167, dialect.current().createContext(this), ""+m_base,""+m_scale);
			m_base = DataType.BASE.TEN;
		}
		// A negative scale needs at least that many fractional digits. Example: scale -3 with
		// digits -1 raises digits to 3.
		if (m_scale < 0 && m_digits < -m_scale)
		{
			dialect.getEDI().warning(183, dialect.current().createContext(this), ""+m_scale,""+m_digits,""+(-m_scale));
			m_digits = -m_scale;
		}
		// Non-decimal bases are always unsigned.
		if (m_base != DataType.BASE.TEN && m_signed)
		{
			dialect.getEDI().warning(184, dialect.current().createContext(this));
			m_signed = false;
		}
		// This runs last so that sygnable=false wins over any explicit signed option.
		if (!m_sygnable) m_signed = false;
	}
		
	/**
	 * Find an ENUM match against a given facet string
	 * @param name Facet name
	 * @return DataTypeFacet or null
	 */
	private static DataTypeFacet getFacet(String name)
	{
		// Matching is case-sensitive against the enum's toString form; an unmatched name returns
		// null.
		for (DataTypeFacet o : DataTypeFacet.values()) 	if (name.equals(o.toString())) return o;
		return null;
	}
    
    /**
     * Check to see if the facet option is permitted for this type
     * @param generic GENERIC Dialect instance, for access to ProtoType cache
     * @param dataTypeFacet Option to check availability for
     * @return boolean
     */
    private boolean getUsedFor(GENERIC generic, DataTypeFacet dataTypeFacet)
    {
		// Facets are allowed per type by the prototype registered for m_type in the GENERIC
		// dialect.
		ProtoType protoType = generic.getTypeFor(m_type);
		for (DataTypeFacet o : protoType.getFacets()) if (o==dataTypeFacet) return true;
		return false;
    }
    
    // Facets
    protected DataType.AMPM      m_ampm;
    protected DataType.ARCH      m_arch;
    protected DataType.BADCHAR   m_badchar;
    protected DataType.BASE      m_base;
	protected int                m_century;
    protected DataType.DATEORD   m_dateord;
    protected DataType.DATEREP   m_daterep;
	protected char               m_datesep;
	protected char               m_decimal;
	protected int                m_digits;
	protected String             m_drop;
	protected DataType.EMIT      m_emit;
    protected Charset            m_encoding;
    protected DataType.ENTITY    m_entity;
	protected long               m_epoch;
	protected DataType.ESCAPE    m_escape;
    protected DataType.FOOTPRINT m_footprint;
	protected String[]           m_false;
	protected String             m_lpad;
	protected String             m_mask;
	protected char               m_minus;
	protected char               m_negative;
	protected String[]           m_nil;
	protected DataType.NORMAL    m_normal;
	protected DataType.NUXI      m_nuxi;
	protected boolean            m_packed;
	protected char               m_plus;
	protected char               m_positive;
	protected String             m_quotes;
	protected DataType.RENDER    m_render;
	protected String             m_rpad;
	protected boolean            m_signed;
	protected boolean            m_sygnable;
	protected String             m_sample;
	protected DataType.TIC       m_tic;
	protected char               m_timesep;
    protected DataType.TIMEWARP  m_timewarp;
	protected String[]           m_true;
	protected char               m_unsign;
	protected byte               m_zone;

	// Dialect specific
	protected String m_format = null;

	// --- Type specific access methods

	/** @return AM/PM mode */
    public DataType.AMPM getMeridianMode() { return m_ampm; }
    /** @return BCD architecture */
    public DataType.ARCH getBCDArchitecture() { return m_arch; }
    /** @return Bad character handler */
    public DataType.BADCHAR getInvalidRendering() { return m_badchar; }
    /** @return Numeric base */
    public DataType.BASE getNumericBase() { return m_base; }
    /** @return Century divide threshold */
	public int getCentury() { return m_century; }
	/** @return Date component order */
    public DataType.DATEORD getDateComponentOrder() { return m_dateord; }
    /** @return Date ouput representation */
    public DataType.DATEREP getDateRepresentation() { return m_daterep; }
    /** @return Date separator */
	public char getDateSeparator() { return m_datesep; }
	/** @return Character for decimal separator */
	public char getDecimalSeparator() { return m_decimal; }
	/** @return Maximum fractional digits (output) */
	public int getFractionalDigits() { return m_digits; }
	/** @return A list of characters to drop */
	public String getCharactersToDrop() { return m_drop; }
	/** @return Suppress state */
    public DataType.EMIT getEmit() { return m_emit; }
    /** @return Encoding to be used for writing this value  */
    public Charset getEncoding() { return m_encoding; }
    /** @return Entity encoding to be used */
    public DataType.ENTITY getEntityOutput() { return m_entity; }
	/** @return Epoch offset (ms) */
	public long getEpochOffset() { return m_epoch; }
	/** @return Escape encoding method */
    public DataType.ESCAPE getEscapeMethod() { return m_escape; }
    /** @return Fixed or variable footprint for epoch-based types */
    public DataType.FOOTPRINT getEpochFootprint() { return m_footprint; }
    /** @return Character(s) used for left pad, null for none */
	public String getLeftPadCharacters() { return m_lpad; }
	/** @return minus sign (output) */
	public char getMinusSign() { return m_minus; }
	/** @return negative sign (output) */
	public char getNegative() { return m_negative; }
	/** @return Normalized state */
	public  DataType.NORMAL getNormalized() { return m_normal; }
	/** @return NUXI method */
    public DataType.NUXI getNuxi() { return m_nuxi; }
    /** @return Packed state */
	public boolean getPacked() { return m_packed; }
	/** @return plus sign (output) */
	public char getPlusSign() { return m_plus; }
	/** @return positive sign (output) */
	public char getPositive() { return m_positive; }
	/** @return List of quotable delimiter pairs */
	public String getDelimiters() { return m_quotes; }
	/** @return Rendering method */
    public DataType.RENDER getBinaryRendering() { return m_render; }
	/** @return Character(s) used for right pad, null for none */
    public String getRightPadCharacters() { return m_rpad; }
	/** @return Signed state */
	public boolean getSigned() { return m_signed; }
	/** @return Sign nibble state */
	public boolean useSignNybble() { return m_sygnable; }
	/** @return Clock Tick Size for epoch-based types */
	public DataType.TIC getClockTick() { return m_tic; }
	/** @return Time separator */
	public char getTimeSeparator() { return m_timesep; }
	/** @return Warp time values state */
	public DataType.TIMEWARP getWrapTimeValues() { return m_timewarp; }
	/** @return char used to represent unsign */
	public char getUnSign() { return m_unsign; }
	/** @return zoned nybble */
	public byte getZonedNybble() { return m_zone; }
	/** @return List of string value(s) to represent true */
	public String[] getTrueValues() { return m_true; }
	/** @return List of string value(s) to represent false */
	public String[] getFalseValues() { return m_false; }
	/** @return List of string value(s) to represent nil state */
	public String[] getNilValues() { return m_nil; }
	/** @return Sample value */
	public String getSample() { return m_sample; }
    /** @return Format string for parsing */
	public String getFormat() { return m_format==null ? "" : m_format; }
	/** @return Literal state: a string type with a format that has no '$' */
	@Override
	public boolean isLiteral() { return m_type.equals("s") && m_format != null && m_format.length()>0 && m_format.indexOf('$')==-1; }
	/** @return Special state for the "d" and "e" types */
    public boolean isSpecial()
    {
    	return m_type.equals("d") || m_type.equals("e");
    }

	/** @return Value for given facet */
	@Override
	public Object getFacetValue(DataTypeFacet facet)
	{
	    switch (facet)
		{
	    case AMPM      : return m_ampm;
	    case ARCH      : return m_arch;
	    case BADCHAR   : return m_badchar;
	    case BASE      : return m_base;
		case CENTURY   : return m_century;
		case DATEORD   : return m_dateord;
		case DATEREP   : return m_daterep;
		case DATESEP   : return m_datesep;
		case DECIMAL   : return m_decimal;
		case DIGITS    : return m_digits;
		case DROP      : return m_drop;
		case EMIT      : return m_emit;
		case ENCODING  : return m_encoding;
		case ENTITY    : return m_entity;
		case EPOCH     : return m_epoch;
		case ESCAPE    : return m_escape;
	    case FOOTPRINT : return m_footprint;
		case FALSE     : return m_false;
		case LPAD      : return m_lpad;
		case MASC      : return m_mask;
		case MINUS     : return m_minus;
		case NEGATIVE  : return m_negative;
		case NORMAL    : return m_normal;
		case NIL       : return m_nil;
		case NUXI      : return m_nuxi;
		case PACKED    : return m_packed;
		case PLUS      : return m_plus;
		case POSITIVE  : return m_positive;
		case QUOTES    : return m_quotes;
		case RENDER    : return m_render;
		case RPAD      : return m_rpad;
		case SAMPLE    : return m_sample;
		case SCALE     : return m_scale;
		case SIGNED    : return m_signed;
		case SYGNABLE  : return m_sygnable;
		case TIC       : return m_tic;
		case TIMESEP   : return m_timesep;
		case TRUE      : return m_true;
	    case TIMEWARP  : return m_timewarp;
	    case UNSIGN    : return m_unsign;
	    case ZONE      : return m_zone;
	    // Reports the raw field, so this can be null where getFormat returns "".
	    case FORMAT	   : return m_format;
		default        : return null;
		}
	}

	/**
	 * Named values are checked before parsing. Empty or UNIX gives 0, NOW the current UTC time,
	 * TODAY its UTC midnight, and 4GL/ABL a fixed negative offset in milliseconds. Other values
	 * are parsed with the given format or, when it is null, a date or date-time form chosen by
	 * whether a 'T' is present.
	 */
	public static long parseTime(String value, String format) throws ParseException, IllegalArgumentException
	{
		if (AdapterHelpers.isEmpty(value) || value.equalsIgnoreCase("UNIX")) return 0L;
		if (value.equalsIgnoreCase("NOW")) return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

		if (value.equalsIgnoreCase("TODAY"))
		{
			long today = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
			// One day is 86,400,000 ms; subtracting the remainder floors to 00:00 UTC. This holds
			// for times after 1970, where the value is positive.
			today -= (today % (3600000L * 24L)); // Floor to beginning of day UTC for epoch
			return today;
		}

		if (value.equalsIgnoreCase("4GL") || value.equalsIgnoreCase("ABL")) return -620697600000L;

		if (format == null)
		{
			if (value.indexOf('T') == -1) format = "yyyy-MM-dd";
			else                          format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		}

		SimpleDateFormat sdf = ProtoType.buildSimpleDateFormat(format);
		return sdf.parse(value).getTime();
	}
}
