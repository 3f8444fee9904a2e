package org.sysazo.magdown.parser;

import org.antlr.runtime.CharStream;

/**
 * The lexer of HTMLDomParserParser: HTMLParser's, whose token types that grammar takes.
 */
public class HTMLDomParserLexer extends HTMLParserLexer {
	public HTMLDomParserLexer(CharStream input) {
		super(input);
	}
}
