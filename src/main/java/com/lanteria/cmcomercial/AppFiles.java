package com.lanteria.cmcomercial;

import com.lanteria.material.files.ExportFile;

import java.io.File;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Puts in the working folder the files that must be there before the main window opens: the
 * sign-in page that UserAuth loads from ".web/index.html".
 */
public class AppFiles {

    private ReadOnlyBooleanWrapper done;

    /**
     * Becomes true once the files are in place.
     */
    public ReadOnlyBooleanProperty doneProperty() {
        return doneWrapper().getReadOnlyProperty();
    }

    private ReadOnlyBooleanWrapper doneWrapper() {
        if (done == null) {
            done = new ReadOnlyBooleanWrapper(this, "done");
        }
        return done;
    }

    /**
     * Copies the sign-in page, replacing an older copy, then reports done.
     */
    public void initialize() {
        File web = new File(".web");
        // An existing folder is kept as it is.
        web.mkdirs();
        ExportFile.exportOverwriteFile("/com/lanteria/cmcomercial/files/web/index.html", "index.html", web);
        // Set on the calling thread once the copy call returns, so listeners run on that thread.
        doneWrapper().set(true);
    }
}
