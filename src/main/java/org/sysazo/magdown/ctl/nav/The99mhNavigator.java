/*
 * Resolves a chapter page into image URLs by chaining two requests. obtainMetaInfo requests the
 * page; PageParseHandler spots a script whose src contains /i.js and requests it through conn, and
 * both inline and fetched scripts feed the same PageJSHandler. That handler fills picUrls from the
 * PicListUrl variable and serverList from ServerList[...] assignments. The entry URL's s parameter
 * picks a server, 1-based, and imageAddress joins that server with a picture path, so it is only
 * usable after obtainMetaInfo succeeds.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRInputStream;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.DownloadNavigator;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.entity.MagazineMetaInfo;
import org.sysazo.magdown.parser.HTMLParseHandler;
import org.sysazo.magdown.parser.HTMLParserLexer;
import org.sysazo.magdown.parser.HTMLParserParser;
import org.sysazo.magdown.parser.JavaScriptLexer;
import org.sysazo.magdown.parser.JavaScriptParser;
import org.sysazo.magdown.parser.JsParseHandler;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

/**
 * 解析http://www.99mh.com/comic/0005/
 *
 * 访问的是下一级目录http://www.99mh.com/comic/0005/4253/index.html?s=5
 *
 * 这样的页面
 *
 */
public class The99mhNavigator extends DownloadNavigator {

	private static Logger log = Logger.getLogger(The99mhNavigator.class
			.getName());
	private Random random = new Random();
	protected PageHandler pageHandler = new PageHandler();
	private String title;
	private PageJSHandler jsHandler = new PageJSHandler();
	private String[] picUrls;
	private List<String> serverList = new ArrayList<String>();
	private String paramS;
	private String currPageURL;
	private JsRequestHandler jsFileHandler = new JsRequestHandler();
	/**
	 * Holds a failed script request so the page parse can finish before the error is thrown.
	 */
	private DownloadException expHappend;

	@Override
	public MagazineMetaInfo obtainMetaInfo(String entryURL)
			throws DownloadException {
		// Every field filled by parsing is reset, since the navigator is reused across entry URLs.
		expHappend = null;
		serverList.clear();
		picUrls = null;
		title = null;
		paramS = DownloadUtil.getUrlParameters(entryURL).get("s");
		if (paramS == null || paramS.length() == 0) { // 未给参数s时默认取1
			// With s missing, imageAddress uses serverList index 0.
			paramS = "1";
		}
		// 总页数与 图片列表都在JS对象中，在script标签后 需要处理自动请求列表js文件的事情
		currPageURL = entryURL;
		conn.request(entryURL, pageHandler);
		if (expHappend != null) {
			throw expHappend;
		}
		// picUrls stays null when no PicListUrl variable was seen in either script.
		if (picUrls == null) {
			throw new DownloadException("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
		}

		// 构建的漫画信息
		String suffix = picUrls.length > 0 ? picUrls[0]
				.substring(picUrls[0].lastIndexOf(".")) : ".jpg";
		MagazineMetaInfo info = new MagazineMetaInfo(picUrls.length, "",
				suffix, title);
		return info;
	}

	@Override
	public String imageAddress(int idx) {
		// For s=2 this is serverList.get(1) followed by the picture path.
		return serverList.get(Integer.parseInt(paramS) - 1) + picUrls[idx];
	}

	private class PageHandler implements ResponseStreamHandler2 {
		public void handleStream(int status, InputStream is, String charset)
				throws Exception {
			log.fine("start parse");
			ANTLRInputStream in = new ANTLRInputStream(is, charset);

			HTMLParserLexer lexer = new HTMLParserLexer(in);
			RemovableTokenStream tokens = new RemovableTokenStream(lexer);
			HTMLParserParser parser = new HTMLParserParser(tokens);
			// Inline scripts feed the same handler as the fetched i.js file, so either can supply
			// the variables.
			parser.setJsHandler(jsHandler);
			parser.setHandler(new PageParseHandler());
			try {
				parser.parse();
			} catch (StopParsing e) {
				log.fine("stop");
			}

		}

		public void handleException(Exception ex) {

		}
	}

	class PageParseHandler implements HTMLParseHandler {
		public HTMLParseHandler onTagStart(String tagName) {
			if (tagName.equalsIgnoreCase("script")) {
				return this;
			}
			return null;
		}

		public HTMLParseHandler onCloseTag(String tagname) {
			return null;
		}

		public void onAttribute(String tagName, String name, String value) {

			if (tagName.equalsIgnoreCase("script")
					&& name.equalsIgnoreCase("src") && value.contains("/i.js")) { // 处理js链接

				// A root-relative src gets the site host in front. Any other relative src is
				// resolved against the current page URL's folder.
				String url = DownloadUtil.makeHttpUrl(value, "www.99mh.com", currPageURL);
				log.fine("request js file: " + url);

				try {
					conn.request(url, jsFileHandler);
				} catch (DownloadException e) {
					// A failed script request is stored and logged, so parsing of the page
					// continues; obtainMetaInfo throws it once the page is read.
					expHappend = e;
					log.log(Level.SEVERE, e.getMessage(), e);
				}

			}
		}

		public HTMLParseHandler onTagEnd(String tagName) {
			// Returning this at the end of the title tag lets onText set the title.
			if (tagName.equalsIgnoreCase("title")) {
				return this;
			}
			return null;
		}

		public void onText(String text) {
			// Trimmed and cut to 10 characters, so a 15-character title keeps its first 10.
			title = text.trim();
			if(title.length() > 10){
				title = title.substring(0,10);
			}
			log.fine("title=" + title);
		}
	}

	public class PageJSHandler implements JsParseHandler {

		public void onLocalVariableDec(String name, String type, Object value) {
			if ("PicListUrl".equals(name)) {
				// Split on a literal |, so a|b|c gives 3 picture paths.
				picUrls = ((String) value).split("\\|");
				log.fine("Pic list url found, num: " + picUrls.length);
			}
		}

		public void onVarAssignment(List<String> left, List<String> right) {
			// Servers are appended in the order their assignments appear, so a server's position
			// in the list follows that order rather than the index inside the brackets.
			if (left.size() == 4 && "ServerList".equals(left.get(0))
					&& "[".equals(left.get(1))) {
				log.fine("ServerList var: " + right.get(0));
				String server = right.get(0);
				// The value arrives quoted; the first and last characters are dropped.
				server = server.substring(1, server.length() - 1);
				serverList.add(server);

			}
		}
	}

	class JsRequestHandler implements ResponseStreamHandler2 {

		@Override
		public void handleStream(int status, InputStream is, String charset)
				throws Exception {
			ANTLRInputStream in = new ANTLRInputStream(is, charset);

			JavaScriptLexer lexer = new JavaScriptLexer(in);
			RemovableTokenStream tokens = new RemovableTokenStream(lexer);
			JavaScriptParser parser = new JavaScriptParser(tokens);
			// Results from the fetched file land in the same picUrls and serverList fields.
			parser.setHandler(jsHandler);
			try {
				parser.program();
			} catch (StopParsing e) {
				log.fine("stop");
			}

		}

		@Override
		public void handleException(Exception ex) {

		}
	}
}
