/*
 * Stand-in for the five web sites the program reads (www.vvshu.com, www.zazhimi.com,
 * www.cococomic.com, www.99mh.com, suicidegirls.com) and their image hosts, none of which can be
 * reached from here. It is an HTTP proxy that answers every request itself, from the files beside
 * it: a request for http://HOST/PATH gets stubs/site/HOST/PATH (index.html for a path ending in
 * '/'; the query is ignored). Pages and scripts are stored as UTF-8 and sent GBK-encoded, as the
 * sites did. An image with no file behind it is drawn for the request, with its host and path
 * written on it. Anything else: 404.
 *
 * Start: java stubs/site/SiteStub.java [PORT]   (default 8088; 0 takes a free port)
 * It listens on 127.0.0.1 only and prints "listening on PORT" once it is ready.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteStub {
	private static final Charset GBK = Charset.forName("GBK");

	private final Path root;

	SiteStub(Path root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		Path root = Paths.get(System.getProperty("site.root", "stubs/site"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		SiteStub stub = new SiteStub(root);
		server.createContext("/", exchange -> {
			try {
				stub.serve(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
	}

	private void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		String name = path.endsWith("/") ? path + "index.html" : path;
		String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		Path file = root.resolve(host + name).normalize();
		if (!host.isEmpty() && file.startsWith(root.normalize()) && Files.isRegularFile(file)) {
			if (suffix.equals("html") || suffix.equals("htm") || suffix.equals("js")) {
				String type = suffix.equals("js") ? "application/javascript" : "text/html";
				byte[] gbk = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).getBytes(GBK);
				send(exchange, 200, type + "; charset=GBK", gbk);
			} else {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
			}
		} else if (suffix.matches("jpg|jpeg|png|gif")) {
			send(exchange, 200, "image/" + (suffix.equals("jpg") ? "jpeg" : suffix), drawImage(host, path, suffix));
		} else {
			send(exchange, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] drawImage(String host, String path, String format) throws IOException {
		BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Math.abs((host + path).hashCode()) % 0xffffff).brighter());
		g.fillRect(0, 0, 300, 400);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		g.drawString(host, 10, 30);
		int y = 60;
		for (String part : path.split("(?<=/)")) {
			g.drawString(part, 10, y);
			y += 20;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("jpeg") ? "jpg" : format, out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
