/*
 * Breaks one Cargo segment's text into tokens and hands each to a TokenReceiver with its position,
 * sub position and repetition set as context. QQ segments are split on spaces, and AD segments
 * into the part after the dot and the rest. Every other segment is walked against the dialect's
 * structure for its name, one field at a time. doSimpleElement matches a single field by its type,
 * reports missing, mismatched or unknown values through the EDI error and warning calls, and moves
 * m_pos or m_sub on. The cursor fields m_pos, m_sub and m_rep are shared by these methods and
 * reset at the start of every tokenize call.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class CargoTokenizer implements EDITokenizer {
  private EDI m_edi;
  private CARGO m_dialect;
  private int m_pos  = 0;
  private int m_sub  = 0;
  private int m_rep  = 1;   // repetition index for pos
  private String m_segName;
  private CargoSegment m_currentSeg;

  public int getPos() { return m_pos; }
  public int getSub() { return m_sub; }
  public int getTri() { return 0; }
  public int getRep() { return m_rep; }
  public String getSegmentName() { return m_segName; }
  public int getCurAtomType() {
    return 0;
  }
  /**
   * Repetition comes first here, then pos and sub, unlike the pos-first layout of CargoTokenTree
   * addresses.
   */
  public int[] getAddr() {
    return new int[] {m_rep,m_pos,m_sub};
  }
  public String getElementName() { throw new UnsupportedOperationException("CargoTokenizer.getElementName()"); }
  public boolean hasTokenAddress() { return true; }

  public CargoTokenizer(EDI edi, Dialect dial) {
    m_edi = edi;
    m_dialect = (CARGO)dial;
  }

  /**
   * The start offset i is used only for structured segments; the QQ and AD branches read sb from
   * its start.
   */
  public void tokenize(StrBuilder sb,
                       int i,
                       String segName,
                       TokenReceiver subSeg,
                       Segment currentSeg) throws ConverterException {
    m_segName = segName;
    m_currentSeg = (CargoSegment)currentSeg;
    m_pos = 0;
    m_sub = 0;
    m_rep = 1;

    // QQ segments are delimited by spaces.
    if (sb.charAt(0) == 'Q' && sb.length() > 2) {
      String firstEl = AdapterHelpers.nth(sb,1,' ',(char)0);
      // The offsets p below assume single spaces between elements and move on by each element's
      // length plus one.
      String[] elements = Str.split(sb.substring(2),' ');
      Token tok = new Token(firstEl,0,2);
      tok.setContext(1,0,0,1);  // context for error positioning
      subSeg.newEDIToken(tok);
      int p = 3;
      for (int el=0; el<elements.length; el++) {
        Token child = new Token(elements[el],p,p+elements[el].length());
        p+=(elements[el].length()+1);
        // The first token takes position 1, so the element at index el gets position el+2.
        child.setContext(el+2,0,0,1);
        subSeg.newEDIToken(child);
      }
      return;
    }

    // AD segments:
    if (sb.charAt(0) == '.' && sb.length() > 2) {
      String firstEl = AdapterHelpers.nth(sb.substring(1),1,' ',(char)0);
      // Skips the dot and the first element, then trims, so blanks around the second part are
      // dropped.
      String lastEl = sb.substring(firstEl.length()+1).trim();
      Token tok = new Token(firstEl,1,firstEl.length()+1);
      tok.setContext(1,0,0,1);  // context for error positioning
      subSeg.newEDIToken(tok);
      // A second token is only sent when something follows the first element.
      if (lastEl.length() > 0) {
        Token child = new Token(lastEl,firstEl.length()+2,firstEl.length()+lastEl.length()+2);
        child.setContext(2,0,0,1);
        subSeg.newEDIToken(child);
      }
      return;
    }

    Tree3 segs = m_dialect.getStructure(m_segName);
    Runtype fieldType;
    m_pos = 1;
    while (i < sb.length()) {
      m_sub = 0;
      // A position the structure does not define ends the segment: E93 is reported, and the whole
      // rest of the text becomes one token at that position.
      if ((fieldType=segs.get(m_pos)) == null) {
        m_edi.error(Erc.E93,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),escaper(sb,i,0));
        // Token end offsets are inclusive, hence the length minus one.
        Token tok = new Token(sb.substring(i),i,sb.length()-1);
        tok.setContext(m_pos,0,0,m_rep);
        subSeg.newEDIToken(tok);
        return;
      } else if (fieldType.isComplex()) {   // Structure:
        Runtype subField;
        boolean fieldMandatory = fieldType.isMandatory();
        int oldI;
        m_sub = 1;
        // Sub fields are walked from 1 until the structure has none left; doSimpleElement advances
        // m_sub, and a consumed sub with jumpToOnEqual set jumps to that sub instead.
        while ((subField=segs.get(m_pos,m_sub)) != null) {
          oldI = i;
          i = doSimpleElement(sb,i,subSeg,subField,false);
          if (oldI != i) {
            if (subField.jumpToOnEqual() > 0) {
              m_sub = subField.jumpToOnEqual();
            }
          } else {  // Nothing consumed for this sub element.
            // When nothing was consumed, an optional structure whose first sub is empty is dropped
            // at once. Otherwise a mandatory literal sub stops the structure, and an optional
            // literal with jumpToOnNotEqual set jumps to that sub.
            if (fieldMandatory || m_sub > 1) {
              if (subField.isLiteral()) {
                if (subField.isMandatory()) { break; }
                else if (subField.jumpToOnNotEqual() > 0) { m_sub = subField.jumpToOnNotEqual(); }
              }
            } else { break; }
          }
        }
        m_sub = 0; m_pos++;
      } else {    // Simple element:
        int oldI = i;
        i = doSimpleElement(sb,i,subSeg,fieldType,true);
        // Jumping back forms a repeating group. For example, a field at pos 5 with jumpToOnEqual 3
        // that consumes text sets m_pos to 3 and raises m_rep from 1 to 2.
        if (oldI != i && fieldType.jumpToOnEqual() > 0) {
          m_pos = fieldType.jumpToOnEqual();
          m_rep++;
        } else if (oldI == i && fieldType.jumpToOnNotEqual() > 0) {
          m_pos = fieldType.jumpToOnNotEqual();
          m_rep++;
        }
      }
    }
  }

  /**
   * Returns the new offset into sb; an unchanged offset tells the caller nothing was consumed.
   * Each branch moves m_pos at top level or m_sub inside a structure, except the '&' branch on a
   * match, which sets m_pos directly.
   */
  private int doSimpleElement(StrBuilder sb,
                              int i,
                              TokenReceiver subSeg,
                              Runtype fieldType,
                              boolean topLevel)
  throws ConverterException {
    // Field:
    final char ft = fieldType.type().charAt(0);
    boolean fieldMandatory = fieldType.isMandatory();
    int length;
    String mat;
    // At end of input a mandatory field is reported, with E96 for a literal and E95 otherwise,
    // under a name such as ABC.3, or ABC.3.2 for a sub field.
    if (i == sb.length()) {
      // Note: a mandatory field with desc "\n" is not reported as missing.
      if (fieldMandatory && !"\n".equals(fieldType.desc())) {
        String elem = m_segName+'.'+m_pos+(m_sub==0?"":"."+m_sub);
        if (fieldType.isLiteral()) {
          m_edi.error(Erc.E96,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),m_segName,elem);
        } else {
          m_edi.error(Erc.E95,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),m_segName,elem);
        }
      }
      if (topLevel) { m_pos++; } else { m_sub++; }
    } else switch (ft) {
      case 'a': case 't':
      case 'n': case 'm': case 'r':
          length = match(sb,i,fieldType);
          // An optional field that matches nothing, or fewer characters than its minimum, is
          // skipped without consuming input.
          if (!fieldMandatory && (length == 0 || length < fieldType.minimum())) {
            if (topLevel) { m_pos++; } else { m_sub++; }
            break;
          }
          if (length >= fieldType.minimum()) {
            String atom = sb.substring(i,i+length);
            // Codelist checks are skipped for the n and r types; a value outside the subset is an
            // error under strict lookup and otherwise only a warning.
            boolean nType = fieldType.type().equals("n");
            if (!nType && fieldType.type().equals("r")) { nType = true; }
            if (!nType) {
              if (!fieldType.isInCodelistSubset(atom)) {
                if (m_edi.getStrictLookup()) {
                  m_edi.error(Erc.E8,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),atom,fieldType.getCodelistSubset());
                } else {
                  m_edi.warning(Erc.E8,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),atom,fieldType.getCodelistSubset());
                }
              }
            }
            Token tok = new Token(atom,i,i+length-1);
            tok.setContext(m_pos,m_sub,0,m_rep);
            subSeg.newEDIToken(tok);
            if (topLevel) { m_pos++; } else { m_sub++; }
            i+=length;
          } else {   // Too short: try to match a codelist value instead.
            // A mandatory field that matches too few characters may still be a codelist value. If
            // none matches, E93 is reported and the rest of the text becomes one token, which ends
            // the field loop.
            mat = fieldType.isInCodelistSubset(sb,i);
            if (mat == null) {
              m_edi.error(Erc.E93,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),escaper(sb,i,0));
              Token tok = new Token(sb.substring(i),i,sb.length()-1);
              tok.setContext(m_pos,m_sub,0,m_rep);
              subSeg.newEDIToken(tok);
              i = sb.length();
            } else {
              Token tok = new Token(mat,i,i+mat.length()-1);
              tok.setContext(m_pos,m_sub,0,m_rep);
              subSeg.newEDIToken(tok);
              i+=mat.length();
              if (topLevel) { m_pos++; } else { m_sub++; }
            }
          }
          break;
      case '&':
          // A nonzero typeTest result is the position to jump to. The offset steps back by
          // unparseCharacters minus one, so with 1 it stays put and with 3 it goes back two.
          if ((length = fieldType.typeTest(sb.charAt(i))) != 0) {
            i-=(fieldType.unparseCharacters()-1);
            m_pos=length;
            m_rep++;
          } else {  // otherwise move on to the next field.
            if (topLevel) { m_pos++; } else { m_sub++; }
          }
          break;
      case '\'':
          // A matching literal is consumed. A missing mandatory literal gives E92 with the
          // expected text, the offset and as many characters found there; the cursor moves on
          // either way.
          if (sb.substring(i).startsWith(fieldType.desc())) {
            i+=fieldType.desc().length();
          } else if (fieldMandatory) {
            m_edi.error(Erc.E92,new CargoContext(m_currentSeg,m_pos,m_rep,m_sub,0,0),
                    escaper(fieldType.desc()),""+i,escaper(sb,i,fieldType.desc().length()));
          }
          if (topLevel) { m_pos++; } else { m_sub++; }
          break;
    }
    return i;
  }

  /**
   * Counts the leading characters at off that fit the type, up to its maximum: n takes digits, m
   * digits and uppercase letters, r digits and dots, a uppercase letters, and t uppercase letters,
   * digits, '-', '.' and spaces. Type n with maximum 5 on "12A" gives 2, and any other type letter
   * accepts characters up to the maximum or the end.
   */
  private int match(StrBuilder sb, int off, Runtype fieldType) {
    int i, maxlen = fieldType.maximum();
    final char ft = fieldType.type().charAt(0);
    for (i=0; i<maxlen && i+off < sb.length(); i++) {
      final char c = sb.charAt(i+off);
      switch (ft) {
      case 'n':
              if (c < '0' || c > '9') { return i; }
              break;
      case 'm':
              if (c < '0' || (c > '9' && c < 'A') || c > 'Z') { return i; }
              break;
      case 'r':
              if (c < '0' || c > '9') {
                if (c != '.') { return i; }
              }
              break;
      case 'a':
              if (c < 'A' || c > 'Z') { return i; }
              break;
      case 't':
              if (!((c>='A' && c<='Z') || (c>='0' && c<='9') || c=='-' || c=='.' || c==' ')) {
                return i;
              }
              break;
      }
    }
    return i;
  }

  /**
   * A len of 0 means up to the end of sb; newlines and carriage returns are written as backslash-n
   * and backslash-r so they show in messages.
   */
  private String escaper(CharSequence sb,int off, int len) {
    StrBuilder retval = new StrBuilder();
    int l = len;
    if (l==0) { l = sb.length()-off; }
    for (int i=off; i<sb.length() && l>0; i++,l--) {
      switch (sb.charAt(i)) {
      case '\n': retval.append("\\n"); break;
      case '\r': retval.append("\\r"); break;
      default:   retval.append(sb.charAt(i)); break;
      }
    }
    return retval.toString();
  }
  private String escaper(CharSequence sb) { return escaper(sb,0,sb.length()); }
}
