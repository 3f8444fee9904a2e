/*
 * HTML as a flat run of start tags, end tags, text and raw script or style content, with its
 * events going to an HTMLParseHandler. The lexer is shared with HTMLDomParserParser.
 */
grammar HTMLParser;

options {
	superClass = LJBaseParser;
}

tokens {
	RAW;
}

@header {
package org.sysazo.magdown.parser;

import org.sysazo.parser.LJBaseParser;
}

@lexer::header {
package org.sysazo.magdown.parser;

import java.util.logging.Logger;
}

@lexer::members {
	private static Logger log = Logger.getLogger(HTMLParserLexer.class.getName());

	/** inside a start tag, after its name */
	private boolean inTag = false;
	/** inside a start tag, after an attribute's '=' */
	private boolean afterEq = false;
	private String tagName;
	/** the script or style element whose raw content comes next */
	private String rawElement;

	@Override
	public Token nextToken() {
		if (rawElement != null) {
			Token raw = HtmlMarkup.readRaw(input, rawElement, RAW);
			rawElement = null;
			if (raw != null) {
				return raw;
			}
		}
		return super.nextToken();
	}

	@Override
	public void emitErrorMessage(String msg) {
		log.fine(msg);
	}
}

@members {
	private HTMLParseHandler handler;
	private JsParseHandler jsHandler;
	/** gets the text run that follows the last tag */
	private HTMLParseHandler textHandler;
	private String lastStartTag;

	public void setHandler(HTMLParseHandler handler) {
		this.handler = handler;
	}

	public void setJsHandler(JsParseHandler jsHandler) {
		this.jsHandler = jsHandler;
	}

	private void text(String text) {
		HTMLParseHandler h = textHandler;
		textHandler = null;
		if (h != null) {
			h.onText(text);
		}
	}
}

parse
	:	(startTag | endTag | text | raw)* EOF
	;

startTag
@init {
	HTMLParseHandler attrHandler = null;
	String value = null;
}
	:	t=TAG_OPEN
		{
			lastStartTag = $t.text.substring(1);
			textHandler = null;
			attrHandler = handler.onTagStart(lastStartTag);
		}
		(	n=ATTR_NAME { value = null; }
			(options { greedy = true; } : EQ (v=ATTR_VALUE { value = HtmlMarkup.unquote($v.text); })?)?
			{
				if (attrHandler != null) {
					attrHandler.onAttribute(lastStartTag, $n.text, value);
				}
			}
		|	EQ ATTR_VALUE?
		)*
		(TAG_CLOSE | TAG_EMPTY_CLOSE)
		{ textHandler = handler.onTagEnd(lastStartTag); }
	;

endTag
	:	t=END_TAG { textHandler = handler.onCloseTag(HtmlMarkup.endTagName($t.text)); }
	;

text
@init {
	StringBuilder run = new StringBuilder();
}
	:	(options { greedy = true; } : t=TEXT { run.append($t.text); } | LT { run.append('<'); })+
		{ text(run.toString()); }
	;

raw
	:	r=RAW
		{
			if ("script".equalsIgnoreCase(lastStartTag)) {
				HtmlMarkup.parseScript($r.text, jsHandler);
			}
		}
	;

TAG_OPEN
	:	{!inTag}?=> '<' NAME_START NAME_CHAR*
		{
			inTag = true;
			afterEq = false;
			tagName = $text.substring(1);
		}
	;

END_TAG
	:	{!inTag}?=> '</' NAME_START (~'>')* '>'
	;

COMMENT
	:	{!inTag}?=> '<!--' (options { greedy = false; } : .)* '-->' { skip(); }
	;

DECLARATION
	:	{!inTag}?=> '<!' ~'-' (~'>')* '>' { skip(); }
	;

PROCESSING_INSTRUCTION
	:	{!inTag}?=> '<?' (~'>')* '>' { skip(); }
	;

/** a '<' that starts no markup */
LT
	:	{!inTag}?=> '<'
	;

TEXT
	:	{!inTag}?=> (~'<')+
	;

TAG_CLOSE
	:	{inTag}?=> '>'
		{
			inTag = false;
			if (tagName.equalsIgnoreCase("script") || tagName.equalsIgnoreCase("style")) {
				rawElement = tagName;
			}
		}
	;

TAG_EMPTY_CLOSE
	:	{inTag}?=> '/>' { inTag = false; }
	;

/** a '/' inside a tag that does not close it */
TAG_SLASH
	:	{inTag}?=> '/' { skip(); }
	;

TAG_WS
	:	{inTag}?=> SPACE_CHAR+ { skip(); }
	;

EQ
	:	{inTag && !afterEq}?=> '=' { afterEq = true; }
	;

ATTR_VALUE
	:	{inTag && afterEq}?=>
		(	'"' (~'"')* '"'
		|	'\'' (~'\'')* '\''
		|	~(SPACE_CHAR | '>' | '"' | '\'') (~(SPACE_CHAR | '>'))*
		)
		{ afterEq = false; }
	;

ATTR_NAME
	:	{inTag && !afterEq}?=> ~(SPACE_CHAR | '/' | '>' | '=') (~(SPACE_CHAR | '/' | '>' | '='))*
	;

fragment
NAME_START
	:	'a'..'z' | 'A'..'Z'
	;

fragment
NAME_CHAR
	:	~(SPACE_CHAR | '/' | '>')
	;

fragment
SPACE_CHAR
	:	' ' | '\t' | '\r' | '\n' | '\u000c'
	;
