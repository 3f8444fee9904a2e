package org.sysazo.magdown.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a start tag's attributes and hands the whole tag to an HTMLTagHandler once the tag
 * ends; end tags go to it as they come. The text run after a tag goes to the text handler
 * returned for that tag.
 */
public class HTMLParseHandlerImpl implements HTMLParseHandler {
	private static final Attribute[] NO_ATTRS = new Attribute[0];

	public static class Attribute {
		public String name;
		public String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	private HTMLTagHandler tagHandler;
	private List<Attribute> attrs = new ArrayList<Attribute>();
	private HTMLTextHandler textHandler;
	private String lastTagName;

	public HTMLParseHandlerImpl(HTMLTagHandler tagHandler) {
		this.tagHandler = tagHandler;
	}

	public HTMLParseHandler onTagStart(String tagName) {
		attrs.clear();
		return this;
	}

	public void onAttribute(String tagName, String name, String value) {
		attrs.add(new Attribute(name, value));
	}

	public HTMLParseHandler onTagEnd(String tagName) {
		Attribute[] all = attrs.isEmpty() ? NO_ATTRS : attrs.toArray(new Attribute[attrs.size()]);
		return textAfter(tagName, tagHandler.handleTag(tagName, all, this));
	}

	public HTMLParseHandler onCloseTag(String tagName) {
		return textAfter(tagName, tagHandler.handleCloseTag(tagName, this));
	}

	public void onText(String text) {
		textHandler.handleText(lastTagName, text);
	}

	private HTMLParseHandler textAfter(String tagName, HTMLTextHandler handler) {
		if (handler == null) {
			return null;
		}
		textHandler = handler;
		lastTagName = tagName;
		return this;
	}
}
