package org.sysazo.magdown.parser;

import java.util.logging.Logger;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class JSRegexLexer extends Lexer {
	
    public static final int EOF=-1;
    public static final int END=4;
    public static final int ANYCHARS=5;
    public static final int OTHERCHAR=6;
    static Logger log = Logger.getLogger(JSRegexLexer.class.getName());
    
	
    public JSRegexLexer() {} 
    public JSRegexLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }
    public JSRegexLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() { return "E:\\devuser\\myproject\\magdownload\\antlrsrc\\JSRegex.g"; }

    // $ANTLR start "ANYCHARS"
    public final void mANYCHARS() throws RecognitionException {
        try {
            int _type = ANYCHARS;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            // JSRegex.g:37:4: ( '\\u0000' .. '\\u0009' | '\\u000b' .. '.' | '0' .. '[' | ']' .. '\\uffff' | '\\\\' . )*
            {
            loop1:
            do {
                int alt1=3;
                int LA1_0 = input.LA(1);

                if ( ((LA1_0>='\u0000' && LA1_0<='\t')||(LA1_0>='\u000B' && LA1_0<='.')||(LA1_0>='0' && LA1_0<='[')||(LA1_0>=']' && LA1_0<='\uFFFF')) ) {
                    alt1=1;
                }
                else if ( (LA1_0=='\\') ) {
                    alt1=2;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='\u0000' && input.LA(1)<='\t')||(input.LA(1)>='\u000B' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<='[')||(input.LA(1)>=']' && input.LA(1)<='\uFFFF') ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;}


            	    }
            	    break;
            	case 2 :
            	    // JSRegex.g:37:47: '\\\\' .
            	    {
            	    match('\\'); 
            	    matchRange('\u0000','\uFFFE'); 

            	    }
            	    break;

            	default :
            	    break loop1;
                }
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "ANYCHARS"

    // $ANTLR start "END"
    public final void mEND() throws RecognitionException {
        try {
            int _type = END;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            // JSRegex.g:38:7: '/' ( 'a' .. 'z' | 'A' .. 'Z' )*
            {
            match('/'); 
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                if ( ((LA2_0>='A' && LA2_0<='Z')||(LA2_0>='a' && LA2_0<='z')) ) {
                    alt2=1;
                }


                switch (alt2) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>='A' && input.LA(1)<='Z')||(input.LA(1)>='a' && input.LA(1)<='z') ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;}


            	    }
            	    break;

            	default :
            	    break loop2;
                }
            } while (true);


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "END"

    // $ANTLR start "OTHERCHAR"
    public final void mOTHERCHAR() throws RecognitionException {
        try {
            int _type = OTHERCHAR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            // JSRegex.g:39:13: .
            {
            matchAny(); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "OTHERCHAR"

    public void mTokens() throws RecognitionException {
        // JSRegex.g:1:8: ( ANYCHARS | END | OTHERCHAR )
        int alt3=3;
        int LA3_0 = input.LA(1);

        if ( ((LA3_0>='\u0000' && LA3_0<='\t')||(LA3_0>='\u000B' && LA3_0<='.')||(LA3_0>='0' && LA3_0<='[')||(LA3_0>=']' && LA3_0<='\uFFFF')) ) {
            alt3=1;
        }
        else if ( (LA3_0=='\\') ) {
            int LA3_2 = input.LA(2);

            if ( ((LA3_2>='\u0000' && LA3_2<='\uFFFE')) ) {
                alt3=1;
            }
            else {
                alt3=3;
            }
        }
        else if ( (LA3_0=='/') ) {
            alt3=2;
        }
        else if ( (LA3_0=='\n') ) {
            alt3=3;
        }
        else {
            alt3=1;}

        switch (alt3) {
            case 1 :
                {
                mANYCHARS(); 

                }
                break;
            case 2 :
                {
                mEND(); 

                }
                break;
            case 3 :
                {
                mOTHERCHAR(); 

                }
                break;

        }

    }


 

}
