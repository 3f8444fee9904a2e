/*
 * Collects gallery image URLs from the page's script. Each assignment to pics with more than three
 * right-hand items adds its fourth item, with the surrounding quotes removed, to urls. The size of
 * urls then sets the image count in createMetaInfo and imageAddress indexes into it, so both
 * depend on the script having been parsed first. The DOM handler ignores all tags and text.
 */
package org.sysazo.magdown.ctl.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.sysazo.magdown.ctl.BaseDownloadNavigator2;
import org.sysazo.magdown.entity.MagazineMetaInfo;
import org.sysazo.magdown.parser.AbstractDomHandler;
import org.sysazo.magdown.parser.HTMLTextHandler;
import org.sysazo.magdown.parser.JsParseHandler;

/**
 * 解析子页面，得到所有图片
 *
 */
public class SuicideGirlTourDownloadNav extends BaseDownloadNavigator2{
	private static Logger log = Logger.getLogger(SuicideGirlTourDownloadNav.class.getName());

	@Override
	protected JsParseHandler getJsHandler() {
		return new JavascriptHandler();
	}

	@Override
	protected MagazineMetaInfo createMetaInfo() {
		return new MagazineMetaInfo(urls.size());
	}

	@Override
	public String imageAddress(int idx) {
		return urls.get(idx);
	}

	/**
	 * Filled by JavascriptHandler in assignment order, so image index 0 is the first pics entry
	 * seen.
	 */
	List<String> urls = new ArrayList<String>();
	private int page = 0;
	class JavascriptHandler implements JsParseHandler{

		@Override
		public void onLocalVariableDec(String name, String type, Object value) {

		}

		@Override
		public void onVarAssignment(List<String> left, List<String> right) {
			// 处理类似 pics[0]=new Array("http://cdn.suicidegirls.com/134/0/0/18069/large_7566d5e70ca76f90.jpg",200,133,"01");
			if(left.get(0).equals("pics") && right.size() > 3){
				String imgUrlQuote = right.get(3);
				// The item keeps its quotes; dropping the first and last character turns "a.jpg"
				// into a.jpg.
				urls.add(imgUrlQuote.substring(1, imgUrlQuote.length() - 1));
			}
		}
	}

	@Override
	protected AbstractDomHandler createDomHandler() {
		return new DomHandler();
	}

	protected class DomHandler extends AbstractDomHandler implements HTMLTextHandler{

		@Override
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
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
