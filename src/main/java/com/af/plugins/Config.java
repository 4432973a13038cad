/*
 * Serves HTTP connection pool settings from config.json; each getter returns one integer key of
 * JSON that is parsed once.
 */
package com.af.plugins;

import com.telvalia.util.ResourceHelper;

import org.json.JSONObject;

/**
 * http连接池配置，来自 config.json
 */
public class Config {
	/**
	 * A missing config.json makes the class fail to load, and a missing or non-numeric key throws
	 * JSONException from its getter.
	 */
	private static final JSONObject config = new JSONObject(ResourceHelper.getString("config.json"));

	// 连接建立超时时间，毫秒
	public static int getConnectTimeout() {
		return config.getInt("connectTimeout");
	}

	// 服务器响应超时时间，毫秒
	public static int getSocketTimeout() {
		return config.getInt("socketTimeout");
	}

	// 连接池总连接数
	public static int getHttpMaxPoolSize() {
		return config.getInt("httpMaxPoolSize");
	}

	// 空闲连接回收时间，毫秒
	public static int getHttpIdelTimeout() {
		return config.getInt("httpIdelTimeout");
	}
}
