/*
 * Builds SQL text from named files in the modules and runs it on the injected DataSource. call and
 * load turn a name plus parameters into SQL; query wraps that SQL for paging, queryTotal counts
 * its rows, and run maps every row to JSON through SqlHelper.toJson. Each method that takes a body
 * reads its parameters from the data object of that JSON and throws if data is absent.
 */
package com.telvalia.sql;

import com.telvalia.module.ModuleMapper;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SqlHelper;

import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 命名sql：各模块下的 sql/<名称>.sql，{参数名} 处替换为参数值
 */
@Component
public class SqlServer {

	@Autowired
	private DataSource dataSource;

	public String call(String name, Map<String, Object> params) {
		return load("sql", name + ".sql", params);
	}

	public String call(String name, JSONObject params) {
		return call(name, params.toMap());
	}

	/**
	 * 分页查询，页号从1开始，body 为导出条件，其 data 为sql参数
	 */
	public JSONArray query(String name, int pageNo, int pageSize, String body) {
		String sql = call(name, new JSONObject(body).getJSONObject("data"));
		// Paging by offset: pageNo 3 with pageSize 50 gives limit 50 offset 100, and pageNo 1
		// gives offset 0.
		return run("select * from (" + sql + ") t limit " + pageSize + " offset " + (pageNo - 1) * pageSize);
	}

	/**
	 * 查询全部行，调用方 pageSize 传-1
	 */
	public JSONArray query(String name, String body, int pageSize) {
		// pageSize is not read; the whole result is returned.
		return run(call(name, new JSONObject(body).getJSONObject("data")));
	}

	/**
	 * 查询总行数，返回 {n: 行数}
	 */
	public JSONObject queryTotal(String name, String body) {
		String sql = call(name, new JSONObject(body).getJSONObject("data"));
		Integer n = new JdbcTemplate(dataSource).queryForObject("select count(*) from (" + sql + ") t", Integer.class);
		return new JSONObject().put("n", n);
	}

	/**
	 * 在数据源上执行sql，返回所有行
	 */
	public JSONArray run(String sql) {
		return new JdbcTemplate(dataSource).query(sql, SqlHelper::toJson);
	}

	/**
	 * 从第一个含有该文件的模块读取 <模块>/<目录>/<文件>，并以参数值替换 {参数名}
	 */
	public static String load(String folder, String file, Map<String, Object> params) {
		for (String module : ModuleMapper.getMap().keySet()) {
			String sql;
			try {
				sql = ResourceHelper.getString(module + "/" + folder + "/" + file);
			} catch (RuntimeException e) {
				// 当前模块下没有该文件，继续查找下一个模块
				continue;
			}
			// Plain text replacement: {count} with value 3 becomes 3, a null value becomes the
			// text null, and a placeholder with no matching parameter stays as written.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				sql = sql.replace("{" + param.getKey() + "}", String.valueOf(param.getValue()));
			}
			return sql;
		}
		throw new RuntimeException("未找到：" + folder + "/" + file);
	}
}
