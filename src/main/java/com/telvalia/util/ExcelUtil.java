/*
 * Writes rows into an Excel workbook and saves it to a file. A workbook is first made by
 * createBook (blank or from a classpath template) or by createBigBook (streaming). createSheet
 * then sets the current sheet and its start row, and writeToSheet appends rows there. theSheet and
 * rowNum carry the position between calls, so createSheet must come before any writing, and
 * saveBook writes the whole book at the end.
 */
package com.telvalia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

/**
 * Excel 工作簿的创建、写入与保存
 */
public class ExcelUtil {
	private Workbook theBook;
	private Sheet theSheet;
	private String filePath;
	// 模板的第一页尚未使用
	private boolean templateSheet = false;
	// 当前页下一行的行号
	private int rowNum = 0;

	/**
	 * 创建工作簿，template 为null时新建，否则从类路径读取模板
	 */
	public void createBook(String template, String filePath) throws IOException {
		this.filePath = filePath;
		if (template == null) {
			theBook = new XSSFWorkbook();
			return;
		}
		try (InputStream in = ExcelUtil.class.getClassLoader().getResourceAsStream(template)) {
			if (in == null) {
				throw new FileNotFoundException("Excel模板未找到：" + template);
			}
			theBook = WorkbookFactory.create(in);
		}
		// Only a template load marks its first sheet for reuse; a blank book gets all of its
		// sheets from createSheet.
		templateSheet = true;
	}

	/**
	 * 创建流式写入的大数据量工作簿
	 */
	public void createBigBook(String filePath, int cacheInt, boolean compressTempFiles) {
		this.filePath = filePath;
		// SXSSFWorkbook keeps only the last cacheInt rows in memory and flushes older ones to
		// temporary files, compressed when compressTempFiles is true.
		theBook = new SXSSFWorkbook(null, cacheInt, compressTempFiles);
	}

	/**
	 * 新建当前页，模板工作簿先使用模板的第一页，写在其已有行之后
	 */
	public void createSheet() {
		if (templateSheet) {
			templateSheet = false;
			theSheet = theBook.getSheetAt(0);
			// Checking the physical row count keeps an empty template sheet at row 0, while a
			// template whose only row is row 0 continues at row 1.
			rowNum = theSheet.getPhysicalNumberOfRows() == 0 ? 0 : theSheet.getLastRowNum() + 1;
		} else {
			theSheet = theBook.createSheet();
			rowNum = 0;
		}
	}

	public void writeToSheet(List<List<Object>> rows, String[] header, String[][] footer) {
		writeToSheet(rows, header, footer, null);
	}

	/**
	 * 依次写入多行表头、表头、数据行、页脚行
	 */
	public void writeToSheet(List<List<Object>> rows, String[] header, String[][] footer, String[][] newHeader) {
		if (newHeader != null) {
			for (String[] line : newHeader) {
				writeRow(Arrays.asList((Object[]) line));
			}
		}
		if (header != null) {
			writeRow(Arrays.asList((Object[]) header));
		}
		for (List<Object> line : rows) {
			writeRow(line);
		}
		if (footer != null) {
			for (String[] line : footer) {
				writeRow(Arrays.asList((Object[]) line));
			}
		}
	}

	// 数字写为数值，空值为空单元格，其余写为文本
	private void writeRow(List<Object> values) {
		Row row = theSheet.createRow(rowNum++);
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			Cell cell = row.createCell(i);
			// org.json's NULL.equals is true for both JSONObject.NULL and Java null, so either one
			// leaves the already created cell blank.
			if (JSONObject.NULL.equals(value)) {
				continue;
			}
			if (value instanceof Number) {
				cell.setCellValue(((Number) value).doubleValue());
			} else {
				cell.setCellValue(String.valueOf(value));
			}
		}
	}

	/**
	 * 保存到 filePath，目录不存在时创建
	 */
	public void saveBook() throws IOException {
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			theBook.write(out);
		}
	}

	public Workbook getTheBook() {
		return theBook;
	}
}
