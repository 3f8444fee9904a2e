/*
 * Reads a script for the var declarations and the assignments in it, wherever they stand, and
 * passes over everything else. The structure is only as deep as those two need: brackets nest,
 * and a right-hand side ends at ';', at a ',' or closing bracket outside it, or at a line break
 * where JavaScript ends the statement.
 */
grammar JavaScript;

options {
	superClass = LJBaseParser;
}

tokens {
	REGEX;
}

@header {
package org.sysazo.magdown.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.sysazo.parser.LJBaseParser;
import org.sysazo.parser.RemovableTokenStream;
}

@lexer::header {
package org.sysazo.magdown.parser;

import java.util.logging.Logger;
}

@lexer::members {
	private static Logger log = Logger.getLogger(JavaScriptLexer.class.getName());

	@Override
	public void emitErrorMessage(String msg) {
		log.fine(msg);
	}
}

@members {
	/** names after which a '/' starts an operand rather than a division */
	private static final Set<String> KEYWORDS_BEFORE_OPERAND = new HashSet<String>(Arrays.asList(
			"return", "typeof", "instanceof", "in", "of", "new", "delete", "void", "throw", "case",
			"do", "else"));

	private JsParseHandler handler;

	public void setHandler(JsParseHandler handler) {
		this.handler = handler;
	}

	/** A '/' here starts a regular-expression literal: no operand stands before it. */
	private boolean regexAllowed() {
		Token prev = input.LT(-1);
		if (prev == null) {
			return true;
		}
		switch (prev.getType()) {
		case NUMBER: case STRING: case REGEX: case RPAREN: case RBRACK:
			return false;
		case NAME:
			return KEYWORDS_BEFORE_OPERAND.contains(prev.getText());
		default:
			return true;
		}
	}

	/**
	 * Reads the literal that starts at the '/' ahead with JSRegexLexer and JSRegexParser on the
	 * same characters, makes that token the whole literal, and has the tokens lexed past it lexed
	 * again. A '/' that starts no literal stays as it is.
	 */
	private void readRegex() {
		CommonToken slash = (CommonToken) input.LT(1);
		if (slash.getType() != SLASH && slash.getType() != SLASH_ASSIGN) {
			return;
		}
		CharStream cs = ((Lexer) input.getTokenSource()).getCharStream();
		cs.seek(slash.getStartIndex() + 1);
		JSRegexParser regexParser = new JSRegexParser(new CommonTokenStream(new JSRegexLexer(cs)));
		try {
			Token end = regexParser.expression();
			slash.setType(REGEX);
			slash.setStopIndex(((CommonToken) end).getStopIndex());
		} catch (RecognitionException e) {
			// no closing '/' on this line: not a literal
		}
		((RemovableTokenStream) input).cleanRestTokens(slash);
	}

	/** A line break ends the right-hand side here, as JavaScript inserts a ';' there. */
	private boolean statementEnds() {
		Token prev = input.LT(-1);
		Token next = input.LT(1);
		if (prev == null || next.getType() == EOF || !lineBreakBetween(prev, next)) {
			return false;
		}
		return endsOperand(prev) && startsStatement(next);
	}

	private Token token(int index) {
		return ((BufferedTokenStream) input).get(index);
	}

	private boolean lineBreakBetween(Token prev, Token next) {
		for (int i = prev.getTokenIndex() + 1; i < next.getTokenIndex(); i++) {
			String text = token(i).getText();
			if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\u2028') >= 0
					|| text.indexOf('\u2029') >= 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean endsOperand(Token t) {
		switch (t.getType()) {
		case NAME: case NUMBER: case STRING: case REGEX: case RPAREN: case RBRACK: case RBRACE:
			return true;
		case PUNCT:
			return t.getText().equals("++") || t.getText().equals("--");
		default:
			return false;
		}
	}

	private static boolean startsStatement(Token t) {
		switch (t.getType()) {
		case NAME: case NUMBER: case STRING: case VAR: case LBRACE:
			return true;
		case PUNCT:
			return Arrays.asList("++", "--", "!", "~").contains(t.getText());
		default:
			return false;
		}
	}

	/** The last token read, passing over the EOF that error recovery may have read. */
	private Token lastToken() {
		int i = input.index() - 1;
		while (i > 0 && (token(i).getType() == EOF || token(i).getChannel() != Token.DEFAULT_CHANNEL)) {
			i--;
		}
		return token(Math.max(i, 0));
	}

	/** The texts of the tokens from start to stop, hidden ones left out. */
	private List<String> texts(int start, int stop) {
		List<String> texts = new ArrayList<String>();
		for (int i = start; i <= stop; i++) {
			Token t = token(i);
			if (t.getChannel() == Token.DEFAULT_CHANNEL && t.getType() != EOF) {
				texts.add(t.getText());
			}
		}
		return texts;
	}

	private void assigned(int lhsStart, int lhsStop, int rhsStart, int rhsStop) {
		if (handler != null) {
			handler.onVarAssignment(texts(lhsStart, lhsStop), texts(rhsStart, rhsStop));
		}
	}

	/**
	 * A string literal gives its content, a number its text, anything else its source text.
	 */
	private void declared(String name, Token first, Token last) {
		if (handler == null) {
			return;
		}
		String value;
		if (first == last && first.getType() == STRING) {
			String s = first.getText();
			boolean closed = s.length() > 1 && s.charAt(s.length() - 1) == s.charAt(0);
			value = s.substring(1, closed ? s.length() - 1 : s.length());
		} else if (first == last) {
			value = first.getText();
		} else {
			value = ruleText(first, last);
		}
		handler.onLocalVariableDec(name, "var", value);
	}
}

program
	:	statements (stray statements)* EOF
	;

stray
	:	RPAREN | RBRACK | RBRACE
	;

statements
	:	element*
	;

element
	:	declaration
	|	(reference ASSIGN) => assignment
	|	reference
	|	group
	|	{regexAllowed()}?=> regex
	|	~(VAR | NAME | LPAREN | LBRACK | LBRACE | RPAREN | RBRACK | RBRACE)
	;

declaration
	:	VAR (options { greedy = true; } : declarator (options { greedy = true; } : COMMA declarator)*)?
	;

declarator
@init {
	Token first = null;
}
	:	n=NAME
		(	options { greedy = true; }
		:	ASSIGN { first = input.LT(1); } expression
			{
				if (first.getType() != EOF && lastToken().getTokenIndex() >= first.getTokenIndex()) {
					declared($n.text, first, lastToken());
				}
			}
		)?
	;

assignment
@init {
	int lhsStart = input.index();
	int lhsStop = 0;
	int rhsStart = 0;
}
	:	reference { lhsStop = lastToken().getTokenIndex(); }
		ASSIGN { rhsStart = input.index(); }
		expression
		{ assigned(lhsStart, lhsStop, rhsStart, lastToken().getTokenIndex()); }
	;

/** a name with .name and [expr] parts */
reference
	:	NAME (options { greedy = true; } : DOT NAME | LBRACK statements RBRACK)*
	;

group
	:	LPAREN statements RPAREN
	|	LBRACK statements RBRACK
	|	LBRACE statements RBRACE
	;

regex
@init {
	readRegex();
}
	:	REGEX | SLASH | SLASH_ASSIGN
	;

/** a right-hand side or an initial value */
expression
	:	( {!statementEnds()}?=> expressionElement )*
	;

expressionElement
	:	(reference ASSIGN) => assignment
	|	reference
	|	group
	|	{regexAllowed()}?=> regex
	|	~(VAR | NAME | LPAREN | LBRACK | LBRACE | RPAREN | RBRACK | RBRACE | SEMI | COMMA)
	;

VAR	:	'var' ;

NAME	:	ID_START (ID_START | '0'..'9')* ;

fragment
ID_START
	:	'a'..'z' | 'A'..'Z' | '$' | '_' | '\u00a1'..'\u2027' | '\u202a'..'\ufefe' | '\uff00'..'\ufffe'
	;

NUMBER
	:	'0' ('x' | 'X') ('0'..'9' | 'a'..'f' | 'A'..'F')+
	|	('0'..'9')+ ('.' ('0'..'9')*)? EXPONENT?
	|	'.' ('0'..'9')+ EXPONENT?
	;

fragment
EXPONENT
	:	('e' | 'E') ('+' | '-')? ('0'..'9')+
	;

STRING
	:	'"' (~('"' | '\\' | '\n' | '\r') | '\\' .)* '"'?
	|	'\'' (~('\'' | '\\' | '\n' | '\r') | '\\' .)* '\''?
	|	'`' (~('`' | '\\') | '\\' .)* '`'?
	;

LINE_COMMENT
	:	'//' ~('\n' | '\r')* { $channel = HIDDEN; }
	;

COMMENT
	:	'/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; }
	;

SLASH_ASSIGN	:	'/=' ;

SLASH	:	'/' ;

/** operators other than '=' and '/' */
PUNCT
	:	'=' ('=' '='? | '>')
	|	'!' ('=' '='?)?
	|	'<' ('<' '='? | '=')?
	|	'>' ('>' ('>' '='? | '=')? | '=')?
	|	'&' ('&' '='? | '=')?
	|	'|' ('|' '='? | '=')?
	|	'?' ('?' '='?)?
	|	'*' ('*' '='? | '=')?
	|	'+' ('+' | '=')?
	|	'-' ('-' | '=')?
	|	'%' '='?
	|	'^' '='?
	|	'~'
	|	':'
	;

ASSIGN	:	'=' ;

LPAREN	:	'(' ;
RPAREN	:	')' ;
LBRACK	:	'[' ;
RBRACK	:	']' ;
LBRACE	:	'{' ;
RBRACE	:	'}' ;
SEMI	:	';' ;
COMMA	:	',' ;
DOT	:	'.' ;

WS
	:	(' ' | '\t' | '\u000b' | '\u000c' | '\u00a0' | '\ufeff')+ { $channel = HIDDEN; }
	;

NEWLINE
	:	('\r' | '\n' | '\u2028' | '\u2029')+ { $channel = HIDDEN; }
	;

/** any other character */
OTHER	:	. ;
