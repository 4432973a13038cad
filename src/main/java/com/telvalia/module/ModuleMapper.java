/*
 * Parses module.json on every call and returns its top-level object as a map from module name to
 * attribute map.
 */
package com.telvalia.module;

import com.telvalia.util.ResourceHelper;

import java.util.Map;

import org.json.JSONObject;

/**
 * 模块清单，来自 module.json：{"模块名": {属性}}
 */
public class ModuleMapper {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, Map<String, String>> getMap() {
		return (Map) new JSONObject(ResourceHelper.getString("module.json")).toMap();
	}
}
