/*
 * Runs both export beans end to end through the full Spring context and reads back the written
 * xlsx files to check cell values. Each case builds its condition with condition(), and the uuid
 * it passes also keys the TimeCache entry, so the cases do not overwrite each other's results. The
 * cases cover named sql and path queries, a classpath template, an external Hibernate session,
 * paging in exportFilePlus, progress reporting, request lookup and rejected input.
 */
package com.telvalia.plugins.impexp.exportfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.plugins.timeoutReturn.TimeCache;
import com.telvalia.Application;
import com.telvalia.util.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 测试模块 demo：sql/rows.sql 与 path/rows.path 按 {count} 生成行，impexp/exp/tpl 使用模板 tpl.xlsx
 */
class ExportFileTest {
	static AnnotationConfigApplicationContext context;
	static IExportFile exportFile;
	static IExportFile exportFilePlus;
	static TimeCache timeCache;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Application.class);
		exportFile = context.getBean("exportFile", IExportFile.class);
		exportFilePlus = context.getBean("exportFilePlus", IExportFile.class);
		timeCache = context.getBean(TimeCache.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	// 导出 rows.sql 的前 count 行，文件名同 uuid
	static JSONObject condition(String uuid, int count) {
		// Fields are column:header pairs written in the listed order, so amount lands in column 1;
		// data becomes the sql parameters, filling {count}.
		return new JSONObject().put("uuid", uuid).put("templateName", uuid).put("sqlName", "rows")
				.put("data", new JSONObject().put("count", count))
				.put("field", new JSONArray().put("id:编号").put("amount:金额").put("name:名称"));
	}

	static Sheet firstSheet(JSONArray result) throws Exception {
		try (FileInputStream in = new FileInputStream(result.getJSONObject(0).getString("filename"))) {
			return WorkbookFactory.create(in).getSheetAt(0);
		}
	}

	static Object cell(Sheet sheet, int row, int col) {
		Cell cell = sheet.getRow(row).getCell(col);
		// Numeric cells come back as Double and all others as text, so a blank cell reads as an
		// empty string.
		return cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue() : cell.getStringCellValue();
	}

	@Test
	void exportsSqlWithProgress() throws Exception {
		// Expected layout: header row 0, field titles row 1, data rows 2 to 4, sum row 5, and the
		// total line in row 6, where the total's keys 0 and 1 act as column indexes.
		JSONObject condition = condition("sql-export", 3).put("sumName", new JSONArray().put("amount"))
				.put("header", new JSONArray().put(new JSONArray().put("演示导出")))
				.put("total", new JSONArray().put(new JSONObject().put("1", "共3行").put("0", "合计")));
		JSONArray result = exportFile.export(condition.toString(), null);
		assertTrue(result.getJSONObject(0).getString("filename").endsWith("/target/excel/sql-export.xlsx"));
		Sheet sheet = firstSheet(result);
		assertEquals("演示导出", cell(sheet, 0, 0));
		assertEquals("金额", cell(sheet, 1, 1));
		assertEquals(20.0, cell(sheet, 3, 1));
		assertEquals("", cell(sheet, 3, 2));
		// 第3行金额为空，按0合计
		assertEquals(30.0, cell(sheet, 5, 1));
		assertEquals("共3行", cell(sheet, 6, 1));

		JSONObject cache = timeCache.getCache("sql-export");
		// After a finished export, the cache entry under the uuid holds percent 100 and the same
		// file list that export returned.
		assertEquals(100, cache.getInt("percent"));
		assertEquals(result.toString(), cache.getJSONArray("fileName").toString());
	}

	@Test
	void exportsPath() throws Exception {
		JSONObject condition = condition("path-export", 2).put("field", new JSONArray().put("id:编号").put("name:名称"));
		condition.remove("sqlName");
		// Without sqlName, the pathName query is used; with no header rows, the titles sit in row
		// 0 and the second data row is row 2.
		Sheet sheet = firstSheet(exportFile.export(condition.put("pathName", "rows").toString(), null));
		assertEquals("名称", cell(sheet, 0, 1));
		assertEquals("p2", cell(sheet, 2, 1));
	}

	@Test
	void exportsIntoTemplate() throws Exception {
		// 在类路径的 excel/ 下生成模板
		File template = new File(new File(ResourceHelper.class.getClassLoader().getResource("module.json").toURI())
				.getParentFile(), "excel/tpl.xlsx");
		template.getParentFile().mkdirs();
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(template)) {
			book.createSheet().createRow(0).createCell(0).setCellValue("模板标题");
			book.write(out);
		}
		JSONArray result = exportFile.export(condition("tpl-export", 2).toString(), "tpl");
		// With a config name, the output is tpl.xlsx rather than tpl-export.xlsx.
		assertTrue(result.getJSONObject(0).getString("filename").endsWith("/target/excel/tpl.xlsx"));
		Sheet sheet = firstSheet(result);
		// The template's own row 0 survives, and the exported rows are written after it.
		assertEquals("模板标题", cell(sheet, 0, 0));
		assertEquals(20.0, cell(sheet, 2, 1));
	}

	@Test
	void exportsThroughSession() throws Exception {
		JSONObject jdbc = new JSONObject(ResourceHelper.getString("config.json")).getJSONObject("jdbc");
		// Builds a SessionFactory from the same jdbc settings, so the session path queries the
		// same database as the DataSource.
		try (SessionFactory factory = new Configuration().setProperty("hibernate.connection.url", jdbc.getString("url"))
				.setProperty("hibernate.connection.username", jdbc.getString("user"))
				.setProperty("hibernate.connection.password", jdbc.getString("password")).buildSessionFactory();
				Session session = factory.openSession()) {
			JSONObject condition = condition("session-export", 3).put("sumName", new JSONArray().put("amount"));
			Sheet sheet = firstSheet(exportFile.export(condition.toString(), null, session));
			assertEquals("编号", cell(sheet, 0, 0));
			assertEquals("n1", cell(sheet, 1, 2));
			// There are no header rows here, so the titles are row 0, the data rows are 1 to 3 and
			// the sum row is 4.
			assertEquals(30.0, cell(sheet, 4, 1));
		}
	}

	@Test
	void exportsPlusByPages() throws Exception {
		Sheet sheet = firstSheet(exportFilePlus.export(condition("plus-export", 150).toString(), null));
		// 150 data rows below the title row make the last row index 150.
		assertEquals(150, sheet.getLastRowNum());
		assertEquals(1500.0, cell(sheet, 150, 1));
		assertEquals(1.0, exportFilePlus.getExportspeed());
		// An empty condition yields an empty array rather than an exception.
		assertEquals("[]", exportFilePlus.export("", null).toString());
		exportFilePlus.export(condition("plus-empty", 0).toString(), null);
		// With zero rows, the progress still ends at 1.0.
		assertEquals(1.0, exportFilePlus.getExportspeed());

		// 超过1000行按每1000行一批分页，合计行只在最后一页末尾，为全部行的总计
		JSONObject condition = condition("plus-sum", 1150).put("sumName", new JSONArray().put("amount"));
		JSONArray result = exportFilePlus.export(condition.toString(), null);
		try (FileInputStream in = new FileInputStream(result.getJSONObject(0).getString("filename"))) {
			Workbook book = WorkbookFactory.create(in);
			assertEquals(1000, book.getSheetAt(0).getLastRowNum());
			assertEquals(151, book.getSheetAt(1).getLastRowNum());
			// Sheet 0 holds the titles plus 1000 rows; sheet 1 holds the titles plus 150 rows and
			// the sum at row 151. The expected sum, 10 × (1 + … + 1150) − 30, matches amounts of
			// ten times the row position with the third one blank.
			assertEquals(5 * 1150 * 1151 - 30.0, cell(book.getSheetAt(1), 151, 1));
		}
	}

	@Test
	void exportsPlusPath() throws Exception {
		JSONObject condition = condition("plus-path-export", 2).put("field", new JSONArray().put("name:名称"));
		condition.remove("sqlName");
		Sheet sheet = firstSheet(exportFilePlus.export(condition.put("pathName", "rows").toString(), null));
		assertEquals("p1", cell(sheet, 1, 0));
	}

	@Test
	void givesCurrentRequest() {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		// Binds a proxy request, whose methods all return null, to the current thread; finally
		// resets it so later tests see no request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertSame(request, ExportFile.getRequest());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	void refusesBadInput() throws Exception {
		// 字段不是查询列：错误记入缓存
		JSONObject badField = condition("bad-field", 1).put("field", new JSONArray().put("nosuch:无"));
		exportFile.export(badField.toString(), null);
		// An unknown field does not make exportFile throw; the failure is recorded under error in
		// the uuid's cache entry.
		assertTrue(timeCache.getCache("bad-field").has("error"));
		// 模板名越出 excel/ 目录
		String climbing = condition("climb", 1).put("templateName", "../x").toString();
		assertThrows(IllegalArgumentException.class, () -> exportFile.export(climbing, null));
		assertThrows(IllegalArgumentException.class, () -> exportFilePlus.export(climbing, null));
		// 字段缺少表头名：path导出报错，不返回文件名
		JSONObject unlabeled = condition("unlabeled", 1).put("pathName", "rows").put("field", new JSONArray().put("name"));
		unlabeled.remove("sqlName");
		assertThrows(RuntimeException.class, () -> exportFile.export(unlabeled.toString(), null));
		assertThrows(RuntimeException.class, () -> exportFilePlus.export(unlabeled.toString(), null));
		// 未知的sql名
		String unknown = condition("unknown", 1).put("sqlName", "nosuch").toString();
		// SqlServer.load throws when no module has sql/nosuch.sql.
		assertThrows(RuntimeException.class, () -> exportFile.export(unknown, null));
	}
}
