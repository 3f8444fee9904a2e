/*
 * Fetches one book or magazine list page, parses its HTML and collects the entries it finds into a
 * BookListBean. parseBookList resets the per-page state, runs the beforeParsingPage hook and
 * requests the page with this object as the response handler. It then runs afterParsingPage and
 * builds the result. handleStream feeds the response through the ANTLR HTML lexer and parser,
 * driving the tag handler that the subclass supplies. That handler is expected to call setTitle,
 * setMore and the add methods, which append to the item list shared for the current call.
 */
package org.sysazo.magdown.ctl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.parser.HTMLParseHandlerImpl;
import org.sysazo.magdown.parser.HTMLParserLexer;
import org.sysazo.magdown.parser.HTMLParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

/**
 *	解析书籍，期刊列表页面。
 */
public abstract class BaseBookListNavigator extends BookListNavigator implements
		ResponseStreamHandler2 {
	private	static Logger log=Logger.getLogger(BaseBookListNavigator.class.getName());
	private String title;
	protected String	address;	//	书籍列表地址
	protected String	host;		//	主机名称
	/**
	 * Created anew by each parseBookList call, so the add methods only work once parseBookList has
	 * started; before the first call the list is null.
	 */
	private List<BookListBean.BookListTarget> items;
	/**
	 * Held apart from items so that the "more" link is appended after every other entry and always
	 * comes last.
	 */
	private BookListBean.BookMoreListTarget more;
	/** 计数条目数量 */
	private int addCount = 0;
	/**
	 *	请求列表页面并调用HTMLParser解析，返回解析出的书籍列表。
	 */
	public BookListBean parseBookList(String host, String address)
			throws DownloadException {
		// The title, the "more" link and the count are cleared on every call so those of an earlier
		// page are not taken for this one. A subclass must call setTitle while parsing or in
		// afterParsingPage.
		this.title=null;
		this.more=null;
		this.addCount=0;
		this.host=host;
		this.address=address;
		items = new ArrayList<BookListBean.BookListTarget>();
		beforeParsingPage();
		// This object is passed as the handler, so the page's parsing runs in handleStream and
		// fills items through the add methods.
		conn.request(address, this);
		afterParsingPage();
		if(more!=null)
			items.add(more);
		// A page that never called setTitle is rejected with an unchecked exception rather than
		// returning a list without a title.
		if(title==null){
			log.warning("Book List title can't be null, call setTitle() after parsing page");
			throw new RuntimeException("Book List title can't be null, call setTitle() after parsing page");
		}
		return new BookListBeanImpl(title, items);
	}
	/**
	 *	解析页面之前调用，默认为空。
	 */
	protected void beforeParsingPage() throws DownloadException {
		// empty method, sub-class can implement it
	}
	/**
	 *	解析页面之后调用，默认为空。
	 */
	protected void afterParsingPage() throws DownloadException {
		// empty method, sub-class can implement it
	}
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {
		// The charset comes from the response, not from this class.
		ANTLRInputStream in=new ANTLRInputStream(is, charset);
		HTMLParserLexer lex=new HTMLParserLexer(in);
		RemovableTokenStream cts=new RemovableTokenStream(lex);
		HTMLParserParser p=new HTMLParserParser(cts);
		p.setHandler(new HTMLParseHandlerImpl(getHtmlHandler()));
		try {
			p.parse();
		} catch (StopParsing stop) {
			log.log(Level.FINE, "stop", stop);
		}
	}
	public void handleException(Exception ex) {
	}
	protected abstract HTMLTagHandler getHtmlHandler();
	protected void setTitle(String text){
		this.title=text;
	}
	/**
	 * 添加一个目标
	 * @param item
	 */
	protected void	addTarget(BookListBean.BookListTarget item) {
		addCount++;
		items.add(item);
	}
	/**
	 * Sets the counter to rowIdx + 1, so later calls without an index continue after that row:
	 * after index 5, the next addDownloadTarget(name, href) gets index 6.
	 */
	protected void addDownloadTarget(String name, String href, int rowIdx) {
		BookListBean.BookDownloadTarget t=new BookListBean.BookDownloadTarget(name, DownloadUtil
				.makeHttpUrl(href, host, address), rowIdx);
		addCount=rowIdx + 1;
		items.add(t);
	}
	protected void addDownloadTarget(String name, String href) {
		// Uses the current count as the entry index and then increments it. Because addTarget and
		// addListTarget also increment the count, list, list, download on one page gives the
		// download index 2.
		BookListBean.BookDownloadTarget t=new BookListBean.BookDownloadTarget(name, DownloadUtil
				.makeHttpUrl(href, host, address), addCount);
		addCount++;
		items.add(t);
	}
	/**
	 * 添加一个下载目标，同时附加图片地址。
	 * @param name
	 * @param href
	 * @param imgUrl 图片地址
	 */
	protected void addDownloadTarget(String name, String href, String imgUrl) {
		BookListBean.BookDownloadTarget t=new BookListBean.BookDownloadTarget(name, DownloadUtil
				.makeHttpUrl(href, host, address), addCount);
		// The image address is resolved against the same host and address as the link.
		t.setImgUrl(DownloadUtil.makeHttpUrl(imgUrl, host, address));
		addCount++;
		items.add(t);
	}
	protected void addListTarget(String name, String href) {
		BookListBean.BookListTarget t=new BookListBean.BookListTarget(name, DownloadUtil.makeHttpUrl(
				href, host, address));
		addCount++;
		items.add(t);
	}
	/**
	 * 添加一个列表目标，同时附加图片地址。
	 * @param name
	 * @param href
	 * @param imgUrl
	 */
	protected void addListTarget(String name, String href, String imgUrl) {
		BookListBean.BookListTarget t=new BookListBean.BookListTarget(name, DownloadUtil.makeHttpUrl(
				href, host, address));
		t.setImgUrl(DownloadUtil.makeHttpUrl(imgUrl, host, address));
		addCount++;
		items.add(t);
	}
	/**
	 * 添加列表目标，不指定URL。
	 * @param name
	 */
	protected BookListBean.BookListTarget addListTarget(String name) {
		// Has no URL. It is returned so the caller can fill it in after it has been added.
		BookListBean.BookListTarget t=new BookListBean.BookListTarget(name);
		addCount++;
		items.add(t);
		return t;
	}
	protected void setMore(String url) {
		// Only the last call per page counts; an earlier "more" link is replaced.
		this.more=new BookListBean.BookMoreListTarget(DownloadUtil
				.makeHttpUrl(url, host, address));
	}
	/** 将封面地址转为完整URL后下载 */
	protected void coverPicDownload(String url) {
		// The cover address may be relative, so it is resolved against the page's host and address
		// before being passed on.
		super.coverPicDownload(DownloadUtil.makeHttpUrl(url, host, address));
	}
}
