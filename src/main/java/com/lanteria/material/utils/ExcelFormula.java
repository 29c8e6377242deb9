/*
 * Builds A1-style SUM or subtraction formula text from start and end column letters and zero-based
 * row indexes, adding 1 to each row for spreadsheet numbering.
 */
package com.lanteria.material.utils;

import org.apache.poi.ss.util.CellReference;

public class ExcelFormula
{
	public static String SUM = "SUM";
	public static String REST = "REST";

	private String formula;
	
	public static ExcelFormula newFormula(String v) {
		return new ExcelFormula(v);
	}
	
	private ExcelFormula(String formula) {
		this.formula = formula;
	}
	
	private String range;
	
	{
		range = "";
	}
	
	private String start;
	{
		start = "";
	}
	private String end;
	{
		end = "";
	}
	private int startVal;
	{
		startVal = 0;
	}
	private int endVal;
	{
		endVal = 0;
	}
	
	public void setStart(String letter, int val) {
		start = letter;
		startVal = val;
	}
	
	public void setStartColumn(int val) {
		String columnLetter = CellReference.convertNumToColString(val);
		start = columnLetter;
	}
	
	/**
	 * Converts a zero-based index to letters: 0 gives A, 27 gives AB.
	 */
	public void setEndColumn(int val) {
		String columnLetter = CellReference.convertNumToColString(val);
		end = columnLetter;
	}
	
	/**
	 * Start column pairs with rowA, end column with rowB: start D, end D, rows 2 and 4 give
	 * SUM(D3:D5); any other formula name gives null.
	 */
	public String getFormulaString(int rowA, int rowB) {
		if (formula.equals(SUM)) {
			return formula + "(" + start + (rowA+1) + ":" + end + (rowB+1) + ")";
		} else if (formula.equals(REST)) {
			return start + (rowA+1)  + "-" + end + (rowB+1);
		}
		return null;
	}
	
	/**
	 * Uses one row on both ends: row 2 with start B and end C gives SUM(B3:C3), or B3-C3 for REST.
	 */
	public String getFormulaString(int row) {
		row++;
		if (formula.equals(SUM)) {
			return formula + "(" + start + row + ":" + end + row + ")";
		} else if (formula.equals(REST)) {
			return start + row + "-" + end + row;
		}
		return null;
	}
	
	@Override
	public String toString() {
		return formula + "(" + range + ")";
	}

}
