/*
 * Holds a char stream's position p, line and column, all set once in the constructor and read back
 * through getters.
 */
package org.sysazo.parser;

import org.antlr.runtime.CharStreamState;

/** A Customized CharStreamState, reserve charPostionInLine, line info 
 *
 */
public class LJCharStreamState extends CharStreamState {
	public int p;
	public int line;
	public int charPositionInLine;
	
	public LJCharStreamState(int p, int line, int charPositionInLine) {
		this.p = p;
		this.line = line;
		this.charPositionInLine = charPositionInLine;
	}

	public int getP() {
		return p;
	}
	
	public int getLine() {
		return line;
	}

	public int getCharPositionInLine() {
		return charPositionInLine;
	}

	
	
}
