/*
 * Lists the entries on a VVShu category page. handleStream decodes the page with the given charset
 * and feeds the parser events to DomHandler. DomHandler takes the page title from the span fh
 * anchor and turns each anchor in the vvlclc fh list into a list target with that anchor's href.
 * List entries are read only while listEnd is false.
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

public class VVShuTypeListNav extends BaseBookListNavigator {
	private static Logger log = Logger.getLogger(VVShuTypeListNav.class
			.getName());

	protected String imageSrc;
	@Override
	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}
	
	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {
		// Unlike the portal page, this page is decoded with the charset that the caller passes in.
		ANTLRInputStream in = new ANTLRInputStream(is, charset);
		HTMLDomParserLexer lexer = new HTMLDomParserLexer(in);
		RemovableTokenStream tokens = new RemovableTokenStream(lexer);
		HTMLDomParserParser p = new HTMLDomParserParser(tokens);
		p.setHandler(new DomHandler());
		try {
			p.parse();
		} catch (StopParsing stop) {
			log.log(Level.FINER, "stop", stop);
		}
	}

	/**
	 * Reset before each page; listEnd is not reset here.
	 */
	boolean coverImgDone = false;
	boolean listEnd = false;
	@Override
	protected void beforeParsingPage() throws DownloadException {
		coverImgDone = false;
	}
	
	String href;
	String nextPage;
	
	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {
		private String linkAddress;
	
		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			if (currPath.equals("/div vvshu/div vvlc/div vvlcl/div vvlclcon/span fh/a")) {
				return this;
				
			}else if (currPath.startsWith("/div vvshu/div vvlc/div vvlcl")){
				// The tail is the part of the path below vvlcl. For example, ".../div vvlcl/div
				// vvlclc fh/ul/a" leaves "/div vvlclc fh/ul/a". That tail is compared ignoring
				// case, but the prefix test before it is case-sensitive.
				String tail = currPath.substring("/div vvshu/div vvlc/div vvlcl".length());
				if(!listEnd && tail.equalsIgnoreCase("/div vvlclc fh/ul/a")){
					// Kept so that handleText can pair it with the same anchor's text.
					href = attr.get("href");
					return this;
				}
			}
			return null;
		}
	
		@Override
		public HTMLTextHandler onCloseTag(String tagName) {
			return null;
		}
	
		@Override
		public void handleText(String lastTagName, String text) {
			if (currPath.equals("/div vvshu/div vvlc/div vvlcl/div vvlclcon/span fh/a")){
				// Blank text is skipped so that whitespace between tags cannot overwrite the
				// title.
				if(text.trim().length()>0){
					setTitle(text);
				}
			}
			else if(!listEnd&&currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvlcl/div vvlclc fh/ul/a") && text.trim().length()>0){
				addListTarget(text, href);
			}
		}	
	}

	@Override
	public void afterParsingPage() throws DownloadException {
	}
}
