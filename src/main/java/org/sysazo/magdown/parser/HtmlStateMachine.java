/*
 * Matches a stream of HTML open and close tags against a tree built from Rule, ChoiceRule,
 * LoopRule and State objects, and fires handler callbacks as tags match. The parser calls the tag
 * handler, which forwards each tag to nextOpenTagState or nextCloseTagState. Those methods advance
 * the head entry of ruleStack and ask predicateRule for the State that accepts the tag.
 * predicateRule pushes entries for nested rules, pops finished ones, and puts the stack back when
 * nothing fits. A tag that no rule accepts, or the end of the root rule, throws StopParsing.
 */
package org.sysazo.magdown.parser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.sysazo.parser.StopParsing;

public class HtmlStateMachine {
	
	/**
	 * One level of the rule walk: the rule being matched and the index of the sub-element that
	 * matched last. The head of ruleStack is the innermost rule.
	 */
	private static class RuleStackEntry {
		public int step;
		public Rule rule;
		/** Set while a loop starts again, so a loop that cannot start does not start over and over. */
		public boolean restarting;
		public RuleStackEntry(int step, Rule rule) {
			this.step = step;
			this.rule = rule;
		}
	}
	/**
	 * Rule.init fires this when a rule's first element matches, and Rule.after fires it when the
	 * rule is used up and popped. id is the name given by assignId and may be null.
	 */
	public static interface RuleActionHandler {
		void onRuleInit(Rule rule, String id);
		void onRuleAfter(Rule rule, String id);
	}
	/**
	 * A sequence whose sub-elements must match one after another in list order. Each sub-element
	 * is a Rule, ChoiceRule, LoopRule or State; any other object is logged and never matches.
	 */
	public static class Rule  {
		List subRules = new ArrayList();
		String name;
		RuleActionHandler handler;
		public Rule() {
		}
		public Rule(Object ...sub) {
			this();
			for (Object o : sub) {
				subRules.add(o);
			}
		}
		public Rule assignId(String id) {
			this.name = id;
			return this;
		}
		public Rule handler(RuleActionHandler h) {
			this.handler = h;
			return this;
		}
		public Rule add(Object sub) {
			subRules.add(sub);
			return this;
		}
		public Object getSub(int i) {
			return subRules.get(i);
		}
		public void init() {
			if (name != null) log.fine("Rule " + name + " start");
			if (handler != null) handler.onRuleInit(this, name);
		}
		public void after() {
			if (name != null) log.fine("Rule " + name + " end");
			if (handler != null) handler.onRuleAfter(this, name);
		}
	}
	
	/**
	 * Matches one of its sub-elements, tried in list order, so the first one that accepts the tag
	 * wins.
	 */
	public static class ChoiceRule extends Rule {
		public ChoiceRule() {
		}
		public ChoiceRule(Object ...sub) {
			super(sub);
		}
	}
	
	/**
	 * A sequence that may match zero or more times: once past its last element it starts over at
	 * element 0, and if that fails the loop ends and its parent moves on.
	 */
	public static class LoopRule extends Rule {
		public LoopRule() {
		}
		public LoopRule(Object ...sub) {
			super(sub);
		}
	}
	
	private static Logger log = Logger.getLogger(HtmlStateMachine.class.getName());
	
	
	private HTMLTagHandler tagHandler;
	private TextHandler textHandler;
	private State state = new OpenTagState();
	private static final HTMLParseHandlerImpl.Attribute[] EMPTY_ATTRS = new HTMLParseHandlerImpl.Attribute[0];
	
	private LinkedList<RuleStackEntry> ruleStack = new LinkedList<RuleStackEntry>();
	private int step = -1;
	public HtmlStateMachine() {
		tagHandler = new StateHTMLTagHandler();
		textHandler = new TextHandler();
	}
	public HTMLTagHandler getTagHandler() {
		return tagHandler;
	}
	

	/**
	 * Must be called before the first tag, because the tag methods read the head of the stack.
	 * Step -1 makes the first increment point at element 0.
	 */
	public void setRule(Rule root) {
		ruleStack.addFirst(new RuleStackEntry(-1, root));
	}
	
	private static int STATE_OPENTAG = 0;
	private static int STATE_CLOSETAG = 1;
	private static int STATE_TEXT = 2;
	protected static final int STATE_TYPE_OPEN_TAG = 0;
	protected static final int STATE_TYPE_CLOSE_TAG = 1;
	protected static final int STATE_TYPE_TEXT = 2;
	

	/**
	 * Walks the rule stack to find the state that accepts the incoming tag,
	 * pushing and popping rule entries along the way.
	 */
	protected State predicateRule(int stateType, String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
		RuleStackEntry s = ruleStack.getFirst();
		// All elements of the head rule are used up: a loop tries another pass, any other rule
		// ends and matching goes on with its parent's next element.
		if (s.step >= s.rule.subRules.size()) {
			
			if (s.rule instanceof LoopRule) {
				// Coming round again while starting again, the loop has no element that fits.
				if (s.restarting) {
					return null;
				}
				// Restart at the first element; the flag stops the recursive call from restarting
				// again, which would recurse without end if no element fits.
				s.step = 0;
				s.restarting = true;
				State state2 = predicateRule(stateType, tagName, attrs, text);
				s.restarting = false;
				if (state2 != null) {
					return state2;
				}
			}
			
			s.rule.after();
			
			ruleStack.removeFirst();
			// Popping the root means the whole rule tree has matched, so parsing stops.
			if (ruleStack.size() == 0) {
				log.fine("Reach end of the root rule");
				throw new StopParsing();
			}

			RuleStackEntry parent = ruleStack.getFirst();
			// Advance the parent past the finished rule, keeping the old step so the move can be
			// undone.
			int parentStep = parent.step++;
			State retState = predicateRule(stateType, tagName, attrs, text);
			// Nothing fits after the ended rule either: the stack is put back as it was, so the
			// caller can pop the entry it pushed and try its next alternative.
			if (retState == null) {
				parent.step = parentStep;
				ruleStack.addFirst(s);
			}
			
			return retState;

		}
		
		Object sub = s.rule.subRules.get(s.step);
		if (sub instanceof ChoiceRule) {
			// A Rule choice gets its own stack entry at step 0 and is popped again if it rejects
			// the tag. A State choice is tested while the head stays on the ChoiceRule's parent.
			for (Object choice : ((ChoiceRule)sub).subRules) {
				if (choice instanceof Rule) {
					ruleStack.addFirst(new RuleStackEntry(0, (Rule)choice));
					State res = predicateRule(stateType, tagName, attrs, text);
					if (res != null) return res;
					
					ruleStack.removeFirst();
				} else {
					State res = predicateState((State) choice, stateType, tagName, attrs, text);
					if (res != null) return res;
				}
			}
			
			return null;
		} else if (sub instanceof LoopRule) {
			ruleStack.addFirst(new RuleStackEntry(0, (Rule) sub));
			
			State ret = predicateRule(stateType, tagName, attrs, text);
			// The loop cannot start with this tag, so it is skipped: the parent advances past it
			// and its next element is tried, which lets a loop match zero times.
			if (ret == null) {
				ruleStack.removeFirst();
				ruleStack.getFirst().step++;
				return predicateRule(stateType, tagName, attrs, text);
			}
			return ret;
			
		} else if (sub instanceof Rule){
			// A nested sequence is entered at step 0 and removed again if it rejects the tag,
			// which leaves the stack as it was.
			ruleStack.addFirst(new RuleStackEntry(0, (Rule) sub));
			State ret = predicateRule(stateType, tagName, attrs, text);
			if (ret == null) {
				ruleStack.removeFirst();
			}
			return ret;
		}else if (sub instanceof State) {
			return predicateState((State) sub, stateType, tagName, attrs, text);
		} else {
			log.warning("unknow sub rule type of :" + sub.getClass().getName());
			return null;
		}
		
	}

	/**
	 * Open tags match only an OpenTagState whose condition holds, and close tags only a
	 * CloseTagState whose condition holds.
	 */
	private State predicateState(State state, int stateType, String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
		State ret = null;
		switch (stateType) {
		// The text type matches no state.
		case STATE_TYPE_OPEN_TAG:
			if (state instanceof CloseTagState) {
				ret = null;
			} else if (state instanceof OpenTagState && ((OpenTagState) state).match(tagName, attrs)) {
				ret = state;
			} 
			break;
		case STATE_TYPE_CLOSE_TAG:
			if (state instanceof CloseTagState) {
				if (((CloseTagState) state).match(tagName)) {
					ret = state;
				}
			} else if (state instanceof OpenTagState){
				ret = null;
			}
			break;
		default:
			break;
		}
		if (ret != null) {
			RuleStackEntry s = ruleStack.getFirst();
			// The head rule's first element matched, so the rule is starting; a LoopRule starts
			// again on every pass. ChoiceRule entries are skipped.
			if (s.step == 0 && !(s.rule instanceof ChoiceRule)) {
				s.rule.init();
			}
		}
		return ret;
	}
	private StringBuilder sbuf = new StringBuilder();
	private void logStack() {
		sbuf.setLength(0);
		for (RuleStackEntry e : ruleStack) {
			String clname = e.rule.getClass().getName();
			sbuf.append(clname.substring(clname.lastIndexOf("$") + 1));
			sbuf.append(":" + e.step);
			sbuf.append(" <- ");
		}
		log.fine(sbuf.toString());
	}
	/**
	 * Example: with root Rule(OpenTagState(TagCond("div")), CloseTagState(TagCond("div"))), <div>
	 * moves the root from step -1 to 0 and matches, and </div> moves it to 1. Any further tag
	 * moves it to 2, past the end, so the root ends and StopParsing is thrown.
	 */
	public HTMLTextHandler nextOpenTagState(String tagName, HTMLParseHandlerImpl.Attribute []attrs) {
		RuleStackEntry s = ruleStack.getFirst();
		s.step++;
		log.finer("<< ====== start =======");
		State state = predicateRule(STATE_TYPE_OPEN_TAG, tagName, attrs, null);
		log.finer("  ====== end ======= >>");
		if (state == null) {
			throw new StopParsing();
		}
		((OpenTagState)state).action(tagName, attrs);
		
		// Returning the shared TextHandler sends the next text to this state; null means the state
		// does not want it.
		if (state.followingTextNeeded) {
			textHandler.keepTextState = state;
			return textHandler;
		} else {
			return null;
		}
	}
	/**
	 * Works like nextOpenTagState, but matches CloseTagState conditions and passes no attributes.
	 */
	public HTMLTextHandler nextCloseTagState(String tagName) {
		RuleStackEntry s = ruleStack.getFirst();
		s.step++;
		log.finer("<< ====== start =======");
		State state = predicateRule(STATE_TYPE_CLOSE_TAG, tagName, EMPTY_ATTRS, null);
		log.finer("  ====== end ======= >>");
		if (state == null) {
			log.fine("not match close tag:" + tagName);
			throw new StopParsing();
		}
		((CloseTagState)state).action(tagName);
		if (state.followingTextNeeded) {
			textHandler.keepTextState = state;
			return textHandler;
		} else {
			return null;
		}
	}
	
	public static interface StateActionHandler {
		void onTagState(State state, String tagName, String id);
		void onFollowingText(State state, String tagName, String id, String text);
	}
	/**
	 * A leaf of the rule tree that matches a single tag. Its setters return this, so states can be
	 * built inline inside Rule constructors.
	 */
	public static abstract class State {
		private String id = "";
		private String followingText;
		/**
		 * When set, the text after the matched tag is stored in followingText and passed to the
		 * handler.
		 */
		protected boolean followingTextNeeded;
		protected StateActionHandler handler;
		
		public State handler(StateActionHandler h) {
			this.handler = h;
			return this;
		}
		public State needFollowingText(boolean need) {
			this.followingTextNeeded = need;
			return this;
		}
		public String getFollowingText() {
			return followingText;
		}
		public void setFollowingText(String followingText) {
			this.followingText = followingText;
		}
		public void onFollowingText(String tagName, String text) {
			log.fine("tag=" + tagName + ", id=" + id + ", following text=" + text);
			if (handler != null) {
				handler.onFollowingText(this, tagName, id, text);
			}
		}
		public final State assignId(String id) {
			this.id = id;
			return this;
		}
		public String getId() {
			return id;
		}
	} 
	public static abstract class StateCondition {
		protected abstract boolean predicate(String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text);
	}
	
	/**
	 * Compares tag names ignoring case.
	 */
	public static class TagCond extends StateCondition {
		String tagname;
		public TagCond(String tagName) {
			this.tagname = tagName;
		}
		protected boolean predicate(String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
			return tagName.equalsIgnoreCase(tagname);
		}
	}
	public static class AttrCond extends StateCondition {
		String name;
		String value;
		public AttrCond(String name, String value) {
			this.name = name;
			this.value = value;
		}
		protected boolean predicate(String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
			// Only the first attribute whose name matches, ignoring case, decides the result. Its
			// value is compared ignoring case, a valueless attribute matches only a null expected
			// value, and a missing attribute fails. For example, AttrCond("class", "a") matches
			// class="A" but not class="b".
			for (HTMLParseHandlerImpl.Attribute at : attrs) {
				if (at.name.equalsIgnoreCase(name)) {
					if (at.value != null) {
						return at.value.equalsIgnoreCase(value);
					} else {
						return value == null;
					}
				}
			}
			return false;
		}
	}
	public static class NotCond extends StateCondition {
		StateCondition condition;
		public NotCond(StateCondition condition) {
			this.condition = condition;
		}
		protected boolean predicate(String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
			return !condition.predicate(tagName, attrs, text);
		}
	}
	public static class OrCond extends StateCondition {
		StateCondition []conditions;
		public OrCond(StateCondition ... conditions) {
			this.conditions = conditions;
		}
		/**
		 * Holds as soon as one condition holds; with no conditions it is false.
		 */
		protected boolean predicate(String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
			for (StateCondition cond : conditions) {
				if (cond.predicate(tagName, attrs, text)) return true;
			}
			return false;
		}
	}
	public static class AndCond extends StateCondition {
		StateCondition []conditions;
		public AndCond(StateCondition ... conditions) {
			this.conditions = conditions;
		}
		/**
		 * Fails as soon as one condition fails; with no conditions it is true.
		 */
		protected boolean predicate(String tagName, HTMLParseHandlerImpl.Attribute []attrs, String text) {
			
			for (StateCondition cond : conditions) {
				if (!cond.predicate(tagName, attrs, text)) return false;
			}
			return true;
		}
	}
	public static class OpenTagState extends State {
		StateCondition condition;
		/**
		 * Attributes of the last matched tag, stored by action so handlers can read them through
		 * getAttr during onTagState.
		 */
		HTMLParseHandlerImpl.Attribute []attrs;
		
		public OpenTagState() {
		}
		public OpenTagState(StateCondition cond) {
			this.condition = cond;
		}
		
		public HTMLParseHandlerImpl.Attribute[] getAttrs() {
			return attrs;
		}
		/**
		 * Returns the first value whose name matches ignoring case, or null if none matches or no
		 * tag has matched yet.
		 */
		public String getAttr(String name) {
			if (attrs == null) return null;
			
			for (HTMLParseHandlerImpl.Attribute attr : attrs) {
				if (attr.name.equalsIgnoreCase(name)) {
					return attr.value;
				}
			}
			return null;
		}
		/**
		 * With no condition, any open tag matches.
		 */
		protected boolean match(String tagName, HTMLParseHandlerImpl.Attribute []attrs) {
			if (condition != null) {
				return condition.predicate(tagName, attrs, null);
			}
			return true;
		}
		protected void action(String tagName, HTMLParseHandlerImpl.Attribute []attrs) {
			this.attrs = attrs;
			log.fine(getId() + " match tag: " + tagName);
			if (handler != null) {
				handler.onTagState(this, tagName, getId());
			}
		}
	}
	public static class CloseTagState extends State {
		StateCondition condition;
		public CloseTagState() {
		}
		public CloseTagState(StateCondition cond) {
			this.condition = cond;
		}
		protected boolean match(String tagName) {
			if (condition != null) {
				// Close tags carry no attributes, so an AttrCond inside this condition never
				// holds.
				return condition.predicate(tagName, EMPTY_ATTRS, null);
			}
			return true;
		}
		protected void action(String tagName) {
			log.fine("close " + tagName);
			if (handler != null) {
				handler.onTagState(this, tagName, getId());
			}
		}
	}
	public static class TextState extends State {
		public String text;
		protected boolean match(String lastTagName, String text) {
			return true;
		}
		protected void action(String lastTagName, String text) {
			this.text = text;
		}
		public String getText() {
			return text;
		}
	}
	
	/**
	 * Turns the parser's tag events into state machine steps; the parser argument is not used.
	 */
	private class StateHTMLTagHandler implements HTMLTagHandler {
		public HTMLTextHandler handleTag(String tagName, HTMLParseHandlerImpl.Attribute []attrs, HTMLParseHandlerImpl parser) {
			return nextOpenTagState(tagName, attrs);
		}
		public HTMLTextHandler handleCloseTag(String tagName, HTMLParseHandlerImpl parser) {
			return nextCloseTagState(tagName);
		}
	}
	private class TextHandler implements HTMLTextHandler {
		/**
		 * The tag methods set this just before returning the handler, so handleText delivers text
		 * to the last matched state that asked for it.
		 */
		public State keepTextState;
		public void handleText(String lastTagName, String text) {
			keepTextState.setFollowingText(text);
			keepTextState.onFollowingText(lastTagName, text);
		}
	}

}
