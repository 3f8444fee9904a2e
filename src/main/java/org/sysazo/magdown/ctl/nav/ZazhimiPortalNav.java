/*
 * Builds a category list from a portal page by streaming the HTML through an ANTLR-based parser
 * whose DomHandler reacts to element paths. Top-level category anchors become list targets
 * directly. Embedded categories take two steps: span texts store category names in page order,
 * then each later list element opens a target named by the next stored name, and its anchors fill
 * that target's sub-list through a separate text handler. A cover image in the big image block is
 * downloaded, and the title is fixed to "Zazhimi".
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
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.BaseBookListNavigator;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLDomParserLexer;
import org.sysazo.magdown.parser.HTMLDomParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

public class ZazhimiPortalNav extends BaseBookListNavigator {
	private static Logger log = Logger.getLogger(ZazhimiPortalNav.class.getName());

	protected String cateName;
	protected String imageSrc;

	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}
	
	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {

		// StopParsing is the parser's early exit and is only logged, so a page that stops the
		// parser still counts as handled.
		ANTLRInputStream in = new ANTLRInputStream(is, charset);
		HTMLDomParserLexer lexer = new HTMLDomParserLexer(in);
		RemovableTokenStream tokens = new RemovableTokenStream(lexer);
		HTMLDomParserParser p = new HTMLDomParserParser(tokens);
		p.setHandler(new DomHandler());
		try {
			p.parse();
		} catch (StopParsing stop) {
			log.log(Level.FINER,"stop",stop);
		};
	}
	
	private List<String> embeddedCate=new ArrayList<String>();
	
	BookListBean.BookListTarget embeddedTarget;
	protected List<BookListBean.BookListTarget> embeddedList;
	private String linkUrl;

	class DomHandler extends AbstractDomHandler implements HTMLTextHandler {
		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			if(currPath.endsWith("/div vmlc/div vmlcl/div vmlcltop/a")){
				if(tagName.equalsIgnoreCase("a")){
					linkUrl=attr.get("href");
				}
				return this;
			}else if(currPath.endsWith("/div vmzz/div c2/div bbox/div bbox_news/ul/span")){
				return this;
			}else if(currPath.startsWith("/div vmzz/div c2/div bbox")){
				if(currPath.endsWith("/div bbox_main fb/ul")){
					if(tagName.equalsIgnoreCase("ul")){
						//TODO: assert embeddedCateIdx < embeddedCate.size();
						embeddedCateStarted=true;
						// Names and lists pair by position: with spans "A" then "B", the first
						// list becomes target "A" and the second "B"; a list beyond the stored
						// names makes get throw.
						embeddedTarget=addListTarget(embeddedCate.get(embeddedCateIdx));
						embeddedList=new ArrayList<BookListBean.BookListTarget>();
						embeddedTarget.setSubListByTargets(embeddedList,host);
						embeddedCateIdx++;
					}
				}else if(currPath.endsWith("/div bbox_main fb/ul/a")){
					if(tagName.equalsIgnoreCase("a")){
						linkUrl=attr.get("href");
						// Sends the anchor's text to the item handler, which uses the href just
						// stored.
						return embeddedCateItemTextHandler;
					}
				}
			}else if(currPath.endsWith("/div bigImg/div dis/a")){
				if(tagName.equalsIgnoreCase("img")){
					coverPicDownload(attr.get("src"));
				}
			}
			return null;
		}

		boolean embeddedCateStarted=false;
		int embeddedCateIdx=0;
		@Override
		public HTMLTextHandler onCloseTag(String tagName) {
			return null;
		}

		@Override
		public void handleText(String lastTagName, String text) {
			if(currPath.endsWith("/div vmzz/div c2/div bbox/div bbox_news/ul/span") && text.trim().length()>0){
				embeddedCate.add(text);
				log.info(">>> cateName="+text);
			}else if(currPath.endsWith("/div vmlc/div vmlcl/div vmlcltop/a") && text.trim().length()>0){
				cateName=text;
				log.info(">>> cateName="+cateName);
				addListTarget(cateName,linkUrl);
				
			}
		}
		
	}

	private HTMLTextHandler embeddedCateItemTextHandler=new EmbeddedCateItemTextHandler();
	class EmbeddedCateItemTextHandler implements HTMLTextHandler{
		@Override
		public void handleText(String lastTagName, String text) {
			// The index is the list size before adding, so items are numbered 0, 1, 2 in page
			// order; the href is made absolute with host and address.
			BookListBean.BookListTarget t=new BookListBean.BookDownloadTarget(text.trim(), DownloadUtil.makeHttpUrl(linkUrl,host,address), embeddedList.size());
			embeddedList.add(t);
		}
	}

	@Override
	public void afterParsingPage() throws DownloadException {
		setTitle("Zazhimi");
	}
}
