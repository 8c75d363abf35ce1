/*
 * Content server stand-in. The config server and the package server can't be had here, so this
 * small server serves the files of a folder by URL path, for any Host: it answers direct requests
 * and requests sent to it as an HTTP proxy alike. ETag from the content, If-None-Match -> 304,
 * Range -> 206 with Content-Range, Last-Modified and Date, 404 for a missing file.
 * Run alone: java contentserver.ContentServer FOLDER PORT
 */
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;

public class ContentServer implements HttpHandler {
	private final File mRoot;

	public ContentServer(File root) {
		mRoot = root;
	}

	// port 0 takes a free one: server.getAddress().getPort()
	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ContentServer(root));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			Headers request = exchange.getRequestHeaders();
			Headers response = exchange.getResponseHeaders();
			response.set("Date", httpDate(System.currentTimeMillis()));
			File file = new File(mRoot, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
			response.set("ETag", etag);
			response.set("Last-Modified", httpDate(file.lastModified()));
			if (etag.equals(request.getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
				return;
			}
			String range = request.getFirst("Range");
			int from = 0;
			if (range != null && range.matches("bytes=\\d+-")) {
				from = Integer.parseInt(range.substring(6, range.length() - 1));
			}
			if (from > 0 && from < body.length) {
				response.set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				body = Arrays.copyOfRange(body, from, body.length);
				exchange.sendResponseHeaders(206, body.length);
			} else {
				exchange.sendResponseHeaders(200, body.length);
			}
			exchange.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static String httpDate(long time) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC));
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
	}
}
