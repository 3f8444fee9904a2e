/*
 * Fetches one comic's page and turns it into a list bean of chapter names and links. It also
 * downloads the cover image if the page has one. parseBookList resets the per-request state and
 * hands the page to ListPageHandler through conn. That handler creates a fresh CocoBookListBean
 * and streams the HTML through the ANTLR lexer and parser into PageParseHandler. PageParseHandler
 * writes the cover src into coverPicAddr and the entries into listBean, and it ends the parse with
 * StopParsing when the list div closes. parseBookList then reads both fields as the handler left
 * them.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import sysazo.util.event.EventBus;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.BookListEvent;
import org.sysazo.magdown.ctl.BookListNavigator;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.parser.HTMLParseHandler;
import org.sysazo.magdown.parser.HTMLParserLexer;
import org.sysazo.magdown.parser.HTMLParserParser;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

public class CococomicListNav extends BookListNavigator {

	private static Logger log = Logger.getLogger(CococomicListNav.class.getName());
	/**
	 * A new bean replaces this at the start of every handleStream, so each parsed page yields its
	 * own list. It stays null until a page has been handled.
	 */
	CocoBookListBean listBean;
	ListPageHandler listPageHandler = new ListPageHandler();
	String currName;
	/**
	 * Holds the href of the last link seen in the list div; onText pairs it with the text that
	 * follows.
	 */
	String currAddr;
	String host;
	String coverPicAddr;
	
	@Override
	public BookListBean parseBookList(String host, String url) throws DownloadException {
		this.host = host;
		// Cleared so a cover found on an earlier page is not downloaded again; onAttribute stores
		// an img src only while this is null, so the first one wins.
		coverPicAddr = null;
		bookEventBus = EventBus.getGlobalBus(BookListEvent.class);
		
		conn.request(url, listPageHandler);
		if (coverPicAddr != null) {
			this.coverPicDownload(coverPicAddr);
		}
		return this.listBean;
	}

	
	
	private class ListPageHandler implements ResponseStreamHandler2 {
		@Override
		public void handleStream(int status, InputStream is, String charset) throws Exception {
			log.fine("start parse");
			listBean = new CocoBookListBean();
			ANTLRInputStream in = new ANTLRInputStream(is, charset);
            HTMLParserLexer lexer = new HTMLParserLexer(in);
            RemovableTokenStream tokens = new RemovableTokenStream(lexer);
            HTMLParserParser p = new HTMLParserParser(tokens);
            p.setHandler(new PageParseHandler());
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
	
	private static int STATE_INFO_DIV_START = 1;
	private static int STATE_INFO_DIV_END = 2;
	
	class PageParseHandler implements HTMLParseHandler {
		private int state = 0;
		private boolean linksDivStart = false;
		private boolean imageDivStart = false;
		private boolean retrieveText = false;
		private int divLevel = 0;
		/**
		 * Counts divs opened inside the list div. The list div's own opening tag is not counted,
		 * because its class attribute is only seen after onTagStart has run for it. Its closing
		 * tag therefore takes the count to -1.
		 */
		private int divNestedLevel = 0;

		/**
		 * Returning this asks for the tag's attributes, and null skips the tag. Every div is
		 * inspected until both the image div and the list div are found. After that, only img in
		 * the image div and a in the list div are read. Other divs in the list raise
		 * divNestedLevel, before that point too.
		 */
		@Override
		public HTMLParseHandler onTagStart(String tagName) {
			if (linksDivStart && imageDivStart || !tagName.equalsIgnoreCase("div")) {
				if (imageDivStart && tagName.equalsIgnoreCase("img")) {
					return this;
				}
				if (linksDivStart) {
					if ("a".equalsIgnoreCase(tagName)) {
						return this;
					} else if (tagName.equalsIgnoreCase("div")) {
						divNestedLevel ++;
					}
				}
				return null; // waiting for other DIV tags
			}
			if (linksDivStart) {
				divNestedLevel ++;
			}
			return this;
		}

		@Override
		public void onAttribute(String tagName, String name, String value) {
			// The first image after the image div start is the cover.
			if (imageDivStart && coverPicAddr == null && tagName.equalsIgnoreCase("img") && name.equalsIgnoreCase("src")) {
				coverPicAddr = value;
				log.info("cover found: " + value);
			}
			if (!linksDivStart) {
				if (name.equalsIgnoreCase("class")) {
					if ("c_right_comic".equalsIgnoreCase(value)) {
						linksDivStart = true;
						log.fine("comic list found");
					} else if ("c_right_img".equalsIgnoreCase(value)) {
						imageDivStart = true;
					}
				}
			} else {
				if (linksDivStart && "href".equalsIgnoreCase(name)) {
					currAddr = value;
					retrieveText = true;
				}
			}
		}

		@Override
		public HTMLParseHandler onTagEnd(String tagName) {
			// An href inside the list div sets retrieveText, and returning this once here lets
			// that link's text reach onText. The flag is cleared on both paths, so later tags get
			// null.
			if (retrieveText) {
				retrieveText = false;
				return this;
			}
			retrieveText = false;
			return null;
		}
		
		@Override
		public HTMLParseHandler onCloseTag(String tagname) {
			if (linksDivStart && tagname.equalsIgnoreCase("div")) {
				divNestedLevel --;
				// Trace: the list div opens at 0, an inner div goes to 1 and back to 0 when it
				// closes, and the list div's own close gives -1, which stops the parse.
				if (divNestedLevel < 0) { //next comic list div out
					throw new StopParsing();
				}
			}
			return null;
		}
		
		@Override
		public void onText(String text) {
			currName = text;
			if (!text.startsWith("加速")) {
				listBean.add(currName, "http://" + host + currAddr);
				log.info(currName + " = " + currAddr);
			}
		}
		
	}
	
	
	/**
	 * Keeps names and targets in two parallel lists that add fills together, so index i in
	 * getTarget and getName refers to the same entry.
	 */
	public static class CocoBookListBean extends BookListBean {
		
		List<BookListTarget> addresses = new ArrayList<BookListTarget>();
		
		List<String> names = new ArrayList<>(); 
		
		public void add(String name, String address) {
			BookDownloadTarget t = new BookDownloadTarget(name, address, 0);
			// The id is the entry's position, 0 for the first one added, so it matches the index
			// that getTarget takes.
			t.setId(addresses.size());
			addresses.add(t);
			names.add(name);
		}

		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public BookListTarget getTarget(int index) {
			return addresses.get(index); 
		}

		@Override
		public String getName(int index) {
			return names.get(index);
		}
		
	}

}
