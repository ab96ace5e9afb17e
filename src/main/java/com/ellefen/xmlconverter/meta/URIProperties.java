package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered map of URI properties; iteration and toString follow insertion order, and put rejects
 * null values.
 */
public class URIProperties extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = -5626965196950523352L;

	/**
	 * Converts a string in a form like <i>protocol:name1=value1:name2=value2</i>
	 * into a list of properties, where protocol can be null or empty string<br/>
	 * <br/>
	 * All %-encoded bytes are presumed to be UTF-8 bytes and converted back to
	 * a Unicode character.<br/>
	 * <br/>
	 * A ':' that is not followed by a new name=value pair is appended, together
	 * with the text after it, to the previous value.
	 *
	 * @param str
	 *            a URI string like <i>protocol:name1=value1:name2=value2</i>
	 */
	public void loadFromURIString(String str)
	{
		if (str == null)
			return;

		// The prefix "converter:" is 10 characters long, so dropping it leaves the rest to parse.
		if (str.startsWith("converter:"))
			str = str.substring(10);

		if (AdapterHelpers.isEmpty(str))
			return;

		int len = 0;
		// Three bytes per input char is enough, since a %XX triple shrinks to one byte and other
		// chars take at most three UTF-8 bytes each (a surrogate pair takes four for two chars).
		byte[] buf = new byte[str.length() * 3];
		String left = "", previousLeft = null;
		int start = 0;
		String protocol = null;

		final int colon = str.indexOf(':');
		final int equal = str.indexOf('=');

		// A string with neither ':' nor '=' is a protocol alone, and the loop below then does
		// nothing.
		if (colon == -1 && equal == -1)
		{
			protocol = str;
			start = str.length();
		}
		else if (colon > -1 &&
		(equal == -1 || (equal > -1 && colon < equal))
		)
		{
			// A protocol exists only when a ':' comes before the first '='; "a=b:c=d" has none,
			// "edi:a=b" has "edi".
			protocol = str.substring(0, colon);
			start = colon + 1;
		}

		if (protocol != null)
			put("protocol",protocol);

		// Running one step past the end acts as a closing ':' so the last pair gets stored.
		for (int i=start; i <= str.length(); i++) {
			// Chars below 0x80 are kept as one byte; other chars are stored as their UTF-8 bytes
			// so the UTF-8 decode restores them.
			final char ch = (i == str.length() ? ':' : str.charAt(i));
			if (ch >= 0x80) {
				int end = (Character.isHighSurrogate(ch) && i + 1 < str.length()) ? i + 2 : i + 1;
				byte[] enc = str.substring(i, end).getBytes(Charset.forName("UTF-8"));
				System.arraycopy(enc, 0, buf, len, enc.length);
				len += enc.length;
				i = end - 1;
				continue;
			}
			byte one = (byte)ch;

			if (one == '=') {
				// OK, so we are setting left
				left = getStringFromByteArray(buf, 0, len);

				// now clear length
				len = 0;
				// A new name starts, so a later bare ':' segment appends to this pair and not to
				// the earlier one.
				previousLeft = null;
			} else if (one == ':') {
				// OK, time to set the last right to a property

				String value = getStringFromByteArray(buf, 0, len);

				// if we didn't get a left, then it could be host=right part 
				if (left.length() == 0)
				{
					// Empty segments such as "::" are skipped without touching the previous value.
					if (len == 0)
						continue;

					// append to last value if present
					if (previousLeft != null)
					{
						// "a=x:y" gives a="x:y"; text after a ':' without '=' is joined back onto
						// the last value.
						String currentVal = get(previousLeft);
						if (currentVal != null)
							value = currentVal + ":" + value;
						put(previousLeft, value);
					}
				} else {
					put(left,value);
					previousLeft = left;
				}

				// now clear length
				len = 0;
				// Left is reset so a following segment without '=' counts as a continuation, not a
				// new value for this name.
				left = "";
			} else { 
				// A '%' in the last two positions lacks two hex digits and is kept literally.
				if (!(one != '%' || i >= str.length()-2)
				) // not an end position? 
				{
					int hi = AdapterHelpers.isHexChar(str.charAt(i+1));
					if (hi != -1)
					{
						int lo = AdapterHelpers.isHexChar(str.charAt(i+2));
						if (lo != -1) {
							// "%C3%A9" yields bytes 0xC3 0xA9, which the UTF-8 decode turns into
							// one character.
							one = (byte)( (hi << 4) | lo );
							// Skips the two hex digits; the loop increment moves past the '%'.
							i += 2;
						}
					}
				}

				buf[len++] = one;
			}			
		}
	}

	/**
	 * Formats this list of properties as a URI.
	 *
	 * @return the properties in a URI form.
	 */
	public String toString() {
		StrBuilder sb = new StrBuilder();
		String protocol = get("protocol");
		if (protocol != null)
			sb.append(protocol);

		// Entries are emitted in insertion order, so a parsed string round-trips in its original
		// pair order.
		for (Map.Entry<String, String> entry : entrySet())
		{
			if ("protocol".equals(entry.getKey())) // protocol was appended first
				continue;

			sb.append(':').append(entry.getKey()).append('=');
			// Both escape paths behave the same, so "user" values are escaped like any other.
			if (entry.getKey().equalsIgnoreCase("user"))
				sb.append(escapeExceptColon(entry.getValue()));
			else
				sb.append(escape(entry.getValue()));
		}

		return sb.toString();
	}

	/**
	 * Sets a property.
	 *
	 * @param key
	 * @param val
	 * @return the previous value, or null
	 */
	public String setProperty(String key, String val) {
		return put(key, val);
	}

	/**
	 * Gets a property.
	 *
	 * @param key
	 * @return the property, or null
	 */
	public String getProperty(String key)
	{
		return get(key);
	}

	/**
	 * Gets a property.
	 *
	 * @param key
	 * @param defaultVal
	 * @return the property, or defaultVal if it is not set
	 */
	public String getProperty(String key, String defaultVal)
	{
		String ret = get(key);
		if (ret == null)
			return defaultVal;
		return ret;
	}

	/**
	 * Null values are refused so get returning null always means the key is absent.
	 */
	@Override
	/**
	 * Rejects null values.
	 */
	public String put(String key, String val) {
		if (val == null)
			throw new NullPointerException();
		return super.put(key, val);
	}

	/**
	 * Escape any non-url-safe characters in the parameter
	 * @param val - the parameter value to escape
	 * @return the escaped parameter value
	 */
	private static String escape(String val)
	{
		return escapeImpl(val, false);
	}

	/**
	 * Escape any non-url-safe characters in the parameter
	 * @param val - the parameter value to escape
	 * @return the escaped parameter value
	 */
	private static String escapeExceptColon(String val)
	{
		return escapeImpl(val, true);
	}

	/**
	 * Escape any non-url-safe characters in the parameter
	 * @param val - the parameter value to escape
	 * @param colon - not used; ':' is always treated as url-safe
	 * @return the escaped parameter value
	 */
	private static String escapeImpl(String val, boolean colon)
	{
		StrBuilder sb = new StrBuilder();
		boolean changed = false;

		for (int i=0; i<val.length(); i++)
		{
			final char c = val.charAt(i);
			if (isUrlChar(c))
			{
				sb.append(c);
			} else {
				changed = true;
				// Escapes take the form backslash plus 4 hex digits, for example a space becomes a
				// backslash and 0020; this is not %-encoding, so loadFromURIString does not
				// reverse it.
				sb.append('\\'+Numbers.toString(c, 16, 4));
			}
		}

		if (changed)
			return sb.toString();
		// Returns the original string when nothing needed escaping, saving the copy.
		return val;
	}

	/**
	 * @param c
	 * @return true if the character is safe for urls, false otherwise
	 */
	private static boolean isUrlChar(char c)
	{
		// ':' '=' and '%' pass unescaped, so a value holding them is read back split or decoded
		// differently.
		return (c >= 'a' && c <= 'z')
		|| (c >= 'A' && c <= 'Z')
		|| (c >= '0' && c <= '9')
		|| ("-_.~".indexOf(c) > -1)
		|| ("!*'();:@&=+$,/?%#[]".indexOf(c) > -1)
		|| (c == '\\') // escape character
		; 
	}

	/**
	 * @param buf - the byte array that contains UTF-8 data
	 * @param offset - not used; reading always starts at index 0
	 * @param length - the length of data to read
	 * @return an "UTF-8" String containing the data supplied
	 */
	private static String getStringFromByteArray(byte[] buf, int offset, int length)
	{
		if (length == 0)
			return "";

		// Always reads from index 0; offset is ignored.
		final ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, length);
		Reader reader = null;
		try {
			reader = new InputStreamReader(bais, "UTF-8");
		} catch (UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}

		StrBuilder sb = new StrBuilder(length);
		try
		{
			while (true)
			{

				// Malformed UTF-8 bytes become replacement characters rather than an error.
				final int c = reader.read();
				if (c == -1)
					break;
				sb.append((char)c);
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Validates URIProperties against the input adapter. Reports problems through the converter's error method
	 * @param converter - input adapter, with an error method for reporting problems
	 * @param dialect - input dialect object
	 * @param validationType - not used
	 * @throws ConverterException 
	 */
	public void validate(AdapterBase converter, Dialect dialect, URIPropertyMap.PARAMETER_VALIDATION_TYPE validationType) throws ConverterException
	{
		// Only EDI adapters may pass a dialect.
		assert (converter instanceof EDI ||
				(!(converter instanceof EDI) && dialect == null));

		/*
		 * use normalized url name
		 */
		String protocol = URIPropertyMap.normalizeProtocol(converter.getUrlName());

		String dialectName = get("dialect");

		// Without an explicit "dialect" property, the EDI adapter's own dialect decides which
		// properties apply.
		if (dialectName == null && converter instanceof EDI) {
			EDI x = (EDI)converter;
			if (x.getDialect() != null)
				dialectName = x.getDialect().getName();
		}

		// pseudo dialects are validated as the generic dialect
		if (GENERIC.getPseudoDialect(dialectName) != null)
			dialectName = "GENERIC";

		Iterator<Map.Entry<String, String>> entries = entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry<String, String> e = entries.next();

			// omit-xml-declaration no longer required
			if (e.getKey().equals("omit-xml-declaration"))
				continue;

			// protocol already validated
			if (e.getKey().equals("protocol"))
				continue;

			URIProperty property = URIPropertyMap.getURIProperty(protocol, e.getKey());
			if (property == null) {
				// An unknown property is reported and skipped so every remaining entry is still
				// checked.
				converter.error(155, new URIPropertiesContext(e.getKey()), e.getKey(), protocol);
				continue;
			}

			// Empty statement: the property passes when no dialect is known, the property lists
			// none, or the dialect is in its comma list.
			if (dialectName == null ||
					AdapterHelpers.isEmpty(property.getDialects()) ||
					Str.lookup(property.getDialects(), dialectName, ',') >= 0
					);
			else
			{
				converter.error(156, new URIPropertiesContext(property), property.getName(), dialectName);
				continue;
			}

			String value = e.getValue();

			/*
			 * Special case for edi: long/group=yes and setup=yes/no are accepted
			 */
			if ("edi".equalsIgnoreCase(protocol) && value != null)
			{
				// Lowercased once so the EDI shortcuts and later checks ignore case.
				value = value.toLowerCase();
				if ((e.getKey().equals("long") && value.equals("yes"))
				|| (e.getKey().equals("group") && value.equals("yes"))
				|| (e.getKey().equals("setup") && (value.equals("yes") || value.equals("no"))))
					continue;
			}

			switch (property.getPropertyType()) {
			case BOOLEAN:
				if (!AdapterHelpers.isTrue(value) && !AdapterHelpers.isFalse(value) )
					converter.error(157, new URIPropertiesContext(property), value);
				break;
			case INTEGER:
				if (!AdapterHelpers.isNumber(value, true))
					converter.error(158, new URIPropertiesContext(property), value);
				break;
			case CHOICE:
				if (!AdapterHelpers.isEmpty(property.getChoices()))
					if (value != null)
						if (Str.lookup(property.getChoices().toLowerCase(), value.toLowerCase(), '|') < 0)
							converter.error(159, new URIPropertiesContext(property), value);
				break;
			default:
				break;
			}
		}
	}

	public static ConverterContext getURIPropertiesContext(String param)
	{
		return new URIProperties.URIPropertiesContext(param);
	}

	private static class URIPropertiesContext extends ConverterContext{
		private String m_param;
		private URIProperty m_prop;
		private String m_value;

		URIPropertiesContext(String param)
		{
			m_param = param;
		}

		URIPropertiesContext(URIProperty property)
		{
			m_prop = property;
		}

		public void formatErrorMessage(StrBuilder sb) {
			final String eol = System.getProperty("line.separator");
			if (m_param != null)
			{
				sb.append("  Parameter: \"").append(m_param).append('"').append(eol);
			}
			if (m_prop != null)
			{
				sb.append("  Parameter: \"").append(m_prop.getName()).append('"').append(eol);
				sb.append("  Description: ").append(Translate.format(m_prop.getLabel())).append(eol);
				sb.append("  Type: ").append(m_prop.getPropertyType().toString()).append(eol);

				if (m_prop.getPropertyType() == URIProperty.UriPropertyType.CHOICE && !AdapterHelpers.isEmpty(m_prop.getChoices()))
				{
					sb.append("  Allowed values:");
					// 17 starts the column count after the label; parts wrap once a line would
					// pass 78 columns.
					int w=17;
					String[] parts = Str.split(m_prop.getChoices(), '|');
					for (int i=0; i<parts.length; i++)
					{
						String s = (i == 0 ? " \"" : ", \"")+parts[i]+'"';
						if (w+s.length() > 78)
						{
							s = ","+eol+"    \""+parts[i]+'"';
							// Negative eol length so the count after adding s equals the width of
							// the new line only.
							w = -eol.length();
						}
						sb.append(s);
						w+=s.length();
					}
					sb.append(eol);
				}
				if (!AdapterHelpers.isEmpty(m_prop.getDialects()))
				{
					sb.append("  Dialect(s):");
					int w=17;
					String[] parts = Str.split(m_prop.getDialects(), ',');
					for (int i=0; i<parts.length; i++)
					{
						String s = (i == 0 ? " \"" : ", \"")+parts[i]+'"';
						if (w+s.length() > 78)
						{
							s = ","+eol+"    \""+parts[i]+'"';
							w = -eol.length();
						}
						sb.append(s);
						w+=s.length();
					}
					sb.append(eol);
				}

			}
			// m_value is never set by either constructor, so the default-value branch is the one
			// that prints.
			if (m_value != null)
			{
				sb.append("  Value: \"").append(m_value).append('"').append(eol);
			} else if (m_prop != null && !AdapterHelpers.isEmpty(m_prop.getDefaultValue()))
			{
				sb.append("  Default Value: \"").append(m_prop.getDefaultValue()).append('"').append(eol);
			}

		}
	}
}
