package com.ellefen.xmlconverter.sefeditor;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.ellefen.xmlconverter.adapter.edi.edifact.EANCOM;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.x12.HIPAA;
import com.ellefen.xmlconverter.adapter.edi.x12.HipaaVersion;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.SortableMap;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

/**
 * This is a class to cache the schema definitions for use by the PDS
 * server.
 *
 * This class is not thread safe and requires the caller to do
 * appropriate synchronization.
 * <p>
 * Usage: create a PDSCache for a given specific dialect-version
 * object and then call methods on it to get more information about
 * messages that it contains.
 */
public class PDSCache {
    private Dialect m_dialect;
    private boolean m_segmentsLoaded;
    private boolean m_elementsLoaded;
    private boolean m_compositesLoaded;
    private Bag m_tableNames;
    private static final int COMPOSITES_ONLY = 1;
    private static final int ATOMICS_ONLY = 2;
    private static final int ALL_ITEMS = 3;

    /**
     * Basic constructor.
     *
     * @param dialect The Dialect to run against.
     * @param version The version of the dialect to use.
     */
    public PDSCache(Dialect dialect, String version) throws Exception {
        // The GENERIC pseudo-dialect must be set before the version info is created. The version
        // info must exist before loadDictionary and the TT table lookup read it.
        m_dialect = dialect;
        if(dialect instanceof GENERIC)
            ((GENERIC)dialect).setPseudoDialect(version);
        dialect.setVersionInfo(dialect.createSchemaGenVersionInfo(version, null, null));
        dialect.loadDictionary(null);
        // m_tableNames may be null; getCachedCodeListIDs then relies only on entry descriptions.
        m_tableNames = m_dialect.getResource(m_dialect.getCode() + "TT", dialect.getVersionInfo().getTTTableVersion(), null, false);
        if(m_dialect instanceof EANCOM) {
            ((EANCOM)m_dialect).setVersion(version);
        }
    }

    /**
     * Allow the caller to set the HIPAAL flag.
     */
    public void setHIPAALoops() {
        HipaaVersion versInfo = (HipaaVersion)m_dialect.getVersionInfo();
        versInfo.setHipaaType("HIPAAl");
    }

    /**
     * Return the dialects name as used in the Metadata API dialect files.
     */
    public static String getDialects() throws Exception {
        return AdapterMap.getMetaDataAPIDialectNames();
    }

    /**
     * Return the dialects name in SEF.
     */
    public static String getSEFDialects() throws Exception {
        return AdapterMap.getSEFDialectNames();
    }

    /**
     * Return the supported versions for a given dialect.
     */
    public static String getVersions(String dialect) throws Exception {
        return AdapterMap.getDialectInstance(dialect).getVersions();
    }

    /**
     * Return a text representation of the supported messages
     * for a dialect.
     *
     * @param dialect The dialect code.
     * @param version The version to use. (Not a code.)
     * @param sefUrl The URL of the sef file of the extensions if they exist. If this is null, do not use it.
     * @return The messages, separated by newlines and in the form: [version]=[id]=[name].
     */
    public static String getMessages(String dialect, String version, String sefUrl) throws ConverterException {
        String messages;
        Bag sefMessages;
        try {
            messages = AdapterMap.getDialectInstance(dialect).getMessages(version);
            // Without a SEF URL, or when the extender yields no messages, the dialect's text is
            // returned unchanged.
            if(sefUrl == null)
                return messages;
            sefMessages = Extender.createExtender(new StreamSource(sefUrl)).getMessages();
            if(sefMessages == null)
                return messages;
        } catch(Exception e) {
            throw ConverterException.WrapAsConverterException(e);
        }
        // Each dialect line is version=id=name, so pair[1] is the id and pair[2] the name. SEF
        // messages added with putAll replace dialect ones with the same id. Every output line gets
        // the caller's version and ends in '\n'.
        SortableMap<String, Object> merged = new SortableMap<String, Object>();
        String[] split = Str.split(messages, '\n');
        for(int i = 0; i < split.length; i++) {
            if(split[i].length() == 0) //bogus last item.
                continue;
            String[] pair = Str.split(split[i], '=');
            merged.put(pair[1], pair[2]);
        }
        merged.putAll(sefMessages);
        Iterator<Map.Entry<String,Object>> iter = merged.entrySet().iterator();
        StrBuilder ret = new StrBuilder();
        while(iter.hasNext()) {
            Map.Entry<String,Object> entry = iter.next();
            ret.append(version).append('=');
            ret.append(entry.getKey()).append('=');
            ret.append((String)entry.getValue()).append('\n');
        }
        return ret.toString();
    }

    /**
     * Factory method to create the PDSCache object for the user, who needs to
     * pass it to every call after.
     * @param dialect The dialect name.
     * @param version The version to use.
     * @return The PDSCache to use. */
    public static PDSCache createPDSCache(String dialect, String version) throws Exception {
        return new PDSCache(AdapterMap.getDialectInstance(dialect), version);
    }

    /**
     * Ask if a dialect has a fixed structure like EDIFACT or X12
     * that disallows new segments.
     */
    public boolean isStructureReadonly() {
        return m_dialect.isStructureReadonly();
    }

    /**
     * Ask if a dialect supports set characters. (X12.)
     */
    public boolean supportsSets() {
        return m_dialect.supportsSets();
    }

    /**
     * Get the transaction header or tag for this message. This is
     * like "ST" in X12 or "UNH" in EDIFACT.
     *
     * @param messageName The name of the message to use to generate the tag.
     * @return The tag header to use. */
    public String formatMessageTag(String messageName) {
        return m_dialect.formatMessageTag(messageName);
    }

    /**
     * Get the string name for a given step.
     *
     * @param segment The segment name.
     * @param pos The segment logical position.
     * @param sub The ensemble counter.
     * @return The composed name.
     */
    public String composeName(String segment, int pos, int sub, int tri) {
        return m_dialect.getDialectHelper().composeName(segment, pos, sub, tri);
    }

    /**
     * Convert a potentially encoded tag into a safe version for
     * putting in SEF. Returns the tag unchanged if decomposing fails.
     * <p>See JavaDoc on the Dialect API for more info.
     */
    public String decomposeTag(String tag) {
        try {
            return m_dialect.decomposeTag(tag);
        } catch(IOException ioe) {
            return tag;
        }
    }

    /**
     * The starting item name.
     * <p>See JavaDoc on the Dialect API for more info.
     */
    public String getMessageStartName() {
        return m_dialect.getMessageStartName();
    }

    /**
     * The end message name.
     * <p>See JavaDoc on the Dialect API for more info.
     */
    public String getMessageEndName() {
        return m_dialect.getMessageEndName();
    }

    /**
     * Return IDs for all registered data types.
     *
     * <p>See JavaDoc on the Dialect API for more info.
     */
    public String getDatatypes() {
        return m_dialect.getExternalTypes();
    }

    /**
     * Return IDs for all registered messages.
     *
     * <p>See JavaDoc on the Dialect API for more info.
     */
    public String getMessages() throws Exception {
        String vers = m_dialect.getVersionInfo().getExternalVersion();
        // HIPAA ids go through cleanHIPAA, and TRADACOMS uses its static lookup with the true
        // flag.
        if(m_dialect instanceof HIPAA)
            return cleanHIPAA(((HIPAA)m_dialect).getMessages(vers));
        if(m_dialect instanceof TRADACOMS)
            return TRADACOMS.getMessages(vers, true);
        return m_dialect.getMessages(vers);
    }

    /**
     * Removes the fourth character from 4-character 837 and 278 ids, so "837P" becomes "837".
     * Blank rows are dropped and rows are joined without a trailing newline.
     */
    private String cleanHIPAA(String hipaa) {
        String[] rows = Str.split(hipaa, '\n');
        StrBuilder sb = new StrBuilder(hipaa.length());
        for(int item = 0; item < rows.length; item++) {
            if(rows[item].length() == 0) //bogus last item.
                continue;
            // The limit of 3 keeps any '=' inside the description in columns[2].
            String[] columns = Str.split(rows[item], '=', 3);
            if(columns[1].length() == 4 && columns[1].startsWith("837"))
                columns[1] = columns[1].substring(0, 3);
            if(columns[1].length() == 4 && columns[1].startsWith("278"))
                columns[1] = columns[1].substring(0, 3);
            if(sb.length() > 0)
                sb.append('\n');
            sb.append(columns[0]);
            sb.append('=');
            sb.append(columns[1]);
            sb.append('=');
            sb.append(columns[2]);
        }
        // Equal length means no id was shortened and no blank row dropped, so the input is
        // returned as is.
        if (sb.length() == hipaa.length())
            return hipaa;
        return sb.toString();
    }

    /**
     * Return an actual message definition as a command stream.
     *
     * <p>See JavaDoc on the Dialect API for more info.
     */
    public String getMessageDefinition(String messageID, String uri, boolean deep) throws Exception {
        // Null when the dialect has no definition for messageID.
        MessageDefinition msg = m_dialect.getMessageDefinition(m_dialect.getVersionInfo(), messageID, deep);
        if(msg == null)
            return null;

        String msgName = m_dialect.lookupMessage(messageID);
        StrBuilder ret = msg.toSEFFormat(messageID, m_dialect);
        // The message text line is "messageID,0,name". The name is not escaped here, unlike
        // segment names.
        ret.append(".TEXT,SETS\n");
        ret.append(messageID);
        ret.append(",0,");
        ret.append(msgName);
        ret.append('\n');

        return ret.toString();
    }

    /**
     * Load the segments for PDS use only. DO NOT CALL outside of PDS assumptions.
     * @throws IOException Thrown by the Dialect. See the JavaDoc in the Dialect for more.
     */
    private void loadSegments() throws IOException {
        if(m_segmentsLoaded)
            return;
        m_dialect.loadSEFDictionary(m_dialect.getVersionInfo(), null);
        m_segmentsLoaded = true;
    }

    /**
     * Load the elements for PDS use only. DO NOT CALL outside of PDS assumptions.
     * @throws IOException Thrown by the Dialect. See the JavaDoc in the Dialect for more.
     */
    private void loadElements() throws IOException {
        if(m_elementsLoaded)
            return;
        m_dialect.loadSEFDictionary(m_dialect.getVersionInfo(), null);
        m_elementsLoaded = true;
    }

    private void loadComposites() throws IOException {
        if(m_compositesLoaded)
            return;
        m_dialect.loadSEFDictionary(m_dialect.getVersionInfo(), null);
        m_compositesLoaded = true;
    }

    /**
     * Get a list of all segments.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getSegments() throws IOException {
        loadSegments();
        return getCachedSegmentNames(m_dialect.getRepositoryConnection().getSegmentCache());
    }

    /**
     * Get the segment definition for PDS.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getSegmentDefinition(String segmentID, String uri, boolean deep) throws IOException {
        loadSegments();
        return convertSegmentIDToSEF(segmentID);
    }

    /**
     * Get the names of all composite items.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getCompositeItems() throws IOException {
        loadElements();
        // HL7 needs composites loaded too, because getCachedNames reads the composites cache for
        // it.
        if(m_dialect instanceof HL7)
            loadComposites();
        return getCachedNames(m_dialect, COMPOSITES_ONLY);
    }

    /**
     * Get the names of all atomic items.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getAtomicItems() throws IOException {
        loadElements();
        if(m_dialect instanceof HL7)
            loadComposites();
        return getCachedNames(m_dialect, ATOMICS_ONLY);
    }

    /**
     * Get the names of all items.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getAllItems() throws IOException {
        loadElements();
        if(m_dialect instanceof HL7)
            loadComposites();
        return getCachedNames(m_dialect, ALL_ITEMS);
    }

    /**
     * Get the SEF definition of a data item.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getDataDefinition(String id, String uri, boolean deep) throws IOException {
        loadElements();
        String entry = m_dialect.loadElements().getEntry(id);

        // Element lookups take priority. For HL7, the composites cache is consulted only when the
        // element cache has no entry.
        if(entry == null && m_dialect instanceof HL7) {
            //Could be a composite or a component of one.
            loadComposites();
            entry = m_dialect.loadComposites().getEntry(id);
            if(entry != null)
            	return expandHL7CompositeIDtoSEF(id, entry, deep).toString();
            else {
                // HL7 component ids look like "CE_2". The part before the last '_' is the
                // composite and the digits after it are the component. An underscore in first or
                // last position, or one not followed by a digit, is not treated as a component.
                int i = id.lastIndexOf('_');
                if(i > 0 && i < id.length() - 1 && Character.isDigit(id.charAt(i + 1))) {
                    entry = m_dialect.loadComposites().getComponent(id.substring(0, i), id.substring(i + 1));
                    if(entry != null)
                    	entry = entry.substring(1);
                }
            }
        }

        if(entry == null)
            return null;

        // A composite entry from the element cache makes sure composites are loaded first, because
        // the converters look composite definitions up.
        if(m_dialect.isComposite(entry)) {
            loadComposites();
            if(m_dialect instanceof HL7)
                return convertHL7CompositeIDtoSEF(id, entry, deep).toString();
            return convertCompositeIDToSEF(id, entry, deep).toString();
        }
        return convertAtomIDtoSEF(id, entry).toString();
    }

    /**
     * Get a list of all code lists.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getCodeLists() throws IOException {
        loadElements();
        HashMap<String, String> returnMap = new HashMap<String, String>();
        // Elements are scanned before composites, so when descriptions conflict, both feed the
        // same clearing rule in getCachedCodeListIDs.
        getCachedCodeListIDs(returnMap, m_dialect.loadElements());
        loadComposites();
        getCachedCodeListIDs(returnMap, m_dialect.loadComposites());
        return convertMapToNLSeparatedList(returnMap).toString();
    }

    /**
     * Get the document definition for a given code list.
     * <p> See JavaDoc on the Dialect API for more info.
     */
    public String getCodeListDefinition(String codeListID, String uri, boolean deep) throws IOException {
    		//Special case: for HL7 and TRADACOMS the * notation in the entry precedes the true codelist name.
            boolean h = m_dialect instanceof HL7 && codeListID.charAt(0) != 'H' && codeListID.charAt(0) != 'U';
            boolean t = m_dialect instanceof TRADACOMS && (codeListID.charAt(0) < '0' || codeListID.charAt(0) > '9');
            if(h || t) {
                loadElements();
                String entry = m_dialect.loadElements().getEntry(codeListID);
                if(entry == null)
                    return null;
                int commaIdx = entry.indexOf(',');
                int starIdx = entry.indexOf('*');
                // The id is replaced only when a '*' comes before the first comma. For example,
                // the entry "X*ABC,..." makes "ABC" the list to load.
                if(starIdx >= 0 && starIdx < commaIdx)
                    codeListID = entry.substring(starIdx + 1, commaIdx);
            }
            Bag bag = m_dialect.getDialectHelper().getTable(codeListID, m_dialect.getRepositoryConnection());
            return convertToSEFCodes(bag, codeListID).toString();
    }

    /**
     * Variations the starting name could be.
     */
    private static String[][] s_PDSVariations = {
            {"-A"},
            {"-R"},
            {"-UN"}
    };

    /**
     * Mask suffix expansions corresponding to s_PDSVariations.
     */
    private static String[] s_MaskSuffixes = {
    		"*1",
    		"*2",
    		"*3",
    };

    /**
     * Return the entry of the first variation of the key found from the list
     * of variations.
     * @param cache The cache to search for the variations.
     * @param key The starting key to use.
     * @return The text of the entry or null if none were found.
     */
    private String getFirstVariationEntry(Cache cache, String key) {
        for(int mask = 0; mask < s_PDSVariations.length; mask++) {
            for(int i = 0; i < s_PDSVariations[mask].length; i++) {
                String variationKey = key + s_PDSVariations[mask][i];
                String entry = cache.getLongName(variationKey);
                if(entry != null)
                    return entry;
            }
        }
        return null;
    }

    /**
     * Build a SEF segment definition given its ID.
     *
     * @param segmentID The ID of the segment to build the definition for.
     * @throws ConverterException
     */
    private String convertSegmentIDToSEF(String segmentID) throws ConverterException {
        String baseName = stripSuffix(segmentID);
        String name = m_dialect.lookupSegment(segmentID);
        StrBuilder ret = new StrBuilder();
        StrBuilder masks = new StrBuilder();

        ret.append(".SEGS\n");
        ret.append(baseName);
        ret.append('=');
        // Counted before any step is appended, because the trailing '~' fill needs the final width
        // up front.
        int totalStepCount = getTotalStepsRequiredForSegment(segmentID, name, baseName);
        int baseStepCount = 0;

        // With no base name the base steps are skipped. A name found on a variation below still
        // produces output.
        if(name != null) {
            int pos = 1;
            String step;
            while((step = m_dialect.getSegmentStep(segmentID, pos)) != null) {
                if(appendSegmentStep(ret, step, "["))
                	baseStepCount++;
                pos++;
            }
        }

        String val = m_dialect.getSegmentValidation(segmentID);
        if(val != null) {
            ret.append('+');
            ret.append(val.replaceAll(";", ""));
        }

        int commaCount = 0;
        // Variation steps go into the same segment definition as the base steps, inside "[~"
        // brackets. Their presence is marked per step in the mask string appended after the
        // definition.
        for(int mask = 0; mask < s_PDSVariations.length; mask++) {
            for(int i = 0; i < s_PDSVariations[mask].length; i++) {
                String variation = baseName + s_PDSVariations[mask][i];
                if(m_dialect.getSegmentStep(variation, 1) != null) {
                    if(name == null)
                        name = m_dialect.lookupSegment(variation); //Look it up the first time only.
                    while(commaCount < mask + 1) {
                        // Mask groups are comma-separated and each variation has its own slot:
                        // "-A" (mask 0) writes ",", "-R" (mask 1) writes ",.,", and "-UN" (mask 2)
                        // writes ",.,.,". Each skipped slot is filled with '.'.
                        masks.append(',');
                        commaCount++;
                        if(commaCount < mask + 1) //Only do this until we reach the last variation
                            masks.append('.');
                    }
                    // The mask has one position per visible step across base plus variation. Base
                    // steps are '~', steps the variation adds are '+', and '~' pads the rest up to
                    // totalStepCount. For example, 3 base steps, 2 added and a total of 5 give
                    // "~~~++".
                    masks.appendFill('~', baseStepCount);

                    int pos = 1;
                    String step;
                    while((step = m_dialect.getSegmentStep(variation, pos)) != null) {
                    	if(appendSegmentStep(ret, step, "[~")) {
                    		baseStepCount++;
                    		masks.append('+');
                    	}
                        pos++;
                    }
                    masks.appendFill('~', totalStepCount - baseStepCount);
                    // Only the first variation found, in -A, -R, -UN order, is emitted.
                    // getTotalStepsRequiredForSegment stops at the same point, so the counts
                    // agree.
                    break;
                }
            }
        }
        ret.append(masks);

        // Null when neither the base segment nor any variation has a name.
        if(name == null)
            return null;

        ret.append("\n.TEXT,SEGS\n");
        ret.append(segmentID);
        ret.append(",0,");
        ret.append(escapeForSEF(name));
        ret.append('\n');

        return ret.toString();
    }

    /**
     * Get the number of steps required for a segment for masks.
     * @throws ConverterException
     */
    int getTotalStepsRequiredForSegment(String segmentID, String name, String baseName)
        throws ConverterException {
        int stepCount = 0;
        {
            if(name != null) {
                int pos = 1;
                String step;
                while((step = m_dialect.getSegmentStep(segmentID, pos)) != null) {
                    Runtype rt = Runtype.parseStep(m_dialect, step);
                    if(rt.visibleToSEF())
                        stepCount++;
                    pos++;
                }
            }
        }
        for(int mask = 0; mask < s_PDSVariations.length; mask++) {
            for(int i = 0; i < s_PDSVariations[mask].length; i++) {
                String variation = baseName + s_PDSVariations[mask][i];
                if(m_dialect.getSegmentStep(variation, 1) != null) {
                    int pos = 1;
                    String step;
                    while((step = m_dialect.getSegmentStep(variation, pos)) != null) {
                        Runtype rt = Runtype.parseStep(m_dialect, step);
                        if(rt.visibleToSEF())
                            stepCount++;
                        pos++;
                    }
                    break;
                }
            }
        }
        return stepCount;
    }

    /**
     * Append a segment step to a text buffer.
     * @param ret The object to append to.
     * @param step The step data from the dialect.
     * @param openBracket The bracket that will surround the name.
     * @return True if a name was consumed. False if it was not.
     * @throws ConverterException
     */
    private boolean appendSegmentStep(StrBuilder ret, String step, String openBracket) throws ConverterException {
        // Cargo repeat markers become '{' and '}' around the steps they enclose. They return false
        // so they never count toward mask width.
        Runtype rt = Runtype.parseStep(m_dialect, step);
        if(rt instanceof CargoRuntype) {
			CargoRuntype crt = (CargoRuntype) rt;
			if (crt.isRepeatStart()) {
				ret.append('{');
				ret.append(crt.composeTag(""));
	        	// Writes "{tag", then ",M" if mandatory, then ",n" when the repeat is non-zero.
	        	// For example, mandatory with repeat 3 gives "{tag,M,3", and optional with repeat
	        	// 3 gives "{tag,,3".
	        	if(crt.getSefMandatory() || crt.repeat() != 0) {
	        		ret.append(',');
	        		if (crt.getSefMandatory())
	        			ret.append('M');
	        		if (crt.repeat() != 0)
	        			ret.append(',').append(crt.repeat());
	        	}
				return false;
			} else if (crt.isRepeatEnd()) {
				ret.append('}');
				return false;
			}
        }
        if(!rt.visibleToSEF())
            return false;
        String name = rt.code();
        ret.append(openBracket);
        ret.append(convertSuffixedNameToMaskedName(name));
        ret.append(rt.getSubsetForSEF());
        ret.append(generateModifiers(rt));
        ret.append(']');
        return true;
    }

    /**
     * Strip the suffix from the name. This is implicitly a PDS to SEF
     * conversion.
     *
     * @param name The name to chop off the PDS suffix from.
     * @return The name without the PDS suffix.
     */
    private static String stripSuffix(String name) {
        int idx;
        if((((idx = name.indexOf('*')) > 0) ||
            ((idx = name.indexOf('-')) > 0))){
            return name.substring(0, idx);
        }
        return name;
    }

    /**
     * Convert a name that may contain a PDS style suffix to a mask. This
     * is focused on the PDS to SEF conversion.
     *
     * @param name The name to check.
     * @return The new name with the suffix trimmed and expanded. Will not be null.
     */
    private String convertSuffixedNameToMaskedName(String name) {
    	// Only names with a '-' after the first character are rewritten. A PDS suffix becomes the
    	// matching s_MaskSuffixes entry, so "N1-R" becomes "N1*2".
    	int baseLen = name.indexOf('-');
        if(baseLen <= 0)
            return name;
    	for(int mask = 0; mask < s_PDSVariations.length; mask++) {
            for(int i = 0; i < s_PDSVariations[mask].length; i++) {
                if(name.endsWith(s_PDSVariations[mask][i]))
                	return name.substring(0, baseLen) + s_MaskSuffixes[mask];
            }
        }
    	return name;
    }

    /**
     * Escape NLs.
     *
     * @param name The name to escape.
     * @return The name with newlines turned to \r and \n to meet SEF requirements.
     */
    private String escapeForSEF(String name) {
        // Carriage returns and line feeds become the two-character sequences \r and \n, so one SEF
        // text line stays one line.
        if(name.indexOf('\r') >= 0 || name.indexOf('\n') >= 0)
            return name.replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n");
        return name;
    }

    /**
     * Escape a name to be SEF legal. Every character that is not an ASCII
     * letter or digit is encoded as a \\u escape. Use to put names into a
     * SEF parsable file only. Do NOT use for normal printing.
     *
     * @param name The name to escape.
     * @return The name with all special SEF chars encoded.
     */
	private String escapeForSEFParser(String name) {
    	int i = 0;
    	while(i < name.length()) {
    		char c = name.charAt(i);
    		if(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9') {
    			i++;
    			continue;
    		}
    		//Ooops. Time to encode unknown stuff from here forward.
            StrBuilder buf = new StrBuilder();
    		buf.append(name.substring(0, i));
    		while(i < name.length()) {
    			c = name.charAt(i++);
        		if(c >= 'A' && c <= 'Z') {
        			buf.append(c);
        			continue;
        		}
        		if(c >= 'a' && c <= 'z') {
        			buf.append(c);
        			continue;
        		}
        		if(c >= '0' && c <= '9') {
        			buf.append(c);
        			continue;
        		}
        		buf.append("\\u");
        		if(c <= 0xFF)
       				buf.append("00");
        		buf.appendHex(c);
    		}
    		return buf.toString();
    	}
    	return name;
    }


    /**
     * Get a list of all base segment names in a compiled, expanded list of the form
     * "[segment name]=[segment description]\n".
     *
     * This code will expand out segments with field suffixes. The conversion to
     * SEF format will expand the ~'s appropriately.
     *
     * @param cache The cache to read the segments from.
     * @return The segments. May be the empty string, but will not be null.
     */
    private String getCachedSegmentNames(Cache cache) {
        // A null cache yields the empty string.
        if(cache == null)
            return "";
        Set<String> segments = new HashSet<String>();
        Iterator<String> iter = cache.getIterator(false);
        StrBuilder ret = new StrBuilder();
        while(iter.hasNext()){
            String key = iter.next();
            // All suffixed forms collapse into one base name. For example, "N1-A" and "N1-R" both
            // list as "N1".
            int dash = key.indexOf('-');
            if(dash > 0)
                key = key.substring(0, dash);
            segments.add(key);
        }
        //Sort
        String[] array = segments.toArray(new String[0]);
        Arrays.sort(array);
        for(int i = 0; i < array.length; i++) {
            String key = array[i];
            String entry = cache.getLongName(key);
            // A base name with no entry of its own takes the long name of its first variation.
            // That can still be null.
            if(entry == null) {
                entry = getFirstVariationEntry(cache, key);
            }
            if(i > 0)
                ret.append('\n');
            ret.append(key);
            ret.append('=');
            ret.append(entry);
        }
        return ret.toString();
    }

    /**
     * Get the list of all composite or [atomic] element names.
     * Returns data in format [name id]=[description].
     *
     * @param dialect The dialect to get the names from.
     * @param filter If the result should contain composites or if it should contain
     *  basic items.
     * @return The result in the format above or the empty string if nothing is found.
     */
    private String getCachedNames(Dialect dialect, int filter)
        throws IOException {
        SortableMap<String, String> result = new SortableMap<String, String>();
        // For HL7, composite keys with a '.' are listed as components renamed with '_', and are
        // filtered by whether their own entry is composite. Keys without a dot are whole
        // composites, so they are skipped for ATOMICS_ONLY.
        if(dialect instanceof HL7) {
            //This allows HL7 to print *.1... *.2 data types as top level.
        	Cache cache = dialect.loadComposites();
            Iterator<String> iter = cache.getIterator(true);
            while(iter.hasNext()) {
                String key = iter.next();
                String entry = cache.getEntry(key);
                if(key.indexOf('.') > 0) {
                    if( (filter == COMPOSITES_ONLY && !dialect.isComposite(entry.substring(1))) ||
                        (filter == ATOMICS_ONLY && dialect.isComposite(entry.substring(1))) )
                        continue;
                    key = key.replace('.', '_');
                    entry = Str.split(entry, ',', 5)[4];
                }
                else {
                    if(filter == ATOMICS_ONLY) {
                        continue; //It's a composite.
                    }
                }
                int dash = key.indexOf('-');
                if(dash > 0) //Strip suffix
                    key = key.substring(0, dash);
                // Keys are put into one map, so a stripped key or an element with the same name
                // replaces an earlier value.
                result.put(key, entry);
            }
        }
		Cache cache = dialect.loadElements();
		if(cache != null) {
			Iterator<String> iter = cache.getIterator(true);
			while(iter.hasNext()) {
				String key = iter.next();
				// Dotted element keys are skipped here, because for HL7 they were already listed
				// from the composites cache.
				if(key.indexOf('.') >= 0) //.1, .2 entries are rewritten above for HL7.
				    continue;
				String entry = cache.getEntry(key);
				if(	(filter == ATOMICS_ONLY && dialect.isComposite(entry)) ||
				    (filter == COMPOSITES_ONLY && !dialect.isComposite(entry)) )
				    continue;
				int dash = key.indexOf('-');
				if(dash > 0) //Strip suffix
				    key = key.substring(0, dash);
				result.put(key, Str.split(entry, ',', 5)[4]);
			}
		}

        //Sort
        result.sort();
        //Dump.
        Iterator<Map.Entry<String,String>> iter = result.entrySet().iterator();
        StrBuilder ret = new StrBuilder();
        while(iter.hasNext()) {
            Map.Entry<String,String> mapEntry = iter.next();
            String key = mapEntry.getKey();
            String description = mapEntry.getValue();
            if(ret.length() > 0) //Not first
                ret.append('\n');
            ret.append(key);
            ret.append('=');
            ret.append(description);
        }
        return ret.toString();
    }

    /**
     * Convert a composite ID to a SEF .COMS entry.
     *
     * @param compositeID The ID to expand.
     * @throws ConverterException
     */
    private StrBuilder convertCompositeIDToSEF(String compositeID, String entry, boolean deep) throws ConverterException {
        String baseName = stripSuffix(compositeID);
        StrBuilder ret = new StrBuilder();
        StrBuilder masks = new StrBuilder();
        StrBuilder texts = new StrBuilder();

        texts.append(".TEXT,COMS\n");
        String[] entryTokens = Str.split(entry, ',', 5);
        appendTEXTSection(texts, baseName, entryTokens[4]);

        ret.append(".COMS\n");
        ret.append(baseName);
        ret.append('=');
        int totalStepCount = getTotalStepsRequiredForComposite(baseName);
        int baseStepCount = 0;

        String compositeDefn = m_dialect.lookupComposite(baseName);
        if(compositeDefn != null) {
            String[] tokens = Str.split(compositeDefn, ',');
            for (int pos = 0; pos < tokens.length; pos++) {
                baseStepCount += appendCompositeStep(ret, tokens[pos], "[");
            }
        }

    	int commaCount = 0;
        for(int mask = 0; mask < s_PDSVariations.length; mask++) {
            for(int i = 0; i < s_PDSVariations[mask].length; i++) {
                String variation = baseName + s_PDSVariations[mask][i];
        		compositeDefn = m_dialect.lookupComposite(variation);
                if(compositeDefn == null)
                	continue;

                String variationEntry = m_dialect.lookupElement(variation);
                if(variationEntry != null) {
                	String[] variationTokens = Str.split(
                			variationEntry.substring(entry.indexOf('=') + 1), ',');
                	appendTEXTSection(texts, baseName + s_MaskSuffixes[mask], variationTokens[4]);
                }
                // Composite masks write only commas up to the variation's slot, without the '.'
                // fillers used for segments.
                while(commaCount < mask + 1) {
                    masks.append(',');
                    commaCount++;
                }
                // '~' for each base step, '+' for each step this variation adds, then '~' up to
                // totalStepCount.
                masks.appendFill('~', baseStepCount);

                String[] tokens = Str.split(compositeDefn, ',');
                for (int pos = 0; pos < tokens.length; pos++) {
                    int stepsAdded = appendCompositeStep(ret, tokens[pos], "[~");
                	masks.appendFill('+', stepsAdded);
                	baseStepCount += stepsAdded;
                }
                masks.appendFill('~', totalStepCount - baseStepCount);
            	break;
            }
        }
    	ret.append(masks);
    	ret.append('\n');
    	ret.append(texts);
        return ret;
    }

    /**
     * Get the total number of masks required for a composite and all its variations.
     * @param baseName The name to get the steps for.
     * @return The number of steps required.
     */
    private int getTotalStepsRequiredForComposite(String baseName) {
        int stepCount = 0;
		String compositeDefn = m_dialect.lookupComposite(baseName);
		if(compositeDefn != null) {
			String[] tokens = Str.split(compositeDefn, ',');
			for(int pos = 0; pos < tokens.length; pos++)
				stepCount++;
		}

		for(int mask = 0; mask < s_PDSVariations.length; mask++) {
			for(int i = 0; i < s_PDSVariations[mask].length; i++) {
				String variation = baseName + s_PDSVariations[mask][i];
				compositeDefn = m_dialect.lookupComposite(variation);
				if(compositeDefn != null) {
					String[] tokens = Str.split(compositeDefn, ',');
					for(int pos = 0; pos < tokens.length; pos++)
						stepCount++;

				}
			}
		}
		return stepCount;
    }

    /**
     * Append a composite step to its buffer. The return value is the number of
     * steps actually added.
     *
     * @param ret The buffer to append to.
     * @param token The token from a unit.
     * @param openBracket The bracket to surround the step with.
     * @return The number of steps that were actually added to the composite for mask purposes.
     */
    private int appendCompositeStep(StrBuilder ret, String token, String openBracket)
        throws ConverterException {
        Runtype rt = Runtype.parseStep(m_dialect, token);
        if(!rt.visibleToSEF())
            return 0;
        // Steps with getAtCount() above 1 are wrapped as "{n[...]}". The count is returned so the
        // mask gets one position per repetition.
        int repeatCount = rt.getAtCount();
        if(repeatCount > 1) {
            ret.append('{');
            ret.append(repeatCount);
        }
        ret.append(openBracket);
        ret.append(rt.code());
        ret.append(rt.getSubsetForSEF());
        ret.append(generateModifiers(rt));
        ret.append(']');
        if(repeatCount > 1)
            ret.append('}');
        return repeatCount;
    }

    /**
     * Generate the SEF modifiers for the step.
     *
     * @param rt The runtype to modify.
     * @return The modified string from the item. E.g. modifiers for
     *  mandatory, repeat, and crlf if set. Returns "" if no modifiers were set.
     */
	private static String generateModifiers(Runtype rt) {
		if(!rt.getSefMandatory() && rt.repeat() == 1 && rt.crlfRequired() == 0)
			return "";
		StrBuilder ret = new StrBuilder();
		if(rt.getSefMandatory())
			ret.append(",M");
		else
			ret.append(',');
		if(rt.repeat() == 1 && rt.crlfRequired() == 0)
			return ret.toString();
		ret.append(',');
		// A repeat of 0 means unbounded and is written as ">1".
		if(rt.repeat() == 0)
			ret.append(">1");
		else
			ret.append(rt.repeat());
		if(rt.crlfRequired() != 0)
			ret.append('r').append(rt.crlfRequired());
		return ret.toString();
	}

    /**
     * Expand an HL7 composite.
     *
     * @param expandableName The name to expand.
     * @param entry The entry if present. May be null.
     * @throws ConverterException
     */
    private StrBuilder expandHL7CompositeIDtoSEF(String expandableName, String entry, boolean deep)
                                throws ConverterException {
    	StrBuilder ret = new StrBuilder();
        ret.append(".COMS\n");
        ret.append(expandableName);
        ret.append('=');
        StrBuilder elementName = new StrBuilder();
        int pos = 1;
        String step;
        while((step = m_dialect.getCompositeStep(expandableName, pos)) != null) {
            // The character just after '=' in a step is the mandatory marker. '!' becomes ",M".
            char mandatory = step.charAt(step.indexOf('=') + 1);
            elementName.setLength(0);
            elementName.append(expandableName);
            elementName.append('_');
            elementName.append(pos);
            appendHL7CompositeStep(ret, elementName, mandatory, "[");
            pos++;
        }

        // A null entry writes no .TEXT section, only the line end.
        if(entry == null) {
            ret.append('\n');
        } else {
            ret.append("\n.TEXT,COMS\n");
            appendTEXTSection(ret, expandableName, entry);
        }
        return ret;
    }

    /**
     * Append a composite step to a buffer.
     *
     * @param ret The buffer to append to.
     * @param name The name of the item. Appended as-is.
     * @param mandatory The mandatory character as returned by the API.
     * @param openBracket The open bracket to start with.
     */
    private void appendHL7CompositeStep(StrBuilder ret, StrBuilder name, char mandatory, String openBracket) {
        ret.append(openBracket);
        ret.append(name);
        if(mandatory == '!')
            ret.append(",M]");
        else
            ret.append(']');
    }

    /**
     * Convert a potentially expandable HL7 typename into its composite
     * expansion. A codelist given after '*' in the type is attached to the
     * first component, or to the second one for "CQ".
     *
     * @throws ConverterException
     */
    private StrBuilder convertHL7CompositeIDtoSEF(String compositeID, String entry, boolean deep) throws ConverterException {
        String[] entryTokens = Str.split(entry, ',', 5);
        // The first entry field is the type, optionally "type*codelist". The codelist is attached
        // to component 1, or to component 2 for "CQ". For example, "CQ*T1" writes "[CQ_2(T1)]".
        // Without a '*', applyCodeListTo stays 0 and matches no position, since pos starts at 1.
        String expandableName = entryTokens[0];
        //Codelists are applied to a single component only.
        String codelist = null;
        int starLoc = expandableName.indexOf('*');
        int applyCodeListTo = 0;
        if(starLoc >= 0) {
            codelist = expandableName.substring(starLoc + 1);
            expandableName = expandableName.substring(0, starLoc);
            if(expandableName.equals("CQ"))
                applyCodeListTo = 2;
            else applyCodeListTo = 1;
        }
        StrBuilder ret = new StrBuilder();
        ret.append(".COMS\n");
        ret.append(compositeID);
        ret.append('=');
        StrBuilder elementName = new StrBuilder();
        int pos = 1;
        String step;
        while((step = m_dialect.getCompositeStep(expandableName, pos)) != null) {
            char mandatory = step.charAt(step.indexOf('=') + 1);
            elementName.setLength(0);
            elementName.append(expandableName);
            elementName.append('_');
            elementName.append(pos);
            if(pos == applyCodeListTo) {
            	elementName.append('(');
            	elementName.append(codelist);
            	elementName.append(')');
            }
            appendHL7CompositeStep(ret, elementName, mandatory, "[");
            pos++;
        }

        ret.append("\n.TEXT,COMS\n");
        appendTEXTSection(ret, compositeID, entryTokens[4]);
        return ret;
    }

    /**
     * Convert an atomic ID to a .ELMS entry containing it.
     *
     * @param id The ID to convert.
     * @param entry The entry as returned by the dialect. This is a comma separated
     *  string whose first fields are type and lengths and whose fifth field is the description.
     */
    private StrBuilder convertAtomIDtoSEF(String id, String entry) {
        // Dots become underscores, so "CE.2" is emitted as "CE_2", the same form getCachedNames
        // lists.
        id = id.replace('.', '_');
        StrBuilder ret = new StrBuilder();
        ret.append(".ELMS\n");
        ret.append(id);
        ret.append('=');
        String[] entryTokens = Str.split(entry, ',', 5);
        ret.append(m_dialect.translateInternalToExternalType(entryTokens[0]));
        // For AL3 ids with a '_' at index 2 or later, the part before it is written as "*prefix"
        // after the type. For example, "ABC_1" adds "*ABC".
        if(m_dialect instanceof AL3 && id.length() > 2 && id.indexOf('_', 2) != -1) {
            ret.append('*').append(id, 0, id.indexOf('_', 2));
        }
        ret.append(',');
        // An empty second entry field is written as "0".
        ret.append(entryTokens[1].length() == 0 ? "0" : entryTokens[1]);
        ret.append(',');
        ret.append(entryTokens[2]);
        ret.append("\n.TEXT,ELMS\n");
        appendTEXTSection(ret, id, entryTokens[4]);
        return ret;
    }

    /**
     * Append a text section as returned by the API. Assumes correct section
     * is open.
     * @param ret The buffer to append to.
     * @param id The ID to use.
     * @param name The name to use.
     */
    private void appendTEXTSection(StrBuilder ret, String id, String name) {
        ret.append(id);
        ret.append(",0,");
        ret.append(escapeForSEF(name));
        ret.append('\n');
    }

    private void getCachedCodeListIDs(Map<String, String> returnMap, Cache cache) {
        if(cache == null)
            return;
        Iterator <String> iter = cache.getIterator(true);
        while(iter.hasNext()) {
            String key = iter.next();
            String entry = cache.getEntry(key);
            if(entry == null || entry.length() == 0)
                continue;
            String[] entryTokens = Str.split(entry, ',', 5);

            int idx = -1;
            // HL7 code lists are named after "*H" or "*U" in the type field, and TRADACOMS after
            // any '*' past the first character. Every other dialect uses the key itself, but only
            // if a table exists for it.
            if(m_dialect instanceof HL7) {
                idx = entryTokens[0].indexOf("*H");
                if(idx < 0)
                    idx = entryTokens[0].indexOf("*U");
            }
            if(m_dialect instanceof TRADACOMS) {
                idx = entryTokens[0].indexOf('*', 1); //Skip leading character.
            }

            String codeListName;
            if(idx >= 0) {
                codeListName = entryTokens[0].substring(idx + 1);
            } else {
                try {
                    Bag table = m_dialect.getDialectHelper().getTable(key, m_dialect.getRepositoryConnection());
                    // Keys without a table, or whose lookup throws, are left out of the list.
                    if(table == Bag.NO_TABLE_MARKER)
                        continue;
                    codeListName = key;
                } catch(IOException ioe) {
                    continue; //Assume bad data.
                }
            }

            // Names with a '+' after the first character are skipped.
            if(codeListName.indexOf('+') > 0)
                continue; //bad entry

            String tableName = null;
            // A name from the TT resource always wins and overwrites any description gathered so
            // far.
            if(m_tableNames != null)
                tableName = m_tableNames.get(codeListName);
            if( tableName != null) {
                returnMap.put(codeListName, tableName);
                continue;
            }

            //Conflicting descriptions for the same code list are cleared.
            if(returnMap.containsKey(codeListName)) {
                String oldDesc = returnMap.get(codeListName);
                if(oldDesc.length() == 0 || oldDesc.equals(entryTokens[4]) || entryTokens[4].length() == 0)
                    continue;
                returnMap.put(codeListName, "");
            } else {
                returnMap.put(codeListName, entryTokens[4]);
            }
        }
    }

    /**
     * Output order follows the HashMap and is not sorted. Every line, including the last, ends in
     * '\n'.
     */
    private StrBuilder convertMapToNLSeparatedList(Map<String, String> map) {
    	StrBuilder sb = new StrBuilder();
    	Iterator<Map.Entry<String,String>> t = map.entrySet().iterator();
    	while(t.hasNext()) {
    		Map.Entry<String,String> entry = t.next();
    		sb.append(entry.getKey());
    		sb.append('=');
    		sb.append(entry.getValue());
    		sb.append('\n');
    	}
    	return sb;
    }

    /**
     * Build a SEF .CODES section from the given map.
     *
     * @param map The map to build the table from.
     * @param name The name of the code list.
     * @return The code list in SEF form. Holds only the header if there is no table.
     */
    private StrBuilder convertToSEFCodes(Bag map, String name) {
        StrBuilder ret = new StrBuilder();
        ret.append(".CODES\n");
        ret.append(name);
        ret.append('=');
        // A missing table still yields ".CODES\nname=" with no codes and no .TEXT section.
        if(map == null || map == Bag.NO_TABLE_MARKER)
            return ret;
        String ellipsis = map.getEllipsis();
        // Codes are sorted. Code values are escaped with escapeForSEFParser, but descriptions only
        // have their newlines escaped.
        String[] array = map.keySet().toArray(new String[0]);
        Arrays.sort(array);
        boolean first = true;
        // An ellipsis is listed first as "..." and gets its own text line "name~...~1~0,".
        if(ellipsis != null) {
            first = false;
            ret.append("...");
        }
        for(int i = 0; i < array.length; i++) {
            if(first)
                first = false;
            else ret.append(',');
            ret.append(escapeForSEFParser(array[i]));
        }
        ret.append("\n.TEXT,ELMS\n");
        if(ellipsis != null) {
            ret.append(name);
            ret.append("~...~1~0,0,");
            ret.append(escapeForSEF(ellipsis));
            ret.append('\n');
        }
        for(int i = 0; i < array.length; i++) {
            String codeName = map.get(array[i]);
            // A code without a description gets an empty text.
            if(codeName == null)
                codeName = "";
            ret.append(name);
            ret.append('~');
            ret.append(array[i]);
            ret.append("~1~0,0,");
            ret.append(escapeForSEF(codeName));
            ret.append('\n');
        }
        return ret;
    }

 }
