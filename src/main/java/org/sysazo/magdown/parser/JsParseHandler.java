/*
 * Callbacks for variable assignments and local variable declarations.
 */
package org.sysazo.magdown.parser;

import java.util.List;

public interface JsParseHandler {
	void onVarAssignment(List<String> names, List<String> values);
	void onLocalVariableDec(String type, String name, Object value);
}
