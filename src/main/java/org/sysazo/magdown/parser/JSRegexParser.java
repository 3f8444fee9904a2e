/*
 * Recognizes a body made of one ANYCHARS token, then an END token, and expression returns that END
 * token. Both rules support backtracking through the ANTLR runtime. While backtracking, they look
 * up and record memoized results keyed by rule index and start position. They set results or log
 * only when not backtracking. Recognition errors are reported and then rethrown to the caller.
 */
package org.sysazo.magdown.parser;

import java.util.HashMap;
import java.util.logging.Logger;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.sysazo.parser.LJBaseParser;

public class JSRegexParser extends LJBaseParser {
    /**
     * Indexed by token type, so END (4) sits at index 4.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "END", "ANYCHARS", "OTHERCHAR"
    };
    public static final int EOF=-1;
    public static final int END=4;
    public static final int ANYCHARS=5;
    public static final int OTHERCHAR=6;


        public JSRegexParser(TokenStream input) {
            this(input, new RecognizerSharedState());
        }
        public JSRegexParser(TokenStream input, RecognizerSharedState state) {
            super(input, state);
             
            // Memo table indexed by rule number; rules 1 and 2 are used below.
            this.state.ruleMemo = new HashMap[3];
             
             
        }
        

    public String[] getTokenNames() { return tokenNames; }
    public String getGrammarFileName() { return "E:\\devuser\\myproject\\magdownload\\antlrsrc\\JSRegex.g"; }

    static Logger log = Logger.getLogger(JSRegexParser.class.getName());

    // $ANTLR start "expression"
    // JSRegex.g:11:1: expression returns [Token endT = null] : s= body END ;
    public final Token expression() throws RecognitionException {
        // Holds the END token that closes the body; it stays null if matching fails or runs while
        // backtracking.
        Token endT =  null;

        int expression_StartIndex = input.index();

        Token eT=null;

        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 1) ) { return endT; }
            {
            // Follow set pushed for error recovery inside body and popped right after body
            // returns.
            pushFollow(FOLLOW_body_in_expression68);
            body();

            state._fsp--;
            // While backtracking, a failed match sets state.failed and returns early instead of
            // throwing.
            if (state.failed) return endT;
            eT=(Token)match(input,END,FOLLOW_END_in_expression72); if (state.failed) return endT;
            if ( state.backtracking==0 ) {
               endT = eT; 
            }

            }

        }
        catch (RecognitionException e)
          {
	  reportError(e);
	  throw e;
          }
        finally {
            // Records where this rule stopped, so a later backtracking attempt at the same start
            // index can skip it.
            if ( state.backtracking>0 ) { memoize(input, 1, expression_StartIndex); }
        }
        return endT;
    }
    // $ANTLR end "expression"


    // $ANTLR start "body"
    // JSRegex.g:15:1: body : s= ANYCHARS ;
    public final void body() throws RecognitionException {
        int body_StartIndex = input.index();

        Token s=null;

        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 2) ) { return ; }
            {
            s=(Token)match(input,ANYCHARS,FOLLOW_ANYCHARS_in_body83); if (state.failed) return ;
            // Logs only on the real pass, not on speculative ones.
            if ( state.backtracking==0 ) {

              			log.finer(s.getText());
              	    
            }

            }

        }
        catch (RecognitionException e)
          {
	  reportError(e);
	  throw e;
          }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 2, body_StartIndex); }
        }
        return ;
    }
    // $ANTLR end "body"
 

    public static final BitSet FOLLOW_body_in_expression68 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_END_in_expression72 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ANYCHARS_in_body83 = new BitSet(new long[]{0x0000000000000002L});

}
