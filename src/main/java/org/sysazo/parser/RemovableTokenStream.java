/*
 * Token stream that lets a parser discard tokens already buffered after a given token and re-lex
 * from there. cleanRestTokens truncates the token list and rewinds the lexer's char stream. LT
 * resyncs the buffer before lookahead, so the dropped positions are filled again from the rewound
 * lexer.
 */
package org.sysazo.parser;

import java.util.logging.Logger;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

public class RemovableTokenStream extends CommonTokenStream{
	private static Logger log = Logger.getLogger(RemovableTokenStream.class.getName());
	private String packageName;
	private static String LN = System.getProperty("line.separator");
	private LJBaseParser parser;
	
	public RemovableTokenStream (TokenSource tokenSource) {
		super(tokenSource);
		packageName = tokenSource.getClass().getPackage().getName();
	}

	public void setParser(LJBaseParser parser) {
		this.parser = parser;
	}

	
	public void cleanRestTokens(CommonToken startToken) {
		log.fine("p = " + p + ", tokens size=" + tokens.size() 
			+ " last token=" + tokens.get(tokens.size()-1).getText()
			+ " startToken = " + startToken.getTokenIndex());
		
		int startIdx = startToken.getTokenIndex();
		
		if(startIdx < tokens.size() - 1 ) {
			log.fine("remove token starts from " + (startIdx + 1) 
				+ " token= [ "
				+ ((CommonToken)tokens.get(startIdx + 1)).getStartIndex()
				+ '-' + ((CommonToken)tokens.get(startIdx + 1)).getStopIndex() + "]"
				+ tokens.get(startIdx + 1).getText()
				);
			this.tokens.subList(startIdx + 1, tokens.size()).clear();
		}
		//reset the char stream tail.
		CharStream cs = ((Lexer)getTokenSource()).getCharStream();
		// The lexer resumes at the char after startToken. The line stays the token's own, and the
		// column moves by the token's length. Example: a token at column 3 spanning chars 10 to 14
		// gives seek 15 and column 8.
		cs.seek(startToken.getStopIndex()+ 1);
		log.finer(" reset cs pos:" + (startToken.getStopIndex()+ 1));
		cs.setLine(startToken.getLine());
		cs.setCharPositionInLine(startToken.getCharPositionInLine() 
				+ (startToken.getStopIndex() + 1 - startToken.getStartIndex() ));
	}
	
	public Token LT(int k) {
		// p is -1 before first use; sync(p) refills the buffer up to p, which is needed after
		// cleanRestTokens has cut it short.
		if ( p == -1 ) setup();
		sync(p);
		return super.LT(k);
	}
}
