/*
 * Turns query results into a JSON array of row objects, either from a Hibernate session's own
 * connection or, used as a ResultSetExtractor, from JdbcTemplate.
 */
package com.telvalia.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * sql 执行辅助
 */
public class SqlHelper {

	// 数据源方言：这里的数据库按原样执行sql
	public static final Dialect DATA_SOURCE_DIALECT = sql -> sql;

	public interface Dialect {
		// 转为数据源执行的sql
		String getSql(String sql);
	}

	/**
	 * 通过session自身的连接执行查询
	 */
	public static JSONArray query(Session session, String sql) {
		// doReturningWork lends the session's connection; only the statement and the result set
		// are closed here, and the connection stays with the session.
		return session.doReturningWork(connection -> {
			try (Statement statement = connection.createStatement();
					ResultSet rs = statement.executeQuery(sql)) {
				return toJson(rs);
			}
		});
	}

	/**
	 * 结果集转为JSON数组，以列标签为键，空值存为 JSONObject.NULL
	 */
	public static JSONArray toJson(ResultSet rs) throws SQLException {
		JSONArray rows = new JSONArray();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			JSONObject row = new JSONObject();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object value = rs.getObject(i);
				// The NULL sentinel keeps the key present, because org.json drops a key that is
				// put with null; when two columns share a label, the later column wins.
				row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
			}
			rows.put(row);
		}
		return rows;
	}
}
