package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.EBCDIC;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/** Generic EDI Numeric ZONED Decimal Datatype.
 */

public class GenericZoned extends ProtoType
{
  //--------------------------------------------------------------------
  //--- Properties
  //--------------------------------------------------------------------

    /** Get the external EDI name for datatypes used in Dialect runtypes. */

  @Override
  public String getExternalName()
  {
    return "ZONED";
  }

    /** Get the internal XML name for datatypes used in SCM schema. */

  @Override
  public String getInternalName()
  {
    return "nz";
  }

    /** Get the internal Java type for datatypes used in SCM schema. */

  @Override
  public String getJavaType()
  {
    return "BigDecimal";
  }

    /** The datatype description */

  @Override
  public String getDescription()
  {
    return "Zoned BCD Number";
  }

    /** The length of this datatype in bytes (EDI internal value). */

  @Override
  public int length()
  {
    // dummy value - not used

    return -1;
  }

    /** The preferred padding values of this datatype. */

  @Override
  public char[] padding()
  {
    return new char[] {'0', (char)-1};
  }

    /** Get the extended datatype facets of this datatype. */

  @Override
  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

    /** The datatype facets of this datatype. */

  public final static DataTypeFacet[] FACETS =
  {
   DataTypeFacet.SAMPLE,
   DataTypeFacet.SIGNED,
   DataTypeFacet.POSITIVE,
   DataTypeFacet.NEGATIVE,
   DataTypeFacet.UNSIGN,
   DataTypeFacet.LPAD
  };

  //--------------------------------------------------------------------
  //--- Methods
  //--------------------------------------------------------------------

    /** Construct a GenericZoned. */

  public GenericZoned() { m_scale = VARIABLE_SCALE; }

    /** Generate a sample datastring of this datatype for the supplied Runtype. */

  @Override
  public String sample(Runtype rt)
  {
    // With a null dialect, the dialect-only warnings and errors are skipped and the ASCII zone
    // defaults apply.
    try { return toEDI(null, rt, "0", null); } catch (ConverterException ce) { return ""; }
  }

    /** Convert the XML encoded raw string to an EDI encoded one. */

  @Override
  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    StrBuilder sb = new StrBuilder();

    // check for negative and positive

    boolean negative = (raw.indexOf('-') > -1);
    // A sign anywhere in the input counts. The sign characters themselves are stripped by the next
    // line.
    boolean positive = (raw.indexOf('+') > -1);

    String n = Numbers.rescale(Str.remove(raw, "+-, \r\n\t"), rt.scale(), '.', true);
    int dot = n.indexOf('.');

    // Any digits after '.' that remain after rescaling are dropped.
    if (dot != -1)
    {
    // We should never get a decimal here so ignore silently if no dialect.

      if (dialect != null)
        dialect.getEDI().warning(75, context, raw);

      n = n.substring(0, dot);
    }

  // an unsigned field must not carry a sign

    if (!grt.getSigned() && (negative || positive) && dialect != null)
      dialect.getEDI().error(173, context, raw);

    // check the encoding if we have a translation dialect

    String encoding = dialect == null? null : dialect.getEDI().getAdapterParam("encoding");
    boolean ebcdic = AdapterHelpers.isEmpty(encoding)? false : EBCDIC.isEncodingEBCDIC(encoding);

    // Default for EBCDIC is x'F', default for ASCII is 0x03.

    int zonedGuess = (ebcdic? 0x0F : 0x03);
    // Only the low nybble of the zone setting is used. It becomes the high nybble, so the ASCII
    // default 0x30 turns digit 5 into 0x35, and the EBCDIC default turns it into 0xF5.
    int zoned = (grt.getZonedNybble() == (char)-1? zonedGuess : (int)grt.getZonedNybble()) & 0x0F;

    zoned <<= 4;

    // set defaults

    int plus = zoned|((grt.getPositive() == (char)-1 ? 0x0c : (int)grt.getPositive()) & 0x0F);
    int minus = zoned|((grt.getNegative() == (char)-1 ? 0x0d : (int)grt.getNegative()) & 0x0F);
    int unsign = zoned|((grt.getUnSign() == (char)-1 ? 0x0e : (int)grt.getUnSign()) & 0x0F);

    if (grt.getSigned())
      sb.append(negative ? (char)minus : (char)plus);
    else
    if (grt.getUnSign() != (char)-1)
      sb.append((char)unsign);

    // Walking backward and inserting at the front keeps digit order and leaves the sign last. In
    // ASCII, "-12" becomes 0x31 0x32 0x3D.
    for(int i=n.length()-1; i>=0; --i)
      if (n.charAt(i) >= '0' && n.charAt(i) <= '9')
      {
        sb.insert(0, (char)((n.charAt(i) - '0') | zoned));
      }

  // handle padding

    char lpad = (char)zoned;    // pad with zoned 0

    if (grt.getLeftPadCharacters() != null && grt.getLeftPadCharacters().length() > 0)
      lpad = grt.getLeftPadCharacters().charAt(0);

    // Left-pads to the minimum with a zoned zero unless a left-pad character is configured.
    if (rt.minimum() > 0)
    {
      while (sb.length() < rt.minimum())
        sb.insert(0, lpad);
    }

    String cooked = sb.toString();

    // If the size check fails, a field of pad characters only, at the minimum length, is returned.
    if (!validateCookedSize(dialect, rt, context, cooked))
      return (Str.fill(lpad, rt.minimum()));

    return (cooked);
  }

    /** Convert the EDI encoded raw string to an XML encoded one (first element). */

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    StrBuilder sb = new StrBuilder();

    boolean negative = false;

    // get sign value
    if (grt.getSigned())
    {
      // we only get zoned chars - so we only care about the nybble

      int c = raw.charAt(raw.length()-1) & 0x0F;

      negative = grt.getNegative() == (char)-1 ? (c == 0x0b || c == 0x0d) : (grt.getNegative() & 0x0F) == c;
    }

    // When signed, or unsigned with a configured unsign character, the trailing sign character is
    // skipped. Each digit is its low nybble plus '0'.
    for (int i = raw.length()-(grt.getSigned() || grt.getUnSign() != (char)-1 ? 2 : 1); i >= 0; --i)
      sb.insert(0, (char)((raw.charAt(i) & 0xF) + '0'));

    // don't want leading zeros, except the last one.

    while (sb.length() > 1 && sb.charAt(0) == '0')
      sb.deleteCharAt(0);

    // A negative zero is not written as "-0". The bytes 0x31 0x32 0x3D give "-12".
    if (negative && (sb.charAt(0) != '0' || sb.length() > 1))
      sb.insert(0, '-');

    return (new String[] {Numbers.rescale(sb.toString(), -rt.scale(), '.', true), null});
  }
}
