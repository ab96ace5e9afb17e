/*
 * Holds a fixed, name-sorted table of URI property definitions and builds URIProperty objects from
 * it on demand, for a whole protocol, for a dialect within a protocol, or for one named property.
 * Each definition string has three '#'-separated fields: the property text handed to URIProperty,
 * a comma list of protocols and a comma list of dialects, where '*' matches any. Protocol and
 * dialect names are normalized before matching. Each result is cached in a synchronized static
 * map, so a later call with the same key returns the same object or array.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class URIPropertyMap
{
    public static enum PARAMETER_VALIDATION_TYPE
    {
        TO_XML, FROM_XML, XSD, XQUERY, XHTML, SAMPLE, MODEL
    }

    /**
     * Entries stay in ascending order of the name before the first '|', because getURIProperty
     * stops scanning at the first greater name. A name may repeat with different protocol lists,
     * as collapse and sep do for csv and tab. The dialect entry's choices are filled in from the
     * EDI protocol's dialect names while this array is being initialized.
     */
    private static final String[] s_propDefinitions =
    {
        "auto|choice|edi.auto|both|both|toXML|fromXML|never#edi#*",
        "base|integer|binary.base|16|2|36#binary#*",
        "bom|boolean|edi.bom|no#edi#*",

        "cent|integer|edi.cent|80|0|99#edi#*",
        "cexpand|choice|edi.cexpand|yes|yes|no|override#edi#hl7",
        "chr|choice|edi.chr||#edi#*",
        "clean|choice|edi.clean|both|both|toXML|fromXML|never#edi#*",
        "collapse|boolean|csv.collapse|no#csv#*",
        "collapse|boolean|csv.collapse|yes#tab#*",
        "component|string|edi.component|#edi#*",
        "compress|choice|edi.compress|none|none|rle#edi#al3",
        "continued|string|edi.continued|#edi#*",
        "count|choice|edi.count|yes|yes|no|multi#edi#*",
        "data|choice|edi.data|none|none|minimal|random#edi#*",
        "decimal|string|edi.decimal|#edi#*",
        "decname|string|edi.decname|5SNG#edi#al3",
        "decode|choice|edi.decode|comment|no|comment|attribute|text#edi#*",
        "definition url|url|edi.definitionurl|#converttoxml#*",
        "deleted|boolean|dbase.deleted|no#dbaseii,dbaseiii,dbaseiiiplus,dbaseiv,dbasev#*",
        "delimiter|string|edi.delimiter|#edi#generic",
        "dialect|choice|edi.dialect|||"+getDialectsForUriMap('|')+"#edi#",
        "doc|boolean|edi.doc|yes#edi#*",
        "double|boolean|csv.double|no#csv,tab#*",

        "element|string|edi.element|#edi#*",
        "elementclass|string|edi.elementclass|#dod#*",
        "emit|choice|edi.emit|none|none|segments|elements#edi#*",
        "empty|choice|edi.empty|auto|auto|empty|quotes#edi#hl7",
        "encoding|name|fs.base!11|ISO-8859-1#javaprops#*",
        "encoding|name|fs.base!11|Windows-1252#csv,tab,winini#*",
        "encoding|name|fs.base!11|cp850#dif,rtf,sdi,sylk#*",
        "encoding|name|fs.base!11|utf-8#base64,binary,dbaseii,dbaseiii,dbaseiiiplus,dbaseiv,dbasev,dod,dotd,edi,html,line,pyx,swift,winwrite#*",
        "eol|string|edi.eol|yes#edi#*",
        "errors|boolean|html.errors|yes#html#*",
        "escape|character|csv.escape|\\#csv,tab#*",
        "escape|choice|line.escape||java#line#*",

        "field|boolean|edi.field|yes#edi#*",
        "first|boolean|csv.first|no#csv,tab#*",
        "following|string|edi.following|#edi#*",

        "ge|string|edi.ge|#edi#generic",
        "group|choice|edi.group|no|no|always#edi#*",
        "gs|string|edi.gs|#edi#generic",

        "hexpand|boolean|edi.hexpand|no#edi#hl7",
        "hipaa|choice|edi.hipaa|no|yes|no|loop#edi#*",

        "ie|string|edi.ie|#edi#generic",
        "ignore|string|edi.ignore|#dod,edi,swift#*",
        "indent|choice|edi.indent|||yes|no#dod,edi,swift#*",
        "indent|integer|json.indent|4|0|8#json#*",
        "inter|boolean|edi.inter|no#edi#*",
        "intra|boolean|edi.intra|no#edi#*",
        "invalid|string|edi.invalid|#edi#*",
        "is|string|edi.is|#edi#generic,al3",
        "iso|boolean|edi.iso|no#edi#*",

        "ldate|choice|edi.ldate|header|header|current|error|pass#edi#hl7",
        "leading|boolean|edi.leading|no#edi#*",
        "len|boolean|base64.len|no#base64#*",
        "len|boolean|edi.len|no#edi#*",
        "limit|string|csv.limit|#csv,tab#*",
        "line|name|line.line|line#line#*",
        "long|choice|edi.long|no|no|elements|segments|all#edi#*",
        "loop-prefix|boolean|edi.loopprefix|no#edi#*",
        "loopnames|boolean|edi.loopnames|no#edi#*",

        "match|boolean|edi.match|no#edi#al3",
        "me|string|edi.me|#edi#generic",
        "message|string|edi.message||#edi,swift#*",
        "ms|string|edi.ms|#edi#generic",
        "multiline|boolean|csv.multiline|yes#csv,tab#*",

        "newline|choice|fs.base!10|crlf|cr|lf|unix|crlf|dos|lfcr|nel|null|lsep|psep|wpsm|platform#base64,binary,csv,dbaseii,dbaseiii,dbaseiiiplus,dbaseiv,dbasev,dif,dotd,edi,html,javaprops,json,line,pyx,rtf,sdi,sylk,tab,winini,winwrite#*",
        "noautofill|string|edi.noautofill||#edi#*",
        "nochange|choice|edi.nochange|single|single|fill#edi#al3",
        "number|boolean|csv.number|no#csv,tab#*",
        "numpad|character|edi.numpad| #edi#al3,eancom,edifact,edigas,generic,iata,ncpdp",

        "opt|boolean|edi.opt|no#edi#*",

        "prefix|name|edi.prefix|#dod,edi,swift#*",
        "quotes|character|csv.quotes|\"\'#csv,tab#*",

        "release|string|edi.release|#edi#*",
        "reorder|choice|edi.reorder|as-is|as-is|sort|nest#edi#al3",
        "repeat|string|edi.repeat|#edi#*",
        "root|name|csv.root|table#csv,tab#*",
        "root|name|line.root|root#line#*",
        "row|name|csv.row|row#csv,tab#*",
        "rtrim|choice|edi.rtrim|no|yes|no|always|pad1|pad2|pad3#edi#*",

        "seg|boolean|edi.seg|yes#edi#*",
        "segment|string|edi.segment|#edi#*",
        "sep|character|csv.sep|,#csv#*",
        "sep|character|csv.sep|TAB#tab#*",
        "setup|choice|edi.setup|default|default|both|toXML|fromXML|never#edi#edifact,edigas,ncpdp,iata,eancom,generic",
        "sign|boolean|edi.sign|no#edi#al3",
        "space|string|binary.space|#binary#*",
        "strict|boolean|edi.strict|no#edi#*",
        "strip|boolean|edi.strip|no#edi#*",
        "syntax|integer|edi.syntax|4|1|4#edi#edifact,edigas,ncpdp,iata,eancom",

        "ta1|choice|edi.ta1|auto|auto|yes|no#edi#x12,hipaa",
        "tbl|boolean|edi.tbl|no#edi#*",
        "terminate|string|edi.terminate|#edi#*",
        "tertiary|string|edi.tertiary|#edi#hl7",
        "toobig|integer|edi.toobig||10|32766#edi#*",
        "typ|boolean|edi.typ|yes#edi#*",
        "unbounded|string|edi.unbounded|unbounded#edi#*",
        "uri|string|edi.uri|#dod,edi,swift#*",
        "user|url|edi.user|#edi,swift#*",

        "val|boolean|edi.val|yes#dod,edi,swift#*",
        "value|choice|edi.value|text|text|attribute#edi#*",
        "version|string|edi.version||#edi,swift#*",

        "warnings|boolean|html.warnings|no#html#*",
        "word2000|boolean|html.word2000|no#html#*",
        "wrap|boolean|binary.wrap|yes#binary#*",

        "xr|choice|edi.xr|997|997|999#edi#hipaa,x12",

        "zz|choice|edi.zz|none|none|move|delete|all#edi#*"
    };

    /**
     * Holds each definition's name at the same index as its definition, so getURIProperty can
     * compare names without splitting whole definition strings.
     */
    public static final String[] s_propNames = new String[s_propDefinitions.length];
    // a static initializer, like the one for the array above, must appear after the
    // initialization of the variable on which it depends

    static {
        for (int i = 0; i < s_propNames.length; i++)
            s_propNames[i] = s_propDefinitions[i].substring(0, s_propDefinitions[i].indexOf('|'));
    }
    /**
     * Cache for getURIProperty, keyed by the normalized protocol followed directly by the
     * lowercased name, so csv and sep give csvsep; lookups that find nothing are not stored.
     */
    public static Map<String, URIProperty> s_uriProperties = Collections.synchronizedMap(new HashMap<String, URIProperty>());
    /**
     * Cache of per-protocol arrays; the cached array itself is handed to every caller, so changing
     * its elements changes later results.
     */
    public static Map<String, URIProperty[]> s_protocolProperties = Collections.synchronizedMap(new HashMap<String, URIProperty[]>());
    /**
     * Cache of per-dialect arrays, keyed by the lowercased dialect name alone.
     */
    public static Map<String, URIProperty[]> s_dialectProperties = Collections.synchronizedMap(new HashMap<String, URIProperty[]>());

    /**
     * Lowercases the name and drops every underscore and hyphen, then folds htmltidy into html.
     * For example, HTML_Tidy becomes htmltidy and then html, and dBase-IV becomes dbaseiv, which
     * matches the spellings in the table.
     */
    static String normalizeProtocol(String protocol)
    {
        protocol = protocol.toLowerCase().replaceAll("_", "").replaceAll("-", "");
        if (protocol.equals("htmltidy"))
            protocol = "html";
        return protocol;
    }

    /**
     * Finds the protocol named EDI, ignoring case; the loop does not break, so the last match is
     * kept. It joins that protocol's dialect names with sep and gives an empty string when there
     * is no EDI protocol. It runs during static initialization of s_propDefinitions, so Protocol
     * metadata must already be loadable at that point.
     */
    private static String getDialectsForUriMap(char sep)
    {
        Protocol edi = null;
        for (Protocol item : Protocol.getProtocols())
            if (item.getName().equalsIgnoreCase("EDI"))
                edi = item;
        if (edi == null)
            return "";
        StrBuilder sb = new StrBuilder();
        for (Dialect item : edi.getDialects())
        {
            if (sb.length() > 0)
                sb.append(sep);
            sb.append(item.getName());
        }
        return sb.toString();
    }

    static String normalizeDialect(String dialect)
    {
        return dialect.toLowerCase();
    }

    /**
     * Joins each property's own text form with newlines, with none after the last; a protocol with
     * no properties yields an empty string.
     */
    public static String getProtocolURIPropertiesString(String protocol)
    {
        URIProperty[] props = getProtocolURIProperties(protocol);
        StrBuilder ret = new StrBuilder();
        for (int i = 0; i < props.length;)
        {
            props[i].toStylusStudioString(ret);
            i++;
            if (i < props.length)
                ret.append('\n');
        }
        return ret.toString();
    }

    /**
     * On a cache miss, scans every definition in table order and keeps those whose protocol list
     * contains the normalized protocol. Concurrent first calls can each build an array, and the
     * last put replaces the earlier one.
     */
    public static URIProperty[] getProtocolURIProperties(String protocol)
    {
        protocol = normalizeProtocol(protocol);
        if (s_protocolProperties.containsKey(protocol))
            return s_protocolProperties.get(protocol);
        Vector<URIProperty> properties = new Vector<URIProperty>(s_propDefinitions.length);
        for (int i = 0; i < s_propDefinitions.length; i++)
        {
            if (containsProtocol(s_propDefinitions[i], protocol))
                properties.add(new URIProperty(s_propDefinitions[i], protocol));
        }
        URIProperty[] ret = properties.toArray(new URIProperty[0]);
        s_protocolProperties.put(protocol, ret);
        return ret;
    }

    /**
     * Checks the dialect cache before normalizing the protocol, so a cached dialect returns
     * without any protocol test. A definition qualifies only when both its protocol list and its
     * dialect list match; for example, syntax qualifies for edi with edifact but not with hl7.
     * Each URIProperty is built with the dialect rather than the protocol.
     */
    public static URIProperty[] getDialectURIProperties(String protocol, String dialect)
    {
        dialect = normalizeDialect(dialect);
        if (s_dialectProperties.containsKey(dialect))
            return s_dialectProperties.get(dialect);
        protocol = normalizeProtocol(protocol);
        Vector<URIProperty> properties = new Vector<URIProperty>(s_propDefinitions.length);
        for (int i = 0; i < s_propDefinitions.length; i++)
        {
            if (containsProtocol(s_propDefinitions[i], protocol) && containsDialect(s_propDefinitions[i], dialect))
                properties.add(new URIProperty(s_propDefinitions[i], dialect));
        }
        URIProperty[] ret = properties.toArray(new URIProperty[0]);
        s_dialectProperties.put(dialect, ret);
        return ret;
    }

    /**
     * Scans the sorted names until one sorts after propName. Because of the break, compare >= 0
     * can hold only for equal names, and the first equal entry whose protocol list covers the
     * protocol is built and cached. For instance, collapse with tab skips the csv-only entry and
     * returns the tab one; a name absent for the protocol returns null.
     */
    public static URIProperty getURIProperty(String protocol, String propName)
    {
        propName = propName.toLowerCase();
        protocol = normalizeProtocol(protocol);
        String key = protocol + propName;
        URIProperty prop = s_uriProperties.get(key);
        if (prop != null)
            return prop;
        for (int i = 0; i < s_propNames.length; i++)
        {
            int compare = s_propNames[i].compareTo(propName);
            if (compare > 0)
                break;
            if (compare >= 0 && containsProtocol(s_propDefinitions[i], protocol))
            {
                URIProperty ret = new URIProperty(s_propDefinitions[i], protocol);
                s_uriProperties.put(key, ret);
                return ret;
            }
        }
        return null;
    }

    /**
     * The second '#' field is the protocol list; '*' accepts any protocol, and otherwise a
     * non-negative result from Str.lookup over the comma-separated names counts as a match.
     */
    private static boolean containsProtocol(String propDefinition, String protocol)
    {
        String protocols = Str.split(propDefinition, '#')[1];
        if (protocols.equals("*"))
            return true;
        if (Str.lookup(protocols, protocol, ',') >= 0)
            return true;
        return false;
    }

    /**
     * Applies the same test as containsProtocol to the third '#' field, which lists dialects.
     */
    private static boolean containsDialect(String propDefinition, String dialect)
    {
        String dialects = Str.split(propDefinition, '#')[2];
        if (dialects.equals("*"))
            return true;
        if (Str.lookup(dialects, dialect, ',') >= 0)
            return true;
        return false;
    }
}
