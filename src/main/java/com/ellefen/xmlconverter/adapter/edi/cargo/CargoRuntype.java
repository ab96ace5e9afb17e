package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.regex.Pattern;

/**
 * Runtype for the CARGO dialect. Besides the generic atoms and complexes it
 * knows repeat, choice, literal, regex, end-of-data and segment split steps.
 * Step types are the indexes into {@link #decode}.
 */
public class CargoRuntype extends Runtype {
    
    /**
     * Each repeat gets its own ID. We associate a RepeatEnd with its
     * RepeatStart.
     */
    private int m_repeatID;

    /**
     * Each CARGO runtype has a backmap index. Think of it as a subscript
     * to an array of backmap addresses.
     */
    private int m_backmapIndex;

    /**
     * Each addressable XML element is given an index. XML tags are generated
     * as segment.xmlIndex, or segment.xmlIndex.subIndex for children.
     */
    private int m_xmlIndex;

    /**
     * This is the position to jump to on equal. A jump means setting the
     * position indicator and starting processing of the flow at that position.
     */
    private int m_jumpOnEQ;
    
    /**
     * This is the position to jump to on not equal. A jump means setting the
     * position indicator and starting processing of the flow at that position.
     */
    private int m_jumpOnNE;

    /**
     * Jump target given with a doubled "<<". When not set, the not equal
     * target is used instead.
     */
    private int m_jumpOnNeverEqual;

    /** When non-zero, some number of \r\n sequences. */
    private int m_crlfRequired;
    
    /** We reduce the lead separator to this kind of symbol (-, /, space). */
    private char m_leadSeparator;

    /** The kind of step, an index into {@link #decode}. */
    private int m_stepType;

    /** Is this a CRLF literal (both have same step type). */
    private boolean m_isEOL;
    
    /** If this is a segment level step with a choice test, store the string. */
    private String m_choiceTest;
    
    /** Step is marked as--> meaning it can only be generated to XML and not EDI. */
    private boolean m_isToXmlOnly;

    /** When set, the step is hidden from SEF. */
    private boolean m_fromXmlTest;

    /** Set by the 'p' marker. */
    private boolean m_isPending;

    /** The SEF requirement marker of this step ('c', 'm' or 'o'), or zero when not set. */
    private char m_sefRequired;

    /** When set, the step is hidden from SEF and XSD. */
    private boolean m_sefInvisible;

    /** If (r)egex type step, it holds the equivalent pre-compiled pattern. */
    private Pattern m_pattern;

    private final static String START_REPEAT_STR = "RepeatStart";
    private final static String END_REPEAT_STR = "RepeatEnd";
    private final static String START_CHOICE_STR = "ChoiceStart";
    private final static String END_SEGMENT_STR = "EndOfData";
    private final static String REGEX_STR = "Regex";
    private final static String SEG_SPLIT_STR = "SegSplit";

    /** Names of the step types, indexed by step type. */
    public final static String[] decode =
    {
        "?",
        "SEGEND ",
        "CPLXEND",
        "RPTSTRT",
        "RPTEND ",
        "ATOM   ",
        "COMPLEX",
        "CHCSTRT",
        "CHCEND ",
        "LITERAL",
        "REGEX  ",
        "SEGSPLT"
    };

    /**
     * Structure level constructor.
     */
    public CargoRuntype(Dialect dialect, String segName, int sub, String xsb) throws ConverterException {
        super(dialect, segName, sub, xsb);
        
        // The super constructor may already have set an index through an 'x' marker; only then is
        // the sub position kept.
        if (m_xmlIndex == 0)
            m_xmlIndex = sub;
    }

    /**
     * Field level constructor.
     */
    public CargoRuntype(Dialect dialect, Runtype parent, int sub, String xsb) throws ConverterException {
        super(dialect, parent, sub, xsb);

        // As in the structure constructor, an explicit 'x' index wins over the sub position.
        if (m_xmlIndex == 0)
            m_xmlIndex = sub;
    }

    /**
     * Since CARGO introduces new kinds of steps that do not follow our normal model,
     * we catch the variations here and only deflect unknowns up to the super class.
     */
    @Override
    protected void processStep(char junction, StrBuilder token) {
        switch (junction) {
        case '.':
        case '~':
        case '?':   // optional marker
        case '!':   // mandatory marker
            handleOp(junction);
            // Order matters: more specific prefixes are tested first, and anything not matched
            // falls back to the generic atom or complex parsing.
            if (token.startsWith("Repeat")) {
                buildRepeatType(token);
            } else
            if (token.startsWith(REGEX_STR)) {
                buildRegexType(token);
            } else
            if (token.startsWith("'") || token.startsWith("CRLF")) {
                buildLiteralType(token);
                // For literals, we can have a choice test at the end.
                if (token.length() > 0 &&token.charAt(0) == '\'') {
                    // The token still starts with a quote after the literal value was taken, so a
                    // second quoted string is the choice test.
                    token.deleteCharAt(0);
                    m_choiceTest = token.stripString('\'');
                }
            } else
            if (token.startsWith("Choice")) {
                buildChoiceType(token);
            } else
            if (token.startsWith(END_SEGMENT_STR)) {
                buildEndSegType(token);
            } else
            if (token.startsWith(SEG_SPLIT_STR)) {
                buildSegSplitType(token);
            } else {
                super.processStep(junction, token);
                // Every token may end with a choice test.
                if (token.length() > 0 && token.charAt(0) == '\'') {
                    token.deleteCharAt(0);
                    m_choiceTest = token.stripString('\'');
                }
            }
            break;
        case '/':   // lead character
            m_leadSeparator = token.stripChar();
            break;
        case '>':   // jump on equal
            m_jumpOnEQ = token.stripInt();
            break;
        case '<':   // jump on not equal
            // A single '<' is a regular jump, "<<" the never equal one.
            if (token.charAt(0) != '<') {
                m_jumpOnNE = token.stripInt();
            } else {
                // Drops the second '<' so that stripInt sees only the digits.
                token.stripChar();
                m_jumpOnNeverEqual = token.stripInt();
            }
            break;
        case 'r':   // crlf required
            m_crlfRequired = token.stripInt();
            break;
        case 'x':
            m_xmlIndex = token.stripInt();
            break;
        case 't':
            m_isToXmlOnly = true;
            break;
        case 'p':
            m_isPending = true;
            break;
        case 'm':   // marker for mandatory
        case 'o':   // marker for optional
        case 'c':   // marker for conditional
            m_sefRequired = junction;
            break;
        case 'i':   // marker for invisible SEF
            m_sefInvisible = true;
            break;
        default:
            super.processStep(junction, token);
            break;
        }
        // The lead separator may be special, or basic.
        if (m_leadSeparator != '\0' && m_leadSeparator != '/' && m_leadSeparator != '-' && m_leadSeparator != ' ')
            throw new InternalConverterError("CargoRuntype: probably incorrect m_leadSeparator in " + this);
    }

    /**
     * Repeat and choice starts need a jump target. Steps without a type of
     * their own become atoms or complexes.
     */
    @Override
    protected void processStepCode(Dialect dialect) throws ConverterException {
        // Repeat and choice starts branch on not equal, so a zero target would leave them nowhere
        // to go.
        if ((isChoiceStart() || isRepeatStart()) && (m_jumpOnNE == 0))
            throw new InternalConverterError("CargoRuntype: missing <target in: " + this);
        // Repeat, choice, literal, regex, end and split steps already set their type while parsing
        // and skip the generic step code.
        if (m_stepType != 0)
            return;
        super.processStepCode(dialect);
        if (isComplex())
            m_stepType = COMPLEX;
        else
            m_stepType = ATOM;
    }

    /**
     * Builds a literal step from a quoted string or from CRLF.
     */
    private void buildLiteralType(StrBuilder tcStrBuilder) {
        // Literal and other control steps get -1 so they never share an XML index with a real
        // element.
        m_xmlIndex = -1;
        // There are two kinds of literals, plain text and special string values
        String value;
        if (tcStrBuilder.charAt(0) == '\'') {
            tcStrBuilder.deleteCharAt(0);
            value = tcStrBuilder.stripString('\'');
        } else {
            tcStrBuilder.stripName(); // strip CRLF
            value = "\r\n";
            m_isEOL = true;
        }
        m_stepType = LITERAL;
        m_type = "\'";
        m_code = "\'";
        // Min and max are the value length; CRLF gives 2 for its two characters.
        m_min = m_max = value.length();
        m_desc = value;
    }

    /**
     * We are introducing a new step type. Make it look like a regular runtype.
     */
    private void buildRepeatType(StrBuilder step) {
        m_xmlIndex = -1;
        String token = step.stripName();
        if (token.startsWith(START_REPEAT_STR)) {
            // The number follows the prefix, so "RepeatStart3" yields ID 3; a missing number
            // yields zero here without an error.
            m_repeatID = Numbers.toInteger(token, START_REPEAT_STR.length());
            m_stepType = REPEAT_START;
        } else {
            m_repeatID = Numbers.toInteger(token, END_REPEAT_STR.length());
            // An end with ID zero could not be matched to its start, so it is rejected.
            if (m_repeatID == 0)
                throw new InternalConverterError("a RepeatEnd step is missing the step number, it should be eg RepeatEnd1");
            m_stepType = REPEAT_END;
        }
    }

    /**
     * We are introducing a new step type.
     */
    private void buildRegexType(StrBuilder step) {
        // Ignore the name parameter "Regex" and deal only with the test.
        m_xmlIndex = -1;
        // The first quoted string is skipped; only the second is the pattern.
        step.stripString('\'');
        m_stepType = REGEX;
        m_type = "&";
        m_code = "&";
        String regex = step.stripString('\'');
        // Anchoring with '^' makes the match start at the current position.
        if (!regex.startsWith("^"))
            regex = "^" + regex;
        if (regex.indexOf(':') > -1 && regex.indexOf('{') > -1)
            regex = regex.replace(':', ',');
        m_pattern = Pattern.compile(regex);
    }

    /**
     * We are introducing a new step type, marking the start or end of a choice.
     */
    private void buildChoiceType(StrBuilder step) {
        m_xmlIndex = -1;
        String type = step.stripName();
        // Any other "Choice..." name is taken as a choice end.
        if (type.equals(START_CHOICE_STR))
            m_stepType = CHOICE_START;
        else
            m_stepType = CHOICE_END;
    }

    private void buildEndSegType(StrBuilder step) {
        m_xmlIndex = -1;
        step.stripName();   // we don't need language description
        m_stepType = SEGMENT_END;
    }

    private void buildSegSplitType(StrBuilder step) {
        m_xmlIndex = -1;
        m_stepType = SEGMENT_SPLIT;
        // The first quoted string is skipped; the second is the split value kept in m_desc.
        step.stripString('\'');
        // Keep only the quoted split value.
        m_desc = step.stripString('\'');
    }

    @Override
    public int getStepType() {
        return m_stepType;
    }

    @Override
    public int getBackmapIndex() {
        return m_backmapIndex;
    }

    @Override
    public void setBackmapIndex(int val) {
        m_backmapIndex = val;
    }

    @Override
    public int getXmlIndex() {
        return m_xmlIndex;
    }

    @Override
    public boolean getSefMandatory() {
        // When not explicitly set, mandatory is conditional on
        // the step marker.
        if (m_sefRequired == 0)
            return isMandatory();
        // Of the markers stored by processStep, 'm' gives true; 'o' and 'c' give false.
        if (m_sefRequired == 'm')
            return true;
        return false;
    }

    @Override
    public boolean visibleToSEF() {
        return !isLiteral()
                && !isRegexTest()
                && !isChoiceStart()
                && !isSegSplit()
                && !isChoiceEnd() && !isEndSegment() && !m_fromXmlTest && !m_sefInvisible;
    }

    /**
     * XSD uses the same visibility as SEF.
     */
    @Override
    public boolean visibleToXSD() {
        return visibleToSEF();
    }

    @Override
    protected Object clone() {
        return super.clone();
    }

    @Override
    public String composeTag(String tag) {
        // Repeat steps are tagged by their repeat ID, not by segment and position.
        if (isRepeatEnd())
            return "end " + CARGO.toRepeat(m_repeatID);
        if (isRepeatStart())
            return CARGO.toRepeat(m_repeatID);
        StrBuilder ret = new StrBuilder();
        ret.append(tag);
        // A child is tagged segment.parentIndex.childIndex, a top level step segment.index.
        ret.append('.').append(getXmlPos());
        int sub = getXmlSub();
        if (sub > 0)
            ret.append('.').append(sub);
        return ret.toString();
    }

    /**
     * Position part of the XML tag: the parent's index for children.
     */
    public int getXmlPos() {
        // Assumes the parent is also a CargoRuntype; any other parent type fails the cast.
        return m_parentRt != null ? ((CargoRuntype)m_parentRt).getXmlIndex() : getXmlIndex();
    }

    /**
     * Sub position part of the XML tag, zero when there is no parent.
     */
    public int getXmlSub() {
        return m_parentRt != null ? getXmlIndex() : 0;
    }

    public boolean isToXmlOnly() {
        return m_isToXmlOnly;
    }

    public boolean isFromXmlTest() {
        return m_fromXmlTest;
    }

    public boolean isRepeatStart() {
        return m_stepType == REPEAT_START;
    }

    public boolean isRepeatEnd() {
        return m_stepType == REPEAT_END;
    }

    @Override
    public boolean isLiteral() {
        return m_stepType == LITERAL;
    }

    public boolean isRegexTest() {
        return m_stepType == REGEX;
    }

    public boolean isChoiceStart() {
        return m_stepType == CHOICE_START;
    }

    public boolean isChoiceEnd() {
        return m_stepType == CHOICE_END;
    }

    public boolean isEndSegment() {
        return m_stepType == SEGMENT_END;
    }
    
    public boolean isSegSplit() {
        return m_stepType == SEGMENT_SPLIT;
    }

    /**
     * Is this a CRLF type literal?
     */
    public boolean isEOL() {
        return m_isEOL;
    }
    
    public int getRepeatID() {
        return m_repeatID;
    }

    /** Does this step have a case test type string? */
    public boolean hasChoiceTest() {
        return m_choiceTest != null;
    }

    /**
     * If this step has a test, return choice test extracted earlier.
     */
    public String getChoiceTest() {
        return m_choiceTest;
    }

    /**
     * If this is a regex test step, return the pre-compiled pattern.
     */
    public Pattern getPattern() {
        return m_pattern;
    }

    /**
     * Retrieves the value corresponding to the segment split function.
     */
    public String getSegSplit() {
        return m_desc;
    }

    public int jumpToOnEqual() {
        return m_jumpOnEQ;
    }

    public int jumpToOnNotEqual() {
        return m_jumpOnNE;
    }

    public int jumpToOnNeverEqual() {
        // Falls back to the not equal target when no "<<" target was given.
        return m_jumpOnNeverEqual != 0 ? m_jumpOnNeverEqual : m_jumpOnNE;
    }

    /**
     * Number of CRLF sequences required, zero when none.
     */
    @Override
    public int crlfRequired() {
        return m_crlfRequired;
    }

    public boolean hasLeadCharacter() {
        return m_leadSeparator != '\0';
    }

    public char getLeadCharacter() {
        return m_leadSeparator;
    }

    public boolean isPending() {
        return m_isPending;
    }

    /**
     * Prefixes the choice test, if any, to the base description.
     */
    @Override
    public String toString() {
        if (hasChoiceTest()) {
            return getChoiceTest() + ' ' + super.toString();
        } else {
            return super.toString();
        }
    }
}
