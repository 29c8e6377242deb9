/*
 * Exports the Realtime Database, or one subtree, as pretty-printed JSON from the REST endpoint
 * into a local file. The constructor normalises the database URL and path into a single .json URL.
 * backup picks the target either through a save dialog or under a dated folder tree, and records
 * the folder as "backup_dir" in the "save_settings" file. It then copies the response line by line
 * into the file and returns that file, or null when the dialog is cancelled or an I/O error
 * occurs. The dialog variant must be called on the FX thread.
 */
package com.lanteria.material.utils;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.FieldsFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class FirebaseBackup {

    private String databaseURL;
    private String backupPath;

    private URL url;

    public FirebaseBackup(String databaseURL) {
        this(databaseURL, null);
    }
 
    /**
     * Writes straight into the dated folder tree without opening a dialog.
     */
    public File backup(String exts) {
        return backup(exts, false);
    }

    /**
     * exts is the extension without a dot, for example "json". It names the file or filter and is
     * lower-cased for the file name.
     */
    public File backup(String exts, boolean chooser) {
        File toStringRet = null;
 
        try {

            File file = null;

            if (chooser) {
                FileChooser fileChooser = new FileChooser();

                fileChooser.setTitle("Guardar respaldo");
                // The suggested name is "backup_", the date string, "_", and the current time with
                // colons removed and dots turned into underscores.
                fileChooser.setInitialFileName("backup_" + Dates.getToday().getFirebaseDateString() + "_" + Dates.getNowWithMillis().replace(":", "").replace(".", "_"));
                try {
                    // Falls back to the user's home folder when no backup_dir has been saved yet.
                    String value = new FieldsFile("save_settings").getValue("backup_dir", System.getProperty("user.home"));
                    fileChooser.setInitialDirectory(new File(value));
                } catch (NullPointerException ex) {
                    fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                }
                // For example, exts "json" gives a filter described as "JSON" that matches
                // "*.json".
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(exts.toUpperCase(), "*." + exts.toLowerCase()));
                
                try {

                    file = fileChooser.showSaveDialog(MaterialDesign.primary);

                } catch (IllegalArgumentException ex) {

                    // When the dialog rejects the remembered folder, backup_dir is reset to home
                    // and the dialog is shown once more.
                    try {
                        new FieldsFile("save_settings").setValue("backup_dir", System.getProperty("user.home"));
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        file = fileChooser.showSaveDialog(MaterialDesign.primary);
                    } catch (FileNotFoundException ex1) {
                        ex1.printStackTrace();
                    }

                }

            } else {
                Fecha hoy = Dates.getToday();
                String dia = hoy.getDay() + "";
                // Zero-pads the day so folders sort correctly, for example 5 becomes "05".
                while (dia.length() < 2) {
                    dia = "0" + dia;
                }

                // The path is relative to the working directory: backups/<month name>
                // <year>/<dd>/backup_<date>_<time>.<ext>.
                file = new File("backups/"
                        + hoy.getMonthSpanishName() + " " + hoy.getYear() + "/"
                        + dia + "/backup_"
                        + hoy.getFirebaseDateString() + "_" + Dates.getNowWithMillis().replace(":", "").replace(".", "_") + "." + exts.toLowerCase());
                // Creates the month and day folders if they are missing.
                file.getParentFile().mkdirs();
            }

            if (file != null) {
                System.out.println(file.getAbsolutePath());
                try {
                    // Remembers the chosen folder so the next dialog opens there.
                    new FieldsFile("save_settings").setValue("backup_dir", file.getParentFile().getAbsolutePath());
                } catch (NullPointerException ex) {
                    new FieldsFile("save_settings").setValue("backup_dir", System.getProperty("user.home"));
                }

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                int code = connection.getResponseCode();

                long init = System.currentTimeMillis();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream(),
                                StandardCharsets.UTF_8));
                String inputLine;

                // Overwrites any existing file. newLine writes the platform line separator, so
                // line endings follow the local system rather than the server.
                BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);

                while ((inputLine = in.readLine()) != null) {

                    writer.write(inputLine);
                    writer.newLine();

                }

                writer.close();

                in.close();

                long end = System.currentTimeMillis();
                long timed = end - init;
                int i = (int) (timed / 1000) % 60;
                toStringRet = file;
            } else {
                // showSaveDialog returns null when the user cancels, so no file is written and
                // null is returned.
                new MaterialToast("Cancelaste el respaldo de datos").unhide();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(FirebaseBackup.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ProtocolException ex) {
            Logger.getLogger(FirebaseBackup.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FirebaseBackup.class.getName()).log(Level.SEVERE, null, ex);
        }

        return toStringRet;
    }

    public FirebaseBackup(String databaseURL, String path)  {
        try {

            this.databaseURL = databaseURL;
            if (!databaseURL.endsWith("/")) {
                this.databaseURL = databaseURL + "/";
            }

            backupPath = path;

            if (path == null) {
                url = new URL(this.databaseURL + ".json?print=pretty");
            } else {
                // Only one leading slash and one trailing slash are removed, so the path joins
                // cleanly after the URL's slash.
                if (path.startsWith("/")) {
                    path = path.substring(1, path.length());
                }
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                backupPath = path;
                url = new URL(this.databaseURL + backupPath + ".json?print=pretty");
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(FirebaseBackup.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
