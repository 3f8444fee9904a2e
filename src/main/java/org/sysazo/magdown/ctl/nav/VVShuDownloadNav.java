/*
 * Builds image URLs for a comic page from variables in an external view2.js script. DomHandler
 * watches script tags and fetches and parses each one whose src ends in view2.js;
 * JavascriptHandler stores page, dir, gs, picdata and every theurlN value. afterParsingPage
 * rejects the page if picdata or the server list is missing and picks one server at random into
 * s_list. imageAddress then joins server, dir, a three-digit 1-based number and gs.
 */
package org.sysazo.magdown.ctl.nav;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.DownloadUtil;
import org.sysazo.magdown.ctl.BaseDownloadNavigator2;
import org.sysazo.magdown.entity.MagazineMetaInfo;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.magdown.parser.JsParseHandler;

/**
 *  解析http://www.vvshu.com/178/index.html这样的漫画页面
 *
 */
public class VVShuDownloadNav extends BaseDownloadNavigator2 {
	private static Logger log = Logger.getLogger(VVShuDownloadNav.class.getName());


	@Override
	protected JsParseHandler getJsHandler() {
		return new JavascriptHandler();
	}

	@Override
	protected MagazineMetaInfo createMetaInfo() {
		// The image count comes from the script's page variable and is 0 if it was never declared.
		return new MagazineMetaInfo(page);
	}

	@Override
	public String imageAddress(int idx) {
		// The number is 1-based and zero-padded: idx 0 gives 001, idx 11 gives 012.
		String url = s_list + dir + noFormat.format(idx + 1) + gs;
		log.fine("url=" + url);
		return url;
	}
	private int page = 0;
	private String dir;
	private String gs;
	private String picdata;
	/**
	 * Must match the whole name, so theurl1 and theurl12 match but theurl alone does not.
	 */
	static Pattern THEURL_PAT = Pattern.compile("theurl[0-9]+");
	private List<String> theUrls = new ArrayList<String>();
	private Random random = new Random();
	private DecimalFormat noFormat = new DecimalFormat("000");


	class JavascriptHandler implements JsParseHandler {

		@Override
		public void onLocalVariableDec(String name, String type, Object value) {
			if (name.equals("page")) {
				// The value is parsed as an integer; non-numeric text throws.
				page = Integer.parseInt((String) value);
			} else if (name.equals("dir")) {
				dir = (String) value;
			} else if (name.equals("gs")) {
				gs = (String) value;
			} else if (name.equals("picdata")) {
				picdata = (String) value;
			} else if (THEURL_PAT.matcher(name).matches()) {
				// Every theurlN value is kept in declaration order as a candidate image server.
				theUrls.add((String) value);
			}
			log.info("var's name = " + name + " value = " + value);
		}

		@Override
		public void onVarAssignment(List<String> left, List<String> right) {
			log.info("assign name = " + left + " value = " + right);
		}
	}

	@Override
	protected void afterParsingPage() throws DownloadException {
		if (picdata == null || theUrls.isEmpty()) {
			throw new DownloadException("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
		}
		picdata.split("||");
		// 随机选择一个图片服务器地址
		s_list = theUrls.get(random.nextInt(theUrls.size()));
	}

	/**
	 * Null until afterParsingPage has run.
	 */
	String s_list;


	@Override
	protected AbstractDomHandler createDomHandler() {
		return new DomHandler();
	}

	protected class DomHandler extends AbstractDomHandler implements HTMLTextHandler {

		@Override
		public HTMLTextHandler onOpenTag(String tagName,
				Map<String, String> attr) {
			if(tagName.equalsIgnoreCase("script")){
				String src = attr.get("src");
				if(src != null){
					// Only a script ending in view2.js is fetched and parsed. A failure is logged,
					// which leaves page, dir, gs and the server list unset, and afterParsingPage
					// then fails.
					if(src.endsWith("view2.js")){
						try {
							// A relative src is made absolute against host and pageUrl.
							parseJavascript(DownloadUtil.makeHttpUrl(src, host, pageUrl));
						} catch (DownloadException e) {
							log.log(Level.WARNING, "parse js failure", e);
						}
					}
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

		}

	}

}
