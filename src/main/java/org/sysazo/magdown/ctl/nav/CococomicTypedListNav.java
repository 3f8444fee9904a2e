/*
 * Parses one category listing page as a state machine driven by the HTML parser's tag, close-tag
 * and text callbacks. PageTagHandler walks the page in a fixed order: the div with class
 * c_right_title gives the title, the next div gives the page counts and next-page link, and the ul
 * with id summary gives the books, each added as a target with its cover image. totalPageNum and
 * currPageNum are filled by the text callback and read when the next-page link closes, so setMore
 * runs only while pages remain. Parsing stops when the book list closes.
 */
package org.sysazo.magdown.ctl.nav;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.BaseBookListNavigator;
import org.sysazo.magdown.ctl.BookListBean;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.parser.HTMLParseHandlerImpl;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.parser.StopParsing;

/**
 * 自动解析某一分类下的页面
 * 
 */
public class CococomicTypedListNav extends BaseBookListNavigator implements
		ResponseStreamHandler2 {
	private static Logger log = Logger.getLogger(CococomicTypedListNav.class
			.getName());
	// 共有20页 当前显示第1页
	static Pattern currPagePat = Pattern.compile("共有([0-9]+)页");
	/**
	 * If the page-info text is never found both stay 0, and since 0 < 0 is false no next page is
	 * set.
	 */
	private int totalPageNum = 0;
	private int currPageNum = 0;

	@Override
	protected HTMLTagHandler getHtmlHandler() {
		return new PageTagHandler();
	}

	/**
	 * state moves 0 → 1 (title div) → 2 → 4 (page-info div) → 6 → 3 (book list). state2 tracks the
	 * page-number text while state is 4, and in state 3 whether the last link added a target.
	 */
	private class PageTagHandler implements HTMLTagHandler, HTMLTextHandler {
		private int state = 0;
		private int state2 = 0;
		/**
		 * Counts open divs inside the title or page-info div, so the close tag that brings it back
		 * to 0 marks the end of that outer div.
		 */
		private int nestedLevel = 0;
		/**
		 * Holds the last text delivered to handleText; the title and the next-page check both read
		 * it.
		 */
		private String text; // 最后获取到的文本
		private int count = 0;
		private BookListBean.BookListTarget item; // 方便记录下来图片的地址
		private String href; // 下一页的地址

		/*
		 * 按状态依次处理：标题div(c_right_title)、分页信息div、id为summary的ul中的图书列表
		 */
		public HTMLTextHandler handleTag(String tagName, HTMLParseHandlerImpl.Attribute[] attrs,
				HTMLParseHandlerImpl parser) {
			switch (state) {
			case 0:
				if (tagName.equalsIgnoreCase("div")) {
					for (HTMLParseHandlerImpl.Attribute attr : attrs) {
						if (attr.name.equals("class")
								&& attr.value.equals("c_right_title")) {
							state = TITLE_DIV_STATE_START;
							// Counts the title div itself, so its own close tag brings the level
							// back to 0.
							nestedLevel++;
						}
					}
				}
				break;
			case TITLE_DIV_STATE_START:
				if (tagName.equalsIgnoreCase("div")) {
					nestedLevel++;
				} else if ("a".equalsIgnoreCase(tagName)) {
					// Returning this asks for the link's text, which becomes the title when the
					// outer div closes.
					return this;
				}
				break;
			case TITLE_DIV_STATE_END:
				if (tagName.equalsIgnoreCase("div")) {
					// The first div opened after the title div closes is taken as the page-info
					// div.
					state = PAGE_INFO_START_STATE;
					nestedLevel++;
				}
				break;
			case LIST_START_STATE:
				if ("a".equalsIgnoreCase(tagName)) {
					// Links alternate: the first adds a target and sets 999, the next only sets
					// 1000, the third adds again. For links 1 to 4, links 1 and 3 become targets.
					if (state2 != 999) {
						String name = null;
						String href = null;
						for (HTMLParseHandlerImpl.Attribute attr : attrs) {
							if (attr.name.equals("title")) {
								name = attr.value;
							} else if (attr.name.equals("href")) {
								href = attr.value;
							}
						}
						// The name comes from the title attribute and stays null if the link has
						// none; href is made absolute against host and address.
						item = new BookListBean.BookListTarget(name, DownloadUtil.makeHttpUrl(
								href, host, address));
						addTarget(item);
						state2 = 999;
					} else {
						state2 = 1000;
					}
				} else if ("img".equalsIgnoreCase(tagName)) {
					for (HTMLParseHandlerImpl.Attribute attr : attrs) {
						if (attr.name.equalsIgnoreCase("src")) {
							// The image's src, made absolute, becomes the cover of the most
							// recently added target.
							item.setImgUrl(DownloadUtil.makeHttpUrl(attr.value, host, address));
						}
					}
				}
				break;
			case PAGE_INFO_START_STATE: // 获取当前页信息
				if (tagName.equalsIgnoreCase("div")) {
					nestedLevel++;
				} else if ("a".equalsIgnoreCase(tagName)) {
					for (HTMLParseHandlerImpl.Attribute attr : attrs) {
						if (attr.name.equals("href")) {
							this.href = attr.value;
						}

					}
					return this; // catch the text
				} else if (state2 == CURR_PAGE_NUM_START_STATE2) {
					return this; // catch the text
				}
				break;
			case PAGE_INFO_END_STATE:
				if (tagName.equalsIgnoreCase("ul")) {
					for (HTMLParseHandlerImpl.Attribute attr : attrs) {
						if (attr.name.equals("id") && attr.value.equals("summary")) {
							state = LIST_START_STATE;
						}
					}
				}
				break;
			default:
				break;
			}
			return null;
		}

		public HTMLTextHandler handleCloseTag(String tagName,
				HTMLParseHandlerImpl parser) {
			switch (state) {
			case TITLE_DIV_STATE_START:
				if (tagName.equalsIgnoreCase("div")) {
					nestedLevel--;
					if (nestedLevel == 0) {
						state = TITLE_DIV_STATE_END;
						// The title is the last text delivered before the title div closed.
						setTitle(text);
					}
				}
				break;
			case LIST_START_STATE:
				if (tagName.equalsIgnoreCase("ul")) {
					// Nothing after the book list is read once the ul closes.
					throw new StopParsing();
				}
				break;
			case PAGE_INFO_START_STATE:
				if (tagName.equalsIgnoreCase("div")) {
					nestedLevel--;
					if (nestedLevel == 0) {
						state = PAGE_INFO_END_STATE;
					}
				}
				else if (tagName.equalsIgnoreCase("a")) {
					// The next-page link is recognised by its text; href was stored when the a tag
					// opened.
					if ("下一页".equals(this.text)) {
						String moreUrl = DownloadUtil.makeHttpUrl(href, host, address);
						// On page 20 of 20 no next page is set.
						if(currPageNum < totalPageNum){
							setMore(moreUrl);
						}
						// Cleared so another a closing later is not taken as the next-page link
						// again.
						this.text = null;
					}
				}
				return this;
			default:
				break;
			}
			return null;
		}

		public void handleText(String lastTagName, String text) {
			this.text = text;
			if(state == PAGE_INFO_START_STATE){
				// Until the total is found, each text is searched for it, e.g. 共有20页 gives 20.
				if (state2 == 0) {
					Matcher mat = currPagePat.matcher(text);
					if (mat.find()) {
						log.fine("total num of page is " + mat.group(1));
						totalPageNum = Integer.parseInt(mat.group(1));
						state2 = CURR_PAGE_NUM_START_STATE2;
					}
				} else if (state2 == CURR_PAGE_NUM_START_STATE2) {
					log.fine("current num of page is " + text);
					// The text after the total is taken as the current page number; non-numeric
					// text makes parseInt throw.
					currPageNum = Integer.parseInt(text);
					state2 = CURR_PAGE_NUM_END_STATE2;
				}				
			}
		}
	}

	/**
	 * Values of state; the state2 values below reuse the same numbers but belong to a separate
	 * counter.
	 */
	private static final int TITLE_DIV_STATE_START = 1;
	private static final int TITLE_DIV_STATE_END = 2;
	private static final int LIST_START_STATE = 3;
	private static final int PAGE_INFO_START_STATE = 4;
	private static final int PAGE_INFO_END_STATE = 6;
	private static final int CURR_PAGE_NUM_START_STATE2 = 1;
	private static final int CURR_PAGE_NUM_END_STATE2 = 2;
}
