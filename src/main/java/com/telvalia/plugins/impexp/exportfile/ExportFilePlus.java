/*
 * Builds .xlsx exports from a JSON condition string and reports progress while doing so. export
 * parses the condition and resolves a file under the web root's excel folder. It then either pages
 * rows from SqlServer in batches of 1000 (ten 100-row pages), or fetches one JSON array from
 * PathServer and resolves a dotted path for each column. Each SQL batch goes through the
 * JSON-array exportWithHeader, which splits rows into 1000-row sheets, carries column totals
 * across batches in a shared array, and saves the book only on the last batch. The exportspeed
 * field is instance state updated per page and read through getExportspeed.
 */
package com.telvalia.plugins.impexp.exportfile;

import com.telvalia.path.PathServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExcelUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ExportFilePlus implements IExportFile {
	private JSONObject map = null;
	/**
	 * Progress fraction, kept to two decimals; only the SQL path resets it, so a pathName export
	 * leaves the previous value in place.
	 */
	private double exportspeed = 0;
	/**
	 * Each writer's row counter starts at 1 and a sheet is flushed when it reaches this value,
	 * which is why it is one above the rows per sheet.
	 */
	private static final int MAX_ROWS_PER_SHEET = 1001;// 每个sheet页最多写入1000条数据
	private static final int MAX_SELECT_LEN = 101;
	private final static String defaultCondition = "{orderitem: 'id',condition: '1=1'}";
	static Logger log = Logger.getLogger(ExportFilePlus.class);

	@Autowired
	private DataSource dataSource;
	@Autowired
	private PathServer pathServer;

	@Autowired
	private SqlServer sqlServer;

	@Override
	public JSONArray export(String condition, String configName) throws Exception {
		// A null or empty condition returns an empty array and creates no file.
		if (condition != null && !"".equals(condition)) {
			return noTemplate(condition);
		}
		return new JSONArray();
	}

	@Override
	public JSONArray export(String condition, String configName, Session session) throws Exception {
		return null;
	}

	// 不使用Excel模板
	private JSONArray noTemplate(String condition) throws Exception {
		JSONArray result = new JSONArray();
		JSONObject json = new JSONObject();
		long tick = System.currentTimeMillis();
		// templateName is required (getString throws if it is missing) and gets ".xlsx" appended,
		// so the name passed to getFilePath is never null and its UUID fallback is not reached
		// from here.
		String filepath = getFilePath(new JSONObject(condition).getString("templateName") + ".xlsx");
		json.put("filename", filepath);
		result.put(json);

		// sqlName wins over pathName; if neither key is present no export runs, but the file name
		// is still returned.
		if (new JSONObject(condition).has("sqlName")) {
			export(new JSONObject(condition).getString("sqlName"), condition, null, filepath);
		} else if (new JSONObject(condition).has("pathName")) {
			exportpath(new JSONObject(condition).getString("pathName"), condition, null, filepath);
		}
		tick = System.currentTimeMillis() - tick;
		System.out.println("进行Excel导出耗时：" + tick / 1000.0 + "秒");
		System.out.println("文件名：" + result);
		return result;
	}

	private String getFilePath(String name) {
		String excelFileName = name == null ? (UUID.randomUUID() + ".xlsx") : name;
		// The web root is everything before "WEB-INF" in the resource path of config.json, so
		// files land in an excel folder beside WEB-INF.
		String path = ExcelUtil.class.getClassLoader().getResource("config.json").getPath();
		String rootPath = path.split("WEB-INF")[0];
		File baseDir = new File(rootPath + "excel");
		try {
			// Canonical paths resolve ".." and links, so a name such as "../x.xlsx" fails the
			// prefix check and raises IllegalArgumentException; the separator in the prefix also
			// rejects a sibling folder such as "excel2".
			String basePath = baseDir.getCanonicalPath();
			String targetPath = new File(baseDir, excelFileName).getCanonicalPath();
			if (!targetPath.startsWith(basePath + File.separator)) {
				throw new IllegalArgumentException("Invalid file name: " + excelFileName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file name: " + excelFileName, e);
		}
		// The returned path is built from the plain pieces; the canonical check above only decides
		// whether it is allowed.
		return rootPath + "excel/" + excelFileName;
	}

	private void export(String name, String body, String templateName, String filePath) throws Exception {
		if (templateName != null) {
			log.warn("暂时不支持模板导出");
		} else {
			// --设置导出进度为0
			exportspeed = 0;
			BigDecimal bg = null;
			JSONArray rs = null;
			String[][] footer = null;
			ExcelUtil eu = new ExcelUtil();
			eu.createBook(null, filePath);
			JSONObject joParam = new JSONObject(body);
			if (joParam.has("total")) {
				footer = getFooter(joParam.getJSONArray("total"));
			}
			// 各批共用的合计
			Object[] sum = new BigDecimal[joParam.getJSONArray("field").length()];
			// The total row count must come back under "n" as an Integer, because the cast unboxes
			// it and fails for other numeric types.
			JSONObject exportlen = sqlServer.queryTotal(name, body);
			int datalen = (int) exportlen.get("n");
			// alllen keeps the full count for progress, while datalen is later cut down to the
			// remainder.
			int alllen = datalen;
			System.out.println("本次导出数量" + datalen);
			JSONArray exportdata = new JSONArray();
			// The batch loop runs only when the count exceeds 1000 and is not a multiple of 1000;
			// an exact multiple such as 2000 falls to the next branch and reads all 20 pages into
			// one array before writing.
			if (datalen > 1000 && datalen % 1000 > 0) {
				// 每1000条为一批，按每页100条分10页查询
				for (int i = 0; i < datalen / 1000; i++) {
					for (int j = 0; j < 10; j++) {
						int sqlpage = 0;
						if (i == 0) {
							sqlpage = j + 1;
						} else {
							// Pages are 1-based and continuous: batch i reads pages 10i+1 to
							// 10i+10, so the i==0 case gives the same numbers as this formula.
							sqlpage = 10 * i + (j + 1);
						}
						rs = sqlServer.query(name, sqlpage, 100, body);
						exportdata = concatJsonArray(exportdata, rs);
						// Progress adds this page's share of the total and rounds to two places
						// each time; with 2350 rows, a full page adds 100/2350≈0.0426, stored as
						// 0.04 after the first page.
						bg = new BigDecimal(rs.length() / (alllen * 1.0) + exportspeed);
						exportspeed = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					}
					// Each full batch is written as its own sheet with isexport false, so the book
					// stays open and no total row is added yet.
					exportWithHeader(eu, joParam, exportdata, footer, false, sum);
					exportdata = new JSONArray();
				}
				// Example with 2350 rows: two batches cover pages 1–20, so donePages is 20. The
				// remainder of 350 needs four pages, 21 to 24, and the last of them triggers the
				// final write with totals and save.
				int donePages = (datalen / 1000) * 10;
				datalen = datalen - (datalen / 1000) * 1000;
				exportdata = new JSONArray();
				if (datalen > 100) {
					int restPages = 0;
					// Ceiling division: a partial last page adds one more page.
					if (datalen > (100 * (datalen / 100))) {
						restPages = datalen / 100 + 1;
					} else {
						restPages = datalen / 100;
					}
					for (int i = 0; i < restPages; i++) {
						rs = sqlServer.query(name, donePages + i + 1, 100, body);
						exportdata = concatJsonArray(exportdata, rs);
						bg = new BigDecimal(rs.length() / (alllen * 1.0) + exportspeed);
						exportspeed = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						if (i == restPages - 1) {
							exportWithHeader(eu, joParam, exportdata, footer, true, sum);
						}
					}
				} else {
					// A remainder of 100 or fewer fits in one page.
					rs = sqlServer.query(name, donePages + 1, 100, body);
					bg = new BigDecimal(rs.length() / (alllen * 1.0) + exportspeed);
					exportspeed = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					exportWithHeader(eu, joParam, rs, footer, true, sum);
				}
			} else if (datalen > 100) {
				int restPages = 0;
				if (datalen > (100 * (datalen / 100))) {
					restPages = datalen / 100 + 1;
				} else {
					restPages = datalen / 100;
				}
				for (int i = 0; i < restPages; i++) {
					rs = sqlServer.query(name, i + 1, 100, body);
					bg = new BigDecimal(rs.length() / (alllen * 1.0) + exportspeed);
					exportspeed = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					exportdata = concatJsonArray(exportdata, rs);
					if (i == restPages - 1) {
						exportWithHeader(eu, joParam, exportdata, footer, true, sum);
					}
				}
			} else {
				// Up to 100 rows are fetched in one unpaged call (-1).
				rs = sqlServer.query(name, body, -1);
				// 无数据时进度直接为1
				bg = new BigDecimal(alllen == 0 ? 1 : rs.length() / (alllen * 1.0) + exportspeed);
				exportspeed = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				exportWithHeader(eu, joParam, rs, footer, true, sum);
			}
		}
	}

	@Override
	public double getExportspeed() {
		return exportspeed;
	}

	/**
	 * Returns a new array with the items of src followed by those of des; neither input is
	 * modified.
	 */
	public JSONArray concatJsonArray(JSONArray src, JSONArray des) {
		JSONArray result = new JSONArray();
		for (Object item : src) {
			result.put(item);
		}
		for (Object item : des) {
			result.put(item);
		}
		return result;
	}

	private void exportpath(String name, String body, String templateName, String filePath) throws Exception {
		// Fetches all rows in one PathServer call, passing the whole condition, and writes them in
		// one pass. Write errors are logged with the path name and then rethrown.
		JSONObject joParam = new JSONObject(body);
		String[][] footer = null;
		if (joParam.has("total")) {
			JSONArray totals = joParam.getJSONArray("total");
			footer = getFooter(totals);
		}
		// The condition must carry a "data" object, since getJSONObject throws otherwise.
		JSONObject data = joParam.getJSONObject("data");
		JSONArray result = pathServer.query(name, joParam.toString());
		try {
			exportWithHeaderpath(filePath, joParam, result, footer);
		} catch (Exception e) {
			log.error("导出文件: " + name + "出错，原因 ：" + e.getMessage());
			throw e;
		}
	}

	/**
	 * 构建合计数据
	 */
	private String[][] getFooter(JSONArray totals) {
		// Each element of total is an object keyed by column position as numeric strings; its
		// values become one footer row. For example, {"0":"Total","2":5} gives ["Total","5"]:
		// positions are packed, not padded, and JSON null stays null.
		int n = totals.length();
		String[][] footer = new String[n][];
		for (int i = 0; i < n; i++) {
			JSONObject jo = totals.getJSONObject(i);
			String[] names = JSONObject.getNames(jo);
			Arrays.sort(names, new Comparator<String>() {
				public int compare(String o1, String o2) {
					// Keys are compared as numbers, so "10" sorts after "2"; a non-numeric key
					// throws NumberFormatException.
					return Integer.parseInt(o1) - Integer.parseInt(o2);
				}
			});
			footer[i] = new String[names.length];
			for (int j = 0; j < names.length; j++) {
				if (jo.isNull(names[j])) {
					footer[i][j] = null;
				} else
					footer[i][j] = "" + jo.get(names[j]);
			}
		}
		return footer;
	}

	// 带表头数据和合计数据的完整的excel数据导出,header是一个二维数组
	private void exportWithHeader(String filePath, JSONObject joParam, String sql, ResultSet rs, String[][] footer)
			throws Exception, SQLException {
		// 是否有id字段
		boolean fromHbm = false;
		// Reads cursor rows by column name and takes an optional multi-row header from the
		// condition. Totals start fresh on each call, and the book is always saved.
		boolean isSum = false;
		String[][] newHeader = null;
		if (joParam.has("header")) {
			JSONArray headerArray = joParam.getJSONArray("header");
			int n = headerArray.length();
			newHeader = new String[n][];
			jsonToTwoArr(newHeader, headerArray, n);
		}
		// A "footer" array in the condition replaces the footer built from "total".
		if (joParam.has("footer")) {
			JSONArray footerArray = joParam.getJSONArray("footer");
			int n = footerArray.length();
			String[][] newFooter = new String[n][];
			jsonToTwoArr(newFooter, footerArray, n);
			footer = newFooter;
		}
		JSONArray joField = joParam.getJSONArray("field");
		if (joParam.has("sumName")) {
			Object object = joParam.get("sumName");
			if (object instanceof JSONArray) {
				isSum = true;
			}
		}
		List<Object> sumNames = null;
		Object[] sum = null;
		if (isSum) {
			JSONArray sumName = joParam.getJSONArray("sumName");
			sumNames = sumName.toList();
		}
		// 记录头
		Map<String, String> colsMap = new LinkedHashMap<String, String>();
		findOutHeaders(joField, colsMap);
		String[] header = colsMap.values().toArray(new String[colsMap.size()]);
		String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);
		ExcelUtil eu = new ExcelUtil();
		eu.createBook(null, filePath);
		int n = 1;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		if (isSum) {
			sum = new BigDecimal[colsMap.size()];
		}
		// When the counter reaches 1001, the previous 1000 rows go to a new sheet before the
		// current row is read.
		while (rs.next()) {
			if (n % MAX_ROWS_PER_SHEET == 0) {
				eu.createSheet();
				n = 1;
				eu.writeToSheet(rows, header, footer, newHeader);
				rows = new ArrayList<List<Object>>();
			}
			List<Object> fieldList = new ArrayList<Object>();
			if (fromHbm) {
				fieldList.add(rs.getObject("id"));
			}
			for (int i = fromHbm ? 1 : 0; i < colsMap.size(); i++) {
				Object object = rs.getObject(cols[i]);
				if (sumNames != null && sum != null) {
					if (sumNames.contains(cols[i])) {
						if (sum[i] == null) {
							// Totals use exact decimal addition of each value's string form;
							// columns not in sumName stay null, so the total row is blank there.
							BigDecimal num2 = new BigDecimal(String.valueOf(object));
							sum[i] = num2;
						} else {
							BigDecimal num1 = new BigDecimal(String.valueOf(sum[i]));
							BigDecimal num2 = new BigDecimal(String.valueOf(object));
							sum[i] = num1.add(num2);
						}
					} else {
						sum[i] = null;
					}
				}
				fieldList.add(object);
			}
			rows.add(fieldList);
			n++;
		}
		if (sum != null) {
			List<Object> sums = Arrays.asList(sum);
			rows.add(sums);
		}
		if (n > 1) {
			eu.createSheet();
			eu.writeToSheet(rows, header, footer, newHeader);
		}
		eu.saveBook();
	}

	/**
	 * Fills the caller's array row by row. Cells are string-concatenated, so numbers become text
	 * and JSON null becomes "null"; n must not exceed the outer array's length.
	 */
	private void jsonToTwoArr(String[][] newHeader, JSONArray headerArray, int n) {
		for (int i = 0; i < n; i++) {
			JSONArray array = headerArray.getJSONArray(i);
			int p = array.length();
			newHeader[i] = new String[p];
			for (int j = 0; j < p; j++) {
				newHeader[i][j] = array.get(j) + "";
			}
		}
	}

	// 带表头数据和合计数据的excel数据导出,数据来自JSON数组,sum跨批累计,最后一批写入合计行
	private void exportWithHeader(ExcelUtil eu, JSONObject joParam, JSONArray array, String[][] footer, boolean isexport,
			Object[] sum) throws Exception, SQLException {
		// 是否有id字段
		boolean fromHbm = false;
		boolean isSum = false;
		JSONArray joField = joParam.getJSONArray("field");
		if (joParam.has("sumName")) {
			Object object = joParam.get("sumName");
			if (object instanceof JSONArray) {
				isSum = true;
			}
		}
		List<Object> sumNames = null;
		if (isSum) {
			JSONArray sumName = joParam.getJSONArray("sumName");
			sumNames = sumName.toList();
		}
		// 记录头
		Map<String, String> colsMap = new LinkedHashMap<String, String>();
		findOutHeaders(joField, colsMap);
		String[] header = colsMap.values().toArray(new String[colsMap.size()]);
		String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

		int n = 1;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		// Each element is cast to JSONObject and read by the column keys taken from field.
		for (Object item : array) {
			JSONObject objectItem = (JSONObject) item;
			// With n starting at 1, the 1001st item flushes the previous 1000 rows to a sheet; a
			// batch of exactly 1000 never triggers this and is written after the loop as one
			// sheet.
			if (n % MAX_ROWS_PER_SHEET == 0) {
				eu.createSheet();
				n = 1;
				eu.writeToSheet(rows, header, footer);
				rows = new ArrayList<List<Object>>();
			}
			List<Object> fieldList = new ArrayList<Object>();
			if (fromHbm) {
				fieldList.add(objectItem.get("id"));
			}
			for (int i = fromHbm ? 1 : 0; i < colsMap.size(); i++) {
				Object object = objectItem.get(cols[i]);
				if (sumNames != null && sum != null) {
					if (sumNames.contains(cols[i])) {// 空值按0合计
						if (sum[i] == null) {
							// JSON null counts as zero. The sum array belongs to the caller, so
							// totals keep growing across batches.
							BigDecimal num2 = new BigDecimal(JSONObject.NULL.equals(object) ? "0" : String.valueOf(object));
							sum[i] = num2;
						} else {
							BigDecimal num1 = new BigDecimal(String.valueOf(sum[i]));
							BigDecimal num2 = new BigDecimal(JSONObject.NULL.equals(object) ? "0" : String.valueOf(object));
							sum[i] = num1.add(num2);
						}
					} else {
						sum[i] = null;
					}
				}
				fieldList.add(object);
			}
			rows.add(fieldList);
			n++;
		}
		// The total row is added only on the final call, so it sits at the bottom of the last
		// sheet.
		if (isSum && isexport) {
			List<Object> sums = Arrays.asList(sum);
			rows.add(sums);
		}
		if (n > 1) {
			eu.createSheet();
			eu.writeToSheet(rows, header, footer);
		}
		// Only the final call saves; earlier calls just add sheets to the same ExcelUtil.
		if (isexport) {
			eu.saveBook();
		}
	}

	private void findOutHeaders(JSONArray joField, Map<String, String> headers) {
		for (Object temp : joField) {
			// Each field is "column:label": the column is the key read from each row, and the
			// label becomes the header text. An entry without a colon throws
			// ArrayIndexOutOfBoundsException, and a repeated column keeps its first position but
			// takes the last label.
			String col = ((String) temp).split(":")[0];
			headers.put(col, ((String) temp).split(":")[1]);
		}
	}

	// 带excel模板导出
	private void exportWithTemplate(String templateName, String filePath, ResultSet rs, String[][] footer)
			throws Exception {
		// Opens the named template and copies every ResultSet column by index, with no header row,
		// using the same 1000-rows-per-sheet split, then saves.
		ExcelUtil eu = new ExcelUtil();
		eu.createBook(templateName, filePath);

		int nCol = rs.getMetaData().getColumnCount();
		int n = 1;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			if (n % MAX_ROWS_PER_SHEET == 0) {
				eu.createSheet();
				n = 1;
				eu.writeToSheet(rows, null, footer);
				rows = new ArrayList<List<Object>>();
			}
			List<Object> fieldList = new ArrayList<Object>();
			for (int i = 1; i <= nCol; i++) {
				Object object = rs.getObject(i);
				fieldList.add(object);
			}
			rows.add(fieldList);
			n++;
		}
		if (n > 1) {
			eu.createSheet();
			eu.writeToSheet(rows, null, footer);
		}
		eu.saveBook();
	}

	// 带表头数据和合计数据的完整的excel数据导出
	private void exportWithHeaderpath(String filePath, JSONObject joParam, JSONArray jsonArray, String[][] footer)
			throws Exception, SQLException {
		// Each column key is a path resolved by getValueByPath, so nested values such as
		// "customer.name" or "lines[0].qty" can be exported; this path adds no totals.
		JSONArray joField = joParam.getJSONArray("field");

		// 记录头
		Map<String, String> colsMap = new LinkedHashMap<String, String>();
		findOutHeaders(joField, colsMap);
		String[] header = colsMap.values().toArray(new String[colsMap.size()]);
		String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

		ExcelUtil eu = new ExcelUtil();
		eu.createBook(null, filePath);
		int n = 1;
		log.error("数据长度是: " + jsonArray.length());
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (int index = 0; index < jsonArray.length(); index++) {
			if (n % MAX_ROWS_PER_SHEET == 0) {
				eu.createSheet();
				n = 1;
				eu.writeToSheet(rows, header, footer);
				rows = new ArrayList<List<Object>>();
			}
			List<Object> fieldList = new ArrayList<Object>();
			for (int i = 0; i < colsMap.size(); i++) {
				Object object = getValueByPath(jsonArray.getJSONObject(index), cols[i]);
				fieldList.add(object);
			}
			rows.add(fieldList);
			n++;
		}
		if (n > 1) {
			eu.createSheet();
			eu.writeToSheet(rows, header, footer);
		}
		eu.saveBook();
	}

	private Object getValueByPath(JSONObject obj, String path) {
		Object result = null;
		try {
			// For "a.b[1].c", the steps a, b[1] and c are each applied to the previous result. If
			// an intermediate value is not a JSONObject, the cast throws, the error is logged and
			// the value reached so far is returned.
			String[] strArray = path.split("\\.");
			result = obj;
			for (int i = 0; i < strArray.length; i++) {
				result = getPropertyValue((JSONObject) result, strArray[i]);
			}
		} catch (Exception e) {
			log.error("解析对象出错: " + obj.toString() + "出错，" + path + "原因 ：" + e.getMessage());
		}
		// A path that ends on an object yields an empty cell rather than the object's JSON text.
		if (result instanceof JSONObject) {
			result = "";
		}
		return result;
	}

	private Object getPropertyValue(JSONObject obj, String key) {
		Object result = null;
		try {
			if (obj != null) {
				// "items[2]" reads element 2 of the array items, taking the index from between the
				// first "[" and the last "]". An empty index such as "items[]", or a missing
				// array, gives null.
				if (key.indexOf("[") > -1 && key.indexOf("]") > -1) {
					String index = key.substring(key.indexOf("[") + 1, key.lastIndexOf("]"));
					if (index.length() > 0) {
						// 这里需要截取 key中的前面的字符
						String prop = key.substring(0, key.indexOf("["));
						if (obj.has(prop)) {
							result = obj.getJSONArray(prop).get(Integer.parseInt(index));
						} else {
							result = null;
						}
					}
				} else {
					// org.json's get throws for a missing key; the catch logs it and returns null.
					// A null object also yields null, so the remaining steps of the path return
					// null.
					result = obj.get(key);
				}
			}
		} catch (Exception e) {
			log.error("解析对象出错: " + obj.toString() + "出错，" + key + "原因 ：" + e.getMessage());
		}
		return result;
	}
}
