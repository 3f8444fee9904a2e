/*
 * HTML read with HTMLParser's lexer, keeping the stack of open elements: each tag goes to an
 * AbstractDomHandler with currPath set to the path of the open elements.
 */
parser grammar HTMLDomParserParser;

options {
	superClass = LJBaseParser;
	tokenVocab = HTMLParser;
}

@header {
package org.sysazo.magdown.parser;

import java.util.HashMap;
import java.util.Map;

import org.sysazo.parser.LJBaseParser;
}

@members {
	private AbstractDomHandler handler;
	private JsParseHandler jsHandler;
	private final DomPath path = new DomPath();
	/** gets the text run that follows the last tag, with the path as it stood after that tag */
	private HTMLTextHandler textHandler;
	private String textPath;
	private String lastTagName;
	private String lastStartTag;

	/** May be called again while parsing; the new handler sees the same path. */
	public void setHandler(AbstractDomHandler handler) {
		this.handler = handler;
	}

	public void setJsHandler(JsParseHandler jsHandler) {
		this.jsHandler = jsHandler;
	}

	private void openTag(String name, Map<String, String> attrs, boolean empty) {
		lastStartTag = name;
		path.open(name, attrs.get("class"), empty);
		handler.currPath = path.toString();
		expectText(name, handler.onOpenTag(name, attrs));
	}

	private void closeTag(String name) {
		path.close(name);
		handler.currPath = path.toString();
		expectText(name, handler.onCloseTag(name));
	}

	private void expectText(String tagName, HTMLTextHandler h) {
		textHandler = h;
		lastTagName = tagName;
		textPath = path.toString();
	}

	private void text(String text) {
		HTMLTextHandler h = textHandler;
		textHandler = null;
		if (h != null) {
			handler.currPath = textPath;
			h.handleText(lastTagName, text);
		}
	}
}

parse
	:	(startTag | endTag | text | raw)* EOF
	;

startTag
@init {
	Map<String, String> attrs = new HashMap<String, String>();
	boolean empty = false;
	String value = null;
}
	:	t=TAG_OPEN { textHandler = null; }
		(	n=ATTR_NAME { value = null; }
			(options { greedy = true; } : EQ (v=ATTR_VALUE { value = HtmlMarkup.unquote($v.text); })?)?
			{ attrs.putIfAbsent($n.text.toLowerCase(), value); }
		|	EQ ATTR_VALUE?
		)*
		(TAG_CLOSE | TAG_EMPTY_CLOSE { empty = true; })
		{ openTag($t.text.substring(1), attrs, empty); }
	;

endTag
	:	t=END_TAG { closeTag(HtmlMarkup.endTagName($t.text)); }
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
