package org.sysazo.magdown.parser;

import java.util.logging.Logger;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

/**
 * What the rules of HTMLParser.g and HTMLDomParserParser.g need beyond their grammar.
 */
class HtmlMarkup {
	private static Logger log = Logger.getLogger(HtmlMarkup.class.getName());

	/**
	 * Reads the raw content of a script or style element, up to its end tag or the end of the
	 * input, as one token of the given type; null when the end tag follows at once.
	 */
	static Token readRaw(CharStream input, String element, int type) {
		int start = input.index();
		int line = input.getLine();
		int pos = input.getCharPositionInLine();
		while (input.LA(1) != CharStream.EOF && !atEndTag(input, element)) {
			input.consume();
		}
		if (input.index() == start) {
			return null;
		}
		CommonToken raw = new CommonToken(input, type, Token.DEFAULT_CHANNEL, start, input.index() - 1);
		raw.setLine(line);
		raw.setCharPositionInLine(pos);
		return raw;
	}

	private static boolean atEndTag(CharStream input, String element) {
		if (input.LA(1) != '<' || input.LA(2) != '/') {
			return false;
		}
		for (int i = 0; i < element.length(); i++) {
			if (Character.toLowerCase(input.LA(3 + i)) != Character.toLowerCase(element.charAt(i))) {
				return false;
			}
		}
		int after = input.LA(3 + element.length());
		return after == '>' || after == '/' || Character.isWhitespace(after) || after == CharStream.EOF;
	}

	/** An attribute value without its quotes. */
	static String unquote(String value) {
		char first = value.charAt(0);
		if ((first == '"' || first == '\'') && value.length() > 1 && value.charAt(value.length() - 1) == first) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/** The name in an end tag such as "</div >". */
	static String endTagName(String endTag) {
		int end = 2;
		while (end < endTag.length() && " \t\r\n\f/>".indexOf(endTag.charAt(end)) < 0) {
			end++;
		}
		return endTag.substring(2, end);
	}

	/**
	 * Parses the content of a script with JavaScriptParser and the given handler, when there is
	 * one. A StopParsing of the handler ends only this script.
	 */
	static void parseScript(String code, JsParseHandler jsHandler) {
		if (jsHandler == null) {
			return;
		}
		JavaScriptParser parser = new JavaScriptParser(new RemovableTokenStream(
				new JavaScriptLexer(new ANTLRStringStream(code))));
		parser.setHandler(jsHandler);
		try {
			parser.program();
		} catch (StopParsing stop) {
			log.fine("script parsing stopped by its handler");
		} catch (RecognitionException e) {
			log.fine("script passed over: " + e);
		}
	}
}
