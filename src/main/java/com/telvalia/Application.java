/*
 * Configures a Spring context that scans both plugin packages and supplies a JDBC DataSource, then
 * runs one export from the command line. main looks up the IExportFile bean named by the first
 * argument and reads the condition JSON as UTF-8 from the file named by the second. It passes the
 * optional third argument as the export config name (null when absent) and prints the returned
 * array.
 */
package com.telvalia;

import com.telvalia.plugins.impexp.exportfile.IExportFile;
import com.telvalia.util.ResourceHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 启动类：Spring 配置，并按参数执行一次导出
 * 参数：导出bean名(exportFile/exportFilePlus) 条件JSON文件 [导出配置名]
 */
@Configuration
@ComponentScan({ "com.af.plugins", "com.telvalia" })
public class Application {

	// 数据源，取 config.json 的 jdbc 配置
	@Bean
	public DataSource dataSource() {
		// Reads the jdbc object of config.json on each call; DriverManagerDataSource opens a new
		// connection for every request, with no pooling.
		JSONObject jdbc = new JSONObject(ResourceHelper.getString("config.json")).getJSONObject("jdbc");
		return new DriverManagerDataSource(jdbc.getString("url"), jdbc.getString("user"), jdbc.getString("password"));
	}

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
			IExportFile exportFile = context.getBean(args[0], IExportFile.class);
			String condition = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
			System.out.println(exportFile.export(condition, args.length > 2 ? args[2] : null));
		}
	}
}
