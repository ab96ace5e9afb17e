/*
 * Provides IATA-specific dialect support through one shared instance returned by getInstance. It
 * identifies itself with code 'I' and the IATA name, builds addresses that keep only position,
 * sub-position and first repeat, and reads code-list tables under EDIFACT rules. On top of the
 * base lookups it reads table 3259 as 3215, merges the "ADD" tables into versioned code lists, and
 * decodes letter-plus-digits values of element 6353.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.BagUnion;

import java.io.IOException;

public class IataHelper
  extends EdifactHelperBase
{
  private static final IataHelper INSTANCE = new IataHelper();

  protected IataHelper()
  {
  }

  public static IataHelper getInstance()
  {
    return INSTANCE;
  }

  @Override
  protected char getCode()
  {
    return 'I';
  }

  @Override
  protected String getName()
  {
    return IATA.IATANAME;
  }

  @Override
  public Address createAddress(int pos, int rep1, int sub, int rep2, int tri)
  {
    // rep2 and tri are dropped; rep1 is passed last because StandardAddress takes the sub-position
    // second.
    return new StandardAddress(pos, sub, rep1);
  }

  @Override
  public DataType[] getDataTypes()
  {
    return EdifactDataType.values();
  }

  @Override
  protected Bag getTableFromPDS(String code, RepositoryConnection repos) throws IOException
  {
    if (code.equals("3259")) {
      // Element 3259 has no table of its own here and shares 3215's entries, just as
      // IATA.getResource does for "ITB".
      code = "3215";
    }

    return super.getTableFromPDS(code, repos);
  }

  @Override
  protected Bag searchForVersionedCodeListTable(String version, String suffix, String... prefixes) throws IOException
  {
    Bag bag = super.searchForVersionedCodeListTable(version, suffix, prefixes);

    /*
     * Merge in the IATA "ADD" code list entries.
     */
    Bag addin = Repository.getVersionedTable(buildName("ITB", "ADD", suffix));

    // If the base search found nothing, the ADD table is used alone; otherwise both are combined.
    if (addin != null) {
      if (bag == null) {
        bag = addin;
      }
      else {
        bag = new BagUnion(bag, addin);
      }
    }

    return bag;
  }

  /**
   * @param code Numeric DE/CE identifier.
   * @param raw Value to be decoded.
   * @return Value decoded to name from code list.
   */
  public Object decodeValue(String code, String raw, RepositoryConnection repoConn)
  throws IOException
  {
    Object o = super.decodeValue(code, raw, repoConn);

    if (o != null) {
      return o;
    }

    /*
     * Decode things like U2, T3 in element 6353.
     */
    if ("6353".equals(code)) {

      /*
       * One of "CTUVYZ" followed by one or two digits.
       */
      boolean go = ((raw.length() == 2) || (raw.length() == 3 && raw.charAt(2) >= '0'
                    && raw.charAt(2) <= '9'))
                   && ("CTUVYZ".indexOf(raw.charAt(0)) != -1) && (raw.charAt(1) >= '0'
                   && raw.charAt(1) <= '9');

      // For example, raw "U23" is three characters, starts with 'U' and has digits after it, so it
      // is decoded through the generic "UNN" entry.
      if (go) {

        /*
         * Look up the generic "?NN" entry.
         */
        o = super.decodeValue(code, raw.charAt(0) + "NN", repoConn);

        /*
         * Append the digits to the description.
         */
        if (o instanceof String) {
          // Keeps the text after the first space; if the entry is "UNN Name", "U23" becomes "Name
          // (23)". With no space, the whole entry is kept.
          o = ((String) o).substring(((String) o).indexOf(' ') + 1) + " (" + raw.substring(1) + ")";
        }

        return o;
      }
    }
    else {
      return o;
    }

    return o;
  }
}
