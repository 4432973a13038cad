/*
 * Exports query results to .xlsx files under the web root's excel directory. When no template
 * configuration is found, the request's condition JSON names either a sql (run over JDBC from
 * dataSource, or through a Hibernate Session) or a path (run through pathServer), and rows are
 * written under headers taken from its field list. When a template configuration is found, each
 * key names an excel template whose value is a sql name. Rows are split across sheets, optional
 * footers and a summed row are appended, and the condition's uuid links progress percent, error
 * text and result file names in timeCache.
 */
package com.telvalia.plugins.impexp.exportfile;

import com.af.plugins.timeoutReturn.TimeCache;
import com.telvalia.ThreadResource;
import com.telvalia.module.ModuleMapper;
import com.telvalia.path.PathServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExcelUtil;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SqlHelper;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring singleton: the injected dataSource, pathServer, sqlServer and timeCache are shared by all
 * exports, while per-export state lives only in local variables.
 */
@Component
public class ExportFile implements IExportFile {

	// 每个sheet导出的行数上限，同时用作结果集预取大小
	private static final int MAX_ROWS_PER_SHEET = 50001;
	/**
	 * Condition passed by hasTemplate in place of the request's condition whenever its n is not
	 * zero: order by id, with a filter that matches every row.
	 */
	private static final String defaultCondition = "{orderitem: 'id',condition: '1=1'}";
	static Logger log = Logger.getLogger(ExportFile.class);
	@Autowired
	private DataSource dataSource;
	@Autowired
	private PathServer pathServer;
	@Autowired
	private SqlServer sqlServer;
	@Autowired
	private TimeCache timeCache;
	/**
	 *  导出配置信息
	 */
	public static PropertiesConfiguration exportFileConfig;

	static {
		try {
			// Loaded once per class from the classpath; if loading fails the error is only printed
			// and exportFileConfig stays null.
			exportFileConfig = new PropertiesConfiguration(
					"ExportFileConfig.properties");
			// Re-reads the file when it changes, so edits to cacheInt or CompressTempFiles apply
			// to later exports without a restart.
			exportFileConfig
					.setReloadingStrategy(new FileChangedReloadingStrategy());
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  获取当前请求
	 * @return
	 */
	public static HttpServletRequest getRequest() {
		// Needs a thread bound to a servlet request; elsewhere getRequestAttributes returns null
		// and this line throws a NullPointerException.
		return ((ServletRequestAttributes) RequestContextHolder
				.getRequestAttributes()).getRequest();
	}


	/**
	 * 导出
	 * @param condition 导出菜单条件
	 * @param configName 导出配置文件名
	 * @return
	 */
	@Override
	public JSONArray export(String condition, String configName) throws Exception {
		// 装载多个模板配置
		JSONObject map = getConfig(configName);

		/**
		 * 如果未配置导出模板，执行以下逻辑
		 */
		if (map == null) {
			// A null config means no configName was given or ComponentDir is set, so the condition
			// itself must carry uuid, templateName and sqlName or pathName.
			return noTemplate(condition);
		}

		/**
		 * 配置了导出模板执行以下逻辑
		 */
		Set<String> templateNames = map.keySet();
		// The config parsed but lists no templates, so there is nothing to map to sql names.
		if (templateNames.size() == 0) {
			throw new Exception("此导出需要模板，请检查impexp/exp/路径下的相关配置！！");
		}
		return hasTemplate(map, templateNames, condition);
	}

	/**
	 * 导出
	 * @param condition 导出菜单条件
	 * @param configName 导出配置文件名
	 * @param session
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONArray export(String condition, String configName, Session session)
			throws Exception {
		// 装载多个模板配置
		JSONObject map = getConfig(configName);

		/**
		 * 如果未配置导出模板，执行以下逻辑
		 */
		if (map == null) {
			// This variant runs a sqlName query through the given Session and writes nothing to
			// timeCache.
			return noTemplate(condition, session);
		}

		/**
		 * 配置了导出模板执行以下逻辑
		 */
		Set<String> templateNames = map.keySet();
		if (templateNames.size() == 0) {
			throw new Exception("此导出需要模板，请检查impexp/exp/路径下的相关配置！！");
		}
		// The session is not passed on; template exports always read through the JDBC dataSource.
		return hasTemplate(map, templateNames, condition);
	}

	@Override
	public double getExportspeed() {
		// Always 0; progress is reported instead as percent under the uuid in timeCache.
		return 0;
	}

	/**
	 * 读取导出文件配置文件
	 *
	 * @return
	 */
	private JSONObject getConfig(String configName) {
		// 未传配置文件名
		if (configName == null || "".equals(configName)) {
			// 返回空表示：未配置导出模板
			return null;
		}
		//dir为null，不依赖foundation
		String dir = ThreadResource.ComponentDir.get();
		// A component directory on this thread sends the export down the no-template path.
		if(dir != null) {
			return null;
		}
		// Each module key is tried as a prefix, key/impexp/exp/configName; the first file that
		// both reads and parses as JSON wins, and a read or parse failure in one module moves on
		// to the next.
		Map<String, Map<String, String>> map = ModuleMapper.getMap();

		// 读取导出模板文件
		for (String key : map.keySet()) {
			try {
				String configStr = ResourceHelper.getString(key
						+ "/impexp/exp/" + configName);
				return new JSONObject(configStr);
			} catch (Exception exception) {
				// 当前模块下没有该配置，继续查找下一个模块
			}
		}
		// Reached only when no module yielded a parseable file.
		throw new RuntimeException("导出的配置文件未找到！" + configName);
	}

	/**
	 * @描述 : 不带模板
	 * @param condition
	 * @return
	 * @throws Exception
	 */
	private JSONArray noTemplate( String condition) throws Exception {
		// The cache entry is created before exporting so that exportWithHeader can read it and add
		// percent or error to it.
		String uuid = new JSONObject(condition).getString("uuid");
		timeCache.setCahce(uuid,new JSONObject());
		JSONArray result = new JSONArray();
		JSONObject json = new JSONObject();
		// 获取导出时间
		long tick = System.currentTimeMillis();
		//需要客户传templateName，excel名称传前台
		String filepath = getFilePath(new JSONObject(condition).getString("templateName") + ".xlsx");
        json.put("filename", filepath);
        result.put(json);

        // sqlName wins when both keys exist; with neither, no file is written but the name is
        // still returned.
        if(new JSONObject(condition).has("sqlName")) {
        	// exportWithHeader catches its own failures and stores them under error in the cache,
        	// so this call returns normally even when no workbook was saved.
        	export(new JSONObject(condition).getString("sqlName"), condition, null,
                    filepath);
        }else if(new JSONObject(condition).has("pathName")) {
        	exportpath(new JSONObject(condition).getString("pathName"), condition, null,
                    filepath);
        }
        tick = System.currentTimeMillis() - tick;
        // The entry is read again because the export replaced it with one holding percent or
        // error; adding fileName to that object keeps those keys.
        JSONObject cache = timeCache.getCache(uuid);//防止值被覆盖
        cache.put("fileName",result);
		timeCache.setCahce(uuid,cache);
		log.debug("最终: "+timeCache.getCache(uuid));
		System.out.println("进行Excel导出耗时：" + tick / 1000d + "秒");
		System.out.println("文件名：" + result);
		return result;
	}

	/**
	 * @描述 : 不带模板
	 * @param condition
	 * @return
	 * @throws Exception
	 */
	private JSONArray noTemplate( String condition,Session session) throws Exception {
		// Same flow as the session-less variant, minus every timeCache step.
		JSONArray result = new JSONArray();
		JSONObject json = new JSONObject();
		// 获取导出时间
		long tick = System.currentTimeMillis();
		//需要客户传templateName，excel名称传前台
		String filepath = getFilePath(new JSONObject(condition).getString("templateName") + ".xlsx");
        json.put("filename", filepath);
        result.put(json);

        if(new JSONObject(condition).has("sqlName")) {
        	export(new JSONObject(condition).getString("sqlName"), condition, null,
                    filepath,session);
        }else if(new JSONObject(condition).has("pathName")) {
        	exportpath(new JSONObject(condition).getString("pathName"), condition, null,
                    filepath);
        }
        tick = System.currentTimeMillis() - tick;
		System.out.println("进行Excel导出耗时：" + tick / 1000d + "秒");
		System.out.println("文件名：" + result);
		return result;
	}

	/**
	 * @描述 : 有模板的导出，每个模板导出到单独的文件
	 * @param map 模板配置
	 * @param templateNames
	 * @param condition
	 * @return
	 * @throws Exception
	 */
	private JSONArray hasTemplate(JSONObject map, Set<String> templateNames, String condition)
			throws Exception {
		JSONArray result = new JSONArray();
		int n = 0;
		// Iterates the config's keys; each key is both the template file under excel/ and the
		// output file name, and its value is the sql name.
		for (String template : templateNames) {
			String sqlName = map.getString(template);
			// The template key goes through getFilePath, so a key resolving outside excel/ stops
			// the whole export with an exception.
			String filepath = getFilePath(template);
			JSONObject json = new JSONObject();
			json.put("filename", filepath);
			result.put(json);
			// 模板名称
			template = "excel/" + template;
			// 获取导出时间
			long tick = System.currentTimeMillis();
			// 因为导出的文件要与模板中的字段对应，因此只能使用 condition 中的 orderItem 和 condition 来为导出模板服务，
			// 导出文件中的内容还是采用 前台传来的数据
			if (n == 0) {
				export(sqlName, condition, template, filepath);
			} else {
				export(sqlName, defaultCondition, template, filepath);
			}
			tick = System.currentTimeMillis() - tick;
			System.out.println("进行Excel导出耗时：" + tick / 1000d + "秒");
			System.out.println("文件名：" + result);
		}
		return result;
	}

	/**
	 * 获取导出文件保存路径
	 *
	 * @return
	 */
	private String getFilePath(String name) {
		// A null name gets a random UUID file name.
		String excelFileName = name == null ? (UUID.randomUUID() + ".xlsx")
				: name;
		// The web root is the part of config.json's classpath location before WEB-INF:
		// "/app/WEB-INF/classes/config.json" gives "/app/", so the file becomes
		// "/app/excel/users.xlsx".
		String path = ExcelUtil.class.getClassLoader()
				.getResource("config.json").getPath();
		String rootPath = path.split("WEB-INF")[0];
		String filePath = rootPath + "excel/" + excelFileName;
		File baseDir = new File(rootPath, "excel").getAbsoluteFile();
		Path basePath = baseDir.toPath().normalize();
		Path targetPath = new File(baseDir, excelFileName).toPath().normalize();
		// The normalized target must sit strictly inside the excel directory: "../x.xlsx"
		// normalizes to "/app/x.xlsx" and "." to "/app/excel" itself, and both are rejected.
		if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
			throw new IllegalArgumentException("导出文件名不合法：" + excelFileName);
		}
		// The returned string is the plain concatenation; only its normalized form was checked.
		return filePath;
	}

	/**
	 * @描述 : 需要导出的文件内容，path name
	 * @param name
	 * @param body
	 * @param templateName
	 * @param filePath
	 * @throws Exception
	 */
	private void exportpath(String name, String body, String templateName,
			String filePath) throws Exception {
		JSONObject joParam = new JSONObject(body);
		String[][] footer = null;
		// total 与总计
		if (joParam.has("total")) {
			JSONArray totals = joParam.getJSONArray("total");
			footer = getFooter(totals);
		}
		JSONObject joVariable = joParam.getJSONObject("data");
		//执行查询
		JSONArray result = pathServer.query(name, joParam.toString());
		try {
			//参数1：文件路径 参数2：导出配置 参数3：查询结果 参数4：合计行
			exportWithHeaderpath(filePath, joParam, result, footer);
		} catch (Exception e) {
			// Logged with the path name, then rethrown so noTemplate fails too.
			log.error("导出文件: " + name + "出错，原因 ：" + e.getMessage());
			throw e;
		}
	}




	/**
	 * @描述 : 需要导出的文件内容，sql name
	 * @param name
	 * @param body
	 * @param templateName
	 * @param filePath
	 * @throws Exception
	 */
	private void export(String name, String body, String templateName,
			String filePath) throws Exception {
		JSONObject joParam = new JSONObject(body);
		String[][] footer = null;
		// total 与总计
		if (joParam.has("total")) {
			JSONArray totals = joParam.getJSONArray("total");
			footer = getFooter(totals);
		}
		JSONObject joVariable = joParam.getJSONObject("data");
		// The data object is copied into a Map because sqlServer.call takes Map parameters.
		Map<String, Object> params = new HashMap<String, Object>();
		Iterator<String> iterator = joVariable.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = joVariable.get(key);
			params.put(key, value);
		}

		//执行sql
		String sql = sqlServer.call(name, params);
		sql = SqlHelper.DATA_SOURCE_DIALECT.getSql(sql);
		log.debug("导出执行sql:\n" + sql);
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			connection = dataSource.getConnection();
			// A scroll-insensitive cursor is needed because exportWithHeader calls last() and
			// beforeFirst() to count the rows before reading them.
			preparedStatement = connection.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			rs = preparedStatement.executeQuery();
			//设置每次预取的结果集大小
			rs.setFetchSize(MAX_ROWS_PER_SHEET);
			// With no template the layout comes from the condition's field, header and footer
			// keys; with one, the cells fill the template in column order.
			if (templateName == null) {
				exportWithHeader(filePath, joParam, sql, rs, footer);
			} else {
				exportWithTemplate(templateName, filePath, rs, footer);
			}
		} finally {
			// Closed in reverse order of opening; each close is null-guarded because an earlier
			// step may have thrown before it was assigned.
			if (rs != null) {
				rs.close();
			}
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}

	}


	/**
	 *  hql版本的导出
	 * @param name
	 * @param body
	 * @param templateName
	 * @param filePath
	 * @param session
	 * @throws Exception
	 */
	private void export(String name, String body, String templateName,
			String filePath, Session session) throws Exception {
		JSONObject joParam = new JSONObject(body);
		String[][] footer = null;
		if (joParam.has("total")) {
			JSONArray totals = joParam.getJSONArray("total");
			footer = getFooter(totals);
		}
		JSONObject joVariable = joParam.getJSONObject("data");
		// A new SqlServer is built here instead of the injected one, and the data JSON is passed
		// to it directly.
		String sql = new SqlServer().call(name, joVariable);
		// The whole result is loaded into memory as a JSON array.
		JSONArray array = SqlHelper.query(session, sql);
		// Only the header layout is written on this path.
		if (templateName == null) {
			exportWithHeader(filePath, joParam, sql, array, footer);
		}
	}

	/**
	 *  获取合计行
	 * @param totals
	 * @return
	 */
	private String[][] getFooter(JSONArray totals) {
		// Each total element maps integer-string column positions to text; positions are used only
		// for ordering, so {"0":"Total","3":"9"} yields ["Total","9"] without filling gaps.
		int n = totals.length();
		String[][] footer = new String[n][];
		for (int i = 0; i < n; i++) {
			JSONObject jo = totals.getJSONObject(i);
			String[] names = JSONObject.getNames(jo);
			Arrays.sort(names, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					// Keys are compared as numbers so that "10" sorts after "2"; a non-numeric key
					// throws NumberFormatException.
					return Integer.parseInt(o1) - Integer.parseInt(o2);
				}
			});
			footer[i] = new String[names.length];
			for (int j = 0; j < names.length; j++) {
				String name = names[j];
				// A JSON null stays null, and every other value is turned into its string form.
				if (jo.isNull(name)) {
					footer[i][j] = null;
				} else {
					footer[i][j] = "" + jo.get(name);
				}
			}
		}
		return footer;
	}


	/**
	 *  按excel模板导出结果集
	 * @param templateName
	 * @param filePath
	 * @param rs
	 * @param footer
	 * @throws Exception
	 */
	private void exportWithTemplate(String templateName, String filePath,
			ResultSet rs, String[][] footer) throws Exception {
		ExcelUtil eu = new ExcelUtil();
		eu.createBook(templateName, filePath);
		int nCol = rs.getMetaData().getColumnCount();
		// n is the number of buffered rows plus one, so a flush happens when 50000 rows are
		// waiting; 120000 rows give sheets of 50000, 50000 and 20000.
		int n = 1;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			// 超过每页设定行就重新创建sheet及Sheet的表头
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
		// Writes any remaining rows; an empty result set creates no data sheet.
		if (n > 1) {
			eu.createSheet();
			eu.writeToSheet(rows, null, footer);
		}
		eu.saveBook();
	}

	/**
	 * @description  通过配置文件生成标题，根据要导出的key生成数据
	 * @param filePath 导出文件路径
	 * @param joParam 配置文件
	 * @param jsonArray 查询结果集
	 * @param footer 合计行
	 */
	private void exportWithHeaderpath(String filePath, JSONObject joParam,
			JSONArray jsonArray, String[][] footer) throws Exception, SQLException {

		// Field entries take the form "key:Header"; see findOutHeaders.
		JSONArray joField = joParam.getJSONArray("field");
		Map<String, String> colsMap = new LinkedHashMap<String, String>();
		//返回key 与value的map
		findOutHeaders(joField, colsMap);

		// Labels and keys are taken from the same LinkedHashMap, so header i and key i always line
		// up.
		String[] header = colsMap.values().toArray(new String[colsMap.size()]);
		String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

		ExcelUtil eu = new ExcelUtil();
		// 创建工作簿
		eu.createBook(null, filePath);
		log.error("数据长度是: " + jsonArray.length());
		int n = 1;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (int index = 0; index < jsonArray.length(); index++) {
			// 超过每页设定行就重新创建sheet及Sheet的表头
			if (n % MAX_ROWS_PER_SHEET == 0) {
				eu.createSheet();
				n = 1;
				// 施行写入
				eu.writeToSheet(rows, header, footer);
				rows = new ArrayList<List<Object>>();
			}
			List<Object> fieldList = new ArrayList<Object>();
			for (int i = 0; i < colsMap.size(); i++) {
				// Each key is read as a dotted path, for example "user.addr[0].city".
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


	/**
	 * @描述 : 按点号分隔的路径从对象中逐级取值，取到对象时返回空串
	 * @param obj
	 * @param path
	 * @return
	 */
	private Object getValueByPath(JSONObject obj, String path) {
		Object result = null;

		try {
			// 字符串处理
			String[] strArray = path.split("\\.");
			// Each step casts the current value to JSONObject; a missing key makes
			// getPropertyValue return null, and every later step on null also returns null.
			result = obj;
			for (int i = 0; i < strArray.length; i++) {
				result = getPropertyValue((JSONObject) result, strArray[i]);

			}
		} catch (Exception e) {
			// A failed cast leaves result at the last value reached, so "name.first" with name
			// equal to "Bob" yields "Bob".
			log.error("解析对象出错: " + obj.toString() + "出错，" + path + "原因 ：" + e.getMessage());
		}
		// 如果对象代表的是一个jsonobject
		if (result instanceof JSONObject)
		{
			// A path that stops at a nested object gives an empty cell rather than JSON text.
			result = "";
		}
		return result;
	}


	/**
	 * @描述 : 取对象的单个属性，支持 "prop[下标]" 形式取数组元素
	 * @param obj
	 * @param key 属性名，例如 "a" 或 "a[0]"
	 * @return
	 */
	private Object getPropertyValue(JSONObject obj, String key) {
		Object result = null;
		try {
			if (obj != null) {
				// "a[2]" takes index "2" and property "a", then element 2 of array a; when a is
				// absent the result is null.
				if (key.indexOf("[") > -1 && key.indexOf("]") > -1) {
					String index = key.substring(key.indexOf("[") + 1, key.lastIndexOf("]"));
					// "a[]" has an empty index, so the result stays null.
					if (index.length() > 0) {
						String prop = key.substring(0, key.indexOf("["));
						if (obj.has(prop)) {
							result = obj.getJSONArray(prop).get(Integer.parseInt(index));
						} else {
							result = null;
						}

					}
				} else {
					// JSONObject.get throws for an absent key; the catch below logs it and null is
					// returned.
					result = obj.get(key);
				}
			}
		} catch (Exception e) {
			log.error("解析对象出错: " + obj.toString() + "出错，" + key + "原因 ：" + e.getMessage());
		}
		return result;
	}

	/**
	 * @描述 按配置的表头导出sql结果集，并将导出进度和异常写入缓存
	 */
	private void exportWithHeader(String filePath, JSONObject joParam,
			String sql, ResultSet rs, String[][] footer) {
		// Declared outside the try so that the finally block can dispose of the streaming
		// workbook.
		ExcelUtil eu = null;
		try {
			boolean fromHbm = false;
			boolean isSum = false;
			String[][] newHeader = null;
			// Optional multi-row header given as an array of string arrays.
			if (joParam.has("header")) {
				JSONArray headerArray = joParam.getJSONArray("header");
				int n = headerArray.length();
				newHeader = new String[n][];
				jsonToTwoArr(newHeader, headerArray, n);
			}
			//foot 页脚
			if (joParam.has("footer")) {
				JSONArray footerArray = joParam.getJSONArray("footer");
				int n = footerArray.length();
				String[][] newFooter = new String[n][];
				jsonToTwoArr(newFooter, footerArray, n);
				footer = newFooter;
			}
			JSONArray joField = joParam.getJSONArray("field");
			// Summing applies only when sumName is an array; any other value is ignored.
			if (joParam.has("sumName")) {//判断是否有合计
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
			Map<String, String> colsMap = new LinkedHashMap<String, String>();
			findOutHeaders(joField, colsMap);//获得表头

			String[] header = colsMap.values().toArray(new String[colsMap.size()]);//得到header字段
			String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

			eu = new ExcelUtil();
			// Streaming window size and temp-file compression, defaulting to 1000 rows and false.
			int cacheInt = exportFileConfig.getInt("cacheInt",1000);
			boolean compressTempFiles = exportFileConfig.getBoolean("CompressTempFiles",false);
            log.debug("SXSSFWorkbook导出配置: " + cacheInt + ", " + compressTempFiles);
			// 创建工作簿
			eu.createBigBook(filePath,cacheInt,compressTempFiles);
			int n = 1;
			List<List<Object>> rows = new ArrayList<List<Object>>();
			if (isSum) {
				sum = new BigDecimal[colsMap.size()];
			}
			// last() followed by getRow() gives the row count, for example 250; on an empty result
			// getRow() is 0 and the loop body never runs.
			rs.last();//游标指向最后一行
			int curcount = 1;
			//总行数
			int totalCount = rs.getRow();
			log.debug("导出总行数: " + totalCount);
			rs.beforeFirst();//游标指向第一行前面
			while (rs.next()) {
				// 超过每页设定行就重新创建sheet及Sheet的表头
				if (n % MAX_ROWS_PER_SHEET == 0) {
					eu.createSheet();
					n = 1;
					// 施行写入
					eu.writeToSheet(rows, header, footer, newHeader);
					rows = new ArrayList<List<Object>>();
				}
				List<Object> fieldList = new ArrayList<Object>();
				// fromHbm is never set to true here, so no id column is added and the loop starts
				// at column 0.
				if (fromHbm) {//默认false
					fieldList.add(rs.getObject("id"));
				}
				for (int i = (fromHbm ? 1 : 0); i < colsMap.size(); i++) {
					Object object = rs.getObject(cols[i]);
					if (sumNames != null && sum != null) {
						// A SQL null counts as 0 because JSONObject.NULL.equals(null) is true; the
						// values 1.5, null and 2 sum to 3.5. A non-numeric value throws and ends
						// the export through the catch below.
						if (sumNames.contains(cols[i])) {// 空值按0合计
							if (sum[i] == null) {
								BigDecimal num2 = new BigDecimal(
										JSONObject.NULL.equals(object) ? "0" : String.valueOf(object));
								sum[i] = num2;
							} else {
								BigDecimal num1 = new BigDecimal(
										String.valueOf(sum[i]));
								BigDecimal num2 = new BigDecimal(
										JSONObject.NULL.equals(object) ? "0" : String.valueOf(object));
								sum[i] = num1.add(num2);
							}
						} else {
							// Columns not listed in sumName keep a null slot, giving blank cells
							// in the sum row.
							sum[i] = null;
						}
					}
					fieldList.add(object);
				}
				rows.add(fieldList);
				// Truncated percentage: row 1 of 3 gives 33, and the last row gives 100.
				double dPercent = (double) curcount / totalCount;
				//转换为百分数
				int percent = (int) (dPercent * 100d);
				//每获取一行结果集，就将当前导出行数比上总行数，转换为百分数进度百分比
				String uuid = joParam.getString("uuid");
				// The entry is read and written back for every row, so it must already exist under
				// the uuid.
				JSONObject cache = timeCache.getCache(uuid);
				cache.put("percent",percent);
				timeCache.setCahce(uuid,cache);
				n++;
				curcount++;
			}
			if (sum != null) {
				// The sum row is appended to the last batch before the final flush.
				List<Object> sums = Arrays.asList(sum);
				rows.add(sums);
			}
			if (n > 1) {
				eu.createSheet();
				eu.writeToSheet(rows, header, footer, newHeader);
			}
			eu.saveBook();
		} catch (Exception e) {
			try {
				String uuid = joParam.getString("uuid");
				JSONObject cache = timeCache.getCache(uuid);
				cache.put("error",e.getMessage());
				timeCache.setCahce(uuid,cache);
			}catch (Exception e2){
				log.debug("error存入redis异常",e2);
			}
			log.debug("导出excel异常: ", e);
		}finally {
			// Runs even after a failure, so the streaming workbook's temporary files are removed
			// in either case.
			if(eu != null){
				Workbook theBook = eu.getTheBook();
				if(theBook instanceof SXSSFWorkbook){
					log.debug("删除临时文件");
					SXSSFWorkbook book = (SXSSFWorkbook)theBook;
					book.dispose();
				}
			}
		}
	}

	/**
	 * The caller must size newHeader to n rows; [["Name","Age"],["","Years"]] becomes two rows of
	 * two, and a JSON null becomes the text "null".
	 */
	private void jsonToTwoArr(String[][] newHeader, JSONArray headerArray, int n) {
		for (int i = 0; i < n; i++) {
			JSONArray array = headerArray.getJSONArray(i);//二维相当于二行
			int p = array.length();//查看是否是二行
			newHeader[i] = new String[p];//定二维长度
			for (int j = 0; j < p; j++) {
				newHeader[i][j] = String.valueOf(array.get(j));//获取具体值
			}
		}
	}

	/**
	 * hql导出
	 * @param filePath
	 * @param joParam
	 * @param sql
	 * @param array
	 * @param footer
	 * @throws Exception
	 * @throws SQLException
	 */
	private void exportWithHeader(String filePath, JSONObject joParam,
			String sql, JSONArray array, String[][] footer) throws Exception,
			SQLException {
		// Same layout and summing as the ResultSet version, but without progress, header or footer
		// keys, and with exceptions propagated to the caller.
		boolean fromHbm = false;
		boolean isSum = false;
		// 不包含关联字段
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
		Map<String, String> colsMap = new LinkedHashMap<String, String>();
		findOutHeaders(joField, colsMap);

		String[] header = colsMap.values().toArray(new String[colsMap.size()]);
		String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

		ExcelUtil eu = new ExcelUtil();
		// 创建工作簿
		eu.createBook(null, filePath);
		int n = 1;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		if (isSum) {
			sum = new BigDecimal[colsMap.size()];
		}

		// Every element must be a JSONObject, and get() throws when a configured key is missing
		// from a row.
		for (Object item : array) {
			JSONObject objectItem = (JSONObject) item;
			// 超过每页设定行就重新创建sheet及Sheet的表头
			if (n % MAX_ROWS_PER_SHEET == 0) {
				eu.createSheet();
				n = 1;
				// 施行写入
				eu.writeToSheet(rows, header, footer);
				rows = new ArrayList<List<Object>>();
			}
			List<Object> fieldList = new ArrayList<Object>();
			if (fromHbm) {
				fieldList.add(objectItem.get("id"));
			}
			for (int i = (fromHbm ? 1 : 0); i < colsMap.size(); i++) {
				Object object = objectItem.get(cols[i]);
				if (sumNames != null && sum != null) {
					if (sumNames.contains(cols[i])) {// 空值按0合计
						if (sum[i] == null) {
							BigDecimal num2 = new BigDecimal(
									JSONObject.NULL.equals(object) ? "0" : String.valueOf(object));
							sum[i] = num2;
						} else {
							BigDecimal num1 = new BigDecimal(
									String.valueOf(sum[i]));
							BigDecimal num2 = new BigDecimal(
									JSONObject.NULL.equals(object) ? "0" : String.valueOf(object));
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
			eu.writeToSheet(rows, header, footer);
		}
		eu.saveBook();
	}

	/**
	 * @param joField   文件格式配置文件内容
	 * @param headers   key field，value header
	 */
	private void findOutHeaders(JSONArray joField, Map<String, String> headers) {
		for (Object temp : joField) {
			// "name:Name" maps name to Name; with "a:b:c" the text after the second colon is
			// dropped, and an entry with no colon throws. A repeated key keeps its first position
			// but takes the later header.
			String col = ((String) temp).split(":")[0];//获取field
			headers.put(col, ((String) temp).split(":")[1]);//获取header
		}
	}
}
