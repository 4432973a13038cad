/*
 * Tests HttpConnectionPoolUtil against an in-process JDK HttpServer on a loopback port chosen by
 * the system. The server is started once for the class and echoes the method, body and
 * Content-Type, so each request can check what was actually sent. Other paths return 204 or 404 to
 * cover empty and failed replies. The cases use both the shared pool and separately built clients,
 * and one case closes a pool to check that later use fails.
 */
package com.af.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpConnectionPoolUtilTest {
	static HttpServer server;
	static String url;

	// /echo 回显 方法:请求体:Content-Type，/empty 返回204无内容，其余返回404
	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; url is built from the bound port afterwards.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/empty")) {
				// A length of -1 tells HttpServer that the response has no body.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			boolean found = exchange.getRequestURI().getPath().equals("/echo");
			byte[] reply = (found ? exchange.getRequestMethod() + ":" + body + ":" + type : "missing")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// The fixed length is the byte count, not the character count, so the UTF-8 body is
			// sent whole.
			exchange.sendResponseHeaders(found ? 200 : 404, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void requestsThroughPool() throws Exception {
		assertEquals("POST:{\"a\":1}:application/json", HttpConnectionPoolUtil.request(url + "/echo", "{\"a\":1}",
				"{\"Content-Type\": \"application/json\"}", new HttpPost()));
		// With no body and no headers, the server sees an empty body and no Content-Type, hence
		// the text null.
		assertEquals("GET::null", HttpConnectionPoolUtil.request(url + "/echo", null, null, new HttpGet()));

		CloseableHttpClient own = HttpConnectionPoolUtil.getHttpClient(SSLConnectionSocketFactory.getSocketFactory());
		String form = "application/x-www-form-urlencoded; charset=UTF-8";
		assertEquals("POST:a=1:" + form, HttpConnectionPoolUtil.requestFormUrlEncoded(url + "/echo",
				new JSONObject().put("a", 1), new HttpPost(), own));
		// The form value is UTF-8 percent-encoded with the space written as +, and each Chinese
		// character takes three bytes.
		assertEquals("POST:b=%E4%B8%AD+%E6%96%87:" + form, HttpConnectionPoolUtil.requestFormUrlEncoded(url + "/echo",
				Collections.singletonMap("b", "中 文"), new HttpPost(), own));
		// A 204 reply has no entity, and the helper is expected to return null.
		assertNull(HttpConnectionPoolUtil.requestFormUrlEncoded(url + "/empty", new JSONObject(), new HttpPost(), own));

		HttpEntity entity = HttpConnectionPoolUtil.requestMetaData(url + "/echo", null, null, new HttpGet());
		assertEquals("text/plain; charset=UTF-8", entity.getContentType().getValue());
		assertEquals("GET::null", EntityUtils.toString(entity));
	}

	@Test
	void reportsFailedReplies() throws Exception {
		// A 404 is expected back as a formatted string with status, reason phrase and body rather
		// than as an exception, while requestMetaData throws.
		assertEquals("{status: 404, data: 'Not Found', errorEntity: 'missing'}",
				HttpConnectionPoolUtil.request(url + "/missing", null, null, new HttpGet()));
		assertThrows(RuntimeException.class,
				() -> HttpConnectionPoolUtil.requestMetaData(url + "/missing", null, null, new HttpGet()));

		// 连接不上时抛出异常
		int closedPort;
		// Binding port 0 and then closing the socket yields a port with no listener, so the
		// connection attempt is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertThrows(IOException.class, () -> HttpConnectionPoolUtil.requestFormUrlEncoded(
				"http://127.0.0.1:" + closedPort + "/echo", new JSONObject(), new HttpPost(), HttpConnectionPoolUtil.getHttpClient()));

		// 关闭连接池后不能再请求
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager).build();
		HttpConnectionPoolUtil.closeConnectionPool(client, manager);
		assertThrows(IllegalStateException.class,
				() -> HttpConnectionPoolUtil.request(url + "/echo", null, null, new HttpGet(), client));
	}
}
