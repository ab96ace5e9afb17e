package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.utilities.IntegerStack;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

class Cursor {
    private static final int STACK_DEPTH = 10;
    // marks an end tag in the tag queue
    private static final int TAG_END = -1;
    // instance variables
    // ID/Loop indexes and counters
    private int m_byteIdx; // current position within macro list
    private MessageDefinition m_msgDef; // lexical macros
    private boolean m_optionalize, m_lastMatchWasWildcard; // optional mode, last match was a not/star match
    private int m_lastMatchIdx;
    private boolean m_notUsedLoop;
    // Interim XML tree building tracking
    private static final int ALL_REQUIRED = 99999; // larger than max depth
    private int m_optionalDepth;
    private boolean m_required;
    private int m_loopEndDepth;
    private int[] m_loopEndStack = new int[STACK_DEPTH]; // on loopbacks
    // Dash XSLT support
    private StrBuilder m_dashSuffix = new StrBuilder();
    // Repeated loop counting
    private int m_remaining; // on traversing
    // Remaining counter stack support
    private int[] m_remainStack = new int[STACK_DEPTH];
    private int m_remainDepth;
    // Start tag buffering
    private int[] m_tagQueue;
    private int m_tagCount;
    private int m_groupId;
    // Steps tried at the current level, used for error messages
    private int m_maybeUsed;
    private int[] m_maybe;
    // Wildcard loop index/count tracking
    private int[] m_lastMatchedByteIndex = new int[STACK_DEPTH]; // last matched index per depth
    private int[] m_repeatCount = new int[STACK_DEPTH]; // tracks the number of repeats of that index
    private int m_depth;
    // &loopNames=true support
    private IntegerStack m_loopIndexStack = new IntegerStack();
    private int m_loopSuffixUsed; // number of entries on the loop suffix stacks
    private int[] m_loopSuffixStackGroup; // the group ids of the entered loops, used for loop suffix
    private int[] m_loopSuffixStackCount; // the count of all the times a loop has been entered
    private Map<String, String[]> m_loopSuffixMap; // the map of loop name suffixes
    private String m_messagePrefix; // the message name followed by _
    private String m_messageTagPrefix; // the message tag followed by _
    private int m_snapshotGroupId;
    private int m_snapshotIdx;
    private int m_snapshotRemaining;
    private int[] m_snapshotRemainStack;
    private int m_snapshotRemainDepth;
    private int[] m_snapshotMatched;
    private int[] m_snapshotCount;
    private int m_snapshotDepth;

    void reset(Dialect dialect) throws IOException {
        m_msgDef = null;
        m_depth = 0;
        m_loopIndexStack = new IntegerStack(); // loops left open by a message that ended early
        m_multi.clear();
    }

    boolean isReset() {
        return m_msgDef == null;
    }

    boolean isRequired() {
        return m_required;
    }

    void setRequired(boolean reqd) {
        m_required = reqd;
    }

    boolean isNotUsed() {
        if (m_msgDef == null)
            return false;
        return m_msgDef.isNotUsed(m_byteIdx);
    }

    boolean isNotUsedLoopStart() {
        if (m_notUsedLoop)
            return true;
        return false;
    }

    int getTagCount() {
        return m_tagCount;
    }

    int getRepeatsLeft() {
        return m_remaining;
    }

    void zeroRepeatsLeft() {
        m_remaining = 0;
    }

    int getGroupId() {
        return m_groupId;
    }

    void setGroupId(int groupId) {
        m_groupId = groupId;
    }

    /**
     * Initializes cursor for message input.
     *
     * @param msgDef
     *          the message definition to traverse
     * @param optionalize
     *          true to force all segments/loops to be optional
     */
    void initMessage(MessageDefinition msgDef, boolean optionalize) {
        m_msgDef = msgDef;
        m_byteIdx = 0;
        m_optionalDepth = ALL_REQUIRED;
        m_loopEndDepth = 0;
        m_remainDepth = 0;
        m_remaining = 0;
        m_tagCount = 0;
        m_groupId = 0;
        m_optionalize = optionalize;
        m_loopSuffixUsed = 0;
        m_notUsedLoop = false;
        m_lastIndex = -1;
    }

    /**
     * Pushes current state to stack. Used for entering nested loops.
     */
    void push() {

        m_notUsedLoop = isNotUsed();

        if (m_loopEndDepth == m_loopEndStack.length) {
            reallocateLoopEndStack();
        }
        // Records where the loop ends: the start index plus the offset of its start step.
        // skipParentLoop() jumps back to this value.
        m_loopEndStack[m_loopEndDepth++] = m_byteIdx + m_msgDef.getOffset(m_byteIdx);
        if (m_remainDepth == m_remainStack.length) {
            reallocateCounterStack();
        }
        m_remainStack[m_remainDepth++] = m_remaining;
        m_remaining = 0;
        // If the loop being entered is not required, everything beneath it becomes optional from
        // this remain depth on.
        if (!m_required) {
            setContextOptional();
        }
        m_required = false;

        // The arrays are grown before the write at m_depth + 1, so both m_depth and m_depth + 1
        // stay in range.
        if (m_repeatCount.length == (m_depth + 1)) {
            m_repeatCount = growArray(m_repeatCount);
            m_lastMatchedByteIndex = growArray(m_lastMatchedByteIndex);
        }
        // The parent level's count is reset to 1 while the child's count starts at 0; doMatch()
        // and decrementCounter() maintain it from there.
        m_repeatCount[m_depth] = 1; // each new loop has by default count of 1

        m_depth++;
        m_lastMatchedByteIndex[m_depth] = m_byteIdx;
        m_repeatCount[m_depth] = 0; // stays zero if no match or first byte, the count becomes the ultimate count when we leave (done in doMatch)

        multiPush();
    }

    /**
     * Pops last saved state from stack. Used for leaving nested loops.
     */
    void pop() {
        // Handle multi loops first
        multiPop();

        // A pop without a matching push would underflow the remain stack, so it is treated as an
        // internal error.
        if (m_remainDepth <= 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal1"));
        }
        // Leaving the level where optionality began restores the all-required context; otherwise
        // only one loop end entry is discarded.
        if (m_optionalDepth == m_remainDepth) {
            setContextRequired();
        } else if (m_loopEndDepth > 0) {
            --m_loopEndDepth;
        }

        m_remaining = m_remainStack[--m_remainDepth];
        m_notUsedLoop = false;
        m_depth--;
    }

    /**
     * Returns the index of the last wildcard match.
     *
     * @return 1 if matching is inactive.
     */
    int index(int depth) {
        // Out-of-range depths yield 0; when no message is active the index is 1.
        if (depth < 0 || depth > m_depth) {
            return 0;
        }
        return (m_msgDef != null) ? m_repeatCount[depth] : 1;
    }

    private void reallocateLoopEndStack() {
        m_loopEndStack = growArray(m_loopEndStack);
    }

    private void reallocateCounterStack() {
        m_remainStack = growArray(m_remainStack);
    }

    /**
     * Queues a start tag for deferred output.
     *
     * @param id
     *          group ID.
     */
    void enqueueStartTag(int id) {
        if (m_tagQueue == null) {
            m_tagQueue = new int[20]; // 10 levels
        } else if (m_tagCount == m_tagQueue.length) {
            reallocateTagQueue();
        }
        // Each queue entry takes two ints, a step index (or TAG_END) and a group id, which is why
        // the count moves by 2.
        m_tagQueue[m_tagCount++] = m_byteIdx;
        m_tagQueue[m_tagCount++] = id;
    }

    void enqueueStartTagWithOffset(int id) {
        enqueueStartTag(id);
        // Replaces the stored step index with the previous step, so the tag refers to the step
        // before the cursor.
        m_tagQueue[m_tagCount - 2] = m_msgDef.prev(m_byteIdx);
    }

    void enqueueEndTag(int id) {
        if (m_tagQueue == null) {
            m_tagQueue = new int[20]; // 10 levels
        } else if (m_tagCount == m_tagQueue.length) {
            reallocateTagQueue();
        }
        m_tagQueue[m_tagCount++] = TAG_END;
        m_tagQueue[m_tagCount++] = id;
    }

    private void reallocateTagQueue() {
        m_tagQueue = growArray(m_tagQueue);
    }

    /**
     * Removes the most recent start tag from the queue if it was unused. Can only remove the last
     * tag set.
     *
     * @return true if a tag was popped due to not being used, false otherwise.
     */
    boolean popEmptyTagPair() {
        // Only a trailing start tag can be dropped; if the last pair is an end tag, nothing is
        // removed.
        if (m_tagCount > 0 && m_tagQueue[m_tagCount - 2] != TAG_END) {
            m_tagCount -= 2;
            return true;
        }
        return false;
    }

    /**
     * Emits all the tags in the queue.
     *
     * @throws Exception
     */
    void emitTagQueue(XWriter xw, XNameTable nt, Segment segment) throws Exception {
        int poppedGroupId = 0;
        int poppedGroupCounter = 0;
        boolean subordinate = false;
        for (int i = 0; i < m_tagCount; i += 2) {
            int groupId = m_tagQueue[i + 1];
            if (m_tagQueue[i] == TAG_END) {
                subordinate = false;
                endGroup(xw, segment);
                // When an end tag closes the loop on top of the suffix stack, its counter is kept
                // so that a directly following start of the same group continues the numbering,
                // e.g. 1 then 2.
                if (m_loopSuffixUsed > 0 && m_loopSuffixStackGroup[m_loopSuffixUsed - 1] == groupId) {
                    poppedGroupId = groupId;
                    poppedGroupCounter = m_loopSuffixStackCount[m_loopSuffixUsed - 1];
                    m_loopSuffixUsed--;
                }
            } else {
                // determine if the element is inside of a subordinate or interleave loop
                int byteIdx = m_tagQueue[i];
                subordinate = (m_msgDef.isSubordinateLoop(byteIdx) || m_msgDef
                        .isInterleaveLoop(byteIdx));
                String name;
                if (m_msgDef.isUniqueLoop(byteIdx)) {
                    name = "UNIQUE";
                } else {
                    name = "GROUP";
                }
                int thisGroupCounter = 0;
                if (m_loopSuffixMap != null
                        && m_loopSuffixMap.containsKey(m_messagePrefix + name + '_' + groupId)) {
                    // Consecutive re-entries of the same group count upwards; any other group, or
                    // an intervening start, begins again at 1.
                    if (poppedGroupId == groupId) {
                        // increase the counter
                        thisGroupCounter = ++poppedGroupCounter;
                    } else {
                        thisGroupCounter = 1;
                    }
                    if (m_loopSuffixStackGroup == null) {
                        m_loopSuffixStackGroup = new int[STACK_DEPTH];
                        m_loopSuffixStackCount = new int[STACK_DEPTH];
                    } else {
                        if (m_loopSuffixUsed == m_loopSuffixStackGroup.length) {
                            reallocateLoopSuffixStack();
                        }
                    }
                    m_loopSuffixStackGroup[m_loopSuffixUsed] = groupId;
                    m_loopSuffixStackCount[m_loopSuffixUsed++] = thisGroupCounter; // must be
                    // incremented
                    // after
                }
                if (segment.getLoopPrefix()) {
                    name = m_messageTagPrefix + name;
                }

                StrBuilder backmapAddr = null;
                // Subordinate and interleave loops write no group element, so they get no backmap
                // address.
                if (!subordinate
                        && (segment.getEDI().getBackmapping() || segment.dialect()
                                .hasParserListener())) {
                    // calculate the backmap address stuff
                    backmapAddr = getAddress(byteIdx);
                }

                String shortName = null;
                String longName = null;
                if (segment.getEDI().getNamedLoops() || (segment.dialect() instanceof AL3)) {
                    shortName = m_msgDef.getShortLoopName(byteIdx, true, segment.getDialect()
                            .useTriggerAsDefault());
                    longName = m_msgDef.getLongLoopName(byteIdx);
                } else {
                    // Without named loops the short name is the numeric group id, e.g. GROUP_5.
                    shortName = "" + groupId;
                }
                name = name + '_' + shortName;
                startGroup(xw, segment, name, longName, byteIdx, thisGroupCounter, backmapAddr);
                // Any start tag breaks the link to the last popped group, so numbering resumes at
                // 1 afterwards.
                poppedGroupId = 0;
            }
        }
        // All queued tags have been written, so the queue is emptied.
        m_tagCount = 0;
    }

    void clearTagQueue() {
        m_tagCount = 0;
    }

    /**
     * Skips to the end of the current parent loop and resets counter. Also clears any intervening
     * unemitted tags.
     *
     * @return Parent element's ID/Loop index.
     */
    int skipParentLoop() {
        if (m_remainDepth <= 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal2"));
        }
        // Jumps to the end index recorded for the innermost loop. This needs at least one loop end
        // entry, and the enclosing start tag must still be queued, or an internal error is raised.
        m_byteIdx = m_loopEndStack[m_loopEndDepth - 1];
        if (!popEmptyTagPair()) {
            throw new InternalConverterError("skipParentLoop, popEmptyTagPair returned false.");
        }
        int parentGroupId = m_msgDef.getStepGroupId(m_byteIdx);
        m_remaining = 0;
        return parentGroupId;
    }

    /**
     * Given an input field error, see what can be done with the parent if the parent is in a
     * repeat. Lots of special cases in here.
     *
     * @param countMode
     *          1 to decrement, 2 to decrement and skip.
     * @return the counter, 0 means there are zero left.
     */
    int decrementParentCounter(int countMode) {
        // On an input error the parent loop's repeat count is raised and the current level is
        // cleared, so the address reflects the next parent iteration.
        m_repeatCount[m_depth - 1]++; // when you enter the loop, bump the parent by one
        m_repeatCount[m_depth] = 0; // if you fail, reset the current loop to zero - we reset back to one when we come in again from above
        int counter = m_remainStack[m_remainDepth - 1];
        if (countMode == 1 && counter > 0) {
            return --m_remainStack[m_remainDepth - 1];
            // 2 is decrementSkip
        } else if (countMode == 2 && counter == 1) {
            m_remainStack[m_remainDepth - 1] = 0;
            return 0;
        }
        return m_remainStack[m_remainDepth - 1]; /* no decrement, no skip */
    }

    /**
     * If closing a repeat.
     *
     * @param countMode
     *          1 to decrement, 2 to decrement and skip.
     */
    void decrementCounter(int countMode) {
        // bump current loop counter by one
        m_repeatCount[m_depth]++;

        if (countMode == 1 && m_remaining > 0) {
            m_remaining--;
            // 2 is decrementSkip
        } else if (countMode == 2 && m_remaining == 1) {
            m_remaining = 0;
        }
    }

    void setContextOptional() {
        // Only lowers the depth, so the outermost optional level is kept when optional loops are
        // nested.
        if (m_optionalDepth > m_remainDepth) {
            m_optionalDepth = m_remainDepth;
        }
    }

    void setContextRequired() {
        m_optionalDepth = ALL_REQUIRED;
        m_loopEndDepth = 0;
    }

    boolean isInRequiredContext() {
        // The context is required while no optional level exists at or above the current remain
        // depth; ALL_REQUIRED is always larger.
        return m_optionalDepth > m_remainDepth;
    }

    int getSegmentIndex() {
        int counter = 1;
        // Counts segment steps (type 0) before the cursor, starting at 1, giving the 1-based
        // segment position.
        for (int idx = 0; idx < m_byteIdx; idx = m_msgDef.next(idx)) {
            if (0 == m_msgDef.getStepType(idx)) {
                counter++;
            }
        }
        return counter;
    }

    StrBuilder getSegmentAddress() {
        return getAddress(m_byteIdx);
    }

    StrBuilder getAddress(int byteIdx) {
        // Fixed size of 100 limits loop nesting depth in the address.
        int[] address = new int[100];
        int top = 0;
        // The walk also stops before any step whose successor lies past the target, so the target
        // step is never counted.
        for (int idx = 0; idx < byteIdx && m_msgDef.next(idx) <= byteIdx; idx = m_msgDef.next(idx)) {
            switch (m_msgDef.getStepType(idx)) {
                case 0: // segment
                    address[top]++;
                    break;
                case 2: // loop start
                    // Entering a loop opens a new address level that starts at 0 and is raised by
                    // the segments inside it.
                    address[++top] = 0;
                    break;
                case 3: // loop end
                    top--;
                    address[top]++; // you climb back up to the parent loop and you get that position
                    break;
            }
        }
        StrBuilder ret = new StrBuilder();
        for (int i = 0; i <= top; i++) {
            // The levels are joined in hex with dots; for example, counts 3 and 10 give "3.a".
            ret.appendHex(address[i]);
            if (i < top) {
                ret.append('.');
            }
        }
        // A positive match index from the last match is added as a final level after subtracting
        // 1, so index 1 appears as ".0".
        if (m_lastMatchIdx > 0) {
            ret.append('.').appendHex(m_lastMatchIdx - 1);
        }
        return ret;
    }

    /**
     * Checks whether the current step matches the specified name.
     *
     * @param name
     *          is a segment name, possibly +/- any positional indicator.
     * @return null if no match, otherwise name decorated with any needed dash suffix.
     */
    String matches(String name) {
        boolean isNot = m_msgDef.isNot(m_byteIdx);
        int matchIdx = m_msgDef.matches(m_byteIdx, name, m_dashSuffix);

        // For a "not" step a name match means failure, and a non-match means success.
        if (isNot && matchIdx >= 0) {
            doNoMatch();
            return null;
        }
        if (!isNot && matchIdx < 0) {
            doNoMatch();
            return null;
        }
        m_lastMatchIdx = matchIdx;

        if (!isNot && !m_msgDef.isStar(m_byteIdx)) {
            // update whether or not we were not/star match
            m_lastMatchWasWildcard = false;
        } else {
            m_lastMatchWasWildcard = true;
        }

        doMatch();
        if (m_dashSuffix.length() == 0) {
            return name;
        }
        return name + m_dashSuffix;

    }

    /**
     * When a segment matches, this method sets the number of total repeats / matches properly.
     */
    void doMatch() {
        // Counting restarts only when a different step matches; repeated matches of the same step
        // keep their count.
        if (m_lastMatchedByteIndex[m_depth] != m_byteIdx) { // if the last match we had was not the current index
            m_lastMatchedByteIndex[m_depth] = m_byteIdx; // then set the current index to the new index
            m_repeatCount[m_depth] = 0; // and this is the first index
        }
    }

    /**
     * When there is no a segment match, handle the match tracking.
     */
    void doNoMatch() {
        // -1 is never a step index, so the next doMatch() always sees a change and restarts the
        // count.
        m_lastMatchedByteIndex[m_depth] = -1; // -1 means they're not equal
        m_repeatCount[m_depth] = 1; // set as one so that the next match will be correct
    }

    boolean wasWildcard() {
        return m_lastMatchWasWildcard;
    }

    /**
     * Records current position for later failure recovery.
     */
    void takeSnapshot() {
        // Remember group id of already matched tag
        m_snapshotGroupId = m_groupId;
        m_snapshotIdx = m_byteIdx;
        m_snapshotRemaining = m_remaining;
        m_snapshotRemainDepth = m_remainDepth;
        m_snapshotDepth = m_depth;
        // Copy count stack
        if (m_remainDepth > 0) {
            if (m_snapshotRemainStack == null || m_snapshotRemainStack.length < m_remainStack.length) {
                m_snapshotRemainStack = new int[m_remainStack.length];
            }
            System.arraycopy(m_remainStack, 0, m_snapshotRemainStack, 0, m_remainDepth);
        }
        if (m_depth > 0) {
            if (m_snapshotMatched == null || m_snapshotMatched.length < m_lastMatchedByteIndex.length) {
                // Arrays sized to m_depth; restore copies exactly m_depth entries back.
                m_snapshotMatched = new int[m_depth];
                m_snapshotCount = new int[m_depth];
            }
            System.arraycopy(m_lastMatchedByteIndex, 0, m_snapshotMatched, 0, m_depth);
            System.arraycopy(m_repeatCount, 0, m_snapshotCount, 0, m_depth);
        }
    }

    /**
     * Restores saved position for failure recovery.
     */
    void restoreSnapshot() {
        // Restore group id of the last matched tag
        m_groupId = m_snapshotGroupId;
        m_byteIdx = m_snapshotIdx;
        m_remaining = m_snapshotRemaining;
        m_remainDepth = m_snapshotRemainDepth;
        m_depth = m_snapshotDepth;
        // Restore count stack
        if (m_remainDepth > 0) {
            System
                    .arraycopy(m_snapshotRemainStack, 0, m_remainStack, 0,
                            m_remainDepth);
        }
        if (m_depth > 0) {
            System.arraycopy(m_snapshotMatched, 0, m_lastMatchedByteIndex, 0, m_depth);
            System.arraycopy(m_snapshotCount, 0, m_repeatCount, 0, m_depth);
        }
        // The context flags and tag queue are not part of the snapshot; they return to the states
        // that startMatching() requires.
        m_required = false;
        m_optionalDepth = ALL_REQUIRED;
        m_loopEndDepth = 0;
        m_tagCount = 0;
    }

    /**
     * Starts segment matching.
     */
    void startMatching() {
        // Matching must begin with an empty queue, a fully required context, no loop end entries
        // and no required flag; each broken rule is an internal error.
        if (m_tagCount != 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal3"));
        }
        if (m_optionalDepth != ALL_REQUIRED) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal4"));
        }
        if (m_loopEndDepth != 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal5"));
        }
        if (m_required) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal6"));
        }
        takeSnapshot();
        m_maybeUsed = 0;
    }

    /**
     * Ends segment matching.
     */
    void endMatching() {
        m_loopEndDepth = 0;
        m_required = false;
    }

    /**
     * Advances cursor to next segment. Initializes repeat count.
     *
     * @return false if at end
     */
    boolean nextStep() {
        m_byteIdx = m_msgDef.next(m_byteIdx);
        // A negative index marks the end of the message definition.
        if (m_byteIdx < 0) {
            return false;
        }
        m_required = (!m_optionalize && m_msgDef.getRequired(m_byteIdx));
        m_remaining = m_msgDef.getCount(m_byteIdx);

        return true;
    }

    /**
     * Sets cursor to beginning of loop. Initializes repeat count. Account for multiple loops.
     */
    void loopBack() {
        // If coming from a loop body, set the requirement for the loop.
        // Otherwise, we most likely received a not matching segment and need to
        // restore our requirement
        if (isInRequiredContext()) {
            if (!multiLoopActive()) {
                setContextOptional();
            }
            if (m_loopEndDepth == m_loopEndStack.length) {
                reallocateLoopEndStack();
            }
            m_loopEndStack[m_loopEndDepth++] = m_byteIdx;
        }

        m_byteIdx -= m_msgDef.getOffset(m_byteIdx);
        m_required = (!m_optionalize && m_msgDef.getRequired(m_byteIdx));
        // Only reset the repeat count if not in an interleaved multi loop
        if (!multiLoopActive()) {
            m_remaining = m_msgDef.getCount(m_byteIdx);
        }
    }

    // Step accessors
    /**
     * Returns the group ID of the step.
     *
     * @return zero for no group.
     */
    int getStepGroupId() {
        return m_msgDef.getStepGroupId(m_byteIdx);
    }

    /**
     * Returns the type of the current step: segment, loop start or loop end.
     */
    byte getStepType() {
        return m_msgDef.getStepType(m_byteIdx);
    }

    boolean isSegmentLoop() {
        return (m_msgDef != null) && m_msgDef.isSegmentLoop(m_byteIdx);
    }

    boolean isUniqueLoop() {
        return m_msgDef.isUniqueLoop(m_byteIdx);
    }

    boolean isSubordinateLoop() {
        return m_msgDef.isSubordinateLoop(m_byteIdx);
    }

    boolean isInterleaveLoop() {
        return m_msgDef.isInterleaveLoop(m_byteIdx);
    }

    String getExtra() {
        return m_msgDef.getExtra(m_byteIdx);
    }

    String getStepSegmentName(boolean includeVariants) {
        return m_msgDef.getAllNames(m_byteIdx, includeVariants);
    }

    // Formats the names of the steps tried at the current level as a comma
    // separated list, so that error messages can show the legal names.
    CharSequence getMaybe(Dialect dialect) {
        if (m_maybeUsed == 0) {
            return null;
        }
        StrBuilder sb = new StrBuilder(",");
        for (int i = 0; i < m_maybeUsed; i++) {
            if (!m_msgDef.isNot(m_maybe[i])) {
                addToBuffer(dialect, sb, Str.split(m_msgDef.getAllNames(m_maybe[i], false), '|'), m_msgDef.getExtra(m_maybe[i]));
            }
        }
        // strip ","s off front and back
        while (sb.length() > 0 && (sb.charAt(sb.length() - 1) == ',')) {
            sb.setLength(sb.length() - 1);
        }
        while (sb.length() > 0 && sb.charAt(0) == ',') {
            sb.deleteCharAt(0);
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb;
    }

    private void addToBuffer(Dialect dialect, StrBuilder sb, String[] names,
            String clause) {
        if (clause != null) {
            int colon = clause.indexOf(':');
            int dot = clause.indexOf('.');
            // A dot after the colon is part of the value, not a position separator.
            if (dot > colon)
                dot = -1;
            // The clause is "pos[.sub]:values"; for example, "3.2:A,B" gives pos 3, sub 2 and the
            // value text "A/B".
            int pos = Numbers.toInteger(10, clause, 0, dot == -1 ? colon : dot);
            int sub = (dot == -1) ? 0 : (Numbers.toInteger(10, clause, dot + 1, colon
                    - dot - 1));
            clause = dialect.getDialectHelper().composeName("", pos, sub, 0) + '='
                    + clause.substring(colon + 1).replace(',', '/');
        }
        for (int i = 0; i < names.length; i++) {
            String name = dialect.getExternalSegname(names[i]);
            if (clause != null) {
                name += '[' + name + clause + ']';
            }
            String test = ',' + name + ',';
            if (sb.indexOf(test) < 0) {
                sb.append(name);
                sb.append(',');
            }
        }
    }

    /**
     * Adds current step to list of steps tried at current level. Used for error messages.
     */
    void addMaybe() {
        if (m_maybe == null) {
            m_maybe = new int[20];
        } else if (m_maybeUsed == m_maybe.length) {
            m_maybe = growArray(m_maybe);
        }
        m_maybe[m_maybeUsed++] = m_byteIdx;
    }

    void setLoopSuffixMap(Map<String, String[]> loopSuffixMap, String message,
            String messageTag) {
        m_loopSuffixMap = loopSuffixMap;
        m_messagePrefix = message + '_';
        m_messageTagPrefix = messageTag + '_';
    }

    private void reallocateLoopSuffixStack() {
        m_loopSuffixStackGroup = growArray(m_loopSuffixStackGroup);
        m_loopSuffixStackCount = growArray(m_loopSuffixStackCount);
    }

    private int[] growArray(int[] array) {
        // Null or empty arrays grow to STACK_DEPTH, and others double. With a null array, the
        // arraycopy that follows throws.
        int[] doubled = new int[(((array == null) || (array.length == 0)) ? STACK_DEPTH : (array.length * 2))];
        System.arraycopy(array, 0, doubled, 0, array.length);
        return doubled;
    }

    public String examineStep() {
        return m_msgDef.examineStep(m_byteIdx);
    }

    // ****************************************************************************
    // Interleaved multi loops
    // ****************************************************************************

    private Stack<MultiLoopTracker> m_multi = new Stack<MultiLoopTracker>();

    /**
     * Handles interleave loops, whose members may appear in any order, each up to its own count.
     */
    void multiPush() {
        if (m_msgDef.isInterleaveLoop(m_byteIdx)) {
            m_multi.push(new MultiLoopTracker(this));
        } else {
            // A null entry is pushed for non-interleave loops so that every push() has a matching
            // multiPop(), and peek always reflects the innermost loop.
            m_multi.push(null); // keeps the stack in step with push/pop
        }
    }

    void multiPop() {
        if (m_multi.size() > 0) {
            m_multi.pop();
        }
    }

    /**
     * Returns to the interleave loop's start step, then nextStep() moves onto its first member and
     * reloads m_required and m_remaining for it.
     */
    void multiLoopBack() { // reset the groupIdx
        m_byteIdx = getTopMLT().groupIdx();
        nextStep(); // go to the step past it
    }

    /**
     * This takes into account the fact that there may be no multi loops.
     */
    boolean multiLoopActive() {
        MultiLoopTracker mlt = getTopMLT();
        return mlt != null;
    }

    /**
     * Resets the counters of the topmost multi loop, if one is active.
     */
    void multiResetRemaining() {
        MultiLoopTracker mlt = getTopMLT();
        if (mlt == null) {
            return; // no multi loop active
        }
        mlt.reset(); // reset all
    }

    boolean multiCheckRemaining() {
        MultiLoopTracker mlt = getTopMLT();
        if (mlt == null) {
            return false;
        }
        return mlt.remaining();
    }

    /**
     * Uses the topmost multi loop, if any, to decrement the step's counter.
     *
     * @return 0 = did a normal decrement, 1 or 2 if the counter was 0.
     */
    int multiDecrement() {
        MultiLoopTracker mlt = getTopMLT();
        if (mlt == null) {
            return 0; // no multi loop active, this value means that the caller will not break us out
        }
        return mlt.decrement(m_byteIdx);
    }

    private MultiLoopTracker getTopMLT() {
        if (m_multi.size() == 0) {
            return null;
        }
        return m_multi.peek();
    }

    // ****************************************************************************
    // Loop name suffixes
    // ****************************************************************************
    private int m_lastIndex = -1;
    private String m_lastSuffix = null;

    /**
     * The suffix for the current loop.
     *
     * @return the short loop name, or an empty string if there is none.
     */
    String suffix(boolean useTriggerAsDefault) {
        if (m_loopIndexStack.empty())
            return ""; // no suffix - the top level loop has no name
        // The suffix is cached per loop index; it is recomputed only when the top of the stack
        // changes.
        if (m_loopIndexStack.peek() == m_lastIndex) {
            return m_lastSuffix;
        }

        m_lastIndex = m_loopIndexStack.peek();
        // Only loop-start steps that are segment or subordinate loops have a suffix; all others,
        // and a null name, give "".
        if (m_msgDef.getStepType(m_lastIndex) != 2) {
            m_lastSuffix = "";
        } else if (m_msgDef.isSegmentLoop(m_lastIndex)
                || m_msgDef.isSubordinateLoop(m_lastIndex)) {
            m_lastSuffix = m_msgDef.getShortLoopName(m_loopIndexStack.peek(), true, useTriggerAsDefault);
        } else {
            m_lastSuffix = "";
        }
        if (m_lastSuffix == null) {
            m_lastSuffix = "";
        }
        return m_lastSuffix;
    }

    String getLoopName(boolean useTriggerAsDefault) {
        int lastIndex = m_lastIndex;
        String lastSuffix = m_lastSuffix;

        if (m_loopIndexStack.empty())
            return null; // no suffix - the top level loop has no name

        lastIndex = m_loopIndexStack.peek();
        if (m_msgDef.getStepType(lastIndex) != 2) {
            return null;
        } else if (!(m_msgDef.isSegmentLoop(lastIndex)
                || m_msgDef.isSubordinateLoop(lastIndex))) {
            return null;
        }
        lastSuffix = m_msgDef.getShortLoopName(m_loopIndexStack.peek(), false, useTriggerAsDefault);

        if (lastSuffix == null || lastSuffix.length() == 0) {
            return null;
        }
        return lastSuffix;
    }

    private void startGroup(XWriter xw, Segment sg, String name, String label, int byteIdx, int thisGroupCounter, StrBuilder backmapAddr) throws Exception {
        m_loopIndexStack.push(byteIdx);
        boolean subordinate = m_msgDef.isSubordinateLoop(byteIdx) || m_msgDef.isInterleaveLoop(byteIdx);
        if (!subordinate) {
            sg.startGroupElement(xw, name, thisGroupCounter, label, backmapAddr);
        }
        sg.dialect().startLoop(subordinate, name, label, thisGroupCounter);
    }

    private void endGroup(XWriter xw, Segment segment) throws Exception {
        int byteIdx = m_loopIndexStack.pop();
        boolean subordinate = m_msgDef.isSubordinateLoop(byteIdx) || m_msgDef.isInterleaveLoop(byteIdx);
        if (!subordinate) {
            segment.endGroupElement(xw);
        }
        segment.dialect().endLoop(subordinate);
    }

    static class MultiLoopTracker {
        private int m_groupIdx;
        private Stack<MultiLoopTrackerStep> m_atom;
        private boolean m_optionalize;
        private int m_mandatoryRemaining;

        MultiLoopTracker(Cursor cursor) {
            m_groupIdx = cursor.m_byteIdx;
            m_md = cursor.m_msgDef;
            m_optionalize = cursor.m_optionalize;
        }

        private int m_originalMandatoryRemaining = -1;
        private MessageDefinition m_md;

        void reset() {
            // set() runs lazily on the first reset, using -1 as the "not yet captured" marker, so
            // the step list is built only once per tracker.
            if (m_originalMandatoryRemaining == -1) {
                set();
            }
            for (int i = 0; i < m_atom.size(); i++) {
                m_atom.get(i).reset();
            }
            m_mandatoryRemaining = m_originalMandatoryRemaining;
        }

        /**
         * Returns the index of the loop start step.
         */
        private int groupIdx() {
            return m_groupIdx;
        }

        /**
         * Captures all immediate segments and loops of the loop. Nested loops are jumped over
         * entirely, so only their start step is recorded.
         */
        private void set() {
            m_atom = new Stack<MultiLoopTrackerStep>();
            int idx = m_groupIdx;
            m_originalMandatoryRemaining = 0;

            while (true) {
                idx = m_md.next(idx);
                // Only segments (type 0) and loop starts (type 2) belong to the loop; the first
                // other step type, a loop end, ends the scan.
                if (!(m_md.getStepType(idx) == 0 || m_md.getStepType(idx) == 2)) {
                    break;
                }
                boolean mandatory = m_md.getRequired(idx) && !m_optionalize;
                m_atom.push(new MultiLoopTrackerStep(idx, m_md.getCount(idx), mandatory));
                if (mandatory) {
                    m_originalMandatoryRemaining++;
                }
                // A nested loop is recorded by its start step only; jumping to its end keeps its
                // inner steps out of this loop's list.
                if (m_md.getStepType(idx) == 2) {
                    idx = m_md.getLoopEndFromLoopStart(idx);
                }
            }
        }

        boolean remaining() {
            return m_mandatoryRemaining > 0;
        }

        /**
         * Decrements the counter of the step at the given index.
         *
         * @return 0 if decremented, 1 if the step's counter was used up and its original count was
         *         1, 2 if it was used up otherwise.
         */
        int decrement(int byteIdx) {
            for (int i = 0; i < m_atom.size(); i++) {
                MultiLoopTrackerStep mlts = m_atom.get(i);
                if (byteIdx == mlts.index()) {
                    // A step whose counter is used up returns 1 when it could appear only once, so
                    // the caller breaks out, and 2 for a repeatable step, so it is skipped without
                    // breaking.
                    if (mlts.count() == 0) {
                        if (mlts.original() == 1) {
                            return 1; // break
                        }
                        return 2; // skip, but don't break.
                    } else {
                        // The mandatory tally drops only on a step's first occurrence, while its
                        // count still equals the original, so later repeats of a required step do
                        // not count again.
                        if (mlts.mandatory() && mlts.count() == mlts.original()) {
                            m_mandatoryRemaining--;
                        }
                        mlts.decrement();
                        return 0; // do neither
                    }
                }
            }
            // Reaching here means the index is not an immediate segment or loop start of this
            // interleave loop as recorded by set().
            throw new InternalConverterError("Trying to decrement count of atom not in MessageDescription loop");
        }

    }

    static class MultiLoopTrackerStep {
        private int m_atomIdx;
        private int m_originalCount;
        private int m_count;
        private boolean m_mandatory;

        MultiLoopTrackerStep(
                int atomIdx,
                int count, // 0 means unbounded
                boolean mandatory) {
            // A count of zero means unbounded; a billion stands in as a limit that decrement()
            // will not reach in practice, so count() never hits zero for such steps.
            if (count == 0) {
                count = MessageDefinition.UNLIMITED_VALUE;
            }
            m_atomIdx = atomIdx;
            m_originalCount = count;
            m_mandatory = mandatory;
        }

        void reset() {
            m_count = m_originalCount;
        }

        int index() {
            return m_atomIdx;
        }

        void decrement() {
            if (m_count > 0) {
                --m_count;
            }
        }

        int count() {
            return m_count;
        }

        int original() {
            return m_originalCount;
        }

        boolean mandatory() {
            return m_mandatory;
        }
    }

}
