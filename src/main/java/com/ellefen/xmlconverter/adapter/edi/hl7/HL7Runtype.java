/*
 * Builds the runtime type tree for an HL7 field and its components from dialect and repository
 * lookups. processStepCode resolves the step code to either a simple element or a comma-separated
 * composite description. For a composite it creates one child per component through the private
 * constructor, which recursively builds subcomponents the same way. CE-family flags pass upward
 * through m_hasCE and the parent's m_ce and m_table. Once the children exist, each complex child's
 * grandchildren get sequential m_mor positions, and some children are then flattened.
 */
package com.ellefen.xmlconverter.adapter.edi.hl7;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Str;

public class HL7Runtype extends Runtype
{
  public HL7Runtype(Dialect dialect, String code, int repo, String version) throws ConverterException
  {
    super(dialect, code, repo, version);
  }

  protected void processStepCode(Dialect dialect) throws ConverterException
  {
    String composite = null;
    String element = null;

    // An empty or missing code uses EMPTY_XEB and skips the dialect lookup.
    if (m_code == null || m_code.length() == 0)
      element = EMPTY_XEB;
    else
      element = dialect.lookupElement(m_code);
    // A lookup result whose first character is not a lowercase letter is a composite description
    // rather than an element, so it moves to composite.
    if (element != null && (element.charAt(0) < 'a' || element.charAt(0) > 'z'))
    {
      composite = element;
      element = null;
    }

    // If the lookup found nothing, error 67 is reported and EMPTY_XEB is used so that building can
    // continue.
    if (element == null && composite == null)
    {
      dialect.getEDI().error(67, null, m_code);
      element = EMPTY_XEB;
    }

    if (element != null) // It is an element.
    {
      buildSimpleType(element, 2);
    }
    else if (dialect instanceof HL7)
    {
      // This is an HL7 composite, so parse that and create subfields.
      String [] tok = Str.split(composite, ',', 5);

      m_type = tok[0];
      if ("*".equals(m_type))
        m_type = m_code;

      // A type token such as "CWE*T" splits into m_type "CWE" and m_table "T".
      int pos = m_type.indexOf('*');
      if (pos != -1)
      {
        m_table = m_type.substring(pos + 1);
        m_type = m_type.substring(0, pos);
      }

      m_ce = isCE(m_type);
      m_hasCE = (m_ce != NOT_CE);
      m_cmGrows |= isCM(m_type);
      m_desc = tok[4];
      m_complex = true;
      m_children = allocateRuntypeArray(m_type);

      // Suffixes are 1-based component numbers. Any child that carries CE information marks this
      // type as well.
      for (int s = 1; s <= m_children.length; s++)
      {
        m_children[s-1] = new HL7Runtype(dialect, this, s);
        m_hasCE |= m_children[s-1].m_hasCE;
      }

      // Compute the real MOR values of the grandchildren.
      for (int s = 0; s < m_children.length; s++)
      {
        Runtype child = m_children[s];

        if (!child.m_complex)
          continue;

        // The counter m runs across all grandchildren of one child. A simple grandkid takes one
        // position, and a complex grandkid takes one position per subkid. For example, grandkids
        // [simple, complex with 2 subkids, simple] get m_mor values 1, 2, 3 and 4.
        int m = 0;
        boolean isDotted = false;

        for (int i = 0; i < child.m_children.length; i++)
        {
          Runtype grandkid = child.m_children[i];

          if (grandkid.m_complex)
          {
            isDotted = (grandkid.m_children.length > 1);

            for (int g = 0; g < grandkid.m_children.length; g++)
            {
              Runtype subkid = grandkid.m_children[g];

              m++;
              subkid.m_mor = m; // Each subkid gets a unique position.
            }
          }
          else
          {
            m++;
            grandkid.m_mor = m;
          }
        }

        // flatten receives the total position count m computed above.
        if (isDotted)
          child.flatten(m); // If there are any dotteds re-compute alternates.
      }
    }
  }

  /**
   * Builds component number suffix of the parent from the repository's composite step string. A
   * string without a comma is a short reference: a requirement character followed by a name and an
   * optional "(table)", for example "!XX(T1)", which gives md "!", name "XX" and table "T1". The
   * reference is then replaced by the element or composite definition it names, prefixed with md.
   */
  private HL7Runtype(Dialect dialect, Runtype parent, int suffix)
  {
    super(dialect, parent, suffix);

    m_suffix = suffix;
    String path = m_repoConn.getCompositeStep(parent.m_type, suffix);
    if (path.indexOf(',') == -1)
    {
      String md = path.substring(0, 1); // requirement indicator
      String name = path.substring(1);
      String table = null;

      int pos = name.indexOf('(');

      if (pos > 0)
      {
        table = name.substring(pos+1, name.length()-1);
        name = name.substring(0, pos);
      }

      String t = name;
      if (t.indexOf('.') > 0)
        t = t.substring(0, t.indexOf('.')); // keep the part before the first dot

      // Transfer CE info up to the parent.
      char ch = isCE(t);
      if (ch != NOT_CE) // CE, CF, CNE, CWE.
      {
        parent.m_ce = ch;
        parent.m_hasCE = true;

        // Only the first component hands its table to the parent, and only when the parent has no
        // table yet.
        if (table != null && suffix == 1 && parent.m_table == null)
          parent.m_table = table;
      }

      String tmp = m_repoConn.lookupElement(name);
      if (tmp != null && tmp.charAt(0) != '*')  // It is an element.
      {
        path = md + tmp;
      }
      else
      {
        tmp = m_repoConn.lookupComposite(name);   // It is a composite.
        if (tmp != null)
        {
          if (table != null)
          {
            // The table is spliced into the composite's type token after dropping tmp's first
            // character. For example, "xCE,a,b" with table T1 becomes "CE*T1,a,b", and "xCE*old,a"
            // becomes "CE*T1,a".
            int p1 = tmp.indexOf(',');
            int p2 = tmp.indexOf('*');

            if (p2 < 0 || p2 > p1)
              p2 = p1;

            tmp = tmp.substring(1, p2) + '*' + table + tmp.substring(p1);
            path = md + tmp;
          }
          else
          {
            path = md + tmp.substring(1);
          }
        }
      }
      m_code = name;
    }

    // A leading '!' in the path marks the component as mandatory.
    m_mandatory = (path.charAt(0) == '!');
    m_repeat = 1;
    m_parentKind = 'c';
    m_parentType = parent.m_type;

    if (parent.m_table != null)
    {
      // For a CQ parent, the parent's table goes to component 2 instead of component 1.
      int s = parent.m_type.equals("CQ") ? 2 : 1;
      if (suffix == s) // Only do the first one, assume only one needs the table.
        m_table = parent.m_table;
    }

    // A lowercase character after the requirement character means a simple element definition.
    if ((path.charAt(1) >= 'a' && path.charAt(1) <= 'z'))
    { // If it is a simple type, just build that.
      m_complex = false;
      m_pos = parent.getPos();
      // The position is derived from the parent's depth. With parent sub 0, suffix 2 gives sub 2
      // and tri 0. With parent sub 3 and tri 0, it gives sub 3 and tri 2. With a nonzero parent
      // tri, the tri is kept and qua becomes the suffix.
      m_sub = parent.getSub() > 0 ? parent.getSub() : suffix;

      if (parent.getTri() == 0)
        m_tri = parent.getSub() > 0 ? suffix : 0;
      else
      {
        m_tri = parent.getTri();
        m_qua = suffix;
      }

      buildSimpleType(path.substring(1), 4);
      position(m_pos, m_sub, m_tri);
    }
    else
    {
      // tok[0] still begins with the requirement character, hence the substring(1) calls below.
      String [] tok = Str.split(path, ',', 5);
      int pos = tok[0].indexOf('*');

      if (pos == -1)
        m_type = tok[0].substring(1); // NM, ID, FT, etc.
      else
      {
        // A table given in the reference, or inherited from the parent, takes priority over one
        // embedded in the type token.
        if (m_table == null)
          m_table = tok[0].substring(pos + 1);

        m_type = tok[0].substring(1, pos);
      }

      m_ce = isCE(m_type);
      m_hasCE = (m_ce != NOT_CE);
      m_cmGrows |= isCM(m_type);
      m_desc = tok[4];
      m_complex = true;
      m_children = allocateRuntypeArray(m_type);

      // Each complex component recursively builds its own subcomponents.
      for (int s = 1; s <= m_children.length; s++)
      {
        m_children[s-1] = new HL7Runtype(dialect, this, s);
        m_hasCE |= m_children[s-1].m_hasCE;
      }
    }
  }

  /**
   * Returns true only for the exact keys "NA", "MA" and "CM", or for keys longer than three
   * characters that begin with "Z_C". For example, "Z_C1" is true and "Z_C" is false.
   */
  protected boolean isCM(String key)
  {
    if (key == null || key.length() < 2)
      return false;

    char type0 = key.charAt(0);
    char type1 = key.charAt(1);

    if (key.length() == 2)
    {
      if ((type0 == 'N' && type1 == 'A') ||
          (type0 == 'M' && type1 == 'A') ||
          (type0 == 'C' && type1 == 'M'))
        return true;
    }
    else if (key.length() > 3)
    {
      if (type0 == 'Z' && type1 == '_' && key.charAt(2) == 'C')
        return true;
    }
    return false;
  }

  /**
   * Returns:
   *  - for "CE" or "CF" - 'E' or 'F'
   *  - for "CNE" or "CWE" - 'N' or 'W'
   *  - otherwise '-'.
   */
  protected char isCE(String key)
  {
    if (key.length() < 2 || key.length() > 3)
      return NOT_CE;
    if (key.charAt(0) != 'C')
      return NOT_CE;
    if (key.length() == 2)
      return (key.charAt(1) == 'E' || key.charAt(1) == 'F') ? key.charAt(1) : NOT_CE;
    if (key.charAt(2) != 'E')
      return NOT_CE;
    return (key.charAt(1) == 'N' || key.charAt(1) == 'W') ? key.charAt(1) : NOT_CE;
  }

  /**
   * The listed codes short-circuit to true. Any other code defers to the base class rule.
   */
  protected boolean canDecode()
  {
    // These codes are always treated as decode-able.
    if ("00001,00002,00005,00509".indexOf(code()) >= 0)
      return true;

    return super.canDecode();
  }
}
