/*
 * Tests the TimeCache and TimeCacheNew beans from the full application context against a Redis
 * server expected on localhost:6379, checking stored values and their expiry through a separate
 * Jedis connection.
 */
package com.af.plugins.timeoutReturn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvalia.Application;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

class TimeCacheTest {
	static AnnotationConfigApplicationContext context;
	static Jedis jedis;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Application.class);
		jedis = new Jedis("localhost", 6379);
	}

	@AfterAll
	static void stop() {
		jedis.close();
		context.close();
	}

	@Test
	void timeCacheSetsGetsAndDeletes() throws Exception {
		TimeCache timeCache = context.getBean(TimeCache.class);
		timeCache.setCahce("tc-plain", new JSONObject().put("v", 1));
		timeCache.setCahce("tc-zero", new JSONObject().put("v", 2), 0);
		timeCache.setCahce("tc-timed", new JSONObject().put("v", 3), 60);
		assertEquals(1, timeCache.getCache("tc-plain").getInt("v"));
		// 超时小于等于0时不过期
		assertEquals(-1, jedis.ttl("tc-plain"));
		assertEquals(-1, jedis.ttl("tc-zero"));
		// A 60-second timeout gives a TTL above 0 and at most 60, which allows for time passing
		// between the calls.
		assertTrue(jedis.ttl("tc-timed") > 0 && jedis.ttl("tc-timed") <= 60);
		// delCache returns the stored JSON text, and the key is gone afterwards.
		assertEquals("{\"v\":3}", timeCache.delCache("tc-timed"));
		assertNull(jedis.get("tc-timed"));
	}

	@Test
	void timeCacheNewDefaultsTimeout() throws Exception {
		TimeCacheNew timeCacheNew = context.getBean(TimeCacheNew.class);
		timeCacheNew.setCahce("tcn", new JSONObject().put("v", 4), 0);
		assertEquals(4, timeCacheNew.getCache("tcn").getInt("v"));
		// Here a timeout of 0 is expected to become 1800 seconds, unlike TimeCache; the lower
		// bound of 1790 allows for delay.
		assertTrue(jedis.ttl("tcn") > 1790 && jedis.ttl("tcn") <= 1800);
	}
}
