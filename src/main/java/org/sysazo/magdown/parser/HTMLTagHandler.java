package org.sysazo.magdown.parser;

/**
 * Receives whole tags from HTMLParseHandlerImpl. A returned text handler gets the text run that
 * follows the tag.
 */
public interface HTMLTagHandler {
	HTMLTextHandler handleTag(String tagName, HTMLParseHandlerImpl.Attribute[] attrs, HTMLParseHandlerImpl parser);

	HTMLTextHandler handleCloseTag(String tagName, HTMLParseHandlerImpl parser);
}
