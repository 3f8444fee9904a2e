package org.sysazo.magdown.parser;

/**
 * Receives the events of HTMLParserParser. For a start tag: onTagStart, then onAttribute on the
 * handler it returned (when not null) for each attribute, then onTagEnd. For an end tag:
 * onCloseTag. The handler returned by onTagEnd or onCloseTag, when not null, gets the text run
 * that follows that tag.
 */
public interface HTMLParseHandler {
	HTMLParseHandler onTagStart(String tagName);

	void onAttribute(String tagName, String name, String value);

	HTMLParseHandler onTagEnd(String tagName);

	HTMLParseHandler onCloseTag(String tagName);

	void onText(String text);
}
