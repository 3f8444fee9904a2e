package org.sysazo.magdown.parser;

/**
 * Receives the text run that follows a tag, with that tag's name.
 */
public interface HTMLTextHandler {
	void handleText(String lastTagName, String text);
}
