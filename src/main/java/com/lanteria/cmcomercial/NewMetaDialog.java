/*
 * Collects a goal text in a confirm dialog and, if it is not blank, stores it as a new Meta pushed
 * to Firebase before closing. Blank input only shows a toast and leaves the dialog open for
 * another try.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialToast;

import javafx.scene.input.KeyEvent;

public class NewMetaDialog extends MaterialConfirmDialog
{
    
    private MaterialTextArea area = new MaterialTextArea();
    
    public NewMetaDialog()
    {
        super("Nuevo objetivo", "Escribe el objetivo:", "Agregar", "Cancelar");
        
        // Each allow call widens the characters the area accepts, so a goal can carry commas,
        // dots, money and percent signs and spaces.
        area.allowComma();
        area.allowDiagonal();
        area.allowDot();
        area.allowMiddleLine();
        area.allowMoney();
        area.allowPercentage();
        area.allowSpace();
        
        area.textArea().setWrapText(true);
        
        area.setLimite(1000);
        
        setCustomContent(area);
    }
    
    @Override
    public void onPositiveButton() {
        
        // Input made only of whitespace trims to an empty string and lands in the toast branch, so
        // no empty goal is pushed.
        if (!area.getTrimmedText().equals(""))
        {
            Meta meta = new Meta();

            meta.setMensaje(area.getTrimmedText());

            meta.pushToFirebase();
            
            dismiss();
        }
        else new MaterialToast("No puedes agregar un objetivo vacío").unhide();
    }

    @Override
    public void onDialogShown() {}

    @Override
    public void onDialogHidden() {}

    @Override
    public void onDialogKeyReleased(KeyEvent event) {}

    @Override
    public void onDialogKeyPressed(KeyEvent event) {}
    
}
