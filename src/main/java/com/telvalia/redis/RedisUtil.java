/*
 * Wraps a Jedis pool built from the redis host and port in config.json, created lazily once
 * through the synchronized getInstance. Each operation borrows a connection, and
 * try-with-resources returns it to the pool even when the command throws.
 */
package com.telvalia.redis;

import com.telvalia.util.ResourceHelper;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis 操作，连接 config.json 中 redis 配置的服务
 */
public class RedisUtil {
	private static RedisUtil instance;
	private final JedisPool pool;

	private RedisUtil() {
		JSONObject redis = new JSONObject(ResourceHelper.getString("config.json")).getJSONObject("redis");
		pool = new JedisPool(redis.getString("host"), redis.getInt("port"));
	}

	public static synchronized RedisUtil getInstance() {
		if (instance == null) {
			instance = new RedisUtil();
		}
		return instance;
	}

	// 存值，seconds秒后过期
	public void set(String key, String value, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			// SETEX needs a positive expiry; RedisCacheTools sends zero or less to the
			// two-argument set instead.
			jedis.setex(key, seconds, value);
		}
	}

	// 存值，不过期
	public void set(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}

	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	// 删除并返回原值
	public String del(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.getDel(key);
		}
	}
}
