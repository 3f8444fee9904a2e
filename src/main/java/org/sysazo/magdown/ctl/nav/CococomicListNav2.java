/*
 * Parses a comic's page with the path-tracking DOM parser, collecting the category title, the
 * cover image src and each chapter link. handleStream drives the parser with a DomHandler whose
 * callbacks match the inherited currPath against fixed paths. The handler writes what it finds
 * into categoryName, imageSrc and download targets. afterParsingPage then sets the title from
 * categoryName and downloads the cover if one was found. Parsing ends early with StopParsing when
 * the chapter ul closes.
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

public class CococomicListNav2 extends BaseBookListNavigator {

	private static Logger log = Logger.getLogger(CococomicListNav2.class.getName());
	
	protected String categoryName;
	protected String imageSrc;

	@Override
	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}
	
	@Override
	public void handleStream(int status, InputStream is, String charset) throws Exception {
		ANTLRInputStream in = new ANTLRInputStream(is, charset);
        HTMLDomParserLexer lexer = new HTMLDomParserLexer(in);
        RemovableTokenStream tokens = new RemovableTokenStream(lexer);
        HTMLDomParserParser p = new HTMLDomParserParser(tokens);
        p.setHandler(new DomHandler());
        try{
        	p.parse();
        } catch (StopParsing stop) {
        	log.log(Level.FINER, "stop", stop);
        }
	}

	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {
		private String linkAddress;
		/**
		 * Rises once per link text, so the first target gets 0, the next 1, and so on in page
		 * order.
		 */
		int downloadItemIndex = 0;
		
		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			// Returning this asks for the tag's text in handleText, which happens only while
			// categoryName is null, so the first matching span sets the title. A matching img
			// needs only its attributes, so that branch falls through and returns null.
			if (categoryName == null && currPath.equalsIgnoreCase("/div Info/div w/div fl/span")) {
				return this;
			} else if (imageSrc == null && tagName.equalsIgnoreCase("img") 
					&& currPath.endsWith("div c_right_bg/div c_right_main/div c_right_content/div c_right_img")) {
				imageSrc = attr.get("src");
				log.info(">>> imageSrc=" + imageSrc);
			} else if (tagName.equalsIgnoreCase("a") 
					&& currPath.endsWith("div c_right_bg/div c_right_main/div c_right_content/div c_right_comic/ul/a")) {
				// The href is kept until handleText arrives with this link's text and pairs the
				// two into one download target.
				this.linkAddress = attr.get("href");
				log.info(">>> link href=" + linkAddress);
				return this;
			}
			return null;
		}
		
		@Override 
		public HTMLTextHandler onCloseTag(String tagName) {
			// Closing the chapter ul means every link has been read, so the rest of the page is
			// skipped.
			if (tagName.equalsIgnoreCase("ul")
					&& currPath.endsWith("div c_right_bg/div c_right_main/div c_right_content/div c_right_comic")) {
				throw new StopParsing();
			}
			return null;
		}
		
		
		@Override
		public void handleText(String lastTagName, String text) {
			if (currPath.equalsIgnoreCase("/div Info/div w/div fl/span")) {
				categoryName = text;
				log.info(">>> categoryName=" + text);
			} else {
				log.info(">>> linke name=" + text);
				addDownloadTarget(text, linkAddress, downloadItemIndex);
				downloadItemIndex ++;
			}
		}
		
	}

	@Override
	public void afterParsingPage() throws DownloadException {
		setTitle(categoryName);
		if (imageSrc != null)
			coverPicDownload(imageSrc);
	}
	
}
