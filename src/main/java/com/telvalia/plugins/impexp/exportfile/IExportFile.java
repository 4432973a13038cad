package com.telvalia.plugins.impexp.exportfile;

import org.hibernate.Session;
import org.json.JSONArray;

/**
 * 导出接口
 */
public interface IExportFile {

	// 按导出条件及导出配置文件导出
	JSONArray export(String condition, String configName) throws Exception;

	// 使用调用方传入的session导出
	JSONArray export(String condition, String configName, Session session) throws Exception;

	// 导出进度
	double getExportspeed();
}
