package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ListaPrecios;
import com.lanteria.cmcomercial.articles.ListaPreciosRow;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.FirebaseConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

/**
 * The program's shared resources: its settings (read from settings.properties on the classpath),
 * the connection to Firebase, the files it needs in the working folder, reports, e-mail and
 * printing.
 */
public class R {

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = R.class.getResourceAsStream("/com/lanteria/cmcomercial/settings.properties")) {
            SETTINGS.load(in);
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * A value of settings.properties.
     */
    public static String setting(String key) {
        return SETTINGS.getProperty(key);
    }

    public static final String COMPANY_NAME = "Distribuidora Ejemplo";

    /**
     * Symbol put before money amounts.
     */
    public static final String MONEDA = "$";

    /**
     * The JavaScript configuration of the sign-in page's Firebase app.
     */
    public static final String FIREBASE_CONFIG = FirebaseConfig.getJavascriptConfig(setting("firebase.projectId"),
            setting("firebase.apiKey"), setting("firebase.senderId"));

    public static final FirebaseConnection firebase = new FirebaseConnection();

    public static final AppFiles files = new AppFiles();

    public static final OfflineLogin offline = new OfflineLogin();

    public static final Reports reports = new Reports();

    public static final Emails emails = new Emails();

    public static final TicketPrinter printer = new TicketPrinter();

    /**
     * Shown for an article that has no photo.
     */
    public static final Image articlePlaceholder = new Image("/com/lanteria/cmcomercial/images/article_placeholder.png");

    private static Application application;

    public static void setApplicationClass(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Asks for an .xlsx file and writes its prices into the list. The first row of the first sheet
     * names the columns: "id" (the article's ID) and "precio" (the amount for this list); each
     * other row is one article. Rows whose ID matches no article are left out.
     */
    public static void importListaFromExcel(ListaPrecios lista) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar lista de precios");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel", "*.xlsx"));
        File file = chooser.showOpenDialog(MaterialDesign.primary);
        if (file == null) {
            return;
        }
        int imported = importListaFromExcel(lista, file);
        if (imported < 0) {
            new MaterialToast("No se pudo leer el archivo " + file.getName(), MaterialToast.LENGTH_LONG).unhide();
        } else if (imported == 0) {
            new MaterialToast("El archivo no tiene precios de artículos existentes (columnas \"id\" y \"precio\")", MaterialToast.LENGTH_LONG).unhide();
        } else {
            new MaterialToast("Se importaron " + imported + " precios a la lista " + lista.getNombre()).unhide();
        }
    }

    /**
     * Reads the file's rows into the list, each stored under its article's key, and returns how
     * many were written, or -1 when the file could not be read.
     */
    static int importListaFromExcel(ListaPrecios lista, File file) {
        ExcelFile<ListaPreciosRow> excel = new ExcelFile<ListaPreciosRow>(file) {
            @Override
            public ListaPreciosRow getItemData(Map<String, Object> data) {
                // Column names are matched without regard to case or surrounding spaces.
                Map<String, Object> row = new HashMap<>();
                for (Map.Entry<String, Object> cell : data.entrySet()) {
                    row.put(cell.getKey().trim().toLowerCase(), cell.getValue());
                }
                Object id = row.get("id");
                Object precio = row.get("precio");
                if (id == null || precio == null) {
                    return null;
                }
                // A numeric ID cell is read as a double, e.g. 1234.0 for the article "1234".
                String articleId = id instanceof Double && (Double) id == Math.rint((Double) id)
                        ? String.valueOf(((Double) id).longValue()) : id.toString().trim();
                Article article = FirebaseGlobal.findArticle(articleId);
                if (article == null) {
                    return null;
                }
                double cantidad;
                try {
                    cantidad = precio instanceof Double ? (Double) precio : Double.parseDouble(precio.toString().trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
                return new ListaPreciosRow(article.getKey(), cantidad);
            }
        };
        List<ListaPreciosRow> rows = excel.readDataFile();
        if (rows == null) {
            return -1;
        }
        for (ListaPreciosRow row : rows) {
            lista.executeRowUpdate(row);
        }
        return rows.size();
    }

    /**
     * Local setting, kept in the "settings" file of the working folder.
     */
    private static final String BARCODE_MARGIN_KEY = "barcodeUpperMargin";

    /**
     * Points added to the top of every row of barcode labels, to fit the label sheets to this
     * computer's printer; 0 until set.
     */
    public static Double getBarcodeUpperMargin() {
        try {
            return Double.valueOf(new FieldsFile("settings").getValue(BARCODE_MARGIN_KEY, "0"));
        } catch (FileNotFoundException | NumberFormatException ex) {
            Logger.getLogger(R.class.getName()).log(Level.WARNING, null, ex);
            return 0.0;
        }
    }

    public static void setBarcodeUpperMargin(Double margin) {
        try {
            new FieldsFile("settings").setValue(BARCODE_MARGIN_KEY, margin.toString());
        } catch (FileNotFoundException ex) {
            Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
