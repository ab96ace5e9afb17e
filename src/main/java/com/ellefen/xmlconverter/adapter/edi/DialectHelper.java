package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.Requirement;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * Services for all Syntax instances to be able to interact with Dialect instances
 */
public abstract class DialectHelper {

	/**
	 * Each tag position is written with two digits, so position 3 gives "03". Subclasses change
	 * this by overriding getTagDigits.
	 */
	private final static int m_tagDigits = 2;

	protected abstract char getCode();

	protected abstract String getName();

	public Address createAddress(final int pos) {
		return this.createAddress(pos, 1, 0, 0, 0);
	}

	public abstract Address createAddress(final int pos, final int seq, final int sub, final int repeat, final int tri);

	public abstract DataType[] getDataTypes();

	/**
	 * Look at the Dialect to see if you should limit a repeating element to
	 * somewhere between 0 and 100. Subclasses should override this as needed.
	 * 
	 * @return true if you should limit it, otherwise, false
	 */
	public boolean do100Limit() {
		return false;
	}

	/**
	 * Does an @ repeat count increase the position?
	 * Subclasses should override this as needed.
	 */
	public boolean atCountIncreasesPos() {
		return false;
	}

	public Requirement getRequirement(final boolean mandatory) {
		return (mandatory ? Requirement.Mandatory : Requirement.Conditional);
	}

	/**
	 * Turn a table code and a value into its decoded value.
	 * 
	 * @param code
	 *            code segment name and position, eg, "UNB-1"
	 * @param raw
	 *            raw value
	 * @param repoConn
	 *            the RepositoryConnection used to look up the table
	 * @return unrendered decoded value for the value
	 * @throws IOException
	 *             if there's an issue loading the Bag
	 */
	public Object decodeValue(final String code, final String raw, final RepositoryConnection repoConn)
	throws IOException {
		final Bag bag = getTable(code, repoConn);
		// A missing table is cached as a marker, and this returns the marker's string instead of
		// decoding.
		if(bag == Bag.NO_TABLE_MARKER) {
			return Bag.NO_TABLE_STRING;
		}
		String decoded = bag.get(raw);
		if(decoded == null) {
			// A raw value that is not in the table falls back to the bag's ellipsis entry.
			decoded = bag.getEllipsis();
		}
		return decoded;
	}

	public Object decodeValue(final String segName, final int pos, final String raw, final RepositoryConnection repoConn) throws IOException {
		return this.decodeValue(segName + '-' + pos, raw, repoConn);
	}

	public Object decodeValue(final String segName, final int pos, final int sub, final String raw, final RepositoryConnection repoConn) throws IOException {
		// Sub 0 gives "NM1-3", while sub 2 gives "NM1-3-2".
		if(sub == 0) {
			return this.decodeValue(segName + '-' + pos, raw, repoConn);
		}
		return this.decodeValue(segName + '-' + pos + '-' + sub, raw, repoConn);
	}

	/**
	 * Lookup order is the connection cache, then the extender, then the PDS repository. The result
	 * is always cached, and the marker stands for a miss so the search is not repeated.
	 */
	public final Bag getTable(final String code, final RepositoryConnection repoConn) throws IOException {
		Bag bag = repoConn.getTable(code);
		if(bag != null) {
			// although in the segment cache it may have been NO_TABLE_MARKER
			return bag;
		}
		// the extender and PDS return null when they have no table
		bag = getTableFromExtender(code, repoConn);
		if(bag == null) {
			bag = getTableFromPDS(code, repoConn);
		}
		if(bag == null) {
			bag = Bag.NO_TABLE_MARKER;
		}
		// The value returned by putTable is used instead of the local one, so the caller gets
		// whichever bag the cache keeps.
		bag = repoConn.putTable(code, bag);
		return bag;
	}

	protected Bag getTableFromExtender(final String code, final RepositoryConnection repos) {
		final Extender e = repos.getExtender();
		if(e == null) {
			return null;
		}
		final Map<String, Bag> sefTables = e.getTables();
		if(sefTables == null) {
			return null;
		}
		return sefTables.get(code);
	}

	/**
	 * Code for getting a table from the .pds repository.
	 * 
	 * @param code
	 *            a table label like "AG-LSV"
	 * @param repos
	 *            the RepositoryConnection holding info for this
	 *            particular message
	 * @return the matching Bag, or null if none is found
	 * @throws IOException
	 *             if there's a problem finding or reading the data
	 */
	protected Bag getTableFromPDS(final String code, final RepositoryConnection repos) throws IOException {
		final char dialectCode = getCode();
		// Only these dialect codes have repository tables. Any other code is an internal error.
		final boolean acceptableDialectCode = "ACEGHINSTXZ".indexOf(dialectCode) >= 0;
		if(!acceptableDialectCode) {
			throw new InternalConverterError(dialectCode + " is not a recognized repository code.");
		}
		// The body code-list version is tried first. When the body has none, the header's version
		// is used.
		String v = repos.getIntBodyCodeListVersion();
		if(v == null) {
			v = repos.getIntHeadCodeListVersion();
		}
		return searchForVersionedCodeListTable(v, code, getCode() + "TB");
	}

	/**
	 * First search for the code list table with the specified version, then for
	 * "ALL".
	 * @param version The EDI code list version
	 * @param suffix The table suffix
	 * @param suggestedTableNames A list of repository table names to search for
	 * @return The EDI code list table found. Null if not found.
	 * @throws IOException
	 */
	protected Bag searchForVersionedCodeListTable(String version, String suffix, String...suggestedTableNames)
			throws IOException {
		// Every name is tried with the exact version before any name is tried with "ALL", so a
		// versioned table always wins.
		for (String tableName : suggestedTableNames) {
			String key = buildName(tableName, version, suffix);
			Bag tb = Repository.getVersionedTable(key);
			if (tb != null) {
				return tb;
			}
		}
		for (String tableName : suggestedTableNames) {
			String key = buildName(tableName, "ALL", suffix);
			Bag tb = Repository.getVersionedTable(key);
			if (tb != null) {
				return tb;
			}
		}
		return null;
	}

	/**
	 * Throw an exception when a required table is missing from the Repository.
	 */
	protected void throwMissingTableException(final String prefix, final String version, final String suffix) {
		throw new InternalConverterError("A required table is missing from the EDI repository: "+buildName(prefix, version, suffix));
	}

	/**
	 * For example "XTB-ALL-AG" from prefix "XTB", version "ALL" and suffix "AG". A null suffix
	 * leaves off the last part.
	 */
	protected String buildName(String prefix, String version, String suffix) {
		StrBuilder sb = new StrBuilder(32);
		sb.append(prefix).append('-').append(version);
		if(suffix != null) sb.append('-').append(suffix);
		return sb.toString();
	}

	protected int getTagDigits() {
		return m_tagDigits;
	}

	public String composeName(String segment, int pos, int sub, int tri) {
		final StrBuilder sb = new StrBuilder();
		sb.append(segment);
		sb.append(Numbers.toString(pos, 10, getTagDigits()));
		// The sub and tri parts are added only when positive, and tri only when sub is present.
		// Position 1 with sub 3 gives "NM10103".
		if(sub > 0) {
			sb.append(Numbers.toString(sub, 10, getTagDigits()));
			if(tri > 0) {
				sb.append(Numbers.toString(tri, 10, getTagDigits()));
			}
		}
		return sb.toString();
	}


}
