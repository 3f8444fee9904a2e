/*
 * Builds the top-level category list for the VVShu portal page. handleStream decodes the response,
 * lexes and parses it, and the inner DomHandler turns the parser events into list targets by
 * matching the current element path. Plain category text in the vvlclcon block creates a category
 * whose sub-list is the shared hotestList. Images in the later newhot list are appended to that
 * sub-list, and linked category names become targets of their own. A StopParsing thrown by the
 * parser ends the page early and is only logged.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.BaseBookListNavigator;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLDomParserLexer;
import org.sysazo.magdown.parser.HTMLDomParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

public class VVShuPortalNav extends BaseBookListNavigator {
	private static Logger log = Logger.getLogger(VVShuPortalNav.class.getName());
	protected String cateName;
	protected String imageSrc;
	BookListBean.BookListTarget hotestTarget;
	protected List<BookListBean.BookListTarget> hotestList;

	@Override
	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}

	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {
		// The charset argument is not used here; the page is always decoded as GBK.
		ANTLRInputStream in = new ANTLRInputStream(is, "GBK");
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
	
	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {
		String linkUrl;
		
		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			// Returning this asks for this element's text, which handleText reads as a category
			// name.
			if (currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvlcl/div vvlclcon")) {
				return this;
			}else if(currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvlcl/div vvlclcon/a")){
				if(tagName.equalsIgnoreCase("a")){
					linkUrl = attr.get("href");
				}
				return this;
			}else if(currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvlcl/div vvlclc fh/ul newhot/a")){
				if(tagName.equalsIgnoreCase("a")){
					linkUrl = attr.get("href");
				}else if(tagName.equalsIgnoreCase("img")){
					// Each img becomes one entry with its alt text as the name, the last anchor
					// href as the link and src as the image. hotestList must already exist, so
					// category text inside vvlclcon has to appear earlier in the page.
					String name = attr.get("alt");
					BookListBean.BookListTarget t = new BookListBean.BookListTarget(name, linkUrl);
					t.setImgUrl(attr.get("src"));
					hotestList.add(t);
					log.fine("img "+attr.get("src"));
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
			if(currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvlcl/div vvlclcon")){
				if(text.trim().length()>0){
					cateName = text;
					log.info(">>> cateName="+cateName);
					// hotestList is replaced for every new category, so images seen after this
					// point go only to the newest category.
					hotestTarget = addListTarget(cateName);
					hotestList = new ArrayList<BookListBean.BookListTarget>();
					hotestTarget.setSubListByTargets(hotestList, host);
				}
			}else if(currPath.equalsIgnoreCase("/div vvshu/div vvlc/div vvlcl/div vvlclcon/a")){
				// Blank text between tags is skipped so that whitespace never becomes a category.
				if(text.trim().length()>0){
					cateName = text;
					log.info(">>> cateName="+cateName);
					addListTarget(cateName,linkUrl);
				}
			}
		}
	}

	@Override
	public void afterParsingPage() throws DownloadException {
		// The title is fixed rather than read from the page.
		setTitle("薇薇书");
	}
}
