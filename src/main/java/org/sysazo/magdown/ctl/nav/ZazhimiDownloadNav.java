/*
 * Builds page image addresses for a Zazhimi magazine viewer. DomHandler finds the script tag whose
 * src ends in view.js and parses that script. JavascriptHandler stores the page count, directory,
 * file suffix and picdata, plus every theurl-numbered base address the script declares.
 * afterParsingPage then checks that picdata and at least one base address were found and picks a
 * base at random. After that, imageAddress can build each image URL.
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

public class ZazhimiDownloadNav extends BaseDownloadNavigator2 {
	private static Logger log = Logger.getLogger(ZazhimiDownloadNav.class
			.getName());

	@Override
	protected JsParseHandler getJsHandler() {
		return new JavascriptHandler();
	}

	@Override
	protected MagazineMetaInfo createMetaInfo() {
		// page is 0 until the script's page variable has been read.
		return new MagazineMetaInfo(page);
	}

	@Override
	public String imageAddress(int idx) {
		// Image numbers are 1-based and padded to at least three digits: idx 0 gives "001", idx 41
		// gives "042", and idx 999 gives "1000".
		String url = s_list+dir+noFormat.format(idx+1)+gs;
		log.fine("url="+url);
		return url;
	}

	private int page = 0;
	private String dir;
	private String gs;
	private String picdata;
	/**
	 * matches() requires the whole name to match. theurl1 and theurl12 match, but theurl alone or
	 * a longer name containing it does not.
	 */
	static Pattern THEURL_PAT = Pattern.compile("theurl[0-9]+");
	private List<String> theUrls = new ArrayList<String>();
	private Random random = new Random();
	private DecimalFormat noFormat = new DecimalFormat("000");
	
	class JavascriptHandler implements JsParseHandler {
		@Override
		public void onLocalVariableDec(String name, String type, Object value) {
			if (name.equals("page")) {
				// Integer.parseInt throws NumberFormatException if the declared value is not a
				// plain integer.
				page = Integer.parseInt((String) value);
			} else if (name.equals("dir")) {
				dir = (String) value;
			} else if (name.equals("gs")) {
				gs = (String) value;
			} else if (name.equals("picdata")) {
				picdata = (String) value;
			} else if (THEURL_PAT.matcher(name).matches()) {
				// Base addresses are kept in declaration order, and duplicates are kept too.
				theUrls.add((String)value);
			}
			log.info("var's name = " + name + " value = " + value);
		}

		@Override
		public void onVarAssignment(List<String> name, List<String> value) {
			log.info("assign name = " + name + " value = " + value);
		}
	}

	@Override
	protected void afterParsingPage() throws DownloadException {
		// Without picdata or a base address no image URL can be built, so the download stops here
		// with an error.
		if (picdata == null || theUrls.isEmpty()) {
			throw new DownloadException("很抱歉，不能解析该网站，无法下载，请通知本软件作者");
		}
		picdata.split("||");
		// pick one of the theurlN base addresses at random
		s_list = theUrls.get(random.nextInt(theUrls.size()));
	}
	
	String s_list;

	protected class DomHandler extends AbstractDomHandler implements
			HTMLTextHandler {
		@Override
		public HTMLTextHandler onOpenTag(String tagName,
				Map<String, String> attr) {
			if (tagName.equalsIgnoreCase("script")) {
				String src = attr.get("src");
				if (src != null && src.endsWith("view.js")) {
					try {
						// Relative script paths are resolved against the host and page URL. A
						// DownloadException is logged, and the DOM parse continues.
						parseJavascript(DownloadUtil.makeHttpUrl(src,host,pageUrl));
					} catch (DownloadException e) {
						log.log(Level.WARNING, "parse js failure", e);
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

	@Override
	protected AbstractDomHandler createDomHandler() {
		return new DomHandler();
	}
}
