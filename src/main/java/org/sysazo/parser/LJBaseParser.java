/*
 * ANTLR 3 parser base that adds text helpers and error reporting for generated grammars.
 * getPlainNodesString and joinPlainNodesString flatten a tree to its node texts. substring and
 * ruleText cut source text out of the lexer's char stream by char index, while joinTokens rebuilds
 * text from the buffered token stream by token index. getErrorMessage prefixes each message with
 * the rule call chain from getRuleInvocationStack, and emitErrorMessage sends it to the logger.
 */
package org.sysazo.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.BaseTree;

public class LJBaseParser extends Parser {
	private static Logger log = Logger.getLogger(LJBaseParser.class.getName());
	public LJBaseParser(TokenStream input) {
		super(input);
	}
	public LJBaseParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
	}
	
	public RecognizerSharedState getParserState(){
		return this.state;
	}
	
	public static List<String> getPlainNodesString(Object tree) {
		List<String> ce = new ArrayList<String>();
		getPlainNodesString((BaseTree)tree, ce);
		return ce;
	}
	
	public static String joinPlainNodesString(Object tree){
		List<String> ce = getPlainNodesString(tree);
		StringBuilder buf = new StringBuilder();
		for(String s: ce) {
			buf.append(s);
		}
		return buf.toString();
	}
	
	/**
	 * Pre-order walk: a node's text comes before its children's. Nil nodes, which only group
	 * children, add no text, but their children are still visited.
	 */
	protected static void getPlainNodesString(BaseTree ctree, List<String> list) {
		if(!ctree.isNil()) {
			list.add(ctree.toString());
		}
	
		if(ctree.getChildren() != null) {
			for(Object chr : ctree.getChildren()) {
				BaseTree chrTree = (BaseTree)chr;
				
				getPlainNodesString(chrTree, list);
			}
		}
	}
	//BE CAREFUL: be used only when using a single channel preserved.
	public String substring(int start, int end) {
		CharStream cs = ((Lexer)input.getTokenSource()).getCharStream();
		return cs.substring(start, end - 1);
	}
	//BE CAREFUL: be used only when using a single channel preserved.
	public String ruleText(Token startTk, Token stopTk) {
		// The stop index is inclusive, so +1 turns it into the exclusive end that substring
		// expects.
		return substring(((CommonToken)startTk).getStartIndex(),
			((CommonToken)stopTk).getStopIndex() + 1
				);
	}
	
	
	public String joinTokens(int startTokenIdx, int stopTokenIdx) {
		return joinTokens(startTokenIdx, stopTokenIdx, false);
	}
	/*
	 * 
	 * @param allChannals
	 * @return token.getText. if allChannals = false, only tokens of Channal 0 are preserved
	 */
	public String joinTokens(int startTokenIdx, int stopTokenIdx, boolean allChannals) {
		StringBuilder sb = new StringBuilder();
		// Both token indices are inclusive; tokens off channel 0, the default channel, are skipped
		// unless allChannals is set.
		List tokens = ((CommonTokenStream)getTokenStream()).get(startTokenIdx, stopTokenIdx);
		for(Object t: tokens) {
			CommonToken token = (CommonToken)t;
			if(allChannals == false && token.getChannel() != 0 ) {
				continue;
			}
			sb.append(token.getText());
			
		}
		return sb.toString();
	}
	
	public String joinTokens(Token startToken, Token stopToken) {
		return joinTokens(startToken, stopToken, false);
	}

	public String joinTokens(Token startToken, Token stopToken, boolean allChannals) {
		return joinTokens(startToken.getTokenIndex(), stopToken.getTokenIndex(), allChannals);
	}

	/**
	 * For a CommonToken this shows the index, type, channel and position as well as the text.
	 */
	public String getTokenErrorDisplay(Token t) {
		return t.toString();
	}
	
	
	@Override
	public String getErrorMessage(RecognitionException e, String[] tokenNames) {
		// Built from the exception's own stack, so the chain names the rules active when the error
		// was raised.
		List stack = getRuleInvocationStack(e, this.getClass().getName());
		String msg = null;
		if ( e instanceof NoViableAltException ) {
			NoViableAltException nvae = (NoViableAltException)e;
			msg = " no viable alt; token="+e.token+
				" (decision="+nvae.decisionNumber+
				" state "+nvae.stateNumber+")"+
				" decision=<<"+nvae.grammarDecisionDescription+">>";
		}else {
			msg = super.getErrorMessage(e, tokenNames);
		}
		return stack + " " + msg;
	}
	public void emitErrorMessage(String msg) {
		log.warning(this.getClass().getName() + " " + msg);
	}
	
	public List getRuleInvocationStack() {
		String parserClassName = this.getClass().getName();
		// A fresh Throwable captures the current call stack, giving the chain at this point.
		return getRuleInvocationStack(new Throwable(), parserClassName);
	}
	
	/** Collects "method:line" entries of the recognizer class from the stack, outermost first. */
	public static List getRuleInvocationStack(Throwable e, String recognizerClassName) {
		List rules = new ArrayList();
		StackTraceElement[] stack = e.getStackTrace();
		int i = 0;
		// Frames are kept by exact class name, so methods declared in a superclass, such as this
		// one, are left out even when called on the recognizer.
		for (i=stack.length-1; i>=0; i--) {
			StackTraceElement t = stack[i];
			if ( !t.getClassName().startsWith("org.antlr.runtime.") && 
				!t.getMethodName().equals("nextToken") &&
				t.getClassName().equals(recognizerClassName)) {
				rules.add(t.getMethodName() + ":" + t.getLineNumber());
			}
		}
		return rules;
	}

}
