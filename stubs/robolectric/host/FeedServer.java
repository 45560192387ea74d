/*
 * Stand-in for the feed servers (USGS, CENC, the notice file, the quake images), which can't be
 * reached here. A small HTTP server on 127.0.0.1 that the JVM's http.proxyHost and http.proxyPort
 * point at, so the app's own http:// URLs reach it unchanged. A request is answered with the file
 * under its folder named by the URL's host and path, query kept, for example
 * <folder>/www.ceic.ac.cn/ceic/home/rssFeed.action?file=30day-M3.xml, and 404 when there is none.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class FeedServer {
	private final File folder;

	/** Serves folder and points the JVM's proxy settings at it. */
	public FeedServer(File folder) throws IOException {
		this.folder = folder;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String name = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		File file = new File(new File(folder, String.valueOf(host)), name);
		exchange.getRequestBody().close();
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".jpg"))
			return "image/jpeg";
		if (name.endsWith(".gif"))
			return "image/gif";
		if (name.endsWith(".xml"))
			return "application/xml";
		return "application/octet-stream";
	}
}
