package org.sysazo.magdown.parser;

import java.util.Map;

/**
 * Receives the tags of HTMLDomParserParser. Before each call the parser sets currPath to the path
 * of the open elements, such as "/div vvshu/div vvlc/a". A returned text handler gets the text run
 * that follows the tag.
 */
public abstract class AbstractDomHandler {
	protected String currPath = "";

	public abstract HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr);

	public abstract HTMLTextHandler onCloseTag(String tagName);
}
