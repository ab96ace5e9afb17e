/*
 * Holds up to four lookup maps loaded from a dialect's repository and answers queries by searching
 * them in slot order: extender, prepended or body, primary, then appended. The second character of
 * the primary prefix sets the kind of data: 'S' means segment definitions, and 'G' means groups
 * that may carry a MessageDefinition. The constructors fill the primary slot and possibly the
 * extender slot, while prepend and append fill the slots on either side. Each load reruns
 * selectMessageDefinition and selectSegmentDefinition so that the derived state matches the maps.
 * Lookups return the first hit, and a NO_COMPONENT_MARKER value ends the search with null.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.x12.HIPAA;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

public class Cache {

	private RepositoryConnection m_repositoryConnection;
	private Dialect    m_dialect;
	/**
	 * Reset to false at the start of each legacy load; it stays false when a substituted "L"
	 * resource is found first.
	 */
	private boolean    m_stream; // last stream was found and loaded
	/**
	 * m_prefix, m_version and m_detail run parallel to m_map by slot; they record what each slot
	 * was loaded from, so prepend, append and same can spot a repeat request.
	 */
	private String[]   m_prefix   = {null,null,null,null};
	private String[]   m_version  = {null,null,null,null};
	private String[]   m_detail   = {null,null,null,null};
	public static final String    MESSAGE_DEFINITION_MARKER = "$MD";
	public static final String    SEGMENT_DEFINITION_MARKER = "$SD";
	/**
	 * Compared by identity: a lookup that finds it returns null at once instead of searching
	 * lower-priority slots.
	 */
	public static final Object    NO_COMPONENT_MARKER = new Object();
	/**
	 * Only set for group caches, those whose primary prefix has 'G' as its second character.
	 */
	private MessageDefinition     m_convertedEntry; // message definition found in the loaded maps
	/**
	 * A single name pair added through stuffSegment; getLongName consults it only after every
	 * segment map misses.
	 */
	private String     m_extraSegmentShortName;
	private String     m_extraSegmentLongName;
	/**
	 * Values depend on the prefix kind: Strings, SegmentDefinitions, a nested marker map, or
	 * NO_COMPONENT_MARKER.
	 */
	private Map[]      m_map      = {null,null,null,null};

	protected Cache() {}

	/*
	 * Lookup slots, searched in order:
	 *   [0] extender (if present)
	 *   [1] prepended or body map
	 *   [2] primary map
	 *   [3] appended map
	 */
	public Cache(Dialect dialect, String prefix, String version) throws IOException {
		this(dialect, prefix, version, null);
	}

	public Cache(Dialect dialect, String prefix, String version, String detail) throws IOException {
		// Uses the dialect's own repository connection.
		this(dialect, dialect.getRepositoryConnection(), prefix, version, detail);
	}

	public Cache(Dialect dialect, RepositoryConnection repositoryConnection, String prefix, String version, String detail) throws IOException {
		m_repositoryConnection = repositoryConnection;
		
		Legacy    input;

		m_dialect = dialect;
		Extender extender = repositoryConnection.getRepositoryKey().getExtender();

		// A 'Z' prefix under the GENERIC dialect is loaded directly, skipping legacy, so neither
		// the "L" substitution nor the m_stream update happens.
		if (prefix.charAt(0)=='Z' && "GENERIC".equals(dialect.getName())) {
			m_map[2] = dialect.getResource(prefix, version, detail, false);
			m_prefix[2] = prefix;
			m_version[2] = version;
			m_detail[2] = detail;
		} else {
			input = legacy(dialect, prefix, version, detail);
			// legacy may load under a substituted prefix, so slot 2 records the prefix actually
			// used.
			m_map[2] = input.bag;
			m_prefix[2] = input.prefix;
			m_version[2] = version;
			m_detail[2] = detail;
		}

		// For segment caches, the loaded bag is swapped for its nested $SD map before the extender
		// slot is considered.
		if (prefix.charAt(1)=='S')
			selectSegmentDefinition(2);

		if (extender!=null) {
			m_prefix[0] = prefix;
			m_detail[0]	= detail;

			switch (prefix.charAt(1)) { // second character of the prefix
			case 'C':
				// HL7 extenders supply composites for 'C'; other dialects supply components.
				if (dialect instanceof HL7) {
					if (extender.getComposites()!=null)
						m_map[0] = extender.getComposites();
				} else {
					if (extender.getComponents()!=null)
						m_map[0] = extender.getComponents();
				}
				break;
			case 'E':
				if (extender.getElements()!=null)
					m_map[0] = extender.getElements();
				break;
			case 'G':
				if (extender.getGroups(detail)!=null)
					m_map[0] = extender.getGroups(detail);
				break;
			case 'M':
				if (extender.getMessages()!=null)
					m_map[0] = extender.getMessages();
				break;
			case 'S':
				if (extender.getSegments()!=null)
					m_map[0] = SegmentDefinition.convertPropertiesToCollection(extender.getSegments());
				break;
			}

			// An empty extender map is dropped, so getEntry's special slot-0 handling and isEmpty
			// skip it.
			if (m_map[0]!=null && m_map[0].isEmpty())
				m_map[0] = null;
		}

		selectMessageDefinition();
	}

	public Cache(Dialect dialect, RepositoryConnection repositoryConnection, String prefix, String version, String hPrefix, String hVersion, String detail) throws IOException {
		// hPrefix and hVersion become the primary slot (and drive the extender choice), while
		// prefix and version load into slot 1 unless prefix starts with 'Z'.
		this(dialect, repositoryConnection, hPrefix, hVersion, detail);
		Legacy    input;

		if (prefix.charAt(0)!='Z') {
			input = legacy(dialect, prefix, version, detail);
			m_map[1] = input.bag;
			m_prefix[1] = input.prefix;
			m_version[1] = version;
		}

		// Rerun because slot 1 has changed since the chained constructor made its selection.
		selectMessageDefinition();
		selectSegmentDefinition(1);
	}

	private void selectMessageDefinition() {
		if (m_prefix[2].charAt(1)!='G')
			return;

		// Cleared first, so that a definition from a map that has since been replaced does not
		// linger.
		m_convertedEntry = null;

		// Earlier slots win, so a $MD definition in the extender or slot 1 overrides one in the
		// primary map.
		for (int i=0; i<m_map.length; i++) {
			if (m_map[i] != null) {
				MessageDefinition    md = (MessageDefinition) m_map[i].get(MESSAGE_DEFINITION_MARKER);
				
				if (md != null) {
					m_convertedEntry = md;
					break;
				}
			}
		}
	}

	/**
	 * A slot without a nested $SD map keeps its loaded map; after a swap, the slot holds the inner
	 * map.
	 */
	private void selectSegmentDefinition(int sdIndex) {
		if (m_prefix[2].charAt(1)!='S' || m_map[sdIndex] == null)
			return;

		Map mapSD = (Map) m_map[sdIndex].get(SEGMENT_DEFINITION_MARKER);

		if (mapSD != null)
			m_map[sdIndex] = mapSD;
	}

	public void append(String prefix, String version, String detail) throws IOException {
		Legacy    input;

		// A request matching the body, primary or appended slot is ignored; otherwise slot 3 is
		// replaced, discarding any earlier appended map.
		if (Str.eq(m_prefix[1], prefix) && Str.eq(m_version[1], version) && Str.eq(m_detail[1], detail))
			return;
		if (Str.eq(m_prefix[2], prefix) && Str.eq(m_version[2], version) && Str.eq(m_detail[2], detail))
			return;
		if (Str.eq(m_prefix[3], prefix) && Str.eq(m_version[3], version) && Str.eq(m_detail[3], detail))
			return;

		input = legacy(m_dialect, prefix, version, detail);
		m_prefix[3] = input.prefix;
		m_version[3] = version;
		m_detail[3] = detail;
		m_map[3] = input.bag;

		selectMessageDefinition();
		selectSegmentDefinition(3);
	}


	public void prepend(String prefix, String version, String detail) throws IOException {
		Legacy    input;

		// Only valid after a constructor has loaded the primary slot; slot 1 is replaced, and slot
		// 3 is not checked.
		if (m_prefix[2] == null)
			throw new InternalConverterError("Unexpected cache prepend");

		if (Str.eq(m_prefix[1], prefix) && Str.eq(m_version[1], version) && Str.eq(m_detail[1], detail))
			return;
		if (Str.eq(m_prefix[2], prefix) && Str.eq(m_version[2], version) && Str.eq(m_detail[2], detail))
			return;

		input = legacy(m_dialect, prefix, version, detail);
		m_prefix[1] = input.prefix;
		m_version[1] = version;
		m_detail[1] = detail;
		m_map[1] = input.bag;

		selectMessageDefinition();
		selectSegmentDefinition(1);
	}

	/**
	 * Pairs a loaded bag with the prefix it was actually loaded under.
	 */
	private class Legacy {
		Bag    bag;
		String prefix;

		Legacy(String prefix, Bag bag) {
			this.bag = bag;
			this.prefix = prefix;
		}
	}

	private Legacy legacy(Dialect dialect, String prefix, String version, String detail) throws IOException {
		Bag     input = null;

		m_stream = false;

		// Unless the version info is a HIPAA loop, an "XG" prefix is first tried as its first two
		// characters followed by 'L'; a hit returns at once with that prefix.
		if (prefix.startsWith("XG") && !HIPAA.isHipaaLoop(m_repositoryConnection.getRepositoryKey().getVersionInfo())) { // look for XL version
			input = dialect.getResource(prefix.substring(0,2)+'L', version, detail, false);
			if (input != null)
				return new Legacy(prefix.substring(0,2)+'L', input);
		}

		input = dialect.getResource(prefix, version, detail, false);

		// True only when the final lookup under the given prefix found a resource.
		m_stream = (input != null);

		return new Legacy(prefix, input);
	}

	public void stuffMessage(String longName, String shortName) {
		if (m_prefix[2].charAt(1)=='S') throw new InternalConverterError(Translate.format("edi.cache!internal1", "stuffMessage", "SegmentDefinition"));
		// Creates the primary map when no resource was loaded; the entry maps the long name to the
		// short name.
		if (m_map[2] == null) m_map[2]=new Bag();
		m_map[2].put(longName, shortName);
	}

	public void stuffSegment(String shortName, String longName) {
		if (m_prefix[2].charAt(1)!='S') throw new InternalConverterError(Translate.format("edi.cache!internal1", "stuffSegment", "non-SegmentDefinition"));
		// Holds only one pair; a second call overwrites the first.
		m_extraSegmentShortName = shortName;
		m_extraSegmentLongName  = longName;
	}

	public boolean same(String prefix, String version, String detail) {
		// Only the primary slot is compared, and it may hold a prefix substituted by legacy.
		if (!Str.eq(m_prefix[2],  prefix))  return false;
		if (!Str.eq(m_version[2], version)) return false;
		if (!Str.eq(m_detail[2],  detail))  return false;
		return true;
	}

	public boolean same(String prefix, String version) {
		if (!Str.eq(m_prefix[2],  prefix))  return false;
		if (!Str.eq(m_version[2], version)) return false;
		return true;
	}

	public String getLongName(String shortName)	{
		SegmentDefinition sd = getSegmentDefinition(shortName);
		if (sd!=null) return sd.getLongName();
		if (shortName.equals(m_extraSegmentShortName)) return m_extraSegmentLongName;
		return null;
	}

	public String getDescription(String shortName) {
		SegmentDefinition sd = getSegmentDefinition(shortName);
		return sd==null ? null : sd.getDescription();
	}
	
	/**
	 * returns the validation for a given segment
	 * @param shortName
	 * @return null if the segment is not found
	 */
	public String getValidation(String shortName){
		SegmentDefinition sd = getSegmentDefinition(shortName);
		return sd==null ? null : sd.getValidation();
	}
	
	/**
	 * returns the Pattern object matching the  provided segment name in the current cache
	 * @param shortName
	 * @return null if does not exist
	 */
	public Pattern getPattern(String shortName){
		SegmentDefinition sd = getSegmentDefinition(shortName);
		return sd==null?null:sd.getPattern();
	}
	
	/**
	 * returns the layout for a given segment
	 * @param shortName
	 * @return null if the segment is not found
	 */
	public String getLayout(String shortName){
		SegmentDefinition sd = getSegmentDefinition(shortName);
		return sd==null ? null : sd.getLayout();
	}
	
	/*
	 * Gets the step for the segment
	 * @param shortName
	 * @return null if the segment is not found
	 */
	public String getStep(String shortName, int nStep){
		SegmentDefinition segmentDefinition = getSegmentDefinition(shortName);
		return segmentDefinition == null ? null : segmentDefinition.getStep(nStep);
	}


	/**
	 *  Retrieves the SegmentDefinition Object representing the shortName present in the current cache
	 * @param shortName
	 * @return SegmentDefinition Object
	 */
	public SegmentDefinition getSegmentDefinition(String shortName) {
		SegmentDefinition sd;

		// Only segment caches are allowed; the first slot holding the name wins, so extender
		// definitions override loaded ones.
		if (m_prefix[2].charAt(1)!='S') throw new InternalConverterError(Translate.format("edi.cache!internal1", "getLongName", "non-SegmentDefinition"));

		for (Map<?, ?> map : m_map) {
			if (map != null) {
				sd = (SegmentDefinition) map.get(shortName);
				if (sd != null) {
					return sd;
				}
			}
		}

		return null;
	}

	public String getEntry(String entry) {
		int    i;
		boolean missingElementDescription, missingRequirement, missingCompositeDescription;
		String baseName, partialEntry;
		Object obj;
		String s;

		// Not allowed once a message definition is selected, or for segment caches.
		if (m_convertedEntry != null) throw new InternalConverterError(Translate.format("edi.cache!internal1", "getEntry", "MessageDefinition"));
		if (m_prefix[2].charAt(1)=='S') throw new InternalConverterError(Translate.format("edi.cache!internal1", "getEntry", "SegmentDefinition"));

		baseName=null;
		partialEntry = null;
		missingElementDescription = false;
		missingRequirement = false;
		missingCompositeDescription = false;

		// An extender entry may be partial: a trailing "@Element Type@" or "@Composite Type@"
		// marks a missing description, and a leading "%" marks a missing requirement. Complete
		// entries return at once, while partial ones are completed from the first of slots 1 to 3
		// holding the entry.
		if (m_map[0] != null) { // note extender contains element/composite descriptions
			obj = m_map[0].get(entry);
			if (obj != null) {
				if (obj == NO_COMPONENT_MARKER) return null;
				s= (String) obj;
				if (s.endsWith("@Element Type@")) {
					missingElementDescription = true;
					s = s.substring(0,s.indexOf("@Element Type@"));
				} else if (s.endsWith("@Composite Type@")) {
					missingCompositeDescription = true;
					s = s.substring(0,s.indexOf("@Composite Type@"));
					// For example, entry "C001-2" gives a fallback key "C001" for the lower slots.
					if (entry.indexOf('-') > 0)
						baseName=entry.substring(0,entry.indexOf('-'));
				}

				if (s.startsWith("%")) {
					s = s.substring(1);
					missingRequirement = true;
				}

				if (missingElementDescription||missingCompositeDescription||missingRequirement) {
					if (s.length()==0)
						s = '?' + entry + ",1,-1,,";
					partialEntry = s;
				} else {
					return s;
				}
			}
		}

		for (i=1; i<m_map.length; i++) {
			if (m_map[i] != null) {
				obj = m_map[i].get(entry);

				if (obj==null && baseName!=null)
					obj = m_map[i].get(baseName);

				if (obj != null) {
					if (obj == NO_COMPONENT_MARKER) return null;
					s = (String) obj;

					if (missingRequirement) {
						// The requirement is taken from the first character of the lower-slot
						// entry; if nothing else is missing, the result is that character plus the
						// extender text.
						partialEntry = s.charAt(0)+partialEntry;
						if (!missingElementDescription && !missingCompositeDescription)
							s = partialEntry;
					}
					
					if (missingElementDescription) {
						// The fifth comma-separated field of the lower-slot entry is appended as
						// the description.
						s = partialEntry+Str.split(s, ',',5)[4];
					} else if (missingCompositeDescription) {
						// Exactly "*,*,*,," takes the fifth field like an element; otherwise the
						// text after '=' is appended, or the whole entry if it has no '=', since
						// indexOf returns -1.
						if (partialEntry.equals("*,*,*,,")){
							s = partialEntry +Str.split(s, ',',5)[4];
						} else {
							// take the text after '='
							s = partialEntry + s.substring(s.indexOf('=') + 1);
						}
					}
					
					return s;
				}
			}
		}

		// No lower slot matched: '?' stands in for the requirement, and literal type names stand
		// in for the description.
		if (missingRequirement) partialEntry = '?' + partialEntry;
		if (missingElementDescription) partialEntry += "Element Type";
		if (missingCompositeDescription) partialEntry += "Composite Type";

		return partialEntry;
	}

	public String getComponent(String code, int pos) {
		return getComponent(code, Integer.toString(pos));
	}

	public String getComponent(String code, String pos) {
		int    i;
		Object obj;
		String entry;

		if (m_prefix[2].charAt(1)=='S') throw new InternalConverterError(Translate.format("edi.cache!internal1", "getComponent", "SegmentDefinition"));

		// The key is code, a dot and the position, e.g. "C001.2"; unlike getEntry, all four slots,
		// the extender included, are searched the same way.
		entry = code + '.' + pos;
		for (i=0; i<m_map.length; i++) {
			if (m_map[i] != null) {
				obj = m_map[i].get(entry);
				if (obj != null) {
					if (obj == NO_COMPONENT_MARKER) return null;
					return (String) obj;
				}
			}
		}

		return null;
	}

	public MessageDefinition getMessageDefinition() {
		return m_convertedEntry;
	}

	public void setMessageDefinition(MessageDefinition definition) {
		m_convertedEntry = definition;
	}

	public Iterator<String> getIterator(boolean details) {
		// The key set is built lazily, on the first hasNext or next call.
		return new CacheIterator(this, details);
	}
	
	public boolean getLastStreamLoaded() {
		return m_stream;
	}

	public boolean isEmpty() {
		for (int i=0; i<m_map.length; i++) {
			if (m_map[i] != null && !m_map[i].isEmpty()) return false;
		}

		return true;
	}

	public String getOnly() {
		String result=null;
		int    count=0;

		// Returns the single key when exactly one entry exists across all slots; it returns null
		// for none, or as soon as the count exceeds one.
		for (int i=0; i<m_map.length; i++) {
			if (m_map[i] != null && !m_map[i].isEmpty()) 
			{
				count += m_map[i].size(); 
				
				if (count > 1)
					return null;
				
				result = (String) m_map[i].keySet().iterator().next();
			}
		}

		return result;
	}

	public StrBuilder getCacheKey(StrBuilder buf, String prefix) {
		// Appends the prefix, then each non-null version from slots 1 to 3 followed by '*'; prefix
		// "MS" with only primary version "231" gives "MS231*".
		buf.append(prefix);
		if (m_version[1]!=null) buf.append(m_version[1]).append('*');
		if (m_version[2]!=null) buf.append(m_version[2]).append('*');
		if (m_version[3]!=null) buf.append(m_version[3]).append('*');
		return buf;
	}

	/**
	 * Snapshots the keys of every non-empty slot into a LinkedHashSet in slot order, so a repeated
	 * key appears once, at its first slot; later loads are not seen. Segment slots are converted
	 * through SegmentDefinition, with the details flag passed on.
	 */
	static class CacheIterator implements Iterator<String> {
		private Set<String>    m_keys;
		private Cache m_cache;
		private Iterator<String>    m_iterator;
		private boolean  m_details;

		CacheIterator(Cache cache, boolean details) {
			m_cache = cache;
			m_keys = null;
			m_details = details;
		}

		/**
		 * Restarts over the same snapshot and does nothing before the first build.
		 */
		void reset() {
			if (m_keys != null)
				m_iterator = m_keys.iterator();
		}

		private void build() {
			m_keys = new LinkedHashSet<String>();
			Set<String> set;
			for (int i=0; i<m_cache.m_map.length; i++) {
				if (m_cache.m_map[i] != null && !m_cache.m_map[i].isEmpty()) {
					if (m_cache.m_prefix[i].charAt(1)=='S') {
						set = SegmentDefinition.convertCollectionToSet(m_cache.m_map[i], m_details);
					} else {
						set = m_cache.m_map[i].keySet();
					}
					m_keys.addAll(set);
				}
			}
			reset();
		}

		public boolean hasNext(){
			if (m_keys == null)
				build();

			return m_iterator.hasNext();
		}

		public String next() throws NoSuchElementException {
			if (m_keys == null)  build();
			return m_iterator.next();
		}

		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException(Translate.format("edi.cache.ro"));
		}
	}

	/**
	 * Shared instance; its overridden lookups return null without reading the unset slot arrays.
	 */
	public static final Cache EMPTY_CACHE = new EmptyCache();

	public static class EmptyCache extends Cache {
		public String getStep(String shortName, int n){
			return null;
		}
		
		public String getComponent(String code, String pos) {
			return null;
		}
		
		public String getEntry(String entry) {
			return null;
		}
	}
}
