/*
 * Runs a named path query: the data object of the condition JSON fills the placeholders of
 * path/<name>.path through SqlServer.load, and every row is returned.
 */
package com.telvalia.path;

import com.telvalia.sql.SqlServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 命名路径查询：各模块下的 path/<名称>.path，写法与填参同sql文件
 */
@Component
public class PathServer {

	@Autowired
	private SqlServer sqlServer;

	/**
	 * 返回所有行，body 为导出条件，其 data 为参数
	 */
	public JSONArray query(String name, String body) {
		JSONObject data = new JSONObject(body).getJSONObject("data");
		return sqlServer.run(SqlServer.load("path", name + ".path", data.toMap()));
	}
}
