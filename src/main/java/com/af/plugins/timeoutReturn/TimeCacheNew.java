/*
 * Caches JSON objects as text through the RedisUtil singleton, with the same key and value checks
 * as TimeCache but no delete operation. A timeout of zero or less is replaced by 1800 before
 * storing.
 */
package com.af.plugins.timeoutReturn;

import com.telvalia.redis.RedisUtil;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class TimeCacheNew {
	/**
	 * Taken from RedisUtil.getInstance() when the component is built, not injected by Spring.
	 */
	private RedisUtil redisUtil = RedisUtil.getInstance();

	public void setCahce(String key, JSONObject value, int timeout) throws Exception {
		if(key == null || "".equals(key) || value == null )
			throw new Exception("key或value传参为null无法进行缓存");
		if(timeout <= 0) {
			// E.g. a timeout of 0 or -5 is stored as 1800.
			timeout = 1800;
			redisUtil.set(key, value.toString(),timeout);
		}
		else
			redisUtil.set(key, value.toString(), timeout);
	}

	public void setCahce(String key, JSONObject value) throws Exception {
		if(key == null || "".equals(key) || value == null )
			throw new Exception("key或value传参为null无法进行缓存");
		// With no timeout given, expiry is whatever RedisUtil.set applies by default.
		redisUtil.set(key, value.toString());
	}
	
	public JSONObject getCache(String key) throws Exception {
		if(key == null || "".equals(key))
			throw new Exception("key或value传参为null无法进行缓存");
		String value = redisUtil.get(key);
		// Text that is not a JSON object makes parsing throw JSONException.
		return new JSONObject(value);
	}
}
