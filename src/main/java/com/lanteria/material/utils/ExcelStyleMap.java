package com.lanteria.material.utils;

import java.util.HashMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/** Maneja una colección de estilos para Excel inferidos en un HashMap **/
public class ExcelStyleMap extends HashMap<String, CellStyle> {
	
	private Workbook book;
	
	public ExcelStyleMap(Workbook book) {
		this.book = book;
	}
	
	/** Crea un CellStyle en blanco nuevo y lo almacena en el mapa **/
	public CellStyle registerNewStyle(String name) {
		CellStyle style = book.createCellStyle();
		this.put(name, style);
		return style;
	}
	
}
