/*
 * Spring bean that passes cache writes, reads and deletes on to the shared RedisUtil singleton.
 */
package com.af.plugins.timeoutReturn;

import com.telvalia.redis.RedisUtil;

import org.springframework.stereotype.Component;

/**
 * 基于 RedisUtil 的缓存操作
 */
@Component
public class RedisCacheTools {
	private RedisUtil redisUtil = RedisUtil.getInstance();

	// seconds 小于等于0时不过期
	public void setValue(String key, String value, int seconds) {
		// Redis rejects a non-positive expiry for SETEX, so zero or less goes to a plain set that
		// never expires.
		if (seconds <= 0) {
			redisUtil.set(key, value);
		} else {
			redisUtil.set(key, value, seconds);
		}
	}

	public void setValue(String key, String value) {
		redisUtil.set(key, value);
	}

	public String getValue(String key) {
		return redisUtil.get(key);
	}

	// 删除键，返回原值
	public String removeKey(String key) {
		return redisUtil.del(key);
	}
}
