/*
 * Adapts MultiDownloadController to a pluggable DownloadNavigator: the navigator resolves meta
 * info and per-page image URLs, and the inherited connector fetches them. Page numbers arriving
 * here are 1-based and shifted to the navigator's 0-based index. Each fetch goes through
 * PicDownloadHandler, which can cache the bytes in the inherited caches map before passing them
 * on. The Referer for downloads is the last address given to retrieveMetaInfo or setHttpReferer.
 */
package org.sysazo.magdown.ctl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Logger;

import org.sysazo.magdown.MultiDownloadController;
import org.sysazo.magdown.ctl.nav.CoCoComicNavigator;
import org.sysazo.magdown.entity.MagazineMetaInfo;

public class DownloadContorller2 extends MultiDownloadController {

	private static Logger log = Logger.getLogger(DownloadContorller2.class
			.getName());
	protected DownloadNavigator navigator;
	private String httpReferer = null;
	private int proxyPort;
	private String proxyAddress;
	private boolean proxyEnabled = false;

	public DownloadContorller2() {
		super("http://www.cococomic.com/");
		// setNavigator hands over the connector as it stands at this point.
		setNavigator(new CoCoComicNavigator());
	}

	public DownloadContorller2(String url) {
		super(url);
	}

	public void setNavigator(DownloadNavigator nav) {
		this.navigator = nav;
		this.navigator.setConnector(this.connector);
	}

	public void setHttpReferer(String httpReferer) {
		this.httpReferer = httpReferer;

		if (this.connector != null) {
			this.connector.setRefererHeader(httpReferer);
		}
	}

	@Override
	public MagazineMetaInfo retrieveMetaInfo(String address) throws Exception {

		// Recorded so later image requests and getReferer use this address as the Referer.
		this.httpReferer = address;

		if (this.connector != null) {
			this.connector.setRefererHeader(this.httpReferer);
		}
		return navigator.obtainMetaInfo(address);

	}

	protected void applyConnectorSetting() {
	}

	@Override
	public <T> T downloadSingleFile(int no,
			DownloadStreamHandler<T> handler, boolean doCache) throws Exception {
		// Pages are 1-based here: no = 1 asks the navigator for imageAddress(0).
		String url = this.navigator.imageAddress(no - 1);
		log.fine("1st pic' url: " + url);

		PicDownloadHandler<T> dh = new PicDownloadHandler<T>(
				doCache, no, handler);
		this.connector.request(url, dh);
		// Read right after request returns, so it holds a value only if the handler ran during
		// that call; otherwise it is null.
		return dh.getRetObj();
	}// downloadSingleFile

	@Override
	public void enableProxy(String address, int port) {
		this.connector.enableProxy(address, port);
	}

	@Override
	public void disableProxy() {
		this.connector.disableProxy();
	}

	private class PicDownloadHandler<T> implements ResponseStreamHandler2{
		private boolean doCache = false;
		private int no;
		private DownloadStreamHandler<T> handler;
		private T retObj;

		public PicDownloadHandler(boolean doCache,
				int no, DownloadStreamHandler<T> handler) {
			super();
			this.no = no;
			this.doCache = doCache;
			this.handler = handler;
		}
		@Override
		public void handleStream(int status, InputStream in, String charset)
				throws Exception {
					
					T obj = null;
					
					// With caching, the whole body is read into memory and stored under the page
					// number, and the handler gets a fresh stream over the copy; without it, the
					// live stream goes straight through.
					if (doCache) {
						
						BufferedInputStream bufin = new BufferedInputStream(in);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						for (int b = bufin.read(); b != -1; b = bufin.read())
							out.write(b);
						bufin.close();
						byte[] cacheBytes = out.toByteArray();
						
						caches.put(no, cacheBytes);
						
						obj = handler.handleStream(
								new ByteArrayInputStream(cacheBytes));
					} else {
						obj = handler.handleStream(in);
					}
					
					
					
					retObj=obj;
		}
		@Override
		public void handleException(Exception ex) {
		}
		public T getRetObj() {
			return retObj;
		}
	}// PicDownloadHandler


	@Override
	protected String picAddress(int idx) {
		String url = navigator.imageAddress(idx - 1);
		// Same 1-based shift as downloadSingleFile, with spaces escaped, e.g. "a b.jpg" becomes
		// "a%20b.jpg".
		url = url.replaceAll(" ", "%20");
		return url;
	}

	@Override
	protected String getReferer() {
		// Null until a referer is set.
		return httpReferer;
	}

}
