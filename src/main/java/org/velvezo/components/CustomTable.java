/*
 * Provides a scrollable table base whose subclasses supply the plus, minus, delete and
 * table-change behaviour, plus shared JLabel templates that format and size each column. A table
 * is built from column titles or from a ready model, with one label per column. The inner
 * ThisTable installs one renderer that reuses each column's label for every cell and reads its
 * "LETRA" color and "ANCHO" width client properties. Formatting labels override setText, so the
 * renderer only passes the cell text and each label turns it into money, counts, dates or times.
 * The title-built constructor also wires model changes to whenTableChanges and binds Delete, plus,
 * minus and the arrow keys to the abstract hooks and to upRow and downRow.
 */
package org.velvezo.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.Hora;
import org.velvezo.Operaciones;

public abstract class CustomTable extends JScrollPane
{

    /**
     * Template for money columns: null, blank or "-" text shows "-", and anything else is parsed
     * as a double and formatted with Focus.moneda, so non-numeric text throws
     * NumberFormatException.
     */
    public static final JLabel MONEDA_LABEL = new JLabel()
    {

	@Override
	public void setText(String texto)
	{
	    if ((texto == null)
		    || (texto.equals(""))
		    || (texto.equals("-"))) {
		super.setText("-");
	    } else {
		super.setText(Focus.moneda.format(Double.parseDouble(texto.toString())));
	    }
	}

    };

    static {
	MONEDA_LABEL.setFont(new Font("Tahoma", Font.BOLD, 16));
	MONEDA_LABEL.setForeground(Color.BLUE);
	// LETRA is the foreground the renderer restores on each unselected cell, and ANCHO is the
	// column width in pixels it applies. Every label used as a column template needs both, because
	// the renderer and the width loop read them without a null check.
	MONEDA_LABEL.putClientProperty("LETRA", Color.BLUE);
	MONEDA_LABEL.putClientProperty("ANCHO", 150);
	MONEDA_LABEL.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Filler column one pixel wide, with no text formatting.
     */
    public static final JLabel VACIO_LABEL = new JLabel();

    static {
	VACIO_LABEL.putClientProperty("ANCHO", 1);
	VACIO_LABEL.putClientProperty("LETRA", Color.BLACK);
    }

    public static final JLabel TEXTO_LARGO_LABEL = new JLabel();

    static {
	TEXTO_LARGO_LABEL.setFont(new Font("Tahoma", Font.BOLD, 17));
	TEXTO_LARGO_LABEL.putClientProperty("ANCHO", 580);
	TEXTO_LARGO_LABEL.putClientProperty("LETRA", Color.BLACK);
    }

    public static final JLabel TEXTO_MEDIANO_LABEL = new JLabel();

    static {
	TEXTO_MEDIANO_LABEL.setFont(new Font("Tahoma", Font.BOLD, 15));
	TEXTO_MEDIANO_LABEL.putClientProperty("ANCHO", 480);
	TEXTO_MEDIANO_LABEL.putClientProperty("LETRA", Color.BLACK);
    }

    public static final JLabel TEXTO_CORTO_LABEL = new JLabel();

    static {
	TEXTO_CORTO_LABEL.setFont(new Font("Tahoma", Font.PLAIN, 18));
	TEXTO_CORTO_LABEL.putClientProperty("ANCHO", 230);
	TEXTO_CORTO_LABEL.putClientProperty("LETRA", Color.BLACK);
    }

    public static final JLabel ID_LABEL = new JLabel();

    static {
	ID_LABEL.setFont(new Font("Tahoma", Font.PLAIN, 16));
	ID_LABEL.setForeground(Color.BLUE);
	ID_LABEL.putClientProperty("LETRA", Color.BLUE);
	ID_LABEL.putClientProperty("ANCHO", 180);
	ID_LABEL.setHorizontalAlignment(SwingConstants.CENTER);

    }

    /**
     * Gets no ANCHO or LETRA here, so it can serve as a column template only after those
     * properties are put on it.
     */
    public static final JLabel DATE_LABEL = new JLabel();

    /**
     * Unit word that NUMERO_LABEL and NUMERO_MIXTO_LABEL append when the value is exactly 1. It is
     * static, so every table shares it.
     */
    private static String wordOne = "";

    /**
     * Unit word appended for any whole value other than 1.
     */
    private static String wordMore = "";

    public static final JLabel NUMERO_LABEL = new JLabel()
    {

	@Override
	public void setText(String texto)
	{
	    // wordOne and wordMore are static; a title-built table copies its own unit words into them
	    // before each of its cells is painted.
	    System.out.println(wordOne + " " + wordMore);
	    if ((texto == null)
		    || (texto.equals(""))
		    || (texto.equals("-"))) {
		super.setText("-");
	    } else {
		// For "1" or "1.0" the parsed value equals 1 and the singular word is used. For "3" the
		// label shows Focus.entero's text for 3 followed by the plural word.
		if (Double.parseDouble(texto.toString()) == 1) {
		    super.setText(Focus.entero.format(Double.parseDouble(texto
			    .toLowerCase())) + " " + wordOne);
		} else {
		    super.setText(Focus.entero.format(Double.parseDouble(texto
			    .toLowerCase())) + " " + wordMore);
		}
	    }
	}

    };

    static {
	NUMERO_LABEL.setFont(new Font("Tahoma", Font.BOLD, 15));
	NUMERO_LABEL.putClientProperty("ANCHO", 110);
	NUMERO_LABEL.putClientProperty("LETRA", Color.BLACK);
	NUMERO_LABEL.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Same number formatting as NUMERO_LABEL, but with no unit word.
     */
    public static final JLabel NUMERO_VACIO_LABEL = new JLabel()
    {

	@Override
	public void setText(String texto)
	{
	    if ((texto == null)
		    || (texto.equals(""))
		    || (texto.equals("-"))) {
		super.setText("-");
	    } else {
		super.setText(Focus.entero.format(Double.parseDouble(texto.toLowerCase())));
	    }
	}

    };

    static {
	NUMERO_VACIO_LABEL.setFont(new Font("Tahoma", Font.BOLD, 15));
	NUMERO_VACIO_LABEL.putClientProperty("ANCHO", 110);
	NUMERO_VACIO_LABEL.putClientProperty("LETRA", Color.BLACK);
	NUMERO_VACIO_LABEL.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public static final JLabel FECHA_LABEL = new JLabel()
    {

	@Override
	public void setText(String texto)
	{
	    if ((texto == null)
		    || (texto.equals(""))
		    || (texto.equals("-"))) {
		super.setText("-");
	    } else {
		// The text goes to Fecha with the fixed second argument shown. The label shows the weekday
		// name from Dates, then the date text Fecha builds with " de " as its joiner.
		Fecha fecha = new Fecha(texto.toString(), 1231);
		super.setText(Dates.getWeekDayName(fecha) + " " + fecha.getSpanishTextDate(" de "));
	    }
	}

    };

    static {
	FECHA_LABEL.setFont(new Font("Tahoma", Font.PLAIN, 13));
	FECHA_LABEL.putClientProperty("ANCHO", 220);
	FECHA_LABEL.putClientProperty("LETRA", Color.BLUE);
	FECHA_LABEL.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public static final JLabel HORA_LABEL = new JLabel()
    {

	@Override
	public void setText(String texto)
	{

	    if ((texto == null)
		    || (texto.equals(""))
		    || (texto.equals("-"))) {
		super.setText("-");
	    } else {
		// The text is parsed by Hora and shown in its 12-hour form.
		Hora hora = new Hora(texto.toString());
		super.setText(hora.getTimeFormat12());
	    }

	}

    };

    static {
	HORA_LABEL.setFont(new Font("Tahoma", Font.BOLD, 12));
	HORA_LABEL.putClientProperty("ANCHO", 120);
	HORA_LABEL.putClientProperty("LETRA", Color.BLUE);
	HORA_LABEL.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public static final JLabel NUMERO_MIXTO_LABEL = new JLabel()
    {

	@Override
	public void setText(String texto)
	{
	    if ((texto == null)
		    || (texto.equals(""))
		    || (texto.equals("-"))) {
		super.setText("-");
	    } else {
		// Whole values are counts with unit words and fractional ones are weights. "2.5" casts to
		// 2, which differs from 2.5, so it shows Focus.granel's text plus " kg". "3.0" casts to 3,
		// which is equal, so it takes the plural word.
		if ((int) Double.parseDouble(texto.toString()) == Double.parseDouble(texto.toString())) {
		    if (Double.parseDouble(texto.toString()) == 1) {
			super.setText(Focus.entero.format(Double.parseDouble(texto
				.toLowerCase())) + " " + wordOne);
		    } else {
			super.setText(Focus.entero.format(Double.parseDouble(texto
				.toLowerCase())) + " " + wordMore);
		    }
		} else {
		    super.setText(Focus.granel.format(Double.parseDouble(texto
			    .toLowerCase())) + " kg");
		}
	    }
	}

    };

    static {
	NUMERO_MIXTO_LABEL.setFont(new Font("Tahoma", Font.BOLD, 15));
	NUMERO_MIXTO_LABEL.putClientProperty("ANCHO", 110);
	NUMERO_MIXTO_LABEL.putClientProperty("LETRA", Color.BLACK);
	NUMERO_MIXTO_LABEL.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public static final String DESCUENTO = "descuento";

    /**
     * Requires the pane to sit directly in a JTabbedPane. Any other parent fails the cast with
     * ClassCastException, and a pane with no parent gets a NullPointerException.
     */
    public void killFromContainer()
    {
	((JTabbedPane) getParent()).remove(this);
    }

    /**
     * Set only by the title-built constructor; it stays null for tables built from a model.
     */
    private Object[] titles;

    public double getDoubleValueAtSelectedRow(int columna)
    {
	// Needs exactly one selected row, otherwise getValueAtSelectedRow returns null and toString
	// throws NullPointerException. The cell text must also parse as a double.
	return Double.parseDouble(getValueAtSelectedRow(columna).toString());
    }

    public double getDoubleValueAt(int fila, int columna)
    {
	return Double.parseDouble(getValueAt(fila, columna).toString());
    }

    public int getIntValueAtSelectedRow(int columna)
    {
	// Needs a single selected row. Cells rewritten by addQuantity hold a Double whose text, such
	// as "3.0", Integer.parseInt rejects, so use the double getters for those columns.
	return Integer.parseInt(getValueAtSelectedRow(columna).toString());
    }

    public int getIntValueAt(int fila, int columna)
    {
	return Integer.parseInt(getValueAt(fila, columna).toString());
    }

    public int getIntSumAt(int column)
    {
	int entero = 0;
	// Walks every row. The int total wraps on overflow, and a cell that is not an integer aborts
	// the sum with NumberFormatException.
	for (int i = 0; i < tabla.getRowCount(); i++) {
	    entero += getIntValueAt(i, column);
	}
	return entero;
    }

    public double getDoubleSumAt(int column)
    {
	return getDoubleSumAt(column, false);
    }

    public double getDoubleSumAt(int column, boolean roundToHalf)
    {
	double entero = 0;
	for (int i = 0; i < tabla.getRowCount(); i++) {
	    entero += getDoubleValueAt(i, column);
	}
	// Rounding is applied once to the finished total by Operaciones.roundToHalf, not to each cell.
	if (roundToHalf) {
	    return Operaciones.roundToHalf(entero);
	} else {
	    return entero;
	}

    }

    public Object[] getValuesAt(int filas[], int columna)
    {
	// An empty row array yields null rather than an empty array. Callers must check for null, for
	// example from getValuesAtSelectedRows when nothing is selected, because JTable then reports
	// an empty array.
	if (filas.length > 0) {
	    Object data[] = new Object[filas.length];

	    for (int i = 0; i < filas.length; i++) {
		data[i] = getValueAt(filas[i], columna);
	    }
	    return data;
	} else {
	    return null;
	}
    }

    public Object[] getValuesAtSelectedRows(int columna)
    {
	int rows[] = getSelectedRows();

	return getValuesAt(rows, columna);
    }

    public Object getValueAt(int fila, int columna)
    {
	return tabla.getValueAt(fila, columna);
    }

    public Object getValueAtSelectedRow(int columna)
    {
	// Returns null both when nothing is selected and when several rows are, so it only answers for
	// a single selection.
	if (tabla.getSelectedRowCount() == 1) {
	    return getValueAt(tabla.getSelectedRow(), columna);
	} else {
	    return null;
	}
    }

    public void removeRowsWithValue(String value, int columna)
    {
	for (int i = 0; i < tabla.getRowCount(); i++) {
	    // Matches the cell's text ignoring case, and a null cell throws NullPointerException. Each
	    // removal also moves the selection through removeRow and fires the model listener.
	    if (tabla.getValueAt(i, columna).toString().equalsIgnoreCase(value)) {
		removeRow(i);
		// La siguiente fila ocupa ahora este indice
		i--;
	    }
	}
    }

    public int[] getSelectedRows()
    {
	return tabla.getSelectedRows();
    }

    public int getRowWithValue(String value, int columna)
    {
	// -1 means no row matched; otherwise the scan returns the first match from the top.
	int entero = -1;

	for (int i = 0; i < tabla.getRowCount(); i++) {
	    if (tabla.getValueAt(i, columna).toString().equalsIgnoreCase(value)) {
		return i;
	    }
	}

	return entero;
    }

    public void removeRow(int row)
    {
	((DefaultTableModel) tabla.getModel()).removeRow(row);

	// Keeps the selection at the same index, which now holds the next row, or falls back to the
	// new last row. Example: with rows 0 to 2, removing 2 leaves two rows; 2 is greater than 1, so
	// row 1 is selected. An emptied table is left with nothing selected.
	if (tabla.getRowCount() > 0) {

	    if (row <= tabla.getRowCount() - 1) {
		setSelectedRow(row);
	    } else {
		setSelectedRow(tabla.getRowCount() - 1);
	    }

	}

    }

    public void setSelectedRow(int row)
    {
	// Selects exactly this one row and replaces any earlier selection. JTable throws
	// IllegalArgumentException for an index outside the rows.
	tabla.setRowSelectionInterval(row, row);
    }

    public void addQuantity(int fila, int columna, double cantidad)
    {
	double valor = Double.parseDouble(tabla.getValueAt(fila, columna).toString());

	// Writes back a Double, so the cell's text becomes "3.0" even if it held "2". The model change
	// also fires the listener that calls whenTableChanges.
	tabla.setValueAt(valor + cantidad, fila, columna);
    }

    public boolean addQuantity(int fila, int columna, double cantidad, double limite)
    {
	double valor = Double.parseDouble(tabla.getValueAt(fila, columna).toString());

	// Adds only if the result stays at or under limite. With valor 4, cantidad 1 and limite 5 the
	// test passes (4 <= 4) and stores 5.0. With valor 5 it fails and the cell is untouched.
	if (valor <= (limite - cantidad)) {
	    addQuantity(fila, columna, cantidad);
	    return true;
	}

	return false;
    }

    public boolean removeQuantity(int fila, int columna, double cantidad)
    {
	double valor = Double.parseDouble(tabla.getValueAt(fila, columna).toString());

	// Refuses to go below zero: 0.5 minus 1 returns false and leaves the cell alone, while 1 minus
	// 1 stores 0.0.
	if (valor >= cantidad) {
	    tabla.setValueAt(valor - cantidad, fila, columna);
	    return true;
	} else {
	    return false;
	}
    }

    public int getSelectedRow()
    {
	return tabla.getSelectedRow();
    }

    public void addOne(int fila, int columna)
    {
	addQuantity(fila, columna, 1);
    }

    public boolean addOne(int fila, int columna, double limite)
    {
	return addQuantity(fila, columna, 1, limite);
    }

    public boolean removeOne(int fila, int columna)
    {
	return removeQuantity(fila, columna, 1);
    }

    public void addRow(Object[] valores)
    {
	((DefaultTableModel) tabla.getModel()).addRow(valores);
    }

    /**
     * Hook that the title-built constructor binds to the plus and keypad add keys.
     */
    public abstract void plusButton();

    /**
     * Hook bound to the minus and keypad subtract keys.
     */
    public abstract void minusButton();

    /**
     * Hook bound to the Delete key.
     */
    public abstract void deleteButton();

    /**
     * Called after every model change on title-built tables. This includes the changes this class
     * makes in addRow, removeRow and the quantity methods.
     */
    public abstract void whenTableChanges();

    public JTable getTable()
    {
	return tabla;
    }

    public void addProperty(String clave, Object propiedad)
    {
	this.putClientProperty(clave, propiedad);
    }

    public void setSingleSelectionMode()
    {
	getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void setMultiSelectionMode()
    {
	getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Returns null when the property is absent, because toString on the missing value throws
     * NullPointerException, which is caught here. Any other value comes back as its toString text.
     */
    public String getProperty(String clave)
    {
	try {
	    return getClientProperty(clave).toString();
	} catch (NullPointerException e) {
	    return null;
	}
    }

    public void setRowHeight(int ancho)
    {
	tabla.setRowHeight(ancho);
    }

    /**
     * JTable that applies the column label templates as renderers and widths. A single flag makes
     * every cell editable or every cell read-only.
     */
    private class ThisTable extends JTable
    {

	private boolean editable;

	public ThisTable(DefaultTableModel modelo, JLabel[] etiquetas)
	{
	    // Read-only by default.
	    this(modelo, etiquetas, false);
	}

	public ThisTable(DefaultTableModel modelo, JLabel[] etiquetas, boolean editable)
	{
	    super();

	    this.editable = editable;

	    // With a null model, the JTable's own default empty model stays. It has no columns, so the
	    // width loop below does nothing.
	    if (modelo != null) {
		setModel(modelo);
	    }

	    TableCellRenderer r = new TableCellRenderer()
	    {

		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
		{
		    // One label instance paints every cell of the column, so each property must be reset
		    // on every call. Otherwise the previous cell's state, such as the selection colors,
		    // would carry over.
		    etiquetas[column].setOpaque(true);
		    etiquetas[column].setForeground((Color) etiquetas[column].getClientProperty("LETRA"));
		    // Even column indices get a light cyan background and odd ones white, so the stripes
		    // run by column, not by row.
		    if (column % 2 == 0) {
			etiquetas[column].setBackground(new Color(204, 255, 255));
		    } else {
			etiquetas[column].setBackground(Color.WHITE);
		    }
		    // A null or empty cell sets empty text, which the formatted labels show as "-".
		    if (value != null && !value.toString().equals("")) {
			etiquetas[column].setText(value.toString());

		    } else {
			etiquetas[column].setText("");
		    }

		    // A selected row overrides the column colors with white text on blue.
		    if (isSelected) {
			etiquetas[column].setOpaque(true);
			etiquetas[column].setForeground(Color.WHITE);
			etiquetas[column].setBackground(Color.BLUE);
		    }

		    return etiquetas[column];
		}

	    };

	    // Each column gets at least its label's ANCHO, and all but the last are also capped at it,
	    // so only the last column grows to take leftover width. The etiquetas array needs one
	    // label with an ANCHO property for each model column.
	    for (int i = 0; i < getColumnCount(); i++) {
		getColumnModel().getColumn(i).setCellRenderer(r);
		int ancho = Integer.parseInt(etiquetas[i].getClientProperty("ANCHO").toString());
		if (i < getColumnCount() - 1) {
		    getColumnModel().getColumn(i).setMaxWidth(ancho);
		}
		getColumnModel().getColumn(i).setMinWidth(ancho);
	    }
	}

	public ThisTable(Object[] titles, JLabel[] etiquetas)
	{
	    this(titles, etiquetas, false);
	}

	public ThisTable(Object[] titles, JLabel[] etiquetas, boolean editable)
	{
	    super();
	    this.editable = editable;
	    DefaultTableModel modelo = new DefaultTableModel();
	    modelo.setColumnIdentifiers(titles);
	    setModel(modelo);

	    TableCellRenderer r = new TableCellRenderer()
	    {

		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
		{
		    etiquetas[column].setOpaque(true);
		    etiquetas[column].setForeground((Color) etiquetas[column].getClientProperty("LETRA"));
		    if (column % 2 == 0) {
			etiquetas[column].setBackground(new Color(204, 255, 255));
		    } else {
			etiquetas[column].setBackground(Color.WHITE);
		    }
		    // Must come before setText, because that is where the count labels read the shared
		    // words.
		    CustomTable.wordOne = singularWord;
		    CustomTable.wordMore = pluralWord;
		    if (value != null && !value.toString().equals("")) {
			etiquetas[column].setText(value.toString());

		    } else {
			etiquetas[column].setText("");
		    }

		    if (isSelected) {
			etiquetas[column].setOpaque(true);
			etiquetas[column].setForeground(Color.WHITE);
			etiquetas[column].setBackground(Color.BLUE);
		    }

		    return etiquetas[column];
		}

	    };

	    for (int i = 0; i < getColumnCount(); i++) {
		getColumnModel().getColumn(i).setCellRenderer(r);
		int ancho = Integer.parseInt(etiquetas[i].getClientProperty("ANCHO").toString());
		if (i < getColumnCount() - 1) {
		    getColumnModel().getColumn(i).setMaxWidth(ancho);
		}
		getColumnModel().getColumn(i).setMinWidth(ancho);
	    }
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
	    // One answer for every cell. CustomTable builds its tables through the constructors that
	    // pass false.
	    return editable;
	}

	@Override
	public boolean isFocusable()
	{
	    // The table never takes keyboard focus, so JTable's own key handling does not move the
	    // selection. The arrow keys listed in the title-built constructor call upRow and downRow
	    // instead.
	    return false;
	}

    }

    private CustomTableHeaderRenderer renderer;

    private DefaultTableModel modelo;

    private JLabel etiquetas[];

    /**
     * Created only by the title-built constructor, so getKeys returns null for tables built from a
     * model.
     */
    private ArrayList<OriginalKey> listenerKeys;

    private ThisTable tabla;

    /**
     * This table's own unit words. The renderer copies them into the static pair before painting
     * each cell.
     */
    private String singularWord = "";

    private String pluralWord = "";

    /**
     * Builds no inner table: tabla stays null, and every method that reads it throws
     * NullPointerException.
     */
    public CustomTable()
    {
	super();
    }

    public CustomTable(Object[] titles, JLabel[] etiquetas, int alturaFila)
    {
	this(titles, etiquetas, alturaFila, "", "");
    }

    /**
     * The singular and plural words are kept per table and copied into the static fields before
     * each of this table's cells is painted.
     */
    public CustomTable(Object[] titles, JLabel[] etiquetas, int alturaFila, String singular, String plural)
    {
	// inicializar las variables
	CustomTable.wordOne = singular;
	// Set now as well, so labels formatted before this table's first paint already see its words.
	CustomTable.wordMore = plural;
	this.singularWord = singular;
	this.pluralWord = plural;
	this.titles = titles;
	this.etiquetas = etiquetas;

	// El renderer del encabezado
	renderer = new CustomTableHeaderRenderer();

	// Crea el objeto tabla
	tabla = new ThisTable(titles, etiquetas);
	// Body rows take the height that renderer.getHeaderHeight() returns.
	tabla.setRowHeight(renderer.getHeaderHeight());
	setViewportView(tabla);

	// Every insert, delete or update of the model, including those from addRow, removeRow and the
	// quantity methods, prints the event's row and column bounds and then calls whenTableChanges.
	tabla.getModel().addTableModelListener(new TableModelListener()
	{
	    @Override
	    public void tableChanged(TableModelEvent e)
	    {
		System.out.println("first row=" + e.getFirstRow());
		System.out.println("last row=" + e.getLastRow());
		System.out.println("column=" + e.getColumn());
		whenTableChanges();
	    }
	});

	renderer.setTableCellRendererComponent(tabla);

	// Crear el arreglo de listeners:
	listenerKeys = new ArrayList<OriginalKey>();

	// Agregar el listener para la tecla supr:
	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_DELETE,
		"BOTON_SUPRIMIR_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		deleteButton();
	    }

	}));

	// Agregar el listener para la tecla menos:
	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_MINUS,
		"BOTON_MENOS_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		minusButton();
	    }

	}));

	// The keypad subtract key does the same as the main minus key.
	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_SUBTRACT,
		"BOTON_SUBTRACT_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		minusButton();
	    }

	}));

	// The main plus key and the keypad add key below both call plusButton.
	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_PLUS,
		"BOTON_PLUS_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		plusButton();
	    }

	}));
	// Agregar el listener para la tecla mas:
	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_ADD,
		"BOTON_ADD_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		plusButton();
	    }

	}));

	// Agregar las felchas ARRIBA y ABAJO
	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_UP,
		"UP_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		upRow();
	    }

	}));

	listenerKeys.add(new OriginalKey(
		KeyEvent.VK_DOWN,
		"DOWN_CUSTOMTABLE",
		new AbstractAction()
	{

	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		downRow();
	    }

	}));

	// In Swing, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these bindings act while focus is on this
	// pane or on any component inside it.
	new OriginalKeyListener(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, listenerKeys);
    }

    public ArrayList<OriginalKey> getKeys()
    {
	return listenerKeys;
    }

    public void downRow()
    {
	JTable TABLE = getTable();
	// With a selection, moves it down one row unless it is already on the last row. With no
	// selection, selects the first row.
	if (TABLE.getSelectedRowCount() > 0) {
	    if (TABLE.getSelectedRow() < TABLE.getRowCount() - 1) {
		TABLE.setRowSelectionInterval(TABLE.getSelectedRow() + 1, TABLE.getSelectedRow() + 1);
	    }
	} else if (TABLE.getRowCount() > 0) {
	    TABLE.setRowSelectionInterval(0, 0);
	}
	// Desplaza la vista si la fila seleccionada queda debajo del area visible
	if (TABLE.getSelectedRow() * TABLE.getRowHeight() > getViewport().getViewPosition().y
		+ this.getHeight()
		- (TABLE.getRowHeight() * 2)) {
	    // Scrolls so the selected row sits about two rows plus 6 pixels above the pane's bottom
	    // edge. Example: row height 30, pane height 300, view at y 0, row 9 selected; 270 > 240,
	    // so the view moves to 270 - (300 - 66) = 36.
	    getViewport().setViewPosition(
		    new Point(
			    0,
			    TABLE.getSelectedRow()
			    * TABLE.getRowHeight()
			    - (this.getHeight()
			    - (((TABLE.getRowHeight() * 2)) + 6))));
	}
    }

    public boolean isRowVisible()
    {

	return false;
    }

    public void upRow()
    {
	JTable TABLE = getTable();
	// Moves the selection up one row unless it is already on the first row. With no selection,
	// upward movement starts from the last row.
	if (TABLE.getSelectedRowCount() > 0) {
	    if (TABLE.getSelectedRow() > 0) {
		TABLE.setRowSelectionInterval(TABLE.getSelectedRow() - 1, TABLE.getSelectedRow() - 1);
	    }
	} else if (TABLE.getRowCount() > 0) {
	    TABLE.setRowSelectionInterval(TABLE.getRowCount() - 1, TABLE.getRowCount() - 1);
	}
	// If the selected row's top is above the visible area, scrolls so it becomes the first visible
	// row. Example: row 2 at height 30 starts at 60, above a view starting at 90, so the view
	// moves to 60.
	if (TABLE.getSelectedRow() * TABLE.getRowHeight() < getViewport().getViewPosition().y) {
	    getViewport().setViewPosition(new Point(0, TABLE.getSelectedRow() * TABLE.getRowHeight()));
	}
    }

    public CustomTableHeaderRenderer getHeaderRenderer()
    {
	return renderer;
    }

    /**
     * Tables built from a model get renderers and widths but no model listener and no key
     * bindings, so this class never calls whenTableChanges or the button hooks for them. Their
     * count labels use whichever unit words the last title-built table stored.
     */
    public CustomTable(DefaultTableModel modelo, JLabel[] etiquetas)
    {
	super();
	// Kept only here; title-built tables leave modelo null and reach their model through tabla.
	this.modelo = modelo;
	this.etiquetas = etiquetas;
	this.renderer = new CustomTableHeaderRenderer();
	tabla = new ThisTable(modelo, etiquetas);
	tabla.setRowHeight(renderer.getHeaderHeight());

	setViewportView(tabla);

	renderer.setTableCellRendererComponent(tabla);
    }

}
