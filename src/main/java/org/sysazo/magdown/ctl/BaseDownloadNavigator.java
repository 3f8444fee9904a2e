/*
 * Base for navigators that read a magazine page to work out its metadata. obtainMetaInfo stores
 * the page URL, sets it as the referer and splits it into host and path. It then runs
 * beforeParsingPage, requests the page with this object as handler and runs afterParsingPage
 * before asking the subclass for the MagazineMetaInfo. handleStream parses the HTML with the
 * subclass's tag handler and the current JavaScript handler. parseJavascript fetches a script
 * separately and parses it with JsDownloadHandler.
 */
package org.sysazo.magdown.ctl;

import java.io.InputStream;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.entity.MagazineMetaInfo;
import org.sysazo.magdown.parser.HTMLParseHandlerImpl;
import org.sysazo.magdown.parser.HTMLParserLexer;
import org.sysazo.magdown.parser.HTMLParserParser;
import org.sysazo.magdown.parser.HTMLTagHandler;
import org.sysazo.magdown.parser.JavaScriptLexer;
import org.sysazo.magdown.parser.JavaScriptParser;
import org.sysazo.magdown.parser.JsParseHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

/**
 * 此立即下载的网站HTML及javascript解析与实现的基类。
 */
public abstract class BaseDownloadNavigator extends DownloadNavigator implements
		ResponseStreamHandler2 {
	private	static Logger log=Logger.getLogger(BaseDownloadNavigator.class.getName());
	
	/** 要分析的网页的原始地址，如http://magazine.example/node/58 */
	protected String	pageUrl;
	/** 要分析的网页的路径，如node/58 */
	protected	String	address;
	protected String	host;
	/**
	 * Null unless a subclass assigns it; getJsHandler returns it as is.
	 */
	protected JsParseHandler	jsParseHandler;
	/** 要分析的网页的字符集 */
	protected String getCharset() {
		// Subclasses override this to name a different page charset.
		return "GBK";
	}
	/** 生成HTML代码解析器  */
	protected abstract HTMLTagHandler getHtmlHandler();
	/** 生成javascript代码解析器 */
	protected JsParseHandler getJsHandler() {
		return jsParseHandler;
	}
	/** 生成杂志元信息 */
	protected abstract MagazineMetaInfo createMetaInfo();

	/**	确定杂志元信息：拆分页面地址，请求并解析页面。 */
	public MagazineMetaInfo obtainMetaInfo(String tocHttpQueryLink)
			throws DownloadException {
		this.pageUrl=tocHttpQueryLink;
		// The page URL itself is sent as referer on the requests that follow.
		conn.setRefererHeader(tocHttpQueryLink);
		//	拆分出主机和地址
		if (tocHttpQueryLink.startsWith("http://")) {
			address=tocHttpQueryLink.substring("http://".length());
		} else {
			address=tocHttpQueryLink;
		}
		int	slash=address.indexOf("/");
		host = null;
		if (slash>0) {
			host=address.substring(0, slash);
			log.fine("host= "+host);
			if	(address.charAt(address.length() - 1)=='/')
				address=address.substring(slash + 1, Math.max(slash + 1, address.length() - 1));
			else
				address=address.substring(slash + 1);
		} else {
			// With no slash after the host, the whole remainder is the host and the path is empty.
			host=address.substring(0);
			address="";
		}

		beforeParsingPage();
		conn.request(tocHttpQueryLink, this);
		afterParsingPage();
		return createMetaInfo();
	}
	/**	解析页面之前调用，默认为空。*/
	protected void beforeParsingPage() throws DownloadException {
		// empty method, sub-class can implement it
	}
	/**	解析页面之后调用，默认为空。*/
	protected void afterParsingPage() throws DownloadException {
		// empty method, sub-class can implement it
	}
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {
		ANTLRInputStream in=new ANTLRInputStream(is, charset);
		HTMLParserLexer lex=new HTMLParserLexer(in);
		RemovableTokenStream cts=new RemovableTokenStream(lex);
		HTMLParserParser p=new HTMLParserParser(cts);
		p.setHandler(new HTMLParseHandlerImpl(getHtmlHandler()));
		// The parser also gets the JavaScript handler that getJsHandler returns, which may be
		// null.
		p.setJsHandler(getJsHandler());
		try {
			p.parse();
		} catch (StopParsing stop) {
			log.fine("stop");
		}
	}
	public void handleException(Exception ex) {
	}

	/**
	 * Response handler for a separately fetched script: it runs the ANTLR JavaScript lexer and
	 * parser and reports to the handler given at construction.
	 */
	private class JsDownloadHandler implements ResponseStreamHandler2 {
		JsParseHandler jsHandler;
		public JsDownloadHandler(JsParseHandler handler) {
			jsHandler=handler;
		}
		public void handleStream(int status, InputStream is, String charset)
				throws Exception {
			ANTLRInputStream in=new ANTLRInputStream(is, charset);
			JavaScriptLexer jslex=new JavaScriptLexer(in);
			JavaScriptParser jsparser=new JavaScriptParser(new RemovableTokenStream(
					jslex));
			jsparser.setHandler(jsHandler);
			try {
				// program() parses the whole script; a StopParsing thrown by the handler ends it
				// early and is only logged.
				jsparser.program();
			} catch (StopParsing stop) {
				log.fine("stop parsing js");
			}
		}
		public void handleException(Exception ex) {
		}
	}
	/**
	 * 根据URL连接下载javascript内容，并parse之。
	 * @param jsUrl javascript URL
	 * @param handler
	 * @throws DownloadException
	 */
	protected void parseJavascript(String jsUrl,JsParseHandler handler)
			throws DownloadException {
		// This is a new request, separate from the page request, with its own handler.
		conn.request(jsUrl, new JsDownloadHandler(handler));
	}
}
