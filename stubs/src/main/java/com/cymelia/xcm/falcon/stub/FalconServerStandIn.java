package com.cymelia.xcm.falcon.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the Falcon server (the product's Tomcat web application), which can't be had here.
 * It acknowledges every request with an XML answer built from it, always refuses the licence
 * (applied="false"), appends each request's path and body to posts.log, and stops on /shutdown.
 */
public class FalconServerStandIn {

	private static final String LICENSE_PATH = "v1/shadow/elf/license/falcon";

	/**
	 * Starts the server on 127.0.0.1.
	 * @param args the port, then the directory of posts.log
	 */
	public static void main(String[] args) throws IOException {
		Path log = Files.createDirectories(Paths.get(args[1])).resolve("posts.log");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (log) {
				Files.write(log, (path + "\n" + new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			answer(exchange, path.endsWith(LICENSE_PATH) ? "<license applied=\"false\"/>"
					: "<ack path=\"" + path.replace("&", "&amp;") + "\" length=\"" + body.length + "\"/>");
		});
		server.createContext("/shutdown", exchange -> {
			answer(exchange, "<stopped/>");
			new Thread(() -> server.stop(0)).start();
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
