/*
 * Tests WebToolkit's request paths against an HttpServer that each test starts on a free local
 * port. The path chooses the reply: its first segment is the status, and an optional second
 * segment is the Content-Type. The body is always the request's Referer, so the recorder handler,
 * which writes "status charset body" lines into seen, shows what WebToolkit sent and what it read
 * back. Other tests cover a refused connection, exceptions thrown by the handler, and the proxy
 * setting through the site server from Sites.
 */
package org.sysazo.magdown.ctl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sysazo.magdown.DownloadException;
import org.sysazo.magdown.Sites;
import org.sysazo.magdown.ctl.ResponseStreamHandler2;

import com.sun.net.httpserver.HttpServer;

/**
 * WebToolkit against a local server that answers with the status and Content-Type that the path
 * asks for and echoes the Referer, and against the site stand-in as a proxy.
 */
public class WebToolkitTest {
	private HttpServer server;
	private String base;
	private final WebToolkit web = new WebToolkit(false);
	private final List<String> seen = new ArrayList<String>();

	/**
	 * Writes each response as "status charset body". A connection failure it is told about becomes
	 * "exception" plus the exception's class name.
	 */
	private final ResponseStreamHandler2 recorder = new ResponseStreamHandler2() {
		public void handleStream(int status, InputStream in, String charset) throws Exception {
			seen.add(status + " " + charset + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		public void handleException(Exception ex) {
			seen.add("exception " + ex.getClass().getSimpleName());
		}
	};

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// In the Content-Type segment '_' becomes '/' and '~' becomes ';', so
			// "/200/text_html~charset=GBK" sends status 200 and type text/html;charset=GBK.
			String[] parts = exchange.getRequestURI().getPath().split("/"); // /STATUS/CONTENT-TYPE
			// String.valueOf turns a missing Referer into the text "null", so the body is never
			// empty.
			byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Referer")).getBytes(StandardCharsets.UTF_8);
			// A path with only a status sends no Content-Type.
			if (parts.length > 2) {
				exchange.getResponseHeaders().set("Content-Type", parts[2].replace('_', '/').replace('~', ';'));
			}
			exchange.sendResponseHeaders(Integer.parseInt(parts[1]), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void everyResponseReachesTheHandlerWithItsStatusCharsetAndTheReferer() throws Exception {
		// Trace: the first request has no Referer yet, so its body is "null", and its charset GBK
		// comes from the header. Once setRefererHeader is called, doGet and request both send it.
		// Statuses 404 and 500 still reach handleStream, with a null charset when the type names
		// none.
		web.request(base + "/200/text_html~charset=GBK", recorder);
		web.setRefererHeader("http://www.vvshu.com/view/elle/");
		web.doGet(base + "/404/text_plain", recorder);
		web.request(base + "/500", recorder);
		assertEquals("200 GBK null", seen.get(0));
		assertEquals("404 null http://www.vvshu.com/view/elle/", seen.get(1));
		assertEquals("500 null http://www.vvshu.com/view/elle/", seen.get(2));
	}

	@Test
	public void aFailureToConnectReachesTheHandlerAndComesOutCausedByIt() throws Exception {
		// With the server stopped the connection is refused. The handler is told first, and
		// request then throws a DownloadException whose cause is that ConnectException.
		server.stop(0);
		try {
			web.request(base + "/200", recorder);
			fail();
		} catch (DownloadException e) {
			assertTrue(e.getCause() instanceof ConnectException);
			assertEquals("[exception ConnectException]", seen.toString());
		}
	}

	@Test
	public void anExceptionOfTheHandlerComesOutAsDownloadException() throws Exception {
		// A handler exception of another type comes out wrapped as the cause of a
		// DownloadException. A DownloadException comes out as the very same object.
		IllegalStateException fault = new IllegalStateException("bad page");
		DownloadException own = new DownloadException("own");
		try {
			web.request(base + "/200", handler(fault));
			fail();
		} catch (DownloadException e) {
			assertSame(fault, e.getCause());
		}
		try {
			web.request(base + "/200", handler(own));
			fail();
		} catch (DownloadException e) {
			assertSame(own, e);
		}
	}

	@Test
	public void theProxyCarriesRequestsUntilDisabledThenTheJvmSettingsApply() throws Exception {
		// Through the proxy, the site's host name never has to resolve here. Once the proxy is
		// disabled, the name fails to resolve and the cause is UnknownHostException.
		web.enableProxy(Sites.HOST, Sites.port());
		web.request("http://www.vvshu.com", recorder);
		assertTrue(seen.get(0).startsWith("200 GBK ") && seen.get(0).contains("<html>"));
		web.disableProxy();
		try {
			web.request("http://www.vvshu.com/", recorder);
			fail("without a proxy the site is not reachable from here");
		} catch (DownloadException e) {
			assertTrue(e.getCause() instanceof UnknownHostException);
		}
		// With WebToolkit's proxy off, the JVM's http.proxyHost and http.proxyPort settings take
		// effect. finally clears them so later tests are not routed through the proxy.
		System.setProperty("http.proxyHost", Sites.HOST);
		System.setProperty("http.proxyPort", String.valueOf(Sites.port()));
		try {
			web.request("http://www.vvshu.com/", recorder);
			assertTrue(seen.get(seen.size() - 1).contains("<html>"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/**
	 * A handler whose handleStream throws the given exception, used to see how request passes it
	 * on.
	 */
	private static ResponseStreamHandler2 handler(Exception thrown) {
		return new ResponseStreamHandler2() {
			public void handleStream(int status, InputStream in, String charset) throws Exception {
				throw thrown;
			}

			public void handleException(Exception ex) {
			}
		};
	}
}
