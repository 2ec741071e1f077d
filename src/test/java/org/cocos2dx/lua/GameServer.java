/*
 * An HttpServer on a free loopback port, chosen by binding port 0, with one handler for every
 * path. Each request is recorded as method, URI and body joined by spaces, then answered 200 with
 * mAnswer in UTF-8. Tests read mRequests and set mAnswer on their own thread while the server's
 * thread handles requests, hence the copy-on-write list and the volatile field.
 */
package org.cocos2dx.lua;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the game's server on 127.0.0.1: answers what the test gives it, records each request. */
public class GameServer implements AutoCloseable
{
	public final List<String> mRequests = new CopyOnWriteArrayList<>();
	public volatile String mAnswer = "";
	private final HttpServer mServer;

	public GameServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] answer = mAnswer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		});
		mServer.start();
	}

	/** host:port/ as the game gives it */
	public String addr()
	{
		// Ends in a slash, so callers append a path without one, as in addr() + "push".
		return "127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}
}
