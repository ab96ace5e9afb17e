/*
 * Converts the SAX events of a CARGO XML message into EDI segments by walking each segment's
 * structure with a match-state machine. A depth-2 element starts a segment: it resolves the
 * internal segment name, builds the segment and its token tree, and starts a fresh MatchState.
 * Deeper elements are decoded from tags such as SEG, SEG.n or SEG.n.m, or from repeat names, into
 * HandlerEvent objects. stepTo hands each event to the current MatchState, and the event's
 * tryToMatch decides by step type whether to push into a composite, repeat or choice, pop out,
 * accept an atom or literal, or reject the step and jump on. Literals can be held back in a
 * pending list, and line breaks are tracked on a stack, so both are written only when later
 * content follows; on the segment's end tag the segment is written out and its length added to a
 * message total checked against CARGO.MAXIMUM_MESSAGE_SIZE.
 */
package com.ellefen.xmlconverter.adapter.edi.cargo;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.HandlerBase;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.TokenImpl;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

public class CargoHandler extends HandlerBase implements IContextProvider {
	
	/**
	 * The same dialect object handed to the superclass, kept with its CARGO type for segment-name
	 * lookups and typechecks.
	 */
	private CARGO			m_cargo;
	
	/**
	 * Running length of the segments written for the current message. It is reset to 0 when a
	 * message start element is recognised, and set to -1 once the size error has been reported, so
	 * it stops growing and the error is not repeated.
	 */
	private int				m_messageLength		= 0;
	
	// Segment-specific data
	private Tree3				m_struct;						// Structure of current segment
	private CargoSegment		m_segment;						// Segment being built
	private CargoTokenTree	m_tokenTree;					// TokenTree in that segment
	/**
	 * Current step in the segment structure. Nested states link back through getMatchParent;
	 * stepTo stops once this becomes null.
	 */
	private CargoTokenizer.MatchState	m_matchState;
	private String			m_internalSegname;				// Segment name according to structure
	private String			m_externalSegname;				// Segment name shown externally, used in error messages

	// Info on the current runtype.
	private int				m_pos;
	/**
	 * Set by decodeTag together with m_pos: SEG.3.2 gives m_pos 3 and m_sub 2, SEG.3 gives m_sub
	 * 0, and a bare SEG gives both 0.
	 */
	private int				m_sub;
	private int				m_rep				= 0;		// Repeat number reported in contexts

	/**
	 * Literal tokens whose runtype is marked pending. They are written before the next atom, lead
	 * character or non-pending literal, and dropped at segment start and end, on an end-of-line
	 * literal, or before a CR/LF.
	 */
	private List<Token>		m_pendingTokens 	= new LinkedList<Token>();

	public CargoHandler(EDI edi, CARGO cargo) throws IOException {
		super(edi, cargo);
		m_cargo = cargo;
	}

	/*
	 * Start a new segment, or step through the segment structure for a child element.
	 * 
	 * @see com.ellefen.xmlconverter.adapter.edi.HandlerBase#handleStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void handleStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
		HandlerEvent hEvent;

		// Depth 2 is the segment element and depths 3 to 5 are its parts; other depths do nothing
		// here.
		switch (m_depth) {
			case 2:		// New segment
				String segName = prefixOnly(localName);
				// The segment number is advanced before createSegment so that the new segment
				// receives it.
				m_edi.newSegnum();
				m_internalSegname = m_cargo.getInternalSegname(segName);
				// Unknown segment; clear context.
				if (m_internalSegname == null) {
					// After error 121 the handler continues with the UNX structure, so the
					// children of the unknown segment can still be consumed.
					m_edi.error(121, null, segName, m_dialect.getMessageType());
					m_internalSegname = "UNX";
				}
		
				// The name as it appears in the XML; decodeTag compares child tags against it, and
				// error messages show it.
				m_externalSegname = segName;
				m_segment = (CargoSegment)m_dialect.createSegment( m_internalSegname, m_edi.getSegnum());
				// The tree returned here is what newHandlerEvent searches by XML index to find the
				// runtype for each child tag.
				m_struct = m_segment.build(m_internalSegname);
				m_lastSegment = m_segment;

				m_tokenTree = (CargoTokenTree)m_segment.getTokenTree();

				// Set up FSM
				m_matchState = new CargoTokenizer.MatchState(m_dialect.getStructure(m_internalSegname));
				
				// Throw out any pending tokens
				clearPendingTokens();
				break;
			case 3: case 4: case 5:
				// Build an event based on the data in this tag
				if (CARGO.isRepeat(localName)) {
					hEvent = new StartRepeatEvent( this, localName);
				} else {
					hEvent = newHandlerEvent( localName, true);
				}
				
				// An atom's start tag only begins capturing its value; the atom is matched against
				// the structure at its end tag, when the text is complete.
				if (hEvent instanceof AtomEvent) {
					startAcceptingCharacters( attributes);
				} else {
					stepTo( hEvent);
				}
				break;
		}
	}
	
	/**
	 * Test whether this local name is the message element.
	 * 
	 * For start elements this only matches while no message type is known yet; for end elements
	 * it only matches at the message level.
	 * 
	 * @param localName Name to test
	 * @param isStartElement True iff testing this name as a start element.
	 * @return True iff the local name is the message element in this position.
	 * @throws IOException If the support files cannot be read.
	 * 
	 */
	@Override
	protected boolean isMessageLocalName(String localName, boolean isStartElement) throws IOException {
		if (isStartElement) {
			if (m_dialect.getMessageType() != null) {
				return false;
			} else {
				boolean isMessage = m_dialect.isMessageElement(localName, true);
				if (isMessage) {
					// Each new message starts its size count from zero.
					m_messageLength = 0;
				}
				return isMessage;
			}
		} else {
			return (m_level == getMessageLevel() && m_dialect.isMessageElement(localName, false));
		}
	}
	
	private void startAcceptingCharacters(Attributes attributes) throws ConverterException {
		// In attribute mode the value is stored right away at repetition 1 of the current field
		// and subfield; if the attribute is missing, nothing is stored. Otherwise the shared
		// buffer is cleared so the following character events collect the text.
		if (m_valueInAttribute) {
			int idx = attributes.getIndex( "value");
			if (idx >= 0) {
				m_segment.setTokenValue( new CargoAddress(m_pos, m_sub, 1), attributes.getValue(idx));
			}
		} else {
			// Collect the element text in the shared buffer
			m_chars = m_charbuffer;
			m_chars.setLength(0);
		}
	}

	/**
	 * Parses a child tag into m_pos and m_sub. For segment ABC, the tag ABC.3.2 gives 3 and 2, and
	 * ABC gives 0 and 0. Fatal error 58 is reported for a different segment name, ABC., ABC.0,
	 * ABC.3x or ABC.3.2.1.
	 */
	private void decodeTag(String tag) throws ConverterException {
		StrBuilder sb = new StrBuilder(prefixOnly(tag));
		// The leading name is stripped off and must equal the segment's external name; what
		// remains is the dotted suffix.
		if (!m_externalSegname.equals(sb.stripName())) {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
		// <SEG>
		if (sb.length() == 0) {
			m_pos = 0;
			m_sub = 0;
			return;
		}
		// <SEG....>
		if (sb.charAt(0) != '.') {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
		// Skip '.'
		sb.deleteCharAt(0);
		// <SEG.>
		if (sb.length() < 1) {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
		// The number after the first dot is the field position, and it must be at least 1.
		m_pos = sb.stripInt();
		if (m_pos < 1) {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
		// <SEG.n>; 1 <= n
		if (sb.length() == 0) {
			m_sub = 0;
			return;
		}
		// <SEG.n...>
		if (sb.charAt(0) != '.') {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
		// Skip '.'
		sb.deleteCharAt(0);
		// <SEG.n.>
		if (sb.length() < 1) {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
		// The number after the second dot is the subfield; anything left after it is rejected.
		m_sub = sb.stripInt();
		// <SEG.n.m...>
		if (sb.length() != 0) {
			m_edi.fatal( 58, new CargoContext(m_segment), tag);
		}
	}
	
	
	/**
	 * Finish the segment that just ended and write it out, or step through the segment structure for a closing child element.
	 * 
	 * @throws Exception if an error occurs
	 */
	@Override
	public void handleEndElement(String uri, String localName, String qName) throws Exception {
		HandlerEvent hEvent;
		
		switch (m_depth) {
		case 2:
			// Pending literals are dropped before the segment-end walk, so trailing literals are
			// never written.
			clearPendingTokens();
			hEvent = new SegEndEvent(this);
			// Drives the state machine through the remaining steps; missing mandatory steps are
			// reported along the way.
			stepTo( hEvent);
			// Write segment, then clear context
			int segmentLength = m_segment.writeEDI(m_output);
			if (m_messageLength != -1) {
				m_messageLength += segmentLength;
			}
			// The limit is enforced only when length checking is enabled. Because the total is -1
			// after the first report, the error appears at most once per message.
			if (m_messageLength > CARGO.MAXIMUM_MESSAGE_SIZE && m_edi.getCheckLength()) {
				m_edi.error( 126, new CargoContext(m_segment), m_dialect.getName(), CARGO.MAXIMUM_MESSAGE_SIZE + "", m_dialect.getMessageType(), m_messageLength + "");
				m_messageLength = -1;
			}
			m_segment = null;
			break;
		case 3:
			// Repeat end tags are recognised only at depth 3; at depths 4 and 5 every tag is
			// decoded as a field or subfield.
			if (CARGO.isRepeat(localName)) {
				hEvent = new EndRepeatEvent(this, localName);
			} else {
				hEvent = newHandlerEvent( localName, false);
			}
			stepTo( hEvent);
			break;
		case 4: case 5:
			hEvent = newHandlerEvent( localName, false);
			stepTo( hEvent);
			break;
		}
	}
	
	/**
	 * Resolves the tag to its runtype: first the child with XML index m_pos, then, if m_sub is
	 * nonzero, that child's own child with index m_sub. If no runtype is found, fatal error 58 is
	 * reported. Complex runtypes yield start or end complex events, and all others yield an
	 * AtomEvent.
	 */
	private HandlerEvent newHandlerEvent(String localName, boolean isStartElement) throws ConverterException {
		decodeTag( localName);

		// Get the CargoRuntype that had this tag
		Runtype rt = m_struct.childWithXmlIndex( m_pos);
		if (rt != null && m_sub != 0) {
			rt = rt.childWithXmlIndex(m_sub);
		}
		if (rt == null) {
			m_edi.fatal( 58, new CargoContext(m_segment), localName);
		}
		// Composite or atom?
		if (rt.isComplex()) {
			if (isStartElement) {
				return new StartComplexEvent( this, (CargoRuntype)rt);
			} else {
				return new EndComplexEvent( this, (CargoRuntype)rt);
			}
		} else {
			return new AtomEvent( this, (CargoRuntype)rt, isStartElement);
		}
	}
	
	/**
	 * Advance through the Runtype tree until the given event is matched or the structure is exhausted.
	 * 
	 * @param hEvent Event to match against the current MatchState
	 * @throws ConverterException if an error occurs
	 */
	private void stepTo( HandlerEvent hEvent) throws ConverterException {
		// Counts the rounds in which the event did not match. More than 1000 such rounds is
		// treated as a looping segment definition and ends with an internal error.
		int loopKiller = 0;
		
		while (m_matchState != null) {
			if (loopKiller > 1000) {
				throw new InternalConverterError( "CargoTokenizer: loop error in segment definition");
			}
			// Steps whose count is used up, and steps that apply only to XML output, are skipped
			// before each match attempt.
			while (m_matchState.getCountRemaining() <= 0 || m_matchState.isToXmlOnly()) {
				m_matchState.nextStep();
			}

			// tryToMatch returns true once the event has been consumed. A false return means the
			// state was changed (step rejected, literal written, level pushed or popped) or an
			// error was reported, so the loop tries again from the new state.
			if (hEvent.tryToMatch(m_matchState)) {
				break;
			}
			loopKiller++;
		}
	}
	
	/**
	 * Builds an error context from the runtype of the current step, including its position and
	 * subfield.
	 */
	private void failStep( int errorCode, String[] parm) throws ConverterException {
		CargoRuntype rt = m_matchState.getRt();
		failStep( errorCode, parm, new CargoContext(m_segment, 0, 0, rt.getPos(), m_rep, rt.getSub(), rt));
	}

	/**
	 * Reports the error at once if the current level has already emitted a token. A mandatory
	 * level is popped, and the failure is retried on its parent until an optional level is
	 * reached, which then jumps to its not-equal branch; if the chain runs out, the error is
	 * reported.
	 */
	private void failStep( int errorCode, String[] parm, CargoContext context) throws ConverterException {
		if (m_matchState.didEmitToken()) {
			m_edi.error( errorCode, context, parm);
		}
		if (m_matchState.m_mandatory) {
			pop();
			if (m_matchState == null) {
				m_edi.error( errorCode, context, parm);
			} else {
				failStep( errorCode, parm, context);
			}
		} else {
			m_matchState.jumpToNotEqual();
		}
	}
	
	/**
	 * A literal marked XML-only is consumed without output. Otherwise any owed line break is
	 * written first, and then an end-of-line literal drops the pending tokens while a non-pending
	 * literal flushes them ahead of itself. The literal's text is the runtype's desc(), and
	 * zeroing the counter marks the step as done.
	 */
	private void acceptLiteral() {
		CargoRuntype rt = m_matchState.getRt();
		
		if (rt.isToXmlOnly()) {
			m_matchState.zeroCounter();
		} else {
			emitPendingCRLF();
			if (rt.isEOL()) {
				clearPendingTokens();
			} else if (!rt.isPending()) {
				emitPendingTokens();
			}
			Token token = new TokenImpl( rt, rt.desc(), 0, 0);
			if (rt.isPending()) {
				makeThisTokenPending( token);
			} else {
				m_tokenTree.newEDIToken( token);
			}
			m_matchState.zeroCounter();
			m_matchState.didEmitToken();
		}
	}
	
	/**
	 * Describes the current step in the current segment; acceptAtom passes this handler to the
	 * typecheck as the provider of error contexts.
	 */
	public EDIContext getContext() {
		CargoRuntype rt = m_matchState.getRt();
		return new CargoContext( m_segment, 0, 0, rt.getPos(), m_rep, rt.getSub(), rt);
	}
	
	private void acceptAtom() throws ConverterException {
		String val;

		CargoRuntype rt = m_matchState.getRt();
		
		// Owed line breaks and held-back literals must come before the atom's own output, or they
		// would be written after it.
		emitPendingCRLF();
		emitPendingTokens();
		
		if (rt.hasLeadCharacter()) {
			Token token = new TokenImpl( rt, rt.getLeadCharacter() + "", 0, 0);
			m_tokenTree.newEDIToken( token);
		}

		if (m_chars != null) {
			val = getValueFromBuffer();

			// Only the first element of the typecheck result is stored as the value.
			val = m_cargo.typecheck( true, this, rt, val)[0];
			
			// The value is stored at repetition 1 of the field and subfield decoded from the tag.
			m_segment.setTokenValue( new CargoAddress(m_pos, m_sub, 1), val);
			
			m_matchState.setEmittedToken();
			m_matchState.setMatchedTrue();
			m_matchState.decrementCounter();
			// A state that requires a line break gets it right after its atom, and matchedCRLF
			// records that the break has been written.
			if (m_matchState.isCRLFRequired()) {
				emitCRLF();
				m_matchState.matchedCRLF();
			}
			// A jump target of 0 means the sequence simply continues with the next step.
			int jumpTo = m_matchState.getRt().jumpToOnEqual();
			if (jumpTo != 0) {
				m_matchState.jumpTo( jumpTo);
			}
		}
	}

	/**
	 * Completes a step after its nested level was popped. A matched step either follows its jump
	 * target or has its count decremented; an unmatched one goes to rejectStep.
	 */
	private void finishStep() throws ConverterException {
		if (m_matchState.getMatched()) {
			int jumpTo = m_matchState.getRt().jumpToOnEqual();
			if (jumpTo != 0) {
				m_matchState.jumpTo( jumpTo);
			} else {
				m_matchState.decrementCounter();
			}
		} else {
			rejectStep();
		}
	}
	
	private void rejectStep() throws ConverterException {
		if (m_matchState == null) {
			return;
		}
		// A mandatory step that fails is an error: at the segment end the current tag and the
		// segment name are reported (122), and elsewhere the step's code is reported (4). An
		// optional step just jumps to its not-equal branch.
		if (m_matchState.m_mandatory) {
			if (m_matchState.getStepType() == Runtype.SEGMENT_END) {
				failStep( 122, new String[]{m_tagStack.peek(), m_externalSegname}, new CargoContext(m_segment));
			} else {
				failStep( 4, new String[]{m_matchState.getRt().code()});
			}
		} else {
			m_matchState.jumpToNotEqual();
		}
	}
	
	/**
	 * Holds the states that allow line breaks, entered in step with push and pop. Only the top
	 * state is consulted to decide whether a break is owed.
	 */
	private Stack<CargoTokenizer.MatchState>	m_crlfPendingStack = new Stack<CargoTokenizer.MatchState>();
	
	private void emitPendingCRLF() {
		if (m_crlfPendingStack.size() > 0) {
			CargoTokenizer.MatchState matchState = m_crlfPendingStack.peek();
			// Writes the break only if the top state still requires one; matchedCRLF then keeps it
			// from being written twice.
			if (matchState.isCRLFRequired()) {
				matchState.matchedCRLF();
				emitCRLF();
			}
		}
	}
	
	private void emitCRLF() {
		// Held-back literals do not survive a line break. The CR/LF token has no runtype.
		clearPendingTokens();
		Token token = new TokenImpl( null, "\r\n", 0, 0);
		m_tokenTree.newEDIToken( token);
	}

	private void makeThisTokenPending( Token token) {
		m_pendingTokens.add( token);
	}
	
	private void clearPendingTokens() {
		m_pendingTokens.clear();
	}
	
	private void emitPendingTokens() {
		if (m_pendingTokens.size() > 0) {
			Iterator<Token> iter = m_pendingTokens.iterator();
			
			while (iter.hasNext()) {
				m_tokenTree.newEDIToken( iter.next());
			}
			m_pendingTokens.clear();
		}
	}

	/**
	 * Enters a repeat, composite or choice. The state being left is recorded on the line-break
	 * stack if it allows breaks, and the runtype's lead character is written, preceded by any owed
	 * break and pending literals, before descending.
	 */
	private void push() {
		if (m_matchState.isCRLFAllowed()) {
			m_crlfPendingStack.push(m_matchState);
		}
		
		CargoRuntype rt = m_matchState.getRt();
		if (rt.hasLeadCharacter()) {
			emitPendingCRLF();
			emitPendingTokens();
			Token token = new TokenImpl( rt, Character.toString( rt.getLeadCharacter()), 0, 0);
			m_tokenTree.newEDIToken( token);			
		}
		
		switch (m_matchState.getStepType()) {
		case Runtype.REPEAT_START:
			pushRepeat(); break;
		case Runtype.COMPLEX:
			pushComposite(); break;
		case Runtype.CHOICE_START:
			pushChoice(); break;
		default:
			throw new InternalConverterError( "CargoTokenizer: push unknown MatchState");
		}
	}
	
	private void pushComposite() {
		CargoRuntype rt = m_matchState.getRt();
		// The new state walks the composite's children and keeps the current state as its parent.
		m_matchState = new CargoTokenizer.MatchState( rt, m_matchState);
	}
	
	private void pushRepeat() {
		// The repeat body is walked by a new state that starts at the step after the repeat start.
		m_matchState = new CargoTokenizer.MatchState(m_matchState, m_matchState.getStepNum() + 1);
	}
	
	private void pushChoice() {
		// Cleared before descending, so that finishStep can tell afterwards whether any
		// alternative of the choice matched.
		m_matchState.setMatchedFalse();
		m_matchState = new CargoTokenizer.MatchState(m_matchState, m_matchState.getStepNum() + 1);
	}

	private void pop() {
		// The line-break stack is popped only when the restored parent allows breaks, mirroring
		// the condition in push.
		m_matchState = m_matchState.getMatchParent();
		if (m_matchState != null && m_matchState.isCRLFAllowed()) {
			m_crlfPendingStack.pop();
		}
	}
	
	// Inner classes representing the XML events
	abstract public class HandlerEvent {
		protected CargoHandler	m_parent;
		
		/**
		 * Given the current state, either consumes the event and returns true, or changes the
		 * state or reports an error and returns false so that stepTo tries again.
		 */
		public abstract boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException;
		public abstract boolean isStart();
		
		public boolean isEnd() {
			return !isStart();
		}
		
		@Override
		public String toString() {
			return getClass().getName();
		}
	}

	public class StartRepeatEvent extends HandlerEvent {
		int		m_repeatID;
		
		public StartRepeatEvent(CargoHandler parent, String name) {
			m_parent = parent;
			// Repeat identifiers are compared numerically against the repeat IDs of the runtypes.
			m_repeatID = CARGO.fromRepeat( name);
		}
		
		@Override
		public boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException {
			switch(matchState.getStepType()) {
			case Runtype.SEGMENT_END:
				m_parent.rejectStep();
				return false;
			case Runtype.COMPLEX_END:
				m_parent.m_edi.error( 122, m_parent.m_lastSegment.createContext(),
						CARGO.toRepeat(m_repeatID), 
						m_parent.m_matchState.getMatchParent().getRt().composeTag(m_parent.m_externalSegname));
				return false;

			case Runtype.REPEAT_START:
				// A structure repeat with a lower ID is skipped and an equal ID is entered. A
				// higher ID means the XML repeat cannot be matched at this point, and error 124 is
				// reported.
				if (matchState.getRt().getRepeatID() < m_repeatID) {
					// Not this repeat
					m_parent.rejectStep();
					return false;
				} else if (m_repeatID==matchState.getRt().getRepeatID()) {
					// This repeat goes on the stack
					m_parent.push();
					return true;
				} else {
					m_parent.m_edi.error( 124, m_parent.m_lastSegment.createContext(), CARGO.toRepeat(m_repeatID));
					return false;
				}

			case Runtype.REPEAT_END:
				m_parent.m_edi.error( 125, m_parent.m_lastSegment.createContext(), CARGO.toRepeat(m_repeatID));
				return false;

			case Runtype.ATOM:
			case Runtype.COMPLEX:
			case Runtype.CHOICE_START:
				// Couldn't match -- jump
				m_parent.rejectStep();
				return false;
				
			case Runtype.CHOICE_END:
				// Leaving a choice completes it in the parent before the repeat is tried again
				// there.
				m_parent.pop();
				m_parent.finishStep();
				return false;
			case Runtype.LITERAL:
				m_parent.acceptLiteral();
				return false;

			}
			throw new InternalConverterError( "Unrecognized matchState.getSteyptype() " + matchState.getStepType());
		}
		
		@Override
		public boolean isStart() {
			return true;
		}
		
		@Override
		public String toString() {
			return super.toString() + ' ' + CARGO.toRepeat(m_repeatID);
		}
	}
	
	public class EndRepeatEvent extends HandlerEvent {
		int		m_repeatID;
		
		public EndRepeatEvent(CargoHandler parent, String name) {
			m_parent = parent;
			m_repeatID = CARGO.fromRepeat( name);
		}
		
		@Override
		public boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException {

			switch(matchState.getStepType()) {
			case Runtype.SEGMENT_END: case Runtype.ATOM: case Runtype.COMPLEX: case Runtype.CHOICE_START:
				// Couldn't match -- jump
				m_parent.rejectStep();
				return false;
			case Runtype.COMPLEX_END:
				throw new InternalConverterError( "RepeatEvent: Impossible matchState.getStepType() " + matchState.getStepType());
			case Runtype.REPEAT_START:
				throw new InternalConverterError(this.toString() + ": Impossible matchState.getStepType() " + matchState.getStepType());
			case Runtype.REPEAT_END:
				// The matching repeat end closes the level, and finishStep then decides in the
				// parent whether the repeat step goes on.
				m_parent.pop();
				m_parent.finishStep();
				return true;
			case Runtype.CHOICE_END:
				m_parent.pop();
				m_parent.finishStep();
				return false;
			case Runtype.LITERAL:
				m_parent.acceptLiteral();
				return false;
			}
			throw new InternalConverterError("Unrecognized matchState.getStepType() " + matchState.getStepType());
		}
		
		@Override
		public boolean isStart() {
			return false;
		}
		
		@Override
		public String toString() {
			return super.toString() + ' ' + CARGO.toRepeat(m_repeatID);
		}
	}

	public class StartComplexEvent extends HandlerEvent {
		CargoRuntype		m_rt;
		
		public StartComplexEvent(CargoHandler parent, CargoRuntype rt) {
			m_parent = parent;
			m_rt = rt;
		}
		
		@Override
		public boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException {
			switch(matchState.getStepType()) {
			case Runtype.SEGMENT_END:
				m_parent.failStep( 122, new String[]{m_parent.m_tagStack.peek(), m_parent.m_externalSegname},
						new CargoContext(m_parent.m_segment));
				return false;
			case Runtype.COMPLEX_END:
				m_parent.m_edi.error( 122, m_parent.m_lastSegment.createContext(), m_parent.m_tagStack.peek(), 
						m_parent.m_matchState.getMatchParent().getRt().composeTag(m_parent.m_externalSegname));
				return false;
			case Runtype.REPEAT_START:
			case Runtype.ATOM:
				m_parent.rejectStep();
				return false;
			case Runtype.REPEAT_END:
				m_parent.m_edi.error( 122, m_parent.m_lastSegment.createContext(), m_parent.m_tagStack.peek(), 
						CARGO.toRepeat( m_parent.m_matchState.getRt().getRepeatID()));
				return false;
			case Runtype.COMPLEX:
				// If we match this, push to consume contents. Otherwise, jump
				if (matchState.getRt()==m_rt) {
					m_parent.push();
					return true;
				} else {
					m_parent.rejectStep();
					return false;
				}
			case Runtype.CHOICE_START:
				// Step onward, pushing
				m_parent.push();
				return false;
			case Runtype.CHOICE_END:
				m_parent.pop();
				m_parent.finishStep();
				return false;
			case Runtype.LITERAL:
				m_parent.acceptLiteral();
				return false;
			}
			throw new InternalConverterError( "Unrecognized matchState.getSteyptype() " + matchState.getStepType());
		}
		
		@Override
		public boolean isStart() {
			return true;
		}
		
		@Override
		public String toString() {
			return "CPLXSTART " + m_rt;
		}
	}

	public class EndComplexEvent extends HandlerEvent {
		CargoRuntype		m_rt;
		
		public EndComplexEvent(CargoHandler parent, CargoRuntype rt) {
			m_parent = parent;
			m_rt = rt;
		}
		
		@Override
		public boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException {
			switch(matchState.getStepType()) {
			case Runtype.SEGMENT_END: case Runtype.ATOM:
				m_parent.rejectStep();
				return false;
			case Runtype.COMPLEX_END:
				// Closing the composite returns to its parent and completes the step there.
				m_parent.pop();
				m_parent.finishStep();
				return true;
			case Runtype.REPEAT_START: case Runtype.REPEAT_END: case Runtype.COMPLEX: case Runtype.CHOICE_START: case Runtype.CHOICE_END:
				throw new InternalConverterError( this.toString() + ": Impossible matchState.getSteptype() " + matchState.getStepType());
			case Runtype.LITERAL:
				m_parent.acceptLiteral();
				return false;
			}
			throw new InternalConverterError( "Unrecognized matchState.getSteyptype() " + matchState.getStepType());
		}
		
		@Override
		public boolean isStart() {
			return false;
		}
		
		@Override
		public String toString() {
			return "CPLXEND " + m_rt;
		}
	}
	
	public class AtomEvent extends HandlerEvent {
		CargoRuntype		m_rt;
		boolean				m_isStart;	// True for the start tag, false for the end tag
		
		public AtomEvent(CargoHandler parent, CargoRuntype rt, boolean isStartElement) {
			m_parent = parent;
			m_rt = rt;
			m_isStart = isStartElement;
		}
		
		public CargoContext getContext() {
			return new CargoContext( m_parent.m_segment, 0, 0, m_rt.getPos(), m_parent.m_rep, m_rt.getSub(), m_rt);
		}

		@Override
		public boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException {
			String segname;
			
			// Start tags are always accepted here without moving the state; the matching happens
			// at the end tag.
			if (m_isStart) {
				return true;
			}
			
			switch(matchState.getStepType()) {
			case Runtype.SEGMENT_END:
				m_parent.failStep( 122, new String[]{m_rt.composeTag(m_parent.m_externalSegname), m_parent.m_externalSegname},
						new CargoContext(m_parent.m_segment));
				return false;
			case Runtype.COMPLEX_END:
			case Runtype.REPEAT_END:
				// The message names the atom and the enclosing composite or repeat, tagged with
				// the external form of the segment's name.
				segname = m_parent.m_cargo.getExternalSegname( m_parent.m_segment.name());
				m_parent.failStep( 122, new String[]{m_rt.composeTag(m_parent.m_externalSegname), matchState.getMatchParent().getRt().composeTag(segname)},
						new CargoContext(m_parent.m_segment));
				return false;
			case Runtype.REPEAT_START:
			case Runtype.COMPLEX:
				m_parent.rejectStep();
				return false;
			case Runtype.ATOM:
				// Depends on whether the atom matched
				if (matchState.getRt() == m_rt) {
					m_parent.acceptAtom();
					return true;
				} else {
					m_parent.rejectStep();
					return false;
				}
			case Runtype.CHOICE_START:
				// Push!
				m_parent.push();
				return false;
			case Runtype.CHOICE_END:
				m_parent.pop();
				m_parent.finishStep();
				return false;
			case Runtype.LITERAL:
				m_parent.acceptLiteral();
				return false;
			}
			throw new InternalConverterError( "Unrecognized matchState.getSteyptype() " + matchState.getStepType());
		}
		
		@Override
		public boolean isStart() {
			return m_isStart;
		}
		
		@Override
		public String toString() {
			return (isStart()?"START ":"END ") + m_rt;
		}
	}

	public class SegEndEvent extends HandlerEvent {

		public SegEndEvent(CargoHandler parent) {
			m_parent = parent;
		}

		@Override
		public boolean tryToMatch( CargoTokenizer.MatchState matchState) throws ConverterException {
			
			switch(matchState.getStepType()) {
			case Runtype.SEGMENT_END:
				// Popping the segment-level state ends the walk, and finishStep is not called
				// here.
				m_parent.pop();
				// No finishStep() at the end of the segment
				return true;
			case Runtype.COMPLEX_END: case Runtype.REPEAT_END:
				throw new InternalConverterError( "SegEndEvent: Impossible matchState.getSteptype() " + matchState.getStepType());
			// Any step still open at the segment end, literals included, is rejected rather than
			// written: optional ones are jumped over and mandatory ones reported.
			case Runtype.REPEAT_START: case Runtype.ATOM: case Runtype.COMPLEX: case Runtype.CHOICE_START: case Runtype.LITERAL:
				m_parent.rejectStep();
				return false;
			case Runtype.CHOICE_END:
				m_parent.pop();
				m_parent.finishStep();
				return false;
			}
			throw new InternalConverterError( "SegEndEvent: Unrecognized matchState.getSteptype() " + matchState.getStepType());
		}
		
		@Override
		public boolean isStart() {
			return false;
		}
		
		@Override
		public String toString() {
			return "SEGMENT-END";
		}
	}
}
