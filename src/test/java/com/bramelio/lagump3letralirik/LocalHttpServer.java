/*
 * Wraps the JDK HttpServer so that tests can register fixed responses or their own handlers by
 * path, build URLs that point at it, and stop it with try-with-resources.
 */
package com.bramelio.lagump3letralirik;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 for the tests, on a free port. */
final class LocalHttpServer implements AutoCloseable {
	private final HttpServer server;

	LocalHttpServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers path with the status, content type and body. */
	LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
		return handle(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of -1 tells HttpServer that no body follows, which covers an empty array;
			// otherwise the exact byte count is sent.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	LocalHttpServer handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
