package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Arrays;

//
// The markup symbols for an EDI document.
public class Symbol
{
  /**
   * All symbols start undefined with rank FROM_NOTHING, and this empty state is stashed, so reset
   * before any URI assignment returns to it.
   */
  public Symbol(EDI edi)
  {
    m_edi = edi;

    m_value  = new char[m_symbols.length];
    Arrays.fill(m_value, '\uffff');
    m_from   = new int[m_value.length];
    Arrays.fill(m_from, FROM_NOTHING);

    copyToStash();
  }

  private EDI        m_edi;

  /**
   * One character per usage constant; m_from holds the rank of the source that set the same index.
   */
  private char[] m_value = null;
  private int[]  m_from  = null;

  // Saved copy of the symbol data, restored by reset().
  private char[] m_stash = null;
  /**
   * Source ranks saved alongside m_stash.
   */
  private int[]  m_sfrom = null;

  // Indices for the m_value array.
  public static final int COMPONENT  = 0;
  public static final int DECIMAL    = 1;
  public static final int ELEMENT    = 2;
  public static final int FOLLOWING  = 3;
  public static final int INVALID    = 4;
  public static final int RELEASE    = 5;
  public static final int REPEAT     = 6;
  public static final int SEGMENT    = 7;
  public static final int TERTIARY   = 8;
  public static final int CONTINUED  = 9;
  public static final int TERMINATE  = 10;
  public static final int NUMPAD     = 11;
  public static final int DELIMITER  = 12;

  // Usage codes for code lookups and errors.
  public static final int ANYTHING   = -1;

  // Source codes for the m_from array.
  public static final int FROM_URI     = 5;
  /**
   * In set a higher rank wins. PI, XML and FILE share rank 3, so they can override each other; URI
   * bypasses the rank check entirely.
   */
  public static final int FROM_DIALECT = 4;
  public static final int FROM_PI      = 3;
  public static final int FROM_XML     = 3;
  public static final int FROM_FILE    = 3;
  public static final int FROM_AUTO    = 2;
  public static final int FROM_DEFAULT = 1;
  public static final int FROM_NOTHING = 0;

  // Names of markup symbols.
  private static String[] m_symbols = new String[] {
    "component",
    "decimal",
    "element",
    "following",
    "invalid",
    "release",
    "repeat",
    "segment",
    "tertiary",
    "continued",
    "terminate",
    "numpad",
    "delimiter"
  };

  /**
   * Fallback candidates in order of preference; best returns the first one not already used by
   * another symbol.
   */
  private static final String PLACEHOLDERS = "~*^|+:;!#@$%&/\\=<>{}[]()";

  // Returns a COPY of the symbol names.
  public static String[] getSymbolNames()
  {
    String[] result = new String[m_symbols.length];
    System.arraycopy(m_symbols, 0, result, 0, result.length);
    return result;
  }

  public void reset()
  {
    copyFromStash();
  }

  /**
   * The first call fixes the fallback choice with rank FROM_AUTO, so later calls return the same
   * character until set changes it.
   */
  public char charGeneric(int usage)
  {
    if (undefined(usage))
    {
      put(usage, best(usage), FROM_AUTO);
    }
    return get(usage);
  }
  public char charContinued()
  {
    if (undefined(CONTINUED))
    {
      put(CONTINUED, best(CONTINUED), FROM_AUTO);
    }
    return get(CONTINUED);
  }
  public char charComponent()
  {
    if (undefined(COMPONENT))
    {
      put(COMPONENT, best(COMPONENT), FROM_AUTO);
    }
    return get(COMPONENT);
  }
  public char charElement()
  {
    if (undefined(ELEMENT))
    {
      put(ELEMENT, best(ELEMENT), FROM_AUTO);
    }
    return get(ELEMENT);
  }
  public char charDecimal()
  {
    if (undefined(DECIMAL))
    {
      put(DECIMAL, best(DECIMAL), FROM_AUTO);
    }
    return get(DECIMAL);
  }
  public char charRelease()
  {
    if (undefined(RELEASE))
    {
      put(RELEASE, best(RELEASE), FROM_AUTO);
    }
    return get(RELEASE);
  }
  public char charInvalid()
  {
    if (undefined(INVALID))
    {
      put(INVALID, best(INVALID), FROM_AUTO);
    }
    return get(INVALID);
  }
  public char charRepeat()
  {
    if (undefined(REPEAT))
    {
      put(REPEAT, best(REPEAT), FROM_AUTO);
    }
    return get(REPEAT);
  }
  public char charSegment()
  {
    if (undefined(SEGMENT))
    {
      put(SEGMENT, best(SEGMENT), FROM_AUTO);
    }
    return get(SEGMENT);
  }
  public char charTertiary()
  {
    if (undefined(TERTIARY))
    {
      put(TERTIARY, best(TERTIARY), FROM_AUTO);
    }
    return get(TERTIARY);
  }
  public char charFollowing()
  {
    if (undefined(FOLLOWING))
    {
      put(FOLLOWING, best(FOLLOWING), FROM_AUTO);
    }
    return get(FOLLOWING);
  }
  public char charTerminate()
  {
    if (undefined(TERMINATE))
    {
      put(TERMINATE, best(TERMINATE), FROM_AUTO);
    }
    return get(TERMINATE);
  }
  public char charNumpad()
  {
    if (undefined(NUMPAD))
    {
      put(NUMPAD, best(NUMPAD), FROM_AUTO);
    }
    return get(NUMPAD);
  }
  public char charDelimiter()
  {
    if (undefined(DELIMITER))
    {
      put(DELIMITER, best(DELIMITER), FROM_AUTO);
    }
    return get(DELIMITER);
  }

  public char peekGeneric(int usage) { return get(usage); }
  public char peekContinued()  { return get(CONTINUED); }
  public char peekComponent()  { return get(COMPONENT); }
  public char peekElement()    { return get(ELEMENT); }
  public char peekDecimal()    { return get(DECIMAL); }
  public char peekInvalid()    { return get(INVALID); }
  public char peekRelease()    { return get(RELEASE); }
  public char peekRepeat()     { return get(REPEAT); }
  public char peekSegment()    { return get(SEGMENT); }
  public char peekTertiary()   { return get(TERTIARY); }
  public char peekFollowing()  { return get(FOLLOWING); }
  public char peekTerminate()  { return get(TERMINATE); }
  public char peekNumpad()     { return get(NUMPAD); }
  public char peekDelimiter()  { return get(DELIMITER); }

  public char setGeneric(int usage, char c, int from)   { return set(usage,c,from); }
  public char setContinued(char c, int from)   { return set(CONTINUED, c, from); }
  public char setComponent(char c, int from)   { return set(COMPONENT, c, from); }
  public char setElement(char c, int from)     { return set(ELEMENT  , c, from); }
  public char setDecimal(char c, int from)     { return set(DECIMAL  , c, from); }
  public char setInvalid(char c, int from)     { return set(INVALID  , c, from); }
  public char setRelease(char c, int from)     { return set(RELEASE  , c, from); }
  public char setRepeat(char c, int from)      { return set(REPEAT   , c, from); }
  public char setSegment(char c, int from)     { return set(SEGMENT  , c, from); }
  public char setTertiary(char c, int from)    { return set(TERTIARY , c, from); }
  public char setFollowing(char c, int from)   { return set(FOLLOWING, c, from); }
  public char setTerminate(char c, int from)   { return set(TERMINATE, c, from); }
  public char setNumpad(char c, int from)      { return set(NUMPAD   , c, from); }
  public char setDelimiter(char c, int from)   { return set(DELIMITER,c, from); }

  /**
   * The symbol becomes undefined but keeps the given rank, so a later set from a lower rank leaves
   * it undefined. charRepeat would still auto-assign a fallback.
   */
  public void offRepeat(int from)
  {
    put(REPEAT, '\uffff', from);
  }

  public void offRelease(int from)
  {
    put(RELEASE, '\uffff', from);
  }

  // At this point, we need a repeat symbol.
  // We may get a problem with the one from automatic or explicit detection.
  public char fixRepeat() throws ConverterException
  {
    if (!isValidSeparator(get(REPEAT), false))
    {
      put(REPEAT, best(REPEAT), FROM_AUTO);
    }
    return get(REPEAT);
  }

  public int fromNumpad() { return m_from[NUMPAD]; }

  // Separators that belong in a UNA (or equivalent).
  public static boolean inUNA(int usage)
  {
    switch (usage)
    {
      case COMPONENT:
      case DECIMAL:
      case ELEMENT:
      case RELEASE:
      case REPEAT  :
      case SEGMENT  :
      case CONTINUED  :
        return true;

      default         : return false;
    }
  }

  // Gets symbols from edi.params.
  public void assignFromURI(EDI edi) throws ConverterException
  {
    // Each symbol name doubles as the adapter parameter name; an absent or empty parameter leaves
    // that symbol untouched.
    for (int usage=0; usage<m_symbols.length; ++usage)
    {
      String name = m_symbols[usage];

      String data = edi.getAdapterParam(name);

      if (data == null || data.length() == 0)
        continue;

      char c = '\uffff';

      try
      {
        c = decodeSymbol(name,data,canUseSpace(edi));
      }
      catch (EDIInvalidSymbolException e)
      {
        // Report the invalid symbol as an error.
        m_edi.error(61,null,e.getInput(),getNameFromUsage(usage));
      }

      set(usage,c, FROM_URI);
    }

    // The URI-configured state becomes the one that reset restores.
    copyToStash();
  }

  /**
   * Returns true only when the processing instruction named a known symbol and was applied; an
   * invalid value becomes a warning and returns false.
   */
  public boolean assignFromPI(String target, String data) throws ConverterException
  {
    try
    {
      return assignFromPIImpl(target,data);
    }
    catch (EDIInvalidSymbolException e)
    {
      // Report the invalid symbol as a warning.
      m_edi.warning(61,null,e.getInput(),e.getUsage());
      return false;
    }
  }

  public static boolean isValidSeparator(int c) { return isValidSeparator(c,false); }
  /**
   * An int of -1 is rejected; any other int is checked as a char.
   */
  public static boolean isValidSeparator(int c, boolean space)
  {
    return c == -1 || c == -1 ? false : isValidSeparator((char)c,space);
  }

  public static boolean isValidSeparator(char c) { return isValidSeparator(c,false); }
  public static boolean isValidSeparator(char c, boolean space)
  {
    if (c == '\uffff')
      return false;

    if (!space)
    {
      if (c == ' ') // Template body separator.
        return false;
    }

    if (  (c >= '0' && c <= '9')  // Digits are never permitted.
       || (c >= 'A' && c <= 'Z')
       || (c >= 'a' && c <= 'z')
       )
      return false;

    if (  (c >= 'À') && (c != '×') && (c != '÷') ) // Nothing from U+00C0 on, except × and ÷.
      return false;

    return true;
  }
  /**
   * Returns null for codes outside the table, including ANYTHING.
   */
  public static String getNameFromUsage(int code)
  {
    return code >= 0 && code < m_symbols.length ? m_symbols[code] : null;
  }
  /**
   * Returns -1 for an unknown name.
   */
  private static int getUsageFromName(String name)
  {
    for (int usage=0; usage<m_symbols.length; ++usage)
    {
      if (m_symbols[usage].equals(name))
      {
        return usage;
      }
    }
    return -1;
  }

  // This is the method to use to access m_value[].
  private char get(int code) { return m_value[code]; }
  /**
   * Writes unconditionally, without the rank, validity or clash rules of set.
   */
  private char put(int code, char value, int from)
  {
    m_value[code] = value;
    m_from[code] = from;
    return value;
  }

  private boolean undefined(int code)
  {
    return get(code) == '\uffff';
  }

  // Return value of the stored symbol.
  private char set(int usage, char c, int from)
  {
    if (m_from[usage] > from && from != FROM_URI)
      return get(usage);

    if (usage == RELEASE && c == '\uFFFF')
    {
      return put(RELEASE, '\uffff', from);
    }
    // NUMPAD must not be a valid separator. If it is, fallback to space instead.
    else if (usage == NUMPAD)
    {
      // NUMPAD must not be a valid separator; a valid separator or an undefined value becomes
      // space.
      return put(NUMPAD, (!isValidSeparator(c,false) && c != '\uFFFF') ? c : ' ', from);
    }
    // DELIMITER is 'Q' or a valid separator. Otherwise it is left undefined.
    else if (usage == DELIMITER)
    {
      // Any character that is neither 'Q' nor a valid separator leaves DELIMITER undefined.
      return put(DELIMITER, (c == 'Q' || isValidSeparator(c,false)) ? c : '\uffff', from);
    }
    // INVALID can be almost anything, but must be defined.
    else if (usage == INVALID)
    {
      if (c == '\uFFFF')
      {
        return put(INVALID, best(INVALID,c), FROM_AUTO);
      }
    }
    else if (!isValidSeparator(c,canUseSpace(m_edi)))
    {
      return put(usage, best(usage,c), FROM_AUTO);
    }

    // Looks for another usage already holding c to resolve the clash.
    for (int other=0; other<m_value.length; ++other)
    {
      if (  other != usage
         && m_value[other] == c)
      {
        // The existing symbol has the same from or a higher one.
        // We can't swap symbols.
        if (m_from[other] >= from && from != FROM_URI)
        {
          // Give up. Get a new symbol.
          return put(usage, best(usage,c), FROM_AUTO);
        }

        // We're overriding something with lower authority. Fallback to stock.
        put(other, '\uffff', FROM_NOTHING);

        put(usage, c, from);

        put(other, best(other), FROM_AUTO);

        return c;
      }
    }

    return put(usage,c,from); // Nothing to override.
  }

  private void copyToStash()
  {
    // Allocated once; later calls overwrite the same arrays.
    if (m_stash == null)
    {
      m_stash = new char[m_value.length];
      m_sfrom = new int[m_value.length];
    }

    System.arraycopy(m_value, 0, m_stash, 0, m_value.length);
    System.arraycopy(m_from , 0, m_sfrom, 0, m_value.length);
  }
  private void copyFromStash()
  {
    System.arraycopy(m_stash, 0, m_value, 0, m_value.length);
    System.arraycopy(m_sfrom, 0, m_from , 0, m_value.length);
  }

  // Uses the hint if it is a valid, unused separator; otherwise a fallback.
  private char best(int usage, char hint)
  {
    if (  (hint != '\uffff')
       && isValidSeparator(hint,canUseSpace(m_edi))
       && (hint != peekContinued())
       && (hint != peekComponent())
       && (hint != peekDecimal())
       && (hint != peekElement())
       && (hint != peekFollowing())
       && (hint != peekRelease())
       && (hint != peekRepeat())
       && (hint != peekSegment())
       && (hint != peekTertiary())
       && (hint != peekTerminate())
       )
    {
      return hint;
    }

    // Allow DELIMITER to be 'Q' even when used already elsewhere.
    if (usage == DELIMITER && hint == 'Q')
    {
      return 'Q';
    }
    else
    {
      return best(usage);
    }
  }
  private char best(int usage)
  {
    StrBuilder avoid;
    switch (usage)
    {
      case ANYTHING  : avoid = new StrBuilder(PLACEHOLDERS);                        break;
      case CONTINUED : avoid = new StrBuilder(PLACEHOLDERS);                      break;
      case COMPONENT : avoid = new StrBuilder(":" + PLACEHOLDERS);                    break;
      case ELEMENT   : avoid = new StrBuilder("+" + PLACEHOLDERS);                break;
      case DECIMAL   :
        {
          avoid = new StrBuilder(9);
          avoid.append(Numbers.getSystemDecimal());
          avoid.append(PLACEHOLDERS);
          break;
        }
      case FOLLOWING : avoid = new StrBuilder(PLACEHOLDERS);               break;
      case RELEASE   : avoid = new StrBuilder("?" + PLACEHOLDERS);             break;
      case REPEAT    : avoid = new StrBuilder("*" + PLACEHOLDERS);             break;
      case SEGMENT   : avoid = new StrBuilder("'" + PLACEHOLDERS);            break;
      case TERMINATE : avoid = new StrBuilder(PLACEHOLDERS);           break;
      case TERTIARY  : avoid = new StrBuilder("&" + PLACEHOLDERS);           break;
      case DELIMITER : avoid = new StrBuilder(PLACEHOLDERS);        break;
      case INVALID   :
        {
          return peekRelease() == '?' ? '_' : '?';
        }
      case NUMPAD    : return ' ';
      default        : avoid = new StrBuilder(PLACEHOLDERS);                         break;
    }

    yank(avoid, peekSegment());
    yank(avoid, peekElement());
    yank(avoid, peekRelease());
    yank(avoid, peekComponent());
    yank(avoid, peekDecimal());
    yank(avoid, peekRepeat());
    yank(avoid, peekTertiary());
    yank(avoid, peekFollowing());
    yank(avoid, peekContinued());
    yank(avoid, peekDelimiter());

    return avoid.length() == 0 ? '\uffff' : avoid.charAt(0);
  }

  /**
   * Removes occurrences of c from the candidate list in place.
   */
  private void yank(StrBuilder sb, char c)
  {
    for (int i=0; i<sb.length(); ++i)
    {
      if (sb.charAt(i) == c)
        sb.deleteCharAt(i);
    }
  }

  /**
   * The target must start with "edi-" and the rest must be a symbol name, so "edi-element" sets
   * ELEMENT. A symbol that is already defined with a different character is not changed and a
   * warning is issued. Repeating the same character succeeds.
   */
  private boolean assignFromPIImpl(String target, String data) throws ConverterException
  {
    if (target == null || data == null || !target.startsWith("edi-") || data.length() == 0)
      return false;

    target = target.substring(4);

    int usage = Symbol.getUsageFromName(target);
    if (usage == -1)
      return false;

    char c = Symbol.decodeSymbol(target, data, canUseSpace(m_edi));
    if (undefined(usage) == false && get(usage) != c)
    {
      m_edi.warning(56, null, Symbol.getNameFromUsage(usage));
      return false;
    }
    set(usage,c,FROM_XML);
    return true;
  }

  /**
   * 'Q' means either a double or a single quote opens a quoted value; an undefined delimiter means
   * no quoting at all.
   */
  public boolean isLeftQuote(char left)
  {
    if (m_value[DELIMITER] == 'Q')
      return left == '"' || left == '\'';
    else if (m_value[DELIMITER] == '\uffff')
      return false;
    else
      return left == m_value[DELIMITER];
  }
  /**
   * Brackets close with their counterpart and any other character closes with itself; this does
   * not depend on the symbol table.
   */
  public boolean isRightQuote(char left, char right)
  {
    switch (left)
    {
      case '(': return right == ')';
      case '<': return right == '>';
      case '[': return right == ']';
      case '{': return right == '}';
      default : return left == right;

    }
  }

  /**
   * Validates the decoded character for its usage. INVALID accepts anything, and NUMPAD must not
   * be a valid separator. DELIMITER accepts 'Q' and otherwise falls through to the default check
   * that it is a valid separator.
   */
  private static char decodeSymbol(String name, String data, boolean space)
  throws EDIInvalidSymbolException
  {
    char chr = CharHelpers.decodeSymbol(data);
    int usage = getUsageFromName(name);

    switch (usage)
    {
      case INVALID:
      {
        break;
      }
      case NUMPAD:
      {
        // VERY strange rule, indeed.
        if (isValidSeparator(chr, space))
          throw new EDIInvalidSymbolException(name, CharHelpers.toError(chr));
        break;
      }
      case DELIMITER:
      {
        if (chr == 'Q')
          return chr;
      }
      default:
      {
        if (!isValidSeparator(chr, space))
          throw new EDIInvalidSymbolException(name, CharHelpers.toError(chr));
        break;
      }
    }
    return chr;
  }

  // Thrown when a symbol value is not acceptable for its usage.
  private static class EDIInvalidSymbolException extends EDIConverterException
  {
    private static final long serialVersionUID = -5381820045276104705L;

    private String m_usage;

    private String m_input;

    public EDIInvalidSymbolException(String usage, String input)
    {
      super("", (EDIContext)null);
      m_usage = usage;
      m_input = input;
    }

    public String getUsage()
    {
      return m_usage;
    }
    public String getInput()
    {
      return m_input;
    }
  }

  // GENERIC allows space as a separator.
  private static boolean canUseSpace(EDI edi)
  {
    return (edi.getDialect() instanceof GENERIC)
      ||   ("GENERIC".equals(edi.getForcedDialect()));
  }
}
