/*
 * Reads the site's portal page and builds a bean of four fixed categories, backed by
 * newlyUpdatedList, newlyAddedList, hotestList and typeList. parseBookList creates the four lists
 * and attaches them to their category targets, then conn.request runs ListPageHandler.
 * ListPageHandler feeds the HTML through the ANTLR lexer and parser into a PageParseHandler
 * wrapped by HTMLParseHandlerImpl. PageParseHandler keeps one flag per page section to decide
 * which list a link joins: the flag turns on at the section's opening tag and off at its closing
 * ul. The by-type section is detected by TypesNameHandler, which sets the shared typesStarted
 * field from a b tag's text.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListBeanImpl;
import org.sysazo.magdown.ctl.BookListNavigator;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.parser.HTMLParseHandlerImpl;
import org.sysazo.magdown.parser.HTMLParserLexer;
import org.sysazo.magdown.parser.HTMLParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

public class CococomicPortalNav extends BookListNavigator {

	private static Logger log = Logger.getLogger(CococomicPortalNav.class.getName());
	
	List<BookListBean.BookListTarget> categories;
	List<BookListBean.BookListTarget> newlyUpdatedList;
	List<BookListBean.BookListTarget> newlyAddedList;
	List<BookListBean.BookListTarget> hotestList;
	List<BookListBean.BookListTarget> typeList;
	String url;
	String hostname;
	ListPageHandler listPageHandler;
	TypesNameHandler typesNameHandler = new TypesNameHandler();
	
	public CococomicPortalNav() {
		listPageHandler = new ListPageHandler();
	}
	
	@Override
	public BookListBean parseBookList(String host, String url) throws DownloadException {
		hostname = host;
		this.url = url;
		BookListBean bean = null;
		// A new categories list on each call, so a reused navigator does not carry categories over
		// from an earlier page.
		categories = new ArrayList<>();
		
		BookListBean.BookListTarget newlyUpdatedCate = new BookListBean.BookListTarget("最近更新");
		categories.add(newlyUpdatedCate);
		newlyUpdatedList = new ArrayList<>();
		// Each list is attached to its category while still empty; PageParseHandler appends to
		// these same list objects during the request.
		newlyUpdatedCate.setSubListByTargets(newlyUpdatedList, url);
		
		BookListBean.BookListTarget newlyAddedCate = new BookListBean.BookListTarget("最新添加");
		categories.add(newlyAddedCate);
		newlyAddedList = new ArrayList<>();
		newlyAddedCate.setSubListByTargets(newlyAddedList, url);
		
		BookListBean.BookListTarget topHotCate = new BookListBean.BookListTarget("热门排行");
		categories.add(topHotCate);
		hotestList = new ArrayList<>();
		topHotCate.setSubListByTargets(hotestList, url);

		BookListBean.BookListTarget typesCate = new BookListBean.BookListTarget("按类型分类");
		categories.add(typesCate);
		typeList = new ArrayList<>();
		typesCate.setSubListByTargets(typeList, url);
		
		conn.request(url, listPageHandler);
		bean = new BookListBeanImpl("COCO Comic", categories);
		
		return bean;
	}
	
	private class ListPageHandler implements ResponseStreamHandler2 {
		@Override
		public void handleStream(int status, InputStream is, String charset) throws Exception {
			log.fine("start parse");
			ANTLRInputStream in = new ANTLRInputStream(is, charset);
            HTMLParserLexer lexer = new HTMLParserLexer(in);
            RemovableTokenStream tokens = new RemovableTokenStream(lexer);
            HTMLParserParser p = new HTMLParserParser(tokens);
            PageParseHandler h = new PageParseHandler();
            // HTMLParseHandlerImpl adapts the parser's callbacks to PageParseHandler's tag and
            // text calls. Returning a text handler from handleTag or handleCloseTag is how
            // PageParseHandler asks for the text that follows.
            p.setHandler(new HTMLParseHandlerImpl(h));
            try{
            	p.parse();
            } catch (StopParsing stop) {
            	log.fine("stop");
            }
		}

		@Override
		public void handleException(Exception ex) {

		}
	}
	
	
	private class PageParseHandler implements HTMLTagHandler, HTMLTextHandler {
		/**
		 * Holds the src of the most recent img inside the hots1 ul. The next titled link there
		 * takes it as its cover, so each entry gets the image seen before its link.
		 */
		private String imageHref;
		private BookListBean.BookListTarget currTarget;
		private BookListBean.BookListTarget currCreatedTarget;
		private boolean hots1ULStarted = false;
		private boolean newlyAddedDivStarted = false;
		private boolean hotestDivStarted = false;

		private String currHref;

		/**
		 * Holds the last text received by handleText; a section's closing a tag turns it into that
		 * entry's name.
		 */
		private String text;
		
		@Override
		public HTMLTextHandler handleTag(String tagName, HTMLParseHandlerImpl.Attribute[] attrs, HTMLParseHandlerImpl parser) {
			// This id match is case-sensitive on both name and value, unlike the other attribute
			// checks in this handler.
			if (!hots1ULStarted && tagName.equalsIgnoreCase("ul")) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equals("id") && attr.value.equals("hots1")) {
						hots1ULStarted = true;
					}
				}
			}
			if (hots1ULStarted && "a".equalsIgnoreCase(tagName)) {
				String href = null;
				String title = null;
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("href")) {
						href = attr.value;
					} else if (attr.name.equalsIgnoreCase("title")) {
						title = attr.value;
					}
				}
				// Only links with a title attribute become entries in newlyUpdatedList; links
				// without one are passed over.
				if (title != null) {
					currTarget = new BookListBean.BookListTarget(title, DownloadUtil.makeHttpUrl(href, hostname, null));
					currTarget.setImgUrl(DownloadUtil.makeHttpUrl(this.imageHref, hostname, null));
					newlyUpdatedList.add(currTarget);
				}
			} else if (hots1ULStarted && "img".equalsIgnoreCase(tagName)) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("src")) {
						imageHref = attr.value;
						break;
					}
				}
			}
			
			// The div's class opens this section, and the first ul close seen while the flag is on
			// ends it in handleCloseTag.
			if (!newlyAddedDivStarted && "div".equalsIgnoreCase(tagName)) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("class") && attr.value.equalsIgnoreCase("m_right_add_top")) {
						newlyAddedDivStarted = true;
					}
				}
			}
			if (newlyAddedDivStarted && "a".equalsIgnoreCase(tagName)) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("href")) {
						currHref = attr.value; 
					}
				}
			}
			

			if (!hotestDivStarted && "div".equalsIgnoreCase(tagName)) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("class") && attr.value.equalsIgnoreCase("m_right_hot_top")) {
						hotestDivStarted = true;
					}
				}
			}
			if (hotestDivStarted && "a".equalsIgnoreCase(tagName)) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("href")) {
						currHref = attr.value; 
					}
				}
			}
			
			
			// Before the by-type section, each b tag's text goes to typesNameHandler, which starts
			// the section when the text equals the by-type label. Returning here skips the check
			// below, which only applies once typesStarted is true.
			if (!typesStarted && "b".equalsIgnoreCase(tagName)) {
				return typesNameHandler;
			}
			if (typesStarted && "a".equalsIgnoreCase(tagName)) {
				for (HTMLParseHandlerImpl.Attribute attr: attrs) {
					if (attr.name.equalsIgnoreCase("href")) {
						currHref = attr.value; 
						break;
					}
				}
				// Returning this makes the link's text arrive in handleText, where it waits for
				// the closing a tag.
				return this;
			}
			
			return null;
		}

		@Override
		public HTMLTextHandler handleCloseTag(String tagname, HTMLParseHandlerImpl parser) {
			// The branches are tried in this order and only one runs. When two section flags are
			// on at once, a ul close with both hots1ULStarted and newlyAddedDivStarted set only
			// ends the hots1 section.
			if (hots1ULStarted && tagname.equalsIgnoreCase("ul")) {
				hots1ULStarted = false;
			} else if (newlyAddedDivStarted && "b".equalsIgnoreCase(tagname)) {
				// In the newly added and hottest sections, the name comes from text after a
				// closing b, so returning this asks for it. The closing a then builds the entry
				// from that text and the href last stored in currHref.
				return this;
			} else if (newlyAddedDivStarted && "a".equalsIgnoreCase(tagname)) {
				currTarget = new BookListBean.BookListTarget(text, DownloadUtil.makeHttpUrl(currHref, hostname, null));
				newlyAddedList.add(currTarget);
			} else if (newlyAddedDivStarted && "ul".equalsIgnoreCase(tagname)) {
				newlyAddedDivStarted = false;
			} else if (hotestDivStarted && "b".equalsIgnoreCase(tagname)) {
				return this;
			} else if (hotestDivStarted && "a".equalsIgnoreCase(tagname)) {
				currTarget = new BookListBean.BookListTarget(text, DownloadUtil.makeHttpUrl(currHref, hostname, null));
				hotestList.add(currTarget);
			} else if (hotestDivStarted && "ul".equalsIgnoreCase(tagname)) {
				hotestDivStarted = false;
			} else if (typesStarted && "a".equalsIgnoreCase(tagname)) {
				currTarget = new BookListBean.BookListTarget(text, DownloadUtil.makeHttpUrl(currHref, hostname, null));
				typeList.add(currTarget);
			} else if (typesStarted && "ul".equalsIgnoreCase(tagname)) {
				typesStarted = false;
			}
			return null;
		}

		@Override
		public void handleText(String tagname, String text) {
			this.text = text;
		}
		
	}

	/**
	 * Shared state: TypesNameHandler sets it, and PageParseHandler reads it and clears it at the
	 * by-type section's closing ul.
	 */
	private boolean typesStarted = false;
	
	/**
	 * Receives text only for b tags seen before the by-type section starts. It turns the section
	 * on when the last tag was b and the text equals the by-type category label exactly.
	 */
	class TypesNameHandler implements HTMLTextHandler {
		
		@Override
		public void handleText(String lastTagName, String text) {
			if ("b".equalsIgnoreCase(lastTagName)
					&& "按类型分类".equals(text)) {
				typesStarted = true;
			}
		}
	}
	
}
