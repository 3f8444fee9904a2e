package org.sysazo.magdown.ctl.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.ctl.DownloadConnector;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;

/**
 * HTTP GET over the JDK's HttpURLConnection. The referer and the proxy apply to every later
 * request; one instance may serve several download threads at once.
 */
public class WebToolkit implements DownloadConnector {
	private static Logger log = Logger.getLogger(WebToolkit.class.getName());
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 60000;
	private static final Pattern CHARSET_PAT = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)",
			Pattern.CASE_INSENSITIVE);

	private volatile String referer;
	/** null: the JVM's proxy settings apply */
	private volatile Proxy proxy;

	/**
	 * Every caller passes false; this class gives the flag no meaning.
	 */
	public WebToolkit(boolean unused) {
	}

	public void setRefererHeader(String referer) {
		this.referer = referer;
	}

	public void enableProxy(String address, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, port));
	}

	public void disableProxy() {
		proxy = null;
	}

	public void doGet(String url, ResponseStreamHandler2 handler) throws DownloadException {
		request(url, handler);
	}

	/**
	 * Hands every response, whatever its status, to the handler with the charset of its
	 * Content-Type (or null). A failure to connect or read goes to handler.handleException and
	 * comes out as a DownloadException caused by it; so does any other exception of the handler.
	 */
	public void request(String url, ResponseStreamHandler2 handler) throws DownloadException {
		log.fine("GET " + url);
		HttpURLConnection conn = null;
		try {
			Proxy p = proxy;
			URL u = new URL(url);
			if (u.getPath().isEmpty()) {
				u = new URL(u, "/"); // a bare host asks for "/", as browsers do
			}
			conn = (HttpURLConnection) (p == null ? u.openConnection() : u.openConnection(p));
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			String r = referer;
			if (r != null) {
				conn.setRequestProperty("Referer", r);
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				in = new ByteArrayInputStream(new byte[0]);
			}
			try {
				handler.handleStream(status, in, charsetOf(conn.getContentType()));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			handler.handleException(e);
			throw new DownloadException("下载失败 " + url + ": " + e, e);
		} catch (DownloadException e) {
			throw e;
		} catch (Exception e) {
			throw new DownloadException("处理失败 " + url + ": " + e, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType == null) {
			return null;
		}
		Matcher m = CHARSET_PAT.matcher(contentType);
		return m.find() ? m.group(1) : null;
	}
}
