/*
 * Reads a category page through the ANTLR-based HTML parser and turns it into a book list. The
 * anchor in the title span sets the list title, and each anchor in the content list becomes a list
 * target. An anchor's href is stored when it opens and paired with its text when the text arrives,
 * so href is shared between the two callbacks. Paths are matched whole, not by suffix.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.BaseBookListNavigator;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLDomParserLexer;
import org.sysazo.magdown.parser.HTMLDomParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

public class ZazhimiTypedNav extends BaseBookListNavigator {
	private static Logger log = Logger.getLogger(ZazhimiTypedNav.class.getName());

	protected String imageSrc;
	
	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}

	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {

		ANTLRInputStream in = new ANTLRInputStream(is, charset);
		HTMLDomParserLexer lexer = new HTMLDomParserLexer(in);
		RemovableTokenStream tokens = new RemovableTokenStream(lexer);
		HTMLDomParserParser p = new HTMLDomParserParser(tokens);
		p.setHandler(new DomHandler());
        try {
			p.parse();
		} catch (StopParsing stop) {
			// StopParsing is the parser's early exit and is only logged.
			log.log(Level.FINER,"stop",stop);
		};
	}

	boolean coverImgDone=false;
	boolean listEnd=false;
	
	@Override
	protected void beforeParsingPage() throws DownloadException {
		coverImgDone=false;
	}
	
	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {

		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			if(currPath.equals("/div vmzz/div vmlc/div vmlcl/div vmlcltop/span fh/a")){
				return this;
			}else if(currPath.equals("/div vmzz/div vmlc/div vmlcl/div vmlclc fh/ul/a")){
				// Kept until this anchor's text reaches handleText, where the two are paired.
				href=attr.get("href");
				return this;
			}
			return null;
		}

		private String linkAddress;
		@Override
		public HTMLTextHandler onCloseTag(String tagName) {
			return null;
		}

		@Override
		public void handleText(String lastTagName, String text) {
			if(currPath.equals("/div vmzz/div vmlc/div vmlcl/div vmlcltop/span fh/a")){
				if(text.trim().length()>0){
					setTitle(text);
				}
			}else if(!listEnd && currPath.equalsIgnoreCase("/div vmzz/div vmlc/div vmlcl/div vmlclc fh/ul/a")){
				// Blank text is skipped, so whitespace inside the anchor adds no empty entry.
				if(text.trim().length()>0){
					addListTarget(text,href);
				}
			}
		}
		
	}

	String href,nextPage;
	@Override
	public void afterParsingPage() throws DownloadException {
	}
}
