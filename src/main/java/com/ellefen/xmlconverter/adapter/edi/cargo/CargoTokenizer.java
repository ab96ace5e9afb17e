/*
 * Splits one segment's text into tokens by walking the runtype structure that the dialect gives
 * for the segment name. tokenize runs one step per loop pass on a chain of MatchState objects, one
 * per open group (composite, repeat or choice); each holds a step number, repeat and CRLF counters
 * and match flags, and links to its enclosing state, and push and pop move along that chain.
 * doSimpleElement matches elements at m_offset and sends tokens to the receiver. When the receiver
 * is a CargoTokenTree, group start tags wait on m_tagStack and go out just before the first token
 * inside them, and PopNode markers close them. Failures climb the chain through failStep, which
 * skips optional steps and reports other failures through the EDI object, while segments named RAW
 * bypass the walk and are emitted line by line.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.RuntypeParent;
import com.ellefen.xmlconverter.adapter.edi.Segment;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.TokenReceiver;
import com.ellefen.xmlconverter.adapter.edi.Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.adapter.edi.type.CargoProtoType;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Stack;

/**
 * Passes itself to the dialect's typecheck, so that call can read the current position through
 * getContext.
 */
public class CargoTokenizer implements Tokenizer, IContextProvider {

    /**
     * Segment name that makes tokenize hand the whole segment to rawTokenize instead of walking
     * the structure.
     */
    public static final String RAW_SEGMENT = "RAW";
    /**
     * Runtype code that doSimpleElement matches as everything up to the next end of line, with no
     * type, length or codelist checks.
     */
    public static final String RAW_ELEMENT = "LIN";

    /**
     * Used to report errors and to reach the segmenter when a SEGMENT_SPLIT step hands off the
     * rest of the buffer.
     */
    private EDI m_edi;

    /**
     * Cast from the Dialect given to the constructor, so a dialect of any other class fails there
     * with a ClassCastException.
     */
    private CARGO m_dialect;
    /**
     * Innermost open level of the walk; it becomes null once the top level has been popped, which
     * ends the main loop.
     */
    private MatchState m_matchState;

    /**
     * Backmap index per nesting level: pushComposite and pushRepeat fill the slot at
     * m_backmapDepth and deepen it, and an element writes its own index at the current depth while
     * it is matched.
     */
    private int[] m_backmapAddr;
    private int m_backmapDepth;

    /**
     * XML index per nesting level; only composites deepen it, and getContext reports slots 0 and
     * 1.
     */
    private int[] m_xmlAddr;
    private int m_xmlDepth;

    private String m_segName;
    private CargoSegment m_currentSeg;
    private int m_offset; // next character to parse

    /**
     * End-of-line sequences consumed inside this segment; getLineNum adds them to the line on
     * which the segment starts.
     */
    private int m_lineCounter;

    /**
     * m_pos and m_sub are reset to 1 and 0 for each segment and read through getPos and getSub.
     */
    private int m_pos;
    private int m_sub;
    /**
     * pushRepeat and popRepeat reset it to 1, the repeat-end handling raises it on each re-entry,
     * and every CargoAddress built for a token carries it.
     */
    private int m_rep; // loop count for current EDISegment

    /**
     * Set when a reported error ends the walk; it stops the main loop and suppresses the
     * trailing-data check at the end of tokenize.
     */
    private boolean m_stopParse;

    public int getPos() {
        return m_pos;
    }

    public int getSub() {
        return m_sub;
    }

    public int getRep() {
        return m_rep;
    }

    public String getSegmentName() {
        return m_segName;
    }

    public int getCurAtomType() {
        return 0;
    }

    public boolean hasTokenAddress() {
        return true;
    }

    /**
     * Counter value used when a runtype's repeat count or CRLF interval is 0, so such steps keep
     * repeating until they stop matching.
     */
    public static final int UNLIMITED = 999999;

    public CargoTokenizer(EDI edi, Dialect dialect) {

        m_edi = edi;
        m_dialect = (CARGO) dialect;
    }

    /**
     * Resets the per-segment state, then handles one structure step per loop pass until the
     * MatchState chain is empty or m_stopParse is set; text left unread afterwards is reported
     * unless parsing had already stopped.
     */
    @Override
    public void tokenize(Segment sg, TokenReceiver receiver) throws ConverterException {

        m_offset = sg.getDataOffset();
        m_segName = sg.name();
        m_currentSeg = (CargoSegment) sg;
        // A SEGMENT_SPLIT step calls setLength on this buffer, cutting off the text it passes to
        // the segmenter.
        m_buffer = sg.getBuffer();

        // The raw check comes before the tag stack and counters are reset, so none of that state
        // is touched for raw segments.
        if (sg.name().equals(RAW_SEGMENT)) {
            rawTokenize(receiver, sg);
            return;
        }

        // Only a CargoTokenTree receiver gets PushNode and PopNode markers, and its tag stack
        // starts empty for each segment.
        if (receiver instanceof CargoTokenTree) {
            m_cargoTokenTree = (CargoTokenTree) receiver;
            m_tagStack = new Stack<Runtype>();
        }

        m_pos = 1;
        m_rep = 1;
        m_sub = 0;
        m_lineCounter = 0;

        m_backmapDepth = 0;
        m_xmlDepth = 0;
        // Three backmap slots and two XML slots per segment; each group push uses one deeper slot,
        // which limits how deep groups can nest.
        m_backmapAddr = new int[3];
        m_xmlAddr = new int[2];

        m_stopParse = false;

        // For a segment with an empty name, the reported name comes from the structure looked up
        // under that empty name.
        Tree3 tree3 = m_dialect.getStructure(sg.name());
        if (sg.name().length() == 0) {
            m_segName = tree3.getSegname();
        }

        // Top-level state with no parent; reaching the end of its list gives a SEGMENT_END step.
        m_matchState = new MatchState(tree3);
        // Counts loop passes, one step each with repetitions included, so a segment that needs
        // more than 1001 passes raises an internal error even when its definition has no cycle.
        int loopKiller = 0;

        while (m_matchState != null && m_stopParse == false) {
            if (loopKiller > 1000) {
                throw new InternalConverterError("CargoTokenizer: loop error in segment definition");
            }

            // A step whose repeat count is used up or zeroed is left: REPEAT_START and
            // CHOICE_START go to their not-equal target through nextStep, and other steps move one
            // forward.
            if (m_matchState.getCountRemaining() <= 0) {
                m_matchState.nextStep();
            }

            while (m_matchState.isFromXmlTest()) {
                // skip steps that only apply when converting from XML
                m_matchState.nextStep();
            }

            CargoRuntype rt = null;
            MatchState endGroup = null;

            switch (m_matchState.getStepType()) {
            case Runtype.REGEX:
                // it's a REGEXP match

                rt = m_matchState.getRt();

                // find searches the whole rest of the buffer, so an unanchored pattern can match
                // anywhere after m_offset; nothing is consumed either way.
                String seg = m_buffer.toString(m_offset, m_buffer.length() - m_offset);
                boolean gotMatch = m_matchState.getRt().getPattern().matcher(seg).find();
                if (gotMatch) {
                    m_matchState.jumpToEqual();
                } else {
                    m_matchState.jumpToNotEqual();
                }

                break;

            case Runtype.SEGMENT_SPLIT:
                // split the rest of the buffer off into a new segment
                if (m_offset >= m_buffer.length()) {
                    // At the end of the buffer there is nothing to split off, so the step counts
                    // as not matched.
                    m_matchState.jumpToNotEqual();
                } else {
                    // Copies the unread remainder and truncates this buffer at m_offset, so the
                    // trailing-data check after the loop finds nothing left.
                    StrBuilder nextSegment = new StrBuilder(m_buffer, m_offset, m_buffer.length() - m_offset);
                    m_buffer.setLength(m_offset);
                    m_edi.getParser().getSegmenter().splitSegment(m_matchState.getRt().getSegSplit(),
                            nextSegment);
                    m_matchState.jumpToEqual();
                }
                break;

            case Runtype.SEGMENT_END:
                // end of record
                if (m_offset < m_buffer.length()) {
                    // Unread text at the end of the structure fails the step, reporting the
                    // escaped remainder; if the failure climbed out of the top level, parsing
                    // stops here.
                    failStep(105, new String[] {
                        escaper(m_buffer, m_offset, 0)
                    });
                    if (m_matchState == null) {
                        m_stopParse = true;
                    }
                } else {
                    // Pops every open level, releasing pending close markers, until the chain is
                    // empty and the main loop ends.
                    while (m_matchState != null) {
                        succeed();
                    }
                }
                break;

            case Runtype.COMPLEX_END:
            case Runtype.REPEAT_END:
            case Runtype.CHOICE_END:
                // pop resets m_rep through popRepeat, so the current repetition number is saved
                // first.
                int rep = m_rep;
                // After pop, m_matchState is the group's own state in all three cases. A
                // COMPLEX_END state numbers steps in the composite's child list, so the group
                // state after pop is kept as endGroup; repeat and choice bodies share their
                // parent's list, so the end step itself is kept. Either way endGroup.getStepNum()
                // + 1 is the step after the group.
                if (m_matchState.getStepType() == Runtype.COMPLEX_END) {
                    pop();
                    endGroup = m_matchState;
                } else {
                    endGroup = m_matchState;
                    pop();
                }
                // Nothing inside the group matched on this pass, so the group itself fails.
                if (m_matchState.getMatched() == false) {

                    failStep(4, null);

                } else {
                    // decrementCounter also makes the group optional for later passes and clears
                    // its matched flag, so a later pass that matches nothing takes the optional
                    // path in failStep.
                    if (m_matchState.decrementCounter() > 0) { // back to top of repeating levels
                        // Once the CRLF interval has run down, a line break must follow before the
                        // next repetition; without one the repetition ends.
                        if (m_matchState.isCRLFRequired()) {
                            if (eatCRLF(m_buffer)) {
                                m_matchState.matchedCRLF();
                            } else {
                                m_matchState.zeroCounter(); // end repeating
                            }
                        } else if (m_matchState.isCRLFAllowed()) { // might have crlf, might not, caller doesn't know in
                                                                   // advance
                            if (eatCRLF(m_buffer)) {
                                m_matchState.matchedCRLF();
                            }
                        }
                        // Re-enters the group for the next repetition; m_rep numbers repetitions
                        // from 1, and pushRepeat resets it to 1 on entry, so the count saved before
                        // the pop is carried on here.
                        if (m_matchState.getCountRemaining() > 0) {
                            // push can still fail on a lead character, and failStep then handles
                            // the group instead of re-entering it.
                            push();
                            m_rep = rep + 1;
                            break;
                        }
                    }
                    // else skip to after this group
                    int jumpTo = m_matchState.getRt().jumpToOnEqual();
                    if (jumpTo == 0) {
                        jumpTo = endGroup.getStepNum() + 1;
                    }
                    m_matchState.jumpTo(jumpTo);
                }
                break;

            case Runtype.REPEAT_START:
            case Runtype.COMPLEX:
            case Runtype.CHOICE_START:
                rt = m_matchState.getRt();
                // A choice test is a literal prefix checked at m_offset; a group without one is
                // tried directly.
                if (rt.hasChoiceTest() == false
                        || m_buffer.startsWith(rt.getChoiceTest(), m_offset) == true) {
                    // there is no choice test, or the choice test matches
                    {
                        // A group cannot start at the end of the buffer; this fails the step,
                        // reporting the segment name.
                        if (m_offset >= m_buffer.length()) {
                            failStep(95, new String[] {
                                m_segName
                            });
                        } else {
                            push();
                        }
                    }
                } else {
                    // Zeroing the counter makes the next pass call nextStep, which sends
                    // REPEAT_START and CHOICE_START to their not-equal target and moves COMPLEX
                    // one step on.
                    m_matchState.zeroCounter(); // turn off repeats etc
                }
                break;

            case Runtype.ATOM:
            case Runtype.LITERAL:
                // Scanning a single element
                rt = m_matchState.getRt();
                // The choice test works in opposite directions: a LITERAL whose test text is
                // present is passed as matched without consuming anything, and an ATOM whose test
                // text is absent is passed as not matched. In the other two cases the element is
                // scanned normally.
                if (rt.hasChoiceTest()) {
                    boolean hasChoiceTest = m_buffer.startsWith(m_matchState.getRt().getChoiceTest(), m_offset);
                    if (m_matchState.getStepType() == Runtype.LITERAL) {
                        if (hasChoiceTest) {
                            m_matchState.jumpToEqual();
                            break;
                        }
                    } else if (!hasChoiceTest) {
                        m_matchState.jumpToNotEqual();
                        break;
                    }
                }
                rt = m_matchState.getRt();

                // The element's own index fills the slot at the current depth while it is matched,
                // so tokens and error contexts carry the full address; both slots are cleared once
                // the step is done.
                m_backmapAddr[m_backmapDepth] = rt.getBackmapIndex();
                m_xmlAddr[m_xmlDepth] = rt.getXmlIndex();

                // doSimpleElement returns an unchanged offset when nothing was consumed, which is
                // how a failed match is detected here.
                int before = m_offset;
                m_offset = doSimpleElement(m_buffer, m_offset, receiver, rt);
                if (m_offset == before) {
                    // A top-level XML index of -1 is replaced by the runtype's pos and sub, so the
                    // error context still locates the element.
                    if (m_xmlAddr[0] == -1) {
                        m_xmlAddr[0] = rt.getPos();
                        m_xmlAddr[1] = rt.getSub();
                    }
                    // A mandatory element whose lead character is missing while data remains gets
                    // the lead-character error; every other failure gets code 4 with the element
                    // code.
                    if (m_offset < m_buffer.length()
                            && rt.isMandatory() && rt.hasLeadCharacter()) {
                        failStep(123, new String[] {
                                rt.getLeadCharacter() + "",
                                rt.composeTag(m_dialect.getExternalSegname(m_segName)),
                        });

                    } else {
                        failStep(4, new String[] {
                            rt.code()
                        });
                    }
                } else {
                    // setMatchedTrue also marks every enclosing level, which is what the group-end
                    // check reads.
                    m_matchState.setMatchedTrue();

                    // While repeats remain the step stays current, so the next pass scans the same
                    // element again; otherwise the equal jump is taken.
                    if (m_matchState.decrementCounter() > 0) { // back to top of repeating levels
                        if (m_matchState.isCRLFRequired()) {
                            if (eatCRLF(m_buffer)) {
                                m_matchState.matchedCRLF();
                            } else {
                                m_matchState.zeroCounter(); // end repeating
                            }
                        } else if (m_matchState.isCRLFAllowed()) { // might have crlf, might not, caller doesn't know in
                                                                   // advance
                            if (eatCRLF(m_buffer)) {
                                m_matchState.matchedCRLF();
                            }
                        }
                    } else {
                        m_matchState.jumpToEqual();
                    }
                }
                m_backmapAddr[m_backmapDepth] = 0;
                m_xmlAddr[m_xmlDepth] = 0;

                break;

            default:
                break;
            }

            loopKiller++;
        }

        // The trailing-data error uses XML address 0, 0 and no runtype, and is skipped when an
        // earlier error already stopped the walk.
        if (!m_stopParse) {
            if (m_offset < m_buffer.length()) {
                m_edi.error(
                        93,
                        new CargoContext(m_currentSeg, getLineNum(), m_offset, 0, 0, 0, null),
                        escaper(m_buffer, m_offset, 0));

            }
        }

    }

    /**
     * In raw mode each line of the segment is emitted as a token of the first runtype of the segment structure.
     *
     * @param receiver
     *            The receiver of the tokens
     * @param sg
     *            The segment
     * @throws ConverterException
     */
    private void rawTokenize(TokenReceiver receiver, Segment sg) throws ConverterException {
        // Step 1 of the segment's structure types every line token.
        Runtype rt = m_dialect.getStructure(sg.name()).get(1);

        StrBuilder buf = sg.getBuffer();

        int startIdx = 0;
        // The scan runs to the buffer length inclusive, so the last line goes out even without a
        // break after it. For "AB\r\nC" it emits "AB" at 0 to 2 and "C" at 4 to 5. A buffer ending
        // in a break gives no empty last token, and an empty buffer gives one empty token.
        for (int endIdx = 0; endIdx <= sg.getBuffer().length(); endIdx++) {
            if (endIdx == buf.length() || buf.charAt(endIdx) == '\r' || buf.charAt(endIdx) == '\n') {
                String str = buf.substring(startIdx, endIdx);
                TokenImpl token = new TokenImpl(rt, str, startIdx, endIdx);
                receiver.newEDIToken(token);
                // skip crlf
                if (endIdx < buf.length() && buf.charAt(endIdx) == '\r') {
                    endIdx++;
                }
                // "\r\n" counts as one break but "\n\r" counts as two, producing an empty token
                // between them.
                if (endIdx < buf.length() && buf.charAt(endIdx) == '\n') {
                    endIdx++;
                }
                // The index is stepped back one so the for-loop's own increment lands on the first
                // character of the next line.
                startIdx = endIdx;
                if (endIdx < buf.length()) {
                    endIdx--;
                }
            }
        }
    }

    /**
     * Consumes one end-of-line sequence at m_offset, as CARGO recognizes it, and counts the line;
     * at the end of the buffer or with no break there it consumes nothing and returns false.
     */
    private boolean eatCRLF(StrBuilder segment) {
        if (m_offset >= segment.length()) {
            return false;
        }
        if (CARGO.isEOL(segment, m_offset)) {
            m_lineCounter++;
            m_offset = CARGO.skipEOL(segment, m_offset);
            return true;
        }
        return false;
    }

    private int getLineNum() {
        return m_lineCounter + m_currentSeg.getLineNum();
    }

    /**
     * Each call builds a new context from the current line, offset, top two XML slots, repetition
     * number and the runtype of the current step.
     */
    @Override
    public EDIContext getContext() {
        return new CargoContext(m_currentSeg, getLineNum(), m_offset, m_xmlAddr[0], m_rep, m_xmlAddr[1], m_matchState
                .getRt());
    }

    /**
     * Text of the segment being parsed, set at the start of tokenize.
     */
    private StrBuilder m_buffer;

    /**
     * Start tags waiting to be released: a runtype entry is a group whose PushNode has not been
     * sent, and a null entry marks one already sent, which popPendingStartTag closes.
     */
    private Stack<Runtype> m_tagStack;
    private CargoTokenTree m_cargoTokenTree;
    /**
     * One shared marker instance serves every close.
     */
    private static PopNode POP_NODE = new PopNode();

    /**
     * Matches one element at offset and returns the offset after it, emitting at most one token;
     * an unchanged offset means nothing matched. Some value errors set m_stopParse here but still
     * emit the token.
     */
    private int doSimpleElement(StrBuilder segment, int offset, TokenReceiver ts, CargoRuntype rt)
        throws ConverterException {
        // The text up to the next end of line is taken, leaving the break itself for eatCRLF or a
        // later literal step.
        if (rt.code().equals(CargoTokenizer.RAW_ELEMENT)) {
            int matchLength = 0;
            while (offset + matchLength < segment.length() && !CARGO.isEOL(segment, offset + matchLength)) {
                ++matchLength;
            }
            String tx = segment.substring(offset, offset + matchLength);
            m_matchState.setEmittedToken();
            Address a = new CargoAddress(rt, m_rep);
            TokenImpl tk = new TokenImpl(rt, a, tx, offset, offset + matchLength);
            tk.setBackmapAddr(m_backmapAddr);
            emitPendingStartTags();
            ts.newEDIToken(tk);
            offset += matchLength;
            return offset;
        }

        // When the runtype has a lead character it must sit at offset or nothing is consumed; once
        // seen it is consumed, and it is given back below if the element turns out to be absent.
        boolean sawLeadCharacter = false;
        if (rt.hasLeadCharacter()) {
            if (offset >= segment.length() || segment.charAt(offset) != rt.getLeadCharacter()) {
                return offset;
            }
            sawLeadCharacter = true;
            offset++;
        }

        switch (rt.type().charAt(0)) {
            case 'r':
            case 'n':
            case 'a':
            case 'm':
            case 's':
                // Length of text at offset that CargoProtoType accepts for this runtype.
                int matchLength = CargoProtoType.match(segment, offset, rt);

                // A step that isMandatory reports as mandatory enters this branch whatever the
                // match length, so a short value gets reported; an optional one enters only with a
                // non-empty match of at least the minimum length.
                if (m_matchState.isMandatory() || matchLength != 0 && matchLength >= rt.minimum()) {

                    if (matchLength >= rt.minimum()) {
                        String tx = segment.substring(offset, offset + matchLength);
                        // Codelist subset and table checks are skipped for the numeric types n and
                        // r.
                        boolean numericOnly = rt.type().equals("n") || rt.type().equals("r");
                        // A value outside the subset is reported and stops parsing, but its token
                        // is still emitted.
                        if (!numericOnly && rt.hasSubset() && false == rt.isInCodelistSubset(tx)) {
                            m_edi.error(119, new CargoContext(m_currentSeg, getLineNum(), m_offset,
                                    m_xmlAddr[0], m_rep, m_xmlAddr[1], rt), tx, rt.getSortedCodelistSubset());
                            m_stopParse = true;
                        }

                        // A failed table check is only reported; parsing goes on.
                        if (!numericOnly && !rt.hasSubset() && !CargoProtoType.doTableCheck(m_dialect, rt, tx)) {
                            m_edi.error(1032, getContext(), tx, rt.table(), null, null, rt.table());
                        }

                        Address a = new CargoAddress(rt, m_rep);
                        TokenImpl tk = new TokenImpl(rt, a, tx, offset, offset + matchLength);
                        m_dialect.typecheck(false, this, rt, tx);
                        // Marks this level and every enclosing one as having emitted, so a later
                        // failure in the same branch becomes a reported error instead of a silent
                        // skip.
                        m_matchState.setEmittedToken();

                        tk.setBackmapAddr(m_backmapAddr);
                        try {
                            tk.setComment(m_currentSeg.table(rt, tx));
                        } catch (IOException ioe) {
                            throw ConverterException.WrapAsConverterException(ioe);
                        }
                        // Enclosing groups' start tags go out just before their first token, so a
                        // group that produces no token leaves no node in the tree.
                        emitPendingStartTags();
                        ts.newEDIToken(tk);
                        offset += matchLength;
                    } else {
                        // A mandatory value shorter than the minimum may still be a codelist
                        // subset entry beginning at offset; that entry then becomes the token.
                        String subsetVal = rt.getCodelistSubsetEntry(segment, offset);
                        if (subsetVal == null) {
                            // escape CR/LF for display of the seen value
                            if (matchLength > 0 && matchLength < rt.minimum()) {
                                // With a minimum of 3 and a 2-character match, error 6 reports "2"
                                // and "3"; a zero-length match instead reports the escaped rest of
                                // the segment.
                                m_edi.error(
                                        6,
                                        new CargoContext(m_currentSeg, getLineNum(), m_offset, m_xmlAddr[0], m_rep,
                                                m_xmlAddr[1], rt), matchLength + "", rt.minimum() + "");
                            } else {
                                m_edi.error(
                                        1028,
                                        new CargoContext(m_currentSeg, getLineNum(), m_offset, m_xmlAddr[0], m_rep,
                                                m_xmlAddr[1], rt), escaper(segment, offset, 0));
                            }
                            // After such an error the rest of the segment goes out as one token
                            // and parsing stops, so the trailing-data check finds nothing.
                            m_stopParse = true;
                            m_matchState.setEmittedToken();

                            Address a = new CargoAddress(rt, m_rep);
                            TokenImpl tk = new TokenImpl(rt, a, segment.substring(offset), offset, segment.length());
                            tk.setBackmapAddr(m_backmapAddr);
                            emitPendingStartTags();
                            ts.newEDIToken(tk);
                            offset = segment.length();
                        } else {
                            m_matchState.setEmittedToken();

                            Address a = new CargoAddress(rt, m_rep);
                            TokenImpl tk = new TokenImpl(rt, a, subsetVal, offset, offset + subsetVal.length());
                            tk.setBackmapAddr(m_backmapAddr);
                            emitPendingStartTags();
                            ts.newEDIToken(tk);
                            offset += subsetVal.length();

                        }
                    }
                } else if (sawLeadCharacter) {
                    // optional element absent or too short: give back the lead character
                    offset--;
                }
                break;

            // The runtype's desc text must appear at offset, and an end-of-line literal also
            // counts a line; if the text is absent the offset is unchanged and the caller treats
            // the step as unmatched.
            case '\'':
                if (segment.startsWith(rt.desc(), offset)) {
                    if (rt.isEOL()) {
                        m_lineCounter++;
                    }
                    offset += rt.desc().length();
                }
                break;
        }
        return offset;
    }

    /**
     * Copies text from offset, at most maxlength characters with 0 meaning all the rest, writing
     * CR and LF as backslash escapes; for "AB\r\n" from 0 it returns six characters, the last four
     * being backslash, r, backslash, n.
     */
    private String escaper(CharSequence toxml, int offset, int maxlength) {
        StrBuilder sb = new StrBuilder();
        int remaining = maxlength;
        if (remaining == 0) {
            remaining = toxml.length() - offset;
        }
        for (int i = offset; i < toxml.length() && remaining > 0; i++, remaining--) {
            char c = toxml.charAt(i);
            switch (c) {
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fails the current step with a context taken at the current position and step.
     */
    private void failStep(int code, String[] strings) throws ConverterException {
        failStep(code,
                strings,
                new CargoContext(m_currentSeg, getLineNum(), m_offset,
                        m_xmlAddr[0], m_rep, m_xmlAddr[1], m_matchState.getRt())
                );
    }

    /**
     * A level that has emitted a token cannot back out, so the error is reported and parsing
     * stops. A mandatory level is popped and the failure retried at its parent; since isMandatory
     * is true only when every enclosing level is mandatory too, that climb ends at a level that
     * emitted a token or above the top, and both report the error. An optional level fails
     * silently by taking its not-equal jump.
     */
    private void failStep(int code, String[] strings, CargoContext ccontext)
            throws ConverterException {
        if (m_matchState.didEmitToken()) {
            // we have already emitted a token in this branch, can't fail
            m_edi.error(code, ccontext, strings);
            m_stopParse = true;
            return;
        }
        if (m_matchState.isMandatory()) {
            pop();
            if (m_matchState == null) {
                m_edi.error(code, ccontext, strings);
                m_stopParse = true;
                return;
            }
            failStep(code, strings, ccontext);
        } else {
            m_matchState.jumpToNotEqual();
        }
    }

    /**
     * Closes one level; the SEGMENT_END step calls it until the chain is empty.
     */
    private void succeed() {
        pop();
    }

    // these mark when to release a START or END tag in the context tree
    static class PushNode {
        /**
         * Group runtype whose start tag this marker opens in the tree.
         */
        private Runtype m_runType;

        PushNode(Runtype rt) {
            m_runType = rt;
        }

        Runtype getRuntype() {
            return m_runType;
        }

    }

    /**
     * Carries no data; the shared POP_NODE instance is sent when a group whose start tag went out
     * is closed.
     */
    static class PopNode {
    }

    /**
     * Closes the innermost level by its parent's step type, each variant moving m_matchState to
     * the parent; with no parent the walk is finished and m_matchState becomes null.
     */
    private void pop() {
        MatchState parent = m_matchState.getMatchParent();
        if (parent == null) {
            m_matchState = null;
            return;
        }
        switch (parent.getStepType()) {
            case Runtype.REPEAT_START:
                popRepeat();
                break;
            case Runtype.COMPLEX:
                popComposite();
                break;
            case Runtype.CHOICE_START:
                popChoice();
                break;
            default:
                throw new InternalConverterError("CargoTokenizer: pop unknown MatchState");
        }

    }

    /**
     * A group with a lead character needs it at m_offset; without it the group fails with the
     * lead-character error and nothing is opened. Otherwise the character is consumed and the
     * group-specific push opens a child level.
     */
    private void push()
            throws ConverterException {
        CargoRuntype rt = m_matchState.getRt();
        if (rt.hasLeadCharacter()) {
            if (m_offset >= m_buffer.length() || m_buffer.charAt(m_offset) != rt.getLeadCharacter()) {
                failStep(123, new String[] {
                        rt.getLeadCharacter() + "",
                        rt.composeTag(m_dialect.getExternalSegname(m_segName)),
                },
                        (CargoContext) getContext());
                return;
            }
            m_offset++;
        }
        switch (m_matchState.getStepType()) {
            case Runtype.REPEAT_START:
                pushRepeat();
                break;
            case Runtype.COMPLEX:
                pushComposite();
                break;
            case Runtype.CHOICE_START:
                pushChoice();
                break;
            default:
                throw new InternalConverterError("CargoTokenizer: pop unknown MatchState");
        }

    }

    /**
     * A composite's children form their own list, so the child state starts at step 1 of the
     * composite runtype, one level deeper in both the backmap and XML addresses; its start tag is
     * queued, not sent.
     */
    private void pushComposite()
            throws ConverterException {
        CargoRuntype rt = m_matchState.getRt();
        m_matchState.setMatchedFalse();
        if (m_cargoTokenTree != null) {
            m_tagStack.push(rt);
        }
        m_backmapAddr[m_backmapDepth++] = rt.getBackmapIndex();
        m_xmlAddr[m_xmlDepth++] = rt.getXmlIndex();
        m_matchState = new MatchState(rt, m_matchState);
    }

    /**
     * Reverses pushComposite's depth changes, then settles the start tag and returns to the parent
     * level.
     */
    private void popComposite() {
        m_backmapAddr[m_backmapDepth--] = 0;
        m_xmlAddr[m_xmlDepth--] = 0;
        popPendingStartTag();
    }

    /**
     * A repeat body lies in the same list right after its REPEAT_START step, so the child state
     * continues there; repetition numbering restarts at 1 and only the backmap address deepens.
     */
    private void pushRepeat()
            throws ConverterException {
        m_matchState.setMatchedFalse();
        if (m_cargoTokenTree != null) {
            m_tagStack.push(m_matchState.getRt());
        }
        m_backmapAddr[m_backmapDepth++] = m_matchState.getRt().getBackmapIndex();
        m_rep = 1;
        m_matchState = new MatchState(m_matchState, m_matchState.getStepNum() + 1);
    }

    private void popRepeat() {
        m_backmapAddr[m_backmapDepth--] = 0;
        m_rep = 1;
        popPendingStartTag();
    }

    /**
     * A choice body also continues in the same list, but no start tag is queued and no address
     * level is added.
     */
    private void pushChoice() {
        m_matchState.setMatchedFalse();
        m_matchState = new MatchState(m_matchState, m_matchState.getStepNum() + 1);
    }

    /**
     * Only steps back to the parent, since pushChoice queued nothing.
     */
    private void popChoice() {
        m_matchState = m_matchState.getMatchParent();
    }

    /**
     * Releases held start tags outermost first: it pops a pending runtype, recurses for those
     * beneath it, then sends its own PushNode and leaves null in its place. With pending A below
     * pending B it sends A, then B, and leaves two nulls; it stops at the first null, whose groups
     * are already open.
     */
    private void emitPendingStartTags() {
        if (m_cargoTokenTree == null) {
            return;
        }
        if (m_tagStack.isEmpty()) {
            return;
        }
        if (m_tagStack.peek() == null) {
            return;
        }
        Runtype rt = m_tagStack.pop();
        emitPendingStartTags();
        m_tagStack.push(null);
        m_cargoTokenTree.newNode(new PushNode(rt));
        return;
    }

    /**
     * A null entry means the group's start tag went out and must be closed; a runtype entry means
     * the group emitted nothing and is dropped without any node. Either way the walk returns to
     * the parent level.
     */
    private void popPendingStartTag() {
        if (m_cargoTokenTree != null && m_tagStack.pop() == null) {
            // the start tag was emitted, so close it
            m_cargoTokenTree.newNode(POP_NODE);
        }
        m_matchState = m_matchState.getMatchParent();
    }

    /**
     * Position within one runtype list plus the counters and flags for the current step; the
     * m_matchParent links form the chain of open groups, innermost first.
     */
    static class MatchState {
        private CargoRuntype m_rt;
        private RuntypeParent m_rtParent;
        private MatchState m_matchParent;
        /**
         * Passes left before a line break becomes required; consuming a break resets it from the
         * runtype's CRLF interval.
         */
        private int m_remainingTillNextCRLF;
        /**
         * Counts down with each successful pass; at 0 the main loop moves off this step.
         */
        private int m_repeatsRemaining;
        /**
         * Per-level flag; isMandatory combines it with every enclosing level.
         */
        public boolean m_mandatory;
        private int m_stepNum;
        private int m_stepType;
        /**
         * Step at which this state began, returned to by repeat.
         */
        private int m_startStepNum;
        private boolean m_didMatch;
        private boolean m_didEmitToken;
        /**
         * Set by decrementCounter; it picks between the runtype's not-equal and never-equal jump
         * targets.
         */
        private boolean m_secondIteration; // have we made our first traverse of this step?

        @Override
        public String toString() {
            return CargoRuntype.decode[m_stepType] + " " + ((m_rt != null) ? m_rt.toString() : "null");
        }

        /**
         * Starts at step 1 of the given list, with no parent.
         */
        MatchState(RuntypeParent rtParent) {
            m_rtParent = rtParent;
            m_stepNum = 1;
            m_startStepNum = 1;
            m_rt = (CargoRuntype) m_rtParent.get(m_stepNum);
            m_mandatory = m_rt.isMandatory();
            initStep();
        }

        /**
         * Opens a child list, such as a composite's children, beneath parent.
         */
        MatchState(RuntypeParent rtParent, MatchState parent) {
            this(rtParent);
            m_matchParent = parent;
        }

        /**
         * Continues in the parent's own list at stepNum; repeat and choice bodies use this.
         */
        MatchState(MatchState parent, int stepNum) {
            m_rtParent = parent.m_rtParent;
            m_matchParent = parent;
            m_stepNum = stepNum;
            m_startStepNum = m_stepNum;
            m_rt = (CargoRuntype) m_rtParent.get(m_stepNum);
            initStep();
        }

        /**
         * A null runtype marks the end of the list: the top level gets SEGMENT_END and a nested
         * level COMPLEX_END, both mandatory with one pass. Otherwise the counters come from the
         * runtype, 0 becomes UNLIMITED, and the per-step flags are cleared.
         */
        private void initStep() {
            if (m_rt == null) {
                // end of list -
                // either resume at this level
                // or if at top of list, it's end of record
                if (m_matchParent == null) {
                    m_stepType = Runtype.SEGMENT_END;
                } else {
                    m_stepType = Runtype.COMPLEX_END;
                }
                m_repeatsRemaining = 1;
                m_mandatory = true;
            } else {
                m_stepType = m_rt.getStepType();
                m_mandatory = m_rt.isMandatory();
                m_remainingTillNextCRLF = m_rt.crlfRequired(); // set up counter for repeated fields with
                // mandatory CRLFs
                if (m_remainingTillNextCRLF == 0) {
                    m_remainingTillNextCRLF = UNLIMITED; // no mandatory CRLF
                }
                m_repeatsRemaining = m_rt.repeat(); // set up counter for repeating fields
                if (m_repeatsRemaining == 0) {
                    m_repeatsRemaining = UNLIMITED;
                }
            }
            m_didMatch = false;
            m_didEmitToken = false;
            m_secondIteration = false;
        }

        public CargoRuntype getRt() {
            return m_rt;
        }

        public MatchState getMatchParent() {
            return m_matchParent;
        }

        public int getStepType() {
            return m_stepType;
        }

        public int getStepNum() {
            return m_stepNum;
        }

        public boolean getMatched() {
            return m_didMatch;
        }

        public boolean didEmitToken() {
            return m_didEmitToken;
        }

        public boolean isFromXmlTest() {
            return m_rt != null && m_rt.isFromXmlTest();
        }

        public boolean isSecondIteration() {
            return m_secondIteration;
        }

        public boolean isToXmlOnly() {
            if (m_rt == null) {
                return false;
            }
            switch (m_rt.getStepType()) {
            case Runtype.REGEX:
            case Runtype.SEGMENT_SPLIT:
                return true;
            default:
                return false;
            }
        }

        /**
         * Mandatory only if this level and every enclosing level are mandatory, so one optional
         * ancestor makes the whole subtree optional for failStep.
         */
        public boolean isMandatory() {
            if (m_mandatory == false) {
                return false;
            }
            if (m_matchParent == null) {
                return true;
            }
            return m_matchParent.isMandatory();
        }

        /**
         * Propagates to the top, so every open level knows a token was emitted beneath it.
         */
        void setEmittedToken() {
            m_didEmitToken = true;
            if (m_matchParent != null) {
                m_matchParent.setEmittedToken();
            }
        }

        /**
         * Propagates the same way, so a group end sees a match made anywhere inside it.
         */
        void setMatchedTrue() {
            m_didMatch = true;
            if (m_matchParent != null) {
                m_matchParent.setMatchedTrue();
            }
        }

        /**
         * Clears only this level.
         */
        void setMatchedFalse() {
            m_didMatch = false;
        }

        /**
         * REPEAT_START and CHOICE_START steps go to their not-equal target; any other step moves
         * one forward.
         */
        void nextStep() {
            if (m_stepType == Runtype.CHOICE_START
                    || m_stepType == Runtype.REPEAT_START
            ) {
                m_stepNum = m_rt.jumpToOnNotEqual();
            } else {
                m_stepNum++;
            }
            m_rt = (CargoRuntype) m_rtParent.get(m_stepNum);
            initStep();
        }

        void jumpTo(int stepNum) {
            m_stepNum = stepNum;
            m_rt = (CargoRuntype) m_rtParent.get(m_stepNum);
            initStep();
        }

        /**
         * The first pass uses the never-equal target and later repetitions the not-equal target. A
         * 0 target falls back to step 250 for a mandatory step inside a composite, and to the next
         * step otherwise.
         */
        void jumpToNotEqual() {
            int jumpTo;
            if (isSecondIteration()) {
                jumpTo = getRt().jumpToOnNotEqual();
            } else {
                jumpTo = getRt().jumpToOnNeverEqual();
            }
            if (jumpTo == 0) {
                if (getRt().isMandatory()
                        && m_matchParent != null
                        && m_matchParent.getRt().isComplex()) {
                    jumpTo = 250;
                } else {
                    jumpTo = getStepNum() + 1;
                }
            }
            jumpTo(jumpTo);
        }

        /**
         * A 0 equal target means the next step.
         */
        void jumpToEqual() {
            int jumpTo = getRt().jumpToOnEqual();
            if (jumpTo == 0) {
                jumpTo = getStepNum() + 1;
            }
            jumpTo(jumpTo);
        }

        /**
         * Called after each successful pass, this makes later passes optional and clears the match
         * and emit flags. With repeat 3 it returns 2, then 1, then 0, and once at 0 it returns 0
         * without touching the CRLF count. With a CRLF interval of 2 and no break eaten in
         * between, the second call leaves the interval at 0, so a break is required before the
         * third pass.
         */
        int decrementCounter() {
            m_mandatory = false;
            m_secondIteration = true;
            m_didMatch = false;
            m_didEmitToken = false;
            if (m_repeatsRemaining <= 0) {
                return 0;
            }
            m_remainingTillNextCRLF--;
            return --m_repeatsRemaining;
        }

        /**
         * Ends the step's repetitions; the main loop then calls nextStep.
         */
        void zeroCounter() {
            m_repeatsRemaining = 0;
        }

        int getCountRemaining() {
            return m_repeatsRemaining;
        }

        /**
         * A break is required once the interval has run down, and allowed after any pass when the
         * runtype defines an interval.
         */
        boolean isCRLFRequired() {
            return (m_remainingTillNextCRLF == 0);
        }

        boolean isCRLFAllowed() {
            return (m_rt.crlfRequired() != 0);
        }

        /**
         * Restarts the interval after a consumed break, with 0 again meaning UNLIMITED.
         */
        void matchedCRLF() {
            m_remainingTillNextCRLF = m_rt.crlfRequired();
            if (m_remainingTillNextCRLF == 0) {
                m_remainingTillNextCRLF = UNLIMITED; // repeat indefinitely
            }
        }

        /**
         * Returns to m_startStepNum with fresh counters and flags.
         */
        void repeat() {
            m_stepNum = m_startStepNum;
            initStep();
        }

    }

}
