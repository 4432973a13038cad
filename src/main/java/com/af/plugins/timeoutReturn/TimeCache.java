/*
 * Stores, reads and deletes JSON objects in Redis through the injected RedisCacheTools, turning
 * them into JSON text for storage and parsing them back on read. A null or empty key, or a null
 * value on store, is rejected with a checked Exception before Redis is touched.
 */
package com.af.plugins.timeoutReturn;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeCache {

	@Autowired
	private RedisCacheTools redisCacheTools;

	public void setCahce(String key, JSONObject value,int timeout) throws Exception {
		if(key == null || "".equals(key) || value == null )
			throw new Exception("key或value传参为null无法进行缓存");
		// Both branches make the same call, so timeout is passed to setValue unchanged whatever
		// its sign.
		if(timeout <= 0)
			redisCacheTools.setValue(key, value.toString(),timeout);
		else
			redisCacheTools.setValue(key, value.toString(), timeout);
	}

	public void setCahce(String key, JSONObject value) throws Exception {
		if(key == null || "".equals(key) || value == null )
			throw new Exception("key或value传参为null无法进行缓存");
		redisCacheTools.setValue(key, value.toString());
	}
	
	public JSONObject getCache(String key) throws Exception {
		if(key == null || "".equals(key))
			throw new Exception("key或value传参为null无法进行缓存");
		String value = redisCacheTools.getValue(key);
		// The stored text is parsed again, so text that is not a JSON object makes the JSONObject
		// constructor throw JSONException.
		return new JSONObject(value);
	}
	
	public String delCache(String key) throws Exception {
		if(key == null || "".equals(key))
			throw new Exception("key或value传参为null无法进行缓存");
		// Returns whatever removeKey reports.
		return redisCacheTools.removeKey(key);
	}
}
