/*
 * Holds one URI parameter's definition, parsed from a string whose first '#' section has
 * '|'-separated fields: name, type, label, default, then choices. The third '#' section lists the
 * dialects the parameter applies to. Validation code reads the type, choices and dialects to check
 * values, and error messages use the label and default.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.Charset;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

public class URIProperty {
	private String m_name;
	private UriPropertyType m_type;
	private String m_stylusStudioType;
	private String m_default;
	private String m_choices;
	private String m_label;
	private String m_dialects;

	public enum UriPropertyType
	{
		STRING,
		CHOICE,
		INTEGER,
		BOOLEAN,
		CHARACTER,
		URL		
	}

	public URIProperty(String propDefinition, String protocol)
	{
		String[] split = Str.split(propDefinition, '#');
		String[] def = Str.split(split[0],'|');
		String choices;

		if (def[0].equals("chr"))
			choices = Charset.getUriParamChrChoices();
		else
		{
			StrBuilder sb = new StrBuilder();
			// Fields from index 4 on are the choices, rejoined with '|'; e.g.
			// "delim|choice|Delimiter|a|a|b|c" gives default "a" and choices "a|b|c".
			int i=4;
			while (i < def.length)
			{
				sb.append(def[i]);
				i++;
				if (i < def.length)
					sb.append('|');
			}
			choices = sb.toString();
		}

		// The label is def[2] and the default is def[3]. An empty dialect section becomes null.
		init(def[0], def[1], def[3], choices.toString(),def[2], protocol, 
				split[2].length() == 0 ? null : split[2]);
	}

	private void init(String name, String type, String deft, String choices, String label, String key,
			String dialects) {
		m_name = name.toLowerCase();
		m_stylusStudioType = type;
		// The type text is matched to the enum ignoring case, and unknown text falls back to
		// STRING. The raw text is kept for toStylusStudioString.
		for (UriPropertyType upt : UriPropertyType.values())
			if (type.equalsIgnoreCase(upt.toString()))
				m_type = upt;
		if (m_type == null)
			m_type = UriPropertyType.STRING;

		m_default = deft;
		m_choices = choices;
		m_label = label;

		// "*" or a missing list leaves m_dialects null, so the property fits every dialect.
		// Otherwise the list is uppercased.
		if (dialects != null && !"*".equals(dialects))
			m_dialects = dialects.toUpperCase();
	}

	public String getName() {
		return m_name;
	}

	public UriPropertyType getPropertyType()
	{
		return m_type;
	}

	public String getDefaultValue()
	{
		return m_default;
	}

	public String getChoices()
	{
		return m_choices;
	}

	public String getLabel()
	{
		return m_label;
	}

	public String getLabelTranslated()
	{
		return Translate.format(m_label);
	}

	public String getDialects()
	{
		return m_dialects;
	}

	public String toString() {
		StrBuilder sb = new StrBuilder();
		sb.append("UriProperty: ").append(getName());
		sb.append(" type: ").append(getPropertyType().toString().toLowerCase());
		sb.append(" default: ").append(getDefaultValue());
		sb.append(" choices: ").append(getChoices());
		sb.append(" label: ").append(Translate.format(getLabel()));
		return sb.toString();
	}

	/**
	 * Writes name|type|label|default, and adds |choices only when choices are non-empty.
	 */
	void toStylusStudioString(StrBuilder ret) {
		ret.append(getName()).append('|');
		ret.append(m_stylusStudioType).append('|');
		ret.append(Translate.format(getLabel())).append('|');
		ret.append(getDefaultValue());
		if (!AdapterHelpers.isEmpty(getChoices()))
			ret.append('|').append(getChoices());
	}
}
