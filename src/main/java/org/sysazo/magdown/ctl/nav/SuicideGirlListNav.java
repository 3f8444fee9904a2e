/*
 * Supplies one fixed download target and title without reading the response at all; getHtmlHandler
 * returns null because handleStream is overridden and never parses.
 */
package org.sysazo.magdown.ctl.nav;

import java.io.InputStream;
import java.util.logging.Logger;

import org.sysazo.magdown.ctl.BaseBookListNavigator;
import org.sysazo.magdown.parser.HTMLTagHandler;

/**
 * 不解析页面内容，直接添加固定的下载目标
 *
 */
public class SuicideGirlListNav extends BaseBookListNavigator{
	private static Logger log = Logger.getLogger(SuicideGirlListNav.class.getName());

	@Override
	protected HTMLTagHandler getHtmlHandler() {
		return null;
	}

	@Override
	public void handleStream(int status, InputStream is, String charset)
			throws Exception {
		addDownloadTarget("SG Tour", "http://suicidegirls.com/join/gallery///html/");
		setTitle("Suicide Girls");

	}

}
