/*
 * Builds the program's documents and reports from sales, purchases, payments, bank movements and
 * articles. Sale, purchase and quote documents go through fill, which loads a compiled design from
 * the working folder and fills it with header parameters and one map per line. output then either
 * prints the result on the printer getReportPrinter names or writes a PDF, while the e-mail
 * senders write the files on a background thread before handing them to the mailers. Every Excel
 * report first asks for a target through saveFile, which remembers the last folder per key in the
 * settings file. It then collects parallel lists, one per column in row order, lays them out with
 * newExcel, addColumn and widths, saves, and shows a toast. Chart methods build a
 * VentasImporteChart and open it in a window of its own, owned by the main one.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.EmailRecipient;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.ExcelStyle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * The program's reports. Excel files of sales, purchases, payments, bank movements and the
 * inventory, written where the user chooses; charts of sales in a window of their own; and the
 * documents of a sale, a purchase and a quote, filled from the compiled JasperReports designs that
 * the program copies to its working folder at start (orden_venta, orden_compra, cotizacion_real),
 * then saved as PDF, printed or sent by e-mail.
 */
public class Reports {

    /**
     * Output of a document: a PDF file.
     */
    public static final int PDF = 0;

    /**
     * Output of a document: the report printer.
     */
    public static final int IMPRESION = 1;

    /**
     * Folder of the working directory where the documents that are opened or sent are written.
     */
    private static final File DOCUMENTOS = new File("documentos");

    /**
     * The VAT rate; prices include it.
     */
    private static final double IVA = 0.16;

    // ---------------------------------------------------------------------------------------
    // Documents (JasperReports)

    /**
     * PDF: with abrir, writes the order to the documents folder and opens it; otherwise asks where
     * to save it. IMPRESION: prints it on the report printer.
     */
    public void printRealVentaReport(Venta venta, int mode, boolean abrir) {
        // fillVenta builds the document from the sale, and output then routes it to a PDF or the
        // printer. A JRException from loading, filling or exporting is logged and shown in a toast
        // instead of reaching the caller.
        try {
            // The PDF name carries the sale key, so key 1520 gives orden_venta_1520.pdf. Opening
            // the same sale again with abrir therefore replaces the earlier file in the documents
            // folder.
            output(fillVenta(venta), mode, abrir, "orden_venta_" + venta.getKey() + ".pdf", "Guardar orden de venta");
        } catch (JRException ex) {
            // Runs on the calling thread, which shows a toast, so these print methods are meant to
            // be called from the JavaFX thread.
            reportError(ex);
        }
    }

    /**
     * Same outputs as printRealVentaReport, for a purchase order.
     */
    public void printRealCompraReport(Compra compra, int mode, boolean abrir) {
        try {
            // The purchase key names the file, as orden_compra_<key>.pdf, with the same overwrite
            // rule as for sales.
            output(fillCompra(compra), mode, abrir, "orden_compra_" + compra.getKey() + ".pdf", "Guardar orden de compra");
        } catch (JRException ex) {
            reportError(ex);
        }
    }

    /**
     * Same outputs as printRealVentaReport, for a quote.
     */
    public void printCotizacionReport(Cotizacion cot, int mode, boolean abrir) {
        try {
            // A quote has no key of its own, so the name takes the date-and-time stamp instead,
            // giving each moment's quote its own file name.
            output(fillCotizacion(cot), mode, abrir, "cotizacion_" + stamp() + ".pdf", "Guardar cotización");
        } catch (JRException ex) {
            reportError(ex);
        }
    }

    /**
     * Sends the sale's order as PDF to the address, in the background; EmailOrdenVenta shows a toast
     * once it is sent.
     */
    public void sendEmailVentaReport(Venta venta, String email) {
        // The toast is made here, on the calling thread, before the background work starts.
        // Everything inside the thread runs off the JavaFX thread.
        new MaterialToast("Enviando la orden " + venta.getKey() + " a " + email + "...").unhide();
        // Filling, exporting and sending can take a while, so they run on a named thread that
        // leaves the window responsive.
        new Thread(() -> {
            try {
                // The PDF is written into the documents folder under the same name output uses
                // with abrir, replacing any earlier copy of that sale's order.
                File pdf = writeDocumento(fillVenta(venta), "orden_venta_" + venta.getKey() + ".pdf");
                new EmailOrdenVenta(venta, pdf, email).sendEmail();
            } catch (JRException ex) {
                // Toasts touch the scene graph, which JavaFX only allows on its application
                // thread, so the error is handed over with runLater.
                Platform.runLater(() -> reportError(ex));
            }
        }, "envio-orden-venta").start();
    }

    /**
     * Sends the quote (PDF and public Excel list) to the address, in the background, and says in a
     * toast whether it went.
     */
    public void sendCotizacion(Cotizacion cot, String email) {
        new MaterialToast("Enviando cotización a " + email + "...").unhide();
        new Thread(() -> {
            // Stays 0 when the files cannot be written, so a fill or export failure ends in the
            // failure toast rather than the success one.
            int enviados = 0;
            try {
                File[] archivos = writeCotizacionArchivos(cot);
                // This code treats sendEmail's result as a count of messages sent; the toast below
                // reports success only when it is exactly 1.
                enviados = new EmailCotizacion(email, archivos[0], archivos[1]).sendEmail();
            } catch (JRException ex) {
                Logger.getLogger(Reports.class.getName()).log(Level.SEVERE, null, ex);
            }
            String texto = enviados == 1 ? "¡Cotización enviada a " + email + "!"
                    : "No se pudo enviar la cotización a " + email;
            // Back on the JavaFX thread for the toast. texto is assigned once, so the lambda may
            // capture it.
            Platform.runLater(() -> new MaterialToast(texto, MaterialToast.LENGTH_LONG).unhide());
        }, "envio-cotizacion").start();
    }

    /**
     * Sends the quote to every recipient, one message each, in the background, then says in a
     * toast to how many it went.
     */
    public void sendCotizacionToRecipients(Cotizacion cot, List<EmailRecipient> recipients) {
        // Copies the recipients before the thread starts. The loop and the size used in the toast
        // then see the list as it was at the call, even if the caller later changes its own.
        List<EmailRecipient> lista = new ArrayList<>(recipients);
        new Thread(() -> {
            int enviados = 0;
            try {
                // The PDF and the Excel list are written once, with one stamp, and attached to
                // every message.
                File[] archivos = writeCotizacionArchivos(cot);
                for (EmailRecipient recipient : lista) {
                    // A recipient whose send returns 0 lowers the count without stopping the loop.
                    // If writing the files throws, no message is sent and enviados stays 0.
                    enviados += new EmailCotizacion(recipient.getEmail(), archivos[0], archivos[1]).sendEmail();
                }
            } catch (JRException ex) {
                Logger.getLogger(Reports.class.getName()).log(Level.SEVERE, null, ex);
            }
            String texto;
            // Three outcomes. None sent, which also covers an empty list or a failed fill. Some
            // sent: 3 of 5 reports a failure for 2. All sent.
            if (enviados <= 0) {
                texto = "Hubo un error al enviar los correos. Revisa tu conexión a internet y reinténtalo.";
            } else if (enviados != lista.size()) {
                texto = "La cotización se envió, pero falló para " + (lista.size() - enviados) + " destinatarios.";
            } else {
                texto = "¡La cotización se envió con éxito a los " + enviados + " destinatarios!";
            }
            Platform.runLater(() -> new MaterialToast(texto, 9000.0).unhide());
        }, "envio-cotizaciones").start();
    }

    /**
     * The printer of reports, tickets and stickers: the one named under "impresora" in the working
     * folder's settings file, else the system's default printer (null when there is none).
     */
    public String getReportPrinter() {
        try {
            // A null default comes back when impresora is not set, so the code falls through to
            // the system default.
            String name = new FieldsFile("settings").getValue("impresora", null);
            if (name != null) {
                return name;
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Reports.class.getName()).log(Level.SEVERE, null, ex);
        }
        // May be null on a machine with no printers, so callers must handle a null name.
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        return service != null ? service.getName() : null;
    }

    /**
     * Fills orden_venta with the header parameters EMPRESA, NUMERO, FECHA, CLIENTE, VENDEDOR and
     * TOTAL, and one row per article at selling price. These names and the line keys must match
     * those declared in the compiled design for the values to appear.
     */
    JasperPrint fillVenta(Venta venta) throws JRException {
        Map<String, Object> params = new HashMap<>();
        params.put("EMPRESA", R.COMPANY_NAME);
        params.put("NUMERO", venta.getKey());
        params.put("FECHA", venta.getDate().getFullSpanishDate());
        // A sale without a client prints an empty name instead of failing on null.
        params.put("CLIENTE", venta.getCliente() != null ? venta.getCliente().getName() : "");
        params.put("VENDEDOR", venta.getUser().getName());
        // TOTAL is formatted here with the program's money format, so the design receives text,
        // not a number.
        params.put("TOTAL", Focus.moneda.format(venta.getImporteTotal()));
        List<Map<String, ?>> lineas = new ArrayList<>();
        for (ArticleSale a : venta.getArticles()) {
            // Passes the line amount at selling price and the list price; linea derives the shown
            // unit price from the amount.
            lineas.add(linea(a, a.getImportePrecio(), a.getPrecio()));
        }
        return fill("orden_venta", params, lineas);
    }

    /**
     * Fills orden_compra the same way as fillVenta. PROVEEDOR and USUARIO take the place of
     * CLIENTE and VENDEDOR, and the lines are priced at cost.
     */
    JasperPrint fillCompra(Compra compra) throws JRException {
        Map<String, Object> params = new HashMap<>();
        params.put("EMPRESA", R.COMPANY_NAME);
        params.put("NUMERO", compra.getKey());
        params.put("FECHA", compra.getDate().getFullSpanishDate());
        params.put("PROVEEDOR", compra.getProveedor() != null ? compra.getProveedor().getName() : "");
        params.put("USUARIO", compra.getUser().getName());
        params.put("TOTAL", Focus.moneda.format(compra.getImporteTotal()));
        List<Map<String, ?>> lineas = new ArrayList<>();
        for (ArticleSale a : compra.getArticles()) {
            // The fallback price is the new cost when one was set (non-zero), else the recorded
            // cost. For example, cost 80 with new cost 85 uses 85, but only for a line of quantity
            // 0, since linea otherwise divides the amount.
            lineas.add(linea(a, a.getImporteCosto(), a.getNewCosto() != 0 ? a.getNewCosto() : a.getCosto()));
        }
        return fill("orden_compra", params, lineas);
    }

    /**
     * Lines whose article is not quoted show "Consultar" instead of a price; highlighted lines are
     * printed bold.
     */
    JasperPrint fillCotizacion(Cotizacion cot) throws JRException {
        Map<String, Object> params = new HashMap<>();
        params.put("EMPRESA", R.COMPANY_NAME);
        // A quote is dated on the day it is generated, whatever day its lines were put together.
        params.put("FECHA", Dates.getToday().getFullSpanishDate());
        List<Map<String, ?>> lineas = new ArrayList<>();
        for (ArticleSale a : cot.getArticles()) {
            Map<String, Object> linea = new HashMap<>();
            linea.put("clave", a.getKey());
            linea.put("descripcion", a.getFullDescription());
            // The price is text in both cases, so the design's price field always receives a
            // string.
            linea.put("precio", precioCotizado(a));
            linea.put("destacado", a.getHighlight());
            lineas.add(linea);
        }
        return fill("cotizacion_real", params, lineas);
    }

    /**
     * One line of an order; the unit price shown is the line's amount over its quantity (discounts
     * included), or the given price for a line without quantity.
     */
    private Map<String, ?> linea(ArticleSale a, double importe, double precio) {
        // Example: importe 300 over cantidad 4 gives a unit price of 75 even when the list price
        // was 80, so the row multiplies back to its amount. With cantidad 0 the division is
        // skipped and precio is shown instead.
        Map<String, Object> linea = new HashMap<>();
        linea.put("clave", a.getId());
        linea.put("descripcion", a.getFullDescription());
        linea.put("cantidad", Focus.entero.format(a.getCantidad()));
        linea.put("precio", Focus.moneda.format(a.getCantidad() != 0 ? importe / a.getCantidad() : precio));
        linea.put("importe", Focus.moneda.format(importe));
        return linea;
    }

    private String precioCotizado(ArticleSale a) {
        // Non-quoted articles hide their price, as writeCotizacionPublica does in the public Excel
        // list.
        return a.getNoCotizar() ? "Consultar" : Focus.moneda.format(a.getPrecio());
    }

    /**
     * Fills the design of that name from the working folder, where the program copies it at start.
     */
    private JasperPrint fill(String name, Map<String, Object> params, List<Map<String, ?>> lineas) throws JRException {
        // The path is relative, so it resolves against the process's working directory. If the
        // design is not there, JRLoader throws a JRException that the callers report.
        JasperReport report = (JasperReport) JRLoader.loadObject(new File(name + ".jasper"));
        // Each map in lineas is one detail row, and its keys are read as the design's field names.
        return JasperFillManager.fillReport(report, params, new JRMapCollectionDataSource(lineas));
    }

    private void output(JasperPrint print, int mode, boolean abrir, String name, String title) throws JRException {
        // Printing ignores abrir, name and title; nothing is written to disk.
        if (mode == IMPRESION) {
            printDocumento(print);
            return;
        }
        if (abrir) {
            // Writes into the documents folder under a fixed name and asks the system to open the
            // file.
            Start.openFileInExplorer(writeDocumento(print, name));
        } else {
            // The dialog remembers its folder under last_pdf, shared by all three document kinds.
            // A cancelled dialog returns without a toast.
            File file = saveFile("last_pdf", name, title);
            if (file == null) {
                return;
            }
            // If the export throws, the toast below is skipped and the caller's catch reports the
            // error.
            JasperExportManager.exportReportToPdfFile(print, file.getAbsolutePath());
            new MaterialToast("¡PDF guardado!").unhide();
        }
    }

    /**
     * Writes the document as PDF into the documents folder, replacing a file of the same name.
     */
    File writeDocumento(JasperPrint print, String name) throws JRException {
        // Creates the folder on first use; when it already exists, mkdirs does nothing.
        DOCUMENTOS.mkdirs();
        File file = new File(DOCUMENTOS, name);
        // Exporting to an existing file of that name overwrites it.
        JasperExportManager.exportReportToPdfFile(print, file.getAbsolutePath());
        return file;
    }

    private void printDocumento(JasperPrint print) throws JRException {
        // Resolved on every print, so a change to the settings file takes effect on the next
        // document without restarting.
        String printer = getReportPrinter();
        // The exporter chooses its print service by these attributes, so the PrinterName entry is
        // what sends the job to the configured printer.
        PrintServiceAttributeSet services = new HashPrintServiceAttributeSet();
        if (printer != null) {
            services.add(new PrinterName(printer, null));
        }
        SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
        configuration.setPrintServiceAttributeSet(services);
        // Both dialogs are off, so the job goes straight to the printer without asking the user.
        configuration.setDisplayPageDialog(false);
        configuration.setDisplayPrintDialog(false);
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setConfiguration(configuration);
        exporter.exportReport();
        new MaterialToast("Enviado a " + printer).unhide();
    }

    /**
     * The quote as PDF and its public Excel list, both in the documents folder.
     */
    private File[] writeCotizacionArchivos(Cotizacion cot) throws JRException {
        // Both files share one stamp, so the PDF and the list of one quote carry the same base
        // name.
        String name = "cotizacion_" + stamp();
        File pdf = writeDocumento(fillCotizacion(cot), name + ".pdf");
        File excel = new File(DOCUMENTOS, name + ".xlsx");
        writeCotizacionPublica(cot, excel);
        // The order, PDF first and Excel second, is the order the senders pass to EmailCotizacion.
        return new File[]{pdf, excel};
    }

    /**
     * Shows a toast, so it must run on the JavaFX thread; the background sender wraps it in
     * runLater.
     */
    private void reportError(Exception ex) {
        Logger.getLogger(Reports.class.getName()).log(Level.SEVERE, null, ex);
        new MaterialToast("No se pudo generar el reporte: " + ex.getMessage(), MaterialToast.LENGTH_LONG).unhide();
    }

    // ---------------------------------------------------------------------------------------
    // Charts

    public void showImporteVendedoresChart(ObservableList<Venta> ventas, Fecha inicio, Fecha fin, String filtro) {
        // Each chart method builds a fresh chart from the same four inputs. They differ only in
        // the init call, which sets up the chart's content, and in the window title.
        VentasImporteChart chart = new VentasImporteChart(ventas, inicio, fin, filtro);
        chart.initImporteVendedoresChart();
        showChart(chart, "Importes por día y vendedor");
    }

    public void showImporteSoloVendedoresChart(ObservableList<Venta> ventas, Fecha inicio, Fecha fin, String filtro) {
        VentasImporteChart chart = new VentasImporteChart(ventas, inicio, fin, filtro);
        chart.initImporteSoloVendedoresChart();
        showChart(chart, "Importes por vendedor, sin administradores");
    }

    public void showImporteChart(ObservableList<Venta> ventas, Fecha inicio, Fecha fin, String filtro) {
        VentasImporteChart chart = new VentasImporteChart(ventas, inicio, fin, filtro);
        chart.initImporteChart();
        showChart(chart, "Importe por día");
    }

    public void showCantidadChart(ObservableList<Venta> ventas, Fecha inicio, Fecha fin, String filtro) {
        VentasImporteChart chart = new VentasImporteChart(ventas, inicio, fin, filtro);
        chart.initCantidadChart();
        showChart(chart, "Cantidad de ventas por día");
    }

    private void showChart(VentasImporteChart chart, String title) {
        // Opens a separate, non-modal window owned by the main stage, so it stays above that stage
        // and closes with it.
        Stage stage = new Stage();
        stage.initOwner(MaterialDesign.primary);
        stage.setTitle(title + " - " + R.COMPANY_NAME);
        // The scene is a fixed 1100 by 700, whatever the amount of data.
        stage.setScene(new Scene(chart, 1100, 700));
        stage.show();
    }

    // ---------------------------------------------------------------------------------------
    // Excel reports

    /**
     * Asks where to save a file, starting in the folder last used for the same key (kept in the
     * working folder's settings file). Returns null when the user cancels.
     */
    public File saveFile(String key, String defaultName, String title) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialFileName(defaultName);
        // The extension is taken from the default name, so ventas_x.xlsx gives a filter named XLSX
        // for *.xlsx. A name with no dot makes lastIndexOf return -1, and the whole name becomes
        // the extension.
        String extension = defaultName.substring(defaultName.lastIndexOf('.') + 1);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(extension.toUpperCase(), "*." + extension));
        // One FieldsFile serves both the read of the last folder and the write after the choice.
        FieldsFile settings = new FieldsFile("settings");
        try {
            // Uses the stored folder, or the user's home when none is stored yet. A stored folder
            // that no longer exists is skipped, and the chooser keeps its own starting point.
            File last = new File(settings.getValue(key, System.getProperty("user.home")));
            if (last.isDirectory()) {
                chooser.setInitialDirectory(last);
            }
        } catch (FileNotFoundException ex) {
            // A missing settings file leaves the chooser without a start folder; the dialog still
            // opens.
            Logger.getLogger(Reports.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Blocks until the user picks a file or cancels. The dialog is owned by the main stage, so
        // it stays over it.
        File file = chooser.showSaveDialog(MaterialDesign.primary);
        if (file != null) {
            try {
                // Stores the chosen file's folder, not the file, under this report's key. Saving
                // into a folder named Reportes makes Reportes the start folder next time.
                settings.setValue(key, file.getAbsoluteFile().getParent());
            } catch (FileNotFoundException ex) {
                // A failure to store the folder is only logged; the chosen file is still returned.
                Logger.getLogger(Reports.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return file;
    }

    /**
     * general: every sale with its state, cost and balance ("Reporte general"); otherwise the
     * collection view, with credit days and due dates ("Reporte de cobranza").
     */
    public void saveVentasReporte(List<Venta> ventas, boolean general) throws IOException {
        // general picks both the file name prefix and the sheet title, and totals are always on in
        // this report.
        File file = saveFile("last_ventas", (general ? "ventas_" : "cobranza_") + stamp() + ".xlsx", "Guardar reporte de ventas");
        if (file != null) {
            // writeVentas only lays out the sheet; save is what writes it to disk.
            writeVentas(ventas, general, general ? "Reporte general de ventas" : "Reporte de cobranza", file, true).save();
            saved();
        }
    }

    /**
     * The sales that still owe something, laid out as in saveVentasReporte.
     */
    public void saveVentasPorCobrarReporte(List<Venta> ventas, boolean general) throws IOException {
        List<Venta> porCobrar = new ArrayList<>();
        for (Venta v : ventas) {
            // Keeps sales with a positive balance. Fully paid ones, with a balance of 0 or less,
            // are left out.
            if (v.getPagoFaltante() > 0) {
                porCobrar.add(v);
            }
        }
        File file = saveFile("last_ventas", "por_cobrar_" + stamp() + ".xlsx", "Guardar reporte por cobrar");
        if (file != null) {
            writeVentas(porCobrar, general, "Reporte de ventas por cobrar", file, true).save();
            saved();
        }
    }

    /**
     * The sent sales past their due date that still owe something, of one seller (all when
     * vendedor is null), laid out as in saveVentasReporte plus the days overdue. totales adds the
     * sums of the amounts; ordenarPorDias puts the most overdue first. The returned file's
     * getFile() is null when the user cancelled.
     */
    public ExcelFile saveVencidasReporte(List<Venta> ventas, boolean general, User vendedor, boolean totales, boolean ordenarPorDias) throws IOException {
        List<Venta> vencidas = new ArrayList<>();
        for (Venta v : ventas) {
            // A sale qualifies when it still owes money, has been marked sent, has a difference of
            // 0 or less, and belongs to the chosen seller when one is given. The seller test
            // compares the user's key with the sale user's id.
            if (v.getPagoFaltante() > 0 && v.getStatusChange("enviada") != null && v.getDifference() <= 0
                    && (vendedor == null || vendedor.getKey().equals(v.getUser().getId()))) {
                vencidas.add(v);
            }
        }
        if (ordenarPorDias) {
            // Ascending difference puts the most negative first. For example, -10, -3 and 0 sort
            // in that order and show as 10, 3 and 0 days overdue.
            vencidas.sort(Comparator.comparingInt(Venta::getDifference));
        }
        File file = saveFile("last_ventas", "vencidas_" + stamp() + ".xlsx", "Guardar reporte de vencidas");
        if (file == null) {
            // A cancel returns an ExcelFile with no file instead of null, so callers can test
            // getFile() without first checking the result for null.
            return new ExcelFile((File) null);
        }
        String title = "Reporte de cobranza vencida" + (vendedor != null ? " de " + vendedor.getName() : "");
        ExcelFile excel = writeVentas(vencidas, general, title, file, totales);
        List<Object> dias = new ArrayList<>();
        for (Venta v : vencidas) {
            // The difference is 0 or negative here, so its negation gives non-negative days,
            // stored as a double for a numeric cell.
            dias.add((double) -v.getDifference());
        }
        // Added after writeVentas set the widths, so this last column keeps the default width and
        // has no total.
        excel.addColumn("Días vencida", null, dias);
        excel.save();
        saved();
        return excel;
    }

    /**
     * Builds the sales sheet shared by the three sales reports without saving it. One list per
     * column is filled in a single pass, so row i of every column belongs to the same sale.
     * general adds state, invoice and cost; otherwise credit days and due date appear.
     */
    ExcelFile writeVentas(List<Venta> ventas, boolean general, String title, File file, boolean totales) {
        List<Object> ids = new ArrayList<>(), fechas = new ArrayList<>(), clientes = new ArrayList<>(),
                vendedores = new ArrayList<>(), estados = new ArrayList<>(), facturas = new ArrayList<>(),
                dias = new ArrayList<>(), vence = new ArrayList<>(), importes = new ArrayList<>(),
                costos = new ArrayList<>(), abonados = new ArrayList<>(), saldos = new ArrayList<>();
        for (Venta v : ventas) {
            ids.add(v.getKey());
            fechas.add(v.getDate().getFullSpanishDate());
            clientes.add(v.getCliente() != null ? v.getCliente().getName() : "");
            vendedores.add(v.getUser().getName());
            estados.add(v.getStatus());
            facturas.add(folios(v.getFolioFactura(), v.getFacturaMap()));
            dias.add(v.getDias());
            StatusChange enviada = v.getStatusChange("enviada");
            // The due date is the day the sale was marked sent plus its credit days, so a sale
            // sent on the 3rd with 30 days falls due 30 days later. A sale never marked sent shows
            // an empty cell.
            vence.add(enviada != null ? enviada.getDate().plusDays(v.getDias()).getFullSpanishDate() : "");
            importes.add(v.getTotalVendido());
            costos.add(v.getCostoVendido());
            abonados.add(v.getTotalAbonado());
            saldos.add(v.getPagoFaltante());
        }
        ExcelFile excel = newExcel(file, "Ventas", title);
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Venta", null, ids);
        excel.addColumn("Fecha", null, fechas);
        excel.addColumn("Cliente", null, clientes);
        excel.addColumn("Vendedor", null, vendedores);
        if (general) {
            excel.addColumn("Estado", null, estados);
            excel.addColumn("Factura", null, facturas);
        } else {
            excel.addColumn("Días de crédito", null, dias);
            excel.addColumn("Vence", null, vence);
        }
        // The last argument is the totals flag, so totales decides whether the money columns are
        // summed.
        excel.addColumn("Importe", null, importes, money, totales);
        if (general) {
            excel.addColumn("Costo", null, costos, money, totales);
        }
        excel.addColumn("Abonado", null, abonados, money, totales);
        excel.addColumn("Por cobrar", null, saldos, money, totales);
        // Ten widths cover the general layout. The other layout has nine columns, and widths stops
        // at the column count, so its last value goes unused.
        widths(excel, 3000, 9000, 9000, 6000, 6000, 6000, 4000, 4000, 4000, 4000);
        return excel;
    }

    /**
     * One row per payment of the sales.
     */
    public void saveAbonosReporteVentas(List<Venta> ventas) throws IOException {
        // The file is asked for first, so a cancel skips all the work.
        File file = saveFile("last_ventas", "abonos_ventas_" + stamp() + ".xlsx", "Guardar reporte de abonos");
        if (file == null) {
            return;
        }
        // ids, partes and abonos grow together, one entry per payment. A sale with three payments
        // gives three rows with its key repeated.
        List<Object> ids = new ArrayList<>(), partes = new ArrayList<>();
        List<Abono> abonos = new ArrayList<>();
        for (Venta v : ventas) {
            // Sales with no payment list add no rows.
            if (v.getAbonos() != null) {
                for (Abono a : v.getAbonos()) {
                    ids.add(v.getKey());
                    partes.add(v.getCliente() != null ? v.getCliente().getName() : "");
                    abonos.add(a);
                }
            }
        }
        writeAbonos(file, "Reporte de abonos a ventas", "Venta", "Cliente", ids, partes, abonos).save();
        saved();
    }

    /**
     * The invoiced sales with their invoice numbers, amounts and balances.
     */
    public void saveAbonosReporteFacturas(List<Venta> ventas) throws IOException {
        File file = saveFile("last_ventas", "facturas_" + stamp() + ".xlsx", "Guardar reporte de facturas");
        if (file == null) {
            return;
        }
        List<Object> facturas = new ArrayList<>(), ids = new ArrayList<>(), fechas = new ArrayList<>(),
                clientes = new ArrayList<>(), importes = new ArrayList<>(), abonados = new ArrayList<>(),
                saldos = new ArrayList<>();
        for (Venta v : ventas) {
            // A sale counts as invoiced when folios returns non-empty text, whether from typed
            // folios or from attached invoices.
            String folios = folios(v.getFolioFactura(), v.getFacturaMap());
            if (!folios.isEmpty()) {
                facturas.add(folios);
                ids.add(v.getKey());
                fechas.add(v.getDate().getFullSpanishDate());
                clientes.add(v.getCliente() != null ? v.getCliente().getName() : "");
                importes.add(v.getTotalVendido());
                abonados.add(v.getTotalAbonado());
                saldos.add(v.getPagoFaltante());
            }
        }
        ExcelFile excel = newExcel(file, "Facturas", "Reporte de facturas");
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Factura", null, facturas);
        excel.addColumn("Venta", null, ids);
        excel.addColumn("Fecha", null, fechas);
        excel.addColumn("Cliente", null, clientes);
        excel.addColumn("Importe", null, importes, money, true);
        excel.addColumn("Abonado", null, abonados, money, true);
        excel.addColumn("Por cobrar", null, saldos, money, true);
        widths(excel, 5000, 3000, 9000, 9000, 4000, 4000, 4000);
        excel.save();
        saved();
    }

    /**
     * general: every purchase with its state and balance; otherwise the payment view, with credit
     * days and due dates.
     */
    public void saveComprasReporte(List<Compra> compras, boolean general) throws IOException {
        File file = saveFile("last_compras", "compras_" + stamp() + ".xlsx", "Guardar reporte de compras");
        if (file == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(), fechas = new ArrayList<>(), proveedores = new ArrayList<>(),
                estados = new ArrayList<>(), facturas = new ArrayList<>(), dias = new ArrayList<>(),
                vence = new ArrayList<>(), importes = new ArrayList<>(), abonados = new ArrayList<>(),
                saldos = new ArrayList<>();
        for (Compra c : compras) {
            ids.add(c.getKey());
            fechas.add(c.getDate().getFullSpanishDate());
            proveedores.add(c.getProveedor() != null ? c.getProveedor().getName() : "");
            estados.add(c.getStatus());
            facturas.add(folios(c.getFolioFactura(), c.getFacturaMap()));
            dias.add(c.getDias());
            // Purchases count credit days from when they were marked received, as sales do from
            // when they were marked sent.
            StatusChange recibida = c.getStatusChange("recibida");
            vence.add(recibida != null ? recibida.getDate().plusDays(c.getDias()).getFullSpanishDate() : "");
            importes.add(c.getTotalComprado());
            abonados.add(c.getTotalAbonado());
            saldos.add(c.getPagoFaltante());
        }
        // Unlike the sales report, the file name stays the same whatever general is; only the
        // title changes.
        ExcelFile excel = newExcel(file, "Compras", general ? "Reporte de compras" : "Reporte de pagos a proveedores");
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Compra", null, ids);
        excel.addColumn("Fecha", null, fechas);
        excel.addColumn("Proveedor", null, proveedores);
        if (general) {
            excel.addColumn("Estado", null, estados);
            excel.addColumn("Factura", null, facturas);
        } else {
            excel.addColumn("Días de crédito", null, dias);
            excel.addColumn("Vence", null, vence);
        }
        excel.addColumn("Importe", null, importes, money, true);
        excel.addColumn("Abonado", null, abonados, money, true);
        excel.addColumn("Por pagar", null, saldos, money, true);
        widths(excel, 3000, 9000, 9000, 6000, 6000, 4000, 4000, 4000);
        excel.save();
        saved();
    }

    /**
     * One row per payment of the purchases.
     */
    public void saveAbonosReporte(List<Compra> compras) throws IOException {
        File file = saveFile("last_compras", "abonos_compras_" + stamp() + ".xlsx", "Guardar reporte de abonos");
        if (file == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(), partes = new ArrayList<>();
        List<Abono> abonos = new ArrayList<>();
        for (Compra c : compras) {
            if (c.getAbonos() != null) {
                for (Abono a : c.getAbonos()) {
                    ids.add(c.getKey());
                    partes.add(c.getProveedor() != null ? c.getProveedor().getName() : "");
                    abonos.add(a);
                }
            }
        }
        writeAbonos(file, "Reporte de abonos a compras", "Compra", "Proveedor", ids, partes, abonos).save();
        saved();
    }

    /**
     * A cancelled payment shows the amount it had under "Cancelado" and 0 as paid.
     */
    private ExcelFile writeAbonos(File file, String title, String idTitle, String parteTitle, List<Object> ids, List<Object> partes, List<Abono> abonos) {
        List<Object> fechas = new ArrayList<>(), cuentas = new ArrayList<>(), usuarios = new ArrayList<>(),
                cantidades = new ArrayList<>(), cancelados = new ArrayList<>();
        for (Abono a : abonos) {
            // The date and time of the payment go into one cell.
            fechas.add(a.getDate().getFullSpanishDate() + ", " + a.getHour().getAndroidLikeFormat());
            cuentas.add(a.getBanco() != null ? a.getBanco().getNombre() : "");
            usuarios.add(a.getUser() != null ? a.getUser().getName() : "");
            // A cancelled payment counts 0 under Abono and its cancelled amount under Cancelado,
            // so a cancelled 500 shows 0 and 500. The Abono total therefore sums only the payments
            // still in force.
            cantidades.add(a.getCancelado() ? 0.0 : a.getCantidadAbonada());
            cancelados.add(a.getCancelado() ? a.getCantidadCancelada() : 0.0);
        }
        ExcelFile excel = newExcel(file, "Abonos", title);
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn(idTitle, null, ids);
        excel.addColumn(parteTitle, null, partes);
        excel.addColumn("Fecha", null, fechas);
        excel.addColumn("Cuenta", null, cuentas);
        excel.addColumn("Registró", null, usuarios);
        excel.addColumn("Abono", null, cantidades, money, true);
        excel.addColumn("Cancelado", null, cancelados, money, true);
        widths(excel, 3000, 9000, 11000, 6000, 6000, 4000, 4000);
        return excel;
    }

    /**
     * The account's movements dated from inicio to fin, both days included, oldest first.
     */
    public void saveMovimientos(List<Movimiento> movimientos, Fecha inicio, Fecha fin, Banco banco) {
        File file = saveFile("last_movimientos", "movimientos_" + stamp() + ".xlsx", "Guardar movimientos");
        if (file == null) {
            return;
        }
        List<Movimiento> lista = new ArrayList<>();
        for (Movimiento m : movimientos) {
            Fecha fecha = m.getDate();
            // isAfter and isBefore are strict, so the equality tests keep movements dated on
            // inicio or fin themselves.
            if ((fecha.isAfter(inicio) && fecha.isBefore(fin)) || fecha.equals(inicio) || fecha.equals(fin)) {
                lista.add(m);
            }
        }
        // Sorted by timestamp, so the rows follow the order in which the balances changed, oldest
        // first.
        lista.sort(Comparator.comparingLong(Movimiento::getLongTimeStamp));
        List<Object> fechas = new ArrayList<>(), tipos = new ArrayList<>(), origenes = new ArrayList<>(),
                ids = new ArrayList<>(), observaciones = new ArrayList<>(), anteriores = new ArrayList<>(),
                cantidades = new ArrayList<>(), nuevos = new ArrayList<>();
        for (Movimiento m : lista) {
            fechas.add(m.getDate().getFullSpanishDate() + ", " + m.getHour().getAndroidLikeFormat());
            tipos.add(m.getTipo());
            origenes.add(m.getTipoOrigen());
            ids.add(m.getIdOrigen());
            observaciones.add(m.getObservaciones());
            anteriores.add(m.getBalanceAnterior());
            // The amount is derived from the balances: 1000 before and 850 after gives -150, so
            // withdrawals show as negative.
            cantidades.add(m.getBalanceNuevo() - m.getBalanceAnterior());
            nuevos.add(m.getBalanceNuevo());
        }
        ExcelFile excel = newExcel(file, "Movimientos", "Movimientos de " + banco.getNombre() + " del "
                + inicio.getFullSpanishDate() + " al " + fin.getFullSpanishDate());
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Fecha", null, fechas);
        excel.addColumn("Tipo", null, tipos);
        excel.addColumn("Origen", null, origenes);
        excel.addColumn("Id", null, ids);
        excel.addColumn("Observaciones", null, observaciones);
        // The balance columns get no totals; only Cantidad, the change, is summed.
        excel.addColumn("Saldo anterior", null, anteriores, money);
        excel.addColumn("Cantidad", null, cantidades, money, true);
        excel.addColumn("Saldo nuevo", null, nuevos, money);
        widths(excel, 11000, 3000, 5000, 3000, 12000, 4000, 4000, 4000);
        excel.save();
        saved();
    }

    /**
     * Stock per warehouse of every article, in the layout the article list imports back ("id",
     * "barras", "descripcion", then one column per warehouse), with no title row.
     */
    public void saveAllArticlesInventory() {
        File file = saveFile("last_inventario", "inventario_" + stamp() + ".xlsx", "Guardar inventario");
        if (file == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(), barras = new ArrayList<>(), descripciones = new ArrayList<>();
        for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
            ids.add(a.getId());
            barras.add(a.getCodigoEmpaque());
            descripciones.add(a.getFullDescription());
        }
        // Built without newExcel, so there are no date or title rows and the headers sit in the
        // first row, as the import expects.
        ExcelFile excel = new ExcelFile(file);
        excel.addSheet();
        excel.addColumn("id", null, ids);
        excel.addColumn("barras", null, barras);
        excel.addColumn("descripcion", null, descripciones);
        // Each pair holds the column header and the warehouse key passed to
        // getExistenciaBodegaDouble. They differ only for mexico, whose key is méxico.
        String[][] almacenes = {{"principal", "principal"}, {"mexico", "méxico"}, {"punto de venta", "punto de venta"},
            {"exhibidor", "exhibidor"}, {"caduco", "caduco"}, {"maltratado", "maltratado"}};
        for (String[] almacen : almacenes) {
            List<Object> cantidades = new ArrayList<>();
            // Each warehouse walks the article list again. Its rows line up with the id column as
            // long as the list keeps the same order between passes.
            for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
                cantidades.add(a.getExistenciaBodegaDouble(almacen[1]));
            }
            excel.addColumn(almacen[0], null, cantidades);
        }
        widths(excel, 3000, 5000, 14000, 4000, 4000, 4000, 4000, 4000, 4000);
        excel.save();
        saved();
    }

    /**
     * Stock of every article in all warehouses, valued at cost.
     */
    public void saveAllArticlesCostInventory() {
        File file = saveFile("last_inventario", "inventario_costo_" + stamp() + ".xlsx", "Guardar inventario con costo");
        if (file == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(), descripciones = new ArrayList<>(), existencias = new ArrayList<>(),
                costos = new ArrayList<>(), importes = new ArrayList<>();
        for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
            ids.add(a.getId());
            descripciones.add(a.getFullDescription());
            existencias.add(a.getExistenciaBodegaDouble());
            costos.add(a.getCosto());
            // The value is stock times cost per article, so 12 pieces at 35.50 give 426.
            importes.add(a.getExistenciaBodegaDouble() * a.getCosto());
        }
        ExcelFile excel = newExcel(file, "Inventario", "Inventario con costo");
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, descripciones);
        // Existencia is summed but has no money style, since it counts pieces.
        excel.addColumn("Existencia", null, existencias, true);
        excel.addColumn("Costo", null, costos, money);
        excel.addColumn("Importe", null, importes, money, true);
        widths(excel, 3000, 14000, 4000, 4000, 5000);
        excel.save();
        saved();
    }

    /**
     * For every article, the wholesale stock not yet committed to sales, the average pieces sold
     * a day over the last 30 days, and the days that stock lasts at that pace (empty when nothing
     * was sold).
     */
    public void saveAllArticlesDiasInventory() {
        File file = saveFile("last_inventario", "inventario_dias_" + stamp() + ".xlsx", "Guardar días de inventario");
        if (file == null) {
            return;
        }
        // The period feeds both the average and the title, so changing this one value keeps them
        // in step.
        int periodo = 30;
        List<Object> ids = new ArrayList<>(), descripciones = new ArrayList<>(), disponibles = new ArrayList<>(),
                promedios = new ArrayList<>(), dias = new ArrayList<>();
        for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
            // Wholesale availability less getEnVentaSuma, so 50 available with 5 in sales gives
            // 45.
            double disponible = a.getAvailableMayorista() - a.getEnVentaSuma();
            double promedio = a.calcVentaDiariaPromedio(periodo);
            ids.add(a.getId());
            descripciones.add(a.getFullDescription());
            disponibles.add(disponible);
            promedios.add(promedio);
            // Example: 45 available at 2 a day gives floor(22.5) = 22 days, and a negative
            // availability gives negative days. With no sales the cell holds empty text, which
            // avoids dividing by zero; the cast lets both branches share the Object type.
            dias.add(promedio > 0 ? (Object) Math.floor(disponible / promedio) : "");
        }
        ExcelFile excel = newExcel(file, "Inventario", "Días de inventario de mayoreo (venta de los últimos " + periodo + " días)");
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, descripciones);
        excel.addColumn("Disponible mayoreo", null, disponibles);
        excel.addColumn("Venta diaria", null, promedios);
        excel.addColumn("Días de inventario", null, dias);
        widths(excel, 3000, 14000, 5000, 4000, 5000);
        excel.save();
        saved();
    }

    /**
     * A count sheet of that many active articles picked at random, with their stock per warehouse
     * and an empty column for the count.
     */
    public void saveArticleRandomCodes(int cantidad) {
        File file = saveFile("last_inventario", "chequeo_" + stamp() + ".xlsx", "Guardar chequeo aleatorio");
        if (file == null) {
            return;
        }
        List<Article> activos = new ArrayList<>();
        for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
            // Only active articles can be drawn.
            if (a.getActive()) {
                activos.add(a);
            }
        }
        // Shuffles, then takes the first cantidad, so no article is picked twice. Asking for 10
        // when 4 are active gives all 4, and asking for 0 gives a sheet with headers only.
        Collections.shuffle(activos);
        List<Article> elegidos = activos.subList(0, Math.min(cantidad, activos.size()));
        List<Object> ids = new ArrayList<>(), barras = new ArrayList<>(), descripciones = new ArrayList<>(),
                principal = new ArrayList<>(), mexico = new ArrayList<>(), punto = new ArrayList<>(),
                exhibidor = new ArrayList<>(), conteo = new ArrayList<>();
        for (Article a : elegidos) {
            ids.add(a.getId());
            barras.add(a.getCodigoEmpaque());
            descripciones.add(a.getFullDescription());
            // Four warehouses are listed here: principal, méxico, punto de venta and exhibidor.
            principal.add(a.getExistenciaBodegaDouble("principal"));
            mexico.add(a.getExistenciaBodegaDouble("méxico"));
            punto.add(a.getExistenciaBodegaDouble("punto de venta"));
            exhibidor.add(a.getExistenciaBodegaDouble("exhibidor"));
            // One empty text per row keeps the Conteo column as long as the others.
            conteo.add("");
        }
        ExcelFile excel = newExcel(file, "Chequeo", "Chequeo aleatorio de existencias");
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Barras", null, barras);
        excel.addColumn("Descripción", null, descripciones);
        excel.addColumn("Principal", null, principal);
        excel.addColumn("México", null, mexico);
        excel.addColumn("Punto de venta", null, punto);
        excel.addColumn("Exhibidor", null, exhibidor);
        excel.addColumn("Conteo", null, conteo);
        widths(excel, 3000, 5000, 14000, 4000, 4000, 4000, 4000, 4000);
        excel.save();
        saved();
    }

    /**
     * The quote for the shop: cost, margin and price of every line.
     */
    public void saveCotizacionExcel(Cotizacion cot) {
        File file = saveFile("last_cotizacion", "cotizacion_" + stamp() + ".xlsx", "Guardar cotización");
        if (file == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(), descripciones = new ArrayList<>(), costos = new ArrayList<>(),
                porcentajes = new ArrayList<>(), precios = new ArrayList<>();
        for (ArticleSale a : cot.getArticles()) {
            ids.add(a.getKey());
            descripciones.add(a.getFullDescription());
            costos.add(a.getCosto());
            // Stored as a fraction for the percentage style, so 35 becomes 0.35 and shows as 35%.
            porcentajes.add(a.getPorcentaje() / 100);
            precios.add(a.getPrecio());
        }
        ExcelFile excel = newExcel(file, "Cotización", "Cotización");
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        ExcelStyle percentage = excel.newExcelStyle();
        percentage.setPercentage();
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, descripciones);
        excel.addColumn("Costo", null, costos, money);
        excel.addColumn("Porcentaje", null, porcentajes, percentage);
        excel.addColumn("Precio", null, precios, money);
        widths(excel, 3000, 14000, 4000, 4000, 4000);
        excel.save();
        saved();
    }

    /**
     * The quote for clients: every line with its price only.
     */
    public void saveCotizacionPublicaExcel(Cotizacion cot) {
        File file = saveFile("last_cotizacion", "lista_precios_" + stamp() + ".xlsx", "Guardar cotización pública");
        if (file != null) {
            // Shared with writeCotizacionArchivos, so the list saved here and the one sent by
            // e-mail have the same layout.
            writeCotizacionPublica(cot, file);
            saved();
        }
    }

    /**
     * Builds and saves the public list straight to the given file without asking; the caller
     * chooses the file.
     */
    void writeCotizacionPublica(Cotizacion cot, File file) {
        List<Object> ids = new ArrayList<>(), descripciones = new ArrayList<>(), precios = new ArrayList<>();
        for (ArticleSale a : cot.getArticles()) {
            ids.add(a.getKey());
            descripciones.add(a.getFullDescription());
            // Non-quoted lines put the text Consultar in the money column instead of a number. The
            // casts give both branches the type Object.
            precios.add(a.getNoCotizar() ? (Object) "Consultar" : (Object) a.getPrecio());
        }
        ExcelFile excel = newExcel(file, "Lista de precios", R.COMPANY_NAME + " - Lista de precios");
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, descripciones);
        excel.addColumn("Precio", null, precios, money);
        widths(excel, 3000, 14000, 4000);
        excel.save();
    }

    /**
     * The sales made from inicio to fin (both days included), with the chosen fields as columns in
     * the order given.
     */
    public void reportVentas(List<VentaReportField> fields, Fecha inicio, Fecha fin) {
        File file = saveFile("last_ventas", "reporte_ventas_" + stamp() + ".xlsx", "Guardar reporte de ventas");
        if (file == null) {
            return;
        }
        // The range runs from inicio's timestamp up to, but not including, the timestamp of the
        // day after fin. Everything dated on fin is therefore inside it, and inicio equal to fin
        // covers that one day.
        long desde = inicio.getTimestamp();
        long hasta = fin.getTomorrow().getTimestamp();
        List<Venta> ventas = new ArrayList<>();
        // Reads the sales loaded globally rather than a list passed in, so only sales already
        // loaded are counted.
        for (Venta v : FirebaseGlobal.getVentaQuery().getQueryList()) {
            if (v.getLongTimeStamp() >= desde && v.getLongTimeStamp() < hasta) {
                ventas.add(v);
            }
        }
        ExcelFile excel = newExcel(file, "Ventas", "Ventas del " + inicio.getFullSpanishDate() + " al " + fin.getFullSpanishDate());
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        for (VentaReportField field : fields) {
            List<Object> values = new ArrayList<>();
            for (Venta v : ventas) {
                // An identifier outside these six adds nothing, which leaves that column with a
                // header and no rows.
                switch (field.getIdentificador()) {
                    case "id":
                        values.add(v.getKey());
                        break;
                    case "vendedor":
                        values.add(v.getUser().getName());
                        break;
                    case "clienteId":
                        values.add(v.getCliente() != null ? v.getCliente().getId() : "");
                        break;
                    case "clienteNombre":
                        values.add(v.getCliente() != null ? v.getCliente().getName() : "");
                        break;
                    case "importe":
                        values.add(v.getTotalVendido());
                        break;
                    case "abonos":
                        values.add(v.getTotalAbonado());
                        break;
                }
            }
            // Only importe and abonos get the money style and a total.
            boolean amount = field.getIdentificador().equals("importe") || field.getIdentificador().equals("abonos");
            excel.addColumn(field.getNombre(), null, values, amount ? money : null, amount);
            // The width goes to the column just added, the one just before the current header
            // count.
            excel.setColumnWidth(excel.getHeaderCellCounter() - 1, 6000);
        }
        excel.save();
        saved();
    }

    /**
     * The articles of the invoiced, not cancelled sales, with the pieces and amount of each.
     * rango is the period the sales cover, as shown under the title.
     */
    public void printFacturasSumArticles(List<Venta> ventas, String rango) {
        File file = saveFile("last_ventas", "articulos_facturados_" + stamp() + ".xlsx", "Guardar artículos facturados");
        if (file == null) {
            return;
        }
        // LinkedHashMap keeps the articles in the order first met, which becomes the row order of
        // the sheet.
        Map<String, double[]> sumas = new LinkedHashMap<>();
        Map<String, String> descripciones = new HashMap<>();
        for (Venta v : ventas) {
            // Counts a sale only when it was never marked cancelled and has at least one folio.
            if (v.getStatusChange("cancelada") == null && !folios(v.getFolioFactura(), v.getFacturaMap()).isEmpty()) {
                for (ArticleSale a : v.getArticles()) {
                    // A two-slot array per article: [0] pieces and [1] amount at selling price.
                    // The same article across several sales adds into one row.
                    double[] suma = sumas.computeIfAbsent(a.getId(), k -> new double[2]);
                    suma[0] += a.getCantidad();
                    suma[1] += a.getImportePrecio();
                    // When lines of one article differ, the description of the last line read is
                    // the one shown.
                    descripciones.put(a.getId(), a.getFullDescription());
                }
            }
        }
        ExcelFile excel = newExcel(file, "Artículos", "Artículos facturados, " + rango);
        // With Cantidad as the first title, writeSumas leaves that column without the money style.
        writeSumas(excel, sumas, descripciones, "Cantidad", "Importe");
        excel.save();
        saved();
    }

    /**
     * The VAT in the payments received from inicio to fin (both days included) on the sales,
     * split among the articles of each sale by their share of its amount.
     */
    public void printFacturasSumIVAArticles(List<Venta> ventas, Fecha inicio, Fecha fin) {
        File file = saveFile("last_ventas", "iva_abonos_ventas_" + stamp() + ".xlsx", "Guardar IVA de abonos");
        if (file == null) {
            return;
        }
        Map<String, double[]> sumas = new LinkedHashMap<>();
        Map<String, String> descripciones = new HashMap<>();
        for (Venta v : ventas) {
            if (v.getStatusChange("cancelada") == null) {
                // Each sale adds VAT only on the part of its total paid within the range, not on
                // its full amount.
                sumarIva(sumas, descripciones, v.getArticles(), ArticleSale::getImportePrecio, v.getImporteTotal(),
                        abonado(v.getAbonos(), inicio, fin));
            }
        }
        ExcelFile excel = newExcel(file, "IVA", "IVA de abonos a artículos del " + inicio.getFullSpanishDate() + " al " + fin.getFullSpanishDate());
        writeSumas(excel, sumas, descripciones, "Abonado", "IVA");
        excel.save();
        saved();
    }

    /**
     * Same as printFacturasSumIVAArticles, for the payments made on purchases.
     */
    public void printComprasFacturasSumIVAArticles(List<Compra> compras, Fecha inicio, Fecha fin) {
        File file = saveFile("last_compras", "iva_abonos_compras_" + stamp() + ".xlsx", "Guardar IVA de abonos");
        if (file == null) {
            return;
        }
        Map<String, double[]> sumas = new LinkedHashMap<>();
        Map<String, String> descripciones = new HashMap<>();
        for (Compra c : compras) {
            if (c.getStatusChange("cancelada") == null) {
                // Purchases split what was paid by cost amounts and their own total.
                sumarIva(sumas, descripciones, c.getArticles(), ArticleSale::getImporteCosto, c.getImporteTotal(),
                        abonado(c.getAbonos(), inicio, fin));
            }
        }
        ExcelFile excel = newExcel(file, "IVA", "IVA de abonos de compras a artículos del " + inicio.getFullSpanishDate() + " al " + fin.getFullSpanishDate());
        writeSumas(excel, sumas, descripciones, "Abonado", "IVA");
        excel.save();
        saved();
    }

    /**
     * What was paid, not cancelled, from inicio to fin (both days included).
     */
    private static double abonado(List<Abono> abonos, Fecha inicio, Fecha fin) {
        double suma = 0;
        if (abonos != null) {
            long desde = inicio.getTimestamp();
            // Half-open range, as in reportVentas. Cancelled payments and payments outside the
            // dates add nothing, and a null list gives 0.
            long hasta = fin.getTomorrow().getTimestamp();
            for (Abono a : abonos) {
                if (!a.getCancelado() && a.getLongTimeStamp() >= desde && a.getLongTimeStamp() < hasta) {
                    suma += a.getCantidadAbonada();
                }
            }
        }
        return suma;
    }

    /**
     * Adds to each article of the lines its share of abonado (its amount over total) and, when the
     * article carries VAT, the VAT included in that share.
     */
    private static void sumarIva(Map<String, double[]> sumas, Map<String, String> descripciones, List<ArticleSale> lineas,
            ToDoubleFunction<ArticleSale> importe, double total, double abonado) {
        // Nothing paid or a total of 0 skips the sale, which also avoids dividing by zero.
        if (abonado <= 0 || total <= 0) {
            return;
        }
        for (ArticleSale a : lineas) {
            // Example: abonado 580 on a total of 2320, for a line of 1160, gives a share of 290.
            double parte = abonado * importe.applyAsDouble(a) / total;
            Article original = FirebaseGlobal.findArticle(a.getId());
            // The catalog article's VAT flag wins over the one stored on the line. The line's own
            // flag is used only when the article is not found.
            boolean iva = original != null ? original.getIva() : a.getIva();
            double[] suma = sumas.computeIfAbsent(a.getId(), k -> new double[2]);
            suma[0] += parte;
            // Prices include VAT, so the VAT in a share is the share minus the share over 1.16,
            // here 290 - 250 = 40. Articles without VAT still add their share to [0], with 0 VAT.
            suma[1] += iva ? parte - parte / (1 + IVA) : 0;
            descripciones.put(a.getId(), a.getFullDescription());
        }
    }

    /**
     * Pieces, amount, cost and number of sales of every article in the sales that are not
     * cancelled, most sold first.
     */
    public void printArticleVentasKardex(List<Venta> ventas) {
        File file = saveFile("last_ventas", "kardex_ventas_" + stamp() + ".xlsx", "Guardar kárdex de ventas");
        if (file == null) {
            return;
        }
        // A plain HashMap is enough here, because the rows are sorted afterwards.
        Map<String, double[]> sumas = new HashMap<>();
        Map<String, String> descripciones = new HashMap<>();
        for (Venta v : ventas) {
            if (v.getStatusChange("cancelada") == null) {
                for (ArticleSale a : v.getArticles()) {
                    // Four slots: [0] pieces, [1] amount at price, [2] cost from
                    // getImporteCostoCantidad, and [3] a count that grows by one for each line
                    // carrying the article.
                    double[] suma = sumas.computeIfAbsent(a.getId(), k -> new double[4]);
                    suma[0] += a.getCantidad();
                    suma[1] += a.getImportePrecio();
                    suma[2] += a.getImporteCostoCantidad();
                    suma[3]++;
                    descripciones.put(a.getId(), a.getFullDescription());
                }
            }
        }
        List<String> claves = new ArrayList<>(sumas.keySet());
        // Sorted by pieces, highest first. The explicit String parameter type is what lets
        // reversed() compile on the chained comparator.
        claves.sort(Comparator.comparingDouble((String k) -> sumas.get(k)[0]).reversed());
        List<Object> ids = new ArrayList<>(), nombres = new ArrayList<>(), cantidades = new ArrayList<>(),
                importes = new ArrayList<>(), costos = new ArrayList<>(), numero = new ArrayList<>();
        for (String k : claves) {
            ids.add(k);
            nombres.add(descripciones.get(k));
            cantidades.add(sumas.get(k)[0]);
            importes.add(sumas.get(k)[1]);
            costos.add(sumas.get(k)[2]);
            numero.add(sumas.get(k)[3]);
        }
        ExcelFile excel = newExcel(file, "Kárdex", "Kárdex de artículos vendidos");
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, nombres);
        excel.addColumn("Piezas", null, cantidades, true);
        excel.addColumn("Importe", null, importes, money, true);
        excel.addColumn("Costo", null, costos, money, true);
        excel.addColumn("Ventas", null, numero);
        widths(excel, 3000, 14000, 4000, 5000, 5000, 3000);
        excel.save();
        saved();
    }

    /**
     * The article's stock in each warehouse at inicio and at fin (date and time), from its stock
     * history, and the difference: what came in less what went out.
     */
    public void generateAndPrintArticleKardex(Article article, Fecha inicio, Fecha fin) {
        // Checked before the dialog, so the user is not asked for a file that could not be filled.
        if (article.getArticleHistory() == null) {
            new MaterialToast("El historial de existencias del artículo aún no se ha cargado").unhide();
            return;
        }
        File file = saveFile("last_inventario", "kardex_" + article.getId() + "_" + stamp() + ".xlsx", "Guardar kárdex");
        if (file == null) {
            return;
        }
        List<Object> almacenes = new ArrayList<>(), iniciales = new ArrayList<>(), finales = new ArrayList<>(),
                diferencias = new ArrayList<>();
        // One row per warehouse in the article's stock data. A warehouse with no recorded history
        // shows 0 at both moments.
        for (String almacen : article.getExistenciaData().keySet()) {
            double[] existencias = existencias(article, almacen, inicio, fin);
            almacenes.add(almacen);
            iniciales.add(existencias[0]);
            finales.add(existencias[1]);
            // Positive when stock grew over the period, so 20 at the start and 35 at the end give
            // 15.
            diferencias.add(existencias[1] - existencias[0]);
        }
        ExcelFile excel = newExcel(file, "Kárdex", "Kárdex de " + article.getId() + " " + article.getFullDescription()
                + ", del " + periodo(inicio) + " al " + periodo(fin));
        excel.addColumn("Almacén", null, almacenes);
        excel.addColumn("Existencia inicial", null, iniciales, true);
        excel.addColumn("Existencia final", null, finales, true);
        excel.addColumn("Entradas - salidas", null, diferencias, true);
        widths(excel, 6000, 5000, 5000, 5000);
        excel.save();
        saved();
    }

    /**
     * Every article's stock, all warehouses together, at inicio and at fin (date and time), and the
     * difference. Articles whose stock history has not loaded are left out.
     */
    public void generateAndPrintInventarioKardex(Fecha inicio, Fecha fin) {
        File file = saveFile("last_inventario", "kardex_inventario_" + stamp() + ".xlsx", "Guardar kárdex de inventario");
        if (file == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(), descripciones = new ArrayList<>(), iniciales = new ArrayList<>(),
                finales = new ArrayList<>(), diferencias = new ArrayList<>();
        for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
            // Articles without a loaded history are skipped rather than shown as 0.
            if (a.getArticleHistory() == null) {
                continue;
            }
            double inicial = 0, finalTotal = 0;
            // Adds up every warehouse's stock at each moment into one figure per article.
            Set<String> nombres = new LinkedHashSet<>(a.getExistenciaData().keySet());
            for (String almacen : nombres) {
                double[] existencias = existencias(a, almacen, inicio, fin);
                inicial += existencias[0];
                finalTotal += existencias[1];
            }
            ids.add(a.getId());
            descripciones.add(a.getFullDescription());
            iniciales.add(inicial);
            finales.add(finalTotal);
            diferencias.add(finalTotal - inicial);
        }
        ExcelFile excel = newExcel(file, "Kárdex", "Entradas y salidas del " + periodo(inicio) + " al " + periodo(fin));
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, descripciones);
        excel.addColumn("Existencia inicial", null, iniciales, true);
        excel.addColumn("Existencia final", null, finales, true);
        excel.addColumn("Entradas - salidas", null, diferencias, true);
        widths(excel, 3000, 14000, 5000, 5000, 5000);
        excel.save();
        saved();
    }

    /**
     * The stock of the article in that warehouse at inicio and at fin: the last recorded quantity
     * at or before each moment, 0 before the first record.
     */
    private static double[] existencias(Article article, String almacen, Fecha inicio, Fecha fin) {
        // The history of that one warehouse. Null means nothing is recorded, and both values stay
        // 0.
        AlmacenHistory history = article.getArticleHistory().getAlmacen(almacen);
        double[] existencias = new double[2];
        if (history != null) {
            // Both moments use the same lookup with their own timestamps, so the time of day in
            // inicio and fin matters.
            HistoryTimestamp antes = history.getLastTimestampBefore(inicio.getTimestamp());
            HistoryTimestamp despues = history.getLastTimestampBefore(fin.getTimestamp());
            existencias[0] = antes != null ? antes.getCantidad() : 0;
            existencias[1] = despues != null ? despues.getCantidad() : 0;
        }
        return existencias;
    }

    /**
     * Shows the time as well as the date, since kardex periods start and end at a moment rather
     * than covering whole days.
     */
    private static String periodo(Fecha fecha) {
        return fecha.getFullSpanishDate() + " " + fecha.getHora().getAndroidLikeFormat();
    }

    /**
     * A sheet with its name in A1, the time it was made in row 2, the title in row 3 and the table
     * from row 4.
     */
    private static ExcelFile newExcel(File file, String sheet, String title) {
        ExcelFile excel = new ExcelFile(file, sheet);
        excel.setTableVerticalOffset(2);
        excel.writeCurrentDate(1);
        excel.writeText(2, title);
        return excel;
    }

    /**
     * Writes the two-sum table used by the invoiced-articles and VAT reports. There is one row per
     * map entry, in the map's order, and [0] and [1] of each array become two summed columns.
     */
    private static void writeSumas(ExcelFile excel, Map<String, double[]> sumas, Map<String, String> descripciones,
            String primera, String segunda) {
        List<Object> ids = new ArrayList<>(), nombres = new ArrayList<>(), primeras = new ArrayList<>(),
                segundas = new ArrayList<>();
        for (Map.Entry<String, double[]> suma : sumas.entrySet()) {
            ids.add(suma.getKey());
            nombres.add(descripciones.get(suma.getKey()));
            primeras.add(suma.getValue()[0]);
            segundas.add(suma.getValue()[1]);
        }
        ExcelStyle money = excel.newExcelStyle();
        money.setCurrency();
        excel.addColumn("Clave", null, ids);
        excel.addColumn("Descripción", null, nombres);
        // Only a first column titled Cantidad stays unstyled; any other title gets the money
        // style.
        excel.addColumn(primera, null, primeras, primera.equals("Cantidad") ? null : money, true);
        excel.addColumn(segunda, null, segundas, money, true);
        widths(excel, 3000, 14000, 5000, 5000);
    }

    private static void widths(ExcelFile excel, int... widths) {
        // Stops at whichever is shorter, the widths given or the header count. Extra widths are
        // ignored and extra columns keep the default, so the method must run after the columns are
        // added.
        for (int i = 0; i < widths.length && i < excel.getHeaderCellCounter(); i++) {
            excel.setColumnWidth(i, widths[i]);
        }
    }

    /**
     * The invoice numbers of a sale or purchase, each once: the folios written by hand (separated
     * by commas) and those of the invoices attached, separated by commas; empty when it has none.
     */
    private static String folios(String folioFactura, Map<String, FacturaRef> facturas) {
        // The LinkedHashSet drops repeats and keeps the order: typed folios first, then attached
        // ones.
        Set<String> folios = new LinkedHashSet<>();
        if (folioFactura != null) {
            // Example: "A1, ,A2" with attached A2 and B3 gives "A1, A2, B3". Blank pieces are
            // dropped after trimming.
            for (String folio : folioFactura.split(",")) {
                if (!folio.trim().isEmpty()) {
                    folios.add(folio.trim());
                }
            }
        }
        if (facturas != null) {
            folios.addAll(facturas.keySet());
        }
        // No folios gives the empty string, which the callers test to tell invoiced records from
        // the rest.
        return String.join(", ", folios);
    }

    private static String stamp() {
        // Colons are removed from the time because they are not allowed in file names on some
        // systems, and the stamp goes into file names.
        return Dates.getToday().getEnglishInvertedDate() + "-" + Dates.getNow().replace(":", "");
    }

    private static void saved() {
        // Shown after each save; reports the user cancels return before reaching it.
        new MaterialToast("¡Reporte guardado!").unhide();
    }
}
