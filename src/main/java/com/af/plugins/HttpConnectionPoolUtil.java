/*
 * Sends HTTP requests through Apache HttpClient over pooled connections and returns the response
 * body as text or as an in-memory entity. getHttpClient builds one shared client on first use and
 * reuses it, while the overload that takes a socket factory builds a fresh client on every call.
 * Each request method first sets timeouts, body and headers on the caller's request object, then
 * executes it, logs the elapsed time and closes the response in a finally block. A non-2xx status
 * becomes a brace-wrapped summary string in request, a RuntimeException in requestMetaData and is
 * not checked in requestFormUrlEncoded.
 */
package com.af.plugins;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class HttpConnectionPoolUtil {

	private static final Logger logger = Logger.getLogger(HttpConnectionPoolUtil.class);
	// 设置连接建立的超时时间，毫秒
	private static final int CONNECT_TIMEOUT = Config.getConnectTimeout();

	// 设置服务器响应超时时间，毫秒
	private static final int SOCKET_TIMEOUT = Config.getSocketTimeout();

	// 总的连接数
	private static final int MAX_CONN = Config.getHttpMaxPoolSize();

	/**
	 * Stays null until the first getHttpClient call; volatile lets the unlocked first check in
	 * getHttpClient see a fully built client.
	 */
	private static volatile CloseableHttpClient httpClient = null;

	/**
	 * Guards creation of httpClient so that only one thread builds it.
	 */
	private final static Object syncLock = new Object();

	/**
	 * 设置请求连接超时时间、请求超时时间、服务器响应超时时间
	 */
	private static void setRequestConfig(HttpRequestBase httpRequestBase) {
		// CONNECT_TIMEOUT bounds both the wait for a connection from the pool and the socket
		// connect, while SOCKET_TIMEOUT bounds each wait for data; any config already on the
		// request is replaced.
		RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(CONNECT_TIMEOUT)
				.setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
		httpRequestBase.setConfig(requestConfig);
	}

	/**
	 * 获取HttpClient对象
	 */
	public static CloseableHttpClient getHttpClient() {

		// The outer check skips locking once the client exists; the inner check stops a second
		// thread that also saw null from building another client.
		if (httpClient == null) {
			synchronized (syncLock) {
				if (httpClient == null) {
					httpClient = createHttpClient();
				}
			}
		}
		return httpClient;
	}
	/**
	 * Not cached: each call creates a new client with its own pool, which the caller must close.
	 */
	public static CloseableHttpClient getHttpClient(LayeredConnectionSocketFactory sslSocketFactory) {
		return  createHttpClient(sslSocketFactory);
	}

	/**
	 * 创建HttpClient对象
	 * @return CloseableHttpClient
	 */
	private static CloseableHttpClient createHttpClient() {

		// Passing null makes the builder fall back to the library's default SSL socket factory.
		return  createHttpClient(null);
	}
	/**
	 * 创建HttpClient对象
	 * @return CloseableHttpClient
	 */
	private static CloseableHttpClient createHttpClient(LayeredConnectionSocketFactory sslSocketFactory) {

		// With no factory given, https connections use SSLConnectionSocketFactory's default
		// factory.
		if (sslSocketFactory == null) {
			logger.debug("创建http客户端会话");
			sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
		}else{
			logger.debug("创建https客户端会话");
		}

		// 设置协议http和https对应的处理socket链接工厂的对象
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)//http请求
				.register("https", sslSocketFactory)//https请求
				.build();
		// Every call creates a separate pool; only the client kept in httpClient is reused across
		// requests.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager( socketFactoryRegistry);
		connManager.setMaxTotal(MAX_CONN);//客户端总并行链接最大数
		// The per-route limit equals the total, so a single host may hold every pooled connection.
		connManager.setDefaultMaxPerRoute(MAX_CONN);//每个主机的最大并行链接数


		/**
		 * 对http的链接保活的策略
		 * 连接保持活跃策略: 当访问 web 服务时（通过 HttpClient），
		 * 大部分情况下会为下一次请求重用持久链接。
		 * 如果服务端也支持持久链接，则在设置时有一个有效期的概念，
		 * 也就是链接可以在没有通信量的状态下保持多长时间。
		 */
		ConnectionKeepAliveStrategy keepAliveStrategy = (response, context) -> {
			// Honor 'keep-alive' header
			HeaderElementIterator it = new BasicHeaderElementIterator(
					response.headerIterator(HTTP.CONN_KEEP_ALIVE));
			// Reads the timeout parameter of the Keep-Alive header in seconds and returns
			// milliseconds, e.g. "timeout=30" gives 30000; a non-numeric value is skipped and the
			// scan goes on.
			while (it.hasNext()) {
				HeaderElement he = it.nextElement();
				String param = he.getName();
				String value = he.getValue();
				if (value != null && "timeout".equalsIgnoreCase(param)) {
					try {
						return Long.parseLong(value) * 1000;
					} catch (NumberFormatException ignore) {
					}
				}
			}
			// Default of 5000 ms when the response gives no usable timeout.
			return 5 * 1000;
		};

		// Because the manager is marked shared, closing the client does not close the pool; zero
		// retries make I/O failures surface at once; expired connections and those idle longer
		// than Config.getHttpIdelTimeout() ms are evicted in the background.
		return HttpClients.custom()
				.setConnectionManager(connManager)
				.setConnectionManagerShared(true)
				.setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
				.setKeepAliveStrategy(keepAliveStrategy)
				.evictExpiredConnections()
				.evictIdleConnections(Config.getHttpIdelTimeout(), TimeUnit.MILLISECONDS)
				.build();

	}

	/**
	 * 设置请求传递的body参数
	 * @param httpPost      可携带body的请求对象
	 * @param params        请求的body参数
	 */
	private static void setPostParams(HttpEntityEnclosingRequestBase httpPost, String params) {
		// 当有body参数的时候才设置httpPost的body
		if (params != null && !"".equals(params)) {
				// The body is sent as UTF-8 text with StringEntity's text/plain content type
				// unless a header overrides it.
				StringEntity se = new StringEntity(params, StandardCharsets.UTF_8);
				httpPost.setEntity(se);
		}
	}

	/**
	 * 设置请求的headers
	 *
	 * @param httpRequest 请求对象
	 * @param headersStr  JSON格式的headers参数
	 */
	private static void setHeaders(HttpRequestBase httpRequest, String headersStr) {
		// 当有headers参数的时候才设置请求头
		if (headersStr != null && !"".equals(headersStr)) {
			// headersStr must be JSON object text, or a JSONException is thrown before anything is
			// sent; e.g. {"X-Id": 5} sets "X-Id: 5", and setHeader replaces any earlier header
			// with the same name.
			JSONObject headers = new JSONObject(headersStr);
			Iterator<String> keys = headers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String val = String.valueOf(headers.get(key));
				httpRequest.setHeader(key, val);
			}
		}
	}


	/**
	 *  发送请求
	 *
	 * @param path    请求接口的url
	 * @param value   请求的body参数
	 *
	 * @param headersStr 请求的headers参数
	 * @return 请求返回的内容
	 * @throws IOException            连接接口异常时抛出IOException
	 */
	public static String request(String path,String value,
								 String headersStr,HttpRequestBase httpRequest) throws IOException {
		// Uses the shared pooled client.
		return  request( path, value,headersStr, httpRequest,getHttpClient());
	}
	/**
	 * 获取文件元数据
	 */
	public static HttpEntity requestMetaData(String path,String value,
								 String headersStr,HttpRequestBase httpRequest) throws IOException {
		return  requestMetaData( path, value,headersStr, httpRequest,getHttpClient());
	}
	/**
	 *  使用指定的客户端发送请求
	 *
	 * @param path    请求接口的url
	 * @param value   请求的body参数
	 *
	 * @param headersStr 请求的headers参数
	 * @return 请求返回的内容
	 * @throws IOException            连接接口异常时抛出IOException
	 */
	public static String request(String path,String value,
								 String headersStr,HttpRequestBase httpRequest,CloseableHttpClient client) throws IOException {
		// Config, body, headers and URI are all written onto the caller's object, so reusing one
		// object keeps headers set by earlier calls that this call does not overwrite.
		setRequestConfig(httpRequest);
		//只有可携带body的请求方式才设置body
		if(httpRequest instanceof HttpEntityEnclosingRequestBase){
			setPostParams((HttpEntityEnclosingRequestBase)httpRequest, value);
		}
		setHeaders(httpRequest, headersStr);
		// A malformed path makes URI.create throw IllegalArgumentException.
		URI uri = URI.create(path);
		httpRequest.setURI(uri);
		HttpClientContext context = HttpClientContext.create();
		CloseableHttpResponse response = null;
		try {
			long begin = System.currentTimeMillis();
			response = client.execute(httpRequest, context);
			long end = System.currentTimeMillis();
			long time = end-begin;
			String text="请求接口耗时："+time+"ms";
			// Calls taking 500 ms or more are logged at warn level, faster ones at info.
			if(time>=500) {
				logger.warn(text);
			}else {
				logger.info(text);
			}
			// Only the first digit is tested, so 200 to 299 count as success; e.g. 404 gives
			// "404", which goes to the error branch.
			String code = String.valueOf(response.getStatusLine().getStatusCode());
			if (!code.startsWith("2")) {
				String data = response.getStatusLine().getReasonPhrase();
				HttpEntity entity = response.getEntity();
				String errorEntity;
				if(entity != null){
					errorEntity = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				} else {
					errorEntity = "";
				}
				// The error is returned rather than thrown, so callers must inspect the text to
				// tell it apart from a normal body.
				return "{status: "+ code+", data: '"+data+"', errorEntity: '"+errorEntity+"'}";
			} else {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					return EntityUtils.toString(entity, StandardCharsets.UTF_8);
				} else {
					// A 2xx reply without an entity, such as 204, yields null.
					return null;
				}
			}

		} finally {
			if (response != null) {
				// Closing the response releases the connection; the body has already been read
				// into the string.
				response.close();
			}
		}
	}

	/**
	 * Builds the request like request, but returns the response entity and throws on a non-2xx
	 * status.
	 */
	public static HttpEntity requestMetaData(String path, String value, String headersStr, HttpRequestBase httpRequest, CloseableHttpClient client) throws IOException {
		setRequestConfig(httpRequest);
		//只有可携带body的请求方式才设置body
		if(httpRequest instanceof HttpEntityEnclosingRequestBase){
			setPostParams((HttpEntityEnclosingRequestBase)httpRequest, value);
		}
		setHeaders(httpRequest, headersStr);
		URI uri = URI.create(path);
		httpRequest.setURI(uri);
		HttpClientContext context = HttpClientContext.create();
		CloseableHttpResponse response = null;
		try {
			long begin = System.currentTimeMillis();
			response = client.execute(httpRequest, context);
			long end = System.currentTimeMillis();
			long time = end-begin;
			String text="请求接口耗时："+time+"ms";
			if(time>=500) {
				logger.warn(text);
			}else {
				logger.info(text);
			}
			String code = String.valueOf(response.getStatusLine().getStatusCode());
			if (!code.startsWith("2")) {
				String data = response.getStatusLine().getReasonPhrase();
				HttpEntity entity = response.getEntity();
				String errorEntity;
				if(entity != null){
					errorEntity = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				} else {
					errorEntity = "";
				}
				// Unchecked, so it is not covered by the declared IOException.
				throw new RuntimeException("获取文件失败：{status: "+ code+", data: '"+data+"', errorEntity: '"+errorEntity+"'}");
			} else {
				// 先读入内存，关闭响应后内容仍可读
				HttpEntity entity = response.getEntity();
				// Buffering holds the whole body in memory before the finally block closes the
				// response.
				return entity == null ? null : new BufferedHttpEntity(entity);
			}

		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * 关闭连接池
	 */
	public static void closeConnectionPool(CloseableHttpClient httpClient, PoolingHttpClientConnectionManager connManager) {
		// If closing the client throws, the manager is not closed and the exception is only
		// printed.
		try {
			httpClient.close();
			connManager.close();
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Sets no headers: the JSON object becomes name-value pairs encoded as an
	 * application/x-www-form-urlencoded UTF-8 body, and the body is returned whatever the status,
	 * or null when there is no entity.
	 */
	public static String requestFormUrlEncoded(String path, JSONObject value, HttpEntityEnclosingRequestBase httpRequest, CloseableHttpClient client) throws IOException {
		setRequestConfig(httpRequest);
		URI uri = URI.create(path);
		httpRequest.setURI(uri);
		httpRequest.setEntity(new UrlEncodedFormEntity(paramsConverter(value), StandardCharsets.UTF_8));
		CloseableHttpResponse response = null;
		String result = null;
		try {
			long begin = System.currentTimeMillis();
			response = client.execute(httpRequest, HttpClientContext.create());
			long end = System.currentTimeMillis();
			long time = end-begin;
			String text="请求接口耗时："+time+"ms";
			if(time>=500) {
				logger.warn(text);
			}else {
				logger.info(text);
			}
			if (response.getEntity() != null) {
				result = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
		} finally{
			if (response != null) {
				response.close();
			}
		}

		return result;
	}

	public static String requestFormUrlEncoded(String path, Map<String, String> params, HttpEntityEnclosingRequestBase httpRequest, CloseableHttpClient client) throws IOException {
		// The map is wrapped in a JSONObject, then turned back into pairs by paramsConverter.
		return requestFormUrlEncoded(path, new JSONObject(params), httpRequest, client);
	}

	private static List<NameValuePair> paramsConverter(JSONObject params){
		List<NameValuePair> nvps = new LinkedList<>();
		Set<String> paramsSet = params.keySet();
		for (String key :paramsSet
		) {
			// Values go through String.valueOf, so a nested object is sent as its JSON text; pair
			// order follows the JSONObject key set's iteration order.
			nvps.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
		}
		return nvps;
	}

}
