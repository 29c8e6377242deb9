/*
 * Wraps one POI CellStyle and its font so callers can set alignment, number format, fill and font
 * color. The two-argument constructor shares an existing style, so changes reach every cell using
 * it, while the one-argument constructor creates a new style and font in the workbook.
 */
package com.lanteria.material.utils;

import com.lanteria.material.constants.MaterialColor;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExcelStyle {
	
	private CellStyle style;
	private XSSFFont font;
	
	public CellStyle getCellStyle() {
		return style;
	}
	private Workbook book;
	
	/**
	 * style must be an XSSFCellStyle; its current font is kept for setFontColor.
	 */
	public ExcelStyle(Workbook book, CellStyle style) {
		this.book = book;
		this.style = style;
		font = ((XSSFCellStyle)style).getFont();
	}
	
	public ExcelStyle(Workbook book) {
		this.book = book;
		style = book.createCellStyle();
		font = (XSSFFont) book.createFont();
		style.setFont(font);
	}

	public void setHorizontalAlignment(HorizontalAlignment align) {
		style.setAlignment(align);
	}
	
	public void setCurrency() {
		style.setDataFormat((short)8);
	}
	
	public void setPercentage() {
		// Registers or reuses the "0.00%" format, so 0.125 shows as 12.50%.
		style.setDataFormat(book.createDataFormat().getFormat("0.00%"));
	}
	
	/**
	 * Accepts hex with or without '#', parsed by ExcelFile.getColor; the solid pattern makes the
	 * fill color show.
	 */
	public void setBackgroundColor(String color) {
		((XSSFCellStyle)style).setFillForegroundColor(ExcelFile.getColor(color));
		((XSSFCellStyle)style).setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}
	
	public void setBackgroundColor(MaterialColor material) {
		((XSSFCellStyle)style).setFillForegroundColor(ExcelFile.getColorStandard(material));
		((XSSFCellStyle)style).setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}
	
	public void setFontColor(String code) {
		font.setColor(ExcelFile.getColor(code));
	}
	
	public void setFontColor(MaterialColor material) {
		font.setColor(ExcelFile.getColor(material.getStandardWebCode()));
	}
	
}
