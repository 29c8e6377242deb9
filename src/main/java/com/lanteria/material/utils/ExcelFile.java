/*
 * Builds an .xlsx workbook in memory, lays out a titled table on its first sheet and writes it to
 * the path or File given at construction. It can also read the first sheet of that File back into
 * objects through the overridable getItemData. The layout rests on two shared counters:
 * tableVerticalOffset puts the header row at 1 + offset and data at 2 + offset, and
 * headerCellCounter holds the next free column, which every addHeader advances, so each addColumn
 * or addFormulaColumn fills the column its header just took. A sheet must exist before any table
 * method, since they all use sheet 0.
 */
package com.lanteria.material.utils;

import com.lanteria.material.constants.MaterialColor;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.velvezo.Dates;

/** Administra un achivo de Microsoft Excel **/
public class ExcelFile<T>
{

	/**
	 * Workbook built in memory; every table method works on its first sheet.
	 */
	private XSSFWorkbook workbook;
	private File file;
	/**
	 * Named cell styles, built lazily with defaults by getStyleMap unless setStyleMap supplied a
	 * map first.
	 */
	private ExcelStyleMap map;
	/**
	 * Vertical shift of the table: header row at 1 + offset, first data row at 2 + offset; created
	 * lazily and starts at 0.
	 */
	private IntegerProperty tableVerticalOffset;
	/**
	 * Index of the next header column; each addHeader call raises it by one, and nothing here
	 * resets it.
	 */
	private IntegerProperty headerCellCounter;
	/**
	 * When set, save writes here in preference to file.
	 */
	private String path;

	/**
	 * Writes the sheet name into A1 with the "title" style, which builds the default style map on
	 * first use; table methods only ever use the first sheet created.
	 */
	public void addSheet(String name) {
		XSSFSheet hoja = workbook.createSheet(name);
		Row fila = hoja.createRow(0);
		Cell celda = fila.createCell(0);
		celda.setCellValue(name);
		CellStyle titleCellStyle = getStyleMap().get("title");
		if (titleCellStyle != null) {
			celda.setCellStyle(titleCellStyle);
		}
	}

	public void addSheet() {
		workbook.createSheet();
	}

	public ExcelFile(String path) {
		this(path, null);
	}

	public ExcelFile(File file) {
		this(file, null);
	}

	public File getFile() {
		return file;
	}

	/** (PARA SOBRESCRIBIR) Método cargador de datos de una fila determinada **/
	public T getItemData(Map<String, Object> data) {
		// Returns null, so readDataFile yields an empty list unless a subclass maps each row's
		// header-to-value map to an item; an override returning null skips that row.
		return null;
	}

	/** Devuelve una Lista de Datos del tipo inferido (solo lectura) **/
	public List<T> readDataFile() {
		// Opens a separate workbook from file (path is not consulted) and reads sheet 0; if
		// opening or reading fails, the stack trace is printed and null is returned.
		try (FileInputStream excelFile = new FileInputStream(file);
				Workbook workbook = new XSSFWorkbook(excelFile)) {
			ArrayList<T> datas = new ArrayList<>();
			Sheet datatypeSheet = workbook.getSheetAt(0);
			Iterator<Row> iterator = datatypeSheet.iterator();
			// Counts rows that held at least one cell; the first such row supplies the headers.
			int rowCounter = 0;
			ArrayList<String> headers = new ArrayList<>();
			BooleanProperty headersSet = new SimpleBooleanProperty();
			while (iterator.hasNext()) {
				Row currentRow = iterator.next();
				Iterator<Cell> cellIterator = currentRow.iterator();
				Map<String, Object> data = new HashMap<>();
				boolean worked = false;
				while (cellIterator.hasNext()) {
					Cell currentCell = cellIterator.next();
					if (rowCounter == 0) {
						// Pads with null for skipped columns so the list index equals the column
						// index: headers in B and D give [null, B, null, D]. Header cells must
						// hold text, since getStringCellValue rejects numeric cells.
						while (headers.size() < currentCell.getColumnIndex()) {
							headers.add(null);
						}
						headers.add(currentCell.getStringCellValue());
					} else if (currentCell.getColumnIndex() < headers.size()) {
						// Only text and numeric cells are kept, numbers as Double; formula,
						// boolean and blank cells, and any cell right of the last header, are
						// dropped.
						if (currentCell.getCellTypeEnum() == CellType.STRING) {
							data.put(headers.get(currentCell.getColumnIndex()), currentCell.getStringCellValue());
						} else if (currentCell.getCellTypeEnum() == CellType.NUMERIC) {
							data.put(headers.get(currentCell.getColumnIndex()), currentCell.getNumericCellValue());
						}
					}
					worked = true;

				}
				if (rowCounter > 0) {
					// Every row after the header row reaches getItemData, even one whose map
					// stayed empty.
					T object = getItemData(data);
					if (object != null) {
						datas.add(object);
					}
				}
				// A row without cells leaves the counter unchanged, so an empty leading row cannot
				// become the header row.
				if (worked) {
					rowCounter++;
				}
			}
			return datas;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ExcelFile(File file, String sheetName) {
		// Output goes to file and path stays null; a null sheetName leaves the workbook without
		// sheets, so addSheet must run before any table method.
		workbook = new XSSFWorkbook();
		this.file = file;
		if (sheetName != null) {
			addSheet(sheetName);
		}
	}

	public void setStyleMap(ExcelStyleMap map) {
		this.map = map;
	}

	/**
	 * Colors from the material palette's standard web code; see getColor.
	 */
	public static XSSFColor getColorStandard(MaterialColor material) {
		return getColor(material.getStandardWebCode());
	}

	public static XSSFColor getColorSmallest(MaterialColor material) {
		return getColor(material.getSmallestWebCode());
	}

	/**
	 * Strips any '#' and parses the hex digits with Color.decode: "#FF0000" becomes "0xFF0000",
	 * RGB 255, 0, 0. Every call also logs the code to standard error.
	 */
	public static XSSFColor getColor(String hex) {
		java.awt.Color awtColor2 = java.awt.Color.decode("0x" + hex.replace("#", ""));
		XSSFColor myColor = new XSSFColor(awtColor2);
		System.err.println("GET COLOR HEX " + hex);
		return myColor;
	}

	/**
	 * Created on first access so getters and setters work without setup; the value starts at 0.
	 */
	public IntegerProperty tableVerticalOffsetProperty() {
		if (tableVerticalOffset == null) {
			tableVerticalOffset = new SimpleIntegerProperty(this, "tableVerticalOffset");
		}
		return tableVerticalOffset;
	}

	public void setTableVerticalOffset(int val) {
		tableVerticalOffsetProperty().set(val);
	}

	public int getTableVerticalOffset() {
		return tableVerticalOffsetProperty().get();
	}

	/**
	 * On first use builds six styles: "title" (bold 18pt blue text) and "header", "red", "orange",
	 * "green", "blue" (solid fills sharing one white 12pt font). A map given earlier through
	 * setStyleMap is returned as is, without these defaults.
	 */
	public ExcelStyleMap getStyleMap() {
		if (map == null) {
			map = new ExcelStyleMap(workbook);

			CellStyle defaultTitle = map.registerNewStyle("title");
			XSSFFont font = workbook.createFont();
			font.setBold(true);
			font.setFontHeightInPoints((short) 18);
			font.setColor(ExcelFile.getColorStandard(MaterialColor.material.BLUE));
			defaultTitle.setFont(font);

			CellStyle defaultHeader = map.registerNewStyle("header");
			((XSSFCellStyle) defaultHeader).setFillForegroundColor(ExcelFile.getColorStandard(MaterialColor.material.BLUE));
			((XSSFCellStyle) defaultHeader).setFillPattern(FillPatternType.SOLID_FOREGROUND);
			// This one font object serves all five fill styles, so changing it restyles every one
			// of them.
			XSSFFont fontHeader = workbook.createFont();
			fontHeader.setFontHeightInPoints((short) 12);
			fontHeader.setColor(ExcelFile.getColorStandard(MaterialColor.material.WHITE));
			defaultHeader.setFont(fontHeader);

			CellStyle redHeader = map.registerNewStyle("red");
			((XSSFCellStyle) redHeader).setFillForegroundColor(ExcelFile.getColorStandard(MaterialColor.material.RED));
			((XSSFCellStyle) redHeader).setFillPattern(FillPatternType.SOLID_FOREGROUND);
			redHeader.setFont(fontHeader);

			CellStyle orangeHeader = map.registerNewStyle("orange");
			((XSSFCellStyle) orangeHeader).setFillForegroundColor(ExcelFile.getColorStandard(MaterialColor.material.ORANGE));
			((XSSFCellStyle) orangeHeader).setFillPattern(FillPatternType.SOLID_FOREGROUND);
			orangeHeader.setFont(fontHeader);

			CellStyle greenHeader = map.registerNewStyle("green");
			((XSSFCellStyle) greenHeader).setFillForegroundColor(ExcelFile.getColorStandard(MaterialColor.material.GREEN));
			((XSSFCellStyle) greenHeader).setFillPattern(FillPatternType.SOLID_FOREGROUND);
			greenHeader.setFont(fontHeader);

			CellStyle blueHeader = map.registerNewStyle("blue");
			((XSSFCellStyle) blueHeader).setFillForegroundColor(ExcelFile.getColorStandard(MaterialColor.material.BLUE));
			((XSSFCellStyle) blueHeader).setFillPattern(FillPatternType.SOLID_FOREGROUND);
			blueHeader.setFont(fontHeader);

		}
		return map;
	}

	public IntegerProperty headerCellCounterProperty() {
		if (headerCellCounter == null) {
			headerCellCounter = new SimpleIntegerProperty();
			headerCellCounter.set(0);
		}
		return headerCellCounter;
	}

	public void setHeaderCellCounter(int count) {
		headerCellCounterProperty().set(count);
	}

	public int getHeaderCellCounter() {
		return headerCellCounterProperty().get();
	}

	/**
	 * Shorthand overloads: no cell style and no total row unless given.
	 */
	public void addColumn(String header, String headerStyle, Collection values) {
		addColumn(header, headerStyle, values, null, false);
	}
	
	public void addColumn(String header, String headerStyle, Collection values, boolean total) {
		addColumn(header, headerStyle, values, null, total);
	}
	
	public void addColumn(String header, String headerStyle, Collection values, ExcelStyle style) {
		addColumn(header, headerStyle, values, style, false);
	}
	
	
	/**
	 * Returns the last manual row break on sheet 0, or 0 when there is none; rows that merely hold
	 * data don't count.
	 */
	public int getLastRow() {
		XSSFSheet hoja = workbook.getSheetAt(0);
		int[] saltos = hoja.getRowBreaks();
		if (saltos != null && saltos.length > 0) {
			return saltos[saltos.length - 1];
		} else {
			return 0;
		}
	}

	/**
	 * Writes into column 0 of the row, creating the row first when it doesn't exist.
	 */
	public void writeText(int row, String text) {
		XSSFSheet hoja = workbook.getSheetAt(0);
		Row fila = hoja.getRow(row);
		if (fila == null) {
			fila = hoja.createRow(row);
		}
		Cell cell = fila.createCell(0);
		cell.setCellValue(text);
	}

	public void writeText(String text, int row, int column) {
		XSSFSheet hoja = workbook.getSheetAt(0);
		Row fila = hoja.getRow(row);
		if (fila == null) {
			fila = hoja.createRow(row);
		}
		Cell cell = fila.createCell(column);
		cell.setCellValue(text);
	}

	/**
	 * Writes the current time and date from Dates into column 0 of the row, joined by ", ".
	 */
	public void writeCurrentDate(int row) {
		XSSFSheet hoja = workbook.getSheetAt(0);
		Row fila = hoja.getRow(row);
		if (fila == null) {
			fila = hoja.createRow(row);
		}
		Cell cell = fila.createCell(0);
		cell.setCellValue(Dates.getNowTime().getAndroidLikeFormat() + ", " + Dates.getToday().getFullSpanishDate());
	}

	/**
	 * Adds a header, then one formula per element of ids in the new column; only the count of ids
	 * matters. The end column is forced to the column left of this one, while formula's start
	 * column must already be set. Example: new column 3 (D), start B, offset 0: row index 2 gets
	 * SUM(B3:C3), or B3-C3 for REST.
	 */
	public void addFormulaColumn(String name, ExcelFormula formula, Collection ids, ExcelStyle style) {
		addHeader(name);
		int column = getHeaderCellCounter() - 1;
		XSSFSheet hoja = workbook.getSheetAt(0);
		// First data row, directly under the header row at 1 + offset.
		int rowCounter = 2 + getTableVerticalOffset();
		for (Object val : ids) {
			Row row = hoja.getRow(rowCounter);
			if (row == null) {
				row = hoja.createRow(rowCounter);
			}
			Cell cell = row.createCell(column);
			cell.setCellType(CellType.FORMULA);
			formula.setEndColumn(column - 1);
			cell.setCellFormula(formula.getFormulaString(rowCounter));
			if (style != null) {
				cell.setCellStyle(style.getCellStyle());
			}
			rowCounter++;
		}
	}

	public void addRow(Collection values) {
	}

	/**
	 * Adds the header with the style named by field (which must be registered in the style map, or
	 * null for the default header style), then writes values downward from row 2 + offset; a null
	 * collection writes no cells. With total, a SUM of those rows goes in the next row: three
	 * values in column D at offset 0 fill rows 2 to 4 and put SUM(D3:D5) in row 5.
	 */
	public void addColumn(String title, String field, Collection values, ExcelStyle styling, boolean total) {
		addHeader(title, field, true);
		// The header just added took the counter's previous value, so this is the column to fill.
		int column = getHeaderCellCounter() - 1;
		XSSFSheet hoja = workbook.getSheetAt(0);
		int rowCounter = 2 + getTableVerticalOffset();
		int startRow = rowCounter;
		if (values != null) {
			System.out.println("Rick");
		}
		for (Object val : values != null ? values : new ArrayList<>()) {
			Row row = hoja.getRow(rowCounter);
			if (row == null) {
				row = hoja.createRow(rowCounter);
			}
			Cell cell = row.createCell(column);

			if (styling != null) {
				cell.setCellStyle(styling.getCellStyle());
			}
			// String, Integer, Double and Boolean keep their cell type; any other object, such as
			// a Long or Float, is written as its toString text, and null as an empty string.
			if (val instanceof String) {
				cell.setCellValue((String) val);
			} else if (val instanceof Integer) {
				cell.setCellValue((int) val);
			} else if (val instanceof Double) {
				cell.setCellValue((double) val);
			} else if (val instanceof Boolean) {
				cell.setCellValue((boolean) val);
			} else if (val != null) {
				cell.setCellValue(val.toString());
			} else {
				cell.setCellValue("");
			}
			rowCounter++;
		}
		
		int endRow = rowCounter - 1;
		if (total) {
			ExcelFormula formula = ExcelFormula.newFormula(ExcelFormula.SUM);
			formula.setStartColumn(column);
			formula.setEndColumn(column);
			Row row = hoja.getRow(rowCounter);
			if (row == null) {
				row = hoja.createRow(rowCounter);
			}
			Cell cell = row.createCell(column);
			cell.setCellType(CellType.FORMULA);
			cell.setCellFormula(formula.getFormulaString(startRow, endRow));
			// Creates a new cell style and font in the workbook on each call: centered white text
			// on indigo.
			ExcelStyle totalStyle = newExcelStyle();
			totalStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
			totalStyle.setBackgroundColor(MaterialColor.material.INDIGO);
			totalStyle.setFontColor(MaterialColor.material.WHITE);
			cell.setCellStyle(totalStyle.getCellStyle());
		}

	}

	/**
	 * Places a header with the default "header" style and returns a wrapper around that same
	 * shared CellStyle, so edits through it restyle every default header cell.
	 */
	public ExcelStyle addHeader(String title) {
		CellStyle original = addHeader(title, null).getCellStyle();
		return new ExcelStyle(workbook, original);
	}

	public ExcelStyle newExcelStyle() {
		return new ExcelStyle(workbook);
	}

	public XSSFFont newFont() {
		return workbook.createFont();
	}

	/**
	 * Width is in POI units of 1/256 of a character.
	 */
	public void setColumnWidth(int index, int width) {
		workbook.getSheetAt(0).setColumnWidth(index, width);
	}

	/**
	 * The row must already exist on sheet 0; a missing cell in it yields null.
	 */
	public Cell getCell(int row, int column) {
		XSSFSheet hoja = workbook.getSheetAt(0);
		Cell cell = hoja.getRow(row).getCell(column);
		return cell;
	}

	/**
	 * Removes the row, then shifts every later row up by one so no blank row remains; rows below
	 * end up one index lower.
	 */
	public void removeRow(int row) {
		XSSFSheet hoja = workbook.getSheetAt(0);
		hoja.removeRow(hoja.getRow(row));
		hoja.shiftRows(row + 1, hoja.getLastRowNum(), -1);
	}

	/**
	 * Looks headerStyle up by name in the style map; the name must be registered, since the
	 * wrapper reads the style's font when built. A null name falls back to the default header
	 * style; the boolean is not read.
	 */
	public ExcelStyle addHeader(String title, String headerStyle, boolean duda) {
		if (headerStyle != null) {
			ExcelStyle es = new ExcelStyle(workbook, getStyleMap().get(headerStyle));
			return addHeader(title, es);
		} else {
			return addHeader(title);
		}
	}

	/**
	 * Writes at row 1 + offset, column headerCellCounter, then advances the counter. Text after
	 * ':::::' becomes a cell comment: "Total:::::Monthly sum" shows "Total" with the note "Monthly
	 * sum"; anything after a second separator is dropped.
	 */
	public ExcelStyle addHeader(String title, ExcelStyle style) {
		XSSFSheet hoja = workbook.getSheetAt(0);
		Row row = hoja.getRow(1 + getTableVerticalOffset());
		if (row == null) {
			row = hoja.createRow(1 + getTableVerticalOffset());
		}
		Cell cell = row.createCell(getHeaderCellCounter());
		setHeaderCellCounter(getHeaderCellCounter() + 1);
		String headId = title.split(":::::")[0];
		String headComment = null;
		try {
			// Without the separator, split yields one element, so index 1 throws and headComment
			// stays null.
			headComment = title.split(":::::")[1];
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		cell.setCellValue(headId);
		if (headComment != null) {
			CreationHelper factory = workbook.getCreationHelper();
			Drawing drawing = hoja.createDrawingPatriarch();
			// Comment box spans from this cell two columns right and six rows down.
			ClientAnchor anchor = factory.createClientAnchor();
			anchor.setCol1(cell.getColumnIndex());
			anchor.setCol2(cell.getColumnIndex() + 2);
			anchor.setRow1(row.getRowNum());
			anchor.setRow2(row.getRowNum() + 6);
			Comment comment = drawing.createCellComment(anchor);
			RichTextString str = factory.createRichTextString(headComment);
			comment.setString(str);
			cell.setCellComment(comment);
		}
		if (style != null) {
			// A given style is applied as is, not copied, and the returned wrapper shares it.
			cell.setCellStyle(style.getCellStyle());
			return new ExcelStyle(workbook, cell.getCellStyle());
		} else {
			CellStyle headerCellStyle = getStyleMap().get("header");
			if (headerCellStyle != null) {
				cell.setCellStyle(headerCellStyle);
			}
			return new ExcelStyle(workbook, headerCellStyle);
		}
	}

	public void addHeaders(Collection headers) {
		// Each element must be a String; all get the default header style.
		for (Object o : headers) {
			addHeader((String) o);
		}
	}

	public void addColumns(Collection headers, HashMap<String, Collection> data, Collection stylesStrings) {
		addColumns(headers, data, stylesStrings, false);
	}

	public void addColumns(Collection headers, HashMap<String, Collection> data, Collection stylesStrings, boolean total) {
		// headers and stylesStrings must be ArrayLists with a style name or null at every header
		// index; each column's values come from data under the header text before ':::::', and a
		// missing key gives a column with only its header.
		for (int i = 0; i < headers.size(); i++) {
			Object header = ((ArrayList) headers).get(i);
			Object headerStyle = ((ArrayList) stylesStrings).get(i);
			String headId = ((String) header).split(":::::")[0];
			addColumn((String) header, (String) headerStyle, data.get(headId), total);
		}
	}

	public void save() {
		// Writes to path if set, otherwise to file, and does nothing if neither is set. The
		// workbook is closed afterwards in both branches, so save should be the last call;
		// failures are only printed.
		try {
			if (path != null) {
				try (FileOutputStream outputStream = new FileOutputStream(path)) {
					workbook.write(outputStream);
				} finally {
					workbook.close();
				}
			} else if (file != null) {
				try (FileOutputStream outputStream = new FileOutputStream(file)) {
					workbook.write(outputStream);
				} finally {
					workbook.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public String getPath() {
		return path;
	}

	public ExcelFile(String path, String sheetName) {
		// Output goes to path and file stays null.
		workbook = new XSSFWorkbook();
		this.path = path;
		if (sheetName != null) {
			addSheet(sheetName);
		}
	}

}
