package org.sysazo.magdown.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The open elements of HTMLDomParserParser, outermost first, and their path: each element as
 * "/" + its lower-case name, followed by " " + its class attribute when it has one, as in
 * "/div vvshu/div vvlc/a".
 */
class DomPath {
	/**
	 * Never open: the document's frame, the void elements, and the elements whose end tag a page
	 * may leave out.
	 */
	private static final Set<String> OFF_PATH = new HashSet<String>(Arrays.asList(
			"html", "head", "body",
			"img", "br", "hr", "input", "meta", "link", "area", "base", "col", "embed", "param",
			"source", "track", "wbr",
			"li", "p", "dt", "dd", "option", "tr", "td", "th", "thead", "tbody", "tfoot", "colgroup"));

	private final List<String> names = new ArrayList<String>();
	private final List<String> segments = new ArrayList<String>();

	/** Opens a start tag's element, unless it is never open or closes itself ("<x/>"). */
	void open(String tagName, String cssClass, boolean selfClosed) {
		String name = tagName.toLowerCase();
		if (selfClosed || OFF_PATH.contains(name)) {
			return;
		}
		names.add(name);
		segments.add(cssClass == null || cssClass.isEmpty() ? "/" + name : "/" + name + " " + cssClass);
	}

	/** Closes the nearest open element of that name and all inside it; nothing when none is open. */
	void close(String tagName) {
		int i = names.lastIndexOf(tagName.toLowerCase());
		if (i >= 0) {
			names.subList(i, names.size()).clear();
			segments.subList(i, segments.size()).clear();
		}
	}

	@Override
	public String toString() {
		return String.join("", segments);
	}
}
