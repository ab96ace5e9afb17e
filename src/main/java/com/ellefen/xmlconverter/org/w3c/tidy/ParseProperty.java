package com.ellefen.xmlconverter.org.w3c.tidy;

/**
 * Indicate how to parse a configuration property value.
 *
 */
public interface ParseProperty
{
 
    /**
     * Parse a property value in a <code>Configuration</code> object
     * @param field the name of the configuration setting
     * @param line the string representation to parse
     * @param c the <code>Configuration</code> on which to set the 
     *  property
     * @return the parsed value
     */
    Object parse(String field,
                 String line,
                 Configuration c);

    /**
     * Returns the type of this property.
     * @return the property type
     */
    String getType();

    /**
     * For ConfigList, return the list of possible values as a <code>String</code>.
     * Return <code>null</code> in other cases.
     * @return a <code>String</code> representing the possible available
     * values for this property, each separated by a space character or
     * <code>null</code> for every other cases.
     */
    String getOptionValues();

    /**
     * Returns the enroll value
     * @param field The field name
     * @param value The enrolled value
     * @param configuration the <code>Configuration</code> object to
     *  get the value from
     * 
     * @return the enroll value
     */
    String getFriendlyName(String field,
                           Object value,
                           Configuration configuration);
}
